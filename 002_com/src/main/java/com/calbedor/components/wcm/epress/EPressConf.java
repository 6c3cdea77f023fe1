/*
 * Keeps a registry of e-press roots in a shared cache: one hash maps each key to a parent channel
 * id, and for each key a second cache entry maps page numbers to the keys of that parent's child
 * channels. The single instance, created lazily, loads the hash from a classpath properties file
 * on first use. add registers a key and writes the whole hash back to that file. getChannels
 * rebuilds an empty page map on demand, and notifyOnDelObj drops the entry whose parent was
 * deleted. Because all state lives in the cache, any code reading the same cache keys sees the
 * same registry.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.store.FileService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 电子报刊配置内容对象
 * <p>
 * <h1>参数说明：</h1>
 * <ul>
 * <li><b>hascoverpage</b>：是否包含Cover Page<br>
 * <b>值：</b>true,false<br>
 * <b>缺省：</b>false
 * </ul>
 */
public class EPressConf {
	/**
	 * When this attribute on the parent channel is exactly "true", page numbering starts at 0
	 * instead of 1.
	 */
	public static final String ATTR_HAS_COVERPAGE = "hascoverpage";	
	
	/**
	 * The path is tried first as given, from the classpath root, and then without the leading
	 * slash, relative to this class's package.
	 */
	private static final String TRSWCMEPRESS_CONF = "/TRSWCMEPress.properties";

	/**
	 * 缓存
	 */
	private static Cache cache = (Cache) DreamFactory
			.createObjectById("cache");

	/**
	 * 缓存前缀。
	 */
	private final String kEY_CHANNELS = "m_channels";

	private final String KEY_CONF = "m_conf";

	/**
	 * 私有构造方法
	 */
	private EPressConf() {
		// 加载电子报栏目配置信息
		load();
	}

	/**
	 * 电子报栏目列表-Cache<br>
	 * 返回缓存键名。
	 * 
	 * @return
	 */
	private String getFullChannelsKey(String key) {
		// For key "abc" this yields
		// "com.calbedor.components.wcm.epress.EPressConf.m_channels.abc", one cache entry per
		// registered key.
		return EPressConf.class.getName() + "." + kEY_CHANNELS + "." + key;
	}

	private String getFullConfKey() {
		// Names the single hash whose fields are registry keys and whose values are parent channel
		// ids as strings.
		return EPressConf.class.getName() + "." + KEY_CONF;
	}

	/**
	 * 类单例获取
	 * 
	 * @return 唯一实例
	 */
	public static final EPressConf instance() {
		// The holder class is initialized on the first call, so the constructor, and with it the
		// file load, runs once.
		return InstanceHolder.INSTANCE;
	}

	/**
	 * 添加一个电子报栏目<br>
	 * <b>注意：指定的电子报uuid不能重复。</b>
	 * 
	 * @param key
	 *            电子报栏目唯一标识
	 * @param parentid
	 *            电子报栏目ID
	 * @throws WCMException
	 *             若已存在或保存失败
	 */
	public void add(String key, int parentid) throws WCMException {
		// 判断电子报是否初始化
		if (cache.exists(this.getFullChannelsKey(key))) {
			throw new WCMException(
					10, "系统已存在标识为["
							+ key + "]的电子报频道");
		}
		// If the parent channel no longer exists, loadChannels removes the key and returns
		// normally, so save still runs.
		this.loadChannels(key, String.valueOf(parentid));

		// 更新配置文件
		this.save();
	}

	/**
	 * 通过发稿栏目名获取电子报栏目列表
	 * 
	 * @param key
	 *            电子报栏目名
	 * @return 电子报发布栏目列表
	 */
	public Map getChannels(String key) {
		if (!existsEPress(key)) {
			return null;
		}

		Map channels = (Map) cache.get(this.getFullChannelsKey(key));

		// A null map is returned as is; only an empty map triggers a rebuild from the parent id
		// stored in the hash. A WCMException is ignored, so the re-read may still give an empty
		// map.
		if (channels != null && channels.isEmpty()) {
			synchronized (channels) {
				try {
					loadChannels(key, (String) cache.hget(this
							.getFullConfKey(), key));// 使uuid===key
				} catch (WCMException e) {
				}
			}
			channels = (Map) cache.get(this.getFullChannelsKey(key));
		}

		return channels;
	}

	/**
	 * 通过发稿栏目ID获取电子报栏目列表
	 * 
	 * @param channelId
	 *            电子报栏目Id
	 * @return 电子报发布栏目列表
	 */
	public Map getChannels(int channelId) {
		if (!existsEPress(channelId)) {
			return null;
		}
		// The id only resolves when its decimal string is itself a field of the hash, so only
		// entries whose key equals their id, such as "12" to "12", are found by id.
		String sKey = this.getEPressKeyById(channelId);

		if (sKey != null) {
			return this.getChannels(sKey);
		}
		return null;
	}

	/**
	 * 检查电子报栏目是否已经被初始化<br>
	 * 
	 * @param uuid
	 *            栏目标识
	 * @return 存在否
	 */
	public boolean existsEPress(String uuid) {
		if (uuid == null) {
			return false;
		}

		// Returns true only when the field exists, parses as an int and findById returns a
		// channel; a parse or lookup exception gives false.
		String sId = (String) cache.hget(this.getFullConfKey(), uuid);
		Channel parent = null;
		if (sId != null) {
			try {
				parent = Channel.findById(Integer.parseInt(sId));
			} catch (Exception ex) {
			}
		}
		return parent == null ? false : true;
	}

	/**
	 * 检查电子报栏目是否已经被初始化<br>
	 * 
	 * @param channelId
	 *            稿件栏目Id
	 * @return 存在否
	 */
	public boolean existsEPress(int channelId) {
		Channel parent = null;
		// This checks for a hash field named by the id, not for the id among the stored values.
		if (cache.hexists(this.getFullConfKey(), String.valueOf(channelId))) {
			try {
				parent = Channel.findById(channelId);
			} catch (Exception ex) {
			}
		}
		return parent == null ? false : true;
	}

	/**
	 * 通过栏目Id获取电子报栏目的KEY
	 * 
	 * @param chnlId
	 *            栏目Id
	 * @return key
	 */
	private String getEPressKeyById(int chnlId) {
		String sValue = String.valueOf(chnlId);

		if (cache.hexists(this.getFullConfKey(), sValue)) {
			return sValue;
		}
		return null;
	}

	/**
	 * 加载电子报栏目配置
	 */
	private void load() {
		InputStream ins = null;
		try {
			Class clazz = getClass();
			ins = clazz.getResourceAsStream(TRSWCMEPRESS_CONF);
			if (ins == null) {
				ins = clazz.getResourceAsStream(TRSWCMEPRESS_CONF
						.substring(1));
			}
			Properties props = new Properties();
			// A missing file gives a null stream, which makes load throw. That exception and any
			// failure in one key end the load silently, and keys not yet read are skipped. Entries
			// already in the cache but absent from the file stay in place.
			props.load(ins);
			Iterator keysItr = props.keySet().iterator();
			String key = null;
			while (keysItr.hasNext()) {
				key = (String) keysItr.next();
				loadChannels(key, props.getProperty(key));
			}
			props.clear();
		} catch (Exception ex) {
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception exx) {
				}
			}
		}
	}

	/**
	 * 加载栏目配置到Cache
	 * 
	 * @param key
	 *            电子报栏目名称
	 * @param parent
	 *            电子报栏目Id
	 */
	private void loadChannels(String key, String parent) throws WCMException {
		// A non-numeric parent throws NumberFormatException, which is unchecked and reaches the
		// caller.
		int id = Integer.parseInt(parent);
		Channel channel = Channel.findById(id);
		if (channel == null) {
			// A missing parent channel removes only this key from the conf hash.
			removeConf(key);
			return;
		}
		// The hash field is written before the children are read, so the key counts as registered
		// even if reading them fails.
		cache.hset(getFullConfKey(), key, parent);

		List list = channel.getChildren(null);
		int size = list.size();
		Map channles = new HashMap(size + 1);

		boolean zHasCoverPage = "true".equals(channel.getAttributeValue(EPressConf.ATTR_HAS_COVERPAGE));
		
		for (int i = 0; i < size; i++) {
			channel = (Channel) list.get(i);
			
			if (channel != null) {
				if(zHasCoverPage) {
					// With three children A, B, C and a cover page the map is {"0":A,"1":B,"2":C};
					// without one it is {"1":A,"2":B,"3":C}. A null child leaves a gap in the
					// numbers.
					channles.put(String.valueOf(i), channel.getKey());
				} else {
					channles.put(String.valueOf((i + 1)), channel.getKey());
				}
			}
		}
		list.clear();
		cache.set(this.getFullChannelsKey(key), channles);
	}

	/**
	 * 从配置Cache中移除一个电子报标识
	 * 
	 * @param key
	 *            电子报栏目名称
	 */
	private void removeConf(String key) {
		// The hash is rebuilt by copying every other field, clearing it and writing the copies
		// back, so afterwards it equals the old hash minus this key.
		Map kept = new HashMap();
		for (Object field : cache.hkeys(getFullConfKey())) {
			if (!key.equals(field)) {
				kept.put(field, cache.hget(getFullConfKey(), field));
			}
		}
		cache.clear(getFullConfKey());
		for (Object field : kept.keySet()) {
			cache.hset(getFullConfKey(), (String) field, (String) kept.get(field));
		}
	}

	/**
	 * 重新加载配置
	 */
	public void reload() {
		this.load();
	}

	/**
	 * 保存电子报信息到配置文件
	 * 
	 * @throws WCMException
	 */
	private synchronized void save() throws WCMException {
		Properties props = new Properties();
		// Only the key-to-parent-id hash is written; the page maps are rebuilt from it by load.
		Set<Object> keySet = cache.hkeys(this.getFullConfKey());
		Iterator itrKeys = keySet.iterator();
		String propKey = null;

		while (itrKeys.hasNext()) {
			propKey = (String) itrKeys.next();
			props.setProperty(propKey,
					(String) cache.hget(this.getFullConfKey(), propKey));
		}

		OutputStream fos = null;
		try {
			Class clazz = getClass();
			URL confFile = clazz.getResource(TRSWCMEPRESS_CONF);
			// The file is located through the same leading-slash resource path; a missing resource
			// fails here and is rethrown as WCMException code 50.
			fos = new FileService(confFile.getFile()).getOutputStream();
			props.store(fos, CMyDateTime.now().toString("yyyy-MM-dd HH:mm"));

		} catch (Exception e) {
			throw new WCMException(50, "保存配置文件失败！",
					e);

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			props.clear();
		}
	}

	/**
	 * 类单例
	 */
	private static class InstanceHolder {
		static final EPressConf INSTANCE = new EPressConf();
	}

	/**
	 * 转换成XML形式
	 * 
	 * @param root
	 *            报刊节点
	 * @return XML节点
	 */
	public String toXml(String root) {
		// With root "paper" the output is
		// <papers><paper><desc>…</desc><uuid>key</uuid></paper>…</papers>, where uuid is the
		// registry key.
		if (root == null || root.trim().length() == 0) {
			root = "target";
		}

		StringBuffer buff = new StringBuffer(128);
		Set<Object> keySet = cache.hkeys(this
				.getFullConfKey());
		Iterator keysItr = keySet.iterator();
		String sKey = null, sId = null;
		int iId = 0;
		Channel channel = null;

		buff.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
		buff.append("<").append(root).append("s").append(">");
		while (keysItr.hasNext()) {
			sKey = (String) keysItr.next();
			sId = (String) cache.hget(this.getFullConfKey(), sKey);
			try {
				iId = Integer.parseInt(sId);
				channel = Channel.findById(iId);
			} catch (Exception ex) {
			}
			if (channel == null) {
				continue;
			}
			buff.append("<").append(root).append(">");
			// The description goes into CDATA so that markup characters in it do not break the
			// XML.
			buff.append("<desc><![CDATA[").append(channel.getDesc()).append(
					"]]></desc>");
			buff.append("<uuid>").append(sKey).append("</uuid>");
			buff.append("</").append(root).append(">");
		}
		buff.append("</").append(root).append("s").append(">");
		return buff.toString();
	}

	/**
	 * 电子报栏目ID集合
	 * 
	 * @return
	 */
	Iterator itrEPressChnlIds() {
		Set<Object> keySet = cache.hkeys(this.getFullConfKey());
		// The values are copied into a new map, so the iterator reads a snapshot of the parent ids
		// and not the live cache.
		HashMap m_conf = new HashMap(5, 0.2F);
		
		for(Object str :keySet) {
			m_conf.put(str, cache.hget(
					this.getFullConfKey(), str));
		}
		
		return m_conf.values().iterator();
	}

	/**
	 * 通知对象删除<br>
	 * 如果是电子报栏目，将删除对应配置
	 * 
	 * @param objDeleted
	 *            被删除对象
	 */
	public void notifyOnDelObj(BaseObj objDeleted) {
		if (objDeleted == null) {
			return;
		}
		// Only objects of WCM type 101 can be e-press parents here; all others are ignored.
		if (objDeleted.getWCMType() != 101) {
			return;
		}
		String id = String.valueOf(objDeleted.getId());

		// 清除电子报调用状态缓存
		Set<Object> keySet = cache.hkeys(this.getFullConfKey());
		Iterator itr = keySet.iterator();
		String key = null;
		while (itr.hasNext()) {
			key = (String) itr.next();
			// This compares the id with the parent id stored under each conf hash field.
			if (!id.equals((String) cache.hget(this.getFullConfKey(), key))) {
				continue;
			}
			// Only the first match is removed, both its hash field and its page map. The
			// properties file is not rewritten here; the next save writes the reduced hash.
			removeConf(key);
			cache.clear(this.getFullChannelsKey(key));
			break;
		}
	}
}
