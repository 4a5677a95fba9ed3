/*
 * Builds a zip archive on disk with the Apache Ant ZipOutputStream. The constructor opens the
 * target file, zip and zipEmptyFolder append entries one after another, and finishZip closes the
 * stream to complete the archive. Calls must follow that order, since entries can be added only
 * while the stream is open. All file data passes through one byte buffer shared across calls.
 */
package com.selrovik.wd2go.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * This is a zip tool class used for zipping files.
 */
public class WdFileZip
{

    private File finisedZipFile;
    private byte[] buf;
    private ZipOutputStream zipOut;
    private int bufSize;
    
	public static final int DEFAULT_BUF_SIZE = 16*1024;
	public static final int MAX_BUF_SIZE = 2048*1024;

    public WdFileZip(String zipFilePath, int bufSize) throws FileNotFoundException
    {
        this(bufSize);
        this.finisedZipFile = new File(zipFilePath);
        this.zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.finisedZipFile)));
    }
    
    private WdFileZip(int bufSize)
    {
    	// Sizes outside 16 KiB to 2 MiB fall back to 16 KiB, so main's 11212 becomes 16384.
    	this.bufSize = bufSize < DEFAULT_BUF_SIZE || bufSize > MAX_BUF_SIZE ? DEFAULT_BUF_SIZE : bufSize;
        this.buf = new byte[this.bufSize];
    }
    
    /** Must be called at last step. */
    public void finishZip() throws IOException
    {
        if (zipOut != null)
        {
            try
            {
                // Closing writes the remaining archive data, including the central directory; the
                // buffer is dropped afterwards.
                zipOut.close();
                buf = null;
                System.gc();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /** Zip file. */
    public void zip(String filePath, String fullPath, boolean isFolder) throws IOException
    {
        // Copies a regular file into an entry named fullPath; a missing path or a directory is
        // skipped without error. One leading separator is removed so that entry names are
        // relative.
        File file = new File(filePath);
        if (file.exists() && file.isFile())
        {
            if (fullPath.startsWith(File.separator))
        	{
            	fullPath = fullPath.substring(1);
        	}
            ZipEntry entry = new ZipEntry(fullPath);
            
            try
            {
            	zipOut.putNextEntry(entry);
            	
                FileInputStream fIn = new FileInputStream(file);
                
                /** Read bytes from file. */
                int len = 0;
                // Streams the file in buffer-sized chunks, so memory use stays at bufSize whatever
                // the file length.
                while((len = fIn.read(buf)) != -1)
                {
                    zipOut.write(buf, 0, len);
                }
                fIn.close();
                zipOut.closeEntry();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                throw e;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /** Zip empty folder. */
    public void zipEmptyFolder(String filePath, String fullPath) throws IOException
    {
    	// Adds a directory entry with no data, stripping a leading separator as zip does.
    	if (fullPath.startsWith(File.separator))
    	{
    		fullPath = fullPath.substring(1);
    	}
		if (!fullPath.endsWith("/"))
    	{
    		fullPath += "/"; // mark the entry as a folder
    	}		
		ZipEntry entry = new ZipEntry(fullPath);
		
		try
		{
			zipOut.putNextEntry(entry);
    		zipOut.closeEntry();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
    }

    public File getFinishedZipFile()
    {
        return finisedZipFile;
    }

    /**
     * Writes a sample archive holding one folder entry and three file entries from fixed local
     * paths.
     */
    public static void main(String[] args) throws Exception
    {
        WdFileZip zip = new WdFileZip("d:\\StormMedia.zip", 11212);
        zip.zipEmptyFolder("d:\\", "\\aa\\aaa\\mm\\");
        zip.zip("d:\\wd-files-cache.db", "\\add\\aaa\\wd.db", false);
        zip.zip("d:\\StormMedia\\test\\test.txt", "\\dd\\aaa\\bb\\bmp.txt", false);
        zip.zip("d:\\StormMedia\\sdf.txt", "\\dd\\aaa\\aaa.txt", false);
        zip.finishZip();
    }

}
