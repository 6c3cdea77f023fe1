/*
 * Imports workflow definitions from XML into the database. A DOM4j-based converter turns the XML,
 * optionally passed through an XSL stylesheet first, into persistent objects bound by element
 * name. Each top-level flow is then saved along with its child tree, and the order goes: flow, its
 * rules with their conditions and actions, then its nodes. Under each node come its operator users
 * and groups, its branches with their rules, and optionally its node fields. Each parsed object
 * decides for itself whether it is inserted or lock-checked and updated, while the import type
 * fixed at construction decides whether stored children missing from the XML are deleted. The
 * report, login user, owner and option flags are instance state shared by every step of one
 * import.
 */
package com.calbedor.cms.process.xml;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.definition.FlowActions;
import com.calbedor.cms.process.definition.FlowCondition;
import com.calbedor.cms.process.definition.FlowConditions;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowNodeBranchs;
import com.calbedor.cms.process.definition.FlowNodeField;
import com.calbedor.cms.process.definition.FlowNodeFields;
import com.calbedor.cms.process.definition.FlowNodes;
import com.calbedor.cms.process.definition.FlowOptMarkEnumParser;
import com.calbedor.cms.process.definition.FlowRule;
import com.calbedor.cms.process.definition.FlowRules;
import com.calbedor.cms.process.definition.IFlowRuleCacheServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverterByDOM4j;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.database.DBType;

import org.apache.log4j.Logger;

/**
 * 从XML文件中导入工作流配置信息到系统<BR>
 *			如果在工作流配置之前已经使用XSLT进行了格式转换，
 *		也可以进行工作流创建。<BR>
*/
public class FlowImporter 
{
	private static Logger s_logger = Logger.getLogger(FlowImporter.class);
	/**
	 * 规则数据缓存管理服务对象<BR>
	 */
	private IFlowRuleCacheServer m_oRuleCacheServer = null;
	/**
	 * XML文件的Converter对象<BR>
	 */
	private XmlToObjConverterByDOM4j m_converter;
	/**
	 * 数据处理报告<BR>
	 */
	private Reports m_reports;
	/** 
	 * 常量，对象创建时间属性名<BR>
	 */
	private static final String PROPERTY_CRTIME = "CRTIME";
	/** 
	 * 常量，对象创建用户属性名<BR>
	 */
	private static final String PROPERTY_CRUSER = "CRUSER";
	/** 
	 * 常量，字符'S'<BR>
	 */
	private static final char CHAR_S = 'S';

	/** 
	 * 常量，XML文件节点标签(工作流节点)<BR>
	 */
	private static final String TAG_NODES = "WCMFLOWNODES";
	/** 
	 * 常量，XML文件节点标签(工作流节点分支)<BR>
	 */
	private static final String TAG_BRANCHS = "WCMFLOWBRANCHS";
	/** 
	 * 常量，XML文件节点标签(工作流节点字段)<BR>
	 */
	private static final String TAG_NODE_FIELDS = "XWCMFLOWNODEFIELDS";
	/** 
	 * 常量，XML文件节点标签(规则)<BR>
	 */
	private static final String TAG_RULES = "XWCMFLOWRULES";
	/** 
	 * 常量，XML文件节点标签(条件)<BR>
	 */
	private static final String TAG_CONDITIONS = "XWCMFLOWCONDITIONS";
	/** 
	 * 常量，XML文件节点标签(动作)<BR>
	 */
	private static final String TAG_ACTIONS = "XWCMFLOWACTIONS";

	/** 
	 * 常量，XML文件节点标签(用户)<BR>
	 */
	private static final String TAG_USERS = "WCMUSERS";
	/** 
	 * 常量，XML文件节点标签(用户组)<BR>
	 */
	private static final String TAG_GROUPS = "WCMGROUPS";

	/** 
	 * 标志当前操作是否为更新操作<BR>
	 */
	private boolean m_bUpdateMode = false;

	/** 
	 * 当前操作对象的登陆用户<BR>
	 */
	private User m_oLoginUser = null;

	/** 
	 * 当前操作对应的工作流对象的ID号<BR>
	 *		该字段是为导入数据时，提供了一种返回导入数据在数据库中主键的便捷方式。
	 */
	public int m_nCurrFlowId = 0;

	/**
	 * When set, each node's XWCMFLOWNODEFIELDS children are imported and, in update mode, stored
	 * fields not listed are removed; otherwise node fields are left untouched.
	 */
	private boolean m_bImportWithFlowNodeFields = false;
	/**
	 * When set, the flow's OperationMarkEnum property is recomputed from its nodes, in update mode
	 * both before the first save and after the nodes are imported.
	 */
	private boolean m_bImportWithOptMarkEnum = false;
	
	/**
	 * 标识是否要导入INFOVIEWID参数 
	 */
	private boolean m_bImportWithInfoviewId = false;
	
	/**
	 * Any import type other than 1 turns on update mode, in which stored nodes, branches, rules,
	 * conditions, actions and node fields absent from the XML are deleted; type 1 only adds and
	 * updates. The type is also handed to the converter. This constructor leaves the login user
	 * null.
	 */
	public FlowImporter(int _nImportType)
	{
		m_oRuleCacheServer = (IFlowRuleCacheServer) DreamFactory.createObjectById("IFlowRuleCacheServer");
		m_converter = new XmlToObjConverterByDOM4j(_nImportType);
		m_bUpdateMode = (1 != _nImportType);
		// Runs last because it registers element classes on the converter created just above.
		registerConverter();
	}
	/**
	 * Same setup as the one-argument constructor, but also records the user passed to saves, lock
	 * checks and the CRUSER column of operator rows.
	 */
	public FlowImporter(User _loginUser, int _nImportType)
	{
		m_oRuleCacheServer = (IFlowRuleCacheServer) DreamFactory.createObjectById("IFlowRuleCacheServer");
		m_oLoginUser = _loginUser;

		m_converter = new XmlToObjConverterByDOM4j(_nImportType);
		m_bUpdateMode = (1 != _nImportType);

		registerConverter();
	}
	/**
	 *	从指定的XML文件中导入工作流信息
	 *	@param _sXmlFile String  定义工作流的XML文件路径
	 *	@param _sXslFile String  Xsl文件路径
	 *  @return Reports         XML文件导入报告对象
	 */
	public Reports importFromFile(String _sXmlFile, String _sXslFile) throws WCMException
	{
		// The name must be non-blank and have an .xml extension before any path resolution or
		// parsing happens; either check throws a WCMException rather than returning a report.
		assertNotEmptyString(_sXmlFile);
		assertUnSupportFile(_sXmlFile);

		// 获取完整的全局文件名
		String sFullXmlFile = getFullName(_sXmlFile);
		// The XSL path is optional; when null, path resolution is skipped and null is handed to
		// the converter.
		if(null != _sXslFile)
		{
			_sXslFile = getFullName(_sXslFile);
		}

		XmlObject[] flowXmlObjs = m_converter.convertXml(sFullXmlFile, _sXslFile, null);

		// A fresh report is stored in the field because importFlowInfo writes its success and
		// failure entries into m_reports instead of returning them.
		m_reports = new Reports(I18NMessage.get(FlowImporter.class, "FlowImporter.label1", "导入工作流"));
		int[] arIds = new int[flowXmlObjs.length];
		// importFlowInfo catches every Throwable, so a bad flow is reported and the loop moves on;
		// each arIds slot takes m_nCurrFlowId as it stands after the call, and that field is only
		// assigned once a flow and its nodes have been imported.
		for(int i=0; i<flowXmlObjs.length; i++)
		{
			importFlowInfo(flowXmlObjs[i]);
			arIds[i] = m_nCurrFlowId;
		}
		m_reports.setResultIds(arIds);
		return m_reports;
	}

	public Reports importFromXMLContent(String _sXmlContent) throws WCMException
	{
		// Parses an XML string directly, so there are no file-name checks, no path mapping and no
		// stylesheet.
		XmlObject[] flowXmlObjs = m_converter.convertXml(_sXmlContent, null);

		m_reports = new Reports(I18NMessage.get(FlowImporter.class, "FlowImporter.label1", "导入"));
		int[] arIds = new int[flowXmlObjs.length];
		for(int i=0; i<flowXmlObjs.length; i++)
		{
			importFlowInfo(flowXmlObjs[i]);
			arIds[i] = m_nCurrFlowId;
		}
		m_reports.setResultIds(arIds);
		return m_reports;			
	}

	public Reports importFromXMLObj(XmlObject _sXmlObj) throws WCMException
	{
		// Imports one already-converted flow object and records no result ids, so callers read
		// m_nCurrFlowId for the saved key.
		m_reports = new Reports(I18NMessage.get(FlowImporter.class, "FlowImporter.label1", "导入"));
		importFlowInfo(_sXmlObj);

		return m_reports;			
	}
		///////////////////////////////////////////////////////////////
		//							工作流导入（begin）
		///////////////////////////////////////////////////////////////
	/**
	 *	校验字符串信息不能为空<BR>
	 */
	private void assertNotEmptyString(String _str) throws WCMException
	{
		// A null or whitespace-only name fails with error code 10.
		if(_str!=null && _str.trim().length()!=0)
		{
			return;
		}
		else
		{
			throw new WCMException(10, I18NMessage.get(FlowImporter.class, "FlowImporter.label2", "无效的文件名!")); //$NON-NLS-1$
		}
	}
	/**
	 *	不支持的文件类型<BR>
	 */
	private void assertUnSupportFile(String _sXmlFile) throws WCMException
	{
		// Only the extension is checked: "flow.XML" passes, while "flow.xsl" throws code 1200.
		String sExt = CMyFile.extractFileExt(_sXmlFile);
		if("xml".equalsIgnoreCase(sExt))
		{
			return;
		}
		else
		{
			throw new WCMException(1200, I18NMessage.get(FlowImporter.class, "FlowImporter.label3", "只支持从XML文件中导入工作流的配置!"));
		}
	}
	/**
	 * 获取完整的全局文件名<BR>
	 *	@param _sFile		相对路径文件名
	 *	@return 完整的全局文件名
	 * @throws WCMException 
	 */
	private String getFullName(String _sFile) throws WCMException
	{
		FilesMan filesMan = FilesMan.getFilesMan();

		// 判断当前文件是否存在，如果不存在，则映射到相应的目录下读取
		if(!CMyFile.fileExists(_sFile))
		{
			String sPath = filesMan.mapFilePath(_sFile, 0);

			_sFile = sPath + _sFile;
		}
		return _sFile;
	}
	/**
	 *	导入工作流信息及所关联的数据<BR>
	 */
	private void importFlowInfo(XmlObject _flowXmlObj)
	{
		Flow flow = null;
		try
		{
			// The converter builds the Flow from the WCMFLOW element; a null result is reported as
			// a failure before anything is saved.
			flow = (Flow) _flowXmlObj.getCurrentObj();
			if(null == flow)
			{
				s_logger.error("failed to parse the flow object!");
				m_reports.addFailedReport(I18NMessage.get(FlowImporter.class, "FlowImporter.label4", "导入工作流[无法解析的XML节点]失败！"), 
											new WCMException(I18NMessage.get(FlowImporter.class, "FlowImporter.label5", "无法识别的对象属性！-->") + _flowXmlObj)); 
				return;
			}
			removePropertyIfNecessary(flow);

			// Add versus update is decided by the parsed object itself, not by m_bUpdateMode,
			// which only controls the later deletion of unlisted children.
			boolean bIsFlowAddMode = flow.isAddMode();
			if(!bIsFlowAddMode)
			{
				// 更新模式下验证
				flow.validCanEditAndLock(m_oLoginUser);
			}
			else			// -- 增加模式-----------------------
			{
				// 设置工作流的拥有者
				if(m_oOwner != null)
				{
					// The owner from setOwner is applied only in add mode. Unless
					// setImportWithInfoviewId(true) was called, an added flow also drops the
					// INFOVIEWID property carried in the XML.
					flow.setOwner(m_oOwner.getWCMType(), m_oOwner.getId());
				}
				// 是否要导入INFOVIEWID参数
				if(!m_bImportWithInfoviewId)
				{
					// 移除导出的参数
					flow.getProperties().remove("INFOVIEWID");
				}
			}//-- 增加模式结束---------------------
			
			// Renaming runs before the save so the unique name is what gets stored, and after the
			// owner is set because the duplicate check is scoped to owner type and id.
			changeFlowNameIfNescessary(flow);
			// In update mode a mark is first computed from the stored nodes before the save; it is
			// computed again after the new nodes are imported.
			if(!bIsFlowAddMode && isImportWithOptMarkEnum())
			{
				flow = fillFLowOptMarkEnum(flow);
			}
			// 保存对象，不验证是否存在同名的情况
			flow.save(m_oLoginUser);

			// 以下先处理工作流规则，再处理工作流节点的相关操作
			// 处理工作流规则
			XmlObject[] nodesFlowRules = _flowXmlObj.getChild(TAG_RULES);
			// The flow is saved first so that its rules and nodes can take its id as their host or
			// parent.
			importRules(nodesFlowRules, flow);
			
			// 处理节点
			XmlObject[] nodes = _flowXmlObj.getChild(TAG_NODES);
			importNodes(nodes, flow.getId());

			m_reports.addSucessedReport(I18NMessage.get(FlowImporter.class, "FlowImporter.label6", "导入[")+flow+I18NMessage.get(FlowImporter.class, "FlowImporter.label7", "]成功!"));
			// Assigned only after the nodes import without throwing; on failure the field keeps
			// its previous value.
			m_nCurrFlowId = flow.getId();

			// The imported nodes are only stored after importNodes runs, so the mark is computed
			// after them and the flow is saved a second time.
			if(isImportWithOptMarkEnum())
			{
				flow = fillFLowOptMarkEnum(flow);

				flow.save();
			}
		}
		catch(Throwable t)
		{
			// Catching Throwable turns any failure, including lock and permission checks, into a
			// failed report entry instead of an exception for the caller.
			s_logger.error("failed to save the flow object!", t);

			m_reports.addFailedReport(I18NMessage.get(FlowImporter.class, "FlowImporter.label9", "导入[") + flow + I18NMessage.get(FlowImporter.class, "FlowImporter.label8", "]失败!"), t);
		}
	}
	private Flow fillFLowOptMarkEnum(Flow _flow) throws WCMException
	{
		// An empty result from FlowOptMarkEnumParser leaves any existing OperationMarkEnum
		// untouched; the same object is returned either way.
		String sOptMarkEnum = FlowOptMarkEnumParser.getFlowOptMarkEnum(_flow);
		if(!CMyString.isEmpty(sOptMarkEnum))
		{
			// 把计算出的标志，重新赋值给工作流
			_flow.setProperty("OperationMarkEnum", sOptMarkEnum);
		}
		return _flow;
	}


	/**
	 *	如果存在同名的对象，则更改（增加后缀）工作流的名称<BR>
	 */
	private void changeFlowNameIfNescessary(Flow _flow) throws Throwable
	{
		// getName may still hold the stored name, so a pending FLOWNAME change from the XML takes
		// precedence.
		String sName = _flow.getName();
		// 如果用户修改了名称，则使用新名称
		if(_flow.isChangeProperty("FLOWNAME"))
		{
			sName = (String) _flow.getNewPropertyAsString("FLOWNAME");
		}
		int nOwnerType = _flow.getOwnerType();
		int nOwnerId = _flow.getOwnerId();
		
		// Candidates are tried in order: the trimmed name, then name_0, name_1 and so on. For
		// example, if "Review" and "Review_0" are taken under the same owner, the flow becomes
		// "Review_1". The suffix is appended to the untrimmed name.
		int count = 0;
		String sNewName = sName.trim();
		while(exists(sNewName, nOwnerType, nOwnerId, _flow.getId()))
			sNewName = sName + "_" + (count++);
		_flow.setName(sNewName);
	}
	private boolean exists(String _sName, int _nOwnerType, int _nOwnerId, int _nFlowId) throws Throwable
	{
		// FlowId<> excludes the flow itself, so re-importing an existing flow does not collide
		// with its own stored name.
		WCMFilter filter = new WCMFilter("WCMFlow", "FlowName=? and OwnerType=? and OwnerId=? and FlowId<>?", "", "FlowId");
		filter.addSearchValues(_sName);
		filter.addSearchValues(_nOwnerType);
		filter.addSearchValues(_nOwnerId);
		filter.addSearchValues(_nFlowId);

		// Any positive integer returned by the query counts as a match.
		return (DBManager.getDBManager().sqlExecuteIntQuery(filter)>0);

	}
	/**
	 *	导入节点<BR>
	 *	@param _nodes  节点实体对象
	 *	@param _nFlowId   工作流ID
	 */
	private void importNodes(XmlObject[] _nodes, int _nFlowId) throws Throwable
	{
		// 保存当前数据库中保存的与当前工作流关联的节点ID
		int[] nNodeIds = new int[_nodes.length];
		// Ids are read from the parsed objects before any node is saved; getUsedDatas skips
		// entries equal to 0.
		for(int i=0; i<_nodes.length; i++)
		{
			nNodeIds[i] = _nodes[i].getCurrentObj().getId();
		}

		// 清除无用的数据
		clearUnUsedNodeWhenUpdate(_nFlowId, nNodeIds);

		// 导入相应的节点信息
		for(int i=0; i<_nodes.length; i++)
		{
			// Cleanup has already run at this point, so nodes saved in this loop are not
			// candidates for removal.
			importNodeInfo(_nodes[i], _nFlowId);
		}
	}
	/**
	 *	导入节点信息<BR>
	 *	@param	_node	工作流节点值对象
	 */
	private FlowNode importNodeInfo(XmlObject _node, int _nFlowId) throws Throwable
	{
		// An added node is attached to the flow being imported; an existing one must pass the
		// edit-and-lock check for the login user before it is changed.
		FlowNode flowNode = (FlowNode) _node.getCurrentObj();

		if(flowNode.isAddMode())
		{
			flowNode.setFlow(_nFlowId);
		}
		else
		{
			// 更新模式下验证
			flowNode.validCanEditAndLock(m_oLoginUser);
		}

		removePropertyIfNecessary(flowNode);

		// The node is saved before its children because operator rows, branches, rules and fields
		// reference its id.
		flowNode.save(m_oLoginUser);

		// 清除工作流节点的相关操作信息
		clearNodeOperInfos(flowNode.getId());

		// 导入工作流节点的相关操作信息
		XmlObject[] users = _node.getChild(TAG_USERS);
		// All operator rows for the node were just deleted, in every mode, so each listed user and
		// group is inserted afresh and repeated imports do not duplicate rows.
		importOperUsers(users, flowNode.getId());

		XmlObject[] groups = _node.getChild(TAG_GROUPS);
		importOperGroups(groups, flowNode.getId());

		// 导入节点分支信息
		XmlObject[] branchs = _node.getChild(TAG_BRANCHS);
		importBranchs(branchs, flowNode.getId());

		// 处理规则
		XmlObject[] nodesFlowRules = _node.getChild(TAG_RULES);
		importRules(nodesFlowRules, flowNode);
		
		if(isImportWithFlowNodeFields())
		{
			// 处理节点字段
			XmlObject[] nodesFlowNodeFields = _node.getChild(TAG_NODE_FIELDS);
			importNodeFields(nodesFlowNodeFields, flowNode);
		}

		// Runs after the node's rules are saved so the cache is reloaded from what was just
		// written.
		m_oRuleCacheServer.reloadRuleCache(flowNode);

		return flowNode;
	}
	/**
	 * -- 清除工作流节点的相关操作信息<BR>
	 */
	private void clearNodeOperInfos(int _nNodeId) throws Throwable
	{
		// The id is an int, so the concatenation yields a plain numeric literal.
		String sql = "DELETE FROM WCMFLOWNODEOPER WHERE NodeId=" + _nNodeId;
		DBManager.getDBManager().sqlExecuteUpdate(sql);
	}
	private void importOperUsers(XmlObject[] _users, int _nFlowNodeId) throws Throwable
	{
		for(int i=0; i<_users.length; i++)
		{
			// When the XML carries UserName, the user is looked up by name, so the row gets the id
			// the user has on this system rather than the exported id.
			User user = (User) _users[i].getCurrentObj();
			// 存在用户名时按用户名查找用户
			if(user.getPropertyAsString("UserName")!= null)
			{	

				String sUserName=(String) user.getPropertyAsString("UserName");
				user=User.findByName(sUserName);
				// Named users that are missing, deleted or whose status is not 30 are skipped with
				// no report entry.
				if(user==null || user.isDeleted() || user.getStatus() != 30)
						continue;

				importOperInfo(_nFlowNodeId, user.getId(), 204);
			}
			else
			{
				// Without UserName, the exported USERID is used as is, defaulting to 0 when
				// absent.
				importOperInfo(_nFlowNodeId, user.getPropertyAsInt("USERID", 0), 204);
			}
		}
	}
	private void importOperGroups(XmlObject[] _groups, int _nFlowNodeId) throws Throwable
	{
		for(int i=0; i<_groups.length; i++)
		{
			Group group = (Group) _groups[i].getCurrentObj();
			// Groups are always taken by their exported GROUPID (0 if missing) with operator type
			// 201, while users use 204.
			importOperInfo(_nFlowNodeId, 
							 group.getPropertyAsInt("GROUPID", 0), 
							 201);
		}
	}
	/**
	 *	执行 INSERT INTO WCMFLOWNODEOPER (NODEID,OPERTYPE,OPERID,CRUSER,CRTIME) VALUES(?,?,?,?,?)
	 */
	private void importOperInfo(int _nNodeId, int _nOperId, int _nOperType) throws Throwable
	{
		// Builds literal SQL: the ids are ints, the creator name goes through filterForSQL inside
		// quotes, and the creation time uses the system-date expression of the current DBType.
		// getName is called on the login user, so a login user is required whenever a node lists
		// users or groups.
		DBManager dbMgr = DBManager.getDBManager();
		DBType dbType = dbMgr.getDBType();

		StringBuffer sql = new StringBuffer("INSERT INTO WCMFLOWNODEOPER");
		sql.append('(');
		sql.append("NODEID");
		sql.append(',');
		sql.append("OPERTYPE");
		sql.append(',');
		sql.append("OPERID");
		sql.append(',');
		sql.append("CRUSER");
		sql.append(',');
		sql.append("CRTIME");
		sql.append(')');
		sql.append(" VALUES(");
			sql.append(_nNodeId);
			sql.append(',');
			sql.append(_nOperType);
			sql.append(',');
			sql.append(_nOperId);
			sql.append(',');
			sql.append('\'');
				sql.append(CMyString.filterForSQL(getLoginUser().getName()));
			sql.append('\'');
			sql.append(',');
			sql.append(dbType.sqlGetSysDate());
		sql.append(')');

		dbMgr.sqlExecuteUpdate(sql.toString());
	}
	/**
	 *	更新操作下清除那些删除了的对象<BR>
	 */
	private void clearUnUsedNodeWhenUpdate(int _nFlowId, int[] _nUsedNodeIds) throws Throwable
	{
		// Outside update mode, stored nodes not listed in the XML are kept.
		if(!m_bUpdateMode)
		{
			return;
		}
		WCMFilter aFilter = new WCMFilter("WCMFLOWNODE", "FlowId=" + _nFlowId, "");
		clearUnUsedDataWhenUpdate(FlowNodes.class, aFilter, _nUsedNodeIds);
	}
	/**
	 *	导入分支<BR>
	 *	@param _branchs  分支实体对象
	 *	@param _nFlowNodeId   工作流节点ID
	 */
	private void importBranchs(XmlObject[] _branchs, int _nFlowNodeId) throws Throwable
	{
		// 保存当前与节点关联的分支的ID
		int[] branchIds = new int[_branchs.length];
		for(int i=0; i<_branchs.length; i++)
		{
			// Unlike nodes, branches are saved before the cleanup, so newly created branch ids are
			// included and kept; a null result leaves 0, which getUsedDatas skips.
			FlowNodeBranch branch = importBranchInfo(_branchs[i], _nFlowNodeId);
			if(null != branch)
			{
				branchIds[i] = branch.getId();
			}
		}

		// 清除无用的数据
		clearUnUsedBranchsWhenUpdate(_nFlowNodeId, branchIds);
	}
	/**
	 *	导入节点分支信息<BR>
	 *	@param	_branch  工作流节点分支值对象
	 */
	private FlowNodeBranch importBranchInfo(XmlObject _branch, int _nFlowNodeId) throws Throwable
	{
		FlowNodeBranch flowNodeBranch = (FlowNodeBranch) _branch.getCurrentObj();

		// An added branch is attached to the saved node; an existing one is lock-checked before
		// changes.
		if(flowNodeBranch.isAddMode())
		{
			flowNodeBranch.setNode(_nFlowNodeId);
		}
		else
		{
			// 更新模式下验证
			flowNodeBranch.validCanEditAndLock(m_oLoginUser);
		}

		// canEdit is called for every branch, including new ones, after its CRTIME and CRUSER
		// handling.
		removePropertyIfNecessary(flowNodeBranch);

		// 验证编辑权限
		flowNodeBranch.canEdit(this.getLoginUser());

		// 保存工作流节点分支
		flowNodeBranch.save(m_oLoginUser);

		// 导入分支规则
		XmlObject[] nodesFlowRules = _branch.getChild(TAG_RULES);
		// The branch is the rule host here, so rule cleanup is scoped to this branch's type and
		// id.
		importRules(nodesFlowRules, flowNodeBranch);

		return flowNodeBranch;
	}
	/**
	 *	更新操作下清除那些删除了的对象<BR>
	 */
	private void clearUnUsedBranchsWhenUpdate(int _nNodeId, int[] _nUsedBranchIds) throws Throwable
	{
		if(!m_bUpdateMode)
		{
			return;
		}
		WCMFilter aFilter = new WCMFilter("WCMFLOWBRANCH", "NodeId=" + _nNodeId, "");
		clearUnUsedDataWhenUpdate(FlowNodeBranchs.class, aFilter, _nUsedBranchIds);
	}
	/**
	 *	更新操作下清除那些删除了的对象<BR>
	 */
	private void clearUnUsedDataWhenUpdate(Class _clazz, WCMFilter _filter, int[] _nUsedIds) throws Throwable
	{
		// Loads every stored object matching the filter, subtracts those whose ids were imported
		// and removes the rest; when no non-zero id was passed, usedDatas is null and every
		// matching object is removed.
		User user = getLoginUser();
		CMSBaseObjs allDatas = CMSBaseObjs.openWCMObjs(user, _clazz, _filter);
		CMSBaseObjs usedDatas = getUsedDatas(_clazz, _nUsedIds);
		if(usedDatas != null)
		{
			allDatas.minusWith(usedDatas);
		}
		allDatas.removeAll(true);
	}
	/**
	 *	获取当前工作流中被使用到的数据<BR>
	 */
	private CMSBaseObjs getUsedDatas(Class _clazz, int[] _nUsedIds) throws Throwable
	{
		// Example: ids {3, 0, 7} build ",3,7," and the leading comma is cut to give "3,7,". If
		// only "," remains (length 1), no id was given and null is returned.
		String sUsedIds = ",";
		for(int i=0; i<_nUsedIds.length; i++)
		{
			int nId = _nUsedIds[i];
			if(nId != 0)
			{
				sUsedIds += (nId+",");
			}
		}

		if(sUsedIds.length() > 2)
		{
			sUsedIds = sUsedIds.substring(1, sUsedIds.length());

			return CMSBaseObjs.findWCMObjsByIds(getLoginUser(), _clazz, sUsedIds);
		}
		return null;
	}
	/**
	 * 注册Converter对象的数据处理类<BR>
	 */
	private void registerConverter()
	{
		// Binds each XML element name to the class the converter instantiates for it; every
		// getCurrentObj cast in this class relies on these bindings, so WCMUSER children come back
		// as User.
		m_converter.registPersistentObj("WCMFLOW", Flow.class);
		m_converter.registPersistentObj("WCMFLOWNODE", FlowNode.class);
		m_converter.registPersistentObj("WCMUSER", User.class);	
		m_converter.registPersistentObj("WCMGROUP", Group.class);
		m_converter.registPersistentObj("WCMFLOWBRANCH", FlowNodeBranch.class);
		m_converter.registPersistentObj("XWCMFLOWRULE", FlowRule.class);
		m_converter.registPersistentObj("XWCMFLOWCONDITION", FlowCondition.class);
		m_converter.registPersistentObj("XWCMFLOWACTION", FlowAction.class);
		m_converter.registPersistentObj("XWCMFLOWNODEFIELD", FlowNodeField.class);
	}
	private void removePropertyIfNecessary(BaseObj _object)
	{
		// Only new objects drop CRTIME and CRUSER, so creation time and user are not taken from
		// the XML; updated objects keep whatever was parsed.
		if(_object.isAddMode())
		{
			_object.removeProperty(PROPERTY_CRTIME);
			_object.removeProperty(PROPERTY_CRUSER);
		}
	}
	private User getLoginUser()
	{
		return m_oLoginUser;
	}
	/**
	 * 导入规则<BR>
	 * 不能排除一种情况，多次导入时，规则会有重复，因此，在进行导入时，规则要进行有效性处理<BR>
	 */
	private void importRules(XmlObject[] _xmlFlowRules, CMSObj _host) throws Throwable
	{
		// Orders count down: with three rules the first gets 3, then 2, then 1. A null rule leaves
		// its id slot at 0.
		int[] pRuleIds = new int[_xmlFlowRules.length];

		int nOrder = pRuleIds.length;
		for (int i=0; i<_xmlFlowRules.length; i++)
		{
			FlowRule rule = importRule(_xmlFlowRules[i], _host, nOrder);
			if(null != rule)
			{
				pRuleIds[i] = rule.getId();
			}
			nOrder--;
		}

		clearUnUsedRulesWhenUpdate(pRuleIds, _host);
	}
	/**
	 * 导入规则<BR>
	 */
	private FlowRule importRule(XmlObject _xmlFlowRule, CMSObj _host, int _nOrder) throws Throwable
	{
		FlowRule flowRule = (FlowRule) _xmlFlowRule.getCurrentObj();

		// The host is set from _host's WCM type and id, which lets one method serve flows, nodes
		// and branches.
		if(flowRule.isAddMode())
		{
			flowRule.setHostType(_host.getWCMType());
			flowRule.setHostId(_host.getId());
		}
		else
		{
			// 更新模式下验证
			flowRule.validCanEditAndLock(m_oLoginUser);
		}

		flowRule.setOrder(_nOrder);
		removePropertyIfNecessary(flowRule);

		// Saved before its conditions and actions, which take this rule's id as their RuleId.
		flowRule.save(m_oLoginUser);

		XmlObject[] nodesFlowConditions = _xmlFlowRule.getChild(TAG_CONDITIONS);
		importConditions(nodesFlowConditions,flowRule);

		XmlObject[] nodesFlowActions = _xmlFlowRule.getChild(TAG_ACTIONS);
		importActions(nodesFlowActions, flowRule);

		return flowRule;
	}
	/**
	 *	更新操作下清除那些删除了的对象<BR>
	 */
	private void clearUnUsedRulesWhenUpdate(int[] _pUsingRuleIds, CMSObj _host) throws Throwable
	{
		if(!m_bUpdateMode)
		{
			return;
		}
		// Parameterized by host type and id, so only rules of this one host are candidates for
		// removal.
		WCMFilter aFilter = new WCMFilter("XWCMFLOWRULE", "HostType=? and HostId=?", "");
		aFilter.addSearchValues(_host.getWCMType());
		aFilter.addSearchValues(_host.getId());

		clearUnUsedDataWhenUpdate(FlowRules.class, aFilter, _pUsingRuleIds);		
	}
	/**
	 * 导入条件<BR>
	 */
	private void importConditions(XmlObject[] _xmlFlowConditions, FlowRule _rule) throws Throwable
	{
		int[] pConditionIds = new int[_xmlFlowConditions.length];

		// Same countdown ordering as importRules, applied to the conditions of one rule.
		int nOrder = pConditionIds.length;
		for (int i=0; i<_xmlFlowConditions.length; i++)
		{
			FlowCondition condition = importCondition(_xmlFlowConditions[i], _rule, nOrder);
			if(null != condition)
			{
				pConditionIds[i] = condition.getId();
			}
			nOrder--;
		}

		clearUnUsedConditionsWhenUpdate(pConditionIds, _rule);
	}
		/**
		 * Mirrors importRule without children: a new condition is bound to the rule's id, an
		 * existing one is lock-checked, then its order is set and it is saved.
		 */
		private FlowCondition importCondition(XmlObject _xmlFlowCondition, FlowRule _rule, int _nOrder) throws Throwable
		{
			FlowCondition flowCondition = (FlowCondition) _xmlFlowCondition.getCurrentObj();

			if(flowCondition.isAddMode())
			{
				flowCondition.setRuleId(_rule.getId());
			}
			else
			{
				// 更新模式下验证
				flowCondition.validCanEditAndLock(m_oLoginUser);
			}

			flowCondition.setOrder(_nOrder);
			removePropertyIfNecessary(flowCondition);

			flowCondition.save(m_oLoginUser);

			return flowCondition;
		}
	/**
	 *	更新操作下清除那些删除了的对象<BR>
	 */
	private void clearUnUsedConditionsWhenUpdate(int[] _pUsingConditionIds, CMSObj _host) throws Throwable
	{
		if(!m_bUpdateMode)
		{
			return;
		}
		// _host is the FlowRule passed by importConditions, so its id is the RuleId being matched.
		WCMFilter aFilter = new WCMFilter("XWCMFLOWCONDITION", "RuleId=?", "");
		aFilter.addSearchValues(_host.getId());

		clearUnUsedDataWhenUpdate(FlowConditions.class, aFilter, _pUsingConditionIds);		
	}
	/**
	 * 导入动作<BR>
	 */
	private void importActions(XmlObject[] _xmlFlowActions, FlowRule _rule) throws Throwable
	{
		int[] pActionIds = new int[_xmlFlowActions.length];

		// Same countdown ordering, applied to the actions of one rule.
		int nOrder = pActionIds.length;
		for (int i=0; i<_xmlFlowActions.length; i++)
		{
			FlowAction action = importAction(_xmlFlowActions[i], _rule, nOrder);
			if(null != action)
			{
				pActionIds[i] = action.getId();
			}
			nOrder--;
		}

		clearUnUsedActionsWhenUpdate(pActionIds, _rule);
	}
		/**
		 * Same add-or-lock, order and save steps as importCondition, for one action.
		 */
		private FlowAction importAction(XmlObject _xmlFlowAction, FlowRule _rule, int _nOrder) throws Throwable
		{
			FlowAction flowAction = (FlowAction) _xmlFlowAction.getCurrentObj();

			if(flowAction.isAddMode())
			{
				flowAction.setRuleId(_rule.getId());
			}
			else
			{
				// 更新模式下验证
				flowAction.validCanEditAndLock(m_oLoginUser);
			}

			flowAction.setOrder(_nOrder);
			removePropertyIfNecessary(flowAction);

			flowAction.save(m_oLoginUser);

			return flowAction;
		}
	/**
	 *	更新操作下清除那些删除了的对象<BR>
	 */
	private void clearUnUsedActionsWhenUpdate(int[] _pUsingActionIds, CMSObj _host) throws Throwable
	{
		if(!m_bUpdateMode)
		{
			return;
		}
		WCMFilter aFilter = new WCMFilter("XWCMFLOWACTION", "RuleId=?", "");
		aFilter.addSearchValues(_host.getId());

		clearUnUsedDataWhenUpdate(FlowActions.class, aFilter, _pUsingActionIds);		
	}
	private void importNodeFields(XmlObject[] _xmlFlowNodeFields, FlowNode _node) throws Throwable
	{
		int[] pNodeFieldIds = new int[_xmlFlowNodeFields.length];

		int nOrder = pNodeFieldIds.length;
		for (int i=0; i<_xmlFlowNodeFields.length; i++)
		{
			// Node fields are saved without an order value.
			FlowNodeField field = importNodeField(_xmlFlowNodeFields[i], _node);
			if(null != field)
			{
				pNodeFieldIds[i] = field.getId();
			}
			nOrder--;
		}

		clearUnUsedNodeFieldsWhenUpdate(pNodeFieldIds, _node);		
	}
		private FlowNodeField importNodeField(XmlObject _xmlFlowNodeField, FlowNode _node) throws Throwable
		{
			FlowNodeField flowNodeField = (FlowNodeField) _xmlFlowNodeField.getCurrentObj();

			if(flowNodeField.isAddMode())
			{
				// A new field records both the flow id, read from the node, and the node id.
				flowNodeField.setFlowId(_node.getFlowId());
				flowNodeField.setNodeId(_node.getId());
			}
			else
			{
				// 更新模式下验证
				flowNodeField.validCanEditAndLock(m_oLoginUser);
			}

			removePropertyIfNecessary(flowNodeField);

			flowNodeField.save(m_oLoginUser);

			return flowNodeField;
		}
	/**
	 *	更新操作下清除那些删除了的对象<BR>
	 */
	private void clearUnUsedNodeFieldsWhenUpdate(int[] _pUsingNodeFieldIds, FlowNode _node) throws Throwable
	{
		if(!m_bUpdateMode)
		{
			return;
		}
		WCMFilter aFilter = new WCMFilter("XWCMFLOWNODEFIELD", "NodeId=?", "");
		aFilter.setPageSize(500);
		aFilter.addSearchValues(_node.getId());

		clearUnUsedDataWhenUpdate(FlowNodeFields.class, aFilter, _pUsingNodeFieldIds);		
	}
		///////////////////////////////////////////////////////////////
		//							工作流导入（end）
		///////////////////////////////////////////////////////////////
	/**
	 * 返回待导入的工作流的拥有者对象(对于导入操作来说，该值只在新增工作流时起作用)<BR>
	 */
	public CMSObj getOwner() {
		// A null owner means new flows keep whatever owner properties were parsed from the XML.
		return m_oOwner;
	}

	/**
	 * 设置待导入的工作流的拥有者对象(对于导入操作来说，该值只在新增工作流时起作用)
	 */
	public void setOwner(CMSObj owner) {
		this.m_oOwner = owner;
	}
	
	/**
	 * 待导入的工作流的拥有者对象<BR>
	 */
	private CMSObj m_oOwner = null;
	public boolean isImportWithFlowNodeFields() {
		return m_bImportWithFlowNodeFields;
	}
	/**
	 * Read per node in importNodeInfo, so set it before calling an import method.
	 */
	public void setImportWithFlowNodeFields(boolean importWithFlowNodeFields) {
		this.m_bImportWithFlowNodeFields = importWithFlowNodeFields;
	}
	public boolean isImportWithOptMarkEnum() {
		return m_bImportWithOptMarkEnum;
	}
	/**
	 * Read in importFlowInfo for each flow, so set it before calling an import method.
	 */
	public void setImportWithOptMarkEnum(boolean importWithOptMarkEnum) {
		this.m_bImportWithOptMarkEnum = importWithOptMarkEnum;
	}

	/**
	 * Affects added flows only; updated flows keep any INFOVIEWID parsed from the XML.
	 */
	public void setImportWithInfoviewId(boolean _val) {
		m_bImportWithInfoviewId = _val;
	}

	public boolean isImportWithInfoviewId() {
		return m_bImportWithInfoviewId;
	}
}
