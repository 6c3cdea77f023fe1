/*
 * Logs the restoring of objects from a recycle bin, either all at once or by a list of ids.
 * startLog first resolves a collection class from the method config, then names the channel or
 * site from the request and appends either a restore-all phrase or each restored object. The
 * subject is that channel or site, or, when neither is found, the first restored object or its
 * channel. Any exception returns 0.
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
 * 恢复回收站对象时记录日志
 * 
 */
public class RestoreObjLogger extends AbstractLogger {
	private static final int SEP_COUNT = 10;
	private static final Logger LOG = Logger
			.getLogger(RestoreObjLogger.class);

	/**
	 * 记入日志
	 */
	public int startLog(MethodConfig methodConfig, MethodContext context) {
		try {
			String className = methodConfig.getLogObjClassName();

			// 取对象
			Class objClass = Class.forName(className);
			// 如果不是CMSBaseObjs的子类，不能调用CMSBaseObjs.findWCMObjsByIds
			if (!CMSOBJS_KLASS.isAssignableFrom(objClass)) {
				// Example: a configured name ending in ChnlDoc is retried as ChnlDocs; if neither
				// class passes the check nothing is logged, and an unknown class name throws into
				// the catch.
				objClass = Class.forName(className + "s");
				if (!CMSOBJS_KLASS.isAssignableFrom(objClass)) {
					LOG.warn("Default  record objs logs only!" + className);
					return 0;
				}
			}

			StringBuffer sb = new StringBuffer(256);
			sb.append(methodConfig.getDesc());
			int objId = context.getValue("ChannelId", 0);
			sb.append(I18NMessage.get(RestoreObjLogger.class,
					"RestoreObjLogger.label1", ",操作目标:"));
			// 记录栏目
			BaseObj obj = null;
			if (objId > 0) {
				obj = Channel.findById(objId);
			} else {
				obj = WebSite.findById(context.getValue("SiteId", 0));
			}

			// 是全部恢复
			boolean restoreAll = context.getValue("RestoreAll", false);
			if (restoreAll) {
				sb.append(obj);
				sb.append(I18NMessage.get(RestoreObjLogger.class,
						"RestoreObjLogger.label2", "的回收站(废稿箱)\n"));
				sb.append(I18NMessage.get(RestoreObjLogger.class,
						"RestoreObjLogger.label3", "全部恢复"));
			} else {
				// 文档列表
				BaseObjs objs = CMSBaseObjs.findWCMObjsByIds(null,objClass,context.getValue("ObjectIds"));
				int i = 0;
				int size = objs.size();
				BaseObj bobj = null;
				for (int index = 0; index < size; index++) {
					bobj = objs.getAt(index);
					if (bobj != null) {
						sb.append(bobj);
						sb.append(";");
						// For a ChnlDoc the subject becomes its channel; any other type is used as
						// it is.
						if (obj == null) {
							// 614为ChnlDoc类型
							if (bobj.getWCMType() == ChnlDoc.OBJ_TYPE) {
								obj = ((ChnlDoc) bobj).getChannel();
							} else {
								obj = bobj;
							}
						}
					}
					// The counter advances for every index, null entries included, so a newline
					// follows every 11th position, e.g. after indexes 10 and 21.
					if (++i > SEP_COUNT) {
						sb.append("\n");
						i = 0;
					}
				}
			}
			return log(methodConfig, sb.toString(), obj);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "恢复栏目";
	}
}
