/*
 * Wraps one FTP client session for publishing files. The setters normalize the server, port, login
 * and path values, and Connect applies them to the shared client and starts a daemon keep-alive
 * thread that sends NOOP every CHECK_INTERVAL seconds. Uploads, directory creation, listings,
 * renames, deletes and size or time lookups all run on that same client and its current remote
 * directory. Several methods change that directory as a side effect, so later listing and lookup
 * calls depend on earlier ones. Connection settings must be set before Connect, and Disconnect
 * ends the keep-alive loop. Failures are rethrown as CMyException with a numeric code.
 */
package com.calbedor.infra.util.ftp;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.DebugTimer;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

// ---------------------------------------------------------------
// 跨平台FTP相关操作类
// 1. 文件上传(不支持断点续传)
// 2. 远程路径改变
// 3. 取文件的时分秒年月日
// 4. 取文件名获取
// 5. 获取文件大小
// 6. 删除文件
// ---------------------------------------------------------------

public class CMyFtp implements Runnable
{
	private static Logger s_logger = Logger.getLogger(CMyFtp.class);
    private String sFTPServer = "127.0.0.1";	/* 服务器地址 */ 
    private String sFTPPort = "21";			/* 服务器端口 */
    private String sLogin = "anonymous";		/* 用户名 */
    private String sPassword = "guest@mail.example";		/* 密码 */
    private String sLocalPath = "D:\\\\WCMData\\pub";		/* 本地路径 */
    private String sLocalPubPath = "D:\\\\WCMData\\pub";	/* 本地路径(发布路径) */
    private String sRemotePath = "/";		/* 远程路径 */

    /**
     * Single client shared by every method and by the keep-alive thread; its current remote and
     * local directories are state that persists between calls.
     */
    private Ftp ftpClient = new Ftp();
    
    public final String ERR_NO_LOCAL_FILE = I18NMessage.get(CMyFtp.class,"CMyFtp.label1","没有设置本地文件名");
    
    /* 上传重试的次数 */
    public static int UPLOAD_RETRY_TIMES = 2;

    /* 列举功能中区分目录和文件以及全部情况的参数 */
    public final static int LIST_ALL = 0;			/* 囊括所有文件/目录 */
    public final static int LIST_FILES = 1;			/* 列举的默认为文件(不包括目录) */
    public final static int LIST_DIRS = 2;			/* 列举的默认为目录(不包括文件) */

    /* 服务器连接相关信息设置 */
    public void setConnectionInfo(String sFTPServer, 	/* 服务器地址 */
                                  String sFTPPort,		/* 服务器端口 */
                                  String sLogin, 		/* 用户名 */
                                  String sPassword)		/* 密码 */
    
    {
        // Delegates with active mode (bPassive false), so any earlier passive setting is replaced.
        setConnectionInfo(sFTPServer, sFTPPort, sLogin, sPassword, false);
    }
    
    /* 服务器连接相关信息设置 */
    public void setConnectionInfo(String sFTPServer, 	/* 服务器地址 */
                                  String sFTPPort,		/* 服务器端口 */
                                  String sLogin, 		/* 用户名 */
                                  String sPassword, 	/* 密码 */
                                  boolean bPassive)		/* 是否是被动模式 */
    {
    	// Null or empty arguments keep the previous value, which starts as the field default.
    	if( sFTPServer!=null && sFTPServer.length()>0)
    	{
    		this.sFTPServer = sFTPServer;
    	}
        
        this.sFTPServer = this.sFTPServer.trim();
        
        if( this.sFTPServer.toUpperCase().indexOf("FTP://")==0 )
        {
        	this.sFTPServer = this.sFTPServer.substring(6);
        }
        
        if( sFTPPort!=null && sFTPPort.length()>0 )
        {
     	   this.sFTPPort = sFTPPort;
        }
        
        int indexColon = this.sFTPServer.indexOf(":");
        if( indexColon!=-1 && indexColon+1<this.sFTPServer.length() )
        {
        	this.sFTPPort = this.sFTPServer.substring(indexColon+1, this.sFTPServer.length());
        	this.sFTPServer = this.sFTPServer.substring(0,indexColon);
        }
        

        if (sPassword != null && sPassword.length()>0 )
        {
            this.sPassword = sPassword;
        }

        if (sLogin != null && sLogin.length()>0 )
        {
            this.sLogin = sLogin;
        }
        
        // Stored for the no-argument Connect().
        this.m_bPassive = bPassive;
    }

    /* 服务器远程路径设置 */
    public void setRemotePath(String sRemotePath)
    {
        // Converts backslashes to '/' and forces a leading and trailing slash, so "a\b" becomes
        // "/a/b/" and "/" stays "/". Null or empty input keeps the old value.
        if (sRemotePath != null && sRemotePath.length()>0)
        {
        	sRemotePath = sRemotePath.replace('\\','/');
        	this.sRemotePath = (sRemotePath.charAt(0)!='/')?"/":"";
        	this.sRemotePath += (sRemotePath.charAt(sRemotePath.length()-1)=='/')?sRemotePath:sRemotePath+"/";
        }
    }

    /* 服务器本地路径设置 */
    public void setLocalPath(String sLocalPath)
    {
        if (sLocalPath != null && sLocalPath.length()>0 )
        {
        	// Same normalization with the platform separator: on a '/' platform "ce" becomes
        	// "/ce/". Null or empty input is ignored.
        	sLocalPath = sLocalPath.replace('/',File.separatorChar);
        	this.sLocalPath = (sLocalPath.charAt(0)!=File.separatorChar)?File.separator:"";
        	this.sLocalPath += (sLocalPath.charAt(sLocalPath.length()-1)==File.separatorChar)?sLocalPath:sLocalPath+File.separator;
        }
    }

    /* 设置本地的发布路径 */
    public void setLocalPubPath(String sLocalPubPath)
    {
        if( sLocalPubPath!=null && sLocalPubPath.length()>0 )
        {
            // Adds only a trailing separator; unlike setLocalPath it neither converts '/' nor adds
            // a leading separator.
            this.sLocalPubPath = (sLocalPubPath.charAt(sLocalPubPath.length()-1)==File.separatorChar)
                                ?sLocalPubPath:sLocalPubPath+File.separatorChar;
        }
    }
    
    public void uploadDirectory(String sLocalDir,String sRemoteDir) throws CMyException
    {
    	// While this flag is set the keep-alive loop skips its NOOP, so it is not sent during a
    	// transfer. The finally block clears it on both success and failure.
    	m_bUploading = true;
    	try 
    	{
    		if( sLocalDir!=null )
    		{	    			
    			ftpClient.setLocalDir(new File(sLocalDir)); 			
    		}
    		if( sRemoteDir!=null )
    		{
    			// changeDirs creates and enters each missing level of sRemoteDir, so the upload
    			// lands in that directory. Only segments followed by '/' are entered.
    			changeDirs(sRemoteDir);
    		}
    		ftpClient.upload(new File(sLocalDir),false);    		
		} 
    	catch(Exception e) 
        {
			// Any failure, including from changeDirs, surfaces as code 1007 with the original
			// exception as cause.
			throw new CMyException(1007,I18NMessage.get(CMyFtp.class,"CMyFtp.label15","文件[") + sLocalDir + 
										I18NMessage.get(CMyFtp.class,"CMyFtp.label16","]没有上传到[") +sRemoteDir+"]",e);
		}
    	finally
    	{
    		m_bUploading = false;
    	}
    }
    
    /* 文件上传 */
    public boolean uploadFile(String sLocalFileName, 			/* 本地文件名 */
                              String sRemoteFileName) 			/* 远程文件名 */
		throws CMyException 
	{
    	// A null local name returns false before the upload flag or the timer is touched.
    	if( sLocalFileName==null )
    		return false;
    	
    	m_bUploading = true;
    	DebugTimer t = new DebugTimer();
    	t.start();
    	
    	int iRetry = 0;
    	boolean bUploadResult;
    	try 
        {
	    	do
	    	{
	    		try
	    		{
	    	        sLocalFileName = sLocalFileName.replace('/', File.separatorChar);
	    	        // Splits the local name at its last separator. A name with no separator gives
	    	        // pos -1, makes substring throw, and ends as code 1005.
	    	        int pos = sLocalFileName.lastIndexOf(File.separatorChar);
	    	        String sLocalPath = sLocalFileName.substring(0, pos);
	    	        String sLocalFileNameOnly = sLocalFileName.substring(pos+1);
	
	    	        ftpClient.setLocalDir(new File(sLocalPath));
	                // Keeps the remote directory including its final '/', for example
	                // "/pub/a/2.htm" gives "/pub/a/". changeDirs then creates /pub and /pub/a as
	                // needed.
	                String sRemotePath = sRemoteFileName.substring(0, sRemoteFileName.lastIndexOf('/')+1);
	                changeDirs(sRemotePath);
	    	        ftpClient.upload(sLocalFileNameOnly, sRemoteFileName, false);  // unique = false 覆盖上传				
	    			bUploadResult = true;
	    		} 
	        	catch(Exception e) 
	            {
	    			// Any failure in this attempt is rethrown as code 1005 at once; the finally
	    			// block below still clears m_bUploading.
	    			throw new CMyException(1005,I18NMessage.get(CMyFtp.class,"CMyFtp.label9","上传文件[") + sLocalFileName +
	    			    		I18NMessage.get(CMyFtp.class,"CMyFtp.label10","]到[")+sRemoteFileName+I18NMessage.get(CMyFtp.class,"CMyFtp.label11","]失败!"),e);    			
	            }
	    		iRetry++;
	    	}while(!bUploadResult && iRetry<UPLOAD_RETRY_TIMES);
    	}
    	finally
    	{
    		m_bUploading = false;
    	}

    	// 记录发布文件所用时间(以毫秒为单位,不包括FTP连接时间)	
    	t.stop();
    	// Logged only after a normal return; the measured time covers directory changes and the
    	// transfer, not connecting.
    	s_logger.info(I18NMessage.get(CMyFtp.class,"CMyFtp.label9","上传文件[") + sLocalFileName +
    			I18NMessage.get(CMyFtp.class,"CMyFtp.label12","]所用时间为[")+t.getTime()+
    			I18NMessage.get(CMyFtp.class,"CMyFtp.label13","]毫秒!"));
    	return bUploadResult;
	}
    
    /* 切换远程目录的函数 */
    public void changeDirs(String path) throws CMyException
    {
        String newpath = path;
        int i = 1;
        // Starting at i = 1 makes the first search begin at index 2, past the leading '/'. Each
        // later '/' marks a prefix, so "/a/b/" visits "/a" and then "/a/b". A path with no '/'
        // after index 1 does nothing.
        while( (i=newpath.indexOf('/',i+1)) != -1 )
        {
            String nn = newpath.substring(0,i);
            try
            {
                // An existing level is simply entered. A failure is taken to mean the level is
                // missing, so it is created and then entered.
                ftpClient.setDir(nn);
            }
            catch(Exception nef)
            {
                try
                {
                    ftpClient.makeDir(nn);
                    ftpClient.setDir(nn);
                }
                catch(FtpException e)
                {
                    // Code 1006 is raised only when creating or entering the missing level fails.
                    // Levels already entered stay as the current remote directory.
                    throw new CMyException(1006,I18NMessage.get(CMyFtp.class,"CMyFtp.label14","更改FTP的目录[")+nn+
                                                        I18NMessage.get(CMyFtp.class,"CMyFtp.label5","]失败！"),e);
                }
            }
        }
    }

    /* 断开和FTP的连接 */
    public boolean Disconnect() throws Exception
    {
        // Clearing the thread reference makes the keep-alive loop's identity check fail, so it
        // exits after its current sleep.
        m_noopThread = null;
        ftpClient.disconnect();
        return true;
    }

    /* 改变本地(远程)目录 */
    public boolean changeDir(String sDirPath, boolean bRemote) 
			throws Exception 
    {
        // Returns false instead of throwing both when not connected and when the directory change
        // fails.
        if(!ftpClient.isConnected()) 	// not connected
            return false;

        try 
        {
            if (bRemote)	// change remote directory
            	ftpClient.setDir(sDirPath);
            else 			// change local directory
            	ftpClient.setLocalDir(new File(sDirPath));

            return true;
        }
        catch (Exception e) 
        {
            return false;
        }
    }

    /* 远程文件改名 */
    public boolean renameFile(String sOldName, String sNewName) 
			throws CMyException 
    {
        // Null names, blank names or no connection give false without contacting the server. A
        // server-side failure raises 1001.
        if (sOldName != null && sNewName != null && ftpClient.isConnected()) {
            if (sOldName.trim().length() > 0 && sNewName.trim().length() > 0) 
            {
                try 
                {
                    ftpClient.renameFile(sOldName, sNewName);

                    return true;
                } 
                catch (Exception e) 
                {
    				throw new CMyException(1001,I18NMessage.get(CMyFtp.class,"CMyFtp.label3","重命名文件[")+sOldName+
							 I18NMessage.get(CMyFtp.class,"CMyFtp.label4","]为[")+sNewName+
							 I18NMessage.get(CMyFtp.class,"CMyFtp.label5","]失败！"),e);
                }
            }
        }
        return false;
    }

    /* 创建远程路径的函数 */
    public boolean makeDirectory(String path) throws CMyException
    {
        if(path!=null && ftpClient.isConnected())
        {
            // As in changeDirs, each '/'-terminated prefix after index 1 is tried with setDir,
            // which also moves the current remote directory. Missing levels are created but not
            // entered.
            int i = 1; // 从第三个字符开始寻找
            while( (i=path.indexOf('/',i+1)) != -1 )
            {
                String nn = path.substring(0,i);
                try
                {
                    ftpClient.setDir(nn);
                }
                catch(Exception nef)
                {
                    try
                    {
                        ftpClient.makeDir(nn); // 创建目录
                    }
                    catch(Exception e)
                    {
    {
    	throw new CMyException(1001,I18NMessage.get(CMyFtp.class,"CMyFtp.label6","创建目录:")+nn+
                                    I18NMessage.get(CMyFtp.class,"CMyFtp.label7","失败！"),nef);
    }                
                    }
                }
            }
            try
            {
                // The full path is always created last, relative to the current remote directory
                // when it has no leading '/'. A failure here raises code 1002.
                ftpClient.makeDir(path); // 创建目录
                return true;
            }
            catch(Exception e)
            {               		  
                {
                	throw new CMyException(1002,I18NMessage.get(CMyFtp.class,"CMyFtp.label6","创建目录:")+path+
                                            I18NMessage.get(CMyFtp.class,"CMyFtp.label7","失败！"),e);
                }                
            }
        }
        return false;
    }

    /* 删除远程目录的函数 */
    public boolean removeDirectory(String path) throws CMyException
    {
        // Returns false for a null path or no connection. A server failure raises 1003.
        if(path!=null && ftpClient.isConnected())
        {
            try
            {
                ftpClient.deleteDir(path);
                return true;
            }
            catch(Exception e)
            {
                {
					throw new CMyException(1003,I18NMessage.get(CMyFtp.class,"CMyFtp.label8","删除文件夹")+path+
                                                I18NMessage.get(CMyFtp.class,"CMyFtp.label7","失败！"),e);
                }                
            }
        }
        return false;
    }

    /* ftp download file */
    public boolean downloadFile(String source, String target) throws Exception
    {
        try
        {
            // Returns false when not connected. Any failure, including one raised inside, ends as
            // code 1010 wrapping the inner exception.
            if(ftpClient!=null && ftpClient.isConnected())
            {
                try
                {
                	ftpClient.download(target, source);
                    return true;
                }
                catch( Exception e)
                {
					throw new CMyException(1009,I18NMessage.get(CMyFtp.class,"CMyFtp.label17","下载文件[") + source + 
											I18NMessage.get(CMyFtp.class,"CMyFtp.label10","]到[")+target+I18NMessage.get(CMyFtp.class,"CMyFtp.label11","]失败!"),e);
                }                
            }
            return false;
        }
        catch(Exception ef)
        {
			throw new CMyException(1010,I18NMessage.get(CMyFtp.class,"CMyFtp.label17","下载文件[") + source + 
									I18NMessage.get(CMyFtp.class,"CMyFtp.label10","]到[")+target+I18NMessage.get(CMyFtp.class,"CMyFtp.label11","]失败!"),ef);
        }
    }

    /* FTP服务器连接检测 */
    public boolean testFtpServer(String sHostname,String sUsername,String sPassword) throws Exception
	{
    	// Checks connection and the root path only, with no write test.
    	return testFtpServer(sHostname,sUsername,sPassword,"/",false);
	}
	public boolean testFtpServer(String sHostname,String sUsername,String sPassword,
								 String sBasePath,boolean bWrite) throws Exception
	{
		// The port is fixed at 21 and the 4-argument setter sets active mode, which the
		// no-argument Connect below uses.
		setConnectionInfo(sHostname,String.valueOf(21),sUsername,sPassword);
		setRemotePath(sBasePath);
		if( Connect() )
		{
			// Only the directory change is checked here; on failure the exception is thrown
			// without disconnecting.
			if( changeDir(sBasePath,true) )
			{
				if( bWrite )
				{
				   	// The test directory is created relative to sBasePath, the current remote
				   	// directory. It is removed before the result is checked.
				   	boolean bMkdirResult = makeDirectory("__test__");
				   	// 删除所有创建的文件目录
				   	removeDirectory("__test__");
				   	if( !bMkdirResult )
						throw new Exception(I18NMessage.get(CMyFtp.class,"CMyFtp.label24","FTP服务器写入检测不成功(设置的目录可能不具有写入权限)!"));                
				}
			}
			else
				throw new Exception(I18NMessage.get(CMyFtp.class,"CMyFtp.label25","FTP服务器路径检测不成功(路径可能不存在)!"));
			
			// Disconnecting here also stops the keep-alive thread that Connect started.
			return Disconnect();
		}
		else
			throw new Exception(I18NMessage.get(CMyFtp.class,"CMyFtp.label26","FTP服务器连接不成功(FTP的设置可能不正确)!"));
	}

    /* 检测是否已连接FTP */
    public boolean isConnected() throws CMyException
    {
        boolean connected = false;

        // A null client counts as not connected, without calling it.
        if (ftpClient == null)
            return connected;

        try 
        {
            connected = ftpClient.isConnected();
        } 
        catch (Exception e) 
        {
			throw new CMyException(1014,I18NMessage.get(CMyFtp.class,"CMyFtp.label27","检测FTP是否连接错误！"),e);
        }

        return connected;
    }

    /* 提取远程路径的目录和文件列表 */
    public String listDirs(String strPath) throws Exception
    {
        return listDirectory(strPath, LIST_DIRS);
    }
    public String listDirectory(String strPath, int type) throws Exception
    {
        // Returns "" for a null path or no connection. It also returns "" when the directory
        // cannot be entered.
        if (strPath == null || !this.isConnected())
            return "";

        String pathname = "";
        try 
        {
            // This leaves strPath as the current remote directory, which later getDateTime or
            // getFileSize calls with bRemote true will search.
            if (! changeDir(strPath, true)) 
                return pathname;

            FtpFile f;
            Enumeration enum1 = ftpClient.getDirListing();
            while (enum1.hasMoreElements()) 
            {
                f = (FtpFile)enum1.nextElement();
                switch( type )
                {
                case LIST_ALL:
                    // Names are joined with a trailing comma, so entries "a" and "b" give "a,b,".
                    // An empty directory gives "".
                    pathname += f.getFilename() + ",";
                    break;
                case LIST_DIRS:
                    if( f.isDirectory() )
                        pathname += f.getFilename() + ",";
                    break;
                case LIST_FILES:
                    if( !f.isDirectory() )
                        pathname += f.getFilename() + ",";
                    break;
                default:
                    // An unknown type code lists everything, like LIST_ALL.
                    pathname += f.getFilename() + ",";
                    break;
                }
            }

            return pathname;
        } 
        catch (Exception e) 
        {
			throw new CMyException(1015,I18NMessage.get(CMyFtp.class,"CMyFtp.label28","提取目录[")+strPath+I18NMessage.get(CMyFtp.class,"CMyFtp.label23","]错误!"),e);
        }
    }
    
    public String listAll(String strPath) throws Exception
    {
        return listDirectory(strPath,LIST_ALL);
    }
    
    public String listFiles(String strPath) throws Exception
    {
        return listDirectory(strPath,LIST_FILES);
    }

    /* 提取远程(本地)文件的日期时间 */
    public String getDateTime(String sFileName, boolean bRemote) throws Exception 
    {
        // The remote lookup scans only the current remote directory, so the name must be given
        // without a path. The local lookup scans the client's local directory.
        if (bRemote && !ftpClient.isConnected())
            return "";

        try 
        {
            if(bRemote) 
            {
                Enumeration enum1 = ftpClient.getDirListing();
                FtpFile file;
                while(enum1.hasMoreElements()) 
                {
                    file = (FtpFile)enum1.nextElement();
                    if(file.getFilename().equals(sFileName)) 
                    {
                    	// The first exact, case-sensitive name match wins, and the result is the
                    	// listing's date and time joined by one space.
                    	return file.getDate() + " " + file.getTime();
                    }
                }
            } 
            else 
            {
                Enumeration enum1  = ftpClient.getLocalDirListing();
                File file;
                while(enum1.hasMoreElements()) 
                {
                    file = (File)enum1.nextElement();
                    if(file.getName().equals(sFileName)) 
                    {
                        Date fileDate = new Date(file.lastModified());
                        // Date.toString yields "EEE MMM dd HH:mm:ss zzz yyyy". The tokens are read
                        // as weekday (skipped), month, day, time, zone (skipped) and year. The
                        // result is "MMM-dd-yyyy" with the time appended and no space between
                        // them.
                        StringTokenizer param = new StringTokenizer(fileDate.toString());
                        param.nextToken();
                        String month = param.nextToken() + '-' + param.nextToken();
                        String fileTime = param.nextToken();
                        param.nextToken();
                        String date = month + '-' + param.nextToken();
                        return date + fileTime;
                    }
                }
            }
        } 
        catch (Exception e) 
        {
			throw new CMyException(1011,I18NMessage.get(CMyFtp.class,"CMyFtp.label18","FTP提取文件[")+sFileName+I18NMessage.get(CMyFtp.class,"CMyFtp.label19","]时间错误!"),e);
        }

        // No matching name gives "".
        return "";
    }

    /* 提取远程(本地)文件的大小 */
    public int getFileSize(String sFileName, boolean bRemote) throws Exception 
    {
        if (bRemote && !ftpClient.isConnected())
            return 0;

        try 
        {
            if (bRemote) 
            {
                Enumeration enum1 = ftpClient.getDirListing();
                FtpFile file;
                while(enum1.hasMoreElements()) 
                {
                    file = (FtpFile)enum1.nextElement();
                    if (file.getFilename().equals(sFileName)) {
                        // The size is cast to int, so values above Integer.MAX_VALUE do not keep
                        // their value.
                        return (int)file.getFilesize();
                    }
                }
            } 
            else 
            {
                Enumeration enum1 = ftpClient.getLocalDirListing();
                File file;
                while (enum1.hasMoreElements()) 
                {
                    file = (File)enum1.nextElement();
                    if (file.getName().equals(sFileName)) {
                        return (int)file.length();
                    }
                }
            }

            // A missing name or a disconnected remote lookup both give 0, the same value as an
            // empty file.
            return 0;
        } 
        catch (Exception e) 
        {
			throw new CMyException(1012,I18NMessage.get(CMyFtp.class,"CMyFtp.label20","提取文件[")+sFileName+I18NMessage.get(CMyFtp.class,"CMyFtp.label21","]大小不成功!"),e);
        }
    }

    /* 删除远程文件或本地文件 */
    public boolean removeFile(String sFileName, boolean bRemote) throws Exception
    {
        if (bRemote && !ftpClient.isConnected())
            return false;

        try 
        {
            // Remote names resolve against the current remote directory. The local branch uses
            // File.delete and needs no connection.
            if (bRemote)
                ftpClient.deleteFile(sFileName);
            else
                new File(sFileName).delete();

            return true;
        }
        catch (Exception e) 
        {
			throw new CMyException(1013,I18NMessage.get(CMyFtp.class,"CMyFtp.label22","删除文件[")+sFileName+I18NMessage.get(CMyFtp.class,"CMyFtp.label23","]错误!"),e);
        }
    }
    
    /* CMyFtp函数的构造函数 */
    public CMyFtp()
	{
    	// The keep-alive thread is started by Connect and ends after Disconnect or
    	// setStopNoop(true).
	}
	
    /**
     * Builds a connection from fixed host, port and paths, with credentials read from the init
     * properties FTP_USER and FTP_PASSWORD. Null or empty credentials keep the anonymous defaults.
     */
    public static CMyFtp getFtpConnection() throws Exception
    {
    	CMyFtp ftp = new CMyFtp();

        // FTP的设置
        String host = "192.168.12.9";
        String port = "21";
        // 账号与密码是启动设置（TRSWCMApp.ini 的 FTP_USER、FTP_PASSWORD）
        String user = ConfigServer.getServer().getInitProperty("FTP_USER");
        String pass = ConfigServer.getServer().getInitProperty("FTP_PASSWORD");
        String tempPath = "ce";
        ftp.setConnectionInfo(host,port,user,pass);
        //重要的:设定本地路径
        ftp.setLocalPath(tempPath);

        //设定远程路径
        String remotePath = "/ce/";
        ftp.setRemotePath(remotePath);

        // 连接FTP发布
        String isPassive = "0";      // 默认为主动模式
        // The flag is "0", so this connects in active mode.
        boolean bPassive = (isPassive.equals("1"))?true:false;
        try
        {
            boolean bConnected = ftp.Connect(bPassive);
            if( !bConnected )
    			throw new CMyException(1000,I18NMessage.get(CMyFtp.class,"CMyFtp.label34","建立ＦＴＰ连接不成功!"));
        }
        catch(Exception e)
        {
			// Both a false Connect result and a thrown exception end here as code 1000, without
			// the original cause.
			throw new CMyException(1000,I18NMessage.get(CMyFtp.class,"CMyFtp.label35","建立ＦＴＰ连接不成功导致!"));
        }
        
        return ftp;
    }

    /* 测试函数 */
    public static void main(String args[]) 
    {
    	CMyFtp ftp = new CMyFtp();
    	ftp.setConnectionInfo("127.0.0.1","21","testuser","testuser");
    	try
    	{
    		ftp.Connect(false);
    		Thread.sleep(2000000);
    	}
    	catch(Exception e){}
    	
        CMyFtp localFtp = new CMyFtp();
        localFtp.setConnectionInfo("203.0.113.10","21","anonymous","guest");
        localFtp.setLocalPath("D:\\Temp");
        localFtp.setRemotePath("/");

        try
        {
            boolean bConnected = localFtp.Connect(false);
            if( !bConnected )
                return ;
        }
        catch(Exception e)
        {
            e.printStackTrace(System.err);
            localFtp = null;
        }

        if( localFtp==null ) return ;
    	
        // Uploads under a timestamped temporary name, deletes the target and renames the temporary
        // file onto it, so the final name is replaced only after the upload finishes.
        String section2 = "/" + System.currentTimeMillis()+"_2.htm";
    	try
    	{
    		long curTime = System.currentTimeMillis();
    		System.out.println("Upload First....");
	    	localFtp.uploadFile("D:\\Temp\\2.htm", section2);
	    	localFtp.removeFile("/2.htm", true);
	    	localFtp.renameFile(section2, "/2.htm");
    		System.out.println("Upload First OK!");
    		System.out.println("Eplased Time:"+
    							(System.currentTimeMillis()-curTime));


    		System.out.println("Upload Second....");
	    	localFtp.uploadFile("D:\\Temp\\2.htm", section2);
	    	localFtp.removeFile("/2.htm", true);
	    	localFtp.renameFile(section2, "/2.htm");
    		System.out.println("Upload Second OK!");
    		// curTime is not reset, so this second figure is the total time for both rounds.
    		System.out.println("Eplased Time:"+
    							(System.currentTimeMillis()-curTime));	    	
    	}
        catch(CMyException e)
        {
   		System.err.println("CMyException Dump:");  
            e.printStackTrace();
        }
        catch(Exception e)
        {
		System.err.println("Exception Dump:");        	
            e.printStackTrace();
        }
    	
    }

    /**
     * Given in seconds; run multiplies by 1000 for Thread.sleep, giving 120000 ms.
     */
    private final static int CHECK_INTERVAL = 120;		// 连接保持检测的间隔(秒)

	private boolean m_bUploading = false;
	
    /**
     * Volatile so a stop requested from another thread is seen by the keep-alive loop.
     */
    private volatile boolean m_bStopNoop = false;

    /**
     * Identifies the one live keep-alive thread. A loop whose own thread no longer matches exits,
     * so Disconnect or a newer thread retires older ones.
     */
    private volatile Thread m_noopThread = null;
	
	public void run()
	{	
		// 首先判断上面是否是正常的FTP
		if( ftpClient==null ) return ;
    	// Loop runs until setStopNoop(true) or Disconnect(); the stop takes effect once the current
    	// sleep of up to CHECK_INTERVAL seconds ends.
    	while( !m_bStopNoop && m_noopThread==Thread.currentThread() )
    	{
	    	try
	    	{
	    		// Interruptions are ignored; the loop conditions are checked again after each
	    		// sleep.
	    		Thread.sleep(CHECK_INTERVAL*1000);
	    	}
	    	catch(Exception e){}
	    	
	    	// Skips the NOOP during an upload and after a stop. A stop request thus takes effect
	    	// without touching the client.
	    	if( m_bUploading || m_bStopNoop || m_noopThread!=Thread.currentThread() ) continue;	    	
	    	try
	    	{
	    		ftpClient.noop();
	    	}
	    	catch(Exception e)
	    	{
	    		s_logger.error("ftp noop error!",e);
	    		// Reconnects only when the client reports it is disconnected and no stop was
	    		// requested; a NOOP failure on a still-connected client is just logged.
	    		boolean bConnected = ftpClient.isConnected();
	    		if( !bConnected && !m_bStopNoop && m_noopThread==Thread.currentThread() )
	    		{
	    			try
	    			{
	    				ftpClient.connect();
	    			}
	    			catch(Exception ep)
	    			{
	    				s_logger.error(I18NMessage.get(CMyFtp.class,"CMyFtp.label36","再次连接服务器失败！"),ep);
	    			}
	    		}
	    	}
    	}
	}

	/**
	 * @param stopNoop the m_bStopNoop to set
	 */
	public void setStopNoop(boolean stopNoop) {
		// Setting true stops the keep-alive loop after its current sleep and keeps Connect from
		// starting a new thread. Setting it back to false lets a later Connect start one again.
		m_bStopNoop = stopNoop;
	}

	/**
	 * Mode used by the no-argument Connect; set by setConnectionInfo.
	 */
	private boolean m_bPassive = false;

	public boolean Connect() throws CMyException
	{
		return Connect(m_bPassive);
	}
	
	/* 建立和FTP的连接 */
	public boolean Connect(boolean bPassive) throws CMyException
	{
		try 
		{	
			ftpClient.setHostname(this.sFTPServer);
			// A non-numeric port throws NumberFormatException, which ends as code 1000.
			int iPort = Integer.valueOf(this.sFTPPort).intValue();
			ftpClient.setPort(iPort);
			ftpClient.setUsername(this.sLogin);
			ftpClient.setPassword(this.sPassword);
			ftpClient.setPassive(bPassive);
			
			ftpClient.connect();
			// Binary mode is set after each connect so later transfers are byte-exact.
			ftpClient.setBinary();
			
			// Starts at most one keep-alive thread per live one. Assigning m_noopThread before
			// start() ensures run's identity check sees its own thread from the first pass.
			if( !m_bStopNoop && (m_noopThread==null || !m_noopThread.isAlive()) )
			{
				Thread oNoopThread = new Thread(this);
				oNoopThread.setDaemon(true);
				m_noopThread = oNoopThread;
				oNoopThread.start();
			}
			
			// The result is the client's own connection state after setup, not a fixed true.
			return ftpClient.isConnected();
		} 
		catch(Exception e)
        {
			throw new CMyException(1000,I18NMessage.get(CMyFtp.class,"CMyFtp.label2","FTP服务器链接失败！"),e);
        }	
	}
	
	
}
