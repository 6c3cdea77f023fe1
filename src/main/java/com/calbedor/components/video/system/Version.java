/*
 * Describes this component's version: a fixed version label plus release info read from the
 * package manifest, which toString combines into text such as "V2.0 (1.2)". If the manifest lookup
 * throws, the release info becomes an "Unknown: ..." message instead.
 */
package com.calbedor.components.video.system;

import com.calbedor.components.video.util.StringUtil;

/**
 * 标称版本对象
 */
public class Version
{
	String version ;

	String build ;

	String sReleaseInfo;
	String revision;
	/**
	 * 初始化对象
	 */
	public Version()
	{
		version = "V2.0";
		build = null;
		try
		{
			// getPackage can return null, which makes this line throw and land in the catch. A
			// package without an Implementation-Version entry yields null here, and toString then
			// prints "V2.0 (null)".
			this.sReleaseInfo = this.getClass().getPackage().getImplementationVersion();
		}
		catch(Throwable t )
		{
			this.sReleaseInfo = new StringBuffer().append("Unknown: ").append(t).toString();
		}
		 parseRevision();
	}

	void parseRevision()
	{
	}

	/**
	 * 匹配日志用。如果最后一位是字母，而不是数字，则表示没有正式提交，这说明不是
	 * 正式提交的代码。返回值为true时表示所有代码都已提交。返回值为false时，表示有代码还没有提交。
	 * @return
	 */
	public boolean allCodeHasCommited()
	{
		// A revision ending in a digit, e.g. "188", gives true; "188M" gives false, and null or
		// empty also gives false.
		if( revision != null && !"".equals( revision ) )
		{
			char ch = revision.charAt( revision.length() - 1 );
			return Character.isDigit( ch );
		}
		return false;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(48);
		sb.append(this.version);
		sb.append(" ").append("(").append(sReleaseInfo).append(")");
		return sb.toString();
	}

	/**
	 * 返回版本号
	 * @return 版本号
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * 返回构建号
	 * @return 构建号
	 */
	public String getBuild()
	{
		return build;
	}

	public String getReleaseInfo()
	{
		return sReleaseInfo;
	}

	/**
	 * 判断连接到的MAS产品，其版本为TRSMASVersion，是否不低于specifiedVersion指定的版本，
	 * 若不低于，则返回true。
	 * @param TRSMASVersion MAS产品的版本字符串，版本字符串格式为：Rev 188M1(Tue Dec 07 09:41:35 +0800 2010)
	 * @param specifiedVersion 指定的MAS的版本号，如Rev 181，则specifiedVersion值应该为181.
	 * @return true,表明MAS产品的版本不低于specifiedVersion，否则为false。
	 */
	public static boolean isMASHighVersionThanSpecified( String TRSMASVersion, int specifiedVersion )
	{
		if(  StringUtil.isNotEmpty( TRSMASVersion ) )
		{
			//获取版本号
			String ver = StringUtil.substring( TRSMASVersion, "Rev ", "(" );
			ver = StringUtil.substring( ver, null, "M" );
			try
			{
				// A non-numeric piece makes parseInt throw, which is caught and reported as false.
				// Equal numbers count as high enough, so 181 against 181 gives true.
				int verNum = Integer.parseInt( ver );
				if( verNum >= specifiedVersion )
				{
					return true;
				}
				return false;
			}
			catch( Exception e )
			{
				return false;
			}
		}
		return false;
	}
}
