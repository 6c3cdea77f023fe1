/*
 * Builds and records an operation-log entry for a template import. It reads the target host and
 * the two same-name handling modes from the request context, then resolves the host object. It
 * composes a readable description and passes the description and host to the inherited log method.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 导入模板操作的操作说明记录类。
 */
public class TemplateImportLogger extends AbstractLogger {
	
	/**
	 * Reports failures while composing the entry; they are caught, so startLog returns 0 instead
	 * of throwing.
	 */
	private static Logger logger=Logger.getLogger(TemplateImportLogger.class);
	
	public int startLog(MethodConfig mc, MethodContext mctx) {
		//模板所属站点或栏目ID
		int iHostId = mctx.getValue("HOSTID", 0);
		//模板所属站点或栏目对象类型
		int iHostType = mctx.getValue("HOSTTYPE", 0);
		//同名处理方式
		int iImportMode = mctx.getValue("ImportMode", 1);
		//同名附件处理方式
		int iPicMode = mctx.getValue("PicMode", 1);
		
		try {
			//取得站点或栏目对象
			BaseObj hostObj = BaseObj.findById(iHostType, iHostId);
			// Without a host object there is nothing to attach the entry to, so nothing is logged
			// and 0 is returned.
			if(hostObj == null){
				return 0;
			}
			
			//构造描述信息
			StringBuffer sbDesc = new StringBuffer(256);
			sbDesc.append("导入模板, 同名模板");
			// Mode values other than 1, 2 or 3 append no phrase. For example, ImportMode 3 with
			// PicMode absent (default 1) gives the rename phrase for templates and the overwrite
			// phrase for attachments.
			switch (iImportMode) {
			case 1:
				sbDesc.append("覆盖处理, ");
				break;
			case 2:
				sbDesc.append("忽略处理, ");
				break;
			case 3:
				sbDesc.append("改名处理, ");
				break;
			default:
				break;
			}
			sbDesc.append("同名附件");
			switch (iPicMode) {
			case 1:
				sbDesc.append("覆盖处理");
				break;
			case 2:
				sbDesc.append("忽略处理");
				break;
			case 3:
				sbDesc.append("改名处理");
				break;
			default:
				break;
			}
			return this.log(mc, sbDesc.toString(), hostObj);
		} catch (Exception e) {
			logger.error("Failed to recode a template import log", e);
		}
		
		return 0;
	}

}
