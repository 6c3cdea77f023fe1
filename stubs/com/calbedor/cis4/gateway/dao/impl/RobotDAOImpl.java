/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.dao.impl;

import com.calbedor.cis4.gateway.dao.IRobotDAO;
import com.calbedor.cis4.socket.config.RobotConfig;
import com.calbedor.cis4.util.ExceptionUtil;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One socket connection per call to RobotConfig's host and port. Object streams: the request is
 * Object[] {robot id, command, Object[] arguments}, the answer Object[] {error text or null,
 * result}. Only gateway beans, strings, numbers and lists are read back.
 */
public class RobotDAOImpl implements IRobotDAO {

	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config
			.createFilter("com.calbedor.cis4.gateway.bean.*;java.lang.*;java.util.*;!*");

	private RobotConfig m_oRobotConfig;

	public void setRobotConfig(RobotConfig _oRobotConfig) {
		m_oRobotConfig = _oRobotConfig;
	}

	public String getMachineCode() throws ExceptionUtil {
		return (String) call("machineCode");
	}

	public Object call(String _sCommand, Object... _args) throws ExceptionUtil {
		String sAddress = m_oRobotConfig.getRobothost() + ":" + m_oRobotConfig.getRobotport();
		Object[] answer;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(m_oRobotConfig.getRobothost(), m_oRobotConfig.getRobotport()),
					m_oRobotConfig.getRobotvalue());
			socket.setSoTimeout(m_oRobotConfig.getRobotvalue());
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new Object[] { m_oRobotConfig.getRobotid(), _sCommand, _args });
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			in.setObjectInputFilter(FILTER);
			answer = (Object[]) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new ExceptionUtil("gateway " + sAddress + " did not answer " + _sCommand, e);
		}
		if (answer[0] != null) {
			throw new ExceptionUtil("gateway " + sAddress + " refused " + _sCommand + ": " + answer[0]);
		}
		return answer[1];
	}
}
