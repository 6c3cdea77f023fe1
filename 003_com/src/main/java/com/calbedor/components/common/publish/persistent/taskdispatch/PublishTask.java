/*
 * Persists one publish job: its target folder (a type and id, optionally with a comma-joined
 * FOLDERIDS list), optional content given as a type plus an id string, priority, status, title,
 * '~'-joined URLs, timings, page counters and analysis error text. Setters write into the CMSObj
 * property map and apply length limits. insert fills defaults for any unset status, content,
 * counter, creator and creation-time fields before saving. Error logs are separate PublishErrorLog
 * records linked to the task by PUBLISHTASKID, and duplicate produces a fresh pending task for the
 * same target.
 */
package com.calbedor.components.common.publish.persistent.taskdispatch;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: PublishTask
 * </p>
 */
public class PublishTask extends CMSObj {
	private static final Logger s_logger = Logger.getLogger(PublishTask.class);

	public static final int OBJ_TYPE = -1676813972;

	public static final String DB_TABLE_NAME = "WCMPUBLISHTASK";

	public static final String DB_ID_NAME = "PUBLISHTASKID";

	/**
	 * setTitle cuts longer titles to this many characters.
	 */
	public static final int TITLE_LENGTH_MAX = 400;

	/**
	 * Cap on the summed lengths of the URLs kept by setURL; the separators are not counted.
	 */
	private static final int MAX_URL_LENGTH = 500;

	/**
	 * The separator character used to join and split TASKURL; setURL and getURLs both use the same
	 * '~' literal.
	 */
	private static final char URL_SEPERATOR = '~';

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getPublishType() {
		return getPropertyAsInt("PUBLISHTYPE", 0);
	}

	public boolean setPublishType(int p_type) throws WCMException {
		return setProperty("PUBLISHTYPE", p_type);
	}

	public int getPriority() {
		// A task with no stored priority reports 5.
		return getPropertyAsInt("TASKPRIORITY", 5);
	}

	public void setPriority(int p_priority) throws WCMException {
		setProperty("TASKPRIORITY", p_priority);
	}

	public int getStatus() {
		return getPropertyAsInt("TASKSTATUS", 0);
	}

	public boolean isExecuted() {
		// Which status values count as executed is decided by PublishConstants.isTaskExecuted.
		return PublishConstants.isTaskExecuted(getStatus());
	}

	public boolean setStatus(int p_status) throws WCMException {
		return setProperty("TASKSTATUS", p_status);
	}

	public int getFolderType() {
		return getPropertyAsInt("FOLDERTYPE", 0);
	}

	public int getFolderId() {
		return getPropertyAsInt("FOLDERID", 0);
	}

	public IPublishFolder getFolder() throws WCMException {
		// The stored type and id are resolved through PublishElementFactory, and the result is
		// cast to IPublishFolder.
		return (IPublishFolder) PublishElementFactory.lookupElement(
				getFolderType(), getFolderId());
	}

	public boolean setFolder(int p_folderType, int p_folderId)
			throws WCMException {
		return setProperty("FOLDERTYPE", p_folderType)
				&& setProperty("FOLDERID", p_folderId);
	}

	public boolean setFolder(IPublishFolder p_folder) throws WCMException {
		if (p_folder == null) {
			throw new WCMException(10,
					"FolderTypeConfig required!");
		}
		return setFolder(p_folder.getType(), p_folder.getId());
	}

	public int getContentType() {
		return getPropertyAsInt("CONTENTTYPE", 0);
	}

	public String getContentIds() {
		return getPropertyAsString("CONTENTIDS");
	}

	/**
	 * Returns null when CONTENTIDS is unset or blank. Otherwise the trimmed id string is handed to
	 * the factory together with the content type.
	 */
	public IPublishElements getContents() throws WCMException {
		String v_contentIds = getContentIds();
		if ((v_contentIds != null)
				&& ((v_contentIds = v_contentIds.trim()).length() != 0)) {
			return PublishElementFactory.lookupElements(getContentType(),
					v_contentIds);
		} else {
			return null;
		}
	}

	public boolean setContent(int p_contentType, String p_contentIds)
			throws WCMException {
		return setProperty("CONTENTTYPE", p_contentType)
				&& setProperty("CONTENTIDS", p_contentIds);
	}

	/**
	 * A null content writes only CONTENTTYPE 0, which leaves CONTENTIDS as it was and makes
	 * isPublishFolder true. A single content is stored by its id as a string, so id 42 gives "42".
	 */
	public boolean setContent(IPublishContent p_content) throws WCMException {
		if (p_content == null) {
			return setProperty("CONTENTTYPE", 0L);
		} else {
			return setContent(p_content.getType(), String.valueOf(p_content
					.getId()));
		}
	}

	public String getTitle() {
		return getPropertyAsString("TASKTITLE");
	}

	public boolean setTitle(String p_title) throws WCMException {
		// A null title changes nothing and returns false. A 450-character title is stored as its
		// first 400 characters.
		if (p_title == null) {
			return false;
		}
		if (p_title.length() > TITLE_LENGTH_MAX)
			p_title = p_title.substring(0, TITLE_LENGTH_MAX);
		return setProperty("TASKTITLE", p_title);
	}

	public String[] getURLs() {
		// Returns null when TASKURL is unset; otherwise it splits the stored string on '~'.
		String v_strCode = getPropertyAsString("TASKURL");
		if (v_strCode == null) {
			return null;
		}
		return CMyString.split(v_strCode, String.valueOf('~'));
	}

	/**
	 * Keeps a running total of URL lengths and stops at the first URL that brings the total to 500
	 * or more, dropping that URL and all that follow. For example, lengths 200, 250 and 100 give
	 * totals 200, 450 and 550, so only the first two are stored, as "a~b". If the first URL alone
	 * reaches 500, or the array is empty, null is stored.
	 */
	public boolean setURL(String p_urls[]) throws WCMException {
		if (p_urls == null)
			return false;
		String v_strCode = null;
		if (p_urls != null) {
			int v_len = 0;
			for (int i = 0; i < p_urls.length; i++) {
				v_len += p_urls[i].length();
				if (v_len >= MAX_URL_LENGTH) {
					break;
				}
				if (i == 0) {
					v_strCode = p_urls[i];
				} else {
					v_strCode = v_strCode + '~' + p_urls[i];
				}
			}

		} else {
			v_strCode = "";
		}
		return setProperty("TASKURL", v_strCode);
	}

	public String getDesc() {
		return getPropertyAsString("TASKDESC");
	}

	public boolean setDesc(String p_desc) throws WCMException {
		return setProperty("TASKDESC", p_desc);
	}

	public CMyDateTime getStartTime() {
		return (CMyDateTime) getProperty("STARTTIME");
	}

	public boolean setStartTime(CMyDateTime p_startTime) throws WCMException {
		return setProperty("STARTTIME", p_startTime);
	}

	public CMyDateTime getEndTime() {
		return (CMyDateTime) getProperty("ENDTIME");
	}

	public boolean setEndTime(CMyDateTime p_endTime) throws WCMException {
		return setProperty("ENDTIME", p_endTime);
	}

	/**
	 * A positive TIMEUSED, or any non-null end time, means the stored value is returned. Otherwise
	 * the milliseconds since the start time are computed live, so a start 3000 ms ago with
	 * TIMEUSED 0 gives 3000.
	 */
	public int getTimeUsed() {
		int timeUsed = getPropertyAsInt("TIMEUSED", 0);

		if ((timeUsed > 0) || ((getEndTime() != null) && !getEndTime().isNull())) {
			return timeUsed;
		} else {
			// task still running: time elapsed since start
			CMyDateTime startTime = getStartTime();
			// Only reached while the task is running or queued; a missing start time gives 0.
			long start = (startTime == null) ? 0 : startTime.getTimeInMillis();
			if (start <= 0)
				return 0;
			else {
				return (int) (System.currentTimeMillis() - start);
			}
		}
	}

	public boolean setTimeUsed(int p_timeUsed) throws WCMException {
		return setProperty("TIMEUSED", p_timeUsed);
	}

	public boolean isHasWarnings() {
		return getPropertyAsBoolean("HASWARNINGS", false);
	}

	public boolean setHasWarnings(boolean p_hasWarnings) throws WCMException {
		return setProperty("HASWARNINGS", p_hasWarnings);
	}

	public int getPageTaskCount() {
		return getPropertyAsInt("PAGETASKCOUNT", 0);
	}

	public boolean setPageTaskCount(int p_pageTaskCount) throws WCMException {
		return setProperty("PAGETASKCOUNT", p_pageTaskCount);
	}

	public String getAnalyzeError() {
		return getPropertyAsString("ANALYZEERROR");
	}

	public boolean setAnalyzeError(String p_analyzeError) throws WCMException {
		// Error text longer than 1000 characters is truncated to its first 1000.
		if ((p_analyzeError != null)
				&& (p_analyzeError.length() > 1000)) {
			p_analyzeError = p_analyzeError.substring(0, 1000);
		}
		return setProperty("ANALYZEERROR", p_analyzeError);
	}

	public int getDetailPageCount() {
		return getPropertyAsInt("DETAILPAGES", 0);
	}

	public boolean setDetailPageCount(int p_detailPageCount)
			throws WCMException {
		return setProperty("DETAILPAGES", p_detailPageCount);
	}

	public int getOutlinePageCount() {
		return getPropertyAsInt("OUTLINEPAGES", 0);
	}

	public boolean setOutlinePageCount(int p_outlinePageCount)
			throws WCMException {
		return setProperty("OUTLINEPAGES", p_outlinePageCount);
	}

	/**
	 * On add, five properties must be present in the property table; only presence is tested, not
	 * their values. An existing task with no changes fails with code 1107.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getAllProperty().get("FOLDERTYPE") == null) {
				throw new WCMException(1106,
						"Property of FolerType required!");
			}
			if (getAllProperty().get("FOLDERID") == null) {
				throw new WCMException(1106,
						"Property of FolderId required!");
			}
			if (getAllProperty().get("PUBLISHTYPE") == null) {
				throw new WCMException(1106,
						"Property of PublishType required!");
			}
			if (getAllProperty().get("TASKSTATUS") == null) {
				throw new WCMException(1106,
						"Property of Status required!");
			}
			if (getAllProperty().get("TASKTITLE") == null) {
				throw new WCMException(1106,
						"Property of Title required!");
			}
		} else if (!isModified()) {
			throw new WCMException(
					1107,
					I18NMessage.get(PublishTask.class, "PublishTask.label1",
							"对象属性没有更改"));
		}
		return true;
	}

	/**
	 * A second logger for the same class; it is used only by the debug trace in insert.
	 */
	private static Logger logger = Logger.getLogger(PublishTask.class);

	public void insert(User p_loginUser) throws WCMException {
		
		// With debug logging on, an insert by a system user logs a stack trace showing the caller.
		if(logger.isDebugEnabled() && p_loginUser.isSystem()  ) {
			logger.debug("who call me?", new Exception());
		}
		// Each default is written only if its property is absent, so values the caller set
		// beforehand survive. New tasks start with status 1, content type 0, no warnings, zero
		// time used, a page-task count of 0, and the caller as creator at the current time.
		// Outside add mode, nothing is written.
		if (isAddMode() && (getAllProperty() != null)) {
			Hashtable v_props = getAllProperty();
			if (v_props.get("TASKSTATUS") == null) {
				setStatus(1);
			}
			if (v_props.get("CONTENTTYPE") == null) {
				setContent(null);
			}
			if (v_props.get("HASWARNINGS") == null) {
				setHasWarnings(false);
			}
			if (v_props.get("TIMEUSED") == null) {
				setTimeUsed(0);
			}
			if (v_props.get("PAGETASKCOUNT") == null) {
				setPageTaskCount(0);
			}
			if (v_props.get("CRUSER") == null) {
				setCrUser(p_loginUser);
			}
			if (v_props.get("CRTIME") == null) {
				setCrTime();
			}
			super.insert(p_loginUser);
		}
	}

	public static final PublishTask findById(int p_id) throws WCMException {
		// Ids of zero or below return null without a lookup.
		if (p_id <= 0) {
			return null;
		} else {
			return (PublishTask) BaseObj.findById(
					com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask.class,
					p_id);
		}
	}

	public static final PublishTask createNewInstance() throws WCMException {
		return (PublishTask) BaseObj
				.createNewInstance(com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask.class);
	}

	public static final PublishTask findByKey(Object p_key)
			throws WCMException {
		return (PublishTask) BaseObj
				.findByKey(
						com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask.class,
						p_key);
	}

	/**
	 * Content type 0 marks a folder task, so exactly one of isPublishContent and isPublishFolder
	 * is true.
	 */
	public boolean isPublishContent() {
		return getContentType() != 0;
	}

	public boolean isPublishFolder() {
		return getContentType() == 0;
	}

	/**
	 * Builds a filter on this task's id and merges any caller filter into it. The page size is set
	 * to the result size so that every log lands on a single page. Any failure is rethrown as code
	 * 1100, with the cause attached.
	 */
	public PublishErrorLogs getErrorLogs(User p_user, WCMFilter p_filter)
			throws WCMException {
		try {
			WCMFilter v_filter = new WCMFilter("", "PUBLISHTASKID=?", "");
			v_filter.addSearchValues(getId());
			if (p_filter != null) {
				v_filter.mergeWith(p_filter);
			}
			PublishErrorLogs v_errorLogs = new PublishErrorLogs(p_user);
			v_errorLogs.open(v_filter);
			v_errorLogs.setPageSize(v_errorLogs.size());
			return v_errorLogs;
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to fetch the task error logs!", ex);
		}
	}

	/**
	 * A folder element is recorded as the folder. Any other non-null element is cast to
	 * IPublishContent and records both the content and the content's folder. A null element
	 * records neither. The log is inserted at once, and failures, including a failed cast, become
	 * code 1100.
	 */
	public PublishErrorLog addErrorLog(User p_user,
			IPublishElement p_relElement, String p_desc, int p_result,
			String p_errorDetail) throws WCMException {
		try {
			PublishErrorLog v_errorLog = PublishErrorLog.createNewInstance();
			if (p_relElement != null) {
				if (p_relElement instanceof IPublishFolder) {
					v_errorLog.setFolder((IPublishFolder) p_relElement);
				} else {
					v_errorLog.setContent((IPublishContent) p_relElement);
					v_errorLog
							.setFolder(((IPublishContent) p_relElement).getFolder());
				}
			}
			v_errorLog.setPublishTask(this);
			v_errorLog.setDesc(p_desc);
			v_errorLog.setResult(p_result);
			v_errorLog.setErrorDetail(p_errorDetail);
			v_errorLog.setCrUser(p_user);
			v_errorLog.insert(p_user);
			return v_errorLog;
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to add error log for publish task!", ex);
		}
	}

	/**
	 * Copies the publish type, folder, content and priority, and resets the status to 1. The
	 * title, URLs, FOLDERIDS, times and schedule flag are not copied. If p_insertImediately is
	 * false, the caller owns the unsaved copy.
	 */
	public PublishTask duplicate(User p_user, boolean p_insertImediately)
			throws WCMException {
		try {
			PublishTask v_dup = createNewInstance();
			v_dup.setPublishType(getPublishType());
			v_dup.setFolder(getFolderType(), getFolderId());
			v_dup.setContent(getContentType(), getContentIds());
			v_dup.setPriority(getPriority());
			v_dup.setStatus(1);
			v_dup.setCrUser(p_user);
			if (p_insertImediately) {
				v_dup.insert(p_user);
			}
			return v_dup;
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to duplicate the publish task!", ex);
		}
	}

	public String getFolderIds() {
		return getPropertyAsString("FOLDERIDS");
	}

	/**
	 * Returns null when FOLDERIDS is blank. Otherwise the ids are resolved with the single
	 * FOLDERTYPE, so every listed folder is taken to share that type.
	 */
	public IPublishElements getFolders() throws WCMException {
		String v_folderIds = getFolderIds();
		if ((v_folderIds != null)
				&& ((v_folderIds = v_folderIds.trim()).length() != 0)) {
			return PublishElementFactory.lookupElements(getFolderType(),
					v_folderIds);
		} else {
			return null;
		}
	}

	/**
	 * An empty collection returns false. The first element must be an IPublishFolder, or a warning
	 * is logged and false is returned. Its type becomes FOLDERTYPE. The ids are joined with
	 * commas, for example "3,8,15"; the first id comes from the element itself, and each later one
	 * comes from getSubstance, without a type check.
	 */
	public boolean setFolders(IPublishElements p_folders) throws WCMException {
		if (p_folders.size() > 0) {
			IPublishElement v_element = p_folders.get(0);
			if (v_element instanceof IPublishFolder) {
				int v_folderType = v_element.getType();
				StringBuffer v_folderIds = new StringBuffer();
				v_folderIds.append(v_element.getId());
				for (int i = 1, size = p_folders.size(); i < size; i++) {
					v_folderIds.append(',');
					v_folderIds
							.append(p_folders.get(i).getSubstance().getId());
				}
				return setProperty("FOLDERTYPE", v_folderType)
						&& setFolders(v_folderIds.toString());
			} else {
				StringBuffer v_sb = new StringBuffer(256);
				v_sb.append('[').append(v_element.getInfo());
				v_sb.append("] 's class is [");
				v_sb.append(v_element.getClass().getName());
				v_sb.append("], not IPublishFolder");
				s_logger.warn(v_sb.toString());
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A null or blank id list stores nothing and returns false; otherwise the trimmed string is
	 * stored.
	 */
	public boolean setFolders(String p_folderIds) throws WCMException {
		if (p_folderIds == null
				|| (p_folderIds = p_folderIds.trim()).length() <= 0) {
			return false;
		} else {
			return setProperty("FOLDERIDS", p_folderIds);
		}
	}

	public boolean isSchedulePublishTask() {
		// Tasks with no stored flag are reported as not scheduled.
		return getPropertyAsBoolean("ISSCHEDULEDTASK", false);
	}

	public boolean setSchedulePublishTask(boolean scheduled)
			throws WCMException {
		return setProperty("ISSCHEDULEDTASK", scheduled);
	}
}
