/*
 * Builds flow content objects for a content type. Each overload looks up the type's config through
 * the FlowConfigServer object, creates the configured class with its no-argument constructor, then
 * fills it by loading an id or by copying an existing CMS object. An unconfigured type throws
 * WCMException in both overloads. A failure while creating or filling the object is logged and
 * yields null in the id overload, but is rethrown as WCMException in the CMSObj overload.
 */
package com.calbedor.cms.process;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.config.FlowConfigServer;
import com.calbedor.cms.process.config.FlowContentTypeConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 流转内容的工厂类
 */
public class FlowContentFactory {
    /**
     * Only the id overload writes to this logger, to record load failures before it returns null.
     */
    private static Logger logger = Logger.getLogger(FlowContentFactory.class);


    /**
     * Callers must check for null, since any failure after the config lookup is logged and not
     * thrown.
     */
    public static IFlowContent makeFlowContent(int contentType, int contentId) throws WCMException {
        FlowConfigServer configServer = (FlowConfigServer) DreamFactory.createObjectById("FlowConfigServer");
        FlowContentTypeConfig config = configServer.findContentTypeConfig(contentType);
        if (config == null) {
            throw new WCMException(I18NMessage.get(FlowContentFactory.class, "FlowContentFactory.label1", "指定的类型不是可以流转的内容！[Type=") + contentType + "]");
        }
        Class flowContentClass = config.getContentClass();
        try {
            // The configured class needs an accessible no-argument constructor and must implement
            // IFlowContent; otherwise the exception is caught below.
            IFlowContent result = (IFlowContent) flowContentClass.newInstance();
            // Any exception from loading, such as an unknown id, also falls into the catch block.
            result.loadById(contentId);
            return result;
        }
        catch (Exception e) {
            logger.warn(I18NMessage.get(FlowContentFactory.class, "FlowContentFactory.label2", "载入流转内容失败！[Type=") + contentType + ",Id=" + contentId + I18NMessage.get(FlowContentFactory.class, "FlowContentFactory.label3","], 原因为：") + e.getMessage(), e);
            return null;
        }
    }


    public static IFlowContent makeFlowContent(CMSObj cmsObj) throws WCMException {
        FlowConfigServer configServer = (FlowConfigServer) DreamFactory.createObjectById("FlowConfigServer");
        // The type comes from the object itself, so a null cmsObj ends in a NullPointerException
        // here.
        FlowContentTypeConfig config = configServer.findContentTypeConfig(cmsObj.getWCMType());
        if (config == null) {
            throw new WCMException(I18NMessage.get(FlowContentFactory.class, "FlowContentFactory.label1", "指定的类型不是可以流转的内容！[Type=") + cmsObj.getWCMType() + ", ObjectInfo=" + cmsObj + "]");
        }
        Class flowContentClass = config.getContentClass();
        try {
            IFlowContent result = (IFlowContent) flowContentClass.newInstance();
            result.makeFrom(cmsObj);
            return result;
        }
        catch (Exception e) {
            // The original exception is kept as the cause.
            throw new WCMException(I18NMessage.get(FlowContentFactory.class, "FlowContentFactory.label2", "载入流转内容失败！[Type=") + cmsObj.getWCMType() + ",Id=" + cmsObj.getId() + ", ObjectInfo=" + cmsObj + "]", e);
        }
    }
}
