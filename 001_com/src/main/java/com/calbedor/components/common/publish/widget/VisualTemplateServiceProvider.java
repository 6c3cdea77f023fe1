/*
 * Serves the visual template editor's requests, each of which reads its inputs from a
 * MethodContext. The requests turn editor HTML into template text, preview it, save templates and
 * masters, and create, copy and set parameters on widget instances. Most work is passed to the
 * widget server, template, master and widget-instance managers, which are built once per provider
 * through the object factory. Saving templates or masters first checks the login user's rights.
 * For templates, that check walks up the folder tree. During a child-channel sync, the instance
 * field m_oWidgetList holds the ids of target widget instances already handled.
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
 * Creating a new template needs a MasterId, and so does turning a master into template text.
 * Changing an existing template needs only its id and the edit right.
 */
public class VisualTemplateServiceProvider implements IVisualTemplateServiceProvider
{
    private IMasterMgr		     m_oMasterMgr 		  = null;
    private TemplateMgr		   m_oTemplateMgr       = null;
 
    /**
     * Holds Integer ids of target widget instances already synchronised in the current
     * syncWidgetInstancesToChildChnl run. It is cleared at the start of each run, so within a run
     * no target instance is overwritten twice.
     */
    private List m_oWidgetList = new ArrayList();
    
    /**
     * Built when the field is declared, not in the constructor. Every editor parse, sync and
     * preview call below goes through this one instance.
     */
    IWidgetServer   m_oWidgetServer   = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
    IWidgetInstanceMgr     m_oWidgetInstanceMgr;
    IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory.createObjectById("IWidgetInstParameterMgr");
    IWidgetAcceptorSelector m_oWidgetAcceptorSelector;
    IWidgetParameterMgr     oWidgetParameterMgr;
    private static Logger logger = Logger.getLogger(VisualTemplateServiceProvider.class);

    /**
     * Gets each manager and selector from the object factory by id, so the concrete classes come
     * from factory configuration.
     */
    public VisualTemplateServiceProvider()
    {
        this.m_oWidgetInstanceMgr   = (IWidgetInstanceMgr)DreamFactory.createObjectById("IWidgetInstanceMgr");
        this.m_oTemplateMgr         = (TemplateMgr)DreamFactory.createObjectById("TemplateMgr");
        this.m_oMasterMgr 		   = (IMasterMgr) DreamFactory.createObjectById("IMasterMgr");
        m_oWidgetAcceptorSelector = (IWidgetAcceptorSelector)DreamFactory.createObjectById("IWidgetAcceptorSelector");
        oWidgetParameterMgr = (IWidgetParameterMgr) DreamFactory.createObjectById("IWidgetParameterMgr");
    }

    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }

    @Override
    public String parseTemplate(MethodContext context) throws Throwable
    {
        // Missing objectId or objectType default to 0. The element lookup then gets 0 and its
        // result passes straight to the widget server.
        int nObjId   = context.getValue("objectId",0);
        int nObjType = context.getValue("objectType",0);
        IPublishElement oPublishElement = PublishElementFactory.lookupElement(nObjType, nObjId); 
        
        // The editor renders the whole template against the publish element found above, so
        // widgets can show that element's data.
        int nTemplateId = context.getValue("TemplateId",0);
        Template oTemplate = Template.findById(nTemplateId);
        return m_oWidgetServer.parseToEditContent(oPublishElement, oTemplate);
    }

    @Override
    public String parseWidgetInstance(MethodContext context) throws Throwable
    {
        int nObjId   = context.getValue("objectId",0);
        int nObjType = context.getValue("objectType",0);
        IPublishElement oPublishElement = PublishElementFactory.lookupElement(nObjType, nObjId); 

        // Same as parseTemplate, except that only one widget instance is rendered, for refreshing
        // a single widget in the editor.
        int nWidgetInstanceId = context.getValue("WidgetInstanceId",0);
        WidgetInstance oWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
        return m_oWidgetServer.parseToEditContent(oPublishElement, oWidgetInstance);
    }

    @Override
    public int saveToTemplate(MethodContext context) throws Throwable
    {
        int nTemplateId = context.getValue("templateId",0);   
        String sVisualHtml = context.getValue("html");
        // The editor HTML becomes template text before the template is loaded or the rights are
        // checked.
        String sTemplateText = m_oWidgetServer.parseToTemplate(sVisualHtml);
        Template template = Template.findById(nTemplateId);
        // Right index 21 is checked on the template's own folder. validateRight lets it pass if
        // any ancestor folder grants it.
        this.validateRight(this.getLoginUser(),template.getFolder(),21,"修改模板");
        template.setText(sTemplateText);
        
        m_oTemplateMgr.save(template,null,true,2);

        return nTemplateId;
    }
    
    /**
     * Fails early when the template id matches no template. The widget server then brings the
     * template's widget instances into line with its text.
     */
    @Override
    public void synchronizeWidgetInstances(MethodContext methodContext) throws WCMException
    {
    	int nTemplateId = methodContext.getValue("templateId",0);
    	Template template = Template.findById(nTemplateId);
    	// Also covers a missing templateId, which defaults to 0 and is expected to find nothing.
    	if(template == null)
    	{
    		throw new WCMException("没有获取到有效的模板[id="+ nTemplateId + "]");
    	}
    	m_oWidgetServer.synchronizeWidgetInstances(template);
    }
    
    /**
     * Copies one widget instance's parameters to matching instances in each direct child channel
     * of the given channel. The source instance is looked up again for each child. If it is not
     * found, each child is skipped quietly by syncWidgetInstanceToChnl.
     */
    public void syncWidgetInstancesToChildChnl(MethodContext methodContext) throws WCMException
    {
    	int nChnlId = methodContext.getValue("ChnlId",0);
    	int nWIId = methodContext.getValue("WidgetInstanceId",0);
    	Channel chnl = Channel.findById(nChnlId);
    	if(chnl == null)
    	{
    		throw new WCMException("没有获取到栏目[id="+ nChnlId + "]");
    	}
        // Resets the de-duplication list so that ids from an earlier run do not block this one.
        m_oWidgetList.clear();
    	List list = chnl.getChildren(ContextHelper.getLoginUser());
    	// Only the children returned for the login user are visited. Grandchildren are not
    	// reached, because no recursion happens here.
    	for(int i =0;i< list.size();i++)
    	{
    		syncWidgetInstanceToChnl(WidgetInstance.findById(nWIId), (Channel)list.get(i));
    	}
    }
    /**
     * Finds instances of the same widget in the outline and detail templates configured for the
     * channel's publish folder, then syncs each one once.
     */
    private void syncWidgetInstanceToChnl(WidgetInstance widget,Channel chnl)  throws WCMException
    {
    	if(widget == null || chnl == null) return;
    	IPublishFolder publishFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(chnl);	
		WCMFolderPublishConfig folderConfig = new WCMFolderPublishConfig(publishFolder);
		// Outline template ids come as a comma-separated string. The detail template is a single
		// int.
		String sOutlineTemplateIds = folderConfig.getOutlineTemplateIds();
		int nDetailTemplateIds = folderConfig.getDetailTemplateId();
		//获取独深栏目模板
    	if(CMyString.isEmpty(sOutlineTemplateIds)) return;
    	// Example: outline ids "5,6" and detail id 9 give "5,6,9" for the IN clause. When the
    	// outline ids are empty the method has already returned, so the detail template alone is
    	// never synced.
    	String sTemplateIds = sOutlineTemplateIds + "," + nDetailTemplateIds;
    	
    	//获取widget
    	String sWhere = "TEMPLATEID in("+sTemplateIds+") and WIDGETID="+widget.getWidgetId();
    	WCMFilter filter = new WCMFilter("", sWhere, "");
		WidgetInstances widgets = WidgetInstances.openWCMObjs(null, filter);
		//同步widget
		for (int i = widgets.size()-1 ; i >= 0; i--) {
		    // Skips instances already synced earlier in this run, for example when two child
		    // channels share a template. The id is recorded right after the sync.
		    if(!m_oWidgetList.contains(new Integer(widgets.getAt(i).getId()))){
		        syncWidgetInstanceToInstance(widget,(WidgetInstance)widgets.getAt(i));
		        m_oWidgetList.add(new Integer(widgets.getAt(i).getId()));
		    }
		}
    }
    
    /**
     * Overwrites the target instance's parameters with the source's, then has the widget server
     * refresh the target's template.
     */
    private void syncWidgetInstanceToInstance(WidgetInstance srcWidget,WidgetInstance tarWidget)  throws WCMException
    {
    	// Instances of different widgets have different parameter sets, so they are left
    	// untouched.
    	if(srcWidget == null || tarWidget == null)return;
    	//相同的widget才能同步参数
    	if(srcWidget.getWidgetId() != tarWidget.getWidgetId())
    	{
    		return;
    	}
    	// The whole parameter map is saved onto the target through saveParameters, not added.
    	Map parameters = m_oWidgetInstParameterMgr.getParameters(srcWidget);
    	m_oWidgetInstParameterMgr.saveParameters(tarWidget ,parameters);
    	//重新解析模板
    	m_oWidgetServer.refreshWidgetForTemplate(tarWidget);
    }
    
    /**
     * Renders unsaved editor HTML against a publish element, writes the result to a preview file
     * and returns its HTTP path.
     */
    @Override
    public String preview(MethodContext context) throws Exception
    {
    	int nObjId   = context.getValue("objectId",0);
        int nObjType = context.getValue("objectType",0);

        IPublishElement publishElement = PublishElementFactory.lookupElement(nObjType, nObjId);

        String sVisualHtml = context.getValue("html");

        // The same HTML-to-template conversion as saveToTemplate. Nothing is stored in the
        // template record.
        String sTempateText = m_oWidgetServer.parseToTemplate(sVisualHtml);

        String[] aResult = TagParseHelper.parseContent(publishElement, sTempateText);

        String sPreviewContent = "";
        // Only the first parse result is written. A null or empty result writes an empty file.
        if(aResult != null && aResult.length > 0)
        {
            sPreviewContent = aResult[0];
        }

        // The file name is fixed, so each preview for the same element's preview folder replaces
        // the previous file.
        String sTempFileName = "visualTemplate_preview_tempFile.html";
        PublishPathCompass compass = new PublishPathCompass();
        String sLocalPath = (compass.getPreviewLocalPath(publishElement)+sTempFileName);

        // Written as UTF-8 under the element's local preview path. The returned URL is built from
        // the matching HTTP preview path plus the same file name.
        CMyFile.writeFile(sLocalPath,sPreviewContent,"utf-8");

        return compass.getPreviewHttpPath(publishElement)+sTempFileName;
    }

    /**
     * An id above 0 edits that instance, and 0 or less creates a new one. Request fields are
     * copied onto the object, which is then saved by the instance manager.
     */
    public int saveWidgetInstance(MethodContext context) throws Throwable
    {
        User loginUser = this.getLoginUser();
		int nWidgetInstanceId = context.getValue("WIDGETINSTANCEID",0);
		WidgetInstance oCurrWidgetInstance = null;
		// For an id above 0, findById may return nothing. That result goes on to the property
		// helper as it is.
		if(nWidgetInstanceId>0){//编辑
			oCurrWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
		}else{//添加
			oCurrWidgetInstance = new WidgetInstance();
		}
		// WIDGETINSTANCEID is passed as a logic field alongside the request values.
		String[] pLogicFields = {"WIDGETINSTANCEID"};
		oCurrWidgetInstance = (WidgetInstance)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, oCurrWidgetInstance, pLogicFields);
        WidgetInstance currWidgetInstance = m_oWidgetInstanceMgr.save(loginUser,oCurrWidgetInstance);
       return currWidgetInstance.getId();
    }

    /**
     * Saves one parameter. Each widget parameter name is upper-cased and looked up in the request
     * map. The first name with a non-empty value is saved, and that saved parameter's id is
     * returned. It returns 0 when nothing matches.
     */
    public int saveWidgetInstParameter(MethodContext context) throws Throwable
    {
        int nWidgetInstanceId = context.getValue("widgetInstanceId",0);
        context.getValue("bAdd",true);
        //获取Widget实例
        WidgetInstance currWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
        if(currWidgetInstance == null)
        {
            throw new WCMException(200006,"没有传入有效的widgetInstanceId");
        }
        //获取参数
        Map parameters = new HashMap();
        parameters = context.getParams();
        // An empty request map is logged and returns 0 without touching the instance.
        if(parameters.size() <= 0){
        	logger.error("未传递参数！");
        	return 0;
        }
        Widget oWidget = currWidgetInstance.getWidget();
        WidgetParameters oWidgetParameters = oWidgetParameterMgr.query(oWidget);
    	int  nSize       = oWidgetParameters.size();
    	WidgetParameter oWidgetParameter = null;
    	// Iterates in the widget's parameter order. Null entries are skipped.
    	for(int i=0;i<nSize;i++)
    	{
    		oWidgetParameter = (WidgetParameter)oWidgetParameters.getAt(i);
    		if(oWidgetParameter == null){
    			continue;
    		}else{
    			String sParaName = oWidgetParameter.getWidgetParamName();
    			// Request keys are looked up in upper case. Example: a widget parameter "title" is
    			// read from the key "TITLE".
    			String sParamValue = (String) parameters.get(sParaName.toUpperCase());
    			if(!CMyString.isEmpty(sParamValue)){
    				WidgetInstParameter oWidgetInstParameter = m_oWidgetInstParameterMgr.saveParameter(currWidgetInstance, oWidgetParameter, sParamValue);
    			    return oWidgetInstParameter.getId();
    			}
    		}
    	}
    	return 0;
    }
    
    /**
     * Saves the whole request map as parameters of the instance. bAdd defaults to true and picks
     * addParameters; bAdd=false picks saveParameters. Returns the number of parameter records the
     * manager returns.
     */
    public int saveWidgetInstParameters(MethodContext context) throws Throwable
    {
        int nWidgetInstanceId = context.getValue("widgetInstanceId",0);
        String  sContentHtml    = context.getValue("DefalutHtmlContent");
        String sWStyleId = context.getValue("WSTYLEID");
        // The HTML content is read first and then blanked in the context before the parameter map
        // is taken. It is stored only under the keys set below, and only when its marker text is
        // found.
        context.setValue("DefalutHtmlContent", "");
        boolean bAdd       = context.getValue("bAdd",true);
        //获取Widget实例
        WidgetInstance currWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
        if(currWidgetInstance == null)
        {
            throw new WCMException(200006,"没有传入有效的widgetInstanceId");
        }
        //获取参数
        Map parameters = new HashMap();
        parameters = context.getParams();
        // A non-empty style id is always placed in the map under WSTYLEID.
        if(!CMyString.isEmpty(sWStyleId)){
        	parameters.put("WSTYLEID", sWStyleId);
        }
        if(!CMyString.isEmpty(sContentHtml)){
        	// indexOf must be greater than 0, so a marker at the very start of the HTML does not
        	// count. If both markers are found, the content is stored under both keys.
        	if(sContentHtml.indexOf("Copyright@2013")>0){
        		parameters.put("版权内容", sContentHtml);
        	}
        	if(sContentHtml.indexOf("37606308")>0){
        		parameters.put("内容", sContentHtml);
        	}

        }
        WidgetInstParameters oWidgetInstParameters = null;
        // Add and save can differ in how existing parameter records are treated. The manager
        // decides that.
        if(bAdd)
        {
            oWidgetInstParameters = m_oWidgetInstParameterMgr.addParameters(currWidgetInstance ,parameters);
        }
        else
        {
            oWidgetInstParameters = m_oWidgetInstParameterMgr.saveParameters(currWidgetInstance ,parameters);
        }
        return oWidgetInstParameters.size();
    }
    
    @Override
    public void delete(MethodContext methodContext) throws Throwable
    {
    	
    }
    
    @Override
    public void deleteWidgetInstance(MethodContext methodContext) throws Throwable
    {
    	
    }
    
    @Override
    public Object query(MethodContext methodContext) throws Throwable
    {
    	return null;
    }
    
    @Override
    public Object findById(MethodContext methodContext) throws Throwable
    {
    	return null;
    }
    
    @Override
    public Object findByIds(MethodContext methodContext) throws Throwable
    {
    	return null;
    }
    
    
    
    /**
     * Creates a template from a master when the context object id is 0, otherwise updates that
     * template. The rights are checked and the request properties are applied before the template
     * manager saves it.
     */
    @Override
    public int save(MethodContext context) throws Throwable
    {
        User loginUser = this.getLoginUser();

        int nObjectId        = context.getObjectId();
        int nMasterId        = context.getValue("MasterId",0);
        int nTemplateType    = context.getValue("TEMPTYPE",0);
        Template oTemplate   = null;

        //0.按照具体情况获取Folder,并验证权限。
        IPublishFolder folder = this.findPublishFolder(context);
        // The host folder comes from HostType/HostId and is resolved first in both cases. Those
        // values must be present even when an existing template is edited, or findPublishFolder
        // throws.
        if(nObjectId == 0)
        {
            this.validateRight(loginUser,folder,21,"新建模板");
        }
        else
        {
            oTemplate = Template.findById(nObjectId);
            if(oTemplate == null)
            {
                throw new WCMException("没有找到指定的模板【ID="+nObjectId+"】！");
            }

            // For an existing template, the rights check uses its stored folder rather than the
            // host folder passed in.
            folder = oTemplate.getFolder();
            this.validateRight(loginUser,folder,21,"修改模板");
        }

        //1.新建状态
        int nMasterFileType = (nTemplateType == 2) ? 3 : 1;

        // nMasterFileType above maps TEMPTYPE 2 to file type 3 and any other value, including the
        // default 0, to 1. Example: TEMPTYPE=2 gives 3. New templates must name an existing
        // master, and the widget server builds the template from it.
        if(nObjectId == 0)
        {   	
        	if(nMasterId ==0 ){
        		throw new WCMException("您必须传入参数母版的Id才能进行可视化模板的保存！");
        	}
        	Master oMaster = Master.findById(nMasterId);
			if(oMaster == null){
				throw new WCMException("没有获取到有效的母版【ID="+nMasterId+"】对象！");
			}
        	IWidgetServer oWidgetServer = (IWidgetServer)DreamFactory.createObjectById("IWidgetServer");
        	oTemplate = oWidgetServer.createTemplateFromMaster(folder,oMaster,nMasterFileType);
        }

        //2.更新对象属性
        String[] pLogicFields = {"ObjectId","HostType","HostId"};
        // Request values are copied onto the template after creation. ObjectId, HostType and
        // HostId are passed as logic fields.
        oTemplate = (Template)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, oTemplate, pLogicFields);

        //3.保存
        m_oTemplateMgr.save(oTemplate,null,true,2);

        // The id is read after the save, so a new template returns its newly assigned id.
        return oTemplate.getId();
    }

    private IPublishFolder findPublishFolder(MethodContext _methodContext) throws WCMException
    {
        return findPublishFolder(_methodContext,null);
    }

    /**
     * Reads {prefix}Type and {prefix}Id from the context, with "Host" as the default prefix. It
     * requires both to be non-zero and the element to exist and be a folder, and throws a
     * WCMException with its own code for each failure.
     */
    private IPublishFolder findPublishFolder(MethodContext _methodContext,String _sClassPre) throws WCMException
    {
        //1.校验数据
        String sClassPre    = (_sClassPre == null) ? "Host":_sClassPre;
        int nObjectType     = _methodContext.getValue(sClassPre+"Type",0);
        if(nObjectType == 0)
        {
            throw new WCMException(1101,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label36","没有指定[")+sClassPre+"Type]!");
        }

        int nObjectId = _methodContext.getValue(sClassPre+"Id",0);
        if(nObjectId == 0)
        {
            throw new WCMException(1101,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label36","没有指定[")+sClassPre+"Id]!");
        }

        //2.查找指定的对象
        IPublishElement publishElement = PublishElementFactory.lookupElement(nObjectType,nObjectId);
        if(publishElement == null)
        {
            throw new WCMException(200006,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label37","指定的对象不存在！(Type=")+nObjectType+", Id="+nObjectId+")");
        }
        // The type is checked before the cast below, so a non-folder element gives code 10 rather
        // than a ClassCastException.
        if((publishElement instanceof IPublishFolder) == false)
        {
            throw new WCMException(10,I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label38","指定的对象(")+publishElement.getInfo()+I18NMessage.get(TemplateServiceProvider.class,"TemplateServiceProvider.label39",")不是Folder!"));
        }
        return (IPublishFolder)publishElement;
    }

    /**
     * Passes when the user holds the right on the folder or on the nearest ancestor that grants
     * it. It throws only once the walk reaches a folder with no distinct parent.
     */
    private void validateRight(User _loginUser,IPublishFolder _folder,int _nRightIndex,String _sOperDesc) throws WCMException
    {
        // Rights are checked on the folder's underlying object from getSubstance, not on the
        // publish wrapper.
        if(AuthServer.hasRight(_loginUser,_folder.getSubstance() ,_nRightIndex))
        {
            return;
        }

        //若当前栏目无权限，判断父栏目是否有权限
        IPublishFolder parent = _folder.getParent();
        // The parent != _folder test stops the recursion at a folder that returns itself as its
        // parent. A null parent ends the walk the same way.
        if((parent != null) && (parent != _folder))
        {
            this.validateRight(_loginUser,parent,_nRightIndex,_sOperDesc);
            return;
        }
        else
        {
            throw new WCMException("对不起，您["+_loginUser.getName()+"]没有权限执行 "+_sOperDesc+" !");
        }
    }
    
    

	/**
	 * Clones the instance given by objectId, saves the clone as the login user, then adds copies
	 * of the source parameters to it. Returns the new id as a string.
	 */
	@Override
	public String copyWidgetInstance(MethodContext context) throws Exception {
		int nWidgetInstanceId = context.getValue("objectId",0);
		
		WidgetInstance srcWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
		// The clone must be saved before parameters are added, because the parameters attach to
		// the new instance.
		WidgetInstance newWidgetInstance = (WidgetInstance) srcWidgetInstance.cloneToNewObj();
		
		//保存widgetInstance
		newWidgetInstance.save(getLoginUser());

		//复制参数
		Map oParameters = m_oWidgetInstParameterMgr.getParameters(srcWidgetInstance);
		m_oWidgetInstParameterMgr.addParameters(newWidgetInstance, oParameters);

		return String.valueOf(newWidgetInstance.getId());
	}

	/**
	 * Copies a template to the channels listed in ToChannelIds. Channels without the
	 * create-template right are taken out before copying and appended to the report as failures.
	 */
	public Reports copyVisualTemplate(MethodContext _context) throws Exception {
		 String sToChannelIds = _context.getValue("ToChannelIds");
		 User currUser = this.getLoginUser();
		 if(CMyString.isEmpty(sToChannelIds))
		 {
			 throw new WCMException("没有指定类似创建到的栏目");
		 }
		 Channels toChannels = (Channels)Channels.findByIds(currUser,sToChannelIds);
		 int nTemplateId = _context.getValue("TemplateId",0);
		 if(nTemplateId == 0)
		 {
			 throw new WCMException("没有指定原模板的Id");
		 }
		 Template srcTemplate = Template.findById(nTemplateId);
		 if(srcTemplate == null)
		 {
			 throw new WCMException("没有找到指定Id为["+nTemplateId+"]的模板");
		 }

		 // Collects the channels that fail the rights check so they can be reported after the
		 // copy.
		 Channels nothasRightChnls = (Channels)Channels.createNewInstance(currUser);
		 int nSize = toChannels.size();
		 // Iterates backwards because failing channels are removed from toChannels during the
		 // loop. Iterating forwards would skip the entry after each removal.
		 for(int i=nSize-1;i>=0;i--)
		 {
			 Channel currChannel = (Channel)toChannels.getAt(i);
			 if(currChannel != null){
				 // Each channel is looked up as publish element type 101 and cast to a folder for
				 // validateRight.
				 IPublishElement publishElement = PublishElementFactory.lookupElement(101, currChannel.getId());
				 try{
					 this.validateRight(currUser,(IPublishFolder)publishElement,21,"新建模板");
				 }
				 catch(WCMException ex){
					 nothasRightChnls.addElement(currChannel);
					 // Only a failed rights check removes a channel. Other exceptions from the
					 // lookup or the cast propagate out of the method.
					 toChannels.remove(currChannel,false);
				 }
			  
			 }
		 }
		 // Only channels that passed the check reach the template manager. Its report is then
		 // extended with the rejected ones.
		 Reports reports = m_oTemplateMgr.copyVisualTempToChnls(toChannels,srcTemplate);
		  // Each rejected channel adds one failure entry wrapping a code-1002 WCMException.
		  nSize = nothasRightChnls.size();
			 for(int i=0;i < nSize;i++)
			 {
				 Channel channel = (Channel)nothasRightChnls.getAt(i);
				 if(channel != null)
				 {
					 reports.addFailedReport("在栏目【"+channel+"】下类似创建模板失败！",new WCMException(1002,"用户在栏目【"+channel+"】下没有新建模板权限"));
				 }
			 }
		 return reports;
	}
	
	  /**
	   * Creates a master when the context object id is 0, otherwise updates the existing one.
	   * Request properties are applied and the master manager saves it. Returns the saved master's
	   * id.
	   */
	  @Override
	  public int saveToMaster(MethodContext context) throws Throwable
	  {
        User loginUser = this.getLoginUser();
        int nMasterId = context.getObjectId();
        
        //母版的增加或修改
        Master currMaster = null;
        if(nMasterId == 0)
        {
        	//新增时
        	currMaster = new Master();           
        }
        else
        {
        	currMaster = (Master)Master.findById(nMasterId);
        	if(currMaster == null)
        	{
        		throw new WCMException(CMyString.format(I18NMessage.get(MasterServiceProvider.class,"MasterServiceProvider.label2","指定Id为[{0}]的母板不存在"),new int[]{nMasterId}));
        	}
        }
        
        // Add mode needs special right 21 on the master, and edit mode needs right 22. Both are
        // checked against the master object itself, not a folder.
        if(currMaster.isAddMode())
        {
	        if (!SpecialAuthServer.hasRight(loginUser,currMaster,21))
	            throw new WCMException(1002, "您没有权限新建母板");
        }
        else
        {
        	 if (!SpecialAuthServer.hasRight(loginUser,currMaster,22))
                 throw new WCMException(1002, "您没有权限修改母板【"+currMaster.getMName()+"】");
        }
        
        // ObjectId is passed as a logic field.
        String[] pLogicFields = {"ObjectId"};
        currMaster = (Master)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, currMaster, pLogicFields);
        Master oMaster = m_oMasterMgr.save(loginUser,currMaster);
        return oMaster.getId();
	  }

	/**
	 * Asks the acceptor selector which widget fits a drop at the given position and width in a
	 * channel. It then creates an instance of that widget on the template and seeds its
	 * parameters. Returns the new id, or "" when no widget fits.
	 */
	@Override
	public String createWidgetInstanceFromWidgetAcceptor(MethodContext context) throws Exception {
		
		int nChannelId = context.getValue("channelid",0);
		Channel channel = Channel.findById(nChannelId);
		
		int left = context.getValue("left",0);
		int top = context.getValue("top",0);
		int width = context.getValue("width",0);
		int nTemplateId = context.getValue("templateid",0);
		context.getValue("objectId",0);
        context.getValue("objectType",0);
        
        // The acceptor context wraps the request context and carries the host channel and drop
        // geometry. The selector reads them, and it can also return widget parameters through this
        // same context.
        IWidgetAcceptorContext acceptorContext = new WidgetAcceptorContext(context);
        acceptorContext.setHost(channel);
        acceptorContext.setLeft(left);
        acceptorContext.setTop(top);
        acceptorContext.setWidth(width);
        
        // No matching widget means nothing is created or saved.
        Widget oWidget = m_oWidgetAcceptorSelector.getWidget(acceptorContext);
        if(oWidget == null)
        {
        	return "";
        }

        WidgetInstance oWidgetInstance = new WidgetInstance();
        oWidgetInstance.setWidgetId(oWidget.getId());
        oWidgetInstance.setTemplateId(nTemplateId);
        m_oWidgetInstanceMgr.save(this.getLoginUser(),oWidgetInstance);
        
        // Both channel parameters start as the drop channel id.
        Map parameters = new HashMap();
        parameters.put("所属栏目", String.valueOf(nChannelId));
        parameters.put("父栏目", String.valueOf(nChannelId));
    
        Map tempParameters = acceptorContext.getWidgetParameters();
        if(tempParameters != null)
        {
        	// putAll runs after the defaults, so parameters supplied by the acceptor replace the
        	// channel defaults on the same key.
        	parameters.putAll(tempParameters);
        }

        // The instance was saved above, so it already has the id the parameters are saved against.
        m_oWidgetInstParameterMgr.saveParameters(oWidgetInstance ,parameters);
		return String.valueOf(oWidgetInstance.getId());
	}
}
