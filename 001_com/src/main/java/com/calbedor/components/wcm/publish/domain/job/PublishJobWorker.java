/*
 * Scheduled job that publishes one element named by its job arguments, running as the user who
 * created the schedule. analyzeParams must run first: it parses the sender type and ID, sets the
 * login user in the context, and execute calls it before anything else. A folder is published only
 * when it has incremental content, is the root, or is forced by an attribute. A document of type
 * 605 is published to its own channel plus quoted channels, filtered by the user's publish right;
 * other content is published directly.
 */
package com.calbedor.components.wcm.publish.domain.job;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseStatefulScheduleWorker;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.log.LogServer;

import org.apache.log4j.Logger;

public class PublishJobWorker extends BaseStatefulScheduleWorker {
    private final static Logger logger = Logger.getLogger(PublishJobWorker.class.getName());

    private int m_nSenderType;

    private int m_nSenderId;

    private User m_oScheduleUser;

    /**
     * The context is first set to the system user so the user lookup can run. The schedule's
     * creator is then used only if found, in status 30 and not deleted; otherwise the system user
     * is kept. Parse errors are logged and reported as false rather than thrown.
     */
    protected boolean analyzeParams() {
        try {
            this.m_nSenderType = Integer.parseInt(getArgAsString("SenderType"));
            this.m_nSenderId = Integer.parseInt(getArgAsString("SenderId"));
            String userName = getArgAsString("CrUser");

            ContextHelper.initContext(User.getSystem());
            m_oScheduleUser = User.findByName(userName);
            if (m_oScheduleUser == null
                    || m_oScheduleUser.getStatus() != 30
                    || m_oScheduleUser.isDeleted())
                m_oScheduleUser = User.getSystem();
            ContextHelper.setLoginUser(m_oScheduleUser);

            return true;
        } catch (Exception ex) {
            logger.error("excute schedule publish failed", ex);
        }

        return false;
    }

    @Override
    protected void execute() throws WCMException {
        if (!analyzeParams())
            throw new WCMException(1100, "分析计划发布的参数失败!");
        // Marks the context flag at index 7 and records the loopback address as the client IP for
        // logging, since no request is present.
        ContextParameters.set(7, Boolean.TRUE);
        ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, "127.0.0.1");

        IPublishElement element = PublishElementFactory.lookupElement(
                this.m_nSenderType, this.m_nSenderId);
        if (element == null) {
            logger.error("publish failed,no element to publish!");
            return;
        }

        if (logger.isDebugEnabled())
            logger.debug("schedule publish[" + element.getInfo() + "] begin....");
        if (element instanceof IPublishContent)
            publishContent((IPublishContent) element);
        else if (element instanceof IPublishFolder)
            publishFolder((IPublishFolder) element);
        else
            logger.error("schedule publish[" + element.getInfo() + "] failed,not a valid element!");
        if (logger.isDebugEnabled())
            logger.debug("schedule publish[" + element.getInfo() + "] end.");
    }

    /**
     * A deleted folder is skipped silently. A failure while collecting incremental contents is
     * logged and the job ends without an exception, while a failure in publishing itself is
     * rethrown.
     */
    private void publishFolder(IPublishFolder _folder) throws WCMException {
        if(_folder.isDeleted())
            return;
        int nPublishType = 1;
        try {
        	IPublishElements contents = _folder.getIncreasedContents(null);
        	//非根栏目没有增量内容时，只有设置了强制计划发布才继续发布
        	if(!_folder.isRoot() && (contents == null || contents.isEmpty())){
        		//强制计划发布时改用对应的发布类型
        		if("1".equals(_folder.getSubstance().getAttributeValue("FORCESCHEDULEPUB"))){
        			nPublishType = 8;
        		}
        		else{
        			return;
        		}	
        	}
		} catch (Exception e) {
			logger.error("构造指定的["+_folder.getInfo()+"]增量发布内容失败！",e);
			return ;
		}
        
        try {
            PublishServer server = PublishServer.getInstance();
            server.publishFolder(_folder, nPublishType);
        } catch (Exception e) {
            logger.error("schedule publish[" + _folder.getInfo() + "] failed!", e);
            throw new WCMException(1100, "计划发布失败!", e);
        }
    }

    private void publishContent(IPublishContent _content) throws WCMException {
        try {
            PublishServer server = PublishServer.getInstance();
            // The content is bound to its original home folder before publishing, so later lookups
            // use that folder instead of whatever folder it was reached through.
            _content.setFolder(_content.getOriginalHome());

            // 发布文档到关联栏目上
            if (_content.getType() == 605) {
                Document document = (Document) _content.getSubstance();
                if (document == null || document.isDeleted())
                    return;

                DocumentMgr documentMgr = (DocumentMgr) DreamFactory
                        .createObjectById("DocumentMgr");
                Channels channels = documentMgr
                        .getQutoedChannels(document, 0, null);
                // The document's own channel is added to the quoted channels, so it is published
                // there as well.
                channels.addElement(document.getChannelId());
                
                // 非管理员且非系统用户需要校验发布权限
                boolean zRightCheckRequired = !m_oScheduleUser.isAdministrator() && m_oScheduleUser.getId() != 0;
                if (zRightCheckRequired) {
	                // 发布权限检测（仅发布当前用户有权限发布的栏目作为关联栏目）
	                int nRightIndex = 39;
	                // Iterates from the end so that removing an entry does not shift the indexes
	                // still to be visited.
	                for (int i = channels.size()-1; i >= 0 ; i--) {
	                    Channel channel = (Channel) channels.getAt(i);
	                    if (channel == null)
	                        continue;
	                    if (!AuthServer.hasRight(m_oScheduleUser, channel, nRightIndex)) {
	                        channels.removeAt(i, false);
	                    }
	                }
                }
                // When no channel survives the filter, nothing is published and no error is
                // raised.
                if (channels.isEmpty())
                    return;
                IPublishElements folders = PublishElementFactory
                        .makeElementsFrom(channels);
                server.publishContent(_content, folders);
            } else { // 其它内容直接发布
                server.publishContent(_content);
            }
        } catch (Exception e) {
            logger.error("schedule publish[" + _content.getInfo() + "] failed!", e);
            throw new WCMException(1100, "计划发布失败!", e);
        }
    }
}
