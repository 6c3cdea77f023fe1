package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

/**
 * 生成权限主体：按对象类型取RightConfigServer中配置的权限主体类的新实例，再由对象生成或按ID装载。
 */
public class RightHostFactory {

	/**
	 * 由对象生成其权限主体
	 * @return 对象为null或其类型没有配置权限主体时返回null
	 */
	public static IRightHost makeRightHostFrom(CMSObj _oObj) throws WCMException {
		if (_oObj == null) {
			return null;
		}
		// Each call gets a new instance, which is then bound to this object.
		IRightHost oHost = RightConfigServer.getInstance().makeRightHostInstance(_oObj.getWCMType());
		if (oHost == null) {
			return null;
		}
		oHost.makeFrom(_oObj);
		return oHost;
	}

	/**
	 * 按类型和ID生成权限主体
	 * @return 类型没有配置权限主体或对象不存在时返回null
	 */
	public static IRightHost makeRightHostFrom(int _nObjType, int _nObjId) throws WCMException {
		IRightHost oHost = RightConfigServer.getInstance().makeRightHostInstance(_nObjType);
		// A failed load is reported as null, the same as an unconfigured type.
		if (oHost == null || !oHost.loadById(_nObjId)) {
			return null;
		}
		return oHost;
	}
}
