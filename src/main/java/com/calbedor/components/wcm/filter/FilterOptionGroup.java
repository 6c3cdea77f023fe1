/*
 * Stores a filter option group in XWCMFILTEROPTIONGROUP and keeps the FORDER sequence of the
 * groups under one FILTERID contiguous. isValid requires OPTIONGROUPNAME and FORDER on add, or
 * some modification on update. It then calls changeOrder, which shifts sibling groups with one
 * UPDATE and sets this group's own FORDER. getMaxOrder supplies the highest FORDER for the filter,
 * and the static finders wrap the BaseObj lookups. Unlike FilterOption, it handles no picture
 * files and does not override delete.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;

/**
 * 分类过滤器选项组
 * 
 * 
 */
@SuppressWarnings("serial")
public class FilterOptionGroup extends CMSObj {
    public final static int OBJ_TYPE = 1310565549;

    public final static String DB_TABLE_NAME = "XWCMFILTEROPTIONGROUP";

    public final static String DB_ID_NAME = "FILTEROPTIONGROUPID";

    /**
     * Value that changeOrder adds to the FORDER of each shifted sibling group.
     */
    private final static int DIRECTION_MOVE_FORWARD = 1; // 顺序号增加

    private final static int DIRECTION_MOVE_BACK = -1; // 顺序号减少

    private final static int DIRECTION_MOVE_NO = 0; // 顺序号不变

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    // /////////////////////////////////////////////////
    // properties
    // /////////////////////////////////////////////////
    /**
     * 取得OptionGroupName属性
     */
    public String getOptionGroupName() {
        return getPropertyAsString("OPTIONGROUPNAME");
    }

    /**
     * 设置OptionGroupName属性
     */
    public boolean setOptionGroupName(String sOptionGroupName) throws WCMException {
        return setProperty("OPTIONGROUPNAME", sOptionGroupName);
    }

    /**
     * 取得OptionGroupDesc属性
     */
    public String getOptionGroupDesc() {
        return getPropertyAsString("OPTIONGROUPDESC");
    }

    /**
     * 设置OptionGroupDesc属性
     */
    public boolean setOptionGroupDesc(String sOptionGroupDesc) throws WCMException {
        return setProperty("OPTIONGROUPDESC", sOptionGroupDesc);
    }

    /**
     * 取得FilterId属性
     */
    public int getFilterId() {
        return getPropertyAsInt("FILTERID", 0);
    }

    /**
     * 设置FilterId属性
     */
    public boolean setFilterId(int nFilterId) throws WCMException {
        return setProperty("FILTERID", nFilterId);
    }

    /**
     * 取得Order属性
     */
    public int getOrder() {
        return getPropertyAsInt("FORDER", 0);
    }

    /**
     * 设置Order属性
     */
    public boolean setOrder(int nOrder) throws WCMException {
        return setProperty("FORDER", nOrder);
    }

    // 业务逻辑接口方法
    public boolean isValid() throws WCMException {
        // Add mode checks only the name and the order; FILTERID is not checked, and getFilterId()
        // falls back to 0 when it is unset.
        if (isAddMode()) {
            if (getProperty("OPTIONGROUPNAME") == null)
                throw new WCMException(
                        1106,
                        I18NMessage
                                .get(
                                        FilterOptionGroup.class,
                                        "FilterOptionGroup.label1",
                                        "\u5c5e\u6027OptionGroupName\u6ca1\u6709\u8bbe\u7f6e(FilterOptionGroup.isValid)"));
            if (getProperty("FORDER") == null)
                throw new WCMException(
                        1106,
                        I18NMessage
                                .get(
                                        FilterOptionGroup.class,
                                        "FilterOptionGroup.label2",
                                        "\u5c5e\u6027Forder\u6ca1\u6709\u8bbe\u7f6e(FilterOptionGroup.isValid)"));
        } else {
            // An update with no modified property throws code 1107, so ordering is never reworked
            // for an unchanged group.
            if (!isModified()) {
                throw new WCMException(
                        1107,
                        I18NMessage
                                .get(
                                        FilterOptionGroup.class,
                                        "FilterOptionGroup.label3",
                                        "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(FilterOptionGroup.isValid)"));
            }
        }
        // 处理顺序号
        changeOrder();
        // changeOrder has already run at this point, so sibling FORDER values in the database are
        // rewritten as part of validation.
        return true;
    }

    /**
     * Only a new, modified group reaches the base insert; otherwise the call does nothing.
     */
    public void insert(User user) throws WCMException {
        if (isAddMode() && isModified()) {
            super.insert(user);
        }
    }

    /**
     * 更改顺序号
     * 
     * @throws WCMException
     */
    private void changeOrder() throws WCMException {
        // 初始化参数
        int nDirection = DIRECTION_MOVE_NO;
        // Rows whose FORDER lies between nStartOrder and nEndOrder inclusive, under this group's
        // FILTERID, get nDirection added.
        int nStartOrder = 0;
        int nEndOrder = 0;
        int nNewOrder = 0;
        // 新增模式
        if (isAddMode()) {
            // Adding: -1 places the group after the current maximum (max 3 gives 4). Another value
            // first raises the existing groups from that value up; for example, 2 with max 3 moves
            // groups 2..3 to 3..4.
            nNewOrder = getOrder();
            int nMaxOrder = getMaxOrder();
            // 如果顺序号为-1，则默认顺序号为最大的顺序号+1
            if (nNewOrder == -1) {
                setOrder(nMaxOrder + 1);
                return;
            } else {
                nDirection = DIRECTION_MOVE_FORWARD;
                nStartOrder = nNewOrder;
                nEndOrder = nMaxOrder;
            }
        } else {// 更新模式
            // 如果顺序号没有更新，则顺序号不需要做调整处理
            if (!isChangeProperty("FORDER"))
                return;
            // 更新后的顺序号
            nNewOrder = getNewPropertyAsInt("FORDER", -1);
            // Move to end: if getOrder() already equals the maximum, direction stays 0 and the
            // UPDATE changes nothing. Otherwise, e.g. current 1 with max 4, groups 2..4 become
            // 1..3 and this group takes 4.
            if (nNewOrder == -1) {
                int nMaxOrder = getMaxOrder();
                if (nMaxOrder == getOrder()) // 已经是末尾则不需要调整顺序
                    nNewOrder = getOrder();
                else {
                    nDirection = DIRECTION_MOVE_BACK;
                    nStartOrder = getOrder() + 1;
                    nEndOrder = nMaxOrder;
                    nNewOrder = nMaxOrder;
                }
            } else if (nNewOrder > getOrder()) {
                // Moving later, e.g. from 1 to 3: groups 2..3 drop to 1..2.
                nDirection = DIRECTION_MOVE_BACK;
                nStartOrder = getOrder() + 1;
                nEndOrder = nNewOrder;
            } else {
                // Moving earlier, e.g. from 3 to 1: groups 1..2 rise to 2..3.
                nDirection = DIRECTION_MOVE_FORWARD;
                nStartOrder = nNewOrder;
                nEndOrder = getOrder() - 1;
            }
        }
        // 设置更新范围
        String whereClause = "FORDER" + ">=" + nStartOrder + " AND "
                + "FORDER" + " <= " + nEndOrder + " and " + "FILTERID"
                + "=" + getFilterId();
        // 更新顺序号
        String SQL = "UPDATE " + DB_TABLE_NAME + " SET " + "FORDER" + " = "
                + "FORDER" + "+(" + nDirection + ") WHERE " + whereClause;
        // One UPDATE shifts the whole range, and in both update branches this group lies outside
        // it.
        DBManager.getDBManager().sqlExecuteUpdate(SQL);
        // Stores the chosen position on this object so the row save writes it.
        setOrder(nNewOrder);
    }

    /**
     * 得到最大顺序号
     * 
     * @throws WCMException
     */
    private int getMaxOrder() throws WCMException {
        // Highest FORDER among the groups of the same filter, with FILTERID bound as the
        // parameter.
        String maxOrderSql = "select max(" + "FORDER" + ") from "
                + DB_TABLE_NAME + " where " + "FILTERID" + "=?";
        DBManager manager = DBManager.getDBManager();
        int nMaxOrder = manager.sqlExecuteIntQuery(maxOrderSql,
                new int[] { getFilterId() });
        return nMaxOrder;
    }

    // ////////////////////////////////////////
    // static find methods
    // ////////////////////////////////////////
    public static final FilterOptionGroup findById(int nId)
            throws WCMException {
        // Ids of zero or less return null without a lookup.
        if (nId <= 0)
            return null;
        return (FilterOptionGroup) BaseObj.findById(FilterOptionGroup.class,
                nId);
    }

    public static final FilterOptionGroup createNewInstance()
            throws WCMException {
        return (FilterOptionGroup) BaseObj.createNewInstance(FilterOptionGroup.class);
    }

    public static final FilterOptionGroup findByKey(Object pKey)
            throws WCMException {
        return (FilterOptionGroup) BaseObj.findByKey(FilterOptionGroup.class,
                pKey);
    }
}
