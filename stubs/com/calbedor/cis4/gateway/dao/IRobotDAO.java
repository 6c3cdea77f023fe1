/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.dao;

import com.calbedor.cis4.socket.config.RobotConfig;
import com.calbedor.cis4.util.ExceptionUtil;

/**
 * Talks to the gateway named by a RobotConfig.
 */
public interface IRobotDAO {

	public void setRobotConfig(RobotConfig _oRobotConfig);

	/**
	 * The gateway's machine code.
	 */
	public String getMachineCode() throws ExceptionUtil;

	/**
	 * Sends one command with its arguments and returns the gateway's answer; a refusal or no
	 * answer throws.
	 */
	public Object call(String _sCommand, Object... _args) throws ExceptionUtil;
}
