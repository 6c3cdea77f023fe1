/*
 * Represents one publish task record as a persistent object whose fields live in the inherited
 * property table: typed getters read them with defaults, and setters write them through
 * setProperty. A task targets either a folder or content. Folder type and id (or a comma-separated
 * FOLDERIDS list), and content type plus comma-separated ids, are resolved to publish elements
 * through PublishElementFactory. A content type of 0 marks a folder task. Setters shorten
 * over-long title, description, URL list and analysis error text before storing. insert fills
 * defaults for missing status, content type, warning flag, counters and creator fields before
 * delegating to the base insert, while error logs are created and queried by this task's id.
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
 * 发布任务类。
 * <p>
 * 对应表（WCMPUBLISHTASK）中的一条记录。该对象的属性用于记录发布过程中的一些数值，
 * 如开始时间、结束时间、耗费时间、发布的页面数量等。
 */
public class PublishTask extends CMSObj {
    /**
     * Logger used by setFolders to warn when the first element of the collection is not a folder.
     */
    private static final Logger s_logger = Logger.getLogger(PublishTask.class);
    /** 对象类型 */
    public final static int OBJ_TYPE = -1676813972;
    public final static String DB_TABLE_NAME = "WCMPUBLISHTASK";
    public final static String DB_ID_NAME = "PUBLISHTASKID";

    /**
     * Upper bound on stored title length; setTitle cuts longer titles to 397 characters plus "..."
     * so the stored text is exactly 400 characters.
     */
    public static final int TITLE_LENGTH_MAX = 400;
    /**
     * Upper bound on stored description length; setDesc cuts longer text to 2997 characters plus
     * "..." so the result is exactly 3000 characters.
     */
    public static final int DESC_LENGTH_MAX = 3000;

    /**
     * Budget for the summed lengths of the URLs joined by setURL; the separators placed between
     * them do not count toward it.
     */
    private static final int MAX_URL_LENGTH = 500;
    /**
     * Separator written between URLs by setURL and split on by getURLs, so both directions depend
     * on this one character.
     */
    private static final char URL_SEPERATOR = '~';

    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 获取发布类型
     *
     * @return 发布类型
     */
    public int getPublishType() {
        // Returns 0 when PUBLISHTYPE has not been set.
        return this.getPropertyAsInt("PUBLISHTYPE", 0);
    }

    /**
     * 设置发布类型
     *
     * @param _nPublishType 发布类型
     * @return 设置是否成功
     * @throws WCMException
     */
    public boolean setPublishType(int _nPublishType) throws WCMException {
        return setProperty("PUBLISHTYPE", _nPublishType);
    }

    /**
     * 获取任务优先级
     *
     * @return 发布任务优先级
     */
    public int getPriority() {
        // An unset priority reads as 5.
        return getPropertyAsInt("TASKPRIORITY", 5);
    }

    /**
     * 设置任务优先级
     *
     * @param _nPriority 发布优先级
     * @throws WCMException
     */
    public void setPriority(int _nPriority) throws WCMException {
        this.setProperty("TASKPRIORITY", _nPriority);
    }

    /**
     * 获取任务状态
     *
     * @return 发布任务当前状态
     */
    public int getStatus() {
        // An unset status reads as 0, while insert and duplicate store 1 as the initial status.
        return getPropertyAsInt("TASKSTATUS", 0);
    }

    /**
     * 判断任务当前是否已执行
     *
     * @return <strong>true</strong> 任务已执行完成
     */
    public boolean isExecuted() {
        // Which status codes count as executed is decided by PublishConstants, not here.
        return PublishConstants.isTaskExecuted(getStatus());
    }

    /**
     * 设置任务当前状态
     *
     * @param _nStatus 发布任务状态
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setStatus(int _nStatus) throws WCMException {
        return setProperty("TASKSTATUS", _nStatus);
    }

    /**
     * 获取栏目类型
     *
     * @return 栏目类型
     */
    public int getFolderType() {
        return this.getPropertyAsInt("FOLDERTYPE", 0);
    }

    /**
     * 获取栏目 ID
     *
     * @return 栏目ID
     */
    public int getFolderId() {
        return this.getPropertyAsInt("FOLDERID", 0);
    }

    /**
     * 获取栏目对象
     *
     * @return 对应的栏目如果存在，那么类型将是 IPublishFolder
     * @throws WCMException
     */
    public IPublishFolder getFolder() throws WCMException {
        // Resolves the stored type and id through PublishElementFactory and casts the result, so
        // the factory must return an IPublishFolder for this type.
        return (IPublishFolder) PublishElementFactory.lookupElement(getFolderType(), getFolderId());
    }

    /**
     * 设置单个栏目类型
     *
     * @param _nType 栏目类型
     * @param _nId   栏目Id
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setFolder(int _nType, int _nId) throws WCMException {
        // The && short-circuits: if storing FOLDERTYPE returns false, FOLDERID is not written and
        // the call reports false.
        return setProperty("FOLDERTYPE", _nType) && setProperty("FOLDERID", _nId);
    }

    /**
     * 设置栏目对象
     *
     * @param _folder 栏目对象
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setFolder(IPublishFolder _folder) throws WCMException {
        // A null folder raises error code 10 instead of returning false as the other setters do.
        if (_folder == null)
            throw new WCMException(10, "FolderTypeConfig required!");
        return setFolder(_folder.getType(), _folder.getId());
    }

    /**
     * 获取发布任务的单个内容对象类型
     *
     * @return 发布内容对应类型代码
     */
    public int getContentType() {
        return this.getPropertyAsInt("CONTENTTYPE", 0);
    }

    /**
     * 获取发布内容对象的 ID
     * <p>
     * 例：1,2,3 之间采用","分隔
     *
     * @return 若告知多个内容，则为逗号分隔的ID列表
     */
    public String getContentIds() {
        return getPropertyAsString("CONTENTIDS");
    }

    /**
     * 多个发布内容对象
     *
     * @return 发布内容对象列表；未设置内容 ID 时返回 null
     * @throws WCMException
     */
    public IPublishElements getContents() throws WCMException {
        String sContentIds = getContentIds();
        // Blank or whitespace-only id lists yield null instead of an empty element list, and the
        // trimmed string is what reaches the factory.
        if (sContentIds == null || (sContentIds = sContentIds.trim()).length() == 0)
            return null;
        return PublishElementFactory.lookupElements(getContentType(), sContentIds);
    }

    /**
     * 设置单个发布内容对象
     *
     * @param _nType   内容类型
     * @param _sIds 发布内容 ID
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setContent(int _nType, String _sIds) throws WCMException {
        // Same short-circuit as setFolder: CONTENTIDS is written only when CONTENTTYPE was stored.
        return setProperty("CONTENTTYPE", _nType) && setProperty("CONTENTIDS", _sIds);
    }

    /**
     * 设置单个发布内容对象
     *
     * @param _content 发布内容对象，为 null 时内容类型置为 0
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException if there is any exception.
     */
    public boolean setContent(IPublishContent _content) throws WCMException {
        // For null, only CONTENTTYPE is reset to 0 (stored as a long) so the task reads as a
        // folder task; any CONTENTIDS already present stay as they were.
        if (_content == null) {
            return setProperty("CONTENTTYPE", 0L);
        }
        // A single content id becomes a one-element id string, e.g. content id 42 is stored as
        // "42".
        return setContent(_content.getType(), String.valueOf(_content.getId()));
    }

    /**
     * 获取任务标题
     *
     * @return 任务标题
     */
    public String getTitle() {
        return getPropertyAsString("TASKTITLE");
    }

    /**
     * 设置任务标题
     *
     * @param _sTitle 任务标题
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setTitle(String _sTitle) throws WCMException {
        // A null title leaves the stored title unchanged and reports false.
        if (_sTitle == null)
            return false;
        // Example: a 450-character title becomes its first 397 characters plus "...", 400
        // characters in total.
        if (_sTitle.length() > TITLE_LENGTH_MAX)
            _sTitle = _sTitle.substring(0, TITLE_LENGTH_MAX - 3) + "...";
        return setProperty("TASKTITLE", _sTitle);
    }

    /**
     * 获取相应任务的发布相关地址
     *
     * @return 相应发布地址列表
     */
    public String[] getURLs() {
        String sTaskUrl = getPropertyAsString("TASKURL");
        // An unset TASKURL yields null rather than an empty array.
        if (sTaskUrl == null)
            return null;
        return CMyString.split(sTaskUrl, String.valueOf(URL_SEPERATOR));
    }

    /**
     * 设置相应任务的发布相关地址
     *
     * @param _sURL 发布地址列表
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setURL(String[] _sURL) throws WCMException {
        if (_sURL == null)
            return false;
        // Starts as null, so if the first URL alone reaches the budget nothing is appended and
        // null is stored.
        String sTaskURL = null;
        if (_sURL == null) {
            sTaskURL = "";
        } else {
            // Running total of URL lengths only. Example with lengths 200, 200 and 150: totals 200
            // and 400 pass, 550 reaches the limit, so the loop stops and only the first two URLs
            // are stored, joined by '~'.
            int nCurrentLen = 0;
            for (int i = 0; i < _sURL.length; i++) {
                nCurrentLen += _sURL[i].length();
                // Stops at the first URL that brings the total to 500 or more; every later URL is
                // dropped, even a shorter one that would still fit.
                if (nCurrentLen >= MAX_URL_LENGTH)
                    break;
                if (i == 0) {
                    sTaskURL = _sURL[i];
                } else {
                    sTaskURL += (URL_SEPERATOR + _sURL[i]);
                }
            }
        }
        return setProperty("TASKURL", sTaskURL);
    }

    /**
     * 获取任务发布的描述性字符串
     *
     * @return 任务描述
     */
    public String getDesc() {
        return getPropertyAsString("TASKDESC");
    }

    /**
     * 设置任务描述
     *
     * @param _sDesc 任务描述
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setDesc(String _sDesc) throws WCMException {
        // A null description leaves the stored value unchanged and reports false.
        if (_sDesc == null)
            return false;
        // Example: a 3100-character description is stored as 2997 characters plus "...".
        if (_sDesc.length() > DESC_LENGTH_MAX)
            _sDesc = _sDesc.substring(0, DESC_LENGTH_MAX - 3) + "...";
        return setProperty("TASKDESC", _sDesc);
    }

    /**
     * 获取本次任务的开始时间
     *
     * @return 任务开始时间
     */
    public CMyDateTime getStartTime() {
        // Returns the raw STARTTIME property cast to CMyDateTime.
        return (CMyDateTime) getProperty("STARTTIME");
    }

    /**
     * 设置本次任务的开始时间
     *
     * @param _startTime 任务的开始时间
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setStartTime(CMyDateTime _startTime) throws WCMException {
        return setProperty("STARTTIME", _startTime);
    }

    /**
     * 获取本次任务的结束时间
     *
     * @return 任务结束时间
     */
    public CMyDateTime getEndTime() {
        return (CMyDateTime) getProperty("ENDTIME");
    }

    /**
     * 设置本次任务的结束时间
     *
     * @param _endTime 任务的结束时间
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setEndTime(CMyDateTime _endTime) throws WCMException {
        return setProperty("ENDTIME", _endTime);
    }

    /**
     * 获取总共耗费的时间
     *
     * @return 任务耗费时间
     */
    public int getTimeUsed() {
        int nTimeUsed = getPropertyAsInt("TIMEUSED", 0);
        // A stored positive value, or an end time that is set and non-null, means the figure is
        // final and is returned as stored, even when that stored value is 0.
        if (nTimeUsed > 0 || (getEndTime() != null && !getEndTime().isNull()))
            return nTimeUsed;
        // Otherwise the task is treated as still running, and the elapsed time since its start is
        // computed live.
        CMyDateTime startTime = getStartTime();
        if (startTime == null)
            return 0;
        long ltStartTime = startTime.getTimeInMillis();
        // A start time at or before the epoch is treated as unset and gives 0.
        if (ltStartTime <= 0)
            return 0;
        // Elapsed milliseconds, e.g. a task started 4000 ms ago with TIMEUSED 0 and no end time
        // gives 4000.
        return (int) (System.currentTimeMillis() - ltStartTime);
    }

    /**
     * 设置总共耗费的时间
     *
     * @param _nTimeUsed 任务总共耗费的时间
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setTimeUsed(int _nTimeUsed) throws WCMException {
        return setProperty("TIMEUSED", _nTimeUsed);
    }

    /**
     * 获取任务发布完成后是否有日志报出
     *
     * @return <strong>true</strong> 任务发布完成后日志有错误或警告<br><strong>false</strong> 当前无错误或警告日志
     */
    public boolean isHasWarnings() {
        // Unset reads as false.
        return getPropertyAsBoolean("HASWARNINGS", false);
    }

    /**
     * 设置任务发布完成后是否有日志报出
     *
     * @param _bHasWarnings <strong>true</strong> 任务发布完成后日志有错误或警告<br><strong>false</strong> 当前无错误或警告日志
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setHasWarnings(boolean _bHasWarnings) throws WCMException {
        return setProperty("HASWARNINGS", _bHasWarnings);
    }

    /**
     * 获取需要发布的页面数量
     *
     * @return 任务所要发布的页面总数
     */
    public int getPageTaskCount() {
        return getPropertyAsInt("PAGETASKCOUNT", 0);
    }

    /**
     * 设置需要发布的页面数量
     *
     * @param _nCount 总共要发布的页面数量
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setPageTaskCount(int _nCount) throws WCMException {
        return setProperty("PAGETASKCOUNT", _nCount);
    }

    /**
     * 获取发布分析错误字符串
     *
     * @return 发布任务分析错误信息字符串
     */
    public String getAnalyzeError() {
        return getPropertyAsString("ANALYZEERROR");
    }

    /**
     * 设置发布分析错误字符串
     *
     * @param _sAnalyzeError 发布任务错误信息
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setAnalyzeError(String _sAnalyzeError) throws WCMException {
        // Cut hard at 1000 characters with no ellipsis, unlike title and description; null passes
        // through and is stored as null.
        if (_sAnalyzeError != null && _sAnalyzeError.length() > 1000)
            _sAnalyzeError = _sAnalyzeError.substring(0, 1000);
        return setProperty("ANALYZEERROR", _sAnalyzeError);
    }

    /**
     * 获取详细页数
     *
     * @return 详细页页面总数
     */
    public int getDetailPageCount() {
        return getPropertyAsInt("DETAILPAGES", 0);
    }

    /**
     * 设置详细页数
     *
     * @param _nCount 详细页页面总数
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setDetailPageCount(int _nCount) throws WCMException {
        return setProperty("DETAILPAGES", _nCount);
    }

    /**
     * 获取索引页数
     *
     * @return 索引页页面总数
     */
    public int getOutlinePageCount() {
        return getPropertyAsInt("OUTLINEPAGES", 0);
    }

    /**
     * 设置索引页数
     *
     * @param _nCount 索引页页面总数
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setOutlinePageCount(int _nCount) throws WCMException {
        return setProperty("OUTLINEPAGES", _nCount);
    }

    @Override
    public boolean isValid() throws WCMException {
        // In add mode the required properties are checked in a fixed order, and the first missing
        // one raises code 1106, so FOLDERTYPE is reported first when several are absent.
        if (isAddMode()) {
            // Checks whether the key is present in the property table, so a stored 0 still counts
            // as set.
            if (getAllProperty().get("FOLDERTYPE") == null) {
                throw new WCMException(1106, "Property of FolerType required!");
            } else if (getAllProperty().get("FOLDERID") == null) {
                throw new WCMException(1106, "Property of FolderId required!");
            } else if (getAllProperty().get("PUBLISHTYPE") == null) {
                throw new WCMException(1106, "Property of PublishType required!");
            } else if (getAllProperty().get("TASKSTATUS") == null) {
                throw new WCMException(1106, "Property of Status required!");
            } else if (getAllProperty().get("TASKTITLE") == null) {
                throw new WCMException(1106, "Property of Title required!");
            }
        } else {
            // An existing record with no changed properties is rejected with code 1107 and a
            // localized message.
            if (!isModified())
                throw new WCMException(1107, I18NMessage.get(PublishTask.class,
                        "PublishTask.label1", "对象属性没有更改"));
        }
        return true;
    }

    /**
     * Second logger for the same class, used only by insert's debug trace.
     */
    private static Logger logger = Logger.getLogger(PublishTask.class);

    @Override
    public void insert(User _currUser) throws WCMException {
        // With debug logging on, a call made as the system user logs a stack trace built from a
        // throwaway Exception, which shows who made the call.
        if (logger.isDebugEnabled() && _currUser.isSystem()) {
            logger.debug("who call me?", new Exception());
        }
        // Outside add mode, or without a property table, the method returns without calling
        // super.insert, so nothing is written.
        if (isAddMode() && getAllProperty() != null) {
            Hashtable properties = getAllProperty();
            // Each default is applied only when its key is absent, so values the caller set before
            // insert are kept.
            if (properties.get("TASKSTATUS") == null)
                setStatus(1);
            if (properties.get("CONTENTTYPE") == null)
                setContent(null);
            if (properties.get("HASWARNINGS") == null)
                setHasWarnings(false);
            if (properties.get("TIMEUSED") == null)
                setTimeUsed(0);
            if (properties.get("PAGETASKCOUNT") == null)
                setPageTaskCount(0);
            if (properties.get("CRUSER") == null)
                setCrUser(_currUser);
            if (properties.get("CRTIME") == null)
                setCrTime();
            // Defaults are filled in before delegating, so the base insert sees them in the
            // property table.
            super.insert(_currUser);
        }
    }

    /**
     * 根据发布号取得任务
     *
     * @param _nId 发布任务ID
     * @return 发布任务对象
     * @throws WCMException
     */
    public final static PublishTask findById(int _nId) throws WCMException {
        // Ids of 0 or below return null without any lookup.
        if (_nId <= 0)
            return null;
        return (PublishTask) BaseObj.findById(PublishTask.class, _nId);
    }

    /**
     * 通过此方法支持接口级方法调用
     *
     * @return 创建新实例
     * @throws WCMException
     */
    public final static PublishTask createNewInstance() throws WCMException {
        // Delegates to the inherited generic factory and casts its result to this class.
        return (PublishTask) createNewInstance(PublishTask.class);
    }

    /**
     * 获取指定的 key 对应的 PublishTask
     *
     * @param _oKey 带查找的 key
     * @return 获取指定的 key 对应的 PublishTask
     * @throws WCMException
     */
    public final static PublishTask findByKey(Object _oKey) throws WCMException {
        return (PublishTask) findByKey(PublishTask.class, _oKey);
    }

    /**
     * 判断是否为发布内容的任务, 通过 getContentType() != 0
     *
     * @return <strong>true</strong> 发布内容<br><strong>false</strong> 非发布内容
     */
    public boolean isPublishContent() {
        // Complement of isPublishFolder; both read only CONTENTTYPE, so exactly one of the two is
        // true for any task.
        return getContentType() != 0;
    }

    /**
     * 判断是否为发布栏目的任务, 通过 getContentType() == 0
     *
     * @return <strong>true</strong> 发布栏目<br><strong>false</strong> 非发布栏目
     */
    public boolean isPublishFolder() {
        return getContentType() == 0;
    }

    /**
     * 发布错误日志， 返回 PublishErrorLogs
     *
     * @param _currUser 当前发布任务所属用户
     * @param _filter   数据库访问过滤器,可为null
     * @return 历史发布信息集合
     * @throws WCMException
     */
    public PublishErrorLogs getErrorLogs(User _currUser, WCMFilter _filter) throws WCMException {
        try {
            String sWhere = "PUBLISHTASKID=?";
            // Restricts rows to those whose PUBLISHTASKID equals this task's id; a caller's filter
            // is merged on top of that condition.
            WCMFilter filter = new WCMFilter("", sWhere, "");
            filter.addSearchValues(getId());
            if (_filter != null) {
                filter.mergeWith(_filter);
            }
            PublishErrorLogs logs = new PublishErrorLogs(_currUser);
            logs.open(filter);
            // Setting the page size to the number of opened records makes a single page hold every
            // loaded log.
            logs.setPageSize(logs.size());
            return logs;
        } catch (Exception ex) {
            // Any failure, including one raised by the merged caller filter, is wrapped with code
            // 1100.
            throw new WCMException(1100, "Failed to fetch the task error logs!", ex);
        }
    }

    /**
     * 为当前发布任务添加错误日志记录
     *
     * @param _currUser       当前发布任务所属用户
     * @param _publishElement 发布的栏目或内容对象
     * @param _sDesc          WCM Publish Log Description.
     * @param _nResult        发布错误结果
     * @param _sErrorDetail   附加错误描述
     * @return 发布错误日志对象
     * @throws WCMException
     */
    public PublishErrorLog addErrorLog(User _currUser, IPublishElement _publishElement, String _sDesc, int _nResult,
                                       String _sErrorDetail) throws WCMException {
        try {
            PublishErrorLog log = PublishErrorLog.createNewInstance();
            // With a null element the log carries only the task reference and the text and result
            // fields.
            if (_publishElement != null) {
                if (_publishElement instanceof IPublishFolder) {
                    log.setFolder((IPublishFolder) _publishElement);
                } else {
                    // Any element that is not a folder is cast to IPublishContent, and its folder
                    // is recorded as well; a non-content element makes the cast fail, and the
                    // catch wraps that in code 1100.
                    log.setContent((IPublishContent) _publishElement);
                    log.setFolder(((IPublishContent) _publishElement).getFolder());
                }
            }
            log.setPublishTask(this);
            log.setDesc(_sDesc);
            log.setResult(_nResult);
            log.setErrorDetail(_sErrorDetail);
            log.setCrUser(_currUser);
            // The log is inserted right away, so the caller receives an already persisted object.
            log.insert(_currUser);
            return log;
        } catch (Exception ex) {
            throw new WCMException(1100, "Failed to add error log for publish task!", ex);
        }
    }

    /**
     * 创建并保存当前对象副本
     *
     * @param _currUser   当前用户帐号
     * @param _bInsert2DB 是否插入到数据库
     * @return 设置的副本
     * @throws WCMException
     */
    public PublishTask duplicate(User _currUser, boolean _bInsert2DB) throws WCMException {
        try {
            // Only publish type, folder, content and priority are copied; title, description,
            // URLs, timings, page counts, FOLDERIDS and the schedule flag are not.
            PublishTask copy = createNewInstance();
            copy.setPublishType(this.getPublishType());
            copy.setFolder(this.getFolderType(), this.getFolderId());
            copy.setContent(this.getContentType(), this.getContentIds());
            copy.setPriority(this.getPriority());
            // Status is reset to 1, the same initial value insert assigns.
            copy.setStatus(1);
            copy.setCrUser(_currUser);
            // Without the flag the copy exists only in memory and is returned unsaved.
            if (_bInsert2DB)
                copy.insert(_currUser);
            return copy;
        } catch (Exception ex) {
            throw new WCMException(1100, "Failed to duplicate the publish task!", ex);
        }
    }

    /**
     * 获取相应任务的发布相关 FolderIds
     *
     * @return 要发布的栏目Id列表： ","分隔
     */
    public String getFolderIds() {
        return getPropertyAsString("FOLDERIDS");
    }

    /**
     * 多个发布栏目对象
     *
     * @return 发布栏目对象列表；未设置栏目 ID 时返回 null
     * @throws WCMException
     */
    public IPublishElements getFolders() throws WCMException {
        String sFolderIds = getFolderIds();
        if (sFolderIds == null || (sFolderIds = sFolderIds.trim()).length() == 0)
            return null;
        // Uses the same FOLDERTYPE as the single-folder fields, so every id in the list is looked
        // up as that one type.
        return PublishElementFactory.lookupElements(getFolderType(), sFolderIds);
    }

    public boolean setFolders(IPublishElements folders) throws WCMException {
        // An empty collection stores nothing and returns false.
        if (folders.size() > 0) {
            IPublishElement obj = folders.get(0);
            // Only the first element's class is checked, and its type becomes FOLDERTYPE for the
            // whole list.
            if (obj instanceof IPublishFolder) {
                int iType = obj.getType();
                StringBuffer sb = new StringBuffer();
                sb.append(obj.getId());

                int size = folders.size();
                for (int i = 1; i < size; i++) {
                    sb.append(',');
                    // Later ids come from each element's getSubstance(), while the first uses the
                    // element's own id; for example, folders 3, 7 and 9 give "3,7,9".
                    sb.append(folders.get(i).getSubstance().getId());
                }

                // FOLDERIDS is written only if storing FOLDERTYPE succeeded, through the string
                // overload, which trims the list.
                return setProperty("FOLDERTYPE", iType) && setFolders(sb.toString());
            } else {
                // A non-folder first element leads to a warning that names its class; nothing is
                // stored and the method returns false.
                StringBuffer sb = new StringBuffer(256);
                sb.append('[').append(obj.getInfo()).append("] 's class is [");
                sb.append(obj.getClass().getName());
                sb.append("], not IPublishFolder");
                s_logger.warn(sb.toString());
            }
        }
        return false;
    }

    public boolean setFolders(String sFolders) throws WCMException {
        // Null or blank input returns false and leaves FOLDERIDS unchanged; otherwise the trimmed
        // string is stored.
        if (sFolders == null || (sFolders = sFolders.trim()).length() <= 0)
            return false;
        return setProperty("FOLDERIDS", sFolders);
    }

    /**
     * 是否为计划发布任务
     *
     * @return <strong>true</strong> 计划发布任务<br><strong>false</strong> 非计划发布任务
     */
    public boolean isSchedulePublishTask() {
        // Unset reads as false.
        return getPropertyAsBoolean("ISSCHEDULEDTASK", false);
    }

    /**
     * 将发布任务设置为计划发布任务
     *
     * @param _bSchedulePublishTask <strong>true</strong> 设置为计划发布任务<br><strong>false</strong> 非计划发布任务
     * @return <strong>true</strong> 设置成功<br><strong>false</strong> 设置失败
     * @throws WCMException
     */
    public boolean setSchedulePublishTask(boolean _bSchedulePublishTask) throws WCMException {
        return setProperty("ISSCHEDULEDTASK", _bSchedulePublishTask);
    }
}
