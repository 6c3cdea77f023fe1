/*
 * Serves AJAX calls for workflows: it creates, edits, imports, exports, copies and deletes flow
 * definitions, binds flows to channels, and moves flow records (FlowDoc) through submit, resubmit,
 * return, refuse, receipt, accept, force-end and take-back. Most public methods read the login
 * user from ContextHelper and resolve an owner from an owner type and id through findOwner. They
 * then check rights with a validateRight overload and delegate to the IFlowServer engine or the
 * FlowEmployMgr, both created by DreamFactory in the constructor. Edits to an existing flow lock
 * it first and release the lock in a finally block only when the lock name matches the caller.
 * Query methods build WCMFilter where clauses with positional parameters in
 * makeQueryFlowsOfHostFilter and makeChildrenWhere, then merge the caller's extra filter into
 * them.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.QueryFlowDocContext;
import com.calbedor.cms.process.config.FlowConfigServer;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.cms.process.definition.FlowEmploys;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowNodeField;
import com.calbedor.cms.process.definition.FlowNodeFields;
import com.calbedor.cms.process.definition.FlowNodes;
import com.calbedor.cms.process.definition.Flows;
import com.calbedor.cms.process.engine.ContentProcessInfo;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.cms.process.engine.FlowNextBranchInfo;
import com.calbedor.cms.process.engine.IInitValueCreator;
import com.calbedor.cms.process.xml.FlowImporter;
import com.calbedor.cms.process.xml.FlowXmlConverter;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.process.element.FlowContentDocumentImpl;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;
import com.calbedor.webframework.xmlserver.IXMLConvertor;
import com.calbedor.webframework.xmlserver.XMLConvertorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 在ajax中调用，获取流转相关的信息
 */
public class ProcessService implements IGlueServiceProvider {
	private static Logger logger = Logger.getLogger(ProcessService.class);
	/**
	 * Manages flow-to-channel employ records for getFlowUsedByChannel, the enable, disable and set
	 * methods, and getFlowEmployment; one instance is created per service object.
	 */
	private FlowEmployMgr m_oFlowEmployMgr = null;
	/**
	 * Engine facade behind every routing action and content query; the static canDocumentIntoFlow
	 * cannot reach this field and obtains its own instance from DreamFactory.
	 */
	private IFlowServer m_oFlowServer = null;
	/**
	 * 显示待处理列表（我的传稿）
	 */
	private final static int VIEW_TYPE_DOWITH = 1;
	/**
	 * 显示已处理列表（送别人）
	 */
	private final static int VIEW_TYPE_DONE = 2;
	/**
	 * 我的流程列表(我发起的。）
	 */
	private final static int VIEW_TYPE_START = 3;

	/**
	 * Both collaborators come from DreamFactory by id; if the factory returns an object of another
	 * type, the cast fails here with a ClassCastException.
	 */
	public ProcessService()
	{
		m_oFlowEmployMgr = (FlowEmployMgr) DreamFactory.createObjectById("FlowEmployMgr");
		m_oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
	}


	/**
	 *  删除指定的流程。
	 * @param _context 调用上下文
	 * @throws Throwable
	 */
	@Override
	public void delete(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		Flows flows = Flows.findByIds(loginUser, _context.getObjectIds());
		// The Flows overload checks right 43 flow by flow before anything is removed, so one flow
		// the user may not delete aborts the whole batch and no flow is removed.
		validateRight(loginUser, flows, 43, I18NMessage.get(ProcessService.class, "ProcessService.label1",
				"删除工作流"));
		flows.removeAll(true);
	}

	/**
	 * 根据全局条件对象和上下文参数查询在指定宿主（对象）中所定义的工作流
	 * @param _context 调用上下文
	 * @return
	 * @throws Throwable
	 */
	@Override
	public Object query(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		// Missing OwnerType or OwnerId default to 0, which findOwner turns into a WCMSystemObject
		// without any lookup.
		int nOwnerType = _context.getValue("OwnerType", 0);
		int nOwnerId = _context.getValue("OwnerId", 0);
		CMSObj owner = findOwner(nOwnerType, nOwnerId);
		// Cached before the right check, so the owner is in the context cache even when the check
		// below throws.
		_context.putContextCacheData("Owner", owner);
		switch (nOwnerType)
		{
		// Type 1 requires an administrator; type 0 also yields a system object but falls to the
		// default branch, where holding any one of RIGHT_INDEXS_WORKFLOW on the owner is enough.
		case 1:
			if (!loginUser.isAdministrator())
				throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label2", "当前用户[")
						+loginUser.getName() + I18NMessage.get(ProcessService.class, "ProcessService.label3", "]不是管理员，无权管理工作流！"));
			break;
		
			default:
			{
				// 验证是否有管理对象范围内的工作流的权限	
				int[] pWorkFlowRightIndexs = WCMRightTypes.RIGHT_INDEXS_WORKFLOW;
				boolean bHasRight = false;
				for (int i = 0; i < pWorkFlowRightIndexs.length; i++)
				{
					if (AuthServer.hasRight(loginUser, owner, pWorkFlowRightIndexs[i]))
					{
						bHasRight = true;
						break;
					}
				}
				if (!bHasRight)
				{
					throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label2", "当前用户[") + loginUser.getName()
							+I18NMessage.get(ProcessService.class, "ProcessService.label4", "]无权管理[")
							+ owner + I18NMessage.get(ProcessService.class, "ProcessService.label5", "]的工作流！"));
				}
			}
		}
		// ContainsChildren widens the where clause to flows on sites and channels under the owner
		// (see makeQueryFlowsOfHostFilter); the caller's extra filter is merged in afterwards.
		WCMFilter filter = makeQueryFlowsOfHostFilter(owner, _context.getValue("ContainsChildren", false));
		filter.mergeWith(_context.getExtraWCMFilter());
		return Flows.openWCMObjs(loginUser, filter);
	}

	/**
	 * 查询指定对象能使用的所有流程（包括系统级上配置的流程）
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public Object queryOptionalFlows(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		int nOwnerType = _context.getValue("OwnerType", 0);
		int nOwnerId = _context.getValue("OwnerId", 0);
		// The owner is resolved first, so an unknown site or channel id throws from findOwner
		// before any flow is queried.
		CMSObj owner = findOwner(nOwnerType, nOwnerId);
		// 分别找到host - site - root对象，并收集所有工作流。
		CMSObj host = null;
		CMSObj root = null;
		Channel channel = null;
		// 101：栏目，103：站点
		if (nOwnerType == 101)
		{
			// Only a positive channel id yields channel-level flows; otherwise the site comes from
			// the owner's SiteId property and the channel query is skipped.
			if (nOwnerId > 0)
			{
				// 指定了某个栏目，则从中找出所在网站
				channel = Channel.findById(nOwnerId);
				host = channel.getSite();
			}
			else
			{
				// 则从owner中找出SiteId
				host = WebSite.findById(owner.getPropertyAsInt("SiteId", 0));
			}
		}
		else if (nOwnerType == 103)
		{
			host = owner;
		}
		// Results are gathered in the order channel, site, system; each query merges the same
		// extra filter separately, so its conditions apply to all three lists.
		Flows flows = new Flows(null);
		if (channel != null)
		{
			WCMFilter chnlFilter = makeQueryFlowsOfHostFilter(channel, false);
			chnlFilter.mergeWith(_context.getExtraWCMFilter());
			flows = Flows.openWCMObjs(loginUser, chnlFilter);
		}
		WCMFilter filter = makeQueryFlowsOfHostFilter(host, false);
		filter.mergeWith(_context.getExtraWCMFilter());
		flows.addWith(Flows.openWCMObjs(loginUser, filter));
		// 查询系统级的流程。
		root = new WCMSystemObject(host.getPropertyAsInt("SiteType", 0));
		WCMFilter rootFilter = makeQueryFlowsOfHostFilter(root, false);
		rootFilter.mergeWith(_context.getExtraWCMFilter());
		flows.addWith(Flows.openWCMObjs(loginUser, rootFilter));
		
		return flows;
	}

	/**
	 * 保存（包括新增、修改）流程
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	@Override
	public int save(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		// A positive object id means editing a stored flow; otherwise a new flow is created and
		// given OwnerType and OwnerId from the request.
		int nFlowId = _context.getObjectId();
		Flow flow = null;
		if (nFlowId > 0)
		{
			flow = findById(nFlowId);
		}
		else
		{
			flow = Flow.createNewInstance();
			flow.setOwner(_context.getValue("OwnerType", 0), _context.getValue("OwnerId", 0));
		}
		// For an existing flow the owner is read from the stored flow, not from the request
		// values.
		CMSObj owner = findOwner(flow.getOwnerType(), flow.getOwnerId());
		// 42：修改工作流，41：新建工作流
		int nRightIndex = (nFlowId > 0) ? 42 : 41;
		String sOperDesc = (nFlowId > 0) ? I18NMessage.get(ProcessService.class, "ProcessService.label6", "修改工作流")
				: I18NMessage.get(ProcessService.class, "ProcessService.label7", "新建工作流");
		// Runs before the lock is taken, so a user without the right never locks the flow; for an
		// existing flow its creator skips the check (see validateRight).
		validateRight(loginUser, owner, flow, nRightIndex, sOperDesc);
		try
		{
			if (flow != null)
			{
				// The lock is taken before properties are copied, so the finally block can release
				// it whichever later step fails.
				flow.validCanEditAndLock(loginUser);
			}
			// Passed as logic fields to setWCMObjectProperties; the flow returned by that call
			// replaces the local reference and is the one saved.
			String[] pLogicFields = { "ObjectId", "HostType", "HostId" };
			flow = (Flow) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _context, flow,
					pLogicFields);
			flow.save(loginUser);
			return flow.getId();
		}
		finally
		{
			// Runs on success and on failure alike; a lock whose locker name differs from the
			// login user's name is left in place.
			if (flow != null && flow.isLocked())
			{
				// 验证是否加锁用户为当前用户才做解锁操作
				if (loginUser.getName().equals(flow.getLockerUserName()))
				{
					flow.unlock();
				}
			}
		}
	}

	/**
	 * 根据Id查找流程
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	@Override
	public Object findById(MethodContext _context) throws Throwable
	{
		Flow flow = findById(_context.getObjectId());
		return flow;
	}

	/**
	 * An id of 0 or below yields null instead of an error, e.g. getChannelsUseingFlow turns that
	 * null into its own not-found message; a positive id matching nothing throws error 200006.
	 */
	private Flow findById(int _nFlowId) throws WCMException
	{
		if (_nFlowId <= 0)
		{
			return null;
		}
		Flow flow = Flow.findById(_nFlowId);
		if (flow == null)
		{
			throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[] {
					String.valueOf(_nFlowId), WCMTypes.getLowerObjName(401) }));
		}
		else
		{
			return flow;
		}
	}

	/**
	 * Unlike findById, any id with no record throws, including 0.
	 */
	private FlowDoc findFlowDocById(int _nFlowDocId) throws WCMException
	{
		FlowDoc flowdoc = FlowDoc.findById(_nFlowDocId);
		if (flowdoc == null)
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label9",
					"没有找到指定的工作流轨迹！[ID=") + _nFlowDocId + "]");
		}
		return flowdoc;
	}

	@Override
	public Object findByIds(MethodContext _context) throws Throwable
	{
		return null;
	}

	/**
	 * 导入工作流配置
	 * @param _context
	 */
	public Reports importFlows(MethodContext _context) throws WCMException
	{
		User loginUser = getLoginUser();
		// Name of the file handed to importFromFile below.
		String sImportFile = _context.getValue("ImportFile");

		int nOwnerType = _context.getValue("OwnerType", 0);
		int nOwnerId = _context.getValue("OwnerId", 0);
		CMSObj owner = findOwner(nOwnerType, nOwnerId);
		if (owner == null)
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label10",
					"没有找到指定ID为[") + nOwnerId
					+ I18NMessage.get(ProcessService.class, "ProcessService.label11", "]、类型为[") + nOwnerType +
							I18NMessage.get(ProcessService.class, "ProcessService.label12", "]的导入目标！"));
		}
		// Right 45 is checked on the target owner; the null flow means no creator shortcut
		// applies.
		int nRightIndex = 45;
		validateRight(loginUser, owner, null, nRightIndex, I18NMessage.get(ProcessService.class, "ProcessService.label13",
				"导入工作流"));
		// Mode 1 is also used by createFrom, while fromXML uses mode 2; infoview ids from the file
		// are not kept here, unlike fromXML.
		FlowImporter importer = new FlowImporter(loginUser, 1);
		importer.setImportWithInfoviewId(false);
		importer.setOwner(owner);
		Reports reports = null;
		try
		{
			reports = importer.importFromFile(sImportFile, null);
		}
		catch (Throwable ex)
		{
			// Every failure of the import, runtime errors included, is rethrown as a WCMException
			// reporting invalid XML content or structure, with the original as cause.
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label14", "要导入的XML内容或者结构不合法！"), ex);
		}
		return reports;
	}

	/**
	 * 导出（备份）工作流配置。
	 * @param _context
	 * @return 导出文件名
	 * @throws Throwable
	 */
	public String exportFlows(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		String sFlowIds = _context.getObjectIds();
		// Each flow needs right 44 on its owner unless the user created it; the first refusal
		// aborts before any file is written.
		Flows flows = Flows.findByIds(getLoginUser(), sFlowIds);
		int nRightIndex = 44;
		validateRight(loginUser, flows, nRightIndex, I18NMessage.get(ProcessService.class, "ProcessService.label15",
				"导出工作流"));
		FlowXmlConverter converter = new FlowXmlConverter();
		// FilesMan supplies a fresh name with prefix ST and suffix .xml; only the bare file name,
		// without directories, is returned to the caller.
		String sXmlFile = FilesMan.getFilesMan().getNextFileName("ST", ".xml",null,true);
		converter.toXMLFile(flows, sXmlFile);
		return CMyFile.extractFileName(sXmlFile);
	}

	/**
	 * 获取流程配置文件的内容
	 * @return
	 * @throws Throwable
	 */
	public String getConfigContent() throws Throwable
	{
		// Looked up from the factory on every call; a null result is reported as a factory
		// misconfiguration rather than surfacing as a NullPointerException.
		FlowConfigServer aFlowConfigServer = (FlowConfigServer) DreamFactory.createObjectById("FlowConfigServer");
		if (aFlowConfigServer == null)
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label16",
					"FlowConfigServer在工厂中配置不正确！"));
		}
		return aFlowConfigServer.getConfigFileContent();
	}

	public String toXML(MethodContext _context) throws Throwable
	{
		Flow flow = null;
		// A positive object id selects the flow directly; otherwise the flow is the one owning the
		// content given by ContentType and ContentId, and a missing content or flow throws error
		// 200006.
		if (_context.getObjectId() > 0)
		{
			flow = findById(_context.getObjectId());
		}
		else
		{
			int nContentType = _context.getValue("ContentType", 0);
			int nContentId = _context.getValue("ContentId", 0);
			IFlowContent content = FlowContentFactory.makeFlowContent(nContentType, nContentId);
			if (content == null)
			{
				throw new WCMException(200006,
						I18NMessage.get(ProcessService.class, "ProcessService.label17", "指定的内容[Type=")
						+ nContentType + ", Id="+nContentId+I18NMessage.get(ProcessService.class, "ProcessService.label18", "]没有找到！"));
			}
			flow = content.getOwnerFlow();
			if (flow == null)
			{
				throw new WCMException(200006,
						I18NMessage.get(ProcessService.class, "ProcessService.label19", "由于指定的内容[Type=") + nContentType
								+ ", Id=" + nContentId
								+ I18NMessage.get(ProcessService.class, "ProcessService.label20", "]没有配置工作流，或者其原先使用的工作流已不复存在，因此无法获取其工作流图的相关信息！"));
			}
		}

		FlowXmlConverter xmlConverter = new FlowXmlConverter();
		String result = xmlConverter.toXMLString(flow);
		return result;
	}

	/**
	 * 此方法的语义为保存数据库，而非读取数据库。
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public Reports fromXML(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		int nFlowId = _context.getObjectId();
		Flow flow = null;
		if (nFlowId > 0)
		{
			flow = findById(nFlowId);
		}
		CMSObj owner = null;
		// An existing flow keeps its stored owner; for a new flow the owner comes from OwnerType
		// and OwnerId in the request, defaulting to the system object when they are absent.
		if (flow != null)
		{
			owner = findOwner(flow.getOwnerType(), flow.getOwnerId());
		}
		else
		{
			owner = findOwner(_context.getValue("OwnerType", 0), _context.getValue("OwnerId", 0));
		}

		// Same right and text selection as save: 42 with the edit text for a positive id, 41 with
		// the create text otherwise.
		int nRightIndex = (nFlowId > 0) ? 42 : 41;
		String sOperDesc = (nFlowId > 0) ? I18NMessage.get(ProcessService.class, "ProcessService.label6", "修改工作流")
				: I18NMessage.get(ProcessService.class, "ProcessService.label7", "新建工作流");
		validateRight(loginUser, owner, flow, nRightIndex, sOperDesc);
		try
		{
			if (flow != null)
			{
				// Locked only when editing; the finally block below releases it only for the same
				// user name.
				flow.validCanEditAndLock(loginUser);
			}
			// Mode 2 import that keeps node fields and infoview ids and attaches the result to the
			// resolved owner; the XML text comes from the FlowXML request value.
			FlowImporter importer = new FlowImporter(loginUser, 2);
			importer.setImportWithFlowNodeFields(true);
			importer.setImportWithInfoviewId(true);
			importer.setOwner(owner);
			// Updating option-mark enums is opt-in and defaults to false when the request omits
			// it.
			boolean bUpdateOptMarkEnum = _context.getValue("UpdateOptMarkEnum",false);
			importer.setImportWithOptMarkEnum(bUpdateOptMarkEnum);
			Reports reports = importer.importFromXMLContent(_context.getValue("FlowXML"));
			// 修改导入错误信息标题，使之与实际情形一致
			List fails = reports.getFailedReporter();

			// With no failures every success report is retitled with the operation text plus
			// success; otherwise only the failure reports are retitled and success reports keep
			// the importer's titles.
			if (fails == null || fails.size() == 0)
			{
				List succs = reports.getSucessedReporter();
				for (int i = 0; i < succs.size(); i++)
				{
					Report report = (Report)succs.get(i);
					report.setRportTitle(sOperDesc + I18NMessage.get(ProcessService.class, "ProcessService.label23", "成功！"));
				}
				reports.setTitle(sOperDesc + I18NMessage.get(ProcessService.class, "ProcessService.label24", "成功"));
			}
			else
			{
				for (int i = 0; i<fails.size();i++)
				{
					Report report = (Report)fails.get(i);
					report.setRportTitle(sOperDesc+I18NMessage.get(ProcessService.class, "ProcessService.label21", "失败！"));
				}
				reports.setTitle(sOperDesc + I18NMessage.get(ProcessService.class, "ProcessService.label22", "失败"));
			}
			return reports;
		}
		finally
		{
			if (flow != null && flow.isLocked())
			{
				// 验证是否加锁用户为当前用户才做解锁操作
				if (loginUser.getName().equals(flow.getLockerUserName()))
				{
					flow.unlock();
				}
			}
		}

	}

	/**
	 * 根据栏目Id获取该栏目应用的流程。
	 * @param _context
	 * @return
	 */
	public Flow getFlowUsedByChannel(MethodContext _context) throws WCMException
	{
		// findOwner throws for an unknown channel id, so the lookup only runs on an existing
		// channel.
		Channel channel = (Channel) findOwner(101, _context.getObjectId());
		return m_oFlowEmployMgr.getFlow(channel);
	}

	/**
	 * 查询使用此流程的所有栏目
	 * @param _context
	 * @return
	 */
	public Channels getChannelsUseingFlow(MethodContext _context) throws WCMException
	{
		int nObjectId = _context.getObjectId();
		WCMFilter filter = _context.getExtraWCMFilter();
		// findById returns null only for ids of 0 or below, which the check below turns into a
		// not-found error.
		Flow flow = findById(nObjectId);
		if (flow == null)
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label25", "找不到[ID=") + nObjectId
					+ I18NMessage.get(ProcessService.class, "ProcessService.label5", "]的工作流！"));
		}
		// Two checks apply: this one for setting employment, then validateRight with the workflow
		// rights inside getFlowEmployment.
		validateSetEmployRight(getLoginUser(), flow, I18NMessage.get(ProcessService.class, "ProcessService.label26", "查看工作流的配置情况"));
		return getFlowEmployment(flow, filter);
	}

	/**
	 * 验证是否可以设置流程和栏目的关系。
	 * 规则：管理员，或在流程所属栏目的站点上拥有任一设置流程权限的用户。
	 * @throws WCMException 如果没有权限，则抛出“权限不够”的异常。
	 */
	private void validateSetEmployRight(User _loginUser, Flow _flow, String _sOperDesc) throws WCMException
	{
		// Administrators pass at once; any other user passes only when the flow's owner is a
		// BaseChannel and the user holds one of SET_FLOW_EMPLOY_RIGHTS on that channel's site.
		if (_loginUser.isAdministrator())
			return;
		boolean bHasRight = false;
		CMSObj owner = findOwner(_flow.getOwnerType(), _flow.getOwnerId());
		if (owner instanceof BaseChannel)
		{
			WebSite site = ((BaseChannel) owner).getSite();
			for (int i = 0; i < WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS.length; i++)
			{
				if (AuthServer.hasRight(_loginUser, site, WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS[i]))
				{
					bHasRight = true;
					break;
				}
			}
		}
		if (!bHasRight)
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label27", "您没有权限") + _sOperDesc);
		}
	}

	/**
	 * 获取指定内容所流转的工作流相关信息
	 * @param _context
	 * @return ContentProcessInfo
	 * @throws WCMException
	 */
	public ContentProcessInfo getProcessInfoOfContent(MethodContext _context) throws WCMException
	{
		int nContentType = _context.getValue("ContentType", 0);
		int nContentId = _context.getValue("ContentId", 0);
		// The factory wraps the content named by type and id; a null result is reported as error
		// 200006 before the engine is asked.
		IFlowContent content = FlowContentFactory.makeFlowContent(nContentType, nContentId);
		if (content == null)
		{
			throw new WCMException(200006,
					I18NMessage.get(ProcessService.class, "ProcessService.label17", "指定的内容[Type=")
					+ nContentType + ", Id="+nContentId+I18NMessage.get(ProcessService.class, "ProcessService.label18", "]没有找到！"));
		}
		return m_oFlowServer.getProcessInfoOfContent(content);
	}

	private Channels getFlowEmployment(Flow _flow, WCMFilter _filter) throws WCMException
	{
		User loginUser = getLoginUser();
		// Uses the array overload: the flow's creator, or anyone holding one of
		// RIGHT_INDEXS_WORKFLOW on the flow's owner, passes.
		validateRight(loginUser, null, _flow, WCMRightTypes.RIGHT_INDEXS_WORKFLOW, I18NMessage.get(ProcessService.class, "ProcessService.label28", "工作流查看"));
		// Channels employing the flow are loaded into a Channels list bound to the login user, by
		// employer type 101 and table WCMCHANNEL; getEmploymentInfoByIds passes a null filter.
		return (Channels) m_oFlowEmployMgr.getChannelsUseingFlow(_flow, new Channels(loginUser),
				101, "WCMCHANNEL", _filter);
	}

	/**
	 * 将一个流程配置到一个栏目上
	 * @param _context
	 * @throws WCMException
	 */
	public void enableFlowToChannel(MethodContext _context) throws WCMException
	{
		User loginUser = getLoginUser();
		// FlowId defaults to 0 when absent, and findById then returns null instead of throwing.
		Flow flow = findById(_context.getValue("FlowId", 0));
		int nEmployerType = 101;
		int nEmployerId = _context.getObjectId();
		Channel channel = (Channel)findOwner(nEmployerType, nEmployerId);
		// Right 13 is checked on the target channel, with the creator shortcut when the flow is
		// known.
		int nRightIndex = 13;
		validateRight(loginUser, channel, flow, nRightIndex, I18NMessage.get(ProcessService.class, "ProcessService.label29", "给栏目[")+
				channel.getDispDesc() + "][ID=" + channel.getId() + I18NMessage.get(ProcessService.class, "ProcessService.label30", "]设置工作流"));
		m_oFlowEmployMgr.setFlow(channel, flow.getId());
	}

	/**
	 * 取消某个流程在某个栏目上的配置
	 * @param _context
	 * @throws WCMException
	 */
	public void disableFlowToChannel(MethodContext _context) throws WCMException
	{
		User loginUser = getLoginUser();
		// Flow.findById is called directly, so a missing flow gives null instead of an error, and
		// that null selects the channel-right branch below.
		Flow flow = Flow.findById(_context.getValue("FlowId", 0));
		int nEmployerType = 101;
		// The channel id is read from the ObjectId value, not through getObjectId().
		int nEmployerId = _context.getValue("ObjectId", 0);
		Channel channel = (Channel)findOwner(nEmployerType, nEmployerId);
		if (flow == null)
		{
			int nRightIndex = 13;
			validateRight(loginUser, channel, null, nRightIndex, I18NMessage.get(ProcessService.class, "ProcessService.label29", "给栏目[")+
					channel.getDispDesc() + "][ID=" + channel.getId() + I18NMessage.get(ProcessService.class, "ProcessService.label30", "]设置工作流"));
		}
		else
			validateSetEmployRight(getLoginUser(), flow, I18NMessage.get(ProcessService.class, "ProcessService.label26", "查看工作流的配置情况"));	
		// FlowId is not passed on; the call is made with the channel alone.
		m_oFlowEmployMgr.clearEmploysOfEmployer(channel);
	}

	/**
	 * 将一个流程配置到多个栏目上。
	 * @param _context
	 * @throws WCMException
	 */
	public void setChannelEmployersOfFlow(MethodContext _context) throws WCMException
	{
		User loginUser = getLoginUser();
		Flow flow = findById(_context.getValue("FlowId", 0));
		int nEmployerType = 101;
		validateSetEmployRight(getLoginUser(), flow, I18NMessage.get(ProcessService.class, "ProcessService.label31", "维护工作流的配置情况"));
		// The object ids are split on commas into channel ids, e.g. "3,7" becomes [3, 7], and
		// handed to setEmployersOfFlow with employer type 101.
		m_oFlowEmployMgr.setEmployersOfFlow(loginUser, flow.getId(), nEmployerType, CMyString.splitToInt(
				_context.getObjectIds(), ","));
	}

	/**
	 * 去掉一个流程在多个栏目上的配置。
	 * @param _context
	 * @throws WCMException
	 */
	public void removeChannelEmployersOfFlow(MethodContext _context) throws WCMException
	{
		User loginUser = getLoginUser();
		Flow flow = findById(_context.getValue("FlowId", 0));
		int nEmployerType = 101;
		int[] arRightIndexes = WCMRightTypes.RIGHT_INDEXS_WORKFLOW;
		// The flow's creator, or a holder of any workflow right on its owner, may remove the
		// bindings.
		validateRight(loginUser, null, flow, arRightIndexes, I18NMessage.get(ProcessService.class, "ProcessService.label32", "维护工作流[") + flow.getName() +
				"][ID=" + flow.getId() + I18NMessage.get(ProcessService.class, "ProcessService.label33", "]的配置关系!"));
		int[] pEmployerIds = CMyString.splitToInt(_context.getObjectIds(), ",");
		// Builds one statement for all ids, e.g. ids "5,9" give FlowId=? and EmployerType=? and
		// EmployerId in(?,?) with values [flowId, 101, 5, 9], bound in that order.
		WCMFilter filter = new WCMFilter("", null, "");
		// 构造类似此语句：where FlowId=? and EmployerType=? and EmployerId in(?,?,?,...)
		String sWhere = "FlowId=? and EmployerType=? and EmployerId in(";
		filter.addSearchValues(flow.getId());
		filter.addSearchValues(nEmployerType);
		for (int i = 0; i < pEmployerIds.length; i++)
		{
			if (i == 0)
			{
				sWhere += "?";
			}
			else
			{
				sWhere += ",?";
			}
			filter.addSearchValues(pEmployerIds[i]);
		}
		sWhere += ")";
		filter.setWhere(sWhere);
		// Matching employ records are loaded first and then removed together.
		FlowEmploys.openWCMObjs(loginUser, filter).removeAll(true);
	}

	/**
	 * 获取在指定工作流中流转的内容
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	public IFlowContent[] getContentsInFlow(MethodContext _context) throws WCMException
	{
		User loginUser = getLoginUser();
		Flow flow = findById(_context.getObjectId());
		// Right 46 on the flow's owner, or being the flow's creator, is required to list its
		// contents.
		validateRight(loginUser, null, flow, 46, I18NMessage.get(ProcessService.class, "ProcessService.label34", "查看在指定工作流中流转的文档！"));
		return m_oFlowServer.getFlowContentsInFlow(flow);
	}

	/**
	 * 获取指定用户的传稿列表。
	 * @param _MethodContext
	 * @return IFlowContent[]
	 * @throws WCMException
	 */
	public IFlowContent[] getContentsOfUser(MethodContext _MethodContext) throws WCMException
	{
		User loginUser = getLoginUser();
		// ViewType defaults to 1 (pending list); 2 gives the list of contents handled, 3 the list
		// started by the user, and any other value throws at the switch below.
		int nViewType = _MethodContext.getValue("ViewType", VIEW_TYPE_DOWITH);
		String sCurrUserName = _MethodContext.getValue("CurrUser");
		String sSearchValue = _MethodContext.getValue("SearchValue");
		String sSearchType = _MethodContext.getValue("searchType");
		String sOrderBy = _MethodContext.getValue("OrderBy");
		CPager pager = new CPager();
		pager.setPageSize(_MethodContext.getPageSize());
		pager.setCurrentPageIndex(_MethodContext.getPageIndex());
		QueryFlowDocContext queryFlowDocContext = new QueryFlowDocContext();
		String sSearchFileds = _MethodContext.getValue("searchFields");
		// searchFields names request keys whose values are collected, e.g. "Title,Author" maps
		// Title and Author to their request values in the map stored as ValueMap.
		if (!CMyString.isEmpty(sSearchFileds))
		{
			String[] searchFileds = sSearchFileds.split(",");
			Map map = new HashMap();
			for (int i = 0; i < searchFileds.length; i++)
			{
				map.put(searchFileds[i], _MethodContext.getValue(searchFileds[i]));
			}
			queryFlowDocContext.setParameterValue("ValueMap", map);
		}
		User currUser = User.findByName(sCurrUserName);
		// Administrators may view any user's list; for others an unknown CurrUser, or any user
		// other than themselves, falls back to the login user.
		if (currUser == null || (!loginUser.isAdministrator() && currUser.getId() != loginUser.getId()))
		{
			currUser = loginUser;
		}
		queryFlowDocContext.setCurrUser(currUser);
		queryFlowDocContext.setPager(pager);
		queryFlowDocContext.setContentType(_MethodContext.getValue("ObjType", -1));
		// Stored before the query runs; the request attribute and the query context hold the same
		// pager object.
		_MethodContext.getServiceContext().getRequest().setAttribute("PAGER", pager);
		if (sSearchValue != null)
		{
			queryFlowDocContext.setParameter("SearchValue", sSearchValue);
		}

		if (sOrderBy != null)
		{
			queryFlowDocContext.setParameter("OrderBy", sOrderBy);
		}
		if (sSearchType != null)
		{
			queryFlowDocContext.setParameter("SearchType", sSearchType);
		}
		if (sSearchFileds != null)
		{
			queryFlowDocContext.setParameter("SearchFileds", sSearchFileds);
		}
		switch (nViewType)
		{
		case VIEW_TYPE_DOWITH:
			return m_oFlowServer.getFlowContentsOfUser(queryFlowDocContext);
		case VIEW_TYPE_DONE:
			return m_oFlowServer.getFlowContentsDoneByUser(queryFlowDocContext);
		case VIEW_TYPE_START:
			return m_oFlowServer.getFlowContentsStartByUser(queryFlowDocContext);
		default:
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label35", "不支持的视图类型[") + nViewType + I18NMessage.get(ProcessService.class, "ProcessService.label65", "]！"));
		}
	}

	/**
	 * 获取指定流程内容所经过的流程轨迹
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public FlowDocs getFlowDocsOfContent(MethodContext _context) throws Throwable
	{
		int nContentType = _context.getValue("ContentType", 0);
		int nContentId = _context.getValue("ContentId", 0);
		IFlowContent content = FlowContentFactory.makeFlowContent(nContentType, nContentId);
		if (content == null)
		{
			throw new WCMException(200006,
					I18NMessage.get(ProcessService.class, "ProcessService.label17", "指定的内容[Type=")
					+ nContentType + ", Id="+nContentId+I18NMessage.get(ProcessService.class, "ProcessService.label18", "]没有找到！"));
		}
		// The caller's extra filter is passed through to the engine's trace query.
		return m_oFlowServer.getFlowDocs(content, _context.getExtraWCMFilter());
	}

	/**
	 * 发送收到回执
	 * @param _MethodContext
	 * @return
	 * @throws WCMException
	 */
	public boolean doReceive(MethodContext _MethodContext) throws WCMException
	{
		return sendReceipt(_MethodContext, false);
	}
	
	/**
	 * 退稿方法
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public boolean backTo(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		// Records are looked up with the login user as dealer; per the message in submitTo,
		// records sent to others or deleted do not come back, and an empty result here ends
		// without error.
		FlowDocs flowDocs = FlowDocs.findByIdsOfDealer(loginUser,_context.getObjectIds(),loginUser);
		// One context serves every record; only CurrFlowDoc changes per iteration, so the
		// description and notify types apply to all of them.
		FlowContext context = new FlowContext();
		context.setCurrUser(loginUser);
		context.setPostUser(loginUser);
		context.setPostDesc(_context.getValue("PostDesc"));
		context.setNotifyTypes(_context.getValue("NotifyTypes"));
		String sApplyExtension = _context.getValue("ApplyExtension");
		// ApplyExtension is forwarded only when it is exactly "1"; any other value leaves the
		// property unset.
		if (!CMyString.isEmpty(sApplyExtension) && "1".equals(sApplyExtension))
			context.setProperty("ApplyExtension", "1");
		int nSize = flowDocs.size();
		for (int i=0;i<nSize;i++)
		{
			FlowDoc flowDoc = (FlowDoc)flowDocs.getAt(i);
			if (flowDoc != null)
			{
				context.setCurrFlowDoc(flowDoc);
				m_oFlowServer.backTo(context);
			}
		}
		return true;
	}
	
	/**
	 * 拒稿方法
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public boolean refuse(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		FlowDocs flowDocs = FlowDocs.findByIdsOfDealer(loginUser,_context.getObjectIds(),loginUser);
		FlowContext context = new FlowContext();
		context.setCurrUser(loginUser);
		context.setPostUser(loginUser);
		// Unlike backTo, no notify types or ApplyExtension are passed to the engine.
		context.setPostDesc(_context.getValue("PostDesc"));

		int nSize = flowDocs.size();
		for (int i=0;i<nSize;i++)
		{
			FlowDoc flowDoc = (FlowDoc)flowDocs.getAt(i);
			if (flowDoc != null)
			{
				context.setCurrFlowDoc(flowDoc);
				m_oFlowServer.refuse(context);
			}
		}
		return true;
	}
	
	/**
	 * 强制终止工作流方法
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public boolean forceEnd(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		int nContentType = _context.getValue("ContentType", 0);
		int nContentId = _context.getValue("ContentId", 0);
		IFlowContent content = FlowContentFactory.makeFlowContent(nContentType, nContentId);
		if (content == null)
		{
			throw new WCMException(200006,
					I18NMessage.get(ProcessService.class, "ProcessService.label17", "指定的内容[Type=")
					+ nContentType + ", Id="+nContentId+I18NMessage.get(ProcessService.class, "ProcessService.label18", "]没有找到！"));
		}
		
		// The content is given both to the constructor and through setFlowContent; current and
		// post user are the login user.
		FlowContext context = new FlowContext(loginUser,content);
		context.setCurrUser(loginUser);
		context.setPostUser(loginUser);
		context.setPostDesc(_context.getValue("PostDesc"));
		context.setFlowContent(content);
		m_oFlowServer.forceEnd(context);
		
		return true;
	}
	
	/**
	 * 提交
	 * @param _context
	 * @throws Throwable
	 */
	public void submitTo(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		// The context, including next node and recipients, is built once and reused for every
		// record.
		FlowContext context = createFlowContextFrom(_context, loginUser);
		FlowDocs flowDocs = FlowDocs.findByIdsOfDealer(loginUser, _context.getObjectIds(), loginUser);
		// An empty lookup throws with the requested ids, while reSubmitTo and backTo silently do
		// nothing in that case.
		if(flowDocs.isEmpty())
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label36","您要处理的内容可能是给其它人的或者被删除了！ObjectIds=")+_context.getObjectIds());
		}
		int nSize = flowDocs.size();
		for (int i = 0; i < nSize; i++)
		{
			FlowDoc flowDoc = (FlowDoc) flowDocs.getAt(i);
			if (flowDoc != null)
			{
				context.setCurrFlowDoc(flowDoc);
				m_oFlowServer.submitTo(context);
			}
		}
	}
	
	/**
	 * 重新提交
	 * @param _context
	 * @throws Throwable
	 */
	public void reSubmitTo(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		FlowContext context = createFlowContextFrom(_context, loginUser);
		// Records are found with the login user as poster rather than dealer, matching a resubmit
		// of records the user sent.
		FlowDocs flowDocs = FlowDocs.findByIdsOfPoster(loginUser, _context.getObjectIds(), loginUser);
		int nSize = flowDocs.size();
		for (int i = 0; i < nSize; i++)
		{
			FlowDoc flowDoc = (FlowDoc) flowDocs.getAt(i);
			if (flowDoc != null)
			{
				context.setCurrFlowDoc(flowDoc);
				m_oFlowServer.resubmitTo(context);
			}
		}
	}

	/*
	 * 根据网页提交上来的参数创建一个流程上下文。
	 */
	private FlowContext createFlowContextFrom(MethodContext _context, User _loginUser) throws WCMException
	{
		FlowNode nextNode = FlowNode.findById(_context.getValue("NextNodeId", 0));
		Users toUsers = null;
		String sToUserIds = _context.getValue("ToUserIds");
		// ToUserIds is optional; when absent or empty the recipients stay null.
		if (sToUserIds != null && sToUserIds.length() > 0)
		{
			toUsers = Users.findByIds(null, sToUserIds);
		}
		FlowContext context = new FlowContext();
		context.setCurrUser(_loginUser);
		context.setPostUser(_loginUser);
		context.setPostDesc(_context.getValue("PostDesc"));
		context.setNextNode(nextNode);
		context.setToUsers(toUsers);
		context.setNotifyTypes(_context.getValue("NotifyTypes"));
		// ReffererTo is stored as a string property and defaults to "false" when the request
		// leaves it empty.
		String sReffererTo = "false";
		if (!CMyString.isEmpty(_context.getValue("ReffererTo")))
			sReffererTo = _context.getValue("ReffererTo");
		context.setProperty("ReffererTo",sReffererTo);
		return context;
	}

	/**
	 * 获取可以指定的下一节点。
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public FlowNodes getNextNodes(MethodContext _context) throws Throwable
	{
		FlowDoc flowDoc = FlowDoc.findById(_context.getObjectId());
		// For a resubmit with more than one candidate, the record's current node is moved to the
		// front, e.g. [B, A, C] with current node A becomes [A, B, C].
		boolean bResubmit = _context.getValue("Resubmit", false);
		FlowNodes nodes = m_oFlowServer.getNextFlowNodes(flowDoc,bResubmit);
		if (bResubmit && nodes.size() > 1)
		{
			// 将自己置于首位
			FlowNode node = flowDoc.getNode();
			nodes.remove(node.getId(), false);
			nodes.addElement(node, 0);
		}
		return nodes;
	}

	/**
	 * 获取`当前流转`之前以及`当前流转`的节点
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	public FlowNodes getProcessedNodes(MethodContext _context) throws WCMException
	{
		// 检测数据有效性
		int nCurrFlowDocId = _context.getObjectId();
		// Only 0 is rejected here; a negative id goes on to FlowDoc.findById and fails as not
		// found.
		if (nCurrFlowDocId == 0)
			throw new WCMException("传入的当前轨迹Id必须大于0！");
		// 找到传入的轨迹
		FlowDoc flowdoc = FlowDoc.findById(nCurrFlowDocId);
		if (flowdoc == null)
			throw new WCMException("没有找到Id为【！" + nCurrFlowDocId + "】的流转轨迹！");

		FlowNodes nodes = m_oFlowServer.getProcessedFlowNodes(flowdoc);
		return nodes;
	}

	/**
	 * 获取指定轨迹的工作模式分隔结束节点
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	public FlowNodes getWorkModalSepretorEndNodes(MethodContext _context) throws WCMException
	{
		// 检测数据有效性
		int nCurrFlowDocId = _context.getObjectId();
		// Same validation as getProcessedNodes: 0 is rejected, an unknown id throws as not found.
		if (nCurrFlowDocId == 0)
			throw new WCMException("传入的当前轨迹Id必须大于0！");
		// 找到传入的轨迹
		FlowDoc flowdoc = FlowDoc.findById(nCurrFlowDocId);
		if (flowdoc == null)
			throw new WCMException("没有找到Id为【！" + nCurrFlowDocId + "】的流转轨迹！");

		FlowNodes nodes = m_oFlowServer.getWorkModalSepretorEndNodes(flowdoc);
		return nodes;
	}

	/**
	 * 提交到下一环节
	 * @param _context
	 * @throws Throwable
	 */
	public void autoToNextNode(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		FlowContext context = createFlowContextFrom(_context, loginUser);
		FlowDocs flowDocs = FlowDocs.findByIdsOfDealer(loginUser, _context.getObjectIds(), loginUser);
		if(flowDocs.isEmpty())
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label36","您要处理的内容可能是给其它人的或者被删除了！ObjectIds=")+_context.getObjectIds());
		}
		int nSize = flowDocs.size();
		for (int i = 0; i < nSize; i++)
		{
			FlowDoc flowDoc = (FlowDoc) flowDocs.getAt(i);
			if (flowDoc != null)
			{
				context.setCurrFlowDoc(flowDoc);
				// The next node comes from NextNodeId in the request and is the same for every
				// record in the batch.
				m_oFlowServer.autoToNextNode(context, context.getNextNode());
			}
		}

	}

	/**
	 * 处理回执
	 * @param _MethodContext
	 * @param _bIsAccept 是否为会签
	 * @return
	 * @throws WCMException
	 */
	private boolean sendReceipt(MethodContext _MethodContext, boolean _bIsAccept) throws WCMException
	{
		// Shared by doReceive (false) and doAccept (true); records not dealt to the login user are
		// left out by the lookup, and true is returned even when none matched.
		User loginUser = getLoginUser();
		FlowDocs flowDocs = FlowDocs.findByIdsOfDealer(loginUser, _MethodContext.getObjectIds(), loginUser);
		FlowContext context = new FlowContext();
		context.setPostUser(loginUser);
		context.setCurrUser(loginUser);
		int nSize = flowDocs.size();
		for (int i = 0; i < nSize; i++)
		{
			FlowDoc flowDoc = (FlowDoc) flowDocs.getAt(i);
			if (flowDoc != null)
			{
				context.setCurrFlowDoc(flowDoc);
				if (_bIsAccept)
				{
					m_oFlowServer.doAccept(context);
				}
				else
				{
					m_oFlowServer.doReceive(context);
				}
			}
		}
		return true;
	}

	/**
	 * 会签
	 * @param _MethodContext
	 * @return
	 * @throws WCMException
	 */
	public boolean doAccept(MethodContext _MethodContext) throws WCMException
	{
		return sendReceipt(_MethodContext, true);
	}

	/**
	 * 获得流程轨迹FlowDocId到下节点NextNodeId时的分支信息。
	 * 包括接收人信息、递交人信息、分支对应的用户群、分支对应的文档状态、通知方式。
	 * @param _context
	 * @return BranchInfo形式的XML
	 * @throws Throwable
	 */
	public String getBranchInfo(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		// 获取输入参数FlowDocId和NextNodeId
		FlowDoc flowDoc = findFlowDocById(_context.getValue("FlowDocId",0));
		int nNextNodeId = _context.getValue("NextNodeId",0);
		boolean bResubmit = _context.getValue("ReSubmit", false);

		// A resubmit requires the login user to be the poster, compared by name ignoring case;
		// otherwise the user must be the recipient, compared by id.
		if(bResubmit){
			if(!loginUser.getName().equalsIgnoreCase(flowDoc.getPostUserName())){
				logger.error(I18NMessage.get(ProcessService.class, "ProcessService.label37", "对不起，这个事务不需要您递交的！递交人为[")+flowDoc.getToUser()+"]");
				throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label38", "对不起，这个事务不是由您递交的，不能获取分支信息！"));
			}			
		}else{
			if(flowDoc.getToUserId()!= loginUser.getId()){
				logger.error(I18NMessage.get(ProcessService.class, "ProcessService.label39", "对不起，这个事务不需要您来处理！处理人为[") + flowDoc.getToUser()+"]");
				throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label40", "对不起，这个事务不需要您来处理！"));
			}				
		}

		// Computes recipients, target status, group range, notify types and passed users for the
		// step from this record to NextNodeId.
		FlowNextBranchInfo branchInfo = new FlowNextBranchInfo(loginUser, flowDoc,nNextNodeId,bResubmit);
		Users toUsers = branchInfo.getToUsers();
		Status status = branchInfo.getChangeStatus();
		StringBuffer sbResult = null;
		String sUsersInfo = "";
		// A missing XML converter leaves every user section out, while the group, status and
		// notify sections are still written.
		IXMLConvertor convertorOfUser = XMLConvertorFactory.createConvertor(Users.class);
		if (convertorOfUser != null && toUsers != null && toUsers.size()!=0)
		{
			// SelectFields is overwritten on the shared context before each conversion to pick the
			// columns written for that user list.
			_context.setValue("SelectFields","UserId,TrueName,UserName,Address,test");
			sUsersInfo = convertorOfUser.toXmlString(_context,toUsers);
		}
		// Capacity is only an estimate, the users XML length plus 300 characters; the buffer grows
		// as needed.
		sbResult = new StringBuffer(sUsersInfo.length() +300);
		sbResult.append("<BranchInfo>\n");
		sbResult.append(sUsersInfo);
		Users postUsers = Users.createNewInstance(loginUser);
		User oPostUser = flowDoc.getPostUser();
		if (oPostUser != null)
			postUsers.addElement(oPostUser);
		String sPostUsersInfo = "";
		if (convertorOfUser != null && oPostUser != null && postUsers.size() != 0)
		{
			_context.setValue("SelectFields","UserId,TrueName,UserName");
			sPostUsersInfo = convertorOfUser.toXmlString(_context,postUsers);
			// Replaces every case-insensitive occurrence of Users with PostUsers, e.g. <Users>
			// becomes <PostUsers>, so the poster list is told apart from the recipients.
			sbResult.append(sPostUsersInfo.replaceAll("(?ism)Users","PostUsers"));
		}
		Group groupRange = branchInfo.getGroupRange();
		if (groupRange != null)
		{
			sbResult.append("<GroupRange>\n");
			sbResult.append("<GroupId>").append(groupRange.getId()).append("</GroupId>\n");
			sbResult.append("<GroupName>").append(groupRange.getName()).append("</GroupName>\n");
			sbResult.append("</GroupRange>\n");
		}
		if (status != null)
		{
			sbResult.append("\n");
			sbResult.append("<DOCSTATUS Id=\"" + status.getId() + "\" Name=\"" + status.getDisp() + "\"/>");
			sbResult.append("\n");
		}
		sbResult.append("<NOTIFYSTYLES>");
		sbResult.append(CMyString.showNull(branchInfo.getNotifyTypes()));
		sbResult.append("</NOTIFYSTYLES>\n");
		if (convertorOfUser != null && branchInfo.getUsersPassed() != null)
		{
			_context.setValue("SelectFields","UserId,TrueName,UserName");
			String sUsersPassed = convertorOfUser.toXmlString(_context,branchInfo.getUsersPassed());
			// Same renaming as for the poster list, e.g. </Users> becomes </UsersPassed>.
			sbResult.append(sUsersPassed.replaceAll("(?ism)Users","UsersPassed"));
		}
		// For records with flag 2 the work modal of the record's previous node is emitted as
		// NEXTWORKMODAL.
		if (flowDoc.getFlag() == 2)
		{
			FlowNode oNextNode = flowDoc.getPreNode();
			sbResult.append("<NEXTWORKMODAL>");
			sbResult.append(oNextNode.getWorkModal());
			sbResult.append("</NEXTWORKMODAL>\n");
		}
		sbResult.append("</BranchInfo>");
		return sbResult.toString();
	}

	/**
	 * 返回指定轨迹对应的节点字段的值信息
	 * @param _context
	 * @return FlowNodeFields
	 * @throws Throwable
	 */
	public FlowNodeFields getFieldsInfoOfFlowDoc(MethodContext _context) throws Throwable
	{
		User loginUser = getLoginUser();
		// 获取输入参数FlowDocId 
		int nFlowDocId = _context.getValue("FlowDocId", 0);
		FlowDoc flowDoc = findFlowDocById(_context.getValue("FlowDocId",0));
		// Administrators, the poster (name, ignoring case) and the recipient (by id) may read the
		// fields; anyone else is refused.
		if (!loginUser.isAdministrator() && !flowDoc.getPostUserName().equalsIgnoreCase(loginUser.getName()) && flowDoc.getToUserId() != loginUser.getId())
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label41", "您没有权限查看此轨迹！[FlowDocId=")+ nFlowDocId+ "]");
		}
		int nNodeId = 0;
		if (flowDoc.isWorked() && flowDoc.getPostUserName().equalsIgnoreCase(loginUser.getName()))
		{
			// 如果已经处理，且当前用户为递交人的。则按以前节点显示表单
			nNodeId = flowDoc.getPreNodeId();
		}
		else
		{
			nNodeId = flowDoc.getNodeId();
		}
		// Fields are selected by node id only, so all fields defined on that node come back.
		WCMFilter filter = new WCMFilter("", "NodeId=?", "");
		filter.addSearchValues(nNodeId);
		FlowNodeFields fields = FlowNodeFields.openWCMObjs(loginUser, filter);
		int nSize = fields.size();
		// One context with the login user as current and post user and this record serves every
		// creator call.
		FlowContext flowContext = new FlowContext();
		flowContext.setCurrUser(loginUser);
		flowContext.setPostUser(loginUser);
		flowContext.setCurrFlowDoc(flowDoc);
		for (int i = 0; i < nSize; i++)
		{
			FlowNodeField field = (FlowNodeField)fields.getAt(i);
			if (field != null)
			{
				// 如果有初始值创建器，则调用它获取初始值
				String sInitValueCreator = field.getPropertyAsString("InitValueCreator");
				if (!CMyString.isEmpty(sInitValueCreator))
				{
					// The class named in InitValueCreator is loaded and instantiated with its
					// no-argument constructor on each call; a bad name throws out of this method,
					// and the result is stored under INITVALUE.
					IInitValueCreator creator = (IInitValueCreator)Class.forName(sInitValueCreator).newInstance();
					field.getProperties().put("INITVALUE", creator.createInitValue(flowContext));
				}
			}
		}
		return fields;
	}
	/**
	 * 根据宿主对象生成查询其中工作流的过滤条件
	 * @param _host
	 * @return WCMFilter
	 * @exception WCMException
	 */
	private WCMFilter makeQueryFlowsOfHostFilter(CMSObj _host, boolean _bContainsChildren) throws WCMException
	{
		String sHostIdFieldName = "OwnerId";
		String sHostTypeFieldName = "OwnerType";
		String sFromTableName = "WCMFLOW";
		WCMFilter filter = new WCMFilter();
		StringBuffer sbWhere ;
		// Without children every supported type yields (OwnerId=? and OwnerType=?), e.g. site 8
		// binds [8, 103].
		switch (_host.getWCMType())
		{
		case 1:
		{
			// Capacities are estimates of the clause length and do not limit it.
			int nMaxLength = _bContainsChildren ? 400 : 50;
			sbWhere = new StringBuffer(nMaxLength);
			int nSearchIndex = 0;
			sbWhere.append("(" + sHostIdFieldName + "=? and " + sHostTypeFieldName + "=?)");
			filter.addSearchValues(nSearchIndex++, _host.getId());
			filter.addSearchValues(nSearchIndex++, _host.getWCMType());
			// With children, flows on sites of that type and on their channels are added; the
			// host's id is bound as the SiteType, matching queryOptionalFlows, which builds the
			// system object from a site's SiteType.
			if (_bContainsChildren)
			{
				// 包含该站点类型下所有站点及其栏目上的工作流
				sbWhere.append(" or ");
				sbWhere.append("exists(select WCMWebSite.SiteId from WCMWebSite where WCMWebSite.SiteType=? and "
						+ sFromTableName + "." + sHostTypeFieldName + "=103 and " + sFromTableName + "."
						+ sHostIdFieldName + "=WCMWebSite.SiteId)");
				filter.addSearchValues(nSearchIndex++, _host.getId());
				sbWhere.append(" or ");
				sbWhere.append("exists(select WCMChannel.ChannelId from WCMChannel where " + sFromTableName + "."
						+ sHostTypeFieldName + "=101 and " + sFromTableName + "." + sHostIdFieldName
						+ "=WCMChannel.ChannelId and exists(select WCMWebSite.SiteId from WCMWebSite where WCMWebSite.SiteType=? and "
						+ "WCMCHANNEL.SiteId=WCMWebSite.SiteId))");
				filter.addSearchValues(nSearchIndex++, _host.getId());
			}
			break;
		}
		case 103:
		{
			int nMaxLength = _bContainsChildren ? 300 : 50;
			sbWhere = new StringBuffer(nMaxLength);
			int nSearchIndex = 0;
			sbWhere.append("(" + sHostIdFieldName + "=? and " + sHostTypeFieldName + "=?)");
			filter.addSearchValues(nSearchIndex++, _host.getId());
			filter.addSearchValues(nSearchIndex++, _host.getWCMType());
			// With children, flows on every channel of this site are added through a nested exists
			// on WCMChannel and WCMWebSite.
			if (_bContainsChildren)
			{
				// 包含该站点下所有栏目上的工作流
				sbWhere.append(" or ");
				sbWhere.append("exists(select WCMChannel.ChannelId from WCMChannel where " + sFromTableName + "."
						+ sHostTypeFieldName + "=101 and " + sFromTableName + "." + sHostIdFieldName
						+ "=WCMChannel.ChannelId and exists(select WCMWebSite.SiteId from WCMWebSite where WCMWebSite.SiteId=? and "
						+ "WCMCHANNEL.SiteId=WCMWebSite.SiteId))");
				filter.addSearchValues(nSearchIndex++, _host.getId());
			}
			break;
		}
		case 101:
		{

			int nMaxLength = _bContainsChildren ? 200 : 50;
			sbWhere = new StringBuffer(nMaxLength);

			// With children the clause becomes OwnerType=? and OwnerId in(?,...), binding type
			// before id, the reverse of the other branches, e.g. channel 10 with children 11 and
			// 12, where 12 has child 13, binds [101, 10, 11, 12, 13].
			if (_bContainsChildren)
			{
				sbWhere.append("" + sHostTypeFieldName + "=? and " + sHostIdFieldName + " in(?");
				filter.addSearchValues(0, _host.getWCMType());
				filter.addSearchValues(1, _host.getId());
				makeChildrenWhere(filter, sbWhere, (Channel) _host);
				sbWhere.append(")");
			}
			else
			{
				sbWhere.append("(" + sHostIdFieldName + "=? and " + sHostTypeFieldName + "=?)");
				filter.addSearchValues(0, _host.getId());
				filter.addSearchValues(1, _host.getWCMType());

			}
			break;
		}
		// Any other host type throws, so callers must pass a system object, a site or a channel.
		default:
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label42",
							"未知类型[HostType=") + _host.getWCMType() + ",HostId=" + _host.getId() + "]！");
		}
		}
		filter.setWhere(sbWhere.toString());
		return filter;
	}

	/**
	 * Walks the channel subtree depth-first, parent before children, appending one placeholder per
	 * channel; each id is stored at index size-of-values so it lands right after the values
	 * already bound.
	 */
	private void makeChildrenWhere(WCMFilter _filter, StringBuffer _sbWhere, Channel _parent) throws WCMException
	{
		List lChildren = _parent.getChildren(null);
		if (lChildren != null && !lChildren.isEmpty())
		{
			int nSize = lChildren.size();
			for (int i = 0; i < nSize; i++)
			{
				Channel child = (Channel) lChildren.get(i);
				if (child != null)
				{
					_sbWhere.append(",?");
					_filter.addSearchValues(_filter.getSearchValues().size(), child.getId());
					makeChildrenWhere(_filter, _sbWhere, child);
				}
			}
		}
	}
	
	/**
	 * 获取当前用户
	 * @return
	 */
	private User getLoginUser()
	{
		// 获取登录用户
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}

	/*
	 * 根据指定的对象类型和Id查找指定对象。
	 */
	private CMSObj findOwner(int _nOwnerType, int _nOwnerId) throws WCMException
	{
		// Types 0 and 1 both give a WCMSystemObject built from the id without a lookup; 103 and
		// 101 load a site or channel and throw when it is missing.
		int nOwnerType = _nOwnerType, nOwnerId = _nOwnerId;
		switch (nOwnerType)
		{
		case 0:
		case 1:
			return new WCMSystemObject(nOwnerId);
		case 103:

			WebSite currSite = WebSite.findById(nOwnerId);
			if (currSite == null)
			{
				throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label43", "指定的站点[ID=") + nOwnerId
						+ I18NMessage.get(ProcessService.class, "ProcessService.label44", "]不存在！"));
			}
			return currSite;
		case 101:
			Channel currChannel = Channel.findById(nOwnerId);
			if (currChannel == null)
			{
				throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label45", "指定的栏目[ID=") + nOwnerId
						+I18NMessage.get(ProcessService.class, "ProcessService.label44", "]不存在！"));
			}
			return currChannel;
		// Type 605 resolves to the channel of a document: only DocChannel is read from WCMDocument
		// for the given DocId, and a channel that cannot be found throws.
		case 605:
			// 仅从WCMDocument表中取字段DocChannel
			final String SQL_QUERY_CHANNEL_ID = "select DocChannel from WCMDocument where DocId=?";
			int nChannelId = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_CHANNEL_ID, new int[]{nOwnerId});
			Channel docChannel = Channel.findById(nChannelId);
			if (docChannel == null)
				throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label46", "指定的文档[ID=") + nOwnerId +
						I18NMessage.get(ProcessService.class, "ProcessService.label47", "]的所属栏目不存在！"));
			return docChannel;
		// Any other type throws with the unknown type in the message.
		default:
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label42",
							"未知类型[HostType=") + nOwnerType + "]");
		}
	}
	
	/**
	 * 验证当前用户在指定分类（对象）上是否有无有权限
	 * 
	 * @param loginUser 登录用户
	 * @param _owner 想进行操作的分类（对象）
	 * @param _flow 要操作的流程
	 * @param _nRightIndex 想进行的操作的类型，参考相关权限定义
	 * @param _sOprDesc 操作的中文描述，如：删除文档
	 * @throws WCMException 如果没有权限，则抛出异常
	 */
	private void validateRight(User loginUser, CMSObj _owner, Flow _flow, int _nRightIndex, String _sOprDesc)
			throws WCMException
	{
		// With neither owner nor flow there is nothing to check and the call passes.
		if (_owner == null && _flow == null)
		{
			return;
		}
		// 如果是流程的创建人，则无需进行任何验证。
		if (_flow != null && _flow.getCrUserName().equalsIgnoreCase(loginUser.getName()))
		{
			return;
		}
		CMSObj owner = _owner;
		// The flow's owner is used only when no owner was given, so an explicit owner takes
		// precedence.
		if (_owner == null && _flow != null)
		{
			owner = findOwner(_flow.getOwnerType(), _flow.getOwnerId());
		}

		// On refusal the message names the user, the owner's string form and the operation text.
		if (!AuthServer.hasRight(loginUser, owner, _nRightIndex))
		{
			throw new WCMException(CMyString.format(I18NMessage.get(ProcessService.class, "ProcessService.label66", "您[{0}]没有权限在{1}上{2}!")
					, new String[] { loginUser.getName(), owner.toString(), _sOprDesc }));
		}
	}

	/**
	 * 验证当前用户在指定的几个权限中至少拥有其中一个权限
	 * 
	 * @param loginUser 登录用户
	 * @param _owner 想进行操作的分类（对象）
	 * @param _flow 要操作的流程
	 * @param _arRightIndexes 想进行的操作的类型,该参数为一数组。参考相关权限定义
	 * @param _sOprDesc 操作的中文描述
	 * @throws WCMException 如果没有权限，则抛出异常
	 */
	private void validateRight(User loginUser, CMSObj _owner, Flow _flow, int[] _arRightIndexes,
			String _sOprDesc) throws WCMException
	{
		if (_owner == null && _flow == null)
		{
			return;
		}
		// 如果是流程的创建人，则无需进行任何验证。
		if (_flow != null && _flow.getCrUserName().equalsIgnoreCase(loginUser.getName()))
		{
			return;
		}
		CMSObj owner = _owner;
		if (_owner == null && _flow != null)
		{
			owner = findOwner(_flow.getOwnerType(), _flow.getOwnerId());
		}

		// Passes on the first right held, e.g. with indexes [a, b] a user holding only b passes
		// after a is checked.
		for (int i = 0; i < _arRightIndexes.length; i++)
		{
			if (AuthServer.hasRight(loginUser, owner, _arRightIndexes[i]))
			{
				return;
			}
		}
		throw new WCMException(CMyString.format(I18NMessage.get(ProcessService.class, "ProcessService.label66", "您[{0}]没有权限在{1}上{2}!"),
				new String[] { loginUser.getName(), owner.toString(), _sOprDesc }));

	}

	/**
	 * 验证当前用户对指定多个对象上是否有无有权限
	 * 
	 * @param loginUser 登录用户
	 * @param _flows 要进行操作的对象集合。
	 * @param _nRightIndex 想进行的操作的类型，参考相关权限定义
	 * @param _sOprDesc 操作的中文描述，如：删除文档
	 * @throws WCMException 如果没有权限，则抛出异常
	 */
	private void validateRight(User loginUser, Flows _flows, int _nRightIndex, String _sOprDesc) throws Throwable
	{
		// Each flow is checked on its own owner with the creator shortcut; the first refusal
		// throws and later flows are not checked.
		int nSize = _flows.size();
		for (int i = 0; i < nSize; i++)
		{
			Flow flow = (Flow) _flows.getAt(i);
			if (flow != null)
			{
				validateRight(loginUser, null, flow, _nRightIndex, _sOprDesc);

			}
		}
	}
	
	/**
	 * 获取指定工作流的使用情况。
	 * @param _methContext
	 * @return json格式的查询结果。包括流程名称、引用流程的栏目以及流程所属对象。
	 * @throws Throwable
	 */
	public String getEmploymentInfo(MethodContext _methContext) throws Throwable
	{
		String sFlowIds = _methContext.getObjectIds();
		// The JSON flag is set on the context before the text built by JSONHelper.toSimpleJSON is
		// returned.
		_methContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(getEmploymentInfoByIds(sFlowIds), 0);
	}

	/**
	 * 根据给出的工作流Id，获取流程的名称和Id、引用本流程的所有栏目以及流程所属的对象。
	 * @param _sFlowIds
	 * @return employmentInfo:[flowid,flowname,refchannels[],owner]
	 * @throws Throwable
	 */
	private HashMap getEmploymentInfoByIds(String _sFlowIds) throws Throwable
	{
		User loginUser = getLoginUser();
		Flows flows = Flows.findByIds(loginUser, _sFlowIds);
		HashMap hResult = new HashMap(1);
		// Sized to the flows found; a null entry leaves its slot null in the result.
		Object[] pResult = new Object[flows.size()];
		for (int i = 0; i < pResult.length; i++)
		{
			Flow flow = (Flow) flows.getAt(i);
			if (flow == null)
			{
				// 跳过已不存在的流程
				continue;
			}
			// Also runs the workflow right check, so one flow the user may not view aborts the
			// whole call.
			Channels channels = getFlowEmployment(flow, null);
			HashMap hValue = new HashMap(5);
			if (channels != null && !channels.isEmpty())
			{
				String[] chnlDescs = new String[channels.size()];
				for (int j = 0; j < channels.size(); j++)
				{
					Channel refChnl = (Channel) channels.getAt(j);
					if (refChnl == null)
						continue;
					// Entries read as the HTML-escaped channel description followed by the
					// localized "(栏目-" label and the channel id and ")", e.g. News(栏目-12); null
					// channels leave their slot null.
					chnlDescs[j] = CMyString.filterForHTMLValue(refChnl.getDesc())
							+ I18NMessage.get(ProcessService.class, "ProcessService.label51", "(栏目-")
							+ refChnl.getId() + ")";
				}
				hValue.put("refchannels", chnlDescs);
			}
			hValue.put("flowid", String.valueOf(flow.getId()));
			hValue.put("flowname", CMyString.filterForHTMLValue(flow.getName()));
			hValue.put("owner", getFlowOwnerInfo(flow));
			pResult[i] = hValue;
		}
		hResult.put("employmentInfo", pResult);
		return hResult;
	}

	/**
	 * 获取流程所属对象的描述
	 * @param _flow
	 * @return
	 * @throws Throwable
	 */
	private Object getFlowOwnerInfo(Flow _flow) throws Throwable
	{
		// Owners other than a site are described by site type through WebSiteServiceProvider using
		// the owner id; a site owner gives its escaped description plus the "(站点-" label and site
		// id.
		if (_flow.getOwnerType() != 103)
		{
			return WebSiteServiceProvider.findSiteTypeDesc(_flow.getOwnerId());
		}
		BaseObj owner = _flow.getOwner();
		if (owner == null)
		{
			return "";
		}
		WebSite site = (WebSite) owner;
		return CMyString.filterForHTMLValue(site.getDesc())
				+ I18NMessage.get(ProcessService.class, "ProcessService.label52", "(站点-") + site.getId() + ")";
	}
	
	/**
	 * 获取flows的操作权限
	 * 
	 * @param _context
	 * @return 字符串
	 * @throws WCMException
	 */
	public String getFlowOptionAuth(MethodContext _context) throws WCMException
	{
		String result = "";
		boolean bCanAddFlow = false;
		String sRights = "0";
		User loginUser = getLoginUser();
		// Administrators get a rights string of all "1"s and may add flows.
		if (loginUser.isAdministrator())
		{
			bCanAddFlow = true;
			sRights = "1111111111111111111111111111111111111111111111111111111111111111";			
		}
		else
		{
			// 获取传入参数
			int nChannelId = _context.getValue("ChannelId", 0);
			int nSiteId = _context.getValue("SiteId", 0);
			try
			{
				Channel chnl = null;
				WebSite site = null;
				// 查询资源对象
				if (nChannelId > 0)
				{
					chnl = Channel.findById(nChannelId);
					site = chnl.getSite();
				}
				else if (nSiteId > 0)
				{
				   site = WebSite.findById(nSiteId);
				}
				// 验证权限
				sRights = AuthServer.getRightValue(site,
						loginUser).toString();
				bCanAddFlow = AuthServer.hasRight(loginUser,
						site, 41);
								
			}
			catch (Throwable ex)
			{
				logger
						.warn(
								I18NMessage.get(ProcessService.class, "ProcessService.label53", "获取工作流权限时失败，可能导致工作流操作权限计算有误！（指定[SiteId=")
										+ nSiteId + ", ChannelId=" + nChannelId + "])",
								ex);
			}
		}
		// Produces e.g. <FlowOptionAuth canAddFlow="true" rights="..."></FlowOptionAuth>.
		result+="<FlowOptionAuth"+" canAddFlow=\""+bCanAddFlow+"\""+" rights=\""+sRights+"\"></FlowOptionAuth>";
		return result;
	}

	/**
	 * 启动流程
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void startDocumentInFlow(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		Document document = Document.findById(_methodContext.getObjectId());
		if (document == null)
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label54", "指定的文档不存在![ObjectId=") + _methodContext.getObjectId() + "]");
		
		// Right 32 on the document, checked with a null second argument, is required before
		// WCMProcessServiceHelper starts the document in its flow.
		if (!DocumentAuthServer.hasRight(loginUser, null, document, 32))
		{
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label55", "您没有权限让文档[Title=") + document.getTitle()
									+ "][DocId=" + _methodContext.getObjectId()
									+I18NMessage.get(ProcessService.class, "ProcessService.label56", "]流转！"));
		}
		
		WCMProcessServiceHelper.startDocumentInFlow(loginUser, document, true);
	}

	/**
	 * 流程类似创建
	 * @param _methodContext
	 * @return JSON形式的报告。
	 * @throws Throwable
	 */
	public String createFrom(MethodContext _methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		// Copies always target the system object with id 1 (findOwner type 0), where right 41 is
		// checked below.
		CMSObj owner  = findOwner(0, 1);
		String sSrcFlowIds = _methodContext.getObjectIds();
		Flows srcFlows = Flows.findByIds(getLoginUser(), sSrcFlowIds);
		if (srcFlows.size() ==0)
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label57", "要类似创建的工作流[") + sSrcFlowIds +
					I18NMessage.get(ProcessService.class, "ProcessService.label58", "]已不存在！"));
		String sAllFlows = "";
		ArrayList arAllFlows = new ArrayList(srcFlows.size());
		// Builds a label such as "3-Review,5-Publish" from the source flows, skipping null
		// entries, for the report titles.
		for (int i = 0; i < srcFlows.size();i++)
		{
			Flow flow = (Flow)srcFlows.getAt(i);
			if (flow == null)
				continue;
			arAllFlows.add(flow.getId() + "-" + flow.getName());
		}
		sAllFlows = CMyString.join(arAllFlows,",");
		// 验证创建权限
		if (!AuthServer.hasRight(loginUser, owner, 41))
			throw new WCMException(I18NMessage.get(ProcessService.class, "ProcessService.label59", "对不起，您[") + loginUser.getName() + 
					I18NMessage.get(ProcessService.class, "ProcessService.label60", "]没有权限在系统内类似创建工作流！"));
		FlowXmlConverter exporter = new FlowXmlConverter();
		FlowImporter importer = new FlowImporter(loginUser, 1);

		boolean bCreateWithFlowNodeFields = _methodContext.getValue("CreateWithFlowNodeFields", false);
		importer.setImportWithFlowNodeFields(bCreateWithFlowNodeFields);
		importer.setImportWithInfoviewId(false);
		try
		{
			// Copying is an export of the source flows to a fresh XML file followed by an import
			// of that file; node fields are copied only when CreateWithFlowNodeFields is true.
			String sXmlFile = FilesMan.getFilesMan().getNextFileName("ST", ".xml",null,true);
			exporter.toXMLFile(srcFlows, sXmlFile);
			Reports reports = importer.importFromFile(sXmlFile, null);
			List fails = reports.getFailedReporter();
			List succs = reports.getSucessedReporter();
			// Only the first failure report, or when none failed the first success report, gets
			// the summary title; the reports are returned as JSON XML.
			if (fails != null && fails.size() > 0)
			{
				String sTitle = I18NMessage.get(ProcessService.class, "ProcessService.label61",
						"从工作流[") + sAllFlows
						+ I18NMessage.get(ProcessService.class, "ProcessService.label62", "]类似创建到系统失败！");
				reports.setTitle(sTitle);
				((Report) fails.get(0)).setRportTitle(sTitle);
			}
			else if (succs != null && succs.size() > 0)
			{
				String sTitle = I18NMessage.get(ProcessService.class, "ProcessService.label61", "从工作流[") + sAllFlows
						+ I18NMessage.get(ProcessService.class, "ProcessService.label63", "]类似创建到系统成功！");
				reports.setTitle(sTitle);
				((Report) succs.get(0)).setRportTitle(sTitle);	
			}
			return reports.toJSONXML();
		}
		catch (WCMException e)
		{
			// Only WCMException is wrapped into error 1100; other throwables pass through
			// unchanged.
			throw new WCMException(1100, I18NMessage.get(ProcessService.class, "ProcessService.label64", "类似创建工作流失败!"), e);
		}
	}

	/**
	 * 当前文档是否有权限进入相应流程
	 * 
	 * @param _methodContext
	 *            方法上下文
	 * @return 是否有权限开启该流程
	 */
	public static boolean canDocumentIntoFlow(MethodContext _methodContext) throws Throwable {
		// Returns false rather than throwing for a non-positive id or a missing document.
		int nDocumentId = _methodContext.getObjectId();
		if (nDocumentId <= 0) {
			return false;
		}
		Document _document = Document.findById(nDocumentId);
        if (_document == null) {
            return false;
        }
		// Type 605 is the same code findOwner resolves through WCMDocument.
		IFlowContent content = FlowContentFactory.makeFlowContent(605, _document
				.getId());
		boolean bCanIntoFlow = false;
		if (content != null)
		{
			IFlowServer m_oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
			ContentProcessInfo oProcessInfo = m_oFlowServer.getProcessInfoOfContent(content);
			// True when the engine allows entering or re-entering the flow and the document's
			// status id is not 1028.
			bCanIntoFlow = (oProcessInfo.canInFlow() || oProcessInfo.canReInFlow()) && _document.getStatusId() != 1028;
		}
		return bCanIntoFlow;
	}

	/**
	 * 返回传入的流程轨迹是否能够收回
	 * @param _methodContext[flowdocid]
	 * @return
	 * @throws Throwable
	 */
	public boolean canTakeBack(MethodContext _methodContext) throws Throwable
	{
		int nFlowDocId = _methodContext.getValue("flowdocid",0);
		// A missing flowdocid defaults to 0 and answers false without a lookup.
		if (nFlowDocId == 0)
			return false;
		FlowDoc currFlowDoc = FlowDoc.findById(nFlowDocId);
		return canTakeBack(currFlowDoc);
	}

	private boolean canTakeBack(FlowDoc _oFlowDoc) throws WCMException
	{
		if (_oFlowDoc == null)
			return false;

		// 已经是处理完结流转轨迹。
		if (_oFlowDoc.getFlag() == 18)
			return false;

		// Only the poster may take back, compared by exact, case-sensitive name.
		if (!getLoginUser().getName().equals(_oFlowDoc.getPostUserName()))
			return false;

		// Flag 14 is the flag takeBack gives the records it inserts, so such a record cannot
		// itself be taken back; flags 2 and 8 are refused as well.
		if (_oFlowDoc.getFlag() == 2 || _oFlowDoc.getFlag() == 8 || _oFlowDoc.getFlag() == 14)
		{
			return false;
		}
		// Records that have a parent record are refused.
		if (_oFlowDoc.getParentId() > 0)
		{
			return false;
		}
		// 已收回或节点删除，不允许再收回
		if (_oFlowDoc.isObjDeleted())
		{
			return false;
		}
		// 跳过重新提交产生的轨迹，找到真正的前一轨迹
		FlowDoc preFlowDoc = _oFlowDoc.getPreFlowDoc();
		if (preFlowDoc == null)
			return false;
		boolean bResubmit = false;
		// Skips a run of flag-4 records and then one step more, e.g. current→A(4)→B(4)→C→D ends at
		// D; with no flag-4 record it stays at the direct predecessor.
		while (preFlowDoc.getFlag() == 4)
		{
			preFlowDoc = preFlowDoc.getPreFlowDoc();
			if (preFlowDoc == null)
			{
				return false;
			}
			if (!bResubmit)
				bResubmit = true;
		}
		if (bResubmit)
		{
			preFlowDoc = preFlowDoc.getPreFlowDoc();
			if (preFlowDoc == null)
				return false;
		}
		// The record found must have work modal 0.
		if (preFlowDoc.getWorkModal() != 0)
			return false;
		// 判断对方是否已经收到
		String receivedCantakeback = ConfigServer.getServer().getSysConfigValue("RECEIVED_CANTAKEBACK", "false");
		// With RECEIVED_CANTAKEBACK at its default "false", a record that has a receive time can
		// no longer be taken back.
		if ("false".equalsIgnoreCase(receivedCantakeback))
		{
			if (! _oFlowDoc.getReceiveTime().isNull()) //收到提醒
			  return false;
		}
		// Any child record, or the record being worked or accepted, blocks take-back.
		FlowDocs oChildren = _oFlowDoc.getChildren(getLoginUser(),null);
		// 已经被处理或被传给其它人的则不能收回
		if (oChildren.size() != 0
				|| _oFlowDoc.isWorked()
				|| _oFlowDoc.isAccepted())
		{
			return false;
		}
		return true;
	}

	/**
	 * 收回传入的流程轨迹
	 * @param _methodContext[flowdocid]
	 * @throws Throwable
	 */
	public void takeBack(MethodContext _methodContext) throws Throwable
	{
		// Returns silently when take-back is not allowed, so callers get no error.
		if (!canTakeBack(_methodContext))
			return;

		int nFlowDocId = _methodContext.getValue("flowdocid",0);

		FlowDoc currFlowDoc = FlowDoc.findById(nFlowDocId);
		User loginUser = getLoginUser();
		// The current record is locked, marked worked and saved before the new record is inserted.
		currFlowDoc.validCanEditAndLock(loginUser);
		currFlowDoc.setWorked(true);
		currFlowDoc.update(loginUser);
		FlowDoc realCurrFlowDoc = currFlowDoc;
		// Skips flag-4 records to reach the real record; unlike canTakeBack no extra step back is
		// taken, and a broken chain throws.
		while (realCurrFlowDoc.getFlag() == 4)
		{
			realCurrFlowDoc = realCurrFlowDoc.getPreFlowDoc();
			if (realCurrFlowDoc == null)
			{
				throw new WCMException("数据有误！" + "[FlowDocId=" + currFlowDoc.getId() + "]");
			}
			
		}

		// Node and previous node are swapped, so the new record points from the real record's node
		// back to its previous node.
		int nNodeId = realCurrFlowDoc.getPreNodeId();
		int nPreNodeId = realCurrFlowDoc.getNodeId();
		DocumentMgr documentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		IFlowContent iFlowContent = realCurrFlowDoc.getFlowContent();
		Document nDocument = (Document)iFlowContent.getSubinstance();
		FlowDoc preFlowDoc = realCurrFlowDoc.getPreFlowDoc();
		FlowNodeBranch preBranchComeFrom = preFlowDoc.getBranchComeFrom(ContextHelper.getLoginUser());
		// The document is set back to the status of the branch that led into the record before the
		// real one.
		documentMgr.changeStatus(nDocument, nDocument.getChannel(), preBranchComeFrom.getStatus());
		
		// The new record has flag 14, is addressed to the login user, links to the current record
		// id and keeps the real record's serial and branch serial numbers.
		FlowDoc transmitFlowDoc = new FlowDoc();
		transmitFlowDoc.setContentType(realCurrFlowDoc.getContentType());
		transmitFlowDoc.setContentId(realCurrFlowDoc.getContentId());
		transmitFlowDoc.setPostUser(loginUser);
		transmitFlowDoc.setPostTime(CMyDateTime.now());
		transmitFlowDoc.setPostDesc("收回");
		transmitFlowDoc.setToUser(loginUser.getId());
		transmitFlowDoc.setFlag(14);
		transmitFlowDoc.setPreNode(nPreNodeId);
		transmitFlowDoc.setNode(nNodeId);
		transmitFlowDoc.setPreFlowDoc(nFlowDocId);
		transmitFlowDoc.setWorkModal(realCurrFlowDoc.getPreNode().getWorkModal());
		
		transmitFlowDoc.setNextId();
		transmitFlowDoc.setSerialNum(realCurrFlowDoc.getSerialNum());
		transmitFlowDoc.setBranchSerialNum(realCurrFlowDoc.getBranchSerialNum());
		
		transmitFlowDoc.insert(loginUser);
		//删除消息
		autodeleteMessage(currFlowDoc, currFlowDoc.getToUser());
	}
	
	private void autodeleteMessage(FlowDoc _oFlowDoc, User _oUser) throws WCMException
	{
		// Acts only when DELETE_MESSAGE_AFTER_PROCESS is "true" (any case); then the message keyed
		// by the record id is deleted for that user.
		String sDeleteMessage = ConfigServer.getServer().getSysConfigValue(
				"DELETE_MESSAGE_AFTER_PROCESS", "false");
		if ("true".equalsIgnoreCase(sDeleteMessage))
		{
			if (_oFlowDoc == null)
				return;
			if(_oUser == null) return;
			MessageServer.deleteMessage(_oFlowDoc.getId(), _oUser);
		}
	}
	public void clearPublishFlowDoc(MethodContext _methodContext) throws WCMException{
		User loginUser = ContextHelper.getLoginUser();
		// PAGESIZE and CURRPAGE are set on the context before getContentsOfUser builds its pager,
		// so the list chosen by ViewType is requested in a single page.
		_methodContext.setValue("PAGESIZE",Integer.MAX_VALUE);
		_methodContext.setValue("CURRPAGE",1);
		IFlowContent[] flowcontentArr = getContentsOfUser(_methodContext);
		
		for(int i=0; i<flowcontentArr.length; i++){
			// Only document contents with status id 10 are force-ended, each with a fresh context
			// carrying a fixed description.
			if(flowcontentArr[i] instanceof FlowContentDocumentImpl && ((FlowContentDocumentImpl) flowcontentArr[i]).getStatusId() == 10){//发布成功的文档
				FlowContext context = new FlowContext(loginUser,flowcontentArr[i]);
				context.setCurrUser(loginUser);
				context.setPostUser(loginUser);
				context.setPostDesc("已发文档，强制终止工作流流转");
				context.setFlowContent(flowcontentArr[i]);
				m_oFlowServer.forceEnd(context);
			}
		}
	}
}
