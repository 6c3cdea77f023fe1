/*
 * Records a log entry when a folder's templates are synchronised down to its child folders.
 * startLog resolves the target through findPublishFolder, which reads ObjectType and ObjectId from
 * the method context, looks up the element, checks that it is a folder and caches it under the
 * "Host" key of the context. The description names the logged-in user and the folder. The entry is
 * written against the folder's underlying persistent object. Any failure along the way is printed
 * and becomes a return value of 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 同步模板到子栏目的日志处理类
 */
public class ImpartTemplateLogger extends AbstractLogger {

	public int startLog(MethodConfig _oConf, MethodContext _oContext) {
		try {
			IPublishElement publishElement = findPublishFolder(_oContext,"Object");
			if (publishElement == null) {
				return 0;
			}
			BaseObj logObj = publishElement.getSubstance();
			User currUser = ContextHelper.getLoginUser();
			StringBuffer sbLogDesc = new StringBuffer();
			sbLogDesc.append(currUser.getName() + "从 " + publishElement.getInfo()
					+ " 同步模板到各个子栏目");
			return log(_oConf, sbLogDesc.toString(), logObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
    /**
     * Reads "<prefix>Type" and "<prefix>Id" from the context, and the prefix falls back to "Host"
     * when null; with the prefix "Object" these are ObjectType and ObjectId. A zero in either
     * value, an unknown element or a non-folder element each raises WCMException with its own
     * code, so callers get either a folder or an exception.
     */
    private IPublishFolder findPublishFolder(MethodContext _methodContext,
            String _sClassPre) throws WCMException {
        String sClassPre = _sClassPre == null ? "Host" : _sClassPre;
        int nObjectType = _methodContext.getValue(sClassPre + "Type", 0);
        if (nObjectType == 0)
            throw new WCMException(1101, "没有指定[" + sClassPre + "Type]!");

        int nObjectId = _methodContext.getValue(sClassPre + "Id", 0);
        if (nObjectId == 0)
            throw new WCMException(1101, "没有指定[" + sClassPre + "Id]!");

        IPublishElement publishElement = PublishElementFactory.lookupElement(
                nObjectType, nObjectId);
        if (publishElement == null)
            throw new WCMException(200006, "指定的对象不存在！(Type=" + nObjectType
                    + ", Id=" + nObjectId + ")");

        if (!(publishElement instanceof IPublishFolder))
            throw new WCMException(10, "指定的对象("
                    + publishElement.getInfo() + ")不是Folder!");
        // The folder is kept in the context cache under "Host" so that later steps of the same
        // request can reuse it.
        _methodContext.putContextCacheData("Host", publishElement);
        return (IPublishFolder) publishElement;
    }
	
	@Override
	public String getClassDesc() {
		return "模板导入";
	}

}
