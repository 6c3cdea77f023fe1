/*
 * Decides which sites and channels use a given template as their default, for a service request.
 * setChannelEmployersOfTemplate loads the template and checks the login user's right on it: the
 * template's creator passes, and anyone else needs the right on its folder or an ancestor folder.
 * It then adjusts the site's use of the template and reconciles channel use against a
 * comma-separated ID list. Default-use records (ISDEFAULT=1) are read and deleted through
 * WCMFilter queries on TemplateEmploys. New defaults are written through the TemplateEmployMgr
 * created in the constructor, and non-default settings go to TemplateEmployMgrHelper.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class TemplateServiceHelperProvider implements IGlueServiceProvider{
	private TemplateEmployMgr m_oEmployMgr = null; 
	public TemplateServiceHelperProvider(){
		// Created once per provider through DreamFactory by its id; setDefaultTemplate is its only
		// user here.
		m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	}
	public void delete(MethodContext oContext) throws Throwable {
	}

	public Object query(MethodContext oContext) throws Throwable {
		return null;
	}

	public int save(MethodContext oContext) throws Throwable {
		return 0;
	}

	/*业务操作*/
	public Object findById(MethodContext oContext) throws Throwable {	
		return null;
	}
	public Object findByIds(MethodContext oContext) throws Throwable {	
		return null;
	}
	/**
	 * 设置栏目对该模板的使用权限
	 */
	public void setChannelEmployersOfTemplate(MethodContext oContext) throws Throwable {
		User oLoginUser = getLoginUser();
		// A request without TemplateId yields 0, which is looked up like any other id and must
		// resolve to a template or the request fails.
		int nTempId = oContext.getValue("TemplateId",0);//ID
		Template oTemplate = Template.findById(nTempId);
		if(oTemplate == null)
			throw new WCMException(I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label9","模板[ID=")+nTempId + I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label1","]不存在或已被删除！"));
		
		//权限校验：是否有设置权限
		validateRight(oLoginUser, oTemplate,24,I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label2","设置"));
		
		//获取是否为设置为默认，不需要强制校验
		boolean bDefault = oContext.getValue("SetDefaultTemplate",true);
		
		//对站点使用该模板进行设置
		if(oContext.getValue("EmployOnSite") != null && oTemplate.getFolderType() == WebSite.OBJ_TYPE){
			// Reached only when the EmployOnSite parameter is present and the template's folder is
			// a website, so for channel-level templates the site step is skipped entirely.
			IPublishFolder oSite = oTemplate.getFolder();
			// The user needs either save permission on the site or right 9 on its substance;
			// lacking both aborts before any record changes.
			if(!oSite.isCanDoSave(oLoginUser) && !AuthServer.hasRight(oLoginUser, oSite.getSubstance(), 9))
				throw new WCMException(I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label3","您[")+oLoginUser.getName()+ I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label4","]没有权限在当前模板所属站点设置模板！"));
			// EmployOnSite=false removes the site's default records for this template. Otherwise
			// SetDefaultTemplate (true when absent) picks a default setting or hands the site to
			// the helper for a non-default one.
			if(!oContext.getValue("EmployOnSite", false)){//不使用
				clearEmploymentOfEmployer(oSite, oTemplate);
			}
			else if(bDefault){//默认设置
				setDefaultTemplate(oSite,oTemplate);
			}
			else{//非默认设置
				TemplateEmployMgrHelper.setOtherOutlinesOfSite(oSite, oTemplate); 
			}
		}
		
		//对栏目使用该模板进行设置
		String sChlIds = null;//将要对栏目进行设置的栏目ID，以逗号分隔的格式
		
		// In default mode the requested channel list is the complete new set: channels added to it
		// gain the template and channels missing from it lose it.
		if(bDefault){
			sChlIds=oContext.getValue("ChannelIds");
			// An empty ChannelIds removes every default channel record of this template and ends
			// the request.
			if(CMyString.isEmpty(sChlIds)){//删除
				clearEmploymentOfEmployee(oTemplate, Channel.OBJ_TYPE);
				return;
			}
			// If none of the IDs resolve to channels for this user, the method returns and
			// existing records stay as they are.
			Channels cs=Channels.findByIds(oLoginUser, sChlIds);
			if(cs==null||cs.size()==0){
				return;
			}
			String[] aChlIds = null;
			String s=getAllEmployMentOfEmployee(oTemplate, Channel.OBJ_TYPE);
			if(!s.equals("")){
				aChlIds = s.split(",");
			}
			// list1 holds the IDs of channels that currently use the template by default; list2
			// collects the requested IDs that resolved.
			List<String> list1=new ArrayList<String>();
			List<String> list2=new ArrayList<String>();
			if(aChlIds!=null ) {
				for (int i = 0; i < aChlIds.length; i++) {
					list1.add(aChlIds[i]);
				}
			}
			for (int i = 0; i < cs.size(); i++) {
				Channel channel = (Channel) cs.getAt(i);
				int id=channel.getId();
				list2.add(String.valueOf(id));
				// Only newly requested channels are set, so existing defaults are not rewritten.
				// Example: existing "3,5" and requested 5,7 sets 7 here, and the loop below clears
				// 3 while 5 is left alone.
				if(list1==null||!list1.contains(String.valueOf(id))){
					IPublishElement oChannel = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, channel.getId());
					setDefaultTemplate(oChannel,oTemplate);
				}
			}
			// Runs after list2 is complete, removing channels that had the template but were not
			// requested.
			for (int i = 0; i < list1.size(); i++) {
				if(!list2.contains(list1.get(i))){
					clearEmploymentOfChnlEmployer(Integer.parseInt(String.valueOf(list1.get(i))), oTemplate);
				}
			}
		}else{
		   // In non-default mode the helper reads the channel selection from the request context
		   // itself.
		   TemplateEmployMgrHelper.setOtherOutlinesOfChannels(oContext, oTemplate);
		}
		
	}
	
	//根据被设置对象获取所有的设置者
	private String getAllEmployMentOfEmployee(Template oTemplate,int nEmployerType) throws WCMException{
		// Returns null for a null template; otherwise the employer IDs of matching default records
		// joined by commas, e.g. IDs 4 and 9 give "4,9" and no records give "".
		if(oTemplate==null) return null;
		// The four placeholders are filled by index 0–3 in the order they appear in the condition.
		WCMFilter filter=new WCMFilter("","TEMPLATETYPE=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=?","");
		filter.addSearchValues(0, oTemplate.getType());
		filter.addSearchValues(1, nEmployerType);
		filter.addSearchValues(2, oTemplate.getId());
		filter.addSearchValues(3, 1);
		TemplateEmploys ts=TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser(), filter);
		String val="";
		for (int i = 0; i < ts.size(); i++) {
			TemplateEmploy t = (TemplateEmploy) ts.getAt(i);
			int id=t.getEmployerId();
			// The last ID gets no trailing comma, so the caller can split on "," without an empty
			// final element.
			if(i==ts.size()-1){
				val+=id;
			}else{
				val+=id+",";
			}
			
		}
		return val;
	}
	//根据设置者删除之前的记录
	private void clearEmploymentOfChnlEmployer(int id,Template oTemplate) throws WCMException{
		// A null template or id 0 deletes nothing; the employer type is fixed to 101 for this
		// query.
		if(oTemplate==null||id==0) return;
		WCMFilter filter= new WCMFilter("","TEMPLATETYPE=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=? AND EMPLOYERID=?","");
		filter.addSearchValues(0, oTemplate.getType());
		filter.addSearchValues(1, 101);
		filter.addSearchValues(2, oTemplate.getId());
		filter.addSearchValues(3, 1);
		filter.addSearchValues(4, id);
		TemplateEmploys ts=TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser(), filter);
		ts.removeAll(true);
	}
	/**
	 * 清除指定单位(站点、栏目)使用该模板的模板应用记录
	 * 即该单位不再使用该模板
	 */
	private int clearEmploymentOfEmployer(IPublishElement oEmployer,Template oTemplate) throws WCMException{
		// Returns how many records were removed, counted before removeAll; null arguments return 0
		// without a query.
		if(oEmployer == null || oTemplate == null)
			return 0;
		WCMFilter filter = new WCMFilter("","EMPLOYERID=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=?","");
		filter.addSearchValues(0, oEmployer.getId());
		filter.addSearchValues(1, oEmployer.getType());
		filter.addSearchValues(2, oTemplate.getId());
		filter.addSearchValues(3, 1);
		TemplateEmploys templateEmploys = TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser(), filter);
		int nDeleted = templateEmploys.size();
		templateEmploys.removeAll(true);
		return nDeleted;		
	}
	
	/**
	 * 根据被设置对象清除之前的所有设置
	 */
	private int clearEmploymentOfEmployee(Template oTemplate,int nEmployerType) throws WCMException{
		// Matches every default record of the template for the employer type regardless of
		// employer id, so all such employers lose it at once.
		if(oTemplate == null)
			return 0;
		WCMFilter filter = new WCMFilter("","TEMPLATETYPE=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=?","");
		filter.addSearchValues(0, oTemplate.getType());
		filter.addSearchValues(1, nEmployerType);
		filter.addSearchValues(2, oTemplate.getId());
		filter.addSearchValues(3, 1);
		TemplateEmploys templateEmploys = TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser(), filter);
		int nDeleted = templateEmploys.size();
		templateEmploys.removeAll(true);
		return nDeleted;		
	}
	
	//设置默认模板
	private void setDefaultTemplate(IPublishElement oEmployer,Template oTemplate) throws Throwable{
		// Null arguments return silently. The permission check matches the site check: save
		// permission or right 9, else a WCMException naming the element.
		if(oEmployer == null || oTemplate == null)
			return;
		User oLoginUser = this.getLoginUser();
		if(!oEmployer.isCanDoSave(oLoginUser) && !AuthServer.hasRight(oLoginUser, oEmployer.getSubstance(), 9)){
			throw new WCMException(I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label5","您没有权限设置：")+oEmployer.getInfo()+I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label6","的模板！"));
		}
		int nTempType = oTemplate.getType();
		int nTempModelId = oTemplate.getId();
		// Folders dispatch on the template type: 1 sets the default outline, 2 and 3 set a detail
		// template, and any other type changes nothing. Non-folder elements always get a detail
		// template.
		if(oEmployer.isFolder()){
			switch(nTempType){
				case 2: m_oEmployMgr.setDetailTemplate(oEmployer, nTempModelId, false);break;
				case 3: m_oEmployMgr.setDetailTemplate((IPublishFolder)oEmployer, nTempModelId, false, 3);break;
				case 1:m_oEmployMgr.setDefaultOutline((IPublishFolder)oEmployer, nTempModelId);break;
			}
		}
		else{//Element
			m_oEmployMgr.setDetailTemplate(oEmployer, nTempModelId, false);//important:元素又没有列表页模板
		}
		
	}
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
	/**
	 * 校验给定对象的权限
	 */
	private void validateRight(User oLoginUser,IPublishFolder oObject,int nRightId,String sRightId) throws WCMException{
		// Checks the right on the object first, then climbs parent folders one level per recursive
		// call until one grants it. It throws only when the chain ends at a null parent or a
		// folder that is its own parent.
		if(AuthServer.hasRight(oLoginUser, oObject.getSubstance(), nRightId))
			return;
        IPublishFolder oParent = oObject.getParent();
        // The reference comparison stops recursion on a folder reporting itself as its parent,
        // which would otherwise loop forever.
        if (oParent != null && oParent != oObject){
			validateRight(oLoginUser, oParent, nRightId, sRightId);
			return;
        }
        throw new WCMException(I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label7","对不起，您[")+oLoginUser.getName()+I18NMessage.get(TemplateServiceHelperProvider.class, "TemplateServiceHelperProvider.label8","]没有权限执行")+sRightId+"！");
	}
	
	//对模板自身权限的校验
	private void validateRight(User oLoginUser,Template oTemplate,int nRightId,String sRightId) throws WCMException{
		// The creator, matched by user name ignoring case, bypasses the folder right check
		// entirely.
		if(oLoginUser.getName().equalsIgnoreCase(oTemplate.getCrUserName())){
			return;
		}
		validateRight(oLoginUser, oTemplate.getFolder(), nRightId, sRightId);
	}
}
