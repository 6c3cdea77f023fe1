/*
 * Holds the fixed values for the work-order module: role names, operation keys, display labels for
 * self-assessment state, order source and problem category, and return-node codes. The nested
 * static classes serve only as namespaces and hold no instance state. Every field with a literal
 * value is a compile-time constant, so callers get a copy of the text at compile time and must be
 * recompiled after an edit here. The KPI status URL is the exception: it is read from application
 * properties when the outer class is initialized and keeps that value from then on.
 */
package com.calbedor.gov.operationcenter.workOrder;

public class WorkOrderConstans {


    /**
     * This is separate from OprTypeNKey.WORKORDER. Inside that nested class the simple name
     * WORKORDER resolves to its own String field, so code there never sees this int value 1.
     */
    public static final int WORKORDER = 1;

    /**
     * Role names are stored as Chinese display text (dispatcher, auditor, handler, entry clerk). A
     * role check built on them matches only when the stored role name has exactly these
     * characters.
     */
    public static final class workOrderRole {
        public static final String DISTRIBUTEROLE = "工单分派员";
        public static final String AUDITROLE = "工单审核员";
        public static final String HANDLEROLE = "工单处理员";
        public static final String ENTERINGROLE = "工单录入员";
    }

    /***
     * 操作类型
     */

    public static class OprTypeNKey {
        /**
         * Keys here come in two shapes. One is a "from.to" pair of state names for a transition.
         * The other is a "workorder.<part>.<action>" key for an operation.
         */
        public static final String WORKORDER = "workorder";

        /**
         * The transition keys form a graph. For example, the keys starting with daifenpai lead to
         * shenqingtuihui, daiguaqi or daijiejue, and each of those three has a key leading back to
         * daifenpai.
         */
        public static final String DAICAIYONG_DAIFENPAI = "daicaiyong.daifenpai";
        public static final String DAITIJIAO_DAISHEN = "daitijiao.daishen";
        public static final String DAISHEN_DAIFENPAI = "daishen.daifenpai";
        public static final String DAISHEN_DAITIJIAO = "daishen.daitijiao";
        public static final String DAIFENPAI_SHENQINGTUIHUI = "daifenpai.shenqingtuihui";
        public static final String SHENQINGTUIHUI_DAITIJIAO = "shenqingtuihui.daitijiao";
        public static final String SHENQINGTUIHUI_DAICAIYONG = "shenqingtuihui.daicaiyong";
        public static final String SHENQINGTUIHUI_DAIFENPAI = "shenqingtuihui.daifenpai";
        public static final String DAIFENPAI_DAIGUAQI = "daifenpai.daiguaqi";
        public static final String DAIGUAQI_YIGUAQI = "daiguaqi.yiguaqi";
        public static final String DAIGUAQI_DAIFENPAI = "daiguaqi.daifenpai";
        public static final String YIGUAQI_DAIFENPAI = "yiguaqi.daifenpai";
        /**
         * The value, not the constant name, carries the target state. This key ends in
         * shenqingjieshuguaqi, which is the state the next two keys start from.
         */
        public static final String YIGUAQI_DAIJIESHUGUAQI = "yiguaqi.shenqingjieshuguaqi";
        public static final String SEHNQINGJIESHUGUAQI_DAIFENPAI = "shenqingjieshuguaqi.daifenpai";
        public static final String SEHNQINGJIESHUGUAQI_YIGUAQI = "shenqingjieshuguaqi.yiguaqi";
        public static final String DAIFENPAI_DAIJIEJUE = "daifenpai.daijiejue";
        public static final String DAIJIEJUE_DAIFUSHEN = "daijiejue.daifushen";
        public static final String DAIJIEJUE_DAIFENPAI = "daijiejue.daifenpai";
        public static final String DAIFUSHEN_YIJIEJUE = "daifushen.yijiejue";
        public static final String DAIFUSHEN_DAIJIEJUE = "daifushen.daijiejue";
        public static final String WORKORDER_WANGMINJIANCE_QUERY = "workorder.wangminjiance.query";
        public static final String WORKORDER_WANGMINJIANCE_EDIT = "workorder.wangminjiance.edit";
        public static final String WORKORDER_WANGMINJIANCE_DERUSE = "workorder.wangminjiance.deruse";
        public static final String WORKORDER_WANGMINJIANCE_ABANDON = "workorder.wangminjiance.abandon";
        public static final String WORKORDER_WANGMINJIANCE_REMOVE = "workorder.wangminjiance.remove";
        public static final String WORKORDER_WANGMINJIANCE_RESTORE = "workorder.wangminjiance.restore";
        public static final String WORKORDER_WANGMINJIANCE_DELETE = "workorder.wangminjiance.delete";
        public static final String WORKORDER_WANGMINJIANCE_EXPORT = "workorder.wangminjiance.export";

        public static final String WORKORDER_GENGXINJIANCE_QUERY = "workorder.gengxinjiance.query";
        public static final String WORKORDER_GENGXINJIANCE_EDIT = "workorder.gengxinjiance.edit";
        public static final String WORKORDER_GENGXINJIANCE_DERUSE = "workorder.gengxinjiance.deruse";
        public static final String WORKORDER_GENGXINJIANCE_EXPORT = "workorder.gengxinjiance.export";

        public static final String WORKORDER_MINGANXINXI_QUERY = "workorder.minganxinxi.query";
        public static final String WORKORDER_MINGANXINXI_EDIT = "workorder.minganxinxi.edit";
        public static final String WORKORDER_MINGANXINXI_DERUSE = "workorder.minganxinxi.deruse";
        public static final String WORKORDER_MINGANXINXI_EXPORT = "workorder.minganxinxi.export";

        public static final String WORKORDER_RENGOGNLURU_QUERY = "workorder.rengongluru.query";
        public static final String WORKORDER_RENGOGNLURU_EDIT = "workorder.rengongluru.edit";
        public static final String WORKORDER_RENGOGNLURU_SAVE = "workorder.rengongluru.save";
        public static final String WORKORDER_RENGOGNLURU_SENDTOAUDIT = "workorder.rengongluru.sendtoaudit";
        public static final String WORKORDER_RENGOGNLURU_REMOVE = "workorder.rengongluru.remove";
        public static final String WORKORDER_RENGOGNLURU_EXPORT = "workorder.rengongluru.export";

        public static final String WORKORDER_WODEGONGDAN_QUERY = "workorder.wodegongdan.query";
        public static final String WORKORDER_WODEGONGDAN_EDIT = "workorder.wodegongdan.edit";
        public static final String WORKORDER_WODEGONGDAN_REMOVE = "workorder.wodegongdan.remove";
        public static final String WORKORDER_WODEGONGDAN_EXPORT = "workorder.wodegongdan.export";

        /**
         * From here the state and action are joined by an underscore in some keys and by a dot in
         * others (compare daishen_audit with daiguaqi.suspend). A key therefore cannot be split on
         * dots alone to recover its state and action.
         */
        public static final String WORKORDER_DAISHEN_AUDIT = "workorder.daishen_audit";
        public static final String WORKORDER_DAISHEN_UNTREAD = "workorder.daishen_untread";
        public static final String WORKORDER_DAIFENPAI_DISTRIBUTE = "workorder.daifenpai_distribute";
        public static final String WORKORDER_DAIFENPAI_APPLYUNTREAD = "workorder.daifenpai_applyuntread";
        public static final String WORKORDER_DAIFENPAI_APPLYSUSPEND = "workorder.daifenpai_applysuspend";
        public static final String WORKORDER_SHENQINGTUIHUI_AGREEUNTREAD = "workorder.shenqingtuihui_agreeuntread";
        public static final String WORKORDER_SHENQINGTUIHUI_UNTREAD = "workorder.shenqingtuihui_untread";
        public static final String WORKORDER_DAIGUAQI_SUSPEND = "workorder.daiguaqi.suspend";
        public static final String WORKORDER_DAIGUAQI_UNTREAD = "workorder.daiguaqi.untread";
        public static final String WORKORDER_YIGUAQI_APPLYBREAKSUSPEND = "workorder.yiguaqi.applybreaksuspend";
        public static final String WORKORDER_DAIJIESHUGUAQI_BREAKSUSPEND = "workorder.daijieshuguaqi.breaksuspend";
        public static final String WORKORDER_DAIJIESHUGAUQI_UNTREAD = "workorder.daijieshuguaqi.untread";
        public static final String WORKORDER_DAIJIEJUE_SOLVE = "workorder.daijiejue.solve";
        public static final String WORKORDER_DAIJIEJUE_UNTREAD = "workorder.daijiejue.untread";
        public static final String WORKORDER_DAIFUSHEN_REAUDIT = "workorder.daijiejue.reaudit";
        public static final String WORKORDER_DAIFUSHEN_UNTREAD = "workorder.daijiejue.untread";

        public static final String WORKORDER_TONGJI_QUERY = "workorder.tongji.query";
        public static final String WORKORDER_TONGJI_EXPORT = "workorder.tongji.export";
    }

    /**
     * 工单类型
     */
    public final static int ID_SETDELAY_SCHEDULE = 104;


    /**
     * Labels for the two self-assessment states, held as display text: saved and submitted.
     */
    public static class SelfAssessmentType {

        public final static String CGZT = "已保存";
        public final static String TJZT = "已提交";

    }


    /**
     * 工单来源
     */
    public static class SourceType {

        /**
         * Order sources are kept as Chinese labels (netizen monitoring, update monitoring,
         * sensitive information, manual entry). MGXX here has the same text as questionType.MGXX,
         * so a bare value does not tell which of the two lists it came from.
         */
        public final static String WMJC = "网民监测";
        public final static String GXJC = "更新监测";
        public final static String MGXX = "敏感信息";
        public final static String RGLR = "人工录入";


    }

    /**
     * 问题分类
     */
    public static class questionType {

        /**
         * Problem categories are display labels. The fourteen values in this class are all
         * distinct, so each label identifies exactly one category.
         */
        public final static String LJSX = "链接失效";
        public final static String TPSX = "图片失效";
        public final static String FJSZ = "附件失效";
        public final static String LJCS = "连接超时";
        public final static String GXBJX = "更新不及时";
        public final static String DFBJS = "答复不及时";
        public final static String FKBJS = "反馈不及时";
        public final static String YSQS = "要素缺失";
        public final static String XXQQ = "信息欠缺";
        public final static String XXBZQ = "信息不准确";
        public final static String XXBYY = "信息不易用";
        public final static String NRBGF = "内容不规范";
        public final static String MGXX = "敏感信息";
        public final static String CBZ = "错别字";


    }

    /**
     * 退回节点
     */
    public static class untreadNode {

        /**
         * Return-node codes are the strings "1" to "7", not ints. Comparisons must use String
         * equality against these constants, and a numeric field has to be converted first.
         */
        public final static String UNTREADEDIT = "1";
        public final static String APPLYUNTREAD = "2";
        public final static String UAPPLYUNTREAD = "3";
        public final static String UNTREADAPPLYSUSPEND = "4";
        public final static String UNTREADAPPLYBREAKSUSPEND = "5";
        public final static String UNTREADDISTRUBATE = "6";
        public final static String UNTREADSOLVE = "7";

    }

    /**
     * kpi的url 工单状态更改（application.properties的kpi.workorder.url）
     */
    public final static String kpiUpdateWoStatusUrl = com.calbedor.support.ApplicationProperties.get("kpi.workorder.url");

}
