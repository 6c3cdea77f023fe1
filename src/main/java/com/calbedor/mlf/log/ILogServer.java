package com.calbedor.mlf.log;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 日志记录处理服务接口定义。
 */
public interface ILogServer
{
    /**
     * 安全日志（登录）
     */
    public final static String  SECURITY_OPERKEY_LOGIN= "security.user.login";  

    /**
     * 安全日志（注销）
     */    
    public final static String  SECURITY_OPERKEY_LOGINOUT= "security.user.loginout";  

    /** 
     * 调试日志类型 
     */
    public int TYPE_DEBUG     = 1;
    
    /**
     * 操作日志类型 
     */
    public int TYPE_OPERATION = 2;
    
    /**
     * 错误日志类型 
     */
    public int TYPE_ERROR     = 3; 
    
    /**
     * 耗时日志类型 
     */
    public int TYPE_ELAPSE    = 4; 

    /**
     * 安全日志类型 
     */
    public int TYPE_SECURITY  = 5;

    /** 
     * 错误=RUNTIME 
     */
    public int ERROR_TYPE_RUNTIME = 1; 

    /**
     * 错误=INVALID 
     */
    public int ERROR_TYPE_INVALID = 2;    

    /**
     * 记录操作日志。
     * @param _oOper    操作用户
     * @param _dtOpr    操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     * @param _sMediaName 媒体名称
     */
    public void operation(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
                          String _sOprDesc, String _sMediaName);

    /**
     * 记录安全日志。
     * @param _oOper    操作用户
     * @param _dtOpr    操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     */
    public void security(User _oOper, CMyDateTime _dtOpr, 
                         String _sOprKey, String _sOprDesc);    
    
    /**
     * 记录调试日志。
     * @param _oOper    操作用户
     * @param _dtOpr    操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     */
    public void debug(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
                      String _sOprDesc);

    /**
     * 记录错误日志。
     * @param _oOper     操作用户
     * @param _dtOpr     错误发生时间
     * @param _nErrorType  错误类型
     * @param _sErrorDesc  错误关键字
     * @param _e           错误细节
     */
    public void error(User _oOper, CMyDateTime _dtOpr, int _nErrorType,
                      String _sErrorDesc, Exception _e);

    /**
     * 记录耗时操作日志。
     * @param _oOper     操作用户
     * @param _dtOpr     操作时间
     * @param _sOprKey  操作关键字
     * @param _sOprDesc 操作描述
     * @param _nTime    耗时（ms）
     */
    public void elapsed(User _oOper, CMyDateTime _dtOpr, String _sOprKey,                             
                        String _sOprDesc, int _nTime);
}
