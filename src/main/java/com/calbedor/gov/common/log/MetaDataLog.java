package com.calbedor.gov.common.log;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 元数据操作日志：记录一次对稿件（元数据）或微信素材的操作（操作键、操作人、时间、源/目标栏目、意见、描述）
 */
public class MetaDataLog extends CMSObj {

	public static final String DB_TABLE_NAME = "XWCMMETADATALOG";

	public static final String DB_ID_NAME = "METADATALOGID";

	@Override
	public int getWCMType() {
		return 0;
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public boolean isValid() throws WCMException {
		// Only new records are checked. They are rejected only when OPERKEY is empty and OPERDESC
		// is null, so a description alone is enough. Updates are never validated here.
		if (isAddMode() && getPropertyAsString("OPERKEY", "").length() == 0 && getOperDesc() == null) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(MetaDataLog.class,
					"MetaDataLog.label1", "属性OPERKEY没有设置(MetaDataLog.isValid)"));
		}
		return true;
	}

	/**
	 * Returns an unsaved record; MetaDataLogMgr writes it by calling save.
	 */
	public static MetaDataLog createNewInstance() throws WCMException {
		return (MetaDataLog) BaseObj.createNewInstance(MetaDataLog.class);
	}

	public static MetaDataLog findById(int _nId) throws WCMException {
		// Ids of zero or less return null without a lookup.
		if (_nId <= 0) {
			return null;
		}
		return (MetaDataLog) BaseObj.findById(MetaDataLog.class, _nId);
	}

	public String getOperDesc() {
		return getPropertyAsString("OPERDESC");
	}

	public boolean setOperDesc(String _sOperDesc) throws WCMException {
		return setProperty("OPERDESC", _sOperDesc);
	}

	/**
	 * Integer fields read 0 when unset, so 0 stands for "none" for media, source record and
	 * channels.
	 */
	public int getMediaId() {
		return getPropertyAsInt("MEDIAID", 0);
	}

	public boolean setMediaId(int _nMediaId) throws WCMException {
		return setProperty("MEDIAID", _nMediaId);
	}

	public int getMediaType() {
		return getPropertyAsInt("MEDIATYPE", 0);
	}

	public boolean setMediaType(int _nMediaType) throws WCMException {
		return setProperty("MEDIATYPE", _nMediaType);
	}

	public int getSrcMetaDataId() {
		return getPropertyAsInt("SRCMETADATAID", 0);
	}

	public boolean setSrcMetaDataId(int _nSrcMetaDataId) throws WCMException {
		return setProperty("SRCMETADATAID", _nSrcMetaDataId);
	}

	/** 日志类型，见 MetaDataLogConstants.TYPE_* */
	public int getType() {
		return getPropertyAsInt("TYPE", 0);
	}

	public boolean setType(int _nType) throws WCMException {
		return setProperty("TYPE", _nType);
	}

	public int getSrcChnlId() {
		return getPropertyAsInt("SRCCHNLID", 0);
	}

	public boolean setSrcChnlId(int _nSrcChnlId) throws WCMException {
		return setProperty("SRCCHNLID", _nSrcChnlId);
	}

	public int getDesChnlId() {
		return getPropertyAsInt("DESCHNLID", 0);
	}

	public boolean setDesChnlId(int _nDesChnlId) throws WCMException {
		return setProperty("DESCHNLID", _nDesChnlId);
	}

	public CMyDateTime getOperTime() {
		return getPropertyAsDateTime("OPERTIME");
	}

	public boolean setOperTime(CMyDateTime _dtOperTime) throws WCMException {
		return setProperty("OPERTIME", _dtOperTime);
	}

	public String getOperUser() {
		return getPropertyAsString("OPERUSER");
	}

	public boolean setOperUser(String _sOperUser) throws WCMException {
		return setProperty("OPERUSER", _sOperUser);
	}

	public String getOpinion() {
		return getPropertyAsString("OPINION");
	}

	public boolean setOpinion(String _sOpinion) throws WCMException {
		return setProperty("OPINION", _sOpinion);
	}

	public String getTargetName() {
		return getPropertyAsString("TARGETNAME");
	}

	public boolean setTargetName(String _sTargetName) throws WCMException {
		return setProperty("TARGETNAME", _sTargetName);
	}

	public String getSourceName() {
		return getPropertyAsString("SOURCENAME");
	}

	public boolean setSourceName(String _sSourceName) throws WCMException {
		return setProperty("SOURCENAME", _sSourceName);
	}

	public String getOperKey() {
		return getPropertyAsString("OPERKEY");
	}

	public boolean setOperKey(String _sOperKey) throws WCMException {
		return setProperty("OPERKEY", _sOperKey);
	}

	public String getDesUser() {
		return getPropertyAsString("DESUSER");
	}

	public boolean setDesUser(String _sDesUser) throws WCMException {
		return setProperty("DESUSER", _sDesUser);
	}

	public boolean setDesDept(String _sDesDept) throws WCMException {
		return setProperty("DESDEPT", _sDesDept);
	}

	public boolean setDesGroupId(int _nDesGroupId) throws WCMException {
		return setProperty("DESGROUPID", _nDesGroupId);
	}
}
