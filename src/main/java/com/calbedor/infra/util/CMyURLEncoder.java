package com.calbedor.infra.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * <p>Title:
 * URL编码(URLEncoder)编码
 * </p>
 * <p>Description:
 * URL编码(URLEncoder)：字母、数字及 -_.* 保持不变，空格变成+，其他字符按指定编码转换为%加HEX字符串
 * </p>
 */
public class CMyURLEncoder
{
	static BitSet				dontNeedEncoding ;

	static final int		caseDiff			= ('a' - 'A') ;

	static String				dfltEncName			= null ;
	static
	{
		CMyURLEncoder.dontNeedEncoding = new BitSet(256) ;
		int i ;
		for (i = 'a' ; i <= 'z' ; i++)
		{
			CMyURLEncoder.dontNeedEncoding.set(i) ;
		}
		for (i = 'A' ; i <= 'Z' ; i++)
		{
			CMyURLEncoder.dontNeedEncoding.set(i) ;
		}
		for (i = '0' ; i <= '9' ; i++)
		{
			CMyURLEncoder.dontNeedEncoding.set(i) ;
		}
		// Space is in this set so it takes the unchanged-character branch, where it becomes '+'
		// rather than "%20".
		CMyURLEncoder.dontNeedEncoding.set(' ') ; 
		CMyURLEncoder.dontNeedEncoding.set('-') ;
		CMyURLEncoder.dontNeedEncoding.set('_') ;
		CMyURLEncoder.dontNeedEncoding.set('.') ;
		CMyURLEncoder.dontNeedEncoding.set('*') ;

		// Read once when the class loads, so later changes to the property do not affect
		// encode(String).
		CMyURLEncoder.dfltEncName = System.getProperty("file.encoding") ;
	}

	private CMyURLEncoder()
	{
	}

	/**
	 * 使用系统默认编码(file.encoding)进行URL编码，字母、数字及 -_.* 保持不变，空格变+，其他字符转化为Escape格式
	 * @param s 输入字符串
	 * @return 如果系统默认编码不被支持则返回null
	 */
	public static String encode(String s)
	{
		String str = null ;
		try
		{
			// The exception is swallowed, so an unsupported default encoding yields null instead
			// of an error.
			str = encode(s, CMyURLEncoder.dfltEncName) ;
		}
		catch (UnsupportedEncodingException e)
		{
			
		}
		return str ;
	}

	/**
	 * Translates a string into <code>x-www-form-urlencoded</code> format.
	 * This method uses the supplied encoding scheme to obtain the bytes for
	 * unsafe characters.
	 *
	 * @param s <code>String</code> to be translated.
	 * @param enc The name of a supported
	 *    <a href="../lang/package-summary.html#charenc">character
	 *    encoding</a>.
	 * @return the translated <code>String</code>.
	 * @exception  UnsupportedEncodingException
	 *             If the named encoding is not supported
	 */
	public static String encode(String s, String enc) throws UnsupportedEncodingException
	{
		boolean needToChange = false ;
		int maxBytesPerChar = 10 ; 	// a guess for initial buffer size
		StringBuffer out = new StringBuffer(s.length()) ;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar) ;
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buf, enc)) ;
		boolean needsFlush = false ;
			
		for (int i = 0 ; i < s.length() ; i++)
		{
			char c = s.charAt(i) ;
			if (dontNeedEncoding.get(c))
			{
				if (c == ' ')
				{
					c = '+' ;
					needToChange = true ;
				}
				out.append(c) ;
				needsFlush = true ;
			}
			else
			{
				// convert to external encoding before hex conversion
				do
				{
					try
					{
						if (needsFlush)
						{
							// After a run of unchanged characters a fresh writer is made over the
							// same buffer, so no encoder state from earlier characters carries
							// over.
							writer = new BufferedWriter(new OutputStreamWriter(buf, enc)) ;
							needsFlush=false; 
						}
						writer.write(c) ;
						/*
						 * If this character represents the start of a Unicode
						 * surrogate pair, then pass in two characters. It's not
						 * clear what should be done if a bytes reserved in the
						 * surrogate pairs range occurs outside of a legal
						 * surrogate pair. For now, just treat it as if it were
						 * any other character.
						 */
						if (c >= 0xD800 && c <= 0xDBFF)
						{
							if ( (i + 1) < s.length())
							{
								int d = (int)s.charAt(i + 1) ;
								if (d >= 0xDC00 && d <= 0xDFFF)
								{
									writer.write(d) ;
									i++ ;
								}
							}
						}
						writer.flush() ;
					}
					catch(IOException e)
					{
						// On a write failure the partial bytes are discarded. The continue jumps
						// to the while(false) test and ends the loop, so this character is left
						// out of the result.
						buf.reset() ;
						continue ;
					}
					byte[] ba = buf.toByteArray() ;
					for (int j = 0 ; j < ba.length ; j++)
					{	
						out.append('%') ;
						// Bytes are signed, so the shift keeps sign bits and the mask leaves
						// 0..15. For example, 0xE4 (-28) gives 14, which is 'e' and then 'E'.
						char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16) ;
						// converting to use uppercase letter as part of
						// the hex value if ch is a letter.
						if (Character.isLetter(ch))
						{
							// forDigit yields lowercase a..f, and subtracting caseDiff (32) makes
							// them uppercase.
							ch -= caseDiff ;
						}
						out.append(ch) ;
						ch = Character.forDigit(ba[j] & 0xF, 16) ;
						if (Character.isLetter(ch))
						{
							ch -= caseDiff ;
						}
						out.append(ch) ;
					}
					buf.reset() ;
					needToChange = true ;
				}
				while (false) ;
			}
		}
		// When nothing changed, the same instance is returned. For example, "a b" gives "a+b", and
		// "é" in UTF-8 gives "%C3%A9".
		return (needToChange ? out.toString() : s) ;
	}

}
