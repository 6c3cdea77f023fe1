/*
 * Routes request packets to a pool of socket connections spread over several server hosts. start()
 * builds one SocketHostManager per connect address from the agent, keyed by host, and init() then
 * has each of them set up its proxies. doTransfer picks a host by node key, or round-robin among
 * alive hosts, takes a proxy from it and fails over once to another host on an IOException. The
 * host managers own the sockets; this class sums their counters for the JMX interface and forwards
 * each proxy's success and failure reports to the manager of that proxy's host. Both start() and
 * stop() are guarded by the status field and by in-progress flags.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.ClientTransferException;
import com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean;
import com.calbedor.idm.interact.agent.socket.SocketHostManager;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Socket通讯管理器．
 * 
 */
public class ClientTransferManager implements ClientTransferManagerMXBean {

    /**
     * The logger
     */
    private static final Logger LOG = Logger.getLogger(ClientTransferManager.class);

    /**
     * Values of status; isValid treats only STATUS_STARTED as running, so start returns at once
     * and stop only does work in that state.
     */
    public static final int STATUS_STOPPED = 0;

    public static final int STATUS_STARTED = 1;

    private AgentBase agent = null;

    /**
     * Copied from the agent once in the constructor; createAllClientTransfers and
     * createClientTransfers read the agent's value again instead of this field.
     */
    private int maxClients = 25;

    private static String name = "ClientTransferManager/1.0";

    /**
     * Raised by stop before the host managers are stopped, and readable through isThreadDone.
     */
    private boolean isThreadDone = false;

    /**
     * Stays true from the start of start() until the next stop(); a second start() in between
     * returns without creating host managers again.
     */
    private boolean isStarting = false;

    /**
     * Keeps a nested stop from running while the host managers are being stopped.
     */
    private boolean isStopping = false;

    /** stop, start */
    private int status = STATUS_STOPPED;

    /**
     * key = host ， value = {@link SocketHostManager } , socket地址管理组将根据粒度为Ｓｏｃｋｅｔ地址
     */
    private Map<String, SocketHostManager> socketMgrMapByNode = new HashMap<String, SocketHostManager>();

    /**
     * Round-robin counter for selectHost; it only grows, so it can wrap past Integer.MAX_VALUE
     * into negative values.
     */
    private int selectNo;

    public final static int DEFAULT_RETRY = 15;

    public final static int DEFAULT_WAIT_MS = 800;

    /**
     * Defaults for the retry count and wait time tunable through JMX; setMaxRetry also pushes its
     * change to each host manager.
     */
    private int maxRetry = DEFAULT_RETRY;

    private int waitTimeMs = DEFAULT_WAIT_MS;

    /**
     * maxClients is read from the agent here, so the agent must not be null.
     */
    public ClientTransferManager(AgentBase agent) {
        this.agent = agent;
        this.setStatus(STATUS_STOPPED);
        this.maxClients = agent.getMaxClients();

    }

    /**
     * Creates and starts one SocketHostManager per connect address, keyed by host. If two
     * addresses share a host, only the last manager stays in the map, and the earlier one has
     * already been started. The log line after each start sums idle and error counts over the
     * managers created so far. MBeans are registered only after a Java version check.
     */
    public void start() {
        if (this.isValid()) {
            return;
        }
        if (this.isStarting) {
            LOG.debug("get start status is true, so return directly!");
            return;
        }

        this.isStarting = true;
        SocketAddr[] addrs = agent.getIDSConnectAddrs();
        for (int i = 0; i < addrs.length; i++) {
            SocketAddr socketAddr = addrs[i];
            String host = socketAddr.getHost();
            SocketHostManager socketHostMgr = new SocketHostManager(this, host);
            this.socketMgrMapByNode.put(host, socketHostMgr);
            socketHostMgr.start();
            LOG.info(
                    new StringBuilder().append("connect ").append(socketAddr)
                            .append(" successfully with currentIdleSize[").append(this.currentIdleSize())
                            .append("], currentErrorSize[").append(this.currentErrorSize()).append("]")
                            .toString());
        }

        if (EnvUtil.isJDK15OrHigher()) {
            LOG.info("is JDK15 Or Higher, so register MBeans");
            this.registerSocketHostManagerMBean();

        }

    }

    /**
     * Asks each host manager to create its proxies; this must run after start has filled the map,
     * otherwise the loop finds nothing and the log shows size 0.
     */
    public void init() {
        LOG.info(new StringBuilder().append("SocketHostManager init by socketMgrMapByNode.size[")
                .append(this.socketMgrMapByNode.size()).append("]").toString());
        for (SocketHostManager socketHostManager : this.socketMgrMapByNode.values()) {
            socketHostManager.initProxies();
            LOG.info(new StringBuilder().append("SocketHostManager ").append(socketHostManager)
                    .append("initialized successfully!").toString());

        }
    }

    /**
     * A registration failure is logged as a warning and does not stop start from completing.
     */
    void registerSocketHostManagerMBean() {
        try {
            MBeanRegisiter.registerSocketHostManagerMBean(this);
        } catch (Exception e) {
            LOG.warn("register MBean error, so monitor scoket throught JMX is disable", e);
        }
        LOG.info("monitor scoket throught JMX is enable");
    }

    /**
     * isStarting is cleared before the status check, so start can run again even when this call
     * returns early.
     */
    public void stop() {
        this.isStarting = false;
        if (!this.isValid()) {
            return;
        }
        if (this.isStopping) {
            return;
        }
        this.isStopping = true;

        this.setThreadDone(true);

        // 关闭socket
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            socketHostMgr.stop();
        }
        LOG.info("SocketServerObserverManager stop successfully!");
        this.setStatus(STATUS_STOPPED);
        this.isStopping = false;

    }

    /**
     * Sends with no node key, which makes selectHostByNodeKey pick a host round-robin.
     */
    TransferResult doTransfer(byte[] request) throws ClientTransferException {
        return doTransfer(request, null);
    }

    /**
     * 数据包的打入工作．<br>
     * 包传入的方式是：<br>
     * 1.select no 依次递增，每次都以取模的方式来选取<br>
     * 2.如果是总包操作，（nodeKey 无效的时候） 轮流选择， 否则 根据nodeKey　中包含的IP　来选择<br>
     * 
     * @param request
     * @param nodeKey
     * @return
     * @throws ClientTransferException
     */
    TransferResult doTransfer(byte[] request, String nodeKey) throws ClientTransferException {
        // Throws ClientTransferException when no host is alive, and never returns null, because
        // every path falls back to selectHost.
        SocketHostManager socketHostMgr = selectHostByNodeKey(nodeKey);

        ClientTransferProxy clientProxy = socketHostMgr.getClientTransfer();

        // A host manager with no proxy to hand out fails at once with code -100, without trying
        // another host.
        if (clientProxy == null) {
            throw new ClientTransferException(-100,
                    new StringBuilder().append("Can't Get ClientTransfer from ").append(socketHostMgr.getHostIP())
                            .append(", nodeKey=").append(nodeKey).toString());
        }
        byte[] responseBytes = (byte[]) null;
        try {
            responseBytes = clientProxy.getResponse(request);
        } catch (IOException e) {
            // The failed host's idle sockets are reset before choosing again; the round-robin pick
            // can land on the same host if it still counts as alive.
            socketHostMgr.resetIdleSockets(clientProxy.getClient().getHost());

            String previousSocket = socketHostMgr.getHostIP();

            socketHostMgr = selectHost();

            clientProxy = socketHostMgr.getClientTransfer();
            if (clientProxy == null) {
                throw new ClientTransferException(
                        new StringBuilder().append(previousSocket).append(" not online, so change to ")
                                .append(socketHostMgr.getHostIP()).append(", but cannot get ClientTransfer from it.")
                                .append(" nodeKey=").append(nodeKey).toString());
            }

            LOG.info(new StringBuilder().append(previousSocket).append(" not online, so change to ")
                    .append(socketHostMgr.getHostIP()).toString());
            try {
                // There is only one retry: a second IOException also resets that host's idle
                // sockets and ends with code -101, naming both hosts.
                responseBytes = clientProxy.getResponse(request);
            } catch (IOException e1) {
                socketHostMgr.resetIdleSockets(clientProxy.getClient().getHost());

                throw new ClientTransferException(-101,
                        new StringBuilder().append("Can't Get Response from ").append(previousSocket).append(" and ")
                                .append(socketHostMgr.getHostIP()).append(", nodeKey=").append(nodeKey).toString());
            }

        }

        TransferResult tr = new TransferResult();
        tr.setBytes(responseBytes);
        // The node key comes from the client that actually answered, which after failover is not
        // the host that was asked first.
        tr.setNodeKey(clientProxy.getClient().getNodeKeyOfIDSServer());

        return tr;
    }

    /**
     * select host by nodekey, falling back to the next alive host
     * 
     * @param nodeKey
     * @return
     * @throws ClientTransferException
     */
    public SocketHostManager selectHostByNodeKey(String nodeKey) throws ClientTransferException {
        SocketHostManager socketHostMgr = null;

        // An empty key means round-robin. Otherwise the key is matched against the agent's host
        // IPs and then looked up in the map by host. A key that matches nothing, or a host without
        // a manager, also falls back to round-robin.
        if (StringHelper.isEmpty(nodeKey)) {
            socketHostMgr = selectHost();
        } else {
            SocketAddr socketAddr = findSocketAddr(nodeKey);
            if (socketAddr != null) {
                socketHostMgr = this.socketMgrMapByNode.get(socketAddr.getHost());
            }
            if (socketHostMgr == null) {
                socketHostMgr = selectHost();
            }

        }
        return socketHostMgr;
    }

    private SocketHostManager selectHost() throws ClientTransferException {
        // 在存活的节点中轮流选择
        List listWorkingNode = new ArrayList(this.socketMgrMapByNode.size());
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            if (socketHostMgr.isAlive()) {
                listWorkingNode.add(socketHostMgr);
            }
        }
        int fineSize = listWorkingNode.size();
        if (fineSize == 0) {
            throw new ClientTransferException("Not any alive socket!");
        }
        // Example: three alive hosts and selectNo 7 give index 1; after overflow, selectNo
        // Integer.MIN_VALUE leaves remainder -2, so the index is 2.
        int nSelect = Math.abs(this.selectNo % fineSize);

        // Math.abs keeps the index valid even after selectNo overflows
        this.selectNo++;

        return (SocketHostManager) listWorkingNode.get(nSelect);
    }

    /**
     * Sums idle proxies over all host managers; the busy, error and JMX count getters below use
     * the same summing loop.
     */
    long currentIdleSize() {
        long nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.currentIdleSize();
        }

        return nResult;
    }

    long currentBusySize() {
        long nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.currentActiveSize();
        }

        return nResult;

    }

    long currentErrorSize() {
        long nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.currentErrorSize();
        }

        return nResult;
    }

    /**
     * get current socket client proxies status: the overall used, waited and failed counts, then
     * each host with its own status
     * 
     * @return
     */
    public String currentSocketsStatus() {
        // Reserves 64 characters per host, and the buffer grows if that is not enough. The output
        // gives the totals first and then each host, as in "Used,Wait,Fail(All)=u;w;f: host:status
        // host:status  ".
        StringBuffer sb = new StringBuffer(64 * this.socketMgrMapByNode.size());

        sb.append("Used,Wait,Fail(All)=");
        sb.append(getUsedCount()).append(";");
        sb.append(getWaitedCount()).append(";");
        sb.append(getFailedCount()).append(": ");

        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            sb.append(socketHostMgr.getHostIP()).append(":").append(socketHostMgr.currentSocketsStatus());
            sb.append("  ");
        }

        return sb.toString();
    }

    /**
     * determine whether the current connecting socket proxies are alive or not
     * 
     * @return
     */
    public boolean isSocketAliveNow() {
        // One idle or busy proxy on any host counts as alive; the busy sum is computed only when
        // no idle proxy exists.
        if (currentIdleSize() > 0L) {
            return true;
        }

        if (currentBusySize() > 0L) {
            return true;
        }

        return false;
    }

    /**
     * when the client proxy opreated on response is error, then run this method, so the
     * {@link SocketHostManager } will logic the info
     * 
     * @param proxy
     */
    public void failOnResponse(ClientTransferProxy proxy) {
        // The proxy is routed by its client's host; a host with no manager in the map makes this
        // and the three methods below throw NullPointerException.
        IClientTransfer client = proxy.getClient();
        SocketHostManager socketHostMgr = getSocketHostManager(client.getHost());
        socketHostMgr.failOnResponse(proxy);
    }

    /**
     * @param proxy
     */
    public void successOnResponse(ClientTransferProxy proxy) {
        IClientTransfer client = proxy.getClient();
        SocketHostManager socketHostMgr = getSocketHostManager(client.getHost());
        socketHostMgr.successOnResponse(proxy);
    }

    /**
     * @param proxy
     */
    public void failOnInitialized(ClientTransferProxy proxy) {
        IClientTransfer client = proxy.getClient();
        SocketHostManager socketHostMgr = getSocketHostManager(client.getHost());
        socketHostMgr.failOnInitialized(proxy);
    }

    /**
     * @param proxy
     */
    public void successOnInitialized(ClientTransferProxy proxy) {
        IClientTransfer client = proxy.getClient();
        SocketHostManager socketHostMgr = getSocketHostManager(client.getHost());
        socketHostMgr.successOnInitialized(proxy);
    }

    protected boolean isValid() {
        if (this.status == STATUS_STARTED) {
            return true;
        }
        return false;
    }

    public int getMaxClients() {
        return maxClients;
    }

    public static String getName() {
        return name;
    }

    public boolean isThreadDone() {
        return isThreadDone;
    }

    public void setThreadDone(boolean isThreadDone) {
        this.isThreadDone = isThreadDone;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public AgentBase getAgent() {
        return agent;
    }

    @Override
    public String[] getActiveHosts() {

        return new String[0];
    }

    /**
     * @param hostIP
     * @return
     */
    public SocketHostManager getSocketHostManager(String hostIP) {
        return this.socketMgrMapByNode.get(hostIP);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();
        builder.append("ClientTransferManager [agent=");
        builder.append(agent);
        builder.append(", status=");
        builder.append(status);
        builder.append(", socketMgrMapByNode=");
        builder.append(socketMgrMapByNode);
        builder.append("]");
        return builder.toString();
    }

    /**
     * JMX counterparts of the sums above, each adding the same counter from every host manager.
     */
    @Override
    public int getIdleSize() {
        int nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.getIdleSize();
        }
        return nResult;
    }

    @Override
    public int getActiveSize() {
        int nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.getActiveSize();
        }
        return nResult;
    }

    @Override
    public int getErrorSize() {
        int nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.getErrorSize();
        }
        return nResult;
    }

    @Override
    public int getClientSize() {
        int nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.getClientSize();
        }

        return nResult;
    }

    @Override
    public int getUsedCount() {
        int nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.getUsedCount();
        }

        return nResult;
    }

    @Override
    public int getFailedCount() {
        int nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.getFailedCount();
        }

        return nResult;
    }

    @Override
    public String[] getProxies() {
        return new String[0];
    }

    @Override
    public int getWaitedCount() {
        int nResult = 0;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            nResult += socketHostMgr.getWaitedCount();
        }

        return nResult;
    }

    @Override
    public int getWaitTime() {
        return this.waitTimeMs;
    }

    @Override
    public void setWaitTime(int waitTime) {
        this.waitTimeMs = waitTime;
    }

    @Override
    public int getMaxRetry() {
        return this.maxRetry;
    }

    @Override
    public void setMaxRetry(int maxRetry) {
        // The new value is stored first, and then each host manager is asked to rebuild its
        // waited-count array, with this manager passed in.
        this.maxRetry = maxRetry;
        Iterator iter = socketMgrMapByNode.keySet().iterator();
        while (iter.hasNext()) {
            String hostIP = (String) iter.next();
            SocketHostManager socketHostMgr = socketMgrMapByNode.get(hostIP);
            socketHostMgr.reInitWaitedCountArray(this);
        }

    }

    @Override
    public String getCurrActivities() {

        return this.currentSocketsStatus();
    }

    /**
     * 创建全部的Client, 数量为Agent的 HostIP 数乘以 maxClients 的数量。
     * 
     * @return
     */
    public IClientTransfer[] createAllClientTransfers() {
        // One slot per host IP per client, filled host by host: with 2 host IPs and 25 clients,
        // host 0 takes indexes 0-24 and host 1 takes 25-49. Every client uses the agent's port.
        IClientTransfer[] clients = new IClientTransfer[this.agent.getMaxClients() * this.agent.getHostIPs().length];
        for (int j = 0; j < this.agent.getHostIPs().length; j++) {
            for (int i = 0; i < this.agent.getMaxClients(); i++) {
                clients[j * this.agent.getMaxClients() + i] = createNewClientTransfer(this.agent.getHostIPs()[j],
                        this.agent.getPort(), this.agent.getAgentName(), this.agent.getServerInfo(),
                        this.agent.getProperties());
            }
        }
        return clients;
    }

    /**
     * 根据nodeKey的IP地址, create clientTransfers
     * 
     * @return
     */
    public IClientTransfer[] createClientTransfers(String nodeKeyOrHostIP) {
        // Returns null, not an empty array, when the key matches no host IP; otherwise it returns
        // maxClients new clients for that one host.
        SocketAddr socketAddr = findSocketAddr(nodeKeyOrHostIP);
        if (socketAddr == null) {
            return null;
        }
        IClientTransfer[] clients = new IClientTransfer[this.agent.getMaxClients()];
        for (int i = 0; i < this.agent.getMaxClients(); i++) {
            clients[i] = createNewClientTransfer(socketAddr.getHost(), socketAddr.getPort(), this.agent.getAgentName(),
                    this.agent.getServerInfo(), this.agent.getProperties());
        }
        return clients;
    }

    /**
     * find host ip and port by nodeKey
     * 
     * @param nodeKeyOrHostIP
     * @return
     */
    public SocketAddr findSocketAddr(String nodeKeyOrHostIP) {
        if (StringHelper.isEmpty(nodeKeyOrHostIP)) {
            return null;
        }

        // Matches a host IP exactly or by suffix, and the first match in getHostIPs order wins, so
        // a short key that ends several IPs picks the earliest of them. The port is always the
        // agent's port.
        for (int i = 0; i < this.agent.getHostIPs().length; i++) {
            if (this.agent.getHostIPs()[i].equals(nodeKeyOrHostIP) || this.agent.getHostIPs()[i].endsWith(nodeKeyOrHostIP)) {
                LOG.debug(new StringBuilder()
                        .append("create new socket address by hostIp[").append(this.agent.getHostIPs()[i])
                        .append("], port[").append(this.agent.getPort()).append("]").toString());
                return new SocketAddr(this.agent.getHostIPs()[i], this.agent.getPort());
            }
        }
        return null;
    }

    protected IClientTransfer createNewClientTransfer(String host, int port, String agentName, String serverInfo,
                                                      Properties props) {
        // The agent's HTTP flag picks the transport for every client that this manager creates.
        if (this.agent.isHTTPSocket()) {
            return new HTTPClientTransfer(host, port, agentName, serverInfo, props);
        }

        return new ClientTransferV2(host, port, agentName, serverInfo, props);
    }
}
