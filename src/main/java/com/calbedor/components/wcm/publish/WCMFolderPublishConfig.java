/*
 * Holds one folder's publishing settings as a persisted object whose id equals the folder id, and
 * merges them with separate linked records: a folder publish config for file rules, a schedule for
 * planned publishing, a status config, and template assignments kept by the template manager. Each
 * getter that checks m_bSaveing reads the raw properties set by the caller while save runs.
 * Otherwise it reads the linked records, which are looked up lazily once and cached in fields.
 * save checks the lock and validates. It then writes templates, file rules and status config,
 * unless isValid turned that branch off, and finally the schedule, creating, updating or deleting
 * each linked record to match the DEFINE* flags.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

import org.apache.log4j.Logger;

/**
 * WCMFolderPublishConfig类是用于配置文件夹的发布配置信息的类。
 */
public class WCMFolderPublishConfig extends CMSObj{
	
	private static Logger logger = Logger
	.getLogger(WCMFolderPublishConfig.class);
	
	protected boolean m_bCheckPropertyValid = false;
	/**
	 * While true, every getter that checks it reads this object's own properties instead of the
	 * linked records; save sets it around its write steps so the values the caller just supplied
	 * are the ones copied out.
	 */
	private boolean m_bSaveing = false;
	/**
	 * Lazily filled caches of the linked records; null can mean either not loaded yet or not
	 * found, which is why the init flags further down exist.
	 */
	private Schedule m_oSchedule = null;
	private FolderPublishConfig m_oFolderPublishConfig = null;
	private BaseChannel m_oChannel = null;
	private WCMPubStatusConfig  m_oStatusConfig = null;
	private IPublishFolder m_oFolder = null;

	/**
	 * getWCMType adds the folder type to this base value, so each folder type yields its own type
	 * number.
	 */
	public static final int OBJ_TYPE = 1326635776;
	public static final String DB_TABLE_NAME = "WCMFOLDERPUBLISHINFO";
	public static final String DB_ID_NAME = "FOLDERPUBLISHCONFIGID";

	/**
	 * WCMFolderPublishConfig构造函数
	 */
	public WCMFolderPublishConfig() {
		super();
	}
	
	/**
	 * Binds the config to an existing folder: type and id become properties, the folder's
	 * substance is cast to a channel and cached, and id is taken from the folder so lock checks
	 * use the folder id. A failure while setting the properties is only printed, so construction
	 * still completes.
	 */
	public WCMFolderPublishConfig(IPublishFolder _folder){
		super();
		m_bSaveing = false;
		try {
			setFolderType(_folder.getType(), _folder.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_oChannel = (BaseChannel) _folder.getSubstance();
		this.id = _folder.getId();
		m_oFolder = _folder;
	}

	public String getDbTableName() {
		return WCMFolderPublishConfig.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return WCMFolderPublishConfig.DB_ID_NAME;
	}

	public int getWCMType() {
		// For example, folder type 101 gives OBJ_TYPE + 101; with no FOLDERTYPE property the
		// default 0 yields OBJ_TYPE itself.
		return WCMFolderPublishConfig.OBJ_TYPE + getFolderType();
	}

	/**
	 * 获得文件夹类型
	 * 
	 * @return int
	 */
	public int getFolderType() {
		return getPropertyAsInt("FOLDERTYPE", 0);
	}

	/**
	 * 设置文件夹类型和文件夹编号
	 * 
	 * @param _nFolderType
	 *            int
	 * @param _nFolderId
	 *            int
	 * @return boolean
	 */
	public boolean setFolderType(int _nFolderType, int _nFolderId)
			throws WCMException {
		// && short-circuits, so FOLDERID is set only if setting FOLDERTYPE returned true, and the
		// result is true only when both setters return true.
		return setProperty("FOLDERTYPE", _nFolderType)
				&& setProperty("FOLDERID", _nFolderId);
	}

	/**
	 * 获得文件夹编号
	 * 
	 * @return int
	 */
	public int getFolderId() {
		return getPropertyAsInt("FOLDERID", 0);
	}

	/**
	 * 获得大纲文件名 :定义了文件规则时取发布配置中的设置；否则取自身属性。
	 * 
	 * @return String
	 */
	public String getOutlineFileName() throws WCMException {
		// When a file rule record exists, its value wins over this object's property even if the
		// property was set; the data path, detail extension, root domain, site language and page
		// encoding getters follow the same pattern.
		if (m_bSaveing || !isDefineFileRule())
			return getPropertyAsString("OUTLINEFILENAME");
		return getFolderPublishConfig().getOutlineFileName();
	}

	/**
	 * 设置大纲文件名
	 * 
	 * @param _sOutlineFileName
	 *            String
	 * @return boolean
	 */
	public boolean setOutlineFileName(String _sOutlineFileName)
			throws WCMException {
		return setProperty("OUTLINEFILENAME", _sOutlineFileName);
	}

	/**
	 * 获得细览文件扩展名 :定义了文件规则时取发布配置中的设置；否则取自身属性。
	 * 
	 * @return String
	 */
	public String getDetailFileExt() throws WCMException {
		if (m_bSaveing || !isDefineFileRule())
			return getPropertyAsString("DETAILFILEEXT");
		return getFolderPublishConfig().getDetailFileExt();
	}

	/**
	 * 设置细览文件扩展名
	 * 
	 * @param _sDetailFileExt
	 *            String
	 * @return boolean
	 */
	public boolean setDetailFileExt(String _sDetailFileExt) throws WCMException {
		return setProperty("DETAILFILEEXT", _sDetailFileExt);
	}

	/**
	 * 获得文件夹下数据文件夹名称 :定义了文件规则时取发布配置中的设置；否则取自身属性。
	 * 
	 * @return String
	 */
	public String getDataPath() throws WCMException {
		if (m_bSaveing || !isDefineFileRule())
			return getPropertyAsString("DATAPATH");
		return getFolderPublishConfig().getDataPath();
	}

	/**
	 * 设置文件夹下数据文件夹名称
	 * 
	 * @param _sDataPath
	 *            String
	 * @return boolean
	 */
	public boolean setDataPath(String _sDataPath) throws WCMException {
		return setProperty("DATAPATH", _sDataPath);
	}

	/**
	 * 获得根路径 :定义了文件规则时取发布配置中的设置；否则取自身属性。
	 * 
	 * @return String
	 */
	public String getRootDomain() throws WCMException {
		if (m_bSaveing || !isDefineFileRule())
			return getPropertyAsString("ROOTDOMAIN");
		return getFolderPublishConfig().getRootDomain();
	}

	/**
	 * 设置根路径
	 * 
	 * @param _sRootDomain
	 *            String
	 * @return boolean
	 */
	public boolean setRootDomain(String _sRootDomain) throws WCMException {
		return setProperty("ROOTDOMAIN", _sRootDomain);
	}

	
	/**
	 * Cache shared by getOutlineTemplates and getOutlineTemplateIds; once filled it is not
	 * refreshed for the life of this object.
	 */
	private Templates m_oOutlineTemplates = null;
	/**
	 * 获得大纲模板 ：不进行模板的继承查询
	 * 
	 * @return Templates
	 */
	public Templates getOutlineTemplates() throws WCMException {
		// During save the ids stored on this object are resolved directly, so the template manager
		// is not consulted.
		if (m_bSaveing) {
			return Templates.findByIds(null, getPropertyAsString("OUTLINETEMPLATEID"));
		}
		if(m_oOutlineTemplates == null){
			m_oOutlineTemplates = getTemplateEmployMgr().getOutlineTemplates(getFolder());
		}
		return m_oOutlineTemplates;
	}

	/**
	 * Returns the outline template ids as one string, taken from the property during save and from
	 * the template manager's outline templates otherwise.
	 */
	public String getOutlineTemplateIds() throws WCMException {
		String templateIds = null;
		if (m_bSaveing) {
			templateIds = getPropertyAsString("OUTLINETEMPLATEID");
			logger.debug("========getOutlineTemplateIds : from DB : " + templateIds);	
		}else{
			if(m_oOutlineTemplates == null){
				m_oOutlineTemplates = getTemplateEmployMgr().getOutlineTemplates(getFolder());
			}
			templateIds = m_oOutlineTemplates.getIdListAsString();
			logger.debug("========getOutlineTemplateIds : from outlineTemplates cache : " + templateIds);	
		}
		// 字符串"null"视为未设置
		if("null".equalsIgnoreCase(String.valueOf(templateIds)))templateIds = null;
		return templateIds;
	}
	
	/**
	 * 查询默认的大纲模板
	 * 
	 * @return int
	 */
	public int getDefaultOutlineTemplateId() throws WCMException {
		// Returns 0 when the manager finds no default template, so callers get a number rather
		// than null.
		Template template = getTemplateEmployMgr().getDefaultOutlineTemplate(getFolder());
		if(template == null)
			return 0;
		return template.getId();
	}
	
	/**
	 * 查询其他可用的大纲模板
	 * 
	 * @return String
	 */
	public String getOtherOutlineTemplateIds() throws WCMException {
		Templates templats = getTemplateEmployMgr().getOtherOutlineTemplates(getFolder());
		return templats.getIdListAsString();
	}

	/**
	 * 设置大纲模板
	 * 
	 * @param _sOutlineTemplateId
	 *            String
	 * @return boolean
	 */
	public boolean setOutlineTemplateId(String _sOutlineTemplateId) throws WCMException {
		return setProperty("OUTLINETEMPLATEID", _sOutlineTemplateId , false);
	}
	/**
	 * 设置频道发布时选择的大纲模板。
	 */
	public boolean setChnlOutLineTempId(int _sChnlOutLineTempId) throws WCMException{
		return setProperty("CHNLOUTLINETEMPID", _sChnlOutLineTempId , false);
	}
	private Template m_oDetailTemplate = null;
	
	/**
	 * 获得内容模板
	 * 
	 * @return Template
	 */
	public Template getDetailTemplate() throws WCMException {
		if (m_bSaveing)
			return Template.findById(getPropertyAsInt("DETAILTEMPLATEID", 0));
		if(m_oDetailTemplate == null){
			m_oDetailTemplate = getTemplateEmployMgr().getDetailTemplate(getFolder());
		}
		return m_oDetailTemplate;
	}
	
	/**
	 * Unlike getDetailTemplate this yields 0 instead of null when no detail template is assigned;
	 * during save it returns the caller's DETAILTEMPLATEID, which saveTemplateEmploys passes on.
	 */
	public int getDetailTemplateId() throws WCMException{
		if (m_bSaveing){
			return getPropertyAsInt("DETAILTEMPLATEID", 0);
		}
		if(m_oDetailTemplate == null){
			m_oDetailTemplate = getTemplateEmployMgr().getDetailTemplate(getFolder());
		}
		return m_oDetailTemplate == null ? 0 : m_oDetailTemplate.getId();
	}

	/**
	 * 设置内容模板
	 * 
	 * @param _nDetailTemplateId
	 *            int
	 * @return boolean
	 */
	public boolean setDetailTemplateId(int _nDetailTemplateId)
			throws WCMException {
		return setProperty("DETAILTEMPLATEID", _nDetailTemplateId);
	}

	/**
	 * 设置文章打印页模板
	 * 
	 * @param _nInfoviewPrintTemplateId
	 *            int
	 * @return boolean
	 */
	public boolean setInfoviewPrintTemplateId(int _nInfoviewPrintTemplateId)
			throws WCMException {
		return setProperty("INFOVIEWPRINTTEMPLATEID", _nInfoviewPrintTemplateId);
	}
	
	/**
	 * 获取文章打印页模板
	 * 
	 * @return int
	 */
	public int getInfoviewPrintTemplateId() throws WCMException {
		if (m_bSaveing)
			return getPropertyAsInt("InfoviewPrintTemplateId", 0);
		// Outside save the print template is fetched as a detail template of kind 3, the same kind
		// saveTemplateEmploys passes when storing it.
		Template aTemplate = getTemplateEmployMgr().getDetailTemplate(getFolder(),3);
		return aTemplate == null ? 0 : aTemplate.getId();
	}

	/**
	 * 获得可以发布的状态列表
	 * 
	 * @return String
	 */
	public String getStatusesCanDoPub() throws WCMException {
		if (m_bSaveing)
			return getPropertyAsString("STATUSESCANDOPUB");
			
		// Without a status config record an empty list is returned rather than null.
		if (getStatusConfig() == null) return "";
		
		return getStatusConfig().getStatusesCanDoPub();
	}

	/**
	 * 设置可以发布的状态列表
	 * 
	 * @param _sStatusesCanDoPub
	 *            String
	 * @return boolean
	 */
	public boolean setStatusesCanDoPub(String _sStatusesCanDoPub) throws WCMException {
		return setProperty("STATUSESCANDOPUB", _sStatusesCanDoPub);
	}

	/**
	 * 获得编辑后的状态编号
	 * 
	 * @return int
	 */
	public int getStatusIdAfterModify() throws WCMException {
		if (m_bSaveing)
			return getPropertyAsInt("STATUSIDAFTERMODIFY", 0);
		
		// 0 is returned when no status config record exists.
		if (getStatusConfig() == null) return 0;
		
		return getStatusConfig().getStatusIdAfterModify();
	}

	/**
	 * 设置编辑后的状态编号
	 * 
	 * @param _nStatusIdAfterModify
	 *            int
	 * @return boolean
	 */
	public boolean setStatusIdAfterModify(int _nStatusIdAfterModify)
			throws WCMException {
		return setProperty("STATUSIDAFTERMODIFY", _nStatusIdAfterModify);
	}

	/**
	 * 获得发布调度模式 :0 非计划发布 1 日计划发布 2 持续性计划发布 3 月计划发布
	 * 
	 * @return int
	 */
	public int getScheduleMode() throws WCMException {
		// Outside save, an existing schedule's own mode is reported; without one the property is
		// used, defaulting to 0.
		if (m_bSaveing || !isDefineSchedule())
			return getPropertyAsInt("SCHEDULEMODE", 0);
		return getSchedule().getMode();
	}

	/**
	 * 获得发布调度编号
	 * 
	 * @return int
	 */
	public int getScheduleId() throws WCMException {
		// Does not check m_bSaveing: it always looks at the linked schedule and returns 0 when
		// there is none.
		Schedule oSchedule = getSchedule();
		return oSchedule==null?0:oSchedule.getId();
	}

	/**
	 * 设置发布调度模式
	 * 
	 * @param _nScheduleMode
	 *            int
	 * @return boolean
	 */
	public boolean setScheduleMode(int _nScheduleMode) throws WCMException {
		return setProperty("SCHEDULEMODE", _nScheduleMode);
	}

	/**
	 * 获得开始执行时间
	 * 
	 * @return String
	 */
	public String getStartTime() throws WCMException {
		if (m_bSaveing || !isDefineSchedule())
			return getPropertyAsString("STARTTIME");
		// Times are rendered as HH:mm, the shape saveScheduleInfo takes back, where it appends
		// ":00" for mode 2 before parsing.
		return getSchedule().getStartTime().toString("HH:mm");
	}

	/**
	 * 设置开始执行时间
	 * 
	 * @param _sStartTime
	 *            String
	 * @return boolean
	 */
	public boolean setStartTime(String _sStartTime) throws WCMException {
		return setProperty("STARTTIME", _sStartTime);
	}

	/**
	 * 获得结束执行时间
	 * 
	 * @return String
	 */
	public String getEndTime() throws WCMException {
		if (m_bSaveing || !isDefineSchedule())
			return getPropertyAsString("ENDTIME");
		return getSchedule().getEndTime().toString("HH:mm");
	}

	/**
	 * 设置结束执行时间
	 * 
	 * @param _sEndTime
	 *            String
	 * @return boolean
	 */
	public boolean setEndTime(String _sEndTime) throws WCMException {
		return setProperty("ENDTIME", _sEndTime);
	}

	/**
	 * 获得执行间隔时间
	 * 
	 * @return int
	 */
	public int getInterval() throws WCMException {
		if (m_bSaveing || !isDefineSchedule())
			return getPropertyAsInt("INTERVAL", 0);
		return getSchedule().getParam();
	}

	/**
	 * 设置执行间隔时间
	 * 
	 * @param _nInterval
	 *            int
	 * @return boolean
	 */
	public boolean setInterval(int _nInterval) throws WCMException {
		return setProperty("INTERVAL", _nInterval);
	}

	/**
	 * 获得执行时间
	 * 
	 * @return String
	 */
	public String getExecTime() throws WCMException {
		if (m_bSaveing || !isDefineSchedule())
			return getPropertyAsString("EXECTIME");
		return getSchedule().getExeTime().toString("HH:mm");
	}

	/**
	 * 设置执行时间
	 * 
	 * @param _sExecTime
	 *            String
	 * @return boolean
	 */
	public boolean setExecTime(String _sExecTime) throws WCMException {
		return setProperty("EXECTIME", _sExecTime);
	}
	
	/**
	 * 是否定义了文件规则
	 * @return
	 * @throws WCMException
	 */
	public boolean isDefineFileRule() throws WCMException {
		if (m_bSaveing)
			return getPropertyAsBoolean("DEFINEFILERULE", false);
		// Outside save this reports whether a file rule record exists for the folder, regardless
		// of the DEFINEFILERULE property; during save it reads the caller's flag instead.
		return getFolderPublishConfig()!=null;
	}

	public boolean setDefineFileRule(boolean _bDefineFileRule)
			throws WCMException {
		return setProperty("DEFINEFILERULE", _bDefineFileRule);
	}

	/**
	 * 是否本部门配置发布计划
	 * @return
	 * @throws WCMException
	 */
	public boolean isDefineSchedule() throws WCMException {
		if (m_bSaveing)
			return getPropertyAsBoolean("DEFINESCHEDULE", false);
		return getSchedule() != null;
	}

	/**
	 * 设置本部门配置是否配置设置
	 * 
	 * @param _bDefineSchedule
	 *            boolean
	 * @return boolean
	 */
	public boolean setDefineSchedule(boolean _bDefineSchedule)
			throws WCMException {
		return setProperty("DEFINESCHEDULE", _bDefineSchedule);
	}

	/**
	 * 本部门配置是否配置状态
	 * 
	 * @return boolean
	 */
	public boolean isDefineStatus() throws WCMException {
		if (m_bSaveing)
			return getPropertyAsBoolean("DEFINESTATUS", false);
		
		return getStatusConfig() != null;
	}

	/**
	 * 设置本部门配置是否配置状态
	 * 
	 * @param _bDefineStatus
	 *            boolean
	 * @return boolean
	 */
	public boolean setDefineStatus(boolean _bDefineStatus) throws WCMException {
		return setProperty("DEFINESTATUS", _bDefineStatus);
	}
	
	/**
	 * Read from the property in both modes; saveTemplateEmploys passes it as the last flag of each
	 * template manager call.
	 */
	public boolean isResetChildrenTemplates(){
		return getPropertyAsBoolean("ISRESETCHILDRENTEMPLATES", false);
	}

	public boolean setIsResetChildrenTemplates(boolean _bReset) throws WCMException {
		return setProperty("ISRESETCHILDRENTEMPLATES", _bReset);
	}

	public int getSiteLanguage() throws WCMException{
		if (m_bSaveing || !isDefineFileRule())
			return getPropertyAsInt("SITELANGUAGE", 0);

		return getFolderPublishConfig().getSiteLanguage();
	}
	public boolean setSiteLanguage(int _nSiteLanguage) throws WCMException{
		return setProperty("SITELANGUAGE", _nSiteLanguage);
	}
	
	public String getPageEncoding() throws WCMException{
		if (m_bSaveing || !isDefineFileRule())
			return getPropertyAsString("PAGEENCODING");

		return getFolderPublishConfig().getPageEncoding();
	}
	public boolean setPageEncoding(String _sPageEncoding) throws WCMException{
		return setProperty("PAGEENCODING", _sPageEncoding);
	}
	
	/**
	 * 判断当前对象的数据是否合法？
	 * 
	 * @return boolean
	 */
	public boolean isValid() throws WCMException {
		// An explicit false DEFINEFILERULE turns off the whole publish config branch of save
		// (templates, file rules and status config), while an absent property leaves it on.
		if(getProperty("DEFINEFILERULE")!=null && !getPropertyAsBoolean("DEFINEFILERULE", false)){
			setSavePublishConfig(false);
		}
		if (getProperty("FOLDERTYPE") == null) {
			throw new WCMException(1106,
					I18NMessage.get(WCMFolderPublishConfig.class, "WCMFolderPublishConfig.label1", "属性FolderType没有设置(WCMFolderPublishConfig.isValid)"));
		}
		if (getProperty("FOLDERID") == null) {
			throw new WCMException(1106,
					I18NMessage.get(WCMFolderPublishConfig.class, "WCMFolderPublishConfig.label2", "属性FolderId没有设置(WCMFolderPublishConfig.isValid)"));
		}
		// The pattern matches any value containing a dot, backslash or slash, so the data path
		// must be a single name: "data" passes while "a/b" or "x.y" throws.
		String sDataPath = getFinalPropertyAsString("DATAPATH", "");
		if (sDataPath.matches("^.*[\\.\\\\//].*$")) {
			throw new WCMException(
					"The datapath contains invalid chars [.\\/].");
		}
		return true;
	}

	/**
	 * 插入数据库
	 * 
	 * @param _currUser
	 *            User
	 * @throws WCMException
	 */
	public void insert(User _currUser) throws WCMException {
		// Plain insert is refused; writes go through save(User), which also maintains the linked
		// records.
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label3","禁止的操作！"));
	}

	/**
	 * 更新/插入数据库
	 * 
	 * @param _currUser
	 *            User
	 * @throws WCMException
	 */
	public void save(User _currUser) throws WCMException {
		
		// A config built without an id takes the folder id, so the lock checked next is keyed by
		// the folder id.
		if (id <= 0)this.id = getFolderId();
		
		if (!canEdit(_currUser)) {
			throw new WCMException(1012,
					I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label4","对象没有锁定或其他用户正在修改!当前操作的用户:[")
							+ _currUser
							+ I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label5","] 锁定的用户:[")
							+ getLockerUser() + "]");
		}
		// Order matters: m_bSaveing must be true before isValid and the save steps so every getter
		// they call returns the caller's values, not the linked records.
		try {
			m_bSaveing = true;
			isValid();
			if(isSavePublishConfig()){
				saveTemplateEmploys();
				saveFolderPublishConfig(_currUser);
				saveWCMPubStatusConfig(_currUser);
			}
			// The schedule is saved even when isValid switched off the publish config branch.
			saveScheduleInfo(_currUser);
			m_bSaveing = false;
		} finally {
			// Runs on success and failure alike: the object leaves add mode and a lock held by
			// this user is released.
			bAddMode = false;
			if (isLocked() && getLocker(false).lockUserIs(_currUser))
				unlock();
		}
	}
	
	/**
	 * 保存发布状态配置
	 * 
	 * @param _currUser
	 * @throws WCMException
	 */
	private void saveWCMPubStatusConfig(User _currUser) throws WCMException {
		// Without a DEFINESTATUS property the status record is left as it is.
		if (!containsProperty("DEFINESTATUS"))	return;
	
		WCMPubStatusConfig aConfig = getStatusConfig();
		// isDefineStatus reads the DEFINESTATUS flag here because m_bSaveing is set; false deletes
		// an existing record and does nothing when none exists.
		if (!isDefineStatus()) {
			if (aConfig == null) return;
					
			// 删除
			aConfig.delete(_currUser);
			
			return;
		}
				
		// 设置本目录的配置信息
		if (aConfig == null) {
			aConfig = WCMPubStatusConfig.createNewInstance();
		} else {
			if (!aConfig.canEdit(_currUser))
				throw new WCMException(
						I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label15","对象被[")
								+ aConfig.getLockerUserName()
								+ I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label14","]锁定，不能修改!"));
		}

		// The copied values come from this object's properties, since m_bSaveing is true while
		// save runs.
		aConfig.setFolderType(getChannel());
		aConfig.setStatusesCanDoPub(getStatusesCanDoPub());
		aConfig.setStatusIdAfterModify(getStatusIdAfterModify());
		aConfig.save(_currUser);		
	}

	/**
	 * 更新数据库
	 * 
	 * @param _user
	 *            User
	 * @throws WCMException
	 */
	public synchronized void update(User _user) throws WCMException {
		// Updates are refused here as well; only save(User) writes.
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label3","禁止的操作！"));
	}

	/**
	 * 插入数据库
	 * 
	 * @throws WCMException
	 */
	public void insert() throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label3","禁止的操作！"));
	}

	/**
	 * 更新/插入数据库
	 * 
	 * @throws WCMException
	 */
	public void save() throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label3","禁止的操作！"));
	}

	/**
	 * 更新数据库
	 * 
	 * @throws WCMException
	 */
	public synchronized void update() throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label3","禁止的操作！"));
	}

	private void saveScheduleInfo(User _currUser) throws WCMException {
		// Same rule as the status config: an absent DEFINESCHEDULE leaves any schedule untouched.
		if (!containsProperty("DEFINESCHEDULE"))
			return;
		
		Schedule aSchedule = getSchedule();
		// DEFINESCHEDULE false deletes the existing schedule and does nothing when there is none.
		if (!isDefineSchedule()) {
			if (aSchedule == null) return;
			
			// 删除
			aSchedule.delete(_currUser);
			return;
		}
		
		try {

			// Mode 0 means no planned publishing: for a missing schedule nothing is created, and
			// an existing one is deleted and the cache cleared.
			int nSchMode = getScheduleMode();
			if (aSchedule == null) {
				if (nSchMode != 0) {
					
					// The saved schedule replaces the cache so later getters on this object see
					// it.
					m_oSchedule = saveScheduleInfo(_currUser, Schedule
							.createNewInstance(), nSchMode, getStartTime(),
							getEndTime(), getInterval(), getExecTime());
				}
			} else {
				// 设置本目录的配置信息
				if (nSchMode != 0) {
					m_oSchedule = saveScheduleInfo(_currUser, aSchedule, nSchMode,
							getStartTime(), getEndTime(), getInterval(),
							getExecTime());
				} else {
					aSchedule.delete(_currUser);
					m_oSchedule = null;
				}
			}
		} catch (CMyException ex) {
			// Date parsing failures are rethrown as a WCMException with a localized message about
			// bad schedule dates.
			throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label6","计划发布的日期数据有误！"),
					ex);
		}
	}

	/**
	 * <br>(基础元素复合对象)往信息库中插入计划任务记录
	 *  @param _currUser 用户当前用户
	 */
	private Schedule saveScheduleInfo(User _currUser, Schedule _currSchedule,
			int _nSchMode, String _sStartTime, String _sEndTime, int _nInterval,
			String _sExecTime) throws WCMException {
		try {
			CMyDateTime dtTime = new CMyDateTime();
			// A new schedule is named and described from the folder info plus a localized suffix,
			// gets worker type 4, the same value initSchedule passes to findBySender, and this
			// folder as sender.
			if (_currSchedule.isAddMode()) {
				String sName = getFolder().getInfo()+ I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label7","-计划发布");
				_currSchedule.setName(sName);
				_currSchedule.setDesc(sName);
				_currSchedule.setWorkerType(4);
				_currSchedule.setSender(getFolderType(), getFolderId());
			} else {
				// An existing schedule may only be changed by a user allowed to edit it.
				if (!_currSchedule.canEdit(_currUser))
					throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label8","Schedule被［")
							+ _currSchedule.getLockerUserName()
							+ I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label9","］锁定"));
			}
			_currSchedule.setMode(_nSchMode);
			// Mode 1 stores only an execution time, parsed after prefixing it with a fixed date;
			// mode 2 stores start and end times on today's date plus the interval; mode 3 parses
			// the execution value as a full date and time; any other mode stores only the mode.
			switch (_nSchMode) {
			case 1:
				 dtTime.setDateTimeWithString("2005-04-01 "+_sExecTime);
				
				_currSchedule.setExeTime(dtTime);
				break;
			case 2:
				dtTime = CMyDateTime.now();
				// HH:mm input gains seconds first, so "08:30" becomes "08:30:00" before parsing.
				dtTime.setTimeWithString(_sStartTime+":00",
						0);
				_currSchedule.setStartTime(dtTime);

				dtTime = CMyDateTime.now();
				dtTime.setTimeWithString(_sEndTime+":00",
						0);
				_currSchedule.setEndTime(dtTime);
				_currSchedule.setParam(_nInterval);
				break;

			case 3:
				dtTime.setDateTimeWithString(_sExecTime);
				_currSchedule.setExeTime(dtTime);
				break;
			default:
			}
			_currSchedule.save(_currUser);
			return _currSchedule;
		} catch (CMyException ex) {
			throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label6","计划发布的日期数据有误！"),
					ex);
		}
	}

	/**
	 * 根据编号查获一个对象
	 * 
	 * @param _nId
	 *            int
	 * @return WCMFolderPublishConfig
	 * @throws WCMException
	 */
	public final static WCMFolderPublishConfig findById(int _nId)
			throws WCMException {
		// Non-positive ids return null without a lookup.
		if (_nId <= 0)
			return null;
		return (WCMFolderPublishConfig) BaseObj.findById(
				WCMFolderPublishConfig.class, _nId);
	}

	/**
	 * 创建一个新的对象实例
	 * 
	 * @return WCMFolderPublishConfig
	 */
	public static final WCMFolderPublishConfig createNewInstance()
			throws WCMException {
		WCMFolderPublishConfig instance = (WCMFolderPublishConfig) BaseObj
				.createNewInstance(WCMFolderPublishConfig.class);
		return instance;
	}

	public final static WCMFolderPublishConfig findByKey(Object _oKey)
			throws WCMException {
		return (WCMFolderPublishConfig) BaseObj.findByKey(
				WCMFolderPublishConfig.class, _oKey);
	}
	
	private BaseChannel getChannel() throws WCMException{
		if(m_oChannel == null)initChannel();
		return m_oChannel;
	}
	
	private void initChannel()throws WCMException{
		// The folder type serves as the object type for BaseObj.findById; a missing channel is an
		// error here rather than a null result.
		BaseChannel aChannel = (BaseChannel)BaseObj.findById(getFolderType(), getFolderId());
		if(aChannel==null){
			throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class, "WCMFolderPublishConfig.label10", "指定的FolderType[") + getFolderType()
									+ I18NMessage.get(WCMFolderPublishConfig.class, "WCMFolderPublishConfig.label11", "]和FolderId[") + getFolderId()
									+ I18NMessage.get(WCMFolderPublishConfig.class, "WCMFolderPublishConfig.label12", "]无效！"));
		}
		setChannel(aChannel);
	}
	private void setChannel(BaseChannel channel) {
		m_oChannel = channel;
	}

	private FolderPublishConfig getFolderPublishConfig() throws WCMException {
		if (m_oFolderPublishConfig == null) {
			initFolderPublishConfig();
		}
		return m_oFolderPublishConfig;
	}
	
	//是否已经进行了查询，防止重复查询
	private boolean m_bFolderPublishConfigInited = false;

	/**
	 * The flag records that the lookup ran, so a folder with no file rule record is not queried
	 * again on each getter call; a record created elsewhere afterwards is therefore not seen by
	 * this object.
	 */
	private void initFolderPublishConfig() throws WCMException {
		if(m_bFolderPublishConfigInited) return;
		
		setFolderPublishConfig(FolderPublishConfig.findOf(getFolderType(), getFolderId()));
		m_bFolderPublishConfigInited = true;
	}

	/**
	 * 设置文件夹的发布模板信息类
	 * 
	 * @param folderPublishConfig
	 *            FolderPublishConfig
	 */
	private void setFolderPublishConfig(FolderPublishConfig folderPublishConfig) {
		m_oFolderPublishConfig = folderPublishConfig;
	}

	private Schedule getSchedule() throws WCMException{
		if(m_oSchedule == null){
			initSchedule();
		}
		return m_oSchedule;
	}
	//是否已经进行了查询，防止重复查询
	private boolean m_bScheduleInited = false;
	/**
	 * Looks the schedule up once, by worker type 4 and this folder's channel, which may itself
	 * trigger a channel lookup.
	 */
	private void initSchedule() throws WCMException{
		if(m_bScheduleInited) return;
		setSchedule(Schedule.findBySender(4, getChannel()));
		m_bScheduleInited = true;
	}

	/**
	 * 设置 计划对象
	 * 
	 * @param schedule
	 *            Schedule
	 */
	private void setSchedule(Schedule schedule) {
		m_oSchedule = schedule;
	}
	
	private WCMPubStatusConfig getStatusConfig() throws WCMException {
		if(m_oStatusConfig == null){
			initWCMPubStatusConfig();
		}
		return m_oStatusConfig;
	}
	//是否已经进行了查询，防止重复查询
	private boolean m_bWCMPubStatusConfigInited = false;

	/**
	 * Looks the status config up once by folder type and id; a null result stays cached through
	 * the flag.
	 */
	private void initWCMPubStatusConfig() throws WCMException {
		if(m_bWCMPubStatusConfigInited) return;
		setStatusConfig(WCMPubStatusConfig.findOf(getFolderType(), getFolderId()));
		m_bWCMPubStatusConfigInited = true;
	}
	
	/**
	 * 设置 发布状态配置对象
	 * 
	 * @param statusConfig
	 *            WCMPubStatusConfig
	 */
	private void setStatusConfig(WCMPubStatusConfig statusConfig) {
		m_oStatusConfig = statusConfig;
	}
	
	/**
	 * A manager is obtained from the factory on every call; nothing here caches it.
	 */
	protected TemplateEmployMgr getTemplateEmployMgr(){
		return (TemplateEmployMgr) DreamFactory
				.createObjectById("TemplateEmployMgr");
	}
	
	private void saveFolderPublishConfig(User _currUser)throws WCMException{
		// During save the getters below return this object's own properties, so only fields the
		// caller supplied, non-null or a non-zero site language, are copied onto the record.
		FolderPublishConfig aConfig = getFolderPublishConfig();
		if (aConfig == null) {
			aConfig = FolderPublishConfig.createNewInstance();
		}
		if(aConfig.isAddMode()){
			aConfig.setFolder(getFolderType(), getFolderId());
		}
		if(getDataPath()!=null){
			aConfig.setDataPath(getDataPath());
		}
		if(getDetailFileExt()!=null){
			aConfig.setDetailFileExt(getDetailFileExt());
		}
		if(getOutlineFileName()!=null){
			aConfig.setOutlineFileName(getOutlineFileName());
		}
		if(getRootDomain()!=null){
			aConfig.setRootDomain(getRootDomain());
		}
		if(getSiteLanguage()!=0){
			aConfig.setSiteLanguage(getSiteLanguage());
		}
		if (getPageEncoding() != null) {
			aConfig.setPageEncoding(getPageEncoding());
		}
		// && binds before ||: a new record is saved only when it holds more than two properties,
		// an existing one only when it reports new properties, and for an existing record the edit
		// right is checked first.
		if(aConfig.isAddMode() && aConfig.getProperties().size()>2
				|| aConfig.getNewProperties() != null)	{
			if(!aConfig.isAddMode() && !aConfig.canEdit(_currUser))
				throw new WCMException(
						I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label13","对象被用户[")
								+ aConfig.getLockerUserName()
								+ I18NMessage.get(WCMFolderPublishConfig.class,"WCMFolderPublishConfig.label14","]锁定，不能修改!"));
			aConfig.save(_currUser);//保存
		}
		// The cache now points at the saved or newly created record, so later getters on this
		// object use it.
		m_oFolderPublishConfig = aConfig;
	}
	
	private void saveTemplateEmploys() throws WCMException{
		TemplateEmployMgr mgr = getTemplateEmployMgr();
		// The detail template is written when it was given on a new object or changed since load;
		// the outline list whenever the caller's ids are non-null; the print template only on a
		// new object that carries it.
		if((isAddMode() && containsProperty("DETAILTEMPLATEID")) || containsNewProperty("DETAILTEMPLATEID")){
			mgr.setDetailTemplate(getFolder(), getDetailTemplateId(), isResetChildrenTemplates());
		}
		if(getOutlineTemplateIds() != null){
			mgr.setOutlineTemplates(getFolder(), getOutlineTemplateIds(), isResetChildrenTemplates());
		}
		//文章打印页模板处理
		if((isAddMode() && containsProperty("INFOVIEWPRINTTEMPLATEID"))){
			mgr.setDetailTemplate(getFolder(), getInfoviewPrintTemplateId(), isResetChildrenTemplates(),3);
		}
		
	}
	
	/**
	 * 获取该文件夹的地址
	 * 
	 * @return
	 */
	public String getURL() throws WCMException {
		// Returns the folder's absolute HTTP path as computed by PublishPathCompass.
		PublishPathCompass compass = new PublishPathCompass();
		return compass.getAbsoluteHttpPath(getFolder());
	}
	
	/**
	 * Built lazily from the channel, so the first call may look the channel up and throw if it is
	 * missing.
	 */
	public IPublishFolder getFolder()throws WCMException{
		if(m_oFolder==null){
			m_oFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(getChannel());
		}
		return m_oFolder;
	}
	
	/**
	 * Builds an unsaved instance for a folder: type and id are set as properties, the channel is
	 * looked up directly and may stay null here, unlike initChannel which throws, and id equals
	 * the folder id as save and canEdit expect.
	 */
	public static final WCMFolderPublishConfig findOf(int _nFolderType, int _nFolderId)
	throws WCMException {
		WCMFolderPublishConfig aWCMFolderPublishConfig = createNewInstance();
		aWCMFolderPublishConfig.m_bSaveing = false;
		aWCMFolderPublishConfig.setFolderType(_nFolderType, _nFolderId);
		aWCMFolderPublishConfig.m_oChannel = (BaseChannel) BaseObj.findById(_nFolderType, _nFolderId);
		aWCMFolderPublishConfig.id = _nFolderId;
		return aWCMFolderPublishConfig;
	}
	
	/**
	 * 是否可以编辑
	 */
	public boolean canEdit(User user) {
		// Fills id from the folder id before the base class lock check, for instances built
		// without one.
		if(id<=0)this.id = getFolderId();
		return super.canEdit(user);
	}

	/**
	 * 是否合法实例。
	 */
	public boolean isValidInstance() {
		return true;
	}
	/**
	 * Defaults to true; only isValid, when DEFINEFILERULE is explicitly false, and the public
	 * setter change it.
	 */
	private boolean m_bIsSavePublishConfig = true;
	public boolean isSavePublishConfig() {
		return m_bIsSavePublishConfig;
	}

	public void setSavePublishConfig(boolean isSavePublishConfig) {
		this.m_bIsSavePublishConfig = isSavePublishConfig;
	}	
		
}
