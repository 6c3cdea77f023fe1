package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * 配置名称产生方式(id,发布日期,多文件)
 *
 */
public class FileNamedStyle implements IConfigElement{
	public FileNamedStyle(){
		
	}
	/**
	 * The fields are stored as given, without checks, so prefix and token may be null.
	 */
	public FileNamedStyle(String prefix, String token, int adden){
		m_sPrefix = prefix;
		m_sToken  = token;
		m_nAdden = adden;
	}
	private String m_sPrefix;
	private String m_sToken;
	private int m_nAdden;

	/**
	 * These codes select the naming style: by id, by publish time, or by multiple templates.
	 */
	public final static int NAMED_ID = 1;
	public final static int NAMED_PUBTIME = 2;
	public final static int NAMED_MULTIPLETEMPLATE = 3;
	
	/**
	 * 获取当前系统前缀标识
	 * @return String
	 * 
	 */
	public String getPrefix() {
		return m_sPrefix;
	}

	/**
	 * 设置系统前缀标识
	 * @param _sPrefix
	 * 
	 */
	public void setPrefix(String _sPrefix) {
		this.m_sPrefix = _sPrefix;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(java.lang.String)
	 */
	public void setName(String name) {
	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
	public String getName() {
		// A fixed name is always returned, and setName above ignores its argument, so this element
		// cannot be renamed.
		return "Config For File Named Style";
	}
	/**
	 * 取得命名方式的开始数字索引
	 * @return int
	 * 
	 */
	public int getAdden() {
		return m_nAdden;
	}

	/**
	 * 设置命名方式的开始数字索引
	 * @param adden
	 * 
	 */
	public void setAdden(int adden) {
		m_nAdden = adden;
	}
	
	/**
	 * @return String
	 * 
	 */
	public String getToken() {
		return m_sToken;
	}

	/**
	 * @param token
	 * 
	 */
	public void setToken(String token) {
		m_sToken = token;
	}
	
	/**
	 * Stays null until setPattern is called.
	 */
	private String m_sPattern = null;
	/**
	 * 获取日期发布模式
	 * @return String 日期发布模式字符串
	 * 
	 */
	public String getPattern() {
		return m_sPattern;
	}

	/**
	 * 设置日期发布模式
	 * @param pattern 日期模式串
	 * 
	 */
	public void setPattern(String pattern) {
		m_sPattern = pattern;
	}
	
	/**
	 * Defaults to true, meaning date-based naming groups directories by day unless set otherwise.
	 */
	private boolean m_bDirByDate = true;
	/**
	 * 指示日期发布方式中是否根据日期进行目录归类
	 * @return boolean true根据日期归类，
	 * 			 false根据月份归类
	 * 
	 */
	public boolean isDirByDate() {
		return m_bDirByDate;
	}

	/**
	 * 设置日期发布方式中是否根据日期进行目录归类
	 * @param dirByDate true:根据日期归类，false根据月份归类
	 * 	
	 */
	public void setDirByDate(boolean dirByDate) {
		m_bDirByDate = dirByDate;
	}

}
