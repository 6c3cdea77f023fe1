/*
 * Presents one folder's (channel's) publishing settings as a single editable object, though the
 * values live in separate records: a file-generation config, a publish-status config, a
 * scheduled-publish job, and template assignments held by a template manager. Setters only stage
 * values in the inherited property map. Outside of saving, getters read the related records, which
 * are loaded lazily and cached per instance, and fall back to the staged property when a record is
 * missing. Only save(User) persists: it needs the caller's lock, switches getters to staged
 * values, validates, writes templates, file rule, status config and schedule, then unlocks.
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
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

public class WCMFolderPublishConfig extends CMSObj {
	/* 已经检查过ColumnProperties属性 */
	protected boolean m_bCheckPropertyValid = false;
	/**
	 * While true, which happens only inside save(User), each getter that has a related record
	 * returns the staged property instead. This lets the save helpers copy what the caller set
	 * rather than what is already stored.
	 */
	private boolean m_bSaveing = false;
	/**
	 * Lazily loaded related records. For the schedule, file-rule config and status config, null
	 * here with the matching inited flag set means the record does not exist, so it is not looked
	 * up again.
	 */
	private Schedule m_oSchedule = null;
	private FolderPublishConfig m_oFolderPublishConfig = null;
	private BaseChannel m_oChannel = null;
	private WCMPubStatusConfig m_oStatusConfig = null;
	private IPublishFolder m_oFolder = null;	
	/**
	 * 缺省的构造函数
	 */
	public WCMFolderPublishConfig() {
	}

	/**
	 * Binds the staged folder type and id, the channel, the record id and the cached folder to an
	 * already-resolved folder, so no lookup is needed later. A failure to stage the type and id is
	 * only printed, and construction continues.
	 */
	public WCMFolderPublishConfig(IPublishFolder folder) {
		m_bSaveing = false;
		try {
			setFolderType(folder.getType(), folder.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The folder's substance must be a BaseChannel; any other type throws ClassCastException
		// here.
		m_oChannel = (BaseChannel) folder.getSubstance();
		// The record id is the folder id, so there is one config per folder.
		this.id = folder.getId();
		m_oFolder = folder;
	}
	
	public static final int OBJ_TYPE = 1326635776;

	/** 该对象映射的数据表名称 */
	public static final String DB_TABLE_NAME = "WCMFOLDERPUBLISHINFO";

	/** 该对象的id字段的名称 */
	public static final String DB_ID_NAME = "FOLDERPUBLISHCONFIGID";

	/**
	 * 取该对象映射的数据表名称。对应数据库表<code>WCMFOLDERPUBLISHINFO</code>。
	 * 
	 * @return String 该对象映射的数据表名称
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 取该对象的id字段的名称。对应数据库字段<code>FOLDERPUBLISHCONFIGID</code>。
	 * 
	 * @return String 该对象的id字段的名称
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 取该对象的类型
	 */
	public int getWCMType() {
		// The type code is offset by the folder type, so configs for different folder types get
		// distinct codes; for example, folder type 101 gives OBJ_TYPE + 101.
		return OBJ_TYPE + getFolderType();
	}

	/**
	 * 取文件夹类型
	 * 
	 * @return int
	 */
	public int getFolderType() {
		return getPropertyAsInt("FOLDERTYPE", 0);
	}

	/**
	 * 设置文件夹类型
	 * 
	 * @param folderType
	 *            int 文件夹类型
	 * @param folderId
	 *            int 文件夹ID
	 * @return boolean 是否设置成功
	 */
	public boolean setFolderType(int folderType, int folderId) throws WCMException {
		// Because of the short-circuit &&, FOLDERID is not staged when staging FOLDERTYPE returns
		// false.
		return setProperty("FOLDERTYPE", folderType)
		&& setProperty("FOLDERID", folderId);
	}

	/**
	 * 取文件夹ID
	 * 
	 * @return int
	 */
	public int getFolderId() {
		return getPropertyAsInt("FOLDERID", 0);
	}

	/**
	 * 取Outline文件名
	 * 
	 * @return String
	 */
	
	public String getOutlineFileName() throws WCMException {
		// Outside of saving, and when a file-generation config is stored, the value comes from
		// that config. Otherwise (during save, or when no config exists yet) the staged property
		// is returned, which is null if it was never set. The detail extension, data path, root
		// domain, site language and page encoding getters follow the same rule.
		if(m_bSaveing == false && isDefineFileRule())
			return getFolderPublishConfig().getOutlineFileName();
		return getPropertyAsString("OUTLINEFILENAME");
	}

	/**
	 * 设置Outline文件名
	 * 
	 * @param outlineFileName
	 *            String Outline文件名
	 * @return boolean 是否设置成功
	 */
	public boolean setOutlineFileName(String outlineFileName)
	throws WCMException {
		return setProperty("OUTLINEFILENAME", outlineFileName);
	}
	
	/**
	 * 取Detail文件扩展名
	 * 
	 * @return String
	 */
	public String getDetailFileExt() throws WCMException {
		if(m_bSaveing == false && isDefineFileRule())
			return getFolderPublishConfig().getDetailFileExt();
		return getPropertyAsString("DETAILFILEEXT");
	}

	/**
	 * 设置 Detail文件扩展名
	 * 
	 * @param detailFileExt
	 *            String Detail文件扩展名
	 * @return boolean 是否设置成功
	 */
	public boolean setDetailFileExt(String detailFileExt) throws WCMException {
		return setProperty("DETAILFILEEXT", detailFileExt);
	}
	
	/**
	 * 取DataPath
	 * 
	 * @return String
	 */
	
	public String getDataPath() throws WCMException {
		if(m_bSaveing == false && isDefineFileRule())
			return getFolderPublishConfig().getDataPath();
		return getPropertyAsString("DATAPATH");
	}

	/**
	 * 设置DataPath
	 * 
	 * @param dataPath
	 *            String DataPath
	 * @return boolean 是否设置成功
	 */
	public boolean setDataPath(String dataPath) throws WCMException {
		return setProperty("DATAPATH", dataPath);
	}
	
	/**
	 * 取RootDomain
	 * 
	 * @return String
	 */
	
	public String getRootDomain() throws WCMException {
		if(m_bSaveing == false && isDefineFileRule())
			return  getFolderPublishConfig().getRootDomain();
		return getPropertyAsString("ROOTDOMAIN");
	}

	/**
	 * 设置RootDomain
	 * 
	 * @param rootDomain
	 *            String RootDomain
	 * @return boolean 是否设置成功
	 */
	public boolean setRootDomain(String rootDomain) throws WCMException {
		return setProperty("ROOTDOMAIN", rootDomain);
	}

	/**
	 * 取频道Outline模板ID串
	 * 
	 * @return String
	 */
	public String getOutlineTemplateIds() throws WCMException {	
		// Outside of saving, the id list comes from the template manager's current outline
		// templates for the folder. During save, the staged list is used, so saveTemplateEmploys
		// writes what the caller set.
		if(m_bSaveing == false)
			return getTemplateEmployMgr().getOutlineTemplates(getFolder()).getIdListAsString();
		return getPropertyAsString("OUTLINETEMPLATEID");
	}
	/**
	 * 返回栏目的默认列表模板。
	 * 
	 * @return 默认列表模板的Id
	 * @throws WCMException
	 */
	public int getDefaultOutlineTemplateId() throws WCMException {
		// Always asks the template manager, whatever the saving mode. Returns 0 when the folder
		// has no default outline template.
		Template templateObj = this.getTemplateEmployMgr().getDefaultOutlineTemplate(getFolder());
		if (templateObj == null) {
			return 0;
		} else {
			return templateObj.getId();
		}
	}
	/**
	 * 返回栏目的其他列表模板。
	 * 
	 * @return 其他列表模板的Id
	 * @throws WCMException
	 */
	public String getOtherOutlineTemplateIds() throws WCMException {
			return this.getTemplateEmployMgr().getOtherOutlineTemplates(getFolder()).getIdListAsString();
	}
	/**
	 * 设置频道Outline模板ID串
	 * 
	 * @param outlineTemplateIds
	 *            String Outline模板ID串
	 * @return boolean 是否设置成功
	 */
	public boolean setOutlineTemplateId(String outlineTemplateIds)
	throws WCMException {
		return setProperty("OUTLINETEMPLATEID", outlineTemplateIds, false);
	}

	/**
	 * 取Detail模板ID
	 * 
	 * @return int
	 */
	public int getDetailTemplateId() throws WCMException {
		if(m_bSaveing == false)
		{
			// Looks up the detail template live; 0 when there is none.
			Template templateObj = this.getTemplateEmployMgr().getDetailTemplate(
					getFolder());
			return templateObj == null ? 0 : templateObj.getId();
		}
		return getPropertyAsInt("DETAILTEMPLATEID", 0);
	}

	/**
	 * 设置Detail模板ID
	 * 
	 * @param detailTemplateId
	 *            int Detail模板ID
	 * @return boolean 是否设置成功
	 */
	public boolean setDetailTemplateId(int detailTemplateId)
	throws WCMException {
		return setProperty("DETAILTEMPLATEID", detailTemplateId);
	}
	
	/**
	 * 设置内容打印模板ID
	 * 
	 * @param infoviewPrintTemplateId
	 *            int 图文打印模板ID
	 * @return boolean 是否设置成功
	 */
	public boolean setInfoviewPrintTemplateId(int infoviewPrintTemplateId)
	throws WCMException {
		return setProperty("INFOVIEWPRINTTEMPLATEID", infoviewPrintTemplateId);
	}

	/**
	 * 取得内容打印模板ID
	 * 
	 * @return int
	 */
	public int getInfoviewPrintTemplateId() throws WCMException {
		if (m_bSaveing == false)
		{
			// Same lookup with the extra argument 3, the variant saveTemplateEmploys uses when
			// writing the infoview print template.
			Template templateObj = this.getTemplateEmployMgr().getDetailTemplate(getFolder(), 3);
			return templateObj == null ? 0 : templateObj.getId();
		}
		return getPropertyAsInt("InfoviewPrintTemplateId", 0);
	}

	/**
	 * 取可以触发发布的状态
	 * 
	 * @return String
	 */
	public String getStatusesCanDoPub() throws WCMException {
		if(m_bSaveing == false)
		{
			// With no status config record this returns the empty string; getStatusIdAfterModify
			// returns 0 in the same case.
			if(getStatusConfig() == null)
				return "";
			else
				return  getStatusConfig().getStatusesCanDoPub();
		}
		return getPropertyAsString("STATUSESCANDOPUB");
	}

	/**
	 * 设置可以触发发布的状态
	 * 
	 * @param statusesCanDoPub
	 *            String 状态ID串
	 * @return boolean 是否设置成功
	 */
	public boolean setStatusesCanDoPub(String statusesCanDoPub)
	throws WCMException {
		return setProperty("STATUSESCANDOPUB", statusesCanDoPub);
	}

	/**
	 * 取得修改文档后文档的目标状态
	 * 
	 * @return int
	 */
	public int getStatusIdAfterModify() throws WCMException {
		if(m_bSaveing == false)
		{
			if(getStatusConfig() == null)
				return 0;
			else
				return getStatusConfig().getStatusIdAfterModify();
		}
		return getPropertyAsInt("STATUSIDAFTERMODIFY", 0);
	}

	/**
	 * 设置修改文档后文档的目标状态
	 * 
	 * @param tartgetStatusId
	 *            int 文档状态ID
	 * @return boolean 是否设置成功
	 */
	public boolean setStatusIdAfterModify(int tartgetStatusId)
	throws WCMException {
		return setProperty("STATUSIDAFTERMODIFY", tartgetStatusId);
	}

	/**
	 * 取计划发布模式
	 * 
	 * @return int
	 */
	public int getScheduleMode() throws WCMException {
		// Outside of saving, and when a schedule exists, the schedule getters read the job itself,
		// and times are formatted as HH:mm, so a start time of 08:30 reads "08:30". Otherwise they
		// return the staged property.
		if(m_bSaveing == false && isDefineSchedule())
		{
			return getSchedule().getMode();
		}
		return getPropertyAsInt("SCHEDULEMODE", 0);
	}
	/**
	 * Not gated on saving mode: loads the schedule if needed and returns 0 when none exists.
	 */
	public int getScheduleId() throws WCMException{
		Schedule schedule = getSchedule();
		return schedule==null?0:schedule.getId();
	}

	/**
	 * 设置计划发布模式
	 * 
	 * @param scheduleMode
	 *            int 计划发布模式
	 * @return boolean 是否设置成功
	 */
	public boolean setScheduleMode(int scheduleMode) throws WCMException {
		return setProperty("SCHEDULEMODE", scheduleMode);
	}

	/**
	 * 取计划发布开始时间 格式为 hh:mm
	 * 
	 * @return String
	 */
	public String getStartTime() throws WCMException {
		if(m_bSaveing == false && isDefineSchedule())
		{
			return getSchedule().getStartTime().toString("HH:mm");
		}
		return getPropertyAsString("STARTTIME");
	}

	/**
	 * 设置计划发布开始时间 格式为 hh:mm
	 * 
	 * @param startTime
	 *            String 开始时间
	 * @return boolean 是否设置成功
	 */
	public boolean setStartTime(String startTime) throws WCMException {
		return setProperty("STARTTIME", startTime);
	}

	/**
	 * 取计划发布结束时间 格式为 hh:mm
	 * 
	 * @return String
	 */
	public String getEndTime() throws WCMException {
		if(m_bSaveing == false && isDefineSchedule())
		{
			return getSchedule().getEndTime().toString("HH:mm");
		}
		return getPropertyAsString("ENDTIME");
	}

	/**
	 * 设置计划发布结束时间 格式为 hh:mm
	 * 
	 * @param endTime
	 *            String 结束时间
	 * @return boolean 是否设置成功
	 */
	public boolean setEndTime(String endTime) throws WCMException {
		return setProperty("ENDTIME", endTime);
	}

	/**
	 * 取计划发布间隔 以分钟为单位
	 * 
	 * @return int
	 */
	public int getInterval() throws WCMException {
		if(m_bSaveing == false && isDefineSchedule())
		{
			// The interval is held in the schedule's generic param field, which mode 2 of the save
			// helper writes.
			return getSchedule().getParam();
		}
		return getPropertyAsInt("INTERVAL", 0);
	}

	/**
	 * 设置计划发布间隔 以分钟为单位
	 * 
	 * @param interval
	 *            int 间隔
	 * @return boolean 是否设置成功
	 */
	public boolean setInterval(int interval) throws WCMException {
		return setProperty("INTERVAL", interval);
	}

	/**
	 * 取计划发布时间 格式为 hh:mm
	 * 
	 * @return String
	 */
	public String getExecTime() throws WCMException {
		if(m_bSaveing == false && isDefineSchedule())
		{
			return getSchedule().getExeTime().toString("HH:mm");
		}
		return getPropertyAsString("EXECTIME");
	}

	/**
	 * 设置计划发布时间 格式为 hh:mm
	 * 
	 * @param execTime
	 *            String 执行时间
	 * @return boolean 是否设置成功
	 */
	public boolean setExecTime(String execTime) throws WCMException {
		return setProperty("EXECTIME", execTime);
	}
	/**
	 * 是否已设置了文件生成规则
	 * 
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean isDefineFileRule() throws WCMException {
		// Outside of saving, "defined" means the related record exists. During save it means the
		// caller staged DEFINEFILERULE as true, and it defaults to false if never staged.
		// isDefineSchedule and isDefineStatus follow the same rule.
		if(m_bSaveing == false)
		{
			return this.getFolderPublishConfig() != null;
		}

		return getPropertyAsBoolean("DEFINEFILERULE", false);
	}
	/**
	 * 是否已设置了文件生成规则
	 * @param bValue
	 * @return
	 */
	public boolean setDefineFileRule(boolean bValue) throws WCMException {
		return setProperty("DEFINEFILERULE", bValue);
	}
	/**
	 * 是否已设置了计划发布
	 * 
	 * @return boolean
	 */
	public boolean isDefineSchedule() throws WCMException {
		if(m_bSaveing == false)
		{
			return getSchedule() != null;
		}

		return getPropertyAsBoolean("DEFINESCHEDULE", false);
	}
	/**
	 * 是否已设置了计划发布
	 * @param defineSchedule
	 * @return
	 */
	public boolean setDefineSchedule(boolean defineSchedule) throws WCMException {
		return setProperty("DEFINESCHEDULE", defineSchedule);
	}
	/**
	 * 是否已设置了状态配置
	 * 
	 * @return boolean
	 */
	public boolean isDefineStatus() throws WCMException {
		if (m_bSaveing == false) {
			return getStatusConfig() != null;
		}
		return getPropertyAsBoolean("DEFINESTATUS", false);
	}
	/**
	 * 是否已设置了状态配置
	 * @param bValue
	 * @return
	 */
	public boolean setDefineStatus(boolean bValue) throws WCMException {
		return setProperty("DEFINESTATUS", bValue);
	}

	/**
	 * 该标志临时表明是否要更新字孙频道的属性(用于栏目继承)
	 * @return boolean
	 */
	public boolean isResetChildrenTemplates() {
		// Read only from staged properties, never from a related record. saveTemplateEmploys
		// passes it to the template manager as the reset-children flag.
		return getPropertyAsBoolean("ISRESETCHILDRENTEMPLATES", false);
	}

	/**
	 * 该标志临时表明是否要更新字孙频道的属性(用于栏目继承)
	 * @param bValue  
	 * @return boolean
	 */
	public boolean setIsResetChildrenTemplates(boolean bValue)
			throws WCMException {
		return setProperty("ISRESETCHILDRENTEMPLATES", bValue);
	}
	public int getSiteLanguage() throws WCMException{
		if(m_bSaveing == false && isDefineFileRule())
		{
			return getFolderPublishConfig().getSiteLanguage();
		}
		return getPropertyAsInt("SITELANGUAGE", 0);
	}
	public boolean setSiteLanguage(int siteLanguage)throws WCMException{
		return setProperty("SITELANGUAGE",siteLanguage);
	}
	public String getPageEncoding() throws WCMException{
		if(m_bSaveing == false && isDefineFileRule())
		{
			return getFolderPublishConfig().getPageEncoding();
		}
		return getPropertyAsString("PAGEENCODING");
	}
	public boolean setPageEncoding(String encoding) throws WCMException{
		return setProperty("PAGEENCODING",encoding);
	}
	public boolean isValid() throws WCMException {
		// 只需要注明可以不定义文件生成规则即可
		if((this.getProperty("DEFINEFILERULE")!=null) && (this.getPropertyAsBoolean("DEFINEFILERULE", false) == false)){
			setSavePublishConfig(false);
		}
		
		/* 属性s */
		boolean bStatus = true;

		// FOLDERTYPE
		if (getProperty("FOLDERTYPE") == null) {
			// Both construction routes stage the folder type and id; if either is missing, code
			// 1106 is thrown.
			throw new WCMException(
					1106,
					I18NMessage.get(WCMFolderPublishConfig.class,
							"WCMFolderPublishConfig.label1",
							"属性FolderType没有设置(WCMFolderPublishConfig.isValid)"));
		}
		// FOLDERID
		if (getProperty("FOLDERID") == null) {
			throw new WCMException(
					1106,
					I18NMessage.get(WCMFolderPublishConfig.class,
							"WCMFolderPublishConfig.label2",
							"属性FolderId没有设置(WCMFolderPublishConfig.isValid)"));
		}
		// The data path must be a single name: any '.', '\' or '/' is rejected. For example,
		// "news" passes, while "a/news" or "v1.0" throw.
		if(this.getFinalPropertyAsString("DATAPATH", "").matches(".*[\\.\\\\//].*"))
		{
			throw new WCMException("The datapath contains invalid chars [.\\/].");
		}
		/* 属性e */

		return bStatus;
	}

	/**
	 * Like the other insert, update and parameterless save overloads, this always throws. Objects
	 * come from findOf or the folder constructor and are persisted only through save(User).
	 */
	public void insert(User currUser) throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,
				"WCMFolderPublishConfig.label3", "禁止的操作！"));
	}

	public void save(User currUser) throws WCMException {
		// An instance that has no id takes the folder id, matching the id rule in the constructor
		// and findOf.
		if (id <= 0) {
			id = getFolderId();
		}
		// The caller must hold the lock on this object; otherwise the error message names both the
		// caller and the current lock holder.
		if (!isLocked() || !getLocker(false).lockUserIs(currUser))
			throw new WCMException(
					1012,
					I18NMessage.get(WCMFolderPublishConfig.class,
							"WCMFolderPublishConfig.label4",
							"对象没有锁定或其他用户正在修改!当前操作的用户:[")
							+ currUser + I18NMessage.get(WCMFolderPublishConfig.class,
									"WCMFolderPublishConfig.label5", "] 锁定的用户:[") + getLockerUser()
									+ "]");
		try {
			// From here on, getters read staged properties, and those are what the helpers below
			// copy into the related records.
			m_bSaveing = true;
			/* 检查合法性 */
			isValid();
			// Templates, file rule and status config are written only if isValid left
			// publish-config saving on. The schedule is handled either way.
			if(isSavePublishConfig()){
				saveTemplateEmploys();
				saveFolderPublishConfig(currUser);
				saveWCMPubStatusConfig(currUser);
			}
			saveScheduleInfo(currUser);
			m_bSaveing = false;
		} finally {
			// Runs even when validation or a helper throws. It leaves add mode and releases the
			// lock only if the caller still holds it.
			bAddMode = false;
			if (isLocked() && getLocker(false).lockUserIs(currUser))
				unlock();
		}

	}

	public synchronized void update(User currUser) throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,
				"WCMFolderPublishConfig.label3", "禁止的操作！"));
	}

	public void insert() throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,
				"WCMFolderPublishConfig.label3", "禁止的操作！"));
	}

	public void save() throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,
				"WCMFolderPublishConfig.label3", "禁止的操作！"));
	}

	public synchronized void update() throws WCMException {
		throw new WCMException(I18NMessage.get(WCMFolderPublishConfig.class,
				"WCMFolderPublishConfig.label3", "禁止的操作！"));
	}

	/**
	 * 保存计划发布
	 * 
	 * @param currUser
	 *            User
	 */
	private void saveScheduleInfo(User currUser) throws WCMException {
		// Does nothing unless DEFINESCHEDULE was staged at all. A staged false deletes any
		// existing schedule. A staged true deletes it when the mode is 0, and creates or updates
		// it for any other mode.
		if (!containsProperty("DEFINESCHEDULE"))
			return; // 没有设置过,不需要保存 

		Schedule oSchedule = getSchedule(); 
		/* 不需要设置schedule */
		if (!isDefineSchedule()) {
			if (oSchedule == null) { 
				return;
			}
			oSchedule.delete(currUser);
			return;
		}
		try {
			// The mode and times come from staged properties, because m_bSaveing is true at this
			// point.
			int nScheduleMode = getScheduleMode();
			if (oSchedule == null) {/* 需要配置而原来没有 */
				if (nScheduleMode != 0)
					m_oSchedule = saveScheduleInfo(currUser, 
							Schedule.createNewInstance(), 
							nScheduleMode, getStartTime(), 
							getEndTime(), getInterval(), getExecTime());
				return;
			}
			if (nScheduleMode != 0) {
				m_oSchedule = saveScheduleInfo(currUser, oSchedule, 
						nScheduleMode, getStartTime(), 
						getEndTime(), getInterval(), getExecTime());
			} else { /* 取消原来的配置 */
				oSchedule.delete(currUser);
				m_oSchedule = null;
			}
			return;
		} catch (CMyException ere) {
			throw new WCMException(I18NMessage.get(
					WCMFolderPublishConfig.class,
					"WCMFolderPublishConfig.label6", "计划发布的日期数据有误！"), ere);
		}
	}

	private Schedule saveScheduleInfo(User currUser, Schedule schedule, 
			int scheduleMode, String sstartTime, String sendTime, 
			int nInterval, String sExectime) throws WCMException {
		try {
			CMyDateTime dTime = new CMyDateTime();
			// A new schedule is named after the folder's info plus a localized suffix, and is
			// bound to this folder as sender with worker type 4, the same value initSchedule
			// searches by. An existing schedule may be changed only by a user who is allowed to
			// edit it.
			if (schedule.isAddMode()) {
				String name = getFolder().getInfo()
				+ I18NMessage.get(WCMFolderPublishConfig.class,
						"WCMFolderPublishConfig.label7", "-计划发布");
				schedule.setName(name); // 默认计划名称:文件夹名-计划发布
				schedule.setDesc(name);

				schedule.setWorkerType(4);
				schedule.setSender(getFolderType(), getFolderId());
			} else { // 不能修改别人计划
				if (!schedule.canEdit(currUser)) {
					throw new WCMException(I18NMessage
							.get(WCMFolderPublishConfig.class,
									"WCMFolderPublishConfig.label8", "Schedule被［")
									+ schedule.getLockerUserName()
									+ I18NMessage.get(WCMFolderPublishConfig.class,
											"WCMFolderPublishConfig.label9", "］锁定"));
				}
			}
			schedule.setMode(scheduleMode);
			// Mode 1 stores only a time of day, joined to a fixed date prefix so it can be parsed
			// as a date-time. Mode 2 uses today's date with seconds appended, so "08:30" is parsed
			// as "08:30:00", and stores the interval as well. Mode 3 expects a full date-time
			// string. Any other mode stores only the mode.
			switch (scheduleMode) {
			case 1:
				//指定时间格式:2005-04-01 17:00
				dTime.setDateTimeWithString("2005-04-01 "+sExectime);
				schedule.setExeTime(dTime);
				break;
			case 2:
				dTime = CMyDateTime.now();
				dTime.setTimeWithString(sstartTime + ":00", 0);
				schedule.setStartTime(dTime);
				dTime = CMyDateTime.now();
				dTime.setTimeWithString(sendTime + ":00", 0);
				schedule.setEndTime(dTime);
				schedule.setParam(nInterval);
				break;
			case 3:
				dTime.setDateTimeWithString(sExectime);
				schedule.setExeTime(dTime);
				break;
			}
			// Parse failures above arrive as CMyException and are rethrown below as the date-data
			// error.
			schedule.save(currUser);
			return schedule;
		} catch (CMyException ere) {
			throw new WCMException(I18NMessage.get(
					WCMFolderPublishConfig.class,
					"WCMFolderPublishConfig.label6", "计划发布的日期数据有误！"), ere);
		}
	}

	public static final WCMFolderPublishConfig findById(int id)
	throws WCMException {
		// A non-positive id returns null without a lookup.
		if (id <= 0)
			return null;
		return (WCMFolderPublishConfig) BaseObj.findById(
				WCMFolderPublishConfig.class, id);
	}

	public static final WCMFolderPublishConfig createNewInstance()
	throws WCMException {
		return (WCMFolderPublishConfig) BaseObj
		.createNewInstance(WCMFolderPublishConfig.class);
	}

	public static final WCMFolderPublishConfig findByKey(Object key)
	throws WCMException {
		return (WCMFolderPublishConfig) BaseObj.findByKey(
				WCMFolderPublishConfig.class, key);
	}
	private BaseChannel getChannel() throws WCMException {
		if (m_oChannel == null)
			initChannel();
		return m_oChannel;
	}
	/**
	 * 初始化Channel，第一次使用Channel时调用
	 * @throws WCMException
	 */
	private void initChannel() throws WCMException {
		// The folder type serves as the object type for the generic lookup. A missing channel is
		// an error, so every later channel-based step fails here.
		BaseChannel f = (BaseChannel) BaseObj.findById(getFolderType(),this.getFolderId());
		if (f == null) {
			throw new WCMException(
					I18NMessage.get(WCMFolderPublishConfig.class,
							"WCMFolderPublishConfig.label10", "指定的FolderType[")
							+ getFolderType()
							+ I18NMessage.get(WCMFolderPublishConfig.class,
									"WCMFolderPublishConfig.label11", "]和FolderId[")
									+ getFolderId() + I18NMessage.get(WCMFolderPublishConfig.class,
											"WCMFolderPublishConfig.label12", "]无效！"));
		}
		setChannel(f);
	}

	private void setChannel(BaseChannel m_oChannel) {
		this.m_oChannel = m_oChannel;
	}

	private FolderPublishConfig getFolderPublishConfig() throws WCMException {
		if (m_oFolderPublishConfig == null)
			initFolderPublishConfig();
		return m_oFolderPublishConfig;
	}

	/**采用一个"已初始化"标记，用来表示是否初始化过，用来防止当需要FolderPublishConfig时，还没有保存FolderPublishConfig的情况。*/
	private boolean m_bFolderPublishConfigInited = false;
	private void initFolderPublishConfig() throws WCMException{
		// With this flag, a missing config costs one lookup: afterwards a null config stays null
		// and isDefineFileRule reports false without querying again.
		if(m_bFolderPublishConfigInited)return;
		setFolderPublishConfig(FolderPublishConfig.findOf(getFolderType(),getFolderId()));
		m_bFolderPublishConfigInited = true;
	}

	private void setFolderPublishConfig(FolderPublishConfig folderPublishConfig) {
		m_oFolderPublishConfig = folderPublishConfig;
	}


	/**
	 * 得到计划发布对象
	 * 
	 * @return Schedule
	 * @throws WCMException
	 */
	private Schedule getSchedule() throws WCMException {
		if (m_oSchedule == null)
			initSchedule();
		return m_oSchedule;
	}
	/**采用一个"已初始化"标记，用来表示是否初始化过，用来防止当需要Schedule时，还没有保存Schedule的情况。*/
	private boolean m_bScheduleInited = false;
	/**
	 * 初始化Schedule，第一次使用Schedule时调用
	 * @throws WCMException
	 */
	private void initSchedule() throws WCMException{
		if(m_bScheduleInited){
			return;
		}
		// Finds the schedule by sender: this folder's channel with worker type 4, as set when
		// saveScheduleInfo creates one.
		Schedule oS = Schedule.findBySender(4, getChannel());
		setSchedule(oS);
		m_bScheduleInited = true;
	}

	private void setSchedule(Schedule schedule) {
		m_oSchedule = schedule;
	}

	/**
	 * 得到发布状态配置对象
	 * @return
	 * @throws WCMException
	 */
	private WCMPubStatusConfig getStatusConfig() throws WCMException{
		if(m_oStatusConfig == null)
			initWCMPubStatusConfig();
		return m_oStatusConfig;
	}
	/**采用一个"已初始化"标记，用来表示是否初始化过，用来防止当需要WCMPubStatusConfig时，还没有保存WCMPubStatusConfig的情况。*/
	private boolean m_bWCMPubStatusConfigInited = false;
	private void initWCMPubStatusConfig() throws WCMException{
		if(m_bWCMPubStatusConfigInited)return;
		setStatusConfig(WCMPubStatusConfig.findOf(getFolderType(),getFolderId()));
		m_bWCMPubStatusConfigInited = true;
	}
	private void setStatusConfig(WCMPubStatusConfig statusConfig){
		m_oStatusConfig = statusConfig;
	}
	protected TemplateEmployMgr getTemplateEmployMgr(){
		// The factory supplies a manager on every call, and nothing is cached on this object
		// between template calls.
		return (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
	}
	private void saveFolderPublishConfig(User currUser) throws WCMException{
		// Because m_bSaveing is true, each getter below returns the staged value, so only values
		// the caller set are copied. A site language of 0 counts as unset.
		FolderPublishConfig config = getFolderPublishConfig();
		if(config==null){
			config = FolderPublishConfig.createNewInstance();
		}else if(config.canEdit(currUser) == false){
			throw new WCMException(
					I18NMessage.get(WCMFolderPublishConfig.class,
							"WCMFolderPublishConfig.label13", "对象被用户[")
							+ config.getLockerUserName() + I18NMessage.get(WCMFolderPublishConfig.class,
									"WCMFolderPublishConfig.label14", "]锁定，不能修改!"));
		}
		// Only a new record is bound to the folder.
		if(config.isAddMode())
			config.setFolder(getFolderType(),getFolderId());
		if(getDataPath() != null)
			config.setDataPath(getDataPath());
		if(getDetailFileExt() != null)
			config.setDetailFileExt(getDetailFileExt());
		if(getOutlineFileName() != null)
			config.setOutlineFileName(getOutlineFileName());
		if(getRootDomain() != null)
			config.setRootDomain(getRootDomain());
		if(getSiteLanguage()!=0)
			config.setSiteLanguage(getSiteLanguage());
		if(getPageEncoding()!=null)
			config.setPageEncoding(getPageEncoding());
		// A new record is saved only when it holds more than two properties; otherwise a record is
		// saved whenever it reports new properties. So an untouched existing rule is not written.
		if((config.isAddMode() && config.getProperties().size()>2) || config.getNewProperties()!=null)
			config.save(currUser);
		// Caching the written config makes the file-rule getters read it once saving mode ends.
		m_oFolderPublishConfig = config;
	}
	private void saveTemplateEmploys() throws WCMException{
		TemplateEmployMgr templateEmployMgr = getTemplateEmployMgr();
		// Writes the detail template when a new object carries the staged id, or whenever the id
		// was restaged. The outline list is written whenever a list was staged. The print template
		// (variant 3) is written only for a new object.
		if( (isAddMode()&&containsProperty("DETAILTEMPLATEID")) || containsNewProperty("DETAILTEMPLATEID"))
			templateEmployMgr.setDetailTemplate(getFolder(), getDetailTemplateId(), isResetChildrenTemplates());
		if(getOutlineTemplateIds() != null)
			templateEmployMgr.setOutlineTemplates(getFolder(),getOutlineTemplateIds(), isResetChildrenTemplates());
		
		if(isAddMode() && containsProperty("INFOVIEWPRINTTEMPLATEID") )
			templateEmployMgr.setDetailTemplate(getFolder(), getInfoviewPrintTemplateId(), isResetChildrenTemplates(), 3);
	}
	/**
	 * 返回本配置所对应文件生成的路径。
	 * @return
	 * @throws WCMException
	 */
	public String getURL() throws WCMException {
		// The absolute HTTP path is derived from the folder element, so it loads the channel if it
		// is not yet cached.
		return new PublishPathCompass().getAbsoluteHttpPath(getFolder());
	}
	public IPublishFolder getFolder() throws WCMException{
		if(m_oFolder == null){
			// On first use, the folder element is built from the channel. An instance made by the
			// folder constructor already has it.
			m_oFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(this.getChannel());
		}
		return m_oFolder;
	}
	private void saveWCMPubStatusConfig(User currUser) throws WCMException{
		// Same rule as the schedule: absent DEFINESTATUS skips this step, false deletes the
		// record, and true creates or updates it.
		if(this.containsProperty("DEFINESTATUS") == false)return;
		WCMPubStatusConfig config = getStatusConfig();
		if(isDefineStatus() == false){
			if(config == null)
				return;
			config.delete(currUser);
			return;
		}
		if(config == null){
			config = WCMPubStatusConfig.createNewInstance();
		}else if(config.canEdit(currUser) == false){
			throw new WCMException(
					I18NMessage.get(WCMFolderPublishConfig.class,
							"WCMFolderPublishConfig.label15", "对象被[")
							+ config.getLockerUserName() + I18NMessage.get(WCMFolderPublishConfig.class,
									"WCMFolderPublishConfig.label14", "]锁定，不能修改!"));
		}
		// The record is keyed by the channel, and the status values below are the staged ones.
		config.setFolderType(getChannel());
		config.setStatusesCanDoPub(getStatusesCanDoPub());
		config.setStatusIdAfterModify(getStatusIdAfterModify());
		config.save(currUser);
	}
	/**
	 * 取指定文件夹的发布配置
	 * @param nFolderType
	 * @param nFolderId
	 * @return
	 * @throws WCMException
	 */
	public static final WCMFolderPublishConfig findOf(int nFolderType,
			int nFolderId) throws WCMException {
		// Builds the object without loading a row of its own: it stages the folder type and id,
		// loads the channel and sets the id. Related records are loaded later, on first getter
		// use.
		WCMFolderPublishConfig obj = WCMFolderPublishConfig
				.createNewInstance();

		obj.m_bSaveing = false;
		obj.setFolderType(nFolderType, nFolderId);
		// Unlike initChannel, a missing channel here just leaves m_oChannel null, so the next
		// getChannel call looks it up again and throws then.
		obj.m_oChannel = (BaseChannel)BaseObj.findById(nFolderType, nFolderId);
		obj.id = nFolderId;
		return obj;
	}
	public boolean canEdit(User currUser){
		// Uses the same id default as save, so the lock check applies to the record keyed by the
		// folder.
		if(id<=0)
			id = this.getFolderId();
		return super.canEdit(currUser);
	}
	/**
	 * 该方法表明此对象是有效的实例。
	 * 
	 * @return 对象是否有效
	 */
	public boolean isValidInstance() {
		return true;
	}

	public boolean isSavePublishConfig() {
		return m_bIsSavePublishConfig;
	}

	public void setSavePublishConfig(boolean saveTemplate) {
		this.m_bIsSavePublishConfig = saveTemplate;
	}

	/**
	 * Starts as true, so save writes the publish-config part unless isValid or a caller switches
	 * it off.
	 */
	private boolean m_bIsSavePublishConfig = true;
}
