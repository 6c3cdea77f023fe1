/*
 * Handles request-driven operations on records stored under metadata views: saving (including an
 * index-id rebuild for two specific views), XML import, searching, per-classification counting,
 * copying between channels, deleting and zip export. Each public method reads parameters from the
 * MethodContext and resolves the current user, channel and view. It checks channel rights through
 * AuthServer, then hands work to MetaViewData or MetaViewDatas or to the managers fetched in the
 * constructor. Searches share one pipeline: getQueryFilter turns searchable fields into a
 * parameterised WCMFilter through getIdsFromDescs, makeFilter and makeFilterOfItem, and the
 * classification methods add an exists subquery over XWCMClassInfoView. The only instance state is
 * the four managers and the logger, all set once in the constructor.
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
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class GovInfoServiceProvider  implements ISelfDefinedServiceProvider {

	/**
	 * 视图作用范围的采编职责表
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr=null;
	/**
	 * 元数据定义管理类
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr=null;
	
    private Logger logger = Logger.getLogger(GovInfoServiceProvider.class);
    
    /**
     * Used only by the private copy to duplicate a record's appendixes onto its saved clone.
     */
    private AppendixMgr m_oAppendixMgr=null;
    
    /**
     * Supplies child classifications (one level or all levels) for getFilter,
     * queryObjectsCountOfView and queryObjectsCountOfClassInfo.
     */
    private IClassInfoMgr m_oClassInfoMgr=null;


	public GovInfoServiceProvider(){
		super();
		//提取创建需要的内部对象
		m_oMetaDataDefMgr = (IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
		// Each manager is looked up by id once per provider instance and reused by every request
		// method.
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
		m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
		m_oClassInfoMgr = (IClassInfoMgr)DreamFactory.createObjectById("IClassInfoMgr");
	}
	
    /**
     * 提交一条数据
     * @param _methodContext
     * @return
     * @throws Throwable
     */
    public MetaViewData saveMetaViewData(MethodContext _methodContext) throws Throwable{
		//获取当前登录用户对象
		User loginUser = getLoginUser();
		
		//下面进行权限判断
		Channel channel = null;
		// The channel right (index 31) is checked before any record is created or loaded. An
		// unknown ChannelId fails with error 200006 from findChannelById; a missing right fails
		// with error 1002.
		channel = findChannelById(_methodContext.getValue("ChannelId", 0));

		if(!AuthServer.hasRight(loginUser,channel,31)){
			throw new WCMException(1002,"没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建记录！");
		}
		
		MetaView view = null;
		MetaViewData oMetaViewData=null;
		int nObjectId = _methodContext.getObjectId();
		// An ObjectId of 0 means a new record built from ViewId. Any other value edits the stored
		// record, which keeps its own view and must pass validCanEditAndLock for this user.
		if (nObjectId ==0){//addMode
			view = findViewById(_methodContext.getValue("ViewId", 0));
			oMetaViewData = new MetaViewData(view);
		}
		else{
			oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null)
				throw new WCMException(200006,"没有找到指定的在指定视图下提交的数据！[Id="+nObjectId+"]");
			view = oMetaViewData.getMetaView(); 

			oMetaViewData.validCanEditAndLock(loginUser);
		}
		//将参数中的属性设置到对象中
		setViewDataProperties(_methodContext,oMetaViewData);
		
		// Index-id sync runs after the request values are applied, because it reads old and new
		// values through isChangeProperty. It runs before save so its effects are stored with the
		// record. Views other than 39 and 40 get no sync.
		switch (view.getId()) {
		case 39:
			this.synIndexIdOnSaveGovInfo(oMetaViewData);
			break;
		case 40:
			this.synIndexIdOnSaveDeptCode(oMetaViewData);
			break;
		default:
			break;
		}
		
		//保存对象到数据库中
		oMetaViewData.save(loginUser);
		return oMetaViewData;
	}
    
    /**
     * Keeps the department code embedded in existing GovInfo index ids in step with a department
     * record. For each old code it runs replace(idxId, old, new) on rows whose Publisher equals
     * the department name. The default code 00000000 is always replaced, because queryDeptCode
     * falls back to it for publishers without an entry. The previous code is replaced only when
     * DCode changed. Example: an edit changing DCode from A to B runs two updates, 00000000 to B
     * and then A to B.
     */
    private void synIndexIdOnSaveDeptCode(MetaViewData _oMetaViewData) throws WCMException{
    	//获取对象中的DName及DCode两属性的值，用于同步索引ID
    	String sDName	= _oMetaViewData.getPropertyAsString("DName");
    	String sDCode	= _oMetaViewData.getPropertyAsString("DCode");
    	//需要替换的旧编码：默认编码及修改前的编码
    	String[] sOldCode = new String[]{"00000000",null};
    	// In edit mode the new name drives the Publisher match when DName changed, and nothing
    	// runs if neither name nor code changed. In add mode only the default-code pass runs, with
    	// the current values.
    	if (!_oMetaViewData.isAddMode()){
    		boolean bChangeNameOrCode=false;
    		if (_oMetaViewData.isChangeProperty("DName")){
    			sDName = _oMetaViewData.getNewPropertyAsString("DName");
    			bChangeNameOrCode=true;
    		}
    		if (_oMetaViewData.isChangeProperty("DCode")){
    			sOldCode[1] = sDCode;
    			sDCode = _oMetaViewData.getNewPropertyAsString("DCode");
    			bChangeNameOrCode=true;
    		}
    		if (!bChangeNameOrCode) return;
    		
    	}
    	String[] pUpdateSQL = new String[]{"update WCMMetaTableGovInfo" +
    		" set idxId=replace(idxId, ?, ?)" +
    		" where Publisher=?"};
    	for(int i=0; i<sOldCode.length; i++)
    	{
	    	// The second slot stays null unless DCode changed, so that pass is skipped.
	    	if (sOldCode[i] == null) continue;
	    	String[] pParameters = new String[]{sOldCode[i],sDCode,sDName};
	    	// Each pass is one update. replace rewrites every occurrence of the old code anywhere
	    	// in idxId, not only at its start.
	    	DBManager.getDBManager().sqlExecuteUpdate(pUpdateSQL,pParameters);    		
    	}
    }
	

	/**
	 * 保存政务信息（新建）
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public MetaViewData saveMetaViewDataOfGov(MethodContext _methodContext) throws Throwable{
		// Always creates a new record. Its channel comes from themecat through makeChannelId
		// rather than from a ChannelId parameter, so the right check can only run after the
		// request values are copied.
		User loginUser = getLoginUser();
		MetaView view = findViewById(_methodContext.getValue("ViewId",0));

		MetaViewData oMetaViewData = new MetaViewData(view);
		// Copied first so the classification fields below can read the submitted names.
		setViewDataProperties(_methodContext,oMetaViewData);
		//下面进行ChannelId的获得
		int nChannelId = makeChannelId(_methodContext);
		Channel channel = findChannelById(nChannelId);
		if(!AuthServer.hasRight(loginUser,channel,31)){
			throw new WCMException(1002,"没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建记录！");
		}
		// Overrides any ChannelId that setViewDataProperties copied from the request.
		oMetaViewData.setProperty("ChannelId",nChannelId);

		//此处针对分类法字段要特殊处理（将名称转换为ID）
		IMetaDataDefCacheMgr oCacheMgr  = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
		// Field definitions come from the cache manager, keyed by field name. Only type-10 fields
		// with a non-blank value are rewritten.
		HashMap hViewFields = oCacheMgr.getMetaViewFields(view.getId());
        Set fieldNames = hViewFields.keySet();  
        Iterator iter = fieldNames.iterator(); 
        while (iter.hasNext()) {
            String fieldName = (String) iter.next();
            MetaViewField viewField=(MetaViewField)hViewFields.get(fieldName);
            if (viewField.getType() != 10)
            	continue;
			String sClassNames = oMetaViewData.getPropertyAsString(fieldName);
			if ((sClassNames == null) ||
				( sClassNames = sClassNames.trim()).length() == 0)
				continue;
			// The submitted names are replaced by convertToClassIds' result. If nothing matches,
			// the field becomes an empty string rather than keeping the names.
			String sClassIds = convertToClassIds(viewField.getClassId(), sClassNames);
			oMetaViewData.setProperty(fieldName,sClassIds);
        }  

		// Runs after ChannelId and the class ids are set and before save. Since this is always add
		// mode, it always tries to build IdxID.
		this.synIndexIdOnSaveGovInfo(oMetaViewData);
		// Content is re-read raw from the request and passed through transDisplay, replacing the
		// trimmed copy stored by setViewDataProperties.
		oMetaViewData.setProperty("Content", CMyString.transDisplay(
				_methodContext.getValue("Content")));

		//保存对象到数据库中
		oMetaViewData.save(loginUser);
		return oMetaViewData;

	}
	
    /**
     * 自动生成IdxID
     * @param _oMetaViewData
     * @throws WCMException
     */
    private void synIndexIdOnSaveGovInfo(MetaViewData _oMetaViewData) throws WCMException{
    	//获取对象中的Publisher及PubDate两属性的值，用于生成索引ID
    	String sPublisher	= _oMetaViewData.getPropertyAsString("Publisher");
    	// Builds IdxID as the department code, a slash, the first four characters of PubDate, a
    	// dash, and the record id padded to five digits. Example: department code 12345678, a
    	// PubDate starting with the four characters YYYY and id 123 give "12345678/YYYY-00123".
    	String sPubDate	= _oMetaViewData.getPropertyAsString("PubDate");
    	
    	// Edits regenerate the id only when Publisher or PubDate changed, and then use the new
    	// values.
    	if (!_oMetaViewData.isAddMode()){
    		boolean bNeedSynIndexId=false;
    		if (_oMetaViewData.isChangeProperty("Publisher")){
    			sPublisher = _oMetaViewData.getNewPropertyAsString("Publisher");
    			bNeedSynIndexId=true;
    		}
    		if (_oMetaViewData.isChangeProperty("PubDate")){
    			sPubDate = _oMetaViewData.getNewPropertyAsString("PubDate");
    			bNeedSynIndexId=true;
    		}
    		if (!bNeedSynIndexId) return;
    		
    	}
    	
    	//添加与修改的情况都需要进行IdxID的值更新
    	
		if (((sPublisher == null) || ((sPublisher = sPublisher.trim()).length() == 0)) &&
				((sPubDate == null) || ((sPubDate = sPubDate.trim()).length() == 0))) 
			return ;
		
		// A PubDate shorter than four characters after trimming leaves IdxID untouched. A blank
		// Publisher with a usable PubDate still continues, and an unmatched publisher gets the
		// default code from queryDeptCode.
		if ((sPubDate == null) || ((sPubDate = sPubDate.trim()).length() < 4))
			return ;
		String sDeptCode = queryDeptCode(sPublisher);
        // setNextId assigns the record id before save so it can be embedded in the index id.
        _oMetaViewData.setNextId();
        // Padding with five zeros and keeping the last five characters gives a fixed width: id 7
        // becomes "000007", then "00007". Ids above 99999 keep only their last five digits, so
        // 123456 gives "23456".
        String sId = "00000" + _oMetaViewData.getId();
		String sIdxID=sDeptCode+"/"+sPubDate.substring(0, 4)+"-"+
		sId.substring(sId.length()-5);
		logger.debug("Index Id:"+sIdxID);
    	_oMetaViewData.setProperty("IdxID",sIdxID);
	}
    


	/**
	 * 生成政务信息所在的栏目(ChannelId)
	 * @param _methodContext
	 * @return
	 */
	private int makeChannelId(MethodContext _methodContext) throws WCMException{
		//目前采用根据themecat来确定ChannelId
		String sThemecat = _methodContext.getValue("themecat");
		// A blank or missing themecat yields the fixed channel 2386 without consulting SiteId.
		if ((sThemecat == null) || ((sThemecat = sThemecat.trim()).length() == 0))
			return 2386; //默认的信息提交栏目

		//提取;之前的字符串
		int nPos = sThemecat.indexOf(";");
		// Only the text before the first ';' names the channel, so "Policy;Other" becomes
		// "Policy". A ';' at position 0 is not cut, because nPos must be positive.
		if (nPos > 0)
			sThemecat = sThemecat.substring(0,nPos);
		
		int nSiteId = _methodContext.getValue("SiteId",0);

		// The name is looked up within SiteId (default 0). No match raises an exception instead of
		// falling back to the default channel.
		Channel channel = Channel.findByName(nSiteId,sThemecat);
		if (channel == null)
			throw new WCMException("指定的栏目[Name="+sThemecat+"]在站点[Id="+nSiteId+"]下不存在！");
		int nChannelId = channel.getId();
		return nChannelId;
	}

	
	/**
	 * 基于档案数据格式（XMl）的导入方式
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public Reports importMetaViewDatas(MethodContext _methodContext) throws Throwable{

		User loginUser = getLoginUser();

		//下面进行权限判断
		Channel channel = null;
		MetaView view = null;

		channel = findChannelById(_methodContext.getValue("ChannelId", 0));

		// Importing needs the same create right (31) on the target channel as saving a single
		// record.
		if(!AuthServer.hasRight(loginUser,channel,31)){
			throw new WCMException(1002,"没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建文档！");
		}

		view =findViewById(_methodContext.getValue("ViewId", 0));

		//提取导入方式
		String sXSLFile = null;
		// XMLSource defaults to 3, which selects data.xsl under the view's application path. Any
		// other value takes the stylesheet path from the XSLFile parameter.
		if (_methodContext.getValue("XMLSource", 3) == 3){			
			sXSLFile = MetaDataDefHelper.getViewApplicationPath(view.getId())+"data.xsl";
		}else{
			sXSLFile = _methodContext.getValue("XSLFile");
		}
		
		MetaViewDataImporter importer = new MetaViewDataImporter(loginUser,view,channel);
		// The importer is bound to the checked user, view and channel, and its Reports are
		// returned unchanged.
		return importer.importFromFile(1,_methodContext.getValue("ImportFile"),sXSLFile);
	}

	/**
	 * 在视图中查询相关数据（也支持到指定视图特定的栏目来查询数据）
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public MetaViewDatas queryViewDatas(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();

		Channel channel = null;
		MetaView view = null;
		
		int nViewId = _methodContext.getValue("ViewId", 0);
		// A positive ViewId is used directly and leaves channel null. That makes the scope below
		// cover every channel the employer manager lists for the view.
		if (nViewId > 0){//如果有指定的视图时
			view =findViewById(nViewId);
		}else{//否则从栏目推导该栏目所采用的视图
			channel = findChannelById(_methodContext.getValue("ChannelId", 0));
			view = findViewByChannel(channel);
		}
		
		//增加相关的栏目范围约束
		Channels channels = new Channels(null,1,1);
		if (channel != null){
			int queryType = _methodContext.getValue("_queryType_", 0);
			// With a channel, _queryType_ picks the scope. One constant selects the channel plus
			// its children through WCMFilterMakerForContainsChildren, another selects all channels
			// of the view, and any other value keeps just the channel itself.
			if(queryType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN){
				WCMFilterMakerForContainsChildren maker = new WCMFilterMakerForContainsChildren(channel);
				maker.execute(loginUser);
				channels = maker.getCurrChannels();
			}
			else if ( queryType  == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL ) {
				channels = m_oMetaViewEmployerMgr.getEmployers(view,null);
			}
			else{
				channels.addElement(channel);
			}
		}
		else{
			channels = m_oMetaViewEmployerMgr.getEmployers(view,null);
		}
		//去掉没有权限的栏目
		for(int i = channels.size()- 1; i >= 0; i--){
			// The loop runs backwards so that removing a channel does not shift indices still to
			// be visited. Channels without right 30 leave the scope.
			Channel oChannel = (Channel)channels.getAt(i);
			if (oChannel == null) continue;
			if(!AuthServer.hasRight(loginUser,oChannel,30)){
				channels.remove(oChannel,false);
			}
		}

		MetaViewDatas viewDatas = new MetaViewDatas(view);
		WCMFilter filter = getQueryFilter(_methodContext, loginUser, view);
		
        //如果有指定select字段，则查询指定的字段内容
        viewDatas.setSelectFields(_methodContext.getValue("ChnlDocSelectFields"),filter.getSelect());
		// The filter's select list goes to viewDatas together with ChnlDocSelectFields and is then
		// cleared. The filter passed to open therefore carries only conditions and bound values.
		filter.setSelect(null);
		
        //追加给定界面的sqlWhere
		String sqlWhere = _methodContext.getValue("_sqlWhere_");
		// _sqlWhere_ is wrapped in parentheses and joined with or unless IsOr is false. Example:
		// an existing where W and extra X become "W or (X)"; with no W the result is just "(X)".
		if (!CMyString.isEmpty(sqlWhere)){
	        if ( filter.getWhere().length() > 0)
	            filter.setWhere(filter.getWhere() + (_methodContext.getValue("IsOr", true)==true?" or ":" and ") + "(" + sqlWhere + ")");
	        else
	        	filter.setWhere("(" + sqlWhere + ")");
		}
		
		logger.debug(filter);
		
		//分页信息
		viewDatas.setPageSize(_methodContext.getPageSize());
		// Paging values come from the request; open then runs the query over the permitted
		// channels only.
		viewDatas.setCurrPage(_methodContext.getPageIndex());

		viewDatas.open(channels, filter);
		return viewDatas;
	}

	/**
	 * 获得过滤器信息
	 * @param _methodContext
	 * @param _loginUser
	 * @param _view
	 * @return
	 * @throws WCMException
	 * @throws CMyException
	 */
	private WCMFilter getQueryFilter(MethodContext _methodContext, User _loginUser,
			MetaView _view) throws WCMException, CMyException {
		
		// AdvSearch=1 returns the request's extra filter as is, skipping every field-built
		// condition and the select list.
		if ( _methodContext.getValue("AdvSearch",0)==1 ){
			WCMFilter filter  = _methodContext.getExtraWCMFilter();
			return filter;
		}

		// Only fields flagged for the outline or for searching are loaded. Outline fields feed the
		// select list and search fields feed the where clause.
		MetaViewFields viewFields = m_oMetaDataDefMgr.getViewFields(_loginUser,_view,
				new WCMFilter("","InOutline=1 or SearchField=1",""));
		boolean bMultiTable = _view.isMultiTable();
		WCMFilter filter = new WCMFilter("","","");
		StringBuffer sbSelectFields = new StringBuffer((viewFields.size()+1) * 10);
		StringBuffer sbWhereFields  = new StringBuffer(viewFields.size() * 10);
		// MetaDataId always leads the select list, so every row keeps its key.
		sbSelectFields.append("MetaDataId");
		
		String sTrueTableName = _view.getTrueTableName();
		int nSize = viewFields.size();
		MetaViewField field = null;
		for(int i = 0; i < nSize; i++){
			field = (MetaViewField)viewFields.getAt(i);
			if (field == null) continue;
			
			//构建SelectFields
			if (field.isInOutline() ){
				sbSelectFields.append(",");
				// In single-table views a column whose name differs from the field name is
				// selected as "DBName Name", so rows still expose the field name. Multi-table
				// views select by field name.
				if ( !bMultiTable && !field.getDBName().equalsIgnoreCase( field.getName() ) )
					sbSelectFields.append( field.getDBName() + " " + field.getName() );
				else
					sbSelectFields.append( field.getName() );
			}
			//构造WhereFields
			if (field.isSearchField()){
				boolean isMultiValue = false;
				// Conditions are qualified with the true table name, using field names for
				// multi-table views and column names otherwise.
				String sFieldName = sTrueTableName+"."+(bMultiTable?field.getName():field.getDBName());
				//按字段名称（name）提取_methodContext中的查询值
				String sSearchValue = _methodContext.getValue(field.getName());
				// 在简单查询的条件下把字段查询的值转换为ID
			    if(!_methodContext.getValue("_isAdvanceSearch_", false)){
					// For list fields, an unknown label maps to an empty value, and makeFilter
					// then skips that field.
					sSearchValue = this.getIdsFromDescs(field, sSearchValue);
			    }
			    //对于多值的字段（如分类法），值存储时值前后都加了”,“号，
			    //所以在查询时需要再把查询值的前后加上”,“号。
			    if(field.getType()==9
			    || field.getType()==10){
			    	isMultiValue = true;
			    }
				
				// Each field's group of conditions is joined to earlier groups with or unless IsOr
				// is false.
				makeFilter(filter,sbWhereFields,
						sFieldName ,field.getDBType(),sSearchValue,
						_methodContext.getValue("IsOr",true),_methodContext, isMultiValue);
			}
		}

		filter.setSelect(sbSelectFields.toString());
		// The where clause is set only when some field produced a condition; the request's extra
		// filter is merged in afterwards.
		if ( sbWhereFields.length() > 0)
			filter.setWhere(sbWhereFields.toString());

		//追加外部的过滤器内容
		filter.mergeWith(_methodContext.getExtraWCMFilter());

		return filter;
	}

	/**
	 * 如果字段为可选择字段或则分类法字段，
	 * 此时的显示为对应的名称（标签），在实际查询时需要转换为对应的ID值
	 * @param field
	 * @param _sSearchValue
	 * @return
	 * @throws WCMException
	 */
	private String getIdsFromDescs(MetaViewField field,String _sSearchValue)
	   throws WCMException {

		if ( CMyString.isEmpty(_sSearchValue) )
			return _sSearchValue;

		String[] aSearchValue = null;
        boolean isOr=false;
        // A '|' anywhere makes the terms alternatives, rejoined with '|'. Otherwise the value
        // splits on single whitespace characters and is rejoined with spaces, so consecutive
        // spaces yield empty terms.
        if(_sSearchValue.indexOf('|')>=0){
        	aSearchValue = _sSearchValue.split("\\|");// '|'是特殊字符，必须为"\\|"
        	isOr = true;
        }
        else{
        	aSearchValue = _sSearchValue.split("\\s");//这里包含"\f\n\r\t"
        	isOr = false;
        }

        switch (MetaDataConstants.formatOfEnumValue(field.getType())) 
        {
			// Case -1 covers plain list fields. Each term is looked up in the field's label-to-id
			// map, unknown terms are dropped, and the single trailing separator is removed.
			// Example: "Red|Blue" with Red→1 and Blue→2 gives "1|2"; "Red Green" with only Red
			// known gives "1".
			case -1:
				StringBuffer sbSearchValue=new StringBuffer(100);
				//如果是普通的列表框，
				HashMap hmEnumValue = field.getEnmValueMap(false);
				for(int i=0;i<aSearchValue.length;i++){
					String sId =(String)hmEnumValue.get(aSearchValue[i]);
					if(sId!=null){
						sbSearchValue.append(sId);
						sbSearchValue.append(isOr?"|":" ");
					}
				}
				if(sbSearchValue.length()>0){
					char lastChar = sbSearchValue.charAt(sbSearchValue.length()-1);
					if(lastChar=='|'||lastChar==' '){
						sbSearchValue.setLength(sbSearchValue.length()-1);
					}
				}
				_sSearchValue = sbSearchValue.toString();
				break;
			// Classification fields: entries that are the field's root or have it as RootId are
			// matched by CName LIKE each term, with the terms ored together. Terms are bound
			// unchanged, so only wildcards the user typed widen the match. The matching ids are
			// joined with the input's separator.
			case 10:
				//如果是分类法
				//在ClassInfos查询其下的记录
				WCMFilter filter = new WCMFilter();
				StringBuffer sbWhere = new StringBuffer(100);
				sbWhere.append("(");
				sbWhere.append("ClassInfoId="+field.getClassId());
				sbWhere.append(" or RootId="+field.getClassId());
				sbWhere.append(")");
				if(aSearchValue.length>0){
					sbWhere.append(" and (");
				}
				for(int i=0;i<aSearchValue.length;i++){
					sbWhere.append(" (CName like ?) ");
					filter.addSearchValues(aSearchValue[i].trim());
					if(i<aSearchValue.length-1){
						sbWhere.append("or");
					}
				}
				sbWhere.append(")");
				filter.setWhere(sbWhere.toString());
				ClassInfos classInfos = ClassInfos.openWCMObjs(null,filter);
				_sSearchValue = classInfos.getIdListAsString(isOr?'|':' ');
				break;
			default:
				break;
		}
		return _sSearchValue;
	}


	/**make查询用的过滤器
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _sSearchValue
	 * @param _bIsOr
	 * @param _methodContext
	 * @throws CMyException 
	 */
	private void makeFilter(WCMFilter _filter, StringBuffer _sbWhereFields,
			String _sSearchName, int _nSearchType, String _sSearchValue,
			boolean _bIsOr, MethodContext _methodContext, 
			boolean _bIsMultiValue) throws CMyException {
		// Empty values are ignored except for type 93, whose range values come from separate
		// request parameters read in makeFilterOfItem.
		if( CMyString.isEmpty(_sSearchValue) && _nSearchType !=93)
			return;

        // 将查询值解析成数组，如果中间有“|”的，说明查询的值之间是或的关系，
        // 否则是按空白字符来分隔查询的查询值，它们之间是与的关系
        if(_nSearchType !=93){
	        // The connector to earlier conditions is added before the group. Inside the group,
	        // terms are joined by or when the value contained '|' and by and otherwise.
	        if (_sbWhereFields.length() > 0)
	        	_sbWhereFields.append(_bIsOr ? " or " : " and ");
	
	        String[] aSearchValue = null;
	        boolean isOr=false;
	        if(_sSearchValue.indexOf('|')>=0){
	        	aSearchValue = _sSearchValue.split("\\|");// '|'是特殊字符，必须为"\\|"
	        	isOr = true;
	        }
	        else{
	        	aSearchValue = _sSearchValue.split("\\s");//这里包含"\f\n\r\t"
	        	isOr = false;
	        }
	
	        _sbWhereFields.append("(");
	
	        if(_bIsMultiValue){
	        	// For multi-value fields the column is wrapped as ',' + column + ',' using the
	        	// database's own concatenation syntax, and each term as ",term,". A text match on
	        	// a stored ",3,12," therefore finds 3 only as a whole item, never inside 13.
	        	_sSearchName = DBManager.getDBManager().getDBType().sqlConcatStr("','",_sSearchName,"','");
	        }
	        
			// Example: column T.Title with DB type 12 and value "tax law" gives "(T.Title like ?
			// and T.Title like ?)", bound to "%tax%" and "%law%".
			for(int j = 0; j < aSearchValue.length; j++)
			{
				aSearchValue[j] = aSearchValue[j].trim();
				if(_bIsMultiValue)
					aSearchValue[j] = ","+aSearchValue[j]+",";
				makeFilterOfItem(_filter,_sbWhereFields,
						_sSearchName,_nSearchType,aSearchValue[j],_methodContext,_bIsOr);
				if ( j < aSearchValue.length - 1 )
					_sbWhereFields.append( isOr ? " or " : " and ");
			}
			
	        _sbWhereFields.append(")");
        }else{
        	//日期类型的字段
        	makeFilterOfItem(_filter,_sbWhereFields,
        			_sSearchName,_nSearchType,_sSearchValue,_methodContext,_bIsOr);
        }

	}


	/**
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _nSearchValue
	 * @param _methodContext 
	 * @throws CMyException 
	 */
	private void makeFilterOfItem(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sSearchName, int _nSearchType,
			String _nSearchValue, MethodContext _methodContext, boolean _bIsOr) throws CMyException {
		// Appends one comparison and binds its value. Placeholders are bound in the order
		// addSearchValues is called, so SQL text and values must be appended together. DB types
		// other than 4, 12 and 93 append nothing.
		if( CMyString.isEmpty(_nSearchValue) && _nSearchType !=93)
			return;

		switch (_nSearchType) {
		case 4:
			
			_sbWhereFields.append(_sSearchName);
			// A leading '-' switches the comparison to "!=".
			if (_nSearchValue.startsWith("-")) {
				_sbWhereFields.append(" !");
			}
			_sbWhereFields.append("=?");
			_filter.addSearchValues(Integer.parseInt(_nSearchValue));
			break;

		case 12:
			_sbWhereFields.append(_sSearchName);
			// A leading '-' is stripped and turns the match into NOT LIKE. The rest is wrapped in
			// % for a substring match, so "-draft" gives "col not like ?" bound to "%draft%".
			if (_nSearchValue.startsWith("-")) {
				_sbWhereFields.append(" not");
				_nSearchValue = _nSearchValue.substring(1);
			}
			_sbWhereFields.append(" like ?");
			_filter.addSearchValues("%" + _nSearchValue + "%");
			break;
			
		case 93:
			// The bare column name after the first '.' plus the suffixes from _dateStartSuffix_
			// and _dateEndSuffix_ name the range parameters. Example: column PubDate with suffix
			// _from reads parameter PubDate_from.
			String sFieldName = _sSearchName.substring(_sSearchName.indexOf(".")+1);
			boolean hasStart = false;//是否有开始日期
			String sDateStartSuffix = _methodContext.getValue("_dateStartSuffix_");
			if(sDateStartSuffix != null){
				String sStartTimeValue = _methodContext.getValue(sFieldName+sDateStartSuffix);
				if(!CMyString.isEmpty(sStartTimeValue)){
					hasStart = true;
					// A start date opens a parenthesis that closes after the optional end date,
					// giving "(col>=? and col<=?)". An end date alone gets only the outer
					// connector and no parentheses.
					if (_sbWhereFields.length() > 0) {
						_sbWhereFields.append(_bIsOr ? " or " : " and ");
					}
					_sbWhereFields.append("(");
					setFilterOfDate(_filter, _sbWhereFields,_sSearchName, sStartTimeValue, ">=?",_bIsOr);
				}
			}
			String sDateEndSuffix = _methodContext.getValue("_dateEndSuffix_");
			if(sDateEndSuffix != null){
				String sEndTimeValue = _methodContext.getValue(sFieldName+sDateEndSuffix);
				if(!CMyString.isEmpty(sEndTimeValue)){
					if(hasStart){
						_sbWhereFields.append(" and ");
					}else {
						if (_sbWhereFields.length() > 0)
							_sbWhereFields.append(_bIsOr ? " or " : " and ");
					}
					setFilterOfDate(_filter, _sbWhereFields,_sSearchName, sEndTimeValue, "<=?",_bIsOr);
				}
			}
			if(hasStart){
				_sbWhereFields.append(")");
			}
			// In simple search the field's own value also adds an exact "col=?" match, joined with
			// the outer connector.
			boolean isAdvanceSearch = _methodContext.getValue("_isAdvanceSearch_", false);
			if(isAdvanceSearch==false){
				if(!CMyString.isEmpty(_nSearchValue)){
					if (_sbWhereFields.length() > 0)
						_sbWhereFields.append(_bIsOr ? " or " : " and ");
					setFilterOfDate(_filter, _sbWhereFields,_sSearchName, _nSearchValue, "=?",_bIsOr);
				}
			}
			break;

		default:
			break;
		}
	}


	/**
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sFieldName
	 * @param _sFieldValue
	 * @param _sOperator
	 * @throws CMyException
	 */
	private void setFilterOfDate(WCMFilter _filter, StringBuffer _sbWhereFields,
			String _sFieldName, String _sFieldValue, String _sOperator,boolean _bIsOr
			) throws CMyException {
		// The text is parsed into a CMyDateTime and bound as that object; any CMyException from
		// parsing propagates to the query builder.
		if(!CMyString.isEmpty(_sFieldValue)){
			_sbWhereFields.append(_sFieldName);
			_sbWhereFields.append(_sOperator);
			CMyDateTime dtTemp = new CMyDateTime();
			dtTemp.setDateTimeWithString(_sFieldValue);
			_filter.addSearchValues(dtTemp);
		}
	}

	/**
	 * With ObjectId 0 returns an unsaved blank record for ViewId or the channel's view, with no
	 * right check. Otherwise it loads the record and requires administrator status when ViewId is
	 * given, or else creator ownership or channel right 34 relative to ChannelId.
	 */
	public MetaViewData findViewDataById(MethodContext _methodContext) throws Throwable{
		//获取当前登录用户对象
		User loginUser = getLoginUser();

		int nObjectId = _methodContext.getObjectId();
		//try to get some params from _methodContext for later use
		int nViewId = _methodContext.getValue("ViewId",0);
		int nChannelId = _methodContext.getValue("ChannelId",0);

		MetaViewData oMetaViewData = null;
		if (nObjectId == 0){
			MetaView view = null;
			if (nViewId > 0){//如果有指定的视图时
				view =findViewById(nViewId);
			}else{//否则从栏目推导该栏目所采用的视图
				Channel channel = null;
				channel = findChannelById(nChannelId);
				view = findViewByChannel(channel);
			}
			oMetaViewData = new MetaViewData(view);		
		}
		else{
			oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null)
				throw new WCMException(200006,"指定的指定视图数据的对象没有找到！[ID="+nObjectId+"]");
			if (nViewId > 0){ //如果指定了视图，仅管理员有权限
				if (!loginUser.isAdministrator())
					throw new WCMException(1002,"您不是管理员，没有权限查看视图下的数据！");
			}
			else{ //如果没有指定视图，必须相对于某栏目来判断是否有权限
				Channel channel = null;
				channel = findChannelById(nChannelId);
				validateRight(loginUser,oMetaViewData,channel,34,"查看");
			}
		}
		return oMetaViewData;
	}
	
	/**
	 * The record's creator, matched by user name ignoring case, passes without a channel check.
	 * Anyone else needs right 34 on the given channel, and the failure message includes _sDesc.
	 */
	private void validateRight(User _currUser, MetaViewData _metaViewData, Channel _channel, int _rightIndex,String _sDesc) throws WCMException {
			//仅限一级（也就是当前的栏目）
		if (_currUser.getName().equalsIgnoreCase(_metaViewData.getCrUserName()))
			return;
		if(!AuthServer.hasRight(_currUser,_channel,34)){
			throw new WCMException(1002,"没有权限在当前栏目["+_channel.getName()+"][ID="+_channel.getId()+"]下"+_sDesc+"数据！");
		}
	}

	/**
	 * Ids that resolve to no record are skipped without a report. Each deletion is tried
	 * separately, so one failure is reported and the rest continue.
	 */
	public Reports deleteViewDatas(MethodContext _methodContext) throws Throwable {
		//获取当前登录用户对象
		User loginUser = getLoginUser();

		String sDeletedIds = _methodContext.getObjectIds();
		
		Reports reports = new Reports("删除视图数据");
		// ObjectIds is a comma-separated list, so "5,9" gives [5, 9].
		int[] pObjecteds = CMyString.splitToInt(sDeletedIds,",");
		for(int i=0; i < pObjecteds.length; i++){
			MetaViewData oMetaViewData = MetaViewData.findById(pObjecteds[i]);
			if (oMetaViewData != null){
				try{
					validateRight(loginUser,oMetaViewData,33);
					oMetaViewData.delete(loginUser);
					reports.addSucessedReport("删除视图数据[ID="+pObjecteds[i]+"]成功！");
				}catch(Exception e){
					reports.addFailedReport("删除视图数据[ID="+pObjecteds[i]+"]失败！",e);
				}
			}
		}
		return reports;
	}
	
	/**
	 * 复制
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public Reports copy(MethodContext _methodContext) throws Throwable {
		Reports reports = new Reports("复制文档");
		User loginUser = getLoginUser();
		
		Channels toChannels = Channels.findByIds(loginUser,_methodContext.getValue("ToChannelIds"));
		ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser,_methodContext.getObjectIds());

		// Non-administrators lose, with a failed report, each source document whose channel they
		// cannot view (right 34). Administrators skip this check.
		if (!loginUser.isAdministrator()){
			for (int i = chnlDocs.size();i >= 0;i--){
				ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(i);
				if ( chnlDoc == null )
					continue;
				Channel srcChannel = chnlDoc.getChannel();
				//对于源栏目的查看权限进行判断
				if(!AuthServer.hasRight(loginUser, srcChannel, 34)){
					reports.addFailedReport("复制失败:" +
							"没有权限查看栏目[ID="+srcChannel.getId()+",Name="+srcChannel.getDispDesc()+"]下的文档", null);
					chnlDocs.remove(i);
				}
			}			
		}
		
		//目前只考虑相同视图的对象之间的复制
		int nSize = toChannels.size();
		for (int i = 0;i < nSize;i++){
			Channel channel = (Channel)toChannels.getAt(i);
			if ( channel == null )
				continue;
			// Targets without right 31 are reported and skipped. Each remaining target takes its
			// view from the channel's employer mapping.
			if(!AuthServer.hasRight(loginUser,channel,31)){
				reports.addFailedReport("复制失败:"+"没有权限在栏目[ID="+channel.getId()+",Name="+channel.getDispDesc()+"]下创建文档", null);
				continue;
			}
			MetaView toMetaView = m_oMetaViewEmployerMgr.getViewOfEmployer(channel);
			int nSizeInner = chnlDocs.size();
			for (int j= 0;j < nSizeInner;j++){
				ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(j);
				// docKind holds the source view id. A value of 0 skips the document silently, and
				// a view differing from the target's is reported, so copies go only between
				// channels of the same view.
				int srcViewId = chnlDoc.getPropertyAsInt("docKind",0);
				if (chnlDoc == null || srcViewId == 0)
					continue;
				if (toMetaView.getId() != srcViewId){
					reports.addFailedReport("复制失败:栏目[ID="+channel.getId()+",Name="+channel.getDispDesc()+
							"]使用的视图［ID="+toMetaView.getId()+",Name="+toMetaView.getDesc()+"]和当前栏目视图[ID="+
							srcViewId+"]不一致", null);
					continue;
				}
				copy(chnlDoc,channel,reports,loginUser);
			}
		}

		return reports;
	}

	/**
	 * 复制指定的文档到指定的栏目下
	 * @param _fromChnlDoc
	 * @param _toChannel
	 * @param _reports
	 * @param _currUser
	 * @throws Throwable
	 */
	private void copy(ChnlDoc _fromChnlDoc, Channel _toChannel,
			Reports _reports, User _currUser) throws Throwable {
		// Clones the record, keeps its view and retargets channelId, then saves it as the user.
		// Appendixes are copied between the two Document ids only when save produced a different
		// id, and one success report is added per copy.
		if (_fromChnlDoc == null)
			return;

		MetaViewData metaViewData = MetaViewData.findById(_fromChnlDoc.getDocId());
		MetaViewData newMetaViewData = (MetaViewData)metaViewData.cloneToNewObj();
		newMetaViewData.setMetaView(metaViewData.getMetaView());
		newMetaViewData.setProperty("channelId",_toChannel.getId());

		//将对象保存到数据库中
		newMetaViewData.save(_currUser);

		if (metaViewData.getId() != newMetaViewData.getId())
			m_oAppendixMgr.copyAppendixes(Document.findById(metaViewData.getId()),Document.findById(newMetaViewData.getId()));
		_reports.addSucessedReport("成功复制记录["+metaViewData.getTitle()
						+"]到栏目["+_toChannel.getDispDesc()+"]！");
	}
	
	/**
	 * @param _loginUser
	 * @param _oMetaViewData
	 * @param _nRightIndex
	 * @throws WCMException
	 */
	private void validateRight(User _loginUser, MetaViewData _oMetaViewData, int _nRightIndex) throws WCMException {
		// Administrators and the creator pass. Otherwise the channel is the record's own channel
		// id, falling back to its ChannelId property when that is not positive; a missing right
		// raises error 1002.
		if (_loginUser.isAdministrator() || _loginUser.getName().equalsIgnoreCase(_oMetaViewData.getCrUserName()))
			return;
		int nChannelId = _oMetaViewData.getChannelId();
		if (nChannelId <= 0)
			nChannelId = _oMetaViewData.getPropertyAsInt("ChannelId",0);
		Channel channel = findChannelById(nChannelId);

		if(!AuthServer.hasRight(_loginUser, channel,_nRightIndex)){
			throw new WCMException(1002,"您没有权限删除视图数据[ID="+_oMetaViewData.getId()+"]！");
		}
	}

	/**
	 * 获取当前登录用户
	 * @return
	 */
	private User getLoginUser(){
		User loginUser=ContextHelper.getLoginUser();
		return loginUser;
	}
	
	/**
	 * @param _nObjectId
	 * @return
	 * @throws WCMException
	 */
	private Channel findChannelById(int _nObjectId) throws WCMException {
		// Callers never receive null: an unknown id raises error 200006.
		Channel channel = Channel.findById(_nObjectId);
		if (channel == null)
			throw new WCMException(200006,"没有找到指定的栏目[ID="+_nObjectId+"]！");
		return channel;
	}
	
	/**
	 * @param _nViewId
	 * @return
	 * @throws WCMException
	 */
	private MetaView findViewById(int _nViewId) throws WCMException {
		// An unknown view id raises a WCMException that carries no error code.
		MetaView view = MetaView.findById(_nViewId);
		if (view == null)
			throw new WCMException("指定的视图不存在！[Id="+_nViewId+"]");
		return view;
	}
	
	/**
	 * @param _channel
	 * @return
	 * @throws WCMException
	 */
	private MetaView findViewByChannel(Channel _channel) throws WCMException{
		// Throws when the channel has no view configured, so callers can use the result directly.
		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(_channel);
		if (view == null)
			throw new WCMException("指定栏目没有配置视图！[栏目信息="+_channel+"]");
		return view;
	}
	
	/**
	 * 类似于MethodContext.makeObjFromViewRequest, 但仅处理相关元数据字段对应的值
	 * @param _methodContext
	 * @param _oViewData
	 * @return
	 * @throws WCMException
	 */
	public static MetaViewData setViewDataProperties(MethodContext _methodContext,MetaViewData _oViewData) throws WCMException {
		// Every request parameter, not only metadata field names, is passed to setProperty under
		// its own name. Example: Title=["  A ", "B"] sets Title to "A", an empty array sets null,
		// and non-string values are passed unchanged.
		Map mapParams = _methodContext.getParams();

		//遍历所有参数，从系统角度上针对其参数值：如果有作为数组，取其中第0个元素使用
		//从使用角度上，将字符串值全部Trim后设置值属性中
		//请注意参数名称将与值属性名称相对应
		Iterator params = mapParams.keySet().iterator();
		while(params.hasNext()){
			String sParamName = (String)params.next();
			Object value = mapParams.get(sParamName);
			if (value instanceof String){
				_oViewData.setProperty(sParamName,value.toString().trim());
				continue;
			}
			if (value instanceof String[]){
				String[] pValues = (String[])value;
				_oViewData.setProperty(sParamName,(pValues==null?null:(pValues.length==0?null:pValues[0].trim())));
				continue;
			}
			_oViewData.setProperty(sParamName,value);		
		}

		return _oViewData;
	}

	/**
	 * @param _nRootId 分类法的根节点ID
	 * @param _sClassNames 分类法的条目名称，名称之间用;分割
	 * @return
	 * @throws WCMException
	 */
	private String convertToClassIds(int _nRootId,String _sClassNames) throws WCMException {
		// Returns at most one id. Names split on ';' and are trimmed. A name containing '\' is
		// walked as a path from the root with queryClassId, and the first path resolved to its end
		// returns its id at once. Plain names form a "RootId=? and CName in(...)" query, and the
		// first row's id is returned; no match yields "". Example: "A\B" returns the id of child B
		// under child A of the root.
		if ( CMyString.isEmpty(_sClassNames) )
			return "";
		WCMFilter filter = new WCMFilter("","","","CLASSINFOID");
		String[] pValues = _sClassNames.split(";");
		StringBuffer sbWhere = new StringBuffer( pValues.length  *2+ 20 );
		sbWhere.append("RootId=? and CName in(");
		filter.addSearchValues(_nRootId);

		boolean bHasClassName = false;
		for(int i  = 0;i < pValues.length;i++){
			pValues[i] = pValues[i].trim();
			if ( pValues[i].length() == 0 )
				continue;
			int nPos = pValues[i].lastIndexOf('\\');
			if ( nPos >= 0 ){
				String[] pClassNamePath = pValues[i].split("\\\\");
				int nParentId = _nRootId;
				for(int j = 0;j < pClassNamePath.length;j++){
					if ( CMyString.isEmpty(pClassNamePath[j]) )
						continue;
					nParentId = queryClassId(nParentId,pClassNamePath[j]);
					// A missing level gives 0 and abandons this path; the outer loop then moves on
					// to the next name.
					if ( nParentId == 0 )
						break;
				}
				if (nParentId > 0)
					return String.valueOf(nParentId);
			}
			else{
				bHasClassName = true;
				sbWhere.append("?,");
				filter.addSearchValues(pValues[i]);
			}
		}
		if ( !bHasClassName )
			return "";
		//修正获得好的where字句
		sbWhere.setLength(sbWhere.length() - 1);
		// The list was built as "?,?," and its last comma was trimmed just before this closing
		// parenthesis.
		sbWhere.append(")");		
		filter.setWhere(sbWhere.toString());
		// The row limit equals the number of names, though only the first row is used.
		filter.setMaxRowNumber(pValues.length);
		StringBuffer sbClassIds = new StringBuffer(pValues.length * 2);
		ClassInfos infos = ClassInfos.openWCMObjs(null,filter);
		if ((infos != null) && (!infos.isEmpty()))
		{
			sbClassIds.append(infos.getIdAt(0));
			return sbClassIds.toString();
		}
		return "";
	}

	/**
	 * 查询指定分类树下的某个分类条目的ID
	 * @param _nParentId
	 * @param _sClassName
	 * @return
	 * @throws WCMException
	 */
	private int queryClassId(int _nParentId, String _sClassName) throws WCMException {
		// Finds the child of _nParentId with exactly this name. 0 means no match, which ends a
		// path in convertToClassIds.
		WCMFilter filter = new WCMFilter("","ParentId=? and CName=?","","CLASSINFOID");
		filter.setMaxRowNumber(1);
		filter.addSearchValues(_nParentId);
		filter.addSearchValues(_sClassName);
		ClassInfos infos = ClassInfos.openWCMObjs(null,filter);
		if ((infos != null) && (!infos.isEmpty()))
		{
			return infos.getIdAt(0);
		}
		return 0;
	}

	/**
	 * Looks up a department code by exact name, reading at most one row. An unknown name yields
	 * the default code 00000000, and any failure is wrapped in a WCMException. The result set and
	 * statement are closed on every path, and the connection is returned in finally.
	 */
	private static String queryDeptCode(String _sDeptName) throws WCMException{
    	String sResult=null;
		Connection conn = DBManager.getDBManager().getConnection();
		PreparedStatement preStm=null;
		ResultSet rsData=null;
		try{
			preStm =conn.prepareStatement("select DCode from WCMMetaTableDeptCode where DName=?");
			preStm.setString(1,_sDeptName);
			preStm.setMaxRows(1);
			rsData=preStm.executeQuery();
			if(rsData.next()){
				sResult = rsData.getString(1);
			}else{
				sResult = "00000000";
			}
			rsData.close();rsData=null;
			preStm.close();preStm=null;
		}catch(Exception e){
			throw new WCMException("获取组织结构编码失败！",e);
		}finally{
			if(rsData!=null){
				try{
					rsData.close();
				}catch(Exception e){
					//ignore
				}
			}
			if(preStm!=null){
				try{
					preStm.close();
				}catch(Exception e){
					//ignore
				}
			}
			DBManager.getDBManager().freeConnection(conn);
		}
		return sResult;
	}

    /**得到同一视图下的某个分类下的所有条目
     * @param _oClassInfo
     * @param _metaView
     * @param _methodContext
     * @return
     * @throws WCMException
     */
    private WCMFilter getFilter(ClassInfo _oClassInfo,MetaView _metaView,MethodContext _methodContext) throws WCMException {

    	// Builds an exists condition linking the view's true table to XWCMClassInfoView rows for
    	// this view, sorted by MetaDataId descending. When a class is given, the rows are limited
    	// to it and, if withChildren is true, to all its descendants. With no class only the view
    	// link applies; a null view returns null.
    	if(_metaView==null)return null;
    	boolean _bContainChildClassInfo = _methodContext.getValue("withChildren",false);
        WCMFilter filter = new WCMFilter("", "","MetaDataId desc");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(_metaView.getId());
		if(_oClassInfo!=null){
			String sClassInfoIds = String.valueOf(_oClassInfo.getId());
			if(_bContainChildClassInfo){
				User loginUser = getLoginUser();
				String sChildClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser,_oClassInfo,null);
				if(sChildClassInfoIds!=null && sChildClassInfoIds.length()>0){
					sClassInfoIds += ","+sChildClassInfoIds;
				}
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] aClassInfoIds = sClassInfoIds.split(",");
			for(int i=0;i<aClassInfoIds.length;i++){
				sbWhere.append("?,");
				filter.addSearchValues(aClassInfoIds[i]);
			}
			// The trailing comma of "?,?," becomes the closing parenthesis, so ids "7,8" give "in
			// (?,?)". The ids are bound as strings.
			sbWhere.setCharAt(sbWhere.length()-1,')');
		}
		String sTableName = _metaView.getTrueTableName();
		sbWhere.append(" and XWCMClassInfoView.MetaDataId="+sTableName+".MetaDataId)");
		filter.setWhere(sbWhere.toString());

        return filter;
    }

    public MetaViewDatas queryObjectsOfView(MethodContext _methodContext) throws Throwable {
        int viewId = _methodContext.getValue("viewId", 0);
        if (viewId == 0)
            throw new WCMException("没有指定视图的id[viewId]");

        MetaView metaView = MetaView.findById(viewId);
        if (metaView == null)
            throw new WCMException("指定的视图[id=" + viewId + "]不存在");

        int classInfoId = _methodContext.getValue("classInfoId",0);
        // classInfoId defaults to 0. The lookup result goes straight to getFilter, where a null
        // class means no class restriction.
        ClassInfo classInfo = ClassInfo.findById(classInfoId);
        
        MetaViewDatas objs = new MetaViewDatas(metaView);
        
        //首先获得要检索的字段列表
		WCMFilter filterOfWhere = getQueryFilter(_methodContext, getLoginUser(), metaView);
		filterOfWhere.setSelect("");//置空就行了，反正也无用
		logger.debug("filterOfWhere:"+filterOfWhere);
        //找出指定分类下的所有条目的MetaDataId filter信息
        WCMFilter filter = this.getFilter(classInfo,metaView,_methodContext);
        logger.debug("filter before merge:"+filter);
        //统一结合在一起
        filter.mergeWith(filterOfWhere);
        logger.debug("filter after merge:"+filter);

        objs.open(filter);
        return objs;
    }
    
    /**
     * 计算某个视图下各个分类下关联的内容的个数，
     * 如果参数里有classInfoIds，则仅显示classInfoIds里的分类的元素个数；
     * 否则根据所传的classInfoId生成它们的子分类结构树（classInfoId为空的话就根分类的）
     * @param _methodContext
     * @return
     * @throws Throwable
     */
    public String queryObjectsCountOfView(MethodContext _methodContext) throws Throwable {
        int viewId = _methodContext.getValue("viewId", 0);
        if (viewId == 0)
            throw new WCMException("没有指定视图的id[viewId]");

        MetaView metaView = MetaView.findById(viewId);
        if (metaView == null)
            throw new WCMException("指定的视图[id=" + viewId + "]不存在");
        
        //首先获得要检索的字段列表
		WCMFilter filterOfWhere = getQueryFilter(_methodContext, getLoginUser(), metaView);
		filterOfWhere.setSelect("");//置空就行了，反正也无用
		logger.debug("filterOfWhere:"+filterOfWhere);
		
		User loginUser = getLoginUser();
		
		HashMap oCountWithChild = new HashMap(); // Key:ClassInfoId , value:Integer
		ClassInfos oClassInfos = null;
		String sClassInfoIds = _methodContext.getValue("classInfoIds");
		// When classInfoIds is present, exactly those classes are counted. Otherwise the children
		// of classInfoId are counted, and if that class is absent or not found, the total for the
		// whole view is stored under "0".
		if(null!=sClassInfoIds){
			oClassInfos = ClassInfos.findByIds(loginUser,sClassInfoIds); 
		}else{
	        ClassInfo _oClassInfo = null;
			int nClassInfoId = 0;
			String sClassInfoId = _methodContext.getValue("classInfoId");
			if( null != sClassInfoId ){
				// A non-numeric classInfoId throws NumberFormatException.
				nClassInfoId = Integer.parseInt(sClassInfoId);
				_oClassInfo = ClassInfo.findById(nClassInfoId);
			}
			if(_oClassInfo==null){
				oCountWithChild.put("0",new Integer(this.queryObjectsCountOfClassInfo(metaView,null,filterOfWhere)));
			}
			oClassInfos = m_oClassInfoMgr.queryChildren(loginUser, _oClassInfo, null);
		}

		int nSize = oClassInfos.size();
		for(int i=0;i<nSize;i++){
			ClassInfo oClassInfo = (ClassInfo)oClassInfos.getAt(i);
			if ( oClassInfo == null)
				continue;
			// Keys are class ids as strings and values are counts that include all descendant
			// classes, for example {"0":12,"7":5}.
			oCountWithChild.put(String.valueOf(oClassInfo.getId()),new Integer(this.queryObjectsCountOfClassInfo(metaView,oClassInfo,filterOfWhere)));
		}

		// An empty map is replaced by {"NoObject":0}, so the JSON always has an entry.
		if (oCountWithChild.size() ==0)
			oCountWithChild.put("NoObject",new Integer(0));
		//以JSON格式返回结果
		_methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(oCountWithChild,0);
    }
    
    /**
     * 查询指定视图下指定分类下的关联的内容的个数
     * @param _metaView
     * @param _classInfo
     * @param _filter
     * @return
     * @throws WCMException
     */
    public int queryObjectsCountOfClassInfo(MetaView _metaView,ClassInfo _classInfo,WCMFilter _filter) throws WCMException {

    	// Uses the same exists condition as getFilter, but always includes descendants and sets no
    	// order. After the search filter is merged, select and from are overwritten to run
    	// count(*) on the true table. A null view gives 0.
    	if(_metaView==null)return 0;
    	boolean _bContainChildClassInfo = true;
        WCMFilter filter = new WCMFilter("", "","");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(_metaView.getId());
		if(_classInfo!=null){
			String sClassInfoIds = String.valueOf(_classInfo.getId());
			if(_bContainChildClassInfo){
				User loginUser = getLoginUser();
				String sChildClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser,_classInfo,null);
				if(sChildClassInfoIds!=null && sChildClassInfoIds.length()>0){
					sClassInfoIds += "," + sChildClassInfoIds;
				}
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] aClassInfoIds = sClassInfoIds.split(",");
			for(int i=0;i<aClassInfoIds.length;i++){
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
		
		int rowCount = DBManager.getDBManager().sqlExecuteIntQuery(filter);
        return rowCount;
    }

	/**
	 * 导出数据为压缩文件
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public String exportViewDatas(MethodContext _methodContext) throws Throwable {
		//获取当前登录用户对象
		User loginUser = getLoginUser();
		
		// Resolves the view from ViewId or ChannelId, loads each listed id with all columns, and
		// skips ids that fail to load. Any record that a user who is neither administrator nor
		// creator cannot view (right 34) aborts the whole export.
		String sViewDataIds = _methodContext.getObjectIds();
		Channel channel = null;
		MetaView view = null;

		int nViewId = _methodContext.getValue("ViewId", 0);
		if (nViewId > 0){//如果有指定的视图时
			view = findViewById(nViewId);
		}else{//否则从栏目推导该栏目所采用的视图
			channel = findChannelById(_methodContext.getValue("ChannelId", 0));
			view = findViewByChannel(channel);
		}
		MetaViewDatas viewDatas = new MetaViewDatas(view);
		int[] pObjecteds = CMyString.splitToInt(sViewDataIds,",");
		// The buffer is sized to the number of requested ids, the most records that can be added.
		viewDatas.setMaxBufferSize(pObjecteds.length);
		for(int i=0; i < pObjecteds.length; i++){
			MetaViewData viewData = new MetaViewData(view);
			if (viewData.loadById(pObjecteds[i],"*")){
				viewData.setMetaDataId(pObjecteds[i]);
				if (!loginUser.isAdministrator() && !loginUser.getName().equalsIgnoreCase(viewData.getCrUserName())){
					int nChnlId = viewData.getChannelId();
					if (nChnlId <= 0)
						nChnlId = viewData.getPropertyAsInt("ChannelId",0);
					Channel oChannel = findChannelById(nChnlId);
					if (!AuthServer.hasRight(loginUser, oChannel, 34))
						throw new WCMException(1002,"您没有权限导出视图数据[ID="+pObjecteds[i]+"]！");
				}

				//查询得到其DocTitle与DocContent
				Document document = Document.findById(pObjecteds[i],"DocTitle,DocContent");
				// Title and content come from the Document with the same id and are added under
				// DOCTITLE and DOCCONTENT for the exporter.
				viewData.getProperties().put("DOCTITLE", document.getTitle());
				viewData.getProperties().put("DOCCONTENT", document.getContent());

				viewDatas.addElement(viewData);
			}
		}
		MetaViewDataExporter exporter = new MetaViewDataExporter(view);
		return exporter.exportToZip(viewDatas);
	}
	
}
