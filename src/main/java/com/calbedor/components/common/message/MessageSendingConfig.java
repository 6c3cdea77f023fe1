/*
 * Holds one configured message sending method as a plain bean: a name, a description and a worker
 * id. MessageSendingMapper reads these from configuration and keys each worker by its upper-cased
 * name.
 */
package com.calbedor.components.common.message;

import com.calbedor.infra.config.persistent.IConfigElement;

public class MessageSendingConfig implements IConfigElement {
	private String m_sName;
	private String m_sDescription;
	private String m_sWorker;

	public void setName(String name) {
		m_sName = name;
	}

	public String getName() {
		return m_sName;
	}

	public String getDescription() {
		return m_sDescription;
	}

	public void setDescription(String description) {
		m_sDescription = description;
	}

	public String getWorker() {
		return m_sWorker;
	}

	public void setWorker(String worker) {
		m_sWorker = worker;
	}
}
