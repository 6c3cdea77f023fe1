package com.calbedor.components.wcm.content.domain.transmit;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Report;

/**
 * 文档转移器
 * 
 *
 */
public interface IDocumentTransmitor {
		
	/**
	 * 复制文档到指定栏目
	 * @param aChannel
	 * @param aDocument
	 * @param domsChannels
	 * @return Report
	 */
	public Report copy(Channel aChannel, Document aDocument, Channel domsChannels) 
		throws WCMException;
	
	/**
	 * 复制文档到指定栏目，并记下文档进入目标栏目的方式（上报、下达、复制）
	 * @param aChannel
	 * @param aDocument
	 * @param domsChannels
	 * @param actionType
	 * @return Report，其RelateObject为复制出的文档
	 */
	public Report copy(Channel aChannel, Document aDocument, Channel domsChannels, ChnlDocActionTypeEnum actionType) 
		throws WCMException;
	
	/**
	 * 引用文档到指定栏目
	 * @param aChannel
	 * @param aDocument
	 * @param domsChannels
	 * @return Report
	 */
	public Report quote(Channel aChannel, Document aDocument, Channel domsChannels) 
		throws WCMException;
	
	/**
	 * 镜像文档到指定栏目
	 * @param aChannel
	 * @param aDocument
	 * @param domsChannels
	 * @return Report
	 */
	public Report mirror(Channel aChannel, Document aDocument, Channel domsChannels) 
		throws WCMException;
	
	
}
