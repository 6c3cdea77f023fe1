/*
 * Serves the metadata-record requests for views and channels: save, import, query, find, delete,
 * copy, count per class and export. Each public method reads its parameters from the
 * MethodContext, gets the login user, and resolves the channel and view through find helpers that
 * throw when nothing is found. It checks rights with AuthServer and then hands the work to
 * MetaViewData, MetaViewDatas, the importer or the exporter. Searching goes queryViewDatas →
 * getQueryFilter → getIdsFromDescs → makeFilter → makeFilterOfItem → setFilterOfDate, each adding
 * SQL text to one StringBuffer and binding values to one WCMFilter in matching order. The save
 * paths build an index number from a channel code, class codes, the year and a yearly serial from
 * makeId. The four manager fields are set only in the constructor and are shared by all later
 * calls.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.JSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.center.xml.MetaViewDataExporter;
import com.calbedor.components.metadata.center.xml.MetaViewDataImporter;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDataDefHelper;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 元数据中心Service
 * **/
public class MetaDataCenterServiceProviderForAgri implements ISelfDefinedServiceProvider {

	/**
	 * 元数据视图雇佣管理器
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	
	/**
	 * 元数据视图管理器
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;
	
	private Logger logger = Logger.getLogger(MetaDataCenterServiceProviderForAgri.class);
	
	/**
	 * 附件管理器
	 */
	private AppendixMgr m_oAppendixMgr = null;
	
	/**
	 * Class tree manager; makeClassCode, dowithClassFieldValue, getFilter and the count methods
	 * use it to list a class's children, either one level deep or at every level.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;

	/**
	 * Looks up all four managers by id through DreamFactory; only this constructor assigns the
	 * manager fields, so every later call reads the same instances.
	 */
	public MetaDataCenterServiceProviderForAgri()
	{
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
	}

	/**
	 * 保存元数据
	 * 
	 * @param _methodContext
	 * @return MetaViewData
	 */
	public MetaViewData saveMetaViewData(MethodContext _methodContext) throws Throwable 
	{
		// The right with index 31 on the ChannelId channel is checked first, for edits as well as
		// new records; findChannelById throws on an unknown id, so channel is never null past this
		// point.
		User loginUser = getLoginUser();
		Channel channel = null;
		channel = findChannelById(_methodContext.getValue("ChannelId", 0));
		if (!AuthServer.hasRight(loginUser, channel, 31)) 
			throw new WCMException(1002,"没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建记录！");
		MetaView view = null;
		MetaViewData oMetaViewData = null;
		int nObjectId = _methodContext.getObjectId();
		// ObjectId 0 means a new record bound to the requested view; any other value loads the
		// stored record, takes the view from it and calls validCanEditAndLock for the user before
		// any field is touched.
		if (nObjectId == 0) {
			// 新建处理
			view = findViewById(_methodContext.getValue("ViewId", 0));
			oMetaViewData = new MetaViewData(view);
		} else {
			// 编辑处理
			oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null)
				throw new WCMException(200006,"没有找到指定的在指定视图下提交的数据！[Id=" + nObjectId + "]");
			view = oMetaViewData.getMetaView();
			oMetaViewData.validCanEditAndLock(loginUser);
		}
		// Request parameters are copied after the record is loaded, so each submitted parameter
		// replaces the stored value of the same name.
		setViewDataProperties(_methodContext, oMetaViewData);
		// 针对特定视图的索引号生成处理
		switch(view.getId())
		{
			// For view 0x27 an index number is made only on creation and only when PubDate has
			// text; edits keep the IdxID the record already has.
			case 0x27:
				if (oMetaViewData.isAddMode())
				{
					String sPubDate = oMetaViewData.getPropertyAsString("PubDate");
					if (sPubDate != null && sPubDate.length()>0)//发布日期不为空，则自动生成索引ID
					{
						//索引号格式：
						//07B05010201YYYYXXXXX
						List lChildren = channel.getHost().getChildren(null);
						String sTemp = "00"+(lChildren.indexOf(channel)+1);
						String sChannelIndex = sTemp.substring(sTemp.length()-2);
						// The index joins "07B", the channel code, the two-digit codes of themecat
						// and subcat, the first four characters of the request's PubDate and the
						// five-digit serial from makeId.
						String sIndexId = "07B"+sChannelIndex+makeClassCode(oMetaViewData,"themecat")+makeClassCode(oMetaViewData,"subcat")+_methodContext.getValue("PubDate").substring(0, 4)+makeId(oMetaViewData);
						oMetaViewData.setProperty("IdxID", sIndexId);
					}
				}
				break;
			// For view 0x28 the department code is also rewritten inside the idxId of other rows,
			// and this runs before the record itself is saved.
			case 0x28://部门 
				//同步IdxId
				synIndexIdOnSaveDeptCode(oMetaViewData);
		}
		oMetaViewData.save(loginUser);
		return oMetaViewData;
	}
	
	/**
	 * Turns the first class id stored in the named field into its two-digit, 1-based position
	 * among its parent's direct children; an empty field, or ids that match no class, give "00".
	 */
	private String makeClassCode(MetaViewData oMetaViewData,String _sClassFieldName)throws WCMException
	{
		String sIds = oMetaViewData.getPropertyAsString(_sClassFieldName);
		if (CMyString.isEmpty(sIds))return "00";
		
		ClassInfos classInfos = ClassInfos.findByIds(null, sIds);
		if (classInfos.isEmpty())return "00";
		
		// Only the first class found counts when the field holds several ids. Example: being third
		// in the parent's child list gives "003", then "03"; an id absent from that list gives
		// indexOf -1, so "000", then "00".
		ClassInfo classInfo = (ClassInfo)classInfos.getAt(0);
		ClassInfo parent = ClassInfo.findById(classInfo.getParentId());
		ClassInfos children = m_oClassInfoMgr.queryChildren(null, parent, null);
		int nIndex = children.indexOf(classInfo.getId())+1;
		String sIndex = "00"+nIndex;
		return sIndex.substring(sIndex.length()-2);
	}
	
	/**
	 * style要求：索引号中的机构代码要同所属机构部门的最新代码保持一致。
	 * @param _oMetaViewData
	 * @throws WCMException
	 */
	private void synIndexIdOnSaveDeptCode(MetaViewData _oMetaViewData)
	throws WCMException
	{
		String sDName = _oMetaViewData.getPropertyAsString("DName");
		String sDCode = _oMetaViewData.getPropertyAsString("DCode");
		// Slot 0 holds the same placeholder code that queryDeptCode returns for unknown
		// departments and is always non-null, so that replacement always runs; slot 1 gets the
		// previous code only when an edit changes DCode.
		String[] sOldCode = new String[]{"00000000",null};//设置默认值，适合新增
		if (!_oMetaViewData.isAddMode())
		{
			//编辑模式
			boolean bChangeNameOrCode = false;
			// On edit, DName and DCode move to their new values when changed, and the method
			// returns without touching the database unless at least one of them changed.
			if (_oMetaViewData.isChangeProperty("DName"))
			{
				sDName = _oMetaViewData.getNewPropertyAsString("DName");
				bChangeNameOrCode = true;
			}
			if (_oMetaViewData.isChangeProperty("DCode"))
			{
				sOldCode[1] = sDCode;
				sDCode = _oMetaViewData.getNewPropertyAsString("DCode");
				bChangeNameOrCode = true;
			}
			if (!bChangeNameOrCode)return;
		}
		// In each WCMMetaTableGovInfo row whose Publisher equals the department name (the new name
		// when it changed), every occurrence of the old code in idxId is replaced by the current
		// code; the statement runs once per non-null old code, so once or twice.
		String[] pUpdateSQL = new String[]{"update WCMMetaTableGovInfo set idxId=replace(idxId, ?, ?) where Publisher=?"};
		for(int i=0;i<sOldCode.length;i++){
			if (sOldCode[i] != null)
			{
				String[] pParameters = new String[]{sOldCode[i],sDCode,sDName};
				DBManager.getDBManager().sqlExecuteUpdate(pUpdateSQL, pParameters);
			}
		}
	}

	/**
	 * 保存元数据
	 * 
	 * @param _methodContext
	 * @return MetaViewData
	 */
	public MetaViewData saveMetaViewDataOfGov(MethodContext _methodContext) throws Throwable
	{
		// Always creates a new record in the requested view; there is no edit path here, and the
		// channel comes from the DocChannel position instead of a ChannelId parameter.
		User loginUser = getLoginUser();
		MetaView view =  findViewById(_methodContext.getValue("ViewId", 0));
		MetaViewData oMetaViewData = null;
		oMetaViewData = new MetaViewData( view);
		setViewDataProperties(_methodContext, oMetaViewData);
		//找出对应的栏目id
		int nChannelId = makeChannelId(_methodContext);
		if (nChannelId <= 0)
			throw new WCMException("指定的DocChannel信息有误！["+_methodContext.getValue("DocChannel")+"]");
		
		Channel channel = findChannelById(nChannelId);
		if (!AuthServer.hasRight(loginUser, channel, 31)) 
			throw new WCMException(1002,"没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建记录！");
		// ChannelId is set after the right check, replacing any ChannelId that
		// setViewDataProperties copied from the request.
		oMetaViewData.setProperty("ChannelId", nChannelId);
	
		//处理主题分类和索引号分类
		dowithClassFieldValue(_methodContext, view, oMetaViewData, "themecat");
		dowithClassFieldValue(_methodContext, view, oMetaViewData, "subcat");
		
		String sPubDate = _methodContext.getValue("PubDate");
		if (sPubDate != null && sPubDate.length()>0)//发布日期不为空，则自动生成索引ID
		{
			// Unlike saveMetaViewData, the index uses the raw request values of DocChannel,
			// themecat and subcat (the positions as sent, such as "03"), not the converted class
			// ids, followed by the year and makeId's serial.
			String sIndexId = "07B"+_methodContext.getValue("DocChannel")+_methodContext.getValue("themecat")+_methodContext.getValue("subcat")+_methodContext.getValue("PubDate").substring(0, 4)+makeId(oMetaViewData);
			oMetaViewData.setProperty("IdxID", sIndexId);
		}
		// Content is set again straight from the request, replacing whatever setViewDataProperties
		// stored under that name.
		oMetaViewData.setProperty("Content", _methodContext.getValue("Content"));
		oMetaViewData.save(loginUser);
		return oMetaViewData;
	}
	
	private void dowithClassFieldValue(MethodContext _methodContext, MetaView view, MetaViewData oMetaViewData,String sFieldName)throws WCMException
	{
	   	// The field definition comes from the cached view definitions; only an existing field of
	   	// type 10 (a class field, as getIdsFromDescs labels it) is accepted, and anything else is
	   	// reported as a configuration error.
	   	IMetaDataDefCacheMgr oCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
		MetaViewField viewField = oCacheMgr.getMetaViewField(view.getId(),sFieldName);
		if (viewField!= null && viewField.getType() == 10)
		{
			ClassInfos classInfos = m_oClassInfoMgr.queryChildren(null, ClassInfo.findById(viewField.getClassId()), null);
			// Example: a request value "02" becomes 2 through convertToInt and picks getIdAt(1),
			// the second direct child of the field's root class; that id is stored as a string.
			int nChildIndex = convertToInt(_methodContext.getValue(sFieldName));
			int nClassInfoId = classInfos.getIdAt(nChildIndex-1);
			oMetaViewData.setProperty(sFieldName, String.valueOf(nClassInfoId));
		}
		else
			throw new WCMException("系统配置错误，指定字段不是分类字段！[字段名称="+sFieldName+"]");
	}
	
	/**
	 * style要求：索引号中的机构代码要同所属机构部门的最新代码保持一致。
	 * @param _oMetaViewData
	 * @throws WCMException
	 */
	private void synIndexIdOnSaveGovInfo(MetaViewData _oMetaViewData)
	throws WCMException
	{
		// Builds an IdxID of the form deptCode/year-serial; for example, code "12345678" with
		// serial "00007" gives "12345678/", the four-digit year, then "-00007".
		String sPublisher = _oMetaViewData.getPropertyAsString("Publisher");
		String sPubDate = _oMetaViewData.getPropertyAsString("PubDate");
		String sIdxId = null;
		// In edit mode the index is rebuilt only when Publisher or PubDate changed, and the new
		// values are used; a changed PubDate also drops the old serial.
		if (!_oMetaViewData.isAddMode())
		{
			//编辑模式：三种情况，一是属性没有变化时不处理；二是变化为空时不处理；三是变化不为空时需要处理
			sIdxId = _oMetaViewData.getPropertyAsString("IdxID");
			boolean bNeedSynIndexId = false;
			if (_oMetaViewData.isChangeProperty("Publisher"))
			{
				sPublisher = _oMetaViewData.getNewPropertyAsString("Publisher");
				bNeedSynIndexId = true;
			}
			if (_oMetaViewData.isChangeProperty("PubDate"))
			{
				sPubDate = _oMetaViewData.getNewPropertyAsString("PubDate");
				bNeedSynIndexId = true;
				
				//发布日期变化时，指定当前基于发布日期的流水号不可用
				sIdxId = null;
			}
			if (!bNeedSynIndexId)return;
		}
		// Either Publisher or PubDate having text after trimming is enough to rebuild the index;
		// PubDate is only checked when Publisher is empty.
		boolean bFlag = false;//标识值是否不是空的
		if (sPublisher != null)
		{
			sPublisher = sPublisher.trim();
			if (sPublisher.length()!=0)
				bFlag = true;
		}
		if (!bFlag && sPubDate != null)
		{
			sPubDate = sPubDate.trim();
			if (sPubDate.length()!=0)
				bFlag = true;
		}
		
		//只要有一个值为有实际的值就启用
		if (bFlag)
		{
			// queryDeptCode maps the publisher name to its code, falling back to "00000000" when
			// no department row matches.
			String sDeptCode = queryDeptCode(sPublisher);
			String sIdxID = sDeptCode+"/"+sPubDate.substring(0, 4)+"-"+makeId(_oMetaViewData);
			logger.debug("Index Id:"+sIdxID);
			_oMetaViewData.setProperty("IdxID", sIdxID);
		}
	}
	
	/**
	 * Returns a five-digit serial. An edit that leaves PubDate unchanged keeps the last five
	 * characters of the stored IdxID; new records, or edits that change PubDate, get a fresh
	 * number.
	 */
	private String makeId(MetaViewData _oMetaViewData)throws WCMException
	{
		String sIdxId = null;
		String sPubDate = _oMetaViewData.getPropertyAsString("PubDate");
		if (!_oMetaViewData.isAddMode())
		{
			sIdxId = _oMetaViewData.getPropertyAsString("IdxID");
			if (_oMetaViewData.isChangeProperty("PubDate"))
			{
				sPubDate = _oMetaViewData.getNewPropertyAsString("PubDate");
				
				//发布日期变化时，指定当前基于发布日期的流水号不可用
				sIdxId = null;
			}
		}
		String sId = null;
		if (sIdxId == null)
		{//基于新的发布日期自动生成流水号
			// The fresh serial is one more than the number of rows in the record's table whose
			// PubDate falls in the same year, from the first second of January 1 to the last
			// second of December 31.
			String sDate = sPubDate.substring(0, 4);
			try
			{
				//查询当前文档中符合条件的文档个数
				WCMFilter filter= new WCMFilter(_oMetaViewData.getDbTableName(),"PubDate>=? and PubDate<=?","","count(*)");
				CMyDateTime dtStartTime = new CMyDateTime();
				dtStartTime.setDateTimeWithString(sDate+"-01-01 00:00:00");
				filter.addSearchValues(dtStartTime);
				CMyDateTime dtEndTime =  new CMyDateTime();
				dtEndTime.setDateTimeWithString(sDate+"-12-31 23:59:59");
				filter.addSearchValues(dtEndTime);
				
				//计算流水号
				int nCount = DBManager.getDBManager().sqlExecuteCountQuery(filter) + 1;
				// Pads with zeros and keeps the last five characters: a count of 41 gives 42, then
				// "0000042", then "00042"; numbers above 99999 keep only their last five digits.
				sId = "00000"+nCount;
				sId = sId.substring(sId.length()-5);
			}
			catch(Exception e)
			{
				// Any failure while counting is wrapped in one WCMException with the cause
				// attached.
				throw new WCMException("计算流水号失败!", e);
			}
			
		}
		else
		{//已经存在旧的ID，采用旧的ID中的流水号
			sId = sIdxId.substring(sIdxId.length()-5);
		}
		return sId;
	}
	
	/**
	 * Maps the DocChannel position to a child of the site with id 3: "03" becomes 3 and picks
	 * getChildAt(2). It logs and returns 0 when the site or the child is missing, and callers
	 * treat 0 as an error.
	 */
	private int makeChannelId(MethodContext _methodContext)throws WCMException
	{
		int nPos = convertToInt(_methodContext.getValue("DocChannel"));
		int nSiteId = 3;//固定的站点ID
		WebSite site = WebSite.findById(nSiteId);
		if (site == null)
		{
			logger.error("指定站点不存在！[Id="+nSiteId+"]");
			return 0;
		}
		Channel channel = site.getChildAt(nPos-1);
		if (channel == null)
		{
			logger.error("指定位置["+nPos+"]的栏目不存在！");
			return 0;
		}
		return channel.getId();
	}
	/**
	 * Drops one leading zero before parsing: "07" gives 7 and "12" stays 12; "007" becomes "07",
	 * which parseInt still reads as 7.
	 */
	private static int convertToInt(String _sValue)
	{
		//消除第一位的0
		if (_sValue.charAt(0)=='0')
			_sValue= _sValue.substring(1);
		return Integer.parseInt(_sValue);
	}
	/**
	 * 导入元数据--新建权限
	 * 
	 * @param _methodContext
	 * @return
	 */
	public Reports importMetaViewDatas(MethodContext _methodContext) throws Throwable {
		// Requires right 31 on the ChannelId channel; the view comes from ViewId, not from the
		// channel.
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null;
		channel = findChannelById(_methodContext.getValue("ChannelId", 0));
		// 权限判断
		if (!AuthServer.hasRight(loginUser, channel, 31)) 
			throw new WCMException(1002,"没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建文档！");
		
		view = findViewById(_methodContext.getValue("ViewId", 0));
		String sXSLFile = null;
		// XMLSource defaults to 3, which selects data.xsl in the view's application path; any
		// other value uses the XSLFile parameter as given.
		if (_methodContext.getValue("XMLSource", 3) == 3)
		{
			sXSLFile = MetaDataDefHelper.getViewApplicationPath(view.getId()) + "data.xsl";
		}
		else
			sXSLFile = _methodContext.getValue("XSLFile");
		MetaViewDataImporter importer = new MetaViewDataImporter(loginUser,view,channel);
		// The importer gets the user, the view and the channel, and its Reports go straight back
		// to the caller.
		return importer.importFromFile(1, _methodContext.getValue("ImportFile"), sXSLFile);
	}
	
	/**
	 * 查询元数据,根据查询类型来查询：
	 * 当前栏目；相同元模型的所有栏目；包括当前栏目的所有同元模型子栏目
	 * @param _methodContext
	 * @return MetaViewDatas
	 * @throws Throwable
	 */
	public MetaViewDatas queryViewDatas(MethodContext _methodContext) throws Throwable
	{
		// channel is set only when no ViewId is given, so the _queryType_ range applies only in
		// channel mode; with a ViewId, every channel that employs the view is queried.
		User loginUser = getLoginUser();
		Channel channel= null;
		MetaView view = null;
		int nViewId = _methodContext.getValue("ViewId", 0);
		if (nViewId > 0)//指定元模型模式
			view = findViewById(nViewId);
		else
		{//没有指定元模型时，则从指定栏目中自动查找元模型
			channel = findChannelById(_methodContext.getValue("ChannelId", 0));
			view = findViewByChannel(channel);
		}
		
		// Starts as an empty channel list, which the branches below either fill or replace.
		Channels channels = new Channels(null,1,1);
		if (channel != null) {
			int queryType = _methodContext.getValue("_queryType_",0);
			// _queryType_ picks the range: same-view sub-channels including the current one, every
			// channel employing the view, or by default the current channel alone.
			if (queryType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN) {
				WCMFilterMakerForContainsChildren maker = new WCMFilterMakerForContainsChildren(channel);
				maker.execute(loginUser);
				// 下级同元模型
				channels = maker.getCurrChannels();
			} else if (queryType == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL) {
				channels = m_oMetaViewEmployerMgr.getEmployers(view, null);
			} else {
				// 当前栏目
				channels.addElement(channel);
			}
		} else {
			channels = m_oMetaViewEmployerMgr.getEmployers(view, null);
		}
		// 去掉当前用户没有查看权限的栏目
		for (int i = channels.size() - 1; i >= 0; i--) {
			Channel oChannel = (Channel) channels.getAt(i);
			if (oChannel == null) {
				continue;
			}
			if (!AuthServer.hasRight(loginUser, oChannel, 30)) {
				channels.remove(oChannel, false);
			}
		}

		MetaViewDatas viewDatas = new MetaViewDatas(view);
		// The select list built by getQueryFilter goes to setSelectFields together with
		// ChnlDocSelectFields and is then cleared, so the filter given to open carries only the
		// where part.
		WCMFilter filter = getQueryFilter(_methodContext,loginUser,view);
		viewDatas.setSelectFields(_methodContext.getValue("ChnlDocSelectFields"), filter.getSelect());
		filter.setSelect(null);
		
		// _sqlWhere_ is inserted as SQL text in its own brackets, joined with or unless IsOr is
		// false, or used alone when no field condition was built.
		String sqlWhere= _methodContext.getValue("_sqlWhere_");
		if(!CMyString.isEmpty(sqlWhere))
		{
			if (filter.getWhere().length() > 0)
			{
				boolean isOr = _methodContext.getValue("IsOr", true);
				filter.setWhere(filter.getWhere() + (isOr ? " or ":" and ")+"("+sqlWhere+")");
			}
			else
				filter.setWhere("("+sqlWhere+")");
		}
		
		logger.debug(filter);
		//查询当前元模型下的数据列表
		viewDatas.setPageSize(_methodContext.getPageSize());
		viewDatas.setCurrPage(_methodContext.getPageIndex());
		viewDatas.open(channels, filter);
		
		return viewDatas;
	}
	
	/**
	 * 获取Filter对象
	 * 
	 * @param _methodContext
	 * @param _loginUser
	 * @param _view
	 * @return WCMFilter
	 * @throws WCMException
	 * @throws CMyException
	 */
	private WCMFilter getQueryFilter(MethodContext _methodContext,User _loginUser,MetaView _view)throws WCMException,CMyException
	{
		// With AdvSearch=1 the context's extra filter is returned as it is, and field handling is
		// skipped.
		if (_methodContext.getValue("AdvSearch",0) == 1)
		{//直接返回高级查询的Filter
			return _methodContext.getExtraWCMFilter();
		}
		//提取出需要显示在列表中的字段和查询字段
		MetaViewFields viewFields = m_oMetaDataDefMgr.getViewFields(_loginUser, _view, new WCMFilter("","InOutline=1 or SearchField=1",""));
		boolean  bMultiTable = _view.isMultiTable();//是否支持一对多
		WCMFilter filter = new WCMFilter("","","");
		StringBuffer sbSelectFields = new StringBuffer(((viewFields.size()+1)*10));
		StringBuffer sbWhereFields = new StringBuffer((viewFields.size()*10));
		sbSelectFields.append("MetaDataId");
		String sTrueTableName = _view.getTrueTableName();
		//组装查询条件语句和各字段查询条件的内容值
		int nSize = viewFields.size();
		for(int i=0;i<nSize;i++)
		{
			MetaViewField field = (MetaViewField)viewFields.getAt(i);
			if (field == null)continue;
			if (field.isInOutline())
			{
				//需要显示
				sbSelectFields.append(",");
				// On a single-table view, a column whose DB name differs from its field name is
				// selected as "DBName Name", aliased to the view's name; multi-table views select
				// by field name.
				if(!bMultiTable && !field.getDBName().equalsIgnoreCase(field.getName()))
					//表示数据库字段与视图定义名称不一致
					sbSelectFields.append(field.getDBName()+" "+field.getName());
				else
					sbSelectFields.append(field.getName());
			}
			if (field.isSearchField())
			{
				//可以查询
				boolean isMultiValue = false;
				// Search columns are prefixed with the view's true table name, using the field
				// name on multi-table views and the DB name otherwise.
				String sFieldName = sTrueTableName+".";
				if (bMultiTable)
					sFieldName += field.getName();
				else
					sFieldName += field.getDBName();
				String sSearchValue = _methodContext.getValue(field.getName());
				// Outside advanced search, enum and class values typed as display text are first
				// turned into stored ids by getIdsFromDescs.
				if (!_methodContext.getValue("_isAdvanceSearch_",false))//表示非高级查询
					sSearchValue = getIdsFromDescs(field,sSearchValue);
				//如果是枚举字段或是分类字段，则特殊化处理
				if (field.getType() == 9 || field.getType() == 10)
					isMultiValue = true;
				//组装过滤条件对象
				makeFilter(filter,sbWhereFields,sFieldName,field.getDBType(),sSearchValue,_methodContext.getValue("IsOr",true),_methodContext,isMultiValue);
			}
		}
		//设置查询字段
		filter.setSelect(sbSelectFields.toString());
		// The where is set only when some search field had a value; the context's extra filter is
		// then merged in.
		if (sbWhereFields.length()>0)
			filter.setWhere(sbWhereFields.toString());
		//添加额外的where条件
		filter.mergeWith(_methodContext.getExtraWCMFilter());
		return filter;
	}
	
	/**
	 * 从汉字标识符得到CLTID符（用于列表查询的字段值过滤）
	 * 
	 * @param _field
	 * @param _sSearchValue
	 * @return String
	 * @throws WCMException
	 */
	private String getIdsFromDescs(MetaViewField _field,String _sSearchValue)throws WCMException
	{
		// Empty input is returned unchanged. A value containing '|' is split on '|' and its result
		// joined with '|'; otherwise it is split on whitespace and joined with spaces, so
		// makeFilter later sees the same or/and choice.
		if (CMyString.isEmpty(_sSearchValue))
			return _sSearchValue;
		String[] aSearchValue = null;
		boolean isOr = false;
		if (_sSearchValue.indexOf('|')>=0)
		{
			aSearchValue = _sSearchValue.split("\\|");
			isOr = true;
		}
		else
		{
			aSearchValue = _sSearchValue.split("\\s");
			isOr = false;
		}

		switch(MetaDataConstants.formatOfEnumValue(_field.getType()))
		{
			case -1://枚举
			{
				//从CValue中转成CLType，多值用|进行分隔
				StringBuffer sbSearchValue = new StringBuffer(100);
				// Each display text is looked up in the field's enum map, and texts with no entry
				// are dropped. Example: "A|B" where only A maps to 1 gives "1|", trimmed to "1";
				// if nothing maps, the result is empty and makeFilter adds no condition.
				HashMap hmEnumValue = _field.getEnmValueMap(false);
				for(int i=0;i<aSearchValue.length;i++)
				{
					String sId = (String)hmEnumValue.get(aSearchValue[i]);
					if (sId!=null)
					{
						sbSearchValue.append(sId);
						sbSearchValue.append(isOr ? '|':' ');
					}
				}
				if (sbSearchValue.length()>0)
				{
					char lastChar = sbSearchValue.charAt(sbSearchValue.length()-1);
					if (lastChar == '|' || lastChar == ' ')
						sbSearchValue.setLength(sbSearchValue.length()-1);
				}
				_sSearchValue = sbSearchValue.toString();
				break;
			}
			case 10://分类字段	
			{
				//根据查询字符串找到分类id
				WCMFilter filter = new WCMFilter();
				StringBuffer sbWhere = new StringBuffer(100);
				sbWhere.append("(");
				sbWhere.append("ClassInfoId="+_field.getClassId());//当前分类下的第一级子类
				sbWhere.append(" or RootId="+_field.getClassId());//直接查询中间表所有数据--直接指定中间库的基础分类信息
				sbWhere.append(")");
				if (aSearchValue.length > 0)
					sbWhere.append(" and (");
				for (int i = 0; i < aSearchValue.length; i++)
				{
					sbWhere.append(" (CName like ?) ");
					filter.addSearchValues(aSearchValue[i].trim());
					if (i < aSearchValue.length - 1)
						sbWhere.append("or");
				}
				sbWhere.append(")");
				filter.setWhere(sbWhere.toString());
				ClassInfos classInfos = ClassInfos.openWCMObjs(null, filter);
				// The matching ids are joined with '|' or ' ', following the separator of the
				// input.
				_sSearchValue = classInfos.getIdListAsString(isOr ? '|' : ' ');
				break;
			}
			default:
				break;
		}
		return _sSearchValue;
	}
	
	/**
	 * 设置过滤条件内容
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _sSearchValue
	 * @param _bIsOr
	 * @throws CMyException
	 */
	private void makeFilter(WCMFilter _filter,StringBuffer _sbWhereFields,String _sSearchName,int _nSearchType,String _sSearchValue,boolean _bIsOr,MethodContext _methodContext,boolean _bIsMultiValue)throws CMyException
	{
		//_bIsMultiValue 是否多值，主要用于枚举和分类索引
		if (CMyString.isEmpty(_sSearchValue) && _nSearchType != 93)return;
		// For non-date types the field's group is joined to earlier groups by IsOr, and its own
		// values by their separator: "a|b" gives (c or c) and "a b" gives (c and c); date fields
		// go straight to makeFilterOfItem, which adds its own connectors.
		if (_nSearchType != 93)
		{
			if (_sbWhereFields.length() > 0)
				_sbWhereFields.append(_bIsOr ? " or " : " and ");
			String[] aSearchValue = null;
			boolean isOr = false;
			if (_sSearchValue.indexOf('|') >= 0)
			{
				aSearchValue = _sSearchValue.split("\\|");
				isOr = true;
			}
			else
			{
				aSearchValue = _sSearchValue.split("\\s");
				isOr = false;
			}
			_sbWhereFields.append("(");
			if (_bIsMultiValue)
			{//写法示例：exists(select a.a,b.b from a,b where 'a,b,c,d'like '%,a,q,%' and 'a,b,c,d'like '%,b,%')
				// For multi-valued fields the column is wrapped in commas using the database's
				// concat syntax, and each value becomes ",v,". With the text branch, a stored
				// "3,15" is compared as ",3,15," against "%,15,%" and matches, while "%,5,%" does
				// not.
				_sSearchName = DBManager.getDBManager().getDBType().sqlConcatStr("','", _sSearchName, "','");
			}
			for(int j = 0; j < aSearchValue.length; j++)
			{
				aSearchValue[j] = aSearchValue[j].trim();
				if (_bIsMultiValue)
					aSearchValue[j] = ","+aSearchValue[j]+",";
				makeFilterOfItem(_filter, _sbWhereFields,_sSearchName, _nSearchType, aSearchValue[j],_methodContext,_bIsOr);
				if (j < aSearchValue.length - 1)
					_sbWhereFields.append(isOr ? " or " : " and ");
			}
			_sbWhereFields.append(")");
		}
		else
		{
			//日期字段，组装类似这样的语句：(CrTime>=? and CrTime<=?)
			makeFilterOfItem(_filter, _sbWhereFields,_sSearchName, _nSearchType,_sSearchValue,_methodContext,_bIsOr);
		}
	}
	
	/**
	 * 设置过滤条件内容
	 * 
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _sSearchValue
	 * @param _methodContext
	 * @param _bIsOr
	 * @throws CMyException
	 */
	private void makeFilterOfItem(WCMFilter _filter,StringBuffer _sbWhereFields,String _sSearchName,int _nSearchType,String _sSearchValue,MethodContext _methodContext,boolean _bIsOr)throws CMyException
	{
		// Appends one condition and binds its value; the SQL text and the addSearchValues calls
		// must stay in step, because placeholders are filled in the order values were added.
		if (CMyString.isEmpty(_sSearchValue) && _nSearchType != 93)return;
		switch(_nSearchType)
		{
			case 4://数字
				_sbWhereFields.append(_sSearchName);
				// A leading '-' negates the match: "-5" gives "column !=?" bound to 5.
				if (_sSearchValue.startsWith("-"))//排除法
				{
					_sbWhereFields.append(" !");
					_sSearchValue = _sSearchValue.substring(1);
				}
				_sbWhereFields.append("=?");
				_filter.addSearchValues(Integer.parseInt(_sSearchValue));
				break;
			case 12://文本（模糊查询）
				_sbWhereFields.append(_sSearchName);
				// Here "-abc" gives "column not like ?" bound to "%abc%"; other text gives a
				// contains match.
				if (_sSearchValue.startsWith("-"))//排除法
				{
					_sbWhereFields.append(" not");
					_sSearchValue = _sSearchValue.substring(1);
				}
				_sbWhereFields.append(" like ?");
				_filter.addSearchValues("%"+_sSearchValue+"%");
				break;
			case 93://时间
			{
				// The table prefix is stripped so the bound parameters are read by bare field name
				// plus suffix: with _dateStartSuffix_ "_Start", field PubDate reads PubDate_Start.
				String sFieldName = _sSearchName.substring(_sSearchName.indexOf(".")+1);
				String sDateStartSuffix = _methodContext.getValue("_dateStartSuffix_");
				boolean hasStart = false;
				if (sDateStartSuffix != null)
				{
					String sStartTimeValue = _methodContext.getValue(sFieldName+sDateStartSuffix);//表示有默认开始日期，比如当月第一天
					if (!CMyString.isEmpty(sStartTimeValue))
					{
						hasStart = true;
						// The bracket opens only when a start bound exists, and hasStart closes it
						// after the optional end bound, giving (c>=? and c<=?); an end bound alone
						// is added without brackets.
						if (_sbWhereFields.length() > 0)
							_sbWhereFields.append(_bIsOr ? " or " : " and ");
						_sbWhereFields.append("(");
						setFilterOfDate(_filter, _sbWhereFields, _sSearchName, sStartTimeValue, ">=?",_bIsOr);
					}
				}
				String sDateEndSuffix = _methodContext.getValue("_dateEndSuffix_");
				if (sDateEndSuffix != null)
				{
					String sEndTimeValue = _methodContext.getValue(sFieldName+sDateEndSuffix);//结束日期
					if (!CMyString.isEmpty(sEndTimeValue))
					{
						if (hasStart)
							_sbWhereFields.append(" and ");
						else
						{
							if (_sbWhereFields.length() > 0)
								_sbWhereFields.append(_bIsOr ? " or " : " and ");
						}
						setFilterOfDate(_filter, _sbWhereFields, _sSearchName, sEndTimeValue, "<=?",_bIsOr);
					}
				}
				if (hasStart)
					_sbWhereFields.append(")");
				boolean isAdvanceSearch = _methodContext.getValue("_isAdvanceSearch_", false);
				// Outside advanced search, a value sent under the field's own name adds an
				// exact-time match, joined by or/and like the other conditions.
				if (!isAdvanceSearch && !CMyString.isEmpty(_sSearchValue))
				{
					if (_sbWhereFields.length() > 0)
						_sbWhereFields.append(_bIsOr ? " or " : " and ");
					setFilterOfDate(_filter, _sbWhereFields,_sSearchName, _sSearchValue, "=?",_bIsOr);
				}
				break;
			}
		}
	}
	
	/**
	 * 设置过滤条件内容
	 * 
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sFieldName
	 * @param _sFieldValue
	 * @param _sOperator
	 * @param _bIsOr
	 * @throws CMyException
	 */
	private void setFilterOfDate(WCMFilter _filter,StringBuffer _sbWhereFields,String _sFieldName,String _sFieldValue,String _sOperator,boolean _bIsOr)throws CMyException
	{
		// Parses the text with CMyDateTime and binds it; empty text writes nothing, which is why
		// callers check for emptiness before writing a connector.
		if (!CMyString.isEmpty(_sFieldValue))
		{
			_sbWhereFields.append(_sFieldName);
			_sbWhereFields.append(_sOperator);
			CMyDateTime dtTemp = new CMyDateTime();
			dtTemp.setDateTimeWithString(_sFieldValue);
			_filter.addSearchValues(dtTemp);
		}	
	}
	
	/**
	 * 根据指定ID查询MetaViewData对象，根据ViewId從指定视图中获取，或者指定栏目获取
	 * 
	 * @param _methodContext
	 * @return MetaViewData
	 */
	public MetaViewData findViewDataById(MethodContext _methodContext) throws Throwable 
	{
		// ObjectId 0 returns an unsaved record bound to the ViewId view or, without ViewId, to the
		// view that the ChannelId channel employs; no right check is made in that case.
		User loginUser = getLoginUser();
		int nObjectId = _methodContext.getObjectId();
		int nViewId = _methodContext.getValue("ViewId", 0);
		int nChannelId = _methodContext.getValue("ChannelId",0);
		MetaViewData oMetaViewData = null;
		if (nObjectId == 0)//新建对象，根据视图ID或者栏目ID进行关联
		{
			MetaView view = null;
			if (nViewId > 0)
				view = findViewById(nViewId);
			else
			{
				Channel channel =null;
				channel = findChannelById(nChannelId);
				view = findViewByChannel(channel);
			}
			oMetaViewData = new MetaViewData(view);
		}
		else
		{//对象存在，直接查询，
			oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null)
				throw new WCMException(200006,"指定的指定视图数据的对象没有找到！[ID="+nObjectId+"]");
			// Loading an existing record by ViewId is limited to administrators; otherwise the
			// record's creator, or a user with right 34 on the ChannelId channel, may read it.
			if (nViewId > 0)
			{
				//如果是指定视图查询，则只允许管理员查看
				if (!loginUser.isAdministrator())
					throw new WCMException(1002,"您不是管理员，没有权限查看视图下的数据！");
			}
			else
			{
				//查询权限判断
				Channel channel = null;
				channel = findChannelById(nChannelId);
				validateRight(loginUser, oMetaViewData, channel,34, "查看");
			}
		}
		return oMetaViewData;
	}
	
	/**
	 * 判断查询对象时的权限
	 * 
	 * @param _currUser
	 * @param _metaViewData
	 * @param _channel
	 * @param _rightIndex
	 * @throws WCMException
	 */
	private void validateRight(User _currUser, MetaViewData _metaViewData,Channel _channel, int _rightIndex, String _sDesc) throws WCMException
	{
		//是否创建者
		if(_currUser.getName().equalsIgnoreCase(_metaViewData.getCrUserName()))
			return;
		//不是创建者，则判断当前对象在栏目下的权限
		if (!AuthServer.hasRight(_currUser, _channel, 34))
			throw new WCMException(1002,"没有权限在当前栏目["+_channel.getName()+"][ID="+_channel.getId()+"]下" + _sDesc + "数据！");
	}
	
	/**
	 * 删除MetaViewData对象根据对象查询ID集合
	 * 
	 * @param _methodContext
	 * @return
	 */
	public Reports deleteViewDatas(MethodContext _methodContext) throws Throwable 
	{
		// Ids are comma-separated and each is handled on its own, so a failure becomes a failed
		// report entry instead of stopping the rest; ids with no record are skipped without any
		// entry.
		User loginUser = getLoginUser();
		String sDeletedIds = _methodContext.getObjectIds();
		Reports reports = new Reports("删除视图数据");
		int[] pObjecteds = CMyString.splitToInt(sDeletedIds, ",");
		for (int i = 0; i < pObjecteds.length; i++) {
			MetaViewData oMetaViewData = MetaViewData.findById(pObjecteds[i]);
			if(oMetaViewData != null){
				try {
					// Administrators and the creator skip the channel check; other users need
					// right 33 on the record's channel.
					validateRight(loginUser, oMetaViewData, 33);// 删除权限判断
					oMetaViewData.delete(loginUser);
					reports.addSucessedReport("删除视图数据[ID=" + pObjecteds[i] + "]成功！");
				} catch (Exception e) {
					reports.addFailedReport("删除视图数据[ID=" + pObjecteds[i] + "]失败！", e);
				}
			}
		}

		return reports;
	}

	/**
	 * 复制信息一般格式：
	 * ObjectIds: xxx,xxxx,xxxx
	 * ToChannelIds: xxx,xxx,xxx,xxx
	 */
	public Reports copy(MethodContext _methodContext) throws Throwable
	{
		// ToChannelIds lists the target channels and ObjectIds the source channel documents.
		Reports reports = new Reports("复制文档");
		User loginUser = getLoginUser();
		Channels toChannels = Channels.findByIds(loginUser, _methodContext.getValue("ToChannelIds"));
		ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext.getObjectIds());
		//处理重复数据-----权限判断
		if (!loginUser.isAdministrator()) 
		{
			for (int i = chnlDocs.size(); i >= 0; i--) 
			{
				ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(i);
				if (chnlDoc == null)continue;
				Channel srcChannel = chnlDoc.getChannel();
				if (!AuthServer.hasRight(loginUser, srcChannel, 34)) 
				{
					reports.addFailedReport("复制失败:没有权限查看栏目[ID=" + srcChannel.getId() + ",Name="+ srcChannel.getDispDesc() + "]下的文档", null);
					chnlDocs.remove(i);
				}
			}
		}
		
		
		int nSize = toChannels.size();
		for (int i = 0; i < nSize; i++)
		{
			Channel channel = (Channel) toChannels.getAt(i);
			if (channel == null)
				continue;
			// 权限校验
			if (!AuthServer.hasRight(loginUser, channel, 31)) {
				reports.addFailedReport("复制失败:没有权限在栏目[ID=" + channel.getId() + ",Name="+ channel.getDispDesc() + "]下创建文档", null);
			}
			else
			{
				// A document is copied only when its docKind equals the id of the view the target
				// channel employs; a docKind of 0 is passed over without a report.
				MetaView toMetaView = m_oMetaViewEmployerMgr.getViewOfEmployer(channel);
				int nSizeInner = chnlDocs.size();
				for(int j = 0;j < nSizeInner;j++)
				{
					ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(j);
					//视图id
					int srcViewId = chnlDoc.getPropertyAsInt("docKind", 0);
					if ( chnlDoc != null &&  srcViewId != 0)
					{
						if (toMetaView.getId() != srcViewId)
							reports.addFailedReport("复制失败:栏目[ID=" + channel.getId() + ",Name="+ channel.getDispDesc() + "]使用的视图［ID=" + toMetaView.getId() + ",Name=" + toMetaView.getDesc() + 
									"]和当前栏目视图[ID=" + srcViewId + "]不一致", null);
						else
							copy( chnlDoc, channel,reports, loginUser);
					}
				}
			}
		}
		return reports;
	}

	/**
	 * 复制一条信息
	 * @param _fromChnlDoc
	 * @param _toChannel
	 * @param _reports
	 * @param _currUser
	 * @throws Throwable
	 */
	private void copy(ChnlDoc _fromChnlDoc, Channel _toChannel,Reports _reports, User _currUser) throws Throwable 
	{
		// Clones the document's metadata record, keeps its view, points the clone at the target
		// channel and saves it as a new record; attachments then follow from the source document
		// to the new one.
		if (_fromChnlDoc == null)
			return;
		MetaViewData metaViewData = MetaViewData.findById( _fromChnlDoc.getDocId());

		// 创建新的MetaViewData对象！
		MetaViewData newMetaViewData = (MetaViewData) metaViewData.cloneToNewObj();
		newMetaViewData.setMetaView(metaViewData.getMetaView());

		// 设置目的栏目！
		newMetaViewData.setProperty("channelId", _toChannel.getId());
		// 写数据库转储！
		newMetaViewData.save(_currUser);
		
		// Attachments are copied only when the saved clone has a different id from the source, so
		// they are never copied onto the source itself.
		if (metaViewData.getId() != newMetaViewData.getId()) 
		{
			m_oAppendixMgr.copyAppendixes(Document.findById(metaViewData.getId()), Document.findById(newMetaViewData.getId()));
		}
		_reports.addSucessedReport("成功复制记录[" + metaViewData.getTitle() + "]到栏目[" + _toChannel.getDispDesc() + "]！");
		
	}

	/**
	 * Administrators and the record's creator (names compared ignoring case) pass; others need the
	 * given right on the record's channel, taken from getChannelId or, when that is not positive,
	 * from the ChannelId property.
	 */
	private void validateRight(User _loginUser, MetaViewData _oMetaViewData,int _nRightIndex) throws WCMException 
	{
		if (_loginUser.isAdministrator() || _loginUser.getName().equalsIgnoreCase( _oMetaViewData.getCrUserName()))
			return;
		int nChannelId = _oMetaViewData.getChannelId();
		if ( nChannelId <= 0)
			nChannelId = _oMetaViewData.getPropertyAsInt("ChannelId", 0);
		Channel channel = findChannelById(nChannelId);
		if (! AuthServer.hasRight(_loginUser, channel, _nRightIndex))
			throw new WCMException(1002,"您没有权限操作视图数据[ID="+_oMetaViewData.getId()+"]！");
	}
	
	/**
	 * 获取当前登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}
	
	/**
	 * 根据ID查询Channel对象
	 * 
	 * @param _nObjectId
	 *            栏目ID
	 * @return Channel 栏目对象
	 * @throws WCMException
	 */
	private Channel findChannelById(int _nObjectId) throws WCMException {
		// Throws error 200006 instead of returning null, so callers use the channel without
		// checking for null.
		Channel channel = Channel.findById(_nObjectId);
		if (channel == null)
			throw new WCMException(200006, "没有找到指定的栏目[ID=" + _nObjectId + "]！");
		return channel;
	}

	/**
	 * 根据ID查询MetaView对象
	 * 
	 * @param _nViewId
	 *            视图ID
	 * @return MetaView 视图对象
	 * @throws WCMException
	 */
	private MetaView findViewById(int _nViewId) throws WCMException {
		// Throws when the view does not exist; unlike findChannelById, this error carries no code.
		MetaView view = MetaView.findById(_nViewId);
		if (view == null)
			throw new WCMException("指定的视图不存在！[Id=" + _nViewId + "]");
		return view;
	}
	

	/**
	 * 根据栏目查询出雇佣栏目的视图
	 * 
	 * @param _channel
	 * @return MetaView 视图对象
	 * @throws WCMException
	 */
	private MetaView findViewByChannel(Channel _channel) throws WCMException {
		// Throws when the channel employs no view, so callers always get a view.
		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(_channel);
		if (view == null)
			throw new WCMException("指定栏目没有配置视图！[栏目信息=" + _channel + "]");
		return view;
	}
	
	/**
	 * 组装元数据对象
	 * 
	 * @param _methodContext
	 * @param _oViewData
	 * @return
	 * @throws WCMException
	 */
	@SuppressWarnings("rawtypes")
	public static MetaViewData setViewDataProperties(MethodContext _methodContext, MetaViewData _oViewData) throws WCMException {
		// Copies every request parameter onto the record under its own name: strings are trimmed,
		// an array gives its first element trimmed (or null when empty), and other values are set
		// as they are.
		Map mapParams = _methodContext.getParams();
		Iterator params = mapParams.keySet().iterator();
		while (params.hasNext()) {
			String sParamName = (String) params.next();
			Object value = mapParams.get(sParamName);
			if (value instanceof String) {
				_oViewData.setProperty(sParamName, value.toString().trim());
			} else if (value instanceof String[]) {
				String[] pValues = (String[]) value;
				_oViewData.setProperty(sParamName, pValues == null || pValues.length == 0 ? null: pValues[0].trim());
			} else {
				_oViewData.setProperty(sParamName, value);
			}
		}// while end
		return _oViewData;
	}//setViewDataProperties end
	
	/**
	 * Resolves ';'-separated class names under a root to one class id string. A backslash path
	 * such as "A\B" is walked from the root through queryClassId, one level per segment, and the
	 * first path that resolves returns at once; plain names go into an IN list, and only the first
	 * matching id is returned.
	 */
	private String convertToClassIds(int _nRootId,String _sClassNames)throws WCMException
	{
		if (CMyString.isEmpty(_sClassNames))return "";
		//允许分类名称或者以反斜杠分隔的分类路径
		WCMFilter filter = new WCMFilter("","","",String.valueOf("CLASSINFOID"));
		String[] pValues = _sClassNames.split(";");
		//组装sql语句
		StringBuffer sbWhere = new StringBuffer(pValues.length*2+20);
		sbWhere.append("RootId=? and CName in(");
		filter.addSearchValues(_nRootId);
		boolean bHasClassName = false;
		for(int i=0;i<pValues.length;i++)
		{
			pValues[i] = pValues[i].trim();
			if (pValues[i].length() == 0)continue;
			int nPos = pValues[i].lastIndexOf('\\');
			if (nPos >= 0)
			{
				//需要查一下id
				String[] pClassNamePath = pValues[i].split("\\\\");
				int nParentId = _nRootId;
				for(int j=0;j<pClassNamePath.length;j++)
				{
					if(CMyString.isEmpty(pClassNamePath[j]))
						continue;
					nParentId = queryClassId(nParentId,pClassNamePath[j]);
					if (nParentId == 0)
						break;
				}
				if (nParentId >0)
					return String.valueOf(nParentId);
			}
			else
			{
				bHasClassName = true;
				sbWhere.append("?,");
				filter.addSearchValues(pValues[i]);
			}
		}
		
		// Empty input, input with only unresolved paths, or no match all give an empty string.
		if (!bHasClassName)return "";
		
		// Removes the comma after the last "?" before the list is closed.
		sbWhere.setLength(sbWhere.length()-1);
		sbWhere.append(")");
		filter.setWhere(sbWhere.toString());
		filter.setMaxRowNumber(pValues.length);
		StringBuffer sbClassIds = new StringBuffer(pValues.length*2);
		ClassInfos infos = ClassInfos.openWCMObjs(null, filter);
		if(infos == null || infos.isEmpty())
			return "";
		sbClassIds.append(infos.getIdAt(0));
		return sbClassIds.toString();
	}
	
	/**
	 * Returns the id of the child whose name equals _sClassName under _nParentId, or 0 when there
	 * is none, which ends the path walk in convertToClassIds.
	 */
	private int queryClassId(int _nParentId,String _sClassName)throws WCMException
	{

		WCMFilter filter = new WCMFilter("","ParentId=? and CName=?","",String.valueOf("CLASSINFOID"));
		filter.setMaxRowNumber(1);
		filter.addSearchValues(_nParentId);
		filter.addSearchValues(_sClassName);
		ClassInfos infos = ClassInfos.openWCMObjs(null, filter);
		if(infos == null || infos.isEmpty())
			return 0;
		return infos.getIdAt(0);
	}
	
	/**
	 * 根据部门名称获取部门代码
	 * 
	 * @param _sDeptName 部门名称
	 * @return String 部门代码
	 * @throws WCMException
	 */
	private static String queryDeptCode(String _sDeptName)throws WCMException
	{
		// Returns the DCode of the first row whose DName matches, or "00000000" when none does;
		// any failure becomes a WCMException.
		String sResult = null;
		Connection conn = DBManager.getDBManager().getConnection();
		PreparedStatement preStm = null;
		ResultSet rsData = null;
		try{
			preStm = conn.prepareStatement("select DCode from WCMMetaTableDeptCode where DName=?");
			preStm.setString(1,_sDeptName);
			preStm.setMaxRows(1);//只查当前值
			rsData = preStm.executeQuery();
			if (rsData.next())
			{
				sResult = rsData.getString(1);
			}
			else
			{
				sResult = "00000000";
			}
			// Closing and nulling inside the try leaves the finally block to clean up only after
			// an exception; the connection is handed back through freeConnection in every case.
			rsData.close();
			rsData = null;
			preStm.close();
			preStm = null;
		}
		catch(Exception e)
		{
			throw new WCMException("获取组织结构编码失败！", e);
		}
		finally
		{
			if (rsData!= null)try{rsData.close();}catch(Exception e){};
			if (preStm!= null)try{preStm.close();}catch(Exception e){};
			DBManager.getDBManager().freeConnection(conn);
		}
		return sResult;
	}
	
	/**
	 * 获取过滤器
	 * 
	 * @param _oClassInfo
	 * @param _metaView
	 * @param _methodContext
	 * @return com.calbedor.infra.persistent.WCMFilter
	 * @throws WCMException
	 */
	private WCMFilter getFilter(ClassInfo _oClassInfo,MetaView _metaView,MethodContext _methodContext)throws WCMException
	{
		// Returns null without a view. Otherwise it builds an exists clause over XWCMClassInfoView
		// for the view id, tied to the view's table by MetaDataId and ordered by MetaDataId
		// descending.
		if (_metaView == null)
			return null;		
		boolean _bContainChildClassInfo = _methodContext.getValue("withChildren", false);
		WCMFilter filter = new WCMFilter("","","MetaDataId desc");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(_metaView.getId());
		// With a class, its id and, when withChildren is true, every descendant id from
		// queryChildrenWithAllLevel are each bound to a placeholder; the last comma becomes the
		// closing bracket.
		if (_oClassInfo != null)
		{
			//将该元数据视图下的所有扩展分类定义信息都获取到
			String sClassInfoIds = String.valueOf(_oClassInfo.getId());
			if (_bContainChildClassInfo)
			{
				User loginUser = getLoginUser();
				String sChildClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, _oClassInfo, null);
				if (sChildClassInfoIds != null && sChildClassInfoIds.length()>0)
					sClassInfoIds = sClassInfoIds+","+sChildClassInfoIds;
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] aClassInfoIds = sClassInfoIds.split(",");
			for(int i=0;i<aClassInfoIds.length;i++)
			{
				sbWhere.append("?,");
				filter.addSearchValues(aClassInfoIds[i]);
			}
			sbWhere.setCharAt(sbWhere.length()-1,')');
		}
		String sTableName = _metaView.getTrueTableName();
		sbWhere.append(" and XWCMClassInfoView.MetaDataId="+sTableName+".MetaDataId)");
		filter.setWhere(sbWhere.toString());
		return filter;
	}	
	
	/**
	 * Requires an existing viewId; classInfoId is optional, and when no class is found getFilter
	 * adds no class restriction.
	 */
	@SuppressWarnings("rawtypes")
	public MetaViewDatas queryObjectsOfView(MethodContext _methodContext) throws Throwable
	{
	   //1>查询指定ViewId,如果没有报错
		int viewId=_methodContext.getValue("viewId", 0);
		if(viewId == 0)
			throw new WCMException("没有指定视图的id[viewId]");
		MetaView metaView =MetaView.findById(viewId);
		if(metaView == null)
			throw new WCMException("指定的视图[id="+viewId+"]不存在");
		//2>查询指定分类
		int classInfoId=_methodContext.getValue("classInfoId", 0);
		ClassInfo classInfo = ClassInfo.findById(classInfoId);
		
		//3>拼出filter条件[操作符和参数值和指定视图元数据摘要字段]
		MetaViewDatas objs = new MetaViewDatas(metaView);
		//组装where条件
    	WCMFilter filterOfWhere = getQueryFilter(_methodContext, getLoginUser(),metaView);
    	// The search filter's select is cleared so that merging adds only its conditions to the
    	// class filter.
    	filterOfWhere.setSelect("");
    	logger.debug("filterOfWhere:"+filterOfWhere);
		WCMFilter filter=getFilter(classInfo, metaView, _methodContext);
		logger.debug("filter before merge:" + filter);
		filter.mergeWith(filterOfWhere);
		logger.debug("filter after merge:" + filter);
		//4>执行查询并处理返回值
		objs.open(filter);

		return objs;
	}//queryObjectsOfView end
	
    /**
     * Returns a JSON map from class id to record count. When classInfoIds is present it names the
     * classes directly; otherwise the direct children of classInfoId are counted.
     */
    @SuppressWarnings("rawtypes")
	public String queryObjectsCountOfView(MethodContext _methodContext) throws Throwable
    {
        //1>查询指定ViewId,如果没有报错
		int viewId=_methodContext.getValue("viewId", 0);
		if(viewId == 0)
			throw new WCMException("没有指定视图的id[viewId]");
		MetaView metaView =MetaView.findById(viewId);
		if(metaView == null)
			throw new WCMException("指定的视图[id="+viewId+"]不存在");
		//2>classInfoIds字串数组形式，存在的时候忽略classInfoId参数
		
		//3>拼出filter条件[操作符和参数值和指定视图元数据摘要字段]
    	WCMFilter filterOfWhere = getQueryFilter(_methodContext, getLoginUser(),metaView);
    	filterOfWhere.setSelect("");
    	logger.debug("filterOfWhere:"+filterOfWhere);
		
		//4>执行查询并处理返回值
		//遍历各个分类信息
		//使用map保存各个分类下的记录数
		User loginUser = getLoginUser();
		HashMap oCountWithChild=new HashMap();
		ClassInfos oClassInfos = null;
		String sClassInfoIds =_methodContext.getValue("classInfoIds");
		if(sClassInfoIds != null)
			oClassInfos =ClassInfos.findByIds(loginUser, sClassInfoIds);
		else
		{
			//获得该视图下的所选分类下的分类列表
			ClassInfo _oClassInfo=null;
			String sClassInfoId = _methodContext.getValue("classInfoId");
			if(sClassInfoId != null)
			_oClassInfo = ClassInfo.findById(Integer.parseInt(sClassInfoId));
			//没有找到指定分类时，同时统计不限分类的记录数
			if(_oClassInfo == null)
				oCountWithChild.put("0", new Integer(this.queryObjectsCountOfClassInfo(metaView, null, filterOfWhere)));
			oClassInfos =m_oClassInfoMgr.queryChildren(loginUser,_oClassInfo,null);
		}
		//再获得各个分类下的数据
		int nSize = oClassInfos.size();
		for(int i=0;i<nSize;i++)
		{
			ClassInfo oClassInfo =(ClassInfo)oClassInfos.getAt(i);
			if(oClassInfo ==null)
				continue;
			// Each count includes records of every descendant class, because
			// queryObjectsCountOfClassInfo always adds them.
			oCountWithChild.put(String.valueOf(oClassInfo.getId()), new Integer(this.queryObjectsCountOfClassInfo(metaView, oClassInfo, filterOfWhere)));
		}
		if(oCountWithChild.size() == 0)
		{
				// An empty map gets the single entry NoObject=0, so the JSON always has at least
				// one key.
				oCountWithChild.put("NoObject",new Integer(0));//返回的查询没有数据
		}
		
		// Marks the response as JSON before the map is turned into text.
		_methodContext.setReturnJSON(true);		
		return JSONHelper.toSimpleJSON(oCountWithChild,0);
    }
    
	/**
	 * Builds the same exists clause as getFilter but always includes descendant classes. It merges
	 * in the caller's filter, then forces select to count(*) and from to the view's table after
	 * the merge, so the merged filter cannot change them.
	 */
	public int queryObjectsCountOfClassInfo(MetaView _metaView,ClassInfo _classInfo,WCMFilter _filter)throws WCMException
	{
		if (_metaView == null)
			return 0;
		boolean _bContainChildClassInfo = true;
		WCMFilter filter = new WCMFilter("","","");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(_metaView.getId());
		if (_classInfo != null)
		{
			//将该元数据视图下的所有扩展分类定义信息都获取到
			String sClassInfoIds = String.valueOf(_classInfo.getId());
			if (_bContainChildClassInfo)
			{
				User loginUser = getLoginUser();
				String sChildClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, _classInfo, null);
				if (sChildClassInfoIds != null && sChildClassInfoIds.length()>0)
					sClassInfoIds = sClassInfoIds+","+sChildClassInfoIds;
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] aClassInfoIds = sClassInfoIds.split(",");
			for(int i=0;i<aClassInfoIds.length;i++)
			{
				sbWhere.append("?,");
				filter.addSearchValues(aClassInfoIds[i]);
			}
			sbWhere.setCharAt(sbWhere.length()-1,')');
		}
		String sTableName = _metaView.getTrueTableName();
		sbWhere.append(" and XWCMClassInfoView.MetaDataId="+sTableName+".MetaDataId)");
		filter.setWhere(sbWhere.toString());
		filter.mergeWith(_filter);
		filter.setSelect("count(*)");
		filter.setFrom(sTableName);
		
		int metaDataCount = DBManager.getDBManager().sqlExecuteIntQuery(filter);
		return metaDataCount;
	}
	
	
	/**
	 * 导出元数据
	 * 
	 * @param _methodContext
	 * @return
	 */
	public String exportViewDatas(MethodContext _methodContext) throws Throwable {
		
		// The view comes from ViewId or from the ChannelId channel. Ids that do not load are
		// skipped, but a right failure on any loaded record throws and stops the whole export.
		User loginUser = getLoginUser();
		String sViewDataIds = _methodContext.getObjectIds();
		
		Channel channel = null;
		MetaView view = null;
		int nViewId = _methodContext.getValue("ViewId", 0);
		if (nViewId > 0)//指定元模型模式
			view = findViewById(nViewId);
		else
		{//没有指定元模型时，则从指定栏目中自动查找元模型
			channel = findChannelById(_methodContext.getValue("ChannelId", 0));
			view = findViewByChannel(channel);
		}
		MetaViewDatas viewDatas = new MetaViewDatas(view);
		int[] pObjecteds = CMyString.splitToInt(sViewDataIds, ",");
		// The buffer is sized to the number of requested ids, the most records that can be added.
		viewDatas.setMaxBufferSize(pObjecteds.length);
		for (int i = 0; i < pObjecteds.length; i++) {
			MetaViewData viewData = new MetaViewData(view);
			if(viewData.loadById(pObjecteds[i], "*"))
			{	
				// The id is set after loading, then DocTitle and DocContent of the document with
				// the same id are added under DOCTITLE and DOCCONTENT for the exporter.
				viewData.setMetaDataId(pObjecteds[i]);
				validateRight(loginUser, viewData, 34);
				Document document = Document.findById(pObjecteds[i], "DocTitle,DocContent");
				viewData.getProperties().put("DOCTITLE", document.getTitle());
				viewData.getProperties().put("DOCCONTENT", document.getContent());
				viewDatas.addElement(viewData);
			}
		}
		// The exporter turns the collected records of the view into a zip and returns the string
		// it produces.
		MetaViewDataExporter exporter = new MetaViewDataExporter(view);
		return exporter.exportToZip(viewDatas);
	}
	
}
