/*
 * On a channel delete, loads that channel's extension fields through a ContentExtFieldMgr and
 * deletes each one in turn. The manager is obtained from DreamFactory on each call, and an object
 * that fails isListening ends the call with no work done.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class ChannelLCListenerForExtField implements
		IObjectLCListenerOnDel {

	public void notifyOnDelObj(BaseObj poObj, int nEventType) throws WCMException {
		// A null or non-channel object is ignored without logging.
		if (isListening(poObj)) {
			Channel oChannel = (Channel) poObj;
			ContentExtFieldMgr oExtFieldMgr = getManager();

			ContentExtFields oExtfields = oExtFieldMgr.getExtFields(oChannel,
					null);
			// size() is read again on each pass, and null entries returned by getAt are skipped.
			for (int i = 0; i < oExtfields.size(); i++) {
				ContentExtField oExtField = (ContentExtField) oExtfields.getAt(i);
				if (oExtField != null) {
					// Each extension field is deleted separately through the manager, which passes
					// false as the third argument.
					oExtFieldMgr.delete(oChannel, oExtField, false);
				}
			}
		}
	}

	private boolean isListening(BaseObj poObj) {
		return poObj != null && poObj instanceof Channel;
	}

	private ContentExtFieldMgr getManager() {
		// The manager is looked up by id on every call. The cast throws ClassCastException if the
		// object registered under that id is not a ContentExtFieldMgr.
		return (ContentExtFieldMgr) DreamFactory.createObjectById("ContentExtFieldMgr");
	}
}
