/*
 * Maps one row of the WCMWEBSITE table to a site object, exposing its columns as typed getters and
 * setters over the inherited property store, plus a few values kept through setAttribute and
 * getAttributeValue. Before a save, isValid checks the required fields and that the name is unique
 * among siblings, then calls changeOrder. changeOrder shifts SITEORDER on other rows, both in the
 * database and in the loaded objects, so that this site's order number fits in. getNextId stores
 * -1 when no order was given, and changeOrder reads -1 as 'place after the current maximum'.
 * Publish statuses are kept as a comma-separated id string and turned into Status objects on read,
 * while boolean site flags are packed as bits into the SITEPROP integer.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.sql.Connection;
import java.util.StringTokenizer;

/**
 * A site is its own site and has no host: getSite returns this, getSiteId returns its own id and
 * isSite is true.
 */
public class WebSite extends BaseChannel {
    private static final long serialVersionUID = 1L;

    /**
     * Returned by getWCMType as the type code of site objects.
     */
    public static final int OBJ_TYPE = 103;

    public static final String DB_TABLE_NAME = "WCMWEBSITE";

    public static final String DB_ID_NAME = "SITEID";

    public static final String SAVE_STATUS_KEY = "SITE_SAVE_STATUS";

    public static final String AUTO_SAVE_KEY = "SITE_AUTO_SAVE";

    public static final int AUTO_SAVE_EDIT = 0;

    public static final int AUTO_SAVE_CHG_STATUS = 1;

    public static final int AUTO_SAVE_PUBLISH = 2;

    public static final int COMMON_SITE = 0;

    public static final int PHOTO_SITE = 1;

    public static final int VIDEO_SITE = 2;

    public static final int METADATA_SITE = 4;

    private static final int DIRECTION_MOVE_FORWARD = 1;

    private static final int DIRECTION_MOVE_BACK = -1;

    private static final int DIRECTION_MOVE_NO = 0;

    @Override
	public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    @Override
	public String getIdFieldName() {
        return DB_ID_NAME;
    }

    @Override
	public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 获取站点的名称。
     */
    @Override
	public String getName() {
        return (String) getProperty("SITENAME");
    }

    /**
     * 设置站点名称。
     */
    @Override
	public boolean setName(String _name) throws WCMException {
        return setProperty("SITENAME", _name);
    }

    /**
     * 获取站点的描述。
     */
    @Override
	public String getDesc() {
        // An empty or missing description falls back to the site name, so callers such as toString
        // get a readable label either way.
        String strTemp = (String) getProperty("SITEDESC");
        if (CMyString.isEmpty(strTemp))
            strTemp = getName();
        return strTemp;
    }

    /**
     * 设置站点的描述。
     */
    public boolean setDesc(String _desc) throws WCMException {
        return setProperty("SITEDESC", _desc);
    }

    /**
     * 获取发布FTP服务器的配置串。
     */
    public String getFtpServer() {
        return (String) getProperty("FTPSERVER");
    }

    /**
     * 设置FTP发布服务器的配置字串。
     * 
     * @see WebSite#getFtpServer
     */
    public boolean setFtpServer(String _ftpServer) throws WCMException {
        return setProperty("FTPSERVER", _ftpServer);
    }

    /**
     * 获取发布FTP帐号。
     */
    public String getFtpUser() {
        return (String) getProperty("FTPUSER");
    }

    /**
     * 设置发布FTP的帐号。
     * 
     * @see WebSite#getFtpUser
     */
    public boolean setFtpUser(String _ftpUser) throws WCMException {
        return setProperty("FTPUSER", _ftpUser);
    }

    /**
     * 获取发布FTP的密码。
     */
    public String getFtpPassword() {
        return (String) getProperty("FTPPASSWORD");
    }

    /**
     * 设置发布FTP的密码。
     * 
     * @see WebSite#getFtpPassword
     */
    public boolean setFtpPassword(String _password) throws WCMException {
        return setProperty("FTPPASSWORD", _password);
    }

    /**
     * 获取站点FTP服务器上的数据空间路径。
     */
    public String getFtpFolder() {
        return (String) getProperty("FTPFOLDER");
    }

    /**
     * 设置站点FTP服务器上的数据空间位置。
     * 
     * @see WebSite#getFtpFolder
     */
    public boolean setFtpFolder(String _ftpFolder) throws WCMException {
        return setProperty("FTPFOLDER", _ftpFolder);
    }

    /**
     * 获取站点的数据路径。
     */
    public String getDataPath() {
        return (String) getProperty("DATAPATH");
    }

    /**
     * 设置站点的数据路径。
     * 
     * @see WebSite#getDataPath
     */
    public boolean setDataPath(String _dataPath) throws WCMException {
        return setProperty("DATAPATH", _dataPath);
    }

    /**
     * 获取站点的Web路径
     */
    public String getWebHttp() {
        return (String) getProperty("WEBHTTP");
    }

    /**
     * 设置站点Web路径
     * 
     * @see WebSite#getWebHttp
     */
    public boolean setWebHttp(String _webHttp) throws WCMException {
        return setProperty("WEBHTTP", _webHttp);
    }

    /**
     * 站点的父站点ID。如果站点是顶层站点，其父ID为0。
     */
    @Override
	public int getParentId() {
        // A missing PARENTID reads as 0, the value that marks a top-level site.
        return getPropertyAsInt("PARENTID", 0);
    }

    /**
     * 获取站点的父站点对象。如果无父站点，则返回null。
     */
    public WebSite getParent() throws WCMException {
        // findById returns null for ids <= 0 without a lookup, so a top-level site yields null
        // here.
        return WebSite.findById(getParentId());
    }

    /**
     * 设置父站点ID。
     * 
     * @see #getParentId
     */
    @Override
	public boolean setParent(int _parentId) throws WCMException {
        return setProperty("PARENTID", _parentId);
    }

    /**
     * 设置父站点。父站点为null时，当前站点成为顶层站点。
     */
    public boolean setParent(WebSite _parent) throws WCMException {
        // Passing null stores parent id 0, which makes this site top-level.
        if (_parent == null)
            return setParent(0);
        // An unsaved or otherwise invalid parent is rejected before its id is read, so no unusable
        // id ends up stored as PARENTID.
        if (!_parent.isValidInstance()) {
            throw new WCMException(10,
                    I18NMessage.get(WebSite.class, "WebSite.label1",
                            "\u65e0\u6548\u7684\u7236\u7ad9\u70b9\u5bf9\u8c61(WebSite.setParent)"));
        }
        return setParent(_parent.getId());
    }

    /**
     * 该站点在同级站点中的排序号。
     */
    @Override
    public int getOrder() {
        // -1 means no order was given; changeOrder turns it into the position after the current
        // maximum.
        return getPropertyAsInt("SITEORDER", -1);
    }

    /**
     * 设置站点在同级站点中的排序号。
     */
    public boolean setOrder(int _nOrder) throws WCMException {
        return setProperty("SITEORDER", _nOrder);
    }

    /*
     * 当添加站点指定了排序号，或修改站点的排序号，则重新排列兄弟站点。 说明：实际上只需要对大于新号与小于原号之间的站点重新排序。
     */
    private void changeOrder() throws WCMException {
        // The three values describe a block of rows [nMoveBeginAt, nMoveEndAt] whose SITEORDER is
        // shifted by nMoveDirection; if a branch leaves them at 0, the UPDATE adds 0 and no order
        // changes.
        int nMoveBeginAt = 0; // 移动起始点
        int nMoveEndAt = 0; // 移动结束点
        int nMoveDirection = 0; // 移动方向
        int nNewOrder; // 新排序号

        // New site: with order -1 it is appended as max+1 and nothing else moves. Otherwise it is
        // inserted by pushing [nNewOrder, max] up by one; for example, with max 5 and order 3,
        // rows 3..5 become 4..6 and the new site takes 3.
        if (isAddMode()) {
            nNewOrder = getOrder();
            int nMaxOrder = getMaxOrder();
            if (nNewOrder == -1) {
                nNewOrder = nMaxOrder + 1;
            } else {
                // 顺次后移 操作范围[nNewOrder,nMaxOrder] 位移量+1
                nMoveDirection = 1;
                nMoveEndAt = nMaxOrder;
                nMoveBeginAt = nNewOrder;
            }
        } else {
            // An edited site is only reordered when SITEORDER was changed in this edit; otherwise
            // no row is touched.
            if (!isChangeProperty("SITEORDER"))
                return;
            nNewOrder = getNewPropertyAsInt("SITEORDER", -1);
            // Changing the order to -1 moves the site to the end. If it already holds the maximum
            // it stays put. Otherwise the rows after it close the gap; for example, old 2 and max
            // 5 shift rows 3..5 down to 2..4, and the site takes 5.
            if (nNewOrder == -1) {
                int nMaxOrder = getMaxOrder();
                if (nMaxOrder == getOrder()) {
                    nNewOrder = getOrder();
                } else {
                    // 顺次前移 操作范围[nOldOrder+1,nMaxOrder] 位移量-1
                    nMoveDirection = -1;
                    nMoveEndAt = nMaxOrder;
                    nMoveBeginAt = getOrder() + 1;
                    nNewOrder = nMaxOrder;
                }
            } else {
                // Moving later: with old 2 and requested 5, nNewOrder becomes 4 and rows 3..4
                // become 2..3. The site takes 4 and lands just before the row that still holds 5.
                if (nNewOrder > getOrder()) { // 顺次前移
                    nNewOrder--;
                    // 操作范围[nOldOrder+1,nNewOrder] 位移量-1
                    nMoveDirection = -1;
                    nMoveEndAt = nNewOrder;
                    nMoveBeginAt = getOrder() + 1;
                } else { // 顺次后移
                    // 操作范围[nNewOrder,nOldOrder-1] 位移量+1
                    nMoveDirection = 1;
                    nMoveEndAt = getOrder() - 1;
                    nMoveBeginAt = nNewOrder;
                }
            }
        }
        // The range condition is built on SITEORDER alone and is shared by the UPDATE and by the
        // filter that loads the affected objects.
        String sRegionWhere = "SITEORDER>=" + nMoveBeginAt + " AND SITEORDER <= "
                + nMoveEndAt;
        String sMoveSql = "UPDATE WCMWebSite SET SITEORDER = SITEORDER+("
                + nMoveDirection + ") " + "WHERE " + sRegionWhere;
        WCMFilter aFilter = new WCMFilter("", sRegionWhere, "SiteOrder desc"); // 需要降序
        // The affected sites are loaded before the UPDATE runs, so the filter still selects them
        // by their old order values.
        WebSites sites = WebSites.openWCMObjs(null, aFilter);
        // The shift is executed straight through DBManager, separately from this object's own
        // pending changes.
        DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
        // 调整内存对象 对应[nMoveBeginAt,nMoveEndAt]的对象全部调整位置
        for (int i = 0; i < sites.size(); i++) {
            WebSite child = (WebSite) sites.getAt(i);
            if (child != null) {
                // Each loaded object is given the same offset in memory, from its pre-update
                // order, so cached objects agree with the table after the UPDATE.
                child.refreshProperty("SiteOrder", child.getOrder()
                        + nMoveDirection);
            }
        }
        // The final order is recorded on this object through setProperty, after the other rows
        // have moved out of the way.
        setOrder(nNewOrder);
    }

    /*
     * 获取WCMWebSite表中的最高排序号
     */
    private synchronized int getMaxOrder() throws WCMException {
        // Takes the maximum SiteOrder over the whole WCMWEBSITE table, as returned by
        // sqlExecuteIntQuery.
        StringBuffer buff = new StringBuffer("SELECT max(SiteOrder) FROM ");
        buff.append(WebSite.DB_TABLE_NAME);
        return DBManager.getDBManager().sqlExecuteIntQuery(buff.toString());
    }

    /**
     * 获取站点查询结果的默认排序字段及排序方式。
     */
    public String getOrderBy() {
        return (String) getProperty("SITEORDERBY");
    }

    /**
     * 设置站点查询结果的默认排序字段及排序方式
     * 
     * @see WebSite#getOrderBy
     */
    public boolean setOrderBy(String _sOrderBy) throws WCMException {
        return setProperty("SITEORDERBY", _sOrderBy);
    }

    // 属性访问方法
    /**
     * 设置站点默认文档内容文件的文件名
     */
    public boolean setMainFileName(String _sName) throws WCMException {
        return setAttribute("MainFileName", _sName);
    }

    /**
     * 获取站点默认文档内容文件的文件名。
     */
    public String getMainFileName() {
        return getAttributeValue("MainFileName");
    }

    /**
     * 设置站点默认文档内容文件的文件扩展名
     */
    public boolean setMainFileExt(String _sExt) throws WCMException {
        return setAttribute("MainFileExt", _sExt);
    }

    /**
     * 获取站点默认文档内容文件的文件扩展名。
     */
    public String getMainFileExt() {
        return getAttributeValue("MainFileExt");
    }

    /**
     * 设置概览文件的文件名
     */
    public boolean setOutlineName(String _sName) throws WCMException {
        return setAttribute("OutlineName", _sName);
    }

    /**
     * 获取概览文件的文件名
     */
    public String getOutlineName() {
        return getAttributeValue("OutlineName");
    }

    /**
     * 设置概览文件的文件扩展名
     */
    public boolean setOutlineExt(String _sExt) throws WCMException {
        return setAttribute("OutlineExt", _sExt);
    }

    /**
     * 获取概览文件的文件扩展名
     */
    public String getOutlineExt() {
        return getAttributeValue("OutlineExt");
    }

    /**
     * 设置细览文件的文件扩展名
     */
    public boolean setDetailExt(String _sExt) throws WCMException {
        return setAttribute("DetailExt", _sExt);
    }

    /**
     * 获取细览文件的文件扩展名
     */
    public String getDetailExt() {
        return getAttributeValue("DetailExt");
    }

    /**
     * 获取站点允许发布的文档状态编号，以","分割。
     * 
     * @see #getPubStatuses
     */
    public String getPubStatusIds() {
        // A missing PUBSTATUSES comes back as an empty string, so callers can test the length
        // without a null check.
        String sIds = getPropertyAsString("PUBSTATUSES");
        return (sIds == null ? "" : sIds);
    }

    /**
     * 获取站点允许发布的文档状态集合
     * 
     * @see Status
     * @see #setPubStatus
     * @see #addPubStatus(Status)
     */
    public Statuses getPubStatuses(User _currUser) throws WCMException {
        Statuses pubStatuses = null;
        try {
            String sIds = getPubStatusIds(); // 获取站点的可发布的状态编号
            // The collection is created first, so an empty id string returns an empty collection
            // rather than null.
            pubStatuses = Statuses.createNewInstance(_currUser);
            if (sIds == null || sIds.length() == 0)
                return pubStatuses;
            StringTokenizer stIds = new StringTokenizer(sIds, ",");
            int nId;
            Status status = null;
            while (stIds.hasMoreElements()) {
                // A token that is not an integer throws NumberFormatException here, and the catch
                // below wraps it in a WCMException.
                nId = Integer.parseInt((String) stIds.nextElement());
                status = Status.findById(nId);
                // Ids that Status.findById does not resolve are skipped silently, so the result
                // can hold fewer entries than the stored string.
                if (status != null) {
                    pubStatuses.addElement(status);
                }
            }
            return pubStatuses;
        } catch (Exception ex) {
            throw new WCMException(1100,
                    I18NMessage.get(WebSite.class, "WebSite.label2",
                            "\u53d6\u7ad9\u70b9\u5141\u8bb8\u53d1\u5e03\u7684\u6587\u6863\u72b6\u6001\u96c6\u5408\u5931\u8d25\uff08WebSite.getPubStatuses\uff09"), ex);
        }
    }

    /**
     * 设置站点允许发布的文档状态编号，以","分割的字符串，每个编号必须是整数。
     * 
     * @see #getPubStatusIds()
     */
    public boolean setPubStatus(String _statusIds) throws WCMException {
        // Null is stored as an empty string, which getPubStatuses treats as no publishable
        // statuses.
        if (_statusIds == null) {
            _statusIds = "";
        } else {
            // 去掉多余的空白字符，再做检查
            _statusIds = _statusIds.trim();
            if (_statusIds.length() > 0) {
                StringTokenizer stIds = new StringTokenizer(_statusIds, ",");
                String sId;
                while (stIds.hasMoreElements()) {
                    sId = (String) stIds.nextElement();
                    try {
                        // 只检查格式，不检查状态是否存在
                        Integer.parseInt(sId);
                    } catch (Exception ex) {
                        throw new WCMException(10,
                                I18NMessage.get(WebSite.class, "WebSite.label3",
                                        "\u65e0\u6548\u7684\u6587\u6863\u72b6\u6001\uff1a") + sId + "\uff08WebSite.setPubStatus\uff09");
                    }
                }
            }
        }
        return setProperty("PUBSTATUSES", _statusIds);
    }

    /**
     * 为站点添加可发布的文档状态。
     * 
     * @see Status
     */
    public boolean addPubStatus(int _nStatusId) throws WCMException {
        // If the lookup yields null, the overload below throws instead of storing anything.
        Status status = Status.findById(_nStatusId);
        return addPubStatus(status);
    }

    /**
     * 为站点添加可发布的文档状态。
     * 
     * @see Status
     */
    public boolean addPubStatus(Status _status) throws WCMException {
        if (_status == null) {
            throw new WCMException(10,
                    I18NMessage.get(WebSite.class, "WebSite.label4",
                            "\u6307\u5b9a\u7684\u6587\u6863\u72b6\u6001\u5bf9\u8c61\u4e3a\u7a7a\uff08WebSite.addPubStatus\uff09"));
        }
        try {
            String sIdNew = String.valueOf(_status.getId());
            String sIds;
            // The pending value is preferred over the stored one, so several addPubStatus calls
            // before a save build on each other instead of overwriting one another.
            sIds = (String) getNewProperty("PUBSTATUSES");
            if (sIds == null) { // 还没有修改过该属性
                sIds = getPubStatusIds();
            }
            // Wrapping both sides in commas matches whole ids only: with "12,3", looking up 2
            // searches ",12,3," for ",2," and finds nothing, so 2 is appended.
            if (("," + sIds + ",").indexOf("," + sIdNew + ",") >= 0) {
                return false; // 状态已经存在，故不需要再设置
            }
            // A comma is added only when the list already has ids; for example, "" plus 7 gives
            // "7", and "1,4" plus 7 gives "1,4,7".
            return setProperty("PUBSTATUSES", (sIds.length() == 0 ? "" : sIds + ",") + sIdNew);
        } catch (WCMException ex) {
            // A WCMException from setProperty is rethrown unchanged; only other failures are
            // wrapped with the message below.
            throw ex;
        } catch (Exception ex) {
            throw new WCMException(1100,
                    I18NMessage.get(WebSite.class, "WebSite.label5",
                            "\u6dfb\u52a0\u5141\u8bb8\u53d1\u5e03\u7684\u6587\u6863\u72b6\u6001\u5931\u8d25\uff08WebSite.addPubStatus\uff09"), ex);
        }
    }

    /**
     * 标记站点的发布结果是否采用FTP方式发布。
     */
    public boolean setFtpUpload(boolean _isUpload) throws WCMException {
        // The FTP upload flag is bit PROP_INDEX_UPLOAD of the SITEPROP integer.
        return setSiteProp(PROP_INDEX_UPLOAD, _isUpload);
    }

    /**
     * 站点的发布结果是否采用FTP方式发布。
     */
    public boolean canFtpUpload() {
        return getSiteProp(PROP_INDEX_UPLOAD);
    }

    /**
     * 设置站点属性。
     * 
     * @see #getSiteProp
     */
    public boolean setSiteProp(int _index, boolean _value) throws WCMException {
        // Starts from the stored SITEPROP and, for a modified existing site, from the pending new
        // value, so several flag changes made before a save all build on each other.
        int nSitePro = getPropertyAsInt("SITEPROP", 0);
        if (isAddMode()) {
            nSitePro = getPropertyAsInt("SITEPROP", 0);
        } else {
            if (isModified()) {
                if (getNewProperty("SITEPROP") != null) {
                    nSitePro = ((Number) getNewProperty("SITEPROP")).intValue();
                }
            }
        }
        // The integer is wrapped as bits, the bit at _index is set or cleared, and the result is
        // stored back as one Integer.
        CMyBitsValue aBits = new CMyBitsValue(nSitePro);
        aBits.setBit(_index, _value);
        return setProperty("SITEPROP", new Integer(aBits.getValueAsInt()));
    }

    /**
     * 获取站点的属性。
     * 
     * @see #setSiteProp
     */
    public boolean getSiteProp(int _index) {
        // Reads a single bit of SITEPROP, treating a missing value as 0 so every flag reads false.
        CMyBitsValue aBits = new CMyBitsValue(getPropertyAsInt("SITEPROP", 0));
        return aBits.getBit(_index);
    }

    /**
     * 检查站点属性的合法性和唯一性。如果站点的属性不合法或同级已存在同名站点，则抛出异常。
     */
    @Override
	public boolean isValid() throws WCMException {
        String sName = null;
        if (isAddMode()) {
            // A new site must have SITENAME and PARENTID set; they are checked by presence in the
            // property map.
            sName = (String) this.getAllProperty().get("SITENAME");
            if (sName == null) {
                throw new WCMException(
                        1106,
                        I18NMessage.get(WebSite.class, "WebSite.label6",
                                "\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(WebSite.isValid)"));
            }
            if (this.getProperty("PARENTID") == null) {
                throw new WCMException(
                        1106,
                        I18NMessage.get(WebSite.class, "WebSite.label7",
                                "\u5c5e\u6027ParentId\u6ca1\u6709\u8bbe\u7f6e(WebSite.isValid)"));
            }
        } else {
            // Validating an existing site with no changes is reported as an error rather than
            // passing.
            if (!isModified()) {
                throw new WCMException(
                        1107,
                        I18NMessage.get(WebSite.class, "WebSite.label11", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(WebSite.isValid)"));
            }
            // For an edit, only a changed name is checked; if SITENAME was not changed this is
            // null and the uniqueness query is skipped.
            sName = (String) this.getNewProperty("SITENAME");
        }
        // 检查站点名称是否唯一
        if (sName != null) {

            // Uniqueness is scoped to sites with the same ParentId, and the name passes through
            // CMyString.filterForSQL before it is placed in quotes.
            String strCondition = "ParentId=" + getParentId()
                    + " and SiteName='" + CMyString.filterForSQL(sName)
                    + "'";
            if (!isAddMode()) {
                // When editing, the site's own row is excluded so that it does not count as its
                // own duplicate.
                strCondition += " and " + getIdFieldName() + "<>" + getId();
            }
            if (checkExists(strCondition)) {
                throw new WCMException(
                        1108,
                        I18NMessage.get(WebSite.class, "WebSite.label12", "\u7ad9\u70b9\u552f\u4e00\u6807\u8bc6[") + sName
                                + I18NMessage.get(WebSite.class, "WebSite.label13", "]\u5df2\u7ecf\u5b58\u5728\uff08WebSite.isValid\uff09"));
            }
        }
        // Reordering runs as part of validation, so once the checks pass, sibling orders are
        // already shifted in the database.
        changeOrder();
        return true;
    }

    @Override
	protected synchronized int getNextId(Connection _oConn) throws WCMException {
        // After taking the id from the superclass, an unspecified SITEORDER is set to -1 so that
        // changeOrder appends the site at the end.
        int nNextId = super.getNextId(_oConn);
        // 未指定排序号时，设置站点的排序号为-1
        if (this.getAllProperty().get("SITEORDER") == null) {
            this.setOrder(-1);
        }
        return nNextId;
    }

    /**
     * 获取站点存放在发布服务器上的本地路径。
     */
    private String getLocalPubPath(int _nType) throws WCMException {
        try {
            // The base directory comes from the "LP" path setting for the given type; with no such
            // setting, the result is null.
            String sPath = FilesMan.getFilesMan().getPathConfigValue("LP",
                    _nType);
            if (sPath == null)
                return null;

            String sRelatePath = getDataPath();
            // A site without a data path has no local publish path, so null is returned.
            if (sRelatePath == null)
                return null;

            // A trailing separator is forced, so the returned path ends in a directory separator.
            sRelatePath = CMyString
                    .setStrEndWith(sRelatePath, File.separatorChar);
            // For the types that produce URL-style paths (1 and 2) on systems whose separator is
            // not '/', separators become '/'; for example, "site1" becomes "site1\" and then
            // "site1/".
            if (_nType != 0 && File.separatorChar != '/')
                sRelatePath = CMyString.replaceStr(sRelatePath, File.separator,
                        "/");
            // The base path and the relative data path are joined by plain string concatenation.
            return sPath + sRelatePath;
        } catch (Exception ex) {
            throw new WCMException(
                    1100,
                    I18NMessage.get(WebSite.class, "WebSite.label14",
                            "\u83b7\u53d6\u7ad9\u70b9\u6587\u6863\u5b58\u653e\u7684\u672c\u5730\u8def\u5f84\u65f6\u5931\u8d25\uff08WebSite.getLocalPubPath\uff09"),
                    ex);
        }
    }

    /**
     * 获取站点存放在发布服务器上的本地路径。（以系统路径表示）
     */
    public String getLocalPath() throws WCMException {
        // Type 0 keeps the platform separators in the relative part.
        return getLocalPubPath(0);
    }

    /**
     * 获取站点存放在发布服务器上的本地WEB路径。（以URL格式路径表示）
     */
    public String getLocalHttpPath() throws WCMException {
        return getLocalPubPath(1);
    }

    /**
     * 获取站点存放在发布服务器上的本地FTP路径。（以URL格式路径表示）
     */
    public String getLocalFtpPath() throws WCMException {
        return getLocalPubPath(2);
    }

    /**
     * 获取站点保存时的指定状态。
     * 
     * @see #getSaveStatuses
     */
    public String getSaveStatusIds() {
        return "";
    }

    /**
     * 获取站点允许保存的文档状态集合。
     * 
     * @see Status
     */
    public Statuses getSaveStatuses(User _currUser) throws WCMException {
        Statuses saveStatuses = null;
        try {
            String sIds = getSaveStatusIds(); // 获取站点的可保存的状态编号
            // Built the same way as getPubStatuses: ids are parsed from the comma string, and
            // unresolved ones are skipped.
            saveStatuses = new Statuses(_currUser);
            if (sIds == null || sIds.length() == 0)
                return saveStatuses;
            StringTokenizer stIds = new StringTokenizer(sIds, ",");
            int nId;
            Status status = null;
            while (stIds.hasMoreElements()) {
                nId = Integer.parseInt((String) stIds.nextElement());
                status = Status.findById(nId);
                if (status != null) {
                    saveStatuses.addElement(status);
                }
            }
            return saveStatuses;
        } catch (Exception ex) {
            throw new WCMException(
                    1100,
                    I18NMessage.get(WebSite.class, "WebSite.label15",
                            "\u53d6\u7ad9\u70b9\u5141\u8bb8\u4fdd\u5b58\u7684\u6587\u6863\u72b6\u6001\u96c6\u5408\u5931\u8d25\uff08WebSite.getSaveStatuses\uff09"), ex);
        }
    }

    @Override
	public WebSite getSite() {
        return this;
    }

    @Override
	public int getSiteId() {
        // Returns the object's own id field, since a site is its own site.
        return id;
    }

    @Override
	public boolean isSite() {
        return true;
    }

    public static final WebSite findById(int _nId) throws WCMException {
        // Ids of zero or below return null without a lookup, which is how getParent returns null
        // for top-level sites.
        if (_nId <= 0)
            return null;
        return (WebSite) BaseObj.findById(WebSite.class, _nId);

    }

    public static final WebSite createNewInstance() throws WCMException {
        return (WebSite) BaseObj.createNewInstance(WebSite.class);
    }

    public static final WebSite findByKey(Object _oKey) throws WCMException {
        return (WebSite) BaseObj.findByKey(WebSite.class, _oKey);
    }

    @Override
	public BaseChannel getHost() {
        // Null signals that a site has no host channel above it.
        return null;
    }

    @Override
	public String toString() {
        // When IS_ENGVERSION is set, only the description is shown; otherwise the localized suffix
        // and the site id are appended.
        if (IS_ENGVERSION) {
            return getDesc();
        } else {
            return getDesc() + I18NMessage.get(WebSite.class, "WebSite.label16", "[\u7ad9\u70b9-") + getId() + "]";
        }
    }

    @Override
	public String getInfo() {
        return this.toString();
    }

    /**
     * Bit index within SITEPROP used by setFtpUpload and canFtpUpload.
     */
    public static final int PROP_INDEX_UPLOAD = 0;

    public int getType() {
        // SiteType reads as 0 when it is not set.
        return getPropertyAsInt("SiteType", 0);
    }

    public boolean setType(int siteType) throws WCMException {
        return setProperty("SiteType", siteType);
    }

    public boolean isMobile() {
        // ISMOBILE reads as false when it is not set.
        return getPropertyAsBoolean("ISMOBILE", false);
    }

    public boolean setMobile(boolean _bMobile) throws WCMException {
        return setProperty("ISMOBILE", _bMobile);
    }

    public int getMediaType() {
        // MediaType reads as 0 when it is not set.
        return getPropertyAsInt("MediaType", 0);
    }
}
