/*
 * Receives data pushed from MAS and turns it into metadata records in WCM, and separately adds MAS
 * play-count increments to the PV column of existing records. pushMetaViewData resolves the target
 * channel and the view bound to it. It optionally finds or creates a child channel named after the
 * year, fills a MetaViewData from each field's replace rule plus fixed ChannelId, MasId and
 * Reltime values, saves it, and answers with a JSON map of DocId and Result. updateMetaViewDataPV
 * parses a JSON array, finds each document's view table through its DOCKIND, runs an incremental
 * SQL update and republishes the document. All lookups, saves and queries run as the system user
 * held in m_currUser.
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
import com.calbedor.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class MasServiceProvider implements ISelfDefinedServiceProvider
{
	private static Logger logger = Logger.getLogger(MasServiceProvider.class);
	/**
	 * Every channel lookup, view binding, save and channel query in this provider runs as this
	 * system user, not as the caller of the service.
	 */
	private User m_currUser = User.getSystem(); // 当前用户

	/**
	 * These codes are returned as the DocId of a failed push. ERROR_SAVE_METADATA is also the
	 * starting value of sResultNum, so any exception that no check below classifies is reported as
	 * -1.
	 */
	private static String ERROR_SAVE_METADATA = "-1"; // 保存元数据,当前一些问题导致保存不成功
	private static String ERROR_CHANNEL_NOTFOUND = "-102"; // 传入的栏目ID在WCM系统中找不到
	private static String ERROR_DATE_NOTFOUND = "-103"; // 文档保存时间获取错误
	private static String ERROR_VIEW_NOTFOUND = "-104"; // 指定栏目没有配置视图

	
	/**
	 * Reads ChannelId, isCreateChannel, MasId and CreateTime from the context; ids default to 0
	 * and CreateTime to now. Each validation failure first records its code and text in sResultNum
	 * and sResultTxt and then throws, so the outer catch can copy them into the reply. The reply
	 * is always a JSON map with DocId and Result: on success DocId is the new record id, on error
	 * it is the error code string.
	 */
	@SuppressWarnings(	{"rawtypes",
						"unused"})
	public String pushMetaViewData(MethodContext _methodContext) throws WCMException
	{
		String sResultNum = ERROR_SAVE_METADATA;
		String sResultTxt = ""; // 返回Mas的报错信息
		HashMap hResult = new HashMap();

		// Read outside the try so the outer catch can still name the channel in its error text.
		int nParentChannelId = _methodContext.getValue("ChannelId",0); // 接收Mas推送到WCM系统指定的栏目ID
		try
		{
			boolean bCreatChildChannel = _methodContext.getValue("isCreateChannel",false);// 是否建立栏目,
			int nMasId = _methodContext.getValue("MasId",0); // mas中的其他标示ID
			CMyDateTime dtValue = _methodContext.getValue("CreateTime",CMyDateTime.now());// mas的创建时间

			Channel parentChannel = Channel.findById(nParentChannelId); // 根据栏目ID获取栏目
			if (parentChannel == null)
			{
				sResultNum = MasServiceProvider.ERROR_CHANNEL_NOTFOUND;
				sResultTxt = "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u680f\u76ee[ID=" + nParentChannelId + "]\uff01";
				throw new WCMException(I18NMessage.get(MasServiceProvider.class,
						"MasServiceProvider.labe1",
						sResultTxt));
			}

			// This year string later becomes the child channel name when isCreateChannel is true.
			String sYear = String.valueOf(dtValue.getYear()); // 获取创建时间的年份
			if (CMyString.isEmpty(sYear))
			{
				sResultNum = MasServiceProvider.ERROR_DATE_NOTFOUND;
				sResultTxt = "\u6587\u6863\u4fdd\u5b58\u65f6\u95f4\u83b7\u53d6\u9519\u8bef\uff0c\u4f20\u5165\u53c2\u6570\uff1a [" + dtValue.toString() + "]\uff01";
				throw new WCMException(I18NMessage.get(MasServiceProvider.class,
						"MasServiceProvider.labe2",
						sResultTxt));
			}

			// 获取栏目绑定的视图
			IMetaViewEmployerMgr oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
			MetaView oMetaView = oMetaViewEmployerMgr.getViewOfEmployer(parentChannel);
			if (oMetaView == null)
			{
				sResultNum = MasServiceProvider.ERROR_VIEW_NOTFOUND;
				sResultTxt = "\u6307\u5b9a\u680f\u76ee\u6ca1\u6709\u914d\u7f6e\u89c6\u56fe,\u680f\u76ee\u7684id\u4e3a[" + nParentChannelId + "]\uff01";
				throw new WCMException(I18NMessage.get(MasServiceProvider.class,
						"MasServiceProvider.labe3",
						sResultTxt));
			}

			Channel newChildChannel = null;

			// With isCreateChannel the record goes to a child named after the year, found or
			// created under the parent, and the parent's view is bound to that child; otherwise
			// the parent itself is the target.
			if (bCreatChildChannel)
			{
				// 需要建立栏目
				newChildChannel = getCreateChildChannel(parentChannel,
						sYear);
				oMetaViewEmployerMgr.setEmployer(m_currUser,
						newChildChannel,
						oMetaView); // 设置栏目使用的视图
			}
			else
			{
				newChildChannel = parentChannel;
			}

			// 获取到视图字段
			MetaViewFields oViewFields = oMetaView.getViewFields(null,null);

			// Maps each view field name to the default content its replace rule yields. Lookups
			// always use the parent channel ID, even when a year child is the target; fields whose
			// content is empty are left out of the map and are not set here.
			HashMap<String,String> hMap = new HashMap<String,String>();
			int nSize = oViewFields.size();
			for (int i = 0; i < nSize; i++)
			{
				MetaViewField oViewField = (MetaViewField) oViewFields.getAt(i);
				if (oViewField != null)
				{
					String sMetaViewField = oViewField.getName(); // 获取字段名
					String sDefaultReplaceContent = Replace.replace(nParentChannelId,
							sMetaViewField); // 读取默认栏目配置的默认内容
					if (!CMyString.isEmpty(sDefaultReplaceContent))
					{
						hMap.put(sMetaViewField,
								sDefaultReplaceContent);
					}
				}
			}

			// 根据获取的视图生成视图数据对象
			MetaViewData oMetaViewData = new MetaViewData(oMetaView);
			// 设置属性
			String sFieldName;
			String sValue;
			Iterator iter = hMap.keySet().iterator();
			// An empty map only logs; the record is still built and saved with just the three
			// fixed properties set below.
			if (hMap.isEmpty())
			{
				logger.info("\u680f\u76ee [ " + parentChannel.getName()
						+ " ] \u6ca1\u6709\u8bbe\u7f6e\u66ff\u6362\u5b57\u6bb5\u5185\u5bb9\uff0c\u53ef\u80fd\u5bfc\u81f4\u8bb0\u5f55\u4e2d\u6ca1\u6709\u6570\u636e");
			}

			while (iter.hasNext())
			{
				sFieldName = (String) iter.next(); // 获取字段名
				sValue = (String) hMap.get(sFieldName); // 获取字段替换的值
				if (CMyString.isEmpty(sFieldName))
				{
					continue;
				}
				logger.debug("\u63a8\u9001\u6570\u636eKey-Value\uff1a [ " + sFieldName + " - "
						+ sValue + " ]");
				oMetaViewData.setProperty(sFieldName,
						sValue); // 将字符串的属性放到数据对象
			}

			// ChannelId is the actual target channel (the year child when one was used), MasId is
			// stored as a string, and Reltime as the text form of CreateTime.
			oMetaViewData.setProperty("ChannelId",
					newChildChannel.getId()); // 将目标栏目ID设置到MetaViewData中,key--"ChannelId"
			oMetaViewData.setProperty("MasId",
					String.valueOf(nMasId));
			oMetaViewData.setProperty("Reltime",
					dtValue.toString());

			// 生成字段数据
			MetaDataCenterHelper.renderFields(oMetaViewData);
			// 根据视图的基本属性生成类属性数据
			MetaDataCenterClassInfoHelper.renderClassInfoFields(oMetaViewData);

			// 保存元数据对象 -- 保存失败捕获异常
			try
			{
				oMetaViewData.save(m_currUser);
			}
			catch (Exception e)
			{
				// A save failure is rethrown with its cause, so the outer catch reports code -1
				// together with this text.
				sResultNum = MasServiceProvider.ERROR_SAVE_METADATA;
				sResultTxt = "\u5fc5\u586b\u5b57\u6bb5\u6ca1\u6709\u8bbe\u7f6e\u66ff\u6362\u89c4\u5219,\u6216\u8005\u540c\u6b65\u89c4\u5219\u540c\u6b65\u7684\u5b57\u6bb5\u503c\u4e3a\u7a7a";
				throw new WCMException(sResultTxt,
						e);
			}

			// 创建MetaViewData 成功与否
			int nMetaViewDataId = oMetaViewData.getId();
			hResult.put("DocId",
					nMetaViewDataId);
			// A save that returns without an exception but leaves the id at zero or below is still
			// answered as an error, with DocId holding that id.
			if (nMetaViewDataId <= 0)
			{
				// 保存未成功
				hResult.put("Result",
						"Error,WCM\u680f\u76ee[" + nParentChannelId
								+ "]\u4fdd\u5b58\u7531MAS\u63a8\u9001\u7684\u6570\u636e\u65f6\u5931\u8d25\uff01");
			}
			else
			{
				// 保存成功
				hResult.put("Result",
						"Success,\u521b\u5efa\u8bb0\u5f55\u6210\u529f");
			}
		}
		catch (Exception ex)
		{
			// Every exception ends here, including the ones thrown on purpose above; DocId then
			// carries the last recorded code, e.g. -102 when the channel was not found.
			logger.error("\u63a8\u9001\u5931\u8d25",
					ex);
			hResult.put("DocId",
					sResultNum);
			hResult.put("Result",
					"Error,Mas\u5411WCM\u680f\u76ee["
							+ nParentChannelId
							+ "]\u63a8\u9001\u6570\u636e\u51fa\u73b0\u9519\u8bef\uff01\n"
							+ "\u53ef\u80fd\u539f\u56e0\u4e3a: "
							+ sResultTxt);
		}

		// The result map is serialised by JSONHelper, and the context is flagged so the framework
		// returns it as JSON.
		_methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(hResult,
				0);
	}

	/**
	 * 获取指定栏目下的指定子栏目，如果该子栏目不存在则创建它
	 * 
	 * @param _parentChannel
	 *            父栏目
	 * @param _sChannelName
	 *            指定子栏目名称 -- 创建时间的年份
	 * @return 找到或新建的子栏目
	 */
	private Channel getCreateChildChannel(Channel _parentChannel,
			String _sChannelName) throws WCMException
	{
		Channel newChildChannel = _parentChannel;
		ChannelMgr oChannelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
		List childrenChannelList = _parentChannel.getAllChildren(m_currUser);
		boolean bCreateChannel = true;
		// The child list is matched by exact name. The loop does not stop at the first hit, so
		// when several children share the name, the last one in the list is returned.
		Iterator iterChannel = childrenChannelList.iterator();
		while (iterChannel.hasNext())
		{
			Channel childChannel = (Channel) iterChannel.next();
			if (_sChannelName.equals(childChannel.getName()))
			{
				bCreateChannel = false;
				newChildChannel = childChannel;

			}
		}
		if (bCreateChannel)
		{
			// A missing child gets the year string as both name and description and is placed in
			// the parent's site. It is saved through ChannelMgr and then reloaded by its id.
			Channel newChannel = new Channel();
			newChannel.setPropertyWithString("CHNLNAME",
					_sChannelName);
			newChannel.setPropertyWithString("CHNLDESC",
					_sChannelName);
			newChannel.setSite(_parentChannel.getSiteId());
			newChannel.setParent(_parentChannel.getId());
			oChannelMgr.save(newChannel);
			newChildChannel = Channel.findById(newChannel.getId());
		}
		return newChildChannel;
	}

	/**
	 * 根据推送上来的文档ID，累加关联视图数据的PV字段，增量由MAS传入
	 * 
	 * @param _methodContext
	 */
	public void updateMetaViewDataPV(MethodContext _methodContext) throws WCMException
	{
		// JsonArray holds objects with appObjectId and incPlayCount, e.g.
		// [{"appObjectId":12,"incPlayCount":3}] adds 3 to the PV of the record with id 12.
		String sJsonArray = _methodContext.getValue("JsonArray");
		if (logger.isDebugEnabled()) logger.debug(sJsonArray);
		Map[] pResult = null;
		ObjectMapper oJSONMap = new ObjectMapper();
		try
		{
			// Jackson maps the whole text to an array of Maps; a parse failure stops the call with
			// the raw input quoted in the message.
			pResult = oJSONMap.readValue(sJsonArray,
					Map[].class);
		}
		catch (Exception e)
		{
			throw new WCMException("MAS\u63d0\u4f9b\u53c2\u6570\u4e0d\u7b26\u5408\u9884\u671f\uff1f[\u53c2\u6570\u4e3a\uff1aJsonArray=" + sJsonArray
					+ "]",
					e);
		}
		for (int i = 0; i < pResult.length; i++)
		{
			Map masMap = pResult[i];
			// Both values pass through String.valueOf and Integer.parseInt, so plain numbers and
			// numeric strings both work. A missing or non-numeric value throws here, outside the
			// per-entry try, and ends the loop for all remaining entries.
			String sDocId = String.valueOf(masMap.get("appObjectId"));
			int nDocId = Integer.parseInt(sDocId);
			String sFieldValue = String.valueOf(masMap.get("incPlayCount"));
			int nIncPV = Integer.parseInt(sFieldValue);
			// A failure for one document is logged and skipped, so later entries in the array are
			// still processed.
			try
			{
				MetaView metaView = getMetaViewQuick(nDocId);
				if (metaView == null)
				{
					throw new WCMException("\u6587\u6863ID\u4e0d\u5408\u6cd5\u6216\u8005\u6587\u6863\u4e0d\u662f\u8d44\u6e90\u5e93\u4e2d\u6570\u636e\uff0c\u8bf7\u786e\u8ba4\u4f20\u5165\u7684\u6587\u6863ID");
				}
				// The view's main table name is converted to the physical table name that the
				// UPDATE targets.
				String sMetaDataTableName = MetaDataConstants.makeTrueTableName(metaView.getMainTableName());
				// 更新数据
				updataMetaViewData(sMetaDataTableName, "PV", nIncPV, nDocId);
				// 直接发布
				Document document = Document.findById(nDocId,"DocId,DocTitle,DocChannel,DocStatus,DocKind");
				directRefreshPublishData(document);
			}
			catch(Exception e)
			{
				logger.error("Fail to update the PV of data[id="+nDocId+"]",e);
			}
			
		}

	}

	/**
	 * Republishes a document after its PV changed. Nothing happens unless the document's status id
	 * is 10. Otherwise it opens each channel whose WCMChnlDoc row links this document with
	 * DocStatus 10, and publishes the document into that channel's folder through PublishServer,
	 * passing 3.
	 */
	private void directRefreshPublishData(Document _document) throws WCMException
	{
		// 文档不是已发状态
		if (_document.getStatusId() != 10) return; 
		WCMFilter filter = new WCMFilter(	"WCMChnlDoc",
											"DocId=? and DocStatus=?",
											"",
											"ChnlId as ChannelId");
		// The two placeholders in the where clause are bound in order: the document id first, then
		// status 10.
		filter.addSearchValues(_document.getId());
		filter.addSearchValues(10);
		Channels channels =  Channels.openWCMObjs(	m_currUser, 
													filter);
		for (int i = 0 , nSize = channels.size() ;i < nSize ; i++)
		{
			Channel channel = (Channel) channels.getAt(i);
			if(channel == null) continue;
			
			IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
			IPublishContent content = PublishElementFactory.makeContentFrom(_document,folder);
			PublishServer.getInstance().publishContent(	content,
														3);
		}
	}

	/**
	 * 根据文档ID查询对应的视图
	 */
	private MetaView getMetaViewQuick(int _nDocId) throws Exception
	{
		// 查询文档关联的视图ID
		DBManager dbMgr = DBManager.getDBManager();
		// The document's DOCKIND column is used as its view id. A missing value or one at zero or
		// below throws; a null from MetaView.findById is left for the caller to check.
		int nViewId = 0;
		nViewId = dbMgr.sqlExecuteIntQuery(	"select DOCKIND from WCMDocument where DOCID =?",
											new int[]
				{_nDocId});
		if (nViewId <= 0)
		{
			throw new WCMException("\u6307\u5b9a\u7684\u6570\u636e[ID=" + _nDocId
					+ "]\u6ca1\u6709\u5173\u8054\u89c6\u56fe\uff01");
		}
		return MetaView.findById(nViewId);
	}

	// 更新视图数据
	private void updataMetaViewData(String _sTableName,
			String _sName,
			int _nIncPV,
			int _nDocId)
	{
		DBManager dbMgr = DBManager.getDBManager();
		try
		{
			/**
			 * 计算新的PV
			 */
			StringBuffer sbSetValue = new StringBuffer();
			sbSetValue.append(_sName).append("=");
			// The function that turns a NULL column into 0 before adding differs by database type:
			// nvl, isnull, coalesce or ifnull; unknown types add to the column directly. E.g. type
			// 3 with name PV gives "update T set PV=coalesce(PV,0)+? where MetaDataId=?", so a
			// NULL PV plus 5 becomes 5 instead of staying NULL.
			int nType = dbMgr.getDBTypeAsInt();
			switch (nType)
			{
				case 1 :
					sbSetValue.append("nvl(").append(_sName).append(",0)+?");
					break;
				case 2 :
				case 4 :
					sbSetValue.append("isnull(").append(_sName).append(",0)+?");
					break;
				case 3 :
				case 5 :
				case 6 :
					sbSetValue.append("coalesce(").append(_sName).append(",0)+?");
					break;
				case 7 :
					sbSetValue.append("ifnull(").append(_sName).append(",0)+?");
					break;
				default :
					sbSetValue.append(_sName).append("+?");

			}
			// The increment and the document id are bound to the two placeholders in that order;
			// the document id is matched against the MetaDataId column.
			String sUpdateColumnValueSQL = "update " + _sTableName + " set "
					+ sbSetValue + " where MetaDataId=?";
			if (logger.isDebugEnabled()) logger.debug(sUpdateColumnValueSQL);
			dbMgr.sqlExecuteUpdate(	new String[]
				{sUpdateColumnValueSQL},
					new int[]
					{_nIncPV,_nDocId});
		}
		catch (Exception e)
		{
			// Errors are only printed, so the caller goes on to republish the document even when
			// the update failed.
			e.printStackTrace();
		}
	}
}
