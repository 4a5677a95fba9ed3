/*
 * Builds one zip archive at a given path with the Apache Ant zip classes. The constructor opens
 * the output, zip and zipEmptyFolder append entries, and finishZip closes the archive and drops
 * the buffer. After finishZip, getFinishedZipFile returns the completed file.
 */
package com.selrovik.wd2go;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 文件压缩类
 */
public class WdFilesFileZip {

	/**
	 * 文件输出流
	 */
	private ZipOutputStream zipOut;

	/**
	 * 完成的ZIP
	 */
	private File finisedZipFile;

	/**
	 * 读写缓存
	 */
	private byte[] buf;

	/**
	 * 缓存大小
	 */
	private int bufSize;

	/**
	 * 默认缓存大小
	 */
	public static final int DEFAULT_BUF_SIZE = 16 * 1024;// 16k

	/**
	 * 缓存最大值
	 */
	public static final int MAX_BUF_SIZE = 2 * 1024 * 1024;// 2m

	/**
	 * 初始化ZIP文件
	 *
	 * @param outZipFileName 完全路径压缩文件
	 * @param bufSize        缓存大小
	 * @throws java.io.FileNotFoundException 无法创建压缩文件时
	 */
	public WdFilesFileZip(String outZipFileName, int bufSize) throws FileNotFoundException {
		// The private constructor runs first, so the buffer exists before the output stream is
		// opened.
		this(bufSize);
		finisedZipFile = new File(outZipFileName);
		zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(finisedZipFile)));
	}

	/**
	 * 缓存应小于2M，大于16K
	 *
	 * @param bufSize
	 */
	private WdFilesFileZip(int bufSize) {
		// Sizes outside 16 KB to 2 MB fall back to 16 KB. For example, 11212 becomes 16384.
		if (bufSize < DEFAULT_BUF_SIZE || bufSize > MAX_BUF_SIZE) {
			bufSize = DEFAULT_BUF_SIZE;
		}
		this.bufSize = bufSize;
		buf = new byte[bufSize];
	}

	/**
	 * 完成压缩
	 */
	public void finishZip() {
		if (zipOut != null) {
			try {
				// Closing writes the archive's central directory. Once the buffer is nulled, zip
				// cannot be called again.
				zipOut.close();
				buf = null;
				System.gc();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * zip 文件
	 *
	 * @param fullFileName 要压缩的文件
	 * @param nameInZip    指定文件名
	 * @param fixTimeStamp 是否修正时间戳（未使用）
	 */
	public void zip(final String fullFileName, String nameInZip, boolean fixTimeStamp) {
		File f = new File(fullFileName);
		// Missing paths and directories produce no entry and no error.
		if (!f.exists()) {
			return;
		}
		if (f.isFile()) {
			int len;
			FileInputStream in = null;
			// Entry names are made relative, so "/a/b.txt" becomes "a/b.txt".
			if (nameInZip.startsWith(File.separator)) {
				nameInZip = nameInZip.substring(1);
			}
			ZipEntry entry = new ZipEntry(nameInZip);
			try {
				zipOut.putNextEntry(entry);
				in = new FileInputStream(f);
				while ((len = in.read(buf)) != -1) {
					zipOut.write(buf, 0, len);
				}
				in.close();
				zipOut.closeEntry();
			} catch (FileNotFoundException e) {
				// Read and write failures surface as RuntimeException, and the finally block still
				// closes the input.
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	/**
	 * 压缩空白文件夹
	 *
	 * @param fullDirName 压缩目录
	 */
	public void zipEmptyFolder(String fullDirName, String emptyDirName) {
		if (emptyDirName.startsWith(File.separator)) {
			emptyDirName = emptyDirName.substring(1);
		}
		// A trailing "/" marks the entry as a directory, so "aa/mm" becomes "aa/mm/".
		if (!emptyDirName.endsWith(File.separator)) {
			emptyDirName += "/";
		}
		ZipEntry entry = new ZipEntry(emptyDirName);
		try {

			zipOut.putNextEntry(entry);
			zipOut.closeEntry();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回压缩完成的文件
	 */
	public File getFinishedZipFile() {
		return finisedZipFile;
	}

	/**
	 * Test
	 */
	public static void main(String[] s) throws Exception {
		WdFilesFileZip z = new WdFilesFileZip("d:\\StormMedia.zip", 11212);
		z.zipEmptyFolder("d:\\", "\\aa\\aaa\\mm\\");
		z.zip("d:\\wd-files-cache.db", "\\add\\aaa\\wd.db", false);
		z.zip("d:\\StormMedia\\test\\test.txt", "\\dd\\aaa\\bb\\bmp.txt", false);
		z.zip("d:\\StormMedia\\sdf.txt", "\\dd\\aaa\\aaa.txt", false);
		z.finishZip();
	}

}
