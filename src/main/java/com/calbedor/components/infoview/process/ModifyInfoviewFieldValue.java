/*
 * Workflow action that writes one value into an Infoview form field. FieldValue is resolved first:
 * a value whose upper-cased hash matches one of two constants becomes either the flow content
 * creator's name or the current time, and any other value is used literally. With ReplyDepField
 * set, the value goes into the repeat row whose reply department equals the current user's name;
 * otherwise the plain field is set. The document is saved only when a write happened.
 */
package com.calbedor.components.infoview.process;

import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.cms.process.engine.handlers.ActionParametersAnalyser;
import com.calbedor.components.infoview.db.InfoviewXMLDataUpdator;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 【工作流组件】修改Infoview表单的字段值<br>
 * 
 */
public class ModifyInfoviewFieldValue implements IActionHandler {

	private static Logger logger = Logger.getLogger(ModifyInfoviewFieldValue.class);

	// "CURRUSER"的哈希值
	private static final int VAR_VALUE_CURRUSER = 1358510333;

	// "CURRTIME"的哈希值
	private static final int VAR_VALUE_CURRTIME = 1358471167;

	public boolean execute(ExecuteContext oContext, FlowAction oAction) throws WCMException {

		IFlowContent content = oContext.getFlowContent();

		if (content.getContentType() != Document.OBJ_TYPE) {
			return false;
		}

		Document docForm = (Document) content.getSubinstance();

		ActionParametersAnalyser params = new ActionParametersAnalyser(oAction.getParams());

		// 回复部门字段名
		String replyDeptField = params.getParameterValue("ReplyDepField");

		// 表单字段名
		String fieldName = params.getParameterValue("FieldName");

		String fieldValue = params.getParameterValue("FieldValue");

		if (CMyString.isEmpty(fieldValue)) {
			logger.error("没有找到在流程上设置的字段值！");
			return false;
		}

		String newValue = null;

		// Upper-casing before String.hashCode makes the match ignore the case of the configured
		// value.
		switch (fieldValue.toUpperCase().hashCode()) {

		case VAR_VALUE_CURRUSER:
			newValue = oContext.getFlowContent().getCrUser().getName();

			break;
		case VAR_VALUE_CURRTIME:
			newValue = CMyDateTime.now().toString("yyyy-MM-dd HH:mm:ss");

			break;
		default:
			newValue = fieldValue;

			break;
		}

		// 构建工具类
		InfoviewXMLDataUpdator infoviewXMLDataUpdator = new InfoviewXMLDataUpdator(docForm.getContent());

		List oldFieldValue = infoviewXMLDataUpdator.getFieldValue(fieldName);

		boolean bModify = false;

		if (!CMyString.isEmpty(replyDeptField)) {

			List listReplydeptFieldValues = infoviewXMLDataUpdator.getFieldValue(replyDeptField);

			String currentName = oContext.getFlowContext().getCurrUser().getName();

			// Only the first matching row is written; with no match bModify stays false and
			// nothing is saved.
			for (int i = 0; i < listReplydeptFieldValues.size(); i++) {

				String value = (String) listReplydeptFieldValues.get(i);

				if (currentName.equals(value)) {
					infoviewXMLDataUpdator.setRepeatField(fieldName, newValue, i + 1);
					bModify = true;
					break;
				}

			}
		} else {
			String oldValue = "";

			if (oldFieldValue.size() > 0) {
				oldValue = (String) oldFieldValue.get(0);
			}

			// Compares the field's first current value, or an empty string when it has none, with
			// the FieldValue parameter as configured; when they are equal the method returns false
			// without saving.
			if (oldValue.equals(fieldValue)) {
				return false;
			}

			infoviewXMLDataUpdator.setProperty(fieldName, newValue);
			bModify = true;
		}

		if (bModify) {
			docForm.setContent(infoviewXMLDataUpdator.update(null));
			docForm.save();
		}

		// Returns true after a write, and also when no repeat row matched the current user.
		return true;

	}

	/**
	 * Prints which branch the upper-cased sample string takes, then prints its hash code.
	 */
	public static void main(String[] args) {

		switch ("CurrTime".toUpperCase().hashCode()) {

		case 1358471167:
			System.out.println("-----------");

			break;
		default:
			System.out.println("------ssss-------");
			break;
		}

		System.out.println("CurrTime".toUpperCase().hashCode());
	}

}
