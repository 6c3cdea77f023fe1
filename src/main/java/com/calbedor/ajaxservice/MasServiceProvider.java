/*
 * Lets an external system push records into this content system and update their play counts.
 * pushMetaViewData builds a metadata record for the view configured on a channel and fills each
 * view field from that channel's replacement rules. When asked, it stores the record in a
 * year-named child channel, which getCreateChildChannel finds or creates, then saves it and
 * returns a JSON map with DocId and Result. updateMetaViewDataPV reads a JSON array of document
 * ids and increments. It adds each increment to the PV column of the record's view table using a
 * database-specific null-safe update, then republishes documents whose status is 10. Both calls
 * act as the system user held in m_currUser.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaDataCenterClassInfoHelper;
import com.calbedor.components.metadata.center.MetaDataCenterHelper;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Replace;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class MasServiceProvider implements ISelfDefinedServiceProvider {
	private static Logger logger = Logger.getLogger(MasServiceProvider.class); 
	/**
	 * Every lookup, save and publish in this provider runs as the system user, not as the caller.
	 */
	private User m_currUser = User.getSystem();
	
	/**
	 * Codes returned as DocId when a push fails; each failing step sets its code before throwing
	 * so the outer catch can report it.
	 */
	private static String ERROR_SAVE_METADATA = "-1";
	private static String ERROR_CHANNEL_NOTFOUND = "-102";
	private static String ERROR_DATE_NOTFOUND = "-103";
	private static String ERROR_VIEW_NOTFOUND = "-104";
	
	/*	（MAS推送文档进入WCM）
	 * */
	public String pushMetaViewData(MethodContext _methodContext) throws WCMException{
		// Starts at the save-failure code, so an exception not preceded by a specific code is
		// reported as "-1".
		String sResultNum = ERROR_SAVE_METADATA;
		String sResultTxt = "";
		HashMap hResult = new HashMap();
		// Read outside the try so the catch can still name the channel in its message; defaults to
		// 0 when absent.
		int nParentChannelId = _methodContext.getValue("ChannelId", 0);
		try{
			//判断是否生成子栏目（默认为不生成）
			boolean bCreatChildChannel = _methodContext.getValue("isCreateChannel", false);
			int nMasId = _methodContext.getValue("MasId", 0);
			//获得父栏目
			CMyDateTime dtValue = _methodContext.getValue("CreateTime", CMyDateTime.now()); 
			Channel parentChannel = Channel.findById(nParentChannelId);
			if(parentChannel == null){
				sResultNum = ERROR_CHANNEL_NOTFOUND;
				sResultTxt = "没有找到指定的栏目[ID="+nParentChannelId+"]！";
				// These exceptions are caught at the end of this method and turned into the JSON
				// reply, not propagated to the caller.
				throw new WCMException(I18NMessage.get(MasServiceProvider.class, "MasServiceProvider.labe1", sResultTxt));
			}

			String sYear = String.valueOf(dtValue.getYear());
			if(CMyString.isEmpty(sYear)){
				sResultNum = ERROR_DATE_NOTFOUND;
				sResultTxt = "文档保存时间获取错误，传入参数： [" + dtValue.toString() + "]！";
				throw new WCMException(I18NMessage.get(MasServiceProvider.class, "MasServiceProvider.labe2", sResultTxt));
			}

			IMetaViewEmployerMgr oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

			//获得父栏目配置的视图
			MetaView oMetaView = oMetaViewEmployerMgr.getViewOfEmployer(parentChannel);
			if(oMetaView == null){
				sResultNum = ERROR_VIEW_NOTFOUND;
				sResultTxt = "指定栏目没有配置视图,栏目的id为[" + nParentChannelId + "]！";
				throw new WCMException(I18NMessage.get(MasServiceProvider.class, "MasServiceProvider.labe3", sResultTxt));
			}

			//定义子栏目对象
			Channel newChildChannel = null;

			// With creation on, records go into a child named by the year, e.g. CreateTime in 2021
			// gives child "2021"; the parent's view is assigned to that child on every call,
			// whether it already existed or not.
			if (bCreatChildChannel) { // 如果要创建子栏目
				newChildChannel = getCreateChildChannel(parentChannel, sYear);

				// 给子栏目配置视图
				oMetaViewEmployerMgr.setEmployer(m_currUser, newChildChannel, oMetaView);
			} else { // 不创建子栏目，在父栏目中保存数据
				newChildChannel = parentChannel;
			}
				
			//获得视图中的 所有字段
			MetaViewFields oViewFields = oMetaView.getViewFields(null, null);
			
			HashMap<String,String> hMap = new HashMap<String,String>();
			
			int nSize = oViewFields.size();
			for(int i=0;i<nSize;i++){
				MetaViewField oViewField = (MetaViewField)oViewFields.getAt(i);
				if (oViewField == null){
					continue;
				}
				String sMetaViewField = oViewField.getName();
				// The value comes from the rule configured on the parent channel for this field
				// name, even when the record is stored in a child channel.
				String sDefaultReplaceContent = Replace.replace(nParentChannelId, sMetaViewField);
				
				// Fields with no rule or an empty result are left out, so required fields may
				// remain unset and make the save below fail.
				if (CMyString.isEmpty(sDefaultReplaceContent)) { // 默认替换规则没有配置或者同步规则替换不成功
					continue;
				}
				hMap.put(sMetaViewField, sDefaultReplaceContent);
			}
			MetaViewData oMetaViewData = new MetaViewData(oMetaView);
			Iterator iter = hMap.keySet().iterator();
			
			if(hMap.isEmpty()){
				logger.info("栏目 [ " + parentChannel.getName() + " ] 没有设置替换字段内容，可能导致记录中没有数据");
			}
			
			while(iter.hasNext()) {
				String sFieldName = (String)iter.next();
				String sValue = hMap.get(sFieldName);
				
				if(CMyString.isEmpty(sFieldName)) {
					continue;
				}
				logger.debug("推送数据Key-Value： [ " +  sFieldName + " - " + sValue + " ]");
				oMetaViewData.setProperty(sFieldName, sValue);
			}
			
			// Set after the field loop so these three values override any replacement rule with
			// the same names.
			oMetaViewData.setProperty("ChannelId", newChildChannel.getId());
			oMetaViewData.setProperty("MasId", String.valueOf(nMasId));
			oMetaViewData.setProperty("Reltime", dtValue.toString());
			
			// Both render steps run after every property is set and before the save.
			MetaDataCenterHelper.renderFields(oMetaViewData);
			MetaDataCenterClassInfoHelper.renderClassInfoFields(oMetaViewData);
			// Any save failure is rewrapped with code -1 and a message blaming missing rules; the
			// outer catch then reports it.
			try {
				oMetaViewData.save(m_currUser);
			}catch (Exception e) {
				sResultNum = ERROR_SAVE_METADATA;
				sResultTxt = "必填字段没有设置替换规则,或者同步规则同步的字段值为空";
				throw new WCMException(sResultTxt,e);
			}
			
			int nMetaViewDataId = oMetaViewData.getId();
			hResult.put("DocId", nMetaViewDataId);
			// A non-positive id after a save that did not throw is reported as an error, yet DocId
			// still carries that id.
			if(nMetaViewDataId <= 0)
				hResult.put("Result", "Error,WCM栏目[" + nParentChannelId + "]保存由MAS推送的数据时失败！");
			else
				hResult.put("Result", "Success,创建记录成功");
			
		}catch (Exception ex) {
			logger.error("推送失败",ex);
			// On failure DocId holds an error code string such as "-102" instead of a record id.
			hResult.put("DocId", sResultNum);
			hResult.put("Result", "Error,Mas向WCM栏目[" + nParentChannelId + "]推送数据出现错误！\n可能原因为: " + sResultTxt);
		}
		
		// The reply is the result map serialized as JSON by JSONHelper, e.g. DocId 57 with a
		// Success text.
		_methodContext.setReturnJSON(true);
		return  JSONHelper.toSimpleJSON(hResult, 0);
	}
	
	/**
	 * 获得/创建子栏目
	 * @param _parentChannel 父栏目
	 * @param _sChannelName 子栏目名
	 * @return
	 * @throws WCMException
	 */
	private Channel getCreateChildChannel(Channel _parentChannel, String _sChannelName) throws WCMException{
		// Returns the parent's child whose name equals the given name, or a newly created one. The
		// loop scans every child without stopping, so with duplicate names the last match in list
		// order wins.
		Channel newChildChannel = _parentChannel;
		boolean bCreateChannel = true; //是否创建子栏目
		
		ChannelMgr oChannelMgr = (ChannelMgr)DreamFactory.createObjectById("ChannelMgr");

		List childrenChannelList = _parentChannel.getAllChildren(m_currUser);
		Iterator iterChannel = childrenChannelList.iterator();
		while(iterChannel.hasNext()){
			Channel childChannel = (Channel) iterChannel.next();
			if(_sChannelName.equals(childChannel.getName())){
				//该栏目下同名的子栏目已经存在，不创建新栏目
				bCreateChannel = false;
				newChildChannel = childChannel;
			}
		}
			
			//如果不存在子栏目，则去创建子栏目
		if(bCreateChannel){
			Channel newChannel = new Channel();
			newChannel.setPropertyWithString("CHNLNAME",_sChannelName);
			newChannel.setPropertyWithString("CHNLDESC",_sChannelName);
			newChannel.setSite(_parentChannel.getSiteId());
			//父栏目ID
			newChannel.setParent(_parentChannel.getId());
			oChannelMgr.save(newChannel);
			// Re-read by id after saving, so the caller gets the stored channel rather than the
			// object built here.
			newChildChannel = Channel.findById(newChannel.getId());
			
		}
		return newChildChannel;
	}

	/*	（MAS修改文档浏览数播放数）
	*/
	public void updateMetaViewDataPV(MethodContext _methodContext) throws WCMException{
		// Expected form is a JSON array of objects such as {"appObjectId":57,"incPlayCount":3},
		// which adds 3 to the PV of record 57.
		String sJsonArray = _methodContext.getValue("JsonArray");
		if(logger.isDebugEnabled()){
			logger.debug(sJsonArray);
		}
		
		Map masMap[] = null;
		ObjectMapper oJSONMap = new ObjectMapper();
	 	try {
	 		// Unparseable JSON aborts the whole call before any record is touched.
	 		masMap = oJSONMap.readValue(sJsonArray, Map[].class);
		}catch (Exception e) {
			throw new WCMException("MAS提供参数不符合预期？[参数为：JsonArray=" + sJsonArray +"]",e);
		}
		
		for(int i = 0;i<masMap.length;i++){
			Map pResult = masMap[i];
			// Parsing happens outside the per-item try. A missing or non-numeric value throws out
			// of the method, leaving later items unprocessed while earlier ones keep their
			// updates.
			String sDocId = String.valueOf(pResult.get("appObjectId"));
			int nDocId = Integer.parseInt(sDocId);
			String sFieldValue = String.valueOf(pResult.get("incPlayCount")) ;
			int nIncPV = Integer.parseInt(sFieldValue) ;
			
			try{
				// The view comes from the DOCKIND column of the document row, and its main table
				// is the one updated.
				MetaView metaView = getMetaViewQuick(nDocId);
				
				if(metaView == null){
					throw new WCMException("文档ID不合法或者文档不是资源库中数据，请确认传入的文档ID");
				}
				
				String sMetaDataTableName = MetaDataConstants.makeTrueTableName(metaView.getMainTableName());
				
				//更新元数据表
				updataMetaViewData(sMetaDataTableName, "PV", nIncPV, nDocId);
				Document document = Document.findById(nDocId, "DocId,DocTitle,DocChannel,DocStatus,DocKind");
				//直接刷新发布数据
				directRefreshPublishData(document);
				
			} catch (Exception e) {
				logger.error("Fail to update the PV of data[id="+nDocId+"]",e);
				// Per-item failures are logged and skipped, so one bad id does not block the
				// remaining items.
				continue;
			}
		}
	}
	
	/** 直接推送刷新数据
	 * @throws WCMException */
	private void directRefreshPublishData(Document _document) throws WCMException{
		// Only documents with status 10 are republished; any other status returns without touching
		// publishing.
		if(_document.getStatusId() != 10)//只处理状态为10的文档
			return;
		
		// Selects the WCMChnlDoc rows linking this document with status 10, aliasing ChnlId to
		// ChannelId so the rows load as channels.
		WCMFilter filter = new WCMFilter("WCMChnlDoc", "DocId=? and DocStatus=?", "", "ChnlId as ChannelId");
		//赋值实参
		filter.addSearchValues(_document.getId());
		filter.addSearchValues(10);
		Channels channels = Channels.openWCMObjs(m_currUser, filter);
		
		int nSize = channels.size();
		for(int i=0;i<nSize;i++){
			Channel channel = (Channel)channels.getAt(i);
			if(channel == null)
				continue;
			IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel);
			IPublishContent content = PublishElementFactory.makeContentFrom(_document, folder);
			// The document is published once for each channel it is linked to.
			PublishServer.getInstance().publishContent(content,
					3);			
		}
	}
	
	/**
	 * 根据文档ID查询数据对应的视图
	 * @param _nDocId
	 * @return
	 * @throws Exception
	 */
	private MetaView getMetaViewQuick(int _nDocId)throws Exception{
		DBManager dbMgr = DBManager.getDBManager();
		//获取文档所在的视图
		int nViewId = 0;
		
		// A missing row or a zero DOCKIND gives a non-positive id and throws here; the caller logs
		// it and skips that item.
		nViewId = dbMgr.sqlExecuteIntQuery("select DOCKIND from WCMDocument where DOCID =?",
				new int[] { _nDocId });
		if(nViewId <= 0)
			throw new WCMException("指定的数据"+"[ID="+_nDocId+"]没有关联视图！");

		return MetaView.findById(nViewId);	
	}
	
	/**
	 * 更新元数据表中某列值
	 * @param _sTableName 数据表名
	 * @param _sName 字段名
	 * @param _nIncPV 递增量值
	 * @param _nDocId 文档Id
	 */
	private void updataMetaViewData(String _sTableName,String _sName,int _nIncPV,int _nDocId){
		
		DBManager dbMgr = DBManager.getDBManager();
		//累加PV的格式字段
		try {
			//动态生成更新数据表的SQL语句
			StringBuffer sbSetValue = new StringBuffer();
			// Builds, for example, "PV=nvl(PV,0)+?", so a null counter counts as 0 instead of
			// leaving the sum null.
			sbSetValue.append(_sName).append("=");
			//当前DB的参数适配,修改PV值
			int nType = dbMgr.getDBTypeAsInt();
			// The type code picks the null-coalescing function each database understands; any
			// other code falls back to plain PV+?, where a null stays null.
			switch (nType) {
			case 1:
				sbSetValue.append("nvl(").append(_sName).append(",0)").append("+?");
				break;
			case 2:
			case 4:
				sbSetValue.append("isnull(").append(_sName).append(",0)").append("+?");	
				break;
			case 3:
			case 5:
			case 6:
				sbSetValue.append("coalesce(").append(_sName).append(",0)").append("+?");
				break;
			case 7:
				sbSetValue.append("ifnull(").append(_sName).append(",0)").append("+?");
				break;
			default:
				sbSetValue.append(_sName).append("+?");
				break;
			}
			// Table and column names are concatenated into the SQL; only the increment and the id
			// are bound, in the order of the two placeholders.
			String sUpdateColumnValueSQL = "update "+ _sTableName + " set " + sbSetValue	+" where MetaDataId=?";
			if(logger.isDebugEnabled()){
				logger.debug(sUpdateColumnValueSQL);
			}
			dbMgr.sqlExecuteUpdate(new String[] {sUpdateColumnValueSQL},								
						new int[] {_nIncPV, _nDocId});	
			
		} catch (Exception e) {
			// Errors are only printed, not rethrown, so callers never see a failed update.
			e.printStackTrace();
		}
	}
}
