/*
 * After a channel's parent changes, it revalidates the channel's detail and outline template
 * assignments against the new ancestry. The listener acts only for Channel objects whose PARENTID
 * changed and whose type is neither 1 nor 2, and only when a folder publish config exists. It
 * builds a comma-separated id list made of the new ancestors followed by the channel itself. A
 * template stays assigned if it is root-level, or if a WCMTEMPLATE row places it under folder type
 * 101 within that list. Any other template is dropped.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * 栏目移动后，检查该栏目的详细模板和列表模板在新的父栏目链下是否仍然可用，
 * 不可用的模板自动重置。
 */
public class WCMFolderPublishConfigLCListener implements IObjectLCListenerOnModify {
	private static Logger s_logger = Logger.getLogger(WCMFolderPublishConfigLCListener.class);
	
	public WCMFolderPublishConfigLCListener(){
		
	}
	
	@Override
	public void notifyOnModifyObj(final BaseObj folder, int nEventType) throws WCMException {
		if (!isListening(folder)) {
			return;
		}
		int folderType = folder.getWCMType();
		int folderId   = folder.getId();
		// This lookup uses the same type and id as folderType and folderId above; a null result
		// means no template settings to check.
		WCMFolderPublishConfig config = WCMFolderPublishConfig.findOf(folder.getWCMType(), folder.getId());
		
		//获取栏目的父id，以便检查其相关配置是否有效
		int newParentId = folder.getNewPropertyAsInt("PARENTID", 0);
        if(config != null) { 
			IPublishFolder pFolder = (IPublishFolder) PublishElementFactory.lookupElement(folderType, folderId);
			
			// Example: the new parent is 12, whose parent is 5, whose parent is 0, and the channel
			// is 30; the chain is "12,5," plus 30, giving "12,5,30".
			String newFolderIdChain = getParentIdChain(newParentId)+folderId;
			TemplateEmployMgr tempMgr = config.getTemplateEmployMgr();
			DBManager dbMgr = DBManager.getDBManager();
			
			////////////////////////////////详细模板的匹配情况，如果不匹配，自动重置////////////////////////////
			Template detailTemplate = tempMgr.getDetailTemplate(pFolder);
			if(detailTemplate != null && !isExistsTemplate(newFolderIdChain,detailTemplate,dbMgr)){
				// Passing 0 as the template id clears the detail template once it is no longer
				// reachable from the new chain.
				tempMgr.setDetailTemplate(pFolder, 0, true);
			}
			////////////////////////////////详细模板的匹配情况处理结束/////////////////////////////////////////////////////
			
			////////////////////////////////列表模板的匹配情况，如果不匹配，自动重置/////////////////////////////
			Templates outlineTemps = tempMgr.getOutlineTemplates(pFolder);
			// With no outline templates there is nothing to revalidate, so the method returns
			// here.
			if(outlineTemps.isEmpty()) return;
			String exsitIds = "";
			boolean isIllegal = false;
			for(int j=0;j<outlineTemps.size();j++){
				Template temp = (Template) outlineTemps.getAt(j);
				if(isExistsTemplate(newFolderIdChain,temp,dbMgr)){
					// Kept ids gather with a leading comma; for example, templates 7 and 9 give
					// ",7,9".
					exsitIds = exsitIds + ","+temp.getId();
				}else{
					isIllegal = true;
				}
			}
			// When no outline template survives, "0" is written instead of an empty list.
			if("".equals(exsitIds)){
				exsitIds = "0";
				isIllegal = true;
			}
			// The list is rewritten only if at least one template was dropped; if 7, 9 and 11 were
			// assigned and 11 is outside the chain, ",7,9" is stored.
			if(isIllegal){
				tempMgr.setOutlineTemplates(pFolder, exsitIds, true);
			}
			///////////////////////////////列表模板的匹配情况处理结束///////////////////////////////////////////////////
	
        }
	}
	
	/**
	 * Returns true for a template whose folder is the root. Otherwise it returns true when the
	 * query over the id chain yields a positive value. Any exception is logged and gives false, so
	 * the template is then treated as unavailable and reset.
	 */
	private boolean isExistsTemplate(String folderIds,Template template,DBManager dbMgr){
		if(template == null) return false;
		//如果模板是全局模板，则肯定可以影响子结点模板
		try {
			if(template.getFolder().isRoot()) return true;
			String sql = "SELECT TEMPID FROM WCMTEMPLATE WHERE TEMPID="+template.getId()+
						" and FolderType="+101+
						" and FolderId in("+folderIds+")";
			return dbMgr.sqlExecuteIntQuery(sql) > 0;
		} catch (Exception e) {
			s_logger.error("template exists checked failed", e);
		}
		return false;
	}

	/**
	 * 验证对象是否需要监听
	 */
	private boolean isListening(BaseObj object) {
		// The cast is reached only after isValidInstance has confirmed a Channel, because &&
		// short-circuits.
		return isValidInstance(object) && isNotifyNeeded((Channel) object);
	}
	
	/**
	 * 验证对象是否为栏目类型
	 */
	private boolean isValidInstance(BaseObj folder) {
		return folder != null && folder instanceof Channel;
	}
	
	/**
	 * 检查是否需要通知监听器：父栏目发生变化且不是映射栏目
	 */
	private boolean isNotifyNeeded(Channel folder) {
		return folder.isChangeProperty("PARENTID") && !isSpecial(folder) ;
	}
	
	/**
	 * 是否为映射栏目
	 */
	private boolean isSpecial(Channel folder){
		return 1 == folder.getType() || 2 == folder.getType() ;
	}
	
	/**
	 * 获取父栏目id链（逗号分隔并以逗号结尾），一直追溯到最顶层栏目
	 */
	private String getParentIdChain(int parentId) throws WCMException{
		String parentIdChain = "";
		if(parentId != 0){
			Channel folder = Channel.findById(parentId);
			parentIdChain = parentIdChain + parentId +","+getParentIdChain(folder.getParentId());
		}
		return parentIdChain;
	}
	
	/**
	 * Prints the ancestor chain of channel 12 to standard output.
	 */
	public static void main(String args[]){
		WCMFolderPublishConfigLCListener c = new WCMFolderPublishConfigLCListener();
		try {
			System.out.println("test:"+c.getParentIdChain(12));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
