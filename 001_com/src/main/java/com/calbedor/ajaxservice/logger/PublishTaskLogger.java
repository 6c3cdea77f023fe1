/*
 * Records a publish operation over one or more elements. startLog asks getLogType for a log type
 * name built from the object type and the publish type, and that method registers the name with
 * LogServer when it is not there yet. Every element listed in the context's object ids is then
 * looked up. Each element with a persistent substance is appended to the description, and the
 * first such element becomes the object the record is attached to. The record is written straight
 * through LogServer.startRecord under the logged-in user's name rather than through log.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 *  发布操作的日志处理
 */
public class PublishTaskLogger extends AbstractLogger {
	private static final Logger LOG = Logger.getLogger(PublishTaskLogger.class);


	public int startLog(MethodConfig conf, MethodContext context) {
		String sUserName = ContextHelper.getLoginUser().getName();

		String sLogType = getLogType(conf, context);
		if (sLogType == null)
			sLogType = "UNKNOWN_OPERTYPE";

		BaseObj logobj = null;
		try {
			IPublishElements publishElements = PublishElementFactory
					.lookupElements(context.getValue("ObjectType", 0), context.getObjectIds());
			// An empty lookup means nothing was published, so no record is written.
			if (publishElements == null || publishElements.isEmpty())
				return 0;

			StringBuffer desc = new StringBuffer(256);
			desc.append(sLogType).append(", 被发布的对象是: ");
			IPublishElement ele;
			for (int i = 0, size = publishElements.size(); i < size; i++) {
				ele = publishElements.get(i);
				if (ele == null || ele.getSubstance() == null)
					continue;
				if (logobj == null)
					logobj = ele.getSubstance();

				desc.append(ele.getSubstance()).append(", ");
			}

			if (logobj == null) {
				LOG.warn("No need to log a pubish operate: no object found.");
				return 0;
			}

			// At least one item was appended once logobj is set, so dropping the last two
			// characters only removes the trailing ", "; after items A and B the buffer ends in
			// "A, B, " and the stored text ends in "A, B".
			return (int) LogServer.startRecord(sUserName, sLogType,
					desc.substring(0, desc.length() - 2), logobj);
		} catch (WCMException ex) {
			LOG.error("Failed to log a publish operate.", ex);
			return 0;
		}
	}

	/**
	 * Builds names of the form "<object type name>的<publish type name>", with the fallback label
	 * when the publish type is unknown. Failures while checking or creating the type are
	 * swallowed: ordinary exceptions reach the log only at debug level and other throwables at
	 * error level. The name is returned either way.
	 */
	protected String getLogType(MethodConfig conf, MethodContext context) {
		int nPublishType = context.getValue("PublishType", 0);
		int nObjType = context.getValue("ObjectType", -1);
		String sLogType = WCMTypes.getObjName(nObjType, true)
				+ "的"
				+ PublishConstants.getPublishTypeName(nPublishType,
						"未知发布类型");

		try {
			if (!LogServer.existsLogType(sLogType))
				createLogTypeIfNeed(sLogType, sLogType);
		} catch (Exception e) {
			if (LOG.isDebugEnabled())
				LOG.debug("get logtype fail", e);
		} catch (Throwable e) {
			LOG.error("get logtype fail", e);
		}
		return sLogType;
	}

	public String getClassDesc() {
		return "栏目/站点发布";
	}
}
