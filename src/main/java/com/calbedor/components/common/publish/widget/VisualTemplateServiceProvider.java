/*
 * Serves visual-template and widget-instance requests. Each public method reads named values from
 * a MethodContext, resolves templates, channels, publish elements or widget instances by id, and
 * hands the real work to the widget server, the template manager or the parameter manager.
 * Template writes and copies first pass validateRight, which walks up the folder's parent chain
 * until some folder grants right 21 or the chain ends. Batch sync to child channels keeps a list
 * of already-synced instance ids in an instance field that its helper methods share, so the
 * provider holds state for the length of one batch call.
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

/**
 * tag实例相关操作,及模板插入tag处理
 */
public class VisualTemplateServiceProvider implements IVisualTemplateServiceProvider
{
	/**
	 * Created in the constructor through DreamFactory. Saves templates edited in the visual editor
	 * and copies a visual template into other channels.
	 */
	private TemplateMgr m_oTemplateMgr = null;

	/**
	 * Resolved by id when the provider is built. Converts between edit-mode HTML and template
	 * code, renders previews and refreshes synchronized widget instances.
	 */
	IWidgetServer m_oWidgetServer = (IWidgetServer) DreamFactory.createObjectById("IWidgetServer");

	IWidgetInstanceMgr m_oWidgetInstanceMgr;

	/**
	 * Reads the parameter map of one widget instance and writes it to another. Both the copy and
	 * the sync paths depend on this.
	 */
	IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory.createObjectById("IWidgetInstParameterMgr");
	
	/**
	 * 批量同步子项目使用
	 */
	private List m_oWidgetList = new ArrayList();

	/**
	 * Resolves the instance manager and template manager by id. The other two collaborators come
	 * from field initializers, so all four exist once the constructor returns.
	 */
	public VisualTemplateServiceProvider()
	{
		super();
		m_oWidgetInstanceMgr = (IWidgetInstanceMgr) DreamFactory.createObjectById("IWidgetInstanceMgr");
		m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
	}
	
	/**
	 * 当前登录用户.
	 * 
	 * @return
	 */
	private User getLoginUser()
	{
		return (ContextHelper.getLoginUser());
	}

	public String parseTemplate(MethodContext ctx) throws Throwable
	{
		// Missing request values default to 0. The element lookup then gets id 0, and its result
		// is passed on to the widget server without a check.
		int nObjectId = ctx.getValue("objectId", 0);
		int nObjectType = ctx.getValue("objectType", 0);
		IPublishElement pe = PublishElementFactory.lookupElement(nObjectType, nObjectId);
		
		int nTemplateId = ctx.getValue("TemplateId", 0);
		Template t = Template.findById(nTemplateId);
		// Returns the template rendered as editable content in the context of the looked-up
		// element.
		return m_oWidgetServer.parseToEditContent(pe, t);
	}
	
	public String parseWidgetInstance(MethodContext ctx) throws Throwable
	{
		int nObjectId = ctx.getValue("objectId", 0);
		int nObjectType = ctx.getValue("objectType", 0);
		IPublishElement pe = PublishElementFactory.lookupElement(nObjectType, nObjectId);
		
		int nWidgetInstanceId = ctx.getValue("WidgetInstanceId", 0);
		WidgetInstance widgetInstance = WidgetInstance.findById(nWidgetInstanceId);
		// Same flow as parseTemplate, but renders a single widget instance instead of a whole
		// template.
		return m_oWidgetServer.parseToEditContent(pe, widgetInstance);
	}

	public int saveToTemplate(MethodContext ctx) throws Throwable
	{
		//保存模板的物理文件，入模板表
		int nTemplateId = ctx.getValue("templateId", 0);
		String sPageContent = ctx.getValue("html");
		// The editor HTML is turned into template code before the template is loaded or any right
		// is checked. A parse failure therefore aborts before anything is saved.
		String sCode = m_oWidgetServer.parseToTemplate(sPageContent);
		Template t = Template.findById(nTemplateId);
		// The right is checked against the template's own folder. validateRight throws unless that
		// folder or one of its ancestors grants right 21.
		validateRight(getLoginUser(), t.getFolder(), 21, "修改模板");
		t.setText(sCode);
		m_oTemplateMgr.save(t, null, true, 2);
		// Returns the id from the request rather than reading it back from the saved template.
		return nTemplateId;
	}
	
	public void synchronizeWidgetInstances(MethodContext ctx) throws WCMException
	{
		int nTemplateId = ctx.getValue("templateId", 0);
		Template t = Template.findById(nTemplateId);
		if(t == null)
		{
			throw new WCMException("没有获取到有效的模板[id="+nTemplateId+"]");
		}
		// Only reached when the template exists; otherwise the exception above names the requested
		// id.
		m_oWidgetServer.synchronizeWidgetInstances(t);
	}
	/**
	 * 批量同步到子项目
	 * @param ctx
	 * <ul>
	 * <li>ChnlId 栏目id
	 * <li>WidgetInstanceId 挂件实例id
	 * </ul>
	 * @throws WCMException
	 */
	public void syncWidgetInstancesToChildChnl(MethodContext ctx) throws WCMException{
		int nChnlId = ctx.getValue("ChnlId", 0);
		int nWidgetInstanceId = ctx.getValue("WidgetInstanceId", 0);
		Channel channel = Channel.findById(nChnlId);
		if(channel == null)
		{
			throw new WCMException("没有获取到栏目[id="+nChnlId+"]");
		}
		// Resets the dedup list for this batch. Ids left over from an earlier call would otherwise
		// cause instances to be skipped.
		m_oWidgetList.clear();
		// Only the direct children visible to the logged-in user are visited. The source instance
		// is looked up again for each child, and a null result makes the helper return without
		// doing anything.
		List cmsObjs = channel.getChildren(ContextHelper.getLoginUser());
		for(int i = 0; i < cmsObjs.size(); i++){
			syncWidgetInstanceToChnl(WidgetInstance.findById(nWidgetInstanceId), (Channel)cmsObjs.get(i));
		}
	}
	/**
	 * 同步此栏目下的模板使用到此挂件的挂件实例
	 * @param sourceWidgetInstance
	 * @param descChnl
	 * @throws WCMException 
	 */
	private void syncWidgetInstanceToChnl(WidgetInstance sourceWidgetInstance, Channel descChnl) throws WCMException{
		// A missing source or target channel is skipped silently rather than failing the batch.
		if(sourceWidgetInstance == null || descChnl == null){
			return;
		}
		IPublishFolder oElement = (IPublishFolder) PublishElementFactory.makeElementFrom(descChnl);
		WCMFolderPublishConfig oWCMFolderPublishConfig = new WCMFolderPublishConfig(oElement);
		// The outline template ids come back as a comma-separated string. The detail template is a
		// single id.
		String sListTemplateIds = oWCMFolderPublishConfig.getOutlineTemplateIds();
		int nDetailTemplateId = oWCMFolderPublishConfig.getDetailTemplateId();
		//只有设置了列表模板才进行挂件实例同步
		if(!CMyString.isEmpty(sListTemplateIds))
		{
			// Example: list ids "5,7" with detail id 9 give "5,7,9". The query then matches
			// instances of the same widget in templates 5, 7 or 9. The detail id is included only
			// when list ids exist.
			sListTemplateIds += "," + nDetailTemplateId;
			String sWhereSQL = "TEMPLATEID in("+ sListTemplateIds +") and WIDGETID=" + sourceWidgetInstance.getWidgetId();
			WidgetInstances widgetInstances = WidgetInstances.openWCMObjs(null,new WCMFilter("", sWhereSQL,""));
			// Each instance id is recorded after it is synced. An instance reached again through
			// another child channel that shares the same templates is therefore synced only once
			// per batch.
			for(int i = widgetInstances.size()-1; i >= 0; i --){
				if(!m_oWidgetList.contains(new Integer(widgetInstances.getAt(i).getId())))
				{
					syncWidgetInstanceToInstance(sourceWidgetInstance, (WidgetInstance)widgetInstances.getAt(i));
					m_oWidgetList.add(new Integer(widgetInstances.getAt(i).getId()));
				}
			}
		}
		else
		{
			return;
		}
	}
	/**
	 * 同步挂件实例到目标挂件实例
	 * @param sourceWidgetInstance
	 * @param destWidgetInstance
	 * @throws WCMException 
	 */
	private void syncWidgetInstanceToInstance(WidgetInstance sourceWidgetInstance, WidgetInstance destWidgetInstance) throws WCMException{
		// Only instances of the same widget are synced. Any null argument or widget mismatch
		// returns without a change.
		if(sourceWidgetInstance == null || destWidgetInstance == null || sourceWidgetInstance.getWidgetId() != destWidgetInstance.getWidgetId() ){
			return;
		}
		// 挂件实例参数值同步
		m_oWidgetInstParameterMgr.saveParameters(destWidgetInstance, m_oWidgetInstParameterMgr.getParameters(sourceWidgetInstance));
		// 更新挂件实例class文件
		m_oWidgetServer.refreshWidgetForTemplate(destWidgetInstance);
	}
	
	/**
	 * 挂件预览,不需要定位到具体模板文件。
	 */
	public String preview(MethodContext ctx) throws Exception {
		// The element supplies both the context for tag parsing and the preview paths used below.
		int nObjectId = ctx.getValue("objectId",0);
		int nObjectType = ctx.getValue("objectType", 0);
		IPublishElement element = PublishElementFactory.lookupElement(nObjectType,nObjectId);
		// 获取编辑框内代码
		String sPageContent = ctx.getValue("html");
		// 获得可视化模板真实保存类型的内容
		sPageContent = m_oWidgetServer.parseToTemplate(sPageContent);
		
		// Only the first parsed segment is written. An empty or null result produces an empty
		// preview file.
		String[] segments = TagParseHelper.parseContent(element, sPageContent);
		String sPreviewCode= "";
		if (segments != null && segments.length > 0) {
			sPreviewCode = segments[0];
		}
		// 预览用的固定临时文件名
		String randomFile = "visualTemplate_preview_tempFile.html";
		
		PublishPathCompass compass = new PublishPathCompass();
		// Written as UTF-8. The returned URL is the element's HTTP preview path plus the same file
		// name, so it points at the file just written.
		CMyFile.writeFile(compass.getPreviewLocalPath(element) + randomFile,
				sPreviewCode, "UTF-8");
		StringBuffer sb = new StringBuffer();
		sb.append(compass.getPreviewHttpPath(element));
		sb.append(randomFile);
		return sb.toString();
	}
	public int saveWidgetInstance(MethodContext ctx) throws Throwable {
		User loginUser = getLoginUser();
		// 获取要保存对象的id
		int nObjectId = ctx.getValue("WIDGETINSTANCEID",0);
		WidgetInstance oWidgetInstance = null;
		// An id greater than 0 edits the stored instance; 0 or less creates a new one.
		if(nObjectId > 0){
			oWidgetInstance = WidgetInstance.findById(nObjectId);
		}else{
			oWidgetInstance = new WidgetInstance();
		}
		// 将数据加入对象
		oWidgetInstance = (WidgetInstance) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, ctx, oWidgetInstance,new String[]{"WIDGETINSTANCEID"});
		oWidgetInstance = m_oWidgetInstanceMgr.save(loginUser,oWidgetInstance);
		return oWidgetInstance.getId();
	}
	
	public int saveWidgetInstParameters(MethodContext ctx) throws Throwable {
		int nWidgetInstanceId = ctx.getValue("widgetInstanceId",0);
		// bAdd defaults to true, which adds parameters. false saves them through saveParameters
		// instead.
		boolean bAdd = ctx.getValue("bAdd", true);
		WidgetInstance oWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
		if(oWidgetInstance == null){
			throw new WCMException(200006, "没有传入有效的widgetInstanceId");
		}
		Map map = new HashMap();
		// The whole request parameter map is handed to the manager, including widgetInstanceId and
		// bAdd themselves.
		map = ctx.getParams();
		WidgetInstParameters oWidgetInstParameters = null;
		if(bAdd){
			oWidgetInstParameters = m_oWidgetInstParameterMgr.addParameters(oWidgetInstance, map);
		}else{
			oWidgetInstParameters = m_oWidgetInstParameterMgr.saveParameters(oWidgetInstance, map);
		}
		// Returns the number of parameters held after the add or save.
		return oWidgetInstParameters.size();
	}
	
	/**
	 * 可视化模板保存
	 */
	public int save(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		// 获取要保存对象的id
		int nObjectId = ctx.getObjectId();
		int nMasterId = ctx.getValue("MasterId", 0);
		int nTEMPTYPE = ctx.getValue("TEMPTYPE", 0);
		Template template = null;
		// 查找待操作的父folder
		IPublishFolder parentFolder = findPublishFolder(ctx);

		// An object id of 0 means a new template. Any other id must name an existing template,
		// whose folder then replaces the one from the request.
		if (nObjectId == 0) { 			// 新建时
			// 检查权限(新建权限)
			validateRight(loginUser, parentFolder, 21, "新建模板");
		} else {// 修改时
			// 获取对象
			template = Template.findById(nObjectId);
			if (template == null){
				throw new WCMException("没有找到指定的模板【ID="+nObjectId+"】！");
			}

			// 更新父folder为现有的，不用外部传进来的。
			parentFolder = template.getFolder();

			// 检查权限(修改权限)
			validateRight(loginUser, parentFolder, 21, "修改模板");
		}
		
        int nObtainedTemplateType = -1;
        
		// As the inline comments mark, TEMPTYPE 2 (home page) maps to template type 3. Every other
		// value, including an absent 0, maps to 1.
		if (nTEMPTYPE == 2) { // 首页
			nObtainedTemplateType = 3;
		}else{	// 非首页
			nObtainedTemplateType = 1;
		}

		// 如果是新建,则从母版创建模板
		if (nObjectId == 0) {
			// 校验是否传入了母版Id
			if (nMasterId == 0){
				throw new WCMException("您必须传入参数母版的Id才能进行可视化模板的保存！");
			}
		    // 获取MASTER对象
			Master m = Master.findById(nMasterId);
			if (m== null){
				throw new WCMException("没有获取到有效的母版【ID="+nMasterId+"】对象！");
			}
			IWidgetServer widgetServer = (IWidgetServer) DreamFactory.createObjectById("IWidgetServer");
			// The template is created under the checked parent folder with the mapped type. The
			// request properties are applied after this, excluding ObjectId, HostType and HostId.
			template = widgetServer.createTemplateFromMaster(parentFolder, m, nObtainedTemplateType);
		}

		// 将数据加入对象
		template = (Template) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, ctx, template,
				new String[] { "ObjectId", "HostType", "HostId" });

		// 发生数据变化保存数据
		template.save(loginUser);
		return template.getId();
	}

	public void deleteWidgetInstance(MethodContext ctx) throws Throwable {
	}
	
	public void delete(MethodContext ctx) throws Throwable {
	}

	public Object query(MethodContext ctx) throws Throwable {
		return null;
	}

	public Object findById(MethodContext ctx) throws Throwable {
		return null;
	}

	public Object findByIds(MethodContext ctx) throws Throwable {
		return null;
	}

	/**
	 * 根据传入的参数,指定待查找对象
	 * 
	 * @param ctx
	 *            要查找的对象
	 * @return
	 * @throws WCMException
	 */
	private IPublishFolder findPublishFolder(MethodContext ctx)
			throws WCMException {
		// A null prefix selects the default "Host", so the request values read are HostType and
		// HostId.
		return findPublishFolder(ctx, null);
	}

	private IPublishFolder findPublishFolder(MethodContext ctx, String sPreFix)
			throws WCMException {
		// 获取参数
		String sPFilxTem = (sPreFix == null ? "Host" : sPreFix);

		// 获取对象类型
		int nHostType = ctx.getValue(sPFilxTem + "Type", 0);
		// Example: prefix "Host" with no HostType gives error 1101 and a message ending in
		// "HostType]!". The id check below works the same way for "HostId".
		if (nHostType == 0)
			throw new WCMException(
					1101,
					I18NMessage
							.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label36",
									"没有指定[")
							+ sPFilxTem
							+ "Type]!");

		// 获取对象ID
		int nHostId = ctx.getValue(sPFilxTem + "Id", 0);
		if (nHostId == 0)
			throw new WCMException(
					1101,
					I18NMessage
							.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label36",
									"没有指定[")
							+ sPFilxTem
							+ "Id]!");

		// 查找对象
		IPublishElement hostElement = PublishElementFactory.lookupElement(nHostType, nHostId);
		// An unknown element gives error 200006. An element that exists but is not a folder gives
		// error 10.
		if (hostElement == null)
			throw new WCMException(
					200006,
					I18NMessage
							.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label37",
									"指定的对象不存在！(Type=")
							+ nHostType + ", Id=" + nHostId + ")");

		// 校验对象类型
		if (hostElement instanceof IPublishFolder)
			return (IPublishFolder) hostElement;
		else
			throw new WCMException(
					10,
					I18NMessage
							.get(
									TemplateServiceProvider.class,
									"TemplateServiceProvider.label38",
									"指定的对象(")
							+ hostElement.getInfo()
							+ I18NMessage
									.get(
											TemplateServiceProvider.class,
											"TemplateServiceProvider.label39",
											")不是Folder!"));
	}

	/**
	 * 校验用户在指定folder或其上级上是否具有权限
	 * 
	 * @param nUser
	 *            User
	 * @param pElement
	 *            IPublishFolder
	 * @param nRightId
	 *            int
	 * @param sRightName
	 *            java.lang.String
	 * 
	 * @exception WCMException
	 *                对不起，您没有权限执行{1}！
	 */
	private void validateRight(User nUser, IPublishFolder pElement,
			int nRightId, String sRightName) throws WCMException {
		// 有权限,直接返回
		if (AuthServer.hasRight(nUser, pElement.getSubstance(), nRightId))
			return;

		// 当一级权限没有的时候,看上级权限,如果不为空,继续查找
		IPublishFolder parentElement = pElement.getParent();
		// Recursion climbs one parent per call and returns as soon as any ancestor grants the
		// right. The self-parent check stops the walk at a folder that is its own parent. Reaching
		// the top without the right throws with the user's name.
		if (parentElement != null && parentElement != pElement) {
			validateRight(nUser, parentElement, nRightId, sRightName);
			return;
		}

		// 没有权限,抛异常
		throw new WCMException("对不起，您[" + nUser.getName() + "]"
				+ "没有权限" + "执行 " + sRightName + " !");
	}
	
	/*
     * 复制模板
     */
    public Reports copyVisualTemplate(MethodContext ctx) throws Exception {
        // 目的栏目id列表
		//”1,2,3,4“
		String sHostIds = ctx.getValue("ToChannelIds");
		// 当前用户
		User user = getLoginUser(); 
		// Expects a comma-separated id list such as "1,2,3,4". Channels.findByIds resolves it for
		// the current user.
		if(CMyString.isEmpty(sHostIds))
		{
			throw new WCMException("没有指定类似创建到的栏目");
		}
		Channels destHosts = Channels.findByIds(user, sHostIds);
		// 原模板id
		int nTemplateId = ctx.getValue("TemplateId",0);
		Template template = null;
		if(nTemplateId == 0)
		{
			throw new WCMException("没有指定原模板的Id");
		}
		else
		{
			template = Template.findById(nTemplateId);
			if(null == template)
			{
				throw new WCMException("没有找到指定Id为["+nTemplateId
						+"]的模板");
			}
		}
		//待处理无权限队列
		Channels authFailed = Channels.createNewInstance(user);
		// Walks backward because channels that fail the right check are removed from destHosts
		// during the loop. Those channels are collected in authFailed instead.
		for(int i = destHosts.size() - 1; i >= 0; i--)
		{
			Channel channel = (Channel) destHosts.getAt(i);
			if(null != channel)
			{
				IPublishElement oElement = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, channel.getId());
				//校验权限
				try 
				{
					validateRight(user,(IPublishFolder)oElement , 21,"新建模板");
				} 
				catch (WCMException e) 
				{
					authFailed.addElement(channel);
					destHosts.remove(channel,false);
					continue;
				}
			}
		}
		// Only channels that passed the right check are copied to. Their results arrive in the
		// returned report.
		Reports reports = m_oTemplateMgr.copyVisualTempToChnls(destHosts, template);
		//把无权限加入到fail里
		int nFailedSize = authFailed.size();
		for(int i = 0;i < nFailedSize;i++ )
		{
			Channel failedChnl = (Channel) authFailed.getAt(i);
			if(failedChnl != null)
			{
				// Each channel refused for lack of the create right is appended as a failure with
				// error 1002. The caller therefore sees both copy results and permission failures
				// in one report.
				reports.addFailedReport("在栏目【"+failedChnl+"】下类似创建模板失败！", 
						new WCMException(1002,
								"用户在栏目【"+failedChnl+"】下没有新建模板权限"));
			}
		}
		return reports;
    }

  
    /* 
     * 复制挂件
     * @param ctx
     *  <li>objectId </li>
     * @throws Exception
     */
    public String copyWidgetInstance(MethodContext ctx) throws Exception {
		// 被复制挂件实例id
    	int nWidgetInstanceId = ctx.getValue("objectId",0);
		WidgetInstance oWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
		// 创建新挂件实例
		WidgetInstance oNewWidgetInstance = (WidgetInstance)oWidgetInstance.cloneToNewObj();
		User loginUser = getLoginUser();
		// The clone is saved before its parameters are added, so it already has an id when the
		// parameter manager writes rows for it.
		oNewWidgetInstance.save(loginUser);
		// db_map是map对象
		Map map = m_oWidgetInstParameterMgr.getParameters(oWidgetInstance);
		// 创建新挂件实例参数列表
		m_oWidgetInstParameterMgr.addParameters(oNewWidgetInstance, map);
		// Returns the new instance's id as a string.
		return String.valueOf(oNewWidgetInstance.getId());
	}
}
