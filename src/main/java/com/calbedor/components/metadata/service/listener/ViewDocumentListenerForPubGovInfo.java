/*
 * After a document publish with no failures, this republishes the metadata classes linked to the
 * published channel documents, then each of their ancestor classes. It first checks that
 * WCMCHNLDOC reports a DOCKIND field. It then requires the object ids to be a comma-separated
 * number list with at least one record of DocKind 39. Finally it opens the matching ClassInfo
 * records through an XWCMCLASSINFOVIEW filter. Each stage logs exceptions and returns.
 */
package com.calbedor.components.metadata.service.listener;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.publish.PublishFolderClassImpl;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 触发政府信息公开文档对应分类的发布
 *
 */
public class ViewDocumentListenerForPubGovInfo implements IServiceListener {

	private static Logger logger = Logger.getLogger(ViewDocumentListenerForPubGovInfo.class);
	@SuppressWarnings("unchecked")
	@Override
	public void afterServiceExecuted(ServiceListenerConfig slcConfig,
			MethodContext oContext, Object objReturned) {
		Reports oRep = (Reports)objReturned;
		// A null or an empty failed list both count as a clean publish.
		boolean bContinue = oRep.getFailedReporter() == null || oRep.getFailedReporter().isEmpty();//发布有错误时不触发
		if (!bContinue) {
			return;
		}
		
		//判断该WCMCHNLDOC是否有政府信息公开需要的属性
		try {
			Object mapField = DBManager.getDBManager().getFieldInfo("WCMCHNLDOC", "DOCKIND");
			if(mapField == null){
				return;
			}
		} catch (Exception e) {
			logger.error("判断数据库的有效性失败！", e);
			return;
		}
		
		//如果不是政府信息公开文档的发布，则不触发分类的发布操作
		try {
			String sObjectIds = oContext.getObjectIds();
			//只允许逗号分隔的数字ID拼入SQL
			if (sObjectIds == null || !sObjectIds.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*")) {
				return;
			}
			String sSql = "select count(*) from WCMChnlDoc where RecId in(" + sObjectIds + ") and DocKind=" + 39;
		
			int iResult = DBManager.getDBManager().sqlExecuteIntQuery(sSql);
			if(iResult <= 0){
				return;
			}
		} catch (Exception e) {
			logger.error("判断是否为政府信息公开数据失败！", e);
			return;
		}
		
		//触发发布分类的发布
		try {
			// Holds keys of classes already published so a shared ancestor is published once per
			// call; the directly linked classes are added but not checked against it.
			ArrayList alClassId = new ArrayList();	//用于保存当前经过过滤的分类ID，避免重复发布
			
			// Reuses the id list validated above; the subquery turns channel-document record ids
			// into document ids matched against each class's MetaDataId.
			String sSQL = "MetaDataId in(select DocId from WCMChnlDoc where RecId in(" + oContext.getObjectIds() + ") )";
			WCMFilter oFilter = new WCMFilter("XWCMCLASSINFOVIEW", sSQL, "");
				
			ClassInfos classInfos = ClassInfos.openWCMObjs(null, oFilter);
			PublishServer publishServer = PublishServer.getInstance();
			for (int i = 0, iLen = classInfos.size(); i < iLen; i++) {
				ClassInfo classInfo = (ClassInfo) classInfos.getAt(i);
				if(classInfo != null){
					// Classes linked directly to a document use publish type 1, while ancestors
					// below use type 8.
					publishServer.publishFolder(
							(PublishFolderClassImpl) PublishElementFactory.makeElementFrom(classInfo), 1);
					
					alClassId.add(classInfo.getKey());	//已发布分类的ID
					
					classInfo = ClassInfo.findById(classInfo.getParentId());	//父分类
					//根据当前分类循环向上取得其父分类
					while(classInfo != null && !alClassId.contains(classInfo.getKey())){
						publishServer.publishFolder(
								(PublishFolderClassImpl) PublishElementFactory.makeElementFrom(classInfo), 8);
						alClassId.add(classInfo.getKey());
						
						classInfo = ClassInfo.findById(classInfo.getParentId());
					}
				}
			}
		} catch (Exception e) {
			logger.error("触发发布分类的发布失败！", e);
			return;
		}
	}

}
