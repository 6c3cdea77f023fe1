/*
 * Logs the restore of items from a channel's or site's recycle bin. The class named in the method
 * configuration must be a subtype of CMSOBJS_KLASS, either as given or with an "s" appended;
 * otherwise nothing is logged. The target is the channel from ChannelId or else the site from
 * SiteId. With RestoreAll set, the description says only that everything in that target was
 * restored; otherwise each object listed in ObjectIds is looked up through the resolved class and
 * appended. Exceptions are dropped and yield 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 恢复栏目
 * 
 * 
 */
public class RestoreObjLogger extends AbstractLogger {

	/**
	 * The number of counted entries after which a line break is added to the description.
	 */
	private static final int SEP_COUNT = 10;

	private static final Logger LOG = Logger.getLogger(RestoreObjLogger.class);

	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		try {
			String clazzName = _methodConf.getLogObjClassName();
			Class clazz = Class.forName(clazzName);
			// The lookup through findWCMObjsByIds needs a CMSOBJS_KLASS subtype, so the configured
			// name must qualify directly or with an "s" suffix.
			if (!CMSOBJS_KLASS.isAssignableFrom(clazz)) {
				clazz = Class.forName(clazzName + "s");
				if (!CMSOBJS_KLASS.isAssignableFrom(clazz)) {
					LOG.warn("Default  record objs logs only!" + clazzName);
					return 0;
				}
			}

			StringBuffer buff = new StringBuffer(256);
			buff.append(_methodConf.getDesc());
			int nId = _methodContext.getValue("ChannelId", 0);
			buff.append(I18NMessage.get(RestoreObjLogger.class,
					"RestoreObjLogger.label1", ",操作目标:"));
			BaseObj obj = null;
			if (nId > 0) {
				obj = Channel.findById(nId);
			} else {
				nId = _methodContext.getValue("SiteId", 0);
				obj = WebSite.findById(nId);
			}

			boolean zAll = _methodContext.getValue("RestoreAll", false);
			if (zAll) {
				buff.append(obj);
				buff.append(I18NMessage.get(RestoreObjLogger.class,
						"RestoreObjLogger.label2",
						"的回收站(废稿箱)\n"));
				buff.append(I18NMessage.get(RestoreObjLogger.class,
						"RestoreObjLogger.label3", "全部恢复"));
			} else {
				String sObjIds = _methodContext.getValue("ObjectIds");
				BaseObjs objs = CMSBaseObjs.findWCMObjsByIds(null, clazz,
						sObjIds);
				BaseObj obj2Restore = null;
				int nCount = 0;
				for (int i = 0, size = objs.size(); i < size; i++) {
					obj2Restore = objs.getAt(i);
					if (obj2Restore != null) {
						buff.append(obj2Restore);
						buff.append(";");
						// When neither a channel nor a site was found, the first restored object
						// stands in as the logged object.
						if (obj == null) {
							// 614: ChnlDoc type, logged against its channel
							if (obj2Restore.getWCMType() == 614) {
								obj = ((ChnlDoc) obj2Restore).getChannel();
							} else {
								obj = obj2Restore;
							}

						}
					}
					// The counter also advances on null entries and resets once it exceeds
					// SEP_COUNT, so a line break follows the 11th entry and then every further
					// 11th.
					if (++nCount > SEP_COUNT) {
						buff.append("\n");
						nCount = 0;
					}
				}
			}
			return log(_methodConf, buff.toString(), obj);
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public String getClassDesc() {
		return "恢复栏目";
	}

}
