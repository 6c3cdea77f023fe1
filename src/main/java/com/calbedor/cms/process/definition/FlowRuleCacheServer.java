package com.calbedor.cms.process.definition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 流程规则的缓冲：key为"宿主类型_宿主ID_规则类型"，首次读取时从表XWCMFLOWRULE加载
 */
public class FlowRuleCacheServer implements IFlowRuleCacheServer
{
	private static final Logger s_logger = Logger.getLogger(FlowRuleCacheServer.class);

	/**
	 * Keys are "hostType_hostId_ruleType", e.g. 403_12_2. Empty collections are cached too, so a
	 * host without rules is not queried again.
	 */
	private final Map m_hRules = new ConcurrentHashMap();

	public FlowRules getRules(FlowNode _oNode, int _nRuleType) throws WCMException
	{
		// A null node gets a new, empty collection that is never put in the cache.
		if (_oNode == null)
			return new FlowRules(User.getSystem());
		return getRules(_oNode.getWCMType(), _oNode.getId(), _nRuleType);
	}

	public FlowRules getRules(int _nHostType, int _nHostId, int _nRuleType) throws WCMException
	{
		String sKey = makeKey(_nHostType, _nHostId, _nRuleType);
		FlowRules oRules = (FlowRules) m_hRules.get(sKey);
		if (oRules != null)
			return oRules;
		// Rules come back ordered by RuleOrder, and executeRules runs them in that order.
		WCMFilter filter = new WCMFilter("", "HostType=? and HostId=? and RuleType=?", "RuleOrder");
		filter.addSearchValues(_nHostType);
		filter.addSearchValues(_nHostId);
		filter.addSearchValues(_nRuleType);
		oRules = FlowRules.openWCMObjs(User.getSystem(), filter);
		m_hRules.put(sKey, oRules);
		return oRules;
	}

	public void reloadRuleCache(FlowNode _oNode) throws WCMException
	{
		if (_oNode == null)
			return;
		// The trailing underscore keeps node 12 from matching the keys of node 123. Entries are
		// only removed here; the next getRules reloads them from the table.
		String sPrefix = _oNode.getWCMType() + "_" + _oNode.getId() + "_";
		// The keys are copied to an array before any entry is removed.
		Object[] arKeys = m_hRules.keySet().toArray();
		for (int i = 0; i < arKeys.length; i++)
		{
			if (((String) arKeys[i]).startsWith(sPrefix))
				m_hRules.remove(arKeys[i]);
		}
		if (s_logger.isDebugEnabled())
			s_logger.debug(I18NMessage.get(FlowRuleCacheServer.class, "FlowRuleCacheServer.label1", "重新加载节点的规则：") + _oNode.getId());
	}

	private String makeKey(int _nHostType, int _nHostId, int _nRuleType)
	{
		return _nHostType + "_" + _nHostId + "_" + _nRuleType;
	}
}
