package com.calbedor.idm.interact.agent.socket;

import com.calbedor.idm.interact.agent.ClientTransferManager;
import com.calbedor.idm.interact.agent.ClientTransferProxy;
import com.calbedor.idm.interact.agent.IClientTransfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The pool of connections to one IDS node. A connection is idle, active (lent out for one
 * request) or in error; a repair thread re-opens connections in error.
 */
public class SocketHostManager {
	private static final Logger LOG = Logger.getLogger(SocketHostManager.class);

	private static final long REPAIR_INTERVAL_MS = 10000L;

	private ClientTransferManager manager;

	private String hostIP;

	/**
	 * Every connection created, whatever its state; stop closes all of these.
	 */
	private List allProxies = new ArrayList();

	/**
	 * A LinkedList, so that the oldest idle connection is lent first.
	 */
	private LinkedList idle = new LinkedList();

	private List active = new ArrayList();

	private List error = new ArrayList();

	private int usedCount;

	private int failedCount;

	/** waitedCounts[n]: how often a caller got a connection after n waits */
	private int[] waitedCounts;

	private volatile boolean stopped;

	private Thread repairThread;

	public SocketHostManager(ClientTransferManager manager, String hostIP) {
		this.manager = manager;
		this.hostIP = hostIP;
		reInitWaitedCountArray(manager);
	}

	/** opens the connections and starts the repair thread */
	public void start() {
		IClientTransfer[] clients = manager.createClientTransfers(hostIP);
		// Null means no address matched, so the status is not set and no repair thread runs.
		if (clients == null) {
			LOG.error("no IDS address matches host " + hostIP);
			return;
		}
		for (int i = 0; i < clients.length; i++) {
			ClientTransferProxy proxy = new ClientTransferProxy(manager, clients[i]);
			synchronized (this) {
				allProxies.add(proxy);
				// A new connection starts in error until successOnInitialized moves it to idle;
				// one that fails to open stays there for the repair thread.
				error.add(proxy);
			}
			// Opened outside the lock, so other threads can borrow connections meanwhile.
			proxy.init();
		}
		// the manager counts as started once a host has opened its connections, so that its stop()
		// closes them
		manager.setStatus(ClientTransferManager.STATUS_STARTED);
		repairThread = new Thread(new Runnable() {
			public void run() {
				repairLoop();
			}
		}, "TRSIDSAgent.SocketRepair." + hostIP);
		// A daemon thread, so it never keeps the JVM from exiting.
		repairThread.setDaemon(true);
		repairThread.start();
	}

	/** registers the application with the IDS node over every open connection */
	public void initProxies() {
		ClientTransferProxy[] proxies;
		synchronized (this) {
			// Only idle connections are registered. The copy is taken under the lock, and the
			// calls run outside it.
			proxies = (ClientTransferProxy[]) idle.toArray(new ClientTransferProxy[0]);
		}
		for (int i = 0; i < proxies.length; i++) {
			proxies[i].initCoAppConfig();
		}
	}

	private void repairLoop() {
		// Also ends once the manager reports its thread done.
		while (!stopped && !manager.isThreadDone()) {
			try {
				Thread.sleep(REPAIR_INTERVAL_MS);
			} catch (InterruptedException e) {
				// An interrupt from stop ends the loop at once.
				return;
			}
			ClientTransferProxy[] broken;
			synchronized (this) {
				broken = (ClientTransferProxy[]) error.toArray(new ClientTransferProxy[0]);
			}
			for (int i = 0; i < broken.length && !stopped; i++) {
				// onTry is called before each reopen attempt.
				broken[i].onTry();
				broken[i].reinit();
			}
		}
	}

	public void stop() {
		// Set first, so that repairLoop and waiting borrowers see the stop.
		stopped = true;
		if (repairThread != null) {
			repairThread.interrupt();
		}
		ClientTransferProxy[] proxies;
		synchronized (this) {
			proxies = (ClientTransferProxy[]) allProxies.toArray(new ClientTransferProxy[0]);
			idle.clear();
			active.clear();
			error.clear();
			// After stop every connection sits in error; from then on moveTo adds to no other
			// list.
			error.addAll(allProxies);
			// Wakes waiting borrowers, who then return null.
			notifyAll();
		}
		for (int i = 0; i < proxies.length; i++) {
			proxies[i].close();
		}
	}

	/**
	 * lends an idle connection, waiting up to maxRetry times waitTime for one
	 * @return null when none became idle
	 */
	public synchronized ClientTransferProxy getClientTransfer() {
		int waits = 0;
		// Each wake counts as a wait, even when another borrower took the connection. For example,
		// maxRetry 3 and waitTime 1000 give up after about 3 seconds at most.
		while (idle.isEmpty() && !stopped && waits < manager.getMaxRetry()) {
			try {
				wait(manager.getWaitTime());
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
				return null;
			}
			waits++;
		}
		if (idle.isEmpty() || stopped) {
			return null;
		}
		// Clamped so that waits beyond the last slot land in it, for example after maxRetry was
		// raised.
		waitedCounts[Math.min(waits, waitedCounts.length - 1)]++;
		ClientTransferProxy proxy = (ClientTransferProxy) idle.removeFirst();
		active.add(proxy);
		proxy.onActive();
		return proxy;
	}

	/**
	 * after a failed request to this host: re-opens every idle connection, since they may all be
	 * broken the same way; those that fail go to the error list
	 */
	public void resetIdleSockets(String host) {
		ClientTransferProxy[] proxies;
		synchronized (this) {
			proxies = (ClientTransferProxy[]) idle.toArray(new ClientTransferProxy[0]);
		}
		LOG.info("reset " + proxies.length + " idle sockets of " + host);
		for (int i = 0; i < proxies.length; i++) {
			proxies[i].reinit();
		}
	}

	public synchronized void successOnInitialized(ClientTransferProxy proxy) {
		moveTo(proxy, idle);
		proxy.endError();
		proxy.setValid(true);
		// Wakes borrowers waiting in getClientTransfer.
		notifyAll();
	}

	public synchronized void failOnInitialized(ClientTransferProxy proxy) {
		proxy.setValid(false);
		moveTo(proxy, error);
	}

	/**
	 * usedCount counts successful responses only.
	 */
	public synchronized void successOnResponse(ClientTransferProxy proxy) {
		usedCount++;
		proxy.onIdle();
		moveTo(proxy, idle);
		notifyAll();
	}

	public synchronized void failOnResponse(ClientTransferProxy proxy) {
		failedCount++;
		proxy.onError();
		proxy.setValid(false);
		// The repair thread retries connections in the error list.
		moveTo(proxy, error);
	}

	private void moveTo(ClientTransferProxy proxy, List target) {
		// A connection is in at most one of the three lists; removing it from all of them keeps
		// that rule.
		idle.remove(proxy);
		active.remove(proxy);
		error.remove(proxy);
		// After stop only the error list takes connections, so none can be lent again.
		if (!stopped || target == error) {
			target.add(proxy);
		}
	}

	public void reInitWaitedCountArray(ClientTransferManager manager) {
		// One slot for each number of waits from 0 to maxRetry; for example, maxRetry 3 gives 4
		// slots. A negative maxRetry still gives one slot.
		waitedCounts = new int[Math.max(manager.getMaxRetry(), 0) + 1];
	}

	public synchronized boolean isAlive() {
		// Connections in error do not count.
		return !idle.isEmpty() || !active.isEmpty();
	}

	public String getHostIP() {
		return hostIP;
	}

	public synchronized long currentIdleSize() {
		return idle.size();
	}

	public synchronized long currentActiveSize() {
		return active.size();
	}

	public synchronized long currentErrorSize() {
		return error.size();
	}

	public synchronized int getIdleSize() {
		return idle.size();
	}

	public synchronized int getActiveSize() {
		return active.size();
	}

	public synchronized int getErrorSize() {
		return error.size();
	}

	public synchronized int getClientSize() {
		return allProxies.size();
	}

	public synchronized int getUsedCount() {
		return usedCount;
	}

	public synchronized int getFailedCount() {
		return failedCount;
	}

	/** how often callers had to wait for a connection */
	public synchronized int getWaitedCount() {
		int total = 0;
		// Starts at 1 because slot 0 counts callers served without waiting.
		for (int i = 1; i < waitedCounts.length; i++) {
			total += waitedCounts[i];
		}
		return total;
	}

	public synchronized String currentSocketsStatus() {
		// For example "Idle,Active,Error=2;1;0".
		return new StringBuffer(64).append("Idle,Active,Error=").append(idle.size()).append(';').append(active.size()).append(';')
				.append(error.size()).toString();
	}

	public String toString() {
		return "SocketHostManager[" + hostIP + ", " + currentSocketsStatus() + "]";
	}
}
