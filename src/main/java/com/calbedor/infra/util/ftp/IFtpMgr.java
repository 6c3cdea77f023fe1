/*
 * Defines the FTP operations callers use: init configures the server and connection limit before
 * any other call, the operations report success as a boolean, and clear comes from IClearable.
 */
package com.calbedor.infra.util.ftp;

import com.calbedor.infra.util.CMyException;

import org.aton.container.IClearable;

public interface IFtpMgr extends IClearable {

    public void init(String server, String username, String password,
                     String sRootPath, boolean bPassiveMode,
                     int nMaxConnections) throws CMyException;

    public String getServerHost();

    public boolean upload(String localFileName, String remoteFileName)
            throws CMyException;

    public boolean removePath(String sPath) throws Exception;

    public boolean removeFile(String sFileName) throws Exception;

}
