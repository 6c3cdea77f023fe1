/*
 * Holds the maps built by StatBonusDataForUser and answers bonus and count questions from them.
 * What each slot holds depends on the producer. After stat(), slot 0 maps user name to total
 * issued bonus and slot 1 maps document id to total hits bonus, both stored as strings. After a
 * ByMonth method, slot 0 maps "key&yyyy年MM月" to "bonus&count". getBonus, getTotalBonus and sort
 * expect the first form and the …OfMonth getters the second; hits bonus is credited to a user
 * through the documents whose CrUser matches.
 */
package com.calbedor.components.stat;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class StatBonusResultForUser
{
	private org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(StatBonusResultForUser.class);
	/**
	 * The constructor fixes the slot count, and setResult throws a WCMException for an index
	 * beyond it.
	 */
	private HashMap[] m_pResult = null;
	private List m_arUserNames = null;
	private List m_arDocIds = null;

	private int m_nBonusType;
	private boolean m_bSortDesc;

	public StatBonusResultForUser(int _nStatCount)
	{
		m_pResult = new HashMap[_nStatCount];
	}

	protected void setResult(HashMap _hResult, int _nIndex)
			throws WCMException
	{
		if (_nIndex >= m_pResult.length)
			throw new WCMException("指定的结果所在数组中的位置大于数组的长度！");
		m_pResult[_nIndex] = _hResult;
	}

	public float getBonus(String _sUserName, int _nBonusType)
			throws WCMException
	{
		// The bonus type counts from 1: type 1 reads slot 0 and type 2 reads slot 1.
		HashMap map = m_pResult[_nBonusType - 1];
		if (map == null)
			return 0.0F;
		Object value = map.get(_sUserName);
		// A type 2 map is keyed by document id, so the name lookup above goes unused and the
		// user's documents are summed instead.
		if (_nBonusType == 2)
		{
			return getHitBonus(_sUserName, map);
		}
		if (value == null)
		{
			return 0.0F;
		}
		// Totals are stored with String.valueOf(float); any other type means the map is of the
		// wrong kind.
		if (value instanceof String)
		{
			return Float.parseFloat(value.toString());
		}
		throw new WCMException("奖金不是Float类型，请确认是否调用接口错误！");
	}

	private float getHitBonus(String _sUserName, HashMap _map)
			throws WCMException
	{
		if (_map == null)
			return 0.0F;
		// Selects the documents whose creator equals the name, then sums the totals stored under
		// their ids, skipping ids that have no entry.
		WCMFilter filter = new WCMFilter("", "CrUser = ?", "");
		filter.addSearchValues(_sUserName);
		Documents docs = Documents.openWCMObjs(null, filter);
		if ((docs == null) || (docs.size() == 0))
		{
			return 0.0F;
		}
		String sDocIds = docs.getIdListAsString();
		// The id list is comma-separated, for example "3,7,9".
		String[] pDocIds = sDocIds.split(",");
		float fBonus = 0.0F;
		Object value = null;
		for (int i = 0; i < pDocIds.length; i++)
		{
			value = _map.get(pDocIds[i]);
			if (value == null)
				continue;
			fBonus += Float.parseFloat(value.toString());
		}

		return fBonus;
	}

	public float getTotalBonus(String _sUserName) throws WCMException
	{
		// Requires a two-slot result like the one stat() builds.
		return getBonus(_sUserName, 1) + getBonus(_sUserName, 2);
	}

	public float getIssuesAmountBonusOfMonth(String _sUserName,
			CMyDateTime _dateTime) throws Exception
	{

		HashMap map = m_pResult[0];
		// The key uses the name as passed, but the producer lower-cases names, so callers must
		// pass a lower-cased name.
		Object value = map.get(_sUserName + "&"
				+ _dateTime.getDateTimeAsString("yyyy年MM月"));
		if (value == null)
		{
			return 0.0F;
		}
		if (value instanceof String)
		{
			return Float.parseFloat(value.toString().split("&")[0]);
		}
		throw new WCMException("奖金的类型不对，请确认是否是调用接口错误！");
	}

	public int getIssuedAmountOfMonth(String _sUserName, CMyDateTime _dateTime)
			throws Exception
	{

		HashMap map = m_pResult[0];
		Object value = map.get(_sUserName + "&"
				+ _dateTime.getDateTimeAsString("yyyy年MM月"));
		if (value == null)
		{
			return 0;
		}
		if (value instanceof String)
		{
			// Part 1 of "bonus&count" is the raw count.
			return Integer.parseInt(value.toString().split("&")[1]);
		}
		throw new WCMException("获取到的数据的类型不对，请确认是否调用接口错误！");
	}

	public float getHitsBonusOfMonth(String _sUserName, int _nDocId,
			CMyDateTime _dateTime) throws Exception
	{
		Document document = Document.findById(_nDocId);
		if (document == null)
			return 0.0F;

		String sCrUser = document.getCrUserName();
		// Returns zero unless the document's creator equals the user, ignoring case.
		if (!_sUserName.equalsIgnoreCase(sCrUser))
			return 0.0F;

		// Slot 0 must hold the per-period hits map from statHitsBonusByMonth, keyed
		// "docId&yyyy年MM月".
		HashMap hitsResult = m_pResult[0];
		String sDateTime = _dateTime.getDateTimeAsString("yyyy年MM月");
		Object value = hitsResult.get(_nDocId + "&" + sDateTime);
		if (value == null)
			return 0.0F;
		else
			return Float.parseFloat(value.toString().split("&")[0]);
	}

	public int getHitsCountOfMonth(String _sUserName, int _nDocId,
			CMyDateTime _dateTime) throws Exception
	{
		Document document = Document.findById(_nDocId);
		if (document == null)
			return 0;

		String sCrUser = document.getCrUserName();
		if (!_sUserName.equalsIgnoreCase(sCrUser))
			return 0;

		HashMap hitsResult = m_pResult[0];
		String sDateTime = _dateTime.getDateTimeAsString("yyyy年MM月");
		Object value = hitsResult.get(_nDocId + "&" + sDateTime);
		if (value == null)
			return 0;
		else
			return Integer.parseInt(value.toString().split("&")[1]);
	}

	protected void setUserNames(ArrayList _arUserNames)
	{
		// Stores the producer's list itself, so sort() reorders that same list.
		m_arUserNames = _arUserNames;
	}

	public List getUserNames()
	{
		return m_arUserNames;
	}

	protected void setDocIds(ArrayList _arDocIds)
	{
		m_arDocIds = _arDocIds;
	}

	public List getDocIds()
	{
		return m_arDocIds;
	}

	public List sort(int _nBonusType, boolean _bSortDesc)
	{
		// The comparator reads these fields, so each sort call sets the bonus type and direction
		// it uses.
		m_nBonusType = _nBonusType;
		m_bSortDesc = _bSortDesc;
		Comparator comparator = new Comparator()
		{
			public int compare(Object _sSrcCrUserName, Object _sDstCrUserName)
			{
				try
				{
					// Each comparison calls getBonus, and for type 2 that runs a document query
					// for both names.
					float nSrcDataCount = getBonus((String) _sSrcCrUserName,
							m_nBonusType);
					float nDstDataCount = getBonus((String) _sDstCrUserName,
							m_nBonusType);
					if (m_bSortDesc)
					{
						// Float.compare keeps differences below one: bonuses 3.4 and 3.9
						// compare as unequal.
						return Float.compare(nDstDataCount, nSrcDataCount);
					}
					return Float.compare(nSrcDataCount, nDstDataCount);
				} catch (Exception ignore)
				{
					logger.error("排序失败", ignore);
				}
				return 0;
			}
		};

		// Sorts in place and returns the same list, which is null when the producer found no
		// users.
		if ((m_arUserNames != null) && (m_arUserNames.size() > 0))
			Collections.sort(m_arUserNames, comparator);
		return m_arUserNames;
	}
}
