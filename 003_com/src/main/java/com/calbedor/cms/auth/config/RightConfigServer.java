/*
 * Loads permission configuration from XMLConfigServer and indexes it for lookup: right object and
 * right host configs keyed by their type, operation configs grouped by upper-cased type, operation
 * names mapped to index numbers, per-site lists of operation indexes, and two fixed 100 by 100
 * tables of similar and dependent operation indexes. Each structure is built by a synchronized
 * init method that returns at once if its field is already set, and assigns the field only after a
 * complete temporary copy is built. Public getters call the matching init method, or startup(),
 * when their field is still null, so callers need no fixed call order.
 */
package com.calbedor.cms.auth.config;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.domain.IRightObj;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.TRSConfigServer;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.util.NamesRegister;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 权限配置服务器.
 */
public class RightConfigServer extends BaseServer {

	private static Logger logger = Logger.getLogger(RightConfigServer.class);
	/**
	 * Row count of the similar and depend tables; any operation index used as a row must be below
	 * this, or the table access throws ArrayIndexOutOfBoundsException.
	 */
	private static final int MAX_OPERATION_COUNT = 100; // 默认最大权限个数

	/**
	 * Column count of each table row; because a slot holding 0 counts as free, each row can hold
	 * at most this many related indexes.
	 */
	private static final int MAX_RELATE_COUNT = 100; // 默认记录关联应用/相关权限个数
	private Map m_mRightObjects = null;
	private Map m_mRightHosts = null;
	/**
	 * Row n lists the operations that depend on operation n without also including it; see
	 * initSimilarIndex.
	 */
	private int[][] m_pSimilarIndexs = null;// 相似权限
	/**
	 * Row n lists the operations that operation n depends on, in config order.
	 */
	private int[][] m_pDependIndexs = null;// 从属/依赖权限。
	/**
	 * Keyed by site id as an Integer; the value is the int[] of operation indexes configured for
	 * that site.
	 */
	private Map m_mapRightIndexsDefineOnCurrChannel = null;
	/**
	 * Keyed by upper-cased operation type; the value is an ArrayList of OperationConfig in config
	 * order.
	 */
	private Map m_mapTypeOperationsTemp = null;
	/**
	 * Maps upper-cased operation names to their index numbers.
	 */
	private NamesRegister m_mapRightIndexes = null;
	private XMLConfigServer m_oXMLConfigServer = null;

	public RightConfigServer() {
		m_oXMLConfigServer = XMLConfigServer.getInstance();
	}

	public static RightConfigServer getInstance() {
		// Obtains the instance through DreamFactory under the id "RightConfigServer" rather than
		// constructing one.
		return (RightConfigServer) DreamFactory.createObjectById("RightConfigServer");
	}

	public IRightObj makeRightObjectInstance(int _nObjType) {
		// Looks up by object type as an Integer key; an unknown type returns null instead of
		// throwing.
		RightObjectConfig rightObjectConfig = (RightObjectConfig) getRightObjects().get(new Integer(_nObjType));
		if (rightObjectConfig == null) {
			return null;
		}

		return rightObjectConfig.makeNewHostInstance();
	}

	public IRightHost makeRightHostInstance(int _nHostType) {
		RightHostConfig rightHostConfig = (RightHostConfig) getRightHosts().get(new Integer(_nHostType));
		if (rightHostConfig == null) {
			return null;
		}

		return rightHostConfig.makeNewHostInstance();
	}

	/**
	 * 根据操作索引号取得相似权限的索引号集合.
	 *
	 */
	public int[] getSimilarIndexs(int _nOperationIndex) {
		// Returns the whole row, always MAX_RELATE_COUNT long; slots after the last related index
		// hold 0.
		return getSimilarIndexs()[_nOperationIndex];
	}

	/**
	 * 根据操作索引号取得从属的权限的索引号集合.
	 *
	 */
	public int[] getDependIndexs(int _nOperationIndex) {
		return getDependIndexs()[_nOperationIndex];
	}

	/**
	 * 根据操作类型取得操作配置
	 */
	public List getOperationConfigs(String _sTypeName) {
		if (m_mapTypeOperationsTemp == null) {
			startup();
		}
		// The name is upper-cased to match the keys built in initTypeOperations; an unknown type
		// yields null, and a null name throws NullPointerException.
		return (ArrayList) m_mapTypeOperationsTemp.get(_sTypeName.toUpperCase());
	}

	/**
	 * @param _sOperName The String value of the operation name.
	 * @return The index use to mark the right.
	 */
	public int getRightIndexByOperName(String _sOperName) {
		if (m_mapRightIndexes == null) {
			startup();
		}
		// -1 is the not-found default; the warning names the domain config.xml under the config
		// root where the operation should be defined.
		int nRightIndex = m_mapRightIndexes.lookup(_sOperName.toUpperCase(), -1);
		if (nRightIndex == -1) {
			logger.warn(_sOperName + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label1", "有可能没有在文件[") + TRSConfigServer.getConfigRootPath() + "domain" + File.separatorChar + "com.calbedor.cms.auth" + File.separatorChar + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label2", "config.xml]中定义！"));
		}
		return nRightIndex;
	}

	/**
	 * 返回指定站点上定义的权限，没有则取站点0的定义
	 */
	public int[] getRightIndexDefineOnCurrChannel(int _nSiteId) {
		if (m_mapRightIndexsDefineOnCurrChannel == null) {
			startup();
		}

		int[] pRightIndexs = (int[]) m_mapRightIndexsDefineOnCurrChannel.get(new Integer(_nSiteId));
		if (pRightIndexs != null) {
			return pRightIndexs;
		}

		// Falls back to the site 0 entry: with sites 0 and 5 configured, a request for site 7 gets
		// the site 0 array, and with neither present an empty array is returned.
		pRightIndexs = (int[]) m_mapRightIndexsDefineOnCurrChannel.get(new Integer(0));
		if (pRightIndexs != null) {
			return pRightIndexs;
		}

		return new int[0];
	}

	/**
	 * @see com.calbedor.infra.BaseServer#doShutdown()
	 */
	protected void doShutdown() {
		// Only the object and host maps are dropped; the operation tables and the site map keep
		// their contents, so their init methods return early on a later start.
		if (m_mRightObjects != null) {
			m_mRightObjects.clear();
			m_mRightObjects = null;
		}
		if (m_mRightHosts != null) {
			m_mRightHosts.clear();
			m_mRightHosts = null;
		}
	}

	/**
	 * @see com.calbedor.infra.BaseServer#doStart()
	 */
	protected boolean doStart() {

		// Each init reads its own config class from XMLConfigServer and writes only its own
		// fields, so none depends on another having run first.
		initRightObjectsConfig();
		initRightHostsConfig();
		initOperationIndexConfig();
		initOperIndexDefineOnCurrChannelConfig();
		return true;
	}

	private synchronized void initRightHostsConfig() {
		if (m_mRightHosts != null) {
			return;
		}

		List listRightHostConfigs = m_oXMLConfigServer.getConfigObjects(RightHostConfig.class);
		if (listRightHostConfigs == null) {
			// A null list leaves an empty map, so later lookups return null rather than reading
			// the config again.
			m_mRightHosts = new HashMap(0);
			return;
		}
		int nSize = listRightHostConfigs.size();
		Map mTemp = new HashMap(nSize);
		for (int i = 0; i < nSize; i++) {
			RightHostConfig rightHostConfig = (RightHostConfig) listRightHostConfigs.get(i);
			if (rightHostConfig == null) {
				continue;
			}

			// Keyed by host type; if two configs share a type, the later one in the list replaces
			// the earlier.
			mTemp.put(new Integer(rightHostConfig.getRightHost().getType()), rightHostConfig);
		}
		// Assigned only after the map is complete, so the null check in getRightHosts never sees a
		// half-filled map.
		m_mRightHosts = mTemp;
	}

	private synchronized void initRightObjectsConfig() {
		if (m_mRightObjects != null) {
			return;
		}
		List listRightObjConfigs = m_oXMLConfigServer.getConfigObjects(RightObjectConfig.class);
		int nSize = listRightObjConfigs.size();
		Map mTemp = new HashMap(nSize);
		for (int i = 0; i < nSize; i++) {
			RightObjectConfig rightObjConfig = (RightObjectConfig) listRightObjConfigs.get(i);
			if (rightObjConfig == null) {
				continue;
			}
			// Same keying as for hosts; a repeated type keeps the last config.
			mTemp.put(new Integer(rightObjConfig.getRightObject().getType()), rightObjConfig);
		}
		m_mRightObjects = mTemp;
	}

	private synchronized void initOperationIndexConfig() {
		// One guard covers all four results because they are assigned together at the end.
		if (m_pSimilarIndexs != null) {
			return;
		}

		int[][] pSimilarIndexTemp = new int[MAX_OPERATION_COUNT][MAX_RELATE_COUNT];
		int[][] pDependIndexTemp = new int[MAX_OPERATION_COUNT][MAX_RELATE_COUNT];
		Map hTypeOperationsTemp = new HashMap(10);
		NamesRegister pNamesRegisterTemp = new NamesRegister();
		List listOperation = m_oXMLConfigServer.getConfigObjects(OperationConfig.class);
		int nSize = listOperation.size();
		// Each OperationConfig feeds all four structures in one pass; since initSimilarIndex
		// writes into other operations' rows, the order of entries in each row follows the order
		// of the config list.
		for (int i = 0; i < nSize; i++) {
			OperationConfig operationConfig = (OperationConfig) listOperation.get(i);
			if (operationConfig != null) {
				initSimilarIndex(pSimilarIndexTemp, operationConfig);
				initDependIndex(pDependIndexTemp, operationConfig);
				initTypeOperations(hTypeOperationsTemp, operationConfig);
				initRightIndexes(pNamesRegisterTemp, operationConfig);
			}
		}
		m_mapTypeOperationsTemp = hTypeOperationsTemp;
		m_pSimilarIndexs = pSimilarIndexTemp;
		m_pDependIndexs = pDependIndexTemp;
		m_mapRightIndexes = pNamesRegisterTemp;
	}

	private synchronized void initOperIndexDefineOnCurrChannelConfig() {
		if (m_mapRightIndexsDefineOnCurrChannel != null) {
			return;
		}

		List listOperation = m_oXMLConfigServer.getConfigObjects(OperationDefineOnCurrChannelConfig.class);
		int nSize = 0;
		if (listOperation != null) {
			nSize = listOperation.size();
		}
		// An absent or empty list gives an empty map, so getRightIndexDefineOnCurrChannel then
		// always returns an empty array.
		if (nSize == 0) {
			m_mapRightIndexsDefineOnCurrChannel = new HashMap();
			return;
		}

		Map mapTemp = new HashMap(nSize);
		for (int i = 0; i < nSize; i++) {
			OperationDefineOnCurrChannelConfig operIndexDefineOnChnlCfg = (OperationDefineOnCurrChannelConfig) listOperation.get(i);
			if (operIndexDefineOnChnlCfg == null) {
				continue;
			}

			List pOperationConfigs = operIndexDefineOnChnlCfg.getOperations();
			// A site with no operations gets no entry and so falls back to the site 0 list.
			if (pOperationConfigs == null || pOperationConfigs.isEmpty()) {
				continue;
			}
			int[] pIndexesTemp = new int[pOperationConfigs.size()];
			int nOpertationsSize = pOperationConfigs.size();
			for (int j = 0; j < nOpertationsSize; j++) {
				OperationConfig operationConfig = (OperationConfig) pOperationConfigs.get(j);
				if (operationConfig != null) {
					// A null entry leaves 0 at that position in the array.
					pIndexesTemp[j] = operationConfig.getIndex();
				}
			}

			// A site id appearing twice keeps the later list.
			mapTemp.put(new Integer(operIndexDefineOnChnlCfg.getSiteId()), pIndexesTemp);
		}
		m_mapRightIndexsDefineOnCurrChannel = mapTemp;

	}

    // 注册权限名称和索引号
	private void initRightIndexes(NamesRegister _pNamesRegister, OperationConfig _operationConfig) {
		String sName = _operationConfig.getName();
		if (sName == null || sName.length() == 0) {
			logger.warn(_operationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label3", "定义有误，没有设置Name属性！"));
			return;
		}
		sName = sName.toUpperCase();
		// A duplicate name is only logged; it is still passed to register with the new index.
		if (_pNamesRegister.contains(sName)) {
			logger.warn(I18NMessage.get(RightConfigServer.class, "RightConfigServer.label4", "权限[") + sName + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label5", "]重复定义!"));
		}
		_pNamesRegister.register(sName, _operationConfig.getIndex());
	}

	private void initTypeOperations(Map _hTypeOperationsTemp, OperationConfig _operationConfig) {
		String sType = _operationConfig.getType();
		if (sType == null || sType.length() == 0) {
			logger.warn(_operationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label6", "定义有误，没有设置Type节点！"));
			return;
		}
		sType = sType.toUpperCase();
		ArrayList arTemp = (ArrayList) _hTypeOperationsTemp.get(sType);
		if (arTemp == null) {
			arTemp = new ArrayList(20);
			_hTypeOperationsTemp.put(sType, arTemp);
		}
		// For example, two operations of type "document" and one of "Document" end up in one list
		// under "DOCUMENT", in config order.
		arTemp.add(_operationConfig);
	}

	private void initSimilarIndex(int[][] pTemp, OperationConfig operationConfig) {
		// 从属权限(depends)中不在包含权限(includes)里的，记为相似权限
		OperationRelatedConfig depends = operationConfig.getDepends();
		if (depends == null)
			return;
		ArrayList dependOperaotors = depends.getOperations();
		OperationRelatedConfig includes = operationConfig.getIncludeOperations();
		ArrayList includeOperaotors = new ArrayList(0);
		if (includes != null)
			includeOperaotors = includes.getOperations();

		int nCurrOperationIndex = operationConfig.getIndex();
		int nSize = dependOperaotors.size();
		for (int i = 0; i < nSize; i++) {
			// Each dependency not also listed in includes counts as similar: the current
			// operation's index goes into the dependency's row. For example, if operation 5
			// depends on 3 and 4 and includes 4, then 5 is appended to row 3 only.
			OperationConfig includeOperation = (OperationConfig) dependOperaotors.get(i);
			// ArrayList.contains compares with equals, so matching against includes relies on
			// OperationConfig equality.
			if (includeOperation == null || includeOperaotors.contains(includeOperation))
				continue;
			int nSrcIndex = includeOperation.getIndex();
			// First free slot in the dependency's row; -1 means the row already holds
			// MAX_RELATE_COUNT entries.
			int nCurrRelateIndex = getCurrentIndex(pTemp[nSrcIndex]);
			if (nCurrRelateIndex < 0) {
				logger.error(I18NMessage.get(RightConfigServer.class, "RightConfigServer.label9", "类似权限缓冲已满！类似权限[") + operationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label7", "]不能加入到权限[") + includeOperation + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label8", "]中"));
				continue;
			}
			pTemp[nSrcIndex][nCurrRelateIndex] = nCurrOperationIndex;
		}
	}

	private void initDependIndex(int[][] pTemp, OperationConfig operationConfig) {
		OperationRelatedConfig depends = operationConfig.getDepends();
		if (depends == null) {
			return;
		}

		int nCurrOperationIndex = operationConfig.getIndex();
		// Appending starts at the row's first free slot, so a row already partly filled is
		// extended rather than overwritten.
		int nCurrDependIndex = getCurrentIndex(pTemp[nCurrOperationIndex]);
		ArrayList elements = depends.getOperations();
		int nSize = elements.size();
		for (int i = 0; i < nSize; i++) {
			OperationConfig dependOperation = (OperationConfig) elements.get(i);
			if (dependOperation == null) {
				continue;
			}
			// Once the row is full, each further dependency is logged and dropped.
			if (nCurrDependIndex >= MAX_RELATE_COUNT) {
				logger.error(I18NMessage.get(RightConfigServer.class, "RightConfigServer.label10", "权限缓冲已满！依赖权限[") + dependOperation + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label7", "]不能加入到权限[") + operationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label8", "]中"));
				continue;
			}
			pTemp[nCurrOperationIndex][nCurrDependIndex] = dependOperation.getIndex();
			nCurrDependIndex++;
		}
	}

	/**
	 * 取得_pRelatedIndex中第一个值为0的位置，没有则返回-1
	 */
	private int getCurrentIndex(int[] _pRelatedIndex) {
		// A slot storing the value 0 is treated as free by this scan.
		for (int i = 0; i < _pRelatedIndex.length; i++) {
			if (_pRelatedIndex[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	private Map getRightHosts() {
		// Unlike getOperationConfigs, this runs only the one init method it needs instead of
		// startup().
		if (m_mRightHosts == null) {
			initRightHostsConfig();
		}
		return m_mRightHosts;
	}

	private Map getRightObjects() {
		if (m_mRightObjects == null) {
			initRightObjectsConfig();
		}
		return m_mRightObjects;
	}

	//取得相似权限索引
	public int[][] getSimilarIndexs() {
		if (m_pSimilarIndexs == null)
			initOperationIndexConfig();
		return m_pSimilarIndexs;
	}

	//取得从属权限索引
	public int[][] getDependIndexs() {
		if (m_pDependIndexs == null) {
			initOperationIndexConfig();
		}
		return m_pDependIndexs;
	}

}
