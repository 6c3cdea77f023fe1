/*
 * Base JUnit test case that boots the whole server in-process as each test object is constructed.
 * It registers the class directories and a fixed web library directory for discovery, starts the
 * server, then loads the login user and binds the current context to that user. Helpers run a
 * service method through the request processor and print its timing and JSON result. Other helpers
 * look up sites, channels, users and groups, or copy test data files into upload storage and
 * describe them as a JSON array. On a failed lookup or copy they call fail, which throws and stops
 * the test. tearDown shuts the server down only while SIGNLE_TEST is true.
 */
package com.calbedor;

import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.ServerControl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.TRSConfigServer;
import com.calbedor.infra.config.domain.ConfigHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.WCMDiscoveryFactory;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import junit.framework.TestCase;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 此类为WCM系统测试用例基类
 *
 */
public class TRSWCMBaseTest extends TestCase {
	/**
	 * Static logger used by the constructors and the service helpers; s_logger below logs under
	 * the same category for instance-level helpers.
	 */
	private static Logger logger = Logger.getLogger(TRSWCMBaseTest.class);

	private Logger s_logger = Logger.getLogger(TRSWCMBaseTest.class);
    
    protected User m_oLoginUser = null;
    
    /**
     * Read by mySetUp while the constructor runs, before any subclass field initializer or
     * constructor body, so only this initial value reaches the first setup.
     */
    protected String m_sCurrUserName = "admin";

    public TRSWCMBaseTest(String _sName) {
    	super(_sName);
    	// Setup errors are logged and swallowed, so a broken environment shows up later as failing
    	// calls rather than a constructor exception.
    	try {
    		mySetUp();
    	} catch (Exception e) {
    		logger.error("初始化测试用例环境出错",e);
    	}
    }
    
    public TRSWCMBaseTest() {
    	// Catches Throwable, unlike the named constructor, so even Errors raised during startup
    	// are only logged.
    	try {
    		mySetUp();
    	} catch (Throwable e) {
    		logger.error("初始化测试用例环境出错",e);
    	}
    }
    
    /**
     * 将来源文件拷贝入上传目录
     * @param _sSrcFileName
     * @return
     */
    protected String createUploadFile(String _sSrcFileName) {
    	try {
    		File file = new File(_sSrcFileName);
    		// fail throws AssertionFailedError, an Error rather than an Exception, so it escapes
    		// the catch below and the copy is never attempted.
    		if (!file.exists() || !file.isFile()) {
    			fail("File["+_sSrcFileName+"] not exists!");
    		}
    		
    		//拷贝文件
    		return FilesMan.getFilesMan().copyFile(file.getAbsolutePath(),"U0",false);
    	} catch (Exception e) {
    		fail("Copy File["+_sSrcFileName+"] fail!\n"+CMyException.getStackTraceText(e));
    	}
    	return null;
    }

    /**
     * When false, tearDown leaves the server running after the test.
     */
    public boolean SIGNLE_TEST = true;
    
    /**
     * 重载tearDown()
     * @throws Exception
     */
    @Override
    protected void tearDown() throws Exception {
      super.tearDown();
      
      // The server is shut down only after the framework's own teardown has run.
      if (SIGNLE_TEST) {
             myTearDown();
     }
      
    }
    
    public Object doTestMethod(String _sServiceId,String _sMethodName,HashMap<String, Object> _hParameters,boolean _bDBDebug){
    	 try {	
    		// Logging levels are raised before timing starts, so the measured time covers only the
    		// service call and its JSON conversion.
    		setDBDebug(_bDBDebug);
    		DebugTimer timer = new DebugTimer();
    		timer.start();
    		
    		JSPRequestProcessor processor = new JSPRequestProcessor();
    		Object oResult = processor.excute(_sServiceId,_sMethodName, _hParameters);
    		
    		String sJSON = WCMJSONHelper.toJSON(oResult);
		
    		timer.stop();
    		System.err.println("use ["+ timer.getTime() + "]ms");
    		System.err.println("====serviceId="+_sServiceId+"__sMethodName="+_sMethodName+"_time:"+timer.getTime()+" ms,result:\n"+sJSON);
    		return oResult;
		} catch (Exception e) {
			logger.error("测试["+_sServiceId+"_"+_sMethodName+"]出现异常！",e);
			// fail throws, so the trailing return is not reached at run time; callers get either
			// the service result or a failed test.
			fail("测试["+_sServiceId+"_"+_sMethodName+"]出现异常！\n"+CMyException.getStackTraceText(e));
		}
		return null;
    }
    
    /**
     * 防止控制台的属性被日志文件所屏蔽起来
     * @param _bDebug true-将log4j的特殊包日志级别设置为debug,false-不做处理。
     */
    protected void setDBDebug(boolean _bDebug){
    	// With false nothing changes, leaving the configured log levels as they are.
    	if(!_bDebug){
    		return;
    	}
    	//防止控制台的属性被日志文件所屏蔽起来
    	setDebugOfLog4j( "com.calbedor.util.dbcp.impl.ConnectionWrapper" );
    	setDebugOfLog4j( "com.calbedor.util.dbcp.impl.Tracer" );
    }
    
    /**
     * 防止控制台的属性被日志文件所屏蔽起来
     * @param _sClassName
     */
    protected void setDebugOfLog4j( String _sClassName ){
    	Logger logger = Logger.getLogger(_sClassName);
    	if(logger != null ){
    		// Level.toLevel("DEBUG") yields DEBUG, so this logger's own level overrides what it
    		// inherits from its parent categories.
    		logger.setLevel(Level.toLevel("DEBUG"));
    	}else{
    		System.err.println("???");
    	}
    }
    
    /**
     * 取WCM所在的lib
     * @return
     */
    @Deprecated
    public static String getWCMLibs() {
    	Properties sysProperties = System.getProperties();
    	String[] pClassPaths = makeClassPath();
    	String sClassPath = null;
		File file = null; 
    	
    	// Returns the directory of the first class path entry that is an existing file and
    	// contains "trswcmv6.jar", or null when none matches.
    	for (int i=0; i<pClassPaths.length; i++) {
    		sClassPath = pClassPaths[i];
    		file = new File(sClassPath);
    		if (file.isFile() && sClassPath.indexOf("trswcmv6.jar")>=0) {
    			return CMyFile.extractFilePath(file.getAbsolutePath());
    		}    		
    	}
    	return null;
    }
    
    /**
     * Cache of class directory paths, filled once by getClassPaths and then returned as is on
     * every later call.
     */
    private static ArrayList<String> s_arClassPaths = new ArrayList<String>();
    
    public static ArrayList<String> getClassPaths() {
    	Properties sysProperties = System.getProperties();
    	String[] pClassPaths = null;
    	String sClassPath = null;
		File file = null;    	
		String sClassPathOfProperties;

		// Checked again inside the lock so that only the first thread to enter builds the list.
		if (s_arClassPaths.isEmpty()) {
			synchronized (s_arClassPaths) {
				if (s_arClassPaths.isEmpty()) {
					ArrayList<String> arTemp = new ArrayList<String>();
					boolean bRunInEclipse = true;
					
					sClassPathOfProperties = sysProperties.getProperty("java.class.path");
					// Semicolons are tried before colons, so "a;b" splits on ";" while
					// "/x/classes:/y/lib.jar" splits on ":"; with neither the whole value is one
					// entry.
					if (sClassPathOfProperties.indexOf(";")>=0) {
						pClassPaths = sClassPathOfProperties.split(";");
					} else if (sClassPathOfProperties.indexOf(":")>=0) {
						pClassPaths = sClassPathOfProperties.split(":");
					} else {
						pClassPaths = new String[]{sClassPathOfProperties};
					}
					
					for (int i=0; i<pClassPaths.length; i++) {
			    		sClassPath = pClassPaths[i];
			    		file = new File(sClassPath);
			    		// Only directory entries are kept: for "/x/classes:/y/lib.jar" the result
			    		// is just "/x/classes/" with a separator appended, and the jar is dropped.
			    		if (file.isDirectory()) {
			    			sClassPath = file.getAbsolutePath();
	    					if (!bRunInEclipse) {
	    						if (sClassPath.endsWith(".cp")) {
	    							bRunInEclipse = true;
	    						}
	    					}
    						if (!sClassPath.endsWith(File.separator)) {
    							arTemp.add(sClassPath+File.separator);
    						} else {
    							arTemp.add(sClassPath);
    						}
			    		} 
					}
					
					if (!bRunInEclipse) {
						arTemp = new ArrayList<String>();
						arTemp.add(TRSConfigServer.getAppRootPath());
					}
					
					// The full list is assigned in one step, so the cache is never left half
					// filled.
					TRSWCMBaseTest.s_arClassPaths = arTemp; 
				}
			}
    	}
    	
    	return TRSWCMBaseTest.s_arClassPaths;
    }
    
    /**
     * 初始化系统
     */
    protected void mySetUp() throws Exception {
    	ConfigHelper.RUN_IN_ECLISPE = true;
   
  	    String rootPath = System.getProperty("user.dir");	
        // Class directories come from ConfigHelper here, not from this class's getClassPaths.
        ArrayList<String> arClassPaths = ConfigHelper.getClassPaths();   	
    	
       	FileStore[] pClassesDirs = new FileService[arClassPaths.size()];
       	for (int i=0; i<pClassesDirs.length; i++) {
       		pClassesDirs[i] = new FileService(arClassPaths.get(i));
       	} 
        
        
        // Built from the working directory, e.g. "/work/proj" gives
        // "/work/proj/target/eshop/WEB-INF/lib"; the printed flag below shows whether it exists.
        String libPath = rootPath+"/target/eshop/WEB-INF/lib";
       	FileStore fileWCMLib = new FileService(libPath);
       	System.out.println("the lib paht exists:"+fileWCMLib.exists());
       	FileStore[] pLibDirs = {fileWCMLib};    
       	// Discovery is initialized with library and class directories before the server is
       	// started.
       	WCMDiscoveryFactory.initDiscovery(pLibDirs, pClassesDirs);

		//启动WCM
        DebugTimer timer = new DebugTimer();
        timer.start();	 
        ServerControl control = ServerControl.createInstance();
        control.startup();	        
		timer.stop();
		System.err.println("启用耗时["+timer.getTime()+"]ms!");    
		    	
		//设置Service的前台登陆用户和当前context
        m_oLoginUser = User.findByName(m_sCurrUserName);
        ContextHelper.initContext(m_oLoginUser);    	
    }

    /**
     * 停用WCM系统
     */
	protected void myTearDown() throws Exception {		
		//停用WCM
        ServerControl control = ServerControl.createInstance();
        // Stops the server that mySetUp started.
        control.shutdown();
	}   	

	/**
	 * 设置测试用例名加参数
	 * @param _sTestDesc
	 */
	protected void descTest(String _sTestDesc) {
		//设置测试用例名
		setName(_sTestDesc);
		//记录到日志中
		s_logger.info(_sTestDesc);
	}
	
	/**
	 * 根据ID取栏目
	 * @param _nChannelId
	 * @return
	 */
	protected Channel getChannelById(int _nChannelId) {
		//取ChannelId目标栏目
		Channel aChannel = null;
		try {
			aChannel = Channel.findById(_nChannelId);
		} catch (Exception ex) {
			s_logger.error("测试[getChannelById]出现异常！", ex);
			// fail throws here, so the null check below is reached only when the lookup itself did
			// not raise.
			fail("测试[getChannelById]出现异常！");
		}
		if (aChannel==null) {
			s_logger.error("[getChannelById]所需的测试数据不正确！ChannelId:["+_nChannelId+"]");
			fail("[getChannelById]所需的测试数据不正确！ChannelId:["+_nChannelId+"]");
		}		
		return  aChannel;
	}
	
	  /**
     * 取指定Id的Site
     * @param _nSiteId
     * @return
     * @throws WCMException 
     */
    protected WebSite findSiteById(int _nSiteId) throws WCMException { 	      
    	//寻找指定的Site
        WebSite currSite = WebSite.findById(_nSiteId);
        // A missing site fails the test, so callers never receive null.
        if (currSite==null){
        	fail("指定的Site["+_nSiteId+"]不存在！");
        }     
        return currSite;
    }
    
    /**
     * 取指定用户
     * @param _nUserId
     * @return
     * @throws WCMException 
     */
    protected User findUserById(int _nUserId) throws WCMException {
    	
    	//寻找指定的User
        User currUser = User.findById(_nUserId);
        // A missing user fails the test, so callers never receive null.
        if (currUser==null){
        	fail("指定的User["+_nUserId+"]不存在！");
        }
        return currUser;
    }
    
    /**
     * 取用户的组织
     * @param _user
     * @return
     * @throws WCMException 
     */
    protected Group findGroup(User _user) throws WCMException {
    	//得到找到第一个组织对象
    	Groups groups = _user.getGroups();
    	Group group = null;
    	int nSize = groups.size();
    	// Stops at the first non-null group; if the user has no groups or only null entries, group
    	// stays null and the test fails.
    	for (int i=0; i<nSize; i++) {
    		group = (Group)groups.getAt(i);
    		if (group != null) {
    			break;
    		}
    	}
        if (group==null){
        	fail("用户["+_user.getId()+"]没有所属组织！");
        }
        return group;
    }
	
	/**
	 * 取CLASSPATH数组
	 * @deprecated
	 * @return String[]
	 */
	@Deprecated
	public static String[] makeClassPath(){
		Properties sysProperties = System.getProperties();
		String[] pClassPaths = null;
		String sClassPathOfProperties = sysProperties.getProperty("java.class.path");
		// Uses the same separator rule as getClassPaths but returns every entry, files and
		// directories alike.
		if (sClassPathOfProperties.indexOf(";")>=0){
			pClassPaths = sClassPathOfProperties.split(";");
		}
		else if (sClassPathOfProperties.indexOf(":")>=0){
			pClassPaths = sClassPathOfProperties.split(":");
		}
		else{
			pClassPaths = new String[]{sClassPathOfProperties};			
		}
		return pClassPaths;
	}	
	
	/**
	 * 上传文件，并返回其在服务器上的存储路径
	 * @param _FileName 文件名，相对于Data4Tester路径
	 * @param _sFileFalg
	 * @return 重命名之后的文件的上传名
	 * @throws CMyException
	 */
	protected String uploadFile(String _FileName, String _sFileFalg) throws CMyException {
		// A name such as "img/a.jpg" resolves to "<user.dir>/Data4Tester/img/a.jpg".
		String filePathName = getDataFilePath(_FileName);
		FilesMan aFilesMan = FilesMan.getFilesMan();
		//按文件标识取得新的存储文件路径
		String sSaveFile = aFilesMan.getNextFilePathName(_sFileFalg, CMyFile.extractFileExt(filePathName));
		//进行文件的拷贝
		CMyFile.copyFile(filePathName, sSaveFile);
		//返回文件名称
		String sUploadName = CMyFile.extractFileName(sSaveFile);
		// Only the file name of the stored copy is returned, not its full path.
		return sUploadName;
	}
	
	/**
	 * 根据模块（Data4Tester）文件名取全路径
	 * @param _FileName
	 * @return
	 */
	private static String getDataFilePath(String _FileName){
		// Always resolved against the current working directory.
		return System.getProperty("user.dir") + File.separator + "Data4Tester" + File.separator + _FileName;
	}
	
	/**
	 * 根据上传多个文件来构建对应的JSON对象
	 * @param _FileNames 上传的文件名称,相对于Data4Tester的文件路径
	 * @return
	 */
	public String buildJsonByUploadFiles(String ... _FileNames) {
		try {
			// Uses the "U0" flag; any exception becomes a failed test instead of being thrown to
			// the caller.
			return buildJsonByUploadFiles("U0", _FileNames);
		} catch (Exception e) {
			logger.error("Fail to upload file",e);
			fail("Fail to upload file");;
		}
		return null;
	}

	public String buildJsonByUploadFilesUseST(String ... _FileNames) throws CMyException {
		// Same as above with the "ST" flag, but CMyException is passed to the caller.
		return buildJsonByUploadFiles("ST", _FileNames);
	}
	/**
	 * 根据上传多个文件来构建对应的JSON对象
	 * @param _FileFlag 上传文件时对应的标识
	 * @param _FileNames 上传的文件名称,相对于Data4Tester的文件路径
	 * @return
	 * @throws CMyException
	 */
	private String buildJsonByUploadFiles(String _FileFlag, String ... _FileNames) throws CMyException {
		JSONArray imgArray = new JSONArray();
		// Each file gives one object; for two files the descriptions carry indexes 0 and 1, and no
		// files give "[]".
		for (int i = 0 ; i < _FileNames.length ; i++){
		JSONObject obj = new JSONObject();
		obj.put("APPFILE", uploadFile(_FileNames[i], _FileFlag));
		obj.put("APPDESC", "测试文件("+i+")");
		// Every entry gets AppendixId "0".
		obj.put("AppendixId", "0");
		imgArray.add(obj);
		}
		return imgArray.toString();
	}
}
