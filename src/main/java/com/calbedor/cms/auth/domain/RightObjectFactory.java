package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

/**
 * 生成权限对象：按对象类型取RightConfigServer中配置的权限对象类（自行判断权限的处理器）的新实例。
 */
public class RightObjectFactory {

	/**
	 * 由对象生成其权限对象
	 * @return 对象为null或其类型没有配置权限对象时返回null（权限取对象自己的设置）
	 */
	public static IRightObj makeRightObjectFrom(CMSObj _oObj) throws WCMException {
		if (_oObj == null) {
			return null;
		}
		// Null means no handler is configured, and the object's own right settings apply.
		IRightObj oRightObj = RightConfigServer.getInstance().makeRightObjectInstance(_oObj.getWCMType());
		if (oRightObj == null) {
			return null;
		}
		oRightObj.makeFrom(_oObj);
		return oRightObj;
	}
}
