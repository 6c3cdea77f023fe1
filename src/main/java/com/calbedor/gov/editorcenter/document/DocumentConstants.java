/*
 * Constants for the document module. DocStatusEnum ties each workflow state to its raw status
 * codes, a display description and the media types it applies to. Some states share codes, and
 * valueToDesc settles such overlaps by media type and then by declaration order. FieldName holds
 * the field names used in requests and JSON output. The small enums give integer values for
 * other-publish state and for the immediate-publish choice.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;

public class DocumentConstants {	
	
	public enum DocStatusEnum {
		/**
		 * RECYCLE supports every media type, through MediaTypeEnum.values().
		 */
		RECYCLE(new int[] { -1, -2, -18, -16 }, "回收站", MediaTypeEnum.values()),
		/**
		 * SUCAI and DAIBIAN share codes 1 and 2, but SUCAI applies only to WEIXIN.
		 */
		SUCAI(new int[] { 1, 2 }, "素材", new MediaTypeEnum[] { MediaTypeEnum.WEIXIN }), 
		DAIBIAN(new int[] { 1, 2 }, "待编",	new MediaTypeEnum[] { MediaTypeEnum.WEBSITE, MediaTypeEnum.APP, MediaTypeEnum.WEIXIN }),
		DAISHEN(new int[] { 18 }, "待审", new MediaTypeEnum[] { MediaTypeEnum.WEBSITE, MediaTypeEnum.APP, MediaTypeEnum.WEIXIN }), 
		DAIQIAN(new int[] { 16 }, "待签", new MediaTypeEnum[] { MediaTypeEnum.WEBSITE, MediaTypeEnum.APP, MediaTypeEnum.WEIXIN }),
		YIQIANFA(new int[] { 10 }, "已发", new MediaTypeEnum[] { MediaTypeEnum.WEBSITE, MediaTypeEnum.APP, MediaTypeEnum.WEIXIN });
		/**
		 * Callers such as AppDocumentServiceProvider's status getters receive this same array
		 * instance, not a copy.
		 */
		public final int[] value;
		public final String desc;
		public final MediaTypeEnum[] supportedMediaTypes;// 该文档状态支持的媒体类型

		private DocStatusEnum(int[] value, String desc, MediaTypeEnum[] supportedMediaTypes) {
			this.value = value;
			this.desc = desc;
			this.supportedMediaTypes = supportedMediaTypes;
		}

		/**
		 * A plain membership test of DocStatus in value; media type is ignored.
		 */
		public boolean matches(int DocStatus) {
			for (int v : value) {
				if (v == DocStatus)
					return true;
			}
			return false;
		}

        /**
         * 相同的DocStatus返回对应的媒体类型的描述
         * @param DocStatus
         * @param mediaType
         * @return
         */
		public static String valueToDesc(int DocStatus , int mediaType) {

			// The first match in declaration order wins. Example: status 1 for WEIXIN hits SUCAI
			// before DAIBIAN and gives "素材"; for WEBSITE, SUCAI is skipped and DAIBIAN gives "待编".
			// A status with no entry that supports the media type gives "".
			DocStatusEnum[] arr = DocStatusEnum.values();
			for (DocStatusEnum docStatusEnum : arr) {
				for (int docStatus : docStatusEnum.value) {
					if (docStatus == DocStatus && isMediaTypeSupported(mediaType,docStatusEnum))
						return docStatusEnum.desc;
				}
			}
			return "";
		}

		private static boolean isMediaTypeSupported(int mediaType, DocStatusEnum docStatusEnum) {
			for (MediaTypeEnum mediaTypeEnum : docStatusEnum.supportedMediaTypes) {
				// Compares against the int value of each MediaTypeEnum; an empty
				// supportedMediaTypes array always gives false.
				if (mediaTypeEnum.value == mediaType) return true;
			}
			return false;
		}
	}

	/**
	 * 公文管理里面传入的实际 字段名、变量字段时可用到。
	 */
	public static class FieldName {

		/**
		 * These names are upper-cased at class initialisation, so DOCRELPIC holds "DOCRELPIC".
		 */
		public static final String DOCRELPIC = "DocRelPic".toUpperCase();
		public static final String DOCRELFILE = "DocRelFile".toUpperCase();
		public static final String DOCRELVIDEO = "DocRelVideo".toUpperCase();
		public static final String DOCATTACHPICFIELD = "DOCATTACHPICFIELD";// 图片信息
		public static final String DOCATTACHFILEFIELD = "DOCATTACHFILEFIELD";// 文件信息
		public static final String DOCATTACHVIDEOFIELD = "DOCATTACHVIDEOFIELD";// 视频
		public static final String ALLAPPENDIX = "AllAppendix".toUpperCase();// 相关附件信息（包含【图片/音视频/文件】）
		public static final String DOCRELNEWS = "DocRelNews".toUpperCase();// 相关新闻
		public static final String DOCRELNEWS_RELDOCTITLE = "RelDocTitle".toUpperCase();
		public static final String OTHERPUBLISH = "OtherPublish".toUpperCase();// 其它发布（含：其它小程序/公众号等）
		public static final String OTHERPUBLISH_MEDIATYPE = "MediaType".toUpperCase();// 媒体类型
		public static final String OTHERPUBLISH_CHNLDESC = "ChnlDesc".toUpperCase();// 稿箱栏目类型描述
		public static final String OTHERPUBLISH_CHNLNAME = "ChnlName".toUpperCase();// 稿箱栏目名称
		public static final String OTHERPUBLISH_DELETED = "DELETED".toUpperCase();// 稿箱栏目删除标志
		public static final String OTHERPUBLISH_SITENAME = "siteName".toUpperCase();//栏目对应的站点名称
		public static final String THUMBFILES = "ThumbFiles".toUpperCase();
		public static final String DOCPUBURL = "DocPubUrl".toUpperCase();
		public static final String TOP_TYPE = "TopType".toUpperCase();
		/**
		 * ARTICLES and DOCCOVERPIC keep their lower or mixed case, unlike most names here.
		 */
		public static final String ARTICLES = "articles";
		public static final String DOCCOVERPIC = "DocCoverPic";

		public static final String LISTPICS = "LISTPICS";// 自动提取的多张图片信息
		public static final String FOCUSIMAGE = "FOCUSIMAGE";// 焦点图
		public static final String ISUSED = "ISUSED";// 已使用
		public static final String OPERTIMESTAMP = "OperTimeStamp".toUpperCase();// 业务相关：更新时间戳

		public static final String ISCOPY = "ISCOPY";// 是否复制
		public static final String PUSHINGS_AND_DISTRIBUTIONS = "PUSHINGS_AND_DISTRIBUTIONS";// 发布途径
		public static final String CHNLNAME = "CHNLNAME";// 栏目名称（新稿箱名称）
		public static final String CHNLNAV = "CHNLNAV";// 栏目路径（新稿箱路径）
		public static final String DOCSTATUSDESC = "DOCSTATUSDESC";// 文档状态描述
		public static final String OPENDATAALLAPPENDIX = "OPENDATAALLAPPENDIX";
		public static final String OPENDATAALLRELATIONNEWS = "OPENDATAALLRELATIONNEWS";

		// 附件
		public static final String DOCATTACHFIELD = "DOCATTACHFIELD";

	}

	public static class MsgType {
		public static final String MPNEWS = "mpnews";
	}

	public enum OtherPublish {
		/**
		 * DELETE is 1 and ENABLE is 0; matche compares an int flag with the value.
		 */
		DELETE(1, "删除"), 
		ENABLE(0, "启用");

		public final int value;
		public final String desc;

		private OtherPublish(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		public boolean matche(int val) {
			return value == val;
		}
	}
	
	public enum IsImmediatelyPubType {
		/**
		 * IMMEDIATELYPUB is 1 and NOPUBLISH is 0; this enum has no matching method.
		 */
		IMMEDIATELYPUB(1, "立即发布"), 
		NOPUBLISH(0, "不发布");

		public final int value;
		public final String desc;

		private IsImmediatelyPubType(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}
	}

}
