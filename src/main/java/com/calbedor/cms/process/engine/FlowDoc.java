/*
 * Persists one stop of a content object in a workflow, in table WCMFLOWDOC under key FLOWDOCID and
 * type 405. It records which content travels (OBJTYPE/OBJID), the node it is at (NODEID) and came
 * from (PRENODEID), who posted it, who may receive it, and its worked, accepted and received
 * state. Getters and setters read and write named properties through the inherited property store,
 * and object overloads validate their argument before storing its ID. Navigation methods follow
 * stored IDs to the previous or parent FlowDoc, the nodes, the branch between them, and backup
 * records of earlier passes. Content identity through setFlowContent is settable only in add mode,
 * and insert stamps creation and post times before delegating.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.ProcessConstants;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * FlowDoc是流转过程中的关键对象，在流转过程被复制到不同节点。
 * 
 * <p>
 * <strong>功能描述：</strong>内容对象在流程中流转的描述。
 */
public class FlowDoc extends CMSObj
{
	 /**
	  * Used only by getFlagDesc, to log a failed branch lookup before it returns a text instead of
	  * throwing.
	  */
	 private static Logger logger = Logger.getLogger(FlowDoc.class);
    
    //////////////////////////////////////////////////////////////////////////////
    //                               Constants
    //////////////////////////////////////////////////////////////////////////////

    public static final int OBJ_TYPE      = 405;
    /**
     * Returned by getDbTableName and getIdFieldName so the inherited persistence code knows where
     * these records live.
     */
    public static final String DB_TABLE_NAME = "WCMFLOWDOC";
    public static final String DB_ID_NAME    = "FLOWDOCID";

    //////////////////////////////////////////////////////////////////////////////
    //                           Abstract Methods
    //////////////////////////////////////////////////////////////////////////////

    public java.lang.String getDbTableName() { return DB_TABLE_NAME; }
    public java.lang.String getIdFieldName() { return DB_ID_NAME; }
    public int getWCMType() { return OBJ_TYPE; }

    //////////////////////////////////////////////////////////////////////////////
    //                    Property Accessing Methods
    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * 返回节点编号(FLOWNODE)的ID值
     * <p>注意：FlowDoc对象标志FlowContent正在流经的节点，
     * 要得到当前内容已经经过的节点请用PreNode
     */
    public int getNodeId() { return getPropertyAsInt("NODEID",0);}
    /**
     * 获得FlowDoc对象对应的FlowNode对象
     */
    public FlowNode getNode() throws WCMException{ 
        return FlowNode.findById(getNodeId());
    }
    /**
     * 设置节点编号
     */
    public boolean setNode(int nNodeId) throws WCMException
    {
        return setProperty("NODEID",nNodeId);
    }
    /**
     * 设置节点编号
     */
    public boolean setNode(FlowNode oNode) throws WCMException
    {
        // Rejects a null node or one that fails isValidInstance with code 1100, so NODEID is only
        // ever set from a usable node.
        if (oNode==null || oNode.isValidInstance()==false)
            throw new WCMException(1100, I18NMessage.get(FlowDoc.class, "FlowDoc.label1", "无效的节点对象（FlowDoc.setNode）"));
        return setProperty("NODEID",oNode.getId());
    }

    /**
     * 返回能接收当前对象的用户ID
     */
    public int getToUserId() { 
        // 0 means no single receiver is set; getToUserNames, getToUserTrueNames and getToUsers
        // then fall back to the TOUSERS list.
        return getPropertyAsInt("ToUserId",0);
    }   
    /**
     * 返回能接收当前对象的用户
     */
    public User getToUser() throws WCMException{ 
        return User.findById(getToUserId());
    }
    /**
     * 以逗号分隔方式返回接收对象的用户名
     */
    public String getToUserNames() throws WCMException
    {
        // A single receiver takes precedence over the TOUSERS list. An ID that no longer resolves
        // gives the localized unknown label followed by the ID and a closing bracket, e.g.
        // "未知[15]" with the default text.
        if (getToUserId()>0)
        {
            User oUser = getToUser();
            if (oUser==null)
                return I18NMessage.get(FlowDoc.class, "FlowDoc.label2", "未知[") + getToUserId() + "]";
            return oUser.getName();
        }
        String sUserIds = getToUserIds();
        if (sUserIds!="")
        {
            // TOUSERS is non-empty on this path, so getToUsers loads exactly those IDs, with no
            // user passed to the lookup.
            Users oUsers = getToUsers(null);
            // The buffer is created at the first resolved user, so a list in which no user
            // resolves falls through to "". A comma goes before every name except the first, e.g.
            // users alice and bob give "alice,bob". nCount*7 is only a capacity hint.
            StringBuffer sNames = null;
            int nCount = oUsers.size();
            for (int i=0; i<nCount; i++)
            {
                User oUser = (User)oUsers.getAt(i);
                if (oUser==null)
                    continue;
                if (sNames==null)
                    sNames = new StringBuffer(nCount*7);
                else
                    sNames.append(',');
                sNames.append(oUser.getName());
            }
            if (sNames!=null)
                return sNames.toString();
        }
        return "";
    }

    /**
     * 设置能接收当前对象的用户ID
     */
    public boolean setToUser(int nUserId) throws WCMException
    {  
        // The ID is resolved first, and the User overload then throws if the lookup gives null or
        // an invalid user.
        return setToUser(User.findById(nUserId));
    }
    /**
     * 设置能接收当前对象的用户
     */
    public boolean setToUser(User oUser) throws WCMException
    {   
        // Only a user that passes isValidInstance is stored; anything else raises code 1100, so
        // ToUserId is never set from an unknown ID.
        if (oUser!=null && oUser.isValidInstance())
            return setProperty("ToUserId", oUser.getId());
        throw new WCMException(1100, I18NMessage.get(FlowDoc.class, "FlowDoc.label3", "无效的接收者！"));
    }

    //-----------------------------------------------------------
    //            获得流转对象内容的类型(objtype)
    //------------------------------------------------------------
    public int getContentType() { return getPropertyAsInt("OBJTYPE",0);}
    //-----------------------------------------------------------
    //            设置流转对象内容的类型(objtype)
    //------------------------------------------------------------
    public boolean setContentType(int nObjType) throws WCMException { 
        return setProperty("OBJTYPE",nObjType);
    }
    //-----------------------------------------------------------
    //            获得流转对象内容的ID
    //------------------------------------------------------------
    public int getContentId() { 
        return getPropertyAsInt("OBJID",0);
    }
    //-----------------------------------------------------------
    //            设置流转对象内容的ID
    //------------------------------------------------------------
    public boolean setContentId(int nObjId) throws WCMException { 
        return setProperty("OBJID",nObjId);
    }
    //-----------------------------------------------------------
    //            获得流转对象(IFlowContent接口)
    //------------------------------------------------------------
    private IFlowContent m_oCurrContent = null;
	/**
	 * Builds the content object lazily from OBJTYPE and OBJID and caches it for the life of this
	 * FlowDoc, so later changes to those properties do not replace it. Returns null when
	 * FlowContentHelper cannot build the content.
	 */
	public IFlowContent getFlowContent() throws WCMException{
        if ( m_oCurrContent==null)
        {
            m_oCurrContent = FlowContentHelper.createFlowContent(getContentType(),getContentId());
            FlowNode oFlowNode = getNode();
            if (oFlowNode != null)
            {
                if (m_oCurrContent==null )
                {
                	return null;	
                }
                // The node's flow is attached only when the content is first built. If NODEID does
                // not resolve to a node, the content is cached without a flow.
                m_oCurrContent.setFlow(oFlowNode.getFlow());
            }
            
        }
        if (m_oCurrContent==null)
            return null;
        // Runs on every call, so the returned content always points back to this FlowDoc.
        m_oCurrContent.setFlowDoc(this);
        return m_oCurrContent;
    }
    /**
     * 设置流转对象的ObjectId和ObjectType
     */
    public boolean setFlowContent(int nContentType, int nContentId) throws WCMException
    {
        // Content identity may only be set before the record is inserted; otherwise code 1100 is
        // raised. Because of the && below, the ID is not set when setting the type returns false.
        if ( isAddMode() == false )
            throw new WCMException(1100, I18NMessage.get(FlowDoc.class, "FlowDoc.label4", "不允许修改属性Doc（FlowDoc.setDoc）"));
        return setContentType(nContentType) && setContentId(nContentId);
    }
    public boolean setFlowContent(IFlowContent oFlowContent) throws WCMException
    {
        if ( oFlowContent == null )
            throw new WCMException(10, I18NMessage.get(FlowDoc.class, "FlowDoc.label5", "无效的流转内容(FlowDoc.setDoc)"));
        // Takes the content type and subinstance ID. setContent(IFlowContent) instead uses getType
        // and getId and has no add-mode check.
        return setFlowContent(oFlowContent.getContentType(),oFlowContent.getSubinstanceId());
    }

    /**
     * 返回流转动作ID
     */
    public int getFlag() { 
        return getPropertyAsInt("FLAG",0);
    }
    
    // 使用系统默认描述的流转动作
    private static final int[] OPERATIONS_SYSTEM = new int[]{
    		2,
    		6,
    		7,
    		8,
    		4,
    		18,
    		13,
    		14,
    };

    /**
     * 返回流转动作名称描述
     */
    public String getFlagDesc()
    {
    	// Flags listed in OPERATIONS_SYSTEM are described by ProcessConstants directly. Any other
    	// flag uses the name of the branch that led from the previous node to this one when that
    	// name is non-empty, and ProcessConstants otherwise.
    	int nOP = getFlag();
    	// 使用系统默认
    	for (int i=0; i<OPERATIONS_SYSTEM.length; i++)
    	{
    		if (nOP == OPERATIONS_SYSTEM[i])
    			return ProcessConstants.getFlagDesc(nOP);
    	}    	
    	//检查是否是条件关联的动作
        try
        {
        	// No user is passed, so the branch lookup runs without a user context.
        	FlowNodeBranch oBranch = getBranchComeFrom(null);
        	if (oBranch != null)
        	{
        		String sOpName = oBranch.getName();
        		// A branch with an empty name falls through to the default description instead of
        		// returning "".
        		if (!CMyString.isEmpty(sOpName))
        		{
        			return sOpName;
        		}
        	}
		}catch(Exception e)
		{
			// A branch lookup failure is logged and turned into the localized error text, so
			// callers that only render a description never receive an exception.
			logger.error(I18NMessage.get(FlowDoc.class, "FlowDoc.label6", "获取分支发生异常"), e);
			return I18NMessage.get(FlowDoc.class, "FlowDoc.label6", "获取分支发生异常");
		}
    	//最后返回系统中未定义的默认动作描述
        return ProcessConstants.getFlagDesc(nOP );
    }

    /**
     * 设置流转动作编号
     */
    public boolean setFlag(int nFlag) throws WCMException
    {
        return setProperty("FLAG", nFlag);
    }

    /**
     * 返回内容针对该节点流转的工作模式
     */
    public int getWorkModal() { 
        return getPropertyAsInt("WorkModal",0);
    }
    /**
     * 返回工作模式名称描述
     */
    public String getWorkModalDesc() { 
        return ProcessConstants.getWorkModalDesc(getWorkModal());
    }
    /**
     * 设置工作模式
     */
    public boolean setWorkModal(int nWorkModal) throws WCMException
    {
        return setProperty("WorkModal", nWorkModal);
    }
    /**
     * 返回该流转对象是否已处理
     */
    public boolean isWorked() {
        return getPropertyAsBoolean("Worked",false);
    }
    /**
     * 设置该流转对象是否已经被处理，如果由未处理状态转为已处理状态，则时间置为当前时间
     */
    public boolean setWorked(boolean bWorked) throws WCMException
    {
        // WorkTime is stamped only on the change from not worked to worked. Repeated
        // setWorked(true) keeps the first time, and setWorked(false) leaves WorkTime as it was.
        if (bWorked && isWorked()==false)
        {
            setProperty("WorkTime",CMyDateTime.now());
        }
        return setProperty("Worked", bWorked);
    }

    /**
     * 上一个工作流转对象编号
     */
    public int getPreFlowDocId() { 
        return getPropertyAsInt("PreFlowDocId",0);
    }
    /**
     * 上一个工作流转对象
     */
    public FlowDoc getPreFlowDoc() throws WCMException{  
        int nPrevDocId = getPreFlowDocId();
        // 0 means no predecessor. findById also returns null for negative IDs without a query.
        if(nPrevDocId==0)
            return null;
        return findById( nPrevDocId);
    }
    /**
     * 设置上一个工作流转对象的编号
     */
    public boolean setPreFlowDoc(int nPreFlowDocId) throws WCMException
    {
        return setProperty("PreFlowDocId", nPreFlowDocId);
    }

    /**
     * 父文档节点对象编号
     */
    public int getParentId() { 
        return getPropertyAsInt("ParentId",0);
    }
    /**
     * 父文档节点对象，未设置时返回自身
     */
    public FlowDoc getParent() throws WCMException{  
        int nParentId = getParentId();
        // A root FlowDoc is its own parent, so a loop that climbs parents until it gets null never
        // ends at the root. It has to stop when getParent returns the same object.
        if(nParentId==0)
            return this; //父对象是自己
        return findById( nParentId);
    }
    /**
     * 设置父文档节点对象编号
     */
    public boolean setParent(int nParentId) throws WCMException
    {
        return setProperty("ParentId", nParentId);
    }

    /**
     * 返回流转用户
     */
    public String getPostUserName() { 
        return (String)getProperty("POSTUSER");
    }


    /**
     * Resolves POSTUSER by name and prefers the user's true name. It keeps the login name when the
     * user is not found or has an empty true name, e.g. POSTUSER "jdoe" with no matching user
     * gives "jdoe".
     */
    public String getPostUserTrueName()
    {
        // 获取用户名
        String sUserName = (String)getProperty("POSTUSER");
        // 通过用户名获取对应真实姓名
        User oUser = User.findByName(sUserName);
        String sTrueName = sUserName;
        // 获取不到用户则认为该用户已删除，直接使用原用户名
        if(oUser != null)
            sTrueName = oUser.getTrueName();
        // 根据用户名未配置的情况下则使用原用户名
        if(sTrueName == null || sTrueName.equals(""))
            sTrueName = sUserName;
        return sTrueName;
    }

    /**
     * 返回流转用户(含替办用户名称)
     * @return String
     */
    public String getRealPostUserNames(){
        // A non-blank TogetherUsers value, trimmed, wins over POSTUSER; a blank or missing one
        // falls back to the plain post user name.
        String s_PostUser=getPropertyAsString("TogetherUsers");
        if(s_PostUser != null && (s_PostUser = s_PostUser.trim()).length() > 0)
            return s_PostUser;
        else return getPostUserName();
    }

    /**
     * 返回流转用户
     */
    public User getPostUser() {  
        return User.findByName(getPostUserName());
    }
    /**
     * 设置流转用户名
     */
    public boolean setPostUser(String sUserName) throws WCMException
    {
        return setPostUser(User.findByName(sUserName));
    }
    /**
     * 设置流转用户
     */
    public boolean setPostUser(User oUser) throws WCMException
    {
        // Only a user that passes isValidInstance is accepted, otherwise code 10 is raised. The
        // login name is stored, not the ID, which is why getPostUser resolves by name.
        if (oUser==null || oUser.isValidInstance()==false)
            throw new WCMException(10, I18NMessage.get(FlowDoc.class, "FlowDoc.label7", "无效的用户对象（FlowDoc.setPostUser）"));
        return setProperty("POSTUSER", oUser.getName());
    }
    /**
     * 流转提交的时间
     */
    public CMyDateTime getPostTime(){
        return (CMyDateTime)getProperty("POSTTIME");
    }
    /**
     * 设置流转提交的时间
     */
    public boolean setPostTime(CMyDateTime oPostTime) throws WCMException
    {
        return setProperty("POSTTIME", oPostTime);
    }
    /**
     * 描述，通常在编辑时设置
     */
    public String getPostDesc() { 
        return (String)getProperty("POSTDESC");
    }
    public boolean setPostDesc(String sDescription) throws WCMException
    {
        return setProperty("POSTDESC", sDescription);
    }

    /**
     * 返回接收用户列表，每个用户ID之间用逗号隔开，如果未指定接收者，返回空串
     */
    public String getToUserIds()
    {
        // Null is mapped to "" so callers can test for emptiness without a null check.
        String sRetn = getPropertyAsString("TOUSERS");
        return (sRetn==null?"":sRetn);
    }
    /**
     * 返回接收用户列表
     */
    public Users getToUsers(User oUser) throws WCMException
    {
        // When TOUSERS is empty the single ToUserId is used instead, as a one-element list. This
        // gives "0" when neither receiver field is set.
        String sToUsers = getToUserIds();
        if (CMyString.isEmpty(sToUsers))
            sToUsers = String.valueOf(getToUserId());
        return Users.findByIds(oUser,sToUsers);
    }
    /**
     * 设置接收用户列表，每个用户ID之间用逗号隔开
     * @param sToUserIds String
     * @throws WCMException
     * @return boolean
     */
    public boolean setToUsers(String sToUserIds) throws WCMException
    {
        // Null is stored as "". Every comma-separated token must parse as an int, or code 10 is
        // raised naming that token. Tokens are not trimmed, so "1, 2" fails on " 2".
        // StringTokenizer skips empty tokens, so "1,,2" passes and is stored as given.
        if (sToUserIds==null)
            sToUserIds = "";
        else
        {
            sToUserIds = sToUserIds.trim();
            int nLen = sToUserIds.length();
            if (nLen>0)
            {
                StringTokenizer oTokens = new StringTokenizer(sToUserIds,",");
                String sUserId;
                for (; oTokens.hasMoreElements();)
                {
                    sUserId = (String)oTokens.nextElement();
                    try
                    {
                        Integer.parseInt(sUserId);
                    }catch(Exception e)
                    {
                        throw new WCMException(10, I18NMessage.get(FlowDoc.class, "FlowDoc.label8", "无效的用户：") + sUserId + "（FlowDoc.setToUsers）");
                    }
                }
            }
        }
        return setProperty("TOUSERS", sToUserIds);
    }
    /**
     * 添加一个接收用户
     */
    public boolean addToUser(int nUserId) throws WCMException
    {
        return addToUser(User.findById(nUserId));
    }
    /**
     * 添加一个接收用户
     */
    public boolean addToUser(User oUser) throws WCMException
    {
        if (oUser==null)
            throw new WCMException(10, I18NMessage.get(FlowDoc.class, "FlowDoc.label9", "指定的用户为空（FlowDoc.addToUser）"));
        try
        {
            String sUserId = String.valueOf(oUser.getId());
            String sUserIds = "";
            // In add mode the current TOUSERS value is read. Otherwise getNewProperty is read,
            // falling back to getToUserIds when it yields null.
            if (isAddMode()==true)
                sUserIds = (String)getProperty("TOUSERS");
            else
                sUserIds = (String)getNewProperty("TOUSERS");
            if (sUserIds==null)
                sUserIds = getToUserIds();
            // Wrapping both sides in commas matches whole IDs only. With "12,34", adding 3 finds
            // no ",3," in ",12,34," and stores "12,34,3". Adding 34 returns false and changes
            // nothing.
            if (("," + sUserIds + ",").indexOf("," + sUserId + ",") >= 0)
                return false;
            // An empty list stores just the new ID, with no leading comma.
            return setProperty("TOUSERS" , (sUserIds.length() == 0 ? "" : sUserIds + ",") + sUserId);
        }catch(WCMException e)
        {
            // WCMException passes through unchanged; any other failure is wrapped with code 1100.
            throw e;
        }catch(Exception e)
        {
            throw new WCMException(1100, I18NMessage.get(FlowDoc.class, "FlowDoc.label10", "添加递送用户失败（FlowDoc.addToUser）"),e);
        }
    }

    public int getPreNodeId() { 
        return getPropertyAsInt("PRENODEID",0);
    }

    public FlowNode getPreNode() throws WCMException { 
        return FlowNode.findById(getPreNodeId());
    }

    public boolean setPreNode(int nNodeId) throws WCMException{ 
        return setProperty("PRENODEID", nNodeId );
    }

    public boolean setPreNode(FlowNode oNode) throws WCMException
    {
        // Unlike setNode, null is allowed and clears PRENODEID to 0; only a non-null node that
        // fails isValidInstance is rejected.
        if (oNode!=null && oNode.isValidInstance()==false)
            throw new WCMException( 1100, I18NMessage.get(FlowDoc.class, "FlowDoc.label11", "无效的节点对象（FlowDoc.setPreNode）"));
        return setProperty("PRENODEID", oNode==null?0:oNode.getId() );
    }

    //////////////////////////////////////////////////////////////////////////////
    //                       WCMObject Overriding methods
    //////////////////////////////////////////////////////////////////////////////
    /**
     * 是否合法对象
     */
    public boolean isValid() throws WCMException
    {
        // Only new records are checked: OBJTYPE, OBJID and NODEID must all be set, or code 1106 is
        // raised. Records already stored always pass.
        if (isAddMode()==true)
        {
            if (getProperty("OBJTYPE")==null)
                throw new WCMException( 1106, I18NMessage.get(FlowDoc.class, "FlowDoc.label12", "属性OBJTYPE没有设置(FlowDoc.isValid)"));
            if (getProperty("OBJID")==null)
                throw new WCMException( 1106, I18NMessage.get(FlowDoc.class, "FlowDoc.label13", "属性OBJID没有设置(FlowDoc.isValid)"));
            if (getProperty("NODEID")==null)
                throw new WCMException( 1106, I18NMessage.get(FlowDoc.class, "FlowDoc.label14", "属性NodeId没有设置(FlowDoc.isValid)"));
        }
        return true;
    }
    /**
     * 保存
     */
    public void insert(User oUser)
    throws WCMException
    {
        // Does nothing outside add mode. The post time is always overwritten with the current
        // time, so a value set earlier through setPostTime is lost.
        if (isAddMode()==true)
        {
            setCrTime();
            setPostTime(CMyDateTime.now());
            super.insert(oUser);
        }
    }
    //////////////////////////////////////////////////////////////////////////////
    //                         Special methods
    //////////////////////////////////////////////////////////////////////////////
    /**
     * 返回经过指定节点的前一个FLOWDOC对象
     * @param oUser 当前用户
     * @param bTestFinished 为true且当前动作为提交时，以当前节点查找
     */
    public FlowDoc getPrevious(User oUser, boolean bTestFinished) throws WCMException
    {
        try
        {
            int nPrevNodeId;
            // When bTestFinished is true and the flag equals 2, the search uses the current node;
            // otherwise it uses the previous node. A non-positive node ID returns null without a
            // query.
            if (bTestFinished==true && getFlag()==2)
            {
                nPrevNodeId = getNodeId();
            }
            else
            {
                nPrevNodeId = getPreNodeId();
            }
            if (nPrevNodeId<=0)
                return null;
            // All parts are ints, e.g. type 1, ID 50, node 7 give "ObjType=1 and Objid=50 and
            // NODEID=7". The query runs against FlowDocBaks rather than live FlowDocs.
            String sSqlStr = "ObjType=" + getContentType() +  " and Objid=" + getContentId() + " and NODEID=" + nPrevNodeId;
            FlowDocBaks oFlowDocBaks = new FlowDocBaks(oUser);
            oFlowDocBaks.open(new WCMFilter("",sSqlStr,"FLOWDOCID desc"));
            // Ordering by FLOWDOCID descending makes the first row the most recent matching
            // record.
            return (oFlowDocBaks.isEmpty()?null:(FlowDoc)oFlowDocBaks.getAt(0));
        }
        catch (Exception e)
        {
            // Every failure, including a WCMException from open, is rewrapped with code 1100.
            throw new WCMException(1100, I18NMessage.get(FlowDoc.class, "FlowDoc.label15", "取前一个流转经过的FlowDoc对象失败（FlowDoc.getPrevious）"), e);
        }
    }
    /**
     * 返回经过哪个分支条件到达此节点
     */
    public FlowNodeBranch getBranchComeFrom(User oUser) throws WCMException
    {
        try
        {
            // Returns null if either node is missing; otherwise asks the previous node for its
            // branch leading to the current node.
            FlowNode oPreNode = getPreNode();
            if (oPreNode==null)
                return null;
            FlowNode oCurrNode = getNode();
            if (oCurrNode==null)
                return null;
            return oPreNode.getBranchTo(oUser,oCurrNode);
        }
        catch (Exception e)
        {
            throw new WCMException(1100, I18NMessage.get(FlowDoc.class, "FlowDoc.label16", "获取经过的分支失败（FlowDoc.getBranchComeFrom）"), e);
        }
    }

    /**
     * 该文档是否已接收过
     */
    public boolean isReceived()
    {
        CMyDateTime oTime = getPropertyAsDateTime("ReceiveTime");
        // A ReceiveTime that exists but holds a null date-time still counts as not received.
        return (oTime!=null && !oTime.isNull());
    }
    /**
     * 将当前时间设置为接收时间
     * @throws WCMException
     * @return boolean
     */
    public boolean setReceiveTime() throws WCMException 
    {
        // Overwrites any earlier receive time on each call; unlike setAccepted there is no guard.
        return setProperty("ReceiveTime" , CMyDateTime.now());
    }

    public CMyDateTime getReceiveTime()
    {
        return getPropertyAsDateTime("ReceiveTime");
    }

    /**
     * 将当前时间设置为接受时间
     * @throws WCMException
     * @return boolean
     */
    public boolean setAcceptTime() throws WCMException 
    {
        return setProperty("AcceptTime" , CMyDateTime.now());
    }

    public CMyDateTime getAcceptTime()
    {
        return getPropertyAsDateTime("AcceptTime");
    }

    /**
     * 是否已接受
     * @return boolean
     */
    public boolean isAccepted()
    {
        return getPropertyAsBoolean("Accepted",false);
    }

    /**
     * 标志为已接受，并记录接受时间
     * @return boolean 已接受过时返回false
     */
    public boolean setAccepted() throws WCMException
    {
        // A second call returns false and keeps the first AcceptTime.
        if (isAccepted())
            return false;
        setProperty("Accepted" , true);
        setAcceptTime();
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    //                             Factory Methods
    //////////////////////////////////////////////////////////////////////////////
    public static final FlowDoc findById(int nId) throws WCMException{
        // A non-positive ID returns null without touching storage.
        return (nId <= 0)?null:(FlowDoc)BaseObj.findById(FlowDoc.class , nId);
    }
    public static final FlowDoc createNewInstance()throws WCMException{
        return (FlowDoc)BaseObj.createNewInstance(FlowDoc.class);
    }
    public static final FlowDoc findByKey(Object oKey) throws WCMException {
        return (FlowDoc)BaseObj.findByKey(FlowDoc.class, oKey);
    }

    /**
     * Same effect as setFlowContent(int, int) but without the add-mode check.
     */
    public boolean setContent(int nObjType, int nObjId)
            throws WCMException {
        return setContentType(nObjType) && setContentId(nObjId);
    }
    /**
     * 获取子节点们
     * @param oUser
     * @param oFilter
     * @return
     * @throws WCMException
     */
    public FlowDocs getChildren(User oUser , WCMFilter oFilter)throws WCMException{
    	// Selects records whose ParentId is this record's ID, passed as a bound value, and merges
    	// in the caller's extra filter.
    	WCMFilter oChildrenFilter = new WCMFilter("" , "ParentId=?" , "");
    	oChildrenFilter.addSearchValues(getId());
    	oChildrenFilter.mergeWith(oFilter);
    	return FlowDocs.openWCMObjs(oUser, oChildrenFilter);
    }
    
    public void setContent(IFlowContent oContent) throws WCMException {
        // Null content is ignored silently instead of raising an exception.
        if(oContent == null)
            return ;
        setContent(oContent.getType() , oContent.getId());
    }

    public boolean setPreFlowDoc(FlowDoc oPreFlowDoc) throws WCMException
    {
		// Null stores 0, which getPreFlowDoc reads as no predecessor.
		if (oPreFlowDoc == null)
			return setPreFlowDoc(0);
		return setPreFlowDoc( oPreFlowDoc.getId());
    }
    
	public long getSerialNum() {
		return getPropertyAsLong("SerialNum", 0);
	}

	public boolean setSerialNum(long nSerialNum)
			throws WCMException {
		return setProperty("SerialNum", nSerialNum);
	}

	public long getBranchSerialNum() {
		return getPropertyAsLong("BranchSerialNum", 0);
	}

	public boolean setBranchSerialNum(long nBranchSerialNum)
			throws WCMException {
		return setProperty("BranchSerialNum", nBranchSerialNum);
	}

	/**
	 * 按逗号分割返回对应用户的真实姓名
	 */
	public String getToUserTrueNames() throws WCMException{
        // Follows the same order as getToUserNames but shows each user's true name, falling back
        // to the login name. The unknown label here is the fixed text "未知" and is not localized.
        if (getToUserId()>0)
        {
            User oUser = getToUser();
            if (oUser==null)
                return "未知" + "[" + getToUserId() + "]";
            String sUserName = oUser.getName();
            String sTrueName = oUser.getTrueName();
            if (sTrueName == null || "".equals(sTrueName))
            	sTrueName = sUserName;
            return sTrueName;
        }
        String sUserIds = getToUserIds();
        if (sUserIds!="")
        {
            Users oUsers = getToUsers(null);
            StringBuffer sNames = null;
            int nCount = oUsers.size();
            for (int i=0; i<nCount; i++)
            {
                User oUser = (User)oUsers.getAt(i);
                if (oUser==null)
                    continue;
                if (sNames==null)
                    sNames = new StringBuffer(nCount*7);
                else
                    sNames.append(',');
                String sUserName = oUser.getName();
                String sTrueName = oUser.getTrueName();
                if (sTrueName == null || "".equals(sTrueName))
                	sTrueName = sUserName;
                sNames.append(sTrueName);
            }
            if (sNames!=null)
                return sNames.toString();
        }
        return "";
	}

	/**
	 * 设置源对象是否已经删除
	 * @param pbDeleted
	 * @return
	 * @throws WCMException
	 */
	public boolean setObjDeleted(boolean pbDeleted) throws WCMException {
		return setProperty("ISOBJDELETED", pbDeleted);
	}

	/**
	 * 获取源是否已经删除
	 * @return
	 */
	public boolean isObjDeleted() {
		return getPropertyAsBoolean("ISOBJDELETED", false);
	}
}
