/*
 * Finds platform configurations and creates each platform's manager objects by reflection.
 * Configuration is loaded lazily: getPlatforms or getPlatform, and through the latter every create
 * method, runs loadPlatforms while the static fields are still null. loadPlatforms reads a
 * platform.properties from each subdirectory of an scm directory placed beside
 * SinaConfig.properties. It builds a list sorted by order and a map keyed by directory name, and
 * assigns both only after all files are read. Each create method looks up the platform, reads the
 * configured class name and calls that class's public constructor taking OAuth.
 */
package com.calbedor.scm.sdk.factory;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.sdk.ICommentMgr;
import com.calbedor.scm.sdk.IFavoriteMgr;
import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.IMicroMessageMgr;
import com.calbedor.scm.sdk.IMicroUserMgr;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 拥有Platform的信息 
 * 根据平台名称创建对应的XXXMgr
 */
public class PlatformFactory {

    /**
     * Platforms sorted by ascending order value; null until the first successful load.
     */
    private static List<Platform> m_oPlatforms = null;

    /**
     * Keyed by the platform's directory name; HashMap lookup is case-sensitive.
     */
    private static Map<String, Platform> m_oPlatformMap = null;
    
    //平台配置文件中各管理器类名的key
    private static final String COMMENTMGR_KEY = "CommentMgr";
    private static final String FAVORITEMGR_KEY = "FavoriteMgr";
    private static final String MICROCONTENTMGR_KEY = "MicroContentMgr";
    private static final String MICROMESSAGEMGR_KEY = "MicroMessageMgr";
    private static final String MICROUSERMGR_KEY = "MicroUserMgr";

    public static List<Platform> getPlatforms() throws Exception {
        // A load that throws leaves the field null, so the next call attempts the load again.
        if(m_oPlatforms == null) {
            loadPlatforms();
        }
        
        return m_oPlatforms;
    }

    /**
     * 根据平台名称 如Sina Tencent等
     * 获取对应平台的平台信息(Platform对象)
     * @param _sName 平台名称
     * @return 平台信息，找不到时为null
     * @throws Exception
     */
    public static Platform getPlatform(String _sName) throws Exception {
        // A null or empty name is rejected before any loading happens.
        if(CMyString.isEmpty(_sName))
            throw new Exception("指定的平台名称不能为空！");
        
        if(m_oPlatformMap == null) {
            loadPlatforms();
        }
     
        // Returns null for an unknown name; the create methods turn that into an exception.
        return m_oPlatformMap.get(_sName);
    }
    
    /**
     * 获取指定平台的微博内容管理器
     * @param _sName 平台名称
     * @param _oAuth OAuth 用于获取身份认证的对象
     * @return IMicroContentMgr
     * @throws Exception
     */
    public static IMicroContentMgr createMicroContentMgr(String _sName,OAuth _oAuth) throws Exception {
        Platform oPlatform = getPlatform(_sName);
        
        if(oPlatform == null)
            throw new Exception("系统中找不到平台名称为【"+_sName+"】的平台配置信息！");
        
        String sMgrName = oPlatform.getMicroContentMgrName();
        // If the properties file has no entry for this manager, the name is null and Class.forName
        // throws a NullPointerException.
        Class oMgrClass = Class.forName(sMgrName);
        // The class needs a public constructor taking exactly OAuth; otherwise
        // NoSuchMethodException is thrown.
        Constructor construtor = oMgrClass.getConstructor(OAuth.class);
        // An exception thrown by the constructor arrives wrapped in InvocationTargetException, and
        // a class of the wrong type fails the cast.
        IMicroContentMgr oMicroContentMgr = (IMicroContentMgr)construtor.newInstance(_oAuth);
        
        return oMicroContentMgr;
    }
    
    /**
     * 获取指定平台的评论管理器
     * @param _sName 平台名称
     * @param _oAuth OAuth 用于获取身份认证的对象
     * @return ICommentMgr
     * @throws Exception
     */
    public static ICommentMgr createCommentMgr(String _sName,OAuth _oAuth) throws Exception {
        Platform oPlatform = getPlatform(_sName);
        
        if(oPlatform == null)
            throw new Exception("系统中找不到平台名称为【"+_sName+"】的平台配置信息！");
        
        // Same reflection steps as createMicroContentMgr, using the class configured under the
        // CommentMgr key.
        String sMgrName = oPlatform.getCommentMgrName();
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass.getConstructor(OAuth.class);
        ICommentMgr oCommentMgr = (ICommentMgr)construtor.newInstance(_oAuth);
        
        return oCommentMgr;
    }
    

    /**
     * 获取指定平台的收藏管理器
     * @param _sName 平台名称
     * @param _oAuth OAuth 用于获取身份认证的对象
     * @return IFavoriteMgr
     * @throws Exception
     */
    public static IFavoriteMgr createFavoriteMgr(String _sName,OAuth _oAuth) throws Exception {
        Platform oPlatform = getPlatform(_sName);
        
        if(oPlatform == null)
            throw new Exception("系统中找不到平台名称为【"+_sName+"】的平台配置信息！");
        
        // Uses the class configured under the FavoriteMgr key.
        String sMgrName = oPlatform.getFavoriteMgrName();
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass.getConstructor(OAuth.class);
        IFavoriteMgr oFavoriteMgr = (IFavoriteMgr)construtor.newInstance(_oAuth);
        
        return oFavoriteMgr;
    }
    
    /**
     * 获取指定平台的消息管理器
     * @param _sName 平台名称
     * @param _oAuth OAuth 用于获取身份认证的对象
     * @return IMicroMessageMgr
     * @throws Exception
     */
    public static IMicroMessageMgr createMicroMessageMgr(String _sName,OAuth _oAuth) throws Exception {
        Platform oPlatform = getPlatform(_sName);
        
        if(oPlatform == null)
            throw new Exception("系统中找不到平台名称为【"+_sName+"】的平台配置信息！");
        
        // Uses the class configured under the MicroMessageMgr key.
        String sMgrName = oPlatform.getMessageMgrName();
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass.getConstructor(OAuth.class);
        IMicroMessageMgr oMessageMgr = (IMicroMessageMgr)construtor.newInstance(_oAuth);
        
        return oMessageMgr;
    }

    /**
     * 获取指定平台的微博用户管理器
     * @param _sName 平台名称
     * @param _oAuth OAuth 用于获取身份认证的对象
     * @return IMicroUserMgr
     * @throws Exception
     */
    public static IMicroUserMgr createMicroUserMgr(String _sName,OAuth _oAuth) throws Exception {
        Platform oPlatform = getPlatform(_sName);
        
        if(oPlatform == null)
            throw new Exception("系统中找不到平台名称为【"+_sName+"】的平台配置信息！");
        
        // Uses the class configured under the MicroUserMgr key.
        String sMgrName = oPlatform.getMicroUserMgrName();
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass.getConstructor(OAuth.class);
        IMicroUserMgr oMicroUserMgr = (IMicroUserMgr)construtor.newInstance(_oAuth);
        
        return oMicroUserMgr;
    }
    
    /**
     * 加载平台配置文件
     * @throws Exception
     */
    private static void loadPlatforms() throws Exception{
        //动态获取配置文件目录--开始
        String sSinaConfigFile = "SinaConfig.properties";
        String sPath = CMyFile.mapResouceFullPath(sSinaConfigFile);//配置文件的完整路径
        // Cutting at the file name keeps the trailing separator: for example,
        // /conf/SinaConfig.properties becomes /conf/, and the next line gives /conf/scm.
        if(!CMyString.isEmpty(sPath))sPath = sPath.substring(0,sPath.indexOf(sSinaConfigFile));//配置文件所在的目录的完整路径
        String sSCMConfigPath  = sPath + "scm";//scm结尾
        //动态获取配置文件目录--结束
      
        //判断文件路径是否存在
        if(!CMyFile.fileExists(sPath))
            throw new Exception("scm配置文件的路径不存在。路径为："+sSCMConfigPath);
        
        // Only the directory holding SinaConfig.properties is checked above; its scm subdirectory
        // is listed here.
        File[] oSubDirs = CMyFile.listSubDirectories(sSCMConfigPath);
        
        File[] oPropertyFiles = null;
        // Slot i belongs to subdirectory i and stays null when that directory has no
        // platform.properties.
        File[] oPlatformPropFiles = new File[oSubDirs.length];
        
        File oPlatformProFile = null;
        
        //初始化平台配置文件
        for(int i=0;i<oSubDirs.length;i++) {
            oPropertyFiles = CMyFile.listFiles(oSubDirs[i].getAbsolutePath(), "properties");
            
            for(int j=0;j<oPropertyFiles.length;j++) {
                oPlatformProFile = oPropertyFiles[j];
                
                // The file name is matched case-insensitively.
                if("platform.properties".equalsIgnoreCase(oPlatformProFile.getName())) {
                    oPlatformPropFiles[i] = oPlatformProFile;
                }
            }
        }
        
        List<Platform> oPlatforms = new ArrayList<Platform>();
        Map<String,Platform> oPlatformMap = new HashMap<String,Platform>();
        //创建可用的平台配置
        Platform oPlatform = null;
        for(int i=0;i<oPlatformPropFiles.length;i++) {
            oPlatformProFile = oPlatformPropFiles[i];
            // Subdirectories without a platform file are skipped.
            if(oPlatformProFile != null) {
                oPlatform = constructPlatforms(oPlatformProFile);
                oPlatforms.add(oPlatform);
                oPlatformMap.put(oPlatform.getName(), oPlatform);
            }
        }
        //将可用的平台按order升序排序
        Collections.sort(oPlatforms,new Comparator(){
            public int compare(Object o1, Object o2) {
                Platform oPlatform1 = (Platform)o1;
                Platform oPlatform2 = (Platform)o2;
                int n1 = oPlatform1.getOrder();
                int n2 = oPlatform2.getOrder();
                // Platforms with no order default to 100000 and so sort after small values: for
                // orders 1 and unset, 1 - 100000 < 0, so the ordered platform comes first.
                return n1 - n2;
            }
        });
        
        // Both fields are replaced together, only after every file has been read.
        m_oPlatforms = oPlatforms;
        m_oPlatformMap = oPlatformMap;
    }
    
    /**
     * 通过属性文件初始化平台配置信息
     */
    private static Platform constructPlatforms(File _oPlatformPropFile) throws Exception{
        InputStream oInputStream = null;
        
        Platform oPlatform = new Platform();
        try {
            oInputStream = new FileInputStream(_oPlatformPropFile);
            Properties oProps = new Properties();
            oProps.load(oInputStream);
            
            // The platform name is the last segment of the file's parent directory: for example,
            // .../scm/Sina/platform.properties gives Sina.
            String sPlatformName = CMyFile.extractFileName(_oPlatformPropFile.getParent());
            oPlatform.setName(sPlatformName);
            
            oPlatform.setChineseName(oProps.getProperty("ChineseName"));
            oPlatform.setCommentMgrName(oProps.getProperty(COMMENTMGR_KEY));
            oPlatform.setFavoriteMgrName(oProps.getProperty(FAVORITEMGR_KEY));
            oPlatform.setMicroContentMgrName(oProps.getProperty(MICROCONTENTMGR_KEY));
            oPlatform.setMessageMgrName(oProps.getProperty(MICROMESSAGEMGR_KEY));
            oPlatform.setMicroUserMgrName(oProps.getProperty(MICROUSERMGR_KEY));
            
            oPlatform.setAuthorizedPic(oProps.getProperty("AuthorizedPic"));
            oPlatform.setAuthorizedUrl(oProps.getProperty("AuthorizedUrl"));
            oPlatform.setLogo16(oProps.getProperty("Logo16"));
            
            String sOrder = oProps.getProperty("order");
            int nOrder = 100000;
            if(!CMyString.isEmpty(sOrder)){
                // A non-numeric order throws NumberFormatException, which makes the whole load
                // fail and leaves the static fields unset.
                nOrder = Integer.parseInt(sOrder);
            }
            oPlatform.setOrder(nOrder);
        } finally {
            // Runs whether or not loading succeeded; errors while closing are ignored.
            if (oInputStream != null) {
                try {
                    oInputStream.close();
                } catch (Exception ex) {
                }
            }
        }
        
        return oPlatform;
    }
    
}
