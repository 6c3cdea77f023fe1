package com.calbedor.components.wcm.content.domain;

/**
 * 文档导入的扩展：在导入转换器（XmlToDocumentConverter）中登记其它对象的标签。
 * 实现类由WCMDiscoveryFactory按接口名找出（见DocumentImporter.getImplementors）。
 */
public interface IDocumentImporterConverter {
	/**
	 * 在导入转换器中登记标签与持久化类的对应
	 * 
	 * @param _converter XmlToDocumentConverter对象
	 */
	public void registerConverter(Object _converter);
}
