/*
 * Keeps one process-wide map from a view id to a list of cached result rows. Callers fill it with
 * cacheResults and read it back with getCachedResults, both keyed by the decimal string of the id.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.infra.persistent.CMyResultSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用来临时缓存的逻辑计算结果集的类 
 */
public class StatResultHolder {
	private Map results = null;

	StatResultHolder() {
		results = new HashMap();
	}

	public void cacheResults(int iViewId, CMyResultSets rs) {
		// Copies each element returned by getAt into a new list sized to rs.size(); put then
		// replaces any earlier list for the same view id.
		List resultsCache = new ArrayList(rs.size());
		for (int i = 0; i < rs.size(); i++) {
			resultsCache.add(rs.getAt(i));
		}

		results.put(String.valueOf(iViewId), resultsCache);
	}

	/**
	 * 
	 * @param iViewId 视图编号
	 * @return 返回对应视图编号缓存的数据集，未缓存时返回null
	 */
	public List getCachedResults(int iViewId) {
		return (List) results.get(String.valueOf(iViewId));
	}
	
	public static StatResultHolder getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The nested class builds the single instance the first time getInstance reads it.
	 */
	private static class InstanceHolder {
		static StatResultHolder instance = new StatResultHolder();
	}

}
