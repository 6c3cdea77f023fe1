/*
 * Serves request-driven operations on metadata view records (MetaViewData): saving with generated
 * index ids, querying and counting, importing, exporting, copying and deleting. Each public method
 * reads its parameters from a MethodContext and checks the login user's channel rights with
 * AuthServer.hasRight before acting. Queries flow from getQueryFilter through getIdsFromDescs,
 * makeFilter, makeFilterOfItem and setFilterOfDate, which append SQL fragments to one StringBuffer
 * and bind values on one WCMFilter, so placeholders and addSearchValues calls must stay in the
 * same order. Saves compute an IdxID from class positions (makeClassCode) and a per-year serial
 * (makeId). The only shared state is the managers obtained once in the constructor.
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
import java.util.Set;

import org.apache.log4j.Logger;

public class MetaDataCenterServiceProviderForAgri implements
		ISelfDefinedServiceProvider {
	/**
	 * Answers which view a channel uses (getViewOfEmployer) and which channels use a view
	 * (getEmployers).
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

	/**
	 * Supplies the fields of a view visible to a user; getQueryFilter uses it to pick outline and
	 * search fields.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;

	private Logger logger = Logger
			.getLogger(MetaDataCenterServiceProviderForAgri.class);

	/**
	 * Used only to copy attachments from a source document to its copy.
	 */
	private AppendixMgr m_oAppendixMgr = null;

	/**
	 * Gives the child classes of a class, either one level deep or all levels, and drives the
	 * class-position codes and class-count queries.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;

	/**
	 * Each manager is looked up by its string id from DreamFactory once per instance and then
	 * reused by every call on that instance.
	 */
	public MetaDataCenterServiceProviderForAgri() {
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
				.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		m_oClassInfoMgr = (IClassInfoMgr) DreamFactory
				.createObjectById("IClassInfoMgr");
	}

	
	/**
	 * With ObjectId 0 a new record is created for ViewId; otherwise the stored record is loaded,
	 * must pass validCanEditAndLock and keeps its own view. In both cases the right check uses the
	 * channel from ChannelId, then request values are copied in, view-specific index rules run and
	 * the record is saved.
	 */
	public MetaViewData saveMetaViewData(MethodContext mc) throws Throwable {
		User oLoginUser = getLoginUser();
		Channel oChannel = null;
		// findChannelById throws instead of returning null, so oChannel is non-null from here on.
		oChannel = findChannelById(mc.getValue("ChannelId", 0));

		// The check runs before the record is loaded or created, so editing an existing record
		// also needs right 31 on the ChannelId channel.
		if (!AuthServer.hasRight(oLoginUser, oChannel, 31))
			throw new WCMException(
					1002,
					"没有权限在当前栏目[" + oChannel.getName() + "][ID="
							+ oChannel.getId() + "]下新建记录！");
		MetaView oMetaView = null;
		MetaViewData oViewData = null;
		int nObjectId = mc.getObjectId();
		if (nObjectId == 0) {
			oMetaView = findViewById(mc.getValue("ViewId", 0));
			oViewData = new MetaViewData(oMetaView);
		} else {
			oViewData = MetaViewData.findById(nObjectId);
			if (oViewData == null) {
				throw new WCMException(200006,
						"没有找到指定的在指定视图下提交的数据！[Id=" + nObjectId + "]");
			}
			oMetaView = oViewData.getMetaView();
			oViewData.validCanEditAndLock(oLoginUser);
		}
		// Copies the request parameters into the record before the switch, because the index
		// helpers below read PubDate, themecat, subcat, DName and DCode from the values set here.
		setViewDataProperties(mc, oViewData);
		// Only views 39 and 40 get index handling; records of any other view are saved as they
		// are.
		switch (oMetaView.getId()) {
		case 39:
			// For view 39 an index id is generated only for new records with a non-empty PubDate,
			// so edits keep the stored IdxID.
			if (oViewData.isAddMode()) {
				String pubDate = oViewData.getPropertyAsString("PubDate");
				if (pubDate == null || pubDate.length() <= 0)
					break;
				// The channel code is the channel's 1-based position among its host's children,
				// padded to two digits: index 4 gives "005", which is cut to "05"; a channel not
				// in the list gives index -1 and so "00".
				List lstChnls = oChannel.getHost().getChildren(null);
				String sNo = "00" + (lstChnls.indexOf(oChannel) + 1);
				sNo = sNo.substring(sNo.length() - 2);

				// Layout: "07B", two-digit channel position, two-digit themecat and subcat codes,
				// the first four characters of the raw PubDate parameter and the five-digit serial
				// from makeId; a PubDate shorter than four characters makes substring throw.
				oViewData.setProperty("IdxID", "07B" + sNo
						+ makeClassCode(oViewData, "themecat")
						+ makeClassCode(oViewData, "subcat")
						+ mc.getValue("PubDate").substring(0, 4)
						+ makeId(oViewData));
			}
			break;
		case 40:
			// For view 40 a department name or code change is pushed into the IdxID values of the
			// records that department published.
			synIndexIdOnSaveDeptCode(oViewData);
			break;
		default:
			break;
		}
		oViewData.save(oLoginUser);
		return oViewData;
	}

	/**
	 * Returns the two-digit 1-based position of the class stored in field fName among its parent's
	 * children, for example "03" for the third child; an empty field or an unknown class id gives
	 * "00".
	 */
	private String makeClassCode(MetaViewData vd, String fName)
			throws WCMException {

		String sClassInfo = vd.getPropertyAsString(fName);
		if (CMyString.isEmpty(sClassInfo))
			return "00";

		// Only the first class found is used, even when the field holds several ids.
		ClassInfos classes = ClassInfos.findByIds(null, sClassInfo);
		if (classes.isEmpty())
			return "00";

		ClassInfo oClassInfo = (ClassInfo) classes.getAt(0);
		ClassInfo oParentClassInfo = ClassInfo.findById(oClassInfo
				.getParentId());
		ClassInfos ids = m_oClassInfoMgr.queryChildren(null, oParentClassInfo, null);
		// The position comes from the parent's child list as returned by queryChildren, so
		// reordering those children changes the codes of new index ids.
		int nId = ids.indexOf(oClassInfo.getId()) + 1;
		String sNo = "00" + nId;
		sNo = sNo.substring(sNo.length() - 2);
		return sNo;
	}

	
	/**
	 * For a new department row, the placeholder code is replaced with DCode in the idxId of every
	 * WCMMetaTableGovInfo row whose Publisher equals DName. For an edit it runs only when DName or
	 * DCode changed, and then uses the new name and, when DCode changed, also replaces the old
	 * code with the new one.
	 */
	private void synIndexIdOnSaveDeptCode(MetaViewData vd) throws WCMException {

		String deptName = vd.getPropertyAsString("DName");
		String newDeptCode = vd.getPropertyAsString("DCode");
		// Slot 0 is the placeholder that queryDeptCode returns when a department has no row; slot
		// 1 gets the old code only when DCode changes, and null slots are skipped below.
		String[] sDeptCode = { "00000000", null };
		if (!(vd.isAddMode())) {
			boolean isChange = false;
			if (vd.isChangeProperty("DName")) {
				// When the name changes, rows are matched by the new name, so rows still stored
				// under the old Publisher text are not touched.
				deptName = vd.getNewPropertyAsString("DName");
				isChange = true;
			}
			if (vd.isChangeProperty("DCode")) {
				sDeptCode[1] = newDeptCode;
				// sDeptCode[1] keeps the value read before this line as the code to replace, while
				// newDeptCode becomes the changed value.
				newDeptCode = vd.getNewPropertyAsString("DCode");
				isChange = true;
			}
			if (!(isChange))
				return;
		}
		String[] sqls = new String[1];
		// SQL replace swaps every occurrence of the code text inside idxId, not only a prefix; one
		// statement runs per non-null code, each binding (code, newDeptCode, deptName) in that
		// order.
		sqls[0] = "update WCMMetaTableGovInfo set idxId=replace(idxId, ?, ?) where Publisher=?";
		for (int i = 0; i < sDeptCode.length; ++i) {
			if (sDeptCode[i] == null)
				continue;
			String[] args = new String[3];
			args[0] = sDeptCode[i];
			args[1] = newDeptCode;
			args[2] = deptName;
			DBManager.getDBManager().sqlExecuteUpdate(sqls, args);
		}
	}

	
	/**
	 * Starts from a new MetaViewData of ViewId and finds its channel by position rather than by
	 * id: DocChannel is a 1-based index into the children of site 3, and themecat and subcat are
	 * 1-based positions that dowithClassFieldValue turns into class ids.
	 */
	public MetaViewData saveMetaViewDataOfGov(MethodContext mc)
			throws Throwable {
		User oLoginUser = getLoginUser();
		MetaView oMetaView = null;
		oMetaView = findViewById(mc.getValue("ViewId", 0));
		MetaViewData oViewData = new MetaViewData(oMetaView);
		setViewDataProperties(mc, oViewData);
		// makeChannelId logs and returns 0 when the site or the position is missing, and that 0
		// becomes an exception here.
		int nChannelId = makeChannelId(mc);
		if (nChannelId <= 0) {
			throw new WCMException("指定的DocChannel信息有误！["
					+ mc.getValue("DocChannel") + "]");
		}
		Channel oChannel = findChannelById(nChannelId);
		if (!AuthServer.hasRight(oLoginUser, oChannel, 31))
			throw new WCMException(1002, "没有权限在当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId() + "]下新建记录！");
		oViewData.setProperty("ChannelId", nChannelId);

		// These run after setViewDataProperties and overwrite the position values copied there
		// with the matching class ids.
		dowithClassFieldValue(mc, oMetaView, oViewData, "themecat");
		dowithClassFieldValue(mc, oMetaView, oViewData, "subcat");
		String pubDate = mc.getValue("PubDate");
		if ((pubDate != null) && (pubDate.length() > 0)) {
			// The id is built from the raw request strings of DocChannel, themecat and subcat, not
			// from the class ids stored above, so their widths come straight from the request.
			oViewData.setProperty(
					"IdxID",
					"07B" + mc.getValue("DocChannel")
							+ mc.getValue("themecat") + mc.getValue("subcat")
							+ mc.getValue("PubDate").substring(0, 4)
							+ makeId(oViewData));
		}
		// Content is set again from the request after the generic copy, which had trimmed String
		// parameters.
		oViewData.setProperty("Content", mc.getValue("Content"));
		oViewData.save(oLoginUser);
		return oViewData;
	}

	/**
	 * The field must be a type 10 field of the view, or a configuration exception is thrown. The
	 * request value is a 1-based position among the children of the field's class: "02" gives
	 * convertToInt 2 and getIdAt(1), and the second child's id is stored as a string.
	 */
	private void dowithClassFieldValue(MethodContext mc, MetaView oMetaView,
			MetaViewData oViewData, String fName) throws WCMException {
		// The cache manager is looked up on every call rather than kept in a field.
		IMetaDataDefCacheMgr mddcm = (IMetaDataDefCacheMgr) DreamFactory
				.createObjectById("IMetaDataDefCacheMgr");
		MetaViewField oMetaViewField = mddcm.getMetaViewField(
				oMetaView.getId(), fName);
		if ((oMetaViewField == null)
				|| (oMetaViewField.getType() != 10)) {
			throw new WCMException(
					"系统配置错误，指定字段不是分类字段！[字段名称="+fName+"]");
		}

		oViewData.setProperty(fName, String.valueOf(m_oClassInfoMgr
				.queryChildren(null,
						ClassInfo.findById(oMetaViewField.getClassId()), null)
				.getIdAt(convertToInt(mc.getValue(fName)) - 1)));
	}

	/**
	 * Builds an IdxID as department code, "/", year, "-" and serial; with no department row and
	 * serial 42 that gives "00000000/" + year + "-00042". New records always reach the build step,
	 * and edited records reach it only if Publisher or PubDate changed.
	 */
	private void synIndexIdOnSaveGovInfo(MetaViewData vd) throws WCMException {
		String publisher = vd.getPropertyAsString("Publisher");
		String pubDate = vd.getPropertyAsString("PubDate");
		if (!(vd.isAddMode())) {
			vd.getPropertyAsString("IdxID");
			boolean isChange = false;
			if (vd.isChangeProperty("Publisher")) {
				publisher = vd.getNewPropertyAsString("Publisher");
				isChange = true;
			}
			if (vd.isChangeProperty("PubDate")) {
				pubDate = vd.getNewPropertyAsString("PubDate");
				isChange = true;
			}
			if (!(isChange)) {
				return;
			}
		}
		// Trimming happens inside the condition, and because || short-circuits, pubDate is trimmed
		// only when publisher is null or blank.
		if (((publisher != null) && ((publisher = publisher.trim()).length() != 0))
				|| ((pubDate != null) && ((pubDate = pubDate.trim()).length() != 0))) {
			String sDeptCode = queryDeptCode(publisher);
			String idxid = sDeptCode + "/" + pubDate.substring(0, 4) + "-"
					+ makeId(vd);
			logger.debug("Index Id:" + idxid);
			vd.setProperty("IdxID", idxid);
		}
	}

	/**
	 * Returns a five-digit serial. Edits that keep PubDate reuse the last five characters of the
	 * stored IdxID. Otherwise the rows of the record's table dated in the same calendar year are
	 * counted and one is added: 41 rows give "0000042", cut to "00042"; 99999 rows give 100000
	 * and, after the cut, "00000".
	 */
	private String makeId(MetaViewData vd) throws WCMException {

		String sIdxID = null;
		String pubDate = vd.getPropertyAsString("PubDate");
		if (!(vd.isAddMode())) {
			sIdxID = vd.getPropertyAsString("IdxID");
			// A changed PubDate drops the stored id so the serial is counted again for the new
			// year.
			if (vd.isChangeProperty("PubDate")) {
				pubDate = vd.getNewPropertyAsString("PubDate");
				sIdxID = null;
			}
		}
		String sNum = null;
		if (sIdxID != null) {
			sNum = sIdxID.substring(sIdxID.length() - 5);
		} else {
			String year = pubDate.substring(0, 4);
			try {
				// Counts rows with a bound range from the first to the last second of the year;
				// the count does not include the record being saved, which is what makes it the
				// next serial.
				WCMFilter filter = new WCMFilter(vd.getDbTableName(),
						"PubDate>=? and PubDate<=?", "", "count(*)");
				CMyDateTime start = new CMyDateTime();
				start.setDateTimeWithString(year + "-01-01 00:00:00");
				filter.addSearchValues(start);
				CMyDateTime end = new CMyDateTime();
				end.setDateTimeWithString(year + "-12-31 23:59:59");
				filter.addSearchValues(end);

				int nDataCount = DBManager.getDBManager()
						.sqlExecuteCountQuery(filter);

				sNum = "00000" + (nDataCount + 1);
				sNum = sNum.substring(sNum.length() - 5);
			} catch (Exception ex) {
				throw new WCMException("计算流水号失败!", ex);
			}
		}
		return sNum;
	}

	/**
	 * DocChannel is a 1-based position among the children of the site with id 3: "05" gives
	 * getChildAt(4). A missing site or position returns 0 after logging, which callers must treat
	 * as failure.
	 */
	private int makeChannelId(MethodContext mc) throws WCMException {
		int nChlIndex = convertToInt(mc.getValue("DocChannel"));
		int nSiteId = 3;
		WebSite site = WebSite.findById(nSiteId);
		if (site == null) {
			logger.error("指定站点不存在！[Id=" + nSiteId + "]");
			return 0;
		}
		Channel oChannel = site.getChildAt(nChlIndex - 1);
		if (oChannel == null) {
			logger.error("指定位置[" + nChlIndex + "]的栏目不存在！");
			return 0;
		}
		return oChannel.getId();
	}

	/**
	 * Drops at most one leading '0' before parsing: "07" gives 7 and "10" gives 10. "0" becomes ""
	 * and parseInt throws; an empty string fails at charAt and null with a NullPointerException.
	 */
	private static int convertToInt(String strId) {
		if (strId.charAt(0) == '0')
			strId = strId.substring(1);
		return Integer.parseInt(strId);
	}

	
	/**
	 * Needs right 31 on the ChannelId channel. XMLSource defaults to 3, which uses data.xsl from
	 * the view's application path; any other value takes the stylesheet path from XSLFile.
	 */
	public Reports importMetaViewDatas(MethodContext mc) throws Throwable {
		User oLoginUser = getLoginUser();
		Channel oChannel = null;
		oChannel = findChannelById(mc.getValue("ChannelId", 0));
		if (!AuthServer.hasRight(oLoginUser, oChannel, 31))
			throw new WCMException(
					1002,
					"没有权限在当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId() + "]下新建文档！");
		MetaView oMetaView = findViewById(mc.getValue("ViewId", 0));
		String sXslFile = null;
		if (mc.getValue("XMLSource", 3) == 3)
			sXslFile = MetaDataDefHelper.getViewApplicationPath(oMetaView
					.getId())
					+ "data.xsl";
		else
			sXslFile = mc.getValue("XSLFile");
		MetaViewDataImporter importer = new MetaViewDataImporter(oLoginUser,
				oMetaView, oChannel);
		return importer.importFromFile(1, mc
				.getValue("ImportFile"), sXslFile);
	}

	
	/**
	 * The view comes from ViewId, or else from the ChannelId channel. The channel set depends on
	 * _queryType_, and channels without right 30 are dropped before the records are opened with
	 * the filter from getQueryFilter.
	 */
	public MetaViewDatas queryViewDatas(MethodContext mc) throws Throwable {
		User oLoginUser = getLoginUser();
		Channel oChannel = null;
		MetaView oMetaView = null;
		int nViewId = mc.getValue("ViewId", 0);
		if (nViewId > 0) {
			oMetaView = findViewById(nViewId);
		} else {
			oChannel = findChannelById(mc.getValue("ChannelId", 0));
			oMetaView = findViewByChannel(oChannel);
		}
		Channels currChannels = new Channels(null, 1,
				1);
		// When ViewId was given, oChannel stays null and every channel that uses the view is
		// queried, whatever ChannelId says.
		if (oChannel != null) {
			int nQueryType = mc.getValue(
					"_queryType_",
					0);
			if (nQueryType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN) {
				WCMFilterMakerForContainsChildren oFilterMaker = new WCMFilterMakerForContainsChildren(
						oChannel);
				oFilterMaker.execute(oLoginUser);
				currChannels = oFilterMaker.getCurrChannels();
			} else if (nQueryType == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL) {
				currChannels = m_oMetaViewEmployerMgr.getEmployers(oMetaView,
						null);
			} else {
				currChannels.addElement(oChannel);
			}
		} else {
			currChannels = m_oMetaViewEmployerMgr.getEmployers(oMetaView, null);
		}

		int nChannelSize = currChannels.size();
		// Runs backwards so that removing a channel does not shift the ones not yet checked.
		for (int i = nChannelSize - 1; i >= 0; --i) {
			Channel oTmpChannel = (Channel) currChannels.getAt(i);
			if ((oTmpChannel == null)
					|| (AuthServer.hasRight(oLoginUser, oTmpChannel, 30)))
				continue;
			currChannels.remove(oTmpChannel, false);
		}

		MetaViewDatas metaViewDatas = new MetaViewDatas(oMetaView);
		WCMFilter oFilter = getQueryFilter(mc, oLoginUser, oMetaView);
		// The select list built by getQueryFilter goes to metaViewDatas together with
		// ChnlDocSelectFields and is then cleared from the filter.
		metaViewDatas.setSelectFields(
				mc.getValue("ChnlDocSelectFields"), oFilter.getSelect());
		oFilter.setSelect(null);
		// _sqlWhere_ is appended verbatim in parentheses, joined by " or " unless IsOr is false;
		// with the default, "A=?" and "X" become "A=? or (X)", which widens the result.
		String sSqlWhere = mc.getValue("_sqlWhere_");
		if (!(CMyString.isEmpty(sSqlWhere))) {
			if (oFilter.getWhere().length() > 0) {
				boolean isOr = mc.getValue("IsOr", true);
				String sStrCombine = (isOr) ? " or " : " and ";
				oFilter.setWhere(oFilter.getWhere() + sStrCombine + "(" + sSqlWhere + ")");
			} else {
				oFilter.setWhere("(" + sSqlWhere + ")");
			}
		}
		logger.debug(oFilter);
		metaViewDatas.setPageSize(mc.getPageSize());
		metaViewDatas.setCurrPage(mc.getPageIndex());
		metaViewDatas.open(currChannels, oFilter);
		return metaViewDatas;
	}

	/**
	 * AdvSearch=1 returns the context's extra filter unchanged. Otherwise the fields flagged
	 * InOutline or SearchField are read: outline fields build the select list, starting with
	 * MetaDataId, and search fields add conditions from request parameters named after the field.
	 * The context's extra filter is merged in last.
	 */
	private WCMFilter getQueryFilter(MethodContext mc, User oLoginUser,
			MetaView oMetaView) throws WCMException, CMyException {
		if (mc.getValue("AdvSearch", 0) == 1) {
			return mc.getExtraWCMFilter();
		}
		MetaViewFields oMetaViewFields = m_oMetaDataDefMgr.getViewFields(
				oLoginUser, oMetaView, new WCMFilter("",
						"InOutline=1 or SearchField=1", ""));
		boolean isMultiTable = oMetaView.isMultiTable();

		WCMFilter oFilter = new WCMFilter("", "", "");
		StringBuffer sbSelect = new StringBuffer(
				(oMetaViewFields.size() + 1) * 10);
		StringBuffer sbWhere = new StringBuffer(oMetaViewFields.size() * 10);
		sbSelect.append("MetaDataId");
		String sTableName = oMetaView.getTrueTableName();
		int nFieldsSize = oMetaViewFields.size();
		for (int i = 0; i < nFieldsSize; ++i) {
			MetaViewField oMetaViewField = (MetaViewField) oMetaViewFields
					.getAt(i);
			if (oMetaViewField == null)
				continue;
			if (oMetaViewField.isInOutline()) {
				sbSelect.append(",");
				// Multi-table views select by logical name. Single-table views alias the column
				// when the names differ, as in "DBCOL Title", so result columns keep the field
				// name.
				if ((isMultiTable)
						|| (oMetaViewField.getDBName()
								.equalsIgnoreCase(oMetaViewField.getName()))) {
					sbSelect.append(oMetaViewField.getName());
				} else {
					sbSelect.append(oMetaViewField.getDBName() + " "
							+ oMetaViewField.getName());
				}
			}
			if (!(oMetaViewField.isSearchField()))
				continue;
			boolean isAllowMultiSelect = false;
			// The column is qualified with the table name; makeFilterOfItem later strips
			// everything up to the first dot to find the date-range parameters.
			String sColumnName = sTableName
					+ "."
					+ ((isMultiTable) ? oMetaViewField.getName()
							: oMetaViewField.getDBName());
			String sValue = mc.getValue(oMetaViewField.getName());
			// Unless _isAdvanceSearch_ is set, typed text is first translated into stored ids or
			// class ids.
			if (!(mc.getValue("_isAdvanceSearch_", false))) {
				sValue = getIdsFromDescs(oMetaViewField, sValue);
			}
			// Types 9 and 10 are matched as whole items of a comma-separated column value; see
			// makeFilter.
			if ((oMetaViewField.getType() == 9)
					|| (oMetaViewField.getType() == 10)) {
				isAllowMultiSelect = true;
			}
			makeFilter(oFilter, sbWhere, sColumnName, oMetaViewField.getDBType(),
					sValue, mc.getValue("IsOr", true), mc, isAllowMultiSelect);
		}
		oFilter.setSelect(sbSelect.toString());
		if (sbWhere.length() > 0) {
			oFilter.setWhere(sbWhere.toString());
		}
		oFilter.mergeWith(mc.getExtraWCMFilter());
		return oFilter;
	}

	
	/**
	 * Maps user-entered display values to stored ids for enumeration and class fields and leaves
	 * other types unchanged. Values containing '|' are OR terms and others are
	 * whitespace-separated AND terms, and the output keeps the same separator so makeFilter reads
	 * the same mode.
	 */
	private String getIdsFromDescs(MetaViewField oField, String sValues)
			throws WCMException {
		if (CMyString.isEmpty(sValues))
			return sValues;
		String[] sArrValues = null;
		boolean isUseOrOp = false;
		if (sValues.indexOf(124) >= 0) {
			sArrValues = sValues.split("\\|");
			isUseOrOp = true;
		} else {
			sArrValues = sValues.split("\\s");
		}
		int nEnumValueFormat = MetaDataConstants.formatOfEnumValue(oField
				.getType());
		switch (nEnumValueFormat) {
		default:
			break;
		case -1:
			StringBuffer sbIds = new StringBuffer(100);
			// Texts not found in the enum map are dropped, and if none match the result is "", so
			// makeFilter adds no condition for the field.
			HashMap mapValue = oField.getEnmValueMap(false);
			for (int i = 0; i < sArrValues.length; ++i) {
				String sValueId = (String) mapValue.get(sArrValues[i]);
				if (sValueId != null) {
					sbIds.append(sValueId);
					sbIds.append((isUseOrOp) ? "|" : " ");
				}
			}
			if (sbIds.length() > 0) {
				// Removes the trailing separator, so "3|7|" becomes "3|7".
				char lastChar = sbIds.charAt(sbIds.length() - 1);
				if ((lastChar == '|') || (lastChar == ' ')) {
					sbIds.setLength(sbIds.length() - 1);
				}
			}
			sValues = sbIds.toString();
			break;
		// For class fields, looks up classes that are the field's class or lie under it (RootId)
		// whose CName matches any term; terms are bound without added wildcards, so a term matches
		// whole names unless it holds % or _ itself.
		case 10:
			WCMFilter oFilter = new WCMFilter();
			StringBuffer sbWhere = new StringBuffer(100);
			sbWhere.append("(");
			sbWhere.append("ClassInfoId=" + oField.getClassId());
			sbWhere.append(" or RootId=" + oField.getClassId());
			sbWhere.append(")");
			if (sArrValues.length > 0) {
				sbWhere.append(" and (");
			}
			for (int i = 0; i < sArrValues.length; ++i) {
				sbWhere.append(" (CName like ?) ");
				oFilter.addSearchValues(sArrValues[i].trim());
				if (i >= sArrValues.length - 1)
					continue;
				sbWhere.append("or");
			}

			sbWhere.append(")");

			oFilter.setWhere(sbWhere.toString());
			sValues = ClassInfos.openWCMObjs(null, oFilter).getIdListAsString(
					(isUseOrOp) ? '|' : ' ');
		}

		return sValues;
	}

	/**
	 * Appends one field's condition. Between fields the joiner follows IsOr; within the field it
	 * follows the value separator, so "a|b" on a text column gives "(T.C like ? or T.C like ?)"
	 * with "%a%" and "%b%", while "a b" joins with and. Date columns go straight to
	 * makeFilterOfItem, which adds its own joiners.
	 */
	private void makeFilter(WCMFilter oFilter, StringBuffer sbWhere,
			String sColumnName, int dbType, String sValues, boolean isOr,
			MethodContext mc, boolean isMultiSelect) throws CMyException {
		// Date columns continue even with no value, because their ranges come from separate
		// parameters.
		if ((CMyString.isEmpty(sValues)) && (dbType != 93)) {
			return;
		}
		if (dbType != 93) {

			if (sbWhere.length() > 0) {
				String sStrCombine = (isOr) ? " or " : " and ";
				sbWhere.append(sStrCombine);
			}
			String[] sArrValues = null;
			boolean isUseOrOp = false;
			if (sValues.indexOf(124) >= 0) {
				sArrValues = sValues.split("\\|");
				isUseOrOp = true;
			} else {
				sArrValues = sValues.split("\\s");
			}
			String sStrCombine = (isUseOrOp) ? " or " : " and ";
			sbWhere.append("(");
			// Wraps the column in commas with the database's concatenation, so a value such as
			// ",5," is matched as a whole list item: stored "3,5,12" becomes ",3,5,12," and
			// matches "%,5,%", while ",1," does not match 12.
			if (isMultiSelect) {
				sColumnName = DBManager.getDBManager().getDBType()
						.sqlConcatStr("','", sColumnName, "','");
			}
			for (int i = 0; i < sArrValues.length; ++i) {
				sArrValues[i] = sArrValues[i].trim();
				if (isMultiSelect) {
					sArrValues[i] = ","+sArrValues[i]+",";
				}
				makeFilterOfItem(oFilter, sbWhere, sColumnName, dbType,
						sArrValues[i], mc, isOr);

				if (i >= sArrValues.length - 1)
					continue;
				sbWhere.append(sStrCombine);
			}

			sbWhere.append(")");
		} else {
			makeFilterOfItem(oFilter, sbWhere, sColumnName, dbType, sValues, mc,
					isOr);
		}
	}

	/**
	 * Type 4 binds an integer for equality, and a leading "-" negates it: "-5" gives "T.C !=?"
	 * with 5. Type 12 binds a contains pattern: "-abc" gives "T.C not like ?" with "%abc%". Type
	 * 93 handles dates; any other type adds nothing.
	 */
	private void makeFilterOfItem(WCMFilter oFilter, StringBuffer sbWhere,
			String sColumnName, int dbType, String sValues, MethodContext mc,
			boolean isOr) throws CMyException {
		if ((CMyString.isEmpty(sValues)) && (dbType != 93)) {
			return;
		}
		switch (dbType) {
		case 4:
			sbWhere.append(sColumnName);
			if (sValues.startsWith("-")) {
				sbWhere.append(" !");
				sValues = sValues.substring(1);
			}
			sbWhere.append("=?");
			oFilter.addSearchValues(Integer.parseInt(sValues));
			break;
		case 12:
			sbWhere.append(sColumnName);
			if (sValues.startsWith("-")) {
				sbWhere.append(" not");
				sValues = sValues.substring(1);
			}
			sbWhere.append(" like ?");
			oFilter.addSearchValues("%" + sValues + "%");
			break;
		case 93:
			// The date parameters are named after the unqualified field: with _dateStartSuffix_
			// "_from", PubDate takes its lower bound from PubDate_from.
			String sField = sColumnName
					.substring(sColumnName.indexOf(".") + 1);
			String sStartSuffix = mc.getValue("_dateStartSuffix_");
			boolean isTimeRange = false;
			if (sStartSuffix != null) {
				String sStartDate = mc.getValue(sField
						+ sStartSuffix);
				if (!(CMyString.isEmpty(sStartDate))) {
					isTimeRange = true;
					if (sbWhere.length() > 0) {
						String sStrCombine = (isOr) ? " or " : " and ";
						sbWhere.append(sStrCombine);
					}
					sbWhere.append("(");

					// A start bound opens a parenthesis that holds both bounds, giving "(T.D>=?
					// and T.D<=?)"; an end bound alone gets no parenthesis.
					setFilterOfDate(oFilter, sbWhere, sColumnName, sStartDate,
							">=?", isOr);
				}
			}
			String sEndSuffix = mc.getValue("_dateEndSuffix_");
			if (sEndSuffix != null) {
				String sEndDate = mc.getValue(sField + sEndSuffix);
				if (!(CMyString.isEmpty(sEndDate))) {
					if (isTimeRange)
						sbWhere.append(" and ");
					else if (sbWhere.length() > 0) {
						String sStrCombine = (isOr) ? " or " : " and ";
						sbWhere.append(sStrCombine);
					}
					setFilterOfDate(oFilter, sbWhere, sColumnName, sEndDate,
							"<=?", isOr);
				}
			}

			if (isTimeRange)
				sbWhere.append(")");
			// An exact date match is added only outside advanced search and only for a non-empty
			// value.
			if ((!(mc.getValue("_isAdvanceSearch_", false)))
					&& (!(CMyString.isEmpty(sValues)))) {
				if (sbWhere.length() > 0) {
					String sStrCombine = (isOr) ? " or " : " and ";
					sbWhere.append(sStrCombine);
				}
				setFilterOfDate(oFilter, sbWhere, sColumnName, sValues, "=?",
						isOr);
			}

		}
	}

	/**
	 * Appends column and operator and binds the date parsed by CMyDateTime; every caller checks
	 * that the date is non-empty before calling.
	 */
	private void setFilterOfDate(WCMFilter oFilter, StringBuffer sbWhere,
			String sColumnName, String sDate, String sOp, boolean isOr)
			throws CMyException {
		if (!(CMyString.isEmpty(sDate))) {
			sbWhere.append(sColumnName);
			sbWhere.append(sOp);
			CMyDateTime oDate = new CMyDateTime();
			oDate.setDateTimeWithString(sDate);
			oFilter.addSearchValues(oDate);
		}
	}

	
	/**
	 * ObjectId 0 returns a new, unsaved record for ViewId or for the ChannelId channel's view. A
	 * stored record read with ViewId set needs an administrator; otherwise the creator, or a user
	 * with the channel right, may read it.
	 */
	public MetaViewData findViewDataById(MethodContext mc)
			throws Throwable {
		User oLoginUser = getLoginUser();
		int nObjectId = mc.getObjectId();
		int nViewId = mc.getValue("ViewId", 0);
		int nChannelId = mc.getValue("ChannelId", 0);
		MetaViewData oViewData = null;
		if (nObjectId == 0) {
			MetaView oView = null;
			if (nViewId > 0) {
				oView = findViewById(nViewId);
			} else {
				Channel oChannel = null;
				oChannel = findChannelById(nChannelId);
				oView = findViewByChannel(oChannel);
			}

			oViewData = new MetaViewData(oView);
		} else {
			oViewData = MetaViewData.findById(nObjectId);
			if (oViewData == null) {
				throw new WCMException(
						200006,
						"指定的指定视图数据的对象没有找到！[ID=" + nObjectId + "]");
			}
			if (nViewId > 0) {
				if (!(oLoginUser.isAdministrator()))
					throw new WCMException(
							1002,
							"您不是管理员，没有权限查看视图下的数据！");
			} else {
				Channel oChannel = null;
				oChannel = findChannelById(nChannelId);
				// If the record is not linked to the requested channel through ChnlDoc, its own
				// channel is used for the right check.
				if (ChnlDoc.findByDocAndChnl(nObjectId, oChannel.getId()) == null)
					oChannel = oViewData.getChannel();
				validateRight(oLoginUser, oViewData, oChannel,
					34, "查看");
			}
		}
		return oViewData;
	}

	/**
	 * The creator, compared by name ignoring case, passes without a channel check; anyone else
	 * needs right 34 on the channel, and sOpName only fills the error text.
	 */
	private void validateRight(User oLoginUser, MetaViewData oViewData,
			Channel oChannel, int nRightType, String sOpName) throws WCMException {
		if (oLoginUser.getName().equalsIgnoreCase(
				oViewData.getCrUserName()))
			return;
		if (!(AuthServer.hasRight(oLoginUser, oChannel, 34)))
			throw new WCMException(1002,
					"没有权限在当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId()
							+ "]下" + sOpName + "数据！");
	}

	
	/**
	 * Deletes the comma-separated ObjectIds one by one. Missing ids are skipped without a report,
	 * and a right or delete failure is recorded so the remaining ids are still processed.
	 */
	public Reports deleteViewDatas(MethodContext mc) throws Throwable {
		User oLoginUser = getLoginUser();
		Reports reports = null;
		String sValues = mc.getObjectIds();
		reports = new Reports("删除视图数据");
		int[] ids = CMyString.splitToInt(sValues, ",");
		for (int i = 0; i < ids.length; ++i) {
			MetaViewData oMetaViewData = MetaViewData
					.findById(ids[i]);
			if (oMetaViewData == null)
				continue;
			try {
				// Administrators and the creator pass; anyone else needs right 33 on the record's
				// channel.
				validateRight(oLoginUser, oMetaViewData, 33);
				oMetaViewData.delete(oLoginUser);
				reports.addSucessedReport("删除视图数据[ID=" + ids[i] + "]成功！");
			} catch (Exception e) {
				reports.addFailedReport("删除视图数据[ID=" + ids[i] + "]失败！", e);
			}
		}
		return reports;
	}

	
	/**
	 * Copies the records behind the ChnlDoc ids in ObjectIds into each channel in ToChannelIds.
	 * Non-administrators first lose source documents whose channel lacks right 34, targets without
	 * right 31 are reported and skipped, and a document is copied only when its docKind equals the
	 * target channel's view id.
	 */
	public Reports copy(MethodContext mc) throws Throwable {
		Reports reports = new Reports("复制文档");
		User oLoginUser = getLoginUser();
		Channels oToChannels = null;
		ChnlDocs oChnlDocs = null;
		oToChannels = Channels.findByIds(oLoginUser,
				mc.getValue("ToChannelIds"));
		oChnlDocs = ChnlDocs
				.findByIds(oLoginUser, mc.getObjectIds());
		if (!(oLoginUser.isAdministrator())) {
			// Runs backwards so that remove(i) does not shift entries not yet checked.
			for (int i = oChnlDocs.size(); i >= 0; --i) {
				ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
				if (oChnlDoc == null)
					continue;
				Channel oChannel = oChnlDoc.getChannel();
				if (AuthServer.hasRight(oLoginUser, oChannel, 34))
					continue;
				reports.addFailedReport("复制失败:没有权限查看栏目[ID="
						+ oChannel.getId() + ",Name=" + oChannel.getDispDesc()
						+ "]下的文档", null);
				oChnlDocs.remove(i);
			}
		}

		int nChannelsSize = oToChannels.size();
		for (int i = 0; i < nChannelsSize; ++i) {
			Channel oChannel = (Channel) oToChannels.getAt(i);
			if (oChannel == null)
				continue;
			if (!(AuthServer.hasRight(oLoginUser, oChannel, 31))) {
				reports.addFailedReport("复制失败:没有权限在栏目[ID=" + oChannel.getId()
						+ ",Name=" + oChannel.getDispDesc() + "]下创建文档", null);
				continue;
			}
			MetaView oMetaViewOfChannel = m_oMetaViewEmployerMgr
					.getViewOfEmployer(oChannel);
			int nCount = oChnlDocs.size();
			for (int j = 0; j < nCount; ++j) {
				ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(j);
				// Documents with docKind 0 are skipped without a report.
				int nDOCKIND = oChnlDoc.getPropertyAsInt("docKind", 0);
				if ((oChnlDoc == null) || (nDOCKIND == 0))
					continue;
				if (oMetaViewOfChannel.getId() != nDOCKIND) {
					reports.addFailedReport("复制失败:栏目[ID="
							+ oChannel.getId() + ",Name="
							+ oChannel.getDispDesc() + "]使用的视图［ID="
							+ oMetaViewOfChannel.getId() + ",Name="
							+ oMetaViewOfChannel.getDesc() + "]和当前栏目视图[ID="
							+ nDOCKIND + "]不一致", null);
				} else {
					copy(oChnlDoc, oChannel, reports, oLoginUser);
				}
			}
		}
		return reports;
	}

	/**
	 * Loads the record by the ChnlDoc's document id, clones it into a new object with the same
	 * view and the target channelId, and saves it; attachments are copied only when the save gave
	 * a new id.
	 */
	private void copy(ChnlDoc oChnlDoc, Channel oChannel, Reports reports,
			User oLoginUser) throws Throwable {
		if (oChnlDoc == null)
			return;

		MetaViewData oMetaViewData = MetaViewData.findById(oChnlDoc
				.getDocId());
		MetaViewData oTarget = (MetaViewData) oMetaViewData.cloneToNewObj();
		oTarget.setMetaView(oMetaViewData.getMetaView());

		oTarget.setProperty("channelId", oChannel.getId());
		oTarget.save(oLoginUser);
		if (oMetaViewData.getId() != oTarget.getId()) {
			m_oAppendixMgr.copyAppendixes(Document.findById(oMetaViewData
					.getId()), Document.findById(oTarget.getId()));
		}

		reports.addSucessedReport("成功复制记录[" + oMetaViewData.getTitle() + "]到栏目["
				+ oChannel.getDispDesc() + "]！");
	}

	/**
	 * The channel comes from getChannelId, falling back to the ChannelId property when that is 0
	 * or less; if neither resolves, findChannelById throws.
	 */
	private void validateRight(User oLoginUser, MetaViewData oViewData,
			int nRightType) throws WCMException {
		if ((oLoginUser.isAdministrator())
				|| (oLoginUser.getName().equalsIgnoreCase(
						oViewData.getCrUserName())))
			return;
		int ChannelId = oViewData.getChannelId();
		if (ChannelId <= 0)
			ChannelId = oViewData.getPropertyAsInt("ChannelId", 0);
		if (!(AuthServer.hasRight(oLoginUser, findChannelById(ChannelId),
				nRightType)))
			throw new WCMException(1002,
					"您没有权限操作视图数据[ID=" + oViewData.getId() + "]！");
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Throws error 200006 instead of returning null, which the callers rely on when they read the
	 * channel's name and id.
	 */
	private Channel findChannelById(int nId) throws WCMException {
		Channel oChannel = Channel.findById(nId);
		if (oChannel == null) {
			throw new WCMException(200006,
					"没有找到指定的栏目[ID=" + nId + "]！");
		}
		return oChannel;
	}

	private MetaView findViewById(int nId) throws WCMException {
		MetaView oMetaView = MetaView.findById(nId);
		if (oMetaView == null) {
			throw new WCMException("指定的视图不存在！[Id=" + nId + "]");
		}
		return oMetaView;
	}

	private MetaView findViewByChannel(Channel oChannel) throws WCMException {
		MetaView oMetaView = m_oMetaViewEmployerMgr.getViewOfEmployer(oChannel);
		if (oMetaView == null) {
			throw new WCMException("指定栏目没有配置视图！[栏目信息=" + oChannel
					+ "]");
		}
		return oMetaView;
	}

	/**
	 * Copies every entry of mc.getParams() into the record: Strings are trimmed, a String array
	 * gives its first element trimmed or null when empty, and other values are stored as they are.
	 */
	public static MetaViewData setViewDataProperties(MethodContext mc,
			MetaViewData oViewData) throws WCMException {
		Map pValues = mc.getParams();
		Set keys = pValues.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String sKey = (String) iter.next();
			Object oValue = pValues.get(sKey);
			if (oValue instanceof String) {
				oViewData.setProperty(sKey, oValue.toString().trim());
			} else if (oValue instanceof String[]) {
				String[] sArrValues = (String[]) oValue;
				oViewData
						.setProperty(
								sKey,
								(sArrValues != null) && (sArrValues.length != 0) ? sArrValues[0]
										.trim()
										: null);
			} else {
				oViewData.setProperty(sKey, oValue);
			}
		}
		return oViewData;
	}

	/**
	 * Resolves semicolon-separated class names under nParentClassId to one class id. A name with a
	 * backslash is a path walked level by level with queryClassId, and the first path that
	 * resolves returns at once, ignoring the remaining names. Plain names are collected into one
	 * "CName in(...)" query, and only the first match's id is returned; no match gives "".
	 */
	private String convertToClassIds(int nParentClassId, String sClassNames)
			throws WCMException {
		if (CMyString.isEmpty(sClassNames))
			return "";
		WCMFilter oFilter = new WCMFilter("", "", "",
				"CLASSINFOID" + "");
		String[] sNames = sClassNames.split(";");
		StringBuffer sbWhere = new StringBuffer(sNames.length * 2 + 20);
		boolean isHasName = false;
		sbWhere.append("RootId=? and CName in(");
		oFilter.addSearchValues(nParentClassId);
		for (int i = 0; i < sNames.length; ++i) {
			sNames[i] = sNames[i].trim();
			if (sNames[i].length() == 0)
				continue;
			if (sNames[i].lastIndexOf('\\') >= 0) {
				String[] sArrClassPathNames = sNames[i].split("\\\\");
				int nClassId = nParentClassId;
				for (int j = 0; j < sArrClassPathNames.length; ++j) {
					if (CMyString.isEmpty(sArrClassPathNames[j]))
						continue;
					nClassId = queryClassId(nClassId, sArrClassPathNames[j]);
					if (nClassId == 0) {
						break;
					}
				}
				if (nClassId <= 0) {
					continue;
				}
				return String.valueOf(nClassId);
			}

			isHasName = true;
			sbWhere.append("?,");
			oFilter.addSearchValues(sNames[i]);
		}

		if (!(isHasName))
			return "";
		// Removes the trailing comma left by the last "?,".
		sbWhere.setLength(sbWhere.length() - 1);
		sbWhere.append(")");
		oFilter.setWhere(sbWhere.toString());
		oFilter.setMaxRowNumber(sNames.length);
		StringBuffer sbIds = new StringBuffer(sNames.length * 2);
		ClassInfos oClassInfos = ClassInfos.openWCMObjs(null, oFilter);
		if ((oClassInfos != null) && (!(oClassInfos.isEmpty()))) {
			sbIds.append(oClassInfos.getIdAt(0));
		} else {
			return "";
		}

		return sbIds.toString();
	}

	/**
	 * Returns the id of the child of nParentClassId named sClassName, or 0 when there is none.
	 */
	private int queryClassId(int nParentClassId, String sClassName)
			throws WCMException {
		WCMFilter oFilter = new WCMFilter("",
				"ParentId=? and CName=?", "", "CLASSINFOID"
						+ "");
		oFilter.setMaxRowNumber(1);
		oFilter.addSearchValues(nParentClassId);
		oFilter.addSearchValues(sClassName);
		ClassInfos oClassInfos = ClassInfos.openWCMObjs(null, oFilter);
		if ((oClassInfos != null) && (!(oClassInfos.isEmpty())))
			return oClassInfos.getIdAt(0);
		return 0;
	}

	/**
	 * Returns the department's DCode, or "00000000" when no row matches; only the first row is
	 * read. The result set and statement are closed and nulled on success so the finally block
	 * does not close them twice, and the connection is freed there even on failure.
	 */
	private static String queryDeptCode(String sDeptName) throws WCMException {
		String sDeptCode = "00000000";

		Connection conn = DBManager.getDBManager().getConnection();
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			psmt = conn
					.prepareStatement("select DCode from WCMMetaTableDeptCode where DName=?");
			psmt.setString(1, sDeptName);
			psmt.setMaxRows(1);
			rs = psmt.executeQuery();
			if (rs.next()) {
				sDeptCode = rs.getString(1);
			}
			rs.close();
			rs = null;
			psmt.close();
			psmt = null;
		} catch (Exception ex) {
			throw new WCMException("获取组织结构编码失败！", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
			if (psmt != null) {
				try {
					psmt.close();
				} catch (Exception ex) {
				}
			}
			DBManager.getDBManager().freeConnection(conn);
		}

		return sDeptCode;
	}

	
	/**
	 * Builds an EXISTS subquery on XWCMClassInfoView tied to the view's table by MetaDataId,
	 * sorted by MetaDataId descending. With a parent class the ClassInfoId list holds the parent
	 * and, when withChildren is true, all its descendants: "7" plus ",8,9" gives "in (?,?,?)".
	 */
	private WCMFilter getFilter(ClassInfo parentInfo, MetaView oView,
			MethodContext mc) throws WCMException {

		if (oView == null) {
			return null;
		}
		boolean isQueryWithSubClassInfo = mc.getValue("withChildren", false);
		WCMFilter oFilter = new WCMFilter("", "",
				"MetaDataId desc");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		oFilter.addSearchValues(oView.getId());

		if (parentInfo != null) {
			String sClassInfoIds = String.valueOf(parentInfo.getId());

			if (isQueryWithSubClassInfo) {
				User oLoginUser = getLoginUser();
				String childInfoIds = m_oClassInfoMgr
						.queryChildrenWithAllLevel(oLoginUser, parentInfo, null);
				if ((childInfoIds != null) && (childInfoIds.length() > 0))
					sClassInfoIds = sClassInfoIds + "," + childInfoIds;
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] sclassInfoIds = sClassInfoIds.split(",");
			for (int i = 0; i < sclassInfoIds.length; ++i) {
				sbWhere.append("?,");
				oFilter.addSearchValues(sclassInfoIds[i]);
			}
			// Replaces the trailing comma with the closing parenthesis of the in list.
			sbWhere.setCharAt(sbWhere.length() - 1, ')');
		}
		String sTableName = oView.getTrueTableName();

		// The correlation closes the exists parenthesis opened at the start.
		sbWhere.append(" and XWCMClassInfoView.MetaDataId="
				+ sTableName + ".MetaDataId)");
		oFilter.setWhere(sbWhere.toString());
		return oFilter;
	}

	
	/**
	 * Lists the records of the view given by the lowercase viewId parameter, limited to
	 * classInfoId when it names a class, combined with the request's search conditions.
	 */
	public MetaViewDatas queryObjectsOfView(MethodContext mc)
			throws Throwable {

		int nViewId = mc.getValue("viewId", 0);
		if (nViewId == 0) {
			throw new WCMException("没有指定视图的id[viewId]");
		}
		MetaView oMetaView = MetaView.findById(nViewId);
		if (oMetaView == null)
			throw new WCMException("指定的视图[id=" + nViewId + "]不存在");

		ClassInfo oClassInfo = ClassInfo.findById(mc
				.getValue("classInfoId", 0));
		MetaViewDatas metaViewDatas = new MetaViewDatas(oMetaView);

		WCMFilter filterOfWhere = getQueryFilter(mc, getLoginUser(), oMetaView);
		// The select list is cleared so that only conditions are merged into the class filter.
		filterOfWhere.setSelect("");
		logger.debug("filterOfWhere:" + filterOfWhere);
		WCMFilter filter = getFilter(oClassInfo, oMetaView, mc);
		logger.debug("filter before merge:" + filter);
		filter.mergeWith(filterOfWhere);
		logger.debug("filter after merge:" + filter);
		metaViewDatas.open(filter);
		return metaViewDatas;
	}

	/**
	 * Returns JSON that maps class id strings to record counts. With classInfoIds the counts are
	 * for those classes; otherwise they are for the children of classInfoId, and when no parent
	 * resolves the key "0" also gets the count without a class restriction. An empty map becomes
	 * {"NoObject":0}.
	 */
	public String queryObjectsCountOfView(MethodContext mc) throws Throwable {

		int nViewId = mc.getValue("viewId", 0);
		if (nViewId == 0) {
			throw new WCMException("没有指定视图的id[viewId]");
		}
		MetaView oMetaView = MetaView.findById(nViewId);
		if (oMetaView == null) {
			throw new WCMException("指定的视图[id=" + nViewId + "]不存在");
		}

		WCMFilter filterOfWhere = getQueryFilter(mc, getLoginUser(), oMetaView);
		filterOfWhere.setSelect("");
		logger.debug("filterOfWhere:" + filterOfWhere);

		User oLoginUser = getLoginUser();
		HashMap mapRet = new HashMap();
		ClassInfos classInfos = null;
		String sClassInfoIds = mc.getValue("classInfoIds");
		if (sClassInfoIds != null) {
			classInfos = ClassInfos.findByIds(oLoginUser,
					sClassInfoIds);
		} else {
			ClassInfo parentInfo = null;
			String sParentClassInfoId = mc.getValue("classInfoId");
			if (sParentClassInfoId != null) {
				// A non-numeric classInfoId makes parseInt throw.
				parentInfo = ClassInfo.findById(Integer
						.parseInt(sParentClassInfoId));
			}
			if (parentInfo == null) {
				int nCount = queryObjectsCountOfClassInfo(oMetaView, null,
						filterOfWhere);
				mapRet.put("0", new Integer(nCount));
			}
			classInfos = m_oClassInfoMgr.queryChildren(oLoginUser, parentInfo,
					null);
		}

		int nClassInfosSize = classInfos.size();
		for (int i = 0; i < nClassInfosSize; ++i) {
			ClassInfo classInfo = (ClassInfo) classInfos.getAt(i);
			if (classInfo != null) {
				int nCount = queryObjectsCountOfClassInfo(oMetaView, classInfo,
						filterOfWhere);
				mapRet.put(String.valueOf(classInfo.getId()), new Integer(
						nCount));
			}
		}
		if (mapRet.size() == 0) {
			mapRet.put("NoObject", new Integer(0));
		}

		// Marks the returned string as JSON for the framework.
		mc.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(mapRet, 0);
	}

	
	/**
	 * Counts the view's records that fall under parentInfo or any of its descendants and also
	 * match filterMerge; with a null parentInfo the class restriction is left out.
	 */
	public int queryObjectsCountOfClassInfo(MetaView oView,
			ClassInfo parentInfo, WCMFilter filterMerge) throws WCMException {
		if (oView == null) {
			return 0;
		}
		boolean isQueryWithSubClassInfo = true;

		WCMFilter oFilter = new WCMFilter("", "", "");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		oFilter.addSearchValues(oView.getId());

		if (parentInfo != null) {
			String sClassInfoIds = String.valueOf(parentInfo.getId());

			if (isQueryWithSubClassInfo) {
				User oLoginUser = getLoginUser();
				String childInfoIds = m_oClassInfoMgr
						.queryChildrenWithAllLevel(oLoginUser, parentInfo, null);
				if ((childInfoIds != null) && (childInfoIds.length() > 0))
					sClassInfoIds = sClassInfoIds + "," + childInfoIds;
			}
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] sclassInfoIds = sClassInfoIds.split(",");
			for (int i = 0; i < sclassInfoIds.length; ++i) {
				sbWhere.append("?,");
				oFilter.addSearchValues(sclassInfoIds[i]);
			}
			sbWhere.setCharAt(sbWhere.length() - 1, ')');
		}
		String sTableName = oView.getTrueTableName();

		sbWhere.append(" and XWCMClassInfoView.MetaDataId="
				+ sTableName + ".MetaDataId)");
		oFilter.setWhere(sbWhere.toString());
		// Select and from are set after the merge, so the merged filter cannot replace the
		// count(*) query on the view's table.
		oFilter.mergeWith(filterMerge);
		oFilter.setSelect("count(*)");
		oFilter.setFrom(sTableName);
		return DBManager.getDBManager().sqlExecuteIntQuery(oFilter);
	}

	
	/**
	 * Exports the comma-separated ObjectIds of the view from ViewId or from the ChannelId
	 * channel's view into a zip. Ids that fail to load are skipped, but a failed right check
	 * throws and ends the whole export.
	 */
	public String exportViewDatas(MethodContext mc) throws Throwable {
		User oLoginUser = getLoginUser();
		String sValues = mc.getObjectIds();
		Document oDoc = null;
		MetaView oMetaView = null;
		int nViewId = mc.getValue("ViewId", 0);
		if (nViewId > 0) {
			oMetaView = findViewById(nViewId);
		} else {
			Channel oChannel = null;
			oChannel = findChannelById(mc.getValue("ChannelId", 0));
			oMetaView = findViewByChannel(oChannel);
		}

		MetaViewDatas metaViewDatas = new MetaViewDatas(oMetaView);
		int[] ids = CMyString.splitToInt(sValues, ",");
		// The buffer is sized to the number of requested ids so that every loaded record fits.
		metaViewDatas.setMaxBufferSize(ids.length);
		for (int i = 0; i < ids.length; ++i) {
			MetaViewData oMetaViewData = new MetaViewData(oMetaView);
			if (!(oMetaViewData.loadById(ids[i], "*")))
				continue;
			// The id is set after loadById so that each exported record carries the requested
			// MetaDataId.
			oMetaViewData.setMetaDataId(ids[i]);
			validateRight(oLoginUser, oMetaViewData, 34);
			oDoc = Document.findById(ids[i],
					"DocTitle,DocContent");
			// The document's title and content are added under upper-case keys next to the loaded
			// columns, so the exporter can read them as properties.
			oMetaViewData.getProperties().put(
					"DOCTITLE", oDoc.getTitle());
			oMetaViewData.getProperties().put(
					"DOCCONTENT", oDoc.getContent());
			metaViewDatas.addElement(oMetaViewData);
		}
		MetaViewDataExporter exporter = new MetaViewDataExporter(
				oMetaView);
		return exporter.exportToZip(metaViewDatas);
	}
}
