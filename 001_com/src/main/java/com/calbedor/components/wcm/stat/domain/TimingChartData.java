/*
 * Builds time-series chart data for one stat view. fill() first takes the view's numeric fields as
 * the header. It then queries the view's result table between the option's start and end times and
 * groups each row's numeric values into series keyed by the group-by column. With a positive
 * period type, a series' rows are summed per year or month bucket; otherwise each row is kept as a
 * StatDataItem. The result is cached in m_hDataset under "header" and "values", and
 * makeDatasetJSON renders it as JavaScript assignments, sorting aggregated buckets through the
 * hidden "_INDEX" key.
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
 * 按时间轴统计数据
 * */
public class TimingChartData {
	/**
	 * Key put into every period bucket holding a sortable number (the year, or year*12+month);
	 * orderTimingData sorts by it and then removes it before output.
	 */
	private static final String MAPDATA_INDEX = "_INDEX";
	
	/**
	 * Static switch shared by all instances: when true, fill returns random test series, and
	 * makeDatasetJSON appends "[Test]" to series keys instead of looking up user or group names.
	 */
	public static boolean IS_DEBUG = false;
	public static final String KEY_DATASET_HEADER = "header";
	public static final String KEY_DATASET_VALUES = "values";
	/**
	 * 根据情况选择按年或按月进行构建
	 * */
	private ChartOption m_oChartOption = null;
	
	/**
	 * 统计视图ID
	 * */
	private int m_nStatViewId;
	
	/**
	 * Cached dataset: null until fill succeeds, and set back to null when fill fails, so a later
	 * getDataSet call runs the query again.
	 */
	private Map m_hDataset = null;

	/**
	 * Rejects a non-positive view id or a null option, then validates the option once; later
	 * changes to the option are not rechecked.
	 */
	public TimingChartData(int _nStatViewId,ChartOption _option){
		if(_nStatViewId<=0){
			throw new ChartBuildException(I18NMessage.get(TimingChartData.class,"TimingChartData.label1","传入的StatViewId参数必须为正整数（当前为")+_nStatViewId+"）！");
		}
		if(_option==null){
			throw new ChartBuildException(I18NMessage.get(TimingChartData.class,"TimingChartData.label2","没有传入图表构造参数！"));
		}
		this.m_nStatViewId = _nStatViewId;
		this.m_oChartOption = _option;
		this.m_oChartOption.validate();//验证过程
	}
	
	/**
	 * 返回按时间轴统计的数据
	 * 0 数据结构说明<br>
	 * 		$Dataset["header"]为数据头（数据项名），如：<br>
	 * 			{$Key:"BROWSECOUNT",$Value:"浏览文章数量"},...<br>
	 * 		$Dataset["values"]为保存的详细数据，如：<br>
	 * 			$Key=单位Id,$Value = ...<br>
	 * 1 图表情形划分<br>
	 * 		按周期聚合时$Value为Map结构，格式为：<br>
	 * 			{$PeriodStr:$DataMap {...}}<br>
	 * 		不聚合时$Value为StatDataItem列表<br>
	 * 		$Key用于区分图表中的系列数据（organization或者user）
	 * */
	public Object getDataSet(){
		// Lazy fill using the option's own period type; because a failed fill leaves the field
		// null, this can still return null.
		if(this.m_hDataset == null){
			this.fill();
		}
		return this.m_hDataset;
	}
	
	/**
	 * 聚合每时间轴分类的数据
	 * */
	public Object fill(){ return this.fill(this.m_oChartOption.getPeriodType()); }
	
	/**
	 * 填充周期由上层传入
	 * */
	public Object fill(int _nPeriodType){
		if(IS_DEBUG){
			this.m_hDataset = (Map)getTestDataset(m_oChartOption,_nPeriodType);
			return this.m_hDataset;
		}
		
		StatService currStatService = (StatService)DreamFactory.createObjectById("IStatService");
		String sStartDateTime = m_oChartOption.getStartStatTimeAsString();
		String sEndDateTime = m_oChartOption.getEndStatTimeAsString();
		String sGroupBy = m_oChartOption.getGroupBy();
		String sStatTimeProp = m_oChartOption.getStatTimeField();
		try{			
			// A fresh map replaces any earlier dataset so repeated fills never mix old and new
			// series.
			m_hDataset = new HashMap();//重新生成数据集

			//======== 设置图表Header ========//
			/**　通过StatView获取所有的StatFields */
			StatFieldMaps currStatFieldMaps = currStatService.getStatFieldsByView(this.m_nStatViewId);
			int nFieldsCounter = currStatFieldMaps.size();
			Map hFieldInfo = new HashMap(nFieldsCounter);
			StatFieldMap currStatFieldMap = null;
			for(int j=0;j<nFieldsCounter;j++){
				currStatFieldMap = (StatFieldMap)currStatFieldMaps.getAt(j);
				if(currStatFieldMap==null){ continue; }
				// Only fields typed "Number" (case-insensitive), other than the group-by column,
				// enter the header, keyed in upper case: a field "browseCount" of type NUMBER
				// becomes "BROWSECOUNT" mapped to its description.
				String sFieldName = currStatFieldMap.getFieldName();
				String sFieldType = currStatFieldMap.getFieldType();
				//仅把数值字段添加到字段列表
				if (sFieldName == null || 
						sFieldName.equalsIgnoreCase(sGroupBy) ||	//关键字段忽略
						sFieldType == null ||
						!sFieldType.equalsIgnoreCase("Number")
						){
					continue;
				}
				hFieldInfo.put(sFieldName.toUpperCase(), currStatFieldMap.getFieldDesc());
			}
			m_hDataset.put(KEY_DATASET_HEADER, hFieldInfo);
			
			//======== 设置图表Dataset ========//
			//获取相应的整体数据
			CMyResultSets currResultSets = new CMyResultSets();
			WCMFilter filter = this.makeSql(this.m_nStatViewId, sStartDateTime, sEndDateTime, sStatTimeProp,m_oChartOption);
			currResultSets.open(filter.toSQL(),"recid");
			CPager currPager = new CPager(-1);
			int nDataSize = currResultSets.size();
			currPager.setItemCount(nDataSize);
			
			/** 处理好的数据 $mapFieldData{key=data|UserId|GroupId,伪key} */
			Map hFlagedData = new HashMap();//集合数据
			/** 每一条原子数据 $mapTempData{$key='BrowseCount', $value='45'} */
			Map hStageData = null;
			CMyResultSet obj = null;
			for(int i=currPager.getFirstItemIndex()-1;i<currPager.getLastItemIndex();i++){
				obj = (CMyResultSet)currResultSets.getAt(i);
				if(obj==null) continue;
				String flag = obj.getPropertyAsString(sGroupBy);
				CMyDateTime dtStatTime = obj.getPropertyAsDateTime(sStatTimeProp);
				// Rows without a group-by value or a stat time cannot be placed in a series or
				// bucket, so they are dropped.
				if(flag == null || dtStatTime==null) 
					continue;
				//-------------- 单条数据 --------------//
				hStageData = new HashMap(hFieldInfo.size());
				for(Iterator entries = hFieldInfo.entrySet().iterator();entries.hasNext();){
					Map.Entry entry = (Map.Entry) entries.next();
					String sKey = (String)entry.getKey();
					// Reads each header field from the row with a default of 0. A new map is built
					// per row because the non-aggregated branch keeps it inside a StatDataItem.
					hStageData.put(sKey.toUpperCase(), new Integer(obj.getPropertyAsInt(sKey,0)));
				}
				
				//==== 按周期聚合数据 ==== //
				if(_nPeriodType>0){
					Map hValData = (Map)hFlagedData.get(flag);
					if(hValData==null){ hValData = new HashMap(); }
					
					manipulateHash(hValData, hStageData, _nPeriodType,dtStatTime);
					hFlagedData.put(flag, hValData);
				}else{//==== 不需聚合数据 ==== //
						ArrayList arItems = (ArrayList)hFlagedData.get(flag);
						if(arItems == null){
							arItems = new ArrayList();
						}
						arItems.add(new StatDataItem(dtStatTime, hStageData));//添加新的日志项
						hFlagedData.put(flag, arItems);
				}
			}
			m_hDataset.put(KEY_DATASET_VALUES, hFlagedData);
			return m_hDataset;
		}catch(Exception e){
			e.printStackTrace();
			m_hDataset = null;
			return null;
		}
	}
	
	/**
	 * 初始化测试数据集
	 * @param _nPeriod 聚合周期
	 * */
	protected Object getTestDataset(ChartOption _option, int _nPeriod){
		/** 处理好的数据 $mapFieldData{key=data|UserId|GroupId,伪key} */
		Map hFlagedData = new HashMap();//集合数据
		// Test data: five series "S-1" to "S-5", each with twelve items dated on day m of month m
		// for m = 1..12, each holding one random value from 0 to 99 under the option's stage field
		// in upper case.
		int nSeriesCount = 5;
		String sStageField = _option.getCurrStageField();
		/** 每一条原子数据 $mapTempData{$key='BrowseCount', $value='45'} */
		Map hData = null;
		int nItemIndex = 0;
		int nPeriod = _nPeriod;
		/** 生成5条数据序列*/
		for(int i=0;i<nSeriesCount;i++){
			String flag = "S-"+(i+1);
			int nDataCount = 12;
			/** 12条日志(12个月...) */
			Map hValData = null;
			for(nItemIndex=0;nItemIndex<nDataCount;nItemIndex++ ){
				try{
					hData = new HashMap(1);
					hData.put(sStageField.toUpperCase(),new Integer((int)(100*Math.random())));
					CMyDateTime dtStatTime = new CMyDateTime();
					dtStatTime.setDateTimeWithString("2007-"+(nItemIndex+1)+"-"+(nItemIndex+1));
					if(nPeriod>0){
						//按周期聚合数据
						hValData = (Map)hFlagedData.get(flag);
						if(hValData==null){ hValData = new HashMap(); }
						manipulateHash(hValData,hData,nPeriod,dtStatTime);
						hFlagedData.put(flag, hValData);
					}else{
						//不需聚合数据
						ArrayList arValData = (ArrayList)hFlagedData.get(flag);
						if(arValData==null){ arValData = new ArrayList(); }
						arValData.add(new StatDataItem(dtStatTime,hData));
						hFlagedData.put(flag, arValData);
					}
				}catch(CMyException e){
				}
			}
		}
		// Only "values" is filled here; the test dataset has no "header" entry.
		Map result = new HashMap(1);
		result.put(KEY_DATASET_VALUES,hFlagedData);
		return result;
	}
	
	/**
	 * 处理相同键值数据
	 * @param _dtStatTime 统计时间
	 * @param _nPeriod 聚合周期（3为按年，其余按月）
	 * */
	private void manipulateHash(Map _result,Map _data,int _nPeriod,CMyDateTime _dtStatTime) throws CMyException{
		// Merges one row into a series' buckets; null or empty row data leaves the buckets
		// unchanged.
		if(_data==null || _data.isEmpty()) return;
		String period = null;
		Integer nIndex = null;
		int nYear = _dtStatTime.getYear();
		//==== 按年聚合 ====//
		if(_nPeriod==3){
			period = String.valueOf(nYear+"-01-01");
			nIndex = new Integer(nYear);
		}//==== 按月聚合 ====//
		else{
			int nMonth = _dtStatTime.getMonth();
			period = String.valueOf(nYear+"-"+nMonth+"-01");
			nIndex = new Integer(nYear*12+nMonth);
		}
		Map hPeriodData = (Map)_result.get(period);
		if(hPeriodData==null){ 
			hPeriodData = new HashMap(); 
		}
		//储存便于之后排序的索引
		hPeriodData.put(MAPDATA_INDEX, nIndex);
		for(Iterator entries = _data.entrySet().iterator();entries.hasNext();){
			Map.Entry entry = (Map.Entry) entries.next();
			Object key = entry.getKey();
			Integer val = (Integer)entry.getValue();
			// Values are summed per field: a bucket holding BROWSECOUNT=3 that receives a row with
			// 4 ends with 7. Values must be Integer objects.
			Integer raw = (Integer)hPeriodData.get(key);
			if(raw==null){
				hPeriodData.put(key, val);
			}else{
				hPeriodData.put(key, new Integer(raw.intValue() + val.intValue()));				
			}
		}
		_result.put(period, hPeriodData);
	}
	
	/**
	 * Selects every column of the view's result table, keeps stat times between start and end
	 * inclusive, orders by the STATTIME column, then merges the option's extra filter if there is
	 * one. Throws when the view id is unknown.
	 */
	private WCMFilter makeSql(int nStatViewId,String startDateTime,String endDateTime,String statTimeField,ChartOption chartOption) throws WCMException{ 
		StatView view = StatView.findById(nStatViewId);
		if(view == null){
			throw new ChartBuildException(I18NMessage.get(TimingChartData.class,"TimingChartData.label3","没有找到[ID=")+nStatViewId+I18NMessage.get(TimingChartData.class,"TimingChartData.label4","]的StatView对象！"));
		}
		WCMFilter filter = new WCMFilter(); 
		filter.setFrom(view.getResultTable()); 
		filter.setSelect("*"); 
		/**
		 * 需要加上对统计时间（statTime）的过滤条件
		 * 且须转换成合法的sql DateTime格式
		 * */
		String sWhere = statTimeField+" >= "+toSqlDate(startDateTime)+" and "+statTimeField+" <= "+toSqlDate(endDateTime);
		// Both bounds pass through toSqlDate so the literals match the database's date syntax.
		filter.setWhere(sWhere); 
		filter.setOrder("STATTIME"); 
		WCMFilter extFilter = null;
		//附加一些过滤条件
		if(chartOption!=null && (extFilter=chartOption.getExtraFilter())!=null){
			filter.mergeWith(extFilter);
		}
		return filter; 
	} 

	private String toSqlDate(String _sDateTime){
		// Delegates to the active database type, using a 24-hour year-month-day format mask.
		return DBManager.getDBManager().getDBType().sqlDateTime(_sDateTime,"YYYY-MM-DD HH24:MI:SS");
	}
	
	/**
	 * @param nStatviewId 统计视图ID
	 * @param option 参数配置
	 * */
	public static String makeDatasetJSON(int nStatviewId,ChartOption option) throws Throwable
	{
		// Fills eagerly only when aggregating; for period 0 or below, getDataSet fills lazily with
		// the option's own period type, which is the same value.
		TimingChartData chartDataset = new TimingChartData(nStatviewId,option);
		//-------- 构建数据集合 --------//
		if(option.getPeriodType()>0){
			chartDataset.fill(option.getPeriodType());
			return makeDatasetJSON(chartDataset,option.getPeriodType(),option.getGroupBy());
		}else{
			return makeDatasetJSON(chartDataset,0,option.getGroupBy()); 
		}
	}

	/**
	 * @param data 图表数据
	 * @param option 参数配置
	 * */
	public static String makeDatasetJSON(TimingChartData data,ChartOption option) throws Throwable
	{
		return makeDatasetJSON(data,option.getPeriodType(),option.getGroupBy());
	}
	
	public static String makeDatasetJSON(TimingChartData data) throws Throwable
	{
		// If the data is not filled yet, the option's period type is used, since getDataSet will
		// fill with it; if it is already filled, period 0 is assumed. Series names are resolved as
		// users in both cases.
		return makeDatasetJSON(data,data.m_hDataset == null ? data.m_oChartOption.getPeriodType() : 0,"UserId");
	}
	
	/**
	 * @param data 图表数据
	 * @param _nPeriodType 聚合周期
	 * @param _sGroupBy 分组字段
	 * */
	public static String makeDatasetJSON(TimingChartData data,int _nPeriodType,String _sGroupBy) throws Throwable
	{		
		Map hDataset = (Map)data.getDataSet();
		Map hFlagedData = (Map)hDataset.get(KEY_DATASET_VALUES);
		// A null or empty "values" map yields null instead of a script.
		if(!(hFlagedData==null || hFlagedData.isEmpty())){
			//========= JSON Dataset ========//
			Iterator flagedDatas = hFlagedData.entrySet().iterator();
			Map.Entry flagedData = null;
			StringBuffer sb = new StringBuffer(1024);
			// Output shape: "var dataset = {};" followed by one "dataset['Name'] = [ ['period',
			// {fields}], ... ];" block per series.
			sb.append("\nvar dataset = {};");
			while(flagedDatas.hasNext()){
				flagedData = (Map.Entry) flagedDatas.next();
				String sSeriesName = (String)flagedData.getKey();
				if(TimingChartData.IS_DEBUG){
					sSeriesName += "[Test]";//测试信息
				}else{
					// The series key is the group-by value; it is looked up as a user id when
					// grouping by "UserId" (case-insensitive), otherwise as a group id.
					sSeriesName = _sGroupBy.equalsIgnoreCase("UserId")?getUserNameById(sSeriesName):getGroupNameById(sSeriesName);
				}

				// The name is escaped because it goes inside a single-quoted JavaScript string.
				sb.append("\ndataset['"+escapeJsString(sSeriesName)+"'] = [");
				/**
				 * 若有聚合数据
				 * */
				if(_nPeriodType>0){
					Map hValData = (Map)flagedData.getValue();
					if (sSeriesName==null || hValData==null){
						continue;
					}
					// Buckets come back in ascending _INDEX order, so periods appear
					// chronologically.
					Object[][] arrItems = orderTimingData(hValData);
					String key = null;
					String val = null;
					for(int i=0;i<arrItems.length;i++){
						key = (String)arrItems[i][0];
						val = StatDataItem.getDataMapStr((Map)arrItems[i][1]);
						/**数值统计图表的数据项格式*/
						sb.append("\n\t['"+key+"', {"+val+"}],");
					}
				}else{
					ArrayList arItems = (ArrayList)flagedData.getValue();
					if(sSeriesName==null || arItems==null){
						continue;
					}
					StatDataItem item = null;
					for(int nItemIndex=0;nItemIndex<arItems.size();nItemIndex++){
						item = (StatDataItem)arItems.get(nItemIndex);
						/**数值统计图表的数据项格式*/
						sb.append("\n\t['"+item.getStatTimeAsString()+"', {"+StatDataItem.getDataMapStr(item.getDataMap())+"}],");
					}
				}
				// Drops the comma after the last item so the array literal ends without a trailing
				// separator.
				sb.deleteCharAt(sb.length()-1);
				sb.append("\n];");
			}
			String result = sb.toString();
			sb.setLength(0);
			return result;			
		}
		return null;
	}
	
	/**
	 * 依据索引位置对集合数据进行排序
	 * */
	private static Object[][] orderTimingData(Map _valData){
		// Turns a bucket map into an array of {period key, field map} pairs sorted by _INDEX. Each
		// bucket loses its _INDEX entry here, so a given bucket map can be ordered only once.
		Object[][] result = new Object[_valData.size()][2];
		/**　按日期键值排序　 */
		Iterator entries = _valData.entrySet().iterator();
		Map hIndex = new HashMap(_valData.size());
		Map.Entry entry = null;
		Integer index = null;
		int[] arIndex = new int[_valData.size()];
		int nCount = 0;
		while(entries.hasNext()){
			entry = (Map.Entry) entries.next();
			index = (Integer)(((Map)entry.getValue()).get(MAPDATA_INDEX));
			/**　index=时间,key=相应的map值、存储相应的时间与数值映射 */
			hIndex.put(index, entry.getKey());
			arIndex[nCount++] = index;
		}
		/**按照时间序号升序排列*/
		boolean bExchangeCondition = false;//交换条件
		int nExchangeCouter = 0;//交换次数
		int former = 0,later = 0;//标记要交换的位置前后数值
		int nPosFlag = arIndex.length;//标记升序排列的位置
		// Bubble sort: each pass moves the largest remaining index to position nPosFlag-1, and a
		// pass with no swaps ends the sort. For [5,3,4], the first pass gives [3,4,5] and the
		// second pass swaps nothing, so the loop stops.
		for(;nPosFlag>1;nPosFlag--){
			nExchangeCouter = 0;
			for(int i=0;i<nPosFlag-1;i++){
				former = arIndex[i];
				later = arIndex[i+1];
				//前者大于后者就发生交换
				bExchangeCondition = former>later;
				if(bExchangeCondition){
					arIndex[i] = later;
					arIndex[i+1] = former;
					nExchangeCouter++;
				}
			}
			//整个过程中未发生过交换就跳出循环
			if(nExchangeCouter==0){
				break;
			}
		}
		
		Map hData = null;
		for(int i=0;i<arIndex.length;i++){
			// Maps each sorted index back to its period key through hIndex.
			Object key = hIndex.get(new Integer(arIndex[i]));
			hData = (Map)_valData.get(key);
			hData.remove(MAPDATA_INDEX);
			result[i] = new Object[]{key,hData};
		}	
		return result;
	}
	
	private static String escapeJsString(String _s){
		if(_s==null) return null;
		StringBuffer sb = new StringBuffer(_s.length()+16);
		for(int i=0;i<_s.length();i++){
			char c = _s.charAt(i);
			if(c=='\\'||c=='\''||c=='"'||c=='<'||c=='>'||c=='&'||c<0x20||c==0x2028||c==0x2029){
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Any failure, such as a non-numeric id or a failed lookup, yields a localized "[ID=...]"
	 * label instead of a name.
	 */
	public static String getUserNameById(String _sUserId){
		String result = null;
		 try
		 {
			User user = User.findById(Integer.parseInt(_sUserId));
			 result = user.getName();
		 }catch(Exception ex)
		 {
			 result = I18NMessage.get(TimingChartData.class,"TimingChartData.label5","用户[ID=")+_sUserId+"]";
		 }
		return result;
	}
	
	/**
	 * Same fallback pattern as getUserNameById, but looks up groups.
	 */
	public static String getGroupNameById(String _sGroupId){
		String result = null;
		 try
		 {
			 Group group = Group.findById(Integer.parseInt(_sGroupId));
			 result = group.getName();
		 }catch(Exception ex)
		 {
			 result = I18NMessage.get(TimingChartData.class,"TimingChartData.label6","组织[ID=")+_sGroupId+"]";
		 }
		return result;
	}
}
