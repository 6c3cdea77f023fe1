/*
 * Sends local files to the distribution targets bound to the root of a publish element's folder,
 * and also withdraws and renames files and paths on those targets. Each public operation works out
 * a remote path, either through the injected PublishPathCompass or its static calculation, and
 * resolves the root folder's FileDistributorImpUnion. It then passes the work to that union and
 * returns the union's size as the number of targets, wrapping any failure in a WCMException with
 * code 236. In batch mode the unions are cached per root folder in this instance and registered as
 * change listeners on the shared PublishDistributionCacheMgr, and clear() unregisters and drops
 * them. Without batch mode the manager is asked on every call.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

public class FileDistributeShip implements IClearable
{
    private static final Logger s_logger = Logger.getLogger(FileDistributeShip.class);

    // 是否是异步模式
    private boolean m_zAsyncMode;

    // 是否允许使用瞬态缓存合并多次分发
    private boolean m_zBatchMode;

    // 批量模式下缓存的分发对象联合体
    private Map m_oDistributorsCache;

    /**
     * Shared manager that supplies unions per root folder and takes change listeners for the
     * unions cached in batch mode.
     */
    private PublishDistributionCacheMgr m_oDistributionCache;

    /**
     * May be null, in which case paths come from the static PublishPathCompass.calFullDataPath.
     */
    private PublishPathCompass m_pathCompass = null;

    /**
     * 构造函数。
     */
    public FileDistributeShip()
    {
        this(null);
    }

    public FileDistributeShip(PublishPathCompass pathCompass)
    {
        m_pathCompass = pathCompass;
        m_oDistributorsCache = new HashMap();
        m_oDistributionCache = (PublishDistributionCacheMgr) DreamFactory.createObjectById("PublishDistributionCacheMgr");
    }

    public boolean getAsyncMode()
    {
        return m_zAsyncMode;
    }

    public void setAsyncMode(boolean zIsAsyn)
    {
        m_zAsyncMode = zIsAsyn;
    }

    public boolean getBatchMode()
    {
        return m_zBatchMode;
    }

    public void setBatchMode(boolean zIsCache)
    {
        // clear() leaves the map null, so turning batch mode on again recreates it before any
        // union is cached there.
        if(zIsCache && m_oDistributorsCache == null) {
            m_oDistributorsCache = new HashMap();
        }
        m_zBatchMode = zIsCache;
    }

    /**
     * 完成生存期使命，释放资源。
     */
    public void clear()
    {
        if(m_oDistributorsCache != null) {
            // Listeners are added only when a union is cached under batch mode, so they are
            // removed under the same condition.
            if(m_zBatchMode) {
                for(Iterator itUnions = m_oDistributorsCache.values().iterator(); itUnions.hasNext();) {
                    FileDistributorImpUnion oUnion = (FileDistributorImpUnion) itUnions.next();
                    if(oUnion != null) {
                        m_oDistributionCache.removeChangeListener(oUnion);
                    }
                }
            }
            m_oDistributorsCache.clear();
            m_oDistributorsCache = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs clear() when the object is collected, in case the owner never called it.
        clear();
    }

    /**
     * 得到该分发对象所绑定的主控文件分发实体。
     */
    private FileDistributorImpUnion getRootDistributorUnion(IPublishFolder oFolder) throws WCMException
    {
        IPublishFolder oRootFolder = oFolder.getRoot();
        if(!m_zBatchMode) {
            // Outside batch mode nothing is cached or registered here, so each call gets the union
            // from the manager again.
            return m_oDistributionCache.getDistributorUnion(oRootFolder);
        }

        FileDistributorImpUnion oUnion = null;
        String sCacheKey = PublishDistributionCacheMgr.makeCaheKey(oRootFolder.getType(), oRootFolder.getId());
        oUnion = (FileDistributorImpUnion) m_oDistributorsCache.get(sCacheKey);
        if(oUnion == null) {
            synchronized (m_oDistributorsCache) {
                // Checked again under the lock so that two threads missing at once don't both
                // fetch the union and register it as a listener twice.
                oUnion = (FileDistributorImpUnion) m_oDistributorsCache.get(sCacheKey);
                if(oUnion == null) {
                    oUnion = m_oDistributionCache.getDistributorUnion(oRootFolder);
                    // A null union is not cached, so the next call asks the manager again; callers
                    // treat null as "no targets" and return 0.
                    if(oUnion != null) {
                        m_oDistributionCache.addChangeListener(oUnion);
                        m_oDistributorsCache.put(sCacheKey, oUnion);
                    }
                }
            }
        }
        return oUnion;
    }

    /**
     * 计算指定对象的完整数据路径。
     */
    private String getFullDataPath(IPublishElement element) throws WCMException {
        if(m_pathCompass == null) {
            return PublishPathCompass.calFullDataPath(element, false);
        }
        return m_pathCompass.getFullDataPath(element, false);
    }

    /**
     * 将本地文件内容分发到目标列表。
     * @param sUri 待分发文件的绝对路径（不带起始/，如果不带路径，则为纯文件名）
     * @param element 发布对象执行分发的相关元素。
     * @return 分发目标的数量；没有找到分发的目标实体时返回0
     * @throws WCMException 分发操作失败时抛出。
     */
    public int distributeFile(String sUri, IPublishElement element) throws WCMException {
        return distributeFile(sUri,element,null);
    }

    /**
     * 将本地文件内容分发到目标列表。
     * @param sUri 待分发的本地文件绝对路径（不带起始/，如果不带路径，则为纯文件名）
     * @param element 发布对象执行分发的相关元素。
     * @param path 附加在完整数据路径之后的子路径。
     * @return 分发目标的数量；没有找到分发的目标实体时返回0
     * @throws WCMException 分发操作失败时抛出。
     */
    public int distributeFile(String sUri, IPublishElement element, String path) throws WCMException {
        return distributeFile(sUri, element, path, false);
    }

    /**
     * 将本地文件内容分发到目标列表。
     * @param sUri 待分发的本地文件绝对路径（不带起始/，如果不带路径，则为纯文件名）
     * @param element 发布对象执行分发的相关元素。
     * @param path 附加在完整数据路径之后的子路径。
     * @param noOverWrite 不允许覆盖原文件。
     * @return 分发目标的数量；没有找到分发的目标实体时返回0
     * @throws WCMException 分发操作失败时抛出。
     */
    public int distributeFile(String sUri, IPublishElement element, String path, boolean noOverWrite) throws WCMException
    {
        DebugTimer timer = new DebugTimer();
        timer.start();
        try {
            String sFullPath = getFullDataPath(element);
            if(path != null) {
                path = path.trim();
                if(path.length() > 0) {
                    // A null or blank sub-path leaves the full data path as is; otherwise the
                    // trimmed sub-path, passed through setStrEndWith with '/', is appended to it.
                    sFullPath += CMyString.setStrEndWith(path, '/');
                }
            }
            IPublishFolder folder = element.getFolder();
            if(folder == null) {
                s_logger.warn("can't find folder of:" + element.getInfo());
                // 如果是页面，找不到栏目时使用其实际所在的栏目分发
                if(element instanceof IPublishContent) {
                    s_logger.info("PublishContent instance,use originalhome!");
                    folder = ((IPublishContent)element).getRealHome();
                }
            }
            FileDistributorImpUnion oRootUnion = getRootDistributorUnion(folder);
            if (oRootUnion == null) {
                return 0;
            }
            oRootUnion.distributeFile(sUri,sFullPath,noOverWrite);
            // The count is the union's size, that is how many targets it holds, not how many files
            // were written.
            return oRootUnion.size();
        } catch (Exception oExcept) {
            // Every exception, including a WCMException from the union, is rewrapped with code 236
            // and a message built from the element info and sUri.
            String sTmplError = I18NMessage.get(FileDistributeShip.class,"FileDistributeShip.label4","分发[{0}]上的文件[{1}]失败！");
            String sMsg = CMyString.format(sTmplError, new String[] { element.getInfo(), sUri });
            throw new WCMException(236, sMsg, oExcept);
        } finally {
            // 记录分发耗时
            timer.stop();
            if(s_logger.isDebugEnabled()) {
                s_logger.debug("distribute the file [" + sUri + "] of [" + element.getInfo() + "] use [" + timer.getTime() + "]ms");
            }
        }
    }

    /**
     * Walks directory s depth-first in name order, using compartor, and distributes each regular
     * file with the same element, sub-path s1 and noOverWrite flag. Subdirectory names are not
     * added to the remote path. A path that is missing, unreadable or not a directory returns
     * without doing anything.
     */
    public void distributeFileDir(String s, IPublishElement publishelement, String s1, boolean flag)
            throws WCMException
    {
        File file = new File(s);
        if(!file.exists() || !file.canRead() || !file.isDirectory())
            return;
        File afile[] = file.listFiles();
        Arrays.sort(afile, compartor);
        for(int i = 0; i < afile.length; i++)
        {
            File file1 = afile[i];
            if(file1.isDirectory())
                distributeFileDir(file1.getAbsolutePath(), publishelement, s1, flag);
            else
                distributeFile(file1.getAbsolutePath(), publishelement, s1, flag);
        }

    }

    public int withdrawFolder(IPublishFolder oOther) throws WCMException
    {
        try {
            FileDistributorImpUnion oRootUnion = getRootDistributorUnion(oOther);
            if(oRootUnion == null) {
                return 0;
            }
            // Withdraws the folder's whole full data path on every target of its root union.
            oRootUnion.withdrawPath(getFullDataPath(oOther));
            return oRootUnion.size();
        } catch (Exception oExcept) {
            String sTmplError = I18NMessage.get(FileDistributeShip.class,"FileDistributeShip.label1","撤销发布[{0}]失败！");
            String sMsg = CMyString.format(sTmplError, new String[] { oOther.getInfo() });
            throw new WCMException(236, sMsg, oExcept);
        }
    }

    // 完成撤销发布一个文件夹和里面内容的能力
    public int withdrawFolder(IPublishFolder oOther, List pathList) throws WCMException
    {
        // An empty or null list returns 0 before any union is looked up.
        if(pathList == null || pathList.isEmpty())
            return 0;

        try {
            FileDistributorImpUnion oRootUnion = getRootDistributorUnion(oOther);
            if(oRootUnion == null) {
                return 0;
            }

            int nTotalFilesWithdrawed = 0;
            int nPathNum = pathList.size();
            String sPathFrom;
            for(int nPathIndex = 0; nPathIndex < nPathNum; nPathIndex++) {
                sPathFrom = (String) pathList.get(nPathIndex);
                if(File.separatorChar != '/') {
                    // Local separators become '/', so on Windows "a\b" is withdrawn as "a/b".
                    sPathFrom = sPathFrom.replace(File.separatorChar, '/');
                }
                oRootUnion.withdrawPath(sPathFrom);
                // Adds the union size once per path, so 3 targets and 2 paths return 6.
                nTotalFilesWithdrawed += oRootUnion.size();
            }
            return nTotalFilesWithdrawed;
        } catch (Exception oExcept) {
            String sMsg = "Failed to withdraw the " + oOther.getInfo();
            throw new WCMException(236, sMsg, oExcept);
        }
    }

    /**
     * 从分发目标列表中删除指定文件。
     * @param sFile 待删除的本地发布文件。
     * @param element 发布对象执行分发的相关元素，用于获得其发布目录。
     * @throws WCMException 文件删除失败时抛出。
     */
    public int withdrawFile(String sFile, IPublishElement element) throws WCMException
    {
        // The remote path defaults to the element's full data path.
        return withdrawFile(sFile, element, getFullDataPath(element));
    }

    /**
     * 从分发目标列表中删除指定文件。
     * @param sFile 待删除的本地文件绝对路径（不带起始/，如果不带路径，则为纯文件名）
     * @param element 发布对象执行分发的相关元素。
     * @param path 文件远程路径。
     * @return 分发目标的数量；没有找到分发的目标实体时返回0
     * @throws WCMException 删除操作失败时抛出。
     */
    public int withdrawFile(String sFile, IPublishElement element, String path) throws WCMException
    {
        try {
            // Uses element.getFolder() directly; unlike distributeFile there is no fallback to the
            // content's real home.
            FileDistributorImpUnion oRootUnion = getRootDistributorUnion(element.getFolder());
            if(oRootUnion == null) {
                return 0;
            }
            oRootUnion.withdrawFile(sFile, path);
            return oRootUnion.size();
        } catch (Exception oExcept) {
            String sTmplError = I18NMessage.get(FileDistributeShip.class,"FileDistributeShip.label2","删除[{0}]失败！");
            String sMsg = CMyString.format(sTmplError, new String[]{sFile});
            throw new WCMException(236, sMsg, oExcept);
        }
    }

    /**
     * 对远程服务器上的文件为重命名操作。
     * @param oFolder 为其执行远程重命名的目标目录对象。
     * @param sOldName 文件重命名前的名字。
     * @param sNewName 文件重命名后新的名字。
     * @return 分发目标服务器的数量。
     * @throws WCMException 当执行重命名操作失败时发出。
     */
    public int renameFile(IPublishFolder oFolder, String sOldName, String sNewName) throws WCMException {
        // The folder's own full data path serves as the directory in which the rename happens.
        return renameFile(oFolder, sOldName, sNewName, getFullDataPath(oFolder));
    }

    public int renameFile(IPublishFolder oFolder, String sOldName, String sNewName, String sFolderPath) throws WCMException {
        try {
            FileDistributorImpUnion oRootUnion = getRootDistributorUnion(oFolder);
            if(oRootUnion == null) {
                return 0;
            }
            oRootUnion.renameFile(sOldName, sNewName, sFolderPath);
            return oRootUnion.size();
        } catch (Exception oExcept) {
            String sTmplError = I18NMessage.get(FileDistributeShip.class,"FileDistributeShip.label3","为{0}路径{1}的文件{2}重命名为{3}失败！");
            String sMsg = CMyString.format(sTmplError, new String[] { oFolder.getInfo(), sFolderPath, sOldName, sNewName });
            throw new WCMException(236, sMsg, oExcept);
        }
    }

    /**
     * Orders by File.getName with String.compareTo, which compares case by case, so "B.html" sorts
     * before "a.html".
     */
    private Comparator compartor = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            File f1 = (File)o1;
            File f2 = (File)o2;
            return f1.getName().compareTo(f2.getName());
        }

    };

}
