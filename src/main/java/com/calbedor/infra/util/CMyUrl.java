/*
 * Static helpers that use regular expressions to pull the file name or the directory path out of
 * an http or https URL; empty input yields "".
 */
package com.calbedor.infra.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMyUrl
{

	/**
	 * 获取URL中的文件名，不包括协议，不包括QueryString。
	 * 去掉协议后若已不含斜杠，则返回空字符串。
	 * 
	 * @param urlStr 要处理的URL
	 * @return 从URL中取得的文件名
	 */
	public static String extractFileName( String urlStr )
	{
		if ( CMyString.isEmpty( urlStr ) )
		{
			return "";
		}
		
		String sPath = urlStr.replaceFirst( "^https?://", "" );
		
		if ( sPath.lastIndexOf( '/' ) < 0 && sPath.length( ) != urlStr.length( ) )
		{
			return "";
		}
		
		try
		{
			Pattern p = Pattern.compile( "(?s)/?([^/\\s]*?)(\\?[^?\\s]*)?$" );


			Matcher m = p.matcher( sPath );
			
			if ( !m.find( ) )
			{
				return "";
			}

			return m.group( 1 );
		}
		catch ( Exception e )
		{
			return "";
		}
	}

	/**
	 * 取出完成地址的Url路径部分，包括最后的斜杠，但不包括站点部分
	 * 
	 * @param urlStr URL
	 * @return 去掉站点后剩余的部分
	 */
	public static String extractUrlPath(String urlStr)
	{
		if (CMyString.isEmpty(urlStr))
		{
			return "";
		}
		String tmp = urlStr.replaceFirst("(?i)^https?://[^/:]*:?[^/]*","");
		int lastSlashPos = tmp.lastIndexOf("/");
		if (lastSlashPos < 0)
		{
			return "/";
		}
		else
		{
			return tmp.substring(0,lastSlashPos) + "/";
		}
	}
	
}
