/*
 * Process-wide singleton that keeps one InfoViewSerial per InfoView id and period setting, keyed
 * as "IV<id>_<period>". It returns the current time together with the next serial.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.infra.common.WCMException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class InfoViewSerialGenerator
{
	private Map m_oSerialMaps;
	
	private static final InfoViewSerialGenerator m_oInstance = new InfoViewSerialGenerator();
	
	private InfoViewSerialGenerator()
	{
		this.m_oSerialMaps = new HashMap(10);
	}
	
	public static InfoViewSerialGenerator getInstance()
	{
		return m_oInstance;
	}
	
	public Object[] getNextSerial(int nInfoViewId, int nPeriodAppLy, int nBaseSerial) throws WCMException
	{
		InfoViewSerial serialObj = getSerial(nInfoViewId, nPeriodAppLy, nBaseSerial);
		Object[] dataSet = new Object[2];
		dataSet[0] = Calendar.getInstance().getTime();
		dataSet[1] = serialObj.getNextSerial();
		return dataSet;
	}
	
	/**
	 * Synchronized so concurrent first requests for a key create only one instance. The base
	 * serial matters only when the entry is created; later calls with another base reuse the
	 * existing instance.
	 */
	private synchronized InfoViewSerial getSerial(int infoViewId, int periodAppLy, int baseSerial)
	{
		String sKey = makeSerialkey(infoViewId, periodAppLy);
		InfoViewSerial serialObj = (InfoViewSerial) m_oSerialMaps.get(sKey);
		if (serialObj == null)
		{
			serialObj = new InfoViewSerial(infoViewId, periodAppLy, baseSerial);
			m_oSerialMaps.put(sKey, serialObj);
		}
		return serialObj;
	}
	
	private String makeSerialkey(int infoViewId, int periodAppLy)
	{
		// Example: id 5 with the month setting 1 gives "IV5_1".
		return "IV" + infoViewId + "_" + periodAppLy;
	}
	
	public static void main(String args[])
	{
		
	}
}
