/*
 * Keeps the metadata definitions of tables, physical fields, views and view fields in step with
 * the database schema. Each save or delete updates the stored definition and issues the matching
 * create, rename, alter or drop statement through the shared DBManager, then reloads that
 * manager's table-info cache. A multi-table view is backed by a relation table
 * WCMMetaRelation<viewId>, whose <Table>ID columns are left-joined to each table's MetaDataId, and
 * by a database view WCMMetaView<viewId> built from the view fields. Table and field changes end
 * in recreateViewRelations, which refreshes each affected view's cache, rebuilds its relation
 * table and database view, regenerates its application files from templates and notifies the other
 * cluster nodes.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgCenter;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 元数据定义管理器实现<br>
 * 
 */
public class MetaDataDefMgr implements IMetaDataDefMgr {

    /**
     * 查询以指定表作为关联表的元数据视图的条件<br>
     * 参数是表ID
     */
    private static final String WHERE_QUERY_VIEWS_BY_OTHERTABLE = "ViewInfoId in(select XWCMVIEWOtherTables.ViewId from XWCMVIEWOtherTables where XWCMVIEWOtherTables.TableId=?)";
    /**
     * 查询指定视图中关联指定物理字段的显示字段<br>
     * 参数是视图ID、物理字段ID
     */
    private static final String SQL_QUERY_VIEWFIELDS_BY_DBFIELD = "select VIEWFIELDINFOID from XWCMVIEWFIELDINFO where ViewId=? and DBFIELD=?";
    /**
     * 同步显示字段中物理字段名的SQL<br>
     */
    private static final String SQL_SYN_VIEWDBFIELDNAME = "update XWCMVIEWFIELDINFO set DBFIELDNAME=? where DBFIELD=?";
    /**
     * 日志记录器
     */
    private static Logger logger = Logger.getLogger(MetaDataDefMgr.class);
    /**
     * 数据库管理器
     */
    private DBManager m_oDBMgr = null;
    /**
     * 缓存的数据定义管理器
     */
    private IMetaDataDefCacheMgr m_oDataDefCacheMgr = null;
    /**
     * 文档管理器
     */
    private DocumentMgr m_oDocumentMgr = null;

    /**
     * 构造函数
     */
    public MetaDataDefMgr() {
        // The three collaborators are fetched once per instance. The shared DBManager runs DDL and
        // queries and holds the table-info cache; the cache manager and the document manager come
        // from DreamFactory by id.
        m_oDBMgr = DBManager.getDBManager();
        m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
        m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
    }

    /**
     * 添加或修改表定义对象<br>
     * 对于新增的表，在保存表定义的同时，帮助创建真实的数据库表<br>
     * 修改物理表名时对表定义对象的修改属性中有值为TABLENAME，同步更新对应的创建的数据库表名<br>
     */
    @Override
    public MetaDBTable save(User _currUser, MetaDBTable _oTableInfo) throws WCMException {
        // Both flags are captured before _oTableInfo.save runs further down, because the later
        // branches choose between creating and renaming the physical table from the state the
        // definition had on entry.
        boolean bIsAddMode = _oTableInfo.isAddMode();
        boolean bChangeTableName = _oTableInfo.isChangeProperty("TABLENAME");
        String sRenameSQL = null;
        String sNewTableName = null;
        String sOldTableName = null;
        String sRenameIdFieldNameSQL = null;
        if (bIsAddMode) {
            // In add mode only the target name is needed. sOldTableName stays null, so the
            // equalsIgnoreCase test below is false and the existence check always runs.
            sNewTableName = MetaDataConstants.makeTrueTableName(_oTableInfo.getName());
        } else if (bChangeTableName) {
            // While a rename is pending, getName still yields the current name and
            // getNewPropertyAsString yields the pending one. Both physical names and the
            // dialect-specific rename statement are therefore derived before anything is saved.
            sOldTableName = MetaDataConstants.makeTrueTableName(_oTableInfo.getName());
            sNewTableName = MetaDataConstants.makeTrueTableName(_oTableInfo.getNewPropertyAsString("TABLENAME"));
            sRenameSQL = m_oDBMgr.getDBType().sqlRenameTable(sOldTableName, sNewTableName);
        }
        // 先判断新的表名是否存在
        if (sNewTableName != null) {
            // A rename that only changes letter case gives names that are equal ignoring case, so
            // the check is skipped. Otherwise, a table DBManager already knows under the target
            // name aborts the save before the definition or the database is touched.
            if (!sNewTableName.equalsIgnoreCase(sOldTableName)) {
                if (m_oDBMgr.getTableInfo(sNewTableName) != null)
                    throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label1", "指定的表名[")
                            + sNewTableName + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label2", "]已经存在！"));
            }
        }
        // The definition is persisted before any DDL runs. If the CREATE or RENAME that follows
        // throws, the exception reaches the caller with the definition already saved.
        _oTableInfo.save(_currUser);
        if (bIsAddMode) {// 如果为新增，则先创建数据库
            createTableInDB(_currUser, _oTableInfo, sNewTableName);
        } else if (bChangeTableName) {// 如果为更新，而且有改表名，则更新数据库
            // The table is renamed first and reloaded under its new name. Only then is the key
            // column renamed from <old>ID to <new>ID, against the new table name. For example,
            // physical names A to B rename table A to B and then column AID to BID.
            m_oDBMgr.sqlExecuteUpdate(sRenameSQL);
            // 重新加载数据库表
            m_oDBMgr.reloadTableInfo(sNewTableName);
            // 修改表ID字段名
            sRenameIdFieldNameSQL = m_oDBMgr.getDBType().sqlRenameField(sNewTableName, sOldTableName + "ID",
                    sNewTableName + "ID");
            // At this point sNewTableName is non-null. It equals the old name ignoring case only
            // for a case-only rename, and in that case the ID column keeps its name.
            if (sNewTableName != null && !sNewTableName.equalsIgnoreCase(sOldTableName))
                m_oDBMgr.sqlExecuteUpdate(sRenameIdFieldNameSQL);
        }
        // This reload covers both branches. In add mode createTableInDB has already reloaded once,
        // so this second refresh also picks up columns that appendDefaultFields added afterwards.
        if (sNewTableName != null) {
            m_oDBMgr.reloadTableInfo(sNewTableName);
        }
        if (bChangeTableName) {// 删除旧的老表
            // After a rename the cache still holds an entry under the old physical name. That
            // entry is dropped so that later existence checks no longer find the old name.
            m_oDBMgr.getTableInfos().removeTableInfo(sOldTableName);
        }
        // Collects the views whose relation tables or database views depend on this table. The
        // list is filled only on a rename; when it stays empty, recreateViewRelations at the end
        // loops zero times.
        MetaViews views = new MetaViews(_currUser, 1, 1);
        // 如果只是名字不一样，则更新视图名为新表名
        if (bChangeTableName) {
            // 兼容单表模式
            WCMFilter filter = new WCMFilter("", "MainTableId=?", "");
            // Views that have this table as main table are found by table id, so the lookup does
            // not depend on the name that is changing.
            filter.addSearchValues(_oTableInfo.getId());
            views.addElements(MetaViews.openWCMObjs(null, filter));
            // Copies of the table name kept in field, view-field and view records are rewritten.
            // All four statements bind the same two parameters, the definition's name and its key,
            // both read after the definition was saved.
            String[] pUpdateSQL = new String[4];
            pUpdateSQL[0] = "update XWCMDBFieldInfo set TableName=? where TableId=?";
            pUpdateSQL[1] = "update XWCMViewFieldInfo set TableName=? where TableId=?";
            // This only renames views whose ViewName still equals MainTableName, which are the
            // single-table ones: save(MetaView) names a new view after its main table, and
            // createViewRelations renames multi-table views to WCMMetaView<id>. It must run before
            // the next statement, because once MainTableName changes the equality with the old
            // ViewName no longer holds.
            pUpdateSQL[2] = "update XWCMViewInfo set ViewName=? where MainTableId=? and ViewName=MainTableName";
            pUpdateSQL[3] = "update XWCMViewInfo set MainTableName=? where MainTableId=?";
            Object[] pParameters = { _oTableInfo.getName(), _oTableInfo.getKey() };
            m_oDBMgr.sqlExecuteUpdate(pUpdateSQL, pParameters);
        }
        // 更新关联表中的相关字段,仅仅更新其中的关联字段
        if (bChangeTableName) {
            // Views that use this table as an additional table are appended to the same list.
            // Their relation tables carry an <old>ID column that has to follow the rename.
            WCMFilter filter = new WCMFilter("", WHERE_QUERY_VIEWS_BY_OTHERTABLE, "");
            filter.addSearchValues(_oTableInfo.getId());
            views.addElements(MetaViews.openWCMObjs(null, filter));
            int nSize = views.size();
            for (int i = 0; i < nSize; i++) {
                MetaView view = (MetaView) views.getAt(i);
                if (view == null) {
                    continue;
                }
                // Each view's relation table is WCMMetaRelation<viewId>. For view 7 and a rename
                // from A to B, the statement renames WCMMetaRelation7.AID to BID. Views that have
                // this table as main table also hold such a column, because
                // createViewRelationTable adds <main>ID.
                String sRelationTableName = "WCMMetaRelation" + view.getId();
                String sRenameRelationFieldSQL = m_oDBMgr.getDBType().sqlRenameField(sRelationTableName,
                        sOldTableName + "ID", sNewTableName + "ID");
                // A failure in one relation table is logged with the statement and skipped, so the
                // remaining views are still processed. A single-table view has no relation table,
                // so its statement just lands here.
                try {
                    m_oDBMgr.sqlExecuteUpdate(sRenameRelationFieldSQL);
                    m_oDBMgr.reloadTableInfo(sRelationTableName);
                } catch (Exception e) {
                    logger.error(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label3", "更新关联表字段失败！\n[SQL=")
                            + sRenameRelationFieldSQL + "]\n" + e.getMessage());
                }
            }
        }
        // Rebuilds the relation tables, database views and applications of every collected view.
        // recreateViewRelations logs a failure per view instead of throwing.
        recreateViewRelations(_currUser, views);
        return _oTableInfo;
    }

    /**
     * 根据元数据表的定义在物理库中生成对应的表<br>
     * 
     * @param _oTableInfo
     *            需要生成表的定义对象
     * @param _sTableName
     *            元数据表定义中的表名
     * @throws WCMException
     *             生成表过程中可能出现的异常
     */
    private void createTableInDB(User _currUser, MetaDBTable _oTableInfo, String _sTableName) throws WCMException {
        // An existing physical table leaves everything untouched, including the default fields and
        // the index. This lets recreateAll call the method for every table.
        if (m_oDBMgr.getTableInfo(_sTableName) != null)// 如果表已经存在，则不再继续生成
            return;
        // The new table starts with only a primary key column named <table>ID; every other column
        // is added afterwards.
        String sCreateNewTableSQL = m_oDBMgr.getDBType().sqlCreateTableWithPrimary(_sTableName, _sTableName + "ID");
        // 调用数据库管理器执行创建新表的SQL语句
        m_oDBMgr.sqlExecuteUpdate(sCreateNewTableSQL);
        // 加载新创建的表到DBMgr的缓存中
        m_oDBMgr.reloadTableInfo(_sTableName);
        // 向新表中添加MetaDataId等字段
        appendDefaultFields(_currUser, _oTableInfo);
        // The index suffix is the last 9 digits of the current time in milliseconds: a value of
        // 1234567890123 gives 567890123, so a definition named News gets index IX_News_567890123.
        // The definition name is used, not the physical name. The index is built after
        // appendDefaultFields because the MetaDataId column must already exist. Its uniqueness
        // keeps the MetaDataId values that view joins match on distinct.
        String sRandom = String.valueOf(System.currentTimeMillis());
        sRandom = sRandom.substring(sRandom.length() - 9);
        String sIndexName = "IX_" + _oTableInfo.getName() + "_" + sRandom;
        String sCreateIndexSQL = "create unique index " + sIndexName + " on " + _sTableName + "(" + "MetaDataId" + ")";
        m_oDBMgr.sqlExecuteUpdate(sCreateIndexSQL);
    }

    /**
     * 添加或修改物理字段定义[同步增加或修改数据库中的字段]<br>
     * 如果是新增字段、修改字段名称，则重新加载表到DBMgr[可能由于数据库的保留字等问题导致异常]<br>
     */
    @Override
    public MetaDBField save(User _currUser, MetaDBTable _oOwnerTable, MetaDBField _oDBFieldInfo) throws WCMException {
        // The public entry point always allows the cache reload after a structural change. The
        // private overload lets createDefaultFieldsByPreTableName turn the reload off.
        return save(_currUser, _oOwnerTable, _oDBFieldInfo, true);
    }

    /**
     * 添加或修改物理字段定义[同步增加或修改数据库中的字段]<br>
     * 如果是新增字段、修改字段名称，则重新加载表到DBMgr[可能由于数据库的保留字等问题导致异常]<br>
     * 如果bReloadTableCache为true，则会在修改之后重新加载物理表缓存；否则忽略<br>
     */
    private MetaDBField save(User _currUser, MetaDBTable _oOwnerTable, MetaDBField _oDBFieldInfo, boolean _bReloadTableCache) throws WCMException {
        // 提前保留相关数据，因为在后面可能会修改
        int nOriginalLen = _oDBFieldInfo.getLength();
        // Length and scale are captured before setGetPropertyFromNew(true) makes the getters
        // return pending values. The decision on issuing an ALTER compares these originals with
        // the pending ones.
        int nOriginalScale = _oDBFieldInfo.getScale();
        boolean bIsAddMode = _oDBFieldInfo.isAddMode();
        // isModifyColumnProperties()方法专用于检测属性变更，是否会引起数据库结构变化的事宜
        boolean bChangePropertyOfContainNull = _oDBFieldInfo.isModifyColumnProperties(true);
        // The result computed with true decides whether the table cache is reloaded after saving.
        // The result computed with false decides whether the column is altered at all.
        boolean bChangeProperty = _oDBFieldInfo.isModifyColumnProperties(false);
        boolean bChangeFieldName = false;
        // All DDL targets the physical name derived from the owner table. The field's own table
        // name is overwritten from the owner a few lines below.
        String sTableName = MetaDataConstants.makeTrueTableName(_oOwnerTable.getName());
        String sRenameSQL = null;// sRenameSQL在后面可能会被重新赋值
        String sNewColumnName = null;
        if (bIsAddMode) {// 是否新增
            // A new field's name goes through the same collision check a rename does.
            sNewColumnName = _oDBFieldInfo.getName();
        } else {
            // When FIELDNAME is not pending, or equals the current name ignoring case,
            // sNewColumnName is reset to null, which skips the collision check. For example,
            // renaming Title to TITLE issues no rename statement.
            sNewColumnName = _oDBFieldInfo.getNewPropertyAsString("FIELDNAME");
            // 获取“FieldName”的新值，如果该新值不为null且不与当前名称相同，则返回true
            bChangeFieldName = (sNewColumnName != null && !_oDBFieldInfo.getName().equalsIgnoreCase(sNewColumnName));
            if (bChangeFieldName)
                sRenameSQL = m_oDBMgr.getDBType().sqlRenameField(sTableName, _oDBFieldInfo.getName(), sNewColumnName);
            else
                sNewColumnName = null;
            // A pending DBTYPE change is rejected before any DDL or save, so both the stored
            // definition and the column keep their type.
            if (_oDBFieldInfo.isChangeProperty("DBTYPE")) {
                // 对于字段类型变更的操作比较复杂，不支持，因此抛出异常
                throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label4", "字段类型变更的操作比较复杂，不支持！"));
            }
        }
        // 设置字段所属表的表名与Id
        _oDBFieldInfo.setTableName(_oOwnerTable.getName());
        // Table name and id are copied from the owner that is passed in, so the field belongs to
        // whatever table the caller supplies.
        _oDBFieldInfo.setTableId(_oOwnerTable.getId());
        // 判断新的列名是否存在于表中
        if (sNewColumnName != null)
            validateFieldNotExists(sTableName, sNewColumnName);
        _oDBFieldInfo.isValid();// 检测数据合法性
        if (bIsAddMode) {
            // On failure, createFieldInDB unlocks the field itself, while the rename branch below
            // calls cancelUpdate. In both cases the exception reaches the caller before the
            // definition is saved.
            createFieldInDB(_currUser, _oDBFieldInfo, sTableName);
        } else
            // 更新
            if (bChangeFieldName) {
                // The rename runs before _oDBFieldInfo.save, so a name the database refuses, such
                // as a reserved word, leaves the stored name unchanged.
                try {
                    alterFiledNameInDB(_oDBFieldInfo, sRenameSQL);
                } catch (WCMException e) {// 如果有异常立马解锁
                    _oDBFieldInfo.cancelUpdate(_currUser);
                    throw e;
                }
            }
        // 更改其他属性，数据库对应更改字段长度、
        if (!bIsAddMode && bChangeProperty) {
            // 先将新的属性的值set过去
            _oDBFieldInfo.setGetPropertyFromNew(true);
            // 判断是否修改了字段长度、精度
            FieldInfo fi = m_oDBMgr.getFieldInfo(sTableName, _oDBFieldInfo.getName());
            boolean zModified = false;
            // When the physical column is missing, or its type code differs from the definition,
            // the column is altered regardless. When the types match, only a change of length or
            // scale triggers the ALTER: a stored 50 with a pending 100 sets zModified, whereas a
            // pending change that leaves length and scale alone issues no statement.
            if (fi != null && fi.getDataType().getType() == _oDBFieldInfo.getDBType()) {
                zModified = (_oDBFieldInfo.getLength() != nOriginalLen || _oDBFieldInfo.getScale() != nOriginalScale);
            } else {
                // 数据库中的字段不存在或类型与定义不一致时，视为已修改
                zModified = true;
            }
            if (zModified) {
                try {
                    alterFieldInDB(_oDBFieldInfo, sTableName);
                } catch (WCMException e) {// 如果有异常立马解锁
                    _oDBFieldInfo.cancelUpdate(_currUser);
                    throw e;
                }
            }
            // 释放新属性
            _oDBFieldInfo.setGetPropertyFromNew(false);
        }
        // 保存字段
        _oDBFieldInfo.save(_currUser);
        // 重新加载表
        if (_bReloadTableCache && (bIsAddMode || bChangeFieldName || bChangePropertyOfContainNull))
            m_oDBMgr.reloadTableInfo(sTableName);
        // View fields keep their own copy of the physical name in DBFIELDNAME. A single UPDATE
        // keyed by this field's key rewrites that copy in every view, and the views using the
        // field then get their relation tables and DDL rebuilt, with failures only logged.
        if (bChangeFieldName) {// 同步更改显示字段中的相同物理字段名称，单一语句执行就可以了
            // sNewColumnName is non-null here, because it is cleared only when bChangeFieldName is
            // false.
            Object[] pParameters = { sNewColumnName, _oDBFieldInfo.getKey() };
            // 同步显示字段中的字段名称
            m_oDBMgr.sqlExecuteUpdate(new String[] { SQL_SYN_VIEWDBFIELDNAME }, pParameters);
            // 更新字段对应的多表关联视图[失败已经忽略]
            createViewRelationsOfDBField(_currUser, _oDBFieldInfo);
        }
        // The same instance that was passed in is returned, after saving.
        return _oDBFieldInfo;
    }

    /**
     * Because the method is static, the lookup goes through DBManager.getDBManager(). A non-null
     * FieldInfo means the name is taken and the method throws; null means the name is free.
     */
    private static void validateFieldNotExists(String _sTableName, String _sNewColumnName) throws WCMException {
        if (DBManager.getDBManager().getFieldInfo(_sTableName, _sNewColumnName) == null)
            return;
        throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label5", "指定的字段名[") + _sNewColumnName
                + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label6", "]在表[") + _sTableName
                + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label7", "]中已经存在！"));
    }

    /**
     * 在数据库中修改字段的属性包括：字段类型、字段长度、是否可空、字段精度
     * 
     * @param _oDBFieldInfo
     *            元数据的需要修改的字段对象
     * @param _sTableName
     *            指定的表名
     * @throws WCMException
     *             当字段长度变更，而数据库不能接受新的长度；字段类型变更，而数据库不能接受新的类型时抛出异常
     */
    private void alterFieldInDB(MetaDBField _oDBFieldInfo, String _sTableName) throws WCMException {
        // The try covers both building and executing the statement. Only WCMException is caught,
        // so any other exception passes through unchanged.
        try {
            int nLength = _oDBFieldInfo.getLength();
            if (_oDBFieldInfo.isStringField()) {
                // String columns are altered with the expanded length from MetaDataConstants, the
                // same expansion createFieldInDB applies. The error message still reports the
                // defined length.
                nLength = MetaDataConstants.getExpandLength(nLength);
            }
            String sModifySQL = m_oDBMgr.getDBType().sqlModifyField(_sTableName, _oDBFieldInfo.getName(), _oDBFieldInfo.getSqlType(), nLength,
                    !_oDBFieldInfo.isNotNull(), _oDBFieldInfo.getScale());
            m_oDBMgr.sqlExecuteUpdate(sModifySQL);
        } catch (WCMException e) {
            // DBLENGTH is tested first, so when length and type are both pending, the length
            // message is used. Failures with neither property pending are rethrown as they are.
            if (_oDBFieldInfo.isChangeProperty("DBLENGTH")) {
                String sErrorInfo = I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label29", "字段[") + _oDBFieldInfo.getAnotherName()
                        + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label30", "]长度变更不成功，") + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label31", "可能某些数据的长度超过了当前新的长度[") + _oDBFieldInfo.getLength()
                        + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label32", "]或者新的长度超过了数据库最大长度");
                // Error code 2 wraps the original exception as the cause; the rename and add
                // failures below use the same code.
                throw new WCMException(2, sErrorInfo, e);
            } else if (_oDBFieldInfo.isChangeProperty("DBTYPE")) {
                String sErrorInfo = I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label29", "字段[") + _oDBFieldInfo.getAnotherName()
                        + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label33", "]类型变更不成功，")  + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label34", "可能是老的类型不能转换成新的类型");
                throw new WCMException(2, sErrorInfo, e);
            } else {
                throw e;
            }
        }
    }

    /**
     * 在数据库中修改字段名称
     * 
     * @param _oDBFieldInfo
     *            元数据的需要修改的字段对象
     * @param _sRenameSQL
     *            在数据库中更改字段名称的SQL语句
     * @throws WCMException
     *             当字段名称不能接受[通常是保留字]时抛出异常
     */
    private void alterFiledNameInDB(MetaDBField _oDBFieldInfo, String _sRenameSQL) throws WCMException {
        // Catching Throwable means even errors raised by the driver surface as a WCMException with
        // code 2 and the reserved-word hint. The caller then cancels the pending update.
        try {
            m_oDBMgr.sqlExecuteUpdate(_sRenameSQL);
        } catch (Throwable e) {
            String sErrorInfo = I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label35", "修改字段[") + _oDBFieldInfo.getAnotherName()
                    + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label36", "]不成功，") + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label37", "可能是数据库的保留字或者数据库不允许修改字段名！");
            throw new WCMException(2, sErrorInfo, e);
        }
    }

    /**
     * 在数据库中添加字段
     * 
     * @param _currUser
     *            当前用户
     * @param _oDBFieldInfo
     *            需要新增的DBField对象
     * @param _sTableName
     *            指定的表名
     * @throws WCMException
     *             当字段名称不能接受[通常是保留字]时抛出异常
     */
    private void createFieldInDB(User _currUser, MetaDBField _oDBFieldInfo, String _sTableName) throws WCMException {
        // bAddSuccess becomes true only after the statement has executed. The finally block
        // therefore unlocks the field both when building the SQL fails and when executing it
        // fails.
        boolean bAddSuccess = false;
        int nLength = _oDBFieldInfo.getLength();
        // 字符类型字段使用扩展后的长度
        if (_oDBFieldInfo.isStringField()) {
            nLength = MetaDataConstants.getExpandLength(nLength);
        }
        // 新建条目
        try {
            // The default value is written into the column definition, and the nullable flag is
            // the inverse of isNotNull. The error message reports the unexpanded length.
            String sCreateSQL = m_oDBMgr.getDBType().sqlAddField(_sTableName, _oDBFieldInfo.getName(), _oDBFieldInfo.getSqlType(), nLength,
                    !_oDBFieldInfo.isNotNull(), _oDBFieldInfo.getDefaultValue(), _oDBFieldInfo.getScale());
            m_oDBMgr.sqlExecuteUpdate(sCreateSQL);
            bAddSuccess = true;
        } catch (Throwable e) {
            String sErrorInfo = I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label38", "字段名[") + _oDBFieldInfo.getName() + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label39", "]是保留字、不唯一或长度[")
                    + _oDBFieldInfo.getLength() + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label40", "]过大！");
            throw new WCMException(2, sErrorInfo, e);
        } finally {
            // 如果数据库修改没有成功，则解锁，取消此次操作
            if (!bAddSuccess) {
                // This runs on both failure paths. After a successful add the field's lock is left
                // as it was.
                _oDBFieldInfo.unlock();
            }
        }
    }

    /**
     * 添加或修改视图对象<br>
     */
    @Override
    public MetaView save(User _currUser, MetaView _oViewInfo) throws WCMException {
        // A new view is named after its main table. createViewRelations later renames it to
        // WCMMetaView<id> once it has additional tables.
        if (_oViewInfo.isAddMode()) {// 如果是添加，名称与主表名称一致
            _oViewInfo.setName(_oViewInfo.getMainTableName());
        } else {
            // An unchanged existing view returns without taking a lock or writing anything.
            // Otherwise the lock check may throw before the save.
            if (!_oViewInfo.isModified(true)) {
                return _oViewInfo;// 如果没有修改，则直接返回
            }
            _oViewInfo.validCanEditAndLock(_currUser);
        }
        // 直接保存
        _oViewInfo.save(_currUser);
        return _oViewInfo;
    }

    /**
     * 添加或修改视图字段定义对象<br>
     * 新增时继承对应物理字段的属性；修改时同步相关物理字段的长度与精度<br>
     */
    @Override
    public MetaViewField save(User _currUser, MetaView _oOwnerView, MetaViewField _oViewFieldInfo) throws WCMException {
        // Both resets run first, so that when this field becomes the title or URL field, the
        // view's previous one is cleared and saved before this field is saved. They read this
        // field's pending values to decide.
        resetTitleField(_oViewFieldInfo, _oOwnerView);
        resetURLField(_oViewFieldInfo, _oOwnerView);
        if (_oViewFieldInfo.isAddMode()) {// 如果是添加，则将对应物理字段的属性复制过来
            _oViewFieldInfo.setView(_oOwnerView.getId());
            // A DBField id of 0 means no physical field was chosen. A column with the view field's
            // name is then looked up on the main table or created there, and the view field
            // inherits its properties.
            if (_oViewFieldInfo.getDBFieldId() == 0) {
                MetaDBField dbField = createDBFieldFromViewField(_currUser, _oOwnerView, _oViewFieldInfo);
                _oViewFieldInfo.inheritDBFieldInfo(dbField);
            } else {
                _oViewFieldInfo.inheritDBFieldInfo(_oViewFieldInfo.getDBField());
            }
            // Case-insensitive comparison of the view's main table name with the field's table
            // name as it stands after inheriting.
            _oViewFieldInfo.setFromMainTable(_oOwnerView.getMainTableName().equalsIgnoreCase(_oViewFieldInfo.getTableName()));
        } else {
            // 对于更新的操作需要验证是否发生了底层的变化
            _oViewFieldInfo.validCanEditAndLock(_currUser);
            // Relinking to another physical field takes over that field's properties, and an
            // unknown target aborts with its id in the message. A DBFIELD change and a DBLENGTH
            // change are handled as alternatives, while scale is handled independently below.
            if (_oViewFieldInfo.isChangeProperty("DBFIELD")) {
                int nNewDBFieldId = _oViewFieldInfo.getNewPropertyAsInt("DBFIELD", 0);
                MetaDBField oNewDBField = MetaDBField.findById(nNewDBFieldId);
                if (oNewDBField == null) {
                    throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label8", "新相关的物理字段无效！[ID=") + nNewDBFieldId + "]");
                }
                _oViewFieldInfo.inheritDBFieldInfo(oNewDBField);
            } else if (_oViewFieldInfo.isChangeProperty("DBLENGTH")) {
                // 更新相关物理字段的长度
                int nDBFieldId = _oViewFieldInfo.getPropertyAsInt("DBFIELD", 0);
                MetaDBField oDBField = MetaDBField.findById(nDBFieldId);
                int nNewLength = _oViewFieldInfo.getNewPropertyAsInt("DBLENGTH", 0);
                // The physical column only ever grows. A view length of 200 over a physical length
                // of 100 saves the physical field at 200, which alters the column; a view length
                // of 80 over 100 leaves it alone.
                if (oDBField.getLength() < nNewLength) {
                    oDBField.setLength(nNewLength);
                    save(_currUser, oDBField.getMetaDBTable(), oDBField);
                }
            }
            // 增加更新物理字段精度的处理过程
            if (_oViewFieldInfo.isChangeProperty("DBSCALE")) {
                // 更新相关物理字段的精度
                int nDBFieldId = _oViewFieldInfo.getPropertyAsInt("DBFIELD", 0);
                MetaDBField oDBField = MetaDBField.findById(nDBFieldId);
                int nNewScale = _oViewFieldInfo.getNewPropertyAsInt("DBSCALE", 0);
                // Unlike length, a pending scale is pushed to the physical field in either
                // direction. The public field save alters the column when the scale differs.
                oDBField.setScale(nNewScale);
                save(_currUser, oDBField.getMetaDBTable(), oDBField);
            }
        }
        // 保存时去除重复的字段名称
        assertViewFieldNameNotSimilar(_oViewFieldInfo, "FIELDNAME");
        assertViewFieldNameNotSimilar(_oViewFieldInfo, "ANOTHERNAME");
        _oViewFieldInfo.save(_currUser);
        return _oViewFieldInfo;
    }

    // 如果显示字段中定义的字段名、别名重复的,自动创建不重复的字段名、别名
    private void assertViewFieldNameNotSimilar(MetaViewField _oViewFieldInfo, String _fieldName) throws WCMException {
        String sSrcFieldName = _fieldName;
        String sSrcFieldValue = null;
        sSrcFieldValue = _oViewFieldInfo.getFinalPropertyAsString(sSrcFieldName);
        if (CMyString.isEmpty(sSrcFieldValue)) {// 为空-----》直接退出
            return;
        }
        String sNewValue = sSrcFieldValue;
        int nCount = 0;
        // Each pass looks for another field of the same view, excluding this field's own id, that
        // holds the candidate value; a positive result means a clash. The counter is appended to
        // the original value, not to the previous candidate. For example, Title clashing with both
        // Title and Title1 ends up as Title2.
        while (sNewValue != null) {
            // The column in the where clause is the property name passed in, FIELDNAME or
            // ANOTHERNAME. Values are bound in the order view id, candidate, own id.
            WCMFilter filter = new WCMFilter("XWCMVIEWFIELDINFO", new StringBuilder().append("ViewId=? and ").append(sSrcFieldName).append("=? and ")
                    .append("VIEWFIELDINFOID").append("<>?").toString(), "", "VIEWFIELDINFOID");
            filter.addSearchValues(_oViewFieldInfo.getViewId());// 当前视图id
            filter.addSearchValues(sNewValue);
            filter.addSearchValues(_oViewFieldInfo.getId());// 要忽略的字段的id
            if (DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0) {// 已有相同----》生成下一个后缀
                nCount++;
                sNewValue = sSrcFieldValue + nCount;
            } else {
                break;
            }

        }
        // Only a changed value is written back, so a field without clashes keeps its property as
        // it was.
        if (sNewValue != null && !sNewValue.equals(sSrcFieldValue)) {// 存在修改----》写回对象
            _oViewFieldInfo.setPropertyWithString(_fieldName, sNewValue);
        }
    }

    /**
     * 通过关联的物理字段获取视图字段<br>
     * 如果关联的物理字段没有对应的视图字段，则返回null<br>
     */
    @Override
    public MetaViewField getMetaViewField(MetaView _oView, int _nDbFieldId) throws WCMException {
        // The filter sets no order. If several view fields of the view point at the same physical
        // field, whichever comes first is returned.
        WCMFilter filter = new WCMFilter(null, "viewId =? and dbField=?", null);
        filter.addSearchValues(_oView.getId());
        filter.addSearchValues(_nDbFieldId);
        MetaViewFields _oViewFieldInfos = MetaViewFields.openWCMObjs(null, filter);
        if (_oViewFieldInfos.size() > 0) {
            return (MetaViewField) _oViewFieldInfos.getAt(0);
        }
        return null;
    }

    /**
     * 判断即将被保存的视图字段是否作为标题字段，如果是，则清除原标题字段
     * 
     * @param oMetaViewField
     * @throws WCMException
     */
    public void resetTitleField(MetaViewField oMetaViewField) throws WCMException {
        // The owning view is loaded by the field's view id, for callers that do not hold the view.
        int nViewId = oMetaViewField.getViewId();
        resetTitleField(oMetaViewField, MetaView.findById(nViewId));
    }

    /**
     * 判断即将被保存的视图字段是否作为标题字段，如果是，则清除原标题字段
     * 
     * @param oMetaViewField
     * @param oView
     * @throws WCMException
     */
    private void resetTitleField(MetaViewField oMetaViewField, MetaView oView) throws WCMException {
        boolean bTitleField = false;
        // A new field counts as the title field if TITLEFIELD is set. An existing field counts
        // only when TITLEFIELD is pending non-zero and it is not already the title field, so
        // re-saving the current title field clears nothing.
        if (oMetaViewField.isAddMode()) {
            // 以之前表单中选中的Titlefield为准
            bTitleField = oMetaViewField.getPropertyAsBoolean("TITLEFIELD", false);
        } else {
            // 新值为标题字段且原来不是标题字段时表示变更
            bTitleField = oMetaViewField.getNewPropertyAsInt("TITLEFIELD", 0) != 0 && !oMetaViewField.isTitleField();
        }
        if (bTitleField) {
            // 清除原标题字段
            clearTitleField(oView);
        }
    }

    /**
     * 清除之前的标题字段
     * 
     * @param oView
     * @throws WCMException
     */
    public void clearTitleField(MetaView oView) throws WCMException {
        // Works on the cached view fields, acting as the logged-in user from the context rather
        // than a caller-supplied user. It stops after the first title field found, so at most one
        // field is cleared.
        User loginUser = ContextHelper.getLoginUser();
        HashMap oMetaViewFields = m_oDataDefCacheMgr.getMetaViewFields(oView.getId());
        for (Iterator iterator = oMetaViewFields.values().iterator(); iterator.hasNext();) {
            MetaViewField oMetaViewField = (MetaViewField) iterator.next();
            if (oMetaViewField.isTitleField()) {
                oMetaViewField.validCanEditAndLock(loginUser);
                oMetaViewField.setTitleField(false);// 设置不为标题字段
                oMetaViewField.save(loginUser);
                break;
            }
        }
    }

    /**
     * 清除之前的URL字段
     * 
     * @param _oMetaViewField
     * @param _oView
     * @throws WCMException
     */
    private void resetURLField(MetaViewField _oMetaViewField, MetaView _oView) throws WCMException {
        boolean bIsURLSField = false;
        // Only edits can trigger the clearing; in add mode bIsURLSField stays false. The test
        // follows the same pending-versus-current rule as the title field.
        if (!_oMetaViewField.isAddMode()) {
            bIsURLSField = _oMetaViewField.getNewPropertyAsInt("ISURLFIELD", 0) != 0
                    && !_oMetaViewField.getPropertyAsBoolean("ISURLFIELD", false);
        }
        if (bIsURLSField) {
            User loginUser = ContextHelper.getLoginUser();
            HashMap oMetaViewFields = m_oDataDefCacheMgr.getMetaViewFields(_oView.getId());
            // As in clearTitleField, the first cached field with ISURLFIELD set is locked, cleared
            // and saved, and the search stops there.
            for (Iterator iterator = oMetaViewFields.values().iterator(); iterator.hasNext();) {
                MetaViewField oMetaViewField = (MetaViewField) iterator.next();
                if (!oMetaViewField.getPropertyAsBoolean("ISURLFIELD", false)) {
                    continue;
                }
                oMetaViewField.validCanEditAndLock(loginUser);
                oMetaViewField.setProperty("ISURLFIELD", false);
                oMetaViewField.save(loginUser);
                break;
            }
        }
    }

    /**
     * 根据表的定义生成对应的创建物理表的DDL语句。<br>
     * 
     * @param _oTableInfo
     *            表的定义
     * @return 生成的创建对应表的DDL
     */
    @Override
    public String createDDLSQL(MetaDBTable _oTableInfo) throws WCMException {
        // The name is the WCMMetaTable prefix plus the definition name, and the only column is the
        // primary key <table>Id. For example, News gives table WCMMetaTableNews with primary key
        // WCMMetaTableNewsId. The create keyword and the column type come from the current DBType.
        String sTableName = "WCMMetaTable" + _oTableInfo.getName();
        String sPrimaryFieldName = sTableName + "Id";
        DBType currType = m_oDBMgr.getDBType();
        StringBuffer sbSQL = new StringBuffer();
        sbSQL.append(currType.sqlCreateTable());
        sbSQL.append(" ");
        sbSQL.append(sTableName);
        sbSQL.append("\n");
        sbSQL.append("(\n");
        sbSQL.append("      ");
        sbSQL.append(sPrimaryFieldName);
        sbSQL.append(" ");
        sbSQL.append(currType.getTypeName(4));
        sbSQL.append(" Primary Key \n");
        sbSQL.append(")");
        return sbSQL.toString();
    }

    /**
     * 根据视图的定义生成对应的创建物理视图的DDL语句.<br>
     * 
     * @param _oViewInfo
     *            视图定义结构
     * @return 生成的创建视图语句，非多表视图时返回null
     */
    @Override
    public String createDDLSQL(MetaView _oViewInfo) throws WCMException {
        // A single-table view gets no database view. createViewRelations tests this null with
        // CMyString.isEmpty before dropping or creating anything.
        if (!_oViewInfo.isMultiTable()) {
            return null;
        }
        MetaViewFields fields = getViewFields(null, _oViewInfo, null);
        // Presizes the buffer at 100 characters plus 50 per column; 10 view fields and 5 default
        // fields give 850. The buffer still grows if needed.
        int nCount = 100;
        nCount += ((fields.size() + MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount()) * 50);
        StringBuffer sbSQL = new StringBuffer(nCount);
        sbSQL.append("create View");
        sbSQL.append(" ");
        sbSQL.append(_oViewInfo.getName());
        sbSQL.append(" as\n");
        sbSQL.append(" select ");
        String sRelationTableName = "WCMMetaRelation" + _oViewInfo.getId();
        // 拼接所有默认字段
        appendDefaultSelectFields(sbSQL, sRelationTableName);
        sbSQL.append("\n");
        int nSize = fields.size();
        // Columns follow the FIELDORDER descending order from getViewFields and come after the
        // default fields, so each one starts with a comma. Each is qualified with WCMMetaTable
        // plus the field's table name. When the view name differs from the DB name, the DB column
        // is aliased, as in WCMMetaTableNews.TITLE Headline.
        for (int i = 0; i < nSize; i++) {
            MetaViewField field = (MetaViewField) fields.getAt(i);
            if (field == null) {
                continue;
            }
            sbSQL.append(",");
            if (field.getName().equalsIgnoreCase(field.getDBName())) {
                sbSQL.append("WCMMetaTable");
                sbSQL.append(field.getTableName());
                sbSQL.append(".");
                sbSQL.append(field.getName());
            } else {
                sbSQL.append("WCMMetaTable");
                sbSQL.append(field.getTableName());
                sbSQL.append(".");
                sbSQL.append(field.getDBName());
                sbSQL.append(" ");
                sbSQL.append(field.getName());
            }
        }
        sbSQL.append("\n");
        sbSQL.append(" from ");
        sbSQL.append(sRelationTableName);
        sbSQL.append("\n");
        // The FROM clause starts at the relation table and left-joins the main table, then each
        // additional table ordered by TableName, on relation.<Table>ID = <Table>.MetaDataId.
        // Relation rows are kept even where a joined table has no match.
        String sMainTableName = MetaDataConstants.makeTrueTableName(_oViewInfo.getMainTableName());
        // 拼接关联表语句
        appendLeftJoinWithRelationTable(sbSQL, sRelationTableName, sMainTableName);
        sbSQL.append("\n");
        MetaDBTables oOtherTables = _oViewInfo.getOtherTables(null, new WCMFilter("", "", "", "TableName"));
        int nSize1 = oOtherTables.size();
        for (int i = 0; i < nSize1; i++) {
            MetaDBTable table = (MetaDBTable) oOtherTables.getAt(i);
            if (table == null) {
                continue;
            }
            String sCurrTableName = MetaDataConstants.makeTrueTableName(table.getName());
            appendLeftJoinWithRelationTable(sbSQL, sRelationTableName, sCurrTableName);
            sbSQL.append("\n");
        }
        return sbSQL.toString();
    }

    /**
     * Emits the default fields from the relation table, separated by commas with none before the
     * first, as in R.A,R.B for two keys. The view fields that follow add their own leading commas.
     */
    private void appendDefaultSelectFields(StringBuffer _sbSQL, String _sTableName) {
        // 拼接所有默认字段
        for (int i = 0; i < MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount(); i++) {
            MetaDataType fieldType = MetaDataConstants.DEFAULT_FIELDS.getDataTypeAt(i);
            String sFieldName = fieldType.getKey();
            if (i > 0) {
                _sbSQL.append(",");
            }
            _sbSQL.append(_sTableName);
            _sbSQL.append(".");
            _sbSQL.append(sFieldName);
        }
    }

    private void appendLeftJoinWithRelationTable(StringBuffer _sbSQL, String _sRelationTableName, String _sTableName) {
        // Produces " left outer join  T on R.TID=T.MetaDataId". The relation column is the joined
        // table's physical name plus ID, the same name createViewRelationTable gives it.
        String sIdFieldName = _sTableName + "ID";
        _sbSQL.append(" left outer join ");
        _sbSQL.append(" ");
        _sbSQL.append(_sTableName);
        _sbSQL.append(" on ");
        _sbSQL.append(_sRelationTableName);
        _sbSQL.append(".");
        _sbSQL.append(sIdFieldName);
        _sbSQL.append("=");
        _sbSQL.append(_sTableName);
        _sbSQL.append(".");
        _sbSQL.append("MetaDataId");
    }

    /**
     * 删除元数据字段定义[同时删除物理表中对应的字段]<br>
     * 失败则向上抛出异常，删除视图字段、按新的视图重新建立相关联视图<br>
     * 
     * @param _currUser
     *            当前操纵用户
     * @param _oDBFieldInfo
     *            元数据字段定义对象
     * @throws WCMException
     *             删除过程中可能出现的异常
     */
    @Override
    public void delete(User _currUser, MetaDBField _oDBFieldInfo) throws WCMException {
        DBType dbType = m_oDBMgr.getDBType();
        String sTableName = MetaDataConstants.makeTrueTableName(_oDBFieldInfo.getTableName());
        // The column name is trimmed and upper-cased for both the lookup and the drop. If
        // DBManager has no such column, only the definition and the view references are removed.
        String sFieldName = _oDBFieldInfo.getName().trim().toUpperCase();
        // 如果_sTableName，sFieldName在物理表中存在，则需要删除此字段，否则直接删除元数据定义就可以
        if (m_oDBMgr.getFieldInfo(sTableName, sFieldName) != null) {
            // 删除物理表字段
            String sDropSQL = null;
            try {
                // 生成删除列SQL
                sDropSQL = dbType.sqlDropField(sTableName, sFieldName);
            } catch (Exception e) {
                throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label9", "生成删除字段脚本出错！"), e);
            }
            // After the drop, the column is removed from the cached table info directly instead of
            // reloading the whole table.
            m_oDBMgr.sqlExecuteUpdate(sDropSQL);
            // 同时需要删除缓存
            m_oDBMgr.getTableInfos().getTableInfo(sTableName).removeFieldInfo(sFieldName);
        }
        // 删除元数据字段定义
        _oDBFieldInfo.delete(_currUser);
        // 查询出引用了当前字段的视图列表，用以重新创建关联视图
        WCMFilter filter = new WCMFilter("",
                "exists(select XWCMViewFieldInfo.ViewId from XWCMViewFieldInfo where XWCMViewFieldInfo.DBField=? and XWCMViewInfo.ViewInfoId=XWCMViewFieldInfo.ViewId)",
                "");
        // The views are queried before the view fields are removed, because the exists clause
        // finds views through those view-field rows. In the reverse order the list would come back
        // empty and no view would be rebuilt.
        filter.addSearchValues(_oDBFieldInfo.getId());
        MetaViews views = MetaViews.openWCMObjs(_currUser, filter);
        // 查询物理字段下面关联的所有的视图字段
        filter = new WCMFilter("", "DBField=?", "");
        filter.addSearchValues(_oDBFieldInfo.getId());
        MetaViewFields viewFields = MetaViewFields.openWCMObjs(_currUser, filter);
        // 如果存在相关联的视图字段则删除
        viewFields.removeAll(true);
        // Each affected view is rebuilt once the column and its view fields are gone.
        recreateViewRelations(_currUser, views);
    }

    /**
     * 删除表定义对象[先删除表中的字段、再删除表定义对象]<br>
     * 删除所有以此表作为主表的视图，并从以此表作为关联表的视图中移除此表<br>
     * 
     * @param _currUser
     *            当前操纵用户
     * @param _oTableInfo
     *            需要删除的表定义对象
     * @throws WCMException
     *             删除表过程中的异常
     *             <p>
     *             说明：由于处理时过于复杂，部分步骤的异常被忽略，但尽量记录至日志
     *             </p>
     */
    @Override
    public void delete(User _currUser, MetaDBTable _oTableInfo) throws WCMException {
        // 删除表时，先删除引用此表的视图下的文档
        try {
            // Documents of views that use the table, as main or additional table, are deleted
            // first. The whole loop shares one try, so a failure stops the remaining document
            // deletions but not the removal of the table.
            MetaViews oMetaViews = getViewsUsingTable(_oTableInfo);
            int nSize = oMetaViews.size();
            for (int i = 0; i < nSize; i++) {
                MetaView oMetaView = (MetaView) oMetaViews.getAt(i);
                if (oMetaView == null) {
                    continue;
                }
                WCMFilter filter = new WCMFilter("", "", "");
                // The where clause is docKind=<viewId>, for example docKind=7.
                filter.setWhere(new StringBuilder().append("docKind=").append(oMetaView.getId()).toString());
                Documents oDocuments = Documents.openWCMObjs(_currUser, filter);
                int nInnerSize = oDocuments.size();
                for (int j = 0; j < nInnerSize; j++) {
                    Document oDocument = (Document) oDocuments.getAt(j);
                    if (oDocument == null) {
                        continue;
                    }
                    m_oDocumentMgr.delete(oDocument, null, true);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        // 删除表字段
        try {
            // Field definitions are deleted through their own delete, not through delete(User,
            // MetaDBField), so no column is dropped one by one; the next step drops the whole
            // table. Each failure is logged and the loop continues.
            MetaDBFields oDBFields = getDFieldInfos(_currUser, _oTableInfo, null);
            int nSize = oDBFields.size();
            for (int i = 0; i < nSize; i++) {
                MetaDBField oDBField = (MetaDBField) oDBFields.getAt(i);
                if (oDBField == null) {
                    continue;
                }
                try {
                    oDBField.delete(_currUser);
                } catch (Exception oInnerException) {
                    logger.error(oInnerException);
                }
            }
        } catch (Exception oOuterException) {
            logger.error(oOuterException);
        }
        // 如果在数据库元数据中表存在，则需要删除对应的物理表
        try {
            DBType dbType = m_oDBMgr.getDBType();
            String sTableName = MetaDataConstants.makeTrueTableName(_oTableInfo.getName());
            // 如果_sTableName在物理表中存在，则需要删除此表，否则，直接删除表定义就可以
            if (m_oDBMgr.getTableInfo(sTableName) != null) {
                String sDropSQL = null;
                try {
                    // 生成删除表的语句
                    sDropSQL = dbType.sqlDropTable(sTableName);
                } catch (Exception e) {
                    throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label10", "生成删除表脚本出错！"), e);
                }
                m_oDBMgr.sqlExecuteUpdate(sDropSQL);
                // 需要删除缓存中的相同表
                m_oDBMgr.getTableInfos().removeTableInfo(sTableName);
            }
        } catch (Exception oOuterException) {
            logger.error(oOuterException);
        }
        // 尝试删除表定义
        try {
            _oTableInfo.delete(_currUser);
        } catch (Exception oOuterException) {
            logger.error(oOuterException);
        }
        // Views with this table as main table are matched by name, not by id. Each goes through
        // delete(User, MetaView), which removes its application directory and, for a multi-table
        // view, its relation table and database view.
        WCMFilter filter = new WCMFilter("", "MainTableName=?", "");
        filter.addSearchValues(_oTableInfo.getName());
        MetaViews views = MetaViews.openWCMObjs(_currUser, filter);
        int nSize = views.size();
        for (int i = 0; i < nSize; i++) {
            MetaView view = (MetaView) views.getAt(i);
            if (view == null) {
                continue;
            }
            // 删除视图信息、视图字段与视图
            try {
                delete(_currUser, view);
            } catch (Exception oInnerException) {
                logger.error(oInnerException);
            }
        }
        // 查询以此表作为关联表的视图，并移除关联
        filter = new WCMFilter("",
                "exists(select XWCMViewOtherTables.ViewId from XWCMViewOtherTables where XWCMViewOtherTables.TableId=? and XWCMViewInfo.ViewInfoId=XWCMViewOtherTables.ViewId)",
                "");
        // The views using the table as an additional table must be read before their
        // XWCMViewOtherTables rows are deleted on the next line, because the exists clause depends
        // on those rows.
        filter.addSearchValues(_oTableInfo.getId());
        views = MetaViews.openWCMObjs(_currUser, filter);
        m_oDBMgr.sqlExecuteUpdate("delete from XWCMViewOtherTables where TableId=" + _oTableInfo.getId());
        // 只查询视图对应的显示字段列表
        String sWhere = "tableId=" + _oTableInfo.getId();
        int nSize1 = views.size();
        for (int i = 0; i < nSize1; i++) {
            MetaView oView = (MetaView) views.getAt(i);
            if (oView == null) {
                continue;
            }
            // 删除对应的显示字段
            MetaViewFields oMetaViewFields = getViewFields(_currUser, oView, new WCMFilter("", sWhere, ""));
            int nSize2 = oMetaViewFields.size();
            for (int j = 0; j < nSize2; j++) {
                MetaViewField oMetaViewField = (MetaViewField) oMetaViewFields.getAt(j);
                if (oMetaViewField == null) {
                    continue;
                }
                // 如果关联表中的字段也在里面需要删除
                oMetaViewField.delete(_currUser);
            }
            // 如果此时已没有其他关联表
            // 则需要删除对应的关联视图
            MetaDBTables oMetaDBTables = oView.getOtherTables(_currUser, new WCMFilter("", "", "", "TableName"));
            // A view left with no additional table drops its database view, with a failure only
            // printed to standard error. It is then renamed back to its main table name, the
            // naming used for single-table views, and saved without a user.
            if (oMetaDBTables.isEmpty()) {
                try {
                    // 尝试删除对应的数据库视图
                    DBManager.getDBManager().sqlExecuteUpdate("drop view " + oView.getName());
                } catch (Exception e) {
                    System.err.println(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label11", "增加之前删除视图失败！SQL=drop view ") + oView.getName());
                    System.err.println(e.getMessage());
                }
                oView.setName(oView.getMainTableName());
                oView.save();
            }
        }
        // Unlike the earlier steps, these queries and this rebuild sit outside any try, so their
        // exceptions reach the caller; recreateViewRelations itself logs per view.
        recreateViewRelations(_currUser, views);
    }

    /**
     * 获取指定表的字段定义列表
     * 
     * @param _currUser
     *            当前用户
     * @param _oDBTableInfo
     *            指定表字段定义对象
     * @param _extraFilter
     *            检索的条件，不包含表、用户等方面的过滤
     * @return 字段列表
     * @throws WCMException
     *             当查询出错时可能抛出异常
     */
    @Override
    public MetaDBFields getDFieldInfos(User _currUser, MetaDBTable _oDBTableInfo, WCMFilter _extraFilter) throws WCMException {
        // The query is always limited to the given table's TABLEID, and the extra filter is merged
        // in. Every caller in this class passes null.
        WCMFilter filter = new WCMFilter("", "TABLEID=?", "");
        filter.addSearchValues(_oDBTableInfo.getId());
        filter.mergeWith(_extraFilter);
        return MetaDBFields.openWCMObjs(_currUser, filter);
    }

    /**
     * 创建多表关联视图实体，并同步重新创建视图应用发布<br>
     */
    @Override
    public String createViewRelations(User _currUser, MetaView _oView) throws WCMException {
        // This overload also regenerates the view's application.
        return createViewRelations(_currUser, _oView, true);
    }

    /**
     * 创建多表关联视图[实体]与应用<br>
     * 
     * @param _currUser
     *            当前用户
     * @param _oView
     *            视图对象的定义
     * @param generateApplication
     *            是否同时产生视图对应的应用[JSP页面等]
     * @return 始终返回null
     */
    @Override
    public String createViewRelations(User _currUser, MetaView _oView, boolean generateApplication) throws WCMException {
        // 获取视图元素定义
        MetaDBTables tables = _oView.getOtherTables(_currUser, new WCMFilter("", "", "", "TableName"));
        // The relation table is ensured first. createViewRelationTable returns at once when there
        // are no additional tables, so a single-table view only gets its application regenerated.
        createViewRelationTable(_oView, tables);
        if (!tables.isEmpty()) {
            // The definition is renamed to WCMMetaView<id> and saved before the DDL is built,
            // because both createDDLSQL and the drop statement use the view's name.
            String sViewName = "WCMMetaView" + _oView.getId();
            // 验证是否能够修改并锁定视图
            _oView.validCanEditAndLock(_currUser);
            _oView.setName(sViewName);
            _oView.save(_currUser);
            String sDDLSQL = createDDLSQL(_oView);
            if (!CMyString.isEmpty(sDDLSQL)) {
                try {
                    // Drops any previous database view under that name, ignoring the failure when
                    // none exists yet, then creates the view afresh and reloads its cache entry.
                    DBManager.getDBManager().sqlExecuteUpdate("drop view " + _oView.getName());
                } catch (Exception e) {
                    // 视图可能还不存在，忽略
                }
                DBManager.getDBManager().sqlExecuteUpdate(sDDLSQL);
                // 刷新数据库管理器缓存
                DBManager.getDBManager().reloadTableInfo(_oView.getName());
            }
        }
        if (generateApplication)
            createViewApplication(_oView);
        // The method returns null on every path, so callers get no DDL back.
        return null;
    }

    /**
     * 生成该视图应用<br>
     * 从文件系统中获取模板文件，转换成应用
     * 
     * @param _oView
     *            需要产生的应用
     */
    @Override
    public void createViewApplication0(MetaView _oView) throws WCMException {
        // 1：从默认模板路径中进行生成
        String sApplicationPath = MetaDataDefHelper.getViewApplicationRootPath();
        // Three template passes all write into <root><viewId>/: the shared template directory,
        // then an optional directory under customtemplates, then the view's own
        // <root><viewId>/template/. A later pass overwrites same-named output from an earlier one,
        // so the view's own templates win.
        String sTemplatePath = sApplicationPath + "template" + File.separatorChar;
        // 生成当前节点的应用
        createViewApplication(_oView, sTemplatePath, sApplicationPath);
        // 2:从自定义模板路径中进行生成
        String sCustomTemplatePath = _oView.getTemplatePath();
        // An empty path, or the literal template in any case, skips the custom pass.
        if (!CMyString.isEmpty(sCustomTemplatePath) && !"template".equalsIgnoreCase(sCustomTemplatePath)) {// 如果用户选的模板路径与默认路径相同，直接跳过。
            String sCustomTemplateFullPath = sApplicationPath + "customtemplates" + File.separatorChar + sCustomTemplatePath;
            // 生成当前节点的应用
            createViewApplication(_oView, sCustomTemplateFullPath, sApplicationPath);
        }
        // 3:从视图自身的模板路径中进行生成
        sTemplatePath = sApplicationPath + _oView.getId() + File.separatorChar + "template" + File.separatorChar;
        // 生成当前节点的应用
        createViewApplication(_oView, sTemplatePath, sApplicationPath);
        // 更新下时间
        CMyDateTime now = CMyDateTime.now();
        // The attribute records the generation time as timestamp text with its spaces removed. The
        // view is then saved without a user.
        _oView.setAttribute(now.toTimestamp().toString().replace(" ", ""));
        _oView.save();
    }

    /**
     * 生成该视图应用<br>
     * 从文件系统中获取模板文件，转换成应用,并且通知集群内其它节点执行刷新操作
     * 
     * @param _oView
     *            需要产生的应用
     */
    @Override
    public void createViewApplication(MetaView _oView) throws WCMException {
        // Generation runs locally first. The cluster message META.CR carries the view id as its
        // only parameter, and a failed send is only logged.
        createViewApplication0(_oView);
        IClusterMsgCenter clusterMsgCenter = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
        String[] pParameters = { String.valueOf(_oView.getId()) };
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("start to notify other cluster node create view application.");
            }
            clusterMsgCenter.send("META.CR", pParameters, true);
            if (logger.isDebugEnabled()) {
                logger.debug("end to notify other cluster node create view application.");
            }
        } catch (Exception ex) {
            logger.error("Fail to notify other cluster node.", ex);
        }
    }

    /**
     * 创建关联表[如果不存在]<br>
     * 并为每个关联的数据表增加对应的ID字段，以及默认字段<br>
     * 
     * @param _oOwnerView
     *            所属的视图
     * @param _otherTables
     *            其他需要创建的表列表
     */
    private void createViewRelationTable(MetaView _oOwnerView, MetaDBTables _otherTables) throws WCMException {
        // A null or empty list returns without touching the database.
        if (_otherTables == null || _otherTables.isEmpty()) {
            return;
        }
        boolean bNeedReloadCache = false;
        // 首先创建表
        String sRelationTableName = "WCMMetaRelation" + _oOwnerView.getId();
        // The relation table is WCMMetaRelation<viewId>. When it is missing, it is created with
        // primary key WCMMetaRelation<viewId>ID plus a non-nullable ID column for the main table
        // with default 0.
        TableInfo tableInfo = m_oDBMgr.getTableInfo(sRelationTableName);
        // 如果表为空,则创建此关联表
        if (tableInfo == null) {
            String sCreateNewTableSQL = m_oDBMgr.getDBType().sqlCreateTableWithPrimary(sRelationTableName, sRelationTableName + "ID");
            m_oDBMgr.sqlExecuteUpdate(sCreateNewTableSQL);
            // 增加主表id字段
            String sMainTableIdName = MetaDataConstants.makeTrueTableName(_oOwnerView.getMainTableName()) + "ID";
            String sAppendMainTableId = m_oDBMgr.getDBType().sqlAddField(sRelationTableName, sMainTableIdName, 4, 0, false, "0", 0);
            m_oDBMgr.sqlExecuteUpdate(sAppendMainTableId);
            // 重新加载缓存
            m_oDBMgr.reloadTableInfo(sRelationTableName);
        }
        int nSize = _otherTables.size();
        for (int i = 0; i < nSize; i++) {
            MetaDBTable table = (MetaDBTable) _otherTables.getAt(i);
            String sCurrIdFieldName = MetaDataConstants.makeTrueTableName(table.getName()) + "ID";
            // tableInfo keeps the value read before creation. For a newly created table, every
            // additional table's ID column is therefore added without a per-column check; for an
            // existing table only missing columns are added, so adding table C to a view adds just
            // CID.
            if (tableInfo == null || tableInfo.getFieldInfo(sCurrIdFieldName) == null) {
                String sCreateSQL = m_oDBMgr.getDBType().sqlAddField(sRelationTableName, sCurrIdFieldName, 4, 0, false, "0", 0);
                m_oDBMgr.sqlExecuteUpdate(sCreateSQL);
                bNeedReloadCache = true;
            }
        }
        // Default fields go into the relation table with a null owner, so no creator-defined
        // fields are added to it.
        appendDefaultFields(sRelationTableName, null);
        if (bNeedReloadCache)
            m_oDBMgr.reloadTableInfo(sRelationTableName);
    }

    /**
     * 创建视图应用
     * 
     * @param _oView
     *            视图定义对象
     * @param _sTemplatePath
     *            模板路径
     * @param _sApplicationPath
     *            应用生成路径
     * @return 如果模板目录下有文件处理，则返回true
     */
    @Override
    public boolean createViewApplication(MetaView _oView, String _sTemplatePath, String _sApplicationPath) throws WCMException {
        // Only regular files directly inside the template directory are processed; subdirectories
        // are skipped. A missing directory returns false.
        FileStore oViewSelfTemplatePath = new FileService(_sTemplatePath);
        if (!oViewSelfTemplatePath.exists()) {
            return false;
        }
        boolean bCreatedFile = false;
        FileStore[] subFiles = oViewSelfTemplatePath.listFiles();
        for (int i = 0; i < subFiles.length; i++) {
            // 跳过目录
            if (subFiles[i].isDirectory()) {
                continue;
            }
            // The flag only records that a non-directory file was found. Any failure while
            // processing that file throws instead of returning.
            bCreatedFile = true;
            // 读取模板内容
            String sTemplateContent = null;
            String sApplicationContent = null;
            try {
                String sFilePath = subFiles[i].getAbsolutePath();
                // Each template's charset is detected separately through CharsetDetector before
                // the file is read.
                String sFileEncoding = CharsetDetector.detect(sFilePath);
                sTemplateContent = CMyFile.readFile(sFilePath, sFileEncoding);
            } catch (Exception e) {
                throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label14", "读取文件[") + subFiles[i].getAbsolutePath() + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label15", "]出现异常！"), e);
            }
            try {
                // 解析文件转换成应用
                TagDocument oTagDocument = TagDocumentReader.read(sTemplateContent);
                if (oTagDocument == null) {
                    throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label16", "解析模板文件[")
                            + subFiles[i].getAbsolutePath() + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label17", "]失败！"));
                }
                // The view becomes the page's publish element, so the template's tags are resolved
                // against this view. The first parse result is taken as the generated text.
                PublishTaskContext oTaskContext = new PublishTaskContext(null, null);
                IPublishElement pagePublishElement = PublishElementFactory.makeElementFrom(_oView);
                PublishPageContext oPageContext = new PublishPageContext(pagePublishElement, oTaskContext);
                PublishTagContext oTagContext = new PublishTagContext(oPageContext);
                String[] results = TagParseHelper.parseItems(oTagDocument.getItems(), oTagContext);
                sApplicationContent = results[0];
            } catch (Exception e) {
                throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label16", "解析模板文件[")
                        + subFiles[i].getAbsolutePath() + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label15", "]出现异常！"), e);
            }

            // 写入文件：.jsp文件编码取系统配置METADATA_JSP_FILEENCODING(默认为GB2312)，其余文件编码为utf-8
            String sResourceFileEncoding = "utf-8";
            // Output ending in .jsp, tested case-sensitively, uses the METADATA_JSP_FILEENCODING
            // setting with GB2312 as fallback. All other files are written as utf-8. The setting
            // is read again for each file.
            String sJspFileEncoding = ConfigServer.getServer().getSysConfigValue("METADATA_JSP_FILEENCODING", "GB2312");
            String sFileName = subFiles[i].getName();
            String sEncoding = sResourceFileEncoding;
            if (sFileName.endsWith(".jsp")) {
                sEncoding = sJspFileEncoding;
            }
            try {
                // Output goes to <applicationPath><viewId>/<fileName>; view 12 and list.jsp give
                // <applicationPath>12/list.jsp with the platform separator. When
                // OPENDATA_GENERATEPATH is configured, the same content is also written under its
                // value, joined without adding a separator.
                CMyFile.writeFile(_sApplicationPath + _oView.getId() + File.separatorChar + sFileName, sApplicationContent, sEncoding);
                String openDataPath = "OPENDATA_GENERATEPATH";
                Config config = ConfigServer.getServer().getSysConfig(openDataPath);
                if (config != null) {// 如果未配置该路径，则不进行generate路径的写入
                    CMyFile.writeFile(config.getValue() + _oView.getId() + File.separatorChar + sFileName, sApplicationContent, sEncoding);
                }

            } catch (Exception e) {
                throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label18", "写文件[") + _sApplicationPath + subFiles[i].getName()
                        + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label15", "]出现异常！"), e);
            }
        }
        return bCreatedFile;
    }

    /**
     * 获取视图字段定义对象，若没有则返回有空的MetaViewFields
     * 
     * @param _currUser
     *            当前用户
     * @param _oView
     *            视图定义对象
     * @param _extraFilter
     *            检索的条件，不包含表、用户等方面的过滤
     * @return 该视图的字段定义列表
     * @throws WCMException
     *             查询字段出错定义表时抛出异常
     */
    @Override
    public MetaViewFields getViewFields(User _currUser, MetaView _oView, WCMFilter _extraFilter) throws WCMException {
        // Fields are ordered by FIELDORDER descending, and this order becomes the column order in
        // createDDLSQL.
        WCMFilter filter = new WCMFilter("", "ViewId=?", "");
        filter.addSearchValues(_oView.getId());
        // 按照字段的序号进行排序
        filter.setOrder("FIELDORDER" + " desc");
        filter.mergeWith(_extraFilter);
        return MetaViewFields.openWCMObjs(_currUser, filter);
    }

    /**
     * 向元数据表中附上额外的默认元数据字段定义<br>
     * 
     * @param _currUser
     *            当前用户
     * @param _oTable
     *            元数据表的定义对象
     * @throws WCMException
     *             添加字段过程中可能出现的异常；表不存在时仅记录日志
     */
    @Override
    public void appendDefaultFields(User _currUser, MetaDBTable _oTable) throws WCMException {
        // Resolves the physical name and passes the owner, so creator-supplied default fields are
        // added as well.
        String sTableName = MetaDataConstants.makeTrueTableName(_oTable.getName());
        appendDefaultFields(sTableName, _oTable);
    }

    private void appendDefaultFields(String _sTableName, MetaDBTable _oOwnerTable) throws WCMException {
        // 获取表结构
        TableInfo tableInfo = m_oDBMgr.getTableInfo(_sTableName);
        // For an unknown table the method only logs and returns, so neither the standard default
        // fields nor creator fields are added.
        if (tableInfo == null) {
            logger.info(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label19", "指定的表[") + _sTableName + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label20", "]不存在！"));
            return;
        }
        boolean bCreateNewField = false;
        for (int i = 0; i < MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount(); i++) {
            MetaDataType fieldType = MetaDataConstants.DEFAULT_FIELDS.getDataTypeAt(i);
            String sFieldName = fieldType.getKey();
            // Existing default columns are skipped, which makes the call repeatable. New ones are
            // nullable, take the type and maximum length of their MetaDataType, and have no
            // default value.
            if (tableInfo.getFieldInfo(sFieldName) != null) {// 判断默认字段是否已经存在
                logger.info(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label19", "指定的表[") + _sTableName
                        + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label21", "]的字段[") + sFieldName + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label2", "]已经存在！"));
                continue;
            }
            bCreateNewField = true;
            String sCreateSQL = m_oDBMgr.getDBType().sqlAddField(_sTableName, sFieldName, fieldType.getSqlDataType(), fieldType.getMaxLength(), true, null, 0);
            m_oDBMgr.sqlExecuteUpdate(sCreateSQL);
        }
        // Creator fields are saved through the private save with the cache reload off. The reload
        // below happens only when a standard default column was added.
        createDefaultFieldsByPreTableName(_sTableName, _oOwnerTable);
        if (bCreateNewField) {
            // 重新加载信息
            m_oDBMgr.reloadTableInfo(_sTableName);
        }

    }

    /**
     * 根据表名创建默认的字段
     * 
     * @param _sTableName
     * @param _oOwnerTable
     */
    private void createDefaultFieldsByPreTableName(String _sTableName, MetaDBTable _oOwnerTable) throws WCMException {
        // Only table definitions get creator fields; relation tables pass null.
        if (_oOwnerTable == null) {
            return;
        }
        // The factory picks creators by physical table name. Each field they return goes through
        // the full field save as the logged-in user, which creates both its definition and its
        // physical column.
        List<IDefaultFieldsCreator> arDefaultFieldsCreators = DefaultFieldsFactory.createDefaultFieldsCreator(_sTableName);
        int nSize = arDefaultFieldsCreators.size();
        for (int i = 0; i < nSize; i++) {
            IDefaultFieldsCreator oCreator = arDefaultFieldsCreators.get(i);
            List<MetaDBField> arFields = oCreator.toDefaultFields();
            int nFieldSize = arFields.size();
            for (int nFieldIndex = 0; nFieldIndex < nFieldSize; nFieldIndex++) {
                MetaDBField field = arFields.get(nFieldIndex);
                save(ContextHelper.getLoginUser(), _oOwnerTable, field, false);
            }
        }
    }

    /**
     * 为视图字段创建相关的物理字段[如果不存在，则创建]，若已经存在，则仅仅关联<br>
     * 
     * @param _currUser
     *            当前用户
     * @param _ownerView
     *            视图所属的定义
     * @param _oViewField
     *            视图字段定义对象
     * @throws WCMException
     *             可能出现的异常
     */
    private MetaDBField createDBFieldFromViewField(User _currUser, MetaView _ownerView, MetaViewField _oViewField) throws WCMException {
        // The view field's name is also used as the physical column name on the main table.
        String sDBFieldName = _oViewField.getName();
        // 如果物理表中存在此字段
        if (m_oDBMgr.getFieldInfo(MetaDataConstants.makeTrueTableName(_ownerView.getMainTableName()), sDBFieldName) != null) {
            // 根据表名查询获取
            String sWhere = "TableName=? and FieldName=?";
            WCMFilter filter = new WCMFilter("", sWhere, "");
            filter.addSearchValues(_ownerView.getMainTableName());
            filter.addSearchValues(sDBFieldName);
            MetaDBFields dbFields = MetaDBFields.openWCMObjs(_currUser, filter);
            // A physical column without a stored definition is treated as inconsistent data and
            // aborts the save. When several definitions match, the first one is used.
            if (dbFields.isEmpty()) {
                throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label22", "数据有误，字段[") + sDBFieldName + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label23", "]在数据表[")
                        + _ownerView.getMainTableName() + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label24", "]结构中没有描述"));
            }
            return (MetaDBField) dbFields.getAt(0);
        }
        // 如果不存在，根据视图字段的定义信息，创建物理字段，然后返回
        MetaDBField oDBField = MetaDBField.createNewInstance();
        // 复制物理字段定义表中存在的视图字段属性
        TableInfo tableInfo = DBManager.getDBManager().getTableInfo("XWCMDBFIELDINFO");
        // Only properties whose names are columns of XWCMDBFIELDINFO are copied, so view-only
        // attributes are dropped. Table, name and display name are then set explicitly.
        Hashtable hViewField = _oViewField.getProperties();
        for (Enumeration enKeys = hViewField.keys(); enKeys.hasMoreElements();) {
            String sPropName = (String) enKeys.nextElement();
            if (tableInfo.getFieldInfo(sPropName) == null) {
                continue;
            }
            oDBField.setProperty(sPropName, hViewField.get(sPropName));
        }
        // 重新设置下tableId与Tablename
        oDBField.setTableId(_ownerView.getMainTableId());
        oDBField.setTableName(_ownerView.getMainTableName());
        // 重新设置下字段名称与别名称
        oDBField.setName(_oViewField.getName());
        oDBField.setAnotherName(_oViewField.getAnotherName());
        // The public save creates the physical column and reloads the cache, and the saved
        // definition is returned.
        return save(_currUser, _ownerView.getMainTable(), oDBField);
    }

    /**
     * 创建视图字段[如果不存在]<br>
     * 
     * @param _currUser
     *            当前用户
     * @param _oOwnerView
     *            所属视图的定义对象
     * @param _oDBField
     *            物理字段定义对象
     * @return ViewField 创建新的视图字段，已存在时返回null
     * @throws WCMException
     *             可能出现的异常
     */
    private MetaViewField createViewFieldFromDBField(User _currUser, MetaView _oOwnerView, MetaDBField _oDBField) throws WCMException {
        // The query returns the id of an existing view field for this view and physical field. A
        // positive id means nothing is created and null is returned.
        int nViewFieldId = m_oDBMgr.sqlExecuteIntQuery(SQL_QUERY_VIEWFIELDS_BY_DBFIELD, new int[] { _oOwnerView.getId(), _oDBField.getId() });
        if (nViewFieldId > 0) {
            return null;
        }
        MetaViewField oViewField = MetaViewField.createNewInstance();
        // 复制视图字段定义表中存在的物理字段属性
        TableInfo tableInfo = DBManager.getDBManager().getTableInfo("XWCMVIEWFIELDINFO");
        Hashtable hDBFieldProperties = _oDBField.getProperties();
        for (Enumeration enKeys = hDBFieldProperties.keys(); enKeys.hasMoreElements();) {
            String sPropName = (String) enKeys.nextElement();
            if (tableInfo.getFieldInfo(sPropName) == null) {
                continue;
            }
            oViewField.setProperty(sPropName, hDBFieldProperties.get(sPropName));
        }
        oViewField.setView(_oOwnerView.getId());
        oViewField.setDBField(_oDBField.getId());
        oViewField.setDBName(_oDBField.getName());
        oViewField.save(_currUser);
        return oViewField;
    }

    /**
     * 设置视图字段列表对应的关联物理元数据字段属性定义。
     * 
     * @param _currUser
     *            当前用户
     * @param _oOwnerView
     *            所属视图对象
     * @param _dbFields
     *            物理字段列表
     * @throws WCMException
     *             当指定元数据表的项列表错误时可能抛出
     */
    @Override
    public void setViewFields(User _currUser, MetaView _oOwnerView, MetaDBFields _dbFields) throws WCMException {
        // 添加字段
        if (_dbFields.isEmpty()) {
            // An empty list removes every view field of the view.
            String sDeleteSQL = "delete from XWCMVIEWFIELDINFO where ViewId=" + _oOwnerView.getId();
            m_oDBMgr.sqlExecuteUpdate(sDeleteSQL);
        } else {
            int nSize = _dbFields.size();
            for (int i = 0; i < nSize; i++) {
                MetaDBField dbField = (MetaDBField) _dbFields.getAt(i);
                if (dbField == null) {
                    continue;
                }
                // Missing view fields are created first, and existing ones are left as they are.
                createViewFieldFromDBField(_currUser, _oOwnerView, dbField);
            }
            // View fields pointing at physical fields outside the list are then deleted. With an
            // id string of 3,5, only fields whose DBFIELD is 3 or 5 remain. The cache is reloaded
            // afterwards because rows were changed by SQL directly.
            String sDeleteSQL = "delete from XWCMVIEWFIELDINFO where ViewId=" + _oOwnerView.getId() + " and DBFIELD not in(" + _dbFields.getIdListAsString() + ")";
            // 删除视图中关联的物理字段不属于当前列表的视图字段定义
            m_oDBMgr.sqlExecuteUpdate(sDeleteSQL);
        }
        // 重新设置视图字段的缓存
        m_oDataDefCacheMgr.reloadViewCache(_oOwnerView.getId());
    }

    /**
     * 删除元数据视图字段定义对象<br>
     * 
     * @param _currUser
     *            当前用户
     * @param _oViewField
     *            视图字段定义对象
     * @throws WCMException
     *             删除过程中可能出现的异常
     */
    @Override
    public void delete(User _currUser, MetaViewField _oViewField) throws WCMException {
        _oViewField.delete(_currUser);
    }

    /**
     * 删除元数据视图定义对象以及视图对应字段列表<br>
     * 
     * @param _currUser
     *            当前用户
     * @param _oView
     *            视图定义
     * @throws WCMException
     *             删除视图过程中可能出现的异常
     */
    @Override
    public void delete(User _currUser, MetaView _oView) throws WCMException {
        // 由于先前可能产生多表关联视图，需要删除多表关联视图、关联表，可能失败，产生的异常记录至系统错误日志，不上抛
        if (_oView.isMultiTable()) {
            // Removing the database view WCMMetaView<id> and the relation table
            // WCMMetaRelation<id> is best effort: each failure is logged and the deletion
            // continues.
            try {
                // 尝试删除关联视图
                String sDropViewSQL = "drop view " + "WCMMetaView" + _oView.getId();
                m_oDBMgr.sqlExecuteUpdate(sDropViewSQL);
            } catch (Exception e) {
                logger.error(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label25", "删除多表视图的关联视图失败！"), e);
            }
            try {
                // 尝试删除关联表
                String sRelationTableName = "WCMMetaRelation" + _oView.getId();
                String sDropTableSQL = "drop table " + sRelationTableName;
                m_oDBMgr.sqlExecuteUpdate(sDropTableSQL);
            } catch (Exception e) {
                logger.error(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label26", "删除多表视图的关联表失败！"), e);
            }
        }
        // 删除应用
        CMyFile.deleteDir(MetaDataDefHelper.getViewApplicationRootPath() + _oView.getId());
        // 删除视图各字段
        String sDeleteFieldsSQL = "delete from XWCMVIEWFIELDINFO where ViewId=" + _oView.getId();
        // All of the view's fields are removed with one statement before the view definition
        // itself is deleted.
        m_oDBMgr.sqlExecuteUpdate(sDeleteFieldsSQL);
        // 尝试删除视图定义
        _oView.delete(_currUser);
        // 清除该视图对应的的文档引用
        IMetaViewEmployerMgr employerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
        // The view is then cleared from its employers through IMetaViewEmployerMgr.
        employerMgr.clearEmployer(_currUser, _oView);
    }

    /**
     * 获取引用指定表的所有视图[主表、关联表]<br>
     * 
     * @param _oTable
     *            指定表定义
     * @return 引用的视图列表，可能为空集合
     * @throws WCMException
     *             查询相关的视图对象出现异常时抛出
     */
    @Override
    public MetaViews getViewsUsingTable(MetaDBTable _oTable) throws WCMException {
        // The same table id is bound twice, once for MainTableId and once for the
        // XWCMViewOtherTables subquery.
        String sWhere = "MainTableId=? or ViewInfoId in(select XWCMViewOtherTables.ViewId from XWCMViewOtherTables where XWCMViewOtherTables.TableId=?)";
        WCMFilter filter = new WCMFilter("", sWhere, "");
        filter.addSearchValues(_oTable.getId());
        filter.addSearchValues(_oTable.getId());
        return MetaViews.openWCMObjs(null, filter);
    }

    /**
     * 获取所有以指定表作为关联表的多表关联视图<br>
     * 
     * @param _oTable
     *            指定的物理表定义对象
     * @return 关联的视图列表，可能为空集合
     * @throws WCMException
     *             查询指定表相关的视图对象时可能抛出异常
     */
    @Override
    public MetaViews getViewsContainsTable(MetaDBTable _oTable) throws WCMException {
        // Unlike getViewsUsingTable, a view that uses the table only as its main table is not
        // returned.
        String sWhere = "ViewInfoId in(select XWCMViewOtherTables.ViewId from XWCMViewOtherTables where XWCMViewOtherTables.TableId=?)";
        WCMFilter filter = new WCMFilter("", sWhere, "");
        filter.addSearchValues(_oTable.getId());
        return MetaViews.openWCMObjs(null, filter);
    }

    /**
     * 更新所有引用指定字段的视图关联<br>
     * 
     * @param _oDBFieldInfo
     *            需要更新关联的字段
     * @throws WCMException
     *             产生视图相关内容抛出的异常不予上抛
     */
    private void createViewRelationsOfDBField(User _currUser, MetaDBField _oDBFieldInfo) throws WCMException {
        // 查询所有包含本字段的视图对象
        MetaViews views = getViewsUsingField(_currUser, _oDBFieldInfo);
        // Views are found through their view fields, so a physical field that no view references
        // rebuilds nothing.
        recreateViewRelations(_currUser, views);
    }

    /**
     * 重新创建视图关联
     * 
     * @param _currUser
     *            当前操作用户
     * @param _views
     *            视图对象列表
     * @throws WCMException
     *             重新创建视图异常
     */
    private void recreateViewRelations(User _currUser, MetaViews _views) throws WCMException {
        // Each view's cache entry is reloaded before its relations are rebuilt. A failure for one
        // view is logged with its description and id, and the loop moves on to the next.
        int nSize = _views.size();
        for (int i = 0; i < nSize; i++) {
            MetaView view = (MetaView) _views.getAt(i);
            // 更新缓存
            m_oDataDefCacheMgr.reloadViewCache(view.getId());
            try {
                createViewRelations(_currUser, view);
            } catch (Throwable e) {
                logger.error(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label27", "产生视图[Name=") + view.getDesc() + "][Id=" + view.getId() + I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label28", "]的相关内容失败！"), e);
            }
        }
    }

    /**
     * 获取引用指定物理字段的所有元数据视图<br>
     * 
     * @param _oDBFieldInfo
     *            需要的物理字段
     * @return 引用该字段的视图列表，可能为空
     * @throws WCMException
     *             转换查询出的视图对象列表出错时抛出异常
     */
    @Override
    public MetaViews getViewsUsingField(User _currUser, MetaDBField _oDBFieldInfo) throws WCMException {
        // 查询所有包含本字段的视图对象
        String sWhere = "exists(select XWCMVIEWFIELDINFO.ViewId from XWCMVIEWFIELDINFO where XWCMVIEWFIELDINFO.DBField=? and XWCMVIEWFIELDINFO.ViewId=XWCMVIEWINFO.VIEWINFOID)";
        WCMFilter filter = new WCMFilter("", sWhere, "");
        filter.addSearchValues(_oDBFieldInfo.getId());
        return MetaViews.openWCMObjs(_currUser, filter);
    }

    /**
     * 将指定的元数据表枚举集合重新同步至数据库中
     * 
     * @param _currUser
     *            执行此次操作的用户
     * @param _oMetaDBTables
     *            需要重新更新到数据库中的元数据表定义枚举集合
     * @throws WCMException
     *             同步时出现的异常
     */
    @Override
    public void recreateAll(User _currUser, MetaDBTables _oMetaDBTables) throws WCMException {
        // Rebuilds the schema from the definitions. Each table is created only if missing, then
        // every defined field absent from the table is added, the cache is reloaded, and each view
        // using the table is rebuilt with its application. Nothing here is caught, so the first
        // error stops the run.
        int nSize = _oMetaDBTables.size();
        for (int i = 0; i < nSize; i++) {
            MetaDBTable dbMetaDBTable = (MetaDBTable) _oMetaDBTables.getAt(i);
            if (dbMetaDBTable == null) {
                continue;
            }
            String sTableName = MetaDataConstants.makeTrueTableName(dbMetaDBTable.getName());
            // 根据表结构重新创建数据库表
            createTableInDB(_currUser, dbMetaDBTable, sTableName);
            // 遍历该表中的每个字段，并按照相关属性在数据库中重新添加相关字段
            MetaDBFields fields = getDFieldInfos(_currUser, dbMetaDBTable, null);
            int nFieldSize = fields.size();
            for (int j = 0; j < nFieldSize; j++) {
                MetaDBField dbField = (MetaDBField) fields.getAt(j);
                // Fields already present in the physical table are skipped, so a rerun adds
                // nothing twice.
                if (dbField == null || m_oDBMgr.getFieldInfo(sTableName, dbField.getName()) != null) {
                    continue;
                }
                createFieldInDB(_currUser, dbField, sTableName);
            }
            m_oDBMgr.reloadTableInfo(sTableName);
            // 更新该表对应的视图
            MetaViews views = getViewsUsingTable(dbMetaDBTable);
            int nViewSize = views.size();
            for (int j = 0; j < nViewSize; j++) {
                MetaView view = (MetaView) views.getAt(j);
                if (view == null) {
                    continue;
                }
                createViewRelations(_currUser, view, true);
            }
        }
    }

    /**
     * 根据给定的元数据视图定义，获取该视图下分类字段所引用的分类定义列表<br>
     * 
     * @param oMetaView
     *            元数据视图定义，如果为null，则表明需要获取关联到任一元数据视图的所有的分类定义
     * @return 分类定义列表，长度可能为0
     * @throws WCMException
     */
    @Override
    public ClassInfos getClassInfosUsingMetaView(User _currUser, MetaView oMetaView) throws WCMException {
        // Builds an exists clause over view fields of type code 10 that are linked by ClassId.
        // With view 9 it contains "and ViewId=9 and ClassId = XWCMCLASSINFO.ClassInfoId"; with
        // null it only requires that the view field's view exists.
        StringBuffer sbWhere = new StringBuffer(200);
        sbWhere.append("exists(select 1 from XWCMViewFieldInfo");
        sbWhere.append(" where fieldType=");
        sbWhere.append(10);
        if (oMetaView != null) {
            sbWhere.append(" and ViewId=").append(oMetaView.getId());
        } else {
            sbWhere.append(" and exists(select 1 from XWCMViewInfo");
            sbWhere.append(" where ViewInfoId=XWCMViewFieldInfo.ViewId)");
        }
        sbWhere.append(" and ClassId = XWCMCLASSINFO.ClassInfoId)");
        WCMFilter filter = new WCMFilter();
        filter.setWhere(sbWhere.toString());
        return ClassInfos.openWCMObjs(_currUser, filter);
    }

    /**
     * 根据给定的分类定义，获取与此关联的元数据视图列表<br>
     * 
     * @param oClassInfo
     *            如果为null，则表明需要获取所有关联到分类的元数据视图定义列表
     * @return 元数据视图列表，可能为空集合
     * @throws WCMException
     */
    @Override
    public MetaViews getMetaViewsUsingClassInfo(User _currUser, ClassInfo oClassInfo) throws WCMException {
        // The reverse lookup: with a class info it filters on ClassId=<id>; with null it requires
        // that the field's ClassId names an existing class info. Both cases correlate to
        // XWCMVIEWINFO through viewId.
        StringBuffer sbWhere = new StringBuffer(200);
        sbWhere.append("exists(select 1 from XWCMViewFieldInfo");
        sbWhere.append(" where fieldType=");
        sbWhere.append(10);
        if (oClassInfo != null) {
            sbWhere.append(" and ClassId=").append(oClassInfo.getId());
        } else {
            sbWhere.append(" and exists(select 1 from XWCMClassInfo");
            sbWhere.append(" where ClassInfoId=XWCMViewFieldInfo.ClassId)");
        }
        sbWhere.append(" and viewId = XWCMVIEWINFO.viewInfoId)");
        WCMFilter filter = new WCMFilter();
        filter.setWhere(sbWhere.toString());
        return MetaViews.openWCMObjs(_currUser, filter);
    }

    /**
     * Builds a single-table view over the table. The description falls back to a fixed literal
     * when the table has no display name, and save(User, MetaView) names the view after the table.
     * Each physical field gets a view field that inherits its properties and is saved directly,
     * bypassing the title, URL and name-uniqueness handling of the view-field save. The
     * application is then generated and announced to the cluster.
     */
    @Override
    public MetaView createViewFromDBTable(MetaDBTable _dbTable) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        MetaView view = MetaView.createNewInstance();
        view.setMainTable(_dbTable);
        view.setDesc(CMyString.isEmpty(_dbTable.getAnotherName()) ? "网站数据02" : _dbTable.getAnotherName());
        save(loginUser, view);// 保存view
        // save default ViewField
        MetaDBFields dbFields = getDFieldInfos(null, _dbTable, null);//获取dbfields
        int nSize = dbFields.size();//保存viewfields
        for (int i = 0; i < nSize; i++) {
            MetaDBField dbField = (MetaDBField) dbFields.getAt(i);
            if (dbField == null) {
                continue;
            }
            MetaViewField viewField = MetaViewField.createNewInstance();
            viewField.setView(view.getId());
            viewField.inheritDBFieldInfo(dbField);
            viewField.save(loginUser);
        }
        //创建view应用
        createViewApplication(view);
        return view;
    }
}
