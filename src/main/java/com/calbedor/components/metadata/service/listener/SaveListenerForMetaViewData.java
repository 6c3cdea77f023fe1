/*
 * After a metadata-view save, copies the request's DOCLEVEL value onto the saved document and onto
 * its channel-document record, saving each as the logged-in user. The service's return value must
 * be a MetaViewData.
 */
package com.calbedor.components.metadata.service.listener;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

public class SaveListenerForMetaViewData implements IServiceListener { 
	private Logger logger = Logger.getLogger(SaveListenerForMetaViewData.class);
	@Override
	public void afterServiceExecuted(ServiceListenerConfig config,
			MethodContext objCxt, Object objReturn) {
		// A request without DOCLEVEL leaves the document's level as it is.
		if (!objCxt.containsParameter("DOCLEVEL"))
			return;
		int iDOCLEVEL = objCxt.getValue("DOCLEVEL", 0);
		MetaViewData oData = (MetaViewData) objReturn;
		try {
			Document oDocument = oData.getDocument();
			User oUser = ContextHelper.getLoginUser();
			oDocument.setDocLevel(iDOCLEVEL);
			// The document is saved before its ChnlDoc is looked up, so a failure in the second
			// step leaves the document's new level already saved.
			oDocument.save(oUser);
		
			ChnlDoc oChnlDoc = ChnlDoc.findByDocument(oDocument);
			oChnlDoc.setDocLevel(iDOCLEVEL);
			oChnlDoc.save(oUser);
		} catch (Exception e) {
			// Any exception, including one from a null document or ChnlDoc, is logged here and
			// does not reach the caller.
			logger.error(I18NMessage.get(SaveListenerForMetaViewData.class,"SaveListenerForMetaViewData.label1","保存元数据的密级时，出现异常"), e);
		}
	}

}
