package com.calbedor.zabbix.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN for the monitoring server's JSON-RPC API (zabbix.ApiUrl of zabbix.properties) that the client in
 * stubs/com/zabbix4j calls: a plain HTTP server on loopback answering user.login (the user and password it was
 * given), the host groups (hostgroup.get, create, update, delete), kept in memory, and this machine's CPU and network
 * figures: item.get finds the items of host 1 (this machine, in group 1) by key (system.cpu.util[,idle],
 * net.if.in[eth0], net.if.out[eth0]), history.get answers the figures read so far from /proc/stat and /proc/net/dev
 * (eth0 or else the first interface), one new reading each call. Other methods are answered with a JSON-RPC error. Run alone:
 * {@code java com.calbedor.zabbix.standin.ZabbixStandInServer [port]}.
 */
public class ZabbixStandInServer {
	private final HttpServer m_oServer;

	private final String m_sUser;

	private final String m_sPassword;

	private final Map<Integer, String> m_mGroups = new TreeMap<Integer, String>();

	private int m_nNextGroupId = 2;

	private String m_sToken;

	/** This machine's items: id to key. */
	private static final Map<Integer, String> ITEMS = new LinkedHashMap<Integer, String>();
	static {
		ITEMS.put(11, "system.cpu.util[,idle]");
		ITEMS.put(12, "net.if.in[eth0]");
		ITEMS.put(13, "net.if.out[eth0]");
	}

	/** The readings answered so far: item id to [clock, value] rows. */
	private final Map<Integer, List<String[]>> m_mHistory = new TreeMap<Integer, List<String[]>>();

	private long[] m_lastCpu;

	public ZabbixStandInServer(String _sHost, int _nPort, String _sUser, String _sPassword) throws IOException {
		m_sUser = _sUser;
		m_sPassword = _sPassword;
		m_mGroups.put(1, InetAddress.getLocalHost().getHostName());
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(_sHost), _nPort), 0);
		m_oServer.createContext("/", this::handle);
	}

	public static void main(String[] _args) throws Exception {
		ZabbixStandInServer server = new ZabbixStandInServer("127.0.0.1", _args.length > 0 ? Integer.parseInt(_args[0]) : 2008, "Admin", "zabbix");
		server.start();
	}

	public void start() {
		m_oServer.start();
	}

	public void stop() {
		m_oServer.stop(0);
	}

	/** @return the host groups kept, id to name */
	public synchronized Map<Integer, String> getGroups() {
		return new TreeMap<Integer, String>(m_mGroups);
	}

	/** @return the readings answered so far for the item, as [clock, value] rows */
	public synchronized List<String[]> getHistory(int _nItemId) {
		List<String[]> rows = m_mHistory.get(_nItemId);
		return rows == null ? new ArrayList<String[]>() : new ArrayList<String[]>(rows);
	}

	/** A reading of this machine: the CPU's idle share (since the last reading) or the bytes the interface moved. */
	private String read(int _nItemId) throws IOException {
		if (_nItemId == 11) {
			String[] f = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
			long[] cpu = new long[2];
			for (int i = 1; i < f.length && i < 9; i++)
				cpu[0] += Long.parseLong(f[i]);
			cpu[1] = Long.parseLong(f[4]) + Long.parseLong(f[5]);
			long[] last = m_lastCpu == null ? new long[2] : m_lastCpu;
			m_lastCpu = cpu;
			return cpu[0] == last[0] ? "100.0" : String.valueOf(100.0 * (cpu[1] - last[1]) / (cpu[0] - last[0]));
		}
		String[] chosen = null;
		for (String sLine : Files.readAllLines(Paths.get("/proc/net/dev"))) {
			if (!sLine.contains(":"))
				continue;
			String[] f = sLine.trim().split("[:\\s]+");
			if (chosen == null || "eth0".equals(f[0]))
				chosen = f;
		}
		return chosen[_nItemId == 12 ? 1 : 9];
	}

	private synchronized Object answer(String _sMethod, Object _params, String _sAuth) {
		if ("user.login".equals(_sMethod)) {
			JSONObject p = (JSONObject) _params;
			String sUser = p.containsKey("user") ? p.getString("user") : p.getString("username");
			if (!m_sUser.equals(sUser) || !m_sPassword.equals(p.getString("password")))
				throw new IllegalArgumentException("Login name or password is incorrect.");
			m_sToken = UUID.randomUUID().toString().replace("-", "");
			return m_sToken;
		}
		if (m_sToken == null || !m_sToken.equals(_sAuth))
			throw new IllegalArgumentException("Not authorised.");
		JSONArray ids = new JSONArray();
		if ("item.get".equals(_sMethod)) {
			JSONObject p = (JSONObject) _params;
			String sKey = p.getJSONObject("search") == null ? "" : p.getJSONObject("search").getString("key_");
			JSONArray items = new JSONArray();
			for (Map.Entry<Integer, String> e : ITEMS.entrySet()) {
				// Without hostids no item is found here, where Zabbix returns all items. Ids sent
				// as strings ("1") also match nothing here, though Zabbix takes ids as numbers or
				// strings.
				if (p.getJSONArray("hostids") != null && p.getJSONArray("hostids").contains(1) && e.getValue().contains(sKey)) {
					JSONObject item = new JSONObject();
					item.put("itemid", String.valueOf(e.getKey()));
					item.put("hostid", "1");
					item.put("key_", e.getValue());
					items.add(item);
				}
			}
			return items;
		} else if ("history.get".equals(_sMethod)) {
			JSONArray rows = new JSONArray();
			for (Object oId : ((JSONObject) _params).getJSONArray("itemids")) {
				int nId = Integer.parseInt(String.valueOf(oId));
				if (!ITEMS.containsKey(nId))
					continue;
				List<String[]> history = m_mHistory.computeIfAbsent(nId, k -> new ArrayList<String[]>());
				try {
					history.add(new String[] { String.valueOf(System.currentTimeMillis() / 1000), read(nId) });
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				for (String[] h : history) {
					JSONObject row = new JSONObject();
					row.put("itemid", String.valueOf(nId));
					row.put("clock", h[0]);
					row.put("value", h[1]);
					rows.add(row);
				}
			}
			return rows;
		} else if ("hostgroup.get".equals(_sMethod)) {
			JSONArray groups = new JSONArray();
			for (Map.Entry<Integer, String> e : m_mGroups.entrySet()) {
				JSONObject g = new JSONObject();
				g.put("groupid", String.valueOf(e.getKey()));
				g.put("name", e.getValue());
				groups.add(g);
			}
			return groups;
		} else if ("hostgroup.create".equals(_sMethod)) {
			int nId = m_nNextGroupId++;
			m_mGroups.put(nId, ((JSONObject) _params).getString("name"));
			ids.add(String.valueOf(nId));
		} else if ("hostgroup.update".equals(_sMethod)) {
			JSONObject p = (JSONObject) _params;
			m_mGroups.put(p.getIntValue("groupid"), p.getString("name"));
			ids.add(p.getString("groupid"));
		} else if ("hostgroup.delete".equals(_sMethod)) {
			for (Object id : (JSONArray) _params) {
				m_mGroups.remove(Integer.valueOf(String.valueOf(id)));
				ids.add(String.valueOf(id));
			}
		} else {
			throw new UnsupportedOperationException("Method not supported by the stand-in: " + _sMethod);
		}
		JSONObject result = new JSONObject();
		result.put("groupids", ids);
		return result;
	}

	private void handle(HttpExchange _ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = _ex.getRequestBody();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		JSONObject request = JSON.parseObject(buf.toString("UTF-8"));
		JSONObject response = new JSONObject();
		response.put("jsonrpc", "2.0");
		response.put("id", request.get("id"));
		try {
			response.put("result", answer(request.getString("method"), request.get("params"), request.getString("auth")));
		} catch (RuntimeException e) {
			JSONObject error = new JSONObject();
			// Every failure here gets code -32602, even an unknown method; Zabbix answers an
			// unknown method with -32601 "Method not found."
			error.put("code", -32602);
			error.put("message", "Invalid params.");
			error.put("data", e.getMessage());
			response.put("error", error);
		}
		byte[] answer = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		_ex.getResponseHeaders().set("Content-Type", "application/json");
		_ex.sendResponseHeaders(200, answer.length);
		_ex.getResponseBody().write(answer);
		_ex.close();
	}
}
