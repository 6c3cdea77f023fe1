/*
 * Maps tag names to parser classes and creates a new parser on each lookup. The map is loaded
 * lazily, on the first static call, from the enabled TagBean records. Each name is stored
 * upper-cased with its class loaded by Class.forName, so lookups ignore case. The notify methods
 * keep the map in step with added, deleted and modified beans without a full reload. clear empties
 * the map and resets the loaded flag, so the next static call reloads it.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.components.common.publish.persistent.template.TagBeans;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

public class TagParserFactory implements IClearable {
	private static final Logger logger = Logger.getLogger(TagParserFactory.class
			.getName());

	private HashMap m_beansMap;
	/**
	 * Set only after refresh finishes without an exception; getInstance calls refresh while it is
	 * false.
	 */
	private boolean m_bLoaded = false;
	private static TagParserFactory s_instance = new TagParserFactory();

	/**
	 * 私有构造函数
	 */
	private TagParserFactory() {
		m_beansMap = new HashMap();
	}

	/**
	 * @see org.aton.container.IClearable#clear()
	 */
	public synchronized void clear() {
		logger.debug("to clear tag parser factory ...");

		m_beansMap.clear();
		m_bLoaded = false;
	}

	/**
	 * 刷新缓存
	 */
	public synchronized void refresh() throws WCMException {
		if (m_bLoaded) {
			// Emptying the map first drops entries for beans disabled or removed since the last
			// load.
			clear();
		}

		logger.debug("to refresh tag parser factory ...");

		TagBeans tagBeans = null;

		try {
			tagBeans = new TagBeans(User.getSystem());
			// Only records with ENABLED=1 are loaded.
			WCMFilter filter = new WCMFilter("", "ENABLED=1", "");
			tagBeans.open(filter);

			TagBean tagBean;
			for (int i = 0; i < tagBeans.size(); i++) {
				tagBean = (TagBean) tagBeans.getAt(i);

				if (tagBean != null) {
					pushTagBeanIntoCache(tagBean.getTagName(), tagBean
							.getTagBean());
				}
			}

			m_bLoaded = true;
		} catch (Exception ex) {
			logger.error("Failed to refresh the tag parser factory!", ex);
			throw new WCMException(1100,
					"Failed to refresh the tag parser factory!", ex);
		} finally {
			if (tagBeans != null) {
				// The record list is cleared whether or not loading succeeded.
				tagBeans.clear();
			}
		}
	}

	/**
	 * 把仓库Bean放入缓存中
	 * 
	 * @param sTagName
	 * @param sTagBeanClass
	 * @throws Exception
	 */
	private synchronized void pushTagBeanIntoCache(String sTagName, String sTagBeanClass)
			throws Exception {
		// A class that cannot be loaded is logged and skipped, not thrown, so one bad record does
		// not stop refresh; putting an existing name replaces its class.
		try {
			m_beansMap.put(sTagName.toUpperCase(),
					Class.forName(sTagBeanClass));

			logger.debug("TagBean <" + sTagName + "> is pushed into cache.");
		} catch (Exception ex) {
			logger.error("Failed to push tag bean <" + sTagName
					+ "> into cache!", ex);
		}
	}

	/**
	 * 按照仓库Bean的信息从缓存中删除信息
	 * 
	 * @param tagBean
	 */
	private synchronized void removeTagBeanFromCache(TagBean tagBean) {
		String sTagName = tagBean.getTagName();
		// keys are stored in upper case
		m_beansMap.remove(sTagName == null ? null : sTagName.toUpperCase());

		logger.debug("TagBean <" + sTagName + "> is removed from cache.");
	}

	/**
	 * 获取标签的解析类
	 * 
	 * @param tag
	 *            标签名
	 * @return Class 解析类
	 */
	public synchronized Class getTagParserClass(String tag) {
		return (Class) m_beansMap.get(tag.toUpperCase());
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return TagParserFactory
	 * @throws WCMException
	 */
	private static TagParserFactory getInstance() throws WCMException {
		// The flag is checked again inside the lock so concurrent first callers run refresh only
		// once; refresh synchronizes on the same instance, so the nested lock is reentrant.
		if (!s_instance.m_bLoaded) {
			synchronized (s_instance) {
				if (!s_instance.m_bLoaded) {
					s_instance.refresh();
				}
			}
		}

		return s_instance;
	}

	/**
	 * 判断指定的TAG名是否为嵌套TAG
	 */
	public static boolean isNestedTemplateTag(String tag) {
		// Matches "TRS_TEMPLATE" in any letter case; a null tag gives false.
		return "TRS_TEMPLATE".equalsIgnoreCase(tag);		
	}

	/**
	 * 根据指定的TAG名称创建置标解析器
	 * 
	 * @param tag
	 *            置标名
	 * @return ITagParser
	 * @throws WCMException
	 */
	public static ITagParser createParserByName(String tag)
			throws WCMException {
		Class parserCls = getInstance().getTagParserClass(tag);
		// A tag with no registered or loadable class fails with error 11.
		if (parserCls == null) {
			throw new WCMException(11,
					"Parser not found for tag <" + tag + ">");
		}

		try {
			// Each call returns a fresh parser made through the no-argument constructor.
			return (ITagParser) parserCls.newInstance();
		} catch (Exception ex) {
			throw new WCMException(11,
					"Failed to create new instance for parser class "
							+ parserCls.getName(), ex);
		}
	}

	/**
	 * 通知置标解析工厂，已增加了一个仓库Bean
	 * 
	 * @param tagBean
	 *            新增加的仓库Bean
	 * @throws WCMException
	 */
	public static void notifyOnTagBeanAdded(TagBean tagBean)
			throws WCMException {
		try {
			getInstance().pushTagBeanIntoCache(tagBean.getTagName(),
					tagBean.getTagBean());
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed push new tag bean into cache!", ex);
		}
	}

	/**
	 * 通知置标解析工厂，要删除某个仓库Bean
	 * 
	 * @param tagBean
	 *            待删除的仓库Bean
	 * @throws WCMException
	 */
	public static void notifyOnTagBeanDeleted(TagBean tagBean)
			throws WCMException {
		getInstance().removeTagBeanFromCache(tagBean);
	}

	/**
	 * 通知置标解析工厂，要编辑某个仓库Bean<br>
	 * 
	 * @param tagBean
	 *            待编辑的仓库Bean
	 * @throws WCMException
	 */
	public static void notifyOnTagBeanModified(TagBean tagBean)
			throws WCMException {
		try {
			TagParserFactory instance = getInstance();

			// On a rename, the entry under getTagName's name is removed and the bean is pushed
			// again under the new TAGNAME. It uses the new TAGBEAN class if that also changed,
			// else the current class. A class change alone overwrites the entry under the existing
			// name.
			if (tagBean.isChangeProperty("TAGNAME")) {
				instance.removeTagBeanFromCache(tagBean);

				if (tagBean.isChangeProperty("TAGBEAN")) {
					instance.pushTagBeanIntoCache((String) tagBean
							.getNewProperty("TAGNAME"), (String) tagBean
							.getNewProperty("TAGBEAN"));
				} else {
					instance.pushTagBeanIntoCache((String) tagBean
							.getNewProperty("TAGNAME"), tagBean
							.getTagBean());
				}
			} else if (tagBean.isChangeProperty("TAGBEAN")) {
				instance.pushTagBeanIntoCache(tagBean.getTagName(),
						(String) tagBean.getNewProperty("TAGBEAN"));
			}
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to update the cache when tag bean is modified!",
					ex);
		}
	}
}
