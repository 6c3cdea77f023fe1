/*
 * Exposes configuration entries for listing, lookup by id and updating. Listing and saving accept
 * administrators or holders of the configmgmt.other.modify right, while lookup accepts only
 * administrators. Reads and writes go through Config and Configs persistence; listing and lookup
 * always write an operation log entry, and saving does so only when the id exists.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.Configs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 配置接口
 */
public class ConfigServiceProvider implements ISelfDefinedServiceProvider {
    /**
     * 请求参数集合
     */
    public static class Parameters {
        /**
         * 配置id
         */
        public static final String CONFIGID = "CONFIGID";
        /**
         * 配置值
         */
        public static final String CVALUE = "CVALUE";
        /**
         * 描述
         */
        public static final String CDESC = "CDESC";
        /**
         * 检索字段
         */
        public static final String SEARCHFIELDS = "SEARCHFIELDS";
        /**
         * 检索值
         */
        public static final String SEARCHVALUE = "SEARCHVALUE";
    }

    /**
     * Obtained from DreamFactory in the constructor and used by the right checks in queryConfigs
     * and saveConfig.
     */
    private IAuthServer authServer ;

    public ConfigServiceProvider(){
        this.authServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");
    }


    /**
     * 查询配置
     *
     * @param _MethodContext
     * @return
     */
    public ApiResult queryConfigs(MethodContext _MethodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        String operKey ;//权限关键字
        operKey = "configmgmt.other.modify";
        // Administrators skip the lookup; others need the modify right on the system-management
        // object just to list entries.
        if(!loginUser.isAdministrator() && !authServer.hasRight(loginUser, getModuleRightObj(), operKey)) {
            throw new AuthError(I18NMessageProperties.get("ConfigServiceProvider.no.right.queryConfig"));
        }
        // The filter over WCMCONFIG is built from the request by WCMServiceHelper, so the matching
        // rules come from the MethodContext rather than from this class.
        WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_MethodContext, "WCMCONFIG");
        Configs configs = Configs.openWCMObjs(filter);
        //记录日志
        addLog(configs);
        return new ApiResult().data(configs);

    }

    /**
     * 记录查询日志
     * @param configs
     */
    private void addLog(Configs configs){
        // 获取配置键值
        StringBuilder configKeys = new StringBuilder();
        // Null entries are skipped, so the key list can hold fewer names than configs.size().
        for(int i=0;i<configs.size();i++){
            Config config = (Config) configs.getAt(i);
            if(config != null){
                configKeys.append(config.getConfigKey()).append(",");
            }
        }
        // Drops the trailing comma left by the loop; keys A and B give "A,B", and an empty result
        // stays empty.
        if(configKeys.length() > 0){
            configKeys = configKeys.deleteCharAt(configKeys.length() - 1);
        }
        // 记录日志信息
        SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc , LogUserUtil.getLogUser() , "查询其他设置" , "查询结果[配置IDs="+ CMyString.showNull(configs.getIdListAsString())+"][配置名称="+configKeys+"]" ,"");
    }

    /**
     * 查找配置
     *
     * @param _MethodContext
     * @return
     * @throws WCMException
     */
    public Config findConfigById(MethodContext _MethodContext) throws WCMException, ParameterError {
        User loginUser = ContextHelper.getLoginUser();
        if(!loginUser.isAdministrator()){
            throw new AuthError(I18NMessageProperties.get("ConfigServiceProvider.no.right.queryConfig"));
        }
        // Integer.parseInt throws NumberFormatException when CONFIGID is missing or not numeric,
        // before any lookup happens.
        int configID = Integer.parseInt(_MethodContext.getValue(Parameters.CONFIGID));
        Config config = Config.findById(configID);
        if(config == null){
            throw new ParameterError(I18NMessageProperties.get("ConfigServiceProvider.invalid.id",configID));
        }
        SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc , LogUserUtil.getLogUser() , "查找其他设置" , "查找结果[配置ID="+config.getId()+"][配置名称="+config.getKey()+"]" ,"");
        return config;
    }

    /**
     * 保存配置
     *
     * @param _MethodContext
     * @return
     * @throws WCMException
     */
    public ApiResult saveConfig(MethodContext _MethodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String operKey ;//权限关键字
        operKey = "configmgmt.other.modify";
        // Access is granted if any one holds: administrator, the right on the system-management
        // object, or the same key checked through the two-argument hasRight.
        if(!loginUser.isAdministrator()
                && !authServer.hasRight(loginUser,getModuleRightObj(), operKey)
                && !authServer.hasRight(loginUser, operKey)) {
            throw new AuthError(I18NMessageProperties.get("ConfigServiceProvider.no.right.save.Config"));
        }
        //设置配置参数
        int configID = Integer.parseInt(_MethodContext.getValue(Parameters.CONFIGID));
        String cValue = _MethodContext.getValue(Parameters.CVALUE);
        String cDesc = _MethodContext.getValue(Parameters.CDESC);
        // An unknown id skips the update and the log, and the result then carries null as its
        // data.
        Config config = Config.findById(configID);
        if(config != null){
            config.setValue(cValue);
            // The value is always overwritten with CVALUE, but an empty CDESC keeps the existing
            // description.
            if(!CMyString.isEmpty(cDesc)){
                config.setDesc(cDesc);
            }
            config.save();
            //记录日志
            SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc , LogUserUtil.getLogUser() , "修改设置" , "修改了设置["+config.getConfigKey()+"][设置ID="+configID+"]" ,"");
        }
        return new ApiResult().data(config);
    }


    /**
     * 获取权限作用对象
     *
     * @return
     * @throws WCMException
     */
    private CMSObj getModuleRightObj() throws WCMException {
        // A new system-management right object is the target for both object-scoped checks in this
        // provider.
        return RightSysMgmtObj.createNewInstance();
    }
}
