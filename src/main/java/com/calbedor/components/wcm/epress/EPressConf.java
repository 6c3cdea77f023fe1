/*
 * Keeps one shared table from configuration key to e-press channel id, read from a properties
 * resource, and for each key a map from page index to sub-channel key built from that channel's
 * children. Every load goes through loadChannels, which drops a key whose channel can no longer be
 * found. add registers a new key and writes the id table back to the resource file through save,
 * and reload empties both maps and reads the file again. Lookups by key or by id first check that
 * the channel still resolves, and notifyOnDelObj drops the entry of a deleted channel.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EPressConf {
	public static final String	ATTR_HAS_COVERPAGE	= "hascoverpage";

	/**
	 * The leading slash makes the lookup absolute on the classpath; load retries without it when
	 * nothing is found.
	 */
	private static final String	TRSWCMEPRESS_CONF	= "/TRSWCMEPress.properties";

	/**
	 * Conf key -> map of page index to sub-channel key.
	 */
	private final Map						m_channels		= new HashMap(5, .2F);

	/**
	 * Conf key -> e-press channel id.
	 */
	private final Map						m_conf			= new HashMap(5, .2F);

	private EPressConf() {
		load();
	}

	/**
	 * Holder idiom: the instance, and with it the first load of the file, is created on the first
	 * call to instance(), and class initialization runs that only once.
	 */
	private static class InstanceHolder {
		static final EPressConf	INSTANCE	= new EPressConf();
	}

	public static final EPressConf instance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Yields only keys whose channel was found when it was loaded or added.
	 */
	public Iterator keys() {
		return m_channels.keySet().iterator();
	}

	public void add(String key, int channel_id) throws WCMException {
		// A key already present is rejected. If the id does not resolve, loadChannels stores
		// nothing, yet save still runs and writes the current table.
		if (m_channels.containsKey(key))
			throw new WCMException(10,
					"\u7cfb\u7edf\u5df2\u5b58\u5728\u6807\u8bc6\u4e3a[" + key + "]\u7684\u7535\u5b50\u62a5\u9891\u9053");
		loadChannels(key, String.valueOf(channel_id));
		save();
	}

	/**
	 * Returns the page index to sub-channel key map of the given e-press,
	 * reloading it when empty.
	 */
	public Map getChannels(String key) {
		// Answers null when the key is unknown or its channel cannot be found.
		if (!existsEPress(key))
			return null;
		Map map = (Map) m_channels.get(key);
		// A missing map comes back as null and a non-empty one as it is; only an empty map (no
		// children when it was loaded) triggers a reload, locked on that map.
		if (map == null || !map.isEmpty())
			return map;
		synchronized (map) {
			try {
				loadChannels(key, (String) m_conf.get(key));
			} catch (WCMException e) {
			}
		}
		// A failed reload leaves the stored map as it was, so the caller gets the empty map back.
		return (Map) m_channels.get(key);
	}

	public Map getChannels(int channel_id) {
		if (!existsEPress(channel_id))
			return null;
		// The key search runs only after existsEPress has found the id among the stored values.
		String key = getEPressKeyById(channel_id);
		return key != null ? getChannels(key) : null;
	}

	public boolean existsEPress(String confKey) {
		if (confKey == null)
			return false;
		// Both overloads return true only when the configured id also resolves to a Channel; any
		// lookup exception, such as an id that does not parse, counts as missing.
		String channelId = (String) m_conf.get(confKey);
		Channel chnl = null;
		if (channelId != null) {
			try {
				chnl = Channel.findById(Integer.parseInt(channelId));
			} catch (Exception e) {
			}
		}
		return chnl != null;
	}

	public boolean existsEPress(int channel_id) {
		Channel chnl = null;
		// The match is on the string form, so the id 42 matches only the stored text "42" and not
		// "042".
		if (m_conf.containsValue(String.valueOf(channel_id))) {
			try {
				chnl = Channel.findById(channel_id);
			} catch (Exception e) {

			}
		}
		return chnl != null;
	}

	private String getEPressKeyById(int channel_id) {
		final String val = String.valueOf(channel_id);
		String key = null;
		// Linear scan: if several keys hold the same id, whichever the HashMap yields first wins.
		for (Iterator itr = m_conf.keySet().iterator(); itr.hasNext();) {
			String tmp = (String) itr.next();
			if (val.equals(m_conf.get(tmp))) {
				key = tmp;
				break;
			}
		}
		return key;
	}

	private void load() {
		InputStream is = null;
		try {
			Class clazz = this.getClass();
			is = clazz.getResourceAsStream(TRSWCMEPRESS_CONF);
			if (is == null)
				is = clazz.getResourceAsStream(TRSWCMEPRESS_CONF.substring(1));
			Properties prop = new Properties();
			// If neither lookup found the resource, load fails on the null stream and the instance
			// starts empty. Any exception stops the loop, but entries read before it stay.
			prop.load(is);
			String key = null;
			for (Iterator itr = prop.keySet().iterator(); itr.hasNext();) {
				key = (String) itr.next();
				loadChannels(key, prop.getProperty(key));
			}
			prop.clear();
			prop = null;
		} catch (Exception _ex) {
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
				}
		}
	}

	private void loadChannels(String key, String channel_id)
			throws WCMException {
		// A non-numeric id throws NumberFormatException, which is unchecked and propagates to the
		// caller.
		Channel chnl = Channel.findById(Integer.parseInt(channel_id));
		if (chnl == null) {// channel no longer exists: drop it from the conf
			m_conf.remove(key);
			return;
		}
		// Stored only after the channel is confirmed, so at load time the table holds only ids
		// that resolve.
		m_conf.put(key, channel_id);

		List subchnls = chnl.getChildren(null);
		int len = subchnls.size();
		Map links = new HashMap(len + 1);
		String value = chnl.getAttributeValue(ATTR_HAS_COVERPAGE);
		// Only the exact string "true" enables the cover page. For children A, B and C this gives
		// pages 0, 1 and 2; without a cover page it gives 1, 2 and 3.
		boolean hasCoverPage = "true".equals(value);

		// with a cover page, page numbering starts at 0, otherwise at 1
		for (int i = 0; i < len; i++) {
			Channel subchnl = (Channel) subchnls.get(i);
			// A null child still uses up its index, which leaves a gap in the numbering.
			if (subchnl != null) {
				if (hasCoverPage) {
					links.put(String.valueOf(i), subchnl.getKey());
				} else {
					links.put(String.valueOf(i + 1), subchnl.getKey());
				}			}
		}
		subchnls.clear();
		// put replaces any earlier map for the key, which is how a reload in getChannels takes
		// effect.
		m_channels.put(key, links);
	}

	public void reload() {
		// Both maps are emptied first so that keys removed from the file disappear; load then
		// rebuilds them.
		m_channels.clear();
		m_conf.clear();
		load();
	}

	/**
	 * Writes {@link #m_conf} back to the properties file.
	 */
	private synchronized void save() throws WCMException {
		Properties prop = new Properties();
		String key = null;
		// Only the id table is written; page maps are always rebuilt from the channel children.
		for (Iterator itr = m_conf.keySet().iterator(); itr.hasNext();) {
			key = (String) itr.next();
			prop.setProperty(key, (String) m_conf.get(key));
		}

		FileOutputStream fos = null;
		try {
			URL url = getClass().getResource(TRSWCMEPRESS_CONF);
			// Writes to the file path of the classpath resource. A missing resource or one inside
			// an archive fails here and is rethrown as WCMException.
			fos = new FileOutputStream(url.getFile());
			prop.store(fos, CMyDateTime.now().toString("yyyy-MM-dd HH:mm"));
		} catch (Exception e) {
			throw new WCMException(50, "\u4fdd\u5b58\u914d\u7f6e\u6587\u4ef6\u5931\u8d25\uff01", e);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
			prop.clear();
		}
	}

	/**
	 * Lists the configured e-presses with their description and key.
	 */
	public String toXml(String root) {
		// A blank root falls back to "target", giving targets as the list element and target for
		// each entry.
		if (root == null || root.trim().length() == 0)
			root = "target";
		StringBuffer sb = new StringBuffer(128);
		Iterator itr = m_conf.keySet().iterator();
		String channelId = null;
		String key = null;
		Channel chnl = null;
		sb.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");

		sb.append("<").append(root).append("s").append(">");
		while (itr.hasNext()) {
			key = (String) itr.next();
			channelId = (String) m_conf.get(key);
			try {
				chnl = Channel.findById(Integer.parseInt(channelId));
			} catch (Exception e) {
			}
			// Keys whose channel lookup returns null are left out of the list.
			if (chnl == null)
				continue;
			sb.append("<").append(root).append(">");
			// -----------cut into description-------------
			sb.append("<desc><![CDATA[").append(chnl.getDesc()).append("]]>");
			sb.append("</desc>");
			// ---------------------------------------------
			sb.append("<uuid>").append(key).append("</uuid>");
			sb.append("</").append(root).append(">");
		}
		sb.append("</").append(root).append("s").append(">");
		return sb.toString();
	}

	/**
	 * Package-private; yields the stored channel id strings that the history worker iterates.
	 */
	Iterator itrEPressChnlIds() {
		return m_conf.values().iterator();
	}

	/**
	 * Removes a deleted channel from the e-press configuration.
	 * 
	 * @param obj
	 */
	public void notifyOnDelObj(BaseObj obj) {
		// Only Channel objects are handled; null and other types are ignored.
		if (obj == null || obj.getWCMType() != Channel.OBJ_TYPE)
			return;
		String id = String.valueOf(obj.getId());
		if (m_conf.containsValue(id)) {
			Iterator itr = m_conf.keySet().iterator();
			String key = null;
			while (itr.hasNext()) {
				key = (String) itr.next();
				if (id.equals(m_conf.get(key))) {
					// The break right after the removal keeps the iterator from advancing over the
					// changed map, and only the first key holding that id is removed.
					m_conf.remove(key);
					Map map = (Map) m_channels.remove(key);
					if (map != null) {
						map.clear();
						map = null;
					}
					break;
				}
			}
		}
	}
}
