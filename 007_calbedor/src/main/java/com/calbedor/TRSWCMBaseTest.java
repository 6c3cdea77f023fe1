/*
 * JUnit base class that boots the server for each test and supplies lookup helpers that fail the
 * test when the expected data is absent. setUp configures class discovery from the class path and
 * a library directory, starts the server, loads the login user named by m_sCurrUserName and
 * initializes the context with it. tearDown shuts the server down. The lookup helpers assume setUp
 * has run, since they query persisted sites, channels, users and groups.
 */
package com.calbedor;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.ServerControl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.domain.ConfigHelper;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.WCMDiscoveryFactory;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 * <p>Title: WCM基础测试类</p> 
 * <p>Description: 提供测试数据准备</p> 
 */
public class TRSWCMBaseTest extends TestCase{
    /** 日志记录器 */
    private Logger s_logger = Logger.getLogger(TRSWCMBaseTest.class);
    /** 当前测试用户，在初始化时根据m_sCurrUserName获取 */
    protected User m_oLoginUser = null;
    /** 测试用户的用户名（默认为admin） */
    protected String m_sCurrUserName = "admin";
    /**
     * 构造函数
     * @param _sName 测试名称
     */
    public TRSWCMBaseTest(String _sName) {
        super(_sName);
    }
    
    /**
     * 构造函数
     */
    public TRSWCMBaseTest()
    {
        super();
    }

    /**
     * 在类路径中查找trswcmv6.jar，返回其所在目录，找不到时返回null
     */
    private static String getWCMLibs(){
        // The class path is split on semicolons; the first entry that is an existing file and
        // whose path contains trswcmv6.jar wins, and null is returned when none matches.
        Properties sysProperties = System.getProperties();
        String[] pClassPaths = sysProperties.getProperty("java.class.path").split(";");
        for(int i = 0; i < pClassPaths.length; ++i) {
            String sClassPath = pClassPaths[i];
            File file = new File(sClassPath);
            if(file.isFile()){
                if(sClassPath.indexOf("trswcmv6.jar") >= 0) {
                    // The absolute path is passed to CMyFile.extractFilePath to get the directory
                    // that holds the jar.
                    return CMyFile.extractFilePath(file.getAbsolutePath());
                }
            }
        }
        return null;
    }
    
    /***
     * 测试初始化方法,启动测试环境
     */
    @Override
	protected void setUp() throws Exception {
		super.setUp();
		// 以Eclipse运行方式配置类路径
		ConfigHelper.RUN_IN_ECLISPE = true;
		// RUN_IN_ECLISPE is set just before this, so getClassPaths resolves the class paths in
		// Eclipse mode; each entry then becomes a FileService.
		ArrayList arClassPaths =ConfigHelper.getClassPaths();
		FileService[] services=new FileService[arClassPaths.size()];
		for(int i=0;i<services.length;i++){
			services[i]=new FileService((String)arClassPaths.get(i));
		}
		// ./libs/WCM/ is the fallback library directory, used only when no trswcmv6.jar is found
		// on the class path.
		FileService fileWCMLib=new FileService("./libs/WCM/");
		
        String sExtLibPath = getWCMLibs();
        System.out.println("sExtLibPath:" + sExtLibPath);
        if(sExtLibPath != null) {
            fileWCMLib=new FileService(sExtLibPath);
        }
		FileService[] pLibDirs={fileWCMLib};		
		// Discovery must be initialized before the server starts, with the library directory as
		// the single lib store and the class path entries as the second store array.
		WCMDiscoveryFactory.initDiscovery((FileStore[]) pLibDirs, (FileStore[]) services);
		ServerControl control=ServerControl.createInstance();
		control.startup();
		// m_sCurrUserName is read here, so a subclass must change it before setUp runs, for
		// example in its constructor; the result is then passed to ContextHelper.initContext.
		m_oLoginUser = User.findByName(m_sCurrUserName );
		// 初始化上下文
		ContextHelper.initContext(m_oLoginUser);
	}
    
    /**
     * 关闭测试环境
     */
    @Override
	protected void tearDown() throws Exception {
		// The superclass tearDown runs before the server is shut down.
		super.tearDown();
		ServerControl control = ServerControl.createInstance();
		control.shutdown();
	}
    
    /**
     * <p>Description: 打印当前正在测试的测试用例</p>
     * @param _sTestDesc 当前所测试用例的描述
     */
    protected void descTest(String _sTestDesc)
    {
        // setName replaces the JUnit test name, so later reports show this description instead of
        // the method name.
        setName(_sTestDesc);
        s_logger.info(_sTestDesc);
    }
    
	/**
	 * <p>Description: 根据id获取Channel的对象</p>
	 * @param _nChannelId 频道编号
	 * @return 当前频道对象
	 */
	protected Channel getChannelById(int _nChannelId) {
		Channel aChannel = null;
		try {
			// A thrown exception and a null result both end in fail, so a caller only ever
			// receives a non-null channel.
			aChannel = Channel.findById(_nChannelId);
		} catch (Exception e) {
			s_logger.error("测试[getChannelById]出现异常！", e);
			fail("测试[getChannelById]出现异常！");
		}
		if (null == aChannel) {
			s_logger.error("[getChannelById]所需的测试数据不正确！ChannelId:[" + _nChannelId
					+ "]");
			fail("[getChannelById]所需的测试数据不正确！ChannelId:["
					+ _nChannelId + "]");
		}
		return aChannel;
	}
	
    /**
     * <p>Description:根据指定的站点编号获取WebSite对象</p>
     * @param _nSiteId 站点编号
     * @return 对应的网站对象
     * @throws WCMException 包含的异常信息
     */
    protected WebSite findSiteById(int _nSiteId) throws WCMException
    {
        // Unlike getChannelById, lookup exceptions are not caught here and propagate to the
        // caller.
        WebSite currSite = WebSite.findById(_nSiteId);
        if(null == currSite){
            fail("指定的Site["+_nSiteId+"]不存在！");
        }
        return currSite;
    }
    
    /**
     * <p>Description:根据指定的用户编号获取User对象</p>
     * @param _nUserId 用户编号
     * @return 对应的用户对象
     * @throws WCMException 包含的异常信息
     */
    protected User findUserById(int _nUserId) throws WCMException
    {
        User currUser = User.findById(_nUserId);
        if(null == currUser){
            fail("指定的User["+_nUserId+"]不存在！");
        }
        return currUser;
    }
    
    /**
     * <p>Description:根据指定的用户获取Group对象</p>
     * @param _user 获取Group所属的用户
     * @return 对应的组织机构对象
     * @throws WCMException 包含的异常信息
     */
    protected Group findGroup(User _user) throws WCMException
    {
        // The first non-null group in the user's group list is returned; if the list is empty or
        // holds only nulls, group stays null and the test fails.
        Groups groups = _user.getGroups();
        Group group = null;
        int nSize = groups.size();
        for(int i = 0; i < nSize; ++i)
        {
            group = (Group)groups.getAt(i);
            if(null != group)
            {
                break;
            }
        }
        if(null == group){
            fail("用户["+_user.getId()+"]没有所属组织！");
        }
        return group;
    }

}
