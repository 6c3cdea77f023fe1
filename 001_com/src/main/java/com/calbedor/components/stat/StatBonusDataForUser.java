/*
 * Computes bonus totals per user and per document over a date range by running stat queries one
 * period at a time and pricing each non-zero count with an IBonusCalculator from DreamFactory. The
 * calculate… methods build maps from "key&yyyy年MM月" to "bonus&count". As a side effect they fill
 * the instance lists of user names and document ids. The stat… aggregators must run after them,
 * because they walk those lists and sum each key across periods. stat() packs both totals into a
 * two-slot result, and the public ByMonth methods return the per-period map itself; the lists stay
 * on the instance, so later calls add to what earlier calls collected.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatBonusDataForUser
{
	private static Logger logger = Logger.getLogger(StatBonusDataForUser.class);
	/**
	 * SQL for the stat queries: index 0 drives the issued-amount pass and index 1, if present, the
	 * hits pass; with a single statement, both passes use it.
	 */
	private String[] m_pSQL = null;
	/**
	 * Distinct user names in the case the query returned them, collected by
	 * calculateIssuedAmountBonusByMonth; stays null until a user with a non-zero count is seen,
	 * and then statIssuedAmountBonus returns null.
	 */
	private ArrayList m_arUserNames = null;
	/**
	 * Distinct document ids collected by calculateHitsBonusByMonth; like the name list, it stays
	 * null until a document with a non-zero count is seen.
	 */
	private ArrayList m_arDocIds = null;

	public StatBonusDataForUser(String _sStatSQL)
	{
		m_pSQL = new String[1];
		m_pSQL[0] = _sStatSQL;
	}

	public StatBonusDataForUser(String[] _pStatSQL)
	{
		m_pSQL = _pStatSQL;
	}

	public StatBonusResultForUser stat(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime) throws Exception
	{
		return stat(_dtStartTime, _dtEndTime, 1, true);
	}

	public StatBonusResultForUser stat(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime, int _nSortBy, boolean _bSortDesc)
			throws Exception
	{
		// Both bounds are reset to day 01 at midnight, so only year and month decide the period
		// count and the keys looked up below.
		CMyDateTime dtStartTime = new CMyDateTime();
		dtStartTime
				.setDateTimeWithString(_dtStartTime.toString("yyyy-MM-01 00:00:00"));
		CMyDateTime dtEndTime = new CMyDateTime();
		dtEndTime
				.setDateTimeWithString(_dtEndTime.toString("yyyy-MM-01 00:00:00"));

		// Equal reset bounds give a difference of zero; null is returned rather than an empty
		// result.
		if (dtEndTime.dateDiff(2, dtStartTime) == 0)
		{
			logger.info("统计时间小于一个月！");
			return null;
		}
		// Slot 0 gets per-user issued totals and slot 1 gets per-document hits totals; the lists
		// are handed over by reference once both passes have filled them.
		StatBonusResultForUser statResult = new StatBonusResultForUser(2);
		statResult.setResult(statIssuedAmountBonus(dtStartTime, dtEndTime,
				_bSortDesc), 0);
		statResult.setResult(statHitsBonus(dtStartTime, dtEndTime, _bSortDesc),
				1);
		statResult.setUserNames(this.m_arUserNames);
		statResult.setDocIds(this.m_arDocIds);

		return statResult;
	}

	private HashMap statIssuedAmountBonus(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime, boolean _bSortDesc) throws Exception
	{
		Map amountBonusResult = calculateIssuedAmountBonusByMonth(_dtStartTime,
				_dtEndTime, _bSortDesc);
		// The call just above fills this list; it is still null if no user had a non-zero count in
		// any period.
		if (this.m_arUserNames == null)
			return null;
		HashMap result = new LinkedHashMap(this.m_arUserNames.size());
		String sUserName = "";
		for (int i = 0; i < this.m_arUserNames.size(); i++)
		{
			sUserName = (String) this.m_arUserNames.get(i);
			// The cursor starts one period early because the loop steps before each lookup, so
			// lookups cover the start period through the end period inclusive; a missing key adds
			// nothing.
			CMyDateTime startTime = (CMyDateTime) _dtStartTime.clone();
			startTime.dateAdd(2, -1);
			float fBonus = 0.0F;
			while (startTime.compareTo(_dtEndTime) < 0)
			{
				startTime.dateAdd(2, 1);
				// Monthly keys use lower-cased user names, while m_arUserNames keeps the case
				// returned by the query, so the name is lower-cased for the lookup.
				Object value = amountBonusResult.get(sUserName.toLowerCase() + "&"
						+ startTime.getDateTimeAsString("yyyy年MM月"));
				if (value == null)
				{
					continue;
				}
				// Stored values look like "12.5&5", so part 0 is the bonus.
				fBonus += Float.parseFloat(value.toString().split("&")[0]);
			}
			result.put(sUserName, String.valueOf(fBonus));
		}
		return result;
	}
	
	/**
	 * 按月统计文档发布数据的奖金
	 * 
	 * @param _dtStartTime
	 *            开始时间
	 * @param _dtEndTime
	 *            结束时间
	 * @param _bSortDesc
	 *            是否降序
	 * @return 统计结果
	 * @throws Exception
	 */
	public StatBonusResultForUser statIssuedAmountBonusByMonth(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime, boolean _bSortDesc) throws Exception
	{
		// Unlike stat(), the bounds are used as given and are not reset to the first of the month;
		// the returned map is keyed by lower-cased "name&yyyy年MM月".
		if (_dtEndTime.dateDiff(2, _dtStartTime) == 0)
		{
			logger.info("统计时间小于一个月！");
			return null;
		}

		StatBonusResultForUser statResult = new StatBonusResultForUser(1);
		statResult.setResult(calculateIssuedAmountBonusByMonth(_dtStartTime,
				_dtEndTime, _bSortDesc),
				0);
			return statResult;
	}

	private HashMap calculateIssuedAmountBonusByMonth(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime, boolean _bSortDesc) throws Exception
	{
		// This difference, for example 3, is the number of queries run.
		long lNumberOfMonth = _dtEndTime.dateDiff(2,
				_dtStartTime);
		if(lNumberOfMonth==0){
			logger.info("统计时间小于一个月！");
			return null;
		}
		// Two cursors are kept one period apart and both advance each iteration, so query i spans
		// start+i-1 to start+i and is keyed by its opening period; for a count of 3 and start P,
		// keys are P, P+1 and P+2.
		CMyDateTime startTime = (CMyDateTime) _dtStartTime.clone();
		CMyDateTime endTime = (CMyDateTime) _dtStartTime.clone();
		startTime.dateAdd(2, -1);
		StatAnalysisTool tool = new StatAnalysisTool(
				new String[]
				{ this.m_pSQL[0] });
		IStatResult statResult = null;
		int nDataCount = 0;
		// 2000 is only the initial capacity; LinkedHashMap keeps insertion order.
		HashMap statDataOfBonus = new LinkedHashMap(2000);
		DebugTimer timer = new DebugTimer();
		timer.start();
		for (int i = 1; i <= lNumberOfMonth; i++)
		{
			statResult = tool
					.stat(startTime.dateAdd(2, 1), endTime
							.dateAdd(2, 1));
			if (statResult == null)
				continue;
			// The sorted list holds the user names of this period's result; a null result or list
			// skips the period and writes no key.
			List arUserNames = statResult.sort(_bSortDesc);
			if (arUserNames == null)
				continue;

			float fBonus = 0.0F;
			// A new calculator is fetched from the factory for each period.
			IBonusCalculator calculator = (IBonusCalculator) DreamFactory
					.createObjectById("IBonusCalculator");
			for (int j = 0; j < arUserNames.size(); j++)
			{
				String sUserName = (String) arUserNames.get(j);
				nDataCount = statResult.getResult(sUserName);
				// A user with a zero count gets no entry and is not added to the name list.
				if (nDataCount == 0)
				{
					continue;
				}
				fBonus = calculator.caclulateIssuedAmountBonus(nDataCount);
				String sKey = sUserName.toLowerCase() + "&"
						+ startTime.getDateTimeAsString("yyyy年MM月");
				// The period in the key keeps a later period from overwriting an earlier one for
				// the same user.
				statDataOfBonus.put(sKey, fBonus + "&" + nDataCount);
				if (this.m_arUserNames == null)
					this.m_arUserNames = new ArrayList(2000);
				// indexOf keeps the list free of duplicates across periods and across calls, at
				// the cost of a linear scan per user.
				if (this.m_arUserNames.indexOf(sUserName) < 0)
					this.m_arUserNames.add(sUserName);
			}
		}
		timer.stop();
		logger.debug("stat use[" + timer.getTime() + "]");
		timer.start();
		return statDataOfBonus;
	}

	private HashMap statHitsBonus(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime, boolean _bSortDesc) throws Exception
	{
		Map hitsBonusResult = calculateHitsBonusByMonth(_dtStartTime,
				_dtEndTime, _bSortDesc);
		// The hits map must be built first because it fills m_arDocIds; the summing mirrors
		// statIssuedAmountBonus, but document ids are used as returned, with no lower-casing.
		if (this.m_arDocIds == null)
			return null;
		HashMap result = new LinkedHashMap(this.m_arDocIds.size());
		String sDocId = "";
		for (int i = 0; i < this.m_arDocIds.size(); i++)
		{
			sDocId = (String) this.m_arDocIds.get(i);
			CMyDateTime startTime = (CMyDateTime) _dtStartTime.clone();
			startTime.dateAdd(2, -1);
			float fBonus = 0.0F;
			while (startTime.compareTo(_dtEndTime) < 0)
			{
				startTime.dateAdd(2, 1);
				Object value = hitsBonusResult.get(sDocId + "&"
						+ startTime.getDateTimeAsString("yyyy年MM月"));
				if (value == null)
					continue;
				fBonus += Float.parseFloat(value.toString().split("&")[0]);
			}
			result.put(sDocId, String.valueOf(fBonus));
		}
		return result;
	}
	
	
	/**
	 * 按月统计文档点击数据的奖金
	 * @param _dtStartTime 开始时间
	 * @param _dtEndTime 结束时间
	 * @param _bSortDesc 是否降序
	 * @return 统计结果
	 * @throws Exception
	 */
	public StatBonusResultForUser statHitsBonusByMonth(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime, boolean _bSortDesc) throws Exception
	{
		if (_dtEndTime.dateDiff(2, _dtStartTime) == 0)
		{
			logger.info("统计时间小于一个月！");
			return null;
		}

		StatBonusResultForUser statResult = new StatBonusResultForUser(1);
		statResult.setResult(calculateHitsBonusByMonth(_dtStartTime, _dtEndTime, _bSortDesc),
				0);
		// The returned map is keyed "docId&yyyy年MM月", the form read back by getHitsBonusOfMonth
		// and getHitsCountOfMonth.
		statResult.setDocIds(this.m_arDocIds);

		return statResult;
	}

	private HashMap calculateHitsBonusByMonth(CMyDateTime _dtStartTime,
			CMyDateTime _dtEndTime, boolean _bSortDesc) throws Exception
	{
		long lNumberOfMonth = _dtEndTime.dateDiff(2,
				_dtStartTime);
		if(lNumberOfMonth==0){
			logger.info("统计时间小于一个月！");
			return null;
		}
		String sSQL = null;
		// When the object was built from a single statement, the hits pass reuses the
		// issued-amount SQL.
		if (this.m_pSQL.length < 2)
			sSQL = this.m_pSQL[0];
		else
			sSQL = this.m_pSQL[1];

		StatAnalysisTool tool = new StatAnalysisTool(
				new String[]
				{ sSQL });
		IStatResult statResult = null;
		int nHitsCount = 0;
		HashMap statHitsBonus = new LinkedHashMap(2000);
		CMyDateTime startTime = (CMyDateTime) _dtStartTime.clone();
		CMyDateTime endTime = (CMyDateTime) _dtStartTime.clone();
		startTime.dateAdd(2, -1);
		DebugTimer timer = new DebugTimer();
		timer.start();
		for (int i = 1; i <= lNumberOfMonth; i++)
		{
			statResult = tool
					.stat(startTime.dateAdd(2, 1), endTime
							.dateAdd(2, 1));
			if (statResult == null)
				continue;
			List arDocIds = statResult.sort(_bSortDesc);
			if (arDocIds == null)
				continue;

			float fBonus = 0.0F;
			String sDocId = "";
			IBonusCalculator calculator = (IBonusCalculator) DreamFactory
					.createObjectById("IBonusCalculator");
			for (int j = 0; j < arDocIds.size(); j++)
			{
				sDocId = (String) arDocIds.get(j);
				nHitsCount = statResult.getResult(sDocId);
				// A document with zero hits in a period gets no key and is not added to
				// m_arDocIds.
				if (nHitsCount == 0)
					continue;
				fBonus = calculator.caclulateHitsBonus(nHitsCount);

				String sKey = sDocId + "&"
						+ startTime.getDateTimeAsString("yyyy年MM月");
				statHitsBonus.put(sKey, fBonus + "&" + nHitsCount);
				if (this.m_arDocIds == null)
					this.m_arDocIds = new ArrayList(2000);
				if (this.m_arDocIds.indexOf(sDocId) < 0)
					this.m_arDocIds.add(sDocId);
			}
		}
		timer.stop();
		logger.debug("stat use[" + timer.getTime() + "]");
		return statHitsBonus;
	}
}
