/*
 * Imports workflow definitions from XML into persistent objects. The converter is set up with
 * tag-to-class mappings and turns a file or XML string into a tree of XmlObject entries, one per
 * flow; the children hold nodes, branches, rules, conditions, actions, node fields and operator
 * users and groups. Each flow is renamed if its name clashes within its owner and saved, then its
 * rules and nodes are saved top-down so every child can take its parent's id. When the model
 * number is anything but 1, stored children that the XML no longer lists are removed at each
 * level. Results and failures for each flow go into the Reports object in m_reports, which every
 * public import call replaces.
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
 * Per-call state lives in fields (m_reports, m_nCurrFlowId) that each import call overwrites.
 */
public class FlowImporter
{
  private static Logger s_logger = Logger.getLogger(FlowImporter.class);

  /**
   * Looked up by id in both constructors; its reloadRuleCache is called after each node's rules
   * are saved.
   */
  private IFlowRuleCacheServer m_oRuleCacheServer = null;

  private XmlToObjConverterByDOM4j m_converter;

  private Reports m_reports;

  private static final String PROPERTY_CRTIME = "CRTIME";

  private static final String PROPERTY_CRUSER = "CRUSER";

  private static final char CHAR_S = 'S';

  private static final String TAG_NODES = "WCMFLOWNODES";

  private static final String TAG_BRANCHS = "WCMFLOWBRANCHS";

  private static final String TAG_NODE_FIELDS = "XWCMFLOWNODEFIELDS";

  private static final String TAG_RULES = "XWCMFLOWRULES";

  private static final String TAG_CONDITIONS = "XWCMFLOWCONDITIONS";

  private static final String TAG_ACTIONS = "XWCMFLOWACTIONS";

  private static final String TAG_USERS = "WCMUSERS";

  private static final String TAG_GROUPS = "WCMGROUPS";

  /**
   * Every clearUnUsed...WhenUpdate method returns at once when this is false, so in the add-only
   * model stored children not named in the XML are kept.
   */
  private boolean m_bUpdateMode = false;

  /**
   * Passed to every save and edit check; stays null when the one-argument constructor is used.
   */
  private User m_oLoginUser = null;

  /**
   * Id of the flow last imported successfully; set only after a flow's success report and read by
   * the file and content imports to fill the result ids.
   */
  public int m_nCurrFlowId = 0;

  private boolean m_bImportWithFlowNodeFields = false;

  private boolean m_bImportWithOptMarkEnum = false;

  private boolean m_bImportWithInfoviewId = false;

  /**
   * When set, replaces the owner of new flows only; existing flows keep their stored owner.
   */
  private CMSObj m_oOwner = null;

  public FlowImporter(int nModel)
  {
    m_oRuleCacheServer = (IFlowRuleCacheServer) DreamFactory
        .createObjectById("IFlowRuleCacheServer");
    m_converter = new XmlToObjConverterByDOM4j(nModel);
    // 模式1为仅新增，其余模式均视为更新模式
    m_bUpdateMode = (1 != nModel);
    // Mappings must be registered before any convertXml call, because the import methods cast each
    // parsed entry to these classes.
    registerConverter();
  }
 
  /**
   * Same as the other constructor but keeps the login user, which is then passed to every save,
   * lock check and CRUSER value.
   */
  public FlowImporter(User oLoginUser, int nModel)
  {
    m_oRuleCacheServer = (IFlowRuleCacheServer) DreamFactory
        .createObjectById("IFlowRuleCacheServer");
    m_oLoginUser = oLoginUser;
    m_converter = new XmlToObjConverterByDOM4j(nModel);
    m_bUpdateMode = (1 != nModel);
    registerConverter();
  }

  public Reports importFromFile(String strXmlFile,String strXsdFile) throws WCMException
  {
    // Both checks run on the name as given, before it is resolved: a blank or whitespace-only name
    // fails with code 10, and any extension other than xml in any case fails with code 1200, so
    // "flows.XML" passes and "flows.xsd" does not.
    assertNotEmptyString(strXmlFile);
    assertUnSupportFile(strXmlFile);

    strXmlFile = getFullName(strXmlFile);
    // The schema file is optional; a null XSD is passed on to the converter unchanged.
    if(strXsdFile!=null){
    	strXsdFile = getFullName(strXsdFile);
    }
    XmlObject[] oaXmlObjs = m_converter.convertXml(strXmlFile,strXsdFile,null);

    m_reports = new Reports(I18NMessage.get(FlowImporter.class, "FlowImporter.label1", "导入工作流"));
    int[] naRetFlowIds = new int[oaXmlObjs.length];
    // Each top-level XmlObject is one flow; importFlowInfo catches its own errors, so a bad flow
    // is reported and the loop goes on with the next.
    for (int i = 0; i < oaXmlObjs.length; i++)
    {
      importFlowInfo(oaXmlObjs[i]);
      // The id array lines up with oaXmlObjs by index.
      naRetFlowIds[i] = m_nCurrFlowId;
    }
    m_reports.setResultIds(naRetFlowIds);
    return m_reports;
  }

  /**
   * 从XML内容导入工作流
   * 
   * @param strXMLContent
   * @return
   * @throws WCMException
   */
  public Reports importFromXMLContent(String strXMLContent) throws WCMException
  {
    // No schema file is given here, unlike importFromFile.
    XmlObject[] oaXmlObjs = m_converter.convertXml(strXMLContent,
        null);
    m_reports = new Reports(I18NMessage.get(FlowImporter.class, "FlowImporter.label1", "导入"));
    int[] naRetFlowIds = new int[oaXmlObjs.length];
    for (int i = 0; i < oaXmlObjs.length; i++)
    {
      importFlowInfo(oaXmlObjs[i]);
      naRetFlowIds[i] = m_nCurrFlowId;
    }
    m_reports.setResultIds(naRetFlowIds);
    return m_reports;
  }

  public Reports importFromXMLObj(XmlObject oXMLObj) throws WCMException
  {
    // Imports the single given flow tree; no result ids are set on the returned report.
    m_reports = new Reports(I18NMessage.get(FlowImporter.class, "FlowImporter.label1", "导入"));
    importFlowInfo(oXMLObj);
    return m_reports;
  }

  private void assertNotEmptyString(String strFile) throws WCMException
  {
    if (strFile != null && strFile.trim().length() != 0)
    {
      return;
    }
    throw new WCMException(10, I18NMessage.get(FlowImporter.class, "FlowImporter.label2", "无效的文件名!"));
  }

  private void assertUnSupportFile(String strFile) throws WCMException
  {
    String strFileExt = CMyFile.extractFileExt(strFile);
    if (!"xml".equalsIgnoreCase(strFileExt))
    {
      throw new WCMException(1200, I18NMessage.get(FlowImporter.class, "FlowImporter.label3", "只支持从XML文件中导入工作流的配置!"));
    }
  }

  /**
   * 得到文件的全名,这个方法在属于相对路径的时候有效
   * 
   * @param strFile
   * @return
   * @throws WCMException
   */
  private String getFullName(String strFile) throws WCMException
  {
    // An existing path is returned unchanged; otherwise the directory from mapFilePath(strFile, 0)
    // is prefixed, so the name is taken as relative to that mapped directory.
    FilesMan oFilesMan = FilesMan.getFilesMan();
    // 如果是完整的文件名，则直接跳过
    if (!CMyFile.fileExists(strFile))
    {
      // 映射文件路径
      String strFilePath = oFilesMan.mapFilePath(strFile, 0);
      // 拼接路径和文件名
      strFile = strFilePath + strFile;
    }
    return strFile;
  }

  private void importFlowInfo(XmlObject oFlowObj)
  {
    Flow oFlow = null;
    try
    {
      // A null result ends in a failure report and a return before anything is saved; a failed
      // cast ends in the catch below.
      oFlow = (Flow) oFlowObj.getCurrentObj();
      if (oFlow == null)
      {
        s_logger.error("failed to parse the flow object!");
        m_reports.addFailedReport(I18NMessage.get(FlowImporter.class, "FlowImporter.label4", "导入工作流[无法解析的XML节点]失败！"),
        new WCMException(I18NMessage.get(FlowImporter.class, "FlowImporter.label5", "无法识别的对象属性！-->")
            + oFlowObj));
        return;
      }
      // Runs before save so that a new flow never takes creation user or time from the XML.
      removePropertyIfNecessary(oFlow);
      boolean bFlowIsAddMode = oFlow.isAddMode();
      
      // Existing flows are checked and locked against the login user; the owner override and
      // INFOVIEWID removal apply only to new flows.
      if(!bFlowIsAddMode){
        oFlow.validCanEditAndLock(m_oLoginUser);
      }else{     
        if(m_oOwner!=null){
          oFlow.setOwner(m_oOwner.getWCMType(),m_oOwner.getId());
        }
        // INFOVIEWID from the XML is kept for new flows only when setImportWithInfoviewId(true)
        // was called.
        if(!m_bImportWithInfoviewId){
          oFlow.getProperties().remove("INFOVIEWID");
        }
       
      }      

      // Renaming runs after the owner is set, since name clashes are checked within the owner type
      // and id.
      changeFlowNameIfNescessary(oFlow);
      // An existing flow gets its operation mark enum from the stored nodes before the first
      // save; it is filled again after the new nodes are imported.
      if (!bFlowIsAddMode && isImportWithOptMarkEnum())
      {
        // 替换已有工作流时，在保存前填充
        oFlow = fillFLowOptMarkEnum(oFlow);
      }
      // Flow对象保存
      oFlow.save(m_oLoginUser);

      // XWCMFlowRule
      importRules(oFlowObj.getChild(TAG_RULES), oFlow);
      // WCMFlowNode
      importNodes(oFlowObj.getChild(TAG_NODES), oFlow.getId());

      // The success report is added only after the flow, its rules and its nodes are saved; rules
      // and nodes come after the first save because they take the flow's id as host or parent, and
      // an exception in any of them skips this line for the failure report below.
      m_reports.addSucessedReport(I18NMessage.get(FlowImporter.class, "FlowImporter.label6", "导入[") + oFlow + I18NMessage.get(FlowImporter.class, "FlowImporter.label7", "]成功!"));
      m_nCurrFlowId = oFlow.getId();
      // The imported nodes are only stored after importNodes runs, so the enum is filled
      // afterwards and the flow is saved a second time.
      if (isImportWithOptMarkEnum())
      {
    	  // 新增工作流时，需在节点导入后再填充
    	  oFlow = fillFLowOptMarkEnum(oFlow);
    	  // Flow对象保存
    	  oFlow.save();
      } 
    } catch (Throwable thr)
    {
      // Throwable is caught so that one failing flow does not stop the caller's loop; oFlow in the
      // message is null if the failure came during the cast.
      s_logger.error("failed to save the flow object!", thr);
      m_reports.addFailedReport(I18NMessage.get(FlowImporter.class, "FlowImporter.label9", "导入[") + oFlow + I18NMessage.get(FlowImporter.class, "FlowImporter.label8", "]失败!"), thr);
    }
  }

  private Flow fillFLowOptMarkEnum(Flow oFlow) throws WCMException
  {
    String strFlowOptMarkEnum = FlowOptMarkEnumParser
        .getFlowOptMarkEnum(oFlow);
    // An empty or null result leaves any OperationMarkEnum the flow already has unchanged.
    if (!CMyString.isEmpty(strFlowOptMarkEnum))
    {
      oFlow.setProperty("OperationMarkEnum", strFlowOptMarkEnum);
    }
    return oFlow;
  }

  /**
   * 修改那个不需要或有重复的工作流名称
   * 
   * @param oFlow
   * @throws Throwable
   */
  private void changeFlowNameIfNescessary(Flow oFlow) throws Throwable
  {
    // A pending FLOWNAME change takes the place of the stored name, so the check uses the name
    // that will be saved.
    String strFlowName = oFlow.getName();
    if (oFlow.isChangeProperty("FLOWNAME"))
    {
      strFlowName = oFlow.getNewPropertyAsString("FLOWNAME");
    }
    int nOwnerType = oFlow.getOwnerType();
    int nOwnerId = oFlow.getOwnerId();

    // The trimmed name is tried first, but suffixes are added to the untrimmed name: if "Review"
    // is taken, the tries are "Review_0", "Review_1" and so on until one is free.
    String strExistsFlowName = strFlowName.trim();
    int i = 0;
    // The flow's own id is excluded, so re-importing an existing flow under its current name keeps
    // that name.
    while (exists(strExistsFlowName, nOwnerType, nOwnerId, oFlow.getId()))
    {
      strExistsFlowName = strFlowName + "_" + i++;
    }
    oFlow.setName(strExistsFlowName);
    return;
  }

  /**
   * 检查一个流程的名字在指定的所有者对象中是否存在（排除指定的流程自身）
   * 
   * @param strFlowName
   * @param nOwnerType
   * @param nOwnerId
   * @param nFlowId
   * @throws Throwable
   */
  private boolean exists(String strFlowName, int nOwnerType, int nOwnerId, int nFlowId) throws Throwable
  {
    // Values are bound in the order they are added: name, owner type, owner id, then the flow id
    // to exclude.
    WCMFilter oFlowFilter = new WCMFilter("WCMFlow", "FlowName=? and OwnerType=? and OwnerId=? and FlowId<>?", "", "FlowId");
    oFlowFilter.addSearchValues(strFlowName);
    oFlowFilter.addSearchValues(nOwnerType);
    oFlowFilter.addSearchValues(nOwnerId);
    oFlowFilter.addSearchValues(nFlowId);
    DBManager oDBManager = DBManager.getDBManager();
    // Any positive result from the integer query counts as a clash.
    int nCount = oDBManager.sqlExecuteIntQuery(oFlowFilter);
    return nCount > 0;
  }

  // WCMFlowNode
  private void importNodes(XmlObject[] oaNodes, int nFlowId) throws Throwable
  {
    // 更新模式下清除XML中未包含的节点
    int[] naRetNodeIds = new int[oaNodes.length];
    // Ids are read from the parsed objects before any node is saved, and clearing runs before the
    // save loop, so stored nodes of this flow that the XML does not list are removed before the
    // listed ones are written.
    for (int i = 0; i < oaNodes.length; i++)
    {
      XmlObject oNodeXmlObj = oaNodes[i];
      naRetNodeIds[i] = oNodeXmlObj.getCurrentObj().getId();
    }
    clearUnUsedNodeWhenUpdate(nFlowId, naRetNodeIds);

    for (int i = 0; i < oaNodes.length; i++)
    {
      XmlObject oNodeObj = oaNodes[i];
      importNodeInfo(oNodeObj, nFlowId);
    }
  }

  private FlowNode importNodeInfo(XmlObject oNodeObj, int nFlowId) throws Throwable
  {
    // A new node is attached to the given flow; an existing node keeps its stored flow and is
    // checked and locked first.
    FlowNode oNode = (FlowNode) oNodeObj.getCurrentObj();
    if (oNode.isAddMode())
    {
      oNode.setFlow(nFlowId);
    } else
    {
      oNode.validCanEditAndLock(m_oLoginUser);
    }
    removePropertyIfNecessary(oNode);
    // The node is saved before its children because operators, branches, rules and fields all use
    // its id.
    oNode.save(m_oLoginUser);
    // XWCMFlowNodeOper
    // WCMUsers
    // WCMGroups
    clearNodeOperInfos(oNode.getId());
    // The node's operator rows were just deleted, so its users and groups are replaced by the XML
    // list in both the add-only and the update model.
    importOperUsers(oNodeObj.getChild(TAG_USERS), oNode.getId());
    importOperGroups(oNodeObj.getChild(TAG_GROUPS), oNode.getId());

    // Branch clearing inside importBranchs is scoped to this node's id.
    importBranchs(oNodeObj.getChild(TAG_BRANCHS), oNode.getId());

    // XWCMFlowRule
    importRules(oNodeObj.getChild(TAG_RULES), oNode);
    // XWCMFlowNodeField
    if (isImportWithFlowNodeFields())
    {
      // Node fields are imported only when setImportWithFlowNodeFields(true) was called; otherwise
      // stored fields are left as they are, even in the update model.
      importNodeFields(oNodeObj.getChild(TAG_NODE_FIELDS), oNode);
    }
    // 重新加载当前节点的规则缓存
    m_oRuleCacheServer.reloadRuleCache(oNode);
    return oNode;
  }

  // preparing for updating
  private void clearNodeOperInfos(int nNodeId) throws Throwable
  {
    // The node id is an int, so it is concatenated straight into the statement; this delete runs
    // whatever the model is.
    String strSql = "DELETE FROM WCMFLOWNODEOPER WHERE NodeId=" + nNodeId;
    DBManager oMgr = DBManager.getDBManager();
    oMgr.sqlExecuteUpdate(strSql);
  }

  private void importOperUsers(XmlObject[] oaUsers, int nNodeId) throws Throwable
  {
    for (int i = 0; i < oaUsers.length; i++)
    {
      // A user entry with a UserName is matched by name on the target system and linked only if
      // found, not deleted and with status 30; an entry without one is linked by its USERID, or 0
      // if absent.
      User oUser = (User) oaUsers[i].getCurrentObj();
      if(oUser.getPropertyAsString("UserName")!=null){
        User oImportUser = User.findByName(oUser.getPropertyAsString("UserName"));
        if (oImportUser != null && !oImportUser.isDeleted() && oImportUser.getStatus() == 30)
        {
          importOperInfo(nNodeId, oImportUser.getId(), User.OBJ_TYPE);
        }
      }else{
          importOperInfo(nNodeId, oUser.getPropertyAsInt("USERID", 0), User.OBJ_TYPE);
      }
    }
  }

  private void importOperGroups(XmlObject[] oaGroups, int nNodeId) throws Throwable
  {
    for (int i = 0; i < oaGroups.length; i++)
    {
      Group oGroup = (Group) oaGroups[i].getCurrentObj();
      // Groups are not looked up: the XML GROUPID is stored as is, and 0 when the property is
      // absent.
      importOperInfo(nNodeId, oGroup.getPropertyAsInt("GROUPID", 0), Group.OBJ_TYPE);
    }
  }

  private void importOperInfo(int nNodeId, int nOperId, int nOperType) throws Throwable
  {
    DBManager oMgr = DBManager.getDBManager();
    // The current-time SQL expression for CRTIME comes from the database type rather than a fixed
    // literal.
    DBType oDBType = oMgr.getDBType();
    // Example for node 12, user 7 and login name admin: INSERT INTO
    // WCMFLOWNODEOPER(NODEID,OPERTYPE,OPERID,CRUSER,CRTIME)
    // VALUES(12,<User.OBJ_TYPE>,7,'admin',<sysdate expression>).
    StringBuffer oSQL = new StringBuffer("INSERT INTO WCMFLOWNODEOPER");
    oSQL.append('(');
    oSQL.append("NODEID");
    oSQL.append(',');
    oSQL.append("OPERTYPE");
    oSQL.append(',');
    oSQL.append("OPERID");
    oSQL.append(',');
    oSQL.append(PROPERTY_CRUSER);
    oSQL.append(',');
    oSQL.append(PROPERTY_CRTIME);
    oSQL.append(')');
    oSQL.append(" VALUES(");
    oSQL.append(nNodeId);
    oSQL.append(',');
    oSQL.append(nOperType);
    oSQL.append(',');
    oSQL.append(nOperId);
    oSQL.append(',');

    oSQL.append('\'');
    // The creator name is escaped for SQL because it is built into the statement as text.
    // getLoginUser() returns null when the single-argument constructor was used, and the creator
    // name is then left empty.
    User oLoginUser = getLoginUser();
    oSQL.append(oLoginUser == null ? "" : CMyString.filterForSQL(oLoginUser.getName()));
    oSQL.append('\'');

    oSQL.append(',');
    oSQL.append(oDBType.sqlGetSysDate());
    oSQL.append(')');
    oMgr.sqlExecuteUpdate(oSQL.toString());
  }

  private void clearUnUsedNodeWhenUpdate(int nFlowId, int[] naNodeIds) throws Throwable
  {
    if (!m_bUpdateMode)
    {
      return;
    }
    // The flow id is an int concatenated into the filter; every node of this flow is a candidate
    // for removal.
    WCMFilter oNodeFilter = new WCMFilter("WCMFLOWNODE", "FlowId=" + nFlowId, "");
    clearUnUsedDataWhenUpdate(FlowNodes.class, oNodeFilter, naNodeIds);
  }

  // WCMFlowBranch
  private void importBranchs(XmlObject[] oaBranchs, int nNodeId) throws Throwable
  {
    // An entry stays 0 if its branch comes back null, and getUsedDatas skips zeros.
    int[] naBranchIds = new int[oaBranchs.length];
    for (int i = 0; i < oaBranchs.length; i++)
    {
      XmlObject oBranchObj = oaBranchs[i];
      FlowNodeBranch oBranch = importBranchInfo(oBranchObj, nNodeId);
      if (oBranch != null)
      {
        naBranchIds[i] = oBranch.getId();
      }

    }
    // Unlike nodes, branches are cleared after the save loop using ids read after saving, so newly
    // added branches are in the kept list.
    clearUnUsedBranchsWhenUpdate(nNodeId, naBranchIds);
  }

  private FlowNodeBranch importBranchInfo(XmlObject oBranchObj, int nNodeId) throws Throwable
  {
    FlowNodeBranch oBranch = (FlowNodeBranch) oBranchObj.getCurrentObj();
    if (oBranch.isAddMode())
    {
      // A new branch is attached to the given node; an existing one keeps its stored node.
      oBranch.setNode(nNodeId);
    } else
    {
      oBranch.validCanEditAndLock(m_oLoginUser);
    }
    removePropertyIfNecessary(oBranch);
    oBranch.canEdit(getLoginUser());

    // Saved before its rules because importRules uses the branch's type and id as the rule host.
    oBranch.save(m_oLoginUser);
    // XWCMFlowRule
    importRules(oBranchObj.getChild(TAG_RULES), oBranch);

    return oBranch;
  }

  private void clearUnUsedBranchsWhenUpdate(int nNodeId, int[] naBranchIds) throws Throwable
  {
    if (!m_bUpdateMode)
    {
      return;
    }
    WCMFilter oBranchFilter = new WCMFilter("WCMFLOWBRANCH", "NodeId=" + nNodeId, "");
    clearUnUsedDataWhenUpdate(FlowNodeBranchs.class, oBranchFilter, naBranchIds);
  }

  private void clearUnUsedDataWhenUpdate(Class classFor, WCMFilter oObjFilter, int[] naRetObjIds) throws Throwable
  {
    // All objects matching the filter are loaded, the kept ones are subtracted and the rest are
    // removed; for stored nodes 5, 6 and 7 with kept ids {5, 0}, nodes 6 and 7 are removed.
    CMSBaseObjs oBaseObjs = CMSBaseObjs.openWCMObjs(getLoginUser(), classFor, oObjFilter);
    CMSBaseObjs oRetObjs = getUsedDatas(classFor, naRetObjIds);
    // A null kept list means no non-zero id was given, so every matching object is removed.
    if(oRetObjs != null)
    {
        oBaseObjs.minusWith(oRetObjs);
    }
    oBaseObjs.removeAll(true);
  }
 private CMSBaseObjs getUsedDatas(Class classFor, int[] naRetObjIds) throws Throwable
  {
      // Ids are joined with a leading comma: for {5, 0, 7} the string becomes ",5,7," and then
      // "5,7," once the first character is cut; the trailing comma stays.
      String strIds = ",";
      for (int i = 0; i < naRetObjIds.length; i++)
      {
        int nId = naRetObjIds[i];
        if (nId == 0)
        {
          continue;
        }
        strIds += nId + ",";
      }
      // Any non-zero id adds at least two characters to the single starting comma, so a length
      // above 2 means at least one id was added.
      if(strIds.length() > 2)
      {
        strIds = strIds.substring(1,strIds.length());
        return CMSBaseObjs.findWCMObjsByIds(getLoginUser(), classFor, strIds);
      }else
      {
        return null;
      }
  }

  /**
   * 将WCMType类型和持久化实现类的类型相一致
   */
  private void registerConverter()
  {
    // Each WCMType tag is bound to the class its entries are cast to in the import methods, such
    // as Flow, FlowNode and User.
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

  private void removePropertyIfNecessary(BaseObj oImportedObj)
  {
    // Only new objects lose CRTIME and CRUSER; existing objects keep whatever values the XML
    // carried.
    if (oImportedObj.isAddMode())
    {
      oImportedObj.removeProperty(PROPERTY_CRTIME);
      oImportedObj.removeProperty(PROPERTY_CRUSER);
    }
  }

  /**
   * May return null; see the one-argument constructor.
   */
  private User getLoginUser()
  {
    return m_oLoginUser;
  }

  // IFlowRule
  private void importRules(XmlObject[] oaRules, CMSObj oCMSObj) throws Throwable
  {
    int[] naRetRuleIds = new int[oaRules.length];
    // The order counts down while k counts up: three rules get orders 3, 2 and 1 in XML order.
    for (int i = naRetRuleIds.length, k = 0; k < oaRules.length; i--, k++)
    {
      XmlObject oRuleXmlObj = oaRules[k];
      FlowRule oRule = importRule(oRuleXmlObj, oCMSObj, i);
      if (oRule != null)
      {
        naRetRuleIds[k] = oRule.getId();
      }
    }
    // Clearing runs after saving, with saved ids, and is scoped to this host's type and id, so
    // rules of the flow, a node and a branch are cleared separately.
    clearUnUsedRulesWhenUpdate(naRetRuleIds, oCMSObj);
  }

  private FlowRule importRule(XmlObject oRuleObj, CMSObj oCMSObj, int nRuleOrder) throws Throwable
  {
    FlowRule oRule = (FlowRule) oRuleObj.getCurrentObj();
    if (oRule.isAddMode())
    {
      // Only new rules take the host; an existing rule keeps its stored host, but its order is
      // always reset from its XML position.
      oRule.setHostType(oCMSObj.getWCMType());
      oRule.setHostId(oCMSObj.getId());
    } else
    {
      oRule.validCanEditAndLock(m_oLoginUser);
    }
    oRule.setOrder(nRuleOrder);
    removePropertyIfNecessary(oRule);
    // Saved before conditions and actions because both take the rule's id.
    oRule.save(m_oLoginUser);

    // Conditions
    importConditions(oRuleObj.getChild(TAG_CONDITIONS), oRule);
    // Actions
    importActions(oRuleObj.getChild(TAG_ACTIONS), oRule);
    return oRule;
  }

  private void clearUnUsedRulesWhenUpdate(int[] naRetRuleIds, CMSObj oCMSObj) throws Throwable
  {
    if (!m_bUpdateMode)
    {
      return;
    }
    // Binds the host's WCM type and then its id to the two placeholders.
    WCMFilter oRuleFilter = new WCMFilter("XWCMFLOWRULE", "HostType=? and HostId=?", "");
    oRuleFilter.addSearchValues(oCMSObj.getWCMType());
    oRuleFilter.addSearchValues(oCMSObj.getId());
    clearUnUsedDataWhenUpdate(FlowRules.class, oRuleFilter, naRetRuleIds);
  }

  // IFlowCondition
  private void importConditions(XmlObject[] oaConditions, FlowRule oRule) throws Throwable
  {
    int[] naRetConditionIds = new int[oaConditions.length];
    // Same countdown as rules: the first condition in the XML gets the highest order.
    for (int i = naRetConditionIds.length, k = 0; k < oaConditions.length; i--, k++)
    {
      XmlObject oConditionObj = oaConditions[k];
      FlowCondition oCondition = importCondition(oConditionObj, oRule, i);
      if (oCondition != null)
      {
        naRetConditionIds[k] = oCondition.getId();
      }
    }
    // Only conditions of this rule are candidates for removal.
    clearUnUsedConditionsWhenUpdate(naRetConditionIds, oRule);

  }

  private FlowCondition importCondition(XmlObject oConditionObj, FlowRule oRule, int nOrder) throws Throwable
  {
    FlowCondition oCondition = (FlowCondition) oConditionObj.getCurrentObj();
    if (oCondition.isAddMode())
    {
      oCondition.setRuleId(oRule.getId());
    } else
    {
      oCondition.validCanEditAndLock(m_oLoginUser);
    }
    oCondition.setOrder(nOrder);
    removePropertyIfNecessary(oCondition);
    oCondition.save(m_oLoginUser);
    return oCondition;
  }

  private void clearUnUsedConditionsWhenUpdate(int[] naRetConditionIds, CMSObj oCMSObj) throws Throwable
  {
    if (!m_bUpdateMode)
    {
      return;
    }
    WCMFilter oConditionFilter = new WCMFilter("XWCMFLOWCONDITION", "RuleId=?", "");
    oConditionFilter.addSearchValues(oCMSObj.getId());
    clearUnUsedDataWhenUpdate(FlowConditions.class, oConditionFilter, naRetConditionIds);
  }

  // IFlowAction
  private void importActions(XmlObject[] oaActions, FlowRule oRule) throws Throwable
  {
    int[] naRetActionIds = new int[oaActions.length];
    // Actions are numbered like conditions, from the count down to 1.
    for (int i = naRetActionIds.length, k = 0; k < oaActions.length; i--, k++)
    {
      XmlObject oActionObj = oaActions[k];
      FlowAction oAction = importAction(oActionObj, oRule, i);
      if (oAction != null)
      {
        naRetActionIds[k] = oAction.getId();
      }
    }
    clearUnUsedActionsWhenUpdate(naRetActionIds, oRule);

  }

  private FlowAction importAction(XmlObject oActionObj, FlowRule oRule, int nOrder) throws Throwable
  {
    FlowAction oAction = (FlowAction) oActionObj.getCurrentObj();
    if (oAction.isAddMode())
    {
      oAction.setRuleId(oRule.getId());
    } else
    {
      oAction.validCanEditAndLock(m_oLoginUser);
    }
    oAction.setOrder(nOrder);
    removePropertyIfNecessary(oAction);

    oAction.save(m_oLoginUser);

    return oAction;
  }

  private void clearUnUsedActionsWhenUpdate(int[] naRetActionIds, CMSObj oCMSObj) throws Throwable
  {
    if (!m_bUpdateMode)
    {
      return;
    }
    WCMFilter oActionFilter = new WCMFilter("XWCMFLOWACTION", "RuleId=?", "");
    oActionFilter.addSearchValues(oCMSObj.getId());
    clearUnUsedDataWhenUpdate(FlowActions.class, oActionFilter, naRetActionIds);
  }

  private void importNodeFields(XmlObject[] oaNodeFields, FlowNode oNode) throws Throwable
  {
    int[] naRetNodeFieldIds = new int[oaNodeFields.length];
    for (int i = naRetNodeFieldIds.length, k = 0; k < oaNodeFields.length; i--, k++)
    {
      XmlObject oNodeFieldObj = oaNodeFields[k];
      // Node fields take no order value.
      FlowNodeField oNodeField = importNodeField(oNodeFieldObj, oNode);
      if (oNodeField != null)
      {
        naRetNodeFieldIds[k] = oNodeField.getId();
      }
    }
    clearUnUsedNodeFieldsWhenUpdate(naRetNodeFieldIds, oNode);
  }

  private FlowNodeField importNodeField(XmlObject oNodeFieldObj, FlowNode oNode) throws Throwable
  {
    FlowNodeField oNodeField = (FlowNodeField) oNodeFieldObj.getCurrentObj();
    if (oNodeField.isAddMode())
    {
      // A new field takes both the node's flow id and the node's id.
      oNodeField.setFlowId(oNode.getFlowId());
      oNodeField.setNodeId(oNode.getId());
    } else
    {
      oNodeField.validCanEditAndLock(m_oLoginUser);
    }
    removePropertyIfNecessary(oNodeField);
    oNodeField.save(m_oLoginUser);

    return oNodeField;
  }

  private void clearUnUsedNodeFieldsWhenUpdate(int[] naRetNodeFieldIds, FlowNode oNode) throws Throwable
  {
    if (!m_bUpdateMode)
    {
      return;
    }
    WCMFilter oNodeFieldFilter = new WCMFilter("XWCMFLOWNODEFIELD", "NodeId=?", "");
    oNodeFieldFilter.setPageSize(500);
    // Only this node's fields are candidates for removal.
    oNodeFieldFilter.addSearchValues(oNode.getId());
    clearUnUsedDataWhenUpdate(FlowNodeFields.class, oNodeFieldFilter, naRetNodeFieldIds);
  }

  /**
   * 获取导入工作流的所有者,默认为null(不设置所有者，即采用XML文件本身的所有者)
   * 
   * @return
   */
  public CMSObj getOwner()
  {
    return m_oOwner;
  }

  /**
   * 设置导入工作流的所有者,默认为null(不设置所有者，即采用XML文件本身的所有者)
   * 
   * @param pOwner
   */
  public void setOwner(CMSObj pOwner)
  {
    // Read by importFlowInfo for new flows only.
    m_oOwner = pOwner;
  }

  /**
   * 是否同时导入节点字段，默认为false
   */
  public boolean isImportWithFlowNodeFields()
  {
    // When false, importNodeInfo neither imports nor clears node fields.
    return m_bImportWithFlowNodeFields;
  }

  /**
   * 设置是否同时导入节点字段
   * 
   * @param pImportWithFlowNodeFields
   */
  public void setImportWithFlowNodeFields(boolean pImportWithFlowNodeFields)
  {
    m_bImportWithFlowNodeFields = pImportWithFlowNodeFields;
  }

  /**
   * 是否在导入时填充工作流的操作标记枚举，默认为false
   */
  public boolean isImportWithOptMarkEnum()
  {
    // When true, importFlowInfo fills OperationMarkEnum after the nodes are saved, and for
    // existing flows also before the first save.
    return m_bImportWithOptMarkEnum;
  }

  /**
   * 设置是否在导入时填充工作流的操作标记枚举
   * 
   * @param pImportWithOptMarkEnum
   */
  public void setImportWithOptMarkEnum(boolean pImportWithOptMarkEnum)
  {
    m_bImportWithOptMarkEnum = pImportWithOptMarkEnum;
  }
  
  /**
   * 设置新增工作流时是否保留XML中的INFOVIEWID
   * 
   * @param bImportWithInfoviewId
   */
  public void setImportWithInfoviewId(boolean bImportWithInfoviewId)
  {
    // Checked only for new flows; existing flows keep the value in their XML properties.
    m_bImportWithInfoviewId = bImportWithInfoviewId;
  }

  /**
   * 新增工作流时是否保留XML中的INFOVIEWID，默认为false
   */
  public boolean isImportWithInfoviewId()
  {
    return m_bImportWithInfoviewId;
  }
}
