/*
 * Keeps widget instance rows in step with templates whose VISUAL property is true. On delete, it
 * removes the instances stored under the template id, together with their parameters. On add or
 * modify, it reads the TRS_WIDGET tags in the template text and picks one of three actions: clone
 * the referenced instances and rewrite their ids in the text, attach instances that have no
 * template to this template, or do nothing. The regex and the widget instance manager are static
 * and shared by every call.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TemplateLCListenerVisualTemplate implements IObjectLCListenerOnBeforeAdd,IObjectLCListenerOnDel,IObjectLCListenerOnModify{
	private static Logger logger = Logger.getLogger(TemplateLCListenerVisualTemplate.class);
	
	/**
	 * Case-insensitive, multiline: group 1 is the tag up to id=, group 2 the quoted digits, group
	 * 3 the rest up to '>'; e.g. <trs_widget name="x" id="12" > gives "<trs_widget name="x" ",
	 * "12", " >".
	 */
	private static Pattern m_oInstancePattern = Pattern.compile("(?im)(<trs_widget[^>]+)id=[\"'](\\d+)[\"']([^>]*>)");
	private static IWidgetInstanceMgr m_oWidgetInstMgr = (IWidgetInstanceMgr)DreamFactory.createObjectById("IWidgetInstanceMgr");
	/**
	 * Mode codes returned by guessMode and switched on in notifyOnBeforeAddObj.
	 */
	private static final int NORMAL_TEMPLATE=0;
	private static final int CLONE_INSTANCE=2;
	private static final int UPDATE_TEMPLATE_ID=4;
	/**
	 * Parameters are deleted first because their subquery finds instances by templateid; deleting
	 * instances first would leave the parameter rows unmatched. Each SQL failure is logged and
	 * swallowed, so the template delete still proceeds.
	 */
	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		if(!(obj instanceof Template))
			return;
		Template oTemplate = (Template)obj;
		
		if(!oTemplate.getPropertyAsBoolean("VISUAL", false))
			return;
		
		int nTemplateId = oTemplate.getId();
		
		StringBuffer sb = new StringBuffer();
		sb.append("delete from ").append("XWCMWIDGETINSTPARAMETER");
		sb.append(" where WidgetInstId in ( select WidgetInstanceId from ").append("XWCMWIDGETINSTANCE");
		sb.append(" where templateid=").append(nTemplateId);
		sb.append(")");
		
		try{
			DBManager.getDBManager().sqlExecuteUpdate(sb.toString());
		}catch(Exception ex){
			logger.info("删除专题后，执行删除资源实例变量的sql出错",ex);
		}
		
		StringBuffer sb2 = new StringBuffer();
		sb2.append("delete from ").append("XWCMWIDGETINSTANCE");
		sb2.append(" where TEMPLATEID=").append(nTemplateId);
		
		try{
			DBManager.getDBManager().sqlExecuteUpdate(sb2.toString());
		}catch(Exception ex){
			logger.info("删除专题后，执行删除资源实例的sql出错",ex);
		}
		
	}

	public void notifyOnBeforeAddObj(BaseObj obj) throws WCMException {
		logger.debug("buildRelationBetweenTempAndWidget...");

		if(!(obj instanceof Template))
			return;
		
		Template oTemplate = (Template)obj;
		
		//如果不是可视化模板，不作处理
		if(!oTemplate.getPropertyAsBoolean("VISUAL", false))
			return;

		// An id is assigned before the mode is chosen, because cloning and linking both write
		// template.getId() into instances, and guessMode compares instance template ids with it.
		if(obj.getId()==0)
			obj.setNextId();
		
		switch(guessMode(oTemplate)){
		case CLONE_INSTANCE:{
			// The template text is replaced with a copy whose TRS_WIDGET ids point at the new
			// clones.
			oTemplate.setText(cloneWidgetInstanceAndUpdateTemplateText(oTemplate));
			break;
		}
		case UPDATE_TEMPLATE_ID:{
			updateWidgetInstanceTemplate(oTemplate);
			break;
		}
		default:
			break;
		}
	}
	

	/**
	 * Modify runs the add logic again; once the instances belong to this template, guessMode
	 * returns NORMAL_TEMPLATE and nothing changes.
	 */
	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		notifyOnBeforeAddObj(obj);
	}

	/**
	 * Only the first TRS_WIDGET tag decides the mode. For a template with id 9: owner 0 gives
	 * UPDATE_TEMPLATE_ID, owner 9 gives NORMAL_TEMPLATE, and owner 7 gives CLONE_INSTANCE. A
	 * missing id, an unknown instance or any parse error falls back to NORMAL_TEMPLATE.
	 */
	private int guessMode(Template template){
		String sOriTempText = template.getFinalPropertyAsString("TempText");

		if(CMyString.isEmpty(sOriTempText))
			return NORMAL_TEMPLATE;
		try{
			TagDocument documentReader = TagDocumentReader.read(sOriTempText);
			
			Iterator items = documentReader.findItems("TRS_WIDGET");
			
			if(!items.hasNext())
				return NORMAL_TEMPLATE;
			
			TagItem tag = (TagItem)items.next();
			
			String instId = tag.getAttribute("id");
			
			if(CMyString.isEmpty(instId)){
				logger.error("猜测模板创建方式时，出现了没有预期的情况，这种情况是不应该存在的：[可视化模板中置标TRS_Widget的实例id竟然没有出现]");
				return NORMAL_TEMPLATE;
			}
			
			WidgetInstance inst = WidgetInstance.findById(Integer.parseInt(instId));
			
			if(inst==null){
				logger.error("猜测模板创建方式时，出现了没有预期的情况，这种情况是不应该存在的：[可视化模板中置标TRS_Widget的实例id对应的对象竟然不存在]");
				return NORMAL_TEMPLATE;
			}
			
			if(inst.getTemplateId()==0){
				return UPDATE_TEMPLATE_ID;
			}
			
			if(inst.getTemplateId()==template.getId())
				return NORMAL_TEMPLATE;
			
			return CLONE_INSTANCE;
		}catch (Exception ex) {
			logger.info("猜测模板创建方式时，获取模板中的资源实例置标TRS_WIDGET出现错误",ex);
		}
		return NORMAL_TEMPLATE;
	}
	
	/**
	 * 大多数情况下模板中都是包含资源实例集合
	 * @param template
	 * @throws WCMException
	 */
	private String  cloneWidgetInstanceAndUpdateTemplateText(Template template) throws WCMException{
        // Uses the regex rather than the tag parser; empty text returns "", which then becomes the
        // template text.
        String sOriTempText = template.getFinalPropertyAsString("TEMPTEXT");

        if(CMyString.isEmpty(sOriTempText))
            return "";
		
        StringBuffer oNewTempTextBuffer = new StringBuffer(sOriTempText.length());
        
        User user = ContextHelper.getLoginUser();
        
        Matcher oMatcher = m_oInstancePattern.matcher(sOriTempText);
        int matchEnd = 0,ret = 0,i=0;
        // Each match copies the gap since the previous match, then group 1, the new id and group
        // 3. E.g. a<trs_widget id='5'>b with instance 5 cloned as 42 becomes a<trs_widget
        // id="42">b, always in double quotes.
        while(oMatcher.find()){
            oNewTempTextBuffer.append(sOriTempText.substring(matchEnd, oMatcher.start()));
            
            matchEnd = oMatcher.end();
            oNewTempTextBuffer.append(oMatcher.group(1));

            WidgetInstance instance = WidgetInstance.findById(Integer.parseInt(oMatcher.group(2)));
            
            // Every match makes its own clone, saved as the logged-in user, so an id repeated in
            // the text yields separate clones.
            WidgetInstance newInstance = m_oWidgetInstMgr.clone(instance);
            
            newInstance.setTemplateId(template.getId());
            
            newInstance.save(user);
            
            oNewTempTextBuffer.append("id=\"").append(newInstance.getId()).append("\"");
            oNewTempTextBuffer.append(oMatcher.group(3));
        }

        // Text after the last match is appended, or the whole text when nothing matched.
        if(matchEnd < sOriTempText.length()){
        	oNewTempTextBuffer.append(sOriTempText.substring(matchEnd));
        }
        
        return oNewTempTextBuffer.toString();
	}
	
	//把模板中引用的资源实例关联到当前模板
	private void updateWidgetInstanceTemplate(Template oTemplate){
		String oTempText = oTemplate.getFinalPropertyAsString("TempText");
		
		if(CMyString.isEmpty(oTempText)){
			return ;
		}
		
		// var collects one "?," per tag, and keys collects the matching ids; a tag without an id
		// contributes 0.
		StringBuffer var = new StringBuffer();
		
		StringBuffer keys  = new StringBuffer();
		try{
			TagDocument documentReader = TagDocumentReader.read(oTempText);
			
			Iterator items = documentReader.findItems("TRS_WIDGET");
			
			while(items.hasNext()){
				TagItem tag = (TagItem)items.next();
				var.append("?,");
				keys.append(tag.getIntAttribute("id", 0)).append(",");
			}			
		}catch (Exception ex) {
			logger.info("保存可视化模板时，获取模板中的资源实例置标TRS_WIDGET出现错误",ex);
		}
		
		// No tags, or a parse error before the first tag, means no update.
		if(var.length()<=0)
			return;
		
		// Drops the trailing commas left by the loop.
		var.setLength(var.length()-1);
		keys.setLength(keys.length()-1);
		
		StringBuffer sql = new StringBuffer();
		sql.append("update ").append("XWCMWIDGETINSTANCE");
		sql.append(" set templateid=? ");
		sql.append(" where ").append("WIDGETINSTANCEID");
		sql.append(" in (").append(var).append(")");
		
		//把模板id和资源实例的id序列拼接为整型数组
		keys.insert(0,oTemplate.getId()+",");
		
		try {
			DBManager.getDBManager().sqlExecuteUpdate(new String[]{sql.toString()}, CMyString.splitToInt(keys.toString(), ","));
		} catch (WCMException ex) {
			logger.info("保存可视化模板时，执行sql更新建立模板与资源实例id的关联时出现错误",ex);
		} 
		
	}

}
