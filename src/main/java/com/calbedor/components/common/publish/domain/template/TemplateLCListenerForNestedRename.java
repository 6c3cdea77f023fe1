/*
 * Keeps nest records in step with template renames. On a modify event for a Template whose
 * TEMPNAME changed, it finds the templates recorded as nesting it and asks TemplateMgr to replace
 * the old name with the new one in them. Both managers are created through DreamFactory on first
 * use and cached on the listener instance.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

public class TemplateLCListenerForNestedRename implements IObjectLCListenerOnModify
{
	private static Logger s_logger = Logger.getLogger(TemplateLCListenerForNestedRename.class);

	public void notifyOnModifyObj(BaseObj baseObj, int nEventType) throws WCMException
	{
		if(!(baseObj instanceof Template))
		{
			s_logger.error("Listener["+TemplateLCListenerForNestedRename.this.getClass()
					+I18NMessage.get(TemplateLCListenerForNestedRename.class, "TemplateLCListenerForNestedRename.label1", "]不能监听对象[")
					+ baseObj.getClass()+I18NMessage.get(TemplateLCListenerForNestedRename.class, "TemplateLCListenerForNestedRename.label2", "]的删除！"));
			return;
		}
		// Changes to any other property return here, before any database lookup.
		if(!baseObj.isChangeProperty("TEMPNAME"))
			return;
		Template template = (Template) baseObj;
		
		Templates nst_templates = getTemplateNestMgr().getTemplatesNested(template);
		if(nst_templates == null || nst_templates.size() <= 0)
			return;
		
		// The code treats getPropertyAsString as the name still stored and getNewPropertyAsString
		// as the pending one, so it depends on running before the new value is applied.
		String strOldName = baseObj.getPropertyAsString("TEMPNAME");
		String strNewName = baseObj.getNewPropertyAsString("TEMPNAME");
		
		getTemplateMgr().updateNestedTemplateName(nst_templates, strOldName, strNewName);
	}
	
	/**
	 * Filled on the first call of getTemplateNestMgr and reused afterwards.
	 */
	private TemplateNestMgr m_oTemplateNestMgr = null;
	private final TemplateNestMgr getTemplateNestMgr()
	{
		if(m_oTemplateNestMgr == null)
		{
			m_oTemplateNestMgr = (TemplateNestMgr) DreamFactory.createObjectById("TemplateNestMgr");
		}
		return m_oTemplateNestMgr;
	}
	
	private TemplateMgr m_oTemplateMgr = null;
	private final TemplateMgr getTemplateMgr()
	{
		if(m_oTemplateMgr == null)
		{
			m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
		}
		return m_oTemplateMgr;
	}
}
