/*
 * Receives persistence lifecycle events and forwards the adding, deleting and modifying of TagBean
 * objects to TagParserFactory. Null objects and other types are ignored.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

public class TagBeanLCListener implements IObjectLCListenerOnAdd,
	IObjectLCListenerOnDel, IObjectLCListenerOnModify {

	public TagBeanLCListener() {
	}

	@Override
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		if (_oObjAdded == null)
			return;
		if (_oObjAdded instanceof TagBean) {
			TagParserFactory.notifyOnTagBeanAdded((TagBean) _oObjAdded);
		}
	}

	@Override
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
		throws WCMException {
		if (_oObjDeleted == null)
			return;
		if (_oObjDeleted instanceof TagBean) {
			// Each event maps to its own TagParserFactory notification; the event type given for
			// delete and modify is not passed on.
			TagParserFactory.notifyOnTagBeanDeleted((TagBean) _oObjDeleted);
		}
	}

	@Override
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
		throws WCMException {
		if (_oObjModified == null)
			return;
		if (_oObjModified instanceof TagBean) {
			TagParserFactory.notifyOnTagBeanModified((TagBean) _oObjModified);
		}

	} 
}
