package com.calbedor.cms.content;

import com.calbedor.infra.common.WCMException;

/**
 * 包装一个CMS对象（实体内容）的内容结点：按类型和ID标识，可按ID装载或由对象生成。
 * 权限主体（IRightHost）、权限对象（IRightObj）、发布元素和流转内容都以此为基础。
 */
public interface ICMSObjSubstanceContent {

	/** 实体内容的对象类型 */
	public int getType();

	/** 实体内容的ID，没有实体内容时为0 */
	public int getId();

	/** 实体内容对象 */
	public CMSObj getSubstance();

	/** 设置实体内容对象 */
	public void setSubstance(CMSObj _oSubstance);

	/** 调试信息，没有实体内容时为null */
	public String getInfo();

	/**
	 * 按ID装载实体内容
	 * @return 找到时返回true
	 */
	public boolean loadById(int _nId) throws WCMException;

	/** 由CMS对象生成 */
	public void makeFrom(CMSObj _oSubstance) throws WCMException;
}
