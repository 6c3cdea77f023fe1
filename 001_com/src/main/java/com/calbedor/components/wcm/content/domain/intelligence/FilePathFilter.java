/*
 * Accepts only directories, so listings made through it return subfolders and skip plain files.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileStoreFilter;

public class FilePathFilter implements FileStoreFilter
{
	public boolean accept(FileStore pathname) 
	{
		return pathname.isDirectory();
	}
}
