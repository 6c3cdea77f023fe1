/*
 * Stand-in for the remote gateway server that the gateway client (012/013_client) talks to: a plain
 * server on a loopback address that keeps sync tasks (their settings, fields and status) in memory
 * and reads table and view columns from the source database a task names (MySQL type, read with
 * the MariaDB driver). It runs no sync: there is no full-text server here, so every task stays
 * stopped with no runs. Protocol: see RobotDAOImpl. See README, part gateway.
 *
 * Start: GatewayServer <host> <port> <machine code> [work path]
 */
package com.calbedor.cis4.socket.server;

import com.calbedor.cis4.gateway.bean.AgentConfig;
import com.calbedor.cis4.gateway.bean.DbParams;
import com.calbedor.cis4.gateway.bean.DbStatus;
import com.calbedor.cis4.gateway.bean.FieldData;
import com.calbedor.cis4.gateway.bean.TaskStatus;
import com.calbedor.cis4.gateway.dao.impl.RobotDAOImpl;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GatewayServer implements Runnable {

	private static final Logger s_logger = Logger.getLogger(GatewayServer.class);

	/** Version text in the form the client parses ("... Gateway <major>.<minor> ..."). */
	public static final String VERSION = "TRS Gateway 1.0 Build 0 (stand-in)";

	/** Port of a MySQL source when its server is given without one. */
	private static final int MYSQL_PORT = 3306;

	private final ServerSocket m_oServerSocket;

	private final String m_sMachineCode;

	private final String m_sWorkPath;

	private final Map<String, AgentConfig> m_mapTasks = new LinkedHashMap<String, AgentConfig>();

	public GatewayServer(String _sHost, int _nPort, String _sMachineCode, String _sWorkPath) throws IOException {
		m_oServerSocket = new ServerSocket(_nPort, 50, InetAddress.getByName(_sHost));
		m_sMachineCode = _sMachineCode;
		m_sWorkPath = new File(_sWorkPath).getAbsolutePath();
	}

	public static void main(String[] _args) throws IOException {
		GatewayServer server = new GatewayServer(_args[0], Integer.parseInt(_args[1]), _args[2], _args.length > 3 ? _args[3] : ".");
		s_logger.info("gateway stand-in on " + _args[0] + ":" + server.getPort());
		server.run();
	}

	/** Serves in a daemon thread until close(). */
	public GatewayServer start() {
		Thread thread = new Thread(this, "gateway-stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public int getPort() {
		return m_oServerSocket.getLocalPort();
	}

	public void close() throws IOException {
		m_oServerSocket.close();
	}

	/** One call at a time, one call a connection. */
	public void run() {
		while (!m_oServerSocket.isClosed()) {
			try (Socket socket = m_oServerSocket.accept()) {
				socket.setSoTimeout(30000);
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				in.setObjectInputFilter(RobotDAOImpl.FILTER);
				Object[] request = (Object[]) in.readObject();
				Object[] answer = new Object[2];
				try {
					answer[1] = answer((String) request[1], (Object[]) request[2]);
				} catch (Exception e) {
					s_logger.warn("gateway stand-in: " + request[1] + " from " + request[0] + " failed", e);
					answer[0] = e.toString();
				}
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(answer);
				out.flush();
			} catch (Exception e) {
				if (!m_oServerSocket.isClosed()) {
					s_logger.warn("gateway stand-in: bad request", e);
				}
			}
		}
	}

	private Object answer(String _sCommand, Object[] _args) throws Exception {
		switch (_sCommand) {
		case "machineCode":
			return m_sMachineCode;
		case "serverVersion":
			return VERSION;
		case "workPath":
			return m_sWorkPath;
		case "loadedRdb": {
			DbStatus dbStatus = new DbStatus();
			for (Driver driver : Collections.list(DriverManager.getDrivers())) {
				dbStatus.setMysql(dbStatus.isMysql() || driver.acceptsURL("jdbc:mariadb:"));
			}
			return dbStatus;
		}
		case "gets":
			return new ArrayList<AgentConfig>(m_mapTasks.values());
		case "get":
			return m_mapTasks.get(_args[0]);
		case "add": {
			AgentConfig agentConfig = (AgentConfig) _args[0];
			return m_mapTasks.putIfAbsent(agentConfig.getTask_name(), agentConfig) == null;
		}
		case "delete":
			return m_mapTasks.remove(_args[0]) != null;
		case "taskStatus": {
			List<TaskStatus> statusList = new ArrayList<TaskStatus>();
			for (String sTaskName : m_mapTasks.keySet()) {
				statusList.add(new TaskStatus(sTaskName, 0, 0, 0));
			}
			return statusList;
		}
		case "table":
			return names((DbParams) _args[0], "TABLE");
		case "view":
			return names((DbParams) _args[0], "VIEW");
		case "tableColumn":
			return columns((DbParams) _args[0], ((DbParams) _args[0]).getTable());
		case "viewColumn":
			return columns((DbParams) _args[0], ((DbParams) _args[0]).getView());
		default:
			throw new IllegalArgumentException("unknown command " + _sCommand);
		}
	}

	private Connection connect(DbParams _oDbParams) throws SQLException {
		if (_oDbParams.getDbtype() != 5) {
			throw new SQLException("database type " + _oDbParams.getDbtype() + " is not served by the gateway stand-in (MySQL only)");
		}
		String sServer = _oDbParams.getDbserver();
		if (sServer.indexOf(':') < 0) {
			sServer = sServer + ":" + MYSQL_PORT;
		}
		return DriverManager.getConnection("jdbc:mariadb://" + sServer + "/" + _oDbParams.getDbdatabase(), _oDbParams.getDbuser(),
				_oDbParams.getDbpassword());
	}

	private List<String> names(DbParams _oDbParams, String _sType) throws SQLException {
		List<String> names = new ArrayList<String>();
		try (Connection conn = connect(_oDbParams);
				ResultSet rs = conn.getMetaData().getTables(_oDbParams.getDbdatabase(), null, "%", new String[] { _sType })) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		return names;
	}

	private List<FieldData> columns(DbParams _oDbParams, String _sName) throws SQLException {
		List<FieldData> fields = new ArrayList<FieldData>();
		try (Connection conn = connect(_oDbParams);
				ResultSet rs = conn.getMetaData().getColumns(_oDbParams.getDbdatabase(), null, _sName, "%")) {
			while (rs.next()) {
				fields.add(new FieldData(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
			}
		}
		return fields;
	}
}
