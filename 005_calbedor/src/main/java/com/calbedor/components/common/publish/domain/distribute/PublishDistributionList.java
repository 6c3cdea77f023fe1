/*
 * Holds the distributions of one publish folder, one entry per id, and turns the enabled ones into
 * a FileDistributorImpUnion.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;

public class PublishDistributionList
{
	private ArrayList m_oList = new ArrayList(3);

	/**
	 * Walks the list from last to first, so the union starts with the most recently added
	 * distribution. Each call builds new distributors, and an unknown target type makes
	 * makeDistristributor throw. Returns null when the list is empty or nothing is enabled.
	 */
	public FileDistributorImpUnion getDistributorUnion() throws WCMException
	{
		if (m_oList.size() <= 0)
			return null;
		ArrayList dispatchers = new ArrayList(3);
		for (int i = m_oList.size() - 1; i >= 0; i--)
		{
			PublishDistribution oDist = (PublishDistribution) m_oList.get(i);
			if (oDist != null && oDist.isEnabled())
				dispatchers.add(PublishDistributionMgr.makeDistristributor(oDist));
		}
		if (dispatchers.size() > 0)
		{
			IFileDistristributor[] distributors = new IFileDistristributor[dispatchers.size()];
			dispatchers.toArray(distributors);
			return new FileDistributorImpUnion(distributors);
		}
		return null;
	}

	public void putDistribution(PublishDistribution oDistribution) throws WCMException
	{
		if (oDistribution == null)
			return;
		for (int i = m_oList.size() - 1; i >= 0; i--)
		{
			PublishDistribution oOldDist = (PublishDistribution) m_oList.get(i);
			if (sameDistribution(oOldDist, oDistribution))
			{
				// The cached instance is kept and its properties are overwritten, so references
				// already handed out see the new values.
				oOldDist.setProperties(oDistribution.getNewProperties());
				return;
			}
		}
		m_oList.add(oDistribution);
	}

	public void delDistribution(PublishDistribution oDistribution) throws WCMException
	{
		if (m_oList.size() <= 0 || oDistribution == null)
			return;
		for (int i = m_oList.size() - 1; i >= 0; i--)
		{
			PublishDistribution oOldDist = (PublishDistribution) m_oList.get(i);
			if (sameDistribution(oOldDist, oDistribution))
			{
				m_oList.remove(i);
				return;
			}
		}
	}

	/**
	 * Two distributions count as the same when their id fields match, with 0 used when an id is
	 * absent. Null never matches.
	 */
	private final boolean sameDistribution(PublishDistribution pDist1, PublishDistribution pDist2)
	{
		return !(pDist1 == null || pDist2 == null)
				&& pDist1.getPropertyAsInt(pDist1.getIdFieldName(), 0) == pDist2.getPropertyAsInt(
						pDist2.getIdFieldName(), 0);
	}
}
