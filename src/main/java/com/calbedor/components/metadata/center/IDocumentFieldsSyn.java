package com.calbedor.components.metadata.center;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

/**
 * 元数据到文档的字段同步插件：用元数据的字段设置文档中对应的属性，
 * 按表名注册到DocumentFieldsSynFactory
 */
public interface IDocumentFieldsSyn
{
	/**
	 * @return 插件所作用的元数据表名
	 */
	public String[] getRegisterTables();

	/**
	 * 用元数据设置文档的属性
	 * @param _oDocument 文档
	 * @param _oMetaViewData 元数据
	 * @throws WCMException
	 */
	public void setDocumentProperties(Document _oDocument, MetaViewData _oMetaViewData) throws WCMException;
}
