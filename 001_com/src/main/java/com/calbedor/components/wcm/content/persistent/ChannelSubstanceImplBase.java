package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.infra.common.WCMException;

/**
 * Holds one Channel and exposes it through ICMSObjSubstanceContent. The channel is null until it
 * is loaded or set.
 */
abstract public class ChannelSubstanceImplBase implements ICMSObjSubstanceContent {
	/** 存放当前对象 */
	protected Channel m_oCurrChannel = null;

	/**
	 * 构造函数，输入是缺省值的构造函数
	 */
	public ChannelSubstanceImplBase() {
		m_oCurrChannel = null;
	}

	/**
	 * 构造函数
	 * 
	 * @param _nId
	 *            频道的Id
	 */
	public ChannelSubstanceImplBase(int _nId) throws WCMException {
		loadById(_nId);
	}

	/**
	 * 构造函数
	 * 
	 * @param _cmsObj
	 *            CMSObj类型的对象
	 */
	public ChannelSubstanceImplBase(CMSObj _cmsObj) {
		makeFrom(_cmsObj);
	}

	/**
	 * 判断两个SubstanceImpl是否相等 判断依据：getType和getId是否相等
	 * 
	 * @param _another
	 *            同类型的另一个SubstanceImpl
	 * @return 2个对象是否相等
	 */
	@Override
	public boolean equals(Object _another) {
		if (_another == this)
			return true;
		// 是否为SubstanceImpl或子对象
		if (_another instanceof ICMSObjSubstanceContent == false)
			return false;

		ICMSObjSubstanceContent anotherCMS = (ICMSObjSubstanceContent) _another;
		// Equality uses only type and id, so any two unloaded instances (id 0) of type 101 are
		// equal. hashCode is derived from the same type and id.
		return (this.getType() == anotherCMS.getType()) && (this.getId() == anotherCMS.getId());
	}

	@Override
	public int hashCode() {
		return 31 * getType() + getId();
	}

	/**
	 * 获取对象类型
	 * 
	 * @return 对象的类型id
	 */
	@Override
	public int getType() {
		return 101;
	}

	/**
	 * 获取对象ID
	 * 
	 * @return 对象的id
	 */
	@Override
	public int getId() {
		// Returns 0 when no channel is held.
		if (m_oCurrChannel == null)
			return 0;
		return m_oCurrChannel.getId();
	}

	/**
	 * 获取对象实体
	 * 
	 * @return 对象的实体
	 */
	@Override
	public CMSObj getSubstance() {
		return m_oCurrChannel;
	}

	/**
	 * 设置对象的实体
	 * 
	 * @param _cmsObj
	 *            输入对象的实体
	 */
	@Override
	public void setSubstance(CMSObj _cmsObj) {
		// The cast throws ClassCastException for any CMSObj that is not a Channel. A null argument
		// is accepted and clears the held channel.
		m_oCurrChannel = (Channel) _cmsObj;
	}

	/**
	 * 获取对象的信息
	 * 
	 * @return 对象描述的信息
	 */
	@Override
	public String getInfo() {
		if (m_oCurrChannel == null)
			return null;
		return m_oCurrChannel.toString();
	}

	/**
	 * 初始化
	 * 
	 * @return 初始化结果
	 * @throws WCMException
	 */
	@Override
	public boolean loadById(int _nId) throws WCMException {
		m_oCurrChannel = Channel.findById(_nId);
		// False when no channel has that id. In that case the held channel becomes null.
		return m_oCurrChannel != null;
	}

	/**
	 * 产生对象
	 */
	@Override
	public void makeFrom(CMSObj _cmsObj) {
		m_oCurrChannel = (Channel) _cmsObj;
	}
}
