/*
 * Plain holder for the version details that GWMetaData exposes. The client fields start from
 * GWConstants.CLIENTVESION, CLIENTMAJORVERSION and CLIENTMINORVERSION, so a new object reports 1
 * and 0. The server fields start as null, 0 and 0 and keep those values until their setters run.
 * Each getter returns the last value set, with no checks.
 */
package com.calbedor.gateway.client.impl;

import com.calbedor.gateway.client.GWConstants;
import com.calbedor.gateway.client.GWMetaData;

/**
 * 元数据
 *
 */
public class GWMetaDataImpl implements GWMetaData{
    
    /**
     * 客户端版本
     */
    private String clientVersion = GWConstants.CLIENTVESION;
    
    /**
     * 客户端主版本号
     */
    private int clientMajorVersion = GWConstants.CLIENTMAJORVERSION;

    /**
     * 客户端子版本号
     */
    private int clientMinorVersion = GWConstants.CLIENTMINORVERSION;
    
    /**
     * 服务端版本
     */
    private String serverVersion;
    
    /**
     * 服务端主版本号
     */
    private int serverMajorVersion;

    /**
     * 服务端子版本号
     */
    private int serverMinorVersion;
    
    /**
     * This overwrites the constant default, so afterwards getClientVersion no longer has to agree
     * with GWConstants.CLIENTVESION or with the major and minor numbers.
     */
    public void setClientVersion(String clientVersion) {

        this.clientVersion = clientVersion;
    }

    @Override
    public String getClientVersion() {
        return this.clientVersion;
    }
    
    public void setClientMajorVersion(int clientMajorVersion) {
        this.clientMajorVersion = clientMajorVersion;
    }
    
    @Override
    public int getClientMajorVersion() {
        return this.clientMajorVersion;
    }

    public void setClientMinorVersion(int clientMinorVersion) {
        this.clientMinorVersion = clientMinorVersion;
    }    
    
    @Override
    public int getClientMinorVersion() {
        return this.clientMinorVersion;
    }
    
    /**
     * The server string and the two server numbers are stored separately and nothing keeps them
     * consistent, so a caller should set all three.
     */
    public void setServerVersion(String serverVersion) {

        this.serverVersion = serverVersion;
    }

    @Override
    public String getServerVersion() {
        return this.serverVersion;
    }
    
    public void setServerMajorVersion(int serverMajorVersion){
        this.serverMajorVersion = serverMajorVersion;
    }
    
    public void setServerMinorVersion(int serverMinorVersion){
        this.serverMinorVersion = serverMinorVersion;
    }

    @Override
    public int getServerMinorVersion() {
        return this.serverMinorVersion;
    }
  
    @Override
    public int getServerMajorVersion() {
        return this.serverMajorVersion;
    }
}
