/*
 * Reacts to object deletions: when an Advisor is deleted, it removes the published wizard.xml of
 * the advisor's channel. The channel's publish element is looked up, the file is deleted under
 * that element's local publish path, and a new publish task context's file distribution then
 * withdraws the same file name. Deletions of other object types are logged as errors and ignored,
 * without an exception.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.util.CMyFile;

import org.apache.log4j.Logger;

/**
 * 删除顾问后自动撤销
 * 
 */
public class AdvisorListenerForRecall implements IObjectLCListenerOnDel {

    private static Logger logger = Logger.getLogger(AdvisorListenerForRecall.class);

    /**
     * 删除后
     */
    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
        if (!(obj instanceof Advisor)){
            logger.error("Listener[" + this.getClass() + "]不能监听对象[" + obj.getClass() + "]的删除！");
            return;
        }
        // The name is fixed, so the file is one per channel, not one per advisor.
        String fileName = "wizard.xml";
        Advisor advisor = (Advisor) obj;
        int columnId = advisor.getChannelId();
        IPublishElement ele = null;
        // Throws when the channel's element cannot be found, so in that case nothing is deleted or
        // withdrawn.
        ele = makeElement(columnId);
                
        String publishPath = new PublishPathCompass().getLocalPath(ele, false);
        // The file name is appended directly to the path that getLocalPath returns.
        CMyFile.deleteFile(publishPath + fileName);
        
        // The context is built with null arguments only to reach its file distribution for the
        // withdrawal.
        PublishTaskContext pubCtx = new PublishTaskContext(null,null);
        pubCtx.getFileDistributeShip().withdrawFile(fileName,ele);
    }
    
    /**
     * 根据栏目ID构建要素（Element）
     * @param channelId
     * @return
     * @throws WCMException
     */
    private IPublishElement makeElement(int channelId) throws WCMException {
        // 101: 栏目对象类型
        IPublishElement element = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, channelId);
        // The error text is the localized prefix, then the channel id, then the localized suffix,
        // with the Chinese strings as defaults.
        if (element == null) {
            throw new WCMException(I18NMessage.get(AdvisorListenerForRecall.class, "AdvisorListenerForRecall.label1", "指定的栏目[Id=") + channelId 
                            + I18NMessage.get(AdvisorListenerForRecall.class, "AdvisorListenerForRecall.label2", "]不存在！"));
        }
        return element;
    }

}
