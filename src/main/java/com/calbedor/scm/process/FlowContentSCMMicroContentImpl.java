/*
 * Adapts one SCMMicroContent record to the workflow engine's IFlowContent contract, so its status,
 * description, pages and owning flow can be read and its status changed. Content is bound eagerly
 * by makeFrom, loadById or setSubstance, which also resolve the owning flow. It can also be bound
 * lazily by id through setSubinstance(int) and getSCMMicroContent. The owning flow comes from the
 * content's group, falling back to the DEFAULT_WORKFLOW_FOR_SCM setting, and is kept only if its
 * id appears in the WORKFLOWS_FOR_SCM list. Flow document, serial number and start time are plain
 * state kept through setters and returned as stored.
 */
package com.calbedor.scm.process;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.impl.SCMMicroContentMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.sdk.model.MicroContent;

import org.apache.log4j.Logger;

public class FlowContentSCMMicroContentImpl implements IFlowContent
{
	/**
	 * 当前CMS对象
	 */
	private SCMMicroContent		
		m_oSCMMicroContent = null;

	/**
	 * 当前CMS对象的id
	 */
	private int					
		m_nSCMMcrConID = 0;

	/**
	 * 对象是否已丢失(按id未找到)
	 */
	private boolean				
		m_bLost = false;

	/**
	 * 工作流文档对象
	 */
	private FlowDoc				
		m_oFlowDoc = null;

	/**
	 * 工作流对象
	 */
	private Flow				
		m_oFlow = null;

	/**
	 * 工作流启动时间
	 */
	private CMyDateTime			
		m_dtStartTime = null;

	/**
	 * 工作流文档流水号
	 */
	private long				
		m_lSerialNum = -1;

	/**
	 * 缺省的内容添加/编辑界面
	 */
	private final String DEFAULT_CONTENTADDEDITPAGE = "../scm/index.jsp";
	
	/**
	 * 日志
	 */
	private static Logger logger = Logger.getLogger(FlowContentSCMMicroContentImpl.class);
	
	/**
	 * 构造函数
	 */
	public FlowContentSCMMicroContentImpl(SCMMicroContent _currSCMMicroContent)
	{
		// A WCMException from makeFrom is logged rather than thrown, and the instance keeps
		// whatever fields were already set.
		try {
			makeFrom(_currSCMMicroContent);
		} catch (WCMException e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	public FlowContentSCMMicroContentImpl(int _nId){
		// Any exception from loadById is discarded; when no record is loaded, the content stays
		// null and the id stays 0.
		try {
			loadById(_nId);
		} catch (Exception e)
		{			
		}
	}
	/**
	 * 构造函数 empty
	 */
	public FlowContentSCMMicroContentImpl()
	{
		
	}
	public SCMMicroContent getSCMMicroContent() throws WCMException{
		// The record is loaded by id only when first needed. m_bLost records a failed lookup, so
		// later calls return null without querying again, even if setSubinstance(int) changes the
		// id afterwards.
		if ((m_oSCMMicroContent == null) && (m_bLost == false))
		{
			m_oSCMMicroContent = SCMMicroContent.findById(m_nSCMMcrConID);
			if (( m_oSCMMicroContent == null ) )
			{
				m_bLost = true;
			}
		}
		return m_oSCMMicroContent;
	}

	/**
	 * 判断指定用户是否可以编辑当前微博内容
	 */
	public boolean canEdit(User _currUser) throws WCMException
	{
		// A missing record yields false instead of an exception.
		if( getSCMMicroContent() == null) return false;
		
		return getSCMMicroContent().canEdit(_currUser);
	}

	/**
	 * 取消修改, 对象状态将回到修改前
	 */
	
	public void cancelUpdate(User user) throws WCMException
	{
		getSCMMicroContent().cancelUpdate(user);	
	}

	/**
	 * 获得CMS对象内容添加/编辑页面
	 * 
	 * @return String 界面URL字符串
	 * @exception WCMException
	 */
	
	public String getContentAddEditPage() throws WCMException
	{
		
		// These getters go through the lazy lookup, so an instance built only from
		// setSubinstance(int) loads its content here.
		return DEFAULT_CONTENTADDEDITPAGE
				+ "?SCMGroupId="+getSCMMicroContent().getGroupId();
	}

	/**
	 * 获得CMS对象显示页面, 即详细信息查看页面
	 * 
	 * @return String 界面URL
	 * @exception WCMException
	 */
	
	public String getContentShowPage() throws WCMException
	{
		// The show page and the add/edit page build the same group-scoped URL; for group 12 both
		// are ../scm/index.jsp?SCMGroupId=12.
		return DEFAULT_CONTENTADDEDITPAGE
				+ "?SCMGroupId="+getSCMMicroContent().getGroupId();
	}

	/**
	 * 获得CMS对象类型
	 * 
	 * @return int CMS对象类型
	 */
	
	public int getContentType()
	{
		return SCMMicroContent.OBJ_TYPE;
	}

	/**
	 * 获得CMS对象的所有者
	 * 
	 * @return User 内容的所有者
	 * @exception WCMException
	 */
	
	public User getCrUser() throws WCMException
	{
		// Reads the field directly, not through the lazy lookup, so it needs content bound by
		// makeFrom, setSubinstance(CMSObj), setSubstance or an earlier lazy load; getProperty and
		// getPublishPage work the same way.
		return m_oSCMMicroContent.getCrUser();
	}

	/**
	 *  获得CMS对象删除页面
	 * 
	 * @return String 界面URL
	 * @exception WCMException
	 */
	
	public String getDeletePage() throws WCMException
	{
		// Returns a service request query string, not a page path; for id 42 it ends with
		// ObjectIds=42.
		return "serviceId=wcm61_scmmicrocontent&methodName=delete&ObjectIds="+getId();
	}

	/**
	 * 获得描述字符串
	 * 
	 * @return String 返回文件描述字符串
	 * @exception WCMException
	 */
	
	public String getDesc() throws WCMException
	{
		// A missing record is reported in the returned text rather than thrown.
		if( getSCMMicroContent() == null )
			return "没有找到指定的文档[ID="+m_nSCMMcrConID+"]" ;
		
		// Plain posts return their own text untruncated; only the retweet path below is shortened.
		boolean isRetweeted = m_oSCMMicroContent.isRetweeted();
		if(!isRetweeted){
			return m_oSCMMicroContent.toString();
		}
		//-转发微博
		String sDesc=m_oSCMMicroContent.toString();						
		if(CMyString.isEmpty(sDesc)){
			sDesc="转发微博:";
		}
		
		// The retweeted post is fetched through the first publishing account in the list, which is
		// looked up again by id to get the Account passed to the manager.
		Accounts oAccounts = Accounts.findByIds(ContextHelper.getLoginUser(), m_oSCMMicroContent.getPublishAccountIds());
		int nAccountId = oAccounts.getAt(0).getId();
		Account oCurrAccount = Account.findById(nAccountId);
		
		MicroContent oRetweetMC=null;
		// Any failure while fetching the original post is rethrown as a WCMException that carries
		// only its message.
		try {
			
			oRetweetMC=getSCMMicroContentMgr().findById(oCurrAccount, m_oSCMMicroContent.getRetweetedID());				
			
		} catch (Exception e) {     
			String sMsg=e.getMessage();
			throw new WCMException(sMsg);			
		}
		if(oRetweetMC!=null){
			sDesc+=oRetweetMC.getContent();		
		}else{
			sDesc+="未获取到转发微博内容！";	
		}				
		// Keeps at most 20 characters plus an ellipsis: a 26-character description becomes its
		// first 20 characters followed by "...", and one of 20 or fewer characters is returned as
		// is.
		return sDesc.length()>20?sDesc.substring(0,20)+"...":sDesc;
	}

	/**
	 * 获得工作流文档对象
	 * 
	 * @return FlowDoc
	 */
	
	public FlowDoc getFlowDoc()
	{
		return m_oFlowDoc;
	}

	/**
	 * 获得对象所属的工作流
	 * 
	 * @return Flow 工作流
	 * @exception WCMException
	 */
	
	public Flow getOwnerFlow() throws WCMException
	{
		// Returns the flow chosen by setOwnerFlow or passed to setFlow, or null when none applies.
		if( m_oFlow != null )
		{	
			return m_oFlow;
		}
		return null;
	}

	/**
	 * 获得CMS对象属性
	 * 
	 * @param name
	 *            属性名称
	 * @return String CMS对象属性
	 * @exception WCMException
	 */
	
	public String getProperty(String name) throws WCMException
	{
		
		return m_oSCMMicroContent.getPropertyAsString(name);
	}

	/**
	 * 获得发布URL
	 * 
	 * @return String 发布生成的URL
	 * @exception WCMException
	 */
	
	public String getPublishPage() throws WCMException
	{
		return "../scm/index.jsp?SCMGroupId="+m_oSCMMicroContent.getGroupId();
	}

	/**
	 * 获得工作流文档流水号
	 * 
	 * @return long 工作流文档流水号
	 */
	
	public long getSerialNum()
	{
		return m_lSerialNum;
	}

	/**
	 * 获得工作流启动时间
	 * 
	 * @return CMyDateTime 工作流启动时间
	 */
	
	public CMyDateTime getStartTime()
	{
		return m_dtStartTime;
	}

	/**
	 * 获得对象当前状态的描述字符串, 如已修改等
	 * 
	 * @return String 返回该文件当前工作流状态的描述字符串
	 * @exception WCMException
	 */
	
	public String getStatusDesc() throws WCMException
	{
		if( getSCMMicroContent() == null )
			throw new WCMException("无法找到要审核的微博内容!");
	
		Status oStatus = getSCMMicroContent().getFlowStatus();
		return oStatus.getDesc();
	}

	/**
	 * 获得对象的当前工作流状态值
	 * 
	 * @return int 对象的流程状态值
	 * @exception WCMException
	 */
	
	public int getStatusId() throws WCMException
	{
		// Unlike getStatusDesc, a missing record maps to -1 instead of an exception.
		if( getSCMMicroContent()  == null )
			return -1;
		return m_oSCMMicroContent.getStatusId();
	}

	/**
	 * 获得工作流文档对应的内容对象
	 * 
	 * @return CMSObj 实例化的微博对象
	 * @exception WCMException
	 */
	
	public CMSObj getSubinstance() throws WCMException
	{
		// Returns only the bound object, without the lazy lookup, so after setSubinstance(int)
		// alone this is null; PublishMicroContentActionHandler then returns false.
		return m_oSCMMicroContent;
	}

	/**
	 * 获得对应的CMS对象id
	 * 
	 * @return int
	 * @exception WCMException
	 */
	
	public int getSubinstanceId() throws WCMException
	{
		return m_nSCMMcrConID;
	}

	/**
	 * 工作流文档是否已删除
	 * 
	 * @return boolean 工作流文档是否已删除
	 */
	
	public boolean isDeleted()
	{
		// This adapter always reports its workflow document as not deleted.
		return false;
	}

	/**
	 * 设置工作流对象
	 * 
	 * @param _oFlow
	 *            Flow 工作流对象
	 */
	
	public void setFlow(Flow _oFlow)
	{
		m_oFlow = _oFlow;
	}

	/**
	 * 设置工作流文档对象
	 * 
	 * @param _oFlowDoc
	 *            FlowDoc 工作流文档对象
	 */
	
	public void setFlowDoc(FlowDoc _oFlowDoc)
	{
		m_oFlowDoc = _oFlowDoc;
	}

	/**
	 * 设置工作流文档流水号
	 * 
	 * @param _lSerialNum
	 *            long 工作流文档流水号
	 */
	
	public void setSerialNum(long _lSerialNum)
	{
		m_lSerialNum = _lSerialNum;
	}

	/**
	 * 设置工作流启动时间
	 * 
	 * @param _dtStartTime
	 *            CMyDateTime 工作流启动时间
	 */
	
	public void setStartTime(CMyDateTime _dtStartTime)
	{
		m_dtStartTime = _dtStartTime;
	}

	/**
	 * 设置工作流文档对应的CMS对象ID
	 * 
	 * @param _nSubinstance
	 *            int CMS对象ID
	 * @exception WCMException
	 */
	
	public void setSubinstance(int _nSubinstance) throws WCMException
	{
		// Only records the id; the object is loaded later by getSCMMicroContent, and an already
		// bound object or lost flag is left in place.
		m_nSCMMcrConID = _nSubinstance;
	}

	/**
	 * 设置工作流文档对应的CMS对象
	 * 
	 * @param _subinstance
	 *            CMSObj CMS对象
	 * @exception WCMException
	 */
	
	public void setSubinstance(CMSObj _subinstance) throws WCMException
	{
		// An object that is not an SCMMicroContent fails this cast with ClassCastException; unlike
		// makeFrom, this leaves the owning flow and start time unchanged.
		m_oSCMMicroContent = (SCMMicroContent)_subinstance;
		setSubinstance(_subinstance.getId());
	}

	/**
	 * 更新工作流文档对应的内容对象状态值
	 * 
	 * @exception WCMException
	 */
	
	public void updateStatus(User user,int statusId) throws WCMException
	{
		SCMMicroContent oSCMMicroContent = getSCMMicroContent();
		int nOldStatusId = oSCMMicroContent.getStatusId();
		// When the current status id is 1027, the change is skipped entirely.
		if( nOldStatusId == 1027 )return;
		// The manager is fetched from DreamFactory on every call and performs the status change.
		getSCMMicroContentMgr().changeFlowStatus(oSCMMicroContent, Status.findById(statusId));
	}
	
	
	/**
	 * 获得微博管理类
	 */
	private SCMMicroContentMgr getSCMMicroContentMgr(){
		
		// Looks the manager up by the ISCMMicroContentMgr id and casts it, so another registered
		// type fails here with ClassCastException.
		return (SCMMicroContentMgr)DreamFactory.createObjectById("ISCMMicroContentMgr");
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowContent#getId()
	 */
	
	public int getId() {
		return m_nSCMMcrConID;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowContent#getInfo()
	 */
	
	public String getInfo() {
		// Any exception from getDesc is printed and replaced by a fixed message, so this method
		// never throws.
		try {
			return getDesc();
		} catch (Exception e) {
			e.printStackTrace();
			return "获取描述出现异常！！！";
		}
	}
	/* (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowContent#getSubstance()
	 */
	
	public CMSObj getSubstance() {
		return m_oSCMMicroContent;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowContent#getType()
	 */
	
	public int getType() {
		return SCMMicroContent.OBJ_TYPE;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowContent#loadById(int)
	 */
	
	public boolean loadById(int _nId) throws WCMException {
		// Ids of 0 or less are rejected with a NullPointerException, not a WCMException.
		if( _nId <= 0 )
			throw new NullPointerException("实例化工作流对象失败！传入的微博对象ID不合法！SCMMicroContentId = "+_nId);
		
		String sIds = String.valueOf(_nId);
		User oUser = ContextHelper.getLoginUser();		
		// The lookup is made for the logged-in user; a null or empty result is logged and returns
		// false, leaving every field unchanged.
		SCMMicroContents oSCMMicroContents= SCMMicroContents.findByIds(oUser, sIds);
		if(oSCMMicroContents==null||oSCMMicroContents.size()==0){
			logger.error("实例化工作流对象失败！未获取到对应的微博对象！SCMMicroContentId = "+_nId);
			return false;
		}
		SCMMicroContent oSCMMicroContent = (SCMMicroContent)oSCMMicroContents.getAt(0);
		
		this.makeFrom(oSCMMicroContent);
		
		return true;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowContent#makeFrom(com.calbedor.cms.content.CMSObj)
	 */
	
	public void makeFrom(CMSObj _oCMSObj) throws WCMException {
		// Only SCMMicroContent is accepted; any other type throws a RuntimeException naming its
		// class.
		if( _oCMSObj instanceof SCMMicroContent )
		{
			SCMMicroContent oSCMMicroContent = (SCMMicroContent)_oCMSObj;
			makeFrom(oSCMMicroContent);
		}
		else
		{
			throw new RuntimeException("实例化工作流对象失败！传入的对象为非法微博对象："+_oCMSObj.getClassName(true));
		}
	}
	
	/**
	 * 通过传入的微博内容生成工作流复杂对象
	 * @param _oSCMMicroContent
	 * @exception WCMException 
	 */
	private void makeFrom(SCMMicroContent _oSCMMicroContent) throws WCMException {
		// Binding the object also restarts the start time at now and recomputes the owning flow,
		// so each call resets both.
		m_oSCMMicroContent = _oSCMMicroContent;
		m_nSCMMcrConID = _oSCMMicroContent.getId();
		setStartTime(CMyDateTime.now());
		setOwnerFlow();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowContent#setSubstance(com.calbedor.cms.content.CMSObj)
	 */
	
	public void setSubstance(CMSObj obj) {
		// Other types are ignored without error. Unlike makeFrom, the start time is kept, and
		// errors while resolving the flow are only logged.
		if( obj instanceof SCMMicroContent )
		{
			m_oSCMMicroContent = (SCMMicroContent)obj;
			m_nSCMMcrConID = m_oSCMMicroContent.getId();
			try {
				setOwnerFlow();
			} catch (WCMException e) {
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	
	
	/**
	 * 设置工作流
	 * @exception WCMException
	 */
	private void setOwnerFlow() throws WCMException 
	{		
		// A group id of 0 or less skips straight to the end and leaves no flow.
		int nGroupId = m_oSCMMicroContent.getGroupId();
		if (nGroupId > 0 )
		{
			SCMGroup oGroup = SCMGroup.findById(nGroupId);
			if( oGroup == null )
			{
				// A missing group returns without assigning m_oFlow, so any flow set earlier is
				// kept.
				logger.error("获取分组为空！分组ID："+"["+nGroupId+"]");			
				return;
			}			
			int nWorkFlowOfGroup = oGroup.getWorkFlow();
			// A negative group workflow id means no workflow at all, with no fallback to the
			// default.
			if( nWorkFlowOfGroup < 0 )
			{
				m_oFlow = null;
				return;
			}
			//获取当前分组的工作流
			Flow oFlow = Flow.findById(nWorkFlowOfGroup);
			
			//无工作流或者当前工作流不存在，则判断为该用户未绑定工作流，需要获取用户配置的默认工作流
			if ( nWorkFlowOfGroup == 0 || oFlow == null )
			{
				// Group workflow 0, or an id with no flow, falls back to this setting. A value of
				// 0 or empty means no flow, and a non-numeric value throws NumberFormatException
				// out of this method.
				String sDefaultWorkFlow = ConfigServer.getServer().getSysConfigValue("DEFAULT_WORKFLOW_FOR_SCM", "0");
				if ( sDefaultWorkFlow.equals("0") || CMyString.isEmpty(sDefaultWorkFlow))
				{
					m_oFlow = null;
					return;
				}
				int nDefaultWorkFlow = Integer.valueOf(sDefaultWorkFlow);
				oFlow = Flow.findById(nDefaultWorkFlow);
				// A default id with no flow is logged and leaves oFlow null, so the loop below can
				// find no match.
				if( oFlow == null )
					logger.error("用户配置的SCM默认工作流ID有误！不存在工作流ID为"+"["+nDefaultWorkFlow+"]"+"的工作流");		
			}
			
			// Whichever flow was chosen is kept only if its id appears in this comma-separated
			// list; an empty list means no flow.
			String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", "");
			if( CMyString.isEmpty(sWorkFlowIds)){
				m_oFlow = null;
				return;
			}
			//以,做拆解为数字
			String[] pWorkFlowId = sWorkFlowIds.split(",");
			// With chosen flow 5 and the list "3,x,5", entry 3 resolves but does not match, x
			// fails to parse and is logged, and 5 matches, so flow 5 is set. Entries are not
			// trimmed, so " 5" fails to parse.
			for(int i=0;i< pWorkFlowId.length;i++)
			{
				int nCurrWorkFlowId = -1;
				try {
					nCurrWorkFlowId = Integer.valueOf(pWorkFlowId[i]);
				} catch (Exception e) {
					logger.error("用户配置的SCM工作流ID序列存在错误！错误工作流ID：["+pWorkFlowId[i]+"]");
					continue;
				}
				// The id stays -1 here only when the list literally contains -1, which is logged
				// as invalid.
				if( nCurrWorkFlowId == -1)
				{
					logger.error("用户配置的SCM工作流ID序列存在错误！错误工作流ID：["+pWorkFlowId[i]+"]");
				}
				else
				{
					Flow oCurrFlow = Flow.findById(nCurrWorkFlowId);
					if( oCurrFlow == null )
					{
						logger.error("用户配置的SCM工作流ID序列存在错误！错误工作流ID：["+pWorkFlowId[i]+"]");
					}
					else
					{
						// Each entry is compared by id with the chosen flow, and valid entries
						// that do not match are skipped without logging.
						if( (oFlow != null) && (oFlow.getId() == oCurrFlow.getId()))
						{
							setFlow(oFlow);
							return;
						}
						else
							continue;
					}
				}			
			}
		}// 微博所属分组有效
		// Reached when the group id is not positive or when no list entry matches the chosen flow.
		m_oFlow = null;
	}

	
	
	

}
