/*
 * Carries the settings for one timing chart: time range, period type and interval, the statistic
 * field, the grouping and time fields, and an optional extra filter. The constructors store values
 * without checking them, so validate must run before use to reject a missing field or a bad range
 * and to fill in defaults. TimingChartBuilder reads the period type and interval to choose axis
 * ticks. DEF_DATE_FORMAT is shared with StatDataItem and TimingChartBuilder, which use it to
 * format item times and parse them back.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * <p>
 * Title: 图表数据获取选项
 * </p>
 */
public class ChartOption
{
    /** 按照日期统计 */
    public final static int PERIOD_DAY = 0;

    /** 按照周统计 */
    public final static int PERIOD_WEEK = 1;

    /** 按照月统计 */
    public final static int PERIOD_MONTH = 2;

    /** 按照年度统计 */
    public final static int PERIOD_YEAR = 3;
    
    /** 用户标识 */
    public final static String GROUPBY_DEFAULT = "UserId";

    /**
     * 默认日期格式
     */
    public static String DEF_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * 统计开始时间.
     */
    private CMyDateTime m_dtStartStatTime;

    /**
     * 统计结束时间.
     */
    private CMyDateTime m_dtEndStatTime;

    /**
     * 分组字段.<br>
     * 具体与统计实体设计有关.<br>
     * 默认状态下为'UserId'.
     */
    private String m_sGroupBy;

    /**
     * 统计时间字段.<br>
     * 具体与统计实体设计有关.<br>
     * 默认状态下为'StatTime'.
     */
    private String m_sStatTimeField;

    /**
     * 统计字段.<br>
     * 具体与统计实体设计有关.
     */
    private String m_sCurrStageField;

    /**
     * 统计间隔的划分类型.
     */
    private int m_nPeriodType;

    /**
     * 统计间隔的划分频度.
     * 例如: 以周为间隔，而频度为2，表示2周算一个间隔.
     */
    private int m_nPeriodInterval = 1;
    
    /**
     * 统计数据额外过滤条件
     */
    private WCMFilter m_oExtraFilter = null;

    /**
     * 构造函数.
     * 
     * @param _dtStart
     *            CMyDateTime
     * @param _dtEnd
     *            CMyDateTime
     */
    public ChartOption(CMyDateTime _dtStart, CMyDateTime _dtEnd,
            int _nPeriodType, String _sCurrStagField)
    {
        // Group-by and the time field stay null here; validate later replaces them with "UserId"
        // and "StatTime".
        m_dtStartStatTime = _dtStart;
        m_dtEndStatTime = _dtEnd;
        m_nPeriodType = _nPeriodType;
        m_sCurrStageField = _sCurrStagField;
    }

    /**
     * 构造函数.(扩充)
     * 
     * @param _dtStart
     *            CMyDateTime
     * @param _dtEnd
     *            CMyDateTime
     */
    public ChartOption(CMyDateTime _dtStart, CMyDateTime _dtEnd,
            int _nPeriodType, String _sCurrStagField, String _sGroupBy,
            String _sStatTimeField)
    {
        // Delegates to the four-argument constructor, then sets the two field names. Either may
        // still be empty, and validate fills it with a default.
        this(_dtStart, _dtEnd, _nPeriodType, _sCurrStagField);
        m_sGroupBy = _sGroupBy;
        m_sStatTimeField = _sStatTimeField;
    }

    /**
     * 选项合法性验证.<br>
     * 根据默认规则对无效的选项做出处理.
     */
    public void validate()
    {
        // Each failed check overwrites this message, so when several checks fail only the last
        // one's text is thrown. All checks run before anything is thrown.
        String sErrMsg = null;

        if (CMyString.isEmpty(m_sCurrStageField))
        {
            sErrMsg = I18NMessage.get(
					ChartOption.class,
					"ChartOption.label1",
            "没有指定要浏览的趋势统计字段！");
        }

        if (m_dtStartStatTime == null)
        {
            sErrMsg = I18NMessage.get(
					ChartOption.class,
					"ChartOption.label2",
            "没有指定开始时间！");
        }

        // A missing end time is not an error; it becomes the current time before the range check.
        if (m_dtEndStatTime == null)
        {
            m_dtEndStatTime = CMyDateTime.now();
        }

        // Equal start and end times pass; only an end strictly before the start is rejected.
        if (m_dtEndStatTime.compareTo(m_dtStartStatTime) < 0)
        {
            sErrMsg = I18NMessage.get(
            		ChartOption.class,
            		"ChartOption.label3",
            "结束时间早于开始时间！");
        }

        // The defaults below are applied only after the required checks pass.
        if (sErrMsg != null)
            throw new ChartBuildException(sErrMsg);

        // An out-of-range type falls back silently instead of raising an error; for example, 7
        // becomes PERIOD_DAY.
        if (m_nPeriodType < PERIOD_DAY || m_nPeriodType > PERIOD_YEAR)
        {
            m_nPeriodType = PERIOD_DAY;
        }

        if (CMyString.isEmpty(m_sGroupBy))
        {
            m_sGroupBy = GROUPBY_DEFAULT;
        }

        if (CMyString.isEmpty(m_sStatTimeField))
        {
            m_sStatTimeField = "StatTime";
        }

    }

    public String getStartStatTimeAsString()
    {
        // Uses the shared DEF_DATE_FORMAT pattern, so the text keeps hours and minutes but drops
        // seconds.
        return m_dtStartStatTime.toString(DEF_DATE_FORMAT);
    }

    public String getEndStatTimeAsString()
    {
        return m_dtEndStatTime.toString(DEF_DATE_FORMAT);
    }

    public CMyDateTime getStartStatTime()
    {
        return m_dtStartStatTime;
    }

    public CMyDateTime getEndStatTime()
    {
        return m_dtEndStatTime;
    }

    public String getGroupBy()
    {
        return m_sGroupBy;
    }

    public String getStatTimeField()
    {
        return m_sStatTimeField;
    }

    public String getCurrStageField()
    {
        return m_sCurrStageField;
    }

    public int getPeriodType()
    {
        return m_nPeriodType;
    }

    public int getPeriodInterval()
    {
        // An interval of zero or less is corrected to 1 and stored, so setPeriodInterval(0) reads
        // back as 1. The setter itself does no checking.
        if (m_nPeriodInterval <= 0)
            m_nPeriodInterval = 1;
        return m_nPeriodInterval;
    }

    public void setPeriodInterval(int periodInterval)
    {
        m_nPeriodInterval = periodInterval;
    }

    public void setStartStatTime(CMyDateTime startStatTime)
    {
        m_dtStartStatTime = startStatTime;
    }

    public void setEndStatTime(CMyDateTime endStatTime)
    {
        m_dtEndStatTime = endStatTime;
    }

    public void setGroupBy(String groupBy)
    {
        m_sGroupBy = groupBy;
    }

    public void setStatTimeField(String statTimeField)
    {
        m_sStatTimeField = statTimeField;
    }

    public void setCurrStageField(String currStageField)
    {
        m_sCurrStageField = currStageField;
    }

    /**
     * No range check happens here; a value outside PERIOD_DAY..PERIOD_YEAR is corrected only by
     * validate.
     */
    public void setPeriodType(int periodType)
    {
        m_nPeriodType = periodType;
    }

	public WCMFilter getExtraFilter()
	{
		return this.m_oExtraFilter;
	}

	/**
	 * Null means no extra filter, which is also the initial state.
	 */
	public void setExtraFilter(WCMFilter _filter)
	{
		this.m_oExtraFilter = _filter;
	}

}
