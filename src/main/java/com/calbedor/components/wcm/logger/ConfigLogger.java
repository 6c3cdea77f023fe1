/*
 * Logs system configuration objects only when CVALUE changes, recording the description, the key,
 * and the old and new values. Add and delete produce no entry, and there is no major-key map.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.LogInfo;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.config.Config;

import java.util.Map;

//com.calbedor.components.wcm.logger.ConfigLogger
public class ConfigLogger extends ObjLoggerBase {
	public int getLogObjType() {
		return Config.OBJ_TYPE;
	}

	@SuppressWarnings("rawtypes")
	protected Map getMajorKeys() {
		return null;
	}

	public LogInfo makeLogOnAdd(BaseObj objNew) {
		return null; // 系统配置项只记录修改
	}

	public LogInfo makeLogOnDel(BaseObj objOld) {
		return null; // 系统配置项只记录修改
	}

	public LogInfo makeLogOnModify(BaseObj objNew) {
		if (!objNew.isChangeProperty("CVALUE")) {
			return null;
		}
		
		// objNew must be a Config; any other BaseObj throws ClassCastException here.
		Config cfg = (Config) objNew;
		StringBuffer builder = new StringBuffer(256);
		builder.append(cfg.getDesc());
		builder.append("[CKey=").append(cfg.getConfigKey()).append("] 被修改, CValue: ");

		// getValue gives the stored value and getNewProperty the pending one, for example
		// desc[CKey=K] 被修改, CValue: a --> b.
		builder.append(cfg.getValue()).append(" --> ").append(
				cfg.getNewProperty("CVALUE"));
		
		return new LogInfo(getModifyOpType(objNew), "修改系统配置", builder
				.toString());
	}

	protected String getObjName(BaseObj obj) {
		return "系统配置";
	}

	public String getClassDesc() {
		return "系统配置日志类";
	}
}
