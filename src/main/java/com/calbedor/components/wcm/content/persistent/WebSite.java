/*
 * Persistent site record mapped to the WCMWEBSITE table with SITEID as key. It exposes its columns
 * (name, FTP settings, data path, parent, order, publish statuses, bit flags and type values) as
 * typed getters and setters over the inherited property map, plus extension attributes for file
 * names. isValid checks the required fields, the site count allowed by BaseWCMKeyUtil and name
 * uniqueness under one parent, then ends by calling changeOrder, which shifts other sites'
 * SITEORDER in the database and sets this site's final order. getNextId seeds an order of -1 for
 * new sites so changeOrder appends them. Publish statuses are kept as a comma-separated id string
 * and turned into Status objects on read.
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
import com.calbedor.key.wcm.BaseWCMKeyUtil;

import java.io.File;
import java.sql.Connection;
import java.util.StringTokenizer;

/*******************************************
 * 系统站点对象
 *
 */
public class WebSite extends BaseChannel {

    //begin 对象基本方法定义

    public static final int OBJ_TYPE = 103;

    public int getWCMType() {
        return OBJ_TYPE;
    }

    public static final String DB_TABLE_NAME = "WCMWEBSITE";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public static final String DB_ID_NAME = "SITEID";

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /*********************************
     * 以下是属性方法的定义
     */
    public static final String SAVE_STATUS_KEY = "SITE_SAVE_STATUS";
	public static final String AUTO_SAVE_KEY = "SITE_AUTO_SAVE";
	public static final int AUTO_SAVE_EDIT = 0x0;
	public static final int AUTO_SAVE_CHG_STATUS = 0x1;
	public static final int AUTO_SAVE_PUBLISH = 0x2;

    // 站点类型
    public static final int COMMON_SITE = 0;
    public static final int PHOTO_SITE = 1;
    public static final int VIDEO_SITE = 2;
    public static final int METADATA_SITE = 4;

    private static final int DIRECTION_MOVE_FORWARD = 1;
    private static final int DIRECTION_MOVE_BACK = -1;
    private static final int DIRECTION_MOVE_NO = 0;
    
    // 获取或设置站点名称
    public String getName() {
        return (String) getProperty("SITENAME");
    }

    public boolean setName(String sName) throws WCMException {
        return (setProperty("SITENAME", sName));
    }

    // 获取或设置站点描述
    public String getDesc() {
        // Falls back to the site name when SITEDESC is null or empty, so toString and getInfo
        // still show a label for a site without a description.
        String s = (String) getProperty("SITEDESC");
        if (CMyString.isEmpty(s))
            s = getName();
        return s;
    }

    public boolean setDesc(String sDesc) throws WCMException {
        return (setProperty("SITEDESC", sDesc));
    }

    // 获取或设置FTP服务器
    public String getFtpServer() {
        return (String) getProperty("FTPSERVER");
    }

    public boolean setFtpServer(String s) throws WCMException {
        return (setProperty("FTPSERVER", s));
    }

    // 获取或设置FTP用户名
    public String getFtpUser() {
        return (String) getProperty("FTPUSER");
    }

    public boolean setFtpUser(String s) throws WCMException {
        return (setProperty("FTPUSER", s));
    }

    // 获取或设置FTP口令
    public String getFtpPassword() {
        return (String) getProperty("FTPPASSWORD");
    }

    public boolean setFtpPassword(String s) throws WCMException {
        return (setProperty("FTPPASSWORD", s));
    }

    // 获取或设置FTP目录
    public String getFtpFolder() {
        return (String) getProperty("FTPFOLDER");
    }

    public boolean setFtpFolder(String s) throws WCMException {
        return (setProperty("FTPFOLDER", s));
    }

    // 获取或设置数据文件存放目录

    public String getDataPath() {
        return (String) getProperty("DATAPATH");
    }

    public boolean setDataPath(String s) throws WCMException {
        return (setProperty("DATAPATH", s));
    }

    // 获取或设置Web地址

    public String getWebHttp() {
        return (String) getProperty("WEBHTTP");
    }

    public boolean setWebHttp(String s) throws WCMException {
        return (setProperty("WEBHTTP", s));
    }

    // 获取或设置父对象ID

    public int getParentId() {
        // Returns 0 when PARENTID is unset; findById treats 0 as no site, so getParent then yields
        // null.
        return getPropertyAsInt("PARENTID", 0);
    }

    public WebSite getParent() throws WCMException {
        return findById(getParentId());
    }

    public boolean setParent(int parentId) throws WCMException {
        return (setProperty("PARENTID", parentId));
    }

    /**
     * A null parent is stored as 0, the same value getParentId reports when unset; a parent that
     * is not a valid instance throws code 10 instead of storing its id.
     */
    public boolean setParent(WebSite parentSite) throws WCMException {
        if (parentSite == null)
            return setParent(0);
        if (parentSite.isValidInstance())
            return setParent(parentSite.getId());
        throw new WCMException(10,
                I18NMessage.get(WebSite.class, "WebSite.label1", "无效的父站点对象(WebSite.setParent)"));
    }

    // 获得 OBJ 对象在同级的序号 * 允许序号空间隔，序号间仅要求大小遍历关系
    public int getOrder() {
        // -1 is the default and means no slot yet: changeOrder places such a site after the
        // current maximum.
        return getPropertyAsInt("SITEORDER", -1);
    }

    public boolean setOrder(int order) throws WCMException {
        return (setProperty("SITEORDER", order));
    }

    /**
     * Keeps SITEORDER slots consistent: the sites whose order lies in [nMinOrder, nMaxOrder] are
     * moved by nChangeType (+1 opens a gap, -1 closes one), then this site takes nNewOrder. When
     * nothing must move, nChangeType stays 0 with range 0..0, so the UPDATE changes no values. The
     * range filter covers the whole table, not only sites with the same parent.
     */
    private void changeOrder() throws WCMException {
        int nMinOrder = 0, nMaxOrder = 0, nNewOrder = 0, nChangeType = 0;
        if (isAddMode()) // 新建
        {
            nNewOrder = getOrder();
            int nCurrMaxOrder = getMaxOrder();
            // Example: max order 7, a new site with -1 gets 8 and no other site moves.
            if (nNewOrder == -1) // 将对象插到队尾
                nNewOrder = nCurrMaxOrder + 1;
            else // 将对象插到队中间
            {
                // Example: max order 7, a new site asking for 3: sites 3..7 become 4..8, freeing
                // slot 3.
                nChangeType = 1;
                nMinOrder = nNewOrder;
                nMaxOrder = nCurrMaxOrder;
            }
        } else // 编辑时，判断是否修改了属性才要修改
        {
            // Only a pending change to SITEORDER triggers reordering; below, getOrder is used as
            // the site's current slot and the requested slot comes from getNewPropertyAsInt.
            if (isChangeProperty("SITEORDER") == false)
                return; // 没有改排序
            nNewOrder = getNewPropertyAsInt("SITEORDER", -1);
            if (nNewOrder == -1) // 将对象插到队尾
            {
                int nCurrMaxOrder = getMaxOrder();
                // Already last: nChangeType stays 0, so no other site moves.
                if (nCurrMaxOrder == getOrder())
                    nNewOrder = getOrder(); // 本来就是队尾
                else {
                    // Example: current 2, max 7: sites 3..7 become 2..6 and this site takes 7.
                    nChangeType = -1;
                    nNewOrder = nCurrMaxOrder;
                    nMinOrder = getOrder() + 1;
                    nMaxOrder = nCurrMaxOrder;
                }
            } else // 将对象插到队中间
            {
                if (nNewOrder > getOrder()) {
                    // The site leaves its own slot, so the sites in between close up by one.
                    // Example: current 2, requested 5: nNewOrder becomes 4, sites 3..4 become
                    // 2..3, and this site takes 4.
                    nNewOrder--; // 向后移动时，目标序号减一
                    nChangeType = -1;
                    nMinOrder = getOrder() + 1;
                    nMaxOrder = nNewOrder;
                } else {
                    // Example: current 5, requested 2: sites 2..4 become 3..5 and this site takes
                    // 2. If the requested slot equals the current one, nMinOrder exceeds
                    // nMaxOrder, the range is empty and nothing moves.
                    nChangeType = 1;
                    nMinOrder = nNewOrder;
                    nMaxOrder = getOrder() - 1;
                }
            }
        }
        String sExpression = "SITEORDER>=" + nMinOrder + " AND "
                + "SITEORDER <= " + nMaxOrder;
        String sSQL = "UPDATE WCMWebSite SET SITEORDER = "
                + "SITEORDER+(" + nChangeType + ") WHERE " + sExpression;
        // Opened ahead of the UPDATE with the same range expression, so it targets the sites as
        // they stood before the shift.
        WebSites wcmobjsChange = WebSites.openWCMObjs(null, new WCMFilter("",
                sExpression, "SiteOrder desc"));
        DBManager.getDBManager().sqlExecuteUpdate(sSQL);
        // Adds nChangeType to each loaded site's SiteOrder through refreshProperty, matching what
        // the UPDATE did to its row.
        for (int i = 0; i < wcmobjsChange.size(); i++) {
            WebSite wcmobj = (WebSite) wcmobjsChange.getAt(i);
            if (wcmobj != null)
                wcmobj.refreshProperty("SiteOrder", wcmobj.getOrder()
                        + nChangeType);
        }
        // Sets this site's resulting slot, for example 4 in the move-back case above.
        setOrder(nNewOrder);
    }

    /**
     * Highest SiteOrder over the whole table, not per parent.
     */
    private synchronized int getMaxOrder() throws WCMException {
        StringBuffer sbSQL = new StringBuffer("SELECT max(SiteOrder) FROM ");
        sbSQL.append(DB_TABLE_NAME);
        int nMaxId = DBManager.getDBManager().sqlExecuteIntQuery(
                sbSQL.toString());
        return nMaxId;
    }

    // 获得排序的字段
    public String getOrderBy() {
        return (String) getProperty("SITEORDERBY");
    }

    public boolean setOrderBy(String sOrderBy) throws WCMException {
        return (setProperty("SITEORDERBY", sOrderBy));
    }

    // 申明扩展属性定义

    public boolean setMainFileName(String name) throws WCMException {
        return (setAttribute("MainFileName", name));
    }

    public String getMainFileName() {
        return (this.getAttributeValue("MainFileName"));
    }

    public boolean setMainFileExt(String name) throws WCMException {
        return (setAttribute("MainFileExt", name));
    }

    public String getMainFileExt() {
        return (this.getAttributeValue("MainFileExt"));
    }

    public boolean setOutlineName(String name) throws WCMException {
        return (setAttribute("OutlineName", name));
    }

    public String getOutlineName() {
        return (this.getAttributeValue("OutlineName"));
    }

    public boolean setOutlineExt(String name) throws WCMException {
        return (setAttribute("OutlineExt", name));
    }

    public String getOutlineExt() {
        return (this.getAttributeValue("OutlineExt"));
    }

    public boolean setDetailExt(String name) throws WCMException {
        return (setAttribute("DetailExt", name));
    }

    public String getDetailExt() {
        return (this.getAttributeValue("DetailExt"));
    }

    /**
     * 获得发布的文档状态,多个状态ID用","分隔
     * 
     * @return String 返回多个状态ID,以','分隔
     */
    public String getPubStatusIds() {
        String sIds = getPropertyAsString("PUBSTATUSES");
        // Never returns null: a missing PUBSTATUSES value becomes an empty string.
        return (sIds == null) ? "" : sIds;
    }

    /**
     * 获得发布的文档状态
     * 
     * @param keyUser
     *            用户对象
     * @return Statuses 返回可发布的文档状态集合
     */
    public Statuses getPubStatuses(User keyUser) throws WCMException {
        Statuses wcmobjs = null;
        try {
            // Each comma-separated id is parsed and looked up; ids for which Status.findById gives
            // null are skipped, while a non-numeric id ends in a WCMException with code 1100
            // wrapping the parse error. Example: "1,99" with no status found for 99 gives a
            // one-element set.
            String sStatusIds = getPubStatusIds();
            wcmobjs = Statuses.createNewInstance(keyUser);
            if (sStatusIds == null || sStatusIds.length() == 0)
                return wcmobjs;
            // 分解发布状态
            StringTokenizer st = new StringTokenizer(sStatusIds, ",");
            String sStatusId = null;
            Status status = null;
            while (st.hasMoreElements()) {
                sStatusId = (String) st.nextElement();
                Integer iStatusID = Integer.parseInt(sStatusId);
                status = Status.findById(iStatusID.intValue());
                if (status != null)
                    wcmobjs.addElement(status);
            }
            return wcmobjs;
        } catch (Exception e) {
            throw new WCMException(
                    1100,
					I18NMessage.get(WebSite.class, "WebSite.label2", "取站点允许发布的文档状态集合失败（WebSite.getPubStatuses）"), e);
        }
    }

    /**
     * 设置发布的文档状态,多个状态ID用","分隔
     * 
     * @param sPubStatus
     *            String 一个或多个状态ID,以','分隔
     * @throws WCMException 含有无效的文档状态ID时抛出
     * @return boolean 属性设置成功,返回true;属性设置失败，返回false
     */
    public boolean setPubStatus(String sPubStatus) throws WCMException {
        // Only checks that each token parses as an int; it does not look the Status up. The whole
        // string is trimmed but the tokens are not, so "1, 2" is rejected because " 2" fails
        // parseInt. Null is stored as an empty string.
        String sStatusId = null;
        String sPubStatuses = null;
        if (sPubStatus == null)
            sPubStatuses = "";
        else {
            sPubStatuses = sPubStatus.trim();
            if (sPubStatuses.length() > 0) {
                StringTokenizer st = new StringTokenizer(sPubStatuses, ",");
                while (st.hasMoreElements()) {
                    sStatusId = (String) st.nextElement();
                    try {
                        Integer.parseInt(sStatusId);
                    } catch (Exception e) {
                        throw new WCMException(
                                10,
								I18NMessage.get(WebSite.class, "WebSite.label3", "无效的文档状态：") + sStatusId + "（WebSite.setPubStatus）");
                    }
                }
            }
        }
        return (setProperty("PUBSTATUSES", sPubStatuses));

    }

    /**
     * 增加一个发布的文档状态
     * 
     * @param iStatusId
     *            增加的文档状态ID
     * @throws WCMException 文档状态为空或添加失败时抛出
     * @return boolean 属性设置成功,返回true;属性设置失败，返回false
     */
    public boolean addPubStatus(int iStatusId) throws WCMException {
        // If no Status is found for the id, the null is passed on and the overload below rejects
        // it with code 10.
        Status status = Status.findById(iStatusId);
        return addPubStatus(status);
    }

    /**
     * 增加一个发布的文档状态
     * 
     * @param status
     *            增加的文档状态
     * @throws WCMException 文档状态为空或添加失败时抛出
     * @return boolean 属性设置成功,返回true;状态已存在或设置失败，返回false
     */
    public boolean addPubStatus(Status status) throws WCMException {
        if (status == null)
            throw new WCMException(10,
					I18NMessage.get(WebSite.class, "WebSite.label4", "指定的文档状态对象为空（WebSite.addPubStatus）"));

        try {
            String sStatusId = String.valueOf(status.getId());
            // Prefers the pending PUBSTATUSES value so several adds before a save accumulate
            // instead of each starting again from the stored list.
            String sPubStatuses = (String) getNewProperty("PUBSTATUSES");
            if (sPubStatuses == null)
                sPubStatuses = getPubStatusIds();
            // Both sides are wrapped in commas so only whole ids match: adding 2 to "1,12"
            // searches ",1,12," for ",2,", finds nothing, and stores "1,12,2".
            if (("," + sPubStatuses + ",").indexOf("," + sStatusId + ",") >= 0)
                return false;
            // An empty list gets the id alone, so no leading comma is stored.
            return (setProperty("PUBSTATUSES", ((sPubStatuses.length() == 0) ? ""
                    : (sPubStatuses + ",")) + sStatusId));
        } catch (WCMException wcme) {
            // Passes WCMException on unchanged so the generic catch below does not wrap it again
            // under code 1100.
            throw wcme;
        } catch (Exception e) {
            throw new WCMException(
                    1100,
					I18NMessage.get(WebSite.class, "WebSite.label5", "添加允许发布的文档状态失败（WebSite.addPubStatus）"), e);
        }
    }

    // 定义标记位及位操作
    public static final int PROP_INDEX_UPLOAD = 0; // 定义允许上传标记，如果该标记被设置，将允许FTP上传

    /**
     * 设置是否允许FTP上传
     * 
     * @param IsUpload
     *            设置值
     * @return 是否设置成功
     * @throws WCMException
     */
    public boolean setFtpUpload(boolean IsUpload) throws WCMException {
        // Stored as bit PROP_INDEX_UPLOAD of the SITEPROP integer.
        return this.setSiteProp(PROP_INDEX_UPLOAD, IsUpload);
    }

    public boolean canFtpUpload() {
        return this.getSiteProp(PROP_INDEX_UPLOAD);
    }

    /**
     * 设置位信息
     * 
     * @param nIndex
     *            位索引号
     * @param bValue
     *            设置值
     * @return 是否成功
     * @throws WCMException
     */
    public boolean setSiteProp(int nIndex, boolean bValue) throws WCMException {
        // Starts from the stored SITEPROP; in edit mode a pending SITEPROP value takes precedence,
        // so setting several bits before a save keeps the earlier ones. Only the bit at nIndex
        // changes; all other bits are carried over.
        int nProp = getPropertyAsInt("SITEPROP", 0);
        if (isAddMode())
            nProp = getPropertyAsInt("SITEPROP", 0);
        else if (isModified()) {
            if (getNewProperty("SITEPROP") != null)
                nProp = ((Number) getNewProperty("SITEPROP")).intValue();
        }
        CMyBitsValue bv = new CMyBitsValue(nProp);
        bv.setBit(nIndex, bValue);
        return this.setProperty("SITEPROP", new Integer(bv.getValueAsInt()));
    }

    /**
     * 获取位信息
     * 
     * @param nIndex
     *            位索引号
     * @return 位信息
     */
    public boolean getSiteProp(int nIndex) {
        // SITEPROP defaults to 0, so every bit reads false when the column is unset.
        CMyBitsValue bv = new CMyBitsValue(getPropertyAsInt("SITEPROP", 0));
        return bv.getBit(nIndex);
    }

    /**
     * 判断网站对象是否合法
     * 
     * @return boolean 当对象合法时，返回true;对象非法时，返回false;
     * @exception WCMException
     *                对象属性不完全或违反数据库约束时，抛出该异常，包括没有设置站点名和父站点ID这几个属性
     */
    public boolean isValid() throws WCMException {
        // New sites need SITENAME and PARENTID, pass the site-count check and need a unique name;
        // edited sites must have pending changes and are checked for uniqueness only when SITENAME
        // itself changes. Both paths end in changeOrder.
        String name = null;
        if (isAddMode()) {
            // Read from the raw property map, so an absent key and a null value both throw code
            // 1106.
            name = (String) getAllProperty().get("SITENAME");
            if (name == null)
                throw new WCMException(
                        1106,
						I18NMessage.get(WebSite.class, "WebSite.label6", "属性Name没有设置(WebSite.isValid)"));
            if (getProperty("PARENTID") == null)
                throw new WCMException(
                        1106,
						I18NMessage.get(WebSite.class, "WebSite.label7", "属性ParentId没有设置(WebSite.isValid)"));

            // 检查新建站点个数是否超出注册码限制
            BaseWCMKeyUtil wku = null;
            // If the key utility cannot be obtained, the message goes to stderr and validation
            // returns false rather than throwing.
            try{
                wku = BaseWCMKeyUtil.getInstance();
            }catch(Exception e){
                System.err.println(e.getMessage());
                return false;
            }
            // A negative func2 result fails validation, 0 skips the count check, and a positive
            // value is compared with the number of rows in WCMWebSite.
            int nAllowedSiteNum = wku.func2(); // 获取限制数
            if (nAllowedSiteNum < 0)
                return false;
            else if (nAllowedSiteNum > 0) // 0表明不限制站点个数
            {
                int nCurrSiteNum = -1;
                try {
                    String strSQL = "select count(*) num from WCMWebSite";
                    nCurrSiteNum = DBManager.getDBManager()
                            .sqlExecuteIntQuery(strSQL);
                } catch (Throwable t) {
                    System.err.println(I18NMessage.get(WebSite.class, "WebSite.label8", "注册码有问题，获取站点数不通过！\n"));
                    return false;
                }
                // 当现有站点数达到限制数时报错
                if (nCurrSiteNum > 0 && nCurrSiteNum >= nAllowedSiteNum) {
                    // Example: with 5 allowed and 5 rows, creating another site is refused; with 0
                    // rows the check always passes. The refusal is a java.lang.Error, so callers
                    // catching only WCMException or Exception do not catch it.
                    System.err
                            .println(I18NMessage.get(WebSite.class, "WebSite.label9", "新建站点超出当前注册码限制，如需增加，请与Acme公司联系，感谢您使用Acme产品！\n"));
                    throw new Error(
                            I18NMessage.get(WebSite.class, "WebSite.label10", "新建站点超出当前注册码限制，如需增加，请与Acme公司联系，感谢您使用Acme产品！"));
                }
            }
        } else {
            // In edit mode, no pending change means nothing to save, reported as code 1107.
            if (isModified() == false)
                throw new WCMException(
                        1107,
						I18NMessage.get(WebSite.class, "WebSite.label11", "对象属性没有更改(WebSite.isValid)"));
            // Null when the name is not being changed, which skips the uniqueness query below.
            name = (String) getNewProperty("SITENAME");
        }

        if (name != null) {
            // Names must be unique among sites with the same ParentId; the name goes through
            // filterForSQL before entering the expression, and in edit mode the site's own row is
            // excluded so keeping its current name is not a clash.
            String sExpression = "ParentId=" + getParentId()
                    + " and SiteName='"
                    + CMyString.filterForSQL(name) + "'";
            if (isAddMode() == false)
                sExpression += " and " + getIdFieldName() + "<>" + getId();
            if (checkExists(sExpression))
                throw new WCMException(
                        1108,
						I18NMessage.get(WebSite.class, "WebSite.label12", "站点唯一标识[") + name + I18NMessage.get(WebSite.class, "WebSite.label13", "]已经存在（WebSite.isValid）"));
        }
        // Runs last, so other sites are shifted only after every check above has passed.
        changeOrder();
        return true;
    }

    /*
     * 以下为重载的父类方法
     */

    protected synchronized int getNextId(Connection conn) throws WCMException {
        // A new site with no SITEORDER key gets -1, which changeOrder reads as placing it after
        // the current maximum.
        int nNextId = super.getNextId(conn);
        if (getAllProperty().get("SITEORDER") == null)
            setOrder(-1);
        return nNextId;
    }

    /********************************************************************************
     * 辅助函数区
     */

    private String getLocalPubPath(int nPathType) throws WCMException {
        // Joins the FilesMan "LP" root for nPathType (0 local, 1 HTTP, 2 FTP, going by the callers
        // below) with DATAPATH made to end in the separator; returns null if either part is
        // missing. Example with '\' as separator and type 1: DATAPATH "a\b" becomes "a\b\" and
        // then "a/b/" after the root.
        try {
            String sRootPath = FilesMan.getFilesMan().getPathConfigValue("LP",
                    nPathType);
            if (sRootPath == null)
                return null;
            String sDataPath = getDataPath();
            if (sDataPath == null)
                return null;
            sDataPath = CMyString.setStrEndWith(sDataPath, File.separatorChar);
            // Type 0 keeps the platform separator for local file access.
            if ((nPathType != 0) && (File.separatorChar != '/'))
                sDataPath = CMyString.replaceStr(sDataPath, File.separator, "/"); // 若是HTTP或FTP路径，则无条件采用"/"分隔目录
            return sRootPath + sDataPath;
        } catch (Exception e) {
            throw new WCMException(1100,
					I18NMessage.get(WebSite.class, "WebSite.label14", "获取站点文档存放的本地路径时失败（WebSite.getLocalPubPath）"),
                    e);
        }
    }

    /**
     * 记取站点文档存放的本地路径名。 所有本站栏目在本站站点路径下建对应的子目录存放子栏目 所有本站文档在对应本地栏目目录下存放对应的文件
     * 
     * @return 本地路径名
     */
    public String getLocalPath() throws WCMException {
        return getLocalPubPath(0);
    }

    /**
     * 记取站点文档存放的本地路径名(相对于HTTP站点存放路径)。 所有本站栏目在本站站点路径下建对应的子目录存放子栏目
     * 所有本站文档在对应本地栏目目录下存放对应的文件
     * 
     * @return 本地路径名
     */
    public String getLocalHttpPath() throws WCMException {
        return getLocalPubPath(1);
    }

    /**
     * 记取站点文档存放的本地路径名(相对于FTP站点存放路径)。 所有本站栏目在本站站点路径下建对应的子目录存放子栏目
     * 所有本站文档在对应本地栏目目录下存放对应的文件
     * 
     * @return 本地路径名
     */
    public String getLocalFtpPath() throws WCMException {
        return getLocalPubPath(2);
    }

    /**
     * 获得保存的文档状态,多个状态ID用","分隔
     * 
     * @return String 返回多个状态ID,以','分隔
     */
    public String getSaveStatusIds() {
        return "";
    }

    /**
     * 获得保存的文档状态
     * 
     * @param keyUser
     *            用户对象
     * @return Statuses 返回可保存的文档状态集合
     */
    public Statuses getSaveStatuses(User keyUser) throws WCMException {
        Statuses wcmobjs = null;
        try {
            String sStatusIds = getSaveStatusIds();
            // Same parsing as getPubStatuses but over getSaveStatusIds; an empty id list returns
            // the empty collection straight away.
            wcmobjs = new Statuses(keyUser);
            if (sStatusIds == null || sStatusIds.length() == 0)
                return wcmobjs;
            // 分解保存状态
            StringTokenizer st = new StringTokenizer(sStatusIds, ",");
            String sStatusId = null;
            Status status = null;
            while (st.hasMoreElements()) {
                sStatusId = (String) st.nextElement();
                Integer iStatusID = Integer.parseInt(sStatusId);
                status = Status.findById(iStatusID.intValue());
                if (status != null)
                    wcmobjs.addElement(status);
            }
            return wcmobjs;
        } catch (Exception e) {
            throw new WCMException(
                    1100,
					I18NMessage.get(WebSite.class, "WebSite.label15", "取站点允许保存的文档状态集合失败（WebSite.getSaveStatuses）"), e);
        }
    }

    /**
     * A site is its own site: getSite returns this and getSiteId its own id.
     */
    public WebSite getSite() {
        return this;
    }

    public int getSiteId() {
        return this.id;
    }

    /*************************************************************************/
    // 是否为站点对象
    public boolean isSite() {
        return true;
    }

    // 根据id读取对象
    public static final WebSite findById(int nId) throws WCMException {
        // Ids of 0 or less return null without a lookup, which is how an unset parent (0) yields
        // no parent site.
        if (nId <= 0)
            return null;
        return (WebSite) BaseObj.findById(WebSite.class, nId);
    }

    // 创建对象
    public static final WebSite createNewInstance() throws WCMException {
        return (WebSite) BaseObj.createNewInstance(WebSite.class);
    }

    // 对象查找
    public static final WebSite findByKey(Object findKey) throws WCMException {
        return (WebSite) BaseObj.findByKey(WebSite.class, findKey);
    }

    /**
     * 获得该obj对应的phisichannel
     * 
     * @return
     */
    public BaseChannel getHost() {
        return null;
    }

	    /******** 获得调试信息 **********/
    public String toString() {
    	// With IS_ENGVERSION set only the description is shown; otherwise a localized label and
    	// the id follow it.
    	if(IS_ENGVERSION)
    		return getDesc();
        return getDesc() + I18NMessage.get(WebSite.class, "WebSite.label16", "[站点-") + getId() + "]";
    }

    public String getInfo() {
        return toString();
    }
    
		public int getType() {
			// SiteType defaults to 0, the COMMON_SITE value.
			return getPropertyAsInt("SiteType", 0);
		}
		
		public boolean setType(int iType) throws WCMException {
			return setProperty("SiteType", iType);
		}
	   public boolean isMobile() {
        return getPropertyAsBoolean("ISMOBILE", false);
        }
	
	    public boolean setMobile(boolean Flag)throws WCMException {
	    	return (setProperty("ISMOBILE", Flag));
        }


	/**
	 * 站点的媒体类型（网站、微信等，见MediaTypeEnum）
	 */
	public int getMediaType() {
		return getPropertyAsInt("MediaType", 0);
	}

	public boolean setMediaType(int _nMediaType) throws WCMException {
		return setProperty("MediaType", _nMediaType);
	}

	/**
	 * 站点下栏目缺省使用的概览模板ID
	 */
	public int getChnlOutlineTemp() {
		return getPropertyAsInt("CHNLOUTLINETEMP", 0);
	}

	public boolean setChnlOutlineTemp(int _nTemplateId) throws WCMException {
		return setProperty("CHNLOUTLINETEMP", _nTemplateId);
	}

}
