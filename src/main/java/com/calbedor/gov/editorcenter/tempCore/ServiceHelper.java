/*
 * Static helpers for an editorial back end that compute look-back start times, run direct SQL
 * updates through the shared DBManager, and answer small questions about users, channels and
 * document locks. The time methods start from CMyDateTime.now() and step back with dateAdd,
 * rethrowing any CMyException as a WCMException. The update helpers either build an UPDATE from
 * "field|value" strings or pass a caller's parameterised statement and bind values to
 * sqlExecuteUpdate. Two mutable statics are shared by all callers: a request-derived domain string
 * and the last upload-path setting read.
 */
package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.BaseContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ServiceHelper {

    private static Logger logger = Logger.getLogger(ServiceHelper.class);
    /**
     * Written by initDomain with the scheme, host and port of a request URL plus "/", and
     * overwritten by each later call.
     */
    private static String MLF_DOMAIN = "";
    /**
     * Each of these two fields takes its own index from BaseContextHelper.getNextIndex when the
     * class loads, in declaration order.
     */
    public static final int CONTEXT_INDEX_DOMAINHOST = BaseContextHelper
        .getNextIndex();
    public static final int CONTEXT_INDEX_MLFAPP_SESSION_ID = BaseContextHelper
        .getNextIndex();

    /**
     * Codes read by getTimeSlot; any other value leaves the returned time at now.
     */
    public static final int SEARCH_TYPE_TODAY = 1;
    public static final int SEARCH_TYPE_YESTODAY = 2;
    public static final int SEARCH_TYPE_THREEDAYSAGO = 3;
    public static final int SEARCH_TYPE_MONTH = 4;

    /**
     * Month number 1 to 12 mapped to its day count, with February fixed at 28.
     */
    public static final Map<Integer, Integer> MONTH_DAYS = new HashMap<Integer, Integer>();

    static {
        MONTH_DAYS.put(1, 31);
        MONTH_DAYS.put(2, 28);
        MONTH_DAYS.put(3, 31);
        MONTH_DAYS.put(4, 30);
        MONTH_DAYS.put(5, 31);
        MONTH_DAYS.put(6, 30);
        MONTH_DAYS.put(7, 31);
        MONTH_DAYS.put(8, 31);
        MONTH_DAYS.put(9, 30);
        MONTH_DAYS.put(10, 31);
        MONTH_DAYS.put(11, 30);
        MONTH_DAYS.put(12, 31);
    }

    /**
     * 为高级搜索创建扩展的过滤对象
     * 
     * @param _methodContext
     * @return
     */
    public static WCMFilter makeExtraWCMFilter(MethodContext _methodContext) {
        // Sets the ExtSelectFields value and the context's page index and size on the filter taken
        // from the context, then returns that same filter object.
        WCMFilter oExtraFilter = _methodContext.getExtraWCMFilter();
        oExtraFilter.setExtSelect(_methodContext.getValue("ExtSelectFields"));
        oExtraFilter.setCurrPage(_methodContext.getPageIndex());
        oExtraFilter.setPageSize(_methodContext.getPageSize());
        return oExtraFilter;
    }

    /**
     * 获取指定查询时间时间段
     * 
     * @param _nTime
     * @return
     * @throws WCMException
     */
    public static CMyDateTime getTimeSlot(int _nTime) throws WCMException {

        CMyDateTime oLatelyTime = CMyDateTime.now();
        int nHours = 0;
        // dateAdd 的字段：3 为天，4 为小时
        switch (_nTime) {
            case SEARCH_TYPE_TODAY:
                try {
                    // Steps back one hour more than the current hour; for example at 14:30 that is
                    // 15 hours, giving 23:30 of the previous day.
                    nHours = oLatelyTime.getHour() + 1;
                    oLatelyTime.dateAdd(4, -(nHours));
                } catch (CMyException e) {
                    throw new WCMException("处理日期时出现异常！");
                }
                break;
            case SEARCH_TYPE_YESTODAY:
                try {
                    // Same as TODAY plus 24 hours; at 14:30 that is 39 hours back, giving 23:30
                    // two days earlier.
                    nHours = oLatelyTime.getHour() + 1 + 24;
                    oLatelyTime.dateAdd(4, -(nHours));
                } catch (CMyException e) {
                    throw new WCMException("处理日期时出现异常！");
                }
                break;

            case SEARCH_TYPE_THREEDAYSAGO:
                try {
                    // Adds 48 hours to the TODAY offset; at 14:30 that is 63 hours back.
                    nHours = oLatelyTime.getHour() + 1 + 48;
                    oLatelyTime.dateAdd(4, -(nHours));
                } catch (CMyException e) {
                    throw new WCMException("处理日期时出现异常！");
                }
                break;
            case SEARCH_TYPE_MONTH:
                // Steps back by the day count stored for month 2, which is 28 days.
                Integer monthdays = MONTH_DAYS.get(2);
                try {

                    oLatelyTime.dateAdd(3, -(monthdays));
                } catch (CMyException e) {
                    throw new WCMException("处理日期时出现异常！");
                }
                break;
        }
        // Any _nTime that no case matches returns the current time unchanged.
        return oLatelyTime;
    }

    /**
     * 快速设置属性信息
     * 
     * @param _CmsObj
     * @param _FieldNameAndValue
     *            字段名与值
     *            <p>
     *            例如：
     * 
     *            <pre>
     * String nDocType1 = &quot;DocPriority|2&quot;;
     * String nDocTye2 = &quot;DocType|&apos;&apos;敏感文稿&apos;&apos;&quot;;
     * ServiceHelper.setFlagQuickly(Document, nDocType1,
     * 		nDocTye2);
     * </pre>
     * 
     * @return
     */
    public static boolean setFlagQuickly(CMSObj _CmsObj,
        String... _FieldNameAndValue) throws WCMException {
        // With no arguments, nothing is sent to the database and the result is false.
        if (_FieldNameAndValue.length <= 0) {
            logger.info("传入的字段与值为空！");
            return false;
        }
        // 创建执行SQL容器
        StringBuilder setSQL = new StringBuilder();
        for (int i = 0; i < _FieldNameAndValue.length; i++) {
            // Splits on a literal pipe; "A|B|C" or "A" do not give exactly two parts and are
            // skipped, as is "A|", because split drops the trailing empty part.
            String[] fileNameValue = _FieldNameAndValue[i].split("\\|");
            if (fileNameValue.length == 2) {
                // 字段名
                String fileName = fileNameValue[0];
                // 字段值
                String value = fileNameValue[1];
                // A pair with an empty name or value is skipped, not treated as an error.
                if (CMyString.isEmpty(fileName) || CMyString.isEmpty(value)) {
                    continue;
                }
                // The value is inserted as written, so string values must carry their own quotes,
                // as in the Javadoc example.
                setSQL.append(fileName + "=" + value + ",");
            }
        }
        // If every argument was skipped, no statement runs and the result is false.
        if (setSQL.length() == 0) {
            return false;
        } else {
            // Drops the trailing comma, so "a=1,b=2," becomes "a=1,b=2" before the WHERE clause on
            // the object's id field is added.
            String sSQL = setSQL.substring(0, setSQL.length() - 1);
            String updateSQL = "update " + _CmsObj.getDbTableName() + " set "
                + sSQL + " where " + _CmsObj.getIdFieldName() + " = "
                + _CmsObj.getId();
            int count = DBManager.getDBManager().sqlExecuteUpdate(updateSQL);
            // True only when at least one row was changed.
            return count > 0;
        }
    }

    /**
     * 快速更改数据状态
     * 
     * @param statusId
     * @param ChnlId
     * @param docId
     * @throws WCMException
     */
    public static void changeStatusQuick(int statusId, int ChnlId, int docId)
        throws WCMException {
        // Values bind in placeholder order: status, then channel id, then document id; only rows
        // matching both ids change.
        String sql = "update wcmchnldoc set docstatus=? where chnlId=? and docid=?";

        DBManager.getDBManager().sqlExecuteUpdate(
            new String[] { sql },
            new int[] { statusId, ChnlId, docId });
    }

    /**
     * 根据ID、传入的参数更新相应的表信息
     * 
     * @param _tableName
     *            表名
     * @param _tableId
     *            表ID
     * @param _objs
     *            修改数据
     * @param _updateSql
     *            sql语句 更新数据库
     * @return
     * @throws WCMException
     */
    public static boolean updateTableQuikly(String _tableName, int _tableId,
        Object[] _objs, String _updateSql) throws WCMException {
        // The statement and its bind values go in as a one-entry batch; the result is true
        // whenever this call returns without throwing, whatever the row count.
        DBManager.getDBManager().sqlExecuteUpdate(new String[] { _updateSql },
            _objs);
        return true;
    }

    /**
     * 根据ID删除表中符合要求的数据
     * 
     * @param _tableName
     *            表名
     * @param _tableId
     *            主键
     * @param _objs
     *            修改数据
     * @param _delSql
     * @return
     * @throws WCMException
     */
    public static boolean delTableQuikly(String _tableName, int _tableId,
        Object[] _objs, String _delSql) throws WCMException {
        // Works like updateTableQuikly: the caller's statement and values run as given, and true
        // means only that no exception was thrown.
        DBManager.getDBManager().sqlExecuteUpdate(new String[] { _delSql },
            _objs);
        return true;
    }

    /**
     * 根据文档ID更新wcmdocument的源数据错误标识
     * 
     * @param _docId
     * @param _fgdError
     * @throws WCMException
     */
    public static void updateDocFgdError(int _docId, int _fgdError)
        throws WCMException {
        String updateDocFgdError = " update wcmdocument set fgderror=? where docid=? ";
        // The array order must follow the placeholders: fgderror first, then docid.
        Object[] obj = new Object[] { _fgdError, _docId };
        updateTableQuikly("wcmdocument", _docId, obj, updateDocFgdError);
    }

    /**
     * 获得指定时间的获取点
     * 
     * @param _nTimeType
     * @param _nTimeNum
     * @return
     * @throws WCMException
     */
    public static CMyDateTime getExactTime(int _nTimeType, int _nTimeNum)
        throws WCMException {
        // Type 1 steps back whole years and type 2 whole months, both in days; type 3 steps back
        // in hours; any other type returns now.
        CMyDateTime oLatelyTime = CMyDateTime.now();
        int nHours = 0;
        switch (_nTimeType) {
            // 往前推指定年数（每年按365天计）
            case 1:
                // For example _nTimeNum 2 steps back 730 days.
                int yeardays = 365 * _nTimeNum;
                try {
                    oLatelyTime.dateAdd(3, -yeardays);
                } catch (CMyException e) {
                    throw new WCMException("处理日期时出现异常！");
                }
                break;
            case 2:
                // 往前推指定月数（每月按30天计）
                int monthdays = 30 * _nTimeNum;
                try {
                    oLatelyTime.dateAdd(3, -monthdays);
                } catch (CMyException e) {
                    throw new WCMException("处理日期时出现异常！");
                }
                break;
            // 取当前日期，精确到多少小时
            case 3:
                try {
                    // For example at 09:15 with _nTimeNum 1, 9 plus 24 gives 33 hours back, which
                    // is 00:15 of the previous day; minutes are kept.
                    nHours = oLatelyTime.getHour()
                        + (24 * _nTimeNum + (oLatelyTime.getMinute() / 60 > 0 ? 1
                            : 0));
                    oLatelyTime.dateAdd(4, -(nHours));
                } catch (CMyException e) {
                    throw new WCMException("处理日期时出现异常！");
                }
                break;
        }
        return oLatelyTime;
    }

    /**
     * 根据栏目,返回需要的字符串类型“站点名称-客户端名称-栏目名称”
     * 
     * @param _channel
     * @param _plateForm
     * @return
     * @throws WCMException
     */
    public static String getStrDitchChannel(Channel _channel,
        String _plateForm) throws WCMException {
        String strDitchName = "";
        // A null channel fails here, before the site lookup.
        if (null == _channel) {
            throw new WCMException("传入的栏目为空！");
        }
        // 获取当前所在站点
        WebSite oWebSite = _channel.getSite();
        // 如果当前所在客户端为空，则不需要再拼接成---“站点名称-客户端名称-栏目名称”
        if (!CMyString.isEmpty(_plateForm)) {
            // For example site "Portal", platform "App" and channel "News" give "Portal-App-News";
            // without a platform the result is "Portal-News".
            strDitchName = oWebSite.getDesc() + "-" + _plateForm + "-"
                + _channel.getDesc();
        } else {
            strDitchName = oWebSite.getDesc() + "-" + _channel.getDesc();
        }
        return strDitchName;
    }

    public static void initDomain(HttpServletRequest request) {
        StringBuffer urlsb = request.getRequestURL();
        String tempContextUrl = urlsb.delete(
            urlsb.length() - request.getRequestURI().length(), urlsb.length())
            .append("/").toString();
        MLF_DOMAIN = tempContextUrl;
    }

    private static String SHOST;

    public static String getSHost() throws WCMException {

        // Reads the setting again on every call, with "" as the default, and keeps it in SHOST; an
        // empty value raises a WCMException instead of being returned.
        SHOST = ConfigServer.getServer().getSysConfigValue("WCM_UPLOAD_PATH",
            "");
        if (CMyString.isEmpty(SHOST)) {
            throw new WCMException("请配置服务器地址变量【CM_UPLOAD_PATH】");
        }

        return SHOST;
    }

    /**
     * 判断传入的参数str，是否是数字、小数类型
     * 
     * @param str
     * @return
     */
    public static boolean isNum(String str) {
        // Accepts signed integers and decimals such as "-3" or "+1.25", plus ".5". The empty
        // string, "+" and "-" do not match, because at least one digit is required. A null str throws.
        return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$");
    }

    /**
     * 查询指定的文稿状态是否为指定状态
     * 
     * @param _arrStatus
     * @param _nStatusId
     * @return
     */
    public static boolean isInStatusArray(int[] _arrStatus, int _nStatusId) {
        // A linear scan; an empty array gives false, and a null array throws NullPointerException.
        for (int i = 0; i < _arrStatus.length; i++) {
            if (_nStatusId == _arrStatus[i]) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        try {
            // A manual check that prints type 3 with 0 days, the current day at hour zero, then
            // the label of a fixed channel id with no platform.
            System.out.println(getExactTime(3, 0));
            Channel oChannel = Channel.findById(2766);
            System.out.println(getStrDitchChannel(oChannel, null));
        } catch (WCMException e) {
            e.printStackTrace();
        }
    }

    public static boolean isContainName(Users _users, String _userName) {
        // 判断_users是否为空
        if (_users.isEmpty()) {
            return false;
        }
        // 判断_userName是否为空
        if (CMyString.isEmpty(_userName)) {
            return false;
        }
        // 查询是否包含
        for (int i = 0; i < _users.size(); i++) {
            // getAt returns an untyped element that has to be cast; null entries are skipped.
            User oUser = (User) _users.getAt(i);
            if (null == oUser) {
                continue;
            }
            // This is an exact match, so "zhang_admin" does not match a user named "admin".
            if (_userName.equals(oUser.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkLock(int nDocId) throws WCMException {
        // A missing document raises a WCMException instead of returning false.
        MetaViewData oMetaViewData = MetaViewData.findById(nDocId);

        if (null == oMetaViewData) {
            throw new WCMException("没有找到指定的稿件对象[ID=" + nDocId + "]");
        }
        // True for any lock, including one held by the current user; isCheckLock is the variant
        // that excludes that user.
        if (oMetaViewData.isLocked()) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否被锁(并且被锁的用户不是当前登录用户)
     * 
     * @param nDocId
     *            传入的稿件ID
     * @return
     * @throws WCMException
     */
    public static boolean isCheckLock(int nDocId) throws WCMException {
        // The login user is read before the lookup and is only used once the document has been
        // found.
        User currUser = ContextHelper.getLoginUser();
        MetaViewData _nMetaViewData = MetaViewData.findById(nDocId);
        if (null == _nMetaViewData) {
            throw new WCMException("没有找到指定的稿件对象[ID=" + nDocId + "]");
        }
        // 如果文档被锁并且被锁的用户不是当前登录用户,则返回true
        if (_nMetaViewData.isLocked()
            && (_nMetaViewData.getLockerUser().getId() != currUser.getId())) {
            return true;
        }
        return false;
    }
}
