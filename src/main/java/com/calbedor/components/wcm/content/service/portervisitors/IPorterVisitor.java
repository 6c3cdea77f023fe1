package com.calbedor.components.wcm.content.service.portervisitors;

import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.XmlObject;

/**
 * 导入导出（站点、栏目、文档、模板）时的扩展：导出时把对象附带的数据写进对象的XML元素，导入时从XML对象读回。
 * 实现类经WCMDiscoveryFactory登记（IPorterVisitor的实现者），只处理registerTargetClassName返回的类的对象。
 */
public interface IPorterVisitor
{
	/**
	 * 导出对象附带的数据
	 * 
	 * @param _obj
	 *            导出的对象
	 * @param _oParam
	 *            Object[]{转换器(BaseObjToXmlConverter), 对象的XML元素(Element)}
	 */
	public void doExport(BaseObj _obj, Object _oParam) throws Exception;

	/**
	 * 导入对象附带的数据
	 * 
	 * @param _obj
	 *            已导入的对象
	 * @param _xmlObject
	 *            该对象的XML描述
	 * @param _oParam
	 *            调用者给的参数，可以为null
	 */
	public void doImport(BaseObj _obj, XmlObject _xmlObject, Object _oParam) throws Exception;

	/**
	 * 本扩展处理的对象的类名
	 */
	public String[] registerTargetClassName();
}
