/*
 * Deletion listener for Filter objects. When a filter is removed, it deletes the filter.xml
 * generated in its channel's local publish directory and withdraws the copy already distributed
 * from there. The channel publish element built by makeElement drives both steps.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.util.CMyFile;

import org.apache.log4j.Logger;

public class FilterListenerForRecall implements IObjectLCListenerOnDel{
	private static Logger logger = Logger.getLogger(FilterListenerForRecall.class);

	public void notifyOnDelObj(BaseObj oldInstance, int nEventType)
			throws WCMException {
		// Objects other than Filter are logged and ignored rather than rejected with an exception.
		if(!(oldInstance instanceof Filter)){
			logger.error("Listener["+this.getClass()+"]不能监听对象["+oldInstance.getClass()+"]的删除！");
			return ;
		}
		String fileName = "filter.xml";
		Filter filter = (Filter)oldInstance;
		IPublishElement element = this.makeElement(filter.getChannelId());
		PublishPathCompass compass = new PublishPathCompass();
		String dirPath = compass.getLocalPath(element, false);
		//删除本地filter.xml
		CMyFile.deleteFile(dirPath+fileName);
		//撤回已分发的filter.xml
		PublishTaskContext context = new PublishTaskContext(null,null);
		// Withdrawal uses a fresh task context created with two nulls, and is given the same
		// element that produced the local path.
		context.getFileDistributeShip().withdrawFile(fileName, element);
	}
	/**
	 * 创建发布流程元素
	 * @param domainId
	 * @return
	 * @throws WCMException
	 */
	private IPublishElement makeElement(int  domainId)throws WCMException{
		// 栏目类型的发布元素
		int applyId=Channel.OBJ_TYPE;
		// Looks up the channel-type publish element for the filter's channel id; a missing channel
		// throws before anything is deleted.
		IPublishElement element = PublishElementFactory.lookupElement(applyId,domainId);
		if(element == null)
			throw new WCMException(I18NMessage.get(FilterListenerForRecall.class,"FilterListenerForRecall.label1","指定的栏目[Id=")
			+domainId+I18NMessage.get(FilterListenerForRecall.class,"FilterListenerForRecall.label2","]不存在！"));
		return element;
	}

}
