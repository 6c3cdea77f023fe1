/*
 * Cuts one page out of a list and returns it under "pageList", with page metadata under "pages"
 * (current page, page size, item count and page count).
 */
package com.calbedor.gov.operationcenter.systemMonitor.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 筛选出当前页数据
 */
public class SystemMonitorPageUtil {

    public static Map<String,Object> pagingTheList(List<Map<String,Object>> data, Map<String,Object> page){
        // Both values are read through toString, so Integer or String values work. A pageSize of 0
        // throws ArithmeticException at the modulo below.
        int currPage = Integer.parseInt(page.get("currPage").toString());
        int pageSize = Integer.parseInt(page.get("pageSize").toString());
        int pageCount = 0;
        // Page count is rounded up: 23 items with pageSize 10 give 3 pages.
        if (data.size() % pageSize == 0) {
            pageCount = data.size() / pageSize;
        } else {
            pageCount = data.size() / pageSize + 1;
        }
        List<Map<String, Object>> pageData = null;
        int endIndex = 0;
        int itemCount = data.size();
        // The end is capped at the list size, so the last page may be short.
        if (currPage * pageSize > data.size()) {
            endIndex = data.size();
        } else {
            endIndex = currPage * pageSize;
        }
        // For a page past the end, for example page 5 of 23 items with size 10, the start of 40 is
        // capped to 23, which gives an empty page instead of an exception. The result is a subList
        // view backed by data.
        pageData = data.subList(Math.min((currPage - 1) * pageSize, endIndex), endIndex);
        Map<String, Object> pager = new HashMap<String, Object>();
        pager.put("CURRPAGE", currPage);
        pager.put("PAGESIZE", pageSize);
        pager.put("ITEMCOUNT", itemCount);
        pager.put("PAGENUM", pageCount);
        Map<String,Object> dataMap = new HashMap<String, Object>();
        dataMap.put("pages",pager);
        dataMap.put("pageList",pageData);
        return dataMap;
    }

}
