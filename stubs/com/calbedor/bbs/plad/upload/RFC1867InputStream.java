// Stand-in for com.calbedor.bbs.plad.upload.RFC1867InputStream, the multipart (RFC 1867) upload parser of another product; own code, only what the callers use.
package com.calbedor.bbs.plad.upload;

/**
 * Settings of the multipart (RFC 1867) parsing: the character set of the form field values and
 * file names of an upload.
 */
public class RFC1867InputStream
{
	/** character set of the field values and file names in the multipart body */
	public static String POST_ENCODING = "UTF-8";

	private RFC1867InputStream()
	{
	}
}
