/*
 * Loads the statistic rows of one StatView within the option's time range and groups them by the
 * option's group-by field. The result is a map with "header" (upper-cased numeric field names to
 * descriptions) and "values" (group key to data). With period type 0 or less, each group holds a
 * list of StatDataItem in STATTIME order. Above 0, manipulateHash sums rows into month or year
 * buckets, each tagged with an "_INDEX" sort key. getDataSet fills lazily; the chart builder and
 * makeDatasetJSON read the map, and makeDatasetJSON writes it as JavaScript with one array per
 * group. Whoever reads the values must assume the same ptype used at fill time, because lists and
 * bucket maps are cast differently.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.stat.StatFieldMap;
import com.calbedor.components.wcm.stat.StatFieldMaps;
import com.calbedor.components.wcm.stat.StatView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.CMyResultSet;
import com.calbedor.infra.persistent.CMyResultSets;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CPager;
import com.calbedor.service.impl.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 填充时间图表的数据.
 */
public class TimingChartData
{
	/**
	 * Key inside each bucket map holding its integer order (the year, or year*12+month);
	 * orderTimingData sorts by it and then removes it.
	 */
	private static final String MAPDATA_INDEX = "_INDEX";
	/**
	 * Shared and mutable: when true, fill returns random test data and names come from the raw
	 * keys instead of user or group lookups.
	 */
	public static boolean IS_DEBUG = false;
	
    public static final String KEY_DATASET_HEADER = "header";
    public static final String KEY_DATASET_VALUES = "values";
		
	private ChartOption m_oChartOption = null;
	
	private int m_nStatViewId;
    /**
     * null means either not filled yet or the last fill failed; getDataSet refills in both cases.
     */
    private Map m_hDataset = null;

	public TimingChartData(int nStatViewId, ChartOption oChartOption)
	{
		// Ids of 0 or less and a null option both raise ChartBuildException before the option is
		// validated, so a built instance holds both.
		if(nStatViewId <= 0 )
            throw new ChartBuildException(I18NMessage.get(TimingChartData.class, "TimingChartData.label1", "传入的StatViewId参数必须为正整数（当前为")+nStatViewId+"）！");
        if(oChartOption == null)
        	throw new ChartBuildException(I18NMessage.get(TimingChartData.class, "TimingChartData.label2", "没有传入图表构造参数！"));
        
        this.m_nStatViewId = nStatViewId;
        this.m_oChartOption = oChartOption;
        this.m_oChartOption.validate();
	}
	
	/**
	 * 获取图表数据集
	 * @return Object 图表数据集
     */
	public Object getDataSet()
	{
        // Fills only when no map is held. After one successful fill, later calls return the same
        // map; a failed fill is retried on every call.
        if(this.m_hDataset == null)
			fill();
		return this.m_hDataset;
	}

	/**
     * 填充图表数据
     * @return Object 图表数据集
     */
    public Object fill()
    {
		// Uses the option's period type, so values are lists for 0 or less and bucket maps above
		// 0.
		return fill(this.m_oChartOption.getPeriodType());
    }
    
	
	/**
     * 填充图表数据
	 * @param ptype 时间单位。如果此参数小于等于0，则不对数据集进行分组和处理；如果此值大于0，则将对数据集按照此时间单位进行去重等处理
     * @return Object 图表数据集，出错时返回null
     */
	public Object fill(int ptype)
	{
		//测试用数据
		if(IS_DEBUG)
		{
			// The test map has only a "values" entry and no "header".
			this.m_hDataset = (Map)this.getTestDataset(this.m_oChartOption, ptype);
			return this.m_hDataset;
		}
		
        StatService iStatService = (StatService)DreamFactory.createObjectById("IStatService");
		String sfrom = m_oChartOption.getStartStatTimeAsString();
		String sto = m_oChartOption.getEndStatTimeAsString();
		String grouper = m_oChartOption.getGroupBy();
		String timeField = m_oChartOption.getStatTimeField();
		try {
			//取图表数据集
			m_hDataset = new HashMap();
			//store data field discription and type, pretend Integer
			StatFieldMaps oFieldMaps = iStatService.getStatFieldsByView(this.m_nStatViewId);
			// The header keeps only fields of type "Number" (any case) that are not the group-by
			// field, with upper-cased keys. For example, field "hits" of type "number" becomes
			// "HITS", while the group field is left out even if it is numeric.
			int nSize = oFieldMaps.size();
			Map columnMap = new HashMap(nSize);
			for(int i=0; i<nSize; i++){
				StatFieldMap oFM = (StatFieldMap)oFieldMaps.getAt(i);
				if(oFM != null){
					String sField = oFM.getFieldName();
					String sType = oFM.getFieldType();
					if( sField != null
						&& !sField.equalsIgnoreCase(grouper) 
						&& sType!=null 
						&& sType.equalsIgnoreCase("Number"))
						columnMap.put(sField.toUpperCase(), oFM.getFieldDesc());
				}
			}
			m_hDataset.put(KEY_DATASET_HEADER, columnMap);
			
			
			//store data values
			//取前期统计数据集
			CMyResultSets oStatResults = new CMyResultSets();
			WCMFilter wcmFilter = makeSql(this.m_nStatViewId,sfrom, sto, timeField, this.m_oChartOption);
			oStatResults.open(wcmFilter.toSQL(), "recid");
			CPager oPager = new CPager(-1);
			oPager.setItemCount(oStatResults.size());
			Map hValues = new HashMap();
            // Rows come ordered by STATTIME, so each group's list keeps that order when ptype is 0
            // or less.
            for(int i=oPager.getFirstItemIndex()-1; i<oPager.getLastItemIndex(); i++)
            {
				CMyResultSet data = (CMyResultSet)oStatResults.getAt(i);
                if(data == null) continue;
				
				String userId = data.getPropertyAsString(grouper);
				CMyDateTime statDate = data.getPropertyAsDateTime(timeField);

                //处理无效数据
				if(userId==null || statDate==null)
                    continue;
				
				// Every header field is read as an int that defaults to 0, so each row carries
				// every numeric column.
				Map aData = new HashMap(columnMap.size());
				Iterator dIt = columnMap.entrySet().iterator();
				while(dIt.hasNext())
				{
					Map.Entry me = (Map.Entry)dIt.next();
					String k = (String)me.getKey();
					aData.put(k.toUpperCase(), new Integer(data.getPropertyAsInt(k, 0)));
				}
				
				// With ptype above 0, the row is summed into a month or year bucket keyed by a
				// date string; otherwise it becomes its own StatDataItem appended to the group's
				// list.
				if(ptype > 0)
				{
					Map userData = (Map)hValues.get(userId);
					if(userData == null)
						userData = new HashMap();
					manipulateHash(userData, aData, ptype, statDate);
					hValues.put(userId, userData);
				}
				else
				{
					ArrayList userData = (ArrayList)hValues.get(userId);
					if(userData == null)
						userData = new ArrayList();
					userData.add(new StatDataItem(statDate, aData));
					hValues.put(userId, userData);
				}
			}
    		m_hDataset.put(KEY_DATASET_VALUES, hValues);
    		return m_hDataset;
		}catch(Exception e){
			e.printStackTrace();
			m_hDataset = null;
			return null;
		}
	}
	
	protected Object getTestDataset(ChartOption oChartOption, int ptype)
	{
		Map hDataset = new HashMap();
		String sUserName;
		// Builds five series named "S-1" to "S-5" with twelve points each. Each point's month and
		// day both equal the point number, and its value of 0 to 99 sits under the upper-cased
		// current-stage field.
		int nItemCount = 5, nDataCount = 12;

		String currStageField = oChartOption.getCurrStageField();
		Map aData = null;
		CMyDateTime statDate;
		for(int i=0; i<nItemCount; i++)
		{
			sUserName = "S-" +(i+1);
			for(int j=0; j<nDataCount; j++)
			{
				try{
					//测试用数据集
					aData = new HashMap(1);
					aData.put(currStageField.toUpperCase(), new Integer((int)(Math.random()*100)));
					statDate = new CMyDateTime();
					statDate.setDateTimeWithString("2007-"+(j+1)+"-"+(j+1));
					
					if(ptype > 0)
					{
						Map userData = (Map)hDataset.get(sUserName);
						if(userData == null)
							userData = new HashMap();
						manipulateHash(userData, aData, ptype, statDate);
						hDataset.put(sUserName, userData);
					}else{
						ArrayList userData = (ArrayList)hDataset.get(sUserName);
						if(userData == null)
							userData = new ArrayList();
						userData.add(new StatDataItem(statDate, aData));
						hDataset.put(sUserName, userData);
					}
				}catch(CMyException e){
				}
			}
		}
		
		Map hResult = new HashMap(1);
		hResult.put(KEY_DATASET_VALUES, hDataset);
		return hResult;
	}

	private void manipulateHash(Map userData, Map aData, int ptype, CMyDateTime statDate) throws CMyException
	{
		// Empty row data creates no bucket.
		if(aData == null || aData.isEmpty())
			return;
		
		String timePos = null;
		Integer tpos = null;
		int year = statDate.getYear();
		// Type 3 buckets by year, with key "Y-01-01" and index Y. Any other type buckets by month,
		// with key "Y-M-01" (month unpadded) and index Y*12+M. Months 3 and 10 give keys "Y-3-01"
		// and "Y-10-01", which as strings would put 10 first, so the numeric index decides the
		// order.
		if(ptype == 3)
		{
			timePos = String.valueOf(year+"-01-01");
			tpos = new Integer(year);
		}
		else
		{
			int month = statDate.getMonth();
			timePos = String.valueOf(year+"-"+month+"-01");
			tpos = new Integer(year*12+month);
		}
		
		Map timeData = (Map)userData.get(timePos);
		if(timeData == null)
			timeData = new HashMap();
		// Rewritten on every merge, but a given key always gets the same index.
		timeData.put(MAPDATA_INDEX, tpos);
		
		Iterator it = aData.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			Object key = e.getKey();
			Integer val = (Integer)e.getValue();
			// Values for the same field in one bucket are added; for example, two rows in one
			// month with COUNT 4 and 6 leave COUNT 10.
			Integer tval = (Integer)timeData.get(key);
			if(tval == null)
				timeData.put(key, val);
			else
				timeData.put(key, new Integer(tval.intValue()+val.intValue()));
		}
		userData.put(timePos, timeData);
	}
	
	private WCMFilter makeSql(int nStatViewId, String sfrom, String sto, String timeField, ChartOption oChartOption) throws WCMException
	{
		// An unknown view id throws ChartBuildException, which fill catches and turns into a null
		// result.
		StatView oSV = StatView.findById(nStatViewId);
		if(oSV == null)
			throw new ChartBuildException(I18NMessage.get(TimingChartData.class, "TimingChartData.label3", "没有找到[ID=")+ nStatViewId + I18NMessage.get(TimingChartData.class, "TimingChartData.label4", "]的StatView对象！"));
		
		WCMFilter filter = new WCMFilter();
		filter.setFrom(oSV.getResultTable());
		StringBuffer sbFields = new StringBuffer("*");
		filter.setSelect(sbFields.toString());

		StringBuffer sbWhere = new StringBuffer();
		// Both ends of the range are inclusive and are converted by the database dialect through
		// toSqlDate.
		sbWhere.append(timeField).append(" >= ").append(toSqlDate(sfrom)).append(" and ")
			   .append(timeField).append(" <= ").append(toSqlDate(sto));
		filter.setWhere(sbWhere.toString());
		
		// The order column is fixed to STATTIME, independent of the timeField used in the range.
		filter.setOrder("STATTIME");
		
		//自定义过滤器
		if(oChartOption != null)
		{
			// Conditions from the option's extra filter are merged into this one.
			WCMFilter extraFilter = oChartOption.getExtraFilter();
			if(extraFilter != null)
				filter.mergeWith(extraFilter);
		}
		
		return filter;
	}
	
	private String toSqlDate(String sdate)
	{
        // The conversion uses the configured database type's sqlDateTime with the given pattern,
        // which describes the layout of the input string.
        return DBManager.getDBManager().getDBType().sqlDateTime(sdate, "YYYY-MM-DD HH24:MI:SS");
	}
	
	/**
	 * 构造图表数据集JSON格式的字串。
	 * 数据集JSON格式如 <br>
	 * var dataset = {};<br>
	 * dataset['S-1'] = [<br>
	 * 	&nbsp&nbsp['2007-01-04',{'data1':3,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-03',{'data1':6,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-02',{'data1':5,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-01',{'data1':2,'data2':1,'data3':1}<br>
	 * ];<br>
	 * dataset['S-2'] = [<br>
	 * 	&nbsp&nbsp['2007-01-04',{'data1':3,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-03',{'data1':6,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-02',{'data1':5,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-01',{'data1':2,'data2':1,'data3':1}<br>
	 * ];<br>
	 * @return 构造出来的JSON字串
	 */
	public static String makeDatasetJSON(int statViewId, ChartOption oChartOption) throws Throwable
    {
		// The constructor validates the id and option. For ptype above 0 the data is filled with
		// that type explicitly. Otherwise 0 is passed and getDataSet fills lazily with the
		// option's type, which is then 0 or less, so lists are what both sides expect.
		TimingChartData oDataset = new TimingChartData(statViewId, oChartOption);
		
		String s = null;
		if(oChartOption.getPeriodType() > 0)
		{
			oDataset.fill(oChartOption.getPeriodType());
			s = makeDatasetJSON(oDataset, oChartOption.getPeriodType(), oChartOption.getGroupBy());
		}else{
			s =makeDatasetJSON(oDataset, 0, oChartOption.getGroupBy());
		}
        return s;
    }

	/**
	 * 构造图表数据集JSON格式的字串。
	 * 数据集JSON格式如 <br>
	 * var dataset = {};<br>
	 * dataset['S-1'] = [<br>
	 * 	&nbsp&nbsp['2007-01-04',{'data1':3,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-03',{'data1':6,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-02',{'data1':5,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-01',{'data1':2,'data2':1,'data3':1}<br>
	 * ];<br>
	 * dataset['S-2'] = [<br>
	 * 	&nbsp&nbsp['2007-01-04',{'data1':3,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-03',{'data1':6,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-02',{'data1':5,'data2':1,'data3':1}],<br>
	 * 	&nbsp&nbsp['2007-01-01',{'data1':2,'data2':1,'data3':1}<br>
	 * ];<br>
	 * @param oChartOption
	 *            图表构造参数
	 * @param oDataset
	 * 			已经填充数据的TimingChartData对象
	 * @return 构造出来的JSON字串，{如果没有找到数据则返回null}
	 */
	public static String makeDatasetJSON(TimingChartData oDataset, ChartOption oChartOption) throws Throwable
	{
		// Values are read with the option's period type, so oDataset must already be filled with
		// that same type.
		return makeDatasetJSON(oDataset, oChartOption.getPeriodType(), oChartOption.getGroupBy());
	}

	/**
	 * 构造图表数据集JSON格式的字串。 
	 * 数据集JSON格式如 
	 * var dataset = {};
	 * dataset['S-1'] = [
	 * 	['2007-01-04',{'data1':3,'data2':1,'data3':1}],
	 * 	['2007-01-03',{'data1':6,'data2':1,'data3':1}],
	 * 	['2007-01-02',{'data1':5,'data2':1,'data3':1}],
	 * 	['2007-01-01',{'data1':2,'data2':1,'data3':1}
	 * ];
	 * dataset['S-2'] = [
	 * 	['2007-01-04',{'data1':3,'data2':1,'data3':1}],
	 * 	['2007-01-03',{'data1':6,'data2':1,'data3':1}],
	 * 	['2007-01-02',{'data1':5,'data2':1,'data3':1}],
	 * 	['2007-01-01',{'data1':2,'data2':1,'data3':1}
	 * ];
	 * @param oDataset
	 * 			已经填充数据的TimingChartData对象
	 * @return 构造出来的JSON字串，{如果没有找到数据则返回null}
	 */
	public static String makeDatasetJSON(TimingChartData oDataset) throws Throwable
	{
		// An unfilled dataset is filled lazily with the option's period type; an already filled one
		// is assumed to hold lists (ptype 0 or less).
		return makeDatasetJSON(oDataset, oDataset.m_hDataset == null ? oDataset.m_oChartOption.getPeriodType() : 0, "UserId");
	}
	
	/**
	 * 构造图表数据集JSON格式的字串。 
	 * 数据集JSON格式如 
	 * var dataset = {};
	 * dataset['S-1'] = [
	 * 	['2007-01-04',{'data1':3,'data2':1,'data3':1}],
	 * 	['2007-01-03',{'data1':6,'data2':1,'data3':1}],
	 * 	['2007-01-02',{'data1':5,'data2':1,'data3':1}],
	 * 	['2007-01-01',{'data1':2,'data2':1,'data3':1}
	 * ];
	 * dataset['S-2'] = [
	 * 	['2007-01-04',{'data1':3,'data2':1,'data3':1}],
	 * 	['2007-01-03',{'data1':6,'data2':1,'data3':1}],
	 * 	['2007-01-02',{'data1':5,'data2':1,'data3':1}],
	 * 	['2007-01-01',{'data1':2,'data2':1,'data3':1}
	 * ];
	 * @param oDataset
	 * 			已经填充数据的TimingChartData对象
	 * @param ptype 数据去重参数。此参数小于等于0，则不对数据集进行分组和处理；如果此值大于0，则将对数据集按照此时间单位进行去重等处理
	 * @return 构造出来的JSON字串，{如果没有找到数据则返回null}
	 */
	public static String makeDatasetJSON(TimingChartData oDataset, int ptype, String grouper) throws Throwable
	{
		// getDataSet fills lazily if nothing is held yet.
		Map hDataset = (Map)oDataset.getDataSet();
		Map values = (Map)hDataset.get(KEY_DATASET_VALUES);
		if(values == null || values.isEmpty())
			return null;
		
		Iterator it = values.entrySet().iterator();
		String uid, uname;
		StringBuffer jsonDataset = new StringBuffer("\nvar dataset = {};");
		String dateDataPair = null;
		while(it.hasNext())
		{
			Map.Entry userEntry = (Map.Entry)it.next();
			uid =  (String) userEntry.getKey();
			// The name depends on mode and grouper: in debug mode the key plus "[Test]", for
			// grouper "UserId" (any case) a user lookup, and for any other grouper a group lookup.
			uname = TimingChartData.IS_DEBUG?uid+"[Test]":(grouper.equalsIgnoreCase("UserId")?getUserNameById(uid):getGroupNameById(uid));
			
			// The name is escaped for the single-quoted JavaScript literal.
			jsonDataset.append("\ndataset['" + escapeJsString(uname) + "'] = [");

			if(ptype > 0)
			{
				Map aUDatas = (Map)userEntry.getValue();
				if(uname==null || aUDatas==null)
					continue;
				// Buckets are written in ascending index order, each as ['date key', {fields}].
				Object[][] odatas = orderTimingData(aUDatas);
				for(int i=0; i<odatas.length; i++){
					String stime = (String)odatas[i][0];
					dateDataPair = StatDataItem.getDataMapStr((Map)odatas[i][1]);
					jsonDataset.append("\n\t['" + stime + "', {" + dateDataPair + "}],");
				}
			}else{
				ArrayList aUDatas = (ArrayList)userEntry.getValue();
				if(uname==null || aUDatas==null)
					continue;
				for(int i=0; i<aUDatas.size(); i++){
					StatDataItem data = (StatDataItem)aUDatas.get(i);
					dateDataPair = StatDataItem.getDataMapStr(data.getDataMap());
					jsonDataset.append("\n\t['" + data.getStatTimeAsString() + "', {" + dateDataPair + "}],");
				}
			}
			
			// Removes the comma after the last point before the array is closed.
			jsonDataset.deleteCharAt(jsonDataset.length()-1);
			jsonDataset.append("\n];");
		}

		String sJSON = jsonDataset.toString();
		jsonDataset.setLength(0);
		return sJSON;
	}
	
	/**
	 * 转义JS单引号字符串中的反斜杠和单引号
	 */
	private static String escapeJsString(String s)
	{
		// Backslashes are doubled first, so the backslash added before each quote is not doubled
		// again; a'b\c becomes a\'b\\c.
		if(s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * 按顺排列时间点数据
	 * @param aUDatas
	 * @return
	 */
	private static Object[][] orderTimingData(Map aUDatas)
	{
		Object[][] odatas = new Object[aUDatas.size()][2];
		
		//将图表数据按照日期顺序填充
		Iterator dateValIt = aUDatas.entrySet().iterator();
		Map hIndex = new HashMap(aUDatas.size());
		int[] aIndex = new int[aUDatas.size()];
		int ai=0;
		while(dateValIt.hasNext())
		{
			Map.Entry me = (Map.Entry)dateValIt.next();
			// Every bucket must carry an Integer "_INDEX" entry, as manipulateHash sets it.
			Integer index = (Integer)((Map)me.getValue()).get(MAPDATA_INDEX);
			hIndex.put(index, me.getKey());
			aIndex[ai++] = index.intValue();
		}

		//下面对日期点进行顺序排列，以便指定顺序输出
		/* 排序算法 Start */
		int i,j,len;
		// Ascending bubble sort that stops early after a pass with no swap. The indexes are
		// distinct because each bucket key maps to exactly one index.
		for(len=aIndex.length; len>1; len--)
		{
			boolean a=false;
			for(j=0;j<len-1;j++)
			{
				if(aIndex[j]>aIndex[j+1])
				{
					int p = aIndex[j];
					aIndex[j]=aIndex[j+1];
					aIndex[j+1]=p;
					a=true;
				}
			}
			if(a==false)break;
		}
		/* 排序算法 End */
		
		for(i=0; i<aIndex.length; i++)
		{
			// Each bucket is found through its index, and "_INDEX" is removed from the held bucket
			// map itself, so after this call the dataset's buckets no longer carry it.
			Object stime = hIndex.get(new Integer(aIndex[i]));
			Map data = (Map)aUDatas.get(stime);
			data.remove(MAPDATA_INDEX);
			odatas[i] = new Object[]{stime, data};
		}
		return odatas;
	}

	
	 /** 
     * 根据指定的用户id，查找用户名
     * @param id 用户id
     */
	public static String getUserNameById(String id)
	{
		// Any failure, such as a non-numeric id, yields the localized user label plus the id and
		// "]".
		String sUserName = null;
		try
		{
			User user = User.findById(Integer.parseInt(id));
			sUserName = user.getName();
		}
		catch(Exception ex)
		{
			sUserName = I18NMessage.get(TimingChartData.class, "TimingChartData.label5", "用户[ID=")+id+"]";
		}
		return sUserName;
	}
	
	 /** 
     * 根据指定的组织id，查找组织名
     * @param id 组织id
     */
	public static String getGroupNameById(String id)
	{
		// Same fallback pattern as for users, with the localized group label.
		String sName = null;
		try
		{
			Group user = Group.findById(Integer.parseInt(id));
			sName = user.getName();
		}
		catch(Exception ex)
		{
			sName = I18NMessage.get(TimingChartData.class, "TimingChartData.label6", "组织[ID=")+id+"]";
		}
		return sName;
	}

}
