package com.calbedor.components.stat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 栏目与部门关联关系（表XWCMCHNLDEPT）的管理：按栏目缓冲其关联部门，关联关系变化时刷新
 */
public class ChnlDeptMgr implements IChnlDeptMgr {

	private static final Logger s_logger = Logger.getLogger(ChnlDeptMgr.class);

	/** key：栏目ID（Integer），value：部门ID列表 */
	private Map m_hDeptIdsOfChannel = new ConcurrentHashMap();

	public List getDepIdsByChannel(Channel oChannel) throws WCMException {
		if (oChannel == null)
			return new ArrayList();
		// The cache key is the channel ID as an Integer; refresh must build the same key to evict
		// it.
		Integer oKey = new Integer(oChannel.getId());
		List arDeptIds = (List) m_hDeptIdsOfChannel.get(oKey);
		// Callers always get a copy, so changes to the returned list never reach the cache.
		if (arDeptIds != null)
			return new ArrayList(arDeptIds);
		// Ordered by CHNLDEPTID, so department IDs keep the order in which the relations were
		// created.
		WCMFilter filter = new WCMFilter("", "CHANNELID=?", "CHNLDEPTID");
		filter.addSearchValues(oChannel.getId());
		ChnlDepts oChnlDepts = ChnlDepts.openWCMObjs(null, filter);
		arDeptIds = new ArrayList(oChnlDepts.size());
		for (int i = 0, nSize = oChnlDepts.size(); i < nSize; i++) {
			ChnlDept oChnlDept = (ChnlDept) oChnlDepts.getAt(i);
			if (oChnlDept == null)
				continue;
			Integer oDeptId = new Integer(oChnlDept.getGroupId());
			// A group linked twice to one channel appears only once in the list.
			if (!arDeptIds.contains(oDeptId))
				arDeptIds.add(oDeptId);
		}
		// Two concurrent misses may both query and put; the later put replaces the earlier list.
		m_hDeptIdsOfChannel.put(oKey, arDeptIds);
		return new ArrayList(arDeptIds);
	}

	public String getChnlIdsByDepts(Groups oGroups) throws WCMException {
		// Returning early avoids building "GROUPID in ()", which is not valid SQL.
		if (oGroups == null || oGroups.size() == 0)
			return "";
		int[] arGroupIds = new int[oGroups.size()];
		// One placeholder per group, e.g. three groups give "GROUPID in (?,?,?)".
		StringBuffer sbWhere = new StringBuffer("GROUPID in (");
		for (int i = 0; i < arGroupIds.length; i++) {
			arGroupIds[i] = oGroups.getIdAt(i);
			sbWhere.append(i == 0 ? "?" : ",?");
		}
		sbWhere.append(')');
		WCMFilter filter = new WCMFilter("", sbWhere.toString(), "CHANNELID");
		for (int i = 0; i < arGroupIds.length; i++)
			filter.addSearchValues(arGroupIds[i]);
		ChnlDepts oChnlDepts = ChnlDepts.openWCMObjs(null, filter);
		// A channel linked to several of the groups is listed once, in CHANNELID order.
		Set oChannelIds = new LinkedHashSet();
		for (int i = 0, nSize = oChnlDepts.size(); i < nSize; i++) {
			ChnlDept oChnlDept = (ChnlDept) oChnlDepts.getAt(i);
			if (oChnlDept != null)
				oChannelIds.add(String.valueOf(oChnlDept.getChannelId()));
		}
		return CMyString.join(oChannelIds, ",");
	}

	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		refresh(obj);
	}

	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		refresh(obj);
	}

	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		refresh(obj);
	}

	/**
	 * 关联关系变化时，去掉其栏目的缓冲，下次读取时重新加载
	 */
	private void refresh(BaseObj obj) {
		// Objects of other types are logged and leave the cache untouched.
		if (!(obj instanceof ChnlDept)) {
			s_logger.warn(I18NMessage.get(ChnlDeptMgr.class, "ChnlDeptMgr.label1", "不能处理的对象：") + obj);
			return;
		}
		// Only this channel's entry is dropped; the next getDepIdsByChannel reloads it from the
		// table.
		m_hDeptIdsOfChannel.remove(new Integer(((ChnlDept) obj).getChannelId()));
	}
}
