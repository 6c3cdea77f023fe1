/*
 * Pairs one statistic time point with a map of counts, and offers formatted time output, int
 * lookup by key and a text dump of any map.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 包含有某个时间点的统计数据.
 */
public class StatDataItem {
	/**统计的时间*/
	private CMyDateTime m_dtStatTime;
	private Map m_hData;
	
	public StatDataItem(CMyDateTime statTime, Map data) {
		m_dtStatTime = statTime;
		m_hData = data;
	}
	
    public CMyDateTime getStatTime() {
        return m_dtStatTime;
    }

    public String getStatTimeAsString(){
    	return getStatTimeAsString(null);
    }
    
    /**
     * An empty format falls back to DEF_DATE_FORMAT, and a missing time gives null.
     */
    public String getStatTimeAsString(String sFormat) {
        if (m_dtStatTime == null)	return null;

        if (CMyString.isEmpty(sFormat))
        	sFormat = ChartOption.DEF_DATE_FORMAT;
        
        return m_dtStatTime.toString(sFormat);
    }

	public void setStatTime(CMyDateTime m_dtStatTime) {
		this.m_dtStatTime = m_dtStatTime;
	}
	
	/**
	 * The key is upper-cased before lookup, so map keys must be stored in upper case. Absent keys,
	 * null or empty maps, and non-Integer values all give 0: a Long 5 fails the cast, and the
	 * catch returns 0.
	 */
	public int getData(String key){
		Object oValue = null;
		if ( m_hData == null || m_hData.isEmpty() ||
				( oValue = m_hData.get(key.toUpperCase() ) ) == null )
			return 0;
		
		int nValue = 0;
		try {
			nValue = ((Integer)oValue).intValue();
		}
		catch ( Exception e ){
		}
		
		return nValue;
	}

	public Map getDataMap() {
		return m_hData;
	}
	
	public void setData(Map m_hData) {
		this.m_hData = m_hData;
	}
	
	/**
	 * Renders entries as key:value pairs joined by commas in the map's iteration order, for
	 * example {A=1, B=2} becomes "A:1,B:2". The trailing comma is removed, and a null or empty map
	 * gives "".
	 */
	public static String getDataMapStr( Map m_hData ){
		if ( m_hData == null || m_hData.isEmpty() )
			return "";

		StringBuffer sbuff = new StringBuffer();
		
		Set entrySet = m_hData.entrySet();
		Map.Entry entry = null;
		for ( Iterator it = entrySet.iterator();it.hasNext(); ) {
			entry = (Map.Entry)it.next();
			if ( entry == null )
				continue;
			sbuff.append(entry.getKey() + ":" + entry.getValue() + ",");
		}
		
		if ( sbuff.length() == 0 )
			return "";
		
		sbuff.deleteCharAt(sbuff.length() -1);

		String rtnValue = sbuff.toString();
		
		sbuff.setLength(0);
		
		return rtnValue;
	}
	
}
