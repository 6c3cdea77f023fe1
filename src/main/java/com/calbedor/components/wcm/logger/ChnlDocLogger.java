/*
 * Implements IObjLogger directly for ChnlDoc objects and writes an entry only on modify, when the
 * logging switch for this class is on. makeLogOnAdd and makeLogOnDel return null in every case.
 * makeLogOnModify compares the old and new DOCORDER and DOCORDERPRI values.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.IObjLogger;
import com.calbedor.cms.logger.LogInfo;
import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.persistent.BaseObj;

//com.calbedor.components.wcm.logger.ChnlDocLogger
public class ChnlDocLogger implements IObjLogger {
	public int getLogObjType() {
		return ChnlDoc.OBJ_TYPE;
	}

	public LogInfo makeLogOnAdd(BaseObj objNew) {
		LoggerSwitchMgr loggerSwitchMgr = LoggerSwitchMgr.getInstance();
		// The switch is looked up by the runtime class's fully qualified name.
		if (!loggerSwitchMgr.checkLoggerState(this.getClass().getName())) {// 日志开关的状态判断
			return null;
		}
		return null;
	}

	public LogInfo makeLogOnDel(BaseObj objOld) {
		LoggerSwitchMgr loggerSwitchMgr = LoggerSwitchMgr.getInstance();
		if (!loggerSwitchMgr.checkLoggerState(this.getClass().getName())) {// 日志开关的状态判断
			return null;
		}
		return null;
	}

	public LogInfo makeLogOnModify(BaseObj objNew) {
		LoggerSwitchMgr loggerSwitchMgr = LoggerSwitchMgr.getInstance();
		if (!loggerSwitchMgr.checkLoggerState(this.getClass().getName())) {// 日志开关的状态判断
			return null;
		}
		
		StringBuffer logBuf = new StringBuffer(256);
		// The old value comes from getPropertyAsInt and the new one from getNewPropertyAsInt, both
		// defaulting to 0. DOCORDER going from 3 to 5 appends 排序序号: 3 --> 5 and a newline.
		if (objNew.isChangeProperty("DOCORDER")) {
			logBuf.append("排序序号: ");
			logBuf.append(objNew.getPropertyAsInt("DOCORDER", 0));
			logBuf.append(" --> ");
			logBuf.append(objNew.getNewPropertyAsInt("DOCORDER", 0));
			logBuf.append("\n");
		}

		if (objNew.isChangeProperty("DOCORDERPRI")) {
			logBuf.append("置顶序号: ");
			logBuf.append(objNew.getPropertyAsInt("DOCORDERPRI", 0));
			logBuf.append(" --> ");
			logBuf.append(objNew.getNewPropertyAsInt("DOCORDERPRI", 0));
		}

		// When neither property changed, no entry is produced.
		if (logBuf.length() == 0) {
			return null;
		}
		
		// Op type 9 is written as a literal here, the same number DocumentLogger returns for
		// modify.
		return new LogInfo(9, objNew.toString(), logBuf.toString());
	}

	public String getClassDesc() {
		return "ChnlDoc对象日志类";
	}

}
