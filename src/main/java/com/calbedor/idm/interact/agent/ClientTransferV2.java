/*
 * Keeps one TCP or SSL socket to the IDS Server and exchanges protocol packets over it, one
 * request followed by one response. Callers must run init to open the socket and then
 * initCoAppConfig, which sends this agent's settings as the first request and stores the node key
 * and server charset the server returns. Every exchange goes through getResponse, which writes the
 * packet plus a trailing byte 25, then reads back a 16-byte head, the body length that head
 * declares, and a closing byte. Any IOException during an exchange closes and nulls the socket, so
 * isSocketAlive reports false until init runs again.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.TransferUtil;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.util.CloseUtil;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.SocketUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * this client holds a socket to the IDS Server, sends request packets and receives responses
 * <p>
 * 一个ClientTransferV2(socket) 对应一个coApp
 *
 */
public class ClientTransferV2 implements IClientTransfer {
    private static final Logger LOG = Logger.getLogger(ClientTransferV2.class);
    /**
     * socketType 1: dummySSL 2: plain
     */
    private static final String DUMMY_SSL = "dummySSL";
    /**
     * socketType 1: dummySSL 2: plain
     */
    private static final String PLAIN_SOCKET = "plain";
    /**
     * Used in place of a serverInfo that StringHelper.isEmpty rejects, so the init request always
     * carries some value in that position.
     */
    private static final String UNKNOW_INFO = "unknow";
    /**
     * maximum response length (32K)
     */
    public static final int MAX_RESPONSE = 32767;
    /**
     * Written after every request and expected after every response; readResponseBytes only logs a
     * mismatch and does not fail.
     */
    private static final int EOF_CHAR = 25;
    private String agentName;
    private String host;
    private int port;
    private Properties props;
    private Socket socket;
    /**
     * init returns at once while either flag is set, and close returns at once while isStopping is
     * set.
     */
    protected volatile boolean isStarting = false;
    protected volatile boolean isStopping = false;
    private String serverInfo;
    /**
     * nodeKeyOfIDSServer and idmServerCharset stay null until initCoAppConfig succeeds; they are
     * filled from data 0 and data 1 of the init response.
     */
    private String nodeKeyOfIDSServer;
    /**
     * idmServerCharset charset of the IDS server
     */
    private String idmServerCharset;

    public ClientTransferV2(String host, int port, String agentName, String serverInfo, Properties props) {
        this.host = host;
        this.port = port;
        this.agentName = agentName;
        this.serverInfo = StringHelper.isEmpty(serverInfo) ? UNKNOW_INFO : serverInfo;
        this.props = props;
    }

    /**
     * isSocketAlive only tests the reference for null, so nulling it here is what marks the
     * connection dead. Called before each new socket is opened and after each failed exchange.
     */
    public void recycle() {
        CloseUtil.closeSocket(socket);
        socket = null;
        LOG.debug(new StringBuilder("recycle socket[ ").append(this.socket).append(" ]").toString());
    }

    /**
     * 初始化coApp的数据到IDS Server,通知目标IDS Server的此coApp的运行信息.<BR>
     * 构造请求时如果发生逻辑错误(即非IO错误),直接throw RuntimeException<BR>
     * IO错误时回收socket并抛出IOException
     *
     * @throws IOException
     */
    @Override
    public void initCoAppConfig() throws IOException {
        // Each setting is read with a default, so a missing key still yields a value in the init
        // request.
        String logoutUri = PropertyUtil.getTrimString(props, "logout.uri", "/logout.jsp");
        String allowGuest = PropertyUtil.getTrimString(props, "allow.anonymous", "n");
        String loginActionUri = PropertyUtil.getTrimString(props, "loginAction.uri", "/login");
        String loginUserNameField = PropertyUtil.getTrimString(props, "sso.selfLoginPage.userName.field", "userName");
        String loginPasswordField = PropertyUtil.getTrimString(props, "sso.selfLoginPage.password.field", "password");
        String ifUserNotExistOnIDSUseCoAppLoigc = PropertyUtil.getTrimString(props, "sso.ifUserNotExistOnIDS.useLocalLoginLogic", "false");
        String actorClass = PropertyUtil.getTrimString(props, "coAppActor.className", "unkown");
        String afterLoginOkGoToUrl = PropertyUtil.getTrimString(props, "afterLoginOk.gotoUrl", "notConfigure");
        String afterLoginFailGoToUrl = PropertyUtil.getTrimString(props, "afterLoginFail.gotoUrl", "notConfigure");
        String ssoUrl = PropertyUtil.getTrimString(props, "ssoUrl", "notConfigure");
        String switchOn = PropertyUtil.getTrimString(props, "sso.on", "true");
        ResponsePacket resp = null;
        RequestPacket req = null;
        // The position of each value in this array is its position in the request packet, so
        // reordering changes what the server receives at each index.
        String[] initParameters =
                new String[] { agentName, logoutUri, allowGuest, serverInfo, EnvUtil.getJavaEnvInfo(), AgentVersion.getReleaseInfo(),
                        AgentVersion.getSourceLocation(), System.getProperty("os.name", "unkown"), System.getProperty("user.name", "unkown"),
                        System.getProperty("user.dir", "unkown"), loginActionUri, loginUserNameField, loginPasswordField,
                        ifUserNotExistOnIDSUseCoAppLoigc, actorClass, afterLoginOkGoToUrl, afterLoginFailGoToUrl, ssoUrl,
                        switchOn};
        try {
            // Building the packet from these strings is not expected to fail, so an IdMException
            // becomes an unchecked RuntimeException rather than an IOException.
            req = new RequestPacket((byte) 81, initParameters, null);
            LOG.info(new StringBuilder("send init parameters to IDS, parameters are: ").append(StringHelper.toString(initParameters, true, ";")).toString());
        } catch (IdMException e) {
            // Impossible exception
            LOG.error("this exception should NOT happen!", e);
            throw new RuntimeException(e);
        }
        try {
            // Requires init to have run first; without a socket, getResponse throws immediately.
            byte[] bytesResp = getResponse(req.toBytes());
            ProtocolPacket packet = PacketUtil.parseFromBytes(bytesResp);
            if (packet instanceof ResponsePacket) {
                resp = (ResponsePacket) packet;
                // Error code -116 gets its own audit message, and any code other than 1 is
                // reported as an unknown coApp. Both are IOExceptions, so the catch below recycles
                // the socket; for example, errCode 0 closes the socket and throws "not exist".
                if (resp.getErrCode() == -116) {
                    throw new IOException("the coAppName:[" + agentName + "] has not passed audit on IDS Server: [" + host + ":" + port + "] by errCode["
                            + resp.getErrCode() + "]");
                }
                if (resp.getErrCode() == 1) {
                    // do nothing here ...
                } else {
                    throw new IOException("the coAppName:[" + agentName + "] not exist on IDS Server: [" + host + ":" + port + "] by errCode["
                            + resp.getErrCode() + "]");
                }
            } else {
                LOG.error("received: [" + packet + "] not a ResponsePacket! IDS Server: [" + host + ":" + port + "]");
                throw new IOException("Received is not a IDS ResponsePacket!");
            }
        } catch (IOException e) {
            // A failed init exchange leaves no half-initialised connection behind, and the caller
            // must call init again before retrying.
            this.recycle();
            throw e;
        }
        // init PER Agent's nodeKeyOfIDSServer of remote IDS to the local client
        nodeKeyOfIDSServer = resp.getData(0);
        idmServerCharset = resp.getData(1);
        // The socket is still held here because the exchange just completed without an
        // IOException.
        LOG.info(new StringBuilder(String.valueOf(agentName)).append(" connected IDS, localSocketAddr=").append(socket.getLocalSocketAddress()).append(", idsSocketAddr=")
                .append(host).append(":").append(port).append(", nodeKeyOfIDSServer=").append(nodeKeyOfIDSServer).append(", idmServerCharset=")
                .append(idmServerCharset).toString());
    }

    /**
     * creates the socket to the IDS Server and sets its timeout and tcpNoDelay
     *
     * @throws IOException
     */
    @Override
    public void init() throws IOException {
        // A second init while one is running, or while close is running, returns without error and
        // without opening a socket.
        if (isStarting || isStopping) {
            return;
        }
        isStarting = true;
        // Any previous socket is closed first, so init also serves as a reconnect.
        this.recycle();
        try {
            socket = createSocket(host, port);
            LOG.debug(new StringBuilder("create socket by host[").append(host).append("], port[").append(port).append("]").toString());
        } catch (IOException e) {
            LOG.error(new StringBuilder("fail to connect IDS Server: [").append(host).append(":").append(port).append("]").toString(), e);
            // isStarting is cleared before rethrowing so that a later init can retry.
            this.recycle();
            isStarting = false;
            throw e;
        }
        // Values outside 15000 to 300000 inclusive fall back to 150000. For example, a configured
        // 10000 becomes 150000, while 200000 is kept; a missing key also gives 150000.
        int soTimeout = PropertyUtil.getPropertyAsInt(props, "soTimeout", 150000);
        if (soTimeout < 15000 || soTimeout > 300000) {
            soTimeout = 150000; // set default value
        }
        SocketUtil.setTimeout(socket, soTimeout);
        // TCP_NODELAY sends each small request packet at once instead of letting Nagle's algorithm
        // buffer it.
        SocketUtil.setTcpNoDelay(socket, true);
        LOG.info(SocketUtil.getSocketDetail(socket));
        isStarting = false;
    }

    /**
     * 把请求和响应一一对应
     *
     * @param request UPPP Packet
     * @return UPPP ResponsePacket
     * @throws IOException
     */
    @Override
    public byte[] getResponse(byte[] request) throws IOException {
        // This check runs outside the lock, so it only rejects a socket that has already been
        // recycled.
        if (!isSocketAlive()) {
            throw new IOException("socket not alive: " + this);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("send req=").append(StringHelper.toString(request)).toString());
        }
        byte[] resp = (byte[]) null;
        try {
            // Locking on this keeps each write together with its matching read, so threads sharing
            // this client cannot receive each other's responses.
            synchronized (this) {
                sendRequestBytes(request, socket.getOutputStream());
                resp = readResponseBytes(socket.getInputStream());
            }
        } catch (IOException e) {
            LOG.error(new StringBuilder("getResponse failed.Socket:").append(SocketUtil.getSocketDetail(this.socket)).toString(), e);
            // The socket is discarded after any IO error because the stream position after a
            // partial write or read is unknown. Later calls fail fast with "socket not alive"
            // until init runs again.
            this.recycle();
            throw e;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("return resp=").append(StringHelper.toString(resp)).toString());
        }
        return resp;
    }

    /**
     * create a Socket Development Help: Used to create SSLSocket(dummySSL) or Socket(plain socket type)
     *
     * @param host IDS Server's IP address
     * @param port IDS Server's port
     * @return SSLSocket or Socket
     * @throws UnknownHostException
     * @throws IOException
     */
    protected Socket createSocket(String host, int port) throws UnknownHostException, IOException {
        // "plain" is the default. Any other value, including a misspelling, takes the SSL path,
        // with the dummy flag true only for exactly "dummySSL".
        String socketType = PropertyUtil.getTrimString(this.props, "socketType", PLAIN_SOCKET);
        if (PLAIN_SOCKET.equals(socketType)) {
            return new Socket(host, port);
        }
        return IDSSocketFactory.createSSLSocket(host, port, DUMMY_SSL.equals(socketType));
    }

    /**
     * closes the socket
     */
    @Override
    public void close() {
        // While closing, isStopping also makes a concurrent init return without opening a socket.
        if (isStopping) {
            return;
        }
        isStopping = true;
        this.recycle();
        isStopping = false;
    }

    /**
     * read from stream the response: first the 16 bytes head, which holds the body length,<BR>
     * then the body bytes. once one response packet received, we read the last byte: EOF(25)
     * after the packet data.
     *
     * @param inStream
     * @return byte array: a whole Packet raw data
     * @throws IOException
     */
    protected byte[] readResponseBytes(InputStream inStream) throws IOException {
        byte[] result = (byte[]) null;
        // The head is always exactly 16 bytes, and PacketUtil.parseBodyLength reads the body
        // length from it as a short.
        byte[] head = TransferUtil.readBytes(inStream, 16);
        short bodyLenth = PacketUtil.parseBodyLength(head);
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("response head=").append(StringHelper.toString(head)).append(", bodyLen=").append(bodyLenth).toString());
        }
        // A zero or negative length means a head-only packet, and the 16-byte head is returned as
        // it is. For example, a length of 40 reads 40 more bytes and returns a 56-byte array with
        // the head first.
        if (bodyLenth > 0) {
            byte[] body = TransferUtil.readBytes(inStream, bodyLenth);
            result = new byte[head.length + body.length];
            System.arraycopy(head, 0, result, 0, head.length);
            System.arraycopy(body, 0, result, head.length, body.length);
        }
        // The trailing byte is consumed even when it is wrong or the stream has ended (-1), so the
        // next response starts at its head; a mismatch is only logged.
        int eofChar = inStream.read();
        if (eofChar != EOF_CHAR) {
            LOG.error(new StringBuilder("invalid protocol eof char: ").append(eofChar).toString());
        }
        return (result == null) ? head : result;
    }

    /**
     * write to stream the request
     *
     * @param bytes a whole Packet
     * @param outStream
     * @throws IOException
     */
    protected void sendRequestBytes(byte[] bytes, OutputStream outStream) throws IOException {
        // The closing byte follows each packet, and flush pushes both out before the caller blocks
        // reading the response.
        outStream.write(bytes);
        outStream.write(EOF_CHAR);
        outStream.flush();
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isSocketAlive() {
        // Reports only whether a socket reference is held; a connection closed by the server still
        // counts as alive until an exchange on it fails.
        if (this.socket != null) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // super.toString adds the class name and identity hash, so log lines can tell instances
        // apart.
        StringBuffer sb = new StringBuffer(128);
        sb.append("agentName=").append(this.agentName);
        sb.append(';').append("socket=").append(this.socket);
        sb.append(';').append(" idsHost=").append(this.host).append(":").append(this.port);
        sb.append(';').append(" nodeKey=").append(this.nodeKeyOfIDSServer);
        sb.append(';').append(super.toString());
        return sb.toString();
    }

    @Override
    public String getNodeKeyOfIDSServer() {
        return this.nodeKeyOfIDSServer;
    }

}
