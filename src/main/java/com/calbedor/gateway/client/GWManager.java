/*
 * Checks the connection settings read from a Properties object, then builds a GWConnectionImpl and
 * runs testConnection on it. Any GWException from that test reaches the caller, and in that case
 * no connection is returned.
 */
package com.calbedor.gateway.client;

import com.calbedor.gateway.client.impl.GWConnectionImpl;
import com.calbedor.gateway.client.util.GWStringUtil;

import java.util.Properties;

/**
 * 连接管理
 *
 */
public final class GWManager {

    /**
     * 获取连接
     *
     * @param properties
     * @return
     * @throws GWException
     */
    public static GWConnection getConnection(Properties properties) throws GWException{
        String host = properties.getProperty(GWConstants.GW_HOST);
        String port = properties.getProperty(GWConstants.GW_PORT);
        String userName =  properties.getProperty(GWConstants.GW_USERNAME);
        String password =  properties.getProperty(GWConstants.GW_PASSWORD);
        
        if( GWStringUtil.isEmpty(host)) {
            throw new GWException("网关服务器地址为空["+GWConstants.GW_HOST + "]");
        }
        
        // The port must be all digits: "8080" passes, while " 8080" or "-1" fails isNumberic.
        if( GWStringUtil.isEmpty(port) || !GWStringUtil.isNumberic(port) ) {
            throw new GWException("网关服务器端口非法["+GWConstants.GW_PORT + "]");
        }
        
        // The user name is not checked, so it may be null or blank.
        if( GWStringUtil.isEmpty(password) ) {
            throw new GWException("网关服务器密码为空["+GWConstants.GW_PASSWORD + "]");
        }
        
        // 测试网关服务器联接
        GWConnectionImpl gwConnection = new GWConnectionImpl(host, port, userName, password);
        gwConnection.testConnection();
        
        return gwConnection;
    }
}
