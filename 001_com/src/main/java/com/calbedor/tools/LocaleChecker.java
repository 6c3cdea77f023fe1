/*
 * Command-line scan that prints, into a result file, the lines of script and page files that hold
 * Chinese characters outside comments and carry no known localization marker. main redirects
 * standard output to the result file and then uses a FileStoreFilter as a visitor. The filter
 * recurses into directories itself by calling listFiles with itself, always returns false, and
 * skips directories named like locale or lang. check reads each file with its detected charset and
 * applies the marker and comment tests line by line.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileStoreFilter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class LocaleChecker
{
	public static void main(String[] args) throws Exception
	{
		String sRootPath =  "D:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app";
		String sResultFile =  "/e:/localtest.txt";
		if(args.length>0){
			sRootPath = args[0];
		}
		if(args.length>1)
			sResultFile = args[1];
		// From here on every System.out line, including failure notes from check, goes to the
		// result file.
		System.setOut(new PrintStream(new FileService(sResultFile).getOutputStream()));
		FileStore fDir = new FileService(sRootPath);
		fDir.listFiles(new FileStoreFilter(){

			public boolean accept(FileStore pathname)
			{
				if(pathname.isDirectory()){
					// Case-insensitive match on "locale" or "lang" anywhere in the name, so
					// "Language" is skipped as well.
					if(pathname.getName().matches("(?i).*(locale|lang).*"))
						return false;
					if("locale".equals(pathname.getName()))
						return false;
					if("lang".equals(pathname.getName()))
						return false;
					pathname.listFiles( this );
				}
				else{
					// Names ending in "_cn" are excluded before the extension test.
					if( !pathname.getName().endsWith("_cn") && LocaleChecker.accept(pathname.getName()))
						check(pathname);
				}
				return false;
			}});
	}

	private static boolean accept(String name)
	{
		return name.endsWith(".js")|| name.endsWith(".jsp")||name.endsWith(".html")||name.endsWith(".htm");
		
	}
	public static boolean check(FileStore f){
		BufferedReader reader = null;
		InputStreamReader insr = null;
		InputStream ins = null;
		String encode = CharsetDetector.detect(f.getAbsolutePath());
		try{
			ins = f.getInputStream();
			insr = new InputStreamReader(ins,encode);
			reader = new BufferedReader(insr);
			String line = reader.readLine();
			int count = 0;
			boolean zFirst = true;
			String lastline = null;
			while(line!=null){
				count++;
				if(!isCommentLine(line)&&CMyString.isContainChineseChar(line)){
					int ix = -1;
					// Script files are searched for language-table markers and other pages for
					// server-side and template markers; ix stays -1 when none is present.
					if(f.getName().endsWith(".js")){
						ix = line.indexOf("wcm.LANG");
						if( ix == -1 )
							ix = line.indexOf("FCKLang");
						if( ix == -1 )
							ix = line.indexOf("fcklang");
						if( ix == -1 )
							ix = line.indexOf("ValidatorLang");
						
						if( ix == -1 )
							ix = line.indexOf("LANG");						
					}
					else{
						ix = line.indexOf("wcm.LANG");
						if( ix == -1 )
							ix = line.indexOf("WCMAnt:param");
						if( ix == -1 )
							ix = line.indexOf("throw new");
						if( ix == -1 )
							ix = line.indexOf("LocaleServer");
						if( ix == -1 )
							ix = line.indexOf("FCKLang");
						if( ix == -1 )
							ix = line.indexOf("fcklang");
						if( ix == -1 )
							ix = line.indexOf("System.out.println");
					}
					// Also requires a previous line with no Chinese and no WCMAnt:param, so the
					// first line of a file is never reported.
					if(ix == -1 && (lastline!=null&&!CMyString.isContainChineseChar(lastline)&&lastline.indexOf("WCMAnt:param")==-1))
					{
						char[] chars = line.toCharArray();
						char ch = 0;
						for(int i=0,len =chars.length;i<len;i++)
						{
							ch = chars[i];
							// Any char above 127 counts as the start of the text, not only Chinese
							// ones.
							if(ch>127)
							{
								// 向前查找是否处于注释之中
								for(;i>0;i--){
									if((chars[i-1]=='/'&&chars[i-2]=='/')||(chars[i-1]=='*'&&chars[i-2]=='/')||(chars[i-1]=='-'&&chars[i-2]=='-'&&chars[i-3]=='!'&&chars[i-4]=='<'))
									{
										break;
									}
								}
								if(i<=0){
									// The file path is printed once, before its first reported
									// line.
									if(zFirst){
										System.out.println();
										System.out.println(f.getAbsolutePath());						
										zFirst = false;
									}
									System.out.println(count+":"+line);
								}
								break;
							}
						}
					}
				}
				lastline = line;
				line = reader.readLine();
			}			
		}catch(Exception ex){
			// A read error leaves a "fail:" line with the path; the method returns false in every
			// case.
			System.out.println("fail:"+f.getAbsolutePath());
		}finally{
			if(ins != null)
				try
				{
					ins.close();
				}
				catch(Exception e)
				{
				}
			if(insr != null)
				try
				{
					insr.close();
				}
				catch(Exception e)
				{
				}
			if(reader != null)
				try
				{
					reader.close();
				}
				catch(Exception e)
				{
				}
		}
		return false;
	}
	
	private static boolean isCommentLine(String line)
	{
		line = line.trim();
		// A leading "*" also catches continuation lines of block comments.
		return line.startsWith("<!--")||line.startsWith("<%--")||line.startsWith("/*")||line.startsWith("*")||line.startsWith("//");
		
	}
}
