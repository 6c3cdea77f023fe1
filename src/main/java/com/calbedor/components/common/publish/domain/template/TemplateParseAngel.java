/*
 * Parses templates on a background thread. Each static entry point builds a new thread around one
 * target and starts it, returning without waiting. The target is null for every unparsed template
 * in the system, a folder for the unparsed templates it manages, or a single template. run sets a
 * system-user context, dispatches on the target's type and sends each template to
 * TemplateParseMgr. A failure is logged and may send a notification, but it never stops the
 * remaining templates.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.notify.NotificationServer;
import com.calbedor.components.common.message.notify.Notifier;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;

import org.apache.log4j.Logger;

public class TemplateParseAngel extends Thread{

	private static final Logger logger = Logger.getLogger(TemplateParseAngel.class.getName());
	
	/**
	 * Fixed at construction: null, a Template, or anything else, which run casts to
	 * IPublishFolder.
	 */
	private Object m_host;
	
	/**
	 * 构造，工作目标：null为整个系统，否则为指定的栏目或模板
	 */
	private TemplateParseAngel(Object aHost){
		m_host = aHost;
	}
	
	/**
	 * 解析整个系统下的所有的未解析模板
	 */
	public static void scanAll() {
		TemplateParseAngel parseAngel = new TemplateParseAngel(null);
		parseAngel.start();
	}
	
	/**
	 * 解析指定栏目下的未解析模板
	 */
	public static void scanIn(IPublishFolder aFolder) {
		TemplateParseAngel parseAngel = new TemplateParseAngel(aFolder);
		parseAngel.start();
	}
	
	/**
	 * 解析指定的模板
	 */
	public static void scan(Template aTemplate) {
		if(aTemplate == null || aTemplate.isParsed()) 
			return;
		
		TemplateParseAngel parseAngel = new TemplateParseAngel(aTemplate);
		parseAngel.start();
	}

	/**
	 * 根据工作目标，开始工作
	 */
	public void run() {
		// Each worker sets the system user as its context before any lookup. The Templates queries
		// below read the login user from ContextHelper, so they run as that user.
		ContextHelper.initContext(User.getSystem());
		
		if(m_host == null) {
			parseAllUnparsedTemplates();
		}else if(m_host instanceof Template) {
			parseTemplate((Template) m_host, null);
		}else {
			parseUnparsedTemplatesIn((IPublishFolder) m_host);
		}
	}
	
	/**
	 * 解析整个系统中的模板
	 */
	private void parseAllUnparsedTemplates() {
		Templates templates = null;
		try {
			WCMFilter filter = new WCMFilter("", "ISPARSED=0", "");
			templates = new Templates(ContextHelper.getLoginUser());
			templates.open(filter);
			if(templates == null || templates.isEmpty())
				return;
			
			parseTemplates(templates);
		} catch(Exception err) {
			logger.error(I18NMessage.get(TemplateParseAngel.class, "TemplateParseAngel.label1", "解析尚未解析的模板发生异常！"), err);
			return;
		} finally {
			if(templates != null) {
				// Cleared in finally, whether parsing succeeded, failed or found nothing.
				templates.clear();
				templates = null;
			}
		}
	}
	
	/**
	 * 解析指定栏目下的未解析模板
	 */
	private void parseUnparsedTemplatesIn(IPublishFolder aFolder) {
		Templates templates = null;
		try {
			TemplateMgr templateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
			WCMFilter filter = new WCMFilter("", "ISPARSED=0", "");
			// Selects the folder's managed templates, narrowed by the ISPARSED=0 filter. An
			// exception here is logged with the folder's info and ends the scan.
			templates = templateMgr.getManagedTemplates(aFolder, -1, filter, true);
			if(templates == null || templates.isEmpty())
				return;
			
			parseTemplates(templates);
		} catch(Exception err) {
			logger.error(I18NMessage.get(TemplateParseAngel.class, "TemplateParseAngel.label2", "解析")
					+ aFolder.getInfo() + I18NMessage.get(TemplateParseAngel.class, "TemplateParseAngel.label3", "尚未解析的模板发生异常！"), err);
			return;
		} finally {
			if(templates != null) {
				templates.clear();
				templates = null;
			}
		}
	}
	
	private void parseTemplates(Templates aTemplates) {
		// One TemplateParseMgr is created and reused for the whole batch, and null entries are
		// skipped.
		TemplateParseMgr parseMgr = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
		int size = aTemplates.size();
		for(int idx = 0; idx < size; idx++) {
			Template curTemplate = (Template) aTemplates.getAt(idx);
			if(curTemplate == null)
				continue;
			
			parseTemplate(curTemplate, parseMgr);
		}
	}
	
	private void parseTemplate(Template aTemplate, TemplateParseMgr parseMgr) {
		try {
			// Checked again inside the worker, because scan's check ran before the thread started
			// and batch entries may already be parsed when they are reached.
			if(aTemplate.isParsed()) return;
			if(logger.isDebugEnabled()) {
				logger.debug("to parse " + aTemplate.getInfo());
			}
			if(parseMgr == null) parseMgr = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
			parseMgr.parse(aTemplate);
		} catch(Exception err) {
			logger.error(I18NMessage.get(TemplateParseAngel.class, "TemplateParseAngel.label2", "解析") + aTemplate.getInfo()
					+ I18NMessage.get(TemplateParseAngel.class, "TemplateParseAngel.label4", "发生异常！"), err);
			// Failures are caught per template, so one bad template does not end the loop in
			// parseTemplates. The full stack trace text goes into the notification.
			notifyWhenFailed(aTemplate, CMyException.getStackTraceText(err));
		}
	}
	
	private void notifyWhenFailed(Template aTemplate, String msg) {
		try {
			NotificationServer oNotificationServer = NotificationServer.getInstance();
			// A notification is sent only when the server is set to notify for this event. Any
			// error while notifying is logged and swallowed.
			if(oNotificationServer.needNotifyForEvent("Publish.WhenTempateParseAngelFailed")) {
				if(logger.isDebugEnabled()) logger.debug("to send notification on event Publish.WhenTempateParseAngelFailed");
				Notifier notifier = new Notifier();
				notifier.setParameter("TemplateInfo", aTemplate.getInfo());
				notifier.setParameter("Message", msg);
				notifier.executeOnEvent("Publish.WhenTempateParseAngelFailed");
			}
		} catch(Exception err) {
			logger.error("Failed to notify when parsing " + aTemplate.getInfo() + " failed!", err);
		}	
	}
}
