package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 文档分发（栏目间内容同步）的管理。由DreamFactory以"IContentSynMgr"创建（实现类ContentSynMgr）
 */
public interface IContentSynMgr {
	/**
	 * newOrModify tells distribution whether the document is new or was modified.
	 */
	public void synContent(String newOrModify, Document doc) throws com.calbedor.infra.common.WCMException;

	public void synContent(String newOrModify, Document doc, boolean justOnDemandSync) throws com.calbedor.infra.common.WCMException;

	/**
	 * Hook run when an object is added, so distribution can follow it.
	 */
	public void notifyOnAddObj(BaseObj obj) throws com.calbedor.infra.common.WCMException;

	public void synContent(String newOrModify, CMSObjDefaultImpl obj) throws com.calbedor.infra.common.WCMException;

	public void synContent(String newOrModify, MetaViewData metaData) throws com.calbedor.infra.common.WCMException;

	/**
	 * Distributes according to one channel synchronization setting.
	 */
	public void synContent(ChannelSyn oSyn) throws WCMException;
}
