package com.calbedor.gov.metadata;

import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;

/**
 * 政务系统缺省的元数据视图：资讯、信息公开和微信视图。每个视图建在同名的元数据表上
 * （MetaViewUtil、GovWXAccountServiceProvider缺视图时用这些表名创建），按视图的主表名查找。
 */
public class GovMetaDataConstants {

	/** 资讯视图的主表名 */
	public static final String TABLE_GOVNEWS = "GovDocNews";

	/** 信息公开视图的主表名 */
	public static final String TABLE_OPENDATA = "GovOpenData";

	/** 微信视图的主表名 */
	public static final String TABLE_WECHAT = "GovWeChat";

	/**
	 * @return 资讯视图，不存在时返回null
	 */
	public static MetaView findGovNewsView() throws WCMException {
		return findViewByMainTable(TABLE_GOVNEWS);
	}

	/**
	 * @return 信息公开视图，不存在时返回null
	 */
	public static MetaView findOpenDataView() throws WCMException {
		return findViewByMainTable(TABLE_OPENDATA);
	}

	/**
	 * @return 微信视图，不存在时返回null
	 */
	public static MetaView findWeChatView() throws WCMException {
		return findViewByMainTable(TABLE_WECHAT);
	}

	/**
	 * Looks the view up by its MAINTABLENAME identity. A view whose main table was created under
	 * another name is not found, and the matching find method returns null.
	 */
	private static MetaView findViewByMainTable(String _sTableName) throws WCMException {
		return MetaView.findByIdentity("MAINTABLENAME", _sTableName);
	}
}
