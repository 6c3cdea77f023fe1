/*
 * Records a log entry when templates are synced from a site or channel down to its child channels.
 * The source object's type and id come from the method context, and its text form goes into the
 * description along with the synced child IDs. That description is passed to the inherited log
 * method.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class TemplateSyncLogger extends AbstractLogger {
	private static Logger logger = Logger.getLogger(TemplateSyncLogger.class);
	
	/**
	 * ObjectType defaults to 101 when the request does not supply it.
	 */
	@Override
	public int startLog(MethodConfig mc, MethodContext mctx) {
		//站点或栏目对象类型
		int iObjType = mctx.getValue("ObjectType", Channel.OBJ_TYPE);
		//站点或栏目ID
		int iObjId = mctx.getObjectId();
		// Only WCMException is caught; other runtime exceptions reach the caller.
		try {
			BaseObj baseObj = BaseObj.findById(iObjType, iObjId);
			if(baseObj == null){
				// A missing source object gives 0 and no log entry.
				return 0;
			}
			//被同步的子栏目ID
			String objIds = mctx.getObjectIds();
			//构造日志说明
			StringBuffer sbDesc = new StringBuffer(128 + objIds.length());
			sbDesc.append("从");
			sbDesc.append(baseObj);
			sbDesc.append("同步模板到子栏目, ");
			sbDesc.append("被同步的子栏目ID为: ");
			sbDesc.append(objIds);
			return this.log(mc, sbDesc.toString(), baseObj);
		} catch (WCMException e) {
			logger.error("Failed to log template sync logs.", e);
		}
		// This is reached only after a WCMException, so load failures also return 0.
		return 0;
	}

}
