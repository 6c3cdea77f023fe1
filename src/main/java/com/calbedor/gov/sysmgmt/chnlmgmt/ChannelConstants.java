/*
 * Groups constants for channel handling: status codes, a two-value synchronisation type, numbered
 * list-template layouts with descriptions, and field-name keys.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

public class ChannelConstants {

    public enum ChannelTypeEnum {

        /**
         * Each status maps to a set of codes rather than one, so STATUS_DEL covers both -1 and -2
         * while STATUS_NORM covers only 0.
         */
        STATUS_NORM(new int[]{0}),STATUS_DEL(new int[]{-1,-2})
        ;

        /**
         * The array is public and shared by every use of the constant, so writing into it changes
         * the codes seen everywhere.
         */
        public int[] value;

        ChannelTypeEnum(int[] value) {
            this.value = value;
        }

    }

    /**
     * 1分发，2聚合
     */
    public enum ChannelSynsTypeEnum {

        DISTRIBUTION(1, "\u5206\u53D1"),AGGREGATION(2, "\u805A\u5408"),;

        public int value;
        public String desc;

        ChannelSynsTypeEnum(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

    }


    /*
        栏目列表模板类型 ListType
     */
    public enum ChannelListTypeEnum {

        /**
         * Values run 0 to 24 while names run TYPE1 to TYPE25, so each TYPEn carries value n-1; for
         * example TYPE10 is 9.
         */
        TYPE1(0,"顶部栏目导航"),TYPE2(1,"普通的文档列表页面"),TYPE3(2,"新闻_图片+标题+摘要列表"),TYPE4(3,"图片缩略图列表")
        ,TYPE5(4,"视频缩略图列表"),TYPE6(5,"普通栏目列表"),TYPE7(6,"小图标栏目列表"),TYPE8(7,"新闻_顶部大图_图片+标题+摘要列表")
        ,TYPE9(8,"文档热点排行列表"),TYPE10(9,"地图页面"),TYPE11(10,"标签切换单篇文档"),TYPE12(11,"官方微博"),TYPE13(12,"股票行情")
        ,TYPE14(13,"顶部大图+普通文档列表"),TYPE15(14,"普通文档列表+只包含标题"),TYPE16(15,"图片文档列表+不包含时间")
        ,TYPE17(16,"栏目缩略图自适应宽度列表"),TYPE18(17,"访谈列表"),TYPE19(18,"文档小图标列表"),TYPE20(19,"顶部大图+栏目+文档混合类型")
        ,TYPE21(20,"图片+三行文字列表"),TYPE22(21,"无概览栏目"),TYPE23(22,"腾讯官方微博列表"),TYPE24(23,"新闻_标题+摘要列表")
        ,TYPE25(24,"新闻_顶部大图_标题+摘要类表")
        ;

        public int value;
        public String desc;

        ChannelListTypeEnum(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

    }


    public static class FieldName {
        
        /**
         * The private constructor keeps this holder of key strings from being instantiated.
         */
        private FieldName() {}

        public static final String OUTLINETEMP = "OUTLINETEMP";
        public static final String DETAILTEMP = "DETAILTEMP";
        public static final String CHNLTEMPLATE = "CHNLTEMPLATE";
        public static final String DATAPATH = "DATAPATH";
        public static final String WEBHTTP = "WEBHTTP";
        public static final String MPID = "MPID";
        public static final String SAMENAME = "SAMENAME";
        
    }

}
