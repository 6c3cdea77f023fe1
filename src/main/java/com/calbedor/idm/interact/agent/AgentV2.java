/*
 * Implements an agent whose traffic to the identity server goes through a ClientTransferManager,
 * created on start; both doTransfer variants delegate to it. onStart fixes the startup order. The
 * monitoring getters report socket and queue state, and return a fallback value while the manager
 * does not yet exist. The session-id counters read the asyncNotifier inherited from the base
 * class.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.ClientTransferException;
import com.calbedor.idm.exception.IdMException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AgentV2 extends AgentBase {
	private static final Logger LOG = Logger.getLogger(AgentV2.class);

	private ClientTransferManager clientTransferManager;

	public AgentV2(String cfgFile) throws IdMException {
		super(cfgFile);
	}

	@Override
	protected TransferResult doTransfer(byte[] request) throws IOException, ClientTransferException {
		// clientTransferManager stays null until onStart runs, so transfers work only after start.
		return this.clientTransferManager.doTransfer(request);
	}

	@Override
	protected TransferResult doTransfer(byte[] request, String nodeKey)throws IOException, ClientTransferException {
		return this.clientTransferManager.doTransfer(request, nodeKey);
	}
	
	@Override
	protected void onLoadProperties() {
	}

	@Override
	protected void onStart() {
		// The order matters here: the manager is created and started, then beforeInit runs, then
		// init, and the configuration lookups run last.
		clientTransferManager = new ClientTransferManager(this);
		clientTransferManager.start();
		
		// 注意逻辑顺序：beforeInit须在clientTransferManager.init之前执行
		beforeInit();

		clientTransferManager.init();
		// 预先从ids获取并保存相关配置值
		getGlobalLoginUrl();
		getSameDomainSSOInfoFromIDS();
		getOriginalClientIPHttpHeaderTokenFromIDS();
		
		getIdmServerCharset();
	}
	
	/**
	 * 在初始化connection之前执行：需要时通知ids添加协作应用并配置组、用户同步。
	 */
	protected void beforeInit() {
		if (shouldNotifyIdsToAddCoApp()) {
			notifyIdsToAddCoApp();
			notifyIdsToConfigGroupSync();
			notifyIdsToConfigUserSync();
		}
	}

	@Override
	protected void onStop() {
		// The null check covers stop being called without a prior start.
		if (clientTransferManager != null) clientTransferManager.stop();
	}

	public ClientTransferManager getClientTransferManager() {
		return clientTransferManager;
	}

	@Override
	public boolean isSocketAlive() {
		if (this.clientTransferManager == null) {
			LOG.error("clientTransferManager==null! so just return false.");
			return false;
		}
		return this.clientTransferManager.isSocketAliveNow();
	}

	public long currentIdleQueueSize() {
		if (this.clientTransferManager == null) {
			// -1 marks that no manager exists yet, which is distinct from an empty queue of size
			// 0.
			return -1;
		}
		return this.clientTransferManager.currentIdleSize();
	}

	public long currentBusyQueueSize() {
		if (this.clientTransferManager == null) {
			return -1;
		}
		return this.clientTransferManager.currentBusySize();
	}

	public long currentErrorQueueSize() {
		if (this.clientTransferManager == null) {
			return -1;
		}
		return this.clientTransferManager.currentErrorSize();
	}

	public String currentSocketStatus() {
		if (this.clientTransferManager == null) {
			return "clientTransferManager is null!";
		}
		return this.clientTransferManager.currentSocketsStatus();
	}
	
	public int getTimeoutedSessionIdSize(){
		return asyncNotifier.getTimeoutedSessionIds().size();
	}
	public int getNotifyFailedSessionIdSize(){
		return asyncNotifier.getNotifyFailedSessionIds().size();
	}
	public void resetTimeoutedSessionId(){
		// Clears the notifier's pending-timeout list directly, so ids already queued are dropped
		// without being notified.
		asyncNotifier.getTimeoutedSessionIds().clear();
	}
	public int getMaxAllowTimeOutSessionIdNumber(){
		return asyncNotifier.getMaxAllowSessionIdNumber();
	}
	
	@Override
	public String[] getHosts(){
		return this.hostIPs;
	}
}
