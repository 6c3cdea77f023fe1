/*
 * Static entry point for logging: each method forwards its arguments unchanged to one shared
 * ILogServer instance. The instance is obtained once, when the class is first initialized, from
 * DreamFactory under the id "MyLogServer". Which implementation handles the calls is therefore
 * decided by what DreamFactory returns for that id.
 */
package com.calbedor.mlf.log;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.util.CMyDateTime;

/**
 * MyLogger 日志记录入口
 * 
 */
public class MyLogServer
{
	// 由 DreamFactory 按 ID 创建的实例
	private static ILogServer s_oLoggerServer = null;	
    static {
        // The cast requires the object created for this id to implement ILogServer; every static
        // method below relies on this field being set.
        s_oLoggerServer = (ILogServer)DreamFactory.createObjectById("MyLogServer");
    }
        
    public static void operation(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
            String _sOprDesc, String _sMediaName){
    	s_oLoggerServer.operation(_oOper, _dtOpr, _sOprKey, _sOprDesc, _sMediaName);
    }
    
    public static void security(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
            String _sOprDesc){
    	s_oLoggerServer.security(_oOper, _dtOpr, _sOprKey, _sOprDesc);
    }
    
    public static void debug(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
            String _sOprDesc){
    	s_oLoggerServer.debug(_oOper, _dtOpr, _sOprKey, _sOprDesc);
    }
    
    public static void error(User _oOper, CMyDateTime _dtOpr, int _nErrorType, 
            String _sErrorDesc, Exception _e){
    	s_oLoggerServer.error(_oOper, _dtOpr, _nErrorType, _sErrorDesc, _e);
    }
    
    public static void elapsed(User _oOper, CMyDateTime _dtOpr, String _sOprKey, 
            String _sOprDesc, int _nTime){
    	s_oLoggerServer.elapsed(_oOper, _dtOpr, _sOprKey, _sOprDesc, _nTime);
    }
    
}
