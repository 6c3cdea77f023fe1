/*
 * Holds a local, HTTP and FTP path, read from or written as one semicolon-separated string. set
 * splits that string and passes its first three tokens to the three setters. The setters trim each
 * value and hand it to setStrEndWith. The local path is required, while a blank HTTP or FTP path
 * is stored as an empty string. toString joins the fields again, and the copy constructor and
 * clone copy the three references.
 */
package com.calbedor.infra.support.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.StringTokenizer;

/**
 * 定义对象：PathConfig
 * 功能描述：描述一个三位一体的路径配置信息，它包含三项信息：本地路径、HTTP
 * 路径和Ftp路径。
 */

public class PathConfig implements Cloneable
{
	/**
	 * 本地路径
	 */
	private String sLocalPath = null;

	/**
	 * HTTP路径
	 */
	private String sHttpPath  = null;

	/**
	 * Ftp路径
	 */
	private String sFtpPath   = null;

	/**
	 * 字符串分隔符
	 */
	public static final String DELIM = ";";

	/**
	 * PathConfig的构造函数
	 */
	public PathConfig()
	{
	}

	/**
	 * PathConfig的复制
	 */
	public PathConfig(PathConfig _pathConfig)
	{
		sLocalPath = _pathConfig.sLocalPath;
		sHttpPath  = _pathConfig.sHttpPath;
		sFtpPath   = _pathConfig.sFtpPath;
	}

	/**
	 * PathConfig的构造函数
	 * @param _sValues 路径配置字符串
	 */
	public PathConfig(String _sValues) throws WCMException
	{
		set(_sValues);
	}

	/**
	 * 取得本地路径属性
	 * @return 本地路径字符串
	 */
	public String getLocalPath()
	{
		return sLocalPath;
	}

	/**
	 * 设置本地路径属性
	 * @param _sLocalPath 本地路径字符串
	 */
	public void setLocalPath(String _sLocalPath)
	throws WCMException
	{
		if ((_sLocalPath == null) || (_sLocalPath.trim().length() == 0))
		{
			throw new WCMException(10, I18NMessage.get(PathConfig.class,"PathConfig.label1","本地路径为空(PathConfig.setLocalPath)"));
		}
		else
		{
			sLocalPath = CMyString.setStrEndWith(_sLocalPath.trim(), File.separatorChar);
		}
	}

	/**
	 * 取得Http路径属性
	 * @return Http路径字符串
	 */
	public String getHttpPath()
	{
		return sHttpPath;
	}

	/**
	 * 设置Http路径属性
	 * @param _sHttpPath Http路径字符串
	 */
	public void setHttpPath(String _sHttpPath)
	{
		// A blank HTTP path is not an error, unlike the local path, so after this call getHttpPath
		// never returns null.
		if ((_sHttpPath == null) || (_sHttpPath.trim().length() == 0))
			sHttpPath = "";
		else
		{
			sHttpPath = CMyString.setStrEndWith(_sHttpPath.trim(), '/');
		}
	}

	/**
	 * 取得Ftp路径属性
	 * @return Ftp路径字符串
	 */
	public String getFtpPath()
	{
		return sFtpPath;
	}

	/**
	 * 设置Ftp路径属性
	 * @param _sFtpPath Ftp路径字符串
	 */
	public void setFtpPath(String _sFtpPath)
	{
		if ((_sFtpPath == null) || (_sFtpPath.trim().length() == 0))
			sFtpPath = "";
		else
		{
			sFtpPath = CMyString.setStrEndWith(_sFtpPath.trim(), '/');
		}
	}

	/**
	 * 一次性设置属性值
	 * @param _sValues 以DELIM分隔的路径配置字符串
	 */
	public void set(String _sValues) throws WCMException
	{
		if (_sValues == null)
			throw new WCMException(10, I18NMessage.get(PathConfig.class,"PathConfig.label2","属性值为空(PathConfig.set)"));

		// StringTokenizer merges adjacent delimiters, so "a;;c" yields only two tokens and fails.
		// An empty HTTP field therefore cannot be left empty between semicolons.
		StringTokenizer stValues = new StringTokenizer(_sValues,
													   DELIM);
		try
		{
			// Tokens after the third are ignored, and fewer than three make nextElement throw.
			for (int i = 0; i < 3; i++)
			{
				String sValue = (String) stValues.nextElement();

				switch (i)
				{
					case 0:
						setLocalPath(sValue);
						break;
					case 1:
						setHttpPath(sValue);
						break;
					case 2:
						setFtpPath(sValue);
						break;
                    default:
                        break;
				}
			}
		}
		catch (Exception ex)
		{
			// Every failure, including the blank-local-path error, becomes this one format error.
			// Fields set before the failing token keep their new values.
			throw new WCMException(10, I18NMessage.get(PathConfig.class,"PathConfig.label3","属性值格式不正确（PathConfig.set）"));
		}
	}

	/**
	 * 一次性取得属性值
	 * @return 以DELIM分隔的路径配置字符串
	 */
	public String toString()
	{
		// Null fields print as empty, so a cleared object gives ";;", which set rejects.
		return (sLocalPath == null ? "" : sLocalPath)
			+ DELIM + (sHttpPath == null ? "" : sHttpPath)
			+ DELIM + (sFtpPath == null ? "" : sFtpPath);
	}

	/**
	 * 清空属性值
	 */
	public void clear()
	{
		sLocalPath = null;
		sHttpPath  = null;
		sFtpPath   = null;
	}

	/**
	 * 复制自身
	 * @return 复制的对象
	 */
	public Object clone()
	{
		return new PathConfig(this);
	}
}
