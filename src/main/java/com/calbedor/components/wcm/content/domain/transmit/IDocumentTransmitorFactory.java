package com.calbedor.components.wcm.content.domain.transmit;

import com.calbedor.components.wcm.content.persistent.Document;

/**
 * 文档转移器工厂
 * 
 *
 */
public interface IDocumentTransmitorFactory {
	
	/**
	 * 根据文档对象获取文档处理器
	 * 
	 * @param doc
	 */
	public IDocumentTransmitor getTransmitor(Document doc);
}
