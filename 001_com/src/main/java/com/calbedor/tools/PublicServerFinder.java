/*
 * Walks a directory tree and prints every JSP that calls LocaleServer.getString without including
 * public_server.jsp or public_processor.jsp and without the LocaleServer page import, then prints
 * how many were found.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

/**
 * 找到使用LocaleServer.getString但未引入public_server.jsp的页面
 *
 */
public class PublicServerFinder {

	public static void main( String[] args ) throws CMyException {
		String sPath = "D:/workspace3/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app";
		FileStore oFile = new FileService( sPath );
		analyze( oFile );
		System.out.println( "files num is :" + fileCount );

	}

	/**
	 * Shared by every recursive call and never reset, so it counts matches over the whole walk.
	 */
	static int fileCount = 0;

	private static void analyze( FileStore oFile ) throws CMyException {
		String sFileName = oFile.getAbsolutePath();
		if ( oFile.isDirectory() ) {
			// Any directory whose absolute path contains "39" is skipped along with its whole
			// subtree.
			if ( sFileName.indexOf( "39" ) != -1 )
				return;
			FileStore[] oFiles = oFile.listFiles();
			for ( int i = 0; i < oFiles.length; i++ ) {
				analyze( oFiles[i] );
			}
		} else {
			if ( !sFileName.endsWith( ".jsp" ) )
				return;
			// The encoding is detected for each file, so pages in different charsets are read
			// correctly.
			String sEncoding = CharsetDetector.detect( sFileName );
			String sContent = CMyFile.readFile( sFileName, sEncoding );
			if ( ( sContent.indexOf( "public_server.jsp" ) < 0 ) && ( sContent.indexOf( "LocaleServer.getString" ) != -1 )

			&& ( sContent.indexOf( "page import=\"com.calbedor.presentation.locale.LocaleServer\"" ) < 0 )
					&& ( sContent.indexOf( "public_processor.jsp" ) < 0 ) ) {
				System.out.println( sFileName );
				fileCount++;
			}
		}
	}
}
