/*
 * Holds version details for the client and server, plus which database kinds are supported, and
 * answers GWMetaData from plain fields. The client fields start from the GWConstants values, and
 * the public setters can override them. The server fields stay null or 0 until set. The supports
 * methods read the DbStatus held here, which only same-package code can assign. It must be set
 * before any supports call, because those methods dereference it without a null check.
 */
package com.calbedor.gateway.client.impl;

import com.calbedor.cis4.gateway.bean.DbStatus;
import com.calbedor.gateway.client.GWConstants;
import com.calbedor.gateway.client.GWMetaData;

/**
 * 元数据
 */
public class GWMetaDataImpl implements GWMetaData {
	
    private String clientVersion = GWConstants.CLIENTVESION; // 客户端版本号
    private int clientMajorVersion = GWConstants.CLIENTMAJORVERSION; // 客户端主版本
    private int clientMinorVersion = GWConstants.CLIENTMINORVERSION; // 客户端副版本

    /**
     * These fields have no defaults, so before the setters run, getServerVersion returns null and
     * the numeric server getters return 0.
     */
    private String serverVersion;
    private int serverMajorVersion;
    private int serverMinorVersion;
    private int serverBuildVersion;

    private DbStatus dbStatus;

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public String getClientVersion() {
        return clientVersion;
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

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    @Override
    public String getServerVersion() {
        return this.serverVersion;
    }

    public void setServerMajorVersion(int serverMajorVersion) {
        this.serverMajorVersion = serverMajorVersion;
    }

    public void setServerMinorVersion(int serverMinorVersion) {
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

    @Override
    public int getServerBuildVersion() {
        return serverBuildVersion;
    }

    public void setServerBuildVersion(int serverBuildVersion) {
        this.serverBuildVersion = serverBuildVersion;
    }

    DbStatus getDbStatus() {
        return dbStatus;
    }

    /**
     * Package-private, so only code in this package can supply the database support flags.
     */
    void setDbStatus(DbStatus dbStatus) {
        this.dbStatus = dbStatus;
    }

    @Override
    public boolean supportsDB2() {
        // Each supports method reads one flag from the currently held DbStatus object on every
        // call, so replacing that object changes all five answers at once.
        return dbStatus.isDb2();
    }

    @Override
    public boolean supportsMySQL() {
        return dbStatus.isMysql();
    }

    @Override
    public boolean supportsOracle() {
        return dbStatus.isOracle();
    }

    @Override
    public boolean supportsSybase() {
        return dbStatus.isSybase();
    }

    @Override
    public boolean supportsSQLServer() {
        return dbStatus.isSqlserver();
    }
}
