/*
 * Builds platform descriptions from a directory tree of platform.properties files and creates
 * per-platform manager objects by reflection. loadPlatforms runs lazily on the first getPlatforms
 * or getPlatform call. It finds the scm directory next to SinaConfig.properties and reads one
 * platform.properties per subdirectory through constructPlatforms. It then caches the results in a
 * list sorted by order and a name-keyed map. Each create method looks up a platform by name, reads
 * a class name from it, and invokes that class's public constructor taking a single OAuth
 * argument.
 */
package com.calbedor.scm.sdk.factory;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.scm.sdk.ICommentMgr;
import com.calbedor.scm.sdk.IFavoriteMgr;
import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.IMicroMessageMgr;
import com.calbedor.scm.sdk.IMicroUserMgr;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.Platform;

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
 * 平台工厂类
 * 
 */
public class PlatformFactory
{
    /**
     * 平台配置信息列表
     */
    private static List<Platform> m_oPlatforms = null;

    /**
     * Same Platform objects as m_oPlatforms, keyed by the platform's subdirectory name. It is
     * filled in the same loadPlatforms call, so both caches are null together or set together.
     */
    private static Map<String, Platform> m_oPlatformMap = null;

    /**
     * {平台名}/platform.properties文件中的配置项列表
     */
    private static final String COMMENTMGR_KEY = "CommentMgr";
    private static final String FAVORITEMGR_KEY = "FavoriteMgr";
    private static final String MICROCONTENTMGR_KEY = "MicroContentMgr";
    private static final String MICROMESSAGEMGR_KEY = "MicroMessageMgr";
    private static final String MICROUSERMGR_KEY = "MicroUserMgr";

    /**
     * 加载配置文件信息
     * 
     * @return 平台列表
     * @throws Exception
     *             无法找到配置文件
     */
    public static List<Platform> getPlatforms() throws Exception
    {
        // The cache is built once per class loader. A failed load leaves it null, so the next call
        // tries again.
        if (m_oPlatforms == null)
        {
            loadPlatforms();
        }
        return m_oPlatforms;
    }

    /**
     * 根据平台名称(sName)获取平台实例
     * 
     * @param _sName
     *            平台名称
     * @return 平台实例
     * @throws Exception
     */
    public static Platform getPlatform(String _sName) throws Exception
    {
        // Blank names are rejected before any loading, so they never trigger a disk scan.
        if (CMyString.isEmpty(_sName))
        {
            throw new Exception("指定的平台名称不能为空！");
        }
        if (m_oPlatformMap == null)
        {
            loadPlatforms();
        }
        // An unknown name yields null rather than an exception. The create methods turn that null
        // into an exception.
        return m_oPlatformMap.get(_sName);
    }

    /**
     * 创建微博内容管理类实例
     * 
     * @param _sName
     *            平台名称
     * @param _oAuth
     *            OAuth实例，用户鉴权信息
     * @return 微博内容管理类
     * @throws Exception
     *             无法找到指定的配置信息 无法获取指定的实例等原因
     */
    public static IMicroContentMgr createMicroContentMgr(String _sName,
            OAuth _oAuth) throws Exception
    {
        Platform oPlatform = getPlatform(_sName);
        if (oPlatform == null)
        {
            throw new Exception("系统中找不到平台名称为【" + _sName + "】的平台配置信息！");
        }

        String sMgrName = oPlatform.getMicroContentMgrName();
        // A missing MicroContentMgr property leaves the class name null, and this lookup then
        // fails. A class that cannot be found or loaded surfaces as an exception to the caller.
        Class oMgrClass = Class.forName(sMgrName);
        // The configured class must expose a public constructor whose only parameter is OAuth.
        // Otherwise reflection throws NoSuchMethodException.
        Constructor construtor = oMgrClass
                .getConstructor(new Class[]
                {
                    OAuth.class
                });
        // Exceptions thrown inside the constructor arrive wrapped in InvocationTargetException. A
        // class not implementing IMicroContentMgr fails here with ClassCastException.
        IMicroContentMgr oMicroContentMgr = (IMicroContentMgr) construtor
                .newInstance(new Object[]
                {
                    _oAuth
                });
        return oMicroContentMgr;
    }

    /**
     * 创建评论管理类实例
     * 
     * @param _sName
     *            平台名称
     * @param _oAuth
     *            OAuth实例，用户鉴权信息
     * @return 微博评论管理类
     * @throws Exception
     *             无法找到指定的配置信息 无法获取指定的实例等原因
     */
    public static ICommentMgr createCommentMgr(String _sName, OAuth _oAuth)
            throws Exception
    {
        Platform oPlatform = getPlatform(_sName);
        if (oPlatform == null)
        {
            throw new Exception("系统中找不到平台名称为【" + _sName + "】的平台配置信息！");
        }
        // 返回实例
        String sMgrName = oPlatform.getCommentMgrName();
        // Same lookup and reflective construction as createMicroContentMgr, but the class name
        // comes from the CommentMgr property.
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass
                .getConstructor(new Class[]
                {
                    OAuth.class
                });
        ICommentMgr oCommentMgr = (ICommentMgr) construtor
                .newInstance(new Object[]
                {
                    _oAuth
                });
        return oCommentMgr;
    }

    /**
     * 创建收藏管理类实例
     * 
     * @param _sName
     *            平台名称
     * @param _oAuth
     *            OAuth实例，用户鉴权信息
     * @return 收藏管理类
     * @throws Exception
     *             无法找到指定的配置信息 无法获取指定的实例等原因
     */
    public static IFavoriteMgr createFavoriteMgr(String _sName, OAuth _oAuth)
            throws Exception
    {
        Platform oPlatform = getPlatform(_sName);
        if (oPlatform == null)
        {
            throw new Exception("系统中找不到平台名称为【" + _sName + "】的平台配置信息！");
        }
        // 返回实例
        String sMgrName = oPlatform.getFavoriteMgrName();
        // Class name comes from the FavoriteMgr property, with the same single-OAuth-constructor
        // requirement.
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass
                .getConstructor(new Class[]
                {
                    OAuth.class
                });
        IFavoriteMgr oFavoriteMgr = (IFavoriteMgr) construtor
                .newInstance(new Object[]
                {
                    _oAuth
                });
        return oFavoriteMgr;
    }

    /**
     * 创建私信管理类实例
     * 
     * @param _sName
     *            平台名称
     * @param _oAuth
     *            OAuth实例，用户鉴权信息
     * @return 微博私信管理类
     * @throws Exception
     *             无法找到指定的配置信息 无法获取指定的实例等原因
     */
    public static IMicroMessageMgr createMicroMessageMgr(String _sName,
            OAuth _oAuth) throws Exception
    {
        Platform oPlatform = getPlatform(_sName);
        if (oPlatform == null)
        {
            throw new Exception("系统中找不到平台名称为【" + _sName + "】的平台配置信息！");
        }
        // 返回实例
        String sMgrName = oPlatform.getMessageMgrName();
        // Class name comes from the MicroMessageMgr property, stored on Platform as the message
        // manager name.
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass
                .getConstructor(new Class[]
                {
                    OAuth.class
                });
        IMicroMessageMgr oMessageMgr = (IMicroMessageMgr) construtor
                .newInstance(new Object[]
                {
                    _oAuth
                });
        return oMessageMgr;
    }

    /**
     * 创建用户管理实例
     * 
     * @param _sName
     *            平台名称
     * @param _oAuth
     *            OAuth 用户鉴权
     * @return 用户管理类
     * @throws Exception
     *             异常信息
     */
    public static IMicroUserMgr createMicroUserMgr(String _sName, OAuth _oAuth)
            throws Exception
    {
        Platform oPlatform = getPlatform(_sName);
        if (oPlatform == null)
        {
            throw new Exception("系统中找不到平台名称为【" + _sName + "】的平台配置信息！");
        }
        // 返回实例
        String sMgrName = oPlatform.getMicroUserMgrName();
        // Class name comes from the MicroUserMgr property. Failures propagate unchanged as with
        // the other create methods.
        Class oMgrClass = Class.forName(sMgrName);
        Constructor construtor = oMgrClass
                .getConstructor(new Class[]
                {
                    OAuth.class
                });
        IMicroUserMgr oMicroUserMgr = (IMicroUserMgr) construtor
                .newInstance(new Object[]
                {
                    _oAuth
                });
        return oMicroUserMgr;
    }

    /**
     * 加载平台配置信息，该函数只在第一次执行中调用，以后用虚拟机里面缓存的值
     * 
     * @throws Exception
     */
    private static void loadPlatforms() throws Exception
    {
        String sSinaConfigFile = "SinaConfig.properties";
        String sPath = CMyFile.mapResouceFullPath(sSinaConfigFile);
        if (!CMyString.isEmpty(sPath))
        {
            // Strips the file name to keep its directory. For example,
            // /app/conf/SinaConfig.properties becomes /app/conf/, so sSCMConfigPath is
            // /app/conf/scm. When the resolved path is empty, sPath stays as returned.
            sPath = sPath.substring(0, sPath.indexOf(sSinaConfigFile));
        }
        String sSCMConfigPath = sPath + "scm";

        // 1-10-1 检查目录是否存在
        if (!CMyFile.fileExists(sPath))
        {
            throw new Exception("scm配置文件的路径不存在。路径为：" + sSCMConfigPath);
        }

        // 1-11 找到所有定义好的平台'目录'

        // 1-12 针对于生成的平台列表中的每一个平台'目录'进行以下操作
        FileStore[] subDirectories = CMyFile
                .listSubDirectories(sSCMConfigPath);
        // Parallel to subDirectories by index. Slots for directories without a platform.properties
        // remain null and are skipped later.
        FileStore[] platformPropFiles = new FileStore[subDirectories.length];
        for (int i = 0; i < subDirectories.length; i++)
        {
            // 1-12-1 找到目录下所有的扩展名为properties的文件
            FileStore[] propertyFiles = CMyFile.listFiles(subDirectories[i]
                    .getAbsolutePath(), "properties");

            // 1-12-2 在上一个步骤中生成的【properties文件列表】中只保留文件名为platform.properties的【平台配置文件】，
            // 最终生成一个与平台目录一一对应的平台配置文件数组platformPropFiles(没有平台配置文件的目录对应元素为空)
            for (int j = 0; j < propertyFiles.length; j++)
            {
                FileStore propFile = propertyFiles[j];

                // The file name is matched ignoring case. If several files in one directory match,
                // the last one listed wins.
                if ("platform.properties".equalsIgnoreCase((propFile.getName())))
                {
                    platformPropFiles[i] = propFile;
                }
            }
        }

        // 1-13 根据平台配置文件构造出平台实例，并存入工厂类中作为缓存
        List<Platform> oPlatforms = new ArrayList<Platform>();
        Map<String, Platform> oPlatformMap = new HashMap<String, Platform>();
        for (int i = 0; i < platformPropFiles.length; i++)
        {
            FileStore platformPropFile = platformPropFiles[i];
            // Only directories that contributed a platform file produce a Platform, so empty
            // subdirectories are silently ignored.
            if (platformPropFile != null)
            {
                Platform oPlatform = constructPlatforms(platformPropFile);
                oPlatforms.add(oPlatform);
                // Platform names come from directory names, which are unique within one parent.
                // The map therefore gets one entry per platform.
                oPlatformMap.put(oPlatform.getName(), oPlatform);
            }
        }
        // Sorts ascending by order, so platforms without an order value (defaulting to 100000)
        // sort after lower explicit values. Collections.sort is stable, so ties keep their
        // directory listing order.
        Collections.sort(oPlatforms, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Platform platform1 = (Platform) o1;
                Platform platform2 = (Platform) o2;
                int nOrder1 = platform1.getOrder();
                int nOrder2 = platform2.getOrder();
                return nOrder1 - nOrder2;
            }
        });
        // Both caches are published only after every platform file has loaded. An exception from
        // any file leaves the earlier caches untouched.
        m_oPlatforms = oPlatforms;
        m_oPlatformMap = oPlatformMap;
    }

    /**
     * 根据配置文件(platform.properties)创建平台信息
     * 
     * @param _oPlatformPropFile
     *            配置文件
     * @return 平台信息实例
     * @throws Exception
     *             无法找到平台配置文件或其他情况发生
     */
    private static Platform constructPlatforms(FileStore _oPlatformPropFile)
            throws Exception
    {
        InputStream oInputStream = null;
        // The Platform is created before reading, but it is returned only if loading and every
        // setter succeed.
        Platform oPlatform = new Platform();
        try
        {
            // 1-13-1 获得配置文件的输入数据流
            oInputStream = _oPlatformPropFile.getInputStream();
            // 1-13-2 利用java原生类Properties来加载配置文件信息
            Properties props = new Properties();
            props.load(oInputStream);

            // 1-13-3 将配置文件中的属性按照对应关系装载到实例中
            String sPlatformName = CMyFile.extractFileName(_oPlatformPropFile
                    .getParent());
            oPlatform.setName(sPlatformName);
            oPlatform.setChineseName(props.getProperty("ChineseName"));
            oPlatform.setCommentMgrName(props.getProperty(COMMENTMGR_KEY));
            oPlatform.setFavoriteMgrName(props.getProperty(FAVORITEMGR_KEY));
            oPlatform
                    .setMicroContentMgrName(props.getProperty(MICROCONTENTMGR_KEY));
            oPlatform
                    .setMessageMgrName(props.getProperty(MICROMESSAGEMGR_KEY));
            oPlatform
                    .setMicroUserMgrName(props.getProperty(MICROUSERMGR_KEY));
            oPlatform
                    .setAuthorizedPic(props.getProperty("AuthorizedPic"));
            oPlatform
                    .setAuthorizedUrl(props.getProperty("AuthorizedUrl"));
            oPlatform.setLogo16(props.getProperty("Logo16"));
            String sOrder = props.getProperty("order");
            // Default used when order is absent or empty. A non-numeric value throws
            // NumberFormatException out of loadPlatforms.
            int nOrder = 100000;
            if (!CMyString.isEmpty(sOrder))
            {
                nOrder = Integer.parseInt(sOrder);
            }
            oPlatform.setOrder(nOrder);
        }
        finally
        {
            if (oInputStream != null)
            {
                try
                {
                    // Close failures are swallowed, so they cannot mask a successful load or an
                    // earlier exception.
                    oInputStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return oPlatform;
    }

}
