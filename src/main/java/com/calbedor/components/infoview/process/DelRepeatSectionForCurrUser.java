/*
 * Workflow action that removes from a document's repeat table every row whose reply department
 * value equals the current flow user's name. It reads the RepeatField and ReplyDep names from the
 * action parameters and marks each matching row by its 1-based position in the parsed form XML. It
 * then writes the XML back and saves the document.
 */
package com.calbedor.components.infoview.process;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.cms.process.engine.handlers.ActionParametersAnalyser;
import com.calbedor.components.infoview.db.InfoviewXMLDataUpdator;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 针对当前用户删除重复表某个字段的值 <br>
 * 工作流组件：删除重复字段组件<br>
 * idea: 查找当前用户在回复部门字段的索引，再通过索引删除对应的重复字段。
 */
public class DelRepeatSectionForCurrUser implements IActionHandler {

	private static Logger logger = Logger.getLogger(DelRepeatSectionForCurrUser.class);

	public boolean execute(ExecuteContext oContext, FlowAction oAction) throws WCMException {

		IFlowContent content = oContext.getFlowContent();

		// Only documents are handled; any other flow content is left untouched.
		if (content.getContentType() != Document.OBJ_TYPE) {
			return false;
		}

		// 获取当前用户
		String currentUserName = oContext.getFlowContext().getCurrUser().getName();

		if (CMyString.isEmpty(currentUserName)) {
			logger.error("没有获取到当前操作的postUser用户！");
			return false;
		}

		Document docForm = (Document) content.getSubinstance();

		ActionParametersAnalyser params = new ActionParametersAnalyser(oAction.getParams());

		// 指定的重复表的某个字段名
		String repeatField = params.getParameterValue("RepeatField");

		// 回复部门字段名
		String replyDeptField = params.getParameterValue("ReplyDep");

		if (CMyString.isEmpty(repeatField) || CMyString.isEmpty(replyDeptField)) {

			logger.error("当前工作流中未设置存储当前用户信息的字段名！");
			return false;
		}

		// 构建工具类
		InfoviewXMLDataUpdator infoviewXMLDataUpdator = new InfoviewXMLDataUpdator(docForm.getContent());

		List listReplydeptFieldValues = infoviewXMLDataUpdator.getFieldValue(replyDeptField);

		// A null value list means there is nothing to remove, and the document is not saved.
		if (listReplydeptFieldValues == null) {
			return false;
		}

		for (int i = 0; i < listReplydeptFieldValues.size(); i++) {

			String value = (String) listReplydeptFieldValues.get(i);

			// Every matching position is marked, not only the first.
			if (value.equals(currentUserName)) {
				infoviewXMLDataUpdator.setRemoveField(repeatField, i + 1);
			}

		}

		docForm.setContent(infoviewXMLDataUpdator.update(null));

		// The document is saved even when no row matched.
		docForm.save();

		// Returns false on every path.
		return false;

	}

	/**
	 * Initialises the context as the user named admin and calls execute with null arguments.
	 */
	public static void main(String[] args) throws WCMException {

		ContextHelper.initContext(User.findByName("admin"));

		DelRepeatSectionForCurrUser daCurrUser = new DelRepeatSectionForCurrUser();

		daCurrUser.execute(null, null);
	}

}
