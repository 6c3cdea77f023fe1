/*
 * Deletes every access right held on a document when the document is deleted, looking the rights
 * up through a new RightMgr on each call. Any object that is not a Document is only logged.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.auth.domain.RightMgr;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 文档的监听器类(权限)
 * </p>
 * <p>
 * Description: 文档删除时删除控制权限 </p>
 * 
 */
public class DocumentLCListenerForRight implements IObjectLCListenerOnDel {

	private Logger m_oLogger = Logger
			.getLogger(DocumentLCListenerForRight.class);

	public void notifyOnDelObj(BaseObj oObj, int nEventType) throws WCMException {
		if (!(oObj instanceof Document)) {
			m_oLogger.error("当前监听的对象只能是文档");
			return;
		}
		// 获取指定文档的所有权限对象
		Rights oRights = new RightMgr().getRights((Document) oObj);
		// 遍历权限列表，删除指定对象
		for (int i = 0, size = oRights.size(); i < size; i++) {
			Right oRight = (Right) oRights.getAt(i);
			if (null != oRight) {
				try {
					// A failure on one right is logged with its id and the loop goes on, so the
					// other rights are still removed and no exception reaches the delete caller.
					oRight.delete();
				} catch (Exception e) {
					this.m_oLogger
							.error("删除指定的权限对象【id=" + oRight.getId() + "】时，出现错误", e);
				}
			}
		}
	}
}
