/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One sync task of the gateway: its name, source (RdbConfig), target (TrsConfig, machines), run
 * policy and fields.
 */
public class AgentConfig implements Serializable {

	private String m_sTaskName;

	private long m_lCreateTime;

	private MachineData m_oVirtualView;

	private List<MachineData> m_lstMachines;

	private TrsConfig m_oTrsConfig;

	private RdbConfig m_oRdbConfig;

	private RunConfig m_oRunConfig;

	private List<FieldData> m_lstFields;

	private String m_sNodeSyncField;

	public String getTask_name() {
		return m_sTaskName;
	}

	public void setTask_name(String _sTaskName) {
		m_sTaskName = _sTaskName;
	}

	public void setCreate_time(long _lCreateTime) {
		m_lCreateTime = _lCreateTime;
	}

	public void setVirtual_view(MachineData _oVirtualView) {
		m_oVirtualView = _oVirtualView;
	}

	public void setMachine_list(List<MachineData> _lstMachines) {
		m_lstMachines = _lstMachines;
	}

	public void setTrsConfig(TrsConfig _oTrsConfig) {
		m_oTrsConfig = _oTrsConfig;
	}

	public RdbConfig getRdbConfig() {
		return m_oRdbConfig;
	}

	public void setRdbConfig(RdbConfig _oRdbConfig) {
		m_oRdbConfig = _oRdbConfig;
	}

	public RunConfig getRunConfig() {
		return m_oRunConfig;
	}

	public void setRunConfig(RunConfig _oRunConfig) {
		m_oRunConfig = _oRunConfig;
	}

	public List<FieldData> getField_list() {
		return m_lstFields;
	}

	public void setField_list(List<FieldData> _lstFields) {
		m_lstFields = _lstFields;
	}

	public String getNode_sync_field() {
		return m_sNodeSyncField;
	}

	public void setNode_sync_field(String _sNodeSyncField) {
		m_sNodeSyncField = _sNodeSyncField;
	}
}
