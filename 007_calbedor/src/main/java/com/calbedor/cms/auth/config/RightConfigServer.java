/*
 * Builds and caches lookup tables from the XML configuration: right-object and right-host configs
 * keyed by type, per-operation rows of dependency and similar indexes, operations grouped by
 * upper-cased type, a name-to-index register, and per-site index arrays. doStart runs the four
 * init methods in order. Each getter also builds its own table on first use when the field is
 * still null. Every init method is synchronized and returns at once if its table already exists.
 * It fills local temporaries and assigns the fields only after the loop finishes. doShutdown
 * clears only the object and host maps, so the index tables stay cached.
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
 * 权限的配置信息
 * 
 */
public class RightConfigServer extends BaseServer {

	private static Logger logger = Logger.getLogger(RightConfigServer.class);
	/**
	 * 最大的权限个数
	 */
	private static int MAX_OPERATION_COUNT = OperationConfig.MAX_OPERATION_COUNT;

	/**
	 * Second dimension of both relation tables, so each operation row holds at most 500 related
	 * indexes. With 2000 rows, each table is a 2000×500 int array.
	 */
	private static int MAX_RELATE_COUNT = 500; // ;最大的相关权限的个数


	private Map m_mRightObjects = null;

	private Map m_mRightHosts = null;

	/**
	 * 表示该权限的的相似关系
	 */
	private int[][] m_pSimilarIndexs = null;
	/**
	 * 表示该权限的依赖关系
	 */
	private int[][] m_pDependIndexs = null;
	/**
	 * Map key : 站点Id，值意义:[int[]]在该站点上定义的权限索引
	 */
	private Map m_mapRightIndexsDefineOnCurrChannel = null;
	/**
	 * 通过权限的Type类型获取当前的的权限的配置对象
	 */
	private Map m_mapTypeOperationsTemp = null;
	/**
	 * 通过权限的Name 获取权限的指定索引
	 */
	private NamesRegister m_mapRightIndexes = null;

	private XMLConfigServer m_oXMLConfigServer = null;
	public RightConfigServer() {
		m_oXMLConfigServer = XMLConfigServer.getInstance();
	}

	public static RightConfigServer getInstance() {
		return (RightConfigServer)DreamFactory.createObjectById("RightConfigServer");
	}
	/**
	 * 根据对象类型创建权限对象实例
	 */
	public IRightObj makeRightObjectInstance(int _nObjType) {
		// Returns null when no config is registered for the type. Keys are the types read from
		// each config's right object during initRightObjectsConfig.
		RightObjectConfig config = (RightObjectConfig) getRightObjects().get(new Integer(_nObjType));
		if (config == null) {
			return null;
		}
		return config.makeNewHostInstance();
	}
	/**
	 * 根据权限主体类型创建权限主体实例
	 */
	public IRightHost makeRightHostInstance(int _nHostType) {
		RightHostConfig config = (RightHostConfig) getRightHosts().get(new Integer(_nHostType));
		if (config == null) {
			return null;
		}
		return config.makeNewHostInstance();
	}
	/**
	 * 通过权限的权限索引获取权限的用相似权限索引
	 */
	public int[] getSimilarIndexs(int _nOperationIndex) {
		// Rows are fixed-length MAX_RELATE_COUNT arrays in which unused slots are 0. The operation
		// index must be below MAX_OPERATION_COUNT.
		return getSimilarIndexs()[_nOperationIndex];
	}
	/**
	 * 通过权限的权限索引获取权限的依赖索引
	 */
	public int[] getDependIndexs(int _nOperationIndex) {
		return getDependIndexs()[_nOperationIndex];
	}
	/**
	 * 通过对象类型获得该类对象能够使用的权限类型
	 */
	public List getOperationConfigs(String _sTypeName) {
		// Triggers startup when the type table has not been built yet.
		if (m_mapTypeOperationsTemp == null) {
			startup();
		}
		// The key is upper-cased to match initTypeOperations. An unknown type returns null rather
		// than an empty list.
		return (ArrayList) m_mapTypeOperationsTemp.get(_sTypeName.toUpperCase());
	}
	/**
	 * 通过权限名称获取当前使用的权限索引 
	 * 找不到时会记录权限应定义的配置文件位置
	 */
	public int getRightIndexByOperName(String _sOperName) {
		if (m_mapRightIndexes == null) {
			startup();
		}		
		// -1 is returned for a name that was never registered. The warning then points to the
		// domain config file where the name should be defined.
		int nRightIndex =  m_mapRightIndexes.lookup(_sOperName.toUpperCase(), -1);
		if(nRightIndex == -1){
			logger.warn(_sOperName+I18NMessage.get(RightConfigServer.class,"RightConfigServer.label1","有可能没有在文件[")+ TRSConfigServer.getConfigRootPath() + "domain"+File.separatorChar +"com.calbedor.cms.auth"+File.separatorChar+I18NMessage.get(RightConfigServer.class,"RightConfigServer.label2","config.xml]中定义！"));	
		}
		return nRightIndex;

	}
	/**
	 *  指定的站点Id 获取当前在当前的所定义的索引(如果没有指定的权限，直接返回默认的索引)
	 * @param _nSiteId 站点的Id
	 */
	public int[] getRightIndexDefineOnCurrChannel(int _nSiteId) {
		// Lookup order: the site's own array first, then the array stored under site id 0, then an
		// empty array. For example, if site 7 is not configured but site 0 is, site 7 gets site
		// 0's indexes.
		if (m_mapRightIndexsDefineOnCurrChannel == null) {
			startup();
		}
		int[] pRightIndexs = (int[]) m_mapRightIndexsDefineOnCurrChannel.get(new Integer(_nSiteId));
		if(pRightIndexs != null){
			return pRightIndexs;
		}
		pRightIndexs = (int[]) m_mapRightIndexsDefineOnCurrChannel.get(new Integer(0));
		if (pRightIndexs != null) {
			return pRightIndexs;
		}
		return new int[0];

	}

	protected void doShutdown() {
		if (m_mRightObjects != null) {
			m_mRightObjects.clear();
			m_mRightObjects = null;
		}

		if (m_mRightHosts != null) {
			m_mRightHosts.clear();
			m_mRightHosts = null;
		}
	}

	protected boolean doStart() {
		initRightObjectsConfig();
		initRightHostsConfig();
		initOperationIndexConfig();
		initOperIndexDefineOnCurrChannelConfig();
		return true;
	}

	/**
	 * 初始化权限主体的配置信息
	 */
	private synchronized void initRightHostsConfig() {
		if (m_mRightHosts != null) {
			return;
		}
		// A missing list yields an empty map instead of leaving the field null, so later getters
		// do not rerun the init.
		List listRightHostConfigs = (List)m_oXMLConfigServer.getConfigObjects(RightHostConfig.class);
		if (listRightHostConfigs == null) {
			m_mRightHosts = new HashMap(0);
			return;
		}
		int nSize = listRightHostConfigs.size();
		Map mTemp = new HashMap(nSize);

		for (int i = 0; i < nSize; i++) {
			RightHostConfig rightHostConfig = (RightHostConfig) listRightHostConfigs.get(i);
			if (rightHostConfig != null)
				mTemp.put(new Integer(rightHostConfig.getRightHost().getType()), rightHostConfig);
		}
		m_mRightHosts = mTemp;
	}
	/**
	 * 初始化权限对象的配置信息
	 */
	private synchronized void initRightObjectsConfig() {
		if (m_mRightObjects != null) {
			return;
		}
		List listRightObjConfigs = (List)m_oXMLConfigServer.getConfigObjects(RightObjectConfig.class);
		int nSize = listRightObjConfigs.size();
		Map mTemp = new HashMap(nSize);

		for (int i = 0; i < nSize; i++) {
			RightObjectConfig rightObjConfig = (RightObjectConfig) listRightObjConfigs.get(i);
			if (rightObjConfig != null)
				mTemp.put(new Integer(rightObjConfig.getRightObject().getType()), rightObjConfig);
		}
		m_mRightObjects = mTemp;
	}
	/**
	 * 初始化权限操作的配置信息
	 */
	private synchronized void initOperationIndexConfig() {
		if (m_pSimilarIndexs != null) {
			return;
		}
		// Java zero-fills both tables. getCurrentIndex treats 0 as a free slot, which is how rows
		// are appended to.
		int[][] pSimilarIndexTemp = new int[MAX_OPERATION_COUNT][MAX_RELATE_COUNT];
		int[][] pDependIndexTemp = new int[MAX_OPERATION_COUNT][MAX_RELATE_COUNT];
		Map hTypeOperationsTemp = new HashMap(10);
		NamesRegister pNamesRegisterTemp = new NamesRegister();
		List listOperation = (List)m_oXMLConfigServer.getConfigObjects(OperationConfig.class);
		int nSize = listOperation.size();

		OperationConfig operationConfig;

		// A single pass feeds each non-null operation config into all four tables.
		for (int i = 0; i < nSize; i++) {
			operationConfig = (OperationConfig) listOperation.get(i);
			if (operationConfig != null) {
				initSimilarIndex(pSimilarIndexTemp, operationConfig);

				initDependIndex(pDependIndexTemp, operationConfig);

				initTypeOperations(hTypeOperationsTemp, operationConfig);

				initRightIndexes(pNamesRegisterTemp, operationConfig);
			}
		}
		// Fields are assigned only after every table is fully populated.
		m_mapTypeOperationsTemp = hTypeOperationsTemp;
		m_pSimilarIndexs = pSimilarIndexTemp;
		m_pDependIndexs = pDependIndexTemp;
		m_mapRightIndexes = pNamesRegisterTemp;		
	}

	/**
	 * 初始化操作定义在站点上的权限配置信息
	 */
	private synchronized void initOperIndexDefineOnCurrChannelConfig(){
		if (m_mapRightIndexsDefineOnCurrChannel != null) {
			return;
		}
		List listOperation = (List)m_oXMLConfigServer.getConfigObjects(OperationDefineOnCurrChannelConfig.class);

		int nSize = 0;
		if(listOperation != null)
			nSize = listOperation.size();
		// With no site definitions the map is empty, and getRightIndexDefineOnCurrChannel then
		// returns new int[0] for every site.
		if(nSize == 0){
			m_mapRightIndexsDefineOnCurrChannel = new HashMap();
			return;
		}
		Map mapTemp = new HashMap(nSize);
		OperationDefineOnCurrChannelConfig operIndexDefineOnChnlCfg;

		for (int i=0;i<nSize; i++) {
			operIndexDefineOnChnlCfg = (OperationDefineOnCurrChannelConfig)listOperation.get(i);
			if (operIndexDefineOnChnlCfg == null)
				continue;
			List pOperationConfigs = operIndexDefineOnChnlCfg.getOperations();
			if(pOperationConfigs == null || pOperationConfigs.isEmpty())
				continue;
			// The array is sized to the whole list, so a null entry leaves a 0 in its slot.
			int [] pIndexesTemp = new int[pOperationConfigs.size()] ;
			OperationConfig operationConfig;
			int nOpertationsSize = pOperationConfigs.size();
			for(int j=0;j<nOpertationsSize; j++){
				operationConfig = (OperationConfig)pOperationConfigs.get(j);
				if(operationConfig == null)
					continue;
				else
					pIndexesTemp[j] = operationConfig.getIndex();
			}
			// If two entries share a site id, the later one replaces the earlier array.
			mapTemp.put(new Integer(operIndexDefineOnChnlCfg.getSiteId()), pIndexesTemp);
		}		
		m_mapRightIndexsDefineOnCurrChannel = mapTemp;		
	}	

	/**
	 * [优化功能]将名称通过  {@link NamesRegister} 转换为对应的索引缓存
	 * @param _pNamesRegister
	 * @param _operationConfig
	 */
	private void initRightIndexes(NamesRegister _pNamesRegister,OperationConfig _operationConfig){
		String sName = _operationConfig.getName();
		if(sName == null || sName.length() == 0){
			logger.warn(_operationConfig + I18NMessage.get(RightConfigServer.class,"RightConfigServer.label3","定义有误，没有设置Name属性！"));
		}else{			
			sName = sName.toUpperCase();
			// A duplicate name is logged but still passed to register.
			if(_pNamesRegister.contains(sName)){
				logger.warn(I18NMessage.get(RightConfigServer.class,"RightConfigServer.label4","权限[") +sName +I18NMessage.get(RightConfigServer.class,"RightConfigServer.label5","]重复定义!"));
			}
			_pNamesRegister.register(sName, _operationConfig.getIndex());
		}
	}
	/**
	 * 按权限类型对权限配置对象分组
	 * @param _hTypeOperationsTemp
	 * @param _operationConfig
	 */
	private void initTypeOperations(Map _hTypeOperationsTemp,OperationConfig _operationConfig){
		String sType = _operationConfig.getType();
		if(sType == null || sType.length() == 0){
			logger.warn(_operationConfig + I18NMessage.get(RightConfigServer.class,"RightConfigServer.label6","定义有误，没有设置Type节点！"));
		}else{
			sType = sType.toUpperCase();
			// Each upper-cased type maps to a list kept in configuration order, which
			// getOperationConfigs returns.
			ArrayList arTemp = (ArrayList) _hTypeOperationsTemp.get(sType);
			if (arTemp == null) {
				arTemp = new ArrayList(20);
				_hTypeOperationsTemp.put(sType,arTemp);
			}			
			arTemp.add(_operationConfig);		
		}		

	}

	/**
	 * [优化功能]将相似关系转换为索引友好的数组
	 * @param pTemp
	 * @param operationConfig
	 */
	private void initSimilarIndex(int[][] pTemp, OperationConfig operationConfig) {

		// An operation without a depends list adds nothing here, even when it has includes.
		OperationRelatedConfig depends = operationConfig.getDepends();
		if (depends == null) {
			return;
		}
		ArrayList dependOperaotors = depends.getOperations();

		OperationRelatedConfig includes = operationConfig.getIncludeOperations();
		ArrayList includeOperaotors = new ArrayList(0);
		if (includes != null) {
			includeOperaotors = includes.getOperations();
		}

		OperationConfig includeOperation;

		int nCurrOperationIndex = operationConfig.getIndex();
		int nSize = dependOperaotors.size();

		for (int i = 0; i < nSize; i++) {
			includeOperation = (OperationConfig) dependOperaotors.get(i);
			
			// contains uses OperationConfig's inherited equals, so the include check matches by
			// object identity. Example: operation A (index 3) depends on B (index 5) and C (index
			// 6) and includes C. Only row 5 receives 3; C is skipped.
			if (includeOperation == null || includeOperaotors.contains(includeOperation)) {
				continue;
			}else {
				int nSrcIndex = includeOperation.getIndex();
				// The current index is written into the row of each dependency, so similar[B]
				// collects the operations that depend on B. When the row has no free slot, the
				// entry is logged and dropped.
				int nCurrRelateIndex = getCurrentIndex(pTemp[nSrcIndex]);
				if (nCurrRelateIndex < 0) {
					String logDesc = I18NMessage.get(RightConfigServer.class,"RightConfigServer.label9","类似权限缓冲已满！类似权限[") +operationConfig.toString() +I18NMessage.get(RightConfigServer.class,"RightConfigServer.label7","]不能加入到权限[")+ includeOperation.toString()+I18NMessage.get(RightConfigServer.class,"RightConfigServer.label8","]中");
					logger.error(logDesc);
				} else {
					pTemp[nSrcIndex][nCurrRelateIndex] = nCurrOperationIndex;
				}
			}
		}
	}
	/**
	 * [优化功能]将依赖关系转换为索引友好的数组
	 * @param pTemp
	 * @param operationConfig
	 */
	private void initDependIndex(int[][] pTemp, OperationConfig operationConfig) {
		
		OperationRelatedConfig depends = operationConfig.getDepends();
		if (depends == null) {
			return;
		}

		int nCurrOperationIndex = operationConfig.getIndex();
		// Starts after any entries already in this operation's row, so a second config with the
		// same index appends rather than overwrites.
		int nCurrDependIndex = getCurrentIndex(pTemp[nCurrOperationIndex]);
		ArrayList elements = depends.getOperations();
		OperationConfig dependOperation;

		int nSize = elements.size();

		for (int i = 0; i < nSize; i++) {
			dependOperation = (OperationConfig) elements.get(i);
			if (dependOperation == null) {
				continue;
			}else {
				if (nCurrDependIndex >= MAX_RELATE_COUNT) {
					String logDesc = I18NMessage.get(RightConfigServer.class,"RightConfigServer.label10","权限缓冲已满！依赖权限[")+ dependOperation.toString()+I18NMessage.get(RightConfigServer.class,"RightConfigServer.label7","]不能加入到权限[")+ operationConfig.toString() +I18NMessage.get(RightConfigServer.class,"RightConfigServer.label8","]中");
					logger.error(logDesc);
				} else {
					// The position is advanced locally instead of rescanning the row for each
					// dependency.
					pTemp[nCurrOperationIndex][nCurrDependIndex] = dependOperation.getIndex();
					nCurrDependIndex++;
				}
			}
		}
	}

	/**
	 * 返回第一个空位(值为0)的下标，没有空位时返回-1
	 */
	private int getCurrentIndex(int[] _pRelatedIndex) {
		// A slot holding 0 counts as empty, because the rows start zero-filled.
		for (int i = 0; i < _pRelatedIndex.length; i++) {
			if (_pRelatedIndex[i] == 0)
				return i;
		}
		return -1;
	}

	private Map getRightHosts() {
		if (m_mRightHosts == null)
			initRightHostsConfig();
		return m_mRightHosts;
	}

	private Map getRightObjects() {
		if (m_mRightObjects == null)
			initRightObjectsConfig();
		return m_mRightObjects;
	}

	/**
	 * Returns the cached array itself, so all callers share one table.
	 */
	public int[][] getSimilarIndexs() {
		if (m_pSimilarIndexs == null)
			initOperationIndexConfig();
		return m_pSimilarIndexs;
	}
	public int[][] getDependIndexs(){
		if(m_pDependIndexs == null)
			initOperationIndexConfig();
		return m_pDependIndexs;
	}
}
