/*
 * Builds an email body by filling ${NAME} placeholders in a template read once from the classpath.
 * makeEmailContent loads the template into the static s_sMailTemplate through the synchronized
 * initEmailContent, which checks again under the lock. It then passes the template and the
 * caller's map to parsePageVariables. If the template is missing or unreadable, a fixed error text
 * is cached in its place and becomes every body. readFile reads a URL as GBK text joined by
 * newlines, and main fills a sample map with upper-cased keys and prints the result.
 */
package com.calbedor.cms.process;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* <pre>	
* 主要负责邮件内容的解析
* </pre>
*/
public class MailContentHelper {
	
	// 私有常量
	private static final String MAIL_TEMPLATE = "/TRSEmail.htm";		// Email模板定义

	private static Logger logger = Logger.getLogger( MailContentHelper.class );

	// 静态变量
	private static  String s_sMailTemplate = null;
	
	/**
	 * Map keys must be upper-case names and values Strings; a non-String value fails the cast and
	 * surfaces as a WCMException.
	 */
	public static String makeEmailContent(Map vars ) throws Exception{
		// The first check runs without a lock; initEmailContent repeats it under the lock, so the
		// template is read only once.
		if( s_sMailTemplate == null){
			initEmailContent();
		}
		
		return parsePageVariables( s_sMailTemplate,vars );
	}
	
	/**
	 * <p>
	 * 解析页面中的变量(变量格式"${变量名}")
	 * </p>
	 * 
	 * @param str
	 *            需要回填变量的页面内容
	 * @param vars
	 *            存储变量的map容器
	 * @return 回填后的页面内容
	 */
	private static String parsePageVariables(String str, Map vars ) throws WCMException
	{
		// A null template yields null instead of an error.
		if ( str == null)
			return null;

		// 字符数组及其状态变量
		char[] acValue = null;
		int nPos = 0;

		try
		{
			acValue = str.toCharArray( );
			int nLength = acValue.length;

			StringBuffer sbText = new StringBuffer( );

			// 扫描并填充变量
			while ( nPos < acValue.length )
			{
				char c = acValue[nPos++];

				// 判断是否遇到变量标签
				if ( c == '$' && nPos < nLength && acValue[nPos] == '{' )
				{

					// 读取变量名称
					StringBuffer sbVarName = new StringBuffer( 16 );

					nPos++;// 过滤掉'{'
					// 读名受长度不能太长, 最多不超过20个字符
					int nLen = 0;
					boolean bFound = false;
					// At most 20 characters are read after '{', the closing brace included, so a
					// name longer than 19 characters is not recognised.
					while ( nLen++ < 20 && nPos < nLength )
					{
						char c2 = acValue[nPos++];
						if ( c2 == '}' )
						{
							bFound = true;
							break;
						}
						sbVarName.append( c2 );
					}

					// 判断是否已经读到结尾, 
					if ( !bFound )
					{
						// With no closing brace found, "${" and the characters already consumed
						// are copied literally and not rescanned; e.g. a template ending in "${ab"
						// keeps "${ab".
						sbText.append( "${" ).append( sbVarName );
						continue;
					}

					// 从变量容器中读取变量值
					// With upper case
					String sValue = (String)vars.get(sbVarName.toString().toUpperCase());
					// The name was upper-cased for the lookup, so ${to_user} and ${TO_USER} both
					// match key TO_USER; an unknown name is copied back unchanged as ${name}.
					if ( sValue != null )
					{
						sbText.append( sValue );
					}
					else
					{
						sbText.append( "${" ).append( sbVarName ).append( '}' );
					}
				}
				else
				{
					sbText.append( c );
				}
			}

			return sbText.toString( );

		}
		catch ( Exception e )
		{
			// Any scanning error, including a failed value cast, is wrapped with error code 1100.
			throw new WCMException( 
					1100, 
					I18NMessage.get(MailContentHelper.class, "MailContentHelper.label1", "解析内容中的变量失败!"), 
					e );
		}
	}
	
	// ---------------------------------------【静态初始化部分】---------------------------------------
	/**
	 * <p>
	 * 内容初始化
	 * </p>
	 */
	private static synchronized void initEmailContent() throws Exception{
		// Repeated under the lock so that threads waiting here do not reload the template.
		if( s_sMailTemplate != null )
			return ;
		initEmailTemplate( );
	}

	/**
	 * <p>
	 * 初始化Email模板
	 * </p>
	 */
	private static void initEmailTemplate( ) throws Exception{
		Class clazz = MailContentHelper.class;
		// First tried as an absolute classpath path, then, without the leading slash, relative to
		// this class's package.
		InputStream is = clazz.getResourceAsStream( MAIL_TEMPLATE );
		if ( is == null )
			is = clazz.getResourceAsStream( MAIL_TEMPLATE.substring( 1 ) );
		if ( is == null )
		{
			logger.error( I18NMessage.get(MailContentHelper.class, "MailContentHelper.label2", "指定的模板文件[TRSEmail.htm]不存在！") );
			// The fallback text is cached, so later calls never retry loading and every email body
			// becomes this text.
			s_sMailTemplate = "System mail Server Error!";
			return;
		}

		InputStreamReader isr = null;
		BufferedReader br = null;

		try
		{
			// Template bytes are decoded as GBK; each line is followed by '\n', so the cached text
			// ends with a newline.
			isr = new InputStreamReader( is, "GBK" );
			br = new BufferedReader( isr );
			StringBuffer sb = new StringBuffer( 256 );
			String line = br.readLine( );
			while ( line != null )
			{
				sb.append( line ).append( '\n' );
				line = br.readLine( );
			}

			s_sMailTemplate = sb.toString( );

		}
		catch ( Exception e )
		{
			s_sMailTemplate = "System mail Server Error!";
			logger.error( "init template fail", e );
			return;
		}
		finally
		{
			// All three stream objects are closed one by one, and any error from a close is
			// ignored.
			if(is != null)
			{
				try
				{
					is.close( );
				}
				catch ( Exception ignore )
				{} // 捕获finally中的异常，但不处理。

			}
			if(isr != null)
			{
				try
				{
					isr.close( );
				}
				catch ( Exception ignore )
				{} // 捕获finally中的异常，但不处理。

			}
			if ( br != null )
			{
				try
				{
					br.close( );
				}
				catch ( Exception ignore )
				{} // 捕获finally中的异常，但不处理。

			}
		}
	}

	/**
	 * <p>
	 * 读取模板文件文件
	 * </p>
	 * 
	 * @param url
	 * 
	 * @return 文件内容，如果文件为空，则返回空串""
	 */
	private static String readFile( URL url ) throws CMyException
	{
		FileReader fr = null;
		StringBuffer buff = null;
		FileInputStream fis = null;
		BufferedReader br = null;

		try
		{
			br = new BufferedReader( new InputStreamReader( url.openStream( ),
					"GBK" ) );

			String line = null;
			while ( ( line = br.readLine( ) ) != null )
			{
				// Lines are joined with '\n' with no trailing newline; a source with no lines
				// gives "".
				if ( buff == null )
					buff = new StringBuffer( );
				else
					buff.append( "\n" );
				buff.append( line );
			}

			return ( buff == null ) ? "" : buff.toString( );
		}
		catch ( FileNotFoundException e )
		{
			// A missing file maps to code 55 and any other read error to code 53.
			throw new CMyException(
					55, 
					I18NMessage.get(MailContentHelper.class, "MailContentHelper.label3", "要读取得文件没有找到(CMyFile.readFile)"), 
					e );
		}
		catch ( IOException e )
		{
			throw new CMyException(
					53, 
					I18NMessage.get(MailContentHelper.class, "MailContentHelper.label4", "读文件时错误(CMyFile.readFile)"), 
					e );
		}
		finally
		{
			// 释放流
			try
			{
				if ( fr != null )
				{
					fr.close( );
				}
				if ( br != null )
				{
					br.close( );
				}
				if(fis != null)
				{
					fis.close( );
				}
			}
			catch ( Exception ignore )
			{
				
			} // 捕获finally中的异常，但不处理。
		}
	}
	
	/**
	 * Keys are upper-cased to match the lookup in parsePageVariables.
	 */
	public static void main(String[] args)
	{
		Map map = new HashMap( 3 );
		map.put("to_user".toUpperCase(),I18NMessage.get(MailContentHelper.class, "MailContentHelper.label5", "张三"));
		map.put("content".toUpperCase(),I18NMessage.get(MailContentHelper.class, "MailContentHelper.label6", "测试一下"));
		map.put("from_user".toUpperCase(),I18NMessage.get(MailContentHelper.class, "MailContentHelper.label7", "李四"));
		try
		{
			System.out.println(makeEmailContent(map));
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}
}
