/*
 * Cleans up after channel objects when they are deleted or modified. On delete, it runs three
 * independent steps in order: it removes the channel's publishable-status config, removes
 * schedules whose sender is the channel, and then, unless the object is already flagged as
 * deleted, withdraws the channel's published files. On modify, it deletes the publish folder when
 * the new STATUS is -1 or SITEID has changed. Each step has its own try block, so a failure is
 * logged and does not stop the steps after it.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.Schedules;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PageDestroyer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

public class WCMFolderLCListener implements IObjectLCListenerOnDel,IObjectLCListenerOnModify {
	
    private static Logger logger = Logger.getLogger(WCMFolderLCListener.class);
	
    /**
     * 同步移除发布目录
     */
	public void notifyOnDelObj(BaseObj baseobj, int nEventType)  {
        // Only BaseChannel instances are handled; any other object is logged as an error and
        // ignored, with nothing thrown.
        if(!(baseobj instanceof BaseChannel)){
            logger.error("Listener["+getClass()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label1", "]不能监听对象[")+baseobj.getClass()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label2", "]的删除！"));
            return;
        }
		BaseChannel folder = (BaseChannel)baseobj;
		try{
	        // The config is found by the channel's WCM type and id; with no config there is
	        // nothing to delete.
	        WCMPubStatusConfig config = WCMPubStatusConfig.findOf(folder.getWCMType(), folder.getId());
	        if(config!=null){
	        	config.delete(ContextHelper.getLoginUser());
	        }
	    }catch(Throwable t){
	    	logger.error(I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label3", "删除[")+folder.getInfo()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label4", "]可发布状态配置信息失败!"), t);
	    }
	    try{
	        // The system user is the fallback; if reading the login user throws, the system user
	        // is kept, so schedule cleanup still runs without a login context.
	        User currUser = User.getSystem();
	        try{
	            currUser = ContextHelper.getLoginUser();
	        }
	        catch(Exception ignored) { }
	        Schedules schs = new Schedules(currUser);
	        // The two placeholders in the where clause are bound in the order the values are
	        // added: the channel's WCM type first, then its id.
	        WCMFilter filter = new WCMFilter("", "", "");
	        filter.setWhere("SENDERTYPE=? and SENDERID=?");
	        filter.addSearchValues(folder.getWCMType());
	        filter.addSearchValues(folder.getId());
	        schs.open(filter);
	        schs.removeAll(true);
		}
	    catch(Throwable t2)
         {
           logger.error("clear schedule on object delete failed.", t2);
         }

	    // 对象已从数据库中删除时，不再撤除其发布的文件
        if (folder.isDeleted())return;
	    try {
			// The channel is converted into its publish-element form so the withdrawal can cover
			// the folder together with its subfolders and documents.
			IPublishFolder pFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(folder);
			
			//移除该目录及其下子目录和子文档的发布(删除目录发布的文件)
			PageDestroyer.withdraw(pFolder,null);
	    } catch (Throwable e) {
	    	logger.error(I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label5", "同步撤除[")+folder.getInfo()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label6", "]发布目录出现异常！"), e);
	    	
	    }        
	}

    /*
     * 栏目被删除或站点变更时，同步删除发布目录
     */
	public void notifyOnModifyObj(BaseObj baseobj, int nEventType)
	{
        if(!(baseobj instanceof BaseChannel)){
            logger.error("Listener["+getClass()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label1", "]不能监听对象[")+baseobj.getClass()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label7", "]的修改！"));
            return;
        }
        BaseChannel baseobjnew = (BaseChannel) baseobj;
        // STATUS is read from the pending new values with default 0; only -1 counts as deleted.
        int isdeleted = baseobjnew.getNewPropertyAsInt("STATUS", 0);
        //当前栏目是否删除
        boolean isDeletedStatus = (isdeleted == -1)?true:false;
        //当前栏目是否修改站点
        boolean isSiteIdChange = baseobjnew.isChangeProperty("SITEID");
        // pFolder stays null if building the publish element throws; that error is logged
        // separately from the deletion error.
        IPublishFolder pFolder = null;
        try {
			 pFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(baseobjnew);
		} catch (Throwable e) {
			logger.error(I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label8", "构造[")+baseobjnew.getInfo()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label9", "]Folder出现异常！"), e);
        }
        try {
			
			// Either condition is enough: a channel moved from site 3 to site 5 has a changed
			// SITEID, so its publish folder is deleted even though STATUS is not -1.
			if (isDeletedStatus || isSiteIdChange) {
				PublishServer.getInstance().deleteFolder(pFolder, false);
			} 
		} catch (Throwable e) {
			logger.error(I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label5", "同步撤除[")+baseobjnew.getInfo()+I18NMessage.get(WCMFolderLCListener.class, "WCMFolderLCListener.label6", "]发布目录出现异常！"), e);
		}
	}
}
