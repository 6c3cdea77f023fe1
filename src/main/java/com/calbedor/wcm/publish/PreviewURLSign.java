/*
 * Adds and checks a time-based signature on preview URLs. getUniqueSignedStrs makes sure the key
 * file sits under the preview root's WEB-INF/classes, then appends a sign parameter holding the
 * fixed string plus the current time to the second, encoded by CMySign with the given key.
 * checkSignedURL decodes such a value with the verify key and accepts it only if the fixed string
 * matches and the time is within about two seconds of now.
 */
package com.calbedor.wcm.publish;

import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMySign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * URL数字签名类，预览时防止非法访问文件用
 *
 */
public class PreviewURLSign
{
	private static Logger logger = Logger.getLogger( PreviewURLSign.class );

	/**
	 * 签名所针对的字符串
	 */
	private static final String SIGNED_STRING = "trs_wcm_preview_access";

	/**
	 * 签名在url中的参数名
	 */
	public static final String SIGNED_STRING_KEY = "sign";
	
	/**
	 * 为指定URL字符串添加一个签名参数
	 * @param strURLs url字符串数组
	 * @param signKey 签名所用的key
	 */
	public static String[] getUniqueSignedStrs( String[] strURLs ,String signKey)
	{
		// The key file is copied from the application root into the preview location only when
		// absent; a copy failure is logged and signing still goes ahead.
		String keySourcePath = ConfigConstants.DIR_APPROOT + "public_platform_log.key";
		String localPath = FilesMan.getFilesMan().getPathConfig("LV").getLocalPath();
		String copyDirectory = localPath + "WEB-INF" +File.separator + "classes" + File.separator;
		copyDirectory = copyDirectory + "public_platform_log.key";
		File file = new File(copyDirectory);
		logger.debug(copyDirectory);
		logger.debug(keySourcePath);
		if(!file.exists()){
			try {
				CMyFile.copyFile( keySourcePath ,copyDirectory);
			} catch (CMyException e) {
				logger.error("复制签名文件到预览目录出现异常",e);
			}
		}
		
		try
		{	      
		    // One timestamp is read once and used for every URL in the array.
		    Calendar calNow = Calendar.getInstance() ;
		    CMySign DESSign = CMySign.getSign(signKey) ;
		    
		    ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 ) ;
		    DataOutputStream daos = new DataOutputStream( baos ) ;
		    for( int i=0 ; i < strURLs.length ; i++ )
		    {
			    // 签名字符串和签名时间作为签名的内容
			    daos.writeUTF( SIGNED_STRING ) ;
			    daos.writeInt( calNow.get( Calendar.YEAR ) ) ;
			    daos.writeInt( calNow.get( Calendar.MONTH ) ) ;
			    daos.writeInt( calNow.get( Calendar.DAY_OF_MONTH ) ) ;
			    daos.writeInt( calNow.get( Calendar.HOUR_OF_DAY ) ) ;
			    daos.writeInt( calNow.get( Calendar.MINUTE ) ) ;
			    daos.writeInt( calNow.get( Calendar.SECOND ) ) ;
			    daos.flush() ;
			    baos.flush() ;
			      
			    String SIGNED_VALUE = DESSign.encodeRadix64( baos.toByteArray() ) ;
			    String sSignedURL = "" ;
			    // A "?" after the first character means parameters exist, so the signature is
			    // joined with "&"; otherwise it opens the query string.
			    if( strURLs[i].indexOf( "?" ) > 0 )
			    {
			    	// 已经包含参数，则添加到后面
			        sSignedURL = strURLs[i] + "&" + SIGNED_STRING_KEY + "=" + SIGNED_VALUE ;
			    }
			    else
			    {
			    	// 否则以？的形式添加签名串
			        sSignedURL = strURLs[i] + "?" + SIGNED_STRING_KEY + "=" + SIGNED_VALUE ;
			    }
			    // The caller's array is modified in place and the same array is returned.
			    strURLs[i] = sSignedURL;
		    }
	    }
		catch( Exception e )
		{
			// On any exception, URLs already processed keep their signature and the rest are
			// returned unchanged.
			e.printStackTrace();
		}
	    
		return strURLs ;
	}

	/**
	 * 检查url数字签名是否正确并且没有过期
	 * @param strURL url串
	 * @param verifyKey 校验所用的key
	 * @return 是否签名正确
	 */
	public static boolean checkSignedURL( String strURL ,String verifyKey )
	{
		try
		{
			byte[] baSrcBytes = strURL.getBytes();

			Calendar calNow = Calendar.getInstance();
			CMySign DESVerify = CMySign.getVerify( verifyKey );

			// The whole argument is decoded as the Radix64 signature value, not parsed out of a
			// URL.
			byte[] baDecodedBytes = DESVerify.decodeRadix64( baSrcBytes );

			ByteArrayInputStream bais = new ByteArrayInputStream( baDecodedBytes );
			DataInputStream dais = new DataInputStream( bais );

			int nowMinute = calNow.get( Calendar.MINUTE );
			int nowSecond = calNow.get( Calendar.SECOND );

			String SIGNED_STRING = dais.readUTF();
			int YEAR = dais.readInt();
			int MONTH = dais.readInt();
			int DAY = dais.readInt();
			int HOUR = dais.readInt();
			int MINUTE = dais.readInt();
			int SECOND = dais.readInt();
			// Year, month, day and hour must equal now, so a signature made at 10:59:59 and
			// checked at 11:00:00 fails.
			if( SIGNED_STRING.equals( "trs_wcm_preview_access" )
					&& ( YEAR == calNow.get( Calendar.YEAR ) )
					&& ( MONTH == calNow.get( Calendar.MONTH ) )
					&& ( DAY == calNow.get( Calendar.DAY_OF_MONTH ) )
					&& ( HOUR == calNow.get( Calendar.HOUR_OF_DAY ) )
			)
			{
				// Same minute: signed at :30 passes when checked at :31 (difference 1) but fails
				// at :32.
				if( ( MINUTE == nowMinute ) )
				{
					if( nowSecond - SECOND < 2 )
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if( ( MINUTE == ( nowMinute - 1 ) ) )
				{
					// Previous minute: signed at :59 and checked at :00 of the next minute gives
					// 59 > 58, so it passes; any earlier second fails.
					if( SECOND - nowSecond > 58 )
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch( Exception e )
		{
			// Any decoding or read error, such as a wrong key or truncated data, counts as an
			// invalid signature.
			return false;
		}
	}
}
