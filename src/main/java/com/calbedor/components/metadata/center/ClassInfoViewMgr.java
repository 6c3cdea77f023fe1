/*
 * Maintains the XWCMClassInfoView link table, which ties metadata records and their views to
 * class-info nodes, and rewrites the comma-separated class-id values held in view-data fields when
 * classes are moved or copied. save first clears a record's links through delete when editing,
 * then reads every FieldType 10 field of the view and writes one link row per non-zero id through
 * insertClassInfoView. The query methods build WCMFilter where-clauses against the link table,
 * treating a null class as "any linked row" and a root class as "every class whose RootId is this
 * id", then merge in the caller's filter. The move and copy families resolve the fields of each
 * record's view and hand them to the private helpers ending in 0, which rewrite the value through
 * the nested ArrayUtil and report whether a save is needed. The three manager helpers are created
 * lazily through DreamFactory and cached in fields shared by all methods.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 分类与视图关联操作管理类
 * 
 */
public class ClassInfoViewMgr implements IClassInfoViewMgr {

	/**
	 * Every query method logs its finished filter here at debug level before opening the result.
	 */
	private static Logger logger = Logger.getLogger(ClassInfoViewMgr.class);

	/**
	 * Null until getClassInfoMgr first runs; only the queryDocumentNum overloads use it, to expand
	 * a class into its descendants.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;

	/**
	 * Null until getMetaDataDefMgr first runs; used by the string-based move and by getViewFields
	 * to load a view's fields.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;

	/**
	 * Null until getMetaDataDefCacheMgr first runs; used by the set-based move and copy methods to
	 * read a view's FieldType 10 fields by view id.
	 */
	private IMetaDataDefCacheMgr m_oMetaDataDefCacheMgr = null;

	/**
	 * 构造
	 */
	public ClassInfoViewMgr() {

	}

	/**
	 * The first call creates the manager through its DreamFactory id; later calls return the
	 * cached instance, so callers go through this getter rather than the field.
	 */
	public IClassInfoMgr getClassInfoMgr() {
		if (m_oClassInfoMgr == null) {
			this.m_oClassInfoMgr = (IClassInfoMgr) DreamFactory
					.createObjectById("IClassInfoMgr");
		}
		return m_oClassInfoMgr;
	}

	public IMetaDataDefMgr getMetaDataDefMgr() {
		if (m_oMetaDataDefMgr == null) {
			this.m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
					.createObjectById("IMetaDataDefMgr");
		}
		return m_oMetaDataDefMgr;
	}

	public IMetaDataDefCacheMgr getMetaDataDefCacheMgr() {
		if (m_oMetaDataDefCacheMgr == null) {
			this.m_oMetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
					.createObjectById("IMetaDataDefCacheMgr");
		}
		return m_oMetaDataDefCacheMgr;
	}

	/**
	 * 添加分类视图关联
	 * 
	 * @param oViewData
	 *            视图数据
	 * @throws WCMException
	 */
	public void save(User user, MetaViewData oViewData) throws WCMException {
		// 如果是编辑状态，先删除原有的关联
		if (!oViewData.isAddMode()) {
			// In edit mode, all existing link rows for this record id are removed first, so the
			// loop below rebuilds them from the current values; without this, ids taken out of a
			// field would stay linked.
			delete(user, oViewData);
		}

		int docId = oViewData.getId();
		MetaView oView = oViewData.getMetaView();
		int nMetaViewId = oView.getId();
		// Only fields whose FieldType is 10 take part; their values are treated as comma-separated
		// class ids by insertClassInfoView.
		WCMFilter oFilter1 = new WCMFilter("", "FieldType = ?", "");
		oFilter1.addSearchValues(10);
		MetaViewFields oFields = oView.getViewFields(user, oFilter1);
		int cnt = oFields.size();
		for (int i = 0; i < cnt; i++) {
			MetaViewField oField = (MetaViewField) oFields.getAt(i);
			if (oField == null) {
				continue;
			}
			String sValue = null;
			// When editing, a property reported as changed is read from its new value; otherwise,
			// including every add, the current property value is used.
			if (!oViewData.isAddMode()
					&& oViewData.isChangeProperty(oField.getName())) {
				sValue = oViewData.getNewPropertyAsString(oField.getName());
			} else {
				sValue = oViewData.getPropertyAsString(oField.getName());
			}
			// For a field stored outside the main table, the value comes from the sub record
			// instead. The relation table named WCMMetaRelation plus the view id is loaded by
			// MetaDataId, its WCMMetaTable<table>id column gives the sub record id (0 when
			// absent), and that record's property replaces sValue.
			if (!oField.isFromMainTable()) { // 如果属性来自从表的话，我们要另外考虑
				String sTableName = "WCMMetaRelation" + oView.getId();
				CMSObjDefaultImpl oMainData = new CMSObjDefaultImpl(sTableName,
						"MetaDataId");
				oMainData.loadById(docId, null);
				oMainData.validCanEditAndLock(user);
				int nSubId = oMainData.getPropertyAsInt("WCMMetaTable"
						+ oField.getTableName() + "id", 0);
				MetaViewData oSubViewData = MetaViewData.findById(nSubId);
				// When no sub record exists for that id, this field is skipped and writes no
				// links; the remaining fields are still processed.
				if (oSubViewData == null) { // 从表记录找不到的话，不作处理
					continue;
				}
				sValue = oSubViewData.getPropertyAsString(oField.getName());
			}
			// Each field's ids become separate rows, and nothing here removes ids repeated across
			// fields, so two fields holding the same id insert two rows.
			insertClassInfoView(user, docId, nMetaViewId, sValue);
		}
	}

	/**
	 * Splits the value on commas and saves one ClassInfoView row per id, carrying the record id
	 * and view id. Null or empty input writes nothing, and id 0 is skipped, so "3,0,7" saves rows
	 * for 3 and 7. A token that is not an integer, such as " 2" in "1, 2", makes Integer.parseInt
	 * throw, and rows saved before it stay saved.
	 */
	private void insertClassInfoView(User user, int nMetaDataId,
			int nMetaViewId, String sClassValues) throws WCMException {
		if (CMyString.isEmpty(sClassValues)) {
			return;
		}
		StringTokenizer tokenizer = new StringTokenizer(sClassValues, ",");
		while (tokenizer.hasMoreElements()) {
			int nClassId = Integer.parseInt((String) tokenizer.nextElement());
			if (nClassId == 0) {
				continue;
			}
			ClassInfoView oClassInfoView = new ClassInfoView();
			oClassInfoView.setClassInfoId(nClassId);
			oClassInfoView.setMetaDataID(nMetaDataId);
			oClassInfoView.setViewID(nMetaViewId);
			oClassInfoView.save(user);
		}
	}

	/**
	 * 根据文档id删除其所关联的分类
	 */
	String SQL_CLEAR_BY_DOCID = "delete from XWCMClassInfoView where MetaDataId = ?";

	/**
	 * Removes every link row whose MetaDataId is this record's id, across all views; save relies
	 * on this before re-inserting.
	 */
	public void delete(User user, MetaViewData oViewData) throws WCMException {
		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { SQL_CLEAR_BY_DOCID },
				new int[] { oViewData.getId() });
	}

	/**
	 * Chooses among three queries: a null class returns every document with any link, and a root
	 * class returns the union over all classes whose RootId is the root's id. Any other class is
	 * wrapped in a one-element ClassInfos, so only that class's own id is matched, without its
	 * descendants, unlike queryDocumentNum.
	 */
	public Documents queryDocuments(User user, ClassInfo oClassInfo,
			WCMFilter oFilter) throws WCMException {
		if (oClassInfo == null) {
			return queryAllDocuments(user, oFilter);
		}
		// 根节点时查询并集
		if (oClassInfo.isRoot()) {
			return queryAllDocumentsInRoot(user, oClassInfo, oFilter);
		}
		ClassInfos oClassInfos = new ClassInfos(user);
		oClassInfos.addElement(oClassInfo);
		return queryDocuments(user, oClassInfos, oFilter);
	}

	/**
	 * Builds an EXISTS subquery that joins link rows to WCMDocument by docId, with the class ids
	 * placed in the text from getIdListAsString. It also requires DocChannel>0 and DocStatus>0,
	 * conditions that queryAllDocuments and the root query do not add. The caller's filter is
	 * merged in after the where-clause is set.
	 */
	public Documents queryDocuments(User user, ClassInfos oClassInfos,
			WCMFilter oFilter) throws WCMException {
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return queryAllDocuments(user, oFilter);
		}
		WCMFilter oMyFilter = new WCMFilter("", "", "");
		// The capacity is only a sizing hint for the buffer; it grows as needed.
		StringBuffer sBuffer = new StringBuffer(oClassInfos.size() * 2 + 300);
		sBuffer.append("exists(select 1");
		sBuffer.append(" from XWCMClassInfoView");
		sBuffer.append(" where XWCMClassInfoView");
		sBuffer.append(".ClassInfoId in(");
		sBuffer.append(oClassInfos.getIdListAsString());
		sBuffer.append(")");
		sBuffer.append(" and XWCMClassInfoView");
		sBuffer.append(".MetaDataId=WCMDocument.docId)");
		sBuffer.append(" and WCMDocument.DocChannel>0 and WCMDocument.DocStatus>0");
		oMyFilter.setWhere(sBuffer.toString());
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return Documents.openWCMObjs(user, oMyFilter);
	}

	/**
	 * Matches documents whose id appears in any link row, with no class restriction and no channel
	 * or status condition.
	 */
	private Documents queryAllDocuments(User user, WCMFilter oFilter)
			throws WCMException {
		WCMFilter oMyFilter = new WCMFilter("", "", "");
		oMyFilter
				.setWhere("docId in (select distinct(XWCMClassInfoView.MetaDataId) from XWCMClassInfoView)");
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return Documents.openWCMObjs(user, oMyFilter);
	}

	/**
	 * Expands the root through XWCMClassInfo: every class whose rootid equals the bound root id
	 * contributes its linked record ids.
	 */
	private Documents queryAllDocumentsInRoot(User user,
			ClassInfo oRootClassInfo, WCMFilter oFilter) throws WCMException {
		WCMFilter oMyFilter = new WCMFilter("", "", "");
		oMyFilter
				.setWhere("DocId in (select metadataid from xwcmclassinfoview where ClassInfoId in (select classinfoid from xwcmclassinfo where rootid=?))");
		oMyFilter.addSearchValues(oRootClassInfo.getId());
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return Documents.openWCMObjs(user, oMyFilter);
	}

	/**
	 * A null or empty list returns every view with any link row. Only a list holding exactly one
	 * root class is expanded to its whole tree; a root inside a longer list is matched by its own
	 * id only. Otherwise each non-zero id gets its own bound placeholder.
	 */
	public MetaViews queryViews(User user, ClassInfos oClassInfos,
			WCMFilter oFilter) throws WCMException {
		// 当查询的分类号为空时，则直接取所有的视图
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return queryAllViews(user, oFilter);
		}
		// 当传的是根节点时
		if (oClassInfos.size() == 1) {
			ClassInfo oclassinfo = (ClassInfo) oClassInfos.getAt(0);
			if (oclassinfo.isRoot()) {
				return queryAllViewsInRoot(user, oclassinfo, oFilter);
			}
		}

		WCMFilter oMyFilter = new WCMFilter("", "", "");
		StringBuffer sBuffer = new StringBuffer(oClassInfos.size() * 2 + 300);
		sBuffer.append("exists(select XWCMClassInfoView.ViewId");
		sBuffer.append(" from XWCMClassInfoView");
		sBuffer.append(" where XWCMClassInfoView");
		sBuffer.append(".ClassInfoId in(");

		int cnt = oClassInfos.size();
		for (int i = 0; i < cnt; i++) {
			int id = oClassInfos.getIdAt(i);
			if (id == 0) {
				continue;
			}
			sBuffer.append("?,");
			oMyFilter.addSearchValues(id);
		}
		// Overwrites the trailing comma of the last "?," with the closing parenthesis, so
		// "in(?,?," becomes "in(?,?)".
		sBuffer.setCharAt(sBuffer.length() - 1, ')');
		// Correlates the subquery with the outer XWCMViewInfo row, so a view is kept when any of
		// the listed classes is linked to it.
		sBuffer.append(" and XWCMClassInfoView.ViewId="
				+ "XWCMViewInfo.viewInfoId"
				+ ")");
		oMyFilter.setWhere(sBuffer.toString());
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return MetaViews.openWCMObjs(user, oMyFilter);
	}

	/**
	 * Returns every view id that appears in at least one link row, narrowed only by the caller's
	 * filter.
	 */
	private MetaViews queryAllViews(User user, WCMFilter oFilter)
			throws WCMException {
		WCMFilter oMyFilter = new WCMFilter("", "", "");
		oMyFilter
				.setWhere("viewInfoId in (select distinct(XWCMClassInfoView.ViewId) from XWCMClassInfoView)");
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return MetaViews.openWCMObjs(user, oMyFilter);
	}

	/**
	 * Same tree expansion as queryAllDocumentsInRoot, but selects the ViewId of the linked rows
	 * instead of the record id.
	 */
	private MetaViews queryAllViewsInRoot(User user, ClassInfo oRootClassInfo,
			WCMFilter oFilter) throws WCMException {
		WCMFilter oMyFilter = new WCMFilter("", "", "");
		oMyFilter
				.setWhere("viewInfoId "
						+ "in (select viewId from xwcmclassinfoview where ClassInfoId in (select classinfoid from xwcmclassinfo where rootid=?))");
		oMyFilter.addSearchValues(oRootClassInfo.getId());
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return MetaViews.openWCMObjs(user, oMyFilter);
	}

	/**
	 * Returns null, not an empty collection, for a null document; otherwise it returns the classes
	 * linked to the document's docId, narrowed by oFilter.
	 */
	public ClassInfos queryClassInfos(User user, Document oDocument,
			WCMFilter oFilter) throws WCMException {
		if (oDocument == null) {
			return null;
		}
		WCMFilter oMyFilter = new WCMFilter("", "", "");
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("ClassInfoId in(select XWCMClassInfoView.ClassInfoId from XWCMClassInfoView where XWCMClassInfoView.MetaDataId = ?)");
		oMyFilter.setWhere(sBuffer.toString());
		oMyFilter.addSearchValues(oDocument.getDocId());
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return ClassInfos.openWCMObjs(user, oMyFilter);
	}

	/**
	 * 查询该根分类对应的切分后的内容数量
	 * 
	 * @param user
	 * @param oClassInfo
	 *            , 如果为null时则查询总数量
	 * @return
	 * @throws WCMException
	 */
	public int queryDocumentNum(User user, ClassInfo oClassInfo)
			throws WCMException {
		// A null class counts distinct record ids in the whole link table, so a record linked to
		// several classes counts once.
		if (oClassInfo == null) {
			return DBManager.getDBManager()
					.sqlExecuteIntQuery("Select count(distinct MetaDataId) from XWCMClassInfoView");
		}
		// For a root, the count covers every class in its tree, with the root's id bound to
		// RootId.
		if (oClassInfo.isRoot()) {
			return DBManager
					.getDBManager()
					.sqlExecuteIntQuery(
							"Select count(distinct MetaDataId) from XWCMClassInfoView where ClassInfoId in (select ClassInfoId from XWCMClassInfo where RootId=?)",
							new int[] { oClassInfo.getId() });
		}
		// A non-root class is counted together with all its descendants: class 5 with descendants
		// "8,9" gives "5,8,9", three placeholders, bound as ints by splitToInt.
		String sClassIds = String.valueOf(oClassInfo.getId());
		String sChildrenIds = getClassInfoMgr().queryChildrenWithAllLevel(user,
				oClassInfo, null);
		if (sChildrenIds != null && sChildrenIds.length() > 0) {
			sClassIds += ("," + sChildrenIds);
		}
		StringBuffer sBuff = new StringBuffer(300);
		sBuff.append("Select count(distinct MetaDataId) from XWCMClassInfoView");
		sBuff.append(" where XWCMClassInfoView.ClassInfoId in(");
		String[] sClassIdArray = sClassIds.split(",");
		for (int i = 0, n = sClassIdArray.length; i < n; i++) {
			sBuff.append("?,");
		}
		sBuff.setCharAt(sBuff.length() - 1, ')');
		return DBManager.getDBManager().sqlExecuteIntQuery(sBuff.toString(),
				CMyString.splitToInt(sClassIds, ","));
	}

	/**
	 * 根据WCMFilter来获取分类导航模式下的文档数目
	 * 
	 * @param user
	 *            用户
	 * @param oClassInfo
	 *            分类
	 * @param oFilter
	 *            其他查询条件
	 * @return
	 * @throws WCMException
	 */
	public int queryDocumentNum(User user, ClassInfo oClassInfo,
			WCMFilter oFilter) throws WCMException {
		// Selects count(distinct MetaDataId) straight from the link table. A null class adds no
		// class condition, so only oFilter limits the count. Unlike the overload above, the
		// non-root ids here are bound as strings.
		WCMFilter oMyFilter = new WCMFilter("XWCMClassInfoView", "", "",
				"count(distinct MetaDataId)");
		if (oClassInfo != null) {
			if (oClassInfo.isRoot()) {
				oMyFilter
						.setWhere("ClassInfoId in (select ClassInfoId from XWCMClassInfo where RootId=?)");
				oMyFilter.addSearchValues(oClassInfo.getId());
			} else {
				String sClassIds = String.valueOf(oClassInfo.getId());
				String sChildrenIds = getClassInfoMgr().queryChildrenWithAllLevel(
						user, oClassInfo, null);
				if (sChildrenIds != null && sChildrenIds.length() > 0) {
					sClassIds += ("," + sChildrenIds);
				}
				String[] sClassIdArray = sClassIds.split(",");
				StringBuffer sBuff = new StringBuffer(300);
				sBuff.append("XWCMClassInfoView.ClassInfoId in(");
				for (int i = 0, n = sClassIdArray.length; i < n; i++) {
					sBuff.append("?,");
					oMyFilter.addSearchValues(sClassIdArray[i]);
				}
				sBuff.setCharAt(sBuff.length() - 1, ')');
				oMyFilter.setWhere(sBuff.toString());
			}
		}

		oMyFilter.mergeWith(oFilter);
		return DBManager.getDBManager().sqlExecuteIntQuery(oMyFilter);
	}

	String SQL_CLEAR_BY_CLASSINFOID = "delete from XWCMClassInfoView where ClassInfoId = ?";

	/**
	 * 删除指定分类的分类视图关联。
	 * 
	 * @param oClassInfo
	 * @throws WCMException
	 */
	public void delete(User user, ClassInfo oClassInfo) throws WCMException {
		// Removes only rows linked to this exact class id; rows of its descendants remain. The
		// class must be non-null.
		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { SQL_CLEAR_BY_CLASSINFOID },
				new int[] { oClassInfo.getId() });
	}

	/**
	 * Opens the records of oMetaView that are linked to oClassInfo through that same view. Both
	 * ids are written into the SQL text rather than bound, and both arguments must be non-null.
	 */
	public MetaViewDatas queryViewDatas(User user, ClassInfo oClassInfo,
			MetaView oMetaView) throws WCMException {
		MetaViewDatas oViewDatas = new MetaViewDatas(oMetaView);
		StringBuffer sBuffer = new StringBuffer(200);
		sBuffer.append("MetaDataId in(");
		sBuffer.append(" Select MetaDataId from XWCMClassInfoView Where");
		sBuffer.append(" ViewId = ");
		sBuffer.append(oMetaView.getId());
		sBuffer.append(" and ");
		sBuffer.append(" ClassInfoId = ");
		sBuffer.append(oClassInfo.getId());
		sBuffer.append(")");

		oViewDatas.open(new WCMFilter("", sBuffer.toString(), ""));
		return oViewDatas;
	}

	/**
	 * An id of 0 means no target, so null is passed on and the string overload only removes the
	 * old id.
	 */
	public void moveViewDatasByClassInfo(User user, ClassInfo oClassInfo,
			int nNewClassInfoId) throws WCMException {
		String sNewClassIds = null;
		if (nNewClassInfoId != 0) {
			sNewClassIds = String.valueOf(nNewClassInfoId);
		}
		moveViewDatasByClassInfo(user, oClassInfo, sNewClassIds);
	}

	/**
	 * For each view linked to the class, only the first FieldType 10 field whose class id equals
	 * the moved class's root id is rewritten; a view with no such field is skipped.
	 */
	public void moveViewDatasByClassInfo(User user, ClassInfo oClassInfo,
			String sNewClassIds) throws WCMException {
		// 实现细节如下：
		// 1、查询分类所关联的视图
		// 2、对于每一个视图，取与该分类所在分类树对应的分类字段
		// 3、对于每个视图的该分类字段，查询出对应的视图数据
		// 4、对于每个视图数据，取其分类字段，检查是否包含原分类，如果包含，则看新分类是否已经在该记录中。
		// 包含则删除原分类后，不需要再添加新的分类；如果不包含，则添加新的分类；
		// 如果分类字段中不包含原分类，则不做处理。

		if (oClassInfo == null) {
			return;
		}
		int nClassId = oClassInfo.getId();
		int nClassRootId = oClassInfo.getRootId();

		ClassInfos oClassInfos = ClassInfos.createNewInstance(user);
		oClassInfos.addElement(oClassInfo);

		// 查询所关联的视图
		MetaViews oMetaViews = queryViews(user, oClassInfos, null);
		int nCount = oMetaViews.size();
		for (int i = 0; i < nCount; i++) {
			MetaView view = (MetaView) oMetaViews.getAt(i);
			if (view == null) {
				continue;
			}
			// 查询该视图的分类字段
			WCMFilter oFilter1 = new WCMFilter("", "fieldType=10", "");
			MetaViewFields oViewFields = getMetaDataDefMgr().getViewFields(
					user, view, oFilter1);
			String sFieldDBName = null;
			String sFieldName = null;
			int cntField = oViewFields.size();
			for (int j = 0; j < cntField; j++) {
				MetaViewField field = (MetaViewField) oViewFields.getAt(j);
				if (field == null) {
					continue;
				}
				// 如果该字段的分类等于移动节点所在分类树的根节点，则取该字段值
				if (field.getClassId() == nClassRootId) {
					sFieldName = field.getName();
					sFieldDBName = field.getDBName();
					break;
				}
			}
			if (sFieldDBName != null) {
				MetaViewDatas oViewDatas = queryViewDatas(user, oClassInfo,
						view);
				int cntData = oViewDatas.size();
				for (int j = 0; j < cntData; j++) {
					MetaViewData data = (MetaViewData) oViewDatas.getAt(j);
					if (data == null) {
						continue;
					}
					String sValue = null;
					sValue = data.getPropertyAsString(sFieldName);
					// An empty field is skipped when there is no target; with a target it is
					// treated as holding the old id, so the replacement below turns it into just
					// the new id.
					if (CMyString.isEmpty(sValue)) {
						if (CMyString.isEmpty(sNewClassIds)) {
							continue;
						}
						sValue = String.valueOf(oClassInfo.getId());
					}
					// 没有新分类或新分类已存在时，只需删除原分类
					boolean bContainNewClassInfo = false;
					// The target is treated as contained when there is none, or when it appears as
					// a whole comma-delimited item: "7" matches "3,7" but not "3,17". Either way
					// the old id is then removed rather than replaced.
					if (CMyString.isEmpty(sNewClassIds) || sValue
							.matches(".*(^|,)" + sNewClassIds + "($|,).*")) {
						bContainNewClassInfo = true;
					}

					// 将sValue中包含的字串" " + nClassId + " "的部分替换
					// 例如：将"1,2,3"中的"2"删除；将"1,2,3"替换成"1,2,4"
					String sDestValue = null;
					if (bContainNewClassInfo) {
						// Removes the first whole-item occurrence of the old id and strips one
						// leading or trailing comma: with old id 5, "5,3" becomes ",3" and then
						// "3", and "1,5" becomes "1," and then "1". A lone "5" becomes empty.
						sDestValue = sValue.replaceFirst("(^|,)" + nClassId
								+ "($|,)", "$1$2");
						if (sDestValue.length() > 1) {
							if (sDestValue.charAt(0) == ',') {
								sDestValue = sDestValue.substring(1);
							}
							int nLen = sDestValue.length();
							if (sDestValue.charAt(nLen - 1) == ',') {
								sDestValue = sDestValue.substring(0, nLen - 1);
							}
						}
					} else {
						// Swaps the old id for the target in place, keeping the surrounding
						// commas: old 5, target 7 turns "1,5,3" into "1,7,3".
						sDestValue = sValue.replaceFirst("(^|,)" + nClassId
								+ "($|,)", "$1" + sNewClassIds + "$2");
					}
					if (sDestValue == null) {
						continue;
					}
					// An unchanged value, for example when the old id is not a whole item, leads
					// to no save.
					if (sDestValue.equalsIgnoreCase(sValue)) { // 没有改变的话，
						// 不作处理
						continue;
					}
					data.setPropertyWithString(sFieldDBName, sDestValue);
					// 直接更新数据表字段值，并跳过验证
					data.setSkipValid(true);
					data.save(user);
				}
			}
		}
	}

	/**
	 * Rewrites one record. The fields come from getViewFields: FieldType 10 fields whose CLASSID
	 * is the source class's root id. Each is handed to the per-field overload, which saves on its
	 * own, so a record can be saved once per changed field. Moving a class onto itself does
	 * nothing, and a null target means removal only.
	 */
	public void moveViewDatasByClassInfo(MetaViewData oViewData,
			ClassInfo oFromClassInfo, ClassInfo oToClassInfo, User loginUser)
			throws WCMException {
	
		if (oViewData == null || oFromClassInfo == null
				|| oFromClassInfo.equals(oToClassInfo)) {
			return;
		}
		// The record must carry its view here; the collection overload fills it in before calling
		// when it is missing.
		MetaViewFields oViewFields = getViewFields(oViewData.getMetaView(), oFromClassInfo, loginUser);
		
		if (oViewFields == null || oViewFields.isEmpty()) {
			return;
		}
		
		int cnt = oViewFields.size();
		for (int i = 0; i<cnt; i++) {
			MetaViewField field = (MetaViewField)oViewFields.getAt(i);
			if (field == null) {
				continue;
			}
			moveViewDatasByClassInfo(oViewData, field, oFromClassInfo, oToClassInfo, loginUser);
		}
	}

	/**
	 * Fills in the collection's view on any record that lacks one, then moves each record in turn.
	 */
	public void moveViewDatasByClassInfo(MetaViewDatas oViewDatas,
			ClassInfo oFromClassInfo, ClassInfo oToClassInfo, User loginUser)
			throws WCMException {
		if (oViewDatas == null || oFromClassInfo == null
				|| oFromClassInfo.equals(oToClassInfo)) {
			return;
		}
		int cntDatas = oViewDatas.size();
		for (int i = 0; i<cntDatas; i++) {
			MetaViewData data = (MetaViewData)oViewDatas.getAt(i);
			if (data== null) {
				continue;
			}
			if (data.getMetaView() == null) {
				data.setMetaView(oViewDatas.getMetaView());
			}
			moveViewDatasByClassInfo(data, oFromClassInfo, oToClassInfo, loginUser);
		}
	}
	
	/**
	 * Per-field version of the string rewrite in the overload above, using the given class
	 * objects; it saves right away without setSkipValid, unlike the version that takes a class id
	 * string.
	 */
	public void moveViewDatasByClassInfo(MetaViewData oViewData, MetaViewField oViewField, ClassInfo oFromClassInfo, ClassInfo oToClassInfo, User loginUser) throws WCMException {
		if (oViewData == null || oFromClassInfo == null
				|| oFromClassInfo.equals(oToClassInfo)) {
			return;
		}
		String sValue = oViewData.getPropertyAsString(oViewField.getName());
		if (CMyString.isEmpty(sValue)) {
			return;
		}
		String sOldClassId = String.valueOf(oFromClassInfo.getId());
		// A cheap substring pre-check only: with old id 5, "15" passes. The regex below then finds
		// no whole item, the value stays the same, and the equality check returns without saving.
		if (sValue.indexOf(sOldClassId) < 0) { // 如果字段没有包含原分类ID
			// 则忽略此字段
			return;
		}
		String sNewClassIds = null;
		if (oToClassInfo != null) {
			sNewClassIds = String.valueOf(oToClassInfo.getId());
		}
		// 没有新分类或新分类已存在时，只需删除原分类
		boolean bContainNewClassInfo = false;
		// Same rule as the other overload: no target, or a target already present as a whole item,
		// means the old id is removed rather than replaced.
		if (CMyString.isEmpty(sNewClassIds) || sValue
				.matches(".*(^|,)" + sNewClassIds + "($|,).*")) {
			bContainNewClassInfo = true;
		}
		// 将sValue中包含的字串" " + nClassId + " "的部分替换
		// 例如：将"1,2,3"中的"2"删除；将"1,2,3"替换成"1,2,4"
		String sDestValue = null;
		if (bContainNewClassInfo) {
			// Same trimming as above: "5,3" becomes "3" and a lone "5" becomes empty.
			sDestValue = sValue.replaceFirst("(^|,)" + sOldClassId + "($|,)",
					"$1$2");
			if (sDestValue.length() > 1) {
				if (sDestValue.charAt(0) == ',') {
					sDestValue = sDestValue.substring(1);
				}
				int nLen = sDestValue.length();
				if (sDestValue.charAt(nLen - 1) == ',') {
					sDestValue = sDestValue.substring(0, nLen - 1);
				}
			}
		} else {
			sDestValue = sValue.replaceFirst("(^|,)" + sOldClassId + "($|,)",
					"$1" + sNewClassIds + "$2");
		}
		// The comparison ignores case, so an unchanged value causes no write.
		if (sValue.equalsIgnoreCase(sDestValue)) { // 如果新原属性值相同，则无须更新
			return;
		}
		oViewData.setPropertyWithString(oViewField.getDBName(), sDestValue);
		oViewData.save(loginUser);
	}
	
	/**
	 * 查询视图中与分类所在分类树对应的分类字段
	 * 
	 * @param oMetaView
	 * @param oClassInfo
	 * @param loginUser
	 * @return
	 */
	private MetaViewFields getViewFields(MetaView oMetaView, ClassInfo oClassInfo,
			User loginUser) throws WCMException {
		if (oClassInfo == null) {
			return MetaViewFields.createNewInstance(loginUser);
		}
		int nRootId = oClassInfo.getRootId();
		String sCodition = "FieldType=10 and CLASSID=" + nRootId;
		WCMFilter oFilter = new WCMFilter();
		oFilter.setWhere(sCodition);
		return getMetaDataDefMgr().getViewFields(loginUser, oMetaView, oFilter);
	}

	/**
	 * 查询文档所关联的分类
	 * 
	 * @param loginUser
	 * @param oDocuments
	 */
	public ClassInfos queryClassInfos(User loginUser, Documents oDocuments,
			WCMFilter oFilter) throws WCMException {
		// Each non-null document adds a placeholder bound to its id. A null collection, or one
		// with no non-null documents, returns null. Documents 4 and 9 give "MetaDataId in(?,?)".
		if (oDocuments == null) {
			return null;
		}
		WCMFilter oMyFilter = new WCMFilter();
		StringBuffer sBuffer = new StringBuffer(300);
		int cnt = oDocuments.size();
		for (int i = 0; i < cnt; i++) {
			Document oDocument = (Document) oDocuments.getAt(i);
			if (oDocument == null) {
				continue;
			}
			sBuffer.append("?,");
			oMyFilter.addSearchValues(oDocument.getId());
		}
		if (sBuffer.length() <= 0) {
			return null;
		}
		// Drops the trailing comma left by the last "?,".
		sBuffer.setLength(sBuffer.length() - 1);
		StringBuffer oWhere = new StringBuffer(350);
		oWhere.append("ClassInfoId in (");
		oWhere.append("select ClassInfoId from XWCMClassInfoView Where "
				+ "MetaDataId" + " in(");
		oWhere.append(sBuffer + "))");
		oMyFilter.setWhere(oWhere.toString());
		oMyFilter.mergeWith(oFilter);
		logger.debug(oMyFilter);
		return ClassInfos.openWCMObjs(loginUser, oMyFilter);
	}

	/**
	 * @param loginUser
	 * @param oViewDatas
	 * @param oTargetClassInfo
	 */
	public void moveViewDatasByClassInfos(MetaViewDatas oViewDatas,
			ClassInfos oSourceClassInfos, ClassInfo oTargetClassInfo,
			User loginUser) throws WCMException {
		if (oViewDatas == null || oViewDatas.isEmpty() 
				|| oSourceClassInfos == null || oSourceClassInfos.isEmpty()) {
			return;
		}
		int cnt = oViewDatas.size();
		for (int i=0; i<cnt; i++) {
			MetaViewData data = (MetaViewData)oViewDatas.getAt(i);
			if (data == null) {
				continue;
			}
			if (data.getMetaView() == null) {
				data.setMetaView(oViewDatas.getMetaView());
			}
			moveViewDataByClassInfos(data, oSourceClassInfos, oTargetClassInfo, loginUser);
		}
	}

	/**
	 * @param data
	 * @param oSourceClassInfos
	 * @param oTargetClassInfo
	 * @param loginUser
	 */
	public void moveViewDataByClassInfos(MetaViewData data,
			ClassInfos oSourceClassInfos, ClassInfo oTargetClassInfo,
			User loginUser) throws WCMException {
		if (data == null) {
			return;
		}
		if (oSourceClassInfos == null || oSourceClassInfos.isEmpty() ) {
			return;
		}
		boolean bAnyChange = false;
		MetaView oView = data.getMetaView();
		if (oView == null) {
			throw new WCMException(I18NMessage.get(ClassInfoViewMgr.class,"ClassInfoViewMgr.label1","当前操作的记录没有视图信息"));
		}
		Collection<MetaViewField> fields = getMetaDataDefCacheMgr().getMetaViewFields(oView.getId(), 10).values();
		for (MetaViewField field : fields) {
			boolean bChange = moveViewDataByClassInfos0(data, field, oSourceClassInfos, oTargetClassInfo, loginUser);
			bAnyChange = bAnyChange || bChange;
		}
		if (bAnyChange) {
			data.save(loginUser);
		}
	}

	/**
	 * @param loginUser
	 * @param oViewDatas
	 * @param oField
	 * @param oClassInfos
	 * @param oTargetClassInfo
	 */
	public void moveViewDatasByClassInfos(MetaViewDatas oViewDatas,
			MetaViewField oField, ClassInfos oClassInfos,
			ClassInfo oTargetClassInfo, User loginUser) throws WCMException {
		if (oViewDatas == null || oViewDatas.isEmpty()) {
			return;
		}
		if (oField == null || oField.getType() != 10) {
			return;
		}
		
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return;
		}
		int cnt = oViewDatas.size();
		for (int i=0; i<cnt; i++) {
			MetaViewData data = (MetaViewData)oViewDatas.getAt(i);
			if (data == null) {
				continue;
			}
			moveViewDataByClassInfos(data, oField, oClassInfos, oTargetClassInfo, loginUser);
		}
	}

	/**
	 * @param loginUser
	 * @param data
	 * @param oField
	 * @param oClassInfos
	 * @param oTargetClassInfo
	 */
	public void moveViewDataByClassInfos(MetaViewData data,MetaViewField oField, 
										 ClassInfos oClassInfos,ClassInfo oTargetClassInfo, 
										 User loginUser) throws WCMException {
		if (data == null) {
			return;
		}
		if (oField == null || oField.getType() != 10) {
			return;
		}
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return;
		}
		if (moveViewDataByClassInfos0(data, oField, oClassInfos, oTargetClassInfo, loginUser)) {
			data.save(loginUser);
		}
	}

	/**
	 * @param data
	 * @param oField
	 * @param oClassInfos
	 * @param oTargetClassInfo
	 * @param loginUser
	 */
	private boolean moveViewDataByClassInfos0(MetaViewData data,
			MetaViewField oField, ClassInfos oClassInfos,
			ClassInfo oTargetClassInfo, User loginUser) throws WCMException {
		if (data == null) {
			return false;
		}
		if (oField == null || oField.getType() != 10) {
			return false;
		}
		
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return false;
		}
		
		// 如果指定了目标分类，则该字段必须和目标分类的根分类对应，否则不予处理
		if (oTargetClassInfo != null && oField.getClassId() != oTargetClassInfo.getRootId() ) {
			return false;
		}
		//取分类字段值
		String sValue = data.getPropertyAsString(oField.getName());
		if (CMyString.isEmpty(sValue)) {
			return false;
		}
		int[] input = ArrayUtil.split(sValue, ",");
		//移动源分类ID
		int[] source = ArrayUtil.split(oClassInfos.getIdListAsString(), ",");
		//如果输入数据中包含源分类ID
		//从输入中删除源分类ID，再加上目标分类ID --> 结果集
		if (!ArrayUtil.containAny(input, source) ) {
			//输入数据没有包含源分类ID，则无须做改变
			return false;
		}
		int[] dist = null;
		//从结果集中删除源分类ID
		dist = ArrayUtil.removeAll(input, source);
		if (oTargetClassInfo != null) {
			int[] target = new int[]{oTargetClassInfo.getId()};
			dist = ArrayUtil.addAll(dist, target);
		}
		// Compares as sets, ignoring order and repeats, so [3,12] and [12,3] count as unchanged.
		if (ArrayUtil.equals(input, dist)) {
			//如果目标数据与结果集相同，则无须做改变
			return false;
		}
		String sDist = ArrayUtil.join(dist, ",");
		data.setPropertyWithString(oField.getDBName(), sDist);
		return true;
	}

	
	/**
	 * 将与分类字段属于同一分类树的分类并入视图数据的分类字段中
	 */
	public void copyViewDatasByClassInfos(MetaViewDatas oViewDatas,
			ClassInfos oClassInfos, User loginUser) throws WCMException {
		if (oViewDatas == null || oViewDatas.isEmpty()) {
			return;
		}
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return;
		}
		int cnt = oViewDatas.size();
		for (int i=0; i<cnt; i++) {
			MetaViewData data = (MetaViewData)oViewDatas.getAt(i);
			if (data == null) {
				continue;
			}
			if (data.getMetaView() == null) {
				data.setMetaView(oViewDatas.getMetaView());
			}
			copyViewDataByClassInfos(data, oClassInfos, loginUser);
		}
	}

	/**
	 * Same as above but limited to one field, which must have type 10.
	 */
	public void copyViewDatasByClassInfos(MetaViewDatas oViewDatas,
			MetaViewField oField, ClassInfos oClassInfos, User loginUser) throws WCMException {
		if (oViewDatas == null || oViewDatas.isEmpty()) {
			return;
		}
		if (oField == null || oField.getType() != 10) {
			return;
		}
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return;
		}
		int cnt = oViewDatas.size();
		for (int i=0; i<cnt; i++) {
			MetaViewData data = (MetaViewData)oViewDatas.getAt(i);
			if (data == null) {
				continue;
			}
			copyViewDataByClassInfos(data, oField, oClassInfos, loginUser);
		}
	}

	/**
	 * Mirrors the set-based move: each cached type-10 field of the view is merged, and the record
	 * is saved once if any field changed. A record without a view throws WCMException.
	 */
	public void copyViewDataByClassInfos(MetaViewData data,
			ClassInfos oClassInfos, User loginUser) throws WCMException {
		if (data == null) {
			return;
		}
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return;
		}
		boolean bAnyChange = false;
		MetaView oView = data.getMetaView();
		if (oView == null) {
			throw new WCMException(I18NMessage.get(ClassInfoViewMgr.class,"ClassInfoViewMgr.label2","视图记录竟然没有视图信息"));
		}
		Collection<MetaViewField> fields = getMetaDataDefCacheMgr().getMetaViewFields(oView.getId(), 10).values();
		for (MetaViewField field : fields) {
			boolean bChange = copyViewDataByClassInfos0(data, field, oClassInfos, loginUser);
			bAnyChange = bAnyChange || bChange;
		}
		if (bAnyChange) {
			data.save(loginUser);
		}
	}

	/**
	 * Single-record, single-field variant; it saves only when the helper reports a change.
	 */
	public void copyViewDataByClassInfos(MetaViewData data,
			MetaViewField oField, ClassInfos oClassInfos, User loginUser) throws WCMException {
		if (data == null) {
			return;
		}
		if (oField == null || oField.getType() != 10) {
			return;
		}
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return;
		}
		if (copyViewDataByClassInfos0(data, oField, oClassInfos, loginUser)) {
			data.save(loginUser);
		}
	}
	
	/**
	 * Adds classes to one field without removing anything. Only classes whose root id equals the
	 * field's class id are kept, each once. Example: field class 1 with classes {4 in tree 1, 6 in
	 * tree 2, 4} keeps [4]; the value "2,3" becomes [2,3,4], stored as "2,3,4". When no class is
	 * in the tree, the merge returns a copy, the arrays are equal, and false is returned.
	 */
	private boolean copyViewDataByClassInfos0(MetaViewData data,
			MetaViewField oField, ClassInfos oClassInfos, User loginUser)
			throws WCMException {
		if (data == null) {
			return false;
		}
		if (oField == null || oField.getType() != 10) {
			return false;
		}
		if (oClassInfos == null || oClassInfos.isEmpty()) {
			return false;
		}
		
		int nFieldPropRootId = oField.getClassId();
		int nCount = 0;
		int[] targetClassInfoIds = new int[oClassInfos.size()];
		for (int i=0, n=oClassInfos.size(); i<n; i++) {
			ClassInfo oClassInfo = (ClassInfo) oClassInfos.getAt(i);
			if (oClassInfo == null) {
				continue;
			}
			if (nFieldPropRootId != oClassInfo.getRootId()) {
				continue;
			}
			int nClassInfoId = oClassInfo.getId();
			// The search is bounded by nCount, so unfilled zero slots of the array are never
			// matched.
			if (ArrayUtil.indexOf(targetClassInfoIds, nClassInfoId, 0,
					nCount) < 0) {
				targetClassInfoIds[nCount++] = nClassInfoId;
			}
		}
		// 仅仅保留有效的分类ID
		int[] realTargetIds = new int[nCount];
		System.arraycopy(targetClassInfoIds, 0, realTargetIds, 0,
				realTargetIds.length);
		
		// 取原分类字段值
		String sValue = data.getPropertyAsString(oField.getName());
		// 分割成分类号
		int[] srcClassInfoIds = ArrayUtil.split(sValue, ",");
		// 合并数组
		int[] allSourceIds = ArrayUtil.addAll(srcClassInfoIds, realTargetIds);
		// 如果相同，则不需要改变；
		if (ArrayUtil.equals(srcClassInfoIds, allSourceIds)) {
			return false;
		}
		// 合并字符串，并保存
		String sMergedSource = ArrayUtil.join(allSourceIds, null);
		data.setPropertyWithString(oField.getDBName(), sMergedSource);
		return true;
	}

	/**
	 * Helpers over int arrays for comma-separated id lists; each returns a new array and keeps the
	 * input order.
	 */
	private static class ArrayUtil {
		/**
		 * Keeps the elements of src that are absent from remove, in order, dropping every
		 * occurrence: [3,5,8,5] minus [5] gives [3,8]. A null or empty remove gives a plain copy;
		 * src must be non-null.
		 */
		public static int[] removeAll(int[] src, int[] remove) {
			int[] out = null;
			if (remove != null && remove.length > 0) {
				int index = 0;
				int[] temp = new int[src.length];
				for (int i=0; i<src.length; i++) {
					if (indexOf(remove, src[i]) < 0) {
						temp[index++] = src[i];
					}
				}
				out = new int[index];
				System.arraycopy(temp, 0, out, 0, out.length);
			} else {
				out = new int[src.length];
				System.arraycopy(src, 0, out, 0, out.length);
			}
			return out;
		}
		
		/**
		 * Appends, in order, the elements of str that are not already in src: [2,3] plus [3,4]
		 * gives [2,3,4]. Only src is searched, so repeats within str are all appended: [1] plus
		 * [2,2] gives [1,2,2].
		 */
		public static int[] addAll(int[] src, int[] str) {
			int[] out = null;
			if (str != null && str.length > 0) {
				out = new int[src.length+str.length];
				System.arraycopy(src, 0, out, 0, src.length);
				int cnt = 0;
				for (int i=0; i<str.length; i++) {
					if (indexOf(src, str[i]) < 0) {
						out[src.length+cnt++] = str[i];
					}
				}
				// Shrinks the result to src.length plus the count actually appended.
				int[] newOut = new int[cnt+src.length];
				System.arraycopy(out, 0, newOut, 0, newOut.length);
				out = newOut;
			} else {
				out = new int[src.length];
				System.arraycopy(src, 0, out, 0, out.length);
			}
			return out;
		}
		
		/**
		 * A null or empty array yields an empty string.
		 */
		public static String join(int[] src, String seperator) {
			if (src != null && src.length > 0) {
				return join(src, 0, src.length, seperator);
			}
			return new String();
		}

		/**
		 * @param src
		 * @param from
		 * @param to
		 * @param seperator
		 * @return
		 */
		public static String join(int[] src, int from, int to, String seperator) {
			// Joins the elements in [from, to) and then cuts the final separator: [3,12] with ","
			// gives "3,12".
			if (src == null || src.length <= from || to < 0 || from >= to) {
				return new String();
			}
			if (seperator == null) {
				seperator = ",";
			}
			StringBuffer buff = new StringBuffer(src.length*3);
			for (int i=from; i<to; i++) {
				buff.append(src[i]).append(seperator);
			}
			if (buff.length() > 0) {
				buff.setLength(buff.length() - seperator.length());
			}
			return buff.toString();
		}
		
		/**
		 * 将以分隔符连接的数字字串分割成数组
		 * @param src
		 * @param seperator
		 * @return
		 */
		public static int[] split(String src, String seperator) {
			// Null or empty input gives an empty array. Each token is trimmed, so "1, 2" gives
			// [1,2], and StringTokenizer skips empty tokens, so "1,,3" gives [1,3]. A non-numeric
			// token throws NumberFormatException.
			if (src == null || src.length() <= 0) {
				return new int[0];    //直接返回空数组
			}
			if (seperator == null) {
				seperator = ",";
			}
			StringTokenizer tokens = new StringTokenizer(src, seperator);
			int[] out = new int[tokens.countTokens()];
			int i=0;
			while (tokens.hasMoreElements()) {
				out[i++] = Integer.parseInt(((String)tokens.nextElement()).trim());
			}
			return out;
		}
		
		/**
		 * 比较两个数字数组是否相同
		 * @param a
		 * @param b
		 * @return
		 */
		public static boolean equals(int[] a, int[] b) {
			//两者互相包含对方的所有元素，则可认为两个数组相等
			return containAll(a, b) && containAll(b, a);
		}
		
		/**
		 * True when every element of small occurs in huge; a null or empty small is always
		 * contained.
		 */
		public static boolean containAll(int[] huge, int[] small) {
			if (small == null) {
				return true;
			}
			for (int i=0; i<small.length; i++) {
				if (indexOf(huge, small[i]) < 0) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * A null small returns true, while an empty one returns false, because the loop finds no
		 * match.
		 */
		public static boolean containAny(int[] huge, int[] small) {
			if (small == null) {
				return true;
			}
			for (int i=0; i<small.length; i++) {
				if (indexOf(huge, small[i]) >= 0) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Searches the whole array and returns -1 for null or empty input.
		 */
		public static int indexOf(int[] src, int dst) {
			if (src == null || src.length == 0) {
				return -1;
			}
			return indexOf(src, dst, 0, src.length);
		}
		
		/**
		 * Returns the first index in [from, to) holding dst, with to clamped to the array length;
		 * a from at or past the end returns -1.
		 */
		public static int indexOf(int[] src, int dst, int from, int to) {
			if (src == null || src.length <= from || to < 0 || from >= to) {
				return -1;
			}
			if (to > src.length) {
				to = src.length;
			}
			for (int i=from; i<to; i++) {
				if (src[i] == dst) {
					return i;
				}
			}
			return -1;
		}
	}
}
