/*
 * Creates, saves, deletes and lists publish task records for the logged-in user, which it reads
 * from ContextHelper on each call. Folder, content, delete-sync, associated-content and destroy
 * requests each check their inputs, build a title and description, and then pass to one of two
 * private builders. Each builder first calls isExistsPublishTask, which runs a parameterised SQL
 * count through sqlExecuteIntQuery. A builder only inserts a new task, with status 1, when no task
 * with the same type, folder, content and publisher target is already at status 5 or 1. Otherwise
 * it returns null, and the public creators pass that null on to their callers.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PublishTaskMgrImpl implements IPublishTaskMgr {
	public PublishTaskMgrImpl() {
	}

	/**
	 * Inserts or updates depending on isValidInstance, so a task that has not yet been persisted
	 * is inserted and a loaded one is updated, both stamped with the current user.
	 */
	public PublishTask save(PublishTask oPublishTask) throws WCMException {
		User currerntUser = ContextHelper.getLoginUser();
		if (oPublishTask == null)
			throw new WCMException(10,
					"The publish task must be a valid instance!");
		if (oPublishTask.isValidInstance())
			oPublishTask.update(currerntUser);
		else
			oPublishTask.insert(currerntUser);
		return oPublishTask;
	}

	public boolean delete(PublishTask oPublishTask) throws WCMException {
		User currerntUser = ContextHelper.getLoginUser();
		if (oPublishTask == null)
			throw new WCMException(10,
					"The publish task must be a valid instance!");
		// Reports success only when the delete affected exactly one row; any other count gives
		// false rather than an exception.
		int result = oPublishTask.delete(currerntUser);
		return result == 1;
	}

	/**
	 * Restricts the listing to tasks whose CRUSER equals the login name, which is passed through
	 * filterForSQL before being quoted, and sorts them newest first unless the caller's filter
	 * changes that when merged.
	 */
	public PublishTasks getMyTasks(WCMFilter oMyTaskFilter)
			throws WCMException {
		User currentUser = ContextHelper.getLoginUser();
		StringBuffer sbCondition = new StringBuffer(250);
		sbCondition.append("CRUSER").append('=').append('\'')
				.append(CMyString.filterForSQL(currentUser.getName()))
				.append('\'');
		WCMFilter newFilter = new WCMFilter("", sbCondition.toString(),
				"CRTIME DESC");
		// A null caller filter leaves only the user condition and the CRTIME DESC order.
		if (oMyTaskFilter != null)
			newFilter.mergeWith(oMyTaskFilter);
		PublishTasks tasks = new PublishTasks(currentUser);
		tasks.open(newFilter);
		return tasks;
	}

	/**
	 * Same as getMyTasks but with no creator restriction, so every task that matches the caller's
	 * filter is listed.
	 */
	public PublishTasks getTasks(WCMFilter oFilter) throws WCMException {
		User currentUser = ContextHelper.getLoginUser();
		WCMFilter newFilter = new WCMFilter("", "", "CRTIME DESC");
		if (oFilter != null)
			newFilter.mergeWith(oFilter);
		PublishTasks tasks = new PublishTasks(currentUser);
		tasks.open(newFilter);
		return tasks;
	}

	public PublishTasks getUnfinishedTasks() throws WCMException {
		try {
			User currentUser = ContextHelper.getLoginUser();
			PublishTasks tasks = new PublishTasks(currentUser);
			// Unfinished means any status value below 7; no sort order is applied, and any
			// failure, including a missing login user, is rethrown as error 1100.
			WCMFilter filter = new WCMFilter("", "TASKSTATUS<"
					+ 7, "");
			tasks.open(filter);
			return tasks;
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to fetch the unfinished publish tasks!",
					ex);
		}
	}

	// 创建栏目的发布任务
	public PublishTask createFolderPublishTask(IPublishFolder oPublishFolder,
			int publishType) throws WCMException {
		// Rejects types that PublishConstants does not class as folder publishing before any title
		// is built.
		if (!PublishConstants.isPublishTypeOfFolder(publishType)) {
			throw new WCMException(10, "Invalid folder publish type: "
					+ publishType);
		}
		String sPubTypeName = PublishConstants.getPublishTypeName(publishType,
				"[unknown publish type " + publishType + "]");
		// Title comes from the localised pattern with {0} as the folder info and {1} as the type
		// name; the same string is used as the description.
		String sTitle = CMyString
				.format(I18NMessage.get(PublishTaskMgrImpl.class,
						"PublishTaskMgrImpl.label7",
						"{0}的{1}"), new String[] {
						oPublishFolder.getInfo(), sPubTypeName });
		// Folder tasks carry no content (type 0, null IDs) and priority 1, so the duplicate check
		// matches on type and folder alone.
		return createPublishTask(oPublishFolder, 0, null, publishType, sTitle,
				sTitle, 1, null);
	}

	public PublishTask createPublishTaskForFolderAndPubDocs(
			IPublishFolder oPublishFolder, int publishType,
			CMyDateTime startTime, CMyDateTime endTime) throws WCMException {
		if (!PublishConstants.isPublishTypeOfFolder(publishType)) {
			throw new WCMException(10, "Invalid folder publish type: "
					+ publishType);
		}
		String sPubTypeName = PublishConstants.getPublishTypeName(publishType,
				"[unknown publish type " + publishType + "]");
		String sTitle = CMyString
				.format(I18NMessage.get(PublishTaskMgrImpl.class,
						"PublishTaskMgrImpl.label7",
						"{0}的{1}"), new String[] {
						oPublishFolder.getInfo(), sPubTypeName });
		// Start and end times are stored as task attributes, but the duplicate check ignores them,
		// so a second request for the same folder and type is dropped while the first is still
		// pending, even when its date range differs.
		return creatPublishTaskForFolderAndPublishedDocs(oPublishFolder,
				publishType, sTitle, sTitle, 1,
				startTime, endTime);
	}

	public PublishTask createContentPublishTask(IPublishContent oPubContent,
			int publishType) throws WCMException {
		if (!PublishConstants.isPublishTypeOfContent(publishType))
			throw new WCMException(10, "Invalid content publish type: "
					+ publishType);
		// A folder must already be attached to the content, because the task and its duplicate
		// check are keyed on that folder.
		IPublishFolder oFolder = oPubContent.getFolder();
		if (oFolder == null)
			throw new WCMException(
					10,
					"FolderTypeConfig where the content lies required (plz call IPublishContent.setFolder())!");
		String sPubTypeName = PublishConstants.getPublishTypeName(publishType,
				"[unknown publish type " + publishType + "]", true);
		String sTitle = sPubTypeName + ": " + oPubContent.getInfo();
		String sDesc = sTitle
				+ I18NMessage.get(PublishTaskMgrImpl.class,
						"PublishTaskMgrImpl.label2", "\n \u5728")
				+ oFolder.getInfo()
				+ I18NMessage.get(PublishTaskMgrImpl.class,
						"PublishTaskMgrImpl.label3", "中");
		// The single content ID goes in as a one-element ID string, for example "42", so only a
		// pending task with exactly that string and content type counts as a duplicate.
		CMSObj content = oPubContent.getSubstance();
		return createPublishTask(oFolder, content.getWCMType(),
				String.valueOf(content.getId()), publishType, sTitle, sDesc,
				9, null);
	}

	public PublishTask createContentPublishTask(
			IPublishElements oPubElements, IPublishFolder oPubFolder,
			int publishType) throws WCMException {
		if (!PublishConstants.isPublishTypeOfContent(publishType)) {
			throw new WCMException(10, "Invalid content publish type: "
					+ publishType);
		}
		// Null or empty input returns null without creating anything, unlike an invalid type,
		// which throws.
		if (oPubElements == null)
			return null;
		if (oPubElements.isEmpty())
			return null;
		String oContentIDs = null;
		String oDescs = null;
		int wcmtype = 0;
		try {
			StringBuffer sbIds = new StringBuffer();
			StringBuffer sbDescs = new StringBuffer();
			sbDescs.append("\n").append("In FolderTypeConfig: ").append(
					oPubFolder.getInfo());
			sbDescs.append("\n");
			IPublishContent oContent = null;
			// Joins IDs with commas and keeps one info line per element; for IDs 12 and 34 the
			// buffer holds "12,34," before trimming.
			sbIds = new StringBuffer(oPubElements.size() * 7);
			for (int i = 0; i < oPubElements.size(); i++) {
				oContent = (IPublishContent) oPubElements.get(i);
				sbIds.append(oContent.getId());
				sbIds.append(',');
				sbDescs.append(oContent.getInfo());
				sbDescs.append("\n");
			}
			if (oContent == null)
				return null;
			// Cuts the trailing comma and trailing newline, turning "12,34," into "12,34"; the
			// loop ran at least once because empty input already returned.
			sbIds.setLength(sbIds.length() - 1);
			sbDescs.setLength(sbDescs.length() - 1);
			// The content type comes from the last element in the loop and is applied to the whole
			// batch.
			wcmtype = oContent.getSubstance().getWCMType();
			oContentIDs = sbIds.toString();
			oDescs = sbDescs.toString();
			String sTitle = PublishConstants.getPublishTypeName(publishType,
					"[unknown publish type " + publishType + "]", true);
			String sDesc = sTitle + oDescs;
			return createPublishTask(oPubFolder, wcmtype, oContentIDs,
					publishType, sTitle, sDesc, 9,
					null);
		} catch (Exception ex) {
			throw new WCMException(224,
					"Failed to create contents publishing task!", ex);
		}
	}

	/**
	 * Returns null, without inserting, when an equivalent pending task exists; any failure while
	 * building or inserting is wrapped as error 224 naming the title.
	 */
	private PublishTask createPublishTask(IPublishFolder oPublishFolder,
			int contentWCMType, String contentIDs, int publishType,
			String title, String desc, int priority, String specifiedPublisher)
			throws WCMException {
		if (isExistsPublishTask(oPublishFolder, contentWCMType, contentIDs,
				publishType, specifiedPublisher))
			return null;
		PublishTask oNewPublishTask = null;
		User currentUser = ContextHelper.getLoginUser();
		try {
			oNewPublishTask = PublishTask.createNewInstance();
			// Only the Boolean.TRUE instance marks the task as scheduled; null or any other value
			// leaves it unscheduled.
			Object oScheduled = ContextParameters
					.get(7);
			if (Boolean.TRUE == oScheduled)
				oNewPublishTask.setSchedulePublishTask(true);
			else
				oNewPublishTask.setSchedulePublishTask(false);
			oNewPublishTask.setPublishType(publishType);
			oNewPublishTask.setFolder(oPublishFolder);
			// Content is attached only when IDs are given, matching the extra CONTENTTYPE and
			// CONTENTIDS conditions in the duplicate check.
			if (contentIDs != null) {
				oNewPublishTask.setContent(contentWCMType, contentIDs);
			}
			oNewPublishTask.setPriority(priority);
			// New tasks start at status 1, one of the two statuses the duplicate check looks for,
			// so a new task blocks identical requests right away.
			oNewPublishTask.setStatus(1);
			oNewPublishTask.setTitle(title);
			oNewPublishTask.setDesc(desc);
			oNewPublishTask.setCrUser(currentUser);
			// An empty string is still stored here, but the duplicate check ignores a blank target
			// after trimming.
			if (specifiedPublisher != null)
				oNewPublishTask.setFolders(specifiedPublisher);
			oNewPublishTask.insert(currentUser);
			return oNewPublishTask;
		} catch (Exception ex) {
			throw new WCMException(224,
					"Failed to create publishing task for [" + title + "].",
					ex);
		}
	}

	/**
	 * Mirrors createPublishTask without content or publisher target but adds the document
	 * creation-time range; a null start or end time fails inside the try and surfaces as error
	 * 224.
	 */
	private PublishTask creatPublishTaskForFolderAndPublishedDocs(
			IPublishFolder oPublishFolder, int publishType, String title,
			String desc, int priority, CMyDateTime startTime, CMyDateTime endTime)
			throws WCMException {
		if (isExistsPublishTask(oPublishFolder, 0, null, publishType, null))
			return null; // already exists, return null
		PublishTask oNewPublishTask = null;
		User currentUser = ContextHelper.getLoginUser();
		try {
			oNewPublishTask = PublishTask.createNewInstance();
			Object oScheduled = ContextParameters
					.get(7);
			if (Boolean.TRUE == oScheduled)
				oNewPublishTask.setSchedulePublishTask(true);
			else
				oNewPublishTask.setSchedulePublishTask(false);
			oNewPublishTask.setPublishType(publishType);
			oNewPublishTask.setFolder(oPublishFolder);
			oNewPublishTask.setPriority(priority);
			oNewPublishTask.setStatus(1);
			oNewPublishTask.setTitle(title);
			oNewPublishTask.setDesc(desc);
			oNewPublishTask.setCrUser(currentUser);
			oNewPublishTask.setAttribute("StartDocCrtime", startTime.toString());
			oNewPublishTask.setAttribute("EndDocCrtime", endTime.toString());
			oNewPublishTask.insert(currentUser);
			return oNewPublishTask;
		} catch (Exception ex) {
			throw new WCMException(224,
					"Failed to create publishing task for [" + title + "].",
					ex);
		}
	}

	private boolean isExistsPublishTask(IPublishFolder oPublishFolder,
			int contentWCMType, String contentIDs, int publishType,
			String specifiedPublisher) throws WCMException {
		int parameterCount = 3;
		StringBuffer sb = new StringBuffer(200);
		// The base query has three placeholders (type, folder type, folder ID) and only matches
		// tasks whose status is 5 or 1.
		sb
				.append("select PUBLISHTASKID from WCMPUBLISHTASK where PUBLISHTYPE=? and FOLDERTYPE=? and FOLDERID=? AND TASKSTATUS in(");
		sb.append(5).append(",").append(1).append(")");
		// Content conditions are added only for a non-null ID list, and CONTENTIDS is matched as
		// an exact string, so "12,34" and "34,12" count as different tasks.
		if (contentIDs != null) {
			sb.append(" and CONTENTTYPE=? and CONTENTIDS=? ");
			parameterCount += 2;
		}
		// A target that is blank after trimming adds no condition, so it matches tasks with any
		// FOLDERIDS value.
		if (specifiedPublisher != null) {
			specifiedPublisher = specifiedPublisher.trim();
			if (specifiedPublisher.length() > 0) {
				sb.append(" and FOLDERIDS=?");
				parameterCount++;
			}
		}
		// Parameters must be filled in the same order as the placeholders were appended; for a
		// content task with a target, the order is type, folder type, folder ID, content type, ID
		// string, target, which is six values.
		int parameterIndex = 0;
		Object[] parameters = new Object[parameterCount];
		parameters[parameterIndex++] = new Integer(publishType);
		parameters[parameterIndex++] = new Integer(oPublishFolder.getType());
		parameters[parameterIndex++] = new Integer(oPublishFolder.getId());
		if (contentIDs != null) {
			parameters[parameterIndex++] = new Integer(contentWCMType);
			parameters[parameterIndex++] = contentIDs;
		}
		if (specifiedPublisher != null) {
			specifiedPublisher = specifiedPublisher.trim();
			if (specifiedPublisher.length() > 0) {
				parameters[parameterIndex++] = specifiedPublisher;
			}
		}
		// there are some existing publish tasks like this
		return sqlExecuteIntQuery(sb.toString(), parameters) > 0;
	}

	/**
	 * Binds the parameters by position from 1 and returns the first column of the first row, or
	 * -999 when no row matches, so the caller's "> 0" test treats a missing row as no duplicate.
	 */
	private int sqlExecuteIntQuery(String sql, Object[] prepareParameters)
			throws WCMException {
		int newId = -999;
		DBManager dbmgr = DBManager.getDBManager();
		Connection conn = dbmgr.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < prepareParameters.length; i++) {
				Object o = prepareParameters[i];
				pstmt.setObject(i + 1, o);
			}
			// Only one row is needed, so the driver is asked for at most one.
			pstmt.setMaxRows(1);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				newId = rs.getInt(1);
			}
			// Closing and nulling on success lets the finally block skip a second close; it still
			// closes them after a failure and always returns the connection to the DBManager.
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
		} catch (Exception ex) {
			throw new WCMException(
					I18NMessage.get(PublishTaskMgrImpl.class,
							"PublishTaskMgrImpl.label6", "更新DocStatus失败！"),
					ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
				}
			}
			dbmgr.freeConnection(conn);
		}
		return newId;
	}

	/**
	 * Builds one delete-sync task (type 12) for all given contents; at least one element is needed
	 * because the trailing comma is cut without a check.
	 */
	public PublishTask createDeleteContentsSynPublishTask(
			IPublishFolder oPubFolder, IPublishElements oContents)
			throws WCMException {

		int publishType = 12;
		int wcmtype = 0;
		StringBuffer sbIds = new StringBuffer(oContents.size() * 7);
		for (int i = 0; i < oContents.size(); i++) {
			IPublishContent oContent = (IPublishContent) oContents.get(i);
			// The content type taken is from the last element, read through getType rather than
			// the substance.
			wcmtype = oContent.getType();
			sbIds.append(oContent.getId());
			sbIds.append(",");
		}
		sbIds.setLength(sbIds.length() - 1);
		String sPubTypeName = PublishConstants.getPublishTypeName(publishType,
				"[unknown publish type " + publishType + "]");
		String sTitle = CMyString
				.format(I18NMessage.get(PublishTaskMgrImpl.class,
						"PublishTaskMgrImpl.label7",
						"{0}的{1}"), new String[] {
						oPubFolder.getInfo(), sPubTypeName });
		return createPublishTask(oPubFolder, wcmtype, sbIds.toString(),
				publishType, sTitle, sTitle, 9,
				null);
	}

	/**
	 * Single-content form of the delete-sync task; the ID string is just this content's ID.
	 */
	public PublishTask createDeleteContentsSynPublishTask(
			IPublishFolder oPubFolder, IPublishContent oContents)
			throws WCMException {
		int publishType = 12;
		int wcmtype = oContents.getType();
		String sIds = String.valueOf(oContents.getId());
		String sPubTypeName = PublishConstants.getPublishTypeName(publishType,
				"[unknown publish type " + publishType + "]");
		String sTitle = CMyString
				.format(I18NMessage.get(PublishTaskMgrImpl.class,
						"PublishTaskMgrImpl.label7",
						"{0}的{1}"), new String[] {
						oPubFolder.getInfo(), sPubTypeName });
		return createPublishTask(oPubFolder, wcmtype, sIds.toString(),
				publishType, sTitle, sTitle, 9,
				null);
	}

	/**
	 * Null content or folder returns null; the associated content is the task's content, and the
	 * IDs of the published elements become the publisher target passed to createPublishTask.
	 */
	public PublishTask createContentPublishTask(IPublishContent oAssociatedContent,
			IPublishFolder oPubFolder, IPublishElements oPublishedElements)
			throws WCMException {
		if (oAssociatedContent == null)
			return null;
		if (oPubFolder == null)
			return null;
		PublishTask task = null;
		try {
			String sPubTypeName = PublishConstants.getPublishTypeName(
					10,
					"[unknown publish type PUBLISH_CONTENT_DIRECT]",
					true);
			CMSObj oCMSObj = oAssociatedContent.getSubstance();
			String sTitle = sPubTypeName + ": " + oAssociatedContent.getInfo();
			int contentWCMType = oAssociatedContent.getSubstance().getWCMType();
			int count = 0;
			StringBuffer sbContentIDs = new StringBuffer();
			StringBuffer sbDescs = new StringBuffer();
			sbDescs.append(sTitle)
					.append(
							I18NMessage.get(PublishTaskMgrImpl.class,
									"PublishTaskMgrImpl.label4", " 在"));
			sbDescs.append(oPubFolder.getInfo())
					.append(
							I18NMessage.get(PublishTaskMgrImpl.class,
									"PublishTaskMgrImpl.label3", "中"));
			// Null elements are skipped; the first kept element adds the trigger sentence to the
			// description, and later ones are preceded by commas, so elements 5 and 8 give the
			// target "5,8".
			if (oPublishedElements != null) {
				int size = oPublishedElements.size();
				for (int i = 0; i < size; i++) {
					IPublishElement oElement = oPublishedElements.get(i);
					if (oElement == null)
						continue;
					if (count > 0)
						sbContentIDs.append(',');
					else
						sbDescs
								.append(I18NMessage
										.get(
												PublishTaskMgrImpl.class,
												"PublishTaskMgrImpl.label5",
												"，并触发以下频道的概览更新："));
					sbContentIDs.append(oElement.getSubstance().getId());
					sbDescs.append("\n").append(oElement.getInfo());
					count++;
				}
			}
			String sDescs = sbDescs.toString();
			// With no published elements the target is the empty string, which is stored but left
			// out of the duplicate check.
			task = createPublishTask(oPubFolder, contentWCMType, String
					.valueOf(oCMSObj.getId()),
					10, sTitle, sDescs,
					9, sbContentIDs.toString());
		} catch (Exception ex) {
			throw new WCMException(224,
					"Failed to create contents publish task!", ex);
		}
		return task;
	}

	/**
	 * Null or empty destroyed contents, or a null folder, return null; otherwise one task of type
	 * 7 covers all destroyed items, and the published element IDs become the publisher target.
	 */
	public PublishTask createDestroyPublishTask(
			IPublishElements oDestroyedContents,
			IPublishFolder oDestroyedFolder, IPublishElements oPublishedElements)
			throws WCMException {
		if (oDestroyedContents == null || oDestroyedContents.isEmpty())
			return null;
		if (oDestroyedFolder == null)
			return null;
		PublishTask task = null;
		try {
			String sPubTypeName = PublishConstants.getPublishTypeName(
					7,
					"[unknown publish type PUBLISH_RECALL]");

			// Stays 0 unless the element at index 0 is non-null, since only that branch reads the
			// substance type.
			int contentWCMType = 0;
			StringBuffer sbContentIDs = new StringBuffer();
			StringBuffer sbTitles = new StringBuffer();
			sbTitles.append(sPubTypeName).append(": ");
			for (int i = 0; i < oDestroyedContents.size(); i++) {
				IPublishElement oElement = oDestroyedContents.get(i);
				if (oElement == null)
					continue;
				else if (i > 0) {
					sbContentIDs.append(',');
					sbTitles.append(',');
				} else {
					contentWCMType = oElement.getSubstance().getWCMType();
				}
				sbContentIDs.append(oElement.getSubstance().getId());
				sbTitles.append(oElement.getInfo());
			}

			sbTitles
					.append(
							I18NMessage.get(PublishTaskMgrImpl.class,
									"PublishTaskMgrImpl.label4", " 在"))
					.append(oDestroyedFolder.getInfo())
					.append(
							I18NMessage.get(PublishTaskMgrImpl.class,
									"PublishTaskMgrImpl.label3", "中"));
			String sContentIDs = sbContentIDs.toString();
			String sTitle = sbTitles.toString();
			// The title and the description are the same text: type name, destroyed items and
			// folder.
			String sDesc = sbTitles.toString();

			StringBuffer sbPubElementIds = new StringBuffer();
			if (oPublishedElements != null && !oPublishedElements.isEmpty()) {
				for (int i = 0; i < oPublishedElements.size(); i++) {
					IPublishElement oPubElement = oPublishedElements.get(i);
					if (oPubElement == null)
						continue;
					if (i > 0)
						sbPubElementIds.append(',');
					sbPubElementIds.append(oPubElement.getSubstance().getId());
				}
			}

			// Any failure while collecting IDs or creating the task is rethrown as error 224.
			task = createPublishTask(oDestroyedFolder, contentWCMType,
					sContentIDs,
					7, sTitle,
					sDesc, 9, sbPubElementIds.toString());

		} catch (Exception e) {
			throw new WCMException(224,
					"Failed to create contents publish task!", e);
		}
		return task;
	}
}
