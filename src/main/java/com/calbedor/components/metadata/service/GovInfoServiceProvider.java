/*
 * Exposes metadata-view records to web calls: saving (a general form and a variant that resolves
 * its own channel and classification ids), XML import, filtered and paged queries, single reads,
 * deletion, copying to other channels, per-classification counts and ZIP export. Each public
 * method reads its parameters from the MethodContext, resolves the login user, channel and view,
 * checks AuthServer rights, then builds a MetaViewData or WCMFilter and persists or opens it.
 * Query building runs from getQueryFilter through getIdsFromDescs, makeFilter, makeFilterOfItem
 * and setFilterOfDate. These append SQL text to one shared StringBuffer while binding values to
 * the filter, so placeholders and addSearchValues calls must stay in the same order. The save
 * paths also derive an index number of the form department code/year-five-digit serial through
 * synIndexIdOnSaveGovInfo and queryDeptCode.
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

import org.apache.log4j.Logger;

/**
 * 元数据视图服务Provider
 *
 */
public class GovInfoServiceProvider implements ISelfDefinedServiceProvider {
	/**
	 * Maps channels to views in both directions: the view a channel uses, and the channels that
	 * use a view.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	/**
	 * Supplies the per-user field list that getQueryFilter turns into select columns and search
	 * conditions.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;
	private Logger logger = Logger.getLogger(GovInfoServiceProvider.class); 

	/**
	 * Used only by the private copy, to duplicate attachments onto a newly saved record.
	 */
	private AppendixMgr m_oAppendixMgr = null;

	/**
	 * Resolves child and descendant classifications for the count and classification filters.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;

	/**
	 * Looks up the four managers by id once, and the instance keeps them for every later call.
	 */
	public GovInfoServiceProvider() {
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
	}

	/**
	 * 保存视图数据，ID为0时新建，否则编辑已有数据
	 */
	public MetaViewData saveMetaViewData(MethodContext mc) throws Throwable {
		// Checks the channel right before deciding between create and edit, so an edit also needs
		// right 31 on the ChannelId parameter's channel. After that it applies all request
		// parameters, runs view-specific index-number work and saves.
		User loginUser = getLoginUser();

		//校验是否有权限在栏目ID=ChannelId下创建对象
		MetaViewData oViewData = null;
		MetaView oView = null;
		int nChannelId = mc.getValue("ChannelId", 0);
		Channel oChannel = null;
		// findChannelById throws when the id is unknown, so oChannel is never null after this; a
		// missing ChannelId parameter becomes id 0.
		oChannel = findChannelById(nChannelId);
		// The code marks right 31 as the create right.
		if (!AuthServer.hasRight(loginUser, oChannel, 31)) {//创建权限
			throw new WCMException(1002, "没有权限在" + //
					"当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId() + "]下新建记录！");
		}

		//ID=0批示新建对象动作，否则是编辑对象动作
		int nObjectId = mc.getObjectId();

		if (nObjectId == 0) {//新建
			int nViewId = mc.getValue("ViewId", 0);
			oView = findViewById(nViewId);
			// The new object is shaped from the view's metadata definition and has no stored id
			// yet.
			oViewData = new MetaViewData(oView);//根据视图的元数据信息自动创建
		} else {//编辑更新
			oViewData = MetaViewData.findById(nObjectId);//尝试读取
			if (oViewData == null) {//没有找到编号为ObjectId的结果
				throw new WCMException(200006, "没有找到" + //
						"指定的在指定视图下提交的数据！[Id=" + nObjectId + "]");
			}
			// On edit the view comes from the stored record, and any ViewId parameter is ignored.
			oView = oViewData.getMetaView();
			
			// Runs before any property is overwritten, so a rejected user leaves the loaded object
			// unchanged.
			oViewData.validCanEditAndLock(loginUser);//校验是否有编辑权限
		}

		// Must run before the index-number sync, because that sync reads the posted Publisher,
		// PubDate, DName and DCode values as changes.
		setViewDataProperties(mc, oViewData);

		int viewId = oView.getId();
		// Only views 39 and 40 get extra index-number handling; every other view is saved as
		// posted.
		switch (viewId) {
		case 39:
			synIndexIdOnSaveGovInfo(oViewData);
			break;
		case 40:
			synIndexIdOnSaveDeptCode(oViewData);
			break;
		default:
			break;
		}

		oViewData.save(loginUser);//保存对象

		return oViewData;
	}

	/**
	 * Rewrites stored index numbers in WCMMetaTableGovInfo when a department's name or code is
	 * saved, replacing old code text with the new code in rows whose Publisher equals the
	 * department name. In edit mode it returns early unless DName or DCode changed. For an edit
	 * that changes DCode from A01 to B02 under DName Finance, two updates run on Publisher
	 * Finance: the placeholder 00000000 becomes B02, then A01 becomes B02.
	 */
	private void synIndexIdOnSaveDeptCode(MetaViewData oViewData) throws WCMException {

		String newName = oViewData.getPropertyAsString("DName");
		String newCode = oViewData.getPropertyAsString("DCode");
		// Entry 0 is the placeholder code that queryDeptCode returns for unknown departments.
		// Entry 1 is filled only when DCode changes, and null entries are skipped by the loop.
		String[] oldValue = new String[] { "00000000" , null};
		if (!oViewData.isAddMode()) {
			int changeCounter = 0;

			if (oViewData.isChangeProperty("DName")) {
				newName = oViewData.getNewPropertyAsString("DName");
				changeCounter++;
			}
			if (oViewData.isChangeProperty("DCode")) {
				// newCode still holds the value read before the change check, so that value
				// becomes the text to replace and the posted value becomes the replacement.
				oldValue[1] = newCode;
				newCode = oViewData.getNewPropertyAsString("DCode");
				changeCounter++;
			}
			if (changeCounter == 0) {
				return;
			}
		}

		// replace() rewrites every occurrence of the old text inside idxId, not only a leading
		// prefix.
		String sql = "update WCMMetaTableGovInfo set idxId=replace(idxId, ?, ?) where Publisher=?";
		for (int i = 0; i < oldValue.length; i++) {
			if(oldValue[i]==null){
				continue;
			}
			
			// Bound in placeholder order: text to replace, replacement code, publisher name.
			String[] parameters = new String[] { oldValue[i] , newCode ,  newName };
			DBManager.getDBManager().sqlExecuteUpdate(new String[] { sql }, parameters);
		}

	}

	/**
	 * Always creates a new record, since no ObjectId is read. It takes its channel from the
	 * themecat parameter rather than ChannelId, converts classification-field names to ids,
	 * derives the index number, then saves.
	 */
	public MetaViewData saveMetaViewDataOfGov(MethodContext mc) throws Throwable {
		User loginUser = getLoginUser();
		MetaViewData oViewData = null;
		MetaView oView = null;

		int nViewId = mc.getValue("ViewId", 0);
		oView = findViewById(nViewId);
		//创建空数据
		oViewData = new MetaViewData(oView);

		// Properties are applied before the right check, but nothing is persisted until save, so a
		// denied user stores nothing.
		setViewDataProperties(mc, oViewData);

		int nChannelid = makeChannelId(mc);
		Channel oChannel = findChannelById(nChannelid);
		if (!AuthServer.hasRight(loginUser, oChannel, 31)) {
			throw new WCMException(1002, "没有权限在当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId() + "]下新建记录！");
		}
		// Overrides any posted ChannelId with the channel resolved from themecat.
		oViewData.setProperty("ChannelId", nChannelid);
		//调整下树状字段的内容，由枝节路径改成id列表
		IMetaDataDefCacheMgr m_oMetaDataCacheDefMgr = (IMetaDataDefCacheMgr) DreamFactory
				.createObjectById("IMetaDataDefCacheMgr");
		// Keyed by field name; each value is the view's MetaViewField definition from the cache
		// manager.
		HashMap fields =m_oMetaDataCacheDefMgr.getMetaViewFields(oView.getId());
        Iterator it = fields.keySet().iterator();
        while(it.hasNext()){
        	String keyField = (String)it.next();
        	MetaViewField oField = (MetaViewField)fields.get(keyField);        	
        	// Type 10 values arrive as names or backslash paths. convertToClassIds replaces them
        	// with an id string, which is empty when nothing matches.
        	if(oField.getType()==10){//分类法字段
        		String classname = oViewData.getPropertyAsString(keyField);
        		if(classname==null ||classname.trim().length()==0){//如果没有输入信息，不用执行类型转换操作。
        			continue;
        		}
        		classname = classname.trim();
        		String classids = convertToClassIds(oField.getClassId(),classname);
        		oViewData.setProperty(keyField,classids);
        	}
        }

		// The record is always new here, so the index number is computed whenever PubDate is long
		// enough.
		synIndexIdOnSaveGovInfo(oViewData);

		// Replaces the trimmed Content copy set by setViewDataProperties with the transDisplay
		// form of the raw parameter.
		oViewData.setProperty("Content", CMyString.transDisplay(mc.getValue("Content")));

		//保存对象
		oViewData.save(loginUser);

		return oViewData;
	}
	
	/**
	 * Sets IdxID to department code, slash, the first four characters of PubDate, dash, and the
	 * record id padded to five digits. In edit mode it acts only when Publisher or PubDate
	 * changed. It leaves IdxID untouched when both are blank or PubDate is shorter than four
	 * characters.
	 */
	private void synIndexIdOnSaveGovInfo(MetaViewData oViewData) throws WCMException{
		String publisher = oViewData.getPropertyAsString("Publisher");
		String pubTime = oViewData.getPropertyAsString("PubDate");

		if (!oViewData.isAddMode()) {
			int changeCounter = 0;
			
			if(oViewData.isChangeProperty("Publisher")){
				publisher = oViewData.getNewPropertyAsString("Publisher");
				changeCounter++;
			}
			if(oViewData.isChangeProperty("PubDate")){
				pubTime = oViewData.getNewPropertyAsString("PubDate");
				changeCounter++;
			}
			if(changeCounter==0){
				return;
			}
		}

		// The assignments inside the test trim the values in place. Because of short-circuiting,
		// pubTime is trimmed here only when publisher is blank, which is why the next test trims
		// it again.
		if ((publisher == null || (publisher = publisher.trim()).length() == 0)
				&& (pubTime == null || (pubTime = pubTime.trim()).length() == 0)) {
			return;
		}
		if (pubTime == null || (pubTime = pubTime.trim()).length() < 4) {
			return;
		}

		//索引号格式：部门编码/年份-5位序号
		String DEPT_CODE = queryDeptCode(publisher);

		// Assigns the id before save so getId() can supply the serial part of the index number.
		oViewData.setNextId();
		String res_dateS = "00000" + oViewData.getId();
		// Keeps the last five characters, so id 123 gives 00123, and id 123456 gives 23456.
		res_dateS = res_dateS.substring(res_dateS.length() - 5);

		String yearValue = pubTime.substring(0, 4);
		// With department code A01 and id 123, the result is A01/ followed by the PubDate year, a
		// dash and 00123.
		String ZXGK04STR = DEPT_CODE + "/" + yearValue + "-" + res_dateS;
		logger.debug("Index Id:" + ZXGK04STR);
		oViewData.setProperty("IdxID", ZXGK04STR);
	}

	/**
	 * Resolves the target channel by name within SiteId, using the part of themecat before the
	 * first semicolon. A blank themecat returns the fixed channel id 2386, and an unknown name
	 * throws.
	 */
	private int makeChannelId(MethodContext mc) throws WCMException {
		int result = 0;
		String value = mc.getValue("themecat");
		if (value == null || (value = value.trim()).length() == 0) {
			//未指定主题分类时使用默认栏目
			return 2386;
		}

		//只取分号前的栏目名称
		int pos = value.indexOf(";");
		// pos > 0 keeps the whole value when the semicolon is the first character; Finance;Budget
		// becomes Finance.
		if (pos > 0) {
			value = value.substring(0, pos);
		}

		int siteId = mc.getValue("SiteId", 0);
		Channel channel = Channel.findByName(siteId, value);
		if (channel == null) {
			throw new WCMException("指定的栏目[Name=" + value + "]在站点[Id=" + siteId + "]下不存在！");
		}
		result = channel.getId();
		return result;
	}

	/**
	 * 导入元数据
	 */
	public Reports importMetaViewDatas(MethodContext mc) throws Throwable {
		// Requires right 31 on the ChannelId channel, resolves the view and the XSL stylesheet,
		// then hands the upload to MetaViewDataImporter, whose report is returned as is.
		User loginUser = getLoginUser();
		MetaView oView = null;
		Channel oChannel = null;

		//校验是否有权限在栏目下创建文档
		int nChannelId = mc.getValue("ChannelId", 0);
		oChannel = findChannelById(nChannelId);
		if (!AuthServer.hasRight(loginUser, oChannel, 31)) {//创建权限
			throw new WCMException(1002, "没有权限在" + //
					"当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId() + "]下新建文档！");
		}

		int nViewId = mc.getValue("ViewId", 0);
		oView = findViewById(nViewId);

		String xslFile = null;
		// XMLSource defaults to 3, which selects the data.xsl stored under the view's application
		// path; any other value uses the XSLFile parameter.
		int nXMLSource = mc.getValue("XMLSource", 3);
		if (nXMLSource == 3) {//内置
			xslFile = MetaDataDefHelper.getViewApplicationPath(oView.getId()) + "data.xsl";
		} else {
			xslFile = mc.getValue("XSLFile");
		}

		String importFile = mc.getValue("ImportFile");
		MetaViewDataImporter oImporter = new MetaViewDataImporter(loginUser, oView, oChannel);
		return oImporter.importFromFile(1, importFile, xslFile);
	}

	/**
	 * 查询当前视图下的数据，如果用户传入了视图ID，则视图ID参数优先！
	 */
	public MetaViewDatas queryViewDatas(MethodContext mc) throws Throwable {
		// Resolves the view, gathers the channels to search, removes those without right 30,
		// builds the field filter, appends the raw _sqlWhere_ text, applies paging and opens the
		// result. A given ViewId leaves oChannel null, so every channel using that view is
		// searched.
		User loginUser = getLoginUser();
		MetaView oView = null;
		Channel oChannel = null;

		int nViewId = mc.getValue("ViewId", 0);
		if (nViewId > 0) {//传入了视图ID
			oView = findViewById(nViewId);
		} else {//没有直接指定视图ID,通过栏目ID转化
			int nChannelId = mc.getValue("ChannelId", 0);
			oChannel = findChannelById(nChannelId);
			oView = findViewByChannel(oChannel);
		}
		//查询视图数据
		Channels currChannels = new Channels(null, 1, 1);
		if (oChannel != null) {
			int nViewRangeType = mc.getValue("_queryType_", 0);
			// _queryType_ chooses the scope: the channel with its children, every channel using
			// the view, or otherwise only the channel itself.
			if (nViewRangeType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN) {
				WCMFilterMakerForContainsChildren oFilterMaker = new WCMFilterMakerForContainsChildren(oChannel);
				oFilterMaker.execute(loginUser);
				currChannels = oFilterMaker.getCurrChannels();
			} else if (nViewRangeType == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL) {
				currChannels = m_oMetaViewEmployerMgr.getEmployers(oView, null);
			} else {
				currChannels.addElement(oChannel);
			}
		} else {
			currChannels = m_oMetaViewEmployerMgr.getEmployers(oView, null);
		}

		//权限过滤
		for (int i = currChannels.size() - 1; i >= 0; i--) {
			Channel oCurrChannel = (Channel) currChannels.getAt(i);
			if (oCurrChannel == null) {
				continue;
			}
			// The code marks right 30 as the list right.
			if (!AuthServer.hasRight(loginUser, oCurrChannel, 30)) {//列表权限
				currChannels.remove(oCurrChannel, false);
			}
		}

		//查询数据库
		MetaViewDatas views = new MetaViewDatas(oView);

		WCMFilter filter = getQueryFilter(mc, loginUser, oView);

		// Passes the requested ChnlDoc columns and the filter's select list to the result, then
		// clears the select so the filter handed to open carries conditions only.
		views.setSelectFields(mc.getValue("ChnlDocSelectFields"), filter.getSelect());
		filter.setSelect(null);

		// The _sqlWhere_ text is appended verbatim inside parentheses. With an existing where A
		// and the default IsOr true, the result is A or (B).
		String sqlWhere = mc.getValue("_sqlWhere_");
		if (!CMyString.isEmpty(sqlWhere)) {
			if (filter.getWhere().length() > 0) {
				boolean isOr = mc.getValue("IsOr", true);
				filter.setWhere(filter.getWhere() + (isOr ? " or " : " and ") + "(" + sqlWhere + ")");
			} else {
				filter.setWhere("(" + sqlWhere + ")");
			}
		}
		logger.debug(filter);

		//设置分页信息
		views.setPageSize(mc.getPageSize());
		views.setCurrPage(mc.getPageIndex());
		//打开数据
		views.open(currChannels, filter);
		return views;
	}

	/**
	 * With AdvSearch=1 the context's extra filter is used unchanged. Otherwise the user's outline
	 * and search fields produce a select list that starts with MetaDataId, plus one condition
	 * group per non-empty search field joined by IsOr. The context's extra filter is merged in
	 * last.
	 */
	private WCMFilter getQueryFilter(MethodContext mc, User loginUser, MetaView oView) throws WCMException, CMyException {
		boolean isAdvanceSearch = mc.getValue("AdvSearch", 0) == 1;
		WCMFilter filter = null;
		if (isAdvanceSearch) {
			filter = mc.getExtraWCMFilter();
		} else {
			MetaViewFields fields = m_oMetaDataDefMgr.getViewFields(loginUser, oView, new WCMFilter("", "InOutline=1 or SearchField=1", ""));
			boolean isMultiTable = oView.isMultiTable();
			filter = new WCMFilter("", "", "");
			// The capacities are size hints only.
			StringBuffer select = new StringBuffer((fields.size() + 1) * 10);
			StringBuffer filterOfCondition = new StringBuffer(fields.size() * 10);
			select.append("MetaDataId");
			String tableName = oView.getTrueTableName();
			int size = fields.size();

			for (int i = 0; i < size; i++) {
				MetaViewField field = (MetaViewField) fields.getAt(i);
				if (field == null) {//不应该出现为空的情况，例外保持健壮性
					continue;
				}
				if (field.isInOutline()) {
					select.append(",");
					// On single-table views whose column name differs from the field name, the
					// column is aliased, as in F_1 Title, so the result set can be read by field
					// name.
					if (isMultiTable || field.getDBName().equalsIgnoreCase(field.getName())) {
						select.append(field.getName());
					} else {//为了便于使用ResultSet根据FieldName取值
						select.append(field.getDBName() + " " + field.getName());
					}
				}

				if (field.isSearchField()) {//该字段可以用于查询
					// Multi-table views are qualified by logical field name, single-table views by
					// database column name.
					String fieldName = tableName + "." + (isMultiTable ? field.getName() : field.getDBName());
					String whereValue = mc.getValue(field.getName());//逻辑字段全部传递名称，需要进行名称－ID之间转化
					// Unless _isAdvanceSearch_ is true, the posted text is treated as display
					// descriptions and converted to stored values or class ids.
					if (!mc.getValue("_isAdvanceSearch_", false)) {
						whereValue = getIdsFromDescs(field, whereValue);
					}
					//类型9和10为多值字段
					makeFilter(filter, filterOfCondition, fieldName, field.getDBType(), whereValue, mc.getValue("IsOr", true), mc, field.getType() == 9 || field.getType() == 10);
				}
			}

			// The where is replaced only when at least one search field produced a condition.
			filter.setSelect(select.toString());
			if (filterOfCondition.length() > 0) {
				filter.setWhere(filterOfCondition.toString());
			}

			filter.mergeWith(mc.getExtraWCMFilter());//加入额外限制条件
		}
		return filter;
	}

	/**
	 * Converts display text into stored values, keeping the separator style of the input. A pipe
	 * in the text splits on pipes; otherwise the text splits on whitespace. Enum fields map each
	 * description through the field's value map and drop unknown items, so Yes|No with Yes to 1
	 * and No to 0 becomes 1|0. Classification fields become the ids of matching classes. Other
	 * formats return unchanged.
	 */
	private String getIdsFromDescs(MetaViewField field, String descs) throws WCMException {
		if (CMyString.isEmpty(descs)) {
			return descs;
		}
		ClassInfos classInfos = null;
		String[] items = null;

		int formatOfEnumValue = -1;//单值其他类型
		boolean isPipe = false;

		if (descs.indexOf('|') >= 0) {
			isPipe = true;
			items = descs.split("\\|");// split的参数是正则表达式，'|'需要转义
		} else {
			items = descs.split("\\s");
		}
		formatOfEnumValue = MetaDataConstants.formatOfEnumValue(field.getType());
		switch (formatOfEnumValue) {
		case -1:// 枚举值：描述转为存储值
			StringBuffer buf = new StringBuffer(100);
			HashMap valueMap = field.getEnmValueMap(false);
			for (int i = 0; i < items.length; i++) {
				Object obj = valueMap.get(items[i]);
				if (obj != null) {
					buf.append(obj);
					buf.append(isPipe ? "|" : " ");
				}
			}
			// Removes the separator appended after the last mapped value.
			if (buf.length() > 0) {
				char ch = buf.charAt(buf.length() - 1);
				if (ch == '|' || ch == ' ') {
					buf.setLength(buf.length() - 1);
				}
			}
			descs = buf.toString();
			break;
		// Searches classes whose own id or root id equals the field's class id, OR-ing one CName
		// like ? per item. Items are bound trimmed without added wildcards.
		case 10:// 分类法字段：名称转为分类ID
			WCMFilter claFilter = new WCMFilter();
			StringBuffer filterOfWhere = new StringBuffer(100);
			filterOfWhere.append("(");
			filterOfWhere.append("ClassInfoId=" + field.getClassId());
			filterOfWhere.append(" or RootId=" + field.getClassId());
			filterOfWhere.append(")");

			if (items.length > 0) {
				filterOfWhere.append(" and (");
			}

			for (int i = 0; i < items.length; i++) {
				filterOfWhere.append(" (CName like ?) ");
				claFilter.addSearchValues((items[i]).trim());
				if (i < items.length - 1) {
					filterOfWhere.append("or");
				}
			}
			filterOfWhere.append(")");
			claFilter.setWhere(filterOfWhere.toString());
			classInfos = ClassInfos.openWCMObjs(null, claFilter);
			// Joins the found ids with a pipe or a space, matching the input style.
			descs = classInfos.getIdListAsString(isPipe ? '|' : ' ');
			break;
		default:
			break;
		}
		return descs;
	}
	/**
	 * Appends one parenthesised group for a field, joined to earlier groups by isOr. Inside the
	 * group, pipe-separated items are OR-ed and whitespace-separated items are AND-ed. Date fields
	 * skip all this and go straight to makeFilterOfItem, even with empty text, because their
	 * ranges come from separate parameters.
	 */
	private void makeFilter(WCMFilter filter, StringBuffer filterOfCondition, String fieldName, int type, String items, boolean isOr, MethodContext mc, boolean isManyField) throws CMyException {
		//93为日期类型
		if (CMyString.isEmpty(items) && type != 93) {
			return;
		}

		if (type != 93) {//非日期类型
			if (filterOfCondition.length() > 0) {
				filterOfCondition.append(isOr ? " or " : " and ");
			}
			String temp;
			String[] subItems;
			String tempFieldName;

			boolean isPipe = false;

			if (items.indexOf('|') >= 0) {
				isPipe = true;
				subItems = items.split("\\|");// split的参数是正则表达式，'|'需要转义
			} else {
				subItems = items.split("\\s");
			}

			filterOfCondition.append("(");

			//多值字段以逗号分隔存储，字段值两端补逗号后匹配
			if (isManyField) {
				// Multi-valued fields are stored comma-separated, so both the column and the item
				// are wrapped in commas. Stored 3,7,12 becomes ,3,7,12,, which matches %,7,% but
				// not %,1,%.
				tempFieldName = DBManager.getDBManager().getDBType().sqlConcatStr("','", fieldName, "','");
			} else {
				tempFieldName = fieldName;
			}

			for (int i = 0; i < subItems.length; i++) {
				subItems[i] = subItems[i].trim();

				if (isManyField) {
					temp = "," + subItems[i] + ",";
				} else {
					temp = subItems[i];
				}
				makeFilterOfItem(filter, filterOfCondition, tempFieldName, type, temp, mc, isOr);

				if (i < subItems.length - 1) {
					filterOfCondition.append(isPipe ? " or " : " and ");
				}
			}
			filterOfCondition.append(")");
		} else {
			makeFilterOfItem(filter, filterOfCondition, fieldName, type, items, mc, isOr);
		}
	}

	/**
	 * Appends one condition and binds its value. The type values 4, 12 and 93 equal java.sql.Types
	 * INTEGER, VARCHAR and TIMESTAMP, and other types add nothing. A leading minus negates: -5
	 * gives field !=? bound 5, and -abc gives field not like ? bound %abc%.
	 */
	private void makeFilterOfItem(WCMFilter filter, StringBuffer filterOfCondition, String fieldName, int type, String item, MethodContext mc, boolean isOr) throws CMyException {
		if (CMyString.isEmpty(item) && type != 93) {
			return;
		}
		switch (type) {
		case 4:// 整数类型
			filterOfCondition.append(fieldName);
			if (item.startsWith("-")) {
				filterOfCondition.append(" !"); //不等于
				item = item.substring(1);
			}
			filterOfCondition.append("=?");
			filter.addSearchValues(Integer.parseInt(item));
			break;
		case 12:// 字符串类型
			filterOfCondition.append(fieldName);
			if (item.startsWith("-")) {
				filterOfCondition.append(" not");
				item = item.substring(1);
			}
			filterOfCondition.append(" like ?");
			filter.addSearchValues("%" + item + "%");
			break;
		case 93:// DATE类型数据查询
			String valuePattern = ">=?";
			// Takes the text after the first dot, so T.PubDate gives PubDate. With suffixes _start
			// and _end the method reads PubDate_start and PubDate_end.
			String propertyName = fieldName.substring(fieldName.indexOf(".") + 1);
			boolean isStartTime = false;// 是否有开始时间
			String startSuffix = mc.getValue("_dateStartSuffix_");
			if (startSuffix != null) {
				String startTemp = mc.getValue(propertyName + startSuffix);
				if (!CMyString.isEmpty(startTemp)) {
					isStartTime = true;
					if (filterOfCondition.length() > 0) {
						filterOfCondition.append(isOr ? " or " : " and ");
					}
					// Both bounds produce (T.PubDate>=? and T.PubDate<=?); an end bound alone is
					// appended without parentheses.
					filterOfCondition.append("(");
					setFilterOfDate(filter, filterOfCondition, fieldName, startTemp, valuePattern, isOr);

				}
			}
			valuePattern = "<=?";// 如果即有开始时间也有结束时间，就把两个时间条件和在一块
			String endSuffix = mc.getValue("_dateEndSuffix_");
			if (endSuffix != null) {
				String endTemp = mc.getValue(propertyName + endSuffix);
				if (!CMyString.isEmpty(endTemp)) {
					if (isStartTime) {
						filterOfCondition.append(" and ");
					} else {
						if (filterOfCondition.length() > 0) {
							filterOfCondition.append(isOr ? " or " : " and ");
						}
					}
					setFilterOfDate(filter, filterOfCondition, fieldName, endTemp, valuePattern, isOr);
				}
			}
			if (isStartTime) {
				filterOfCondition.append(")");
			}
			// Outside advanced search, a non-empty posted value also adds an exact-match condition
			// joined by isOr.
			if (!mc.getValue("_isAdvanceSearch_", false) && !CMyString.isEmpty(item)) {
				// 不是高级检索查询的情况下须过滤一下
				if (filterOfCondition.length() > 0) {
					filterOfCondition.append(isOr ? " or " : " and ");
				}
				valuePattern = "=?";
				setFilterOfDate(filter, filterOfCondition, fieldName, item, valuePattern, isOr);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends field plus operator and binds a CMyDateTime parsed from the text; empty text adds
	 * nothing.
	 */
	private void setFilterOfDate(WCMFilter filter, StringBuffer filterOfCondition, String field, String value, String valueWraper, boolean isOr) throws CMyException {
		if (CMyString.isEmpty(value)) {
			return;
		}
		filterOfCondition.append(field);
		filterOfCondition.append(valueWraper);
		CMyDateTime timeTemp = new CMyDateTime();
		timeTemp.setDateTimeWithString(value);
		filter.addSearchValues(timeTemp);
	}

	/**
	 * 获取指定ID的视图数据，ID为0时返回一个新的空对象。
	 */
	public MetaViewData findViewDataById(MethodContext mc) throws Throwable {
		// With ObjectId 0 it returns a new empty object for the view given by ViewId or by the
		// channel. Otherwise it loads the record. A ViewId then restricts reading to
		// administrators; without one, access is checked on the request's channel, or on the
		// record's own channel when the record is not linked there.
		User loginUser = getLoginUser();
		MetaViewData oViewData = null;
		int nObjId = mc.getObjectId();
		int nViewId = mc.getValue("ViewId", 0);
		int nChannelId = mc.getValue("ChannelId", 0);

		Channel oChannel = null;
		if (nObjId == 0) {
			MetaView oView = null;
			if (nViewId > 0) {//传入了视图ID
				oView = findViewById(nViewId);
			} else {
				oChannel = findChannelById(nChannelId);
				oView = findViewByChannel(oChannel);
			}
			oViewData = new MetaViewData(oView);
		} else {
			oViewData = MetaViewData.findById(nObjId);
			if (oViewData == null) {
				throw new WCMException(200006, "指定的指定视图数据的对象没有找到！[ID=" + nObjId + "]");
			}
			if (nViewId > 0) {//必须视图是管理员才能看
				if (!loginUser.isAdministrator()) {
					throw new WCMException(1002, "您不是管理员，没有权限查看视图下的数据！");
				}
			} else {
				oChannel = findChannelById(nChannelId);
				// A null link means the document is not in the requested channel, so the record's
				// own channel is checked instead.
				if (ChnlDoc.findByDocAndChnl(nObjId, oChannel.getId()) == null)
					oChannel = oViewData.getChannel();
				validateRight(loginUser, oViewData, oChannel, 34, "查看");
			}
		}
		return oViewData;
	}

	/**
	 * The creator, compared by case-insensitive login name, is not checked. Anyone else needs the
	 * channel right, or gets error 1002 whose message includes operateName.
	 */
	private void validateRight(User loginUser, MetaViewData oViewData, Channel oChannel, int rightValue, String operateName) throws WCMException {
		if (!loginUser.getName().equalsIgnoreCase(oViewData.getCrUserName())) {//创建人不是自己时校验权限
			if (!AuthServer.hasRight(loginUser, oChannel, 34)) {//没有查看权限
				throw new WCMException(1002, "没有权限在" + //
						"当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId() + "]下" + operateName + "数据！");
			}
		}
	}

	/**
	 * Deletes each comma-separated id. Unknown ids are skipped without a report, and each delete
	 * has its own try, so one failure is reported and the rest continue.
	 */
	public Reports deleteViewDatas(MethodContext mc) throws Throwable {
		User loginUser = getLoginUser();
		String dIds = mc.getObjectIds();

		Reports errorReports = new Reports("删除视图数据");
		MetaViewData oViewData = null;
		int[] ids = CMyString.splitToInt(dIds, ",");
		for (int i = 0; i < ids.length; i++) {
			oViewData = MetaViewData.findById(ids[i]);
			if (oViewData == null) {
				continue;
			}
			//校验删除权限
			try {
				// Administrators and the record's creator pass without a channel check.
				validateRight(loginUser, oViewData, 33);

				//校验通过就删除之
				oViewData.delete(loginUser);

				errorReports.addSucessedReport("删除视图数据[ID=" + ids[i] + "]成功！");
			} catch (Exception e) {
				errorReports.addFailedReport("删除视图数据[ID=" + ids[i] + "]失败！", e);
			}
		}
		return errorReports;
	}

	/**
	 * 将文档复制到一个或多个栏目中
	 */
	public Reports copy(MethodContext mc) throws Throwable {
		// Copies the ChnlDoc records in ObjectIds into each channel in ToChannelIds. For
		// non-administrators, documents whose source channel lacks right 34, which the code marks
		// as view, are removed first. A target without right 31 is reported and skipped.
		Reports reports = new Reports("复制文档");

		User loginUser = getLoginUser();
		Channels toChannels = Channels.findByIds(loginUser, mc.getValue("ToChannelIds"));

		//用来放置要转移的文档的表
		ChnlDocs currChnlDocs = ChnlDocs.findByIds(loginUser, mc.getObjectIds());

		MetaView oView = null;
		if (!loginUser.isAdministrator()) {
			ChnlDoc oChnlDoc = null;
			// Walks backwards so removing a document does not shift the entries not yet visited.
			for (int i = currChnlDocs.size(); i >= 0; i--) {
				oChnlDoc = (ChnlDoc) currChnlDocs.getAt(i);
				if (oChnlDoc == null) {
					continue;
				}
				Channel oChannel = oChnlDoc.getChannel();
				//1、没有查看权限不能复制
				if (!AuthServer.hasRight(loginUser, oChannel, 34)) {
					reports.addFailedReport("复制失败:没有权限查看栏目[ID=" + oChannel.getId() + ",Name=" + oChannel.getDispDesc() + "]下的文档", null);
					currChnlDocs.remove(i);
					continue;
				}
			}
		}

		//每一个栏目都要检查一下
		Channel toChannel = null;
		for (int i = 0, length = toChannels.size(); i < length; i++) {
			toChannel = (Channel) toChannels.getAt(i);
			if (toChannel == null) {
				continue;
			}
			if (!AuthServer.hasRight(loginUser, toChannel, 31)) {//创建权限
				reports.addFailedReport("复制失败:没有权限在栏目[ID=" + toChannel.getId() + ",Name=" + toChannel.getDispDesc() + "]下创建文档", null);
				continue;
			}

			//1、获得栏目关联的内容结构视图
			oView = m_oMetaViewEmployerMgr.getViewOfEmployer(toChannel);

			for (int j = 0, size = currChnlDocs.size(); j < size; j++) {
				ChnlDoc oChnlDoc = (ChnlDoc) currChnlDocs.getAt(j);

				// docKind is compared with the target channel's view id. Documents with docKind 0
				// are skipped without a report, and mismatches get a failure report.
				int nViewId = oChnlDoc.getPropertyAsInt("docKind", 0);
				if (oChnlDoc == null || nViewId == 0) {
					continue;
				}

				//2、检查栏目下的内容结构视图和文档上的一致
				if (oView.getId() != nViewId) {
					reports.addFailedReport("复制失败:栏目[ID=" + toChannel.getId() + ",Name=" + toChannel.getDispDesc() + "]使用的视图［ID=" + //
							oView.getId() + ",Name=" + oView.getDesc() + "]和当前栏目视图[ID=" + nViewId + "]不一致", null);
					continue;
				}

				//3、创建一个新文档，并且把内容值填进去(如果成功，需要复制附件)
				copy(oChnlDoc, toChannel, reports, loginUser);
			}
		}
		return reports;
	}
	/**
	 * Clones the source record, keeps its view, points channelId at the target and saves.
	 * Attachments are copied only when the saved clone got a new id. A success report is added
	 * after every save that does not throw.
	 */
	private void copy(ChnlDoc oChnlDoc, Channel oToChannel, Reports errorReport, User loginUser) throws Throwable {
		if (oChnlDoc == null) {
			return;
		}
		MetaViewData oViewData = MetaViewData.findById(oChnlDoc.getDocId());
		MetaViewData oNewViewData = (MetaViewData) oViewData.cloneToNewObj();
		oNewViewData.setMetaView(oViewData.getMetaView());//相当于忽略掉了修改内容结构视图
		oNewViewData.setProperty("channelId", oToChannel.getId());

		oNewViewData.save(loginUser);

		//当新旧对象不一致时，说明对象成功改变了。复制附件
		if (oViewData.getId() != oNewViewData.getId()) {
			m_oAppendixMgr.copyAppendixes(Document.findById(oViewData.getId()), Document.findById(oNewViewData.getId()));
		}
		errorReport.addSucessedReport("成功复制记录[" + oViewData.getTitle() + "]到栏目[" + oToChannel.getDispDesc() + "]！");
	}

	/**
	 * Administrators and the creator pass. Otherwise the channel comes from getChannelId, falling
	 * back to the ChannelId property when that is zero or less, and must grant rightValue.
	 */
	private void validateRight(User loginUser, MetaViewData oViewData, int rightValue) throws WCMException {
		if (loginUser.isAdministrator() || loginUser.getName().equalsIgnoreCase(oViewData.getCrUserName())) {//管理员或者本人
			return;
		}
		int nChannelId = oViewData.getChannelId();
		if (nChannelId <= 0) {//从ChannelId属性获得
			nChannelId = oViewData.getPropertyAsInt("ChannelId", 0);
		}
		Channel oChannel = findChannelById(nChannelId);
		if (!AuthServer.hasRight(loginUser, oChannel, rightValue)) {//没有权限
			throw new WCMException(1002, "您没有权限操作视图数据[ID=" + oViewData.getId() + "]！");
		}
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Turns a missing channel into WCMException 200006, so callers use the result without null
	 * checks.
	 */
	private Channel findChannelById(int channelId) throws WCMException {
		Channel channel = Channel.findById(channelId);
		if (channel == null) {
			throw new WCMException(200006, "没有找到指定的栏目[ID=" + channelId + "]！");
		}
		return channel;
	}

	/**
	 * 根据ViewId查找MetaView对象，该方法检查指定的视图是否存在。
	 * 
	 */
	private MetaView findViewById(int viewId) throws WCMException {
		MetaView oView = MetaView.findById(viewId);
		if (oView == null) {
			throw new WCMException("指定的视图不存在！[Id=" + viewId + "]");
		}
		return oView;
	}

	/**
	 * 查找与某个栏目直接关联的内容结构视图，该方法检查指定的视图是否存在。
	 * 
	 * @param oChannel
	 * @return
	 * @throws WCMException
	 */
	private MetaView findViewByChannel(Channel oChannel) throws WCMException {
		MetaView oView = m_oMetaViewEmployerMgr.getViewOfEmployer(oChannel);
		if (oView == null) {
			throw new WCMException("指定栏目没有配置视图！[栏目信息=" + oChannel + "]");
		}
		return oView;
	}

	/**
	 * 设置元数据视图属性值，但不保存到持久层中。
	 * 
	 * @param mc
	 * @param oViewData
	 * @throws WCMException
	 */
	public static MetaViewData setViewDataProperties(MethodContext mc, MetaViewData oViewData) throws WCMException {
		//提取参数中的属性
		Map params = mc.getParams();
		// Copies every request parameter, not only view fields, through setProperty. Strings are
		// trimmed, string arrays contribute their trimmed first element (null when empty), and
		// other values pass unchanged. Returns the same object it was given.
		String property = null;
		Object value = null;
		//没有做类型校验
		for (Iterator pNames = params.keySet().iterator(); pNames.hasNext();) {
			property = (String) pNames.next();
			value = params.get(property);
			if (value instanceof String) {
				oViewData.setProperty(property, value.toString().trim());
			} else if (value instanceof String[]) {
				value = (String[]) value;
				oViewData.setProperty(property, value == null || ((String[]) value).length == 0 ? null : ((String[]) value)[0]//
						.trim());
			} else {
				oViewData.setProperty(property, value);
			}
		}
		return oViewData;
	}
	/**
	 * Resolves semicolon-separated class names under rootId to a single id string. A backslash
	 * path is walked one level at a time through queryClassId, and the first path that fully
	 * resolves returns its id at once. Plain names are matched together with RootId=? and CName in
	 * (...), and only the first id found is returned; no match gives an empty string. For
	 * Tax\Income, Tax is looked up under the root, then Income under Tax.
	 */
	private String convertToClassIds(int rootId,String className) throws WCMException{
		if(CMyString.isEmpty(className)){
			return "";
		}
		WCMFilter filter = new WCMFilter("","","","CLASSINFOID");
		String[] classInfoNames = className.split(";");
		StringBuffer filterStr = new StringBuffer(classInfoNames.length*2+20);
		filterStr.append("RootId=? and CName in(");
		filter.addSearchValues(rootId);
		boolean isFilterApplied = false;
		for (int i = 0; i < classInfoNames.length; i++) {
			classInfoNames[i] = classInfoNames[i].trim();
			if(classInfoNames[i].length()==0)
				continue;
			if(classInfoNames[i].lastIndexOf('\\')>=0){//多级分类，按反斜杠逐级查找分类ID
				String[] classSubnames = classInfoNames[i].split("\\\\");
				int id = rootId;
				for (int k = 0; k < classSubnames.length; k++) {
					if(CMyString.isEmpty(classSubnames[k])){
						continue;
					}
					id = queryClassId(id,classSubnames[k]);
					// A missing level gives id 0, so that path is ignored and the remaining
					// entries are still tried.
					if(id==0){
						break;
					}
				}
				if(id>0){
					return String.valueOf(id);
				}
			}else{
				isFilterApplied = true;
				filterStr.append("?,");
				filter.addSearchValues(classInfoNames[i]);	
			}
		}
		if(!isFilterApplied){
			return "";
		}
		// Removes the comma left after the last placeholder.
		filterStr.setLength(filterStr.length()-1);
		filterStr.append(")");
		filter.setWhere(filterStr.toString());
		// Caps the rows at the number of entries, since at most one id is used.
		filter.setMaxRowNumber(classInfoNames.length);
		StringBuffer text = new StringBuffer(classInfoNames.length*2);
		ClassInfos classInfos = ClassInfos.openWCMObjs(null, filter);
		if(classInfos==null || classInfos.isEmpty()){
			return "";
		}
		text.append(classInfos.getIdAt(0));//只取第一个
		return text.toString();
	}
	
	/**
	 * Returns the id of the direct child of rootId whose name matches exactly, or 0 when there is
	 * none.
	 */
	private int queryClassId(int rootId,String className) throws WCMException{
		WCMFilter filter = new WCMFilter("","ParentId=? and CName=?","","CLASSINFOID");
		filter.setMaxRowNumber(1);
		filter.addSearchValues(rootId);
		filter.addSearchValues(className);
		
		ClassInfos classInfos = ClassInfos.openWCMObjs(null, filter);
		if(classInfos==null || classInfos.isEmpty()){
			return 0;
		}
		return classInfos.getIdAt(0);
	}
	
	/**
	 * Reads the department code for a department name, returning the placeholder 00000000 when no
	 * row matches. Any failure is wrapped in WCMException. The connection is always returned in
	 * finally, and the closed statement and result set are nulled so finally does not close them
	 * twice.
	 */
	private static String queryDeptCode(String deptName) throws WCMException {
		String result = null;
		Connection conn = DBManager.getDBManager().getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select DCode from WCMMetaTableDeptCode where DName=?");
			ps.setString(1, deptName);
			ps.setMaxRows(1);
			rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
			} else {
				result = "00000000";
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		} catch (Exception ex) {
			throw new WCMException("获取组织结构编码失败！", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex1) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex1) {
				}
			}
			DBManager.getDBManager().freeConnection(conn);
		}
		return result;
	}
	/**
	 * Returns null without a view. Otherwise it builds a filter ordered by MetaDataId descending.
	 * The filter keeps view rows that have an XWCMClassInfoView link for this view, optionally
	 * restricted to a class and, with withChildren, all its descendants. EXISTS keeps a record
	 * linked to several classes from appearing more than once.
	 */
	private WCMFilter getFilter(ClassInfo classInfo, MetaView oView, MethodContext mc) throws WCMException {
		if (oView == null) {
			return null;
		}

		boolean includesChildren = mc.getValue("withChildren", false);
		WCMFilter filter;

		filter = new WCMFilter("", "", "MetaDataId desc");

		StringBuffer where = new StringBuffer(300);
		//保证不重复
		where.append("exists(select XWCMClassInfoView.MetaDataId");
		where.append(" from XWCMClassInfoView");
		where.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(oView.getId());
		if (classInfo != null) {
			String value = String.valueOf(classInfo.getId());
			if (includesChildren) {
				// 查找其所有子孙根结点
				User loginUser = this.getLoginUser();
				String childrenIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, classInfo, null);
				if (childrenIds != null && childrenIds.length() > 0) {
					value = value + "," + childrenIds;
				}
			}
			where.append(" and XWCMClassInfoView.ClassInfoId in (");
			// Class 5 with descendants 6,7 gives ClassInfoId in (?,?,?), bound as the strings 5, 6
			// and 7.
			String[] values = value.split(",");
			for (int i = 0; i < values.length; i++) {
				where.append("?,");
				filter.addSearchValues(values[i]);
			}
			where.setCharAt(where.length() - 1, ')');
		}

		String tableName = oView.getTrueTableName();
		where.append(" and XWCMClassInfoView.MetaDataId=" + tableName + ".MetaDataId)");
		filter.setWhere(where.toString());
		return filter;
	}
	/**
	 * Requires the lower-case viewId parameter. The request's field conditions are merged into the
	 * classification filter. If ClassInfo.findById yields null for classInfoId, only the view link
	 * is required.
	 */
	public MetaViewDatas queryObjectsOfView(MethodContext mc) throws Throwable {
		int viewId = mc.getValue("viewId", 0);
		if (viewId == 0) {
			throw new WCMException("没有指定视图的id[viewId]");
		}

		MetaView oView = MetaView.findById(viewId);
		if (oView == null) {
			throw new WCMException("指定的视图[id=" + viewId + "]不存在");
		}

		ClassInfo classInfo = ClassInfo.findById(mc.getValue("classInfoId", 0));

		MetaViewDatas result = new MetaViewDatas(oView);

		WCMFilter filter = getQueryFilter(mc, getLoginUser(), oView);
		// Clears the select so the merged filter keeps only conditions from the field filter.
		filter.setSelect("");
		logger.debug("filterOfWhere:" + filter);
		WCMFilter filterOfWhereClassInfoId = getFilter(classInfo, oView, mc);
		logger.debug("filter before merge:" + filterOfWhereClassInfoId);
		filterOfWhereClassInfoId.mergeWith(filter);

		logger.debug("filter after merge:" + filterOfWhereClassInfoId);
		// 打开对象
		result.open(filterOfWhereClassInfoId);

		return result;

	}
	/**
	 * Returns JSON mapping class id to record count, with each count covering the class and all
	 * its descendants. classInfoIds counts exactly those classes. Otherwise the children of
	 * classInfoId are counted, and when no parent is found the key 0 also holds the whole view's
	 * count. An empty map becomes NoObject 0.
	 */
	public String queryObjectsCountOfView(MethodContext mc) throws Throwable {
		int viewId = mc.getValue("viewId", 0);
		if (viewId == 0) {
			throw new WCMException("没有指定视图的id[viewId]");
		}

		MetaView oView = MetaView.findById(viewId);
		if (oView == null) {
			throw new WCMException("指定的视图[id=" + viewId + "]不存在");
		}
		WCMFilter filter = getQueryFilter(mc, getLoginUser(), oView);
		filter.setSelect("");
		logger.debug("filterOfWhere:" + filter);

		ClassInfo parentOfClassInfo = null;
		String classInfoId;
		String result;
		ClassInfo child;
		long count = 0;
		User loginUser = getLoginUser();
		HashMap mapResult = new HashMap();
		ClassInfos children = null;

		String classInfoIdsStr = mc.getValue("classInfoIds");
		if (classInfoIdsStr != null) {
			children = ClassInfos.findByIds(loginUser, classInfoIdsStr);
		} else {
			classInfoId = mc.getValue("classInfoId");
			if (classInfoId != null) {
				// A non-numeric classInfoId makes parseInt throw NumberFormatException.
				parentOfClassInfo = ClassInfo.findById(Integer.parseInt(classInfoId));
			}
			// 获取分类的对象数量
			// 如果没有指定类别根结点，以"0"为键记录整个视图下的对象数量
			if (parentOfClassInfo == null) {// 如果没有指定类别根结点
				count = queryObjectsCountOfClassInfo(oView, null, filter);

				mapResult.put("0", new Integer((int) count));
			}
			children = m_oClassInfoMgr.queryChildren(loginUser, parentOfClassInfo, null);
		}

		for (int i = 0, size = children.size(); i < size; i++) {
			child = (ClassInfo) children.getAt(i);
			if (child == null) {
				continue;
			}
			int childId = child.getId();
			count = queryObjectsCountOfClassInfo(oView, child, filter);
			mapResult.put(String.valueOf(childId), new Integer((int) count));
		}
		if (mapResult.size() == 0) {
			mapResult.put("NoObject", new Integer(0));
		}
		// Marks the response as JSON before the string is returned.
		mc.setReturnJSON(true);
		result = JSONHelper.toSimpleJSON(mapResult, 0);
		return result;
	}
	/**
	 * 获取某个分类下的指定内容结构视图对象数量
	 */
	public int queryObjectsCountOfClassInfo(MetaView oView, ClassInfo classInfo, WCMFilter filterOfWhere) throws WCMException {
		// Builds the same EXISTS condition as getFilter, always including descendants and without
		// ordering. It merges in filterOfWhere and runs a count over the view's table, returning 0
		// when oView is null.
		if (oView == null) {
			return 0;
		}

		boolean includesChildren = true;
		WCMFilter filter;

		filter = new WCMFilter("", "", "");
		StringBuffer where = new StringBuffer(300);
		//保证不重复
		where.append("exists(select XWCMClassInfoView.MetaDataId");
		where.append(" from XWCMClassInfoView");
		where.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(oView.getId());
		if (classInfo != null) {
			String value = String.valueOf(classInfo.getId());
			if (includesChildren) {
				// 查找其所有子孙根结点
				User loginUser = this.getLoginUser();
				String childrenIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, classInfo, null);
				if (childrenIds != null && childrenIds.length() > 0) {
					value = value + "," + childrenIds;
				}
			}
			where.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] values = value.split(",");
			for (int i = 0; i < values.length; i++) {
				where.append("?,");
				filter.addSearchValues(values[i]);
			}
			where.setCharAt(where.length() - 1, ')');
		}

		String tableName = oView.getTrueTableName();
		where.append(" and XWCMClassInfoView.MetaDataId=" + tableName + ".MetaDataId)");
		filter.setWhere(where.toString());

		filter.mergeWith(filterOfWhere);

		// Turns the merged filter into a count(*) over the view's true table name.
		filter.setSelect("count(*)");
		filter.setFrom(tableName);

		return DBManager.getDBManager().sqlExecuteIntQuery(filter);
	}
	
	/**
	 * Loads each comma-separated id under the resolved view, skipping ids that do not load, and
	 * adds document title and content. It then writes all records to a ZIP and returns its local
	 * path.
	 */
	public String exportViewDatas(MethodContext mc) throws Throwable {
		User loginUser = getLoginUser();
		String dIds = mc.getObjectIds();

		MetaView oView = null;
		MetaViewData oViewData = null;
		Channel oChannel = null;

		String zipFileLocalFullPath = null;
		int nViewId = mc.getValue("ViewId", 0);
		if (nViewId > 0) {//传入了视图ID
			oView = findViewById(nViewId);
		} else {//没有直接指定视图ID,通过栏目ID转化
			int nChannelId = mc.getValue("ChannelId", 0);
			oChannel = findChannelById(nChannelId);
			oView = findViewByChannel(oChannel);
		}
		MetaViewDatas oViewDatas = new MetaViewDatas(oView);
		int[] ids = CMyString.splitToInt(dIds, ",");
		// The buffer is sized to the requested ids, the most records that can be added.
		oViewDatas.setMaxBufferSize(ids.length);
		for (int i = 0; i < ids.length; i++) {
			oViewData = new MetaViewData(oView);
			if (!oViewData.loadById(ids[i], "*")) {
				continue;
			}
			oViewData.setMetaDataId(ids[i]);
			// A failed check throws out of the method, so one forbidden id stops the whole export
			// rather than being reported.
			validateRight(loginUser, oViewData, 34);
			Document oDocument = Document.findById(ids[i], "DocTitle,DocContent");
			// The uppercase keys are put straight into the property map rather than through
			// setProperty.
			oViewData.getProperties().put("DOCTITLE", oDocument.getTitle());
			oViewData.getProperties().put("DOCCONTENT", oDocument.getContent());
			oViewDatas.addElement(oViewData);
		}
		MetaViewDataExporter exporter = new MetaViewDataExporter(oView);
		zipFileLocalFullPath = exporter.exportToZip(oViewDatas);
		return zipFileLocalFullPath;
	}
}
