/*
 * Collects several statistic results in the order they are added, along with x-axis labels and a
 * union of their major object keys. Each getResult variant asks every stored result for the same
 * key and returns one Integer per result. Position i in the returned list therefore matches the
 * i-th added result.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

/**
 * IStatResults 接口的实现，保存多个统计结果(IStatResult)。
 * @see IStatResults
 */
public class StatResults implements IStatResults {
	List results = new ArrayList();
	List mainObjs = new ArrayList();
	List xLabels = new ArrayList();
	
	public StatResults() {
		
	}
	
	/**
	 * The given lists are used directly, so later adds change the caller's lists too.
	 */
	public StatResults(List _majorObjects, List _results, List _labels) {
		mainObjs = _majorObjects;
		results = _results;
		xLabels = _labels;
	}
	
	@Override
	public void addResult(IStatResult result) {
		results.add(result); 
		addMainObjs(result);
	}
	
	/**
	 * Appends only keys not yet present, keeping first-seen order; each contains check scans the
	 * whole list.
	 */
	public void addMainObjs(IStatResult result) {
		List mainList = result.list();
		for (int i = 0; i < mainList.size(); i++) {
			if (!mainObjs.contains(mainList.get(i))) {
				mainObjs.add(mainList.get(i));
			}
		}
	}

	@Override
	public List getResult(String sKey) {
		List resultList = new ArrayList();		
		for (int i = 0; i < results.size(); i++) {			
			IStatResult oStatResult = (IStatResult)results.get(i);
			// For a StatResult, a missing key yields 0.
			resultList.add(new Integer(oStatResult.getResult(sKey)));			
		}
		return resultList;
	}

	@Override
	public List getResult(int nIndex, String sKey) {
		List resultList = new ArrayList();		
		for (int i = 0; i < results.size(); i++) {			
			IStatResult oStatResult = (IStatResult)results.get(i);
			resultList.add(new Integer(oStatResult.getResult(nIndex, sKey)));			
		}
		return resultList;
	}

	@Override
	public List getResult(int index, String[] keys) {
		List resultList = new ArrayList();
		for (int i = 0; i < results.size(); i++) {			
			IStatResult oStatResult = (IStatResult)results.get(i);
			resultList.add(new Integer(oStatResult.getResult(index, keys)));			
		}
		return resultList;
	}

	@Override
	public List getResult(String[] keys) {
		return getResult(1, keys);
	}

	@Override
	public IStatResults filter(IStatResultsFilter resultsFilter) throws WCMException {
		// 查出结果并做出过滤
		List list = list();
		
		List newMajorObjects = new ArrayList(list.size());

		for (int i = 0, length = list.size(); i < length; i++) {
			String sKey = (String) list.get(i);
			if (resultsFilter.accept(sKey, this)) {
				newMajorObjects.add(sKey);
			}
		}
		// The new instance shares the result and label lists with this one; only the major object
		// list is filtered.
		IStatResults statResults = new StatResults(newMajorObjects, results, xLabels);
		return statResults;
	}
	
	@Override
	public List list() {
		return mainObjs;
	}

	@Override
	public void addXlabels(String sCurrLabel) {
		xLabels.add(sCurrLabel);
	}

	@Override
	public List getXlabels() {
		return xLabels;
	}

}
