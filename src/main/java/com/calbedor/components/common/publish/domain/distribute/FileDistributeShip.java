/*
 * Sends file publish actions (distribute a file or a directory tree, withdraw folders or files,
 * rename) to the FileDistributorImpUnion of the root folder that owns the element. The remote path
 * comes from getFullDataPath, using the given PublishPathCompass or the static
 * PublishPathCompass.calFullDataPath. Outside batch mode each call asks
 * PublishDistributionCacheMgr for the union; in batch mode unions are cached per root key and
 * registered as change listeners, and clear unregisters them. Most operations return the union's
 * size() after the call, and return 0 when the root has no union.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * 公布文件分发器.
 */
public class FileDistributeShip implements IClearable {
	private static final Logger s_logger = Logger
			.getLogger(FileDistributeShip.class);

	private boolean m_zAsyncMode;

	private boolean m_zBatchMode;

	/**
	 * Root cache key to union, filled only in batch mode; clear sets it to null.
	 */
	private Map m_oDistributorsCache;

	private PublishDistributionCacheMgr m_oDistributionCache;
	
	/**
	 * Optional; when null, paths come from the static PublishPathCompass calculation.
	 */
	private PublishPathCompass m_pathCompass = null;

	/**
	 * 默认构造方法
	 */
	public FileDistributeShip() {
		this(null);
	}

	public FileDistributeShip(PublishPathCompass _pathCompass) {
		this.m_oDistributorsCache = new HashMap();
		this.m_pathCompass = _pathCompass;
		this.m_oDistributionCache = (PublishDistributionCacheMgr) DreamFactory
				.createObjectById("PublishDistributionCacheMgr");
	}

	/**
	 * 异步模式.
	 * 
	 * @return 是否是异步模式
	 */
	public boolean getAsyncMode() {
		return this.m_zAsyncMode;
	}

	/**
	 * 设置发布模式-是否异步执行.
	 * 
	 * @param vfAsync
	 *            是否是异步模式
	 */
	public void setAsyncMode(boolean vfAsync) {
		this.m_zAsyncMode = vfAsync;
	}

	/**
	 * 检查是否是批处理模式.
	 * 
	 * @return true:批处理模式 ，false:非批处理模式
	 */
	public boolean getBatchMode() {
		return this.m_zBatchMode;
	}

	/**
	 * 设置发布模式,是否是批处理模式.
	 * 
	 * @param vfBatch
	 *            是否为批处理模式
	 */
	public void setBatchMode(boolean vfBatch) {
		// clear leaves the map null; switching batch mode on recreates it so
		// getRootDistributorUnion has somewhere to cache unions.
		if (vfBatch && this.m_oDistributorsCache == null) {
			this.m_oDistributorsCache = new HashMap();
		}
		this.m_zBatchMode = vfBatch;
	}

	/**
	 * 清除缓存的分发器，批处理模式下同时注销其变更监听.
	 */
	public void clear() {
		if (this.m_oDistributorsCache != null) {
			// Listeners are added only in batch mode, so only then are they removed.
			if (this.m_zBatchMode) {
				for (Iterator itr = this.m_oDistributorsCache.values()
						.iterator(); itr.hasNext();) {
					FileDistributorImpUnion union = (FileDistributorImpUnion) itr
							.next();
					if (union != null) {
						this.m_oDistributionCache.removeChangeListener(union);
					}
				}
			}
			this.m_oDistributorsCache.clear();
			this.m_oDistributorsCache = null;
		}
	}

	protected void finalize() throws Throwable {
		// Runs clear when the ship is collected, dropping listeners still registered in batch
		// mode.
		clear();
	}

	/**
	 * 获取给定节点所在根节点的分发器.
	 * 
	 * @param _folder
	 *            给定的节点
	 * @return 分发器，没有则返回null
	 */
	private FileDistributorImpUnion getRootDistributorUnion(
			IPublishFolder _folder) throws WCMException {
		IPublishFolder root = _folder.getRoot();

		if (!this.m_zBatchMode) {
			// Outside batch mode the union is fetched fresh each call, with no listener
			// registered.
			return this.m_oDistributionCache.getDistributorUnion(root);
		}

		String sKey = PublishDistributionCacheMgr.makeCaheKey(root.getType(),
				root.getId());
		FileDistributorImpUnion union = (FileDistributorImpUnion) this.m_oDistributorsCache
				.get(sKey);
		if (union == null) {
			// Rechecked under the map's lock so two threads missing the same key do not both
			// register a listener and cache a union.
			synchronized (this.m_oDistributorsCache) {
				union = (FileDistributorImpUnion) this.m_oDistributorsCache
						.get(sKey);
				if (union == null) {
					union = this.m_oDistributionCache.getDistributorUnion(root);
					// A null union is not cached, so the lookup is repeated on the next call for
					// this root.
					if (union != null) {
						this.m_oDistributionCache.addChangeListener(union);
						this.m_oDistributorsCache.put(sKey, union);
					}
				}
			}
		}

		return union;
	}

	/**
	 * 获取文件的远程存放路径.
	 * 
	 * @param _element
	 *            发布对象
	 * @return 文件的全路径
	 */
	private String getFullDataPath(IPublishElement _element)
			throws WCMException {
		if (m_pathCompass == null) {
			return PublishPathCompass.calFullDataPath(_element, false);
		} else {
			return m_pathCompass.getFullDataPath(_element, false);
		}
	}

	/**
	 * 添加或修改本地文件并自动分发出去.
	 * 
	 * @param _sLocalFile
	 *            添加或修改后的本地文件
	 * @param _fileOwner
	 *            本地文件的拥有者:内容，频道，模板
	 * @return 分发文件的数目
	 */
	public int distributeFile(String _sLocalFile, IPublishElement _fileOwner)
			throws WCMException {
		return distributeFile(_sLocalFile, _fileOwner, null);
	}

	/**
	 * 添加或修改本地文件并自动分发出去.
	 * 
	 * @param _sLocalFile
	 *            添加或修改后的本地文件
	 * @param _fileOwner
	 *            本地文件的拥有者:内容，频道，模板
	 * @return 分发文件的数目
	 */
	public int distributeFile(String _sLocalFile, IPublishElement _fileOwner,
			String _sSubDir) throws WCMException {
		return this.distributeFile(_sLocalFile, _fileOwner, _sSubDir, false);
	}

	/**
	 * 添加或修改本地文件并自动分发出去.
	 * 
	 * @param _sLocalFile
	 *            添加或修改后的本地文件
	 * @param _fileOwner
	 *            本地文件的拥有者:内容，频道，模板
	 * @return 分发文件的数目
	 */
	public int distributeFile(String _sLocalFile, IPublishElement _fileOwner,
			String _sSubDir, boolean _bCheckDstFileExits) throws WCMException {
		DebugTimer aTimer = new DebugTimer();
		aTimer.start();

		try {
			// 文件的全路径
			String sFullDataPath = this.getFullDataPath(_fileOwner);
			// A null or blank sub directory keeps the owner's own path; otherwise the trimmed
			// value gets a trailing slash and is appended, so " img " adds "img/".
			if ((_sSubDir == null)
					|| ((_sSubDir = _sSubDir.trim()).length() <= 0)) {
				/// 使用默认子目录
			} else {
				sFullDataPath += CMyString.setStrEndWith(_sSubDir, '/');
			}

			IPublishFolder folder = _fileOwner.getFolder();
			// Only an IPublishContent owner falls back to its real home; for other owners the
			// folder stays null.
			if (folder == null) {
				s_logger.warn("can't find folder of:"
						+ _fileOwner.getInfo());
				if (_fileOwner instanceof IPublishContent) {
					s_logger.info("PublishContent instance,use originalhome!");
					folder = ((IPublishContent) _fileOwner)
							.getRealHome();
				}
			}

			FileDistributorImpUnion distributor = this
					.getRootDistributorUnion(folder);
			// With no union for the root nothing is sent or logged and 0 is returned.
			if (distributor == null) {
				return 0;
			}

			distributor.distributeFile(_sLocalFile, sFullDataPath,
					_bCheckDstFileExits);

			// Records the local file name and the remote path in the simple log.
			if (folder != null) {
				SimpleLogServer.distribute(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "", 
						String.format("添加或修改文件[%s]，路径[%s]",
								CMyFile.extractFileName(_sLocalFile), sFullDataPath));
			}
				
			return distributor.size();
		} catch (Exception ex) {
			// Any failure, path calculation and union lookup included, is wrapped as error 236
			// naming the owner and local file.
			throw new WCMException(236,
					CMyString.format(
							I18NMessage.get(FileDistributeShip.class,
									"FileDistributeShip.label4", "分发[{0}]上的文件[{1}]失败！"),
							new String[] { _fileOwner.getInfo(), _sLocalFile }),
					ex);
		} finally {
			// The elapsed time is logged at debug level whether the call succeeded or failed.
			aTimer.stop();
			if (s_logger.isDebugEnabled()) {
				s_logger.debug("distribute the file ["
						+ _sLocalFile + "] of [" + _fileOwner.getInfo()
						+ "] use [" + aTimer.getTime() + "]ms");
			}
		}
	}

	/**
	 * 添加或修改本地文件目录及文件并自动分发出去.
	 * 
	 * @param _sFileDir
	 *            添加或修改后的本地文件目录
	 * @param _fileOwner
	 *            本地文件目录及文件的拥有者:内容，频道，模板
	 */
	public void distributeFileDir(String _sFileDir, IPublishElement _fileOwner,
			String _sSubDir, boolean _bCheckDstFileExits) throws WCMException {
		FileStore dir = new FileService(_sFileDir);
		// A missing, unreadable or non-directory path is skipped silently.
		if (!dir.exists() || !dir.canRead() || !dir.isDirectory()) {
			return;
		}

		FileStore[] files = dir.listFiles();
		// Entries are handled in name order, so a run visits files in the same sequence each time.
		Arrays.sort(files, compartor);
		FileStore oFile = null;
		for (int i = 0; i < files.length; i++) {
			oFile = files[i];
			if (oFile.isDirectory()) {
				// The child directory name extends the sub directory: sub "a" with child "b" gives
				// "a/b", and a null or blank sub gives just "b".
				String sChildSubDir = (_sSubDir == null || _sSubDir.trim()
						.length() <= 0) ? oFile.getName() : CMyString
						.setStrEndWith(_sSubDir.trim(), '/') + oFile.getName();
				distributeFileDir(oFile.getAbsolutePath(), _fileOwner,
						sChildSubDir, _bCheckDstFileExits);
			} else {
				// Each file is sent separately and resolves the root union again; an exception
				// here ends the whole walk.
				distributeFile(oFile.getAbsolutePath(), _fileOwner, _sSubDir,
						_bCheckDstFileExits);
			}
		}
	}

	public int withdrawFolder(IPublishFolder _folder) throws WCMException {
		try {
			FileDistributorImpUnion distributor = this
					.getRootDistributorUnion(_folder);
			if (distributor == null) {
				return 0;
			}
			
			// Withdraws the folder's full data path; the path calculation is inside the try, so
			// its errors are wrapped as 236 too.
			distributor.withdrawPath(this.getFullDataPath(_folder));
			return distributor.size();
		} catch (Exception ex) {
			throw new WCMException(
					236,
					CMyString.format(I18NMessage.get(FileDistributeShip.class,
							"FileDistributeShip.label1", "撤销发布[{0}]失败！"),
							new String[] { _folder.getInfo() }), ex);
		}
	}

	public int withdrawFolder(IPublishFolder _folder, List subdirs)
			throws WCMException {
		// An empty or null list returns 0 before any union lookup.
		if (subdirs == null || subdirs.isEmpty()) {
			return 0;
		}
		
		try {
			FileDistributorImpUnion distributor = this
					.getRootDistributorUnion(_folder);
			if (distributor == null) {
				return 0;
			}
			
			int result = 0, size = subdirs.size();
			for (int i=0; i<size; i++) {
				String path = (String)subdirs.get(i);
				// Paths are sent as given, not joined to the folder path; only backslash-style
				// separators are turned into '/', so "a\b" becomes "a/b" on Windows.
				if (File.separatorChar != '/') {
					path = path.replace(File.separatorChar, '/');
				}
				distributor.withdrawPath(path);
				// The result adds up size() after each withdrawal rather than taking one final
				// value.
				result += distributor.size();
			}
			return(result);
		} catch (Exception ex) {
			throw new WCMException(236,
							"Failed to withdraw the " + _folder.getInfo(), ex);
		}
	}

	public int withdrawFile(String _sFileName, IPublishElement _fileOwner)
			throws WCMException {
		// The path is calculated outside the three-argument method's try, so its exceptions are
		// not wrapped as error 236.
		return withdrawFile(_sFileName, _fileOwner,
				this.getFullDataPath(_fileOwner));
	}

	/**
	 * 撤销指定路径下已分发出去的文件.
	 * 
	 * @param _sFileName
	 *            要撤销的文件
	 * @param _fileOwner
	 *            文件的拥有者:内容，频道，模板
	 * @param _sFullDataPath
	 *            文件的全路径
	 * @return 分发文件的数目
	 */
	public int withdrawFile(String _sFileName, IPublishElement _fileOwner, String _sFullDataPath)
			throws WCMException {
		try {
			// Unlike distributeFile, there is no fallback to the real home when the owner's folder
			// is null.
			IPublishFolder folder = _fileOwner.getFolder();
			FileDistributorImpUnion distributor = this
					.getRootDistributorUnion(folder);
			if (distributor == null) {
				return 0;
			}

			distributor.withdrawFile(_sFileName, _sFullDataPath);
			return distributor.size();
		} catch (Exception ex) {
			throw new WCMException(
					236,
					CMyString.format(I18NMessage.get(FileDistributeShip.class,
							"FileDistributeShip.label2", "删除[{0}]失败！"),
							new String[] { _sFileName }), ex);
		}
	}

	public int renameFile(IPublishFolder _folder, String _sSourceFile,
			String _sTargetFile) throws WCMException {
		// As in withdrawFile, the path is computed before the wrapping try.
		return renameFile(_folder, _sSourceFile, _sTargetFile, getFullDataPath(_folder));
	}

	/**
	 * 将指定路径下已分发的文件重命名.
	 * 
	 * @param _folder
	 *            文件所在的节点
	 * @param _sSourceFile
	 *            原文件名
	 * @param _sTargetFile
	 *            新文件名
	 * @param _sFullDataPath
	 *            文件的全路径
	 * @return 分发文件的数目
	 */
	public int renameFile(IPublishFolder _folder, String _sSourceFile,
			String _sTargetFile, String _sFullDataPath) throws WCMException {
		try {
			FileDistributorImpUnion distributor = getRootDistributorUnion(_folder);
			if (distributor == null) {
				return 0;
			}
				
			distributor.renameFile(_sSourceFile, _sTargetFile, _sFullDataPath);
			return distributor.size();
		} catch (Exception ex) {
			throw new WCMException(236, CMyString
					.format(I18NMessage.get(FileDistributeShip.class,
							"FileDistributeShip.label3",
							"为{0}路径{1}的文件{2}重命名为{3}失败！"), new String[] {
							_folder.getInfo(), _sFullDataPath,
							_sSourceFile, _sTargetFile }), ex);
		}
	}

	private Comparator compartor = new Comparator() {
		public int compare(Object o1, Object o2) {
			FileStore file1 = (FileStore) o1;
			FileStore file2 = (FileStore) o2;
			// Names are compared with String.compareTo, which is case-sensitive, so "B.html" sorts
			// before "a.html".
			return file1.getName().compareTo(file2.getName());
		}
	};
}
