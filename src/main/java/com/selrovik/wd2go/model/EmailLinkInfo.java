/*
 * Holds a file's name, link and size as strings, set once in the constructor and only readable
 * afterwards, since there are no setters.
 */
package com.selrovik.wd2go.model;

public class EmailLinkInfo {
	private String fileName;
	private String fileLink;
	private String fileSize;

	public EmailLinkInfo(String fileName, String fileLink, String fileSize) {
		this.fileName = fileName;
		this.fileLink = fileLink;
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileLink() {
		return fileLink;
	}

	public String getFileSize() {
		return fileSize;
	}

}
