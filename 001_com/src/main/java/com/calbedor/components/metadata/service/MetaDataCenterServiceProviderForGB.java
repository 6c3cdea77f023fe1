/*
 * Handles creating, editing, importing, querying, counting, copying, deleting and exporting
 * metadata view records that live as documents inside channels. Each public method reads request
 * parameters from the MethodContext and resolves the login user. It then finds the channel and
 * view through helpers that throw WCMException rather than return null, checks channel rights with
 * AuthServer, and hands off to MetaViewData, MetaViewDatas, the importer or exporter, or
 * DBManager. Search filters are built by getQueryFilter through makeFilter, appendFilterOfItem and
 * setFilterOfDate, which add each bind value in the same order as its placeholder. The manager
 * fields are set once in the constructor and shared by every call.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.JSONHelper;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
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
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetaDataCenterServiceProviderForGB implements ISelfDefinedServiceProvider{
	/**
	 * Answers which view a channel uses and which channels use a view; set once in the
	 * constructor.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	/**
	 * Supplies the outline and search fields that getQueryFilter turns into select and where
	 * clauses.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;
	private Logger logger = Logger.getLogger(MetaDataCenterServiceProviderForGB.class);
	/**
	 * Used only by the private copy to duplicate appendixes onto a cloned record.
	 */
	private AppendixMgr m_oAppendixMgr = null;
	/**
	 * Lists child classifications for getFilter, queryObjectsCountOfView and
	 * queryObjectsCountOfClassInfo.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;
	
	/**
	 * Looks up each manager by id through DreamFactory; a factory object of another type fails the
	 * cast with ClassCastException.
	 */
	public MetaDataCenterServiceProviderForGB(){
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
	}
	/**
	 * 保存视图数据，若已经有保存成功的数据，则对这条数据进行修改；否则新建一条记录
	 * 在栏目下保存指定视图的数据
	 * </br><b>参数：</b>
	 * @param _methodContext 方法上下文环境
	 * </br><b>请求参数：</b>
	 * <li>MetaDataId：要保存的视图数据对象的Id，为0时新建；
	 * <li>ViewId：新建时使用的视图
	 * <li>ChannelId：保存数据的栏目
	 * @return 保存的视图数据对象
	 * @throws Throwable
	 */
	public MetaViewData saveMetaViewData(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();
		//获取栏目ID，并找到对应的栏目对象
		Channel channel = null;
		// ChannelId defaults to 0, and findChannelById throws for an unknown id, so channel is
		// never null below.
		channel = findChannelById(_methodContext.getValue("ChannelId",0));
		
		// Right 31 is required on the channel for edits as well as for new records, even though
		// the message speaks of creating.
		if(!AuthServer.hasRight(loginUser,channel, 31)){
			throw new WCMException(1002, "没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建记录！");
		}
		MetaView view = null;
		MetaViewData oMetaViewData = null;
		//获取数据ID，并找到对应的记录
		int nObjectId = _methodContext.getObjectId();
		// An object id of 0 builds a new record from the ViewId parameter; any other id loads the
		// stored record and takes its view from it, ignoring ViewId.
		if(nObjectId ==0 ){//新建模式
			view = findViewById(_methodContext.getValue("ViewId",0));
			oMetaViewData = new MetaViewData(view);
		}else{//编辑模式
			oMetaViewData = MetaViewData.findById(nObjectId);
			if(oMetaViewData==null){
				throw new WCMException(200006, "没有找到指定的在指定视图下提交的数据！[Id="+nObjectId+"]");
			}
			view = oMetaViewData.getMetaView();
			// Runs before any property is overwritten, so a refusal or lock failure leaves the
			// loaded record untouched.
			oMetaViewData.validCanEditAndLock(loginUser);//保存前加锁验证
		}
		
		// Copies every request parameter onto the record first, so the view-specific steps below
		// see the submitted values.
		setViewDataProperties(_methodContext,oMetaViewData);
		// Only views with id 39 and 40 get extra handling; every other view is saved with the
		// submitted values as they are.
		switch(view.getId()){
		case 39:
			//新增且没有指定organcat时，取与栏目同名的组织机构分类作为默认值
			if(oMetaViewData.isAddMode() && CMyString.isEmpty(oMetaViewData.getPropertyAsString("organcat"))){
				// Looks for a classification whose CName equals the channel name under root 1098;
				// if several match the first id is used, if none match organcat stays empty.
				WCMFilter filter =new WCMFilter("","CName=? and RootId=?","");
				filter.addSearchValues(channel.getName());
				filter.addSearchValues(1098);
				ClassInfos classInfos = ClassInfos.openWCMObjs(null, filter);
				if (!classInfos.isEmpty()) {
					oMetaViewData.setProperty("organcat", String.valueOf(classInfos.getIdAt(0)));
				}
			}
			// Runs after the default organcat is filled in, so the generated index number can use
			// its department code.
			synIndexIdOnSaveGovInfo(oMetaViewData);
			break;
		case 40:
			//修改机构名称或代码后同步信息的索引号
			synIndexIdOnSaveDeptCode(oMetaViewData);
			break;
		default:
			break;
		}
		
		//以特定的参数保存数据
		oMetaViewData.save(loginUser);

		// The record id is also the document id, so the saved document is looked up with it.
		Document document = Document.findById(oMetaViewData.getId());
		// DOCADD_INTO_FLOW defaults to "true"; any value other than a case-insensitive "true"
		// turns the workflow start off.
		String sDocIntoFlow = ConfigServer.getServer().getSysConfigValue("DOCADD_INTO_FLOW","true"); 
		boolean bDocIntoFlow = "true".equalsIgnoreCase(sDocIntoFlow); 
		// Only new records enter the workflow; saving an edit never starts one.
		if(nObjectId == 0 && bDocIntoFlow){
			try {
				WCMProcessServiceHelper.startDocumentInFlow(loginUser, document,_methodContext);
			} catch (Throwable ex) {
				// The record is already saved at this point, so the failure is reported with error
				// code 17080 and the saved data is kept.
				ServiceInvocationException exp = new ServiceInvocationException("虽然已成功新增文档["+document.getTitle()+"-"+document.getId()+"]，但将其投入流转失败！",ex);
				exp.setErrorCode("17080");
				throw exp;
			}
		}
		return oMetaViewData;
	}
	/**
	 * 编辑组织机构时索引字段要同步
	 * @param _oMetaViewData 视图数据的model
	 * @throws WCMException
	 */
	private void synIndexIdOnSaveDeptCode(MetaViewData _oMetaViewData) throws WCMException{
		// In add mode the current DName and DCode are used; in edit mode each is replaced by its
		// new submitted value when it changed.
		String sDName = _oMetaViewData.getPropertyAsString("DName");
		String sDCode = _oMetaViewData.getPropertyAsString("DCode");
		// Old codes to swap out of idxId: the first is a fixed code that is always passed to
		// replace, the second is filled with the previous DCode only when DCode changed. Null
		// entries are skipped below.
		String[] sOldCode = new String[]{"00000000",null};
		// Edit mode returns early unless DName or DCode changed; add mode always runs the update.
		if (!_oMetaViewData.isAddMode()) {
			//判断编辑中DName/DCode是否有变更
			boolean bChangeNameOrCode = false;
			if(_oMetaViewData.isChangeProperty("DName")){
				// The new name becomes the Publisher value that the update matches rows on.
				sDName = _oMetaViewData.getNewPropertyAsString("DName");
				bChangeNameOrCode = true;
			}
			if (_oMetaViewData.isChangeProperty("DCode")){
				// Keeps the previous code so index numbers built with it can be rewritten to the
				// new code.
				sOldCode[1] = sDCode;
				sDCode = _oMetaViewData.getNewPropertyAsString("DCode");
				bChangeNameOrCode = true;
			}
			if (!bChangeNameOrCode) {
				return;//如果名称和代码没有被修改过，则不需要修改
			}
		}
		//根据DName,将IdxID中原来的Code替换成新的code
		String pUpdateSQL[] = new String[] { "update WCMMetaTableGovInfo set idxId=replace(idxId, ?, ?) where Publisher=?" };
		for (int i=0; i<sOldCode.length; i++) {
			//旧代码为空则不需执行替换
			if (sOldCode[i]==null) {
				continue;
			}
			String[] pParameters = new String[] {sOldCode[i], sDCode, sDName};
			// One statement runs per non-null old code, so an edit that changes DCode issues two
			// updates and an add or a name-only change issues one.
			DBManager.getDBManager().sqlExecuteUpdate(pUpdateSQL, pParameters);
		}
	}
	/**
	 * 新建政府信息视图数据，根据organcat确定所属栏目，并将分类字段中的分类名称转换为分类Id
	 * </br><b>参数：</b>
	 * @param _methodContext 方法上下文环境
	 * </br><b>请求参数：</b>
	 * <li>ViewId：使用的视图
	 * <li>organcat：机构分类，用于确定所属栏目
	 * <li>SiteId：结合organcat找到对应的栏目
	 * @return 保存的视图数据对象
	 * @throws Throwable
	 */
	public MetaViewData saveMetaViewDataOfGov(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();
		// Always builds a new record; no ObjectId is read, so this method never edits.
		MetaView view = findViewById(_methodContext.getValue("ViewId",0));
		MetaViewData oMetaViewData = null;
		oMetaViewData = new MetaViewData(view);
		
		// Parameters are copied first so the classification conversion below reads the submitted
		// names from the record.
		setViewDataProperties(_methodContext,oMetaViewData);
		// 根据organcat生成对应的栏目Id
		int nChannelId = makeChannelId(_methodContext);
		Channel channel = findChannelById(nChannelId);
		if(!AuthServer.hasRight(loginUser,channel, 31)){
			throw new WCMException(1002, "没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建记录！");
		}
		// Overwrites any ChannelId that setViewDataProperties copied from the request.
		oMetaViewData.setProperty("ChannelId", nChannelId);
		{
			//将分类字段中提交的分类名称转换为分类Id
			IMetaDataDefCacheMgr oCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
			// Walks the view's cached field definitions; only fields of type 10 are converted from
			// names to ids.
			HashMap hViewFields = oCacheMgr.getMetaViewFields(view.getId());
			for (Iterator iter = hViewFields.keySet().iterator(); iter.hasNext();) {
				String fieldName = (String) iter.next();
				MetaViewField viewField = (MetaViewField) hViewFields.get(fieldName);
				if(viewField.getType() != 10){
					continue;
				}
				String sClassNames = oMetaViewData.getPropertyAsString(fieldName);
				// Blank values are left alone; any other value is trimmed and replaced by what
				// convertToClassIds returns, which is at most one id, or an empty string when
				// nothing matches.
				if(sClassNames != null && (sClassNames = sClassNames.trim()).length() != 0  ){
					String sClassIds = convertToClassIds(viewField.getClassId(),sClassNames);
					oMetaViewData.setProperty(fieldName, sClassIds);
				}
			}
		}
		// Runs after the conversion, so organcat holds ids, which is the form queryDeptCode
		// expects.
		synIndexIdOnSaveGovInfo(oMetaViewData);
	
		//以特定的参数保存数据
		oMetaViewData.save(loginUser);
		String sDocIntoFlow = ConfigServer.getServer().getSysConfigValue("DOCADD_INTO_FLOW","true"); 
		boolean bDocIntoFlow = "true".equalsIgnoreCase(sDocIntoFlow); 
		// There is no new-record test here because this method only creates, so every saved record
		// enters the workflow when the setting is on.
		if(bDocIntoFlow){
			Document document = Document.findById(oMetaViewData.getId());
			try {
				WCMProcessServiceHelper.startDocumentInFlow(loginUser, document,_methodContext);
			} catch (Throwable ex) {
				ServiceInvocationException exp = new ServiceInvocationException("虽然已成功新增文档["+document.getTitle()+"-"+document.getId()+"]，但将其投入流转失败！",ex);
				exp.setErrorCode("17080");
				throw exp;
			}
		}
		return oMetaViewData;
	}
	
	/**
	 * 创建或编辑政府信息时与索引字段有关的字段同步
	 * @param _oMetaViewData 视图数据的model
	 * @throws WCMException
	 */
	private void synIndexIdOnSaveGovInfo(MetaViewData _oMetaViewData) throws WCMException{
		// Starts from the record's current organcat and PubDate; in edit mode a changed value is
		// replaced by its new submitted value.
		String sDeptClassInfoIds = _oMetaViewData.getPropertyAsString("organcat");
		String sPubDate = _oMetaViewData.getPropertyAsString("PubDate");
		if (!_oMetaViewData.isAddMode()) {
			//判断编辑中是否需要修改IndexId
			boolean bNeedSynIndexId = false;
			if(_oMetaViewData.isChangeProperty("organcat")){
				sDeptClassInfoIds = _oMetaViewData.getNewPropertyAsString("organcat");
				bNeedSynIndexId=true;
			}
			if(_oMetaViewData.isChangeProperty("PubDate")){
				sPubDate = _oMetaViewData.getNewPropertyAsString("PubDate");
				bNeedSynIndexId = true;
			}
			// Edit mode with neither organcat nor PubDate changed keeps the existing IdxID.
			if (!bNeedSynIndexId) {
				return;
			}
		}
		// Both values are trimmed in place while being tested; when both are blank no index number
		// is generated.
		if((sDeptClassInfoIds == null || (sDeptClassInfoIds = sDeptClassInfoIds.trim()).length()==0) 
		&& (sPubDate == null||(sPubDate= sPubDate.trim()).length()==0)){//两个值都没有设定就不需要
			return;
		}
		// A PubDate shorter than four characters has no year part, so IdxID is left alone even
		// when organcat is set.
		if(sPubDate == null || (sPubDate = sPubDate.trim()).length() < 4){
			return;
		}
		//取第一个机构分类的代码，结合发布年份和数据Id生成索引号
		String sDeptCode = queryDeptCode(sDeptClassInfoIds);
		// getId is read right after this call, and its value goes into the index number.
		_oMetaViewData.setNextId();
		// Pads with five zeros and keeps the last five characters: id 42 gives "0000042" and then
		// "00042", while id 123456 keeps only "23456".
		String sId = "00000"+_oMetaViewData.getId();
		// The format is department code, "/", the first four characters of PubDate, "-" and the
		// five-digit id; for code "ABC" and id 42 the result ends in "-00042" after "ABC/" and the
		// four PubDate characters.
		String sIdxID = sDeptCode+"/"+sPubDate.substring(0, 4)+"-"+sId.substring(sId.length()-5);
		logger.debug("Index Id:"+sIdxID);
		//动态生成IndexID
		_oMetaViewData.setProperty("IdxID", sIdxID);
	}
	
	/**
	 * 根据机构信息分类的名称获取对应的栏目ID
	 * @param _methodContext 请求参数：
	 * <li>organcat：机构信息分类名称或路径
	 * <li>SiteId：结合organcat，进而找到对应的栏目id
	 * @return 栏目Id
	 * @throws WCMException 若找不到对应的栏目，则抛出该异常
	 */
	private int makeChannelId(MethodContext _methodContext) throws WCMException{
		// organcat may list several entries separated by ";", and each entry may be a path
		// separated by backslashes; only the last segment of the first entry names the channel.
		String sThemecat = _methodContext.getValue("organcat");
		if(sThemecat == null
			|| (sThemecat = sThemecat.trim()).length() == 0){
			return 2386;
		}
		// A ";" at position 0 is not treated as a separator, so the whole string is kept in that
		// case.
		int nPos = sThemecat.indexOf(";");
		if(nPos>0){//当选择了多个信息分类的时候默认取第一个信息分类
			sThemecat = sThemecat.substring(0,nPos);
		}
		int nSiteId = _methodContext.getValue("SiteId",0);
		// The regex splits on a single backslash. Example: "Dept\Finance;Other" is cut to
		// "Dept\Finance" and gives the channel name "Finance".
		String[] pThemecat = sThemecat.split("\\\\");
		String sChannelName = pThemecat[pThemecat.length-1].trim();
		// The name is looked up within SiteId, which defaults to 0; a missing channel throws
		// instead of falling back to a default.
		Channel channel = Channel.findByName(nSiteId, sChannelName);
		if(channel == null){
			throw new WCMException("指定的栏目[Name="+sChannelName+",路径="+sThemecat+"]在站点[Id="+nSiteId+"]下不存在！");
		}
		int nChannelId = channel.getId();
		return nChannelId;
	}
	
	/**
	 * 导入视图数据
	 * </br><b>参数：</b>
	 * @param _methodContext 方法上下文环境
	 * </br><b>请求参数：</b>
	 * <li>ChannelId：导入的目标栏目
	 * <li>ViewId：导入的目标视图
	 * <li>XMLSource：值为3时使用视图目录下的data.xsl；其他值时使用XSLFile参数
	 * <li>XSLFile：xsl文件位置，只在XMLSource不为3时有用
	 * <li>ImportFile：导入的文件
	 * @return 处理结果的报表
	 * @throws Throwable
	 */
	public Reports importMetaViewDatas(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();
		//获取栏目ID，并找到对应的栏目对象
		Channel channel = null;
		MetaView view = null;
		
		// Right 31 on the target channel is checked before the view or file is read.
		channel = findChannelById(_methodContext.getValue("ChannelId",0));
		if(!AuthServer.hasRight(loginUser,channel, 31)){
			throw new WCMException(1002, "没有权限在当前栏目["+channel.getName()+"][ID="+channel.getId()+"]下新建文档！");
		}
		view = findViewById(_methodContext.getValue("ViewId",0));
		
		String sXSLFile = null;
		// XMLSource defaults to 3, so without it the view's own data.xsl under its application
		// path is used; any other value takes the XSLFile parameter as given.
		if(_methodContext.getValue("XMLSource",3) == 3){
			sXSLFile = MetaDataDefHelper.getViewApplicationPath(view.getId())+"data.xsl";
		}else{
			sXSLFile = _methodContext.getValue("XSLFile");
		}
		MetaViewDataImporter importer = new MetaViewDataImporter(loginUser,view,channel);
		
		// The importer's report is returned to the caller unchanged.
		return importer.importFromFile(1,_methodContext.getValue("ImportFile"),sXSLFile);
	}
	
	/**
	 * 查询视图数据
	 * </br><b>参数：</b>
	 * @param _methodContext 方法上下文
	 * </br><b>请求参数：</b>
	 * <li>ViewId：视图ID，大于0时使用该视图，忽略ChannelId
	 * <li>ChannelId：栏目ID，没有ViewId时使用栏目配置的视图
	 * <li>_queryType_：{@link ViewRangeConstants}类型值，选择查询的栏目范围
	 * <li>_sqlWhere_：附加的查询条件
	 * @return 视图数据集合
	 * @throws Throwable
	 */
	public MetaViewDatas queryViewDatas(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null;
		//获取视图或栏目，并找到对应的视图对象
		int nViewId = _methodContext.getValue("ViewId",0);
		// A positive ViewId wins and leaves channel null, which makes the query cover every
		// channel that uses the view.
		if(nViewId > 0){
			view = findViewById(nViewId);
		}else{
			channel = findChannelById(_methodContext.getValue("ChannelId",0));
			view = findViewByChannel(channel);
		}
		//取得要关联查询的栏目
		Channels channels = new Channels(null, 1, 1);
		if(channel!=null){
			// _queryType_ picks the scope only when a channel was given: the channel with its
			// children, all channels using the view, or, by default and for 0, the channel alone.
			int queryType = _methodContext.getValue("_queryType_",0);
			if(queryType==ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN){//同视图的当前栏目及子栏目
				WCMFilterMakerForContainsChildren maker = new WCMFilterMakerForContainsChildren(channel);
				
				maker.execute(loginUser);
				channels = maker.getCurrChannels();
			}else if(queryType == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL){//使用该视图的所有栏目
				channels = m_oMetaViewEmployerMgr.getEmployers(view, null);
			}else{//同视图的当前栏目(默认)
				channels.addElement(channel);
			}
		}else{
			channels = m_oMetaViewEmployerMgr.getEmployers(view, null);
		}
		//去掉没有浏览权限的栏目
		for(int i = channels.size()-1;i >=0;i--){
			Channel oChannel = (Channel) channels.getAt(i);
			if(oChannel!=null && !AuthServer.hasRight(loginUser,oChannel, 30)){
				channels.remove(oChannel,false);
			}
		}
		
		MetaViewDatas viewDatas = new MetaViewDatas(view);
		WCMFilter filter = getQueryFilter(_methodContext,loginUser,view);
		//select字段交给viewDatas处理，过滤器中不再保留
		viewDatas.setSelectFields(_methodContext.getValue("ChnlDocSelectFields"),filter.getSelect());
		filter.setSelect(null);
		
		//追加自定义的查询条件
		String sqlWhere = _methodContext.getValue("_sqlWhere_");
		if(!CMyString.isEmpty(sqlWhere)){
			if(filter.getWhere().length() > 0){
				boolean isOr = _methodContext.getValue("IsOr",true);
				filter.setWhere(filter.getWhere()+(isOr?" or ":" and ") + "("+sqlWhere+")");
			}else{
				filter.setWhere("("+sqlWhere+")");
			}
		}
		
		logger.debug(filter);
		// Page size and index come from the context; open then runs the filter over the remaining
		// channels.
		viewDatas.setPageSize(_methodContext.getPageSize());
		viewDatas.setCurrPage(_methodContext.getPageIndex());
		viewDatas.open(channels,filter);
		return viewDatas;
	}
	
	/**
	 * 根据请求参数生成视图数据的查询过滤器
	 * <li>AdvSearch：值为1时只按全文检索参数生成过滤条件
	 * <li>IsOr：多个字段条件之间是否以or拼接
	 */
	private WCMFilter getQueryFilter(MethodContext _methodContext,User _loginUser,MetaView _view) throws WCMException, CMyException{
		// With AdvSearch=1 the field conditions are skipped and only full-text conditions are
		// added to the context's extra filter, which is returned with its own select.
		if(_methodContext.getValue("AdvSearch",0)==1){//高级搜索
			WCMFilter filter = _methodContext.getExtraWCMFilter();
			makeContentSearchFilter(_methodContext,filter);
			return filter;
		}
		// Only fields marked for the outline or for searching are loaded; outline fields feed the
		// select list and search fields feed the where.
		MetaViewFields viewFields = m_oMetaDataDefMgr.getViewFields(_loginUser,_view,new WCMFilter("","InOutline=1 or SearchField=1",""));
		
		boolean bMultiTable = _view.isMultiTable();
		WCMFilter filter = new WCMFilter("","","");
		StringBuffer sbSelectFields = new StringBuffer((viewFields.size()+1) * 10);
		StringBuffer sbWhereFields = new StringBuffer(viewFields.size() * 10);
		// MetaDataId is always selected first, so every row keeps its key.
		sbSelectFields.append("MetaDataId");
		String sTrueTableName = _view.getTrueTableName();
		int nSize = viewFields.size();
		for(int i =0 ;i<nSize;i++){
			MetaViewField field = (MetaViewField) viewFields.getAt(i);
			if(field==null){
				continue;
			}
			//概览字段加入select
			if(field.isInOutline()){
				sbSelectFields.append(",");
				// Multi-table views, and fields whose DB name equals their name, select the field
				// name; other single-table fields alias the column to the field name, for example
				// "col_a title".
				if(bMultiTable || field.getDBName().equalsIgnoreCase(field.getName())){
					sbSelectFields.append(field.getName());
				}else{//单表模式中以字段名作为数据库字段的别名
					sbSelectFields.append(field.getDBName()+" "+field.getName());
				}
			}
			//搜索条件字段
			if(!field.isSearchField())
				continue;
			boolean isMultiValue = false;
			//搜索字段名加上表名
			String sFieldName = sTrueTableName+"."+(bMultiTable?field.getName():field.getDBName());
			//将界面输入的值转换为数据库中的值
			String sSearchValue = _methodContext.getValue(field.getName());
			//高级搜索不转换为Id搜索 
			if(!_methodContext.getValue("_isAdvanceSearch_",false)){
				sSearchValue = getIdsFromDescs(field,sSearchValue);
			}
			//多选枚举和分类字段为多值字段，值以逗号分隔
			if(field.getType() == 9 || field.getType() == 10)
				isMultiValue = true;
			//生成过滤器
			makeFilter(filter,sbWhereFields,sFieldName,field.getDBType(),sSearchValue,_methodContext.getValue("IsOr", true),_methodContext,isMultiValue);
		}
		
		filter.setSelect(sbSelectFields.toString());
		
		// With no search value at all the where stays empty and only the select is set.
		if(sbWhereFields.length() > 0) //当存在过滤条件时
			filter.setWhere(sbWhereFields.toString());
		//外部传入的自定义WCMFilter，去掉其where条件和检索值
		WCMFilter extraFilter = _methodContext.getExtraWCMFilter();
		extraFilter.setWhere(null);
		if(extraFilter.getSearchValues()!=null){
			extraFilter.getSearchValues().clear();
		}
		//合并自定义的过滤器
		filter.mergeWith(extraFilter);
		
		return filter;
		
	}
	
	private void makeContentSearchFilter(MethodContext _methodContext,WCMFilter _filter){
		// The database-specific match expression on Content holds one ? placeholder and is reused
		// once per keyword.
		String sClobFieldQuery = DBManager.getDBManager().getDBType().sqlFilterForClob("Content","?");
		// The three arrays are parallel: AllSearchWords and-joins its keywords, OneOfSearchWords
		// or-joins them, and NotSearchWords wraps an and-group in not, so it excludes only content
		// that matches all of its keywords.
		String[] pSearchFields = new String[]{ //以下仅用于全文检索的搜索字段
				"AllSearchWords",
				"OneOfSearchWords",
				"NotSearchWords",
		};
		//以下用于指定多个检索项的关系是否是AND操作
		boolean[] pIsAnd = new boolean[]{
				true,
				false,
				true,
		};
		//以下用于指定是否取反
		boolean[] pIsNot = new boolean[]{
				false,
				false,
				true,
		};
		for(int i=0;i<pSearchFields.length;i++){
			String sValue = _methodContext.getValue(pSearchFields[i]);
			if(sValue==null || (sValue=sValue.trim()).length()==0)
				continue;
			// Keywords are split on single spaces; consecutive spaces leave empty keywords, which
			// become the pattern "%%".
			String[] pValues = sValue.trim().split(" ");//目前默认用空格分隔关键词
			int nValueCount = pValues.length;
			StringBuffer sbQuery = null;
			// Each group is and-ed onto any existing where, so the groups from the three
			// parameters always combine with and.
			if(CMyString.isEmpty(_filter.getWhere())){
				sbQuery = new StringBuffer(nValueCount * (sClobFieldQuery.length() + 10));
			}else{
				sbQuery = new StringBuffer(_filter.getWhere().length()+nValueCount * (sClobFieldQuery.length() + 10));
				sbQuery.append(_filter.getWhere());
				sbQuery.append(" and ");
			}
			
			if(pIsNot[i])
				sbQuery.append(" not ");
			sbQuery.append("(");
			String sRelationExpress = pIsAnd[i]?" and ":" or ";
			for(int j=0;j<nValueCount;j++){
				sbQuery.append("(");
				sbQuery.append(sClobFieldQuery);
				sbQuery.append(")");
				sbQuery.append(sRelationExpress);
				// One bind value per placeholder, in the same order, wrapped in % for substring
				// matching.
				_filter.addSearchValues('%'+pValues[j]+'%');
			}
			// Cuts the trailing joiner. Example: keywords "a b" under AllSearchWords give "((expr)
			// and (expr))" with the values "%a%" and "%b%".
			sbQuery.setLength(sbQuery.length() - sRelationExpress.length());
			sbQuery.append(")");
			
			_filter.setWhere(sbQuery.toString());
		}
	}
	
	/**
	 * 将枚举字段的显示值或分类字段的分类名称转换为对应的Id
	 */
	private String getIdsFromDescs(MetaViewField _field,String _sSearchValue) throws WCMException{
		// Blank input is returned unchanged, so makeFilter later builds no condition from it.
		if(CMyString.isEmpty(_sSearchValue))
			return _sSearchValue;
		String[] aSearchValue = null;
		boolean isOr = false;
		// A "|" anywhere makes the values or-separated; otherwise they are split on single
		// whitespace characters and treated as and. The output keeps the same separator, so
		// makeFilter applies the same relation.
		if(_sSearchValue.indexOf('|')>=0){
			aSearchValue = _sSearchValue.split("\\|");
			isOr = true;
		}else{
			aSearchValue = _sSearchValue.split("\\s");
			isOr = false;
		}
		// A format of -1 maps display texts through the field's enum map, 10 looks up
		// classification names; any other format leaves the value unchanged.
		switch(MetaDataConstants.formatOfEnumValue(_field.getType())){
		case -1:
			StringBuffer sbSearchValue = new StringBuffer(100);
			HashMap hmEnumValue = _field.getEnmValueMap(false);
			for(int i=0;i<aSearchValue.length;i++){
				// Texts missing from the map are dropped; when none match the result is empty and
				// the field adds no condition.
				String sId = (String) hmEnumValue.get(aSearchValue[i]);
				if(sId!=null){
					sbSearchValue.append(sId);
					sbSearchValue.append(isOr?'|':' ');
				}
			}
			// Removes the trailing separator, so "1|2|" becomes "1|2".
			if(sbSearchValue.length() > 0){
				char lastChar = sbSearchValue.charAt(sbSearchValue.length()-1);
				if(lastChar == '|' || lastChar == ' ')
					sbSearchValue.setLength(sbSearchValue.length()-1);
			}
			_sSearchValue = sbSearchValue.toString();
			break;
		case 10:
			WCMFilter filter = new WCMFilter();
			StringBuffer sbWhere = new StringBuffer(100);
			sbWhere.append("(");//控制优先级
			// Restricts the lookup to the field's root classification and its descendants by
			// RootId, then matches any of the names with like.
			sbWhere.append("ClassInfoId="+_field.getClassId());
			sbWhere.append(" or RootId="+_field.getClassId());
			sbWhere.append(")");//控制优先级
			if(aSearchValue.length > 0){
				sbWhere.append(" and (");
			}
			for(int i=0;i<aSearchValue.length;i++){
				sbWhere.append(" (CName like ?) ");
				// Names are bound without added wildcards, so like matches the trimmed name text
				// itself.
				filter.addSearchValues(aSearchValue[i].trim());
				if(i<aSearchValue.length-1){
					sbWhere.append("or");	
				}
			}
			sbWhere.append(")");
			filter.setWhere(sbWhere.toString());
			ClassInfos classInfos = ClassInfos.openWCMObjs(null,filter);
			// Ids are joined with "|" or a space, matching the relation of the input.
			_sSearchValue = classInfos.getIdListAsString(isOr?'|':' ');
			break;
		default:
			break;
		}
		return _sSearchValue;
		
	}
	/**
	 * 根据视图字段的查询值生成对应的过滤条件。多值字段以逗号分隔作为默认使用的分隔符
	 * 多个值以“|”分隔时按or拼接，以空白分隔时按and拼接
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _sSearchValue
	 * @param _bIsOr
	 * @param _methodContext 传入检索的上下文
	 * @param _bIsMultiValue 是否为多值字段
	 * @see {@link appendFilterOfItem()}
	 * @throws CMyException
	 */
	private void makeFilter(WCMFilter _filter,StringBuffer _sbWhereFields,String _sSearchName,int _nSearchType,String _sSearchValue,boolean _bIsOr,MethodContext _methodContext,boolean _bIsMultiValue) throws CMyException{
		// Empty values add nothing, except for type 93, which runs even when blank because its
		// range bounds come from other parameters.
		if(CMyString.isEmpty(_sSearchValue) && _nSearchType != 93)
			return;
		if(_nSearchType != 93){
			// Joins this field's group to earlier fields with or or and, as _bIsOr selects.
			if(_sbWhereFields.length() > 0){//=0说明还没有过滤条件，就不用添加“or/and”
				_sbWhereFields.append(_bIsOr?" or ":" and ");
			}
			//拆分检索值
			String[] aSearchValue = null;
			boolean isOr = false; //以下根据分隔符判断
			// Values inside one field are or-ed when "|" appears, otherwise and-ed on whitespace.
			// Example: "a|b" on a type 12 field gives "(col like ? or col like ?)".
			if(_sSearchValue.indexOf('|')>=0){
				aSearchValue = _sSearchValue.split("\\|");
				isOr = true;
			}else{
				aSearchValue = _sSearchValue.split("\\s");
				isOr = false;
			}
	
			_sbWhereFields.append("(");
			//多值字段两端补上逗号后进行匹配
			if(_bIsMultiValue)
				_sSearchName = DBManager.getDBManager().getDBType().sqlConcatStr("','",_sSearchName,"','");
			
			for(int j=0;j<aSearchValue.length;j++){
				aSearchValue[j] = aSearchValue[j].trim();
				if(_bIsMultiValue)
					aSearchValue[j] = "," + aSearchValue[j]+",";
				// Each value appends its own condition and bind value through appendFilterOfItem.
				appendFilterOfItem(_filter,_sbWhereFields,_sSearchName,_nSearchType,aSearchValue[j],_methodContext,_bIsOr);
				if(j<aSearchValue.length-1){
					_sbWhereFields.append(isOr?" or ":" and ");
				}
			}
			_sbWhereFields.append(")");
		}else{//日期类型时需要处理时间区间
			// Dates skip the parentheses and leading joiner here, because appendFilterOfItem adds
			// its own joiners for them.
			appendFilterOfItem(_filter,_sbWhereFields,_sSearchName,_nSearchType,_sSearchValue,_methodContext,_bIsOr);
		}
	}
	/**
	 * 根据值的类型往过滤器中追加单个值的过滤条件
	 * @param _filter
	 * @param _sbWhere
	 * @param _sSearchName 字段名称
	 * @param _nSearchType 字段值类型
	 * @param _sSearchValue 字段取值
	 * @param _methodContext 传入检索的上下文
	 * @throws CMyException
	 * @see {@link makeFilter}
	 */
	private void appendFilterOfItem(WCMFilter _filter,StringBuffer _sbWhere,String _sSearchName,int _nSearchType,String _sSearchValue,MethodContext _methodContext,boolean _bIsOr) throws CMyException{
		if(CMyString.isEmpty(_sSearchValue) && _nSearchType != 93)//对于时间不进行为空判断
			return ;
		// The branch follows the field's DB type number; any type not listed adds no condition.
		switch(_nSearchType){
			case 4:
				//以"-"开始的生成不等于条件
				_sbWhere.append(_sSearchName);
				// A leading "-" gives "!=", and the whole value, sign included, is parsed as the
				// int: "-5" yields "col !=?" bound to -5. A non-numeric value throws
				// NumberFormatException.
				if(_sSearchValue.startsWith("-"))
					_sbWhere.append(" !");
				_sbWhere.append("=?");
				_filter.addSearchValues(Integer.parseInt(_sSearchValue));
				break;
			case 12:
				_sbWhere.append(_sSearchName);
				// A leading "-" turns the match into not like and strips the sign: "-abc" gives
				// "col not like ?" with "%abc%".
				if(_sSearchValue.startsWith("-")){//以"-"开始的,例如"-abc"表示这个字段的值不包含abc这个词
					_sbWhere.append(" not");
					_sSearchValue = _sSearchValue.substring(1);
				}
				_sbWhere.append(" like ?");
				_filter.addSearchValues("%"+_sSearchValue+"%");
				break;
			case 93:/**<b>对于时间字段的处理</b>：支持起止日期区间，也支持直接按日期匹配*/
				// Drops the table prefix so range parameters are named by the bare column; with
				// table T, column PubDate and a start suffix "_s", the start value is read from
				// "PubDate_s".
				String sFieldName = _sSearchName.substring(_sSearchName.indexOf(".")+1);
				String sDateStartSuffix = _methodContext.getValue("_dateStartSuffix_");
				boolean hasStart = false;
				// Bounds are read only when their suffix parameters are given; a start bound opens
				// a parenthesis that an end bound then shares.
				if(sDateStartSuffix!=null){
					String sStartTimeValue = _methodContext.getValue(sFieldName+sDateStartSuffix);//开始时间字段
					if(!CMyString.isEmpty(sStartTimeValue)){
						hasStart = true;
						if(_sbWhere.length() > 0){
							_sbWhere.append(_bIsOr?" or ":" and ");
						}
						_sbWhere.append("(");
						setFilterOfDate(_filter,_sbWhere,_sSearchName,sStartTimeValue,">=?",_bIsOr);
					}
				}
				String sDateEndSuffix = _methodContext.getValue("_dateEndSuffix_");
				if(sDateEndSuffix!=null){
					String sEndTimeValue = _methodContext.getValue(sFieldName+sDateEndSuffix);//结束时间字段
					if(!CMyString.isEmpty(sEndTimeValue)){
						// Start and end are and-ed inside one parenthesis; an end with no start is
						// joined like a separate condition.
						if(hasStart){
							_sbWhere.append(" and ");
						}else if(_sbWhere.length() > 0){
							_sbWhere.append(_bIsOr?" or ":" and ");
						}
						setFilterOfDate(_filter,_sbWhere,_sSearchName,sEndTimeValue,"<=?",_bIsOr);
					}
				}
				if(hasStart){
					_sbWhere.append(")");
				}
				boolean isAdvanceSearch = _methodContext.getValue("_isAdvanceSearch_",false);
				// Outside advanced search an exact value for the field itself is also added,
				// joined by or or and.
				if(!isAdvanceSearch && !CMyString.isEmpty(_sSearchValue)){
					if(_sbWhere.length() > 0){
						_sbWhere.append(_bIsOr?" or ":" and ");
					}
					setFilterOfDate(_filter,_sbWhere,_sSearchName,_sSearchValue,"=?",_bIsOr);
				}
				break;
			case 2005:
				//大文本字段：多个关键词以空格分隔，按and拼接
				String sClobFieldQuery = DBManager.getDBManager().getDBType().sqlFilterForClob(_sSearchName,"?");
				String[] pSearchValues = _sSearchValue.split(" ");
				for(int i=0;i<pSearchValues.length;i++){
					_filter.addSearchValues("%"+pSearchValues[i]+"%");
					_sbWhere.append(sClobFieldQuery);
					_sbWhere.append(" and ");
				}
				// Removes exactly the five characters of the last " and ".
				_sbWhere.setLength(_sbWhere.length()-5);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 创建日期的过滤条件(包括精确到时间的日期)
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sFieldName 字段名称
	 * @param _sFieldValue 字段值
	 * @param _sOperator 操作符号
	 * @throws CMyException
	 */
	private void setFilterOfDate(WCMFilter _filter,StringBuffer _sbWhereFields,String _sFieldName,String _sFieldValue,String _sOperator,boolean _bIsOr) throws CMyException{
		// Appends the column and operator with its placeholder, for example "T.PubDate>=?", then
		// binds the value parsed into a CMyDateTime.
		if(CMyString.isEmpty(_sFieldValue))
			return;
		_sbWhereFields.append(_sFieldName);
		_sbWhereFields.append(_sOperator);
		CMyDateTime dtTemp = new CMyDateTime();
		dtTemp.setDateTimeWithString(_sFieldValue);
		_filter.addSearchValues(dtTemp);
	}
	
	/**
	 * 根据数据Id查询视图数据，Id为0时根据视图或栏目新建一个空的视图数据
	 * @param _methodContext 方法上下文环境
	 * @return MetaViewData 视图数据的对象：
	 * <ul>
	 * <li>Id为0时，若存在ViewId则使用该视图，否则使用ChannelId对应栏目配置的视图新建对象
	 * <li>Id不为0且存在ViewId时，只有管理员可以查看
	 * <li>Id不为0且不存在ViewId时，验证在ChannelId对应栏目下的查看权限
	 * @throws Throwable
	 */
	public MetaViewData findViewDataById(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();
		int nObjectId = _methodContext.getObjectId();
		
		int nViewId = _methodContext.getValue("ViewId",0);
		int nChannelId = _methodContext.getValue("ChannelId",0);
		
		MetaViewData oMetaViewData = null;
		// Id 0 returns a new unsaved record for the ViewId view or the channel's view, with no
		// right check.
		if(nObjectId == 0){
			MetaView view = null;
			if(nViewId > 0){
				view = findViewById(nViewId);
			}else{
				Channel channel = null;
				channel = findChannelById(nChannelId);
				view = findViewByChannel(channel);
			}
			oMetaViewData = new MetaViewData(view);
		}else{
			oMetaViewData = MetaViewData.findById(nObjectId);
			if(oMetaViewData==null){
				throw new WCMException(200006, "指定的指定视图数据的对象没有找到！[ID="+nObjectId+"]");
			}
			//若传入了ViewId，认定为根据Id直接查询对应的数据
			if(nViewId > 0){
				if(!loginUser.isAdministrator()){
					throw new WCMException(1002,"您不是管理员，没有权限查看视图下的数据！");
				}
			}else{
				Channel channel = null;
				channel = findChannelById(nChannelId);
				// Otherwise the creator may always view; anyone else needs the right that
				// validateRight checks on ChannelId's channel.
				validateRight(loginUser,oMetaViewData,channel,34,"查看");
			}
		}
		
		return oMetaViewData;
	}
	/**
	 * The creator, compared case-insensitively by user name, passes; anyone else needs right 34 on
	 * the given channel.
	 */
	private void validateRight(User _currUser,MetaViewData _metaViewData,Channel _channel,int _rightIndex,String _sDesc) throws WCMException{
		if(_currUser.getName().equalsIgnoreCase(_metaViewData.getCrUserName()))
			return;
		if(!AuthServer.hasRight(_currUser,_channel, 34)){
			throw new WCMException(1002, "没有权限在当前栏目["+_channel.getName()+"][ID="+_channel.getId()+"]下"+_sDesc+"数据！");
		}
	}
	/**
	 * 批量删除视图数据
	 * @param _methodContext 方法上下文环境
	 * <ul>
	 * <li>当前登录用户是管理员或数据的创建者时直接删除；
	 * <li>否则需要在数据所在栏目下具有删除的权限。
	 * @return 删除结果的报表
	 */
	public Reports deleteViewDatas(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();
		String sDeletedIds = _methodContext.getObjectIds();//删除的记录ID
		Reports reports = new Reports("删除视图数据");
		// ObjectIds is a comma list; ids with no stored record are skipped without a report entry.
		int[] pObjecteds = CMyString.splitToInt(sDeletedIds, ",");
		for(int i=0;i<pObjecteds.length;i++){
			MetaViewData oMetaViewData = MetaViewData.findById(pObjecteds[i]);
			if(oMetaViewData!=null){
				try{
					//判断是否是创建者或者管理员，或者在数据所在的栏目下拥有删除权限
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
	 * 复制文档到指定的栏目，只有目标栏目的视图与源文档的视图一致时才复制
	 * </br><b>参数：</b>
	 * @param _methodContext 方法上下文环境
	 * </br><b>请求参数：</b>
	 * <li>ToChannelIds：复制到的栏目
	 * <li>ObjectIds：复制的文档
	 * </br><b>返回：</b>复制结果的报表
	 */
	public Reports copy(MethodContext _methodContext) throws Throwable{
		Reports reports = new Reports("复制文档");
		User loginUser = getLoginUser();
		//得到复制到的栏目列表
		Channels toChannels = Channels.findByIds(loginUser,_methodContext.getValue("ToChannelIds"));
		//得到复制的文档列表
		ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser,_methodContext.getObjectIds());
		// Administrators skip the source check; for others, documents in channels where they lack
		// right 34 are removed with a failure entry, walking backwards so removal does not disturb
		// unvisited indexes.
		if(!loginUser.isAdministrator()){
			for(int i=chnlDocs.size();i>=0;i--){
				ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
				if(chnlDoc==null)
					continue;
				Channel srcChannel = chnlDoc.getChannel();
				if(!AuthServer.hasRight(loginUser,srcChannel, 34)){//源栏目需要有查看权限
					reports.addFailedReport("复制失败:没有权限查看栏目[ID="+srcChannel.getId()+",Name="+srcChannel.getDispDesc()+"]下的文档",null);
					chnlDocs.remove(i);
				}
			}
		}
		for(int i=0,nSize = toChannels.size();i<nSize;i++){
			Channel channel = (Channel) toChannels.getAt(i);
			if(channel==null)
				continue;
			// A target without right 31 is reported once and skipped for all documents.
			if(!AuthServer.hasRight(loginUser,channel, 31)){//目标栏目需要有新建权限
				reports.addFailedReport("复制失败:没有权限在栏目[ID="+channel.getId()+",Name="+channel.getDispDesc()+"]下创建文档",null);
				continue;
			}
			// The target channel's view is compared with each document's docKind value; documents
			// whose docKind is 0 are skipped without a report.
			MetaView toMetaView = m_oMetaViewEmployerMgr.getViewOfEmployer(channel);
			for(int j=0,nSizeInner=chnlDocs.size();j<nSizeInner;j++){//遍历复制的记录列表
				ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(j);
				int srcViewId = chnlDoc==null ? 0 : chnlDoc.getPropertyAsInt("docKind",0);
				if(chnlDoc==null || srcViewId==0)
					continue;
				// Only documents whose docKind equals the target view id are copied; each mismatch
				// gets its own failure entry.
				if(toMetaView.getId()!=srcViewId){
					reports.addFailedReport("复制失败:栏目[ID="+channel.getId()+",Name="+channel.getDispDesc()+"]使用的视图［ID="+toMetaView.getId()+",Name="+toMetaView.getDesc()+"]和当前栏目视图[ID="+srcViewId+"]不一致",null);
				}else{
					copy(chnlDoc,channel,reports,loginUser);
				}
			}
		}
		return reports;
	}
	
	private void copy(ChnlDoc _fromChnlDoc,Channel _toChannel,Reports _reports,User _currUser) throws Throwable{
		if(_fromChnlDoc==null)
			return;
		//被复制的视图数据对象
		MetaViewData metaViewData = MetaViewData.findById(_fromChnlDoc.getDocId());
		//获取（克隆）一个新的视图数据对象
		MetaViewData newMetaViewData = (MetaViewData) metaViewData.cloneToNewObj();
		newMetaViewData.setMetaView(metaViewData.getMetaView());
		newMetaViewData.setProperty("channelId",_toChannel.getId());
		//把这条记录保存到数据库中
		newMetaViewData.save(_currUser);
		
		//附件列表是根据文档的id得到的，需要把附件复制到新记录中
		if (metaViewData.getId()!=newMetaViewData.getId()) {
			m_oAppendixMgr.copyAppendixes(Document.findById(metaViewData.getId()), Document.findById(newMetaViewData.getId()));
		}
		_reports.addSucessedReport("成功复制记录["+metaViewData.getTitle()+"]到栏目["+ _toChannel.getDispDesc()+"]！");
	}
	/**
	 * 验证当前登录用户是否在视图数据所在的栏目下，具有指定的权限
	 * @param _loginUser 当前登录用户
	 * @param _oMetaViewData 当前视图数据对象
	 * @param _nRightIndex 权限的索引，即权限的ID（位置）
	 * @throws WCMException
	 */
	private void validateRight(User _loginUser,MetaViewData _oMetaViewData,int _nRightIndex) throws WCMException{
		// Administrators and the record's creator pass without any channel check.
		if(_loginUser.isAdministrator() ||	//若是管理员，无权限限制，直接通过
				_loginUser.getName().equalsIgnoreCase(_oMetaViewData.getCrUserName())){
			return;
		}
		//若当前登录用户既不是管理员，也不是数据的创建者，
		//则取出栏目，验证登录用户在栏目下是否具有指定的权限；
		int nChannelId = _oMetaViewData.getChannelId();
		if(nChannelId<=0){
			nChannelId = _oMetaViewData.getPropertyAsInt("ChannelId",0);
		}
		Channel channel = findChannelById(nChannelId);
		if(!AuthServer.hasRight(_loginUser,channel, _nRightIndex)){
			throw new WCMException(1002, "您没有权限操作视图数据[ID="+_oMetaViewData.getId()+"]！");
		}
	}
	
	/**
	 * 获取当前登录用户
	 * @return 当前登录用户对象
	 */
	private User getLoginUser(){
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}
	
	/**
	 * 根据栏目ID取得对应的栏目对象，若不存在，则抛出WCMException的异常
	 * @param _nObjectId 栏目ID
	 * @return Channel 栏目对象
	 * @throws WCMException 若根据栏目ID取得的栏目对象，为空时，抛出该异常
	 */
	private Channel findChannelById(int _nObjectId) throws WCMException{
		// An unknown id, including the default 0, becomes WCMException 200006, so callers never
		// receive null.
		Channel channel = Channel.findById(_nObjectId);
		if(channel==null){
			throw new WCMException(200006, "没有找到指定的栏目[ID="+_nObjectId+"]！");
		}
		return channel;
	}
	
	/**
	 * 根据视图ID取得视图配置的对象，若不存在，则抛出WCMException的异常
	 * @param _nViewId 视图ID
	 * @return MetaView 视图配置对象
	 * @throws WCMException
	 */
	private MetaView findViewById(int _nViewId) throws WCMException{
		// An unknown id, including the default 0, throws, so callers never receive null.
		MetaView view = MetaView.findById(_nViewId);
		if(view ==null){
			throw new WCMException("指定的视图不存在！[Id="+_nViewId+"]");
		}
		return view;
	}
	
	/**
	 * 取得指定栏目配置的视图，当找不到视图时，抛出WCMException 的异常
	 * @param _channel 栏目对象
	 * @return MetaView 视图配置的信息
	 * @throws WCMException 找不到视图时，抛出该异常
	 */
	private MetaView findViewByChannel(Channel _channel) throws WCMException{
		// A channel with no view throws, so callers never receive null.
		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(_channel);
		if(view==null){
			throw new WCMException("指定栏目没有配置视图！[栏目信息="+_channel+"]");
		}
		return view;
	}
	
	/**
	 * 将请求参数中的值，保存到视图数据对象值中
	 * @param _methodContext 方法上下文环境
	 * @param _oViewData 视图数据对象。将获取的上下文环境中的请求参数Map，遍历出所有的属性字段及其值，
	 * 放到视图数据对象的属性集合中
	 * @return MetaViewData 填充后的视图数据对象
	 * @throws WCMException
	 */
	public static MetaViewData setViewDataProperties(MethodContext _methodContext,MetaViewData _oViewData) throws WCMException{
		// Every parameter is copied as a property, including non-field ones such as ViewId or
		// ChannelId.
		Map mapParams = _methodContext.getParams();
		Iterator params = mapParams.keySet().iterator();
		while(params.hasNext()) {
			String sParamName = (String) params.next();
			Object value = mapParams.get(sParamName);
			// Strings are trimmed; arrays keep only their trimmed first element, and empty arrays
			// become null; other objects are set unchanged.
			if(value instanceof String) {
				_oViewData.setProperty(sParamName, value.toString().trim());
			}
			//多个值时只取第一个
			else if(value instanceof String[]) {
				String[] pValues = (String[])value;
				_oViewData.setProperty(sParamName,(pValues==null|| pValues.length==0)?null:pValues[0].trim());
			}
			else {
				_oViewData.setProperty(sParamName, value);
			}
		}
		
		return _oViewData;
	}
	
	/**
	 * 将分类名称（以";"分隔，也可以是以"\"分隔的分类路径）转换为对应的分类Id
	 * @param _nRootId 根分类Id
	 * @param _sClassNames 分类名称，以";"分隔
	 * @return 找到的第一个分类Id，找不到时返回空串
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private String convertToClassIds(int _nRootId,String _sClassNames) throws WCMException{
		if(CMyString.isEmpty(_sClassNames))
			return "";
		WCMFilter filter = new WCMFilter("","","",String.valueOf("CLASSINFOID"));
		// Entries are split on ";" and trimmed; empty entries are skipped.
		String[] pValues = _sClassNames.split(";");
		StringBuffer sbWhere = new StringBuffer(pValues.length * 2 + 20);
		sbWhere.append("RootId=? and CName in(");
		filter.addSearchValues(_nRootId);
		boolean bHasClassName = false;
		for(int i=0;i<pValues.length;i++){
			pValues[i] = pValues[i].trim();
			if(pValues[i].length()==0)
				continue;
			//支持分类路径的方式，最后的值才是分类的名称
			int nPos = pValues[i].lastIndexOf('\\');
			if(nPos>=0){//分类名称是路径方式时，逐级查找
				String[] pClassNamePath = pValues[i].split("\\\\");
				int nParentId = _nRootId;//根ID值
				//路径的模式(abc\abc\abc)
				for(int j=0;j<pClassNamePath.length;j++){
					if(CMyString.isEmpty(pClassNamePath[j]))
						continue;
					//查找当前分类下指定名称的子分类
					nParentId = queryClassId(nParentId,pClassNamePath[j]);
					// A missing level stops the walk with 0, so a partly matching path falls
					// through to the next entry.
					if(nParentId==0)//当没有查询到子分类时不继续
						break;
				}
				if(nParentId>0)
					return String.valueOf(nParentId);
			}else{//不是路径时按名称在根分类下查找
				// Plain names are gathered into one in() query under RootId.
				bHasClassName = true;
				sbWhere.append("?,");
				filter.addSearchValues(pValues[i]);
			}
		}
		if(!bHasClassName)
			return "";
		// Drops the trailing comma. Example: "A;B" gives "RootId=? and CName in(?,?)" with the
		// values root, "A" and "B".
		sbWhere.setLength(sbWhere.length()-1);
		sbWhere.append(")");
		filter.setWhere(sbWhere.toString());
		// Rows are capped at the number of entries, and only the first returned id is used.
		filter.setMaxRowNumber(pValues.length);
		StringBuffer sbClassIds = new StringBuffer(pValues.length * 2);
		ClassInfos infos = ClassInfos.openWCMObjs(null, filter);
		if(infos!=null && !infos.isEmpty()){
			sbClassIds.append(infos.getIdAt(0));
			return sbClassIds.toString();
		}
		return "";
	}
	
	/**
	 * 根据父分类Id和分类名称获取子分类的Id
	 * @param _nParentId 父分类Id
	 * @param _sClassName 分类名称
	 * @return 找不到返回0，找到返回相应的id
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private int queryClassId(int _nParentId,String _sClassName) throws WCMException{
		// Matches the exact name under one parent and reads at most one row; 0 means not found.
		WCMFilter filter = new WCMFilter("","ParentId=? and CName=?","",String.valueOf("CLASSINFOID"));
		filter.setMaxRowNumber(1);
		filter.addSearchValues(_nParentId);
		filter.addSearchValues(_sClassName);
		ClassInfos infos = ClassInfos.openWCMObjs(null,filter);
		if(infos!=null && !infos.isEmpty()){
			return infos.getIdAt(0);
		}
		return 0;
	}
	
	/**
	 * 根据机构信息分类获取对应的机构代码<br>
	 * 多个信息分类ID时只取第1个
	 * @param _sDepClassIds 与organcat对应的字段值的信息分类ID串
	 */
	private static String queryDeptCode(String _sDepClassIds){
		// Returns the CCODE property of the first classification found; when none is found the
		// fixed default code is returned.
		ClassInfos classInfos = ClassInfos.findByIds(null,_sDepClassIds);
		//找不到分类时使用固定的机构代码作为默认值
		if(classInfos.isEmpty()){
			return "00001434-9";
		}else{
			//直接取信息分类CCODE字段
			return ((ClassInfo)classInfos.getAt(0)).getPropertyAsString("CCODE");
		}
	}
	/**
	 * 生成查询视图下指定分类数据的过滤器
	 * @param _oClassInfo 信息分类对象，为空时不按分类过滤
	 * @param _metaView 视图
	 * @param _methodContext 上下文参数，有效参数：
	 * <li>withChildren：是否包含所有子分类下的数据
	 * @return 对应的WCMFilter过滤器，视图为空时返回null
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private WCMFilter getFilter(ClassInfo _oClassInfo,MetaView _metaView,MethodContext _methodContext) throws WCMException{
		if(_metaView == null){
			return null;
		}
		// withChildren defaults to false, so only the given classification is matched unless it is
		// set.
		boolean _bContainChildClassInfo = _methodContext.getValue("withChildren",false);
		WCMFilter filter = new WCMFilter("","","MetaDataId desc");
		StringBuffer sbWhere = new StringBuffer(300);
		// Builds an exists subquery on XWCMClassInfoView, tied to the view's table by MetaDataId,
		// so a record qualifies when any of its classification links matches; the view id is the
		// first bind value.
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(_metaView.getId());
		if(_oClassInfo != null){
			//分类ids
			String sClassInfoIds = String.valueOf(_oClassInfo.getId());
			//获取所有子节点id
			if(_bContainChildClassInfo){
				User loginUser = getLoginUser();
				//查询所有子节点(无限级)
				String sChildClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser,_oClassInfo,null);
				//不为空就需要拼接为逗号分隔字符串
				if(sChildClassInfoIds!=null && sChildClassInfoIds.length()>0){
					sClassInfoIds = sClassInfoIds+","+sChildClassInfoIds;
				}
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			// One placeholder per id, bound as strings. Example: id 5 with children "6,7" gives
			// "in (?,?,?)".
			String[] aClassInfoIds = sClassInfoIds.split(",");
			for(int i =0 ;i<aClassInfoIds.length;i++){
				sbWhere.append("?,");
				filter.addSearchValues(aClassInfoIds[i]);
			}
			//把最后的逗号替换为右括号
			sbWhere.setCharAt(sbWhere.length()-1,')');
		}
		
		String sTableName = _metaView.getTrueTableName();
		// This closing parenthesis ends the exists subquery opened above.
		sbWhere.append(" and XWCMClassInfoView.MetaDataId="+sTableName+".MetaDataId)");
		filter.setWhere(sbWhere.toString());
		return filter;
	}
	
	
	/**
	 * 取得指定视图下指定分类的数据对象
	 * @param _methodContext 方法上下文对象，附带的请求参数
	 * <li>viewId 视图Id (必填项)
	 * <li>classInfoId 分类Id
	 * @return 视图数据集合
	 */
	@SuppressWarnings("unchecked")
	public MetaViewDatas queryObjectsOfView(MethodContext _methodContext) throws Throwable{
		//视图ID
		int viewId = _methodContext.getValue("viewId",0);
		// The parameter is the lowercase viewId here, unlike ViewId in the other methods.
		if(viewId == 0){
			throw new WCMException("没有指定视图的id[viewId]");
		}
		MetaView metaView = MetaView.findById(viewId);
		if(metaView == null){
			throw new WCMException("指定的视图[id="+viewId+"]不存在");
		}
		int classInfoId = _methodContext.getValue("classInfoId",0);
		// When no classification is found, getFilter filters by view only.
		ClassInfo classInfo = ClassInfo.findById(classInfoId);
		MetaViewDatas objs = new MetaViewDatas(metaView);
		// The field-based conditions are reused, but their select is blanked so they add only
		// where conditions.
		WCMFilter filterOfWhere = getQueryFilter(_methodContext,getLoginUser(),metaView);
		filterOfWhere.setSelect("");
		WCMFilter filter = getFilter(classInfo,metaView,_methodContext);
		//合并两个filter
		filter.mergeWith(filterOfWhere);
		objs.open(filter);
		return objs;
	}
	
	/**
	 * 统计视图下各分类(包含其所有子分类)的数据个数
	 * @param _methodContext 方法上下文对象，附带的请求参数
	 * <li>viewId 视图Id (必填项)
	 * <li>classInfoIds：直接统计这些分类
	 * <li>classInfoId：没有classInfoIds时统计该分类的子分类；找不到该分类时，另以"0"为Key统计视图下的全部数据
	 * @return 以分类Id为Key、数据个数为值的JSON串
	 */
	@SuppressWarnings("unchecked")
	public String queryObjectsCountOfView(MethodContext _methodContext) throws Throwable{
		//视图ID
		int viewId = _methodContext.getValue("viewId",0);
		if(viewId == 0){
			throw new WCMException("没有指定视图的id[viewId]");
		}
		MetaView metaView = MetaView.findById(viewId);
		if(metaView == null){
			throw new WCMException("指定的视图[id="+viewId+"]不存在");
		}

		WCMFilter filterOfWhere = getQueryFilter(_methodContext,getLoginUser(),metaView);
		filterOfWhere.setSelect("");
		logger.debug("filterOfWhere:"+filterOfWhere);
		User loginUser = getLoginUser();
		
		
		HashMap oCountWithChild = new HashMap();
		ClassInfos oClassInfos = null;
		String sClassInfoIds = _methodContext.getValue("classInfoIds");
		// With classInfoIds the listed classifications themselves are counted; otherwise the
		// children of classInfoId are counted.
		if(sClassInfoIds!=null){//直接获取id串中的分类对象，而不是去获取他们的子节点
			oClassInfos = ClassInfos.findByIds(loginUser, sClassInfoIds);
		}else{
			ClassInfo _oClassInfo = null;
			String sClassInfoId = _methodContext.getValue("classInfoId");
			if(sClassInfoId!=null)
				_oClassInfo = ClassInfo.findById(Integer.parseInt(sClassInfoId));
			// When no classification is found, key "0" gets the count of all the view's data
			// before the children of null are queried.
			if(_oClassInfo==null){
				oCountWithChild.put("0",new Integer(queryObjectsCountOfClassInfo(metaView,null,filterOfWhere)));
			}
			//查询子分类
			oClassInfos = m_oClassInfoMgr.queryChildren(loginUser,_oClassInfo,null);
		}
		for(int i=0,nSize=oClassInfos.size();i<nSize;i++){
			ClassInfo oClassInfo = (ClassInfo) oClassInfos.getAt(i);
			if(oClassInfo!=null){
				//Key的值即为分类Id
				oCountWithChild.put(String.valueOf(oClassInfo.getId()),new Integer(queryObjectsCountOfClassInfo(metaView,oClassInfo,filterOfWhere)));
			}
		}
		// An empty result still returns a one-entry map, NoObject with count 0.
		if(oCountWithChild.size()==0){
			oCountWithChild.put("NoObject",new Integer(0));
		}
		// Marks the return value as JSON before serializing the map.
		_methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(oCountWithChild,0);
	}
	
	
	
	
	/**
	 * 统计视图下指定分类(包含其所有子分类)的数据个数
	 * @param _metaView 视图配置对象
	 * @param _classInfo 分类对象，为空时统计视图下的全部数据
	 * @param _filter 附加的过滤条件
	 * @return 数据个数，视图为空时返回0
	 * @throws WCMException 
	 */
	public int queryObjectsCountOfClassInfo(MetaView _metaView,ClassInfo _classInfo,WCMFilter _filter) throws WCMException{
		if(_metaView == null){
			return 0;
		}
		// Always includes children, unlike getFilter, which reads withChildren.
		boolean _bContainChildClassInfo = true;
		WCMFilter filter = new WCMFilter("","","");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(_metaView.getId());
		if(_classInfo != null){
			//分类ids
			String sClassInfoIds = String.valueOf(_classInfo.getId());
			//获取所有子节点id
			if(_bContainChildClassInfo){
				User loginUser = getLoginUser();
				//查询所有子节点(无限级)
				String sChildClassInfoIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser,_classInfo,null);
				//不为空就需要拼接为逗号分隔字符串
				if(sChildClassInfoIds!=null && sChildClassInfoIds.length()>0){
					sClassInfoIds = sClassInfoIds+","+sChildClassInfoIds;
				}
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] aClassInfoIds = sClassInfoIds.split(",");
			for(int i =0 ;i<aClassInfoIds.length;i++){
				sbWhere.append("?,");
				filter.addSearchValues(aClassInfoIds[i]);
			}
			//把最后的逗号替换为右括号
			sbWhere.setCharAt(sbWhere.length()-1,')');
		}
		
		String sTableName = _metaView.getTrueTableName();
		sbWhere.append(" and XWCMClassInfoView.MetaDataId="+sTableName+".MetaDataId)");
		filter.setWhere(sbWhere.toString());
		// The extra conditions are merged after the exists clause.
		filter.mergeWith(_filter);//总是拼接在逻辑的最后
		// Runs "select count(*)" on the view's table and returns the single integer.
		filter.setSelect("count(*)");
		filter.setFrom(sTableName);
		int nCount = DBManager.getDBManager().sqlExecuteIntQuery(filter);
		return nCount;
	}
	
	/**
	 * 导出视图数据
	 * </br><b>参数：</b>
	 * @param _methodContext 方法上下文环境
	 * </br><b>请求参数：</b>
	 * <li>ViewId：大于0时使用该视图
	 * <li>MetaDataId：视图数据的对象的ID，多个ID间用英文逗号隔开
	 * <li>ChannelId：没有ViewId时，使用该栏目配置的视图
	 * @return 导出结果
	 * @throws Throwable
	 */
	public String exportViewDatas(MethodContext _methodContext) throws Throwable{
		User loginUser = getLoginUser();
		String sViewDataIds = _methodContext.getObjectIds();
		Channel channel = null;
		MetaView view = null;
		//获取视图或栏目，并找到对应的视图对象
		int nViewId = _methodContext.getValue("ViewId",0);
		if(nViewId > 0){
			view = findViewById(nViewId);
		}else{
			channel = findChannelById(_methodContext.getValue("ChannelId",0));
			view = findViewByChannel(channel);
		}
		
		MetaViewDatas viewDatas = new MetaViewDatas(view);
		
		// The buffer is sized to the number of requested ids.
		int[] pObjecteds = CMyString.splitToInt(sViewDataIds, ",");
		viewDatas.setMaxBufferSize(pObjecteds.length);
		for(int i=0;i<pObjecteds.length;i++){
			MetaViewData viewData = new MetaViewData(view);
			// Ids that fail to load are skipped; loaded records are checked with right 34, and a
			// failing check aborts the whole export.
			if(viewData.loadById(pObjecteds[i],"*")){
				// Sets the id explicitly on the record loaded with all columns.
				viewData.setMetaDataId(pObjecteds[i]);
				validateRight(loginUser,viewData,34);
				// Title and content come from the document with the same id and are stored under
				// upper-case keys alongside the record's properties.
				Document document = Document.findById(pObjecteds[i],"DocTitle,DocContent");
				viewData.getProperties().put("DOCTITLE",document.getTitle());
				viewData.getProperties().put("DOCCONTENT",document.getContent());
				viewDatas.addElement(viewData);
			}
		}
		MetaViewDataExporter exporter = new MetaViewDataExporter(view);
		// Returns whatever exportToZip produces for the collected records.
		return exporter.exportToZip(viewDatas);
	}
}
