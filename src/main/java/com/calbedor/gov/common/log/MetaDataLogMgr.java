package com.calbedor.gov.common.log;

import org.apache.log4j.Logger;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.gov.editorcenter.constant.MetaDataLogConstants;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 元数据操作日志的写入服务（DreamFactory bean "MetaDataLogMgr"）：每次稿件或微信素材的操作写一条 MetaDataLog
 */
public class MetaDataLogMgr {
	private static Logger logger = Logger.getLogger(MetaDataLogMgr.class);

	/**
	 * 稿件操作日志：源栏目和目标栏目都是稿件所在栏目，返回已保存的日志
	 */
	public MetaDataLog buildMetaDataLog(User _oOperUser, CMyDateTime _dtOperTime, MetaViewData _oViewData,
			String _sOperKey, String _sTitle, Channel _oChannel, String _sOpinion, String _sTargetName,
			String _sOperDesc) throws WCMException {
		MetaDataLog oLog = MetaDataLog.createNewInstance();
		oLog.setOperKey(_sOperKey);
		oLog.setOperTime(_dtOperTime);
		// A missing operator is logged with an empty name but is still passed to save.
		oLog.setOperUser(_oOperUser == null ? "" : _oOperUser.getName());
		oLog.setType(MetaDataLogConstants.TYPE_CHANNEL_TO_CHANNEL);
		if (_oViewData != null) {
			oLog.setSrcMetaDataId(_oViewData.getMetaDataId());
			// The metadata id is stored both as the source record and as the media id.
			oLog.setMediaId(_oViewData.getMetaDataId());
		}
		if (_oChannel != null) {
			oLog.setSrcChnlId(_oChannel.getId());
			oLog.setDesChnlId(_oChannel.getId());
			oLog.setSourceName(_oChannel.getName());
		}
		oLog.setTargetName(_sTargetName == null ? "" : _sTargetName);
		oLog.setOpinion(_sOpinion == null ? "" : _sOpinion);
		// The title stands in when no description is given. A log with an empty key therefore
		// passes isValid if either the title or the description is non-null.
		oLog.setOperDesc(_sOperDesc == null ? _sTitle : _sOperDesc);
		oLog.save(_oOperUser);
		return oLog;
	}

	/**
	 * 微信素材操作日志：媒体ID为素材ID，返回已保存的日志
	 */
	public MetaDataLog buildMetaDataLog(User _oOperUser, CMyDateTime _dtOperTime, int _nWXMessageId,
			String _sTitle, String _sOperKey, String _sOpinion) throws WCMException {
		MetaDataLog oLog = MetaDataLog.createNewInstance();
		oLog.setOperKey(_sOperKey);
		oLog.setOperTime(_dtOperTime);
		oLog.setOperUser(_oOperUser == null ? "" : _oOperUser.getName());
		oLog.setType(MetaDataLogConstants.TYPE_WX_MESSAGE);
		oLog.setMediaId(_nWXMessageId);
		oLog.setOpinion(_sOpinion == null ? "" : _sOpinion);
		// The title is always the description here, even when it is null.
		oLog.setOperDesc(_sTitle);
		oLog.save(_oOperUser);
		if (logger.isDebugEnabled()) {
			logger.debug("metadata log [" + _sOperKey + "] for wx message " + _nWXMessageId);
		}
		return oLog;
	}
}
