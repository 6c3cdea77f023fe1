package com.calbedor.idm.standin;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * STAND-IN for the identity server (IDS) whose agent is 014_idm/015_client. The real server is
 * another product and is not rebuilt; this plain stand-in runs on loopback only and lets the
 * agent's code run:
 * <ul>
 * <li>a TCP listener (idm.server.host / idm.server.port of trsids-agent.properties) that answers
 * the agent's packets in the agent's own format (16-byte head, body, end byte 25): start and
 * registration of the application, SSO URL and settings, login, token verification and user
 * lookups for users it was told of ({@link #addUser}), logout, user and group sync;</li>
 * <li>the same packets posted over HTTP ({@link #getAgentUrl()}, for protocol.http=true);</li>
 * <li>an HTTP login page (the SSO URL): a user who gives his name and password there gets an SSO
 * token bound to the application's session and is sent back to the application with it;</li>
 * <li>{@link #pushCommand}: the HTTP commands (header trs-ids-cmd) the IDS sends to the
 * application;</li>
 * <li>the remote user API (/ids/service?idsServiceType=remoteapi&amp;method=..., data signed and DES-encrypted
 * as IDSUserServiceUtil of part 007 sends it, on {@link #setHttpPort}): users added, queried by name and
 * password, enabled or stopped, their passwords reset, applications listed and assigned.</li>
 * </ul>
 * State is kept in memory only. Run alone: {@code java com.calbedor.idm.standin.IdsStandInServer}
 * (reads /trsids-agent.properties and, for the HTTP port, /application.properties from the class path).
 */
public class IdsStandInServer {
	private static final Logger LOG = Logger.getLogger(IdsStandInServer.class);

	private static final int EOF_CHAR = 25;

	private static final String GSESSION_PARAM = "com.calbedor.idm.gSessionId";

	private final String host;

	private final int wantedPort;

	private final String nodeKey;

	private ServerSocket serverSocket;

	private HttpServer httpServer;

	/** port of the HTTP pages (login page, agent posts, remote API); 0 for a free port */
	private int httpPort;

	/** key of the remote API's data (the one IDSUserServiceUtil uses: ids.secret.key of application.properties) */
	private static final String REMOTE_API_KEY = "CHANGEME";

	private volatile boolean running;

	private final List openSockets = Collections.synchronizedList(new ArrayList());

	private final Set coApps = Collections.synchronizedSet(new HashSet());

	/** coApp name -> the parameters of its last start (command 81/99) */
	private final Map startedCoApps = Collections.synchronizedMap(new HashMap());

	/** user name -> properties, "password" among them */
	private final Map users = Collections.synchronizedMap(new HashMap());

	private final Map groups = Collections.synchronizedMap(new HashMap());

	/** SSO token -> user name */
	private final Map tokens = Collections.synchronizedMap(new HashMap());

	/** application session id -> SSO token */
	private final Map coSessions = Collections.synchronizedMap(new HashMap());

	private final List requestLog = Collections.synchronizedList(new ArrayList());

	/**
	 * @param port 0 for a free port
	 */
	public IdsStandInServer(String host, int port) {
		this.host = host;
		this.wantedPort = port;
		this.nodeKey = "." + host;
	}

	public static void main(String[] args) throws Exception {
		Properties props = PropertyUtil.assertAndLoadFromResource(IdsStandInServer.class, "/trsids-agent.properties");
		IdsStandInServer server = new IdsStandInServer(PropertyUtil.getTrimString(props, "idm.server.host", "127.0.0.1"),
				PropertyUtil.getPropertyAsInt(props, "idm.server.port", 2005));
		server.addCoApp(props.getProperty("agent.name"));
		// the remote user API where the application calls it (ids.server.url of application.properties)
		Properties appProps = PropertyUtil.assertAndLoadFromResource(IdsStandInServer.class, "/application.properties");
		server.setHttpPort(new URL(appProps.getProperty("ids.server.url")).getPort());
		for (int i = 0; i < args.length - 1; i += 2) {
			server.addUser(args[i], args[i + 1], new Properties());
		}
		server.start();
		System.out.println("IDS stand-in on " + server.host + ":" + server.getPort() + ", login page " + server.getLoginUrl());
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(wantedPort, 50, InetAddress.getByName(host));
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), httpPort), 0);
		httpServer.createContext("/ids/LoginServlet", this::handleLoginPage);
		httpServer.createContext("/ids/agent", this::handleAgentPost);
		httpServer.createContext("/ids/service", this::handleRemoteApi);
		httpServer.start();
		running = true;
		Thread acceptor = new Thread(this::acceptLoop, "IdsStandIn.accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() {
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		dropConnections();
		if (httpServer != null) {
			httpServer.stop(0);
		}
	}

	/** cuts every connection the agents hold, as a restart of the IDS or a network failure does */
	public void dropConnections() {
		synchronized (openSockets) {
			for (Iterator it = openSockets.iterator(); it.hasNext();) {
				try {
					((Socket) it.next()).close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** the port of the HTTP pages, set before {@link #start} (ids.server.url of application.properties) */
	public void setHttpPort(int port) {
		this.httpPort = port;
	}

	/** @return the properties of a user the stand-in knows (added, or sent by the remote API), or null */
	public Properties getUser(String userName) {
		return (Properties) users.get(userName);
	}

	/** the SSO URL: the login page of this stand-in */
	public String getLoginUrl() {
		return "http://" + host + ":" + httpServer.getAddress().getPort() + "/ids/LoginServlet";
	}

	/** URL for agents with protocol.http=true (protocol.http.url) */
	public String getAgentUrl() {
		return "http://" + host + ":" + httpServer.getAddress().getPort() + "/ids/agent";
	}

	/** an application the IDS knows (as if registered in its console) */
	public void addCoApp(String coAppName) {
		coApps.add(coAppName);
	}

	public void addUser(String userName, String password, Properties attrs) {
		Properties props = new Properties();
		props.putAll(attrs);
		props.setProperty("userName", userName);
		props.setProperty("password", password);
		users.put(userName, props);
	}

	public void addGroup(String groupName, Properties attrs) {
		Properties props = new Properties();
		props.putAll(attrs);
		props.setProperty("groupName", groupName);
		groups.put(groupName, props);
	}

	/** @return the start parameters the application sent, or null while it has not started */
	public String[] getStartParameters(String coAppName) {
		return (String[]) startedCoApps.get(coAppName);
	}

	/** connections the agents hold open now */
	public int getOpenConnections() {
		synchronized (openSockets) {
			int n = 0;
			for (Iterator it = openSockets.iterator(); it.hasNext();) {
				if (!((Socket) it.next()).isClosed()) {
					n++;
				}
			}
			return n;
		}
	}

	/** the commands received so far, in order */
	public List getReceivedCommands() {
		synchronized (requestLog) {
			return new ArrayList(requestLog);
		}
	}

	/** the user an application session is logged in as, or null */
	public String getLoggedInUser(String coSessionId) {
		String token = (String) coSessions.get(coSessionId);
		return token == null ? null : userOf(token);
	}

	/** the user of an SSO token; null for an unknown token or one nobody has logged in with yet */
	private String userOf(String token) {
		String user = (String) tokens.get(token);
		return StringHelper.isEmpty(user) ? null : user;
	}

	/**
	 * sends an IDS command to the application over HTTP (header trs-ids-cmd, names Base64 in
	 * headers as the IDS sends them)
	 * @param headers further headers, e.g. userName (Base64), encoding, Cookie
	 * @return the HTTP status followed by a blank and the body
	 */
	public String pushCommand(String appUrl, String cmd, Map headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(appUrl).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("user-agent", "TRS Identity Server");
		conn.setRequestProperty("trs-ids-cmd", cmd);
		if (headers != null) {
			for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
			}
		}
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		conn.disconnect();
		return status + " " + body;
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				openSockets.add(socket);
				Thread t = new Thread(() -> serve(socket), "IdsStandIn.conn." + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					LOG.error("accept fail", e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (running) {
				byte[] head = readFully(in, 16);
				if (head == null) {
					break;
				}
				int bodyLength = PacketUtil.parseBodyLength(head);
				byte[] packet = new byte[16 + Math.max(bodyLength, 0)];
				System.arraycopy(head, 0, packet, 0, 16);
				if (bodyLength > 0) {
					byte[] body = readFully(in, bodyLength);
					if (body == null) {
						break;
					}
					System.arraycopy(body, 0, packet, 16, bodyLength);
				}
				if (in.read() != EOF_CHAR) {
					LOG.warn("packet without end byte from " + socket);
				}
				out.write(answer(packet));
				out.write(EOF_CHAR);
				out.flush();
			}
		} catch (IOException e) {
			if (running) {
				LOG.debug("connection ended: " + socket + ": " + e);
			}
		} finally {
			openSockets.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private byte[] answer(byte[] packetBytes) throws IOException {
		ProtocolPacket packet = PacketUtil.parseFromBytes(packetBytes);
		if (!(packet instanceof RequestPacket)) {
			throw new IOException("not a request: " + packet);
		}
		String[] d = new String[packet.getDataCountAsInt()];
		for (int i = 0; i < d.length; i++) {
			d[i] = packet.getData(i);
		}
		byte cmd = packet.getProcessCommand();
		requestLog.add(Integer.valueOf(cmd));
		try {
			return handle(cmd, d, packet.getCharset()).toBytes();
		} catch (IdMException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private ResponsePacket handle(byte cmd, String[] d, String charset) throws IdMException {
		switch (cmd) {
		case 81: // start of an application (socket)
		case 99: // start of an application (HTTP)
			if (!coApps.contains(d[0])) {
				return resp(cmd, -101, new String[0], charset);
			}
			startedCoApps.put(d[0], d);
			return resp(cmd, 1, new String[] { nodeKey, "UTF-8" }, charset);
		case 101: // registration of a new application
			coApps.add(d[0]);
			return resp(cmd, 1, new String[] { "true" }, charset);
		case 102: // group sync configured
		case 103: // user sync configured
			return resp(cmd, coApps.contains(d[0]) ? 1 : -101, new String[] { "true" }, charset);
		case 104: // application exists
			return resp(cmd, 1, new String[] { String.valueOf(coApps.contains(d[0])) }, charset);
		case 91: // SSO URL
			return resp(cmd, 1, new String[] { getLoginUrl() }, charset);
		case 92: // same-domain settings: not supported
			return resp(cmd, 1, new String[] { "false", "false", "", "", "" }, charset);
		case 93: // header of the original client address
			return resp(cmd, 1, new String[] { "X-Forwarded-For" }, charset);
		case 94: // authentication kind
			return resp(cmd, 1, new String[] { "0" }, charset);
		case 105: // charset of the IDS
			return resp(cmd, 1, new String[] { "UTF-8" }, charset);
		case 1: { // user of an application session
			String user = getLoggedInUser(d[1]);
			return user == null ? resp(cmd, 11, new String[0], charset) : resp(cmd, 1, withUser(d[1], user), charset);
		}
		case 9: { // SSO token of an application session
			String token = (String) coSessions.get(d[1]);
			return token == null ? resp(cmd, 11, new String[0], charset) : resp(cmd, 1, new String[] { d[1], token }, charset);
		}
		case 10: { // verify an SSO token for an application session
			String user = userOf(d[1]);
			if (user == null) {
				return resp(cmd, 10, new String[0], charset);
			}
			coSessions.put(d[2], d[1]);
			return resp(cmd, 1, withUser(d[2], user), charset);
		}
		case 4: // login: token, coApp, coSession, user, password, ip, source
			return login(cmd, d[0], d[2], d[3], d[4], charset);
		case 26: // same-domain login: coApp, user, password, source, coSession, ip
			return login(cmd, null, d[4], d[1], d[2], charset);
		case 83: { // log an application session in with an existing token
			String user = userOf(d[1]);
			if (user == null) {
				return resp(cmd, 10, new String[] { d[1], "", "no such SSO session" }, charset);
			}
			coSessions.put(d[2], d[1]);
			String[] userData = withUser(d[2], user);
			String[] result = new String[userData.length + 1];
			result[0] = d[1];
			System.arraycopy(userData, 0, result, 1, userData.length);
			return resp(cmd, 1, result, charset);
		}
		case 82: // keep an SSO session alive
			return userOf(d[1]) != null ? resp(cmd, 1, new String[] { d[1] }, charset)
					: resp(cmd, 10, new String[] { d[1], "no such SSO session" }, charset);
		case 2: // logout of an application session: ends the SSO session
		{
			String token = (String) coSessions.remove(d[1]);
			if (token != null) {
				tokens.remove(token);
				coSessions.values().removeAll(Collections.singleton(token));
			}
			return resp(cmd, 1, new String[0], charset);
		}
		case 3: // application session timed out
			coSessions.remove(d[1]);
			return resp(cmd, 1, new String[0], charset);
		case 12: { // verify name and password without login
			Properties u = (Properties) users.get(d[1]);
			if (u == null || !u.getProperty("password").equals(d[2])) {
				return resp(cmd, 2, new String[0], charset);
			}
			return resp(cmd, 1, withUser(d[0], d[1]), charset);
		}
		case 5: // new user
		case 7: { // updated user
			Properties u = d.length > 1 ? (Properties) users.get(d[1]) : null;
			return u == null ? resp(cmd, -2, new String[0], charset) : resp(cmd, 1, withUser(d[0], d[1]), charset);
		}
		case 6: // deleted user
			return resp(cmd, 1, new String[] { d[0], d[1] }, charset);
		case 21: // new group
		case 23: { // updated group
			Properties g = (Properties) groups.get(d[1]);
			if (g == null) {
				return resp(cmd, -2, new String[0], charset);
			}
			List data = new ArrayList();
			data.add(d[0]);
			for (Iterator it = g.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				data.add(e.getKey() + ":" + e.getValue());
			}
			return resp(cmd, 1, (String[]) data.toArray(new String[0]), charset);
		}
		case 22: // deleted group
			return resp(cmd, 1, new String[] { d[0], "groupName:" + d[1] }, charset);
		default:
			return resp(cmd, -1, new String[] { "command not supported by the IDS stand-in: " + cmd }, charset);
		}
	}

	private ResponsePacket login(byte cmd, String token, String coSessionId, String userName, String password, String charset)
			throws IdMException {
		Properties u = (Properties) users.get(userName);
		if (u == null || !u.getProperty("password").equals(password)) {
			return resp(cmd, 2, new String[] { "code:1002;message:invalid user name or password", "1002" }, charset);
		}
		// a token of an SSO session nobody has logged in with yet (see askGlobalSess) gets this user
		if (token == null || !tokens.containsKey(token) || !("".equals(tokens.get(token)) || userName.equals(tokens.get(token)))) {
			token = newToken(userName);
		} else {
			tokens.put(token, userName);
		}
		coSessions.put(coSessionId, token);
		String[] userData = withUser(coSessionId, userName);
		String[] result = new String[userData.length + 1];
		result[0] = token + "_" + (System.currentTimeMillis() + 7200000L);
		System.arraycopy(userData, 0, result, 1, userData.length);
		return resp(cmd, 1, result, charset);
	}

	private String newToken(String userName) {
		String token = UUID.randomUUID().toString().replace("-", "") + nodeKey;
		tokens.put(token, userName);
		return token;
	}

	/** first the given value, then the user's attributes as key:value (password left out) */
	private String[] withUser(String first, String userName) {
		Properties u = (Properties) users.get(userName);
		List data = new ArrayList();
		data.add(first);
		for (Iterator it = u.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (!"password".equals(e.getKey())) {
				data.add(e.getKey() + ":" + e.getValue());
			}
		}
		return (String[]) data.toArray(new String[0]);
	}

	private static ResponsePacket resp(byte cmd, int code, String[] data, String charset) throws IdMException {
		return new ResponsePacket(cmd, (byte) code, data, charset);
	}

	/**
	 * POST idsRequest=packet: the agent's packet over HTTP (Base64, then URL-encoded inside the
	 * form); the answer is the response packet in the same encoding.
	 */
	private void handleAgentPost(HttpExchange ex) throws IOException {
		Map form = parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1));
		byte[] body;
		int status = 200;
		try {
			byte[] packet = Base64Util.decodeBytes(URLDecoder.decode(String.valueOf(form.get("idsRequest")), "UTF-8"));
			body = URLEncoder.encode(Base64Util.encode(answer(packet)), "UTF-8").getBytes(StandardCharsets.ISO_8859_1);
		} catch (IOException | RuntimeException e) {
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * POST to /ids/service?idsServiceType=remoteapi&amp;method=M with data=md5hex&amp;deshex(base64(k=v&amp;...)):
	 * the answer is a JSON object with "code" (0 done, -6 user exists or wrong old password, -14 no such user, -116 wrong password) in the
	 * same form.
	 */
	private void handleRemoteApi(HttpExchange ex) throws IOException {
		Map query = parseQuery(ex.getRequestURI().getRawQuery());
		Map form = parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1));
		String data = String.valueOf(form.get("data"));
		String plain = new String(java.util.Base64.getMimeDecoder().decode(
				com.calbedor.gov.sysmgmt.user.idsutil.DesEncryptUtil.decrypt(data.substring(data.indexOf('&') + 1), REMOTE_API_KEY)), StandardCharsets.UTF_8);
		Map params = new HashMap();
		String[] pairs = plain.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int pos = pairs[i].indexOf('=');
			if (pos > 0) {
				params.put(pairs[i].substring(0, pos), pairs[i].substring(pos + 1));
			}
		}
		String method = String.valueOf(query.get("method"));
		requestLog.add("remoteapi:" + method);
		StringBuilder json = new StringBuilder("{\"code\":");
		String userName = (String) params.get("userName");
		Properties u = userName == null ? null : (Properties) users.get(userName);
		if ("userManageService".equals(method)) {
			if (u != null || StringHelper.isEmpty(userName)) {
				json.append("-6");
			} else {
				Properties attrs = new Properties();
				attrs.setProperty("trueName", String.valueOf(params.get("firstName")));
				addUser(userName, String.valueOf(params.get("password")), attrs);
				json.append('0');
			}
		} else if ("qApplications".equals(method)) {
			json.append("0,\"coApps\":[");
			synchronized (coApps) {
				int n = 0;
				for (Iterator it = coApps.iterator(); it.hasNext(); n++) {
					json.append(n > 0 ? "," : "").append("{\"coAppName\":\"").append(it.next()).append("\"}");
				}
			}
			json.append(']');
		} else if ("assignAppsForUsers".equals(method)) {
			String[] names = String.valueOf(params.get("userNames")).split(",");
			for (int i = 0; i < names.length; i++) {
				if (users.containsKey(names[i])) {
					((Properties) users.get(names[i])).setProperty("coApps", String.valueOf(params.get("coAppNames")));
				}
			}
			json.append('0');
		} else if ("pwdReset".equals(method)) {
			u = (Properties) users.get(params.get("attrValue"));
			if (u == null) {
				json.append("-14");
			} else if (!u.getProperty("password").equals(params.get("oldPassword"))) {
				json.append("-6");
			} else {
				u.setProperty("password", String.valueOf(params.get("newPassword")));
				json.append('0');
			}
		} else if (u == null) {
			json.append("-14");
		} else if ("userQuery".equals(method)) {
			json.append(u.getProperty("password").equals(params.get("password")) ? "0" : "-116");
		} else if ("resetUserPwd".equals(method)) {
			u.setProperty("password", String.valueOf(params.get("newPwd")));
			json.append('0');
		} else if ("activeOrStopUser".equals(method)) {
			u.setProperty("active", String.valueOf(params.get("operator")));
			json.append('0');
		} else {
			json.append("-1");
		}
		json.append('}');
		byte[] answer = json.toString().getBytes(StandardCharsets.UTF_8);
		String enc = com.calbedor.gov.sysmgmt.user.idsutil.DesEncryptUtil.encryptToHex(
				java.util.Base64.getEncoder().encodeToString(answer).getBytes(StandardCharsets.UTF_8), REMOTE_API_KEY);
		byte[] body = ("0&" + enc).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * GET ?askGlobalSess=1&amp;askFrom=URL: opens an SSO session nobody has logged in with yet and
	 * sends the browser back to askFrom with its token (the application then logs the user in
	 * with it by command 4).
	 * <p>
	 * GET ?coAppName=B64&amp;coSessionId=B64&amp;surl=B64&amp;userName=..&amp;password=..: with
	 * good credentials the application session is logged in and the browser is sent to surl with
	 * the SSO token appended; without them 401.
	 */
	private void handleLoginPage(HttpExchange ex) throws IOException {
		Map params = parseQuery(ex.getRequestURI().getRawQuery());
		String askFrom = (String) params.get("askFrom");
		if ("1".equals(params.get("askGlobalSess")) && !StringHelper.isEmpty(askFrom)) {
			redirect(ex, askFrom, newToken(""));
			return;
		}
		String coSessionId = Base64Util.decode((String) params.get("coSessionId"));
		String surl = Base64Util.decode((String) params.get("surl"));
		String userName = (String) params.get("userName");
		Properties u = userName == null ? null : (Properties) users.get(userName);
		if (u == null || !u.getProperty("password").equals(params.get("password")) || StringHelper.isEmpty(coSessionId)
				|| StringHelper.isEmpty(surl)) {
			byte[] body = "login refused".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(401, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			return;
		}
		String token = newToken(userName);
		coSessions.put(coSessionId, token);
		redirect(ex, surl, token);
	}

	private static void redirect(HttpExchange ex, String url, String token) throws IOException {
		ex.getResponseHeaders().set("Location", url + (url.indexOf('?') >= 0 ? "&" : "?") + GSESSION_PARAM + "=" + token);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static Map parseQuery(String query) throws IOException {
		Map map = new HashMap();
		if (query == null) {
			return map;
		}
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int pos = pairs[i].indexOf('=');
			if (pos > 0) {
				map.put(URLDecoder.decode(pairs[i].substring(0, pos), "UTF-8"), URLDecoder.decode(pairs[i].substring(pos + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] buf = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(buf, read, length - read);
			if (n < 0) {
				return null;
			}
			read += n;
		}
		return buf;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
