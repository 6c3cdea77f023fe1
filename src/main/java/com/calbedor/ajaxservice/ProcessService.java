/*
 * Exposes workflow operations to an AJAX service layer. It manages flow definitions owned by the
 * system, site types, sites or channels, binds flows to channels, and moves content through a flow
 * by submitting, returning, refusing, receiving, accepting, taking back and force-ending it. Each
 * public method reads request values from a MethodContext, gets the logged-in user from
 * ContextHelper, resolves the owning object through findOwner and checks rights through a
 * validateRight overload or AuthServer. The work itself is handed to the FlowEmployMgr and
 * IFlowServer that the constructor creates once and keeps in fields. Editing an existing Flow
 * locks it first, and the lock is released in a finally block only when the current user holds it.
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
 * 工作流模块，主要用于: 1.与工作流配置相关的操作 2.与工作流流转操作相关的操作
 */
@SuppressWarnings("unchecked")
public class ProcessService implements IGlueServiceProvider {
	private static Logger logger = Logger.getLogger(ProcessService.class);
	/**
	 * Employment manager that binds flows to channels; created once by the constructor and shared
	 * by every call on this instance.
	 */
	private FlowEmployMgr m_oFlowEmployMgr = null;
	/**
	 * Flow engine used for every transition, query and force-end call; created once by the
	 * constructor alongside m_oFlowEmployMgr.
	 */
	private IFlowServer m_oFlowServer = null;
	/**
	 * The three view types select which IFlowServer query getContentsOfUser runs; VIEW_TYPE_DOWITH
	 * is also its default when ViewType is absent.
	 */
	private static final int VIEW_TYPE_DOWITH = 1;// 待办
	private static final int VIEW_TYPE_DONE = 2;// 已办
	private static final int VIEW_TYPE_START = 3;// 发起

    /**
     * Both collaborators are looked up by id in DreamFactory, so the factory configuration decides
     * which implementations back this service.
     */
    public ProcessService() {
        super();
        m_oFlowEmployMgr = (FlowEmployMgr) DreamFactory.createObjectById("FlowEmployMgr");
        m_oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
    }

    /**
     * Deletes every flow listed in the comma-separated ObjectIds, but only after all of them pass
     * the right check.
     */
    public void delete(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser();
        // Flows.findByIds is given the current user together with the raw id string from the
        // request.
        Flows oFlows = Flows.findByIds(oUser, oContext.getObjectIds());
        // The Flows overload of validateRight throws on the first flow the user may not delete, so
        // removeAll is never reached and no flow in the batch is removed.
        validateRight(oUser, oFlows, 43, I18NMessage.get(ProcessService.class,"ProcessService.label1","删除工作流"));
        oFlows.removeAll(true);
    }

    /**
     * Lists the flows of one owner, chosen by OwnerType and OwnerId, optionally including flows of
     * its child objects.
     */
    public Object query(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser();
        int nOwnerType = oContext.getValue("OwnerType", 0);
        int nOwnerId = oContext.getValue("OwnerId", 0);
        CMSObj oOwner = findOwner(nOwnerType, nOwnerId);
        // Puts the resolved owner into the context cache under the key "Owner", so later
        // processing of this request can read it without another lookup.
        oContext.putContextCacheData("Owner",oOwner);
        // OwnerType 1 is restricted to administrators. Every other type, including 0, which
        // findOwner also maps to a WCMSystemObject, falls to the default branch and needs any one
        // of the workflow rights on the owner.
        switch(nOwnerType){
            case 1:{
            	if(!oUser.isAdministrator())
					throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label2","当前用户[")+oUser.getName()+I18NMessage.get(ProcessService.class,"ProcessService.label3","]不是管理员，无权管理工作流！"));
                break;
            }
            default :{//只要用户对此对象有工作流任一权限，就能访问该对象的工作流
    			int[] iRights = WCMRightTypes.RIGHT_INDEXS_WORKFLOW;
            	boolean isAuth = false;
            	for (int i = 0; i < iRights.length; i++) {
					if ( AuthServer.hasRight(oUser, oOwner, iRights[i]) ) {
						isAuth = true;
						break;
					}
				}
            	if(!isAuth){
            		throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label2","当前用户[")+oUser.getName()+I18NMessage.get(ProcessService.class,"ProcessService.label4","]无权管理[")+oOwner+I18NMessage.get(ProcessService.class,"ProcessService.label5","]的工作流！"));
            	}
            }
        }
        // ContainsChildren defaults to false. The request's extra filter is merged into the owner
        // filter, so paging or sorting conditions add to the owner condition and do not replace
        // it.
        WCMFilter oFilter = makeQueryFlowsOfHostFilter(oOwner, oContext.getValue("ContainsChildren",false));
        oFilter.mergeWith(oContext.getExtraWCMFilter());
		return Flows.openWCMObjs( oUser,oFilter);
    }
    
    /**
     * 取指定对象可选的工作流。<br>
     * 包括栏目以及栏目所属站点、站点类型的工作流 
     * @param oContext
     * @return Flows集合对象 
     * @throws Throwable
     */
	public Object queryOptionalFlows(MethodContext oContext) throws Throwable {
        // Unlike query, this method runs no right check of its own before opening the flows.
        User oUser = getLoginUser();
        int nOwnerType = oContext.getValue("OwnerType", 0);
        int nOwnerId = oContext.getValue("OwnerId", 0);
        CMSObj oOwner = findOwner(nOwnerType, nOwnerId);
        CMSObj oSite = null;
        Object oTemplate = null;
        Channel oChnnel = null;
        // For a channel owner the site comes from the loaded channel, and with a zero channel id
        // it comes from the owner's SiteId property. For a WebSite owner the owner is the site
        // itself.
        if (nOwnerType == Channel.OBJ_TYPE) {
        	if (nOwnerId > 0) {
        		// 根据指定栏目ID找站点
        		oChnnel = Channel.findById(nOwnerId);
        		oSite = oChnnel.getSite();
			} else {
				// 没有指定栏目ID时，按SiteId属性找站点
				oSite = WebSite.findById(oOwner.getPropertyAsInt("SiteId", 0));
			}
		} else if(nOwnerType == WebSite.OBJ_TYPE) {
			// oOwner是站点
			oSite = oOwner;
		}
		// Starts as an empty collection, so the site and site-type results below can be appended
		// even when no channel was resolved.
		Flows oTotalFlows = new Flows(null);
		// Only a positively identified channel adds its own flows, and only those directly owned
		// by it, since ContainsChildren is false here.
		if(oChnnel != null ){
			WCMFilter oFilter_Channel = makeQueryFlowsOfHostFilter(oChnnel,false);
	        oFilter_Channel.mergeWith(oContext.getExtraWCMFilter());
			oTotalFlows = Flows.openWCMObjs( oUser,oFilter_Channel);
		}

		// Result order is channel flows, then site flows, then site-type flows, because each later
		// query is appended with addWith.
		WCMFilter oFilter_Site = makeQueryFlowsOfHostFilter(oSite,false);
        oFilter_Site.mergeWith(oContext.getExtraWCMFilter());
        oTotalFlows.addWith(Flows.openWCMObjs( oUser,oFilter_Site));
        // The site-type flows are found by wrapping the site's SiteType property in a
        // WCMSystemObject, the same kind of object findOwner builds for owner types 0 and 1.
        WCMFilter oFilter_Template = makeQueryFlowsOfHostFilter(new WCMSystemObject(oSite
				.getPropertyAsInt("SiteType", 0)), false);
		oFilter_Template.mergeWith(oContext.getExtraWCMFilter());
		oTotalFlows.addWith(Flows.openWCMObjs( oUser,
				oFilter_Template));

		return oTotalFlows;
    }

    /**
     * Creates a flow when ObjectId is zero or negative and updates the existing one otherwise,
     * then returns the saved flow's id.
     */
    public int save(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser();
        int nObjectId = oContext.getObjectId();
        Flow oFlow = null;
        // For a positive id, findById throws when no such flow exists, so oFlow is never null on
        // this path.
        if (nObjectId > 0){
            
            oFlow = findById(nObjectId);
            
        }else{
            oFlow = Flow.createNewInstance();
            oFlow.setOwner(oContext.getValue("OwnerType",0), oContext.getValue("OwnerId",0));
        }
        
        // The owner is resolved from the flow itself, so an update is checked against the stored
        // owner and not against request values. Right 42 is paired with the edit message and 41
        // with the create message.
        validateRight(oUser, findOwner(oFlow.getOwnerType(), oFlow.getOwnerId()), oFlow, nObjectId > 0 ? 42 : 41, nObjectId > 0 ? I18NMessage.get(ProcessService.class,"ProcessService.label6","修改工作流") : I18NMessage.get(ProcessService.class,"ProcessService.label7","新建工作流"));
        try {
			// Only persisted flows are locked. validCanEditAndLock is expected to fail when
			// another user is editing the flow, which prevents a concurrent overwrite.
			if (!oFlow.isAddMode()) {
				oFlow.validCanEditAndLock(oUser);
			}
			// 不允许通过保存修改ObjectId、HostType和HostId
			oFlow = (Flow) WCMAJAXServiceHelper.setWCMObjectProperties( oUser,oContext, oFlow,new String[] { "ObjectId","HostType","HostId" });
			oFlow.save(oUser);
			return oFlow.getId();
		} finally {
			// 解锁
			if (oFlow != null) {
				// Checking the locker name means a failed lock attempt that was caused by another
				// user's lock does not release that user's lock.
				if (oFlow.isLocked()
						&& oUser.getName().equals(oFlow.getLockerUserName())) {
					oFlow.unlock();
				}
			}
		}

    }

    public Object findById(MethodContext oContext) throws Throwable {
        return findById(oContext.getObjectId());
    }

    /**
     * Returns null for an id of zero or less instead of throwing, so callers that pass a missing
     * request value receive null.
     */
    private Flow findById(int nId) throws WCMException{
        if(nId<=0)
            return null;
        Flow oFlow = Flow.findById(nId);
        // Error code 200006 is used with the object-not-found message, the same code used below
        // for missing content.
        if(oFlow == null)
            throw new WCMException(200006,I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nId),WCMTypes.getLowerObjName(401)}));
        return oFlow;
    }
    
    /**
     * Unlike findById(int), there is no guard for zero or negative ids; any id that
     * FlowDoc.findById cannot resolve ends in the exception.
     */
    private FlowDoc findFlowDocById(int nId) throws WCMException{
        FlowDoc oFlowDoc = FlowDoc.findById(nId);
        if(oFlowDoc == null)
            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label9","没有找到指定的工作流轨迹！[ID=")+nId+"]");
        return oFlowDoc;
    }

    public Object findByIds(MethodContext oContext) throws Throwable {
        return null;
    }

    /**
     * Imports flows from an uploaded XML file, named by ImportFile, into the owner given by
     * OwnerType and OwnerId, after checking right 45 on that owner.
     */
    public Reports importFlows(MethodContext oContext) throws WCMException{
        User oUser = getLoginUser();

        String strFileName = oContext.getValue("ImportFile");
        int nOwnerType = oContext.getValue("OwnerType",0);
        int nOwnerId = oContext.getValue("OwnerId",0);
        CMSObj oOwner = findOwner(nOwnerType, nOwnerId);
        if(oOwner==null)
            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label10","没有找到指定ID为[")+nOwnerId+I18NMessage.get(ProcessService.class,"ProcessService.label11","]、类型为[")+nOwnerType+I18NMessage.get(ProcessService.class,"ProcessService.label12","]的导入目标！"));
        validateRight(oUser, oOwner, null, 45, I18NMessage.get(ProcessService.class,"ProcessService.label13","导入工作流"));
        //初始化相关资源
        FlowImporter oImporter = new FlowImporter(oUser,1);
        oImporter.setImportWithInfoviewId(false);
        oImporter.setOwner(oOwner);

        //开始导入解析工作
        Reports oReports = null;
        try{
            oReports = oImporter.importFromFile(strFileName,null);
        }
        catch(Throwable t){
            // Every failure during parsing or import, including runtime errors, is rethrown as one
            // WCMException with the cause attached.
            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label14","要导入的XML内容或者结构不合法！"),t);
        }
        return oReports;
    }

    /**
     * Exports the selected flows to a new XML file and returns only the file name, without its
     * directory, for the client to download.
     */
    public String exportFlows(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser();
        String strIds = oContext.getObjectIds();
        Flows oFlows = Flows.findByIds(getLoginUser(),strIds);
        validateRight(oUser, oFlows, 44, I18NMessage.get(ProcessService.class,"ProcessService.label15","导出工作流"));
        FlowXmlConverter oXmlConverter = new FlowXmlConverter();
        FilesMan oFilesMan = FilesMan.getFilesMan();
        // FilesMan supplies a fresh name with the "ST" prefix and ".xml" suffix, so repeated
        // exports do not overwrite each other.
        String strFileName = oFilesMan.getNextFileName("ST",".xml",null,true);
        oXmlConverter.toXMLFile(oFlows,strFileName);
        return CMyFile.extractFileName(strFileName);
    }

    /**
     * Returns the raw content of the flow configuration file. The factory must be able to build a
     * FlowConfigServer, otherwise a configuration error is thrown.
     */
    public String getConfigContent() throws Throwable {
        FlowConfigServer oFlowConfigServer = (FlowConfigServer)DreamFactory.createObjectById("FlowConfigServer");
        if(oFlowConfigServer==null)
            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label16","FlowConfigServer在工厂中配置不正确！"));
        return oFlowConfigServer.getConfigFileContent();
    }

    /**
     * Serialises a flow definition to XML. It uses ObjectId when it is positive and otherwise the
     * flow that owns the content given by ContentType and ContentId.
     */
    public String toXML(MethodContext oContext) throws Throwable {
        Flow oFlow = null;
        if(oContext.getObjectId()>0)
            oFlow = findById(oContext.getObjectId());
        else{
            int nContentType = oContext.getValue("ContentType",0);
            int nContentId = oContext.getValue("ContentId",0);
            IFlowContent oFlowContent = FlowContentFactory.makeFlowContent(nContentType,nContentId);
            if(oFlowContent==null)
                throw new WCMException(200006,I18NMessage.get(ProcessService.class,"ProcessService.label17","指定的内容[Type=")+nContentType+", Id="+nContentId+I18NMessage.get(ProcessService.class,"ProcessService.label18","]没有找到！"));
            // The content may exist without a flow, or its flow may have been removed; both cases
            // give the second 200006 error instead of a null result.
            oFlow = oFlowContent.getOwnerFlow();
            if(oFlow==null)
                throw new WCMException(200006,I18NMessage.get(ProcessService.class,"ProcessService.label19","由于指定的内容[Type=")+nContentType+", Id="+nContentId+I18NMessage.get(ProcessService.class,"ProcessService.label20","]没有配置工作流，或者其原先使用的工作流已不复存在，因此无法获取其工作流图的相关信息！"));
        }
        FlowXmlConverter oXmlConverter = new FlowXmlConverter();
        return oXmlConverter.toXMLString(oFlow);
    }

    /**
     * Creates or replaces a flow definition from the XML in FlowXML, using the same right and lock
     * rules as save.
     */
    public Reports fromXML(MethodContext oContext) throws Throwable {
        User oUser = getLoginUser();

        Flow oFlow = null;
        int nObjectId = oContext.getObjectId();
        if(nObjectId>0)
            oFlow = findById(nObjectId);
        
        CMSObj oOwner = null;
        // An existing flow keeps its stored owner; only a new flow takes its owner from the
        // OwnerType and OwnerId request values.
        if(oFlow!=null){
            oOwner = findOwner(oFlow.getOwnerType(), oFlow.getOwnerId());
        }
        else
            oOwner = findOwner(oContext.getValue("OwnerType",0), oContext.getValue("OwnerId",0));

        // Right 42 and the edit message apply when ObjectId is positive, and 41 with the create
        // message otherwise; the message is reused below as the prefix of the report titles.
        int nRightIndex = nObjectId > 0 ? 42 : 41;
        String strRightMsg = nObjectId > 0 ? I18NMessage.get(ProcessService.class,"ProcessService.label6","修改工作流") : I18NMessage.get(ProcessService.class,"ProcessService.label7","新建工作流");
        validateRight(oUser, oOwner, oFlow, nRightIndex, strRightMsg);
        try {
			if (oFlow != null) {
				oFlow.validCanEditAndLock(oUser);
			}
			
			// Mode 2 together with node field definitions and info-view ids carries the full
			// designer content. UpdateOptMarkEnum, false by default, decides whether option-mark
			// enumerations are also imported.
			FlowImporter oImporter = new FlowImporter(oUser,2);
			oImporter.setImportWithFlowNodeFields(true);//导入时包含节点的数据项定义
			oImporter.setImportWithInfoviewId(true);
			oImporter.setOwner(oOwner);
			oImporter.setImportWithOptMarkEnum(oContext.getValue("UpdateOptMarkEnum",false));
			Reports oReports = oImporter.importFromXMLContent(oContext.getValue("FlowXML"));
			List aFailedReports = oReports.getFailedReporter();
			// When any report failed, only the failed reports and the overall title are marked as
			// failed, and successful entries keep their titles. Otherwise every successful report
			// is marked as a success.
			if(aFailedReports!=null&&aFailedReports.size()!=0){
				for(int i=0;i<aFailedReports.size();i++){
					Report oReport = (Report) aFailedReports.get(i);
					oReport.setRportTitle(strRightMsg + I18NMessage.get(ProcessService.class,"ProcessService.label21","失败！"));
				}
				oReports.setTitle(strRightMsg+I18NMessage.get(ProcessService.class,"ProcessService.label22","失败"));
			}
			else{
				List aSucessedReports = oReports.getSucessedReporter();
				for(int i=0;i<aSucessedReports.size();i++){
					Report oReport = (Report) aSucessedReports.get(i);
					oReport.setRportTitle(strRightMsg + I18NMessage.get(ProcessService.class,"ProcessService.label23","成功！"));
				}
				oReports.setTitle(strRightMsg+I18NMessage.get(ProcessService.class,"ProcessService.label24","成功"));
			}
			return oReports;
		} finally {
			// 解锁
			if (oFlow != null) {
				if (oFlow.isLocked()
						&& oUser.getName().equals(oFlow.getLockerUserName())) {
					oFlow.unlock();
				}
			}
		}
    }
    
    //--------------------工作流使用配置相关的操作---------------------------------------------------
    /**
     * 获取栏目使用的工作流
     */
    public Flow getFlowUsedByChannel(MethodContext oContext)throws WCMException{
        // findOwner throws when the channel does not exist, so the manager is never asked about a
        // missing channel. This method runs no right check.
        Channel oChannel = (Channel)findOwner(Channel.OBJ_TYPE,oContext.getObjectId());
        return m_oFlowEmployMgr.getFlow(oChannel);
    }
    
    /**
     * 获取指定工作流被那些栏目使用
     * @param oContext
     * @return
     * @throws WCMException 
     */
    public Channels getChannelsUseingFlow(MethodContext oContext) throws WCMException{
        // Lists the channels that use the flow with id ObjectId, narrowed by the request's extra
        // filter.
        int nFlowId = oContext.getObjectId();
        WCMFilter oFilter =  oContext.getExtraWCMFilter();
        Flow oFlow = findById(nFlowId);
        if(oFlow == null)
            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label25","找不到[ID=")+nFlowId+I18NMessage.get(ProcessService.class,"ProcessService.label5","]的工作流！"));
        // Two checks run in turn: the employment-setting right here, then the workflow view rights
        // inside getFlowEmployment.
        validateSetEmployRight(getLoginUser(),oFlow,I18NMessage.get(ProcessService.class,"ProcessService.label26","查看工作流的配置情况"));
        return getFlowEmployment(oFlow,oFilter);
    }
    
    /**
     * Administrators pass at once. Anyone else passes only when the flow's owner is a BaseChannel
     * and the user holds one of SET_FLOW_EMPLOY_RIGHTS on that channel's site. Flows owned by a
     * site or by the system therefore always fail for non-administrators.
     */
    private void validateSetEmployRight(User oUser,Flow oFlow,String strOperation)throws WCMException{
    	if(oUser.isAdministrator())
    		return;
    	
        boolean isAuth = false;
        CMSObj oOwner = findOwner(oFlow.getOwnerType(), oFlow.getOwnerId());
        if(oOwner instanceof BaseChannel){
        	WebSite oSite = ((BaseChannel)oOwner).getSite();
           	for (int i = 0; i < WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS.length; i++) {
        		if ( AuthServer.hasRight(oUser, oSite, WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS[i]) ) {
					isAuth = true;
					break;
				}
			}
        }
        if (!isAuth)
			throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label27","您没有权限") + strOperation);
    }
    
    /**
     * Looks up the content by ContentType and ContentId and returns the engine's process
     * information for it; missing content throws with code 200006.
     */
    public ContentProcessInfo getProcessInfoOfContent(MethodContext oContext)throws WCMException{
    	int nContentType = oContext.getValue("ContentType",0);
        int nContentId = oContext.getValue("ContentId",0);
        IFlowContent oFlowContent = FlowContentFactory.makeFlowContent(nContentType,nContentId);
        if(oFlowContent==null)
            throw new WCMException(200006,I18NMessage.get(ProcessService.class,"ProcessService.label17","指定的内容[Type=")+nContentType+", Id="+nContentId+I18NMessage.get(ProcessService.class,"ProcessService.label18","]没有找到！"));
        return m_oFlowServer.getProcessInfoOfContent(oFlowContent);
    }
    
    /**
     * 获取工作流被栏目使用的配置情况。
     * @param oFlow：需要查询的工作流
     * @param oFilter：结果过滤条件
     * @return Channels：使用该工作流的栏目
     * @throws WCMException
     */
	private Channels getFlowEmployment(Flow oFlow, WCMFilter oFilter)
			throws WCMException {
		// The array overload lets any one workflow right pass, and the flow's creator passes
		// without a right lookup.
		User oUser = getLoginUser();
		validateRight(oUser, null, oFlow, WCMRightTypes.RIGHT_INDEXS_WORKFLOW, I18NMessage.get(ProcessService.class,"ProcessService.label28","工作流查看"));// 查看工作流的权限，等价于工作流的使用配置的查看
		// The manager fills a new Channels collection for the current user from the WCMCHANNEL
		// table. oFilter may be null, as it is when getEmploymentInfoByIds calls this.
		return (Channels) m_oFlowEmployMgr.getChannelsUseingFlow(oFlow,
				new Channels(oUser), Channel.OBJ_TYPE, "WCMCHANNEL", oFilter);
	}
    
    /**
     * 给指定栏目启用指定的工作流
     * @param oContext
     * @throws WCMException
     */
    public void enableFlowToChannel(MethodContext oContext) throws WCMException{
        // Binds the flow given by FlowId to the channel given by ObjectId.
        User oUser = getLoginUser();
        Flow oFlow = findById(oContext.getValue("FlowId",0));
        
        Channel oChannel = (Channel) findOwner(Channel.OBJ_TYPE,oContext.getObjectId());
        // Right 13 is checked on the channel, not on the flow's owner, because a non-null object
        // takes precedence in validateRight. A user who created the flow still passes without any
        // right lookup.
        validateRight(oUser, oChannel, oFlow, 13, I18NMessage.get(ProcessService.class,"ProcessService.label29","给栏目[")+oChannel.getDispDesc()+"][ID="+oChannel.getId()+I18NMessage.get(ProcessService.class,"ProcessService.label30","]设置工作流"));

        // setFlow receives only the flow id together with the channel; the manager handles the
        // stored binding.
        m_oFlowEmployMgr.setFlow(oChannel, oFlow.getId());
    }
    
    public void disableFlowToChannel(MethodContext oContext) throws WCMException{
        User oUser = getLoginUser();
        // Flow.findById is called directly instead of the throwing helper, so a channel can still
        // be released from a flow that no longer exists.
        Flow oFlow = Flow.findById(oContext.getValue("FlowId",0));
        Channel oChannel = (Channel) findOwner(Channel.OBJ_TYPE,oContext.getValue("ObjectId",0));
        //工作流不存在时，按栏目设置工作流的权限判断
        if(oFlow==null){
            // With the flow gone there is no flow owner to check against, so the channel's right
            // 13 is used instead.
            validateRight(oUser, oChannel, null, 13, I18NMessage.get(ProcessService.class,"ProcessService.label29","给栏目[")+oChannel.getDispDesc()+"][ID="+oChannel.getId()+I18NMessage.get(ProcessService.class,"ProcessService.label30","]设置工作流"));
        }
        else{
            // When the flow exists, its employment-setting right is checked, with the same
            // operation message that getChannelsUseingFlow uses.
            validateSetEmployRight(getLoginUser(),oFlow,I18NMessage.get(ProcessService.class,"ProcessService.label26","查看工作流的配置情况"));
        }
        // Clears every binding of the channel, not only the binding to FlowId.
        m_oFlowEmployMgr.clearEmploysOfEmployer(oChannel);
    }
    
	/**
	 * 设置使用指定工作流的栏目
	 * 
	 * @param oContext
	 * @throws WCMException
	 */
    public void setChannelEmployersOfFlow(MethodContext oContext)throws WCMException{
        // Replaces or extends the channels bound to a flow with the comma-separated channel ids in
        // ObjectIds; the manager call decides which.
        User oUser = getLoginUser();
        Flow oFlow = findById(oContext.getValue("FlowId",0));
        
        int nHostType = Channel.OBJ_TYPE;
        validateSetEmployRight(getLoginUser(),oFlow,I18NMessage.get(ProcessService.class,"ProcessService.label31","维护工作流的配置情况"));
        // The employer type is fixed to channel, so only channel bindings are written by this
        // method.
        m_oFlowEmployMgr.setEmployersOfFlow(oUser,oFlow.getId(),nHostType,CMyString.splitToInt(oContext.getObjectIds(),","));
    }
    
    /**
     * Deletes the bindings between the flow given by FlowId and the channels listed in ObjectIds.
     */
    public void removeChannelEmployersOfFlow(MethodContext oContext)throws WCMException{
        User oUser = getLoginUser();
        Flow oFlow = findById(oContext.getValue("FlowId",0));
        int nHostType = Channel.OBJ_TYPE;
        validateSetEmployRight(oUser,oFlow,I18NMessage.get(ProcessService.class,"ProcessService.label32","维护工作流[")+oFlow.getName()+"][ID="+oFlow.getId()+I18NMessage.get(ProcessService.class,"ProcessService.label33","]的配置关系!"));
        // The ids are parsed from the comma-separated ObjectIds into ints, so only numbers reach
        // the query, each as its own parameter.
        int[] anEmployerIds = CMyString.splitToInt(oContext.getObjectIds(),",");
        // The filter starts with an empty where clause and gets the built condition below; its
        // parameter values are added in the same order as the placeholders.
        WCMFilter oFilter = new WCMFilter("",null,"");
        StringBuffer oWhereBuffer = new StringBuffer("FlowId=? and EmployerType=? and EmployerId in(");
        oFilter.addSearchValues(oFlow.getId());
        oFilter.addSearchValues(nHostType);
        // One placeholder is added per id, with a comma before every one after the first. For
        // ObjectIds "5,7" the clause ends "EmployerId in(?,?)" and the values are flow id, channel
        // type, 5, 7.
        for(int i=0;i<anEmployerIds.length;i++){
            if(i==0)
                oWhereBuffer.append("?");
            else
                oWhereBuffer.append(",?");
            oFilter.addSearchValues(anEmployerIds[i]);
        }
        oWhereBuffer.append(")");
        oFilter.setWhere(oWhereBuffer.toString());
        // The matching employment rows are opened for the current user and removed in a single
        // removeAll call.
        FlowEmploys oFlowEmploys = FlowEmploys.openWCMObjs(oUser,oFilter);
        oFlowEmploys.removeAll(true);
    }
    
    //--------------------工作流流转操作相关的操作---------------------------------------------------
    
    public IFlowContent[] getContentsInFlow(MethodContext oContext)throws WCMException{
        // Right 46 is checked on the flow's owner, again with a bypass for the flow's creator.
        User oUser = getLoginUser();
        Flow oFlow = findById(oContext.getObjectId());
        validateRight(oUser, null, oFlow, 46, I18NMessage.get(ProcessService.class,"ProcessService.label34","查看在指定工作流中流转的文档！"));
        return m_oFlowServer.getFlowContentsInFlow(oFlow);
    }

    /**
     * Returns one page of flow contents for a user, as to-do, done or started items according to
     * ViewType.
     */
    public IFlowContent[] getContentsOfUser(MethodContext oContext)throws WCMException{
        User oUser = getLoginUser();
        int nViewType = oContext.getValue("ViewType",VIEW_TYPE_DOWITH);

        String strCurruser = oContext.getValue("CurrUser");
        String strSearchValue = oContext.getValue("SearchValue");
        String strSearchType = oContext.getValue("searchType");
        String strOrderBy = oContext.getValue("OrderBy");
        CPager oPager = new CPager();
        oPager.setPageSize(oContext.getPageSize());
        oPager.setCurrentPageIndex(oContext.getPageIndex());
        QueryFlowDocContext oQueryFlowDocContext = new QueryFlowDocContext();
        
        //处理表头含输入框控件的搜索值
        String strFileds = (oContext.getValue("searchFields"));
		if(!CMyString.isEmpty(strFileds)){
			String[] astrFiledArray = strFileds.split(",");
			Map<String,String> oFiledValueMap = new HashMap<String,String>();
			for(int i = 0 ; i < astrFiledArray.length ; i++){
				oFiledValueMap.put(astrFiledArray[i], oContext.getValue(astrFiledArray[i]));
			}
			oQueryFlowDocContext.setParameterValue("ValueMap", oFiledValueMap);
		}
		
		// Only administrators may look at another user's list. An unknown CurrUser name, or a
		// non-administrator naming someone else, falls back to the logged-in user.
		User oTargetUser = User.findByName(strCurruser);
        if(null == oTargetUser || (!oUser.isAdministrator() && oTargetUser.getId() != oUser.getId())){
        	oTargetUser = oUser;
        }
        oQueryFlowDocContext.setCurrUser(oTargetUser);
        oQueryFlowDocContext.setPager(oPager);
        oQueryFlowDocContext.setContentType(oContext.getValue("ObjType",-1));
        // The pager is stored on the HTTP request as "PAGER", so the response side can read the
        // totals that the engine fills in.
        oContext.getServiceContext().getRequest().setAttribute("PAGER",oPager);
        // Each optional parameter is set only when present, so the engine tells an absent value
        // apart from an empty one.
        if(strSearchValue!=null)
			oQueryFlowDocContext.setParameter("SearchValue", strSearchValue);
		if(strOrderBy!=null)
			oQueryFlowDocContext.setParameter("OrderBy", strOrderBy);
		if(strSearchType!=null)
			oQueryFlowDocContext.setParameter("SearchType", strSearchType);
		if(strFileds!=null)
			oQueryFlowDocContext.setParameter("SearchFileds", strFileds);
        // Any other ViewType value is rejected with an error and not mapped to a default view.
        switch(nViewType){
            case VIEW_TYPE_DOWITH:{
                return m_oFlowServer.getFlowContentsOfUser(oQueryFlowDocContext);
            }
            case VIEW_TYPE_DONE:{
                return m_oFlowServer.getFlowContentsDoneByUser(oQueryFlowDocContext);
            }
            case VIEW_TYPE_START:{
                return m_oFlowServer.getFlowContentsStartByUser(oQueryFlowDocContext);
            }
            default:{
                throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label35","不支持的视图类型[")+nViewType+I18NMessage.get(ProcessService.class,"ProcessService.label65","]！"));
            }
        }
    }
    
    /**
     * Loads the content's flow trail records, narrowed by the request's extra filter; missing
     * content throws with code 200006.
     */
    public FlowDocs getFlowDocsOfContent(MethodContext oContext)throws Throwable{
        int nContentType = oContext.getValue("ContentType",0);
        int nContentId = oContext.getValue("ContentId",0);
        IFlowContent oFlowContent = FlowContentFactory.makeFlowContent(nContentType,nContentId);
        if(oFlowContent==null)
            throw new WCMException(200006,I18NMessage.get(ProcessService.class,"ProcessService.label17","指定的内容[Type=")+nContentType+", Id="+nContentId+I18NMessage.get(ProcessService.class,"ProcessService.label18","]没有找到！"));
        return m_oFlowServer.getFlowDocs(oFlowContent,oContext.getExtraWCMFilter());
    }
    
    /**
     * Marks the selected trails as received; the work is shared with doAccept through sendReceipt.
     */
    public boolean doReceive(MethodContext oContext)throws WCMException{
        return sendReceipt(oContext,false);
    }
    /**
     * Sends each selected trail back. Only trails whose dealer is the current user are loaded, and
     * an empty selection does nothing but still returns true.
     */
    public boolean backTo(MethodContext oContext)throws Throwable{
        User oUser = getLoginUser();
        FlowDocs oFlowDocs = FlowDocs.findByIdsOfDealer(oUser,oContext.getObjectIds(),oUser);
        FlowContext oContext2 = new FlowContext();
        oContext2.setCurrUser(oUser);
        oContext2.setPostUser(oUser);
        oContext2.setPostDesc(oContext.getValue("PostDesc"));
        oContext2.setNotifyTypes(oContext.getValue("NotifyTypes"));
        // ApplyExtension is passed to the engine only when it equals "1"; any other value leaves
        // the property unset.
        String strApplyExtension = oContext.getValue("ApplyExtension");
        if(!CMyString.isEmpty(strApplyExtension) && "1".equals(strApplyExtension)){
        	oContext2.setProperty("ApplyExtension", "1");
        }
        
        // One FlowContext is reused for all trails, and only the current trail is swapped before
        // each engine call, so post description and notify types are shared by the whole batch.
        int nFlowDocCount = oFlowDocs.size();
        for(int i=0; i<nFlowDocCount; i++){
            FlowDoc oFlowDoc = (FlowDoc)oFlowDocs.getAt(i);
            if(oFlowDoc != null){
                oContext2.setCurrFlowDoc(oFlowDoc);
                m_oFlowServer.backTo(oContext2);
            }
        }
        return true;
        
    }
    
    /**
     * Refuses each selected trail on behalf of the current user; unlike backTo, no notify types or
     * extension flag are passed.
     */
    public boolean refuse(MethodContext oContext)throws Throwable{
        User oUser = getLoginUser();
        FlowDocs oFlowDocs = FlowDocs.findByIdsOfDealer(oUser,oContext.getObjectIds(),oUser);
        FlowContext oContext2 = new FlowContext();
        oContext2.setCurrUser(oUser);
        oContext2.setPostUser(oUser);
        oContext2.setPostDesc(oContext.getValue("PostDesc"));
        // As in backTo, a selection that matches no trail dealt by the user ends quietly with
        // true.
        int nFlowDocCount = oFlowDocs.size();
        for(int i=0; i<nFlowDocCount; i++){
            FlowDoc oFlowDoc = (FlowDoc)oFlowDocs.getAt(i);
            if(oFlowDoc != null){
                oContext2.setCurrFlowDoc(oFlowDoc);
                m_oFlowServer.refuse(oContext2);
            }
        }
        return true;
    }
    
    /**
     * Ends the flow of one content item, given by ContentType and ContentId, regardless of its
     * current node; missing content throws before the engine is called.
     */
    public boolean forceEnd(MethodContext oContext)throws Throwable{
        User oUser = getLoginUser();
        int nContentType = oContext.getValue("ContentType",0);
        int nContentId = oContext.getValue("ContentId",0);
        IFlowContent oFlowContent = FlowContentFactory.makeFlowContent(nContentType,nContentId);
        if(oFlowContent==null)
            throw new WCMException(200006,I18NMessage.get(ProcessService.class,"ProcessService.label17","指定的内容[Type=")+nContentType+", Id="+nContentId+I18NMessage.get(ProcessService.class,"ProcessService.label18","]没有找到！"));
        // The content is both given to the constructor and set again with setFlowContent, so the
        // context carries it either way.
        FlowContext oContext2 = new FlowContext(oUser, oFlowContent);
        oContext2.setCurrUser(oUser);
        oContext2.setPostUser(oUser);
        oContext2.setPostDesc(oContext.getValue("PostDesc"));
        oContext2.setFlowContent(oFlowContent);
        m_oFlowServer.forceEnd(oContext2);
        return true;
    }
    
    /**
     * 提交
     * @param oContext
     * @throws Throwable
     */
    public void submitTo(MethodContext oContext)throws Throwable{
        // Submits each selected trail to the next node and users named in the request, through a
        // context built by createFlowContextFrom.
        User oUser = getLoginUser();
        
        FlowContext oContext2 = createFlowContextFrom(oContext,oUser);
        FlowDocs oFlowDocs = FlowDocs.findByIdsOfDealer(oUser,oContext.getObjectIds(),oUser);
        // An empty result means every id either belongs to another dealer or has been deleted; the
        // error lists the requested ids.
        if(oFlowDocs.isEmpty())
        	throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label36","您要处理的内容可能是给其它人的或者被删除了！ObjectIds=")+oContext.getObjectIds());//历史数据可能已删除
        int nFlowDocCount = oFlowDocs.size();
        for(int i=0; i<nFlowDocCount; i++){
            FlowDoc oFlowDoc = (FlowDoc)oFlowDocs.getAt(i);
            if(oFlowDoc != null){
                oContext2.setCurrFlowDoc(oFlowDoc);
                m_oFlowServer.submitTo(oContext2);
            }
        }
    }
    
    /**
     * Resubmits trails the user posted and not trails addressed to them, so findByIdsOfPoster is
     * used. Unlike submitTo, an empty selection is not reported.
     */
    public void reSubmitTo(MethodContext oContext)throws Throwable{
        User oUser = getLoginUser();
        
        FlowContext oContext2 = createFlowContextFrom(oContext,oUser);
        FlowDocs oFlowDocs = FlowDocs.findByIdsOfPoster(oUser,oContext.getObjectIds(),oUser);
        int nFlowDocCount = oFlowDocs.size();
        for(int i=0; i<nFlowDocCount; i++){
            FlowDoc oFlowDoc = (FlowDoc)oFlowDocs.getAt(i);
            if(oFlowDoc != null){
                oContext2.setCurrFlowDoc(oFlowDoc);
                m_oFlowServer.resubmitTo(oContext2);
            }
        }
    }
    
    /**
     * Builds the transition context shared by submitTo, reSubmitTo and autoToNextNode from
     * NextNodeId, ToUserIds, PostDesc, NotifyTypes and ReffererTo.
     */
    private FlowContext createFlowContextFrom(MethodContext oContext,User oUser)throws WCMException{
        FlowNode oNextNode = FlowNode.findById(oContext.getValue("NextNodeId",0));
        Users oToUsers = null;
        String strToUserIds = oContext.getValue("ToUserIds");
        // A missing or empty ToUserIds leaves the recipient list null, so the engine receives no
        // explicit users.
        if(strToUserIds!=null&&strToUserIds.length()>0)
            oToUsers = Users.findByIds(null,strToUserIds);
        FlowContext oContext2 = new FlowContext();
        oContext2.setCurrUser(oUser);
        oContext2.setPostUser(oUser);
        oContext2.setPostDesc(oContext.getValue("PostDesc"));
        oContext2.setNextNode(oNextNode);
        oContext2.setToUsers(oToUsers);
        oContext2.setNotifyTypes(oContext.getValue("NotifyTypes"));
        // ReffererTo is always set on the context: the request value when present, otherwise the
        // string "false".
        String strReffererTo = "false";
        if(!CMyString.isEmpty(oContext.getValue("ReffererTo")))
			strReffererTo = oContext.getValue("ReffererTo");
        oContext2.setProperty("ReffererTo",strReffererTo);
        return  oContext2;
    }
    
    /**
     * Lists the nodes the given trail may move to. In resubmit mode the trail's current node is
     * placed first when there is more than one choice.
     */
    public FlowNodes getNextNodes(MethodContext oContext)throws Throwable{
    	FlowDoc oFlowDoc = FlowDoc.findById(oContext.getObjectId());
		boolean bResubmit = oContext.getValue("Resubmit", false);//当前是否是处于转出退文的状态
    	FlowNodes oFlowNodes = m_oFlowServer.getNextFlowNodes(oFlowDoc,bResubmit);
    	// For candidates [A,B,C] with the trail at B, B is removed and inserted at index 0, giving
    	// [B,A,C]. With a single candidate the list is returned unchanged.
    	if(bResubmit&&oFlowNodes.size()>1){
    		FlowNode oResubmitNode = oFlowDoc.getNode();
    		oFlowNodes.remove(oResubmitNode.getId(),false);
    		oFlowNodes.addElement(oResubmitNode,0);
    	}
        return oFlowNodes;
    }

    /**
     * 获取相关的流转轨迹已经处理过的节点。
     * 
     * @param oContext 相关参数：ObjectId，工作流轨迹Id
     * @return 已经处理过的节点
     * @throws WCMException
     */
    public FlowNodes getProcessedNodes(MethodContext oContext)throws WCMException{
        int nFlowDocId = oContext.getObjectId();
        // Only an id of exactly zero is rejected here; a negative id goes on to the lookup and
        // ends in the not-found error.
        if(nFlowDocId==0)
            throw new WCMException("传入的当前轨迹Id必须大于0！");
        FlowDoc oFlowDoc = FlowDoc.findById(nFlowDocId);
        if(oFlowDoc==null)
            throw new WCMException("沒有找到Id为【！"+nFlowDocId+"】的流转轨迹！");
        return m_oFlowServer.getProcessedFlowNodes(oFlowDoc);
    }
    
    /**
     * 取指定流程图类型(模型)的分支结合内的最后一步节点集合。
     * 
     * @param oContext
     *            相关参数：ObjectId，工作流轨迹Id
     * @return 指定流程图类型(模型)的最后一步节点集合
     * @throws WCMException 
     */
    public FlowNodes getWorkModalSepretorEndNodes(MethodContext oContext)throws WCMException{
    	// Uses the same id checks as getProcessedNodes before asking the engine for the end nodes
    	// of the trail's work-modal split.
    	int nFlowDocId = oContext.getObjectId();
    	if(nFlowDocId==0){
    		throw new WCMException("传入的当前轨迹Id必须大于0！");
    	}
    	FlowDoc oFlowDoc = FlowDoc.findById(nFlowDocId);
    	if(oFlowDoc==null){
    		throw new WCMException("沒有找到Id为【！"+nFlowDocId+"】的流转轨迹！");
    	}
    	return m_oFlowServer.getWorkModalSepretorEndNodes(oFlowDoc);
    }

    /**
     * Moves each selected trail to NextNodeId through the engine's automatic step; as in submitTo,
     * an empty selection throws.
     */
    public void autoToNextNode(MethodContext oContext)throws Throwable{
        User oUser = getLoginUser();
        FlowContext oContext2 = createFlowContextFrom(oContext,oUser);
        FlowDocs oFlowDocs = FlowDocs.findByIdsOfDealer(oUser,oContext.getObjectIds(),oUser);
        if(oFlowDocs.isEmpty())
        	throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label36","您要处理的内容可能是给其它人的或者被删除了！ObjectIds=")+oContext.getObjectIds());
        int nFlowDocCount = oFlowDocs.size();
        for(int i=0; i<nFlowDocCount; i++){
            FlowDoc oFlowDoc = (FlowDoc)oFlowDocs.getAt(i);
            if(oFlowDoc != null){
                oContext2.setCurrFlowDoc(oFlowDoc);
                // The next node is read back from the shared context, which createFlowContextFrom
                // filled from NextNodeId.
                m_oFlowServer.autoToNextNode(oContext2,oContext2.getNextNode());
            }
        }
    }
    
    /**
     * Shared by doReceive and doAccept: it loads the trails dealt by the current user and calls
     * the engine once per trail; bIsAccept chooses doAccept over doReceive.
     */
    private boolean sendReceipt(MethodContext oContext,boolean bIsAccept)throws WCMException{
        User oUser = getLoginUser();
        // No empty check is made, so ids that match nothing still return true.
        FlowDocs oFlowDocs = FlowDocs.findByIdsOfDealer(oUser,oContext.getObjectIds(),oUser);
        FlowContext oContext2 = new FlowContext();
        oContext2.setPostUser(oUser);
        oContext2.setCurrUser(oUser);
        int nFlowDocCount = oFlowDocs.size();
        for(int i=0; i<nFlowDocCount; i++){
            FlowDoc oFlowDoc = (FlowDoc)oFlowDocs.getAt(i);
            if(oFlowDoc != null){
                oContext2.setCurrFlowDoc(oFlowDoc);
                if(bIsAccept)
                    m_oFlowServer.doAccept(oContext2);
                else
                    m_oFlowServer.doReceive(oContext2);
            }
        }
        return true;
    }
    
    public boolean doAccept(MethodContext oContext)throws WCMException{
        return sendReceipt(oContext,true);
    }

    /**
     * 取流向信息。<br>
     * @param oContext
     * @return <BranchInfo>
     *			<Users Count="1">
     *				<User Id="1" TureName="" UserName="" address="">
     *				</User>
     *			</Users>
     *			<NotifyStyles>1</NotifyStyles>
     *			<UsersPassed>
     *				<User Id="1" TureName="" UserName="">
     *				</User>
     *			<UsersPassed>
     *		</BranchInfo>
     * @throws Throwable
     */
	public String getBranchInfo(MethodContext oContext) throws Throwable {
		// Builds the XML that lists the branch towards NextNodeId: target users, poster, group
		// range, status change, notify styles, users already passed and, for flag 2 trails, the
		// next work modal.
		User oUser = getLoginUser();

		FlowDoc oFlowDoc = findFlowDocById(oContext.getValue("FlowDocId", 0));
		int nNexNodeId = oContext.getValue("NextNodeId", 0);
		boolean bReSubmit = oContext.getValue("ReSubmit", false);

		// In resubmit mode the caller must be the trail's poster, compared by name ignoring case.
		// Otherwise the caller's id must equal the trail's recipient id. Both failures are logged
		// before they are thrown.
		if (bReSubmit) {
			if (!oUser.getName().equalsIgnoreCase(oFlowDoc.getPostUserName())) {
				logger.error(I18NMessage.get(
						ProcessService.class,"ProcessService.label37","对不起，这个事务不需要您递交的！递交人为[")
						+ oFlowDoc.getToUser() + "]");
				throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label38","对不起，这个事务不是由您递交的，不能获取分支信息！"));
			}
		} else {
			// 判断当前工作流流转到的用户是否为当前用户
			if (oFlowDoc.getToUserId() != oUser.getId()) {
				logger.error(I18NMessage.get(ProcessService.class,"ProcessService.label39","对不起，这个事务不需要您来处理！处理人为[") + oFlowDoc.getToUser() + "]");
				throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label40","对不起，这个事务不需要您来处理！"));
			}
		}
		// FlowNextBranchInfo computes the recipients, status change, group range, notify types and
		// passed users for this trail and node; the getters below only read its results.
		FlowNextBranchInfo oBranchInfo = new FlowNextBranchInfo(oUser,
				oFlowDoc, nNexNodeId, bReSubmit);

		// 流向
		Users oToUsers = oBranchInfo.getToUsers();

		// 流转时修改当前文档的状态
		Status oChangeStatus = oBranchInfo.getChangeStatus();

		String strFeedBack = null;

		// When there are no recipients the users XML stays empty, but the BranchInfo wrapper and
		// the later parts are still emitted.
		String strUsersXml = "";
		@SuppressWarnings("rawtypes")
		IXMLConvertor oUsersConvertor = XMLConvertorFactory
				.createConvertor(Users.class);
		if (oUsersConvertor != null && oToUsers != null
				&& oToUsers.size() != 0) {
			// SelectFields is written into the request context before each conversion, because the
			// convertor reads the columns to emit from it. Each call resets it, and this one asks
			// for more columns than the later ones.
			oContext.setValue("SelectFields", "UserId,TrueName,UserName,Address,test");
			strUsersXml = oUsersConvertor.toXmlString(oContext, oToUsers);
		}

		StringBuffer oXml = new StringBuffer(strUsersXml.length() + 300);
		oXml.append("<BranchInfo>\n");
		oXml.append(strUsersXml);

		// The poster is wrapped in its own Users collection so that the same convertor can emit
		// it.
		Users oPostUsers = Users.createNewInstance(oUser);
		User oCurrUser = oFlowDoc.getPostUser();
		if (oCurrUser != null) {
			oPostUsers.addElement(oCurrUser);
		}
		String strPostUsersXml = "";
		if (oUsersConvertor != null && oCurrUser != null
				&& oPostUsers.size() != 0) {
			oContext.setValue("SelectFields", "UserId,TrueName,UserName");
			strPostUsersXml = oUsersConvertor.toXmlString(oContext, oPostUsers);
			// Every occurrence of "Users", matched case-insensitively, is replaced, which turns
			// the convertor's Users element into PostUsers.
			oXml.append(strPostUsersXml.replaceAll("(?ism)Users", "PostUsers"));
		}

		// 组织范围
		Group oGroupRange = oBranchInfo.getGroupRange();
		// Group and status elements are written only when the branch info supplies them, so
		// clients must treat both as optional.
		if (oGroupRange != null) {
			oXml.append("<GroupRange>\n");
			oXml.append("<GroupId>").append(oGroupRange.getId()).append(
					"</GroupId>\n");
			oXml.append("<GroupName>").append(oGroupRange.getName()).append(
					"</GroupName>\n");
			oXml.append("</GroupRange>\n");
		}

		if (oChangeStatus != null) {
			oXml.append("\n");
			oXml.append("<DOCSTATUS Id=\"" + oChangeStatus.getId()
					+ "\" Name=\"" + oChangeStatus.getDisp() + "\"/>");
			oXml.append("\n");
		}

		// NOTIFYSTYLES is always written; showNull is applied to the notify types first.
		oXml.append("<NOTIFYSTYLES>");
		oXml.append(CMyString.showNull(oBranchInfo.getNotifyTypes()));
		oXml.append("</NOTIFYSTYLES>\n");

		// 已处理人
		if (oUsersConvertor != null && oBranchInfo.getUsersPassed() != null) {
			// The passed users are emitted with the same three columns and renamed to UsersPassed
			// by the same case-insensitive replacement.
			oContext.setValue("SelectFields", "UserId,TrueName,UserName");
			String strXml = oUsersConvertor.toXmlString(oContext, oBranchInfo
					.getUsersPassed());
			oXml.append(strXml.replaceAll("(?ism)Users", "UsersPassed"));
		}

		// Only trails with flag 2 include NEXTWORKMODAL, taken from the work modal of the trail's
		// previous node.
		if (oFlowDoc.getFlag() == 2) {
			FlowNode oPreNode = oFlowDoc.getPreNode();
			oXml.append("<NEXTWORKMODAL>");
			oXml.append(oPreNode.getWorkModal());
			oXml.append("</NEXTWORKMODAL>\n");
		}

		oXml.append("</BranchInfo>");
		return oXml.toString();
	}
    
    /**
     * Returns the field definitions of the node the caller works on, with INITVALUE filled in for
     * fields that name an initial value creator.
     */
    public FlowNodeFields getFieldsInfoOfFlowDoc(MethodContext oContext)throws Throwable{
        User oUser = getLoginUser();
        int nFlowDocId = oContext.getValue("FlowDocId",0);
        FlowDoc oFlowDoc = findFlowDocById(oContext.getValue("FlowDocId",0));
        // A non-administrator must be either the poster, compared by name ignoring case, or the
        // recipient, compared by id.
        if (!oUser.isAdministrator()){//非管理员
        	if (!oFlowDoc.getPostUserName().equalsIgnoreCase(oUser.getName())
        			&& oFlowDoc.getToUserId()!=oUser.getId()) {
        		throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label41","您没有权限查看此轨迹！[FlowDocId=")+nFlowDocId+"]");
        	}
        }
        // A poster looking at a trail that is already worked sees the fields of the previous node,
        // the one they filled in. Everyone else sees the fields of the current node.
        int nNodeId = 0;
        //如果轨迹已处理且当前用户是递交人，则从前一节点获取
        if(oFlowDoc.isWorked() && oFlowDoc.getPostUserName().equalsIgnoreCase(oUser.getName()))
            nNodeId = oFlowDoc.getPreNodeId();
        else
            nNodeId = oFlowDoc.getNodeId();
        // Fields are selected by node id alone through a bound parameter.
        WCMFilter oFilter = new WCMFilter("","NodeId=?","");
        oFilter.addSearchValues(nNodeId);
        FlowNodeFields oFlowNodeFields = FlowNodeFields.openWCMObjs(oUser,oFilter);
        int nCount = oFlowNodeFields.size();
		FlowNodeField oField = null;
		// Each creator receives a context holding the current user as both current and posting
		// user, and the trail being viewed.
		FlowContext oContext2 = new FlowContext();
        oContext2.setCurrUser(oUser);
        oContext2.setPostUser(oUser);
		oContext2.setCurrFlowDoc(oFlowDoc);
        for(int i=0;i<nCount;i++){
        	oField = (FlowNodeField) oFlowNodeFields.getAt(i);
			if(oField != null ){
				// InitValueCreator holds a class name. The class is loaded and built through its
				// public no-argument constructor, and it must implement IInitValueCreator, or a
				// ClassCastException follows.
				String strCreateClass = oField.getPropertyAsString("InitValueCreator");
				if(!CMyString.isEmpty(strCreateClass)){
					Class oClass = Class.forName(strCreateClass);
					IInitValueCreator oCreator = (IInitValueCreator) oClass.newInstance();
					oField.getProperties().put("INITVALUE", oCreator.createInitValue(oContext2));
				}
				
			}
        }
        return oFlowNodeFields;
    }

	/**
	 * 根据工作流的宿主类型构建获取工作流的Filter信息
	 * 
	 * @param oHostObj 工作流的owner
	 * @param bContainsChildren 是否包含子对象的工作流
	 * @return 查询工作流的Filter
	 * @throws WCMException 
	 */
    private WCMFilter makeQueryFlowsOfHostFilter(CMSObj oHostObj,boolean bContainsChildren) throws WCMException{
    	// Builds the where clause and parameters that select flows by owner. The OwnerId and
    	// OwnerType columns of WCMFLOW are matched, and child owners are added when
    	// bContainsChildren is true.
    	WCMFilter oFilter = new WCMFilter();
    	String strHostIdField = "OwnerId";
    	String strHostTypeField = "OwnerType";
    	String strFlowTable = "WCMFLOW";
    	StringBuffer oSBWhere = null;
    	// The branch is chosen by the host's own WCM type, so a document owner has already been
    	// turned into its channel by findOwner.
    	switch (oHostObj.getWCMType()) {
		// With children, flows owned by sites of this site type are matched through their
		// OwnerType 103 rows, and flows owned by channels whose site has this type through
		// OwnerType 101 rows, all joined in SQL.
		case 1 : {// 系统（按站点类型）
			oSBWhere = new StringBuffer(bContainsChildren?400:50);
			// 增加过滤条件前的准备
			int nSearchSize = 0;
			// 设置过滤条件
			oSBWhere.append("(" + strHostIdField + "=? and " + strHostTypeField + "=?)");
			// nSearchSize keeps the parameter index in step with the placeholders. With id 3 and
			// children, the values become [3, 1, 3, 3], the last two filling the two SiteType
			// placeholders.
			oFilter.addSearchValues(nSearchSize++, oHostObj.getId());
			oFilter.addSearchValues(nSearchSize++, oHostObj.getWCMType());
			if (bContainsChildren) {
				// 该站点类型下站点的工作流
				oSBWhere.append(" or ");
				oSBWhere.append("exists"
						+ "(select WCMWebSite.SiteId"
						+ " from WCMWebSite"
						+ " where WCMWebSite.SiteType=? and "
						+ strFlowTable + "." + strHostTypeField + "=103 and "
						+ strFlowTable + "." + strHostIdField
						+ "=WCMWebSite.SiteId)");
				oFilter.addSearchValues(nSearchSize++, oHostObj.getId());
				oSBWhere.append(" or ");
				oSBWhere.append("exists"
						+ "(select WCMChannel.ChannelId"
						+ " from WCMChannel"
						+ " where " + strFlowTable + "." + strHostTypeField
						+ "=101 and "
						+ strFlowTable + "." + strHostIdField
						+ "=WCMChannel.ChannelId"
						// 栏目所属站点属于该站点类型
						+ " and exists(select WCMWebSite.SiteId"
						+ " from WCMWebSite"
						+ " where WCMWebSite.SiteType=? and "
						+ "WCMCHANNEL.SiteId=WCMWebSite.SiteId)"
						+ ")");
				oFilter.addSearchValues(nSearchSize++, oHostObj.getId());
			}
			break;
		}
		// Channel owners either match exactly, or, with children, match any owner id in an IN list
		// of this channel and all its descendants.
		case Channel.OBJ_TYPE : {// 栏目
			oSBWhere = new StringBuffer(bContainsChildren?200:50);
			if(bContainsChildren){
				oSBWhere.append(""+strHostTypeField+"=? and "+strHostIdField+" in(?");
				oFilter.addSearchValues(0, oHostObj.getWCMType());
				oFilter.addSearchValues(1, oHostObj.getId());
				// makeChildrenWhere appends ",?" and a value for each descendant. Channel 10 with
				// child 11, which has child 12, gives "OwnerType=? and OwnerId in(?,?,?)" with
				// values [type, 10, 11, 12].
				makeChildrenWhere(oFilter,oSBWhere,(Channel)oHostObj);
				oSBWhere.append(")");
			}else{
				oSBWhere.append("(" + strHostIdField + "=? and " + strHostTypeField + "=?)");
				oFilter.addSearchValues(0, oHostObj.getId());
				oFilter.addSearchValues(1, oHostObj.getWCMType());
			}
			break;
		}
		// With children, a site owner also matches flows owned by channels whose SiteId is this
		// site; the values are [id, type, id].
		case WebSite.OBJ_TYPE : {// 站点
			oSBWhere = new StringBuffer(bContainsChildren?300:50);
			// 增加过滤条件前的准备
			int nSearchSize = 0;
			// 设置过滤条件
			oSBWhere.append("(" + strHostIdField + "=? and " + strHostTypeField + "=?)");
			oFilter.addSearchValues(nSearchSize++, oHostObj.getId());
			oFilter.addSearchValues(nSearchSize++, oHostObj.getWCMType());
			if (bContainsChildren) {
				oSBWhere.append(" or ");
				oSBWhere.append("exists"
						+ "(select WCMChannel.ChannelId"
						+ " from WCMChannel"
						+ " where " + strFlowTable + "." + strHostTypeField
						+ "=101 and "
						+ strFlowTable + "." + strHostIdField
						+ "=WCMChannel.ChannelId"
						// 栏目所属站点为当前站点
						+ " and exists(select WCMWebSite.SiteId"
						+ " from WCMWebSite"
						+ " where WCMWebSite.SiteId=? and "
						+ "WCMCHANNEL.SiteId=WCMWebSite.SiteId)"
						+ ")");
				oFilter.addSearchValues(nSearchSize++, oHostObj.getId());
			}
			break;
		}
		// Any other host type is rejected, so callers never get a filter without a where clause.
		default: {
			throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label42","未知类型[HostType=") + oHostObj.getWCMType() + ",HostId=" + oHostObj.getId() + "]！");
		}
		}
		oFilter.setWhere(oSBWhere.toString());
    	return oFilter;
	}
    
	/**
	 * Walks the channel tree depth first and appends one placeholder and one value per non-null
	 * child. A child's own children follow directly after it, so placeholders and values stay in
	 * the same order.
	 */
	private void makeChildrenWhere(WCMFilter oFilter, StringBuffer oSBWhere,
			Channel oHostObj) throws WCMException {
		List oChildrens = oHostObj.getChildren(null);
		if (oChildrens == null || oChildrens.isEmpty())
			return ;
		int nSize = oChildrens.size();
		for (int i = 0; i < nSize; i++) {
			Channel oChild = (Channel) oChildrens.get(i);
			if(oChild == null)
				continue;
			oSBWhere.append(",?");
			// The next index is the current count of search values, so each id lands at the
			// position of the placeholder just appended.
			oFilter.addSearchValues(oFilter.getSearchValues().size(), oChild.getId());
			makeChildrenWhere(oFilter,oSBWhere,oChild);
		}
	}
    
    private User getLoginUser(){
        return ContextHelper.getLoginUser();
    }

	/**
	 * 主要是根据一些业务上的类型对象，找到真正的业务对象。
	 * @param nHostType 工作流宿主对象类型
	 * @param nHostId 工作流宿主对象ID
	 * @return
	 * @throws WCMException 
	 */
    private CMSObj findOwner(int nHostType,int nHostId)throws WCMException{
    	// Turns an owner type and id into the object that rights and filters apply to. Channel,
    	// site and document lookups throw when nothing is found, so a non-null value is always
    	// returned.
    	CMSObj owner = null;
    	switch(nHostType){
	        // Types 0 and 1 are not looked up: a WCMSystemObject is wrapped around the id without
	        // any database access.
	        case 0:
	        case 1:{
	            return new WCMSystemObject(nHostId);
	        }
	        case Channel.OBJ_TYPE:{
				owner = Channel.findById(nHostId);
	    		if(owner == null)
	    			throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label45","指定的栏目[ID=")+nHostId+I18NMessage.get(ProcessService.class,"ProcessService.label44","]不存在！"));
	    		return owner;
	        }
	        case WebSite.OBJ_TYPE:{
				owner = WebSite.findById(nHostId);
				if(owner == null)
					throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label43","指定的站点[ID=")+nHostId+I18NMessage.get(ProcessService.class,"ProcessService.label44","]不存在！"));
				return owner;
	        }
	        // A document owner is replaced by the channel read from its DocChannel column, so
	        // rights and filters are applied at channel level.
	        case Document.OBJ_TYPE:{
	        	// 文档取其所属栏目
				owner = Channel.findById(DBManager.getDBManager().sqlExecuteIntQuery(
						"select DocChannel from WCMDocument where DocId=?", new int[]{nHostId}));
				if(owner == null)
					throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label46","指定的文档[ID=")+nHostId+I18NMessage.get(ProcessService.class,"ProcessService.label47","]的所属栏目不存在！"));
				return owner;
	        }
	        default:{
	            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label42","未知类型[HostType=")+nHostType+"]");
	        }
    	}
    }
    
	/**
	 * 验证当前用户是否能对指定的对象(不管是栏目还是系统)进行的对象的修改编辑（包括增加、删除、修改）。
	 * 
	 * @param oUser
	 *            需要验证权限的用户
	 * @param oCMSObj
	 *            需要验证权限的对象，例如WCMChannel、WebSite
	 * @param oWorkFlow
	 *            需要验证权限的工作流
	 * @param nRightIndex
	 *            需要验证的权限类型
	 * @param strMsg
	 *            没有权限时错误提示中的操作描述
	 * @throws WCMException
	 */
	private void validateRight(User oUser, CMSObj oCMSObj, Flow oWorkFlow,
			int nRightIndex, String strMsg)
			throws WCMException {
		// With neither an object nor a flow there is nothing to check, and the call passes.
		if(oCMSObj==null && oWorkFlow==null)
			return ;
		// The flow's creator, compared by user name ignoring case, always passes without any right
		// lookup.
		if(oWorkFlow != null && oUser.getName().equalsIgnoreCase(oWorkFlow.getCrUserName()))
			return;
		
		// An explicit object wins over the flow's stored owner; the flow's owner is used only when
		// no object is given.
		CMSObj oOwner = oCMSObj;
		if (oCMSObj == null && oWorkFlow != null)
			oOwner = findOwner(oWorkFlow.getOwnerType(), oWorkFlow.getOwnerId());
		
		if (!AuthServer.hasRight(oUser, oOwner, nRightIndex))
			throw new WCMException(CMyString.format(I18NMessage.get(ProcessService.class,"ProcessService.label66","您[{0}]没有权限在{1}上{2}!"), new String[]{oUser.getName(),oOwner.toString(),strMsg}));
	}
	
	/**
	 * 验证当前用户是否能对指定的对象(不管是栏目还是系统)进行的对象的修改编辑（包括增加、删除、修改）。
	 * @param oUser 需要验证权限的用户
	 * @param oCMSObj 需要验证权限的对象，例如WCMChannel、WebSite
	 * @param oWorkFlow 需要验证权限的工作流
	 * @param nRightIndexs 需要验证的权限类型，有其中任一即可
	 * @param strMsg 没有权限时错误提示中的操作描述
	 * @throws WCMException 
	 */
	private void validateRight(User oUser,CMSObj oCMSObj,Flow oWorkFlow,int[] nRightIndexs,String strMsg)throws WCMException{
		// Same rules as the single-right overload, except that holding any one index in
		// nRightIndexs is enough.
		if(oCMSObj==null && oWorkFlow==null)
			return ;
		if(oWorkFlow != null && oUser.getName().equalsIgnoreCase(oWorkFlow.getCrUserName()))
			return;
		
		CMSObj oOwner = oCMSObj;
		if (oCMSObj == null && oWorkFlow != null)
			oOwner = findOwner(oWorkFlow.getOwnerType(), oWorkFlow.getOwnerId());
		
		// The loop stops at the first right the user holds; with an empty array the check always
		// fails.
		boolean bIsHavePurview = false;
		for (int i = 0; i < nRightIndexs.length; i++) {
			if ( AuthServer.hasRight(oUser, oOwner, nRightIndexs[i])) {
				bIsHavePurview = true;
				break;
			}
		}
		if (!bIsHavePurview)
			throw new WCMException(CMyString.format(I18NMessage.get(ProcessService.class,"ProcessService.label66","您[{0}]没有权限在{1}上{2}!"), new String[]{oUser.getName(),oOwner.toString(),strMsg}));
	}
	
	/**
	 * Checks every non-null flow against its own owner and throws on the first failure; an empty
	 * collection passes.
	 */
	private void validateRight(User oUser,Flows oFlows,int nRightIndex,String strMsg)throws Throwable{
		int nCount = oFlows.size();
		Flow oFlow = null;
		for(int i=0;i<nCount;i++){
			oFlow = (Flow) oFlows.getAt(i);
			if(oFlow!=null)
				validateRight(oUser, null, oFlow, nRightIndex, strMsg);
		}
	}

	/**
	 * 给AJAX客户端获取ids对应的工作流、对应的使用信息，返回JSON串
	 * 
	 * @param oContext
	 * @return
	 * @throws Throwable
	 */
    public String getEmploymentInfo(MethodContext oContext) throws Throwable {
        // Returns JSON describing the channel bindings and owner of each flow in ObjectIds, and
        // marks the response as JSON.
        String strIds = oContext.getObjectIds();
        oContext.setReturnJSON(true);
        Map<String,Object> oMap = getEmploymentInfoByIds(strIds);
        return JSONHelper.toSimpleJSON(new java.util.HashMap(oMap), 0);
    }
    
    private HashMap getEmploymentInfoByIds(String strIds)throws Throwable{
        Flows oFlows = Flows.findByIds(getLoginUser(),strIds);
        HashMap oMap = new HashMap(1);
        // One slot per flow in the order returned by findByIds; a null flow leaves its slot null
        // in the JSON array.
        Object[] aEmploymentInfos = new Object[oFlows.size()];
        Flow oFlow = null;
        for(int i=0;i<aEmploymentInfos.length;i++){
            oFlow = (Flow) oFlows.getAt(i);
            if(oFlow!=null){
                // getFlowEmployment checks view rights for each flow, so one flow the user may not
                // view makes the whole call fail.
                Channels oEmployChannels = getFlowEmployment(oFlow,null);
                HashMap oInfoMap = new HashMap(5);
                // refchannels is present only when the flow is used by at least one channel. Each
                // entry is the escaped channel description followed by a localised label and the
                // channel id.
                if(oEmployChannels!=null&&!oEmployChannels.isEmpty()){
                    String[] aEmployInfos = new String[oEmployChannels.size()];
                    Channel oTempChannel = null;
                    for(int j=0;j<oEmployChannels.size();j++){
                        oTempChannel = (Channel)oEmployChannels.getAt(j);
                        if(oTempChannel != null)
                            aEmployInfos[j] = CMyString.filterForHTMLValue(oTempChannel.getDesc()) + I18NMessage.get(ProcessService.class,"ProcessService.label51","(栏目-")+oTempChannel.getId()+")";
                    }
                    oInfoMap.put("refchannels", aEmployInfos);
                }
                // flowid is sent as a string and flowname is HTML-escaped before it goes into the
                // map.
                oInfoMap.put("flowid",String.valueOf(oFlow.getId()));
                oInfoMap.put("flowname",CMyString.filterForHTMLValue(oFlow.getName()));
                oInfoMap.put("owner",getFlowOwnerInfo(oFlow));
                aEmploymentInfos[i] = oInfoMap;
            }
        }
        oMap.put("employmentInfo", aEmploymentInfos);
        return oMap;
    }

	/**
	 * 根据工作流的Owner类型构建JSON串的标签信息
	 * 
	 * @param oFlow 处理的业务对象
	 * @return 拼好的JSON串对应的Obj信息
	 * @throws Throwable
	 */
	private Object getFlowOwnerInfo(Flow oFlow) throws Throwable {
		// For every owner type other than WebSite, the owner id is passed to
		// WebSiteServiceProvider.findSiteTypeDesc; only site-owned flows use the site branch
		// below.
		if(oFlow.getOwnerType() != WebSite.OBJ_TYPE)
			return WebSiteServiceProvider.findSiteTypeDesc(oFlow.getOwnerId());
		// 此时hostType为WebSite
		BaseObj oOwner = oFlow.getOwner();
		// A site owner that can no longer be loaded yields an empty string instead of an error.
		if(oOwner == null)
			return "";
		WebSite oSite = (WebSite)oOwner;
		return CMyString.filterForHTMLValue(oSite.getDesc()) + I18NMessage.get(ProcessService.class,"ProcessService.label52","(站点-") + oSite.getId() + ")";
	}
    
    /**
     * 判断当前用户是否对指定的Channel具有新建工作流权限，返回状态串给客户端。
     * @param oContext 处理的配置参数。
     * @return //<FlowOptionAuth canAddFlow="false" rights="0"></FlowOptionAuth>
     * @throws WCMException 
     */
	public String getFlowOptionAuth(MethodContext oContext)
			throws WCMException {
		// Answers whether the user may create flows, together with their right value string, for
		// the site of ChannelId, or of SiteId when no channel is given.
		String strRetVal = "";
		boolean bCanAddFlow = false;
		String strRights = "0";
		User oUser = getLoginUser();
		// Administrators get a fixed string of all ones instead of a computed right value.
		if(oUser.isAdministrator()){
			bCanAddFlow = true;
			strRights = "1111111111111111111111111111111111111111111111111111111111111111";
		}else{
			int nChannelId = oContext.getValue("ChannelId", 0), nSiteId = oContext.getValue("SiteId", 0) ;
			try {
				WebSite oSite = null;
				// ChannelId takes precedence over SiteId; with neither, oSite stays null and the
				// right lookups below receive null.
				if(nChannelId > 0){
					oSite = Channel.findById(nChannelId).getSite();
				}else if(nSiteId > 0){
					oSite = WebSite.findById(nSiteId);
				}
                strRights = AuthServer.getRightValue(oSite, oUser).toString();
                bCanAddFlow =  AuthServer.hasRight(oUser, oSite, 41);
			} catch (Throwable e) {
				// Any failure is only logged as a warning. Values assigned before the failure
				// stay, so the reply may still report canAddFlow false and rights "0".
				logger.warn(I18NMessage.get(ProcessService.class,"ProcessService.label53","获取工作流权限时失败，可能导致工作流操作权限计算有误！（指定[SiteId=") + nSiteId + ", ChannelId=" + nChannelId + "])", e);
			}
		}
		// The reply is built by string concatenation as one FlowOptionAuth element with two
		// attributes.
		strRetVal = strRetVal + "<FlowOptionAuth canAddFlow=\"" + bCanAddFlow + "\" rights=\""
				+ strRights + "\"></FlowOptionAuth>";
		return strRetVal;
	}
	
	/**
	 * 把该ObjectId对应的文档流转，启动其工作流
	 * @param oContext
	 * @throws Throwable
	 */
	public void startDocumentInFlow(MethodContext oContext) throws Throwable{
		// Starts the workflow of one document after checking it exists and that the user holds
		// document right 32 on it.
		User oUser=getLoginUser();
		Document oDoc = Document.findById(oContext.getObjectId()) ;
        if(oDoc==null)
            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label54","指定的文档不存在![ObjectId=")+oContext.getObjectId()+"]");
        if(!DocumentAuthServer.hasRight(oUser,null,oDoc,32) )
            throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label55","您没有权限让文档[Title=")+oDoc.getTitle()+"][DocId="+oContext.getObjectId()+I18NMessage.get(ProcessService.class,"ProcessService.label56","]流转！"));
        // The actual start, including the choice of flow, is done in WCMProcessServiceHelper; the
        // true flag is passed through unchanged.
        WCMProcessServiceHelper.startDocumentInFlow(oUser, oDoc, true);

	}

	/**
	 * 类似创建
	 * @param oContext
	 * @return
	 * @throws Throwable
	 */
	public String createFrom(MethodContext oContext) throws Throwable {
        // Clones the selected flows into the system owner by exporting them to a temporary XML
        // file and importing that file again.
        User oUser = getLoginUser();
        // findOwner(0, 1) wraps id 1 in a WCMSystemObject without a lookup; it is the object whose
        // right 41 is checked below.
        CMSObj oOwner = findOwner(0, 1);
        String strIds = oContext.getObjectIds();
        Flows oFlows = Flows.findByIds(getLoginUser(),strIds);
        if (oFlows.size() == 0)
			throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label57","要类似创建的工作流[") + strIds + I18NMessage.get(ProcessService.class,"ProcessService.label58","]已不存在！"));
        String strTempTitle = "";
        // Each flow adds "id-name", for example "7-Review", and the entries are joined with commas
        // for the report title.
        ArrayList oIds = new ArrayList(oFlows.size());
        Flow oTemFlow = null;
        for (int i = 0; i < oFlows.size(); i++) {
			oTemFlow = (Flow)oFlows.getAt(i);
			if(oTemFlow != null )
				oIds.add(oTemFlow.getId() + "-" + oTemFlow.getName());
        }
        strTempTitle = CMyString.join(oIds, ",");
        if(!AuthServer.hasRight(oUser, oOwner, 41))
			throw new WCMException(I18NMessage.get(ProcessService.class,"ProcessService.label59","对不起，您[") + oUser.getName() + I18NMessage.get(ProcessService.class,"ProcessService.label60","]没有权限在系统内类似创建工作流！"));
        FlowXmlConverter oXmlConverter = new FlowXmlConverter();
        // Mode 1 with info-view ids off, as in importFlows. Node field definitions are copied only
        // when CreateWithFlowNodeFields is true.
        FlowImporter oImporter = new FlowImporter(oUser,1);
        oImporter.setImportWithFlowNodeFields(oContext.getValue("CreateWithFlowNodeFields", false));
        oImporter.setImportWithInfoviewId(false);
        try {
            FilesMan oFilesMan = FilesMan.getFilesMan();
            String strFileName = oFilesMan.getNextFileName("ST",".xml",null,true);
            oXmlConverter.toXMLFile(oFlows,strFileName);
            Reports oReports = oImporter.importFromFile(strFileName,null);
            
            List aFailedReports = oReports.getFailedReporter();
            List aSucessedReports = oReports.getSucessedReporter();
            // A failure takes precedence over success for the title, and only the first report of
            // the chosen list is retitled.
            if(aFailedReports!=null&&aFailedReports.size()>0){
            	strTempTitle = I18NMessage.get(ProcessService.class,"ProcessService.label61","从工作流[") + strTempTitle + I18NMessage.get(ProcessService.class,"ProcessService.label62","]类似创建到系统失败！");
            	oReports.setTitle(strTempTitle);
            	Report oReport = (Report) aFailedReports.get(0);
            	oReport.setRportTitle(strTempTitle);
            }
            else if(aSucessedReports != null && aSucessedReports.size()>0){
            	strTempTitle = I18NMessage.get(ProcessService.class,"ProcessService.label61","从工作流[") + strTempTitle + I18NMessage.get(ProcessService.class,"ProcessService.label63","]类似创建到系统成功！");
            	oReports.setTitle(strTempTitle);
            	Report oReport = (Report) aSucessedReports.get(0);
            	oReport.setRportTitle(strTempTitle);
            }
            // The reports are returned as a JSON-XML string and not as objects, unlike importFlows
            // and fromXML.
            return oReports.toJSONXML();
        }
        catch (WCMException e) {
            // Only WCMException is wrapped, with code 1100; other Throwables from the export or
            // import pass through unchanged.
            throw new WCMException(1100,I18NMessage.get(ProcessService.class,"ProcessService.label64","类似创建工作流失败!"),e);
        }
    }

    /**
     * 判断指定的文档是否可流转。
     * @param oContext
     * @return
     * @throws Throwable
     */
    public static boolean canDocumentIntoFlow(MethodContext oContext) throws Throwable{
    	// Static, so it cannot use the instance's flow server and builds its own from DreamFactory
    	// below.
    	int nDocId = oContext.getObjectId();
    	if(nDocId <=0 )
    		return false;
		Document oDoc = Document.findById( nDocId) ;
        if( oDoc == null )
			return false;
        
        IFlowContent oContent = FlowContentFactory.makeFlowContent( Document.OBJ_TYPE, oDoc.getId()) ;
        boolean bCan = false;
        if (oContent != null) {// 如果oContent为空，则表示该文档并未配置有效的工作流，此时不具备流转功能
			Object oServer = DreamFactory.createObjectById("IFlowServer") ;
			// A document can enter the flow when the engine allows a first or a repeated entry,
			// and its status id is not 1028.
			ContentProcessInfo oInfo = ((IFlowServer) oServer)
					.getProcessInfoOfContent(oContent);
			// 文档状态为1028时不可流转
			bCan = (oInfo.canInFlow() || oInfo.canReInFlow())
					&& (oDoc.getStatusId() != 1028);
        }
        return bCan;
    }

	/**
 	 * 判断当前的操作的轨迹是否有权限收回。
 	 * @param oContext 查看的配置。flowdocid=轨迹ID，
	 * @return
	 * @throws Throwable
 	 */
    public boolean canTakeBack(MethodContext oContext) throws Throwable{

    	// Zero or a missing flowdocid answers false without any lookup.
    	int nFlowDocId = oContext.getValue("flowdocid", 0) ;
    	if( nFlowDocId == 0)
    		return false;
        return canTakeBack( FlowDoc.findById(nFlowDocId) ) ;
    }
    
    /**
     * Every check below returns false on failure; true is reached only when all of them pass.
     */
    private boolean canTakeBack( FlowDoc oFlowDoc) throws WCMException{
    	if( oFlowDoc == null )
    		return false;

    	// Trails flagged 18, and below 2, 8 or 14, are never taken back. The trail that takeBack
    	// itself inserts has flag 14, so a take-back trail cannot be taken back in turn.
    	if( oFlowDoc.getFlag() == 18)
    		return false;
    	// Compared with equals, so unlike the case-insensitive poster checks elsewhere in this
    	// class, the name must match exactly.
    	if(!getLoginUser().getName().equals(oFlowDoc.getPostUserName()))
    		return false;//只有递交人才能收回
    	if(oFlowDoc.getFlag() == 2 ||
    			oFlowDoc.getFlag() == 8||
    			oFlowDoc.getFlag() == 14)
    		return false;
    	if (oFlowDoc.getParentId() > 0)
			return false ;  //子轨迹不能收回
    	
    	if(oFlowDoc.isObjDeleted())
    		return false;//删除的轨迹不能撤销

    	// The check starts from the trail's predecessor; a trail without one cannot be taken back.
    	FlowDoc oNextFlowDoc = oFlowDoc.getPreFlowDoc();
    	if(oNextFlowDoc == null)
    		return false;

		// Predecessors flagged 4 are skipped. If any was skipped, one more step back is taken; for
		// D → P1 (flag 4) → P2 → P3, the work modal tested is P3's.
		boolean bTransitSystem = false;
		//跳过标记为4的前轨迹，找到真正的父轨迹
		while (oNextFlowDoc.getFlag() == 4) {
			oNextFlowDoc = oNextFlowDoc.getPreFlowDoc();
			if(oNextFlowDoc==null)
				return false ;
			if(!bTransitSystem)
				bTransitSystem = true;
		}

		if(bTransitSystem){
			oNextFlowDoc = oNextFlowDoc.getPreFlowDoc();//找到能判断是否顺序流转的父轨迹
			if(oNextFlowDoc==null)
				return false ;
		}

        // Only a predecessor with work modal 0 allows a take back.
        if(oNextFlowDoc.getWorkModal()!=0)
			return false;
        // RECEIVED_CANTAKEBACK defaults to "false". Unless it is configured otherwise, a trail
        // whose receive time is set can no longer be taken back.
        if("false".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("RECEIVED_CANTAKEBACK", "false"))){
        	//如果不允许接受轨迹撤销，则判断是否接受过
        	if(!oFlowDoc.getReceiveTime().isNull())
        		return false;
        }
    	// The last condition requires a trail with no child trails that is neither worked nor
    	// accepted.
    	if(oFlowDoc.getChildren(getLoginUser(), null).size() == 0 && !oFlowDoc.isWorked() && !oFlowDoc.isAccepted())//如果没有子轨迹，则是最后一个点，有权限撤销
    		return true;
		return false;
    }

    /**
     * 收回指定轨迹ID。
     * <li>把该轨迹设置为已处理状态</li>
     * <li>把文档状态改回转出分支设定的状态</li>
     * <li>并且给当前用户插入一个新回收的轨迹</li>
     * @param oContext 存储当前轨迹ID的键值为flowdocid
     * @throws Throwable 
     */
	public void takeBack(MethodContext oContext) throws Throwable {
		// Re-runs the full check and returns quietly when the trail cannot be taken back, so
		// clients get no error for a refused take back.
		if (!canTakeBack(oContext))
			return;
		int nFlowDocId = oContext.getValue("flowdocid", 0);
		FlowDoc oDoc = FlowDoc.findById(nFlowDocId);
		User oUser = getLoginUser();
		// The trail is locked and marked worked before the new trail is written, so it leaves the
		// recipient's to-do view.
		oDoc.validCanEditAndLock(oUser);
		oDoc.setWorked(true);
		oDoc.update(oUser);

		// Unlike canTakeBack, this walk starts at the trail itself and not at its predecessor. A
		// chain that ends while it is flagged 4 is treated as a data error.
		FlowDoc oNextFlowDoc = oDoc;
		while (oNextFlowDoc.getFlag() == 4) {
			oNextFlowDoc = oNextFlowDoc.getPreFlowDoc();
			if (oNextFlowDoc == null) {
				throw new WCMException("数据有误！[FlowDocId=" + oDoc.getId() + "]");
			}
		}

		// The node ids are read before the new trail is built, because the new trail swaps them.
		int nPreNodeId = oNextFlowDoc.getPreNodeId();
		int nNodeId = oNextFlowDoc.getNodeId();

		// 此时应该把文档的状态改回发出文的时候的状态
		DocumentMgr oMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		// The content is assumed to be a Document, and its status is restored to the status of the
		// branch through which its predecessor trail arrived.
		Document oDocument = (Document) oNextFlowDoc.getFlowContent()
				.getSubinstance();
		FlowNodeBranch oBranch = oNextFlowDoc.getPreFlowDoc().getBranchComeFrom(ContextHelper.getLoginUser());
		Status oTargetStatus = oBranch.getStatus();
		oMgr.changeStatus(oDocument,oDocument.getChannel(), oTargetStatus);

		// The new trail is addressed to the current user and points back to the taken-back trail
		// through its pre trail id.
		FlowDoc oReFlowDoc = new FlowDoc();
		oReFlowDoc.setContentType(oNextFlowDoc.getContentType());
		oReFlowDoc.setContentId(oNextFlowDoc.getContentId());
		oReFlowDoc.setPostUser(oUser);
		oReFlowDoc.setPostTime(CMyDateTime.now());
		oReFlowDoc.setPostDesc("收回");
		oReFlowDoc.setToUser(oUser.getId());
		// Flag 14 marks the trail as a take back.
		oReFlowDoc.setFlag(14);
		// Pre node and node are swapped relative to the walked trail, so the new trail sits at the
		// node it was sent from.
		oReFlowDoc.setPreNode(nNodeId);

		oReFlowDoc.setNode(nPreNodeId);

		oReFlowDoc.setPreFlowDoc(nFlowDocId);

		oReFlowDoc.setWorkModal(oNextFlowDoc.getPreNode().getWorkModal());

		// A new id is assigned before insert, and the serial and branch serial numbers are copied
		// so the trail stays in the same sequence.
		oReFlowDoc.setNextId();
		oReFlowDoc.setSerialNum(oNextFlowDoc.getSerialNum());
		oReFlowDoc.setBranchSerialNum(oNextFlowDoc.getBranchSerialNum());
		oReFlowDoc.insert(oUser);
		//自动删除被收回轨迹的消息，被收回者为轨迹的接收人
		autodeleteMessage(oDoc, oDoc.getToUser());
	}
    
    /**
     * 自动删除轨迹对应的消息
     * @param oFlowDoc 处理的轨迹
     * @param oUser 处理的用户（工作流轨迹的绝对接受者）
     * @throws WCMException
     */
	private void autodeleteMessage(FlowDoc oFlowDoc, User oUser)
			throws WCMException {
		// Messages are removed only when DELETE_MESSAGE_AFTER_PROCESS is "true", ignoring case;
		// the default "false" keeps them.
		if ("true".equalsIgnoreCase(ConfigServer.getServer()
				.getSysConfigValue("DELETE_MESSAGE_AFTER_PROCESS", "false"))) {
			if (oFlowDoc == null) {
				return;
			}
			if (oUser == null) {
				return;
			}
			// The message is found by trail id together with its recipient, which is the original
			// addressee of the trail.
			MessageServer.deleteMessage(oFlowDoc.getId(), oUser);
		}
	}
	
	/**
	 * 强制终止已发布的文件的流转（正式的文档流程结束）。
	 * @param oContext
	 * @throws WCMException
	 */
	public void clearPublishFlowDoc(MethodContext oContext)throws WCMException{
		// Force-ends every listed content that is a document with status id 10, in the view that
		// ViewType selects.
		User oUser = ContextHelper.getLoginUser();
		// Page size is set to Integer.MAX_VALUE and page to 1 before the query, and
		// getContentsOfUser reads its pager values from this same context.
		oContext.setValue("PAGESIZE", Integer.MAX_VALUE) ;
		oContext.setValue("CURRPAGE", 1);
		IFlowContent[] aFlowContents = getContentsOfUser(oContext);
		for(int i=0; i < aFlowContents.length; i++){
			// Contents that are not FlowContentDocumentImpl are skipped, as are documents with any
			// other status.
			if(aFlowContents[i] instanceof FlowContentDocumentImpl){
				if(((FlowContentDocumentImpl)aFlowContents[i]).getStatusId() == 10 ){
			        FlowContext oContext2 = new FlowContext(oUser, aFlowContents[i]);
			        oContext2.setCurrUser(oUser);
			        oContext2.setPostUser(oUser);
			        oContext2.setPostDesc("已发文档，强制终止工作流流转");
			        oContext2.setFlowContent(aFlowContents[i]);
			        m_oFlowServer.forceEnd(oContext2);
			        
				}
			}
		}
	}
}
