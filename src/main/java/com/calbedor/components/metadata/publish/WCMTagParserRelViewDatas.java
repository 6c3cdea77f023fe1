/*
 * Builds the list of related metadata records for a TRS_RELVIEWDATAS tag, drawn from the records
 * of the same view as the record the tag is placed on. findObjects first resolves and caches the
 * view through makeCurrView. It then reads the chosen field of the host record. If the field is
 * KEYWORDS with multiple values allowed, it looks up ids through the keyword table in
 * findRelDataByKeyWords. Otherwise it builds a parameterised WHERE clause for MetaViewDatas.
 * Select-field lists are built by makeSelectFields and cached per tag item by getSelectFields.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The resolved view is kept on the instance, so the view found on the first call is reused for
 * every later call on the same parser object.
 */
public class WCMTagParserRelViewDatas extends BaseTagParser4List {
	/**
	 * This is both the default FIELDNAME and the name that sends the lookup to the keyword table
	 * instead of to a LIKE on the column.
	 */
	private final static String FIELD_KEYWORDS = "KEYWORDS";

	private static Logger logger = Logger.getLogger(WCMTagParserRelViewDatas.class);
	/**
	 * Default select columns when the table is WCMDOCUMENT; FIELDS_DEFAULT_LIST_OF_METADATA serves
	 * every other table, and the static block fills both.
	 */
	private static ArrayList FIELDS_DEFAULT_LIST_OF_DOCUMENT = new ArrayList(16);
	private static ArrayList FIELDS_DEFAULT_LIST_OF_METADATA;

	/**
	 * 当前应用的元数据表定义
	 */
	private MetaView m_oCurrView = null;

	static {
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCID");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCSTATUS");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCTITLE");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCKIND");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("CRTIME");

		FIELDS_DEFAULT_LIST_OF_METADATA = new ArrayList(4);
		FIELDS_DEFAULT_LIST_OF_METADATA.add("MetaDataId");
		FIELDS_DEFAULT_LIST_OF_METADATA.add("ChannelId");
		FIELDS_DEFAULT_LIST_OF_METADATA.add("CRTIME");
	}

	/**
	 * Built on the first getBeanInfo call and shared by all instances afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 获取解析TAG相关的信息
	 * @return 标签BEAN信息
	 */
	@Override
	public TagBeanInfo getBeanInfo() {
		// Attribute definitions are assembled once; later calls return the same object.
		if (s_TagBeanInfo == null) {
			TagBeanInfo infoTag = null;
			infoTag = new TagBeanInfo();
			infoTag.setName("TRS_RELVIEWDATAS");
			infoTag.setDesc("TRS_RELVIEWDATAS");
			infoTag.setType(TagBeanInfo.BodyType.TAMPLATE);

			TagBeanAttrInfo infoAttr = null;
			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("NUM");
			infoAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			infoTag.addAttrInfo(infoAttr);

			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("STARTPOS");
			infoAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			infoAttr.setDefaultValue("0");
			infoTag.addAttrInfo(infoAttr);

			// TARGET属性
			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("TARGET");
			infoAttr.setType(TagBeanAttrInfo.Type.STRING);
			infoAttr.setDefaultValue("_blank");
			infoTag.addAttrInfo(infoAttr);

			// 结果集排序
			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("ORDER");
			infoAttr.setType(TagBeanAttrInfo.Type.STRING);
			infoTag.addAttrInfo(infoAttr);

			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("FIELDNAME");
			infoAttr.setType(TagBeanAttrInfo.Type.STRING);
			infoAttr.setDefaultValue(FIELD_KEYWORDS);
			infoAttr.setRequired(true);
			infoTag.addAttrInfo(infoAttr);

			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("ISMULTIVALUE");
			infoAttr.setType(TagBeanAttrInfo.Type.STRING);
			infoAttr.setEnumValue(new String[] { "true", "false" });
			infoAttr.setDefaultValue("true");
			infoTag.addAttrInfo(infoAttr);

			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("ISSUBSTRING");
			infoAttr.setType(TagBeanAttrInfo.Type.STRING);
			infoAttr.setEnumValue(new String[] { "true", "false" });
			infoAttr.setDefaultValue("false");
			infoTag.addAttrInfo(infoAttr);

			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("SUBSTART");
			infoAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			infoTag.addAttrInfo(infoAttr);

			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("SUBEND");
			infoAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			infoTag.addAttrInfo(infoAttr);

			// 元数据视图ID属性
			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("VIEWID");
			infoAttr.setType(TagBeanAttrInfo.Type.STRING);
			infoTag.addAttrInfo(infoAttr);
			
			infoAttr = new TagBeanAttrInfo();
			infoAttr.setName("CHANNELID");
			infoAttr.setType(TagBeanAttrInfo.Type.STRING);
			infoTag.addAttrInfo(infoAttr);

			s_TagBeanInfo = infoTag;
		}
		return s_TagBeanInfo;
	}

	/**
	 * 查找要重复应用的数据列表.
	 * <br>1.建立相关的元数据表定义
	 * <br>2.检查对应TAG的解析规则配置
	 * <br>3.查找并返回相关的元数据记录.
	 * @param context PublishTagContext 当前标签的相关信息
	 * @return 相关的元数据表数据列表
	 * @throws WCMException 宿主对象不是元数据或查询失败时
	 */
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext context) throws WCMException {
		// The view must be known before the SQL is built, since its table name and id are used in
		// the clause and as a parameter.
		makeCurrView(context);

		MetaViewDatas oResult = null;
		IPublishElement oElemHost = context.getUpperHost();
		// Only the host type is checked here; the substance cast below is what confirms that the
		// host is a metadata record.
		if (!(oElemHost instanceof IPublishContent)) {
			throw new WCMException("TRS_RELVIEWDATAS只能应用到元数据上!当前对象是["
					+ oElemHost.getInfo() + "]");
		}
		//获取关联的具体数据
		MetaViewData mdViewData = null;
		try {
			mdViewData = (MetaViewData) oElemHost.getSubstance();
		} catch (ClassCastException e) {
			throw new WCMException(
					"TRS_RELVIEWDATAS只能应用到元数据上!相关对象是："
							+ "["+oElemHost.getSubstance()+"]",e);
		}
		//排序
		String strOrderBy = context.getAttribute("Order");
		String fieldName = context.getAttribute("FieldName");
		// The value comes from the host record itself, so the results are records that share this
		// value with it.
		String fieldValue = mdViewData.getPropertyAsString(fieldName);
		if (CMyString.isEmpty(fieldValue)) {
			//没有值直接返回空列表
			return new MetaViewDatas(m_oCurrView);
		}
		boolean isMultiValue = context.getAttribute("IsMultiValue", true);
		// The match ignores case, so "keywords" also takes the keyword-table path; with
		// IsMultiValue false, KEYWORDS is matched on the column like any other field.
		if(isMultiValue && FIELD_KEYWORDS.equalsIgnoreCase(fieldName)){
			return findRelDataByKeyWords(mdViewData, context);
		}
		boolean isSubString = context.getAttribute("IsSubString", true);
		int subStart = context.getAttribute("SubStart", -1);
		int subEnd = context.getAttribute("SubEnd", -1);
		// Each ? in strWHERE is bound by addSearchValues in the order of the appends below: own
		// id, then the field values, then the view id. Moving an append out of step with its
		// placeholder binds the wrong value.
		WCMFilter filter = new WCMFilter(null, null, null);

		StringBuffer strWHERE = new StringBuffer(300);
		strWHERE.append("exists(select WCMChnlDoc.DocId from WCMChnlDoc where WCMChnlDoc.DocId=");
		strWHERE.append(m_oCurrView.getTrueTableName()+".MetaDataId");
		// Excludes the host record so that it is not listed as related to itself.
		strWHERE.append(" and ").append(m_oCurrView.getTrueTableName()+".MetaDataId"+"!=?");
		filter.addSearchValues(mdViewData.getId());
		// Each token becomes a "%token%" LIKE joined by OR; for example "news;sport" gives (T.F
		// like ? or T.F like ?) bound to "%news%" and "%sport%".
		if(isMultiValue){
			StringBuffer subWhere = new StringBuffer("(");
			// Splits on a single space, semicolon or comma; adjacent separators yield empty
			// tokens, which are skipped.
			String[] splitChars = fieldValue.split(" |;|,");
			for (int i = 0; i < splitChars.length; i++) {
				if (splitChars[i].length() == 0) {
					continue;
				}
				// The buffer starts as "(", so a length above 1 means a condition is already
				// present and needs an " or " before the next one.
				if (subWhere.length() > 1) {
					subWhere.append(" or ");
				}
				subWhere.append(m_oCurrView.getTrueTableName()).append(".")
				.append(fieldName).append(" like ?");
				filter.addSearchValues("%" + splitChars[i] + "%");
			}
			// If every token was empty the clause becomes "()".
			subWhere.append(")");
			strWHERE.append(" and ").append(subWhere);
		}else{
			// 是否截取字段值
			// 如果字段值的长度小于截取位置 则返回空列表
			if (isSubString) {
				// SubStart and SubEnd default to -1 when unset; unset, negative or reversed bounds
				// give an empty list as a value too short for them does.
				if (subStart < 0 || subStart > subEnd || fieldValue.length() < subEnd) {
					logger.debug("字段["+fieldName+"]值的长度小于设置的SubStart或者SubEnd");
					return new MetaViewDatas(m_oCurrView);//空列表
				}
				// Example: value "ABCDEFG", SubStart 2, SubEnd 5 gives "CDE", and the pattern
				// built below is "__CDE%".
				String newFieldValue = fieldValue.substring(subStart, subEnd);
				StringBuffer temp = new StringBuffer();
				// One "_" per skipped character; in SQL LIKE each "_" matches any single
				// character, so the substring must appear at the same position in the other
				// records.
				for(int i=0;i<subStart;i++){
					temp.append("_");
				}
				temp.append(newFieldValue);
				strWHERE.append(" and ").append(m_oCurrView.getTrueTableName()+".")
				.append(fieldName).append(" like ?");
				filter.addSearchValues(temp.toString()+"%");
			} else {
				strWHERE.append(" and ").append(m_oCurrView.getTrueTableName()+".")
				.append(fieldName).append("=?");
				filter.addSearchValues(fieldValue);
			}
		}
		//结构ID，必须是本元数据结构的id
		strWHERE.append(" and WCMChnlDoc.docKind =? ");
		// The view id is bound as the document kind, which limits matches to documents of this
		// view.
		filter.addSearchValues(m_oCurrView.getId());
		//文档的状态必须是发布
		strWHERE.append(" and WCMChnlDoc.DOCSTATUS=10");
		strWHERE.append(")");
		filter.setWhere(strWHERE.toString());
		if (!CMyString.isEmpty(strOrderBy)) {
			filter.setOrder(strOrderBy);
		}
		oResult = new MetaViewDatas(m_oCurrView);
		// The table name is upper-cased here, which also fixes the cache key used in
		// getSelectFields.
		oResult.setSelectFieldsOfMetaTable(getSelectFields(
				m_oCurrView.getTrueTableName().toUpperCase(),
				"TRS_VIEWDATA", context));

		// NUM sets both page size and buffer size, so at most NUM records are loaded; it falls
		// back to 5 when the attribute is unset.
		int num = context.getAttribute("NUM", 5);
		oResult.setPageSize(num);
		oResult.setMaxBufferSize(num);
		oResult.open(filter);

		return (CMSBaseObjs) oResult;
	}

	private CMSBaseObjs findRelDataByKeyWords(MetaViewData mvData,
			PublishTagContext context) throws WCMException	
	{
		// The value is read again under KEYWORDS; the caller has already confirmed that it is not
		// empty.
		String fieldValue = mvData.getPropertyAsString(FIELD_KEYWORDS);

		String sql = "select relkeywords.docid from wcmdockeyword relkeywords," 
			+ "wcmchnldoc entity where relkeywords.docid=entity.docid "
			+ "and entity.docstatus=10 and entity.dockind=? and relkeywords.dockeyword=?";

		// Newest keyword rows come first, and ties are ordered by keyword order, so earlier ids
		// are taken first when NUM runs out.
		String orderSQL = sql+" order by relkeywords.doccrtime desc,relkeywords.dockeywordorder asc";

		DBManager dbManager = DBManager.getDBManager();
		PreparedStatement preStmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			int nNum = context.getAttribute("NUM", 5); // 文档数目
			conn = dbManager.getConnection();
			preStmt = conn.prepareStatement(orderSQL);

			String[] splitChars = fieldValue.split(" |;|,");
			HashSet hsDocIds = new HashSet(nNum);
			// The host id is seeded into the set so that it is skipped like a duplicate and never
			// returned.
			hsDocIds.add(String.valueOf(mvData.getMetaDataId()));
			StringBuffer strIds = new StringBuffer(64);
			// The remaining count is checked only between keywords, so all new rows from one
			// keyword are collected even when they pass NUM. Example: with NUM 5, a first keyword
			// yielding 7 new ids adds all 7 and ends the loop.
			for (int i = 0, nLen = splitChars.length; i < nLen && nNum > 0; i++) {
				preStmt.setInt(1, m_oCurrView.getId());
				preStmt.setString(2, splitChars[i]);
				rs = preStmt.executeQuery();
				while (rs.next()) {
					String strId = rs.getString(1);
					if (hsDocIds.contains(strId)) {
						continue;
					}
					hsDocIds.add(strId);
					// Each id is prefixed with a comma, so the list reads ",12,15" and
					// substring(1) below drops the leading comma to give "12,15".
					strIds.append(',').append(strId);
					nNum--;
				}
				rs.close();
			}
			hsDocIds.clear();
			CMSBaseObjs oResult = null;
			// A length of 1 or more means at least one id was added; otherwise an empty list of
			// the view is returned.
			if (strIds.length() > 1) {
				String filedStr = makeSelectFields(m_oCurrView.getTrueTableName(),
						"TRS_VIEWDATA", context);
				// The select fields here are built fresh from the un-upper-cased table name rather
				// than taken from the getSelectFields cache.
				oResult = MetaViewDatas.findByIds(m_oCurrView,strIds.substring(1));
				((MetaViewDatas)oResult).setSelectFieldsOfMetaTable(filedStr);
			} else {
				//空
				oResult = new MetaViewDatas(m_oCurrView);				
			}
			return oResult;
		} catch (WCMException e) {
			//将获取文档记录的异常向外抛出
			throw e;
		} catch (SQLException e) {
			throw new WCMException(40, "获取相关元数据记录失败.",e);
		} finally {
			// The ResultSet may already have been closed in the loop; a second close on a JDBC
			// ResultSet has no effect, and any error is ignored.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e2) {
				}
			}
			if (preStmt != null) {
				try {
					preStmt.close();
				} catch (Exception e2) {
				}
			}
			if (conn != null) {
				// The connection is handed back to DBManager instead of being closed, on success
				// and on error alike.
				dbManager.freeConnection(conn);
			}
		}
	}

	@Override
	protected boolean isValidate(PublishTagContext context) throws WCMException {
		//获取具体的视图定义
		makeCurrView(context);
		// Resolving the view here makes a missing view fail during validation, before objects are
		// looked up.
		return true;
	}

	/**
	 * 确定当前处理的视图定义
	 * @param context 当前标签的相关信息
	 * @throws WCMException 找不到关联的视图时
	 */
	private void makeCurrView(PublishTagContext context) throws WCMException {
		// Once set, the view is never recomputed, even if a later context carries a different
		// ViewId.
		if (m_oCurrView != null) {
			return;
		}

		// 当前处理的元数据表定义的ID
		int viewId = context.getAttribute("ViewId", 0);
		// A positive ViewId attribute takes priority; 0 (the default when unset) or a negative
		// value falls back to the host object.
		if (viewId > 0) {
			m_oCurrView = MetaView.findById(viewId);
		} else {
			// 尝试在当前解析TAG的外部对象中获取(仅仅指常用的元数据表或者元数据表数据对象)
			CMSObj oCmsObj = context.getUpperHost().getSubstance();
			// A host that is a view is used as it is, while a host data record supplies its own
			// view; any other host leaves the field null and leads to the exception below.
			if (oCmsObj instanceof MetaView) {
				m_oCurrView = (MetaView) oCmsObj;
			} else if (oCmsObj instanceof MetaViewData) {
				m_oCurrView = ((MetaViewData)oCmsObj).getMetaView();
			}
		}
		if (m_oCurrView == null) {
			throw new WCMException("没有关联的视图！");
		}
		// 将视图的定义记录在上下文的扩展属性中
		Map extraAttributes = context.getExtraAttributes();
		// The extra-attribute map is created on demand so that the view can be published under
		// "Curr.View" for other code that reads the context.
		if(extraAttributes==null){
			extraAttributes = new HashMap(1);
			context.setExtraAttributes(extraAttributes);
		}
		extraAttributes.put("Curr.View", m_oCurrView);
	}
	/**
	 * 获取SELECT字段，结果缓存在TagItem的扩展属性中以提高效率
	 * @param tableName, 数据表名称
	 * @return SELECT字段列表
	 */
	protected String getSelectFields(String tableName, String viewDataTable,
			PublishTagContext context) {
		// The cache key is per table; for example "wcmmeta" becomes "WCMMETA.SELECT".
		String strSelElementName = (tableName + ".SELECT").toUpperCase();
		/*直接从TagContext中获取TagItem对象*/
		String strResult = context.getTagItem().getExtraAttributeValue(
				strSelElementName);
		if (strResult == null) {
			// The value is checked again under the tag item's lock, so two threads that both miss
			// the cache build and store it only once.
			synchronized (context.getTagItem()) {
				strResult = context.getTagItem().getExtraAttributeValue(
						strSelElementName);
				if (strResult == null) {
					strResult = makeSelectFields(tableName, viewDataTable, context);
					context.getTagItem().setExtraAttribute(strSelElementName,
							strResult);
				}
			}
		}
		return strResult;
	}

	private String makeSelectFields(String tableName, String viewDataTable,
			PublishTagContext context) {
		ArrayList aDefaultFields = null;
		// Only WCMDOCUMENT uses the document defaults; any other table name, in any case, gets the
		// metadata defaults.
		if (tableName.equalsIgnoreCase("WCMDOCUMENT")) {
			aDefaultFields = FIELDS_DEFAULT_LIST_OF_DOCUMENT;
		} else {
			aDefaultFields = FIELDS_DEFAULT_LIST_OF_METADATA;
		}
		//默认字段
		String strSelectFields = (String) aDefaultFields.get(0);

		// The defaults are joined with commas; for the metadata list this gives
		// "MetaDataId,ChannelId,CRTIME".
		for (int i = 1, nCnt = aDefaultFields.size(); i < nCnt; i++) {
			strSelectFields += "," + aDefaultFields.get(i);
		}

		//整合标签里面的TRS_FILEDS属性，得到表达式
		ArrayList aRelFields = TagParseHelper.makeSelectFields(
				context.getTagItem(), viewDataTable);

		//检查TRS_FILEDS指定的字段名称是否有效
		DBManager db_manager = DBManager.getDBManager();
		for (int i = 0, nSize = aRelFields.size(); i < nSize; i++) {
			String strFieldName = (String) aRelFields.get(i);
			//已经在默认字段列表中了
			if (aDefaultFields.indexOf(strFieldName) >= 0) {
				continue;
			}
			try {
				//字段属性不存在的话，则跳过
				if (db_manager.getFieldInfo(tableName, strFieldName) == null) {
					context.addWarning("TRS_DOCUMENT置标指定的Field["+strFieldName+"]在WCMDocument表中不存在！");
					continue;
				}
			} catch (WCMException e) {
				e.printStackTrace();
				try{
					context.addWarning("获取指定的Field["+strFieldName+"]从WCMDocument表中发生异常！"
							+CMyException.getStackTraceText(e));
				}catch(Exception ee){
					ee.printStackTrace();
				}
			}
			// Example: metadata defaults plus tag fields [ChannelId, Title], with Title existing,
			// give "MetaDataId,ChannelId,CRTIME,Title".
			strSelectFields += "," + strFieldName;
		}
		return strSelectFields;
	}
}
