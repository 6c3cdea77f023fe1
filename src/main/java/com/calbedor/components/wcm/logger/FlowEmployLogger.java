/*
 * Writes log text for flow-employment records on add, delete and modify. Each message starts with
 * an action word, then the employer from appendEmployerInfo, then the flow. If an employer or flow
 * lookup throws, the exception is caught and raw type and id numbers are written instead. Modify
 * is logged only when FLOWID changes, and op types come from ObjLoggerBase's getAddOpType,
 * getDeleteOpType and getModifyOpType.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.LogInfo;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmploy;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

public class FlowEmployLogger extends ObjLoggerBase {
	private static final String KEY = "FLOWID";

	public int getLogObjType() {
		return FlowEmploy.OBJ_TYPE;
	}

	@SuppressWarnings("rawtypes")
	protected Map getMajorKeys() {
		return null;
	}

	protected String getObjName(BaseObj obj) {
		return "工作流配置";
	}

	public LogInfo makeLogOnAdd(BaseObj objNew) {
		String objName = getObjName(objNew);
		StringBuffer builder = new StringBuffer(128);
		builder.append("新建");
		appendEmployerInfo(builder, objNew);
		builder.append(objName).append(", 配置的工作流是");

		// A missing FLOWID reads as 0; the flow found is appended through its string form.
		int flowId = objNew.getPropertyAsInt(KEY, 0);
		try {
			builder.append(Flow.findById(flowId));
		} catch (Exception e) {// ignore
			builder.append("ID=").append(flowId);
		}

		return new LogInfo(getAddOpType(objNew), objName, builder.toString());
	}

	private void appendEmployerInfo(StringBuffer builder, BaseObj objNew) {
		// objNew must be a FlowEmploy. If getEmployer throws, the text becomes, for example,
		// EmployerType=1, EmployerId=2, followed by 的 in either case.
		FlowEmploy flowEmploy = (FlowEmploy) objNew;
		try {
			builder.append(flowEmploy.getEmployer());
		} catch (Exception e) {// ignore
			builder.append("EmployerType=").append(flowEmploy.getEmployerType())
					.append(", EmployerId=").append(flowEmploy.getEmployerId());
		}

		builder.append("的");
	}

	public LogInfo makeLogOnDel(BaseObj objOld) {
		String objName = getObjName(objOld);
		StringBuffer builder = new StringBuffer(128);
		builder.append("删除");
		appendEmployerInfo(builder, objOld);
		builder.append(objName).append(", 配置的工作流是");

		int flowId = objOld.getPropertyAsInt(KEY, 0);
		try {
			builder.append(Flow.findById(flowId));
		} catch (Exception e) {// ignore
			builder.append("ID=").append(flowId);
		}

		return new LogInfo(getDeleteOpType(objOld), objName, builder
				.toString());
	}

	public LogInfo makeLogOnModify(BaseObj objNew) {
		if (!objNew.isChangeProperty(KEY)) { // 如果FLOWID属性没有修改
			return null;
		}
		
		String objName = getObjName(objNew); // 生成日志中记录的对象名称
		StringBuffer builder = new StringBuffer(128); // 申请日志信息内存
		builder.append("修改");
		appendEmployerInfo(builder, objNew);
		builder.append("工作流: ");

		int flowIdOld = objNew.getPropertyAsInt(KEY, 0);
		int flowIdNew = objNew.getNewPropertyAsInt(KEY, 0);
		// If the old flow is found but the new lookup throws, the old flow and arrow are already
		// in the buffer, so the fallback ids follow them in the same message.
		try {
			builder.append(Flow.findById(flowIdOld)).append(" --> ");
			builder.append(Flow.findById(flowIdNew));
		} catch (Exception e) {// ignore
			builder.append(flowIdOld).append(" --> ").append(flowIdNew);
		}

		return new LogInfo(getModifyOpType(objNew), objName, builder
				.toString());
	}

	public String getClassDesc() {
		return "工作流配置日志类";
	}
}
