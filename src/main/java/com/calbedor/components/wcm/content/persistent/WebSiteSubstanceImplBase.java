package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.infra.common.WCMException;

/**
 * 站点内容结点，抽象类，实现了ICMSObjSubstanceContent接口通用方法
 * 
 *
 */
public abstract class WebSiteSubstanceImplBase implements ICMSObjSubstanceContent {
	/** 当前网站对象 */
	protected WebSite m_oCurrWebSite = null;

	/**
	 * 默认构造函数
	 */
	public WebSiteSubstanceImplBase() {
	}

	/**
	 * 带参数的构造函数
	 * @param nWebSiteId 网站ID 
	 * @throws WCMException  加载失败，抛出
	 */
	public WebSiteSubstanceImplBase(int nWebSiteId) throws WCMException {
		// Leaves the site null when the id is not found; getId then reports 0.
		this.loadById(nWebSiteId);
	}

	/**
	 * 带参数的构造函数
	 * @param oWebSite 网站对象
	 */
	public WebSiteSubstanceImplBase(CMSObj oWebSite) {
		makeFrom(oWebSite);
	}

	/**
	 * 同一类型并且同一ID则相等
	 */
	public boolean equals(Object obj) {
		// Equal whenever the type and id match, even across implementing classes; two unloaded
		// instances both have id 0 and compare equal.
		if (obj == this)
			return true;
		if (!(obj instanceof ICMSObjSubstanceContent))
			return false;
		ICMSObjSubstanceContent machField = ((ICMSObjSubstanceContent) obj);
		return (this.getType() == machField.getType())
				&& (this.getId() == machField.getId());
	}

	/**
	 * 获得内容的类型
	 * @return 类型定义为WebSite.OBJ_TYPE
	 */
	public int getType() {
		return WebSite.OBJ_TYPE;
	}

	/**
	 * 获得内容的ID
	 * @return WebSite ID
	 */
	public int getId() {
		if (m_oCurrWebSite == null)
			return 0;
		return m_oCurrWebSite.getId();
	}

	/** 获取实体内容对象 **/
	public CMSObj getSubstance() {
		return m_oCurrWebSite;
	}

	/**
	 * 设置内容对象
	 * @param oWebSite 实体内容
	 * 
	 */
	public void setSubstance(CMSObj oWebSite) {
		// Throws ClassCastException if given a CMSObj that is not a WebSite.
		m_oCurrWebSite = (WebSite) oWebSite;
	}

	/**
	 * 调试信息
	 * @return 网站对象调试信息
	 * @see com.calbedor.cms.content.ICMSObjSubstanceContent#getInfo()
	 */
	public String getInfo() {
		if (m_oCurrWebSite == null)
			return null;
		return m_oCurrWebSite.toString();
	}

	/**
	 * 根据ID加载网站对象
	 * @param nId 网站对象ID
	 * @return boolean 加载成功返回true
	 * @throws WCMException 加载失败时抛出
	 * @see com.calbedor.cms.content.ICMSObjSubstanceContent#loadById(int)
	 */
	public boolean loadById(int nId) throws WCMException {
		m_oCurrWebSite = WebSite.findById(nId);
		return (m_oCurrWebSite != null);
	}

	/**
	 * 从网站对象导入
	 * @param oWebSite 网站对象
	 * @see com.calbedor.cms.content.ICMSObjSubstanceContent#makeFrom(com.calbedor.cms.content.CMSObj)
	 */
	public void makeFrom(CMSObj oWebSite) {
		m_oCurrWebSite = (WebSite) oWebSite;
	}
}
