/*
 * Maps a send-type name to a worker id, loaded lazily from the configured MessageSendingConfig
 * objects. The first call to getWorker or getMsgSendingConfigs runs the synchronized load, which
 * fills both an array of all configs and a map keyed by upper-cased name. clear empties the map
 * and resets the loaded flag, so the next call reloads from configuration.
 */
package com.calbedor.components.common.message;

import com.calbedor.DreamFactory;
import com.calbedor.infra.config.XMLConfigServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aton.container.IClearable;

/**
 * @exclude 内部类
 */
public class MessageSendingMapper implements IClearable {
	private Map m_hmNamedWorkers = null;
	private MessageSendingConfig m_arMsgSendingConfigs[] = null;
	private boolean m_bLoaded = false;

	public MessageSendingMapper() {
		m_hmNamedWorkers = new HashMap(3);
	}

	public static MessageSendingMapper getInstance() {
		return (MessageSendingMapper) DreamFactory
				.createObjectById("MessageSendingMapper");
	}

	synchronized private void load() {
		// Checked again under the lock, so a thread that waited for another thread's load does not
		// load twice.
		if (m_bLoaded)
			return;
		List msgWorkers = XMLConfigServer.getInstance().getConfigObjects(
				MessageSendingConfig.class);
		int nCount = msgWorkers.size();
		m_arMsgSendingConfigs = new MessageSendingConfig[nCount];
		for (int i = 0; i < nCount; i++) {
			MessageSendingConfig dsc = (MessageSendingConfig) msgWorkers.get(i);
			m_arMsgSendingConfigs[i] = dsc;
			// Upper-casing the key makes lookup case-insensitive, so "Email" and "EMAIL" resolve
			// alike. A later config with the same name replaces an earlier one in the map, but
			// both stay in the array.
			m_hmNamedWorkers.put(dsc.getName().toUpperCase(), dsc.getWorker());
		}
		m_bLoaded = true;
	}

	public String getWorker(String sDocSenderName) {
		if (sDocSenderName == null)
			return null;
		if (!m_bLoaded)
			load();
		return (String) m_hmNamedWorkers
				.get(sDocSenderName.toUpperCase());
	}

	public void clear() {
		if (m_hmNamedWorkers != null)
			m_hmNamedWorkers.clear();
		m_bLoaded = false;
	}
	
	public MessageSendingConfig[] getMsgSendingConfigs() {
		if (!m_bLoaded)
			load();
		return m_arMsgSendingConfigs;
	}
}
