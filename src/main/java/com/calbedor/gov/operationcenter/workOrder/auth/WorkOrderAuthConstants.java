/*
 * Builds the permission keys for work-order features by appending dotted paths to the shared
 * prefix "workorder". The keys are grouped under order sources, the my-order lists and statistics,
 * plus two user-management keys. Each key is a concatenation of compile-time constants, so it is
 * itself a constant and is folded into callers at compile time.
 */
package com.calbedor.gov.operationcenter.workOrder.auth;

public class WorkOrderAuthConstants {

	/*****************************************************************
	 * 以下为工单所有权限配置信息的key
	 *****************************************************************/
	public static class OprKeys{
		/**
		 * Changing this prefix renames every key below it. For example, "workorder" +
		 * ".usermanage.userauth" gives "workorder.usermanage.userauth". Classes that use the keys
		 * keep the old text until they are recompiled.
		 */
		public static final String WORKORDER							= 	"workorder";
		public static final String WORKORDER_USERMANAGE_USERAUTH		= 	WORKORDER + ".usermanage.userauth";
		public static final String WORKORDER_USERMANAGE_MSGCENTER		= 	WORKORDER + ".usermanage.msgcenter";
		/*****************************************************************
		 * 工单来源
		 *****************************************************************/
		public static final String WORKORDER_ORDERSOURCE_NETIZENMONITOR = 	WORKORDER + ".ordersource.netizenmonitor";
		public static final String WORKORDER_ORDERSOURCE_UPDATEMONITOR 	= 	WORKORDER + ".ordersource.updatemonitor";
		public static final String WORKORDER_ORDERSOURCE_SENSITIVEINFO	=	WORKORDER + ".ordersource.sensitiveinfo";
		public static final String WORKORDER_ORDERSOURCE_MANUALCREATION	=	WORKORDER + ".ordersource.manualcreation";
		/*****************************************************************
		 * 我的工单
		 *****************************************************************/
		public static final String WORKORDER_MYORDER_DAISHEN			= 	WORKORDER + ".myorder.daishen"; 
		/**
		 * These keys share the "workorder.myorder." prefix and differ only in their last segment,
		 * so a prefix match on it would cover all ten my-order keys.
		 */
		public static final String WORKORDER_MYORDER_DAIFENPAI			= 	WORKORDER + ".myorder.daifenpai";
		public static final String WORKORDER_MYORDER_SHENQINGTUIHUI		=	WORKORDER + ".myorder.shenqingtuihui";
		public static final String WORKORDER_MYORDER_DAIGUAQI			= 	WORKORDER + ".myorder.daiguqi";
		public static final String WORKORDER_MYORDER_YIGUAQI			= 	WORKORDER + ".myorder.yiguaqi";
		public static final String WORKORDER_MYORDER_DAIJIESHUGUAQI		= 	WORKORDER + ".myorder.daijieshuguaqi";
		public static final String WORKORDER_MYORDER_DAIJIEJUE			= 	WORKORDER + ".myorder.daijiejue";
		public static final String WORKORDER_MYORDER_DAIFUSHEN			= 	WORKORDER + ".myorder.daifushen";
		public static final String WORKORDER_MYORDER_YIJIEJUE			= 	WORKORDER + ".myorder.yijiejue";
		public static final String WORKORDER_MYORDER_YIFEIZHI			= 	WORKORDER + ".myorder.yifeizhi";

		/*****************************************************************
		 * 统计
		 *****************************************************************/
		public static final String WORKORDER_STATISTICS_ZONGHE			= 	WORKORDER + ".statistics.zonghe";
		public static final String WORKORDER_STATISTICS_SHULIANG		= 	WORKORDER + ".statistics.shuliang";
		public static final String WORKORDER_STATISTICS_ZHUANGTAI		= 	WORKORDER + ".statistics.zhuangtai";
		/**
		 * Lookups compare the value text, not the name: this key ends in jiejuelvjishilv, while
		 * the constant is named JIEJUEKVJISHILV.
		 */
		public static final String WORKORDER_STATISTICS_JIEJUEKVJISHILV	=	WORKORDER + ".statistics.jiejuelvjishilv";
		public static final String WORKORDER_STATISTICS_WENTILEIBIE		=	WORKORDER + ".statistics.wentileibie";
		public static final String WORKORDER_STATISTICS_CAIYONGLV		=	WORKORDER + ".statistics.caiyonglv";
	}
	
}
