package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;

import java.util.Hashtable;

/**
 * 栏目/站点发布设置（WCMFolderPublishConfig）的XML转换器<br>
 * 发布设置对象自身只有FolderType和FolderId两个属性，保存的设置（存放目录、文件名、根域名、模板、可发布状态）
 * 由其get方法从发布配置、模板分配和状态配置中读取：这里作为第二组属性输出，元素名与savePublishConfig的参数名一致
 */
public class WCMFolderPublishConfigToXML extends BaseWCMObjectToXML {

	public String[] registerTargetClassName() {
		return new String[] { WCMFolderPublishConfig.class.getName() };
	}

	protected Hashtable[] getPropertiesArray(BaseObj _oObj, boolean _bLoadDBText) {
		WCMFolderPublishConfig oConfig = (WCMFolderPublishConfig) _oObj;
		Hashtable hSettings = new Hashtable();
		try {
			// showNull keeps nulls out of the Hashtable, because Hashtable.put rejects a null
			// value with NullPointerException.
			hSettings.put("DATAPATH", CMyString.showNull(oConfig.getDataPath()));
			hSettings.put("OUTLINEFILENAME", CMyString.showNull(oConfig.getOutlineFileName()));
			hSettings.put("DETAILFILEEXT", CMyString.showNull(oConfig.getDetailFileExt()));
			hSettings.put("ROOTDOMAIN", CMyString.showNull(oConfig.getRootDomain()));
			hSettings.put("PAGEENCODING", CMyString.showNull(oConfig.getPageEncoding()));
			hSettings.put("OUTLINETEMPLATES", CMyString.showNull(oConfig.getOutlineTemplateIds()));
			// The detail template id is the only entry stored as an Integer; every other setting
			// is a string.
			hSettings.put("DETAILTEMPLATE", Integer.valueOf(oConfig.getDetailTemplateId()));
			hSettings.put("STATUSESCANDOPUB", CMyString.showNull(oConfig.getStatusesCanDoPub()));
		} catch (WCMException ex) {
			// A failure reading any one setting aborts the whole conversion, and the message
			// carries the folder id.
			throw new ServiceInvocationException(I18NMessage.get(WCMFolderPublishConfigToXML.class,
					"WCMFolderPublishConfigToXML.label1", "读取发布设置失败！FolderId=[") + oConfig.getFolderId() + "]", ex);
		}
		// Only the first table from the base class is kept, then the settings table follows it as
		// the second property set.
		return new Hashtable[] { super.getPropertiesArray(_oObj, _bLoadDBText)[0], hSettings };
	}

	/**
	 * These overrides add nothing for this type: they return null and register no host-specific
	 * properties.
	 */
	protected String[][] getSpecialElementAttributes(MethodContext _oMethodContext, BaseObj _oObj) {
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext _oMethodContext, BaseObjs _oObjs) {
		return null;
	}

	protected String[][] getSpecialRootAttributes(MethodContext _oMethodContext, BaseObj _oObj) {
		return null;
	}

	protected void registerHostSpecialProperties() {
	}

	protected String[][] getSpecialProperty(MethodContext _oMethodContext, BaseObj _oObj, int _nKey, Object _oData) {
		return null;
	}
}
