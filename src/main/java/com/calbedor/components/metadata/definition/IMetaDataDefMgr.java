/*
 * Declares the manager for table definitions, their fields and the views built over them. It reads
 * a table's fields or a view's fields through a filter, saves and deletes each of four kinds
 * (table, field, view, view field) through same-named overloads, generates DDL text for a table or
 * a view, and builds view relations and view applications. Lookup methods answer which views use
 * or contain a table, which views use a field, and how views map to and from class records. Every
 * method reports failure as WCMException. The static type of the argument picks the overload, so
 * delete with a MetaDBField and delete with a MetaDBTable are different operations.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 技术：表结构管理器
 */
public interface IMetaDataDefMgr {

    /**
     * 根据表获取表所有字段
     */
    public MetaDBFields getDFieldInfos(User user, MetaDBTable nTable,
            WCMFilter nFilter) throws WCMException;

    /**
     * 根据视图获取视图关联字段
     */
    public MetaViewFields getViewFields(User user, MetaView nMetaView,
            WCMFilter nFilter) throws WCMException;

    /**
     * 保存表结构
     */
    public MetaDBTable save(User user, MetaDBTable nTableDefInfo)
            throws WCMException;

    /**
     * 保存字段
     */
    public MetaDBField save(User user, MetaDBTable nTableDefInfo,
            MetaDBField nFieldDefInfo) throws WCMException;

    /**
     * 保存视图
     */
    public MetaView save(User nUser, MetaView nMetaView) throws WCMException;

    /**
     * 保存视图关联字段
     */
    public MetaViewField save(User nUser, MetaView nMetaView,
            MetaViewField nMetaViewField) throws WCMException;

    /**
     * 设置视图关联字段
     */
    public void setViewFields(User nUser, MetaView nMetaView,
            MetaDBFields nMetaDBFields) throws WCMException;

    /**
     * 删除字段
     */
    public void delete(User user, MetaDBField nFieldDefInfo)
            throws WCMException;

    /**
     * 删除表结构
     */
    public void delete(User user, MetaDBTable nTableDefInfo)
            throws WCMException;

    /**
     * 删除视图关联字段
     */
    public void delete(User user, MetaViewField nMetaViewField)
            throws WCMException;

    /**
     * 删除视图
     */
    public void delete(User nUser, MetaView nMetaView) throws WCMException;

    /**
     * 创建表结构对应的SQL
     */
    public String createDDLSQL(MetaDBTable nTableDefInfo) throws WCMException;

    /**
     * 创建视图的SQL
     */
    public String createDDLSQL(MetaView nMetaView) throws WCMException;

    /**
     * 创建表关联SQL
     */
    public String createViewRelations(User nUser, MetaView nMetaView)
            throws WCMException;

    /**
     * 创建表关联SQL，并更新相关属性信息
     */
    public String createViewRelations(User nUser, MetaView nMetaView,
            boolean nForUpdate) throws WCMException;

    /**
     * 添加视图操作对象
     */
    public void createViewApplication(MetaView nMetaView) throws WCMException;

    /**
     * 添加视图操作对象0
     */
    public void createViewApplication0(MetaView nMetaView) throws WCMException;

    /**
     * 创建视图应用
     */
    public boolean createViewApplication(MetaView nMetaView, String nOldViewName,
            String nNewViewName) throws WCMException;

    /**
     * Takes the acting user and the table and returns nothing, so the caller sees its effect only
     * through later reads of that table, such as getDFieldInfos.
     */
    public void appendDefaultFields(User nUser, MetaDBTable mdTable)
            throws WCMException;

    /**
     * 根据表结构ID获取使用这张表的所有视图
     */
    public MetaViews getViewsUsingTable(MetaDBTable nTableDefInfo)
            throws WCMException;

    /**
     * 根据表结构ID获取包含这张表的所有视图
     */
    public MetaViews getViewsContainsTable(MetaDBTable nTableDefInfo)
            throws WCMException;

    /**
     * 根据字段ID获得视图字段
     */
    public MetaViewField getMetaViewField(MetaView nView, int nFieldId)
            throws WCMException;

    /**
     * 获取使用某个字段的所有视图
     */
    public MetaViews getViewsUsingField(User user, MetaDBField field)
            throws WCMException;

    /**
     * 重新创建指定的所有表
     */
    public void recreateAll(User user, MetaDBTables tables)
            throws WCMException;

    /**
     * Maps one view to a ClassInfos collection; getMetaViewsUsingClassInfo below does the reverse
     * lookup.
     */
    public ClassInfos getClassInfosUsingMetaView(User user, MetaView metaView)
            throws WCMException;

    /**
     * Reverse of getClassInfosUsingMetaView: starts from one ClassInfo and returns a MetaViews
     * collection.
     */
    public MetaViews getMetaViewsUsingClassInfo(User user, ClassInfo classInfo)
            throws WCMException;

    /**
     * 以一张表为主表创建视图：表的所有字段成为视图字段，并生成视图应用
     */
    public MetaView createViewFromDBTable(MetaDBTable dbTable)
            throws WCMException;

}
