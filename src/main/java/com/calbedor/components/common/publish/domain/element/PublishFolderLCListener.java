/*
 * Cleans up publishing data when a folder-type object is deleted. It deletes each template the
 * folder manages, clears the template bindings the folder held as employer, removes template
 * quotes that point at the folder, and finally deletes the folder's publish configuration as the
 * logged-in user. The folder element and its configuration are resolved from the old data before
 * any deletion. Any failure becomes WCMException code 1100, and the template list is cleared on
 * every exit path.
 */
package com.calbedor.components.common.publish.domain.element;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.domain.template.TemplateQuoteMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class PublishFolderLCListener implements IObjectLCListenerOnDel {
	public PublishFolderLCListener() {
		super();
	}

	public void notifyOnDelObj(BaseObj objOldData, int nEventType)
		throws WCMException {
		
		Templates templates = null;
		try {
			int iObjType = objOldData.getWCMType();
			if(!PublishElementFactory.isFolderType(iObjType)) {
				return;
			}
	
			//删除其下的模板
			TemplateMgr templateMgr = (TemplateMgr)DreamFactory.createObjectById("TemplateMgr");
			IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom((CMSObj)objOldData); 
			// The configuration is looked up before the templates and bindings are removed, and it
			// is deleted only at the end.
			FolderPublishConfig folderPublishCfg = FolderPublishConfig.findOf(folder);
			
			templates = templateMgr.getManagedTemplates(folder, -1, null, false);
			if(templates != null) {
				// Templates are deleted one at a time, and null entries are skipped.
				for(int i = 0; i < templates.size(); i ++) {
					Template template = (Template)templates.getAt(i);
					if(template != null)
						templateMgr.delete(template);
				}
				templates.clear();
			}
			//将本对象绑定的模板删除
			((TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr"))
				.clearEmploysOfEmployer(iObjType, objOldData.getId());
		
			//删除模板对本栏目的引用关系
			((TemplateQuoteMgr)DreamFactory.createObjectById("TemplateQuoteMgr"))
				.clearQuotesOfFolder(folder);
			// A folder may have no publish configuration, in which case this step is skipped.
			if (folderPublishCfg != null) 
				folderPublishCfg.delete(ContextHelper.getLoginUser());
			
		} catch (Exception e) {
			throw new WCMException(
					1100, "Failed to delete templates in the folder to deleted!",
					e);
		}finally{
			// Also clears the list when an exception interrupted the deletion loop before the
			// clear inside the try block.
			if(null != templates)
				templates.clear();
		}
	}
}
