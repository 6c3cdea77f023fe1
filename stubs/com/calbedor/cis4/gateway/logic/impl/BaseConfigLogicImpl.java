/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.logic.impl;

import com.calbedor.cis4.gateway.bean.AgentConfig;
import com.calbedor.cis4.gateway.bean.DbParams;
import com.calbedor.cis4.gateway.bean.DbStatus;
import com.calbedor.cis4.gateway.bean.FieldData;
import com.calbedor.cis4.gateway.bean.TaskStatus;
import com.calbedor.cis4.gateway.dao.IRobotDAO;
import com.calbedor.cis4.socket.config.RobotConfig;
import com.calbedor.cis4.util.ExceptionUtil;

import java.util.List;

/**
 * The gateway's task and source calls, each one command to the gateway through the IRobotDAO
 * (set the DAO before the RobotConfig).
 */
@SuppressWarnings("unchecked")
public class BaseConfigLogicImpl {

	private IRobotDAO m_oRobotDAO;

	public void setRobotDAO(IRobotDAO _oRobotDAO) {
		m_oRobotDAO = _oRobotDAO;
	}

	public void setRobotConfig(RobotConfig _oRobotConfig) {
		m_oRobotDAO.setRobotConfig(_oRobotConfig);
	}

	/** Adds a task; false if the gateway has a task of that name. */
	public boolean add(AgentConfig _oAgentConfig) throws ExceptionUtil {
		return (Boolean) m_oRobotDAO.call("add", _oAgentConfig);
	}

	/** The task of that name, or null. */
	public AgentConfig get(String _sTaskName) throws ExceptionUtil {
		return (AgentConfig) m_oRobotDAO.call("get", _sTaskName);
	}

	public List<AgentConfig> gets() throws ExceptionUtil {
		return (List<AgentConfig>) m_oRobotDAO.call("gets");
	}

	/** Deletes a task; false if there was none of that name. */
	public boolean delete(String _sTaskName) throws ExceptionUtil {
		return (Boolean) m_oRobotDAO.call("delete", _sTaskName);
	}

	public List<TaskStatus> getTaskStatus() throws ExceptionUtil {
		return (List<TaskStatus>) m_oRobotDAO.call("taskStatus");
	}

	public String getServerVersion() throws ExceptionUtil {
		return (String) m_oRobotDAO.call("serverVersion");
	}

	public DbStatus getLoadedRdb() throws ExceptionUtil {
		return (DbStatus) m_oRobotDAO.call("loadedRdb");
	}

	public String getWorkPath() throws ExceptionUtil {
		return (String) m_oRobotDAO.call("workPath");
	}

	/** Table names of the source database. */
	public List<String> getTable(DbParams _oDbParams) throws ExceptionUtil {
		return (List<String>) m_oRobotDAO.call("table", _oDbParams);
	}

	/** View names of the source database. */
	public List<String> getView(DbParams _oDbParams) throws ExceptionUtil {
		return (List<String>) m_oRobotDAO.call("view", _oDbParams);
	}

	/** Columns of DbParams' table. */
	public List<FieldData> getTableColumn(DbParams _oDbParams) throws ExceptionUtil {
		return (List<FieldData>) m_oRobotDAO.call("tableColumn", _oDbParams);
	}

	/** Columns of DbParams' view. */
	public List<FieldData> getViewColumn(DbParams _oDbParams) throws ExceptionUtil {
		return (List<FieldData>) m_oRobotDAO.call("viewColumn", _oDbParams);
	}
}
