/*
 * Turns service results into JSON strings with fastjson. toJSON wraps the value in an ApiResult,
 * and apiResultToMap builds a map with ISSUCCESS, MSG and DATA keys. toMapOrMaps recursively turns
 * persistent objects, object lists, reports, arrays, collections, maps and log bodies into maps or
 * arrays with upper-case keys; anything else becomes a string. Select fields, the page-info flag,
 * special JSON fields and the ids of the current page live in ContextHelper arguments under
 * indexes shared with WCMJSONHelper. Setters must therefore run before toJSON for the same
 * context.
 */
package com.calbedor.ajaxservice.jsonconvertors;

import com.alibaba.fastjson.JSON;
import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.simplelog.LogBodys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WCMJsonUtil {

	/**
	 * Only static methods are offered, so instances are not allowed.
	 */
	private WCMJsonUtil() {
	}

	private static Logger logger = Logger.getLogger(WCMJsonUtil.class);

	/**
	 * 当前页记录id以{@link WCMJsonTemp}形式保存在上下文中的索引
	 */
	public static final int CONTEXT_INDEX_IDS = WCMJSONHelper.CONTEXT_INDEX_IDS;

	/**
	 * 是否包含分页信息
	 */
	public static final int CONTAINS_PAGE_INFO = WCMJSONHelper.CONTAINS_PAGE_INFO;

	/**
	 * 查询时要显示的字段
	 */
	public static final int INDEX_SELECT_FIELDS = WCMJSONHelper.INDEX_SELECT_FIELDS;

	/**
	 * 包含的Json data对象特别字段
	 */
	public static final int CONTAINS_JSON_SPECIAL = WCMJSONHelper.CONTAINS_JSON_SPECIAL;


	/**
	 * 对象转换为json串
	 */
	public static String toJSON(Object value) {  
		
		// The guard avoids building the debug string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("object to json ::::::::::: value=" + value);
		}
		ApiResult apiResult = null;
		// A null value and any non-ApiResult value are both wrapped as data, while an ApiResult is
		// used as is.
		if (value == null) {
			apiResult = new ApiResult().data(null);
		} else if (!(value instanceof ApiResult)) {
			apiResult = new ApiResult().data(value);
		} else {
			apiResult = (ApiResult) value;
		}
		//先把ApiResult转成Map，再转换为json串
		Object mapOrMaps = apiResultToMap(apiResult);
		return JSON.toJSONString(mapOrMaps);
	}

	/**
	 * Passing null makes select fields come from the context setting.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> baseObjToMap(BaseObj baseObj) {
		return baseObjToMap(baseObj, null);
	}

	/**
	 * A null object gives an empty map. Null selectFields fall back to the context value, and an
	 * empty value selects all properties.
	 */
	private static Map<String, Object> baseObjToMap(BaseObj baseObj,
			String selectFields) {
		if (baseObj == null) {
			return new HashMap<>();
		}
		if (selectFields == null) {
			selectFields = getSelectFields();
		}
		Map<String, Object> baseObjAllProperties = baseObjPropertiesToMap(
				baseObj, selectFields);

		return resolveMap(baseObjAllProperties);
	}

	/**
	 * 对List结果处理(带分页的)
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> baseObjsToMapWithPager(
			BaseObjs baseObjs, int currentPageIndex, int pageSize,
			int itemCount) {
		Map<String, Object> pagerMap = new HashMap<String, Object>();

		pagerMap.put("CURRPAGE", currentPageIndex); // 当前页
		pagerMap.put("PAGESIZE", pageSize); // 每页数量
		// Rounds the page count up: 25 items with page size 10 gives 25/10 = 2, and remainder 5
		// adds 1, for 3. The caller guarantees pageSize > 0.
		pagerMap.put("PAGECOUNT", (itemCount % pageSize) > 0 ? itemCount
				/ pageSize + 1 : itemCount / pageSize); // 页数
		pagerMap.put("ITEMCOUNT", itemCount); // 总记录数

		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("PAGER", pagerMap);
		// Slices the full list by page: page 2 with size 10 covers indexes 10 to 19. Indexes past
		// the end are cut off by the size check in the loop.
		resultMap.put(
				"DATA",
				baseObjsToMapsWithoutPager(baseObjs,
						((currentPageIndex - 1) * pageSize),
						(currentPageIndex * pageSize - 1)));
		return resultMap;
	}

	private static Object[] baseObjsToMapsWithoutPager(BaseObjs baseObjs) {
		// Callers only pass values that passed an instanceof BaseObjs check, so baseObjs is
		// non-null when size() is called here.
		return baseObjsToMapsWithoutPager(baseObjs, 0, baseObjs.size() - 1);
	}

	@SuppressWarnings({})
	private static Object[] baseObjsToMapsWithoutPager(BaseObjs baseObjs,
			int firstIndex, int lastIndex) {
		// An empty list returns before the context page ids are written, so earlier ids stay in
		// place.
		if ((baseObjs == null) || (baseObjs.size() == 0)) {
			return new Object[0];
		}
		List<Object> maps = new ArrayList<>(baseObjs.size());
		WCMFilter filter = baseObjs.getFilter();
		// The list filter's select clause applies to every object. When it is null, baseObjToMap
		// falls back to the context select fields.
		String selectFields = (filter == null) ? null : filter.getSelect();

		// Builds ids like 3,7,9; the trailing comma is removed below.
		StringBuilder sbIds = new StringBuilder("");
		for (int i = firstIndex; i <= lastIndex; i++) {
			if (i >= baseObjs.size()) {
				break;
			}
			BaseObj baseObj = baseObjs.getAt(i);
			if (baseObj != null) {
				sbIds.append(baseObj.getId() + ",");
				maps.add(baseObjToMap(baseObj, selectFields));
			}
		}
		if (sbIds.length() > 0) {
			sbIds.setLength(sbIds.length() - 1);
		}

		// Each call overwrites the stored page ids, so after nested conversions the last converted
		// list's ids remain.
		WCMJsonTemp oWCMJsonTemp = new WCMJsonTemp();
		oWCMJsonTemp.setObjectIdsOfCurrPage(sbIds.toString());
		ContextHelper.setArg(CONTEXT_INDEX_IDS, oWCMJsonTemp);

		return maps.toArray();
	}

	/**
	 * <h3>描述：设置序列化字段</h3>
	 * @param selectFields
	 */
	public static void setSelectFields(String selectFields) {
		// Stored per context and read by baseObjToMap whenever the list filter gives no select
		// clause.
		ContextHelper.setArg(INDEX_SELECT_FIELDS, selectFields);
	}

	/**
	 * <h3>描述：得到序列化字段</h3>
	 * @return
	 */
	public static String getSelectFields() {
		return (String) ContextHelper.getArg(INDEX_SELECT_FIELDS);
	}

	/**
	 * <h3>描述：是否已设置分页信息标志</h3>
	 * @return
	 */
	public static boolean isStartContainsPageInfo() {
		// True once the flag has been set at all, whatever its value. Combined with the next
		// method, a flag set to false forces unpaged output.
		return ContextHelper.getArg(CONTAINS_PAGE_INFO) != null;
	}

	/**
	 * <h3>描述：结果是否包含分页信息</h3>
	 * @return
	 */
	public static boolean isJSONResultContainsPageInfo() {
		Object containsPageInfo = ContextHelper.getArg(CONTAINS_PAGE_INFO);
		return (containsPageInfo != null) && (Boolean) containsPageInfo;
	}

	/**
	 * 设置Json特别字段，键名转为大写后保存在上下文中
	 */
	@SuppressWarnings("unchecked")
	public static void setJSONSpecial(String key, Object value) {
		// The map is created lazily and keys are upper-cased, so the getter finds values
		// regardless of key case.
		Map<String, Object> hJSONSpecial = (Map<String, Object>) ContextHelper
				.getArg(CONTAINS_JSON_SPECIAL);
		if (hJSONSpecial == null) {
			hJSONSpecial = new HashMap<>();
			ContextHelper.setArg(CONTAINS_JSON_SPECIAL, hJSONSpecial);
		}
		hJSONSpecial.put(key.toUpperCase(), value);

	}

	/**
	 * 获取Json特别字段，未设置时返回null
	 */
	@SuppressWarnings("unchecked")
	public static Object getJSONSpecial(String key) {
		Map<String, Object> hJSONSpecial = (Map<String, Object>) ContextHelper
				.getArg(CONTAINS_JSON_SPECIAL);
		if (hJSONSpecial == null) {
			return null;
		}
		return hJSONSpecial.get(key.toUpperCase());
	}


	// -----------------------------------以下是输出JSON格式--------------------------------------

	/**
	 * ApiResult转Map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> apiResultToMap(ApiResult apiResult) {
		// For Reports data, success is recomputed: it becomes false with the message 操作失败 when any
		// failed report exists, and true otherwise, replacing any earlier flag.
		Object data = apiResult.getData();
		if (data instanceof Reports) {
			Reports reports = (Reports) data;
			List<Report> reportList = reports.getFailedReporter();
			apiResult.setIsSuccess((reportList == null) || reportList.isEmpty());
			if (!apiResult.getIsSuccess()){
				apiResult.setMsg("操作失败");
			}
		}
		Map<String,Object> map = new HashMap<>();
		// The success flag is written as the string true or false, not as a boolean.
		map.put("ISSUCCESS", (apiResult.getIsSuccess()? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
		map.put("MSG", apiResult.getMsg());
		map.put("DATA", toMapOrMaps(data));
		return map;
	}
	
	@SuppressWarnings("unchecked")
	private static Object toMapOrMaps(Object value) {
		// Types are tested in this order and the first match wins; anything unmatched falls
		// through to string conversion.
		if (value instanceof BaseObj) {
			return baseObjToMap((BaseObj) value);
		}
		if (value instanceof BaseObjs) {
			// Paging comes from the filter's page, overridden by the list's own page when
			// positive. Output is paged only when both page index and size are positive. Example:
			// filter page 0 and list page 0 give unpaged output.
			if (WCMJsonUtil.isStartContainsPageInfo()
					&& !isJSONResultContainsPageInfo()) { // 不分页时
				return baseObjsToMapsWithoutPager((BaseObjs) value);
			}

			BaseObjs baseObjs = (BaseObjs) value;
			WCMFilter oFilter = baseObjs.getFilter();
			int currentPageIndex = 0;
			int pageSize = 0;
			int itemCount = baseObjs.size();
			if ((oFilter != null) && (oFilter.getCurrPage() > 0)) {
				currentPageIndex = oFilter.getCurrPage(); // 当前页
				pageSize = oFilter.getPageSize(); // 页面大小
			}

			if (baseObjs.getCurrPage() > 0) {
				currentPageIndex = baseObjs.getCurrPage(); // 当前页
				pageSize = baseObjs.getPageSize(); // 页面大小
			}

			if ((currentPageIndex > 0) && (pageSize > 0)) {
				return baseObjsToMapWithPager(baseObjs, currentPageIndex,
						pageSize, itemCount);
			}

			return baseObjsToMapsWithoutPager((BaseObjs) value);
		}
		if (value instanceof Reports) {
			return reportsToMaps((Reports) value);
		}
		if (value instanceof Report) {
			return reportToMap((Report) value);
		}
		if (value instanceof Object[]) {
			return objectsToMaps((Object[]) value);
		}
		if (value instanceof Collection) {
			return collectionToMaps((Collection) value);
		}
		if (value instanceof Map) {
			return resolveMap((Map) value);
		}
		if (value instanceof LogBodys) {// 日志框架中的返回值
			return logBodysToMap((LogBodys) value);
		}
		// A null value, or one whose text is null in any letter case, becomes an empty string.
		if (value == null) {
			return "";
		}
		if ("null".equalsIgnoreCase(String.valueOf(String.valueOf(value)))) {
			return "";
		}
		return String.valueOf(value); // 返回String
	}

	@SuppressWarnings({ "unchecked" })
	private static Object logBodysToMap(LogBodys logBodys) {
		// Log bodies are serialized and parsed back into a map so their properties pass through
		// resolveMap like any other map.
		String json = JSON.toJSONString(logBodys);
		Map<String,Object> jsonMap = JSON.parseObject(json, HashMap.class);
		return resolveMap(jsonMap);
	}

	/**
	 * Null elements are dropped, so the result can be shorter than the input.
	 */
	private static Object[] objectsToMaps(Object[] objects) {
		if ((objects == null) || (objects.length == 0)) {
			return new Object[0];
		}
		List<Object> resultList = new ArrayList<>(objects.length);
		for (int i = 0; i < objects.length; i++) {
			Object object = objects[i];
			if (object != null) {
				resultList.add(toMapOrMaps(object));

			}
		}
		return resultList.toArray();
	}

	@SuppressWarnings({ "rawtypes" })
	private static Object[] collectionToMaps(Collection collection) {
		if ((collection == null) || collection.isEmpty()) {
			return new Object[0];
		}
		List<Object> resultList = new ArrayList<>(collection.size());
		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object == null) {
				continue;
			}
			resultList.add(toMapOrMaps(object));

		}
		return resultList.toArray();
	}

	private static Object[] reportsToMaps(Reports reports) {
		if (reports == null) {
			return new Object[0];
		}
		// Reports are listed in the order succeeded, warned, then failed, and null entries are
		// skipped.
		List<Object> allReport = new ArrayList<>();
		allReport.addAll(reports.getSucessedReporter());
		allReport.addAll(reports.getWarnedReporter());
		allReport.addAll(reports.getFailedReporter());

		List<Object> list = new ArrayList<>(allReport.size());
		for (int i = 0; (i < allReport.size()) && !allReport.isEmpty(); i++) {
			Report report = (Report) allReport.get(i);
			if (report != null) {
				list.add(reportToMap(report));
			}
		}
		return list.toArray();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> reportToMap(Report report) {
		if (report == null) {
			return new HashMap<>();
		}
		Map<String, Object> map = new HashMap<>();
		map.put("TITLE", (report.getRportTitle()));
		
		// 类型5表示失败
		map.put("ISSUCCESS", report.getType() != 5? Boolean.TRUE.toString():Boolean.FALSE.toString());
		map.put("TYPE", (report.getType()));
		map.put("DETAIL", (report.getRportDetail()));
		// Example: title A and detail B give A(B); an empty detail gives just the title part.
		map.put("DESC", (CMyString.showEmpty(report.getRportTitle()))
					+ (CMyString.isEmpty(report.getRportDetail()) ? "" : "("
							+ report.getRportDetail() + ")"));
		 return map;
	}

	/**
	 * 
	 * <p>
	 * 描述：getting a baseobj's all fields values
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> baseObjPropertiesToMap(
			BaseObj baseObj, String selectFields) {
		Map<String, Object> allProperties = new HashMap<>();
		// Empty selectFields copy all properties. Otherwise the list is upper-cased, split on
		// commas and trimmed, so id, title reads ID and TITLE through getProperty.
		if (CMyString.isEmpty(selectFields)) {
			// 如果未配置对全部的数据进行全部解析(select="*")
			if (baseObj.getAllProperty() == null) {
				logger.warn("dirty data?" + baseObj.getId());
			} else {
				allProperties.putAll(baseObj.getAllProperty());
			}
		} else {
			selectFields = selectFields.toUpperCase();
			String[] pFieldNames = selectFields.split(",");
			for (String sFieldName : pFieldNames) {
				sFieldName = sFieldName.trim();
				allProperties.put(sFieldName, baseObj.getProperty(sFieldName));
			}
		}
		// Extension properties are added after the selected fields and replace any field of the
		// same name before special formatting runs.
		Map<String, Object> hExtProperties = baseObj.getExtProperties();
		allProperties.putAll(hExtProperties);

		/* 进行baseObj中特殊字段格式化输出 */
		SpecialPropertyOfBaseObjForJSON.transformSpecialPropertyMap(baseObj,
				allProperties);

		return allProperties;
	}

	/**
	 * 递规推算处理map
	 * 
	 * @param map
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	private static Map<String, Object> resolveMap(Map<String, Object> map) {
		// Keys are upper-cased and values converted recursively, so nested maps are upper-cased
		// too. Keys differing only in case collapse into one entry.
		Iterator<String> iterator = map.keySet().iterator();
		Map<String, Object> mapWithKeyUpperCase = new HashMap<>();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object object = map.get(key);
			mapWithKeyUpperCase.put(key.toUpperCase(), toMapOrMaps(object));
		}
		return mapWithKeyUpperCase;
	}

}
