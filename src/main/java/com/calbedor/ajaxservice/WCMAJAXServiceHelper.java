/*
 * Static helpers for the AJAX service providers: they copy request parameters onto a CMS object,
 * check that an import file exists, and resolve the site or channel a request targets.
 * setWCMObjectProperties first checks the edit lock. It then walks the request parameters,
 * skipping the id field, caller-excluded fields and names that are not columns of the object's
 * table, and sets the rest from their string values. If the copy fails part-way, it cancels the
 * object's update state.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 完成WCMAjaxServiceProvider 的辅助工作类， 所有这个类提供的方法都是静态方法
 */
public class WCMAJAXServiceHelper
{
    /**
     * Used in this code only to warn about request parameters that have no matching column.
     */
    private static Logger logger = Logger.getLogger(WCMAJAXServiceHelper.class);

    /**
     * 设置CMS对象的属性
     * <p>
     * 注意，该方法不含有对栏目或目录等容器的权限检查，只有CMS对象自己的属性
     * 
     * @param _loginUser 当前登录用户
     * @param _methodContext 请求参数
     * @param _oCMSObj 要设置属性的对象
     * @param _pLogicFields 不直接设置的字段
     * @return CMSObj
     * @throws WCMException
     */
    public static CMSObj setWCMObjectProperties(User _loginUser, MethodContext _methodContext, CMSObj _oCMSObj,
            String[] _pLogicFields) throws WCMException
    {
        // New objects skip the lock check. An existing object the login user cannot edit fails
        // with an AuthError naming the locker. This throw comes before the try, so cancelUpdate is
        // not called for it.
        if (!_oCMSObj.isAddMode() && !_oCMSObj.canEdit(_loginUser))
        {
            throw new AuthError("对象[" + _oCMSObj + "]被其它用户[" + _oCMSObj.getLockerUserName() + "]锁定，不能被修改！");
        }
        boolean bSuccess = false;
        try
        {
            // Column metadata for the object's own table decides which request parameters can be
            // applied.
            TableInfo currTableInfo = DBManager.getDBManager().getTableInfo(_oCMSObj.getDbTableName());
            Iterator params = _methodContext.getParams().keySet().iterator();
            String sParamValue = null;
            while (params.hasNext())
            {
                String sParamName = (String) params.next();
                // 忽略掉主键的数据
                if (sParamName.equalsIgnoreCase(_oCMSObj.getIdFieldName())
                // 忽略特殊处理的属性
                        || isContainsStr(_pLogicFields, sParamName))
                {
                    // Matching is case-insensitive for both the id field and the excluded fields,
                    // so "USERNAME" is skipped just like "username".
                    continue;
                }
                // 忽略掉不在表属性中的属性
                if (currTableInfo.getFieldInfo(sParamName) == null)
                {
                    logger.warn(I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label4", "更新对象[")
                            + _oCMSObj
                            + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label5",
                                    "]时候，由于字段[")
                            + sParamName
                            + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label6", "]在表[")
                            + _oCMSObj.getDbTableName()
                            + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label7", "]中不存在，忽略数据！"));
                    // An unknown parameter is logged and ignored rather than failing the whole
                    // update.
                    continue;
                }
                sParamValue = _methodContext.getValue(sParamName);

                //特殊处理用户自定义属性的提交
                if (!_oCMSObj.isAddMode()
                        && "attribute".equals(sParamName.toLowerCase()))
                {
                    // For an existing object, the submitted attribute string is merged into the
                    // stored one. Names that were sent replace their old values, and names that
                    // were not sent are kept. For example, stored a=1,b=2 plus sent b=3 gives
                    // a=1,b=3. A new object takes the submitted string as-is.
                    AttributesString oldattrs = _oCMSObj
                            .getAttributesString();
                    AttributesString newattrs = new AttributesString(sParamValue);
                    List arNames = newattrs.getNameList();
                    int nSize = arNames.size();
                    for (int i = 0; i < nSize; i++)
                    {
                        String sName = (String) arNames.get(i);
                        oldattrs.putAttributeValue(sName, newattrs
                                .getAttributeValue(sName));
                    }
                    sParamValue = oldattrs.getAttributes();
                }
                _oCMSObj.setPropertyWithString(sParamName, sParamValue);
            }
            // The flag is set only after every parameter has been applied, so an exception
            // anywhere in the loop leaves it false.
            bSuccess = true;
        }
        finally
        {
            // On failure, the update state is cancelled here and the exception still propagates to
            // the caller.
            if (!bSuccess)
            {
                // 自动取消修改状态！
                _oCMSObj.cancelUpdate(_loginUser);
            }
        }
        return _oCMSObj;
    }

    /**
     * 判定字符串数组中是否包含某个字符串，在比较的时候不区分大小写
     * 
     * @param _pSearchStr 字符串数组
     * @param _sContainsStr 要查找的字符串
     * @return 是否包含
     */
    private static boolean isContainsStr(String[] _pSearchStr, String _sContainsStr)
    {
        // A null exclusion list excludes nothing.
        if (_pSearchStr == null)
        {
            return false;
        }
        for (int i = 0; i < _pSearchStr.length; i++)
        {
            if (_sContainsStr.equalsIgnoreCase(_pSearchStr[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 进行文件的校验工作
     * <p>
     * 要求是文件是否存在
     * 
     * @param _sImportFile
     * @throws WCMException
     */
    public static void validateFile(String _sImportFile) throws WCMException
    {
        // A null path counts as valid and is not checked.
        if (_sImportFile == null)
        {
            return;
        }
        // The path is first tried exactly as given. If no file is found, it is retried with the
        // path prefix that FilesMan maps for it, concatenated in front of the same name.
        if (!CMyFile.fileExists(_sImportFile))
        {
            String sFilePath = FilesMan.getFilesMan().mapFilePath(_sImportFile, 0);
            if (!CMyFile.fileExists(sFilePath + _sImportFile))
            {
                throw new WCMException(I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label8",
                        "指定的文件[")
                        + _sImportFile
                        + I18NMessage.get(WCMAJAXServiceHelper.class, "WCMAJAXServiceHelper.label9", "]在服务器中不存在！"));
            }
        }
    }

    /**
     * Same as the two-argument form, except that a request with neither id is rejected.
     */
    public static BaseChannel makeHost(MethodContext methodContext) throws ParameterError, WCMException
    {
        return makeHost(methodContext, false);
    }

    public static BaseChannel makeHost(MethodContext methodContext, boolean allowEmptyHost) throws ParameterError,
            WCMException
    {
        int nSiteId = methodContext.getValue("SITEID", 0);
        int nChannelId = methodContext.getValue("CHANNELID", 0);
        // When neither id is positive, an allowed empty host is a fresh WebSite instance rather
        // than a stored site. Otherwise the request fails with a ParameterError.
        if (nSiteId <= 0 && nChannelId <= 0)
        {
            if (allowEmptyHost)
            {
                return WebSite.createNewInstance();
            }
            throw new ParameterError("没有指定ChannelId或者SiteId");
        }
        BaseChannel oSiteOrChannel = null;
        // The channel wins when both ids are set. For example, SITEID=3 with CHANNELID=7 returns
        // channel 7 and ignores the site.
        if (nChannelId > 0)
        {
            oSiteOrChannel = (BaseChannel) Channel.findById(nChannelId);
            if (oSiteOrChannel == null)
            {
                throw new ParameterError("栏目ID[" + nChannelId + "]无效！");
            }
        }
        else
        {
            oSiteOrChannel = (BaseChannel) WebSite.findById(nSiteId);
            if (oSiteOrChannel == null)
            {
                throw new ParameterError("站点ID[" + nSiteId + "]无效！");
            }
        }
        return oSiteOrChannel;
    }
}
