/*
 * Collects several IStatResult series that are plotted together, with x-axis titles in xLabels.
 * mainObjs is the union of every added result's keys in order of first appearance. The getResult
 * methods return one Integer per added result, in the order they were added, for a given key.
 * filter builds a new instance over a subset of keys that shares the result and label lists.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

public class StatResults implements IStatResults {
    /**
     * Added results in insertion order, and the position of each one matches the position of its
     * value in the getResult lists.
     */
    List results = new ArrayList();
    
    /**
     * Union of keys with no duplicates, and the contains check makes each addition linear in the
     * list size.
     */
    List mainObjs = new ArrayList();
    
    /**
     * 用于图表中横轴的标题
     */
    List xLabels = new ArrayList();

    public StatResults(){}

    /**
     * Stores the given lists as they are, so callers keep access to the same list objects.
     */
    public StatResults(List mainObjs, List results, List xLabels) {
        this.mainObjs = mainObjs;
        this.results = results;
        this.xLabels = xLabels;
    }
    
    public void addResult(IStatResult result){
        // Adding a result also merges its keys into mainObjs.
        results.add(result);
        addMainObjs(result);
    }
    
    public void addMainObjs(IStatResult result) {
        List objs = result.list();
        for (int i = 0; i < objs.size(); i++) {
            if (!mainObjs.contains(objs.get(i))) {
                mainObjs.add(objs.get(i));
            }
        }
    }

    /**
     * 获取结果集
     */
    public List getResult(String major) {
        // One entry per added result, with 0 where a result lacks the key as StatResult.getResult
        // returns it.
        List resultList = new ArrayList();
        for (int i = 0;i < results.size();i++) {
            IStatResult result = (IStatResult)results.get(i);
            resultList.add(new Integer(result.getResult(major)));
        }
        return resultList;
    }
    
    public List getResult(int index,String major) {
        List resultList = new ArrayList();
        for (int i = 0;i < results.size();i++) {
            IStatResult result = (IStatResult)results.get(i);
            resultList.add(new Integer(result.getResult(index,major)));
        }
        return resultList;
    }
    
    
    public List getResult(int index,String[] major) {
        List resultList = new ArrayList();
        for (int i = 0;i < results.size();i++) {
            IStatResult result = (IStatResult)results.get(i);
            resultList.add(new Integer(result.getResult(index,major)));
        }
        return resultList;
    }
    
    public List getResult(String[] major) {
        return getResult(1,major);
    }

    /**
     * Only the key list is narrowed, and the results and xLabels lists are shared with the new
     * instance, so later additions show in both.
     */
    public IStatResults filter(IStatResultsFilter filter) throws WCMException {
        List filterResult = list();
        
        List newList = new ArrayList(filterResult.size());
        
        for (int i = 0,j = filterResult.size() ; i < j ; i++) {
            String key = (String)filterResult.get(i);
            if (filter.accept(key,this)) {
                newList.add(key);
            }
        }
        return new StatResults(newList,this.results,xLabels);
    }
    /**
     * 主要查询对象的list
     */
    public List list() {
        return mainObjs;
    }

    public void addXlabels(String title) {
        // Labels are appended independently, and nothing here ties the number of labels to the
        // number of results.
        xLabels.add(title);
    }
    
    public List getXlabels(){
        return xLabels;
    }
}
