package com.calbedor.components.metadata.center;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 站点或栏目下的数据（文档或视图数据）查询：栏目使用视图时查询视图的数据表，否则查询文档。
 * 状态值0表示不限状态，99999表示正常数据，-99999表示回收站中的数据。
 */
public interface IMetaViewDataMgr
{
	/**
	 * 查询站点或栏目下指定状态的数据
	 */
	public CMSBaseObjs queryDatas(BaseChannel _oSiteOrChannel, WCMFilter _filter,
			int... _pStatusIds) throws Exception;

	/**
	 * 查询站点或栏目下的正常数据
	 */
	public CMSBaseObjs queryDatas(BaseChannel _oSiteOrChannel, WCMFilter _filter)
			throws Exception;

	/**
	 * 查询多个栏目下指定状态的数据
	 */
	public CMSBaseObjs queryDatas(Channels _channels, WCMFilter _filter,
			int... _pStatusIds) throws Exception;

	/**
	 * 查询多个栏目下的正常数据
	 */
	public CMSBaseObjs queryDatas(Channels _channels, WCMFilter _filter)
			throws Exception;

	/**
	 * @return 站点或栏目的数据表名（大写）：使用视图时为视图的实表，否则为WCMDOCUMENT
	 */
	public String findDataTableName(BaseChannel _oSiteOrChannel) throws Exception;

	/**
	 * 查询站点或栏目回收站中的数据
	 */
	public CMSBaseObjs queryDatasInRecyle(BaseChannel _oSiteOrChannel, WCMFilter _filter)
			throws Exception;

	/**
	 * 查询多个栏目回收站中的数据
	 */
	public CMSBaseObjs queryDatasInRecyle(Channels _channels, WCMFilter _filter)
			throws Exception;
}
