/*
 * Helpers for host-monitoring data: parsing comma-separated id lists, thinning and reversing
 * zabbix4j history results, and an in-place quicksort of maps by their numeric "time" value. sort
 * drives partition recursively over an inclusive index range.
 */
package com.calbedor.gov.operationcenter.systemMonitor.util;

import com.calbedor.infra.common.ParameterError;
import com.zabbix4j.history.HistoryGetResponse;
import com.zabbix4j.history.HistoryObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @description: 字符串处理工具
 */
public class StrUtil {

    /**
     * "3,7" gives [3, 7] and an empty string gives an empty list. Any token that is not a plain
     * integer, such as " 7" or the empty middle token of "3,,7", throws ParameterError. A trailing
     * comma is ignored because split drops trailing empty strings.
     */
    public static List<Integer> strToHostIdList(String hostIds) throws Exception {
        List<Integer> hostIdsListInt = new ArrayList<Integer>();
        if (hostIds.length() == 0) {
            return hostIdsListInt;
        }
        String[] hostIdsStr = hostIds.split(",");
        try {
            for (String hostStr : hostIdsStr) {
                hostIdsListInt.add(Integer.parseInt(hostStr));
            }
            return hostIdsListInt;
        } catch (Exception e) {
            throw new ParameterError("传入参数有误...");
        }
    }

    /**
     * 每隔hour条取一条历史数据
     */
    public static List<HistoryObject> delTheHistoryResponse(HistoryGetResponse response, int hour) {
        // When hour is above 1, it keeps every hour-th entry starting at index 0, so 10 entries
        // with hour 3 keep indices 0, 3, 6 and 9. Otherwise it returns the response's own list.
        List<HistoryObject> objs = response.getResult();
        if (hour > 1) {
            List<HistoryObject> newObjs = new ArrayList<HistoryObject>();
            for (int i = 0; i < objs.size(); i += hour) {
                newObjs.add(objs.get(i));
            }
            return newObjs;
        } else {
            return objs;
        }
    }

    /**
     * Builds a new reversed list and leaves the input as it is.
     */
    public static List<HistoryObject> descSortList(List<HistoryObject> historyObjects) {
        /**
         * 倒转数据顺序
         */
        List<HistoryObject> historys = new ArrayList<>();
        for (int i = historyObjects.size() - 1; i >= 0; i--) {
            historys.add(historyObjects.get(i));
        }
        return historys;
    }

    /**
     * Uses the first element of the range as pivot and moves smaller values left and larger ones
     * right. Each add followed by remove overwrites one slot and keeps the list size unchanged. It
     * returns the pivot's final index. Values are compared as doubles parsed from each map's
     * "time" entry.
     */
    public static int partition(List<Map<String,Object>> dataList, int lo, int hi) {
        Map<String,Object> data = dataList.get(lo);
        while (lo < hi) {
            while (Double.parseDouble(dataList.get(hi).get("time").toString()) >= Double.parseDouble(data.get("time").toString()) && hi > lo) {//从右边开始找出小于data值的
                hi--;
            }
            dataList.add(lo, dataList.get(hi));//找出比data小的了，就像下面这句，移到lo位置上，或者交换lo 跟 hi 两个数的值，最后再把data赋值给dataList[hi]这个位置即可，因为这个数已经确定了
            dataList.remove(lo + 1);
            while (Double.parseDouble(dataList.get(lo).get("time").toString()) <= Double.parseDouble(data.get("time").toString()) && hi > lo) {//从左边开始找出比基准data值大的数
                lo++;
            }
            dataList.add(hi, dataList.get(lo));//找出比data大的数了，移到dataList[hi]这个位置，同样也可以理解成交换两个数的位置
            dataList.remove(hi + 1);
        }
        dataList.add(hi, data);
        dataList.remove(hi + 1);
        return hi;
    }

    /**
     * Sorts ascending by "time", in place, over the inclusive range lo to hi. For a whole list,
     * call sort(list, 0, list.size() - 1).
     */
    public static void sort(List<Map<String,Object>> dataList, int lo, int hi) {
        if (lo >= hi) {
            return;
        }
        int index = partition(dataList, lo, hi);
        sort(dataList, lo, index - 1);
        sort(dataList, index + 1, hi);
    }

}
