/*
 * Listens for deletions of document backups. When a DocBak is deleted, it removes every appendix
 * attached to that backup through AppendixMgr; deletions of any other object type are logged as
 * errors and ignored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

public class DocBakLCListenerForApd implements IObjectLCListenerOnDel {
    
	private static Logger logger = Logger.getLogger(DocBakLCListenerForApd.class);

	private AppendixMgr apdMgr = null;

	public DocBakLCListenerForApd() {
		// AppendixMgr is fetched once per listener instance and reused for every deletion.
		apdMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}

	public void notifyOnDelObj(BaseObj obj, int nEventType) throws com.calbedor.infra.common.WCMException {
		if (!(obj instanceof DocBak)) {
			logger.error("Listener[" +getClass() + I18NMessage.get(DocBakLCListenerForApd.class, "DocBakLCListenerForApd.label1", "]不能监听对象[")
					+obj.getClass() + I18NMessage.get(DocBakLCListenerForApd.class, "DocBakLCListenerForApd.label2", "]的删除！"));
			return;
		}
		
		DocBak docBak = (DocBak)obj;

		// The list is fetched once and walked by index while each appendix is deleted through the
		// manager, and then the local collection is cleared.
		Appendixes appendixes = apdMgr.getAppendixes(docBak, -1);
		for (int i = 0; i < appendixes.size(); i++) {
			apdMgr.deleteAppendixFromDocument(docBak, (Appendix)
					appendixes.getAt(i));
		}
		appendixes.clear();
    }
}
