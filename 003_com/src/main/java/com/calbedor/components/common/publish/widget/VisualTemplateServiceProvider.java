/*
 * Handles the visual template editor's requests: each public method reads values from a
 * MethodContext, loads templates, widget instances, masters or channels, and hands parsing, saving
 * and parameter storage to managers fetched by id from the object factory. Methods that write
 * templates first call validateRight, which walks up a folder's parent chain until some level
 * grants the right. The child-channel sync keeps its progress in the shared m_oWidgetList field,
 * which is cleared at the start of each such call.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.TemplateServiceProvider;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.widget.acceptor.IWidgetAcceptorContext;
import com.calbedor.components.common.publish.widget.acceptor.IWidgetAcceptorSelector;
import com.calbedor.components.common.publish.widget.acceptor.WidgetAcceptorContext;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 专门完成可视化模板有关编辑的服务提供器
 */
public class VisualTemplateServiceProvider implements IVisualTemplateServiceProvider{

	private IMasterMgr m_oMasterMgr = null;
	private TemplateMgr m_oTemplateMgr = null;
	/**
	 * Integer ids of channel widget instances already synchronized in the current
	 * syncWidgetInstancesToChildChnl call; syncWidgetInstanceToChnl checks and fills it so each
	 * target instance is updated at most once, even when several child channels use the same
	 * template.
	 */
	private List m_oWidgetList = new ArrayList();
	IWidgetServer m_oWidgetServer = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
	IWidgetInstanceMgr m_oWidgetInstanceMgr = null;
	IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr)DreamFactory.createObjectById("IWidgetInstParameterMgr");
	IWidgetAcceptorSelector m_oWidgetAcceptorSelector = null;
	IWidgetParameterMgr oWidgetParameterMgr = null;
	
	private static Logger logger = Logger.getLogger(VisualTemplateServiceProvider.class);

	/**
	 * Fetches the remaining managers by id from the factory; two others come from field
	 * initializers. The public methods use all of them without null checks.
	 */
	public VisualTemplateServiceProvider() {
		m_oWidgetInstanceMgr = (IWidgetInstanceMgr)DreamFactory.createObjectById("IWidgetInstanceMgr");
		m_oTemplateMgr = (TemplateMgr)DreamFactory.createObjectById("TemplateMgr");
		m_oMasterMgr = (IMasterMgr)DreamFactory.createObjectById("IMasterMgr");
		m_oWidgetAcceptorSelector = (IWidgetAcceptorSelector)DreamFactory.createObjectById("IWidgetAcceptorSelector");
		oWidgetParameterMgr = (IWidgetParameterMgr)DreamFactory.createObjectById("IWidgetParameterMgr");
	}
	
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}


	/**
	 * Renders the template given by TemplateId as editor markup for the element identified by
	 * objectType and objectId; missing values default to 0 and go to the lookups unchanged.
	 */
	public String parseTemplate(MethodContext oContext) throws Throwable {
		int nObjId = oContext.getValue("objectId",0);
		int nObjType = oContext.getValue("objectType",0);
		IPublishElement oElement = PublishElementFactory.lookupElement(nObjType,nObjId);
		int nTemplateId = oContext.getValue("TemplateId",0);
		Template oTemplate = Template.findById(nTemplateId);
		return m_oWidgetServer.parseToEditContent(oElement,oTemplate);
	}

	/**
	 * Same as parseTemplate, but renders a single widget instance given by WidgetInstanceId
	 * instead of a whole template.
	 */
	public String parseWidgetInstance(MethodContext oContext) throws Throwable {
		int nObjId = oContext.getValue("objectId",0);
		int nObjType = oContext.getValue("objectType",0);
		IPublishElement oElement = PublishElementFactory.lookupElement(nObjType,nObjId);
		int iWidgetInstanceId = oContext.getValue("WidgetInstanceId",0);
		WidgetInstance oWidgetInstance = WidgetInstance.findById(iWidgetInstanceId);
		return m_oWidgetServer.parseToEditContent(oElement,oWidgetInstance);
	}

	/**
	 * Turns the edited HTML back into template text, then stores it on the template with id
	 * templateId and returns that same id.
	 */
	public int saveToTemplate(MethodContext oContext) throws Throwable {
		int nTemplateId = oContext.getValue("templateId", 0);
		String sContent = oContext.getValue("html");
		String sSaveContent = m_oWidgetServer.parseToTemplate(sContent);
		Template oTemplate = Template.findById(nTemplateId);
		// The right check runs before setText, so a user without the right on the folder or any
		// ancestor leaves the template unchanged.
		validateRight(getLoginUser(), oTemplate.getFolder(), 21, "修改模板");
		oTemplate.setText(sSaveContent);
		m_oTemplateMgr.save(oTemplate,null,true,2);
		return nTemplateId;
	}

	/**
	 * Asks the widget server to synchronize the widget instances of the given template, failing if
	 * the template cannot be found.
	 */
	public void synchronizeWidgetInstances(MethodContext oContext) throws WCMException {
		int nTemplateId = oContext.getValue("templateId", 0);
		Template oTemplate = Template.findById(nTemplateId);
		if(oTemplate == null)
			throw new WCMException("没有获取到有效的模板[id="+nTemplateId+"]");
		m_oWidgetServer.synchronizeWidgetInstances(oTemplate);
	}
	
	/**
	 * For each child channel of ChnlId visible to the login user, copies the parameters of the
	 * widget instance WidgetInstanceId into matching widget instances of that channel's templates.
	 */
	public void syncWidgetInstancesToChildChnl(MethodContext oContext) throws WCMException{
		int nChnlId = oContext.getValue("ChnlId", 0);
		int iWidgetInstanceId = oContext.getValue("WidgetInstanceId",0);
		Channel oChannel = Channel.findById(nChnlId);
		if(oChannel == null)
			throw new WCMException("没有获取到栏目[id="+nChnlId+"]");
		// Needed because the list is a field: ids recorded by an earlier call would otherwise make
		// this call skip those instances.
		m_oWidgetList.clear();//每次调用从列表中先清空
		List oChannels = oChannel.getChildren(ContextHelper.getLoginUser());
		for(int i=0;i<oChannels.size();i++){
			syncWidgetInstanceToChnl(WidgetInstance.findById(iWidgetInstanceId), (Channel)(oChannels.get(i)));
		}
	}
	/**
	 * 获取该栏目的列表页模板和细览模板，然后遍历其中的控件实例，判断所获取的可视化模板实例与该模板实例是否对应同一个控件，如果是同一个
	 * 控件，则需要启动保存和刷新操作，
	 * 
	 * @param oWidgetInstance
	 * @param oChannel
	 * @throws WCMException
	 */
	private void syncWidgetInstanceToChnl(WidgetInstance oWidgetInstance , Channel oChannel) throws WCMException{
		if(oWidgetInstance == null || oChannel == null)
			return;
		IPublishElement oElement = PublishElementFactory.makeElementFrom(oChannel);
		IPublishFolder oFolder = (IPublishFolder)oElement;
		WCMFolderPublishConfig oPublishConfig = new WCMFolderPublishConfig(oFolder);
		String sOutlineTemplate = oPublishConfig.getOutlineTemplateIds();
		int nDetailTemplateId = oPublishConfig.getDetailTemplateId();
		// A channel with no outline templates is skipped even if it has a detail template.
		if(CMyString.isEmpty(sOutlineTemplate))//没有列表页则不进行
			return;
		// Example: outline ids "12,15", detail id 20 and widget 7 give the condition "TEMPLATEID
		// in(12,15,20) and WIDGETID=7".
		sOutlineTemplate += "," + nDetailTemplateId;
	    String sCondition = "TEMPLATEID in(" + sOutlineTemplate + ") and WIDGETID="+oWidgetInstance.getWidgetId();
		WidgetInstances oInstances = WidgetInstances.openWCMObjs(null,new WCMFilter("",sCondition,""));
		// An id is recorded only after its sync, so a later child channel that finds the same
		// instance skips it.
		for(int i=oInstances.size()-1;i>=0;i--){
			if(!m_oWidgetList.contains(new Integer(oInstances.getAt(i).getId()))){
				syncWidgetInstanceToInstance(oWidgetInstance , (WidgetInstance)oInstances.getAt(i));
				m_oWidgetList.add(new Integer(oInstances.getAt(i).getId()));
			}
		}
	}
	/**
	 * 将控件实例的参数同步到栏目模板中对应的控件实例(两者必须是同一个控件)，并刷新该控件实例
	 * 
	 * @param oWidgetInstance
	 * @param oChnlWidgetInstance
	 * @throws WCMException 
	 */
	private void syncWidgetInstanceToInstance(WidgetInstance oWidgetInstance , WidgetInstance oChnlWidgetInstance) throws WCMException{
		// Copies the source's parameter map onto the target with saveParameters, then re-renders
		// the target; pairs from different widgets are ignored.
		if(oWidgetInstance == null || oChnlWidgetInstance == null || oWidgetInstance.getWidgetId()!=oChnlWidgetInstance.getWidgetId())
			return;
		m_oWidgetInstParameterMgr.saveParameters(oChnlWidgetInstance, m_oWidgetInstParameterMgr.getParameters(oWidgetInstance));
		m_oWidgetServer.refreshWidgetForTemplate(oChnlWidgetInstance);
	}
	
	/**
	 * Converts the editor HTML to template text, runs tag parsing against the element, and writes
	 * the first result into a file with a fixed name under the element's local preview path. It
	 * then returns that file's HTTP path. Because the name is fixed, each preview of the same
	 * element overwrites the last one.
	 */
	public String preview(MethodContext oContext) throws Exception{
		int nObjId = oContext.getValue("objectId", 0);
		int nObjType = oContext.getValue("objectType",0);
		IPublishElement oElement = PublishElementFactory.lookupElement(nObjType, nObjId);
		String sContent = oContext.getValue("html");
		String sSaveContent = m_oWidgetServer.parseToTemplate(sContent);
		String[] sResult = TagParseHelper.parseContent(oElement,sSaveContent);
		String sPreviewContent = "";
		// If tag parsing returns null or an empty array, an empty preview file is written.
		if(sResult!=null && sResult.length>0)
			sPreviewContent = sResult[0];
		
		String sPreviewFileName = "visualTemplate_preview_tempFile.html";
		PublishPathCompass m_oPathCompass = new PublishPathCompass();
		CMyFile.writeFile(m_oPathCompass.getPreviewLocalPath(oElement)+sPreviewFileName, sPreviewContent, "UTF-8");
		return m_oPathCompass.getPreviewHttpPath(oElement)+sPreviewFileName;
	}
	
	/**
	 * A positive WIDGETINSTANCEID loads that instance; otherwise a new instance is built. Request
	 * values are copied onto it, except WIDGETINSTANCEID itself, and the manager's save result
	 * gives the returned id.
	 */
	public int saveWidgetInstance(MethodContext oContext) throws Throwable {
		User oCurrentUser = getLoginUser();
		
		int iWidgetInstId = oContext.getValue("WIDGETINSTANCEID", 0);
		WidgetInstance oWidgetInstance = null;
		if(iWidgetInstId>0)//设置真实的
			oWidgetInstance = WidgetInstance.findById(iWidgetInstId);
		else//说明是临时生成的
			oWidgetInstance = new WidgetInstance();
		
		//设置属性属性
		String[] excludeArray = new String[]{"WIDGETINSTANCEID"};
		oWidgetInstance = (WidgetInstance)WCMAJAXServiceHelper.setWCMObjectProperties(oCurrentUser, oContext, oWidgetInstance, excludeArray);
		oWidgetInstance = m_oWidgetInstanceMgr.save(oCurrentUser, oWidgetInstance);
		return oWidgetInstance.getId();
	}
	
	
	/**
	 * 将请求中第一个非空的控件参数值保存为指定控件实例的参数
	 * 
	 * @param oContext
	 * @return 保存的参数Id，没有保存时返回0
	 * @throws Throwable 
	 */
	public int saveWidgetInstParameter(MethodContext oContext) throws Throwable{
		int iWidgetInstanceId = oContext.getValue("widgetInstanceId",0);
		boolean bAdd = oContext.getValue("bAdd", true);
		WidgetInstance oWidgetInstance = WidgetInstance.findById(iWidgetInstanceId);
		if(oWidgetInstance == null)
			throw new WCMException(200006,"没有传入有效的widgetInstanceId");
		Map oInstParamMapValues = new HashMap();
		
		Map oRequestParamMapValues = oContext.getParams();
		if(oRequestParamMapValues.size()<0){
			logger.error("未传递参数！");
			return 0;
		}
		Widget oWidget = oWidgetInstance.getWidget();
		WidgetParameters oParameters = oWidgetParameterMgr.query(oWidget);
		String sPropName = null;
		String sPropValue = null;
		int iParamSize = oParameters.size();
		WidgetParameter oParameter = null;
		// Walks the widget's declared parameters in query order and reads each from the request
		// under its upper-cased name, so a parameter "title" reads key "TITLE". Only the first
		// non-empty value is saved; later parameters are not checked.
		for(int i=0;i<iParamSize;i++){
			oParameter = (WidgetParameter)oParameters.getAt(i);
			if(oParameter == null)
				continue;
			sPropName = oParameter.getWidgetParamName();
			sPropValue = (String)oRequestParamMapValues.get(sPropName.toUpperCase());
			if(!CMyString.isEmpty(sPropValue))
				return m_oWidgetInstParameterMgr.saveParameter(oWidgetInstance,oParameter,sPropValue).getId();
		}
		return 0;
	}

	/**
	 * Stores every request parameter as an instance parameter and returns how many parameters the
	 * manager reports. DefalutHtmlContent is read first and then cleared in the context before the
	 * parameter map is fetched.
	 */
	public int saveWidgetInstParameters(MethodContext oContext)throws Throwable {
		int iWidgetInstanceId = oContext.getValue("widgetInstanceId", 0);
		String sWidgetContent = oContext.getValue("DefalutHtmlContent");
		String sWSTYLEID = oContext.getValue("WSTYLEID");
		oContext.setValue("DefalutHtmlContent", "");
		boolean bAdd = oContext.getValue("bAdd", true);
		WidgetInstance oWidgetInstance = WidgetInstance.findById(iWidgetInstanceId);
		if (oWidgetInstance == null) {
			throw new WCMException(200006, "没有传入有效的widgetInstanceId");
		}
		Map oInstParamMapValues = new HashMap();
		Map oRequestParamMapValues = oContext.getParams();
		// Puts the style id into the map under WSTYLEID whenever a non-empty one was sent.
		if (!CMyString.isEmpty(sWSTYLEID)) {
			oRequestParamMapValues.put("WSTYLEID", sWSTYLEID);
		}
		// 按内容中的标记识别默认HTML内容所属的参数
		if (!CMyString.isEmpty(sWidgetContent)) {
			// The HTML is filed under a named parameter by which marker text it contains. The
			// check is "> 0", so a marker at the very start does not match, and content holding
			// both markers is stored under both keys.
			if (sWidgetContent.indexOf("Copyright@2013") > 0) {
				oRequestParamMapValues.put("版权内容", sWidgetContent);
			}
			if (sWidgetContent.indexOf("37606308") > 0) {
				oRequestParamMapValues.put("内容", sWidgetContent);
			}
		}

		WidgetInstParameters oWidgetInstParameters = null;
		// bAdd defaults to true and selects addParameters; an explicit false selects
		// saveParameters.
		if (bAdd) {
			// 保存参数
			oWidgetInstParameters = m_oWidgetInstParameterMgr.addParameters(oWidgetInstance, oRequestParamMapValues);
		} else {
			// 保存参数
			oWidgetInstParameters = m_oWidgetInstParameterMgr.saveParameters(oWidgetInstance, oRequestParamMapValues);
		}
		return oWidgetInstParameters.size();
	}
	
	/**
	 * ObjectId 0 creates a template from the master MasterId, with the right checked on the host
	 * folder. Any other id updates that template, with the right checked on its own folder.
	 * findPublishFolder runs in both cases, so HostType and HostId must be sent even for an
	 * update.
	 */
	public int save(MethodContext oContext) throws Throwable{
		User oCurrentUser = getLoginUser();
		
		int nTemplateId = oContext.getObjectId();
		int nMasterId = oContext.getValue("MasterId", 0);
		int nTemTipe = oContext.getValue("TEMPTYPE", 0);
		
		Template oTemplate = null;
		IPublishFolder oFolder = this.findPublishFolder(oContext);
		
		//权限校验
		if(nTemplateId==0)
			validateRight(oCurrentUser,oFolder,21, "新建模板");
		else{
			oTemplate = Template.findById(nTemplateId);
			if(oTemplate==null)
				throw new WCMException("没有找到指定的模板【ID="+ nTemplateId +"】！");
			//修改oFolder
			oFolder = oTemplate.getFolder();
			validateRight(oCurrentUser, oFolder, 21, "修改模板");
		}
		
		//此处主要是为了识别曾经保存的模板口径
		int nTemplateMode = 1;
		// TEMPTYPE 2 gives mode 3; any other value gives mode 1. The mode is used only when a
		// template is created from a master.
		if(nTemTipe==2){//nTemTipe==2表示配置项对应的初始化值
			nTemplateMode = 3;
		}
		
		// Only id 0 is handled here; for other ids the template loaded above is kept.
		switch(nTemplateId){
		case 0:
			if(nMasterId==0)
				throw new WCMException("您必须传入参数母版的Id才能进行可视化模板的保存！");
			Master oMaster = Master.findById(nMasterId);
			if(oMaster == null)
				throw new WCMException("没有获取到有效的母版【ID="+ nMasterId +"】对象！");
			oTemplate = ((IWidgetServer)DreamFactory.createObjectById("IWidgetServer")).createTemplateFromMaster(oFolder, oMaster, nTemplateMode);
			break;
		}
		
		//设置属性属性
		String[] excludeArray = new String[]{"ObjectId","HostType","HostId"};
		oTemplate = (Template)WCMAJAXServiceHelper.setWCMObjectProperties(oCurrentUser, oContext, oTemplate, excludeArray);
			
		m_oTemplateMgr.save(oTemplate,null,true,2);
		return oTemplate.getId();
	}

	public void deleteWidgetInstance(MethodContext oContext) throws Throwable {
}

	public void delete(MethodContext oContext) throws Throwable {
	}		

	public Object query(MethodContext oContext) throws Throwable {
		return null;
	}

	public Object findById(MethodContext oContext) throws Throwable {
		return null;
	}
	
	public Object findByIds(MethodContext oContext) throws Throwable {
		return null;
	}
	
	/**
	 * Uses the default prefix "Host", so the folder comes from HostType and HostId.
	 */
	private IPublishFolder findPublishFolder(MethodContext oContext) throws WCMException {
		return findPublishFolder(oContext, null);
	}
	
	/**
	 * 查询指定ObjectType和ObjectId的folder
	 * 
	 * @param oContext
	 * @return
	 * @throws WCMException
	 */
	private IPublishFolder findPublishFolder(MethodContext oContext, String p_sPrefix) throws WCMException {
		// Example: with a null prefix it reads HostType and HostId. It throws if either is 0, if
		// no element exists for them, or if the element is not a folder.
		String sPrefix = p_sPrefix == null? "Host":p_sPrefix;
		int nHostType = oContext.getValue ( sPrefix+"Type", 0);
		if(nHostType==0)
			throw new WCMException(1101,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label36","没有指定[") +sPrefix+"Type]!");
		
		int nHostId = oContext.getValue ( sPrefix+"Id", 0);
		if(nHostId==0)
			throw new WCMException(1101,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label36","没有指定[") +sPrefix+"Id]!");
		
		IPublishElement oElement = PublishElementFactory.lookupElement(nHostType, nHostId);
		if(oElement==null)
			throw new WCMException(200006,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label37","指定的对象不存在！(Type=")+nHostType+", Id="+nHostId + ")");
		if(!(oElement instanceof IPublishFolder))
			throw new WCMException(10,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label38","指定的对象(") + oElement.getInfo()+I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label39",")不是Folder!"));
		return (IPublishFolder)oElement;
	}
	
	/**
	 * Recurses from the folder up through its parents and returns at the first level where the
	 * user holds the right. It throws, naming the user, once there is no parent or the parent is
	 * the folder itself. So a folder without the right passes if any ancestor grants it.
	 */
	private void validateRight(User user , IPublishFolder folder,int right,String operation) throws WCMException{
		if(AuthServer.hasRight(user, folder.getSubstance(),right)){
			return ;
		}else{
			IPublishFolder parent = folder.getParent();
			if(parent!=null && parent!=folder){
				validateRight(user,parent,right,operation);
			}else{
				throw new WCMException("对不起，您["+user.getName()+"]没有权限执行 "+operation+" !");
			}
		}
	}
	
	/**
	 * 复制可视化控制
	 * 
	 * @return
	 * @throws Exception
	 */
	public String copyWidgetInstance(MethodContext oContext) throws Exception {
		// The clone is saved before its parameters are added, so it has its own id when
		// addParameters attaches the source's parameter map to it; the new id is returned as a
		// string.
		int nWidgetInstId = oContext.getValue("objectId", 0);
		WidgetInstance oWidgetInst = WidgetInstance.findById(nWidgetInstId);
		WidgetInstance oClonedWidgetInst = (WidgetInstance)oWidgetInst.cloneToNewObj();
		User oCurrentUser = getLoginUser();
		oClonedWidgetInst.save(oCurrentUser);

		//保存参数表
		Map oParams = m_oWidgetInstParameterMgr.getParameters(oWidgetInst);
		m_oWidgetInstParameterMgr.addParameters(oClonedWidgetInst, oParams);
		return String.valueOf(oClonedWidgetInst.getId());
	}
	
	
	/**
	 * Checks each channel in ToChannelIds and moves channels that fail the right check into
	 * oErrorChls. The template is then copied only to the channels left. Every failed channel is
	 * added to the returned report as a failure.
	 */
	public Reports copyVisualTemplate(MethodContext oContext) throws Exception{
		//权限校验
		String sChannelIds = oContext.getValue("ToChannelIds");
		//检验权限
		//可视化模板需要新建模板权限
		User oCurrentUser = getLoginUser();
		if(CMyString.isEmpty(sChannelIds))
			throw new WCMException("没有指定类似创建到的栏目");
		Channels oChls = Channels.findByIds(oCurrentUser, sChannelIds);
		int nTemplateId = oContext.getValue("TemplateId", 0);
		if(nTemplateId==0)
			throw new WCMException("没有指定原模板的Id");
		Template oTemplate = Template.findById(nTemplateId);
		if(oTemplate==null)
			throw new WCMException("没有找到指定Id为["+nTemplateId+"]的模板");
		int nSize = 0;
		Channels oErrorChls = Channels.createNewInstance(oCurrentUser);
		// Iterates backwards because channels are removed from oChls inside the loop; going
		// downward keeps the indexes still to be visited valid.
		for(int i=oChls.size()-1;i>=0;i--){
			Channel oChl = (Channel)oChls.getAt(i);
			if(oChl==null)
				continue;
			// Each channel id is looked up with element type 101 and cast to IPublishFolder for
			// the right check.
			IPublishElement oElement = PublishElementFactory.lookupElement(101, oChl.getId());
			try {
				validateRight(oCurrentUser,(IPublishFolder)oElement,21, "新建模板");
			} catch (WCMException e) {
				oErrorChls.addElement(oChl);
				oChls.remove(oChl,false);
			}
		}
		//校验通过调用复制的代码
		Reports oReports = m_oTemplateMgr.copyVisualTempToChnls(oChls, oTemplate);
		nSize = oErrorChls.size();
		for(int i=0;i<nSize;i++){
			Channel oChl = (Channel)oErrorChls.getAt(i);
			if(oChl != null)
				oReports.addFailedReport("在栏目【"+oChl+"】下类似创建模板失败！", new WCMException(1002, "用户在栏目【"+oChl+"】下没有新建模板权限"));
		}
		return oReports;
	}
	
	/**
	 * ObjectId 0 builds a new master; any other id loads it or fails. New masters need right 21
	 * and existing ones right 22 through SpecialAuthServer, and request values except ObjectId are
	 * then copied on and saved.
	 */
	public int saveToMaster(MethodContext oContext) throws Throwable {
		User oCurrentUser = getLoginUser();
		int iObjectId = oContext.getObjectId();
		
		Master m_oMaster = null;
		if(iObjectId == 0)//新建一个母版
			m_oMaster = new Master();
		else{//获取被编辑的
			m_oMaster = Master.findById(iObjectId);
			if(m_oMaster==null)
				throw new WCMException(CMyString.format(I18NMessage.get(MasterServiceProvider.class,"MasterServiceProvider.label2", "指定Id为[{0}]的母版不存在"),new int[]{iObjectId}));
		
		}
		/////////////////////////权限判断
		if(m_oMaster.isAddMode()){//新建模板
			// The empty branch means the check passed; only the else branch acts.
			if(SpecialAuthServer.hasRight(oCurrentUser, m_oMaster, 21)){
				
			}
			else{
				throw new WCMException(1002,"您没有权限新建母版");
			}
		}else{//在编辑模板
			if(SpecialAuthServer.hasRight(oCurrentUser, m_oMaster, 22)){
				
			}
			else{
				throw new WCMException(1002,"您没有权限修改母版【"+m_oMaster.getMName()+"】");
			}
		}
		
		
		//////////////////////////设置属性属性
		String[] excludeArray = new String[]{"ObjectId"};
		m_oMaster = (Master)WCMAJAXServiceHelper.setWCMObjectProperties(oCurrentUser, oContext, m_oMaster, excludeArray);
		
		m_oMaster = m_oMasterMgr.save(oCurrentUser, m_oMaster);
		return m_oMaster.getId();
	}

	/**
	 * Builds an acceptor context from the host channel and the drop position and width, and lets
	 * the selector choose a widget. If no widget is chosen it returns "" and creates nothing.
	 * Otherwise it returns the new instance's id.
	 */
	public String createWidgetInstanceFromWidgetAcceptor(MethodContext oContext) throws Exception {
		int nChannel = oContext.getValue("channelid", 0);
		Channel oChannel = Channel.findById(nChannel);
		int nLeft = oContext.getValue("left", 0);
		int nTop = oContext.getValue("top", 0);
		int nWidth = oContext.getValue("width", 0);
		int nTemplateId = oContext.getValue("templateid", 0);
		int nObjectId = oContext.getValue("objectId", 0);
		int nObjectType = oContext.getValue("objectType", 0);
		
		IWidgetAcceptorContext oAcceptorContext = new WidgetAcceptorContext(oContext);
		oAcceptorContext.setHost(oChannel);
		oAcceptorContext.setLeft(nLeft);
		oAcceptorContext.setTop(nTop);
		oAcceptorContext.setWidth(nWidth);
		
		//选择要放置的控件
		Widget oWidget = m_oWidgetAcceptorSelector.getWidget(oAcceptorContext);
		if(oWidget == null){
			return "";
		}
		
		//生成控件实例对应关系
		WidgetInstance oWidgetInstance = new WidgetInstance();
		oWidgetInstance.setWidgetId(oWidget.getId());
		oWidgetInstance.setTemplateId(nTemplateId);
		// The instance is saved before its parameters so it has an id for the parameter rows.
		m_oWidgetInstanceMgr.save(getLoginUser(), oWidgetInstance);

		// Both channel parameters default to channelid; custom parameters from the acceptor are
		// merged afterwards and replace these values on equal keys.
		Map oWidgetValueMaps = new HashMap();
		oWidgetValueMaps.put("所属栏目", String.valueOf(nChannel));
		oWidgetValueMaps.put("父栏目", String.valueOf(nChannel));
		
		//读取控件定制的属性
		Map oCustomMaps = oAcceptorContext.getWidgetParameters();
		
		if(oCustomMaps != null){
			oWidgetValueMaps.putAll(oCustomMaps);
		}
		//保存参数表
		m_oWidgetInstParameterMgr.saveParameters(oWidgetInstance, oWidgetValueMaps);
		
		return String.valueOf(oWidgetInstance.getId());
	}
}
