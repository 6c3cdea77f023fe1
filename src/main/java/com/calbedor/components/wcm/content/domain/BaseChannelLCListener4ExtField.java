/*
 * Delete listener: when any BaseChannel (site or channel) is removed, it loads that object's
 * extension fields through a ContentExtFieldMgr from DreamFactory and deletes each one; other
 * objects are ignored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class BaseChannelLCListener4ExtField implements IObjectLCListenerOnDel {
	/**
	 *  站点/栏目被删除时，同时删除其扩展字段。
	 */
	public void notifyOnDelObj(BaseObj oBaseObj, int nEventType) throws WCMException {
		if(isListening(oBaseObj))
		{
			BaseChannel channel = (BaseChannel) oBaseObj;
			ContentExtFieldMgr mgr = getManager(); 
			ContentExtFields mgrfields = mgr.getExtFields(channel, null);
			// Each field is deleted through the manager rather than on its own, passing false as
			// the third argument; null entries are skipped.
			for (int i = 0; i < mgrfields.size(); i++) {
				ContentExtField mgrfield = (ContentExtField) mgrfields.getAt(i);
				if (mgrfield != null) {
					mgr.delete(channel, mgrfield, false);
				}
			}
		}
	}
	
	private boolean isListening(BaseObj oBaseObj){
		if (oBaseObj != null && oBaseObj instanceof BaseChannel){//站点或栏目
			return true;
		}
		return false;
	}
	
	private ContentExtFieldMgr getManager(){
		// A new manager is obtained from DreamFactory once per notification.
		return (ContentExtFieldMgr)DreamFactory.createObjectById("ContentExtFieldMgr");
	}
}
