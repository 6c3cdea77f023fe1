/*
 * Pairs one statistic time with a map of counted values, forming one point of a chart series.
 * getData reads a value by its upper-cased key and returns 0 for anything missing or not an
 * Integer. The time is formatted with ChartOption.DEF_DATE_FORMAT by default so that
 * TimingChartBuilder can parse it back. getDataMapStr turns any such map into text.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Title: 单一序列数据项
 * </p>
 * <p>
 * Description: 将从IChartData中取得的数据绑定到一起
 * </p>
 */
public class StatDataItem
{
    /**
     * 统计时间.<br>
     */
    private CMyDateTime m_dtStatTime;

    /**
     * 统计数据.<br>
     * 在取得实际数据需要.
     */
    private Map m_hData;

    /**
     * 构造函数
     * 
     * @param _sStatTime
     *            CMyDateTime
     * @param _hData
     *            Map
     */
    public StatDataItem(CMyDateTime _sStatTime, Map _hData)
    {
        m_dtStatTime = _sStatTime;
        m_hData = _hData;
    }

    public CMyDateTime getStatTime()
    {
        return m_dtStatTime;
    }

    public String getStatTimeAsString()
    {
        return getStatTimeAsString(null);
    }

    public String getStatTimeAsString(String _sFormat)
    {
        // A missing time returns null instead of throwing.
        if (m_dtStatTime == null)
            return null;
        if (CMyString.isEmpty(_sFormat))
            _sFormat = ChartOption.DEF_DATE_FORMAT;
        return m_dtStatTime.toString(_sFormat);
    }

    public void setStatTime(CMyDateTime statTime)
    {
        m_dtStatTime = statTime;
    }

    public int getData(String _sKey)
    {
        // The key is upper-cased before lookup, so maps must store upper-case keys;
        // getData("count") reads "COUNT".
        Object val = null;
        //数据映射表不为空，并且有需要获取的字段信息，则返回int类型的值。
        //如果没有的话，则认为初始化工作还没有完成，返回数值0.
        if (m_hData == null || m_hData.isEmpty()
                || (val = m_hData.get(_sKey.toUpperCase())) == null)
        {
            return 0;
        }

        int result = 0;
        try
        {
            // A value of another type, such as a Long or the String "5", fails the cast and leaves
            // the result at 0.
            result = ((Integer) val).intValue();
        }
        catch (Exception ex)
        {
        }

        return result;
    }

    public Map getDataMap()
    {
        return m_hData;
    }

    public void setData(Map _hData)
    {
        m_hData = _hData;
    }

    /**
     * 获取整个数据映射表中的信息字串.
     * 
     * @param _hData
     *            Map
     * @return String
     */
    public static String getDataMapStr(Map _hData)
    {
        // A null or empty map gives an empty string.
        if (_hData == null || _hData.isEmpty()) {
			return "";
		}

        StringBuffer sb = new StringBuffer();
        // Entries follow the map's own iteration order, each written as key:value plus a comma;
        // for example, {A=1, B=2} ends as "A:1,B:2" once the trailing comma is removed.
        for (Iterator entries = _hData.entrySet().iterator(); entries.hasNext();)
        {
            Map.Entry entry = (Map.Entry) entries.next();
            if (entry == null) {
				continue;
			}
            
            sb.append(entry.getKey() + ":" + entry.getValue() + ",");
        }

        // Guards the comma removal below for the case where every entry was skipped.
        if (sb.length() == 0) {
			return "";
		}
        //删除最后一个无效的逗号
        sb.deleteCharAt(sb.length() - 1);
        String result = sb.toString();
        sb.setLength(0);
        return result;
    }
}
