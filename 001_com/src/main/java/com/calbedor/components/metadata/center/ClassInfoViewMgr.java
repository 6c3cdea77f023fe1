/*
 * Keeps the XWCMClassInfoView table, which links a metadata record id (matched against
 * WCMDocument.docId) and a view id to each classification id held in that record's classification
 * fields. These are the view fields of type 10, whose values are comma-separated classification
 * ids. save rebuilds a record's rows from those field values, and the query methods turn the table
 * into WCMFilter where clauses that fetch documents, views, classifications or distinct-record
 * counts. The move and copy methods rewrite the comma-separated values inside records and save
 * them; they do not touch XWCMClassInfoView themselves. The three manager fields are created
 * lazily on first use of their getters and then shared by every method of the instance.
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

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ClassInfoViewMgr implements IClassInfoViewMgr {
    private static Logger logger = Logger.getLogger(ClassInfoViewMgr.class);
    /**
     * Created on the first getClassInfoMgr call. Only queryDocumentNum uses it, to collect the
     * descendant ids of a non-root class.
     */
    private IClassInfoMgr m_oClassInfoMgr = null;
    /**
     * Created on first use of getMetaDataDefMgr. The first moveViewDatasByClassInfo overload and
     * getViewFields use it to look up a view's type-10 fields.
     */
    private IMetaDataDefMgr m_oMetaDataDefMgr = null;
    /**
     * Created on first use of getMetaDataDefCacheMgr. The record-level move and copy methods use
     * it to read a view's type-10 fields as a Map keyed per view id.
     */
    private IMetaDataDefCacheMgr m_oMetaDataDefCacheMgr = null;

    public ClassInfoViewMgr() {
    }

    /**
     * Code must read the manager through this getter, because the field stays null until the first
     * call asks DreamFactory for the object registered under this id. The other two getters follow
     * the same pattern.
     */
    public IClassInfoMgr getClassInfoMgr() {
        if (this.m_oClassInfoMgr == null) {
            this.m_oClassInfoMgr = (IClassInfoMgr)DreamFactory.createObjectById("IClassInfoMgr");
        }

        return this.m_oClassInfoMgr;
    }

    public IMetaDataDefMgr getMetaDataDefMgr() {
        if (this.m_oMetaDataDefMgr == null) {
            this.m_oMetaDataDefMgr = (IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
        }

        return this.m_oMetaDataDefMgr;
    }

    public IMetaDataDefCacheMgr getMetaDataDefCacheMgr() {
        if (this.m_oMetaDataDefCacheMgr == null) {
            this.m_oMetaDataDefCacheMgr = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
        }

        return this.m_oMetaDataDefCacheMgr;
    }

    /**
     * Used only by delete(User, MetaViewData). It removes every row of one record across all
     * views, not just the rows for the current view.
     */
    String SQL_CLEAR_BY_DOCID = "delete from XWCMClassInfoView where MetaDataId = ?";

    /**
     * If the record is not new, its old rows are deleted first, so that classifications removed
     * from a field leave no stale rows. Each type-10 field of the record's view is then turned
     * into one row per id, and every row carries the record id and the view id. Only the fields
     * are looped over, so a view with no type-10 fields ends with no rows at all.
     */
    public void save(User _currUser, MetaViewData _oMetaViewData) throws WCMException {
        if (!_oMetaViewData.isAddMode()) {
            delete(_currUser, _oMetaViewData);
        }

        //元数据id
        int nMetaDataId = _oMetaViewData.getId();
        //元数据视图
        MetaView oMetaView = _oMetaViewData.getMetaView();
        //视图id
        int nViewId = 0;
        nViewId = oMetaView.getId();

        // Type 10 is the field type whose values this class treats as comma-separated
        // classification ids, and the same constant is tested in every move and copy path below.
        WCMFilter filter = new WCMFilter("", "FieldType = ?", "");
        filter.addSearchValues(10);
        MetaViewFields oMetaViewFields = oMetaView.getViewFields(
                _currUser, filter);
        int nSize = oMetaViewFields.size();
        for (int i = 0; i < nSize; i++) {
            MetaViewField oMetaViewField = (MetaViewField) oMetaViewFields
                    .getAt(i);
            //获取类别id
            if (oMetaViewField != null) {
                String sClassInfoIds = null;

                // For a new record, or a field left unchanged, the stored value is used. When an
                // existing record changes this field, the pending new value is used so the rows
                // match what is being saved. For example, when an edit changes "3" to "3,7", rows
                // are written for 3 and 7.
                if (_oMetaViewData.isAddMode()
                        || !_oMetaViewData.isChangeProperty(oMetaViewField
                        .getName())) {
                    sClassInfoIds = _oMetaViewData
                            .getPropertyAsString(oMetaViewField.getName());
                } else {
                    sClassInfoIds = _oMetaViewData
                            .getNewPropertyAsString(oMetaViewField.getName());
                }
                // A field stored outside the main table is read from a linked record. The relation
                // table for the view gives that record's id, and its value replaces the one picked
                // above, in add mode as well.
                if (!oMetaViewField.isFromMainTable()) {//非主表，需要额外处理
                    //获取wcm元数据关系表名
                    String sTableName = "WCMMetaRelation" + oMetaView.getId();
                    CMSObjDefaultImpl oRelationTablePO = new CMSObjDefaultImpl(
                            sTableName, "MetaDataId");
                    oRelationTablePO.loadById(nMetaDataId, null);
                    // Any WCMException raised here propagates out of save, and the rows already
                    // cleared by the delete above are not written again in this call.
                    oRelationTablePO.validCanEditAndLock(_currUser);
                    // The column name is built from the field's table name, so a table name
                    // "Extra" reads "WCMMetaTableExtraid"; if the property is absent, 0 is passed
                    // to findById.
                    int otherId = oRelationTablePO.getPropertyAsInt("WCMMetaTable" + oMetaViewField.getTableName() + "id", 0);
                    MetaViewData oMetaViewData4OtherTable = MetaViewData
                            .findById(otherId);
                    // A missing linked record skips only this field; the loop goes on with the
                    // remaining fields.
                    if (oMetaViewData4OtherTable == null) {
                        continue;
                    }
                    sClassInfoIds = oMetaViewData4OtherTable.getPropertyAsString(oMetaViewField.getName());
                }

                insertClassInfoView(_currUser, nMetaDataId, nViewId,
                        sClassInfoIds);
            }// end of if
        }// end of for
    }

    /**
     * 把视图数据和原稿的分类info保存到信息视图表：xwcmclassinfoview中
     *
     * @param _currUser
     * @param _nMetaDataId
     * @param _nViewId
     * @param _sClassInfoIds
     * @throws WCMException
     */
    private void insertClassInfoView(User _currUser, int _nMetaDataId,
                                     int _nViewId, String _sClassInfoIds) throws WCMException {
        // A null or empty value writes no rows.
        if (CMyString.isEmpty(_sClassInfoIds)) {
            return;
        }
        // StringTokenizer yields no empty tokens, so "3,,7" gives 3 and 7. Integer.parseInt throws
        // on any token that is not a plain integer, including one with spaces around it.
        StringTokenizer stringTokener = new StringTokenizer(_sClassInfoIds, ",");
        while (stringTokener.hasMoreElements()) {
            int nClassInfoId = Integer.parseInt((String) stringTokener
                    .nextElement());
            // The id 0 is skipped, so "3,0,7" saves rows for 3 and 7 only. A repeated id such as
            // "3,3" saves a separate row each time.
            if (nClassInfoId == 0) {
                continue;
            }
            ClassInfoView oClassInfoView = new ClassInfoView();
            oClassInfoView.setClassInfoId(nClassInfoId);
            oClassInfoView.setMetaDataID(_nMetaDataId);
            oClassInfoView.setViewID(_nViewId);
            oClassInfoView.save(_currUser);
        }
    }

    /**
     * Deletes by record id alone, for every view and classification. save calls it before
     * re-inserting.
     */
    public void delete(User _currUser, MetaViewData oMetaViewData)
            throws WCMException {
        DBManager.getDBManager().sqlExecuteUpdate(
                new String[]{SQL_CLEAR_BY_DOCID},
                new int[]{oMetaViewData.getId()});
    }

    // 等同于query by ClassInfo 吧?
    public Documents queryDocuments(User _currUser,
                                    ClassInfo _oClassInfo, WCMFilter _filter) throws WCMException {
        // Three cases: null returns every document present in the table. A root returns documents
        // tagged with any class whose rootid is that root's id. Any other class is wrapped in a
        // one-element ClassInfos and matched by its own id only, so documents in its child classes
        // are not included.
        if (_oClassInfo == null) {
            return this.queryAllDocuments(_currUser, _filter);
        } else {
            if (_oClassInfo.isRoot()) {
                return this.queryAllDocumentsInRoot(_currUser, _oClassInfo,
                        _filter);
            } else {
                ClassInfos oClassInfos = new ClassInfos(_currUser);
                oClassInfos.addElement(_oClassInfo);
                return queryDocuments(_currUser, oClassInfos, _filter);
            }

        }
    }

    /**
     * 根据分类字段的值查找相关的稿件
     *
     * @param oClassInfos :分类字段的值
     */
    public Documents queryDocuments(User _currUser,
                                    ClassInfos oClassInfos, WCMFilter _filter) throws WCMException {
        // A null or empty set falls back to all tagged documents. That fallback does not apply the
        // DocChannel and DocStatus conditions added below.
        if (oClassInfos == null || oClassInfos.isEmpty()) {
            return queryAllDocuments(_currUser, _filter);
        }
        WCMFilter filter = new WCMFilter("", "", "");

        // The capacity is only a starting size; StringBuffer grows as needed.
        StringBuffer sbClassInfos = new StringBuffer(oClassInfos.size() * 2
                + 300);
        sbClassInfos.append("exists(select 1");
        sbClassInfos.append(" from XWCMClassInfoView");
        sbClassInfos
                .append(" where XWCMClassInfoView.ClassInfoId in(");

        // Ids are inserted as the text from getIdListAsString rather than as bound values, so the
        // result must be a list SQL can read inside in(...).
        sbClassInfos.append(oClassInfos.getIdListAsString());
        sbClassInfos.append(")");
        sbClassInfos
                .append(" and XWCMClassInfoView.MetaDataId=WCMDocument.docId)");

        // This condition sits outside the EXISTS, so only documents with DocChannel and DocStatus
        // above 0 are returned even when they are tagged.
        sbClassInfos
                .append(" and WCMDocument.DocChannel>0 and WCMDocument.DocStatus>0");

        filter.setWhere(sbClassInfos.toString());
        // The caller's filter is merged after the classification clause is set; a null _filter is
        // passed through to mergeWith unchanged.
        filter.mergeWith(_filter);
        logger.debug(filter);
        return Documents.openWCMObjs(_currUser, filter);
    }

    /**
     * 获取所有视图的稿件信息
     *
     * @param _currUser
     * @param _filter
     * @return
     * @throws WCMException
     */
    private Documents queryAllDocuments(User _currUser, WCMFilter _filter)
            throws WCMException {
        WCMFilter filter = new WCMFilter("", "", "");

        // Any document that has at least one row in XWCMClassInfoView matches, whatever its view
        // or class.
        String sWhere = "docId in (select distinct(XWCMClassInfoView.MetaDataId) from XWCMClassInfoView)";
        filter.setWhere(sWhere);
        filter.mergeWith(_filter);
        logger.debug(filter);
        return Documents.openWCMObjs(_currUser, filter);
    }

    private Documents queryAllDocumentsInRoot(User _currUser,
                                              ClassInfo _oClassInfo, WCMFilter _filter) throws WCMException {
        WCMFilter filter = new WCMFilter("", "", "");

        // The root's own id is bound to rootid, so a root covers every class whose rootid equals
        // it.
        String sWhere = "DocId in (select metadataid from xwcmclassinfoview where ClassInfoId in (select classinfoid from xwcmclassinfo where rootid=?))";

        filter.setWhere(sWhere);
        filter.addSearchValues(_oClassInfo.getId());
        filter.mergeWith(_filter);
        logger.debug(filter);
        return Documents.openWCMObjs(_currUser, filter);
    }

    /**
     * queryViews
     *
     * @return MetaViews
     */
    public MetaViews queryViews(User _currUser, ClassInfos _oClassInfos,
                                WCMFilter _filter) throws WCMException {

        // Empty input returns every view that has rows. A single root class is widened to all
        // classes under it. Other input, including a set with a root among several classes, is
        // matched by exact class ids.
        if (_oClassInfos == null || _oClassInfos.isEmpty()) {
            return queryAllViews(_currUser, _filter);
        }

        if (_oClassInfos.size() == 1) {
            ClassInfo oClassInfo = (ClassInfo) _oClassInfos.getAt(0);
            if (oClassInfo.isRoot()) {
                return queryAllViewsInRoot(_currUser, oClassInfo, _filter);
            }
        }

        WCMFilter filter = new WCMFilter("", "", "");

        StringBuffer sbClassInfos = new StringBuffer(_oClassInfos.size() * 2
                + 300);
        // The EXISTS is tied to the outer view table through the ViewId = XWCMViewInfo.viewInfoId
        // condition appended below.
        sbClassInfos.append("exists(select XWCMClassInfoView.ViewId");
        sbClassInfos.append(" from XWCMClassInfoView");
        sbClassInfos
                .append(" where XWCMClassInfoView.ClassInfoId in(");

        int nSize = _oClassInfos.size();
        for (int i = 0; i < nSize; i++) {
            int iId = _oClassInfos.getIdAt(i);
            // Id 0 gets no placeholder and no bound value. For ids 3, 0 and 7 the list becomes
            // "in(?,?" with 3 and 7 bound.
            if (iId == 0) {
                continue;
            }
            sbClassInfos.append("?,");
            filter.addSearchValues(iId);
        }
        // The last trailing comma becomes the closing bracket, so "in(?,?," turns into "in(?,?)".
        sbClassInfos.setCharAt(sbClassInfos.length() - 1, ')');

        sbClassInfos
                .append(" and XWCMClassInfoView.ViewId=XWCMViewInfo.viewInfoId)");

        filter.setWhere(sbClassInfos.toString());
        filter.mergeWith(_filter);
        logger.debug(filter);
        return MetaViews.openWCMObjs(_currUser, filter);
    }

    private MetaViews queryAllViews(User _currUser, WCMFilter _filter)
            throws WCMException {
        WCMFilter filter = new WCMFilter("", "", "");

        // Views with at least one row in the table match; distinct has no effect on the result of
        // an in (...) test.
        String sWhere = "viewInfoId in (select distinct(XWCMClassInfoView.ViewId) from XWCMClassInfoView)";
        filter.setWhere(sWhere);
        filter.mergeWith(_filter);
        logger.debug(filter);
        return MetaViews.openWCMObjs(_currUser, filter);

    }

    private MetaViews queryAllViewsInRoot(User _currUser,
                                          ClassInfo _oClassInfo, WCMFilter _filter) throws WCMException {
        WCMFilter filter = new WCMFilter("", "", "");

        // Same shape as queryAllDocumentsInRoot, but it selects viewId so that views, not
        // documents, are returned.
        String sWhere = "viewInfoId in (select viewId from xwcmclassinfoview where ClassInfoId in (select classinfoid from xwcmclassinfo where rootid=?))";
        filter.setWhere(sWhere);

        filter.addSearchValues(_oClassInfo.getId());
        filter.mergeWith(_filter);
        logger.debug(filter);
        return MetaViews.openWCMObjs(_currUser, filter);
    }

    /**
     * 根据源稿从视图数据中查找源稿所属的类型
     */
    public ClassInfos queryClassInfos(User _currUser, Document _oDocument,
                                      WCMFilter _filter) throws WCMException {
        // A null document gives null rather than an empty ClassInfos, so callers must check for
        // it.
        if (_oDocument == null)
            return null;
        WCMFilter filter = new WCMFilter("", "", "");

        String sWhere = "ClassInfoId in(select XWCMClassInfoView.ClassInfoId from XWCMClassInfoView where XWCMClassInfoView.MetaDataId = ?)";
        filter.setWhere(sWhere.toString());
        // The document is matched through getDocId, while the Documents overload below binds
        // getId.
        filter.addSearchValues(_oDocument.getDocId());
        filter.mergeWith(_filter);
        logger.debug(filter);
        return ClassInfos.openWCMObjs(_currUser, filter);
    }

    /**
     * queryDocumentNum
     *
     * @return int :该分类中的原稿数量
     */
    public int queryDocumentNum(User _currUser, ClassInfo _classInfo)
            throws WCMException {
        // Counts distinct record ids, so a record tagged in several of the matched classes is
        // counted once. Unlike queryDocuments, a non-root class here also counts its descendants,
        // and no document status condition applies.
        if (_classInfo == null) {
            // With no class given, every record that has any row is counted.
            String sSQL = "Select count(distinct MetaDataId)"
                    + " from XWCMClassInfoView";
            return DBManager.getDBManager().sqlExecuteIntQuery(sSQL);
        } else {
            if (_classInfo.isRoot()) {
                String sSQL = "Select count(distinct MetaDataId) from XWCMClassInfoView where ClassInfoId in (select ClassInfoId from XWCMClassInfo where RootId=?)";
                return DBManager.getDBManager().sqlExecuteIntQuery(sSQL,
                        new int[]{_classInfo.getId()});
            } else {
                // The class id goes first, followed by every descendant id: class 4 with
                // descendants "9,12" gives "4,9,12".
                String _sClassInfoIds = String.valueOf(_classInfo.getId());
                String sClassInfoIds = getClassInfoMgr()
                        .queryChildrenWithAllLevel(_currUser, _classInfo, null);
                if (sClassInfoIds != null && sClassInfoIds.length() > 0) {
                    _sClassInfoIds += ("," + sClassInfoIds);
                }
                StringBuffer sSQL = new StringBuffer(300);
                sSQL.append("Select count(distinct MetaDataId)");
                sSQL.append(" from XWCMClassInfoView");
                sSQL.append(" where XWCMClassInfoView.ClassInfoId in(");
                // One placeholder is made per id, here "in(?,?,?)" for "4,9,12". The count comes
                // from String.split while the values come from CMyString.splitToInt, and both must
                // yield the same number of ids for the bind to line up.
                int nSize = _sClassInfoIds.split(",").length;
                for (int i = 0; i < nSize; i++) {
                    sSQL.append("?,");
                }
                sSQL.setCharAt(sSQL.length() - 1, ')');
                return DBManager.getDBManager().sqlExecuteIntQuery(
                        sSQL.toString(),
                        CMyString.splitToInt(_sClassInfoIds, ","));
            }

        }
    }

    /**
     * queryDocumentNum
     *
     * @return int
     */
    public int queryDocumentNum(User _currUser, ClassInfo _classInfo,
                                WCMFilter _filter) throws WCMException {
        // Same three cases as the overload above, but the count is built as a WCMFilter over
        // XWCMClassInfoView, so the caller's filter can add conditions. With a null class no where
        // is set and all tagged records are counted before the merge.
        WCMFilter filter = new WCMFilter("XWCMClassInfoView", "", "",
                "count(distinct MetaDataId)");
        if (_classInfo != null) {
            if (_classInfo.isRoot()) {
                String sWhere = "ClassInfoId in (select ClassInfoId from XWCMClassInfo where RootId=?)";
                filter.setWhere(sWhere);
                filter.addSearchValues(_classInfo.getId());
            } else {
                String _sClassInfoIds = String.valueOf(_classInfo.getId());
                String sClassInfoIds = getClassInfoMgr()
                        .queryChildrenWithAllLevel(_currUser, _classInfo, null);
                if (sClassInfoIds != null && sClassInfoIds.length() > 0) {
                    _sClassInfoIds += ("," + sClassInfoIds);
                }
                // For class 4 with descendants "9,12" this gives three placeholders. Each value is
                // bound as the id's text, not as an int.
                String[] aClassInfoIds = _sClassInfoIds.split(",");
                StringBuffer sbWhere = new StringBuffer(300);
                sbWhere.append("XWCMClassInfoView.ClassInfoId in(");
                int nSize = aClassInfoIds.length;
                for (int i = 0; i < nSize; i++) {
                    sbWhere.append("?,");
                    filter.addSearchValues(aClassInfoIds[i]);
                }
                sbWhere.setCharAt(sbWhere.length() - 1, ')');
                filter.setWhere(sbWhere.toString());
            }
        }
        filter.mergeWith(_filter);
        return DBManager.getDBManager().sqlExecuteIntQuery(filter);
    }

    /**
     * Used only by delete(User, ClassInfo). It removes the rows for exactly that class id, and
     * rows for its child classes remain.
     */
    String SQL_CLEAR_BY_CLASSINFOID = "delete from XWCMClassInfoView where ClassInfoId = ?";

    public void delete(User user, ClassInfo _oClassInfo) throws WCMException {
        DBManager.getDBManager().sqlExecuteUpdate(
                new String[]{SQL_CLEAR_BY_CLASSINFOID},
                new int[]{_oClassInfo.getId()});
    }

    /**
     * 根据分类法视图查询出视图中的所有稿件记录
     *
     * @return MetaViewDatas :改分类法中的所有的稿件记录
     */
    public MetaViewDatas queryViewDatas(User user, ClassInfo classInfo,
                                        MetaView metaView) throws WCMException {
        // Returns the records of the given view that have a row for exactly this class, children
        // excluded. Both ids are written into the where text as numbers instead of bound values.
        MetaViewDatas oViewDatas = new MetaViewDatas(metaView);
        StringBuffer sbWhere = new StringBuffer(200);
        sbWhere.append("MetaDataId in(");
        sbWhere.append(" Select MetaDataId from XWCMClassInfoView Where");
        sbWhere.append(" ViewId = ");
        sbWhere.append(metaView.getId());
        sbWhere.append(" and ");
        sbWhere.append(" ClassInfoId = ");
        sbWhere.append(classInfo.getId());
        sbWhere.append(")");
        oViewDatas.open(new WCMFilter("", sbWhere.toString(), ""));
        return oViewDatas;
    }

    /**
     * 根据分类法迁移视图数据
     */
    public void moveViewDatasByClassInfo(User user, ClassInfo srcClassInfo,
                                         int destClassInfoId) throws WCMException {
        // A destination id of 0 becomes null, which the String overload treats as remove rather
        // than replace.
        String sDestClassInfo = null;
        if (destClassInfoId != 0)
            sDestClassInfo = String.valueOf(destClassInfoId);
        this.moveViewDatasByClassInfo(user, srcClassInfo, sDestClassInfo);
    }

    // 移动视图数据中分类字段的值
    public void moveViewDatasByClassInfo(User user, ClassInfo oClassInfo,
                                         String _sDestClassInfoId) throws WCMException {
        // Views come from queryViews with a single-element set, so a root source covers all views
        // under that root. In each view, only the first type-10 field whose classId equals the
        // source's root id is rewritten, in every record that has a row for the source class. A
        // changed record is saved right away.
        if (oClassInfo == null)
            return;
        // 暂存源分类id和根id
        int nSrcClassInfoId = oClassInfo.getId();
        int nSrcClassInfoRootId = oClassInfo.getRootId();

        ClassInfos oSrcClassInfos = ClassInfos.createNewInstance(user);
        oSrcClassInfos.addElement(oClassInfo);
        // 根据分类的id和空的filter对象获取相关联的视图对象数组
        MetaViews oMetaViews = queryViews(user, oSrcClassInfos,
                null);

        int nSize = oMetaViews.size();
        for (int i = 0; i < nSize; i++) {
            MetaView oMetaView = (MetaView) oMetaViews.getAt(i);
            if (oMetaView != null) {
                WCMFilter fieldType = new WCMFilter("", "fieldType=10", "");
                MetaViewFields oViewFields = this.getMetaDataDefMgr()
                        .getViewFields(user, oMetaView, fieldType);
                //暂存分类字段的视图字段名和数据库字段名
                String sClassInfoViewFieldName = null;
                String sClassInfoDBFieldName = null;
                int nSizej = oViewFields.size();
                for (int j = 0; j < nSizej; j++) {
                    MetaViewField oViewField = (MetaViewField) oViewFields
                            .getAt(j);
                    // Only the first matching field is kept because of the break; a view with no
                    // field for this root is skipped by the null check below.
                    if (oViewField != null
                            && oViewField.getClassId() == nSrcClassInfoRootId) {
                        sClassInfoViewFieldName = oViewField.getName();
                        sClassInfoDBFieldName = oViewField.getDBName();
                        break;
                    }
                }
                if (sClassInfoDBFieldName == null)
                    continue;

                MetaViewDatas oViewDatas = queryViewDatas(user,
                        oClassInfo, oMetaView);
                int nSizej1 = oViewDatas.size();
                for (int j = 0; j < nSizej1; j++) {
                    MetaViewData oViewData = (MetaViewData) oViewDatas
                            .getAt(j);
                    if (oViewData == null)
                        continue;
                    String sClassInfoFieldValue = oViewData
                            .getPropertyAsString(sClassInfoViewFieldName);
                    // An empty value is skipped when removing. When a destination is given, the
                    // value is set to the source id so the replace below writes the destination:
                    // empty, source 4 and destination 8 give "8".
                    if (CMyString.isEmpty(sClassInfoFieldValue)) {
                        if (CMyString.isEmpty(_sDestClassInfoId))
                            continue;
                        sClassInfoFieldValue = String.valueOf(oClassInfo.getId());
                    }

                    // Removal also happens when the destination is already in the value, so no
                    // duplicate is made: "4,8" with source 4 and destination 8 matches
                    // ".*(^|,)8($|,).*" and becomes "8".
                    boolean isDeleted = CMyString.isEmpty(_sDestClassInfoId)
                            || sClassInfoFieldValue
                            .matches(".*(^|,)" + _sDestClassInfoId + "($|,).*");
                    String sNewClassInfoFieldValue = null;
                    if (isDeleted) {
                        // The pattern matches the source id only as a whole comma-delimited token.
                        // "4,7" becomes ",7", then the leading comma is cut to give "7". "3,4"
                        // becomes "3," and then "3". A lone "4" becomes "", which the length guard
                        // leaves as is.
                        sNewClassInfoFieldValue = sClassInfoFieldValue
                                .replaceFirst("(^|,)" + nSrcClassInfoId + "($|,)",
                                        "$1$2");

                        int length = sNewClassInfoFieldValue.length();
                        if (length > 1) {
                            if (sNewClassInfoFieldValue.charAt(0) == ',')
                                sNewClassInfoFieldValue = sNewClassInfoFieldValue
                                        .substring(1);
                            length = sNewClassInfoFieldValue.length();
                            if (sNewClassInfoFieldValue.charAt(length - 1) == ',')
                                sNewClassInfoFieldValue = sNewClassInfoFieldValue
                                        .substring(0, length - 1);
                        }
                    } else {
                        // Only the first match is replaced, keeping the surrounding separators
                        // through $1 and $2: "3,4,7" with source 4 and destination 8 gives
                        // "3,8,7".
                        sNewClassInfoFieldValue = sClassInfoFieldValue
                                .replaceFirst("(^|,)" + nSrcClassInfoId + "($|,)",
                                        "$1" + _sDestClassInfoId + "$2");
                    }

                    // The record is saved only when the value changed; for digit strings,
                    // equalsIgnoreCase acts as a plain equality test. The value is read by the
                    // view field name but written by the database column name from getDBName.
                    if (sNewClassInfoFieldValue != null
                            && !sNewClassInfoFieldValue
                            .equalsIgnoreCase(sClassInfoFieldValue)) {
                        oViewData.setPropertyWithString(sClassInfoDBFieldName,
                                sNewClassInfoFieldValue);
                        oViewData.setSkipValid(true);
                        oViewData.save(user);
                    }
                }
            }// end of if of MetaView
        }// end of for of MetaView
    }

    /**
     * Returns without work for a null record, a null source, or a source that equals the
     * destination. The type-10 fields whose CLASSID is the source's root are each handled by the
     * per-field overload, which saves the record separately for every field that changes.
     */
    public void moveViewDatasByClassInfo(MetaViewData oViewData,
                                         ClassInfo oSrcClassInfo, ClassInfo oDestClassInfo, User currUser)
            throws WCMException {
        if (oViewData == null || oSrcClassInfo == null
                || oSrcClassInfo.equals(oDestClassInfo))
            return;

        MetaViewFields oViewFields = this.getViewFields(
                oViewData.getMetaView(), oSrcClassInfo, currUser);
        // A view with no type-10 field for the source's root leaves the record unchanged.
        if (oViewFields == null || oViewFields.isEmpty())
            return;
        int nSize = oViewFields.size();
        for (int i = 0; i < nSize; i++) {
            MetaViewField oViewField = (MetaViewField) oViewFields.getAt(i);
            if (oViewField == null)
                continue;
            this.moveViewDatasByClassInfo(oViewData, oViewField,
                    oSrcClassInfo, oDestClassInfo, currUser);
        }
    }

    public void moveViewDatasByClassInfo(MetaViewDatas oViewDatas,
                                         ClassInfo oSrcClassInfo, ClassInfo oDestClassInfo, User currUser)
            throws WCMException {
        if (oViewDatas == null || oSrcClassInfo == null
                || oSrcClassInfo.equals(oDestClassInfo))
            return;

        int nSize = oViewDatas.size();
        for (int i = 0; i < nSize; i++) {
            MetaViewData oViewData = (MetaViewData) oViewDatas.getAt(i);
            if (oViewData == null)
                continue;
            // Each record is given the collection's view if it has none, because the per-record
            // overload reads fields through getMetaView.
            if (oViewData.getMetaView() == null) {
                oViewData.setMetaView(oViewDatas.getMetaView());
            }
            moveViewDatasByClassInfo(oViewData, oSrcClassInfo,
                    oDestClassInfo, currUser);
        }
    }

    /**
     * Rewrites one field of one record and saves it right away. A null destination removes the
     * source id, and removal also happens when the destination is already present; the string
     * rules match the String overload of moveViewDatasByClassInfo.
     */
    public void moveViewDatasByClassInfo(MetaViewData oViewData,
                                         MetaViewField oViewField, ClassInfo oSrcClassInfo,
                                         ClassInfo oDestClassInfo, User oCurrUser) throws WCMException {

        if (oViewData == null || oSrcClassInfo == null
                || oSrcClassInfo.equals(oDestClassInfo))
            return;

        String sViewFieldName = oViewField.getName();
        String sFieldValue = oViewData.getPropertyAsString(sViewFieldName);
        if (CMyString.isEmpty(sFieldValue)) {
            return;
        }

        String sSrcClassInfoId = String.valueOf(oSrcClassInfo.getId());
        // This substring test is only a quick pre-check. Source "4" is also found in "14", but the
        // token pattern below leaves "14" alone, so the equality test returns before any save.
        if (sFieldValue.indexOf(sSrcClassInfoId) < 0)
            return;

        String sDestClassInfoId = null;
        if (oDestClassInfo != null)
            sDestClassInfoId = String.valueOf(oDestClassInfo.getId());

        boolean isDeleted = CMyString.isEmpty(sDestClassInfoId)
                || sFieldValue.matches(".*(^|,)" + sDestClassInfoId + "($|,).*");

        String sNewFieldValue = null;
        if (isDeleted) {
            sNewFieldValue = sFieldValue.replaceFirst("(^|,)"
                    + sSrcClassInfoId + "($|,)", "$1$2");

            int length = sNewFieldValue.length();
            if (length > 1) {
                if (sNewFieldValue.charAt(0) == ',')
                    sNewFieldValue = sNewFieldValue.substring(1);
                length = sNewFieldValue.length();
                if (sNewFieldValue.charAt(length - 1) == ',')
                    sNewFieldValue = sNewFieldValue.substring(0, length - 1);
            }
        } else {
            sNewFieldValue = sFieldValue.replaceFirst("(^|,)"
                    + sSrcClassInfoId + "($|,)", "$1" + sDestClassInfoId
                    + "$2");
        }

        // An unchanged value returns here, so no save is made for records the replace did not
        // touch.
        if (sFieldValue.equalsIgnoreCase(sNewFieldValue))
            return;

        oViewData.setPropertyWithString(oViewField.getDBName(), sNewFieldValue);
        oViewData.save(oCurrUser);
        return;
    }

    private MetaViewFields getViewFields(MetaView oMetaView,
                                         ClassInfo oClassInfo, User currUser) throws WCMException {

        // A null class gives an empty collection, so callers see no fields instead of a null.
        if (oClassInfo == null) {
            return MetaViewFields.createNewInstance(currUser);
        }

        // The root id is written into the where text, so only type-10 fields bound to the class's
        // taxonomy are returned.
        String sWhere = "FieldType=10 and CLASSID="
                + oClassInfo.getRootId();
        WCMFilter oFilter = new WCMFilter();
        oFilter.setWhere(sWhere);

        return this.getMetaDataDefMgr().getViewFields(currUser, oMetaView,
                oFilter);
    }

    /**
     * queryClassInfos 根据稿件集合查询稿件所属的类别
     *
     * @param user      当前登陆用户
     * @param documents 源稿件对象
     * @param _filter   过滤条件
     * @return 类别对象
     */
    public ClassInfos queryClassInfos(User user, Documents documents,
                                      WCMFilter _filter) throws WCMException {
        // A null collection, or one with no non-null documents, gives null. Otherwise the classes
        // tagged on any of the documents are returned, with each document id bound to one
        // placeholder.
        if (documents == null) {
            return null;
        }
        WCMFilter filter = new WCMFilter();
        StringBuffer sbDocumentIdsWhere = new StringBuffer(300);
        int nSize = documents.size();
        for (int i = 0; i < nSize; i++) {
            Document document = (Document) documents.getAt(i);
            if (document != null) {
                sbDocumentIdsWhere.append("?,");
                filter.addSearchValues(document.getId());
            }
        }
        if (sbDocumentIdsWhere.length() <= 0) {
            // 说明没有找到相匹配的源稿信息
            return null;
        }
        // Cuts the trailing comma, so two documents give "?,?".
        sbDocumentIdsWhere.setLength(sbDocumentIdsWhere.length() - 1);

        StringBuffer sbWhere = new StringBuffer(350);
        sbWhere.append("ClassInfoId in (");
        sbWhere
                .append("select ClassInfoId from XWCMClassInfoView Where MetaDataId in(");
        sbWhere.append(sbDocumentIdsWhere);
        sbWhere.append("))");

        filter.setWhere(sbWhere.toString());
        filter.mergeWith(_filter);		//查找相匹配的稿件信息
        logger.debug(filter);
        return ClassInfos.openWCMObjs(user, filter);
    }

    /**
     * 按照类别批量迁移视图数据
     *
     * @param viewDatas    稿件对象
     * @param srcClassInfos
     * @param destClassInfo
     * @param currUser
     * @throws WCMException
     */
    public void moveViewDatasByClassInfos(MetaViewDatas viewDatas,
                                          ClassInfos srcClassInfos, ClassInfo destClassInfo, User currUser)
            throws WCMException {
        // Returns when either collection is null or empty. Otherwise each record takes the
        // collection's view if it has none and is handled on its own, with one save per changed
        // record.
        if (viewDatas == null || viewDatas.isEmpty())
            return;
        if (srcClassInfos == null || srcClassInfos.isEmpty())
            return;

        int nSize = viewDatas.size();
        for (int i = 0; i < nSize; i++) {
            MetaViewData oViewData = (MetaViewData) viewDatas.getAt(i);
            if (oViewData == null) {
                continue;
            }//end of if

            if (oViewData.getMetaView() == null) {
                oViewData.setMetaView(viewDatas.getMetaView());
            }//end of if
            moveViewDataByClassInfos(oViewData, srcClassInfos,
                    destClassInfo, currUser);
        }//end of for
    }

    /**
     * 按照类别迁移信息视图
     */
    public void moveViewDataByClassInfos(MetaViewData viewData,
                                         ClassInfos srcClassInfos, ClassInfo destClassInfo, User currUser)
            throws WCMException {

        // Applies the shared rewrite to every type-10 field of the record's view and saves once at
        // the end, only if at least one field changed. A record without a view raises a
        // WCMException with a localized message.
        if (viewData == null) {
            return;
        }//end of if
        if (srcClassInfos == null || srcClassInfos.isEmpty()) {
            return;
        }//end of if

        boolean isChange = false;

        MetaView oMetaView = viewData.getMetaView();
        if (oMetaView == null) {
            throw new WCMException(I18NMessage.get(ClassInfoViewMgr.class,
                    "ClassInfoViewMgr.label1", "当前操作的记录没有视图信息"));
        }//end of if

        // Fields come from the definition cache keyed by view id and field type 10; only the
        // values of the returned Map are used.
        Map mViewFields = this.getMetaDataDefCacheMgr().getMetaViewFields(
                oMetaView.getId(), 10);

        for (Iterator iterator = mViewFields.values().iterator(); iterator
                .hasNext(); ) {
            MetaViewField oViewField = (MetaViewField) iterator.next();
            boolean b = moveViewDataByClassInfos0(viewData, oViewField,
                    srcClassInfos, destClassInfo, currUser);
            if (b) {
                isChange = true;
            }//end of if
        }//end of for

        if (isChange) {
            viewData.save(currUser);
        }//edn of if
    }

    /**
     * Returns when the records are empty, the field is not of type 10, or the source set is empty.
     * Otherwise each record is passed to the single-record overload, which saves only if that
     * field changed.
     */
    public void moveViewDatasByClassInfos(MetaViewDatas viewDatas,
                                          MetaViewField viewField, ClassInfos srcClassInfos,
                                          ClassInfo destClassInfo, User currUser) throws WCMException {
        if (viewDatas == null || viewDatas.isEmpty())
            return;

        if (viewField == null || viewField.getType() != 10)
            return;

        if (srcClassInfos == null || srcClassInfos.isEmpty())
            return;

        int nSize = viewDatas.size();
        for (int i = 0; i < nSize; i++) {
            MetaViewData oViewData = (MetaViewData) viewDatas.getAt(i);
            if (oViewData == null)
                continue;
            this.moveViewDataByClassInfos(oViewData, viewField,
                    srcClassInfos, destClassInfo, currUser);
        }//end of for
    }

    /**
     * The same guards as the helper are checked here before it runs, and the record is saved only
     * when the helper reports a change.
     */
    public void moveViewDataByClassInfos(MetaViewData viewData,
                                         MetaViewField viewField, ClassInfos srcClassInfos,
                                         ClassInfo destClassInfo, User currUser) throws WCMException {

        if (viewData == null)
            return;

        if (viewField == null || viewField.getType() != 10)
            return;

        if (srcClassInfos == null || srcClassInfos.isEmpty())
            return;

        if (this.moveViewDataByClassInfos0(viewData, viewField, srcClassInfos,
                destClassInfo, currUser)) {
            viewData.save(currUser);
        }// end of if
    }

    /**
     * moveViewDataByClassInfos0
     * <p>
     * 迁移单条视图数据中指定分类字段的值，字段值有变化时返回true
     * </p>
     *
     * @return boolean
     */
    private boolean moveViewDataByClassInfos0(MetaViewData viewData,
                                              MetaViewField viewField, ClassInfos srcClassInfos,
                                              ClassInfo destClassInfo, User currUser) throws WCMException {
        // Only sets the new value on the record; the caller decides whether to save. Returns true
        // only when the set of ids in the field really changed.
        if (viewData == null) {
            return false;
        }//end of if

        if (viewField == null || viewField.getType() != 10) {
            return false;
        }//end of if

        if (srcClassInfos == null || srcClassInfos.isEmpty()) {
            return false;
        }//end of if

        // A destination from another taxonomy leaves this field untouched, so an id is only ever
        // written into a field whose classId is its root. With a null destination, the source ids
        // are simply removed.
        if (destClassInfo != null
                && viewField.getClassId() != destClassInfo.getRootId()) {
            return false;
        }//end of if

        String sFieldValue = viewData.getPropertyAsString(viewField.getName());
        if (CMyString.isEmpty(sFieldValue)) {
            return false;
        }//edn of if

        // Tokens are trimmed and parsed as ints, so a value that is not a number throws
        // NumberFormatException out of the move.
        int[] aClassInfoValue = ArrayUtil.split(sFieldValue, ",");

        String sSrcClassInfoId = srcClassInfos.getIdListAsString();
        int[] aSrcClassInfoId = ArrayUtil.split(sSrcClassInfoId,
                ",");
        // A field holding none of the source ids is left as is.
        if (!ArrayUtil.containAny(aClassInfoValue, aSrcClassInfoId)) {
            return false;
        }//end of if

        // Every source id is removed and the destination is appended if not present. For "3,4,7"
        // with sources 4 and 7 and destination 9: [3], then [3,9], giving "3,9". With destination
        // 3 the result is [3], giving "3".
        int[] aNewClassInfoValue = ArrayUtil.removeAll(aClassInfoValue,
                aSrcClassInfoId);
        if (destClassInfo != null) {
            aNewClassInfoValue = ArrayUtil.addAll(aNewClassInfoValue,
                    new int[]{destClassInfo.getId()});
        }//end of if

        // The comparison is by content, not order or count, so a result that only reorders the ids
        // counts as no change.
        if (ArrayUtil.equals(aClassInfoValue, aNewClassInfoValue)) {
            return false;
        }//end of if

        String sNewFieldValue = ArrayUtil.join(aNewClassInfoValue,
                ",");

        viewData.setPropertyWithString(viewField.getDBName(), sNewFieldValue);

        return true;
    }

    /**
     * Returns when the records or destinations are null or empty. Each record takes the
     * collection's view if it has none and is copied on its own, with one save per changed record.
     */
    public void copyViewDatasByClassInfos(MetaViewDatas viewDatas,
                                          ClassInfos destClassInfos, User currUser)
            throws WCMException {
        if (viewDatas == null || viewDatas.isEmpty())
            return;
        if (destClassInfos == null || destClassInfos.isEmpty())
            return;

        int nSize = viewDatas.size();
        for (int i = 0; i < nSize; i++) {
            MetaViewData oViewData = (MetaViewData) viewDatas.getAt(i);
            if (oViewData == null) {
                continue;
            }//end of if

            if (oViewData.getMetaView() == null) {
                oViewData.setMetaView(viewDatas.getMetaView());
            }//end of if
            copyViewDataByClassInfos(oViewData, destClassInfos, currUser);
        }//end of for
    }

    /**
     * Per-field form of the collection copy: it checks the field type once, then passes each
     * record to the single-record overload, which saves on change.
     */
    public void copyViewDatasByClassInfos(MetaViewDatas viewDatas,
                                          MetaViewField viewField, ClassInfos destClassInfos,
                                          User currUser) throws WCMException {
        if (viewDatas == null || viewDatas.isEmpty())
            return;

        if (viewField == null || viewField.getType() != 10)
            return;

        if (destClassInfos == null || destClassInfos.isEmpty())
            return;

        int nSize = viewDatas.size();
        for (int i = 0; i < nSize; i++) {
            MetaViewData oViewData = (MetaViewData) viewDatas.getAt(i);
            if (oViewData == null)
                continue;
            this.copyViewDataByClassInfos(oViewData, viewField,
                    destClassInfos, currUser);
        }//end of for
    }

    /**
     * 按照类别复制信息视图
     */
    public void copyViewDataByClassInfos(MetaViewData viewData,
                                         ClassInfos destClassInfos, User currUser)
            throws WCMException {

        // Appends every fitting destination class to each type-10 field of the record's view and
        // saves once, only if any field changed. A record without a view raises a WCMException
        // with a localized message.
        if (viewData == null) {
            return;
        }//end of if
        if (destClassInfos == null || destClassInfos.isEmpty()) {
            return;
        }//end of if

        boolean isChange = false;

        MetaView oMetaView = viewData.getMetaView();
        if (oMetaView == null) {
            throw new WCMException(I18NMessage.get(ClassInfoViewMgr.class,
                    "ClassInfoViewMgr.label2", "视图记录竟然没有视图信息"));
        }//end of if

        Map mViewFields = this.getMetaDataDefCacheMgr().getMetaViewFields(
                oMetaView.getId(), 10);

        for (Iterator iterator = mViewFields.values().iterator(); iterator
                .hasNext(); ) {
            MetaViewField oViewField = (MetaViewField) iterator.next();
            boolean b = copyViewDataByClassInfos0(viewData, oViewField,
                    destClassInfos, currUser);
            if (b) {
                isChange = true;
            }//end of if
        }//end of for

        if (isChange) {
            viewData.save(currUser);
        }//end of if
    }

    /**
     * Copies into one given field only and saves the record right away when the helper reports a
     * change.
     */
    public void copyViewDataByClassInfos(MetaViewData viewData,
                                         MetaViewField viewField, ClassInfos destClassInfos,
                                         User currUser) throws WCMException {

        if (viewData == null)
            return;

        if (viewField == null || viewField.getType() != 10)
            return;

        if (destClassInfos == null || destClassInfos.isEmpty())
            return;

        if (this.copyViewDataByClassInfos0(viewData, viewField, destClassInfos,
                currUser)) {
            viewData.save(currUser);
        }// end of if
    }

    /**
     * copyViewDataByClassInfos0
     * <p>
     * 把目标类别中属于该分类字段根分类的类别追加到字段值中，字段值有变化时返回true
     * </p>
     *
     * @return boolean
     */
    private boolean copyViewDataByClassInfos0(MetaViewData viewData,
                                              MetaViewField viewField, ClassInfos destClassInfos,
                                              User currUser) throws WCMException {
        // Existing ids are kept, so unlike the move helper this only adds ids. Returns true only
        // when at least one new id was appended.
        if (viewData == null) {
            return false;
        }//end of if

        if (viewField == null || viewField.getType() != 10) {
            return false;
        }//end of if

        if (destClassInfos == null || destClassInfos.isEmpty()) {
            return false;
        }//end of if

        // 收集与字段根分类一致的目标类别id（去重）
        int nClassId = viewField.getClassId();
        // index counts the matching destinations gathered so far. The array is sized for the worst
        // case and trimmed once the loop ends.
        int index = 0;
        int[] aAppendClassInfo = new int[destClassInfos.size()];
        int nSize = destClassInfos.size();
        for (int i = 0; i < nSize; i++) {
            ClassInfo oClassInfo = (ClassInfo) destClassInfos.getAt(i);
            if (oClassInfo == null || nClassId != oClassInfo.getRootId()) {
                continue;
            }//end of if
            int nClassInfoId = oClassInfo.getId();
            // Only the filled range [0, index) is searched for duplicates; with index 0 the range
            // is empty and indexOf gives -1, so the first match is always taken. addAll does not
            // remove repeats within its second argument, so this pass must do it.
            if (ArrayUtil.indexOf(aAppendClassInfo, nClassInfoId, 0, index) < 0) {
                aAppendClassInfo[index++] = nClassInfoId;
            }//end of if
        }//end of for
        // For a field with classId 1 and destinations 5 (root 1), 6 (root 2) and 5 again, the
        // trimmed array is [5].
        int[] aNewClassInfoValue = new int[index];
        System.arraycopy(aAppendClassInfo, 0, aNewClassInfoValue, 0,
                aNewClassInfoValue.length);

        String sFieldValue = viewData.getPropertyAsString(viewField.getName());
        // A null or empty value splits to an empty array, so an empty field with [5] to append
        // becomes "5".
        int[] aClassInfoValue = ArrayUtil.split(sFieldValue, ",");
        aNewClassInfoValue = ArrayUtil.addAll(aClassInfoValue,
                aNewClassInfoValue);

        // If no destination fit this field, or all were already present, the arrays hold the same
        // ids and nothing is set.
        if (ArrayUtil.equals(aClassInfoValue, aNewClassInfoValue)) {
            return false;
        }//end of if

        // A null delimiter makes join use ",".
        String sNewFieldValue = ArrayUtil.join(aNewClassInfoValue, null);

        viewData.setPropertyWithString(viewField.getDBName(), sNewFieldValue);

        return true;
    }


    /**
     * Small int-array set helpers used by the move and copy paths. Each does linear scans and
     * returns a new array or a result rather than changing its inputs.
     */
    private static class ArrayUtil {

        /**
         *  返回array中去掉aRemoveArray所含元素后的新数组
         */
        static public int[] removeAll(int[] array, int[] aRemoveArray) {
            int[] result = null;
            // With nothing to remove, a same-length copy is returned, so callers always get a
            // separate array.
            if (aRemoveArray == null || aRemoveArray.length <= 0) {
                result = new int[array.length];
                System.arraycopy(array, 0, result, 0, result.length);
                return result;
            }

            int index = 0;
            // Kept values go into a full-size buffer first and are then copied to an exact-size
            // result: [3,4,7] minus [4] gives [3,7]. Repeats of kept values stay.
            int[] include = new int[array.length];
            for (int i = 0; i < array.length; i++) {
                if (ArrayUtil.indexOf(aRemoveArray, array[i]) >= 0) {
                    continue;
                }
                include[index++] = array[i];
            }
            result = new int[index];
            System.arraycopy(include, 0, result, 0, result.length);
            return result;
        }

        /**
         *  把aAddArray中array尚未包含的元素追加到array之后，返回新数组
         */
        static public int[] addAll(int[] array, int[] aAddArray) {
            int[] result = null;
            // With nothing to add, a copy of the first array is returned.
            if (aAddArray == null || aAddArray.length <= 0) {
                result = new int[array.length];
                System.arraycopy(array, 0, result, 0, result.length);
                return result;
            }

            int[] include = new int[array.length + aAddArray.length];
            System.arraycopy(array, 0, include, 0, array.length);
            int index = 0;
            for (int i = 0; i < aAddArray.length; i++) {
                // Each candidate is checked only against the original array, not against values
                // added earlier in this call, so [3] plus [5,5] gives [3,5,5].
                if (ArrayUtil.indexOf(array, aAddArray[i]) >= 0) {
                    continue;
                }
                include[array.length + index++] = aAddArray[i];
            }
            // The result size is the original length plus the number of values appended: [3,4]
            // plus [4,9] gives [3,4,9].
            result = new int[index + array.length];
            System.arraycopy(include, 0, result, 0, result.length);
            return result;
        }

        /**
         * Join
         */
        static public String join(int[] array, String sDelim) {
            // A null or empty array joins to an empty string.
            if (array == null || array.length <= 0) {
                return new String();
            }//end of if

            return join(array, 0, array.length, sDelim);
        }

        static public String join(int[] array, int nStartPos, int nEndPos,
                                  String sDelim) {
            // An empty or out-of-range start gives an empty string; the end position is not
            // clamped here.
            if (array == null || array.length <= nStartPos || nEndPos < 0
                    || nStartPos >= nEndPos) {
                return new String();
            }//end of if

            if (sDelim == null) {
                sDelim = ",";
            }//end of if

            StringBuffer sb = new StringBuffer(array.length * 3);
            for (int i = nStartPos; i < nEndPos; i++) {
                sb.append(array[i]).append(sDelim);
            }
            // The trailing delimiter is cut by its own length, so [3,9] with "," gives "3,9".
            if (sb.length() > 0) {
                sb.setLength(sb.length() - sDelim.length());
            }//end of if
            return sb.toString();
        }//end of join

        /**
         * Split
         */
        static public int[] split(String string, String sDelim) {
            // A null or empty string gives an empty array, which the copy path relies on for empty
            // fields.
            if (string == null || string.length() == 0) {
                return new int[0];
            }//end of if

            if (sDelim == null) {
                sDelim = ",";
            }//end of if

            // Empty tokens are dropped, so "3,,7" gives [3,7]; tokens are trimmed before parsing
            // and a token that is not a number throws.
            StringTokenizer stTemp = new StringTokenizer(string, sDelim);
            int[] arInt = new int[stTemp.countTokens()];
            int nIndex = 0;
            while (stTemp.hasMoreElements()) {
                String sValue = (String) stTemp.nextElement();
                arInt[nIndex] = Integer.parseInt(sValue.trim());
                nIndex++;
            }
            return arInt;
        }

        /**
         * equals
         */
        static public boolean equals(int[] array1, int[] array2) {
            // Compares as sets in both directions, ignoring order and repeats: [3,3,4] equals
            // [4,3].
            return ArrayUtil.containAll(array1, array2)
                    && ArrayUtil.containAll(array2, array1);
        }

        /**
         * summary
         * array1是否包含array2中的所有元素
         */

        static public boolean containAll(int[] array1, int[] array2) {
            // A null second array is treated as contained. A null first array with a non-empty
            // second one gives false, because indexOf returns -1.
            if (array2 == null) {
                return true;
            }
            for (int i = 0; i < array2.length; i++) {
                if (ArrayUtil.indexOf(array1, array2[i]) >= 0) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * summary:包含指定元素之一
         */
        static public boolean containAny(int[] array1, int[] array2) {
            // A null second array counts as a match, while an empty one gives false because the
            // loop never finds a value.
            if (array2 == null) {
                return true;
            }
            for (int i = 0; i < array2.length; i++) {
                if (ArrayUtil.indexOf(array1, array2[i]) < 0) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * IndexOf
         */
        static public int indexOf(int[] array, int nTarget) {
            // A null or empty array gives -1 before the range overload is reached.
            if (array == null || array.length == 0) {
                return -1;
            }//end of if
            return indexOf(array, nTarget, 0, array.length);
        }

        static public int indexOf(int[] array, int nTarget, int nStartPos,
                                  int nEndPos) {
            // Searches the half-open range [nStartPos, nEndPos), with the end clamped to the array
            // length. An empty range returns -1, which the duplicate check in
            // copyViewDataByClassInfos0 relies on.
            if (array == null || array.length <= nStartPos || nEndPos < 0
                    || nStartPos >= nEndPos) {
                return -1;
            }

            if (nEndPos > array.length) {
                nEndPos = array.length;
            }//end of if

            for (int i = nStartPos; i < nEndPos; i++) {
                if (array[i] == nTarget) {
                    return i;
                }//end of if
            }//end of for
            return -1;
        }

    }

}
