/*
 * Mirrors document lifecycle events to MAS by sending exSelect or exUnSelect GET requests. Add and
 * modify events on metadata-table objects collect the values of the view's type 20 and 21 fields
 * into a comma list and send it with exSelect. Delete events on ChnlDoc objects send exUnSelect
 * with the document id when the document's view has such fields. Each event does its work on a new
 * thread and sends the request through the MASClientServer registered under its class name, so
 * that server must be started first. Failures are logged and do not reach the caller.
 */
package com.calbedor.mas;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.TRSConfigServer;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.HttpClientBuddy;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 监听元数据和文档，将视频字段的id同步到MAS
 * 监听器的作用：
 * 1. 元数据表保存的时候，从元数据视图帅选出视屏字段
 * 2. 将视频字段的值通过exSelect同步到mas
 * 3. 文档删除时通过exUnSelect同步到mas
 */
public class MetaDataLCListenerForMASDocument implements
		IObjectLCListenerOnAdd, IObjectLCListenerOnDel,
		IObjectLCListenerOnModify {
	
	private static Logger logger = Logger.getLogger(MetaDataLCListenerForMASDocument.class);
	
	/**
	 * Fetched once from the factory in the constructor, then used from every worker thread.
	 */
	private IMetaDataDefCacheMgr oMetaDataDefCacheMgr;
	
	//mas的几个接口,select和unselect
	enum Method{ exSelect, exUnSelect }
	
	public MetaDataLCListenerForMASDocument() {
		oMetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	}
	
	//与mas的exselect方法同步
	private void doActionSelect(BaseObj objAdded, Method method) throws WCMException {
		// Other object types, and tables whose name does not start with WCMMetaTable, are ignored
		// without a request.
		if(objAdded instanceof CMSObjDefaultImpl && objAdded.getDbTableName().startsWith("WCMMetaTable")){
			int nMetaDataId = objAdded.getPropertyAsInt("MetaDataId", 0);
			MetaViewData metaViewData = MetaViewData.findById(nMetaDataId);
			if(metaViewData == null){
				return;
			}
			MetaView metaView = metaViewData.getMetaView();
			if(metaView == null){
				return;
			}
			
			int nMetaViewId = metaView.getId();
			//从元数据中帅选出视屏字段
			Map mapFields = oMetaDataDefCacheMgr.getMetaViewFields(nMetaViewId, 20);
			// Merges the type 21 fields into the type 20 map; a name found in both appears once,
			// so its value is sent once.
			mapFields.putAll(oMetaDataDefCacheMgr.getMetaViewFields(nMetaViewId, 21));
			if(mapFields.isEmpty()){
				logger.debug("元数据视图["+nMetaViewId+"]中没有视频字段~~");
				return;
			}
			Iterator iterator = mapFields.keySet().iterator();
			StringBuffer sb = new StringBuffer();
			while (iterator.hasNext()) {
				String fieldName = (String) iterator.next();
				String value = metaViewData.getPropertyAsString(fieldName);
				logger.debug("视频字段值为： "+value);
				// Empty values are skipped, so fields valued 12, empty and 7 give the list 12,7
				// with no blank entries.
				if(CMyString.isEmpty(value) || value == null){
					continue;
				}
				sb.append(value);
				sb.append(",");
			}
			//去掉末尾的逗号
			if(sb.length() > 0){
				// Drops the trailing comma; if every value was empty, the list stays empty and
				// exSelect is still sent with an empty id.
				sb.setLength(sb.length()-1);
			}
			//将mas选出的视屏id同步到mas
			getHttpClientToMAS( method, nMetaDataId, sb.toString() );
		}
	}
	
	//与mas的exunselect方法同步
	private void doActionUnSelect(BaseObj objDeleted, Method method) throws WCMException{
		// The type check guards the cast below; any other object is ignored.
		if(objDeleted != null && objDeleted.getWCMType() == ChnlDoc.OBJ_TYPE) {
			ChnlDoc chnlDoc = ((ChnlDoc)objDeleted);
			int docKind = chnlDoc.getPropertyAsInt("DOCKIND", 0);
			// A DOCKIND of 0, including a missing property, stops here; any other value is used as
			// the MetaView id.
			if(docKind == 0){
				return;
			}
			MetaView metaView = MetaView.findById(docKind);
			if(metaView == null){
				return;
			}
			// Fields of types 20 and 21 are checked here, as in select.
			Map oMetaVideoViewFields = oMetaDataDefCacheMgr.getMetaViewFields(metaView.getId(), 20);
			oMetaVideoViewFields.putAll(oMetaDataDefCacheMgr.getMetaViewFields(metaView.getId(), 21));
			// A view without type 20 or 21 fields sends nothing.
			if(oMetaVideoViewFields.isEmpty()){
				return;
			}
			//与mas同步, exunselect
			getHttpClientToMAS( method, chnlDoc.getDocId(), null );
		}
	}
	//向mas发送相关请求
	private void getHttpClientToMAS( Method method, int docId, String id ) throws WCMException{
		String sMasUrl = ConfigServer.getServer().getSysConfigValue("MAS_HOST_URL", "http://mas.example/mas/openapi/pages.do");
		
		HttpClientBuddy oHttpBuddy = new HttpClientBuddy("UTF-8");
		StringBuffer sbBuf = new StringBuffer();
		sbBuf.append("method=").append(method.toString());
		sbBuf.append("&appKey=").append( MediaHelper.getMasAppKey());
		// Only exUnSelect passes null, so its query has no id, while docId is always added. For
		// exSelect the docId is the MetaDataId: ids 12,7 on metadata 35 end the query in
		// id=12,7&docId=35.
		if(id != null) {
			//同步上传的视屏id
			sbBuf.append("&id=").append(id);
		}
		sbBuf.append("&docId=").append(docId);
		if(logger.isDebugEnabled()){
			logger.debug("向MAS端同步: "+sMasUrl+"?"+sbBuf.toString());
		}
		String url = sMasUrl + "?"+ sbBuf.toString();
		
		try {
			// Looked up by the name that the MASClientServer constructor registers.
			MASClientServer server = (MASClientServer)TRSConfigServer.findConfigServerById(MASClientServer.class.getName());
			String sProxyResult = server.getContentFromURL(url);
			// Null means a non-200 status; turning it into an exception routes it to the single
			// error log below.
			if(sProxyResult == null) {
				throw new Exception("指定的MAS的URL无效？[服务地址="+url+"]");
			}
			if(logger.isDebugEnabled()){
				logger.debug("[ "+ sProxyResult +" ]");
			}
		} catch (Exception e) {
			// Every failure ends here and is not rethrown, so neither the event thread nor the
			// caller sees it.
			logger.error("与MAS交互错误！[服务地址="+url+"]");
		}
	}
	
	public void notifyOnAddObj(final BaseObj objAdded) throws WCMException {
		logger.debug("同步新建文档的DOCID与MASID...");
		
		// The request runs on its own thread so the save that fired the event does not wait on
		// MAS; errors thrown inside are logged there.
		new Thread(new Runnable(){
			public void run(){
				try{
					doActionSelect(objAdded, Method.exSelect);
				}catch(Exception e){
					logger.error("新建文檔時同步失敗！",e);
				}
			}
		}).start();
	}

	@Override
	public void notifyOnModifyObj (final BaseObj objModified, int nEventType) throws WCMException {
		// Only event type 2 is synced; every other modify event returns without starting a thread.
		if(nEventType != 2) {
			return;
		}
		logger.debug("同步修改文档的DOCID与MASID...");
		
		new Thread(new Runnable(){
			public void run(){
				try{
					doActionSelect(objModified, Method.exSelect);
				}catch(Exception e){
					logger.error("修改文檔時同步失敗！",e);
				}
			}
		}).start();
		
	}

	@Override
	public void notifyOnDelObj(final BaseObj objDeleted, int nEventType) throws WCMException {
		// Only event type 4 is synced; other delete events return at once.
		if(nEventType != 4) {
			return;
		}
		logger.debug("同步删除文档的DOCID与MASID...");
		
		new Thread(new Runnable(){
			public void run(){
				try{
					doActionUnSelect(objDeleted, Method.exUnSelect);
				}catch(Exception e){
					logger.error("刪除文檔時同步失敗！",e);
				}
			}
		}).start();
	}

}
