/*
 * Declares one operation that saves publishing configuration for a BaseChannel, which may be a
 * site or a channel.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;

public interface IGovPulishMgr
{
	/**
	 * 功能： 保存流式发布配置
	 * @param _oChannel
	 * @throws WCMException
	 */
	public void savePublishConfig(BaseChannel _oChannel)throws WCMException;
	
}
