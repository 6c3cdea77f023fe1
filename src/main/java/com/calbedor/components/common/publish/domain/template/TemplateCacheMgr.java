package com.calbedor.components.common.publish.domain.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 按名称查找模板的缓存管理器。<br>
 * 模板名称在一个根目录（站点）内使用；同名模板可存在于不同的栏目中，查找时取离指定目录最近的
 * 那个（模板所在目录为指定目录或其上级目录）。缓存保存"根类型.根ID.名称"到模板ID列表的映射，
 * 模板新增、修改、删除时清除对应的缓存项。由DreamFactory以"TemplateCacheMgr"创建。
 */
public class TemplateCacheMgr implements ICacheMgr
{
	private static Logger logger = Logger.getLogger(TemplateCacheMgr.class);

	/** 缓存：根类型.根ID.名称(小写) -> 模板ID数组 */
	private Map m_hTemplateIds = new ConcurrentHashMap();

	public TemplateCacheMgr()
	{
	}

	/**
	 * 查找指定目录可以使用的指定名称的模板
	 * 
	 * @param _folder
	 *            引用模板的目录（站点或栏目）
	 * @param _sTemplateName
	 *            模板名称
	 * @return 模板对象，找不到时返回null
	 * @throws WCMException
	 */
	public Template lookupByName(IPublishFolder _folder, String _sTemplateName) throws WCMException
	{
		// The name is trimmed before both the lookup and the key.
		if (_folder == null || _sTemplateName == null || (_sTemplateName = _sTemplateName.trim()).length() == 0)
			return null;

		// Entries are kept per root, so every folder of a site shares one cached id list per name.
		IPublishFolder root = _folder.isRoot() ? _folder : _folder.getRoot();
		if (root == null)
			return null;

		int[] pIds = getTemplateIds(root.getType(), root.getId(), _sTemplateName);
		if (pIds.length == 0)
			return null;

		Template[] pTemplates = new Template[pIds.length];
		for (int i = 0; i < pIds.length; i++)
		{
			// Ids whose template cannot be found give null entries, which the loop below skips.
			pTemplates[i] = Template.findById(pIds[i]);
		}

		// 从指定目录开始逐级向上，取所在目录最近的模板
		IPublishFolder current = _folder;
		// The nearest folder wins. Example: folder C under B under root A, with same-name
		// templates in A and B, returns B's template.
		while (current != null)
		{
			for (int i = 0; i < pTemplates.length; i++)
			{
				Template template = pTemplates[i];
				if (template != null && template.getFolderType() == current.getType()
						&& template.getFolderId() == current.getId())
					return template;
			}
			// The walk stops at the root, so a same-name template in a folder that is not an
			// ancestor is never returned.
			if (current.isRoot())
				break;
			current = current.getParent();
		}
		return null;
	}

	private int[] getTemplateIds(int _nRootType, int _nRootId, String _sTemplateName) throws WCMException
	{
		String sKey = makeKey(_nRootType, _nRootId, _sTemplateName);
		// Empty arrays are cached too, so a name with no template stays a miss until an add or
		// modify clears the entry.
		int[] pIds = (int[]) m_hTemplateIds.get(sKey);
		if (pIds != null)
			return pIds;

		// The key is lower-cased but the query uses the name as passed, so names differing only in
		// case share the entry filled by the first lookup.
		WCMFilter filter = new WCMFilter("", "ROOTTYPE=? AND ROOTID=? AND TEMPNAME=?", "");
		filter.addSearchValues(_nRootType);
		filter.addSearchValues(_nRootId);
		filter.addSearchValues(_sTemplateName);
		Templates templates = Templates.openWCMObjs(User.getSystem(), filter);
		pIds = new int[templates.size()];
		for (int i = 0; i < pIds.length; i++)
		{
			pIds[i] = templates.getIdAt(i);
		}
		m_hTemplateIds.put(sKey, pIds);
		return pIds;
	}

	private String makeKey(int _nRootType, int _nRootId, String _sTemplateName)
	{
		return _nRootType + "." + _nRootId + "." + _sTemplateName.trim().toLowerCase();
	}

	/**
	 * 缓存按需加载，初始化时不做处理
	 */
	public boolean init() throws WCMException
	{
		return true;
	}

	public boolean reinit() throws WCMException
	{
		clear();
		return init();
	}

	public void clear()
	{
		m_hTemplateIds.clear();
	}

	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException
	{
		removeCacheOf(_oObjAdded);
	}

	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) throws WCMException
	{
		removeCacheOf(_oObjDeleted);
	}

	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) throws WCMException
	{
		// 名称可能已修改，旧名称对应的缓存项无法从对象上得到，因此全部清除
		if (_oObjModified instanceof Template)
			clear();
	}

	private void removeCacheOf(BaseObj _obj)
	{
		if (!(_obj instanceof Template))
		{
			logger.error("Listener[" + getClass() + I18NMessage.get(TemplateCacheMgr.class, "TemplateCacheMgr.label1", "]不能监听对象[")
					+ (_obj == null ? null : _obj.getClass()) + "]");
			return;
		}
		Template template = (Template) _obj;
		// Without a name no key can be built, so everything is cleared.
		if (template.getName() == null)
		{
			clear();
			return;
		}
		m_hTemplateIds.remove(makeKey(template.getRootType(), template.getRootId(), template.getName()));
	}
}
