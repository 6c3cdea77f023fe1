/*
 * Accepts only directories, so listFiles with it skips plain files.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import java.io.File;
import java.io.FileFilter;

public class FilePathFilter implements FileFilter {

	public boolean accept(File pathname) {
		return pathname.isDirectory();
	}

}
