/*
 * Holds one statistic query result as an ordered list of major-object keys and a list of maps,
 * where each map links a key string to an Integer count. Index n addresses map n-1, so indexes are
 * 1-based, and IKeyMaker turns field arrays into key strings and back. filter builds a new
 * instance over a subset of keys while sharing the same result maps. sortWithSQLIndex reorders the
 * key list in place, so list() reflects the last sort.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatResult implements IStatResult {
    /**
     * 查询对象的序列
     */
    private List majorObjects;

    /**
     * Position index-1 holds the key-to-count map for 1-based index.
     */
    private List results;
    
    private IKeyMaker keyMaker;

    public StatResult(List majorObjects,List results,IKeyMaker keyMaker) {
        this.majorObjects = majorObjects;
        this.results = results;
        this.keyMaker = keyMaker;
    }

    public int getResult(String[] fields) {
        return getResult(1,fields);
    }

    public int getResult(int index,String[] fields) {
        // The fields are joined into a lookup key by keyMaker before the map lookup.
        return getResult(index,keyMaker.makeKey(fields));
    }

    public int getResult(int index,String major) {
        // An index of 0 reads position -1 and throws IndexOutOfBoundsException, and a missing key
        // reads as 0.
        Integer result = (Integer)((Map)results.get(index-1)).get(major);
        return result != null ?result.intValue():0;
    }

    public IStatResult filter(IStatResultFilter filter) {
        // Keeps the accepted keys in their current order, and the new instance shares this results
        // list rather than copying it.
        List filterResult = list();
        
        List newList = new ArrayList(filterResult.size());
        
        for (int i = 0,j = filterResult.size() ; i < j ; i++) {
            String key = (String)filterResult.get(i);
            if (filter.accept(key,this)) {
                newList.add(key);
            }
        }
        return new StatResult(newList,this.results,keyMaker);
    }

    public List sort(boolean evert) throws WCMException {
        return sortWithSQLIndex(1,evert);
    }

    public List sort(int row,int length,String field,boolean evert) throws WCMException {
        //若majorObjects一体化对象，那么可以通过group by id,field进行排序,
        return majorObjects;
    }
    
    public List sort(int index,String field,boolean evert) throws WCMException {
        //若majorObjects一体化对象，那么可以通过group by id,field进行排序,
        return majorObjects;
    }

    public List sortByMajorObject(boolean evert) {
        return majorObjects;
    }
    
    
    public List sortWithSQLIndex(int index,final boolean evert) throws WCMException {
        // Looks up the map for the 1-based index, then checks only the first key's field count.
        final Map result = (Map)results.get(index-1);
        //判断内部的list,仅对长度为1的list有效。
        Iterator it = result.keySet().iterator();
        // An empty map skips the check, every key then compares as 0, and the stable
        // Collections.sort keeps the existing order.
        if (it.hasNext()) {            
            if (keyMaker.makeFields(((String)it.next())).length >= 2) {
                throw new WCMException("该接口仅对select字段为两个字段时有效");
            }
        }
        
        // Sorts majorObjects in place, so the order returned by list() changes too. evert=true
        // sorts in descending order.
        Collections.sort(majorObjects,new Comparator() {
            public int compare(Object o,Object o1) {
                Integer d1 = (Integer)result.get(o);
                Integer d2 = (Integer)result.get(o1);
                // A missing value counts as 0, as in getResult.
                if (d1 == null) {
                    d1 = Integer.valueOf(0);
                }
                if (d2 == null) {
                    d2 = Integer.valueOf(0);
                }
                if (evert) {
                    return d2.intValue() - d1.intValue();
                } else {
                    return d1.intValue() - d2.intValue();
                }
            }            
        });
        return majorObjects;           
    }
    public List list() {
        return majorObjects;
    }
	 
	public int getResult(String major) {
		return getResult(1,major); 
	}
}
