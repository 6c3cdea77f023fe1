/*
 * Builds the audit record for a delete call. It resolves the configured class to a CMS collection
 * type, loads the objects named by the request's id parameters and writes a delete description
 * with either the ids or the single object. That description goes to the shared log method, and
 * the method returns its record id, or 0 when any step is skipped or fails.
 */
package com.calbedor.webframework;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class DefaultDeleteLogger extends AbstractLogger  implements ServiceExcuteLogger {

	public DefaultDeleteLogger() {
		super();
	}

	private static final Logger LOG = Logger.getLogger(DefaultSaveLogger.class);

	private static final int COUNT_PER_SAVE = 5;

	@Override
	public int startLog(MethodConfig currMethod,
			MethodContext currMethodContext) {
		try {
			String objklassName = currMethod.getLogObjClassName();
			if (CMyString.isEmpty(objklassName)) {
				LOG.warn("no objklass provide ,execute log fail!");
				return 0;
			}
			Class klass = Class.forName(objklassName);
			// A single-object class is retried with "s" appended, so a name ending Document is
			// tried as Documents; if either class is missing, Class.forName throws and the catch
			// returns 0.
			if (!CMSOBJS_KLASS.isAssignableFrom(klass)) {
				klass = Class.forName(objklassName + "s");
				if (!CMSOBJS_KLASS.isAssignableFrom(klass)) {
					LOG.warn("only log cmsobjs delete execute default");
					return 0;
				}
			}
			String objIds = currMethodContext.getValue(FrameworkConstants.NAME_PARAMETER_OBJECT_IDS);
			if (CMyString.isEmpty(objIds)) {
				objIds = currMethodContext.getValue(FrameworkConstants.NAME_PARAMETER_OBJECT_ID);
			}
			if (CMyString.isEmpty(objIds)) {
				LOG.warn("Not default delete execute.");
				return 0;
			}
			BaseObjs objs = CMSBaseObjs.findWCMObjsByIds(ContextHelper.getLoginUser(), klass, objIds);
			if (objs.isEmpty() ){
				return 0;
			}
			StringBuffer desc = new StringBuffer(128);
			int size = objs.size();
			BaseObj obj = null;
			// Takes the first non-null entry as the object attached to the log.
			for(int i = 0; obj == null && i < size; i++) {
				obj = (BaseObj)objs.getAt(i);
			}
			if (obj == null) return 0;
			// Example: ids "3,5" with Drop true give the batch text, the permanent label, the
			// delete label, the type name and "Ids=3,5"; a single object gives the labels followed
			// by that object's text.
			if(size > 1) desc.append("批量");
			boolean drop = currMethodContext.getValue("Drop", false);
			if(drop) {
			  desc.append(I18NMessage.get(DefaultDeleteLogger.class, "DefaultDeleteLogger.label2", "彻底"));
			}
			desc.append(I18NMessage.get(DefaultDeleteLogger.class, "DefaultDeleteLogger.label3", "删除"));
			if (size > 1) {
			  desc.append(WCMTypes.getObjName(obj.getWCMType(), true));
			  desc.append("Ids=").append(objIds);
			} else {
			  desc.append(obj);
			}
			// 调用LogServer记录日志
			return log(currMethod, desc.toString(), (BaseObj)obj);
		} catch (Exception e) {
			LOG.error("execute log fail", e);
		}
		return 0;
	}

}
