package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

/**
 * 内容（元数据记录）保存后的文档分发（栏目间内容同步）<br>
 * 保存服务执行后，按ObjectId找到保存的记录，以"MODIFY"方式交给IContentSynMgr同步到各目标栏目。
 */
public class ContentSaveServiceListernerForDocSyn implements IServiceListener
{
	private static Logger logger = Logger.getLogger(ContentSaveServiceListernerForDocSyn.class);

	private IContentSynMgr m_oContentSynMgr = (IContentSynMgr) DreamFactory.createObjectById("IContentSynMgr");

	/**
	 * Only WCMException is caught and logged, so a failed sync never fails a save that has already
	 * run. Runtime exceptions still propagate.
	 */
	@Override
	public void afterServiceExecuted(ServiceListenerConfig _oSListenerConfig, MethodContext _oMContext, Object _oServiceResult)
	{
		logger.debug("afterServiceExecuted ContentSaveServiceListernerForDocSyn......");
		try
		{
			int nObjectId = _oMContext.getObjectId();
			// Zero or a negative id means no saved record to sync, so it returns silently.
			if (nObjectId <= 0)
			{
				return;
			}
			MetaViewData oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null)
			{
				return;
			}
			// Always "MODIFY". A rule fires only if its SynTypes lists MODIFY and its StatusIds
			// include the record's status.
			m_oContentSynMgr.synContent("MODIFY", oMetaViewData);
		}
		catch (WCMException e)
		{
			logger.error("Fail to execute listener for content syn", e);
		}
	}
}
