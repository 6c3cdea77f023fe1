/*
 * Carries the time range, period type and interval, grouping field, time field, statistic field
 * and an optional extra filter that define which statistics a chart covers. Callers construct it
 * and then call validate. validate throws ChartBuildException for missing or inconsistent values
 * and fills defaults for the rest, so the getters return normalized values only after validate has
 * run. Start and end times are formatted with DEF_DATE_FORMAT.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * 配置图表需要的数据选项.
 */
public class ChartOption {
	/**
	 * The four period codes run from 0 to 3, and validate resets any code outside that range to
	 * PERIOD_DAY.
	 */
	public static final int PERIOD_DAY   = 0;
	public static final int PERIOD_WEEK  = 1;
	public static final int PERIOD_MONTH = 2;
	public static final  int PERIOD_YEAR  = 3;
	
	public static final String GROUPBY_DEFAULT = "UserId";
	
	/** 默认的日期格式 */
	  public static String DEF_DATE_FORMAT = "yyyy-MM-dd HH:mm";
	  /**统计开始和结束的时间*/
	  private CMyDateTime m_dtStartStatTime;
	  private CMyDateTime m_dtEndStatTime;
	  /**按照什么字段做group by*/
	  private String m_sGroupBy;
	  /**比较时间的分组*/
	  private String m_sStatTimeField;
	  /**需要统计的数据库中的字段名称*/
	  private String m_sCurrStageField;
	  /**统计的时间段的类型:按照天、周、月份、年*/
	  private int m_nPeriodType;
	  /**统计的时间间隔*/
	  private int m_nPeriodInterval = 1;	//以天、周、月为度量中的间隔数
	  
	  /**用于附加额外的搜索条件*/
	  private WCMFilter m_oExtraFilter = null;

	  public ChartOption(CMyDateTime startStatTime, CMyDateTime endStatTime,
	    int periodType, String currStageField) {
	    m_dtStartStatTime = startStatTime;
	    m_dtEndStatTime = endStatTime;
	    m_nPeriodType = periodType;
	    m_sCurrStageField = currStageField;
	  }

	  public ChartOption(CMyDateTime startStatTime, CMyDateTime endStatTime,
	    int periodType, String currStageField, String groupBy,
	    String statTimeField) {
	    this(startStatTime, endStatTime, periodType, currStageField);
	    m_sGroupBy = groupBy;
	    m_sStatTimeField = statTimeField;
	  }

	  /**
	   * 验证数据的有效性.
	   */
	  public void validate() {
	    // Each failed check overwrites msg, so only the last failure is reported. With no stage
	    // field and an end before the start, the user sees only the end-before-start message.
	    String msg = null;
	    if (CMyString.isEmpty(m_sCurrStageField)) {
	      msg = I18NMessage.get(ChartOption.class, "ChartOption.label1",
	        "没有指定要浏览的趋势统计字段！");
	    }

	    if (m_dtStartStatTime == null) {
	      msg = I18NMessage.get(ChartOption.class, "ChartOption.label2",
	        "没有指定开始时间！");
	    }

	    // A missing end time defaults to now, before the order check compares it with the start.
	    if (m_dtEndStatTime == null) {
	      m_dtEndStatTime = CMyDateTime.now();
	    }
	    if (m_dtEndStatTime.compareTo(m_dtStartStatTime) < 0) {
	      msg = I18NMessage.get(ChartOption.class, "ChartOption.label3",
	        "结束时间早于开始时间！");
	    }

	    // Errors are thrown only after all checks have run, so the defaults below are applied only
	    // to options that passed.
	    if (msg != null) {
	      throw new ChartBuildException(msg);
	    }

	    // An out-of-range code such as 7 becomes PERIOD_DAY.
	    if (m_nPeriodType < PERIOD_DAY || m_nPeriodType > PERIOD_YEAR) {
	      m_nPeriodType = PERIOD_DAY;
	    }

	    // An empty group-by falls back to UserId, and an empty time field falls back to StatTime.
	    if (CMyString.isEmpty(m_sGroupBy)) {
	      m_sGroupBy = GROUPBY_DEFAULT;
	    }

	    if (CMyString.isEmpty(m_sStatTimeField)) {
	      m_sStatTimeField = "StatTime";
	    }
	  }

	  /**
	   * 获取开始时间的字符串表示.
	   */
	  public String getStartStatTimeAsString() {
	    // Requires a start time, which validate checks.
	    return m_dtStartStatTime.toString(DEF_DATE_FORMAT);
	  }

	  /**
	   * 获取结束时间的字符串表示.
	   */
	  public String getEndStatTimeAsString() {
	    return m_dtEndStatTime.toString(DEF_DATE_FORMAT);
	  }

	  public CMyDateTime getStartStatTime() {
	    return m_dtStartStatTime;
	  }

	  public CMyDateTime getEndStatTime() {
	    return m_dtEndStatTime;
	  }

	  public String getGroupBy() {
	    return m_sGroupBy;
	  }

	  public String getStatTimeField() {
	    return m_sStatTimeField;
	  }

	  public String getCurrStageField() {
	    return m_sCurrStageField;
	  }

	  public int getPeriodType() {
	    return m_nPeriodType;
	  }

	  /**
	   * 返回时间间隔
	   * @return int
	   */
	  public int getPeriodInterval() {
	    // An interval of 0 or below is stored back as 1 and returned as 1.
	    if ( m_nPeriodInterval <= 0 )
	      m_nPeriodInterval = 1;
	    return m_nPeriodInterval;
	  }


	  public void setPeriodInterval(int interval) {
	    m_nPeriodInterval = interval;
	  }


	public void setStartStatTime(CMyDateTime dtStartStatTime) {
		this.m_dtStartStatTime = dtStartStatTime;
	}

	public void setEndStatTime(CMyDateTime m_dtEndStatTime) {
		this.m_dtEndStatTime = m_dtEndStatTime;
	}

	public void setGroupBy(String m_sGroupBy) {
		this.m_sGroupBy = m_sGroupBy;
	}

	public void setStatTimeField(String m_sStatTimeField) {
		this.m_sStatTimeField = m_sStatTimeField;
	}

	public void setCurrStageField(String m_sCurrStageField) {
		this.m_sCurrStageField = m_sCurrStageField;
	}

	public void setPeriodType(int m_nPeriodType) {
		this.m_nPeriodType = m_nPeriodType;
	}

	public WCMFilter getExtraFilter() {
		return m_oExtraFilter;
	}
	
	public void setExtraFilter(WCMFilter oFilter) {
		m_oExtraFilter = oFilter;
	}

}
