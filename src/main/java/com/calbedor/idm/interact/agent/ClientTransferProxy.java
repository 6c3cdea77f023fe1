/*
 * Wraps one IClientTransfer connection and reports each outcome to its ClientTransferManager,
 * which passes it on to the SocketHostManager of the client's host. init, getResponse and
 * initCoAppConfig call the client and then report success or failure. An IOException from init or
 * initCoAppConfig is stored in lastError instead of being thrown, while getResponse rethrows it to
 * its caller. Each of the timed calls adds its duration to processTime, and the idle, tried and
 * active counters change only through the on and end methods.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Socket连接到IDS 服务器的封装。
 * 
 */
public class ClientTransferProxy {
    /**
     * The kinds of proxy kept in type; the two-argument constructor makes a permanent one.
     */
    public final static String PROXY_TYPE_TEMP = "temp";

    public final static String PROXY_TYPE_PERM = "perm";

    /**
     * The logger
     */
    private static final Logger LOG = Logger.getLogger(ClientTransferProxy.class);

    private IClientTransfer client = null;

    private ClientTransferManager manager = null;

    private long lastAccessTime = 0;

    private long lastInitedTime = 0;

    private long creationTime = 0;

    private long processTime = 0;

    private long initedTimes = 0;

    private Throwable lastError = null;

    private boolean isValid;

    /**
     * Volatile so that other threads see an init or close in progress; a second call made during
     * one returns false.
     */
    private volatile boolean isInitializing;

    private volatile boolean isClosing;

    /**
     * Duration in milliseconds of the most recent timed call, measured from lastAccessTime.
     */
    private long lastActivedTime = 0;

    private String type = PROXY_TYPE_PERM;

    /**
     * idleCount counts refreshes and is reset by onIdle or endIdle; triedCount counts tries and is
     * reset by onError or endError; activeCount only ever grows.
     */
    private int idleCount = 0;

    private int triedCount = 0;

    private int activeCount = 0;

    /**
     * @param client
     */
    public ClientTransferProxy(ClientTransferManager manager, IClientTransfer client) {
        this(manager, client, PROXY_TYPE_PERM);
    }

    /**
     * @param client
     */
    public ClientTransferProxy(ClientTransferManager manager, IClientTransfer client, String type) {
        super();
        // Only the client is checked here; the manager is still needed by init, getResponse and
        // initCoAppConfig.
        if (client == null) {
            throw new NullPointerException("ClientTransfer is null!");
        }
        this.client = client;
        this.manager = manager;
        this.creationTime = System.currentTimeMillis();
        this.type = type;
    }

    public boolean isSocketAlive() {
        return this.client.isSocketAlive();
    }

    /**
     * when the socket is created then init the client
     * 
     */
    public boolean init() {
        // Returns false only when another init is running. A failed client init still returns
        // true: the failure is reported to the manager, kept in lastError and counted in
        // initedTimes.
        if (this.isInitializing) {
            return false;
        }
        this.isInitializing = true;
        try {
            this.client.init();
            this.manager.successOnInitialized(this);

        } catch (IOException e) {
            LOG.error("Error inited:", e);
            this.manager.failOnInitialized(this);
            this.lastError = e;
        }
        // isClosing is cleared so that close works again after a reinitialisation.
        this.isClosing = false;
        this.lastInitedTime = System.currentTimeMillis();
        this.initedTimes += 1;
        this.isInitializing = false;
        return true;
    }

    public boolean close() {
        if (this.isClosing) {
            return false;
        }
        this.isClosing = true;
        // lastError is cleared once the client has been closed.
        client.close();
        this.lastError = null;
        this.isClosing = false;
        return true;
    }

    /**
     * 接收request, 返回 response. request 不能为null, 否则抛出IllegalArgumentException. 期望返回的是byte[].
     * 
     * @param request
     *            请求数据包。
     * @throws IOException
     */
    public byte[] getResponse(byte[] request) throws IOException {
        if (request == null) {
            throw new IllegalArgumentException("request bytes is null!");
        }
        this.lastAccessTime = System.currentTimeMillis();
        byte[] response = null;
        try {

            response = client.getResponse(request);
            this.manager.successOnResponse(this);
        } catch (IOException e) {
            LOG.error(new StringBuilder().append("Error getResponse:").append(StringHelper.toString(request)).toString(),
                    e);
            this.manager.failOnResponse(this);
            // Rethrown after the failure report, so ClientTransferManager.doTransfer can switch to
            // another host.
            throw e;
        } finally {
            // Runs on success and failure alike: a call that starts at 1000 ms and ends at 1250 ms
            // sets lastActivedTime to 250 and adds 250 to processTime.
            this.lastActivedTime = System.currentTimeMillis() - this.lastAccessTime;
            this.processTime += lastActivedTime;
        }

        return response;
    }

    public ClientTransferManager getManager() {
        return manager;
    }

    public void setManager(ClientTransferManager manager) {
        this.manager = manager;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public long getLastInitedTime() {
        return lastInitedTime;
    }

    public void setLastInitedTime(long lastInitedTime) {
        this.lastInitedTime = lastInitedTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getProcessTime() {
        return processTime;
    }

    public void setProcessTime(long processTime) {
        this.processTime = processTime;
    }

    public long getInitedTimes() {
        return initedTimes;
    }

    public void setInitedTimes(long initedTimes) {
        this.initedTimes = initedTimes;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(super.toString());
        sb.append(";client=").append(this.client);
        sb.append(";activeCount=").append(this.activeCount);
        return sb.toString();
    }

    public IClientTransfer getClient() {
        return client;
    }

    public synchronized void onTry() {
        triedCount++;
    }

    public synchronized void onRefresh() {
        this.idleCount++;

    }

    public synchronized void onActive() {
        this.activeCount++;

    }

    public String getType() {
        return type;
    }

    public synchronized void onIdle() {
        this.idleCount = 0;

    }

    public void onError() {
        this.triedCount = 0;
    }

    public int getIdleCount() {
        return idleCount;
    }

    public int getTriedCount() {
        return triedCount;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public void endIdle() {
        this.idleCount = 0;
    }

    public void reinit() {
        // initCoAppConfig runs even when init failed, because init reports failures instead of
        // throwing them.
        this.init();
        this.initCoAppConfig();
    }

    public void endError() {
        triedCount = 0;

    }

    /**
     * init the coApp config information
     * 
     */
    public void initCoAppConfig() {
        // lastAccessTime is restarted here, so the finally block times only the coApp config call.
        this.lastAccessTime = System.currentTimeMillis();
        try {
            this.client.initCoAppConfig();
            LOG.debug(new StringBuilder()
                    .append("successOnResponse while init coAppConfig by client[").append(this.client)
                    .append("], currentIdleSize[").append(this.manager.currentIdleSize())
                    .append("], currentErrorSize[").append(this.manager.currentErrorSize()).append("]").toString());
        } catch (IOException e) {
            LOG.error("run error while init coApp config:", e);
            // A coApp config failure is reported to the manager as an init failure, not as a
            // response failure.
            this.manager.failOnInitialized(this);
            this.lastError = e;
            LOG.debug(new StringBuilder()
                    .append("failOnResponse while init coAppConfig by client[").append(this.client)
                    .append("], currentIdleSize[").append(this.manager.currentIdleSize())
                    .append("], currentErrorSize[").append(this.manager.currentErrorSize()).append("]").toString());
            // The finally block still runs after this return, so the timing update and the info
            // log happen on failure too.
            return;
        } finally {
            this.lastActivedTime = System.currentTimeMillis() - this.lastAccessTime;
            this.processTime += lastActivedTime;
            LOG.info(new StringBuilder()
                    .append("init coApp config, update lastAccessTime[").append(this.lastAccessTime)
                    .append("], lastActivedTime[").append(this.lastActivedTime).append("], processTime[")
                    .append(this.processTime).append("]").toString());
        }

    }
}
