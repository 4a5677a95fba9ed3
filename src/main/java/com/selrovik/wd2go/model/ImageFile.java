/*
 * A plain holder that pairs an image string with a file size in public fields.
 */
package com.selrovik.wd2go.model;

public class ImageFile {

	public String image;
	public long filesize;
}
