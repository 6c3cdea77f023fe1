package com.calbedor.components.metadata.center;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 元数据视图与使用者（栏目、站点）之间的关联管理（表XWCMMetaViewEmployer：ViewId、ChannelId）。
 * 一个使用者最多使用一个视图，一个视图可以被多个使用者使用。
 */
public interface IMetaViewEmployerMgr
{
	/**
	 * 获取使用者所用的视图
	 * @param _oEmployer 栏目或站点
	 * @return 视图，没有关联时为null
	 * @throws WCMException
	 */
	public MetaView getViewOfEmployer(CMSObj _oEmployer) throws WCMException;

	/**
	 * 获取使用指定视图的栏目
	 * @param _oView 视图
	 * @param _filter 附加的过滤条件，可以为null
	 * @return 栏目集合，没有时为空集合
	 * @throws WCMException
	 */
	public Channels getEmployers(MetaView _oView, WCMFilter _filter) throws WCMException;

	/**
	 * 设置使用者所用的视图（原有关联被替换）
	 * @param _currUser 当前用户
	 * @param _oEmployer 栏目或站点
	 * @param _oView 视图
	 * @throws WCMException
	 */
	public void setEmployer(User _currUser, CMSObj _oEmployer, MetaView _oView) throws WCMException;

	/**
	 * 以系统用户设置使用者所用的视图
	 * @param _oEmployer 栏目或站点
	 * @param _oView 视图
	 * @throws WCMException
	 */
	public void setViewOfEmployer(CMSObj _oEmployer, MetaView _oView) throws WCMException;

	/**
	 * 清除使用者的视图关联
	 * @param _currUser 当前用户
	 * @param _oEmployer 栏目或站点
	 * @throws WCMException
	 */
	public void clearEmployer(User _currUser, CMSObj _oEmployer) throws WCMException;

	/**
	 * 获取一组栏目共同使用的视图
	 * @param _oChannels 栏目集合
	 * @return 全部栏目都使用同一个视图时返回该视图，否则（或集合为空）返回null
	 * @throws WCMException
	 */
	public MetaView findOneAndSameViewOfEmployer(Channels _oChannels) throws WCMException;
}
