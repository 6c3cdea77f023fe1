/*
 * Extracts a CAB archive with the CabFile library and returns a map from each entry name to its
 * path under the destination. Every entry name is checked, both before extraction and again while
 * the map is built, so that its canonical path stays inside the destination directory.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.CABFileExtractor;
import com.calbedor.infra.util.cabfile.CabEntry;
import com.calbedor.infra.util.cabfile.CabFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class JavaCABFileExtractor extends CABFileExtractor
{
	public HashMap extract(String cabFileName, String sDestDirectory)
		throws IOException
	{
		CabFile cabFile = null; 
	
		try
		{
			cabFile = new CabFile( cabFileName );
			String sPrefix = sDestDirectory.endsWith(File.separator) ? sDestDirectory : sDestDirectory + File.separatorChar;
			// The canonical form resolves "..", so the containment check compares resolved paths.
			String sBase = new File(sPrefix).getCanonicalPath();
			for( Iterator it = cabFile.entries(); it.hasNext(); ){
				checkEntryPath(sBase, sPrefix, ((CabEntry)it.next()).getName());
			}
			// The entry count is used only as the map's initial capacity.
			int nCountOfEntries = cabFile.extract(new File(sDestDirectory));
			if( !sDestDirectory.endsWith(File.separator) )
				sDestDirectory += File.separatorChar;
			HashMap mapResult = new HashMap( nCountOfEntries );
			CabEntry item = null;
			String name = null;
			for( Iterator it = cabFile.entries(); it.hasNext(); ){
				item = (CabEntry)it.next();
				name = item.getName();
				checkEntryPath(sBase, sPrefix, name);
				mapResult.put(name, sDestDirectory+name);
			}
		
			return mapResult;
		}		
		finally
		{
			// The archive is closed whether extraction succeeds or throws.
			if( cabFile!=null ) cabFile.close();
		}		
	}

	/**
	 * For example, with base "/data/out", the name "../x" resolves to "/data/x", which fails the
	 * check. The separator appended to the root also rejects a sibling such as "/data/out2/...".
	 */
	private static void checkEntryPath(String sBase, String sPrefix, String sName)
		throws IOException
	{
		String sRoot = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
		String sPath = new File(sPrefix + sName).getCanonicalPath();
		if( !sPath.startsWith(sRoot) )
			throw new IOException("CAB entry outside destination directory: " + sName);
	}
}
