/*
 * After a publish service runs, this republishes every metadata class when the publish has type 8
 * and targets the website whose id list includes 3. Three guarded stages run in order. First it
 * checks that WCMCHNLDOC reports a DOCKIND field. Next it checks the context's PublishType,
 * ObjectType and ObjectIds. Last it loops over the opened ClassInfo records through PublishServer.
 * Each stage logs any exception and returns, so no failure reaches the caller.
 */
package com.calbedor.components.metadata.service.listener;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.publish.PublishFolderClassImpl;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

/**
 * 触发发布站点的仅仅发布首页对应的分类的发布
 *
 */
public class PublishListenerForPubGovInfo implements IServiceListener {

	private static Logger logger = Logger.getLogger(PublishListenerForPubGovInfo.class);

	@Override
	public void afterServiceExecuted(ServiceListenerConfig slcConfig, MethodContext context, Object objReturned) {
		//判断该WCMCHNLDOC是否有政府信息公开需要的属性
		try {
			// A null field result ends the listener before any publish happens.
			Object mapField = DBManager.getDBManager().getFieldInfo("WCMCHNLDOC", "DOCKIND");
			if(mapField == null){
				return;
			}
		} catch (Exception e) {
			logger.error("判断数据库的有效性失败！", e);
			return;
		}
		
		//如果不是政府信息公开数据的发布，则不触发分类的发布操作
		try {
			int iPublishType = context.getValue("PublishType", -1);
			if(iPublishType != 8){
				return;
			}
			
			int iObjType = context.getValue("ObjectType", -1);
			if(iObjType != WebSite.OBJ_TYPE){
				return;
			}
			
			String sObjectIds = context.getValue("ObjectIds");		//获取发布对象的ID
			// Wrapping the id list in commas makes ",3," match only a whole id: "13,3" becomes
			// ",13,3," and matches, while "13,31" does not; a null list becomes ",null," and also
			// returns here.
			if(("," + sObjectIds + ",").indexOf(",3,") < 0){
				return;
			}
		} catch (Exception e) {
			logger.error("判断是否为政府信息公开数据失败！", e);
			return;
		}

		//触发所有分类的首页发布操作
		try {
			ClassInfos classInfos = ClassInfos.openWCMObjs(null, null);
			PublishServer publishServer = PublishServer.getInstance();
			for (int i = 0, iLen = classInfos.size(); i < iLen; i++) {
				ClassInfo classInfo = (ClassInfo) classInfos.getAt(i);
				if(classInfo != null){
					// Each class is published with type 8, the same type required by the check
					// above.
					publishServer.publishFolder(
							(PublishFolderClassImpl) PublishElementFactory.makeElementFrom(classInfo), 8);
				}
			}
		} catch (Exception e) {
			logger.error("站点的仅仅发布首页触发分类的发布失败！", e);
			return;
		}
	}

}
