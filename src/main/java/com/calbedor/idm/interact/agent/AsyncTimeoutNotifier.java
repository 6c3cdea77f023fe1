/*
 * Runs a background loop that delivers session-timeout notifications to the agent off the caller's
 * thread. addNotify queues ids, and run polls about once a second, sending each queued id through
 * agent.notifyTimeout. Failed ids move to a retry list that is retried on every later pass. Each
 * list is cleared outright when it grows past maxAllowAsyncSessionIdNumber (default 100000),
 * followed by System.gc when clearTimeoutedSession.gc is true. The loop ends when its thread is
 * interrupted, after which both lists are set to null.
 */
package com.calbedor.idm.interact.agent;

import java.util.LinkedList;

import org.apache.log4j.Logger;

class AsyncTimeoutNotifier implements Runnable {
	private static final int SLEEP_MS = 1000;
	private static final Logger LOG = Logger.getLogger(AsyncTimeoutNotifier.class);
	
	private LinkedList timeoutedSessionIds;
	private LinkedList notifyFailedSessionIds;
	/**
	 * The cap applies separately to each list, and a list is dropped only when strictly larger:
	 * with the default, exactly 100000 ids are still processed, while 100001 are all discarded.
	 */
	private int maxAllowSessionIdNumber;
	
	private boolean needGc;
	
	private IAgent agent;
	
	AsyncTimeoutNotifier(IAgent agent) {
		this.agent = agent;
		this.timeoutedSessionIds = new LinkedList<Object>();
		this.notifyFailedSessionIds = new LinkedList<Object>();
		this.maxAllowSessionIdNumber = agent.getPropertyAsInt("maxAllowAsyncSessionIdNumber", 100000);
		String strNeedGc = agent.getProperty("clearTimeoutedSession.gc", "false");
		this.needGc = Boolean.parseBoolean(strNeedGc);
	}
	
	@Override
	public void run() {
		String sessionId;
		int size = 0;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				size = timeoutedSessionIds.size();
				if (size > maxAllowSessionIdNumber) {
					// 数量超过上限时放弃所有待通知的sessionId
					synchronized (timeoutedSessionIds) {
						timeoutedSessionIds.clear();					
					}
					if (needGc) {
						System.gc();
					}
					LOG.warn("timeoutedSessionIds size is bigger than maxAllowSessionIdNumber! So abandon all timeoutedSessionIds! "
							+ " timeoutedSessionIds size is: "
							+ size + ", maxAllowSessionIdNumber is : " + maxAllowSessionIdNumber);
				} else {
					// The count is taken once, so ids added by addNotify during this drain wait
					// for the next pass instead of extending it.
					size = timeoutedSessionIds.size();
					while (size > 0) {
						size--;
						sessionId = null;
						try {
							synchronized (timeoutedSessionIds) {
								// Only the removal holds the lock; notifyTimeout runs outside it,
								// so a slow notification does not block addNotify callers.
								sessionId = (String) timeoutedSessionIds.removeFirst();
							}
							agent.notifyTimeout(sessionId);
						} catch (Exception e) {
							// 通知失败的sessionId留待重试
							LOG.warn("timeoutedSessionIds is null", e);
							notifyFailedSessionIds.addLast(sessionId);
						}
					}
				}
				
				size = notifyFailedSessionIds.size();
				if (size > maxAllowSessionIdNumber) {
					notifyFailedSessionIds.clear();
					LOG.warn("notifyFailedSessionIds size is bigger than maxAllowSessionIdNumber! So abandon all notifyFailedSessionIds! "
							+ " notifyFailedSessionIds size is: "
							+ size + ", maxAllowSessionIdNumber is : " + maxAllowSessionIdNumber);
					if (this.needGc) {
						System.gc();
						LOG.warn("do gc while clear notifyFailedSessionIds");
					}
				} else {
					size = notifyFailedSessionIds.size();
					// Counting down from the starting size means an id re-appended on failure is
					// tried once per pass, not again in the same pass. With 3 failing ids the loop
					// makes 3 calls and leaves all 3 at the tail.
					while (size > 0) {
						sessionId = (String) notifyFailedSessionIds.removeFirst();
						size--;
						try {
							agent.notifyTimeout(sessionId);
						} catch (Exception e) {
							notifyFailedSessionIds.addLast(sessionId);
						}
					}
				}
				
				try {
					Thread.sleep(SLEEP_MS);
				} catch (InterruptedException e) {
					LOG.info("notifyTimeoutThread interrupted..");
					// Thread.sleep clears the interrupt flag when it throws, so this break, not
					// the while condition, is what stops the loop.
					break;
				}
			} catch(Exception e) {
				// 捕获所有异常，以防止线程退出
				LOG.error("error happen in AsyncTimeout Thread，timeoutedSession size: " + size, e);
			}
		}
		timeoutedSessionIds = null;
		notifyFailedSessionIds = null;
		LOG.info("notifyTimeoutThread finished.");
	}

	void addNotify(String sessionId) {
		// Null and empty ids are ignored.
		if (sessionId == null || sessionId.length() == 0) {
			return;
		}
		// Locks on the list itself, the same monitor run takes when removing or clearing entries.
		synchronized (timeoutedSessionIds) {
			timeoutedSessionIds.addLast(sessionId);
		}
	}

	public LinkedList getTimeoutedSessionIds() {
		return timeoutedSessionIds;
	}

	public LinkedList getNotifyFailedSessionIds() {
		return notifyFailedSessionIds;
	}

	public int getMaxAllowSessionIdNumber() {
		return maxAllowSessionIdNumber;
	}
	
}
