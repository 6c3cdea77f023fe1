/*
 * Serves two fixed lists of document statuses to the front end, each entry a map with the keys
 * STATUSID and STATUS. queryDocStatusesCanDoPub reads four constants of
 * DocumentConstants.DocStatusEnum. queryDocStatusesAfterModify reads three constants of the local
 * DocStatusesAfterModify enum. Both build their entries through an overloaded getStatusMap, which
 * uses arrToStr to join a status's int codes with commas.
 */
package com.calbedor.gov.sysmgmt.systemmgmt;

import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GovStatusServiceProvider implements ISelfDefinedServiceProvider {

    private Logger logger = Logger.getLogger(GovStatusServiceProvider.class);

    /**
     * 返回给前台数据的字段信息
     */
    private static class Parmeters {
        /**
         * Both lists share these map keys, so the front end reads the same field names from either
         * call.
         */
        static final String STATUSID = "STATUSID";
        static final String STATUS = "STATUS";
    }

    /**
     * Each constant pairs one or more numeric status codes with a display label.
     * queryDocStatusesAfterModify lists only the first three, so YIQIANFA is never returned by it.
     */
    private enum DocStatusesAfterModify {
        DAIBIAN(new int[]{2}, "待编"),
        DAISHEN(new int[]{18}, "待审"),
        DAIQIAN(new int[]{16}, "待签"),
        YIQIANFA(new int[]{10}, "已发");
        private final int[] value;

        public final String desc;

        DocStatusesAfterModify(int[] value, String desc) {
            this.value = value;
            this.desc = desc;

        }

    }


    @SuppressWarnings("unused")
    public ApiResult queryDocStatusesCanDoPub(MethodContext _methodContext) {
        // The order in this array is the order of entries in the returned list.
        DocumentConstants.DocStatusEnum[] docStatuses = new DocumentConstants.DocStatusEnum[]{
                DocumentConstants.DocStatusEnum.DAIBIAN,
                DocumentConstants.DocStatusEnum.DAISHEN,
                DocumentConstants.DocStatusEnum.DAIQIAN,
                DocumentConstants.DocStatusEnum.YIQIANFA
        };
        // Capacity is only a sizing hint. It comes from the whole DocStatusEnum, which has at
        // least the four constants used here.
        List<Map<String, String>> resultList = new ArrayList<>(DocumentConstants.DocStatusEnum.values().length);
        for (DocumentConstants.DocStatusEnum desc : docStatuses) {
            resultList.add(getStatusMap(desc));
        }
        return new ApiResult().data(resultList);
    }
    @SuppressWarnings("unused")
    public ApiResult queryDocStatusesAfterModify(MethodContext _methodContext) {
        DocStatusesAfterModify[] docStatuses = new DocStatusesAfterModify[]{
                DocStatusesAfterModify.DAIBIAN,
                DocStatusesAfterModify.DAISHEN,
                DocStatusesAfterModify.DAIQIAN
        };
        // Capacity is taken from DocStatusEnum even though the elements come from the local enum;
        // it affects allocation only.
        List<Map<String, String>> resultList = new ArrayList<>(DocumentConstants.DocStatusEnum.values().length);
        for (DocStatusesAfterModify desc : docStatuses) {
            resultList.add(getStatusMap(desc));
        }
        return new ApiResult().data(resultList);
    }

    private Map<String, String> getStatusMap(DocumentConstants.DocStatusEnum desc) {
        Map<String, String> statusMap = new HashMap<>();
        // Reads value and desc directly from the DocStatusEnum constant, so the STATUSID string
        // follows however that enum holds its codes.
        statusMap.put(Parmeters.STATUSID, arrToStr(desc.value));
        statusMap.put(Parmeters.STATUS, desc.desc);
        return statusMap;
    }
    private Map<String, String> getStatusMap(DocStatusesAfterModify desc) {
        Map<String, String> statusMap = new HashMap<>();
        // For DAISHEN this yields STATUSID "18" with STATUS set to its label.
        statusMap.put(Parmeters.STATUSID, arrToStr(desc.value));
        statusMap.put(Parmeters.STATUS, desc.desc);
        return statusMap;
    }
    private String arrToStr(int[] status) {
        StringBuilder stringBuffer = new StringBuilder();
        for (int sta : status) {
            stringBuffer.append(sta).append(",");
        }
        // Drops the trailing comma, so [16, 18] goes from "16,18," to "16,18". An empty array
        // would make deleteCharAt(-1) throw StringIndexOutOfBoundsException; every array in the
        // local enum has exactly one element.
        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        return stringBuffer.toString();
    }
}
