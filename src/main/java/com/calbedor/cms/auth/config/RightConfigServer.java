/*
 * Loads right-object, right-host and operation definitions from the XML configuration and turns
 * them into lookup structures: maps keyed by type that create object and host instances, two
 * 100-by-20 tables of similar and dependent operation indexes, a name-to-index register, per-type
 * operation lists and per-site index arrays. doStart builds all of them, and each getter also runs
 * its own builder while its field is still null. Every builder is synchronized and returns at once
 * when its field is already set, so each structure is built once unless doShutdown drops it.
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

public class RightConfigServer extends BaseServer{
	private static Logger logger = Logger.getLogger(RightConfigServer.class);
	/**
	 * 最大操作个数
	 */
	private static final int MAX_OPERATION_COUNT = OperationConfig.MAX_OPERATION_COUNT;

	/**
	 * 最大依赖关系/最大包含关系个数
	 */
	private static final int MAX_RELATE_COUNT = 20;

	/**
	 * 权限对象集合
	 */
	private Map m_mRightObjects = null;

	/**
	 * 权限宿主集合
	 */
	private Map m_mRightHosts = null;

	/**
	 * 类似权限索引集合
	 * 例如:增加操作权限就有增加子类型权限
	 * 当拥有增加子类型权限时,自动拥有增加权限,反之则不行
	 */
	private int[][] m_pSimilarIndexs = null;

	/**
	 * 依赖权限索引集合
	 * 例如:发布某个稿件,前提条件是要拥有该稿件的修改权限
	 */
	private int[][] m_pDependIndexs = null;

	//注册索引名称和索引的匹配
	private NamesRegister m_mapRightIndexes = null;
	
	private Map m_mapTypeOperationsTemp = null;

	private Map m_mapRightIndexsDefineOnCurrChannel = null;
	
	private XMLConfigServer m_oXMLConfigServer = null;

	/**
	 * All builders read their configuration objects through this cached XMLConfigServer.
	 */
	public RightConfigServer() {
		m_oXMLConfigServer = XMLConfigServer.getInstance();
	}

	public static RightConfigServer getInstance(){
		return (RightConfigServer)DreamFactory.createObjectById("RightConfigServer");
	}

	/**
	 * 根据权限对象的索引生成新权限对象的实例
	 * @param nKey 权限对象的索引
	 * @return 新权限对象的实例
	 */
	public IRightObj makeRightObjectInstance(int nKey){
		// The map is keyed by the type of each config's prototype object. Each call builds a fresh
		// instance by reflection, and an unknown type gives null.
		RightObjectConfig objectConfig = (RightObjectConfig)getRightObjects().get(new Integer(nKey));
		if(objectConfig == null) return null;
		return objectConfig.makeNewHostInstance();
	}

	/**
	 * 根据权限主体的索引生成新权限主体的实例
	 * @param nKey 权限主体的索引
	 * @return 新权限主体的实例
	 */
	public IRightHost makeRightHostInstance(int nKey){
		// Works the same way as makeRightObjectInstance, using the host map keyed by host type.
		RightHostConfig hostConfig = (RightHostConfig)getRightHosts().get(new Integer(nKey));
		if(hostConfig == null) return null;
		return hostConfig.makeNewHostInstance();
	}

	/**
	 * 获取某个权限的相近权限
	 *
	 * @param nKey 权限对象的索引
	 * @return 相近权限列表
	 */
	public int[] getSimilarIndexs(int nKey){
		// Returns the stored row of 20 slots for operation nKey, in which 0 marks an unused slot.
		// nKey must lie in 0..99 or the array access throws. The row lists the operations that
		// declare a dependency on nKey.
		return getSimilarIndexs()[nKey];
	}

	/**
	 * 获取某个权限的依赖权限
	 *
	 * @param nKey 权限对象的索引
	 * @return 依赖权限列表
	 */
	public int[] getDependIndexs(int nKey){
		// Returns the stored row of the operations that nKey depends on, with unused slots left at
		// 0.
		return getDependIndexs()[nKey];
	}

	/**
	 * 根据主体类型获取权限操作
	 * 不允许更改返回值里面的对象
	 *
	 * @param strKey 主体类型
	 * @return 权限操作列表
	 */
	public List getOperationConfigs(String strKey){
		if ( m_mapTypeOperationsTemp == null)
			startup();
		// Types are stored upper-cased, so the lookup ignores case. The shared list itself is
		// returned, and an unknown type gives null.
		return (ArrayList)m_mapTypeOperationsTemp.get(strKey.toUpperCase());
	}

	/**
	 * 获取操作的编号
	 *
	 * @param operName 权限名称
	 * @return 权限对象的索引，未定义时返回-1
	 */
	public int getRightIndexByOperName(String operName) {
		if (m_mapRightIndexes==null) 
		{
			startup();
		}
		// Names are registered upper-cased. -1 is the default for an unknown name, and it also
		// logs a warning that names the expected config file.
		int index = m_mapRightIndexes.lookup(operName.toUpperCase(), -1);
		if (index == -1)
			logger.warn(operName + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label1", "有可能没有在文件[") + TRSConfigServer.getConfigRootPath()+"domain"+File.separatorChar+"com.calbedor.cms.auth"+File.separatorChar+ I18NMessage.get(RightConfigServer.class, "RightConfigServer.label2", "config.xml]中定义！"));
		return index;
	}

	/**
	 * 获取本频道下定义的权限
	 * */
	public int[] getRightIndexDefineOnCurrChannel(int siteId){
		if(m_mapRightIndexsDefineOnCurrChannel == null ){
			//确定已经初始化
			startup();
		}
		// Example: with entries for site 0 and site 7, siteId 7 gets its own array and siteId 3
		// falls back to site 0's array. With neither entry an empty array comes back. The stored
		// arrays are returned directly, not copies.
		int [] rights = (int[])m_mapRightIndexsDefineOnCurrChannel.get(new Integer(siteId));
		if(rights != null){
			return rights;
		}
		
		//若该频道没有权限定义，则获取默认的权限定义
		int [] defaultRights = (int[])m_mapRightIndexsDefineOnCurrChannel.get(new Integer(0));
		if(defaultRights != null){
			return defaultRights;
		}else
			rights  = new int[0];
		
		return rights;
	}
	
	/**
	 * Only the object and host maps are dropped. The operation tables, name register and per-site
	 * map keep their built values.
	 */
	protected void doShutdown() {
		if(m_mRightObjects != null){
			m_mRightObjects.clear();
			m_mRightObjects = null;
		}

		if(m_mRightHosts != null){
			m_mRightHosts.clear();
			m_mRightHosts = null;
		}
	}

	/**
	 * Objects and hosts are built first, then the operation tables, then the per-site arrays. The
	 * per-site step reads only the index already set on each OperationConfig.
	 */
	protected boolean doStart() {
		initRightObjectsConfig();
		initRightHostsConfig();
		initOperationIndexConfig();
		initOperIndexDefineOnCurrChannelConfig();
		return true;
	}

	private synchronized void initRightHostsConfig(){
		if(m_mRightHosts != null) return;
		List configObjects = m_oXMLConfigServer.getConfigObjects(RightHostConfig.class);
		// A missing host list yields an empty map, so later lookups return null instead of
		// failing.
		if(configObjects == null){
			m_mRightHosts = new HashMap(0);
			return;
		}

		int nLength = configObjects.size();
		RightHostConfig hostConfig = null;
		Map mapHosts = new HashMap(nLength);
		for(int i=0; i<nLength; i++){
			hostConfig = (RightHostConfig)configObjects.get(i);
			if(hostConfig==null) continue;
			// A later config with the same host type replaces the earlier one.
			mapHosts.put(new Integer(
				hostConfig.getRightHost().getType()),hostConfig);
		}

		m_mRightHosts = mapHosts;
	}

	private synchronized void initRightObjectsConfig(){
		if(m_mRightObjects != null) return;

		List configObjects = m_oXMLConfigServer.getConfigObjects(
			RightObjectConfig.class);
		int nLength = configObjects.size();

		RightObjectConfig objectConfig = null;
		Map mapObject = new HashMap(nLength);
		for(int i=0; i<nLength; i++){
			objectConfig = (RightObjectConfig)configObjects.get(i);
			if(objectConfig==null) continue;
			mapObject.put(new Integer(
				objectConfig.getRightObject().getType()),objectConfig);
		}

		m_mRightObjects = mapObject;
	}

	/**
	 * 初始化操作权限相关的配置信息
	 * 需要将上层配置转换为底层快速访问的数据结构
	 */
	private synchronized void initOperationIndexConfig(){
		// Only the similar table is tested as the build marker. All four results are built in
		// locals and assigned to the fields together at the end.
		if(m_pSimilarIndexs != null){
			return;
		}

		// Rows are indexed by operation index, which setIndex keeps below 100. Each row holds up
		// to 20 related indexes.
		int[][] pSimilarIndexs = new int[MAX_OPERATION_COUNT][MAX_RELATE_COUNT];
		int[][] pDependIndexs = new int[MAX_OPERATION_COUNT][MAX_RELATE_COUNT];
		HashMap mapTypeOperations = new HashMap(10);
		NamesRegister mapRightIndexes = new NamesRegister();

		List configObjects = m_oXMLConfigServer.getConfigObjects(OperationConfig.class);
		int nOperationsSize = configObjects.size();
		OperationConfig operationConfig = null;
		for(int i=0; i<nOperationsSize; i++){
			operationConfig = (OperationConfig) configObjects.get(i);
			if(operationConfig==null) continue;

			// Each operation config feeds all four structures in a single pass.
			initSimilarIndex(pSimilarIndexs, operationConfig);
			initDependIndex(pDependIndexs, operationConfig);
			initTypeOperations(mapTypeOperations, operationConfig);
			initRightIndexes(mapRightIndexes, operationConfig);
		}
		this.m_mapTypeOperationsTemp = mapTypeOperations;
		m_pSimilarIndexs = pSimilarIndexs;
		m_pDependIndexs = pDependIndexs;
		m_mapRightIndexes = mapRightIndexes;
	}
	
	private synchronized void initOperIndexDefineOnCurrChannelConfig() {
		if (m_mapRightIndexsDefineOnCurrChannel!= null)
			return;
		
		List configObjects = m_oXMLConfigServer.getConfigObjects(OperationDefineOnCurrChannelConfig.class);
		int nSize = 0;
		if ( configObjects!=null) 
			nSize = configObjects.size();
		else
			nSize = 0;
		// With no per-site configs the map stays empty, so every site resolves to an empty array.
		if (nSize == 0){
			m_mapRightIndexsDefineOnCurrChannel = new HashMap();
			return;
		}
		
		Map tempMapRightIndexs = new HashMap(nSize);
		OperationDefineOnCurrChannelConfig configObject = null;
		for(int i=0; i<nSize; i++){
			configObject = (OperationDefineOnCurrChannelConfig)configObjects.get(i);
			if(configObject==null) 
				continue;
			
			ArrayList operations = configObject.getOperations();
			if (operations == null || operations.isEmpty())
				continue;
			
			// A null operation leaves 0 in its slot. A repeated site id replaces the earlier array
			// in the map.
			int [] temp = new int[operations.size()];
			int n = operations.size();
			for (int j = 0;j<n;j++){
				OperationConfig operation = (OperationConfig)operations.get(j);
				if (operation != null)
					temp[j] = operation.getIndex();
			}
			tempMapRightIndexs.put(new Integer(configObject.getSiteId()),temp);
		}
		
		m_mapRightIndexsDefineOnCurrChannel = tempMapRightIndexs;
	}

	/**
	 * 公用
	 */
	private void initRightIndexes(NamesRegister mapRightIndexes, OperationConfig oOperationConfig) {
		String strName = oOperationConfig.getName();
		if ( strName == null || strName.length()==0) {
			logger.warn(oOperationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label3", "定义有误，没有设置Name属性！"));
			return;
		}
		strName = strName.toUpperCase();
		// A duplicate name is logged and then registered again.
		if (mapRightIndexes.contains(strName))
			logger.warn(I18NMessage.get(RightConfigServer.class, "RightConfigServer.label4", "权限[") + strName + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label5", "]重复定义!"));
		mapRightIndexes.register(strName, oOperationConfig.getIndex());
	}

	/**
	 * 公用
	 */
	private void initTypeOperations(Map mapTypeOperations, OperationConfig oOperationConfig){
		String strType = oOperationConfig.getType();
		if ( strType == null || strType.length()==0) {
			logger.warn(oOperationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label6", "定义有误，没有设置Type节点！"));
			return;
		}
		strType = strType.toUpperCase();
		ArrayList operations = (ArrayList)mapTypeOperations.get(strType);
		if(operations == null){
			// The per-type list is created on the first operation of that type.
			operations = new ArrayList(MAX_RELATE_COUNT);
			mapTypeOperations.put(strType,operations);
		}
		operations.add(oOperationConfig);
	}

	/**
	 * 功能描述: 初始化某项操作的类似权限
	 *
	 * @param pSimilarIndexs
	 * @param oOperationConfig
	 */
	private void initSimilarIndex(int[][] pSimilarIndexs,
		OperationConfig oOperationConfig){

		// Example: operation 5 depends on 3 and 4 and also includes 4. Then 5 is written into the
		// first free slot of row 3 only. Operations without a depends block add nothing.
		OperationRelatedConfig oDepends = oOperationConfig.getDepends();
		if(oDepends==null) return;
		ArrayList arDependOpers = oDepends.getOperations();
		OperationRelatedConfig oIncludeOpers = oOperationConfig.getIncludeOperations();
		ArrayList arIncludeOpers = new ArrayList(0);
		if(oIncludeOpers!=null){
			arIncludeOpers = oIncludeOpers.getOperations();
		}

		int nOperIndex = oOperationConfig.getIndex();
		int nCurrIndex = 0;
		int nOperLength = arDependOpers.size();
		OperationConfig oOperConfig;
		for(int i=0; i<nOperLength; i++){
			oOperConfig = (OperationConfig)arDependOpers.get(i);
			if(oOperConfig==null) continue;
			if(arIncludeOpers.contains(oOperConfig)){
				continue;
			}
			// When the target row is full, an error is logged and only this entry is dropped.
			nCurrIndex = getCurrentIndex(pSimilarIndexs[oOperConfig.getIndex()]);
			if(nCurrIndex < 0){
				logger.error(I18NMessage.get(RightConfigServer.class, "RightConfigServer.label9", "类似权限缓冲已满！类似权限[") + oOperationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label7", "]不能加入到权限[") + oOperConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label8", "]中"));
				continue;
			}
			pSimilarIndexs[oOperConfig.getIndex()][nCurrIndex] = nOperIndex;
		}
	}

	/**
	 * 功能描述: 初始化某项操作的依赖权限
	 *
	 * @param pDependIndexs
	 * @param oOperationConfig
	 */
	private void initDependIndex(int[][] pDependIndexs,
		OperationConfig oOperationConfig){
		OperationRelatedConfig oDepends = oOperationConfig.getDepends();
		if(oDepends==null) return;
		int nOperIndex = oOperationConfig.getIndex();
		// Writing starts at the first free slot of this operation's own row, so a second config
		// with the same index appends after the first one's entries.
		int nCurrIndex = getCurrentIndex(pDependIndexs[nOperIndex]);
		ArrayList arDependOpers = oDepends.getOperations();
		OperationConfig oOperConfig;
		int nOperLength = arDependOpers.size();
		for(int i=0; i<nOperLength; i++){
			oOperConfig = (OperationConfig)arDependOpers.get(i);
			if(oOperConfig == null ) continue;
			// Entries past the 20th are logged and dropped.
			if(nCurrIndex >= MAX_RELATE_COUNT){
				logger.error(I18NMessage.get(RightConfigServer.class, "RightConfigServer.label10", "权限缓冲已满！依赖权限[") + oOperConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label7", "]不能加入到权限[") + oOperationConfig + I18NMessage.get(RightConfigServer.class, "RightConfigServer.label8", "]中"));
				continue;
			}
			pDependIndexs[nOperIndex][nCurrIndex++] = oOperConfig.getIndex();
		}
	}

	/**
	 * Returns the position of the first 0 in the row, or -1 when every slot is used.
	 */
	private int getCurrentIndex(int[] pIndexs){
		int nLength = pIndexs.length;
		for(int i=0; i<nLength; i++){
			if(pIndexs[i] == 0) return i;
		}
		return -1;
	}

	/**
	 * Builds the host map on first use.
	 */
	private Map getRightHosts(){
		if(m_mRightHosts == null){
			initRightHostsConfig();
		}
		return m_mRightHosts;
	}

	/**
	 * Builds the object map on first use.
	 */
	private Map getRightObjects(){
		if(m_mRightObjects == null){
			initRightObjectsConfig();
		}
		return m_mRightObjects;
	}

	/**
	 * Returns the whole shared table and builds it on first use.
	 */
	public int[][] getSimilarIndexs(){
		if(m_pSimilarIndexs == null){
			initOperationIndexConfig();
		}
		return m_pSimilarIndexs;
	}

	public int[][] getDependIndexs(){
		if(m_pDependIndexs == null){
			initOperationIndexConfig();
		}
		return m_pDependIndexs;
	}
}
