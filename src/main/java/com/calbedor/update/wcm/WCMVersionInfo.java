/*
 * Reads the WCM version from the installed about page. The config gives the install path, and
 * which about file exists decides the major version. That file is then scanned for the first line
 * with the version label, and the detail version is taken from it.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * WCM版本信息
 * 从WCM的about页面中读取版本号
 */
public class WCMVersionInfo
{

	/**
	 * 获得版本信息
	 * @return 第一个字串是WCM的大版本号；第二个字串是WCM的详细版本号。
	 */
	public static String[] getVersionInfo() throws Exception{
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		
		if(!CMyFile.fileExists(sWCMPath)){
			throw  new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【"+sWCMPath+"】");
		}
		
		// The trailing separator keeps path joins consistent before the about-page lookup.
		sWCMPath=CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		
		return getProductInfo(sWCMPath);
	}

	
	
	  private static String[] getProductInfo( String path)
	  {
		  String[] r = new String[2];

		  // Finding about.jsp or about.html under app/main means 6.5; otherwise 6.0 is assumed and
		  // WCMV6/menu/about.html is read.
		  File file = new File( path, "app/main/about.jsp" );
		  if( !file.exists( ) ) {
			  file = new File( path, "app/main/about.html" );
		  }
		  if( file.exists( ) ) {
			  r[0] = "6.5";
		  }
		  else {
			  r[0] = "6.0";
			  file = new File( path, "WCMV6/menu/about.html" );
		  }

		  FileInputStream fins = null;
		  InputStreamReader insr = null;
		  BufferedReader reader = null;

		  try {
			  fins = new FileInputStream(  file );
			  insr = new InputStreamReader( fins, "UTF-8");
			  reader = new BufferedReader( insr );

			  String line = null;
			  while( ( line = reader.readLine( ) ) != null ) {
				  line = line.trim( );
				  // The label is three characters long, hence the offset of 3. Only the first
				  // matching line is used.
				  int ix = line.indexOf( "版本：" );
				  if( ix != -1 ) {
					  line = line.substring(ix + 3 );
					  // Keeps the text after the first hyphen; for example "版本：6.5-B100" yields
					  // "B100", and with no hyphen the whole rest is kept.
					  ix = line.indexOf( '-' );
					  if( ix != -1 ) {
						  r[1] = line.substring(ix + 1 ).intern( );
					  }
					  else {
						  r[1] = line;
					  }
					break;
				  }
			  }
		  }
		  catch(Exception ex)
		  {
			  // Any failure, including a missing file, gives "Unkonwn"; if no line holds the
			  // label, r[1] stays null.
			  r[1] = "Unkonwn";
		  }
		  finally {
			  if( fins != null ) {
				  try {
					  fins.close( );
				  }
				  catch( Exception ignored ) {}
			  }
			  if( insr != null ) {
				  try {
					  insr.close( );
				  }
				  catch( Exception ignored ) {}
			  }
			  if( reader != null ) {
				  try {
					  reader.close( );
				  }
				  catch( Exception ignored ) {}
			  }
		  }

		  return r;
	  }
}
