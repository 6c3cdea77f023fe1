/*
 * Reacts to object deletion. For objects whose type is a content type, it removes every template
 * binding the deleted object held as employer, using the TemplateEmployMgr obtained from
 * DreamFactory; objects of other types are ignored.
 */
package com.calbedor.components.common.publish.domain.element;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class PublishContentLCListener implements IObjectLCListenerOnDel{
	public PublishContentLCListener() {
		super();
	}
	public void notifyOnDelObj(BaseObj objOldData, int nEventType)
		throws WCMException {
		
		try {
			int iObjType = objOldData.getWCMType();
			if(PublishElementFactory.isContentType(iObjType) == false) {
				//非内容类型的对象不处理
				return;
			}
			//将本对象绑定的模板删除
			((TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr"))
				.clearEmploysOfEmployer(iObjType, objOldData.getId());
		}catch (Exception e) {
			// Any failure, including one from the type check or from creating the manager, is
			// rethrown as WCMException code 1100 with the cause attached.
			throw new WCMException(
					1100, "Failed to delete templates in the folder to deleted!",
					e);
		}
	}

}
