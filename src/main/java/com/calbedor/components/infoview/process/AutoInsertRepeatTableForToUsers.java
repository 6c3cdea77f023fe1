/*
 * Workflow action that, for each user in the current flow document's to_users whose name is not
 * yet in the reply department column of a repeat table, adds a row holding that name and a
 * deadline date. execute reads the action parameters and computes one deadline from today's date,
 * the WorkDays count and the semicolon-separated VacationDays list. It then passes the parsed form
 * XML to synRepeatFieldForUsers, writes the edited XML back into the document content and saves
 * the document.
 */
package com.calbedor.components.infoview.process;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.cms.process.engine.handlers.ActionParametersAnalyser;
import com.calbedor.components.infoview.InfoViewDataHelper;
import com.calbedor.components.infoview.db.InfoviewXMLDataUpdator;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 根据当前工作流下to_users中的用户，在重复表中自动生成回复部门和回复期限字段的内容<br>
 * 流程参数：<br>
 * VacationDays：需要剔除的节假日日期(yyyy-MM-dd)，以分号分隔<br>
 * WorkDays：工作日天数，未设置时为10<br>
 * ReplyDep：回复部门的字段名<br>
 * Deadline：回复期限的字段名<br>
 * RepeatField：重复表字段名
 */
public class AutoInsertRepeatTableForToUsers implements IActionHandler {

	private static Logger logger = Logger.getLogger(AutoInsertRepeatTableForToUsers.class);

	public boolean execute(ExecuteContext oContext, FlowAction oAction) throws WCMException {

		// 获取当前工作流下to_users用户
		Users users = oContext.getCurrFlowDoc().getToUsers(null);

		// With no recipients nothing is added and the document is not saved.
		if (users == null || users.size() == 0) {

			return false;
		}

		ActionParametersAnalyser aa = new ActionParametersAnalyser(oAction.getParams());

		String strVacation = aa.getParameterValue("VacationDays");
		List listVacation = makeVacationDaysList(strVacation);
		int nWorkD = 0;

		// 共计的工作日天数
		String strWorkD = aa.getParameterValue("WorkDays");

		if (CMyString.isEmpty(strWorkD)) {

			nWorkD = 10;
		} else {

			// A non-numeric WorkDays value makes Integer.parseInt throw NumberFormatException out
			// of execute.
			nWorkD = Integer.parseInt(strWorkD);
		}

		// 回复部门字段
		String replyDeptField = aa.getParameterValue("ReplyDep");

		// 回复期限字段
		String strDeadline = aa.getParameterValue("Deadline");

		// 重复字段字段
		String repeatField = aa.getParameterValue("RepeatField");

		// 载入当前文档
		Document currDocument = (Document) oContext.getFlowContent().getSubinstance();

		// Computed once, so every row added in this run gets the same deadline.
		String deadLine = makeDeadLine(listVacation, CMyDateTime.now().toString("yyyy-MM-dd"), nWorkD);

		// 构建工具类
		InfoviewXMLDataUpdator infoviewXMLDataUpdator = new InfoviewXMLDataUpdator(currDocument.getContent());

		// 为to_users中的用户补齐重复字段
		synRepeatFieldForUsers(infoviewXMLDataUpdator.getFieldValue(replyDeptField), infoviewXMLDataUpdator, users, repeatField, replyDeptField, strDeadline, deadLine);

		// update(null) serializes the edited XML, and it must be set as the content before save
		// for the new rows to be stored.
		currDocument.setContent(infoviewXMLDataUpdator.update(null));

		currDocument.save(null);

		// Returns false whether or not any row was added.
		return false;

	}

	/**
	 * 向需要插入的重复字段中添加用户记录<br>
	 * 思路：to_users中的用户如果不在回复部门字段中出现，则为其添加一条记录
	 * 
	 * @param listCurrValue 回复部门字段的当前值
	 * @param infoviewXMLDataUpdator 当前支持动态变化的对象
	 * @param users 用户信息字段
	 * @param repeatField 重复表字段名
	 * @param replyDeptField 回复部门字段名
	 * @param deadLine 回复期限字段名
	 * @param value 回复期限的值
	 * @throws WCMException
	 */
	private void synRepeatFieldForUsers(List listCurrValue, InfoviewXMLDataUpdator infoviewXMLDataUpdator, Users users, String repeatField, String replyDeptField, String deadLine, String value) throws WCMException {

		// 重复表名
		String uniqueItemName = repeatField.split("_")[1];

		// True when the reply department column holds exactly one blank value; together with a
		// table size of 1, this lets the first user fill that row instead of appending one.
		boolean bIsEmpty = false;

		if (listCurrValue.size() == 1 && CMyString.isEmpty((String) listCurrValue.get(0))) {

			// 当前只有一个空值
			bIsEmpty = true;
		}

		// 检查是第一次进行补齐
		int nRepeatFieldSize = infoviewXMLDataUpdator.getRepeatFieldSize(uniqueItemName);

		// 如果用户不在回复部门字段中，为此用户添加一条记录
		for (int i = 0; i < users.size(); i++) {

			com.calbedor.cms.auth.persistent.User user = (com.calbedor.cms.auth.persistent.User) users.getAt(i);

			if (user != null) {

				boolean bFind = false;

				// Exact, case-sensitive match against the values read before the loop; rows added
				// in this loop are not in that list, so a name listed twice in to_users gets two
				// rows.
				for (int m = 0, size_c = listCurrValue.size(); m < size_c; m++) {

					if (((String) listCurrValue.get(m)).equals(user.getName())) {

						bFind = true;
					}

				}

				if (bFind == false) {
					// Only the user at to_users index 0 can fill the blank row, and i + 1 is then
					// 1; if that user already has a row, later users append even though the blank
					// row remains.
					if (nRepeatFieldSize == 1 && i == 0 && bIsEmpty) {

						infoviewXMLDataUpdator.setRepeatField(replyDeptField, user.getName(), i + 1);
						infoviewXMLDataUpdator.setRepeatField(deadLine, value, i + 1);

					} else {

						HashMap mapProperty = new HashMap();
						mapProperty.put(replyDeptField, user.getName());
						mapProperty.put(deadLine, value);

						// nRepeatFieldSize is read once, so when the table started empty each
						// missing user goes through addRepeatFieldGroup with the full field name;
						// otherwise lines are appended under uniqueItemName, the second
						// underscore-separated part of repeatField (A_B_C gives B).
						if (nRepeatFieldSize > 0) {
							infoviewXMLDataUpdator.addRepeatFieldLine(uniqueItemName, mapProperty);
						} else {
							infoviewXMLDataUpdator.addRepeatFieldGroup(repeatField, mapProperty);
						}

					}

				}
			}

		}

	}

	/**
	 * 清除重复字段记录
	 * 
	 * @param listCurrValue 回复部门字段的当前值
	 * @param repeatField 重复表字段名
	 * @param infoviewXMLDataUpdator 数据更新器
	 * @param users 用户信息字段
	 */
	private void clearRepeatFieldInfo(List listCurrValue, String repeatField, InfoviewXMLDataUpdator infoviewXMLDataUpdator, Users users) {

		// 删除不在users中的用户对应的记录
		for (int i = 0; i < listCurrValue.size(); i++) {

			String name = (String) listCurrValue.get(i);

			// 删除当前为空的字段
			if (CMyString.isEmpty(name) && i > 0) {
				// Blank values are removed only after the first position; a blank first value
				// survives, since the later check also skips blank names.
				infoviewXMLDataUpdator.setRemoveField(repeatField, i + 1);
				continue;
			}

			boolean bFind = false;

			for (int j = 0; j < users.size(); j++) {

				com.calbedor.cms.auth.persistent.User user = (com.calbedor.cms.auth.persistent.User) users.getAt(j);

				if (user != null && name.equals(user.getName())) {

					bFind = true;
				}
			}

			if (bFind == false && !CMyString.isEmpty(name)) {
				// Indexes are 1-based and taken from the positions in the list as it was passed
				// in.
				infoviewXMLDataUpdator.setRemoveField(repeatField, i + 1);
			}

		}

	}

	/* -------------------------以下是日期计算的内容----------------------- */

	/**
	 * 设置指定的天数的最后期限
	 * 
	 * @param nWorkDays 需要设置的天数
	 */
	private String makeDeadLine(List listVacation, String nowDate, int nWorkDays) {

		// Starts at now, so a ParseException from the counter, which is only logged, yields
		// today's date instead of null.
		Date date = new Date();

		try {

			WorkDaysCounter daysCounter = new WorkDaysCounter();
			daysCounter.setVacationList(listVacation);
			date = daysCounter.getWorkDayAsDate(nowDate, nWorkDays);

		} catch (ParseException e) {
			logger.error("计算回复时间出现异常", e);
		}

		CMyDateTime cmy = new CMyDateTime();
		cmy.setDateTime(date);
		return cmy.toString("yyyy-MM-dd");
	}

	
	/**
	 * Returns the field's value unchanged when CMyDateTime can parse it, and today's date as
	 * yyyy-MM-dd when it is empty; otherwise it throws WCMException naming the field and the
	 * value.
	 */
	private String getBasicDateFieldValue(Document currDocument, String field) throws WCMException {
		
		String value = InfoViewDataHelper.getProperty(currDocument, field);
		
		if(CMyString.isEmpty(value)) {
			
			return CMyDateTime.now().toString("yyyy-MM-dd");
		}else {
			
			CMyDateTime dateTime = new CMyDateTime();
			
			try {
				dateTime.setDateTimeWithString(value);
				
				return value;
			} catch (CMyException e) {
				
				throw new WCMException("当前表单字段【"+field+"】的值【"+value+"】为非法的时间格式", e);
			}
		}
		
	}

	/**
	 * 将分号分隔的字符串分隔为List
	 * 
	 * @param commaValue
	 * @return
	 */
	private List makeVacationDaysList(String commaValue) {

		List list = new ArrayList();

		if (CMyString.isEmpty(commaValue)) {
			return list;
		}

		// Parts are not trimmed, so a space after a semicolon stays in that date string; a
		// trailing semicolon adds no empty element, because String.split drops trailing empty
		// strings.
		String[] array = commaValue.split(";");

		for (int i = 0; i < array.length; i++) {

			list.add(array[i]);
		}

		return list;

	}

	/**
	 * Initialises the context as the user named admin, then calls execute with a null context and
	 * a null action.
	 */
	public static void main(String[] args) throws WCMException {

		ContextHelper.initContext(User.findByName("admin"));

		AutoInsertRepeatTableForToUsers aitusers = new AutoInsertRepeatTableForToUsers();

		aitusers.execute(null, null);

	}

}
