/*
 * Holds the distribution settings of one folder, matched by their ID property, and turns the
 * enabled ones into a single union distributor.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;

public class PublishDistributionList
{
	private ArrayList m_oList = new ArrayList(3);

	public PublishDistributionList()
	{
	}

	/**
	 * New distributors are made on every call, last entry first. For example, [A, B, C] with B
	 * disabled gives a union of [C, A]. Returns null when the list is empty or nothing is enabled.
	 * Errors from makeDistristributor propagate.
	 */
	public FileDistributorImpUnion getDistributorUnion() throws WCMException
	{
		if (m_oList.size() <= 0)
			return null;

		IFileDistristributor[] list;
		ArrayList tempList = new ArrayList(3);
		//从最后一个到第一个。
		for (int i = m_oList.size() - 1; i >= 0; --i)
		{
			PublishDistribution pd = (PublishDistribution) m_oList.get(i);
			//为每个启用的分发配置创建分发器。
			if (pd != null && pd.isEnabled())
			{
				tempList.add(PublishDistributionMgr.makeDistristributor(pd));
			}
		}
		//如果有分发器，则合并为一个返回。
		if (tempList.size() > 0)
		{
			list = new IFileDistristributor[tempList.size()];
			tempList.toArray(list);
			return new FileDistributorImpUnion(list);
		}

		return null;
	}

	public void putDistribution(PublishDistribution _distribution) throws WCMException
	{
		if (_distribution == null)
			return;
		//已有同一配置时更新其属性，否则加入列表。
		for (int i = m_oList.size() - 1; i >= 0; --i)
		{
			PublishDistribution pd = (PublishDistribution) m_oList.get(i);
			if (sameDistribution(pd, _distribution))
			{
				// The cached instance is kept; only its properties are overwritten with the
				// incoming object's new properties.
				pd.setProperties(_distribution.getNewProperties());
				return;
			}
		}

		m_oList.add(_distribution);
	}

	public void delDistribution(PublishDistribution _distribution) throws WCMException
	{
		if (m_oList.size() <= 0 || _distribution == null)
			return;

		for (int i = m_oList.size() - 1; i >= 0; --i)
		{
			PublishDistribution pd = (PublishDistribution) m_oList.get(i);
			if (sameDistribution(pd, _distribution))
			{
				// Only the first match, counted from the end, is removed.
				m_oList.remove(i);
				break;
			}
		}
	}

	private final boolean sameDistribution(PublishDistribution a,
			PublishDistribution b)
	{
		if (a == null || b == null)
			return false;

		// A missing ID reads as 0, so two objects without an ID count as the same distribution.
		int iIdA = a.getPropertyAsInt(a.getIdFieldName(), 0);
		int iIdB = b.getPropertyAsInt(b.getIdFieldName(), 0);
		if (iIdA == iIdB)
			return true;

		return false;
	}
}
