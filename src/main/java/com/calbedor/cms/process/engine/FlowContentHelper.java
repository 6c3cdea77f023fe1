package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;

public class FlowContentHelper {

	/**
	 * Maps Integer content type to Class. It is created lazily by initContentMap, and
	 * registerContent and removeContent are not synchronized.
	 */
	private static volatile HashMap s_hmContentMap = null;
	private static int s_nDefaultContentType = Document.OBJ_TYPE;
	private static String s_sDefaultContentClassName = "com.calbedor.components.wcm.process.element.FlowContentDocumentImpl";
	/**
	 * This instance stays in place if the constructor in the static block throws, in which case
	 * the exception is only printed.
	 */
	private static FlowContentConfig s_oDefaultConfig = new FlowContentConfig();

	static {
		try {
			s_oDefaultConfig = new FlowContentConfig(
					s_nDefaultContentType,
					s_sDefaultContentClassName,
					I18NMessage.get(FlowContentHelper.class,
							"FlowContentHelper.label1", "文档"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public FlowContentHelper() {
	}

	/**
	 * 创建流程内容对象
	 * 
	 * <p/>
	 * 该函数用于根据 WCM类型（CMSObj.WCMTYPE）、与被管理内容ID（对应表中的主键值）
	 * ，生成不同的内容管理实例（IFlowContent）
	 * 
	 * @param iType
	 *            被管理内容的 WCM 类型（CMSObj.WCMTYPE）
	 * @param nId
	 *            对应表中主键ID
	 * @return 管理对象（IFlowContetn）
	 * @throws WCMException
	 * @see IFlowContent
	 */
	public static IFlowContent createFlowContent(int iType, int nId)
			throws WCMException {
		return FlowContentFactory.makeFlowContent(iType, nId);
	}

	/**
	 * 创建流程内容对象
	 * 
	 * <p/>
	 * 本函数用于根据传入的参数（CMSObj），生成不同的内容管理实例（IFlowContent）
	 * 
	 * @param oObj
	 *            被管理的对象实例(CMSObj)
	 * @return 管理对象（IFlowContetn）
	 * @throws WCMException
	 * @see IFlowContent
	 */
	public static IFlowContent createFlowContent(CMSObj oObj)
			throws WCMException {
		return FlowContentFactory.makeFlowContent(oObj);
	}

	public static void registerContent(int iObjType, Class oObjClass)
			throws WCMException {
		getContentMap().put(new Integer(iObjType), oObjClass);
	}

	public static void removeContent(int iObjType) throws WCMException {
		getContentMap().remove(new Integer(iObjType));
	}

	protected static HashMap getContentMap() throws WCMException {
		// Unlocked check; initContentMap checks again under the class lock, so the stored configs
		// are loaded once.
		if (s_hmContentMap == null)
			initContentMap();
		return s_hmContentMap;
	}

	private static synchronized void initContentMap() throws WCMException {
		if (s_hmContentMap != null)
			return;
		FlowContentConfigs oConfigs = FlowContentConfigs.openWCMObjs(
				User.getSystem(), null);
		// The default is registered before the stored configs, so a stored config with the same
		// type replaces it. The extra slot is for the default.
		HashMap hmContentMap = new HashMap(oConfigs.size() + 1);
		hmContentMap.put(new Integer(s_oDefaultConfig.getObjType()), s_oDefaultConfig
				.getObjClass());
		for (int i = 0; i < oConfigs.size(); i++) {
			FlowContentConfig oConfig = (FlowContentConfig) oConfigs.getAt(i);
			// Null entries are skipped. A stored class name that cannot be resolved throws here
			// before the map is assigned, so later calls load the configs again.
			if (oConfig != null) {
				hmContentMap.put(new Integer(oConfig.getObjType()), oConfig.getObjClass());
			}
		}
		s_hmContentMap = hmContentMap;
	}
}
