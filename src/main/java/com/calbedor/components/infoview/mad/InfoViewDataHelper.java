package com.calbedor.components.infoview.mad;

import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

/**
 * 自定义表单（InfoView）数据的访问入口：工作流、文档服务通过DiscoveryFactoryBuddy取得它的实例，
 * 表单选件安装后由它读取表单文档的字段、生成表单文档的正文。
 * 各方法交给com.calbedor.components.infoview.InfoViewDataHelper完成。
 */
public class InfoViewDataHelper
{
	public InfoViewDataHelper()
	{
	}

	/**
	 * 文档上缓存表单数据（DOM4J对象）的属性名
	 */
	public String getKEY_DOM4J()
	{
		return com.calbedor.components.infoview.InfoViewDataHelper.KEY_DOM4J;
	}

	/**
	 * 从表单数据中取字段值，文档不是表单文档时为null
	 */
	public String getProperty(Document _oDoc, String _sKey) throws WCMException
	{
		return com.calbedor.components.infoview.InfoViewDataHelper.getProperty(_oDoc, _sKey);
	}

	/**
	 * 取表单文档的字段值，先取文档属性，没有时再从表单数据中解析
	 */
	public String getFieldValue(Document _oDoc, String _sFieldName) throws WCMException
	{
		return com.calbedor.components.infoview.InfoViewDataHelper.getFieldValue(_oDoc, _sFieldName);
	}

	/**
	 * 按表单的正文模板生成文档正文
	 */
	public String buildContent(InfoView _oInfoView, Document _oDoc, org.dom4j.Document _oDom4jDoc) throws WCMException
	{
		return com.calbedor.components.infoview.InfoViewDataHelper.buildContent(_oInfoView, _oDoc, _oDom4jDoc);
	}
}
