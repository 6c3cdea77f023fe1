/*
 * Defines integer codes for where collected metadata comes from, which operation or status a log
 * entry records, and some user types. It also maps operation and status codes to Chinese labels
 * for logs. getMetaDataLogOper is the only lookup: it switches on the code and returns "" for any
 * code it does not list. Several families reuse the same numbers, so a code has to be read
 * together with the field it came from.
 */
package com.calbedor.gov.editorcenter.constant;

import com.calbedor.components.metadata.definition.MetaView;

/**
 * @Description
 *              <ul>
 *              <li>信息采集常量类</li>
 *              <li>需采集的metadata来源类型</li>
 *              <li>需采集的metadata操作类型</li>
 *              </ul>
 */
public class ExtMetaDataConstants {

	/**
	 * 大数据
	 */
	public static final int FROMTYPE_BIGDATA = 1;
	/**
	 * APP
	 */
	public static final int FROMTYPE_APP = 2;
	/**
	 * 集团
	 */
	public static final int FROMTYPE_JITUAN = 3;
	/**
	 * 资讯中心
	 */
	public static final int FROMTYPE_ZJZX = 4;
	/**
	 * 外宣
	 */
	public static final int FROMTYPE_EXTERNAL = 5;

	/**
	 * Source-type codes run from 1 to 7. Values 1 and 2 are also the add and edit operation codes,
	 * so getMetaDataLogOper(FROMTYPE_APP) returns "编辑".
	 */
	public static final int FROMTYPE_BFWPUSH = 6;

	/**
	 * No case in getMetaDataLogOper uses 7, so this source type maps to "".
	 */
	public static final int FROMTYPE_FZB = 7;

	/**
	 * APP操作类型---新建
	 */
	public static final int METADATA_APP_OPER_ADD = 1;

	/**
	 * APP操作类型---编辑
	 */
	public static final int METADATA_APP_OPER_EDIT = 2;

	/**
	 * APP状态类型---待编
	 */
	public static final int METADATA_APP_STATUS_DAIBIAN = 11;

	/**
	 * APP状态类型---退稿
	 */
	public static final int METADATA_APP_STATUS_TUIGAO = 12;
	/**
	 * APP状态类型---待审
	 * 
	 */
	public static final int METADATA_APP_STATUS_DAISHEN = 13;

	/**
	 * APP状态类型---签发
	 */
	public static final int METADATA_APP_STATUS_QIANFA = 14;

	/**
	 * APP状态类型---收藏
	 */
	public static final int METADATA_APP_STATUS_COLLECTION = 15;

	/**
	 * APP 操作类型---废稿
	 */
	public static final int METADATA_APP_OPER_DRAFT = 16;

	/**
	 * APP 操作类型---推头条
	 * 
	 */
	public static final int METADATA_APP_OPER_TUITOUTIAO = 17;

	/**
	 * APP操作类型--- 取消推头条
	 * 
	 */
	public static final int METADATA_APP_OPER_CANCELTUITOUTIAO = 18;

	/**
	 * APP操作类型--- 还原
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_RESTOREDRAFT = 19;

	/**
	 * APP操作类型--- 移动
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_MOVE = 20;

	/**
	 * APP操作类型--- 收藏
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_COLLECT = 30;

	/**
	 * APP操作类型--- 排序
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_SORT = 31;

	/**
	 * APP操作类型--- 固定位置
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_SORTPOSITION = 32;

	/**
	 * APP操作类型--- 取消固定位置
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_CANCELSORTPOSITION = 33;

	/**
	 * APP操作类型--- 隐藏
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_HIDDEN = 34;

	/**
	 * APP操作类型--- 取消隐藏
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_CANCELHIDDEN = 35;

	/**
	 * APP操作类型--- 共享
	 * 
	 * 
	 */
	public static final int METADATA_APP_OPER_SHARE = 36;

	/**
	 * I我的 操作类型--- 复制建新稿
	 * 
	 * 
	 */
	public static final int METADATA_IWO_OPER_COPYBUILD = 37;

	/**
	 * I我的 操作类型--- 提交
	 * 
	 * 
	 */
	public static final int METADATA_IWO_OPER_TIJIAO = 38;

	/**
	 * I我的 操作类型--- 传稿
	 * 
	 * 
	 */
	public static final int METADATA_IWO_OPER_CHUANGAO = 39;

	/**
	 * I我的 操作类型--- 取刚传稿
	 * 
	 * 
	 */
	public static final int METADATA_IWO_GETRECENTTRANSDOC = 40;

	/**
	 * I我的 操作类型--- 特权取稿
	 * 
	 * 
	 */
	public static final int METADATA_IWO_SPECIALCALL = 41;

	/**
	 * 分公司编委
	 * 
	 */
	public static final int FGD_USER_TYPE_EDITOR = 21;

	/**
	 * 委信作者
	 * 
	 */
	public static final int FGD_USER_TYPE_COMMAUTHOR = 22;

	/**
	 * 委信作者
	 * 
	 */
	public static final int FGD_USER_TYPE_WCMAUTHOR = 23;

	/**
	 * 
	 * 编辑发稿单
	 * 
	 * 
	 */
	public static final int BACHUPDATEMETADATAS = 24;

	/** author原始id来源，取自IWO */
	public static final int ORIGINTOTYPE_FROMI = 26;

	/**
	 * 
	 * I我的 签发
	 * 
	 */
	public static final int METADATA_IWO_STATUS_QIANFA = 25;

	/**
	 * 操作类型 复制
	 * 
	 */
	public static final int METADATA_OPER_WEB_COPY = 28;
	/**
	 * 操作类型 增量同步
	 * 
	 */
	public static final int METADATA_WEB_INCREMENTALUPDATE = 42;

	/**
	 * 操作类型 批量转移
	 * 
	 */
	public static final int METADATA_WEB_MOVECHNLDOC = 29;

	/**
	 * 稿件来源，默认为1
	 * 
	 */

	public static final int METADATA_ORIGIN = 1;

	/**
	 * WEB操作类型--- 签发
	 * 
	 * 
	 */
	public static final int METADATA_WEB_OPER_PUB = 46;

	/**
	 * WEB操作类型---撤稿
	 * 
	 * 
	 */
	public static final int METADATA_WEB_OPER_WITHDRAWALL = 47;

	/**
	 * WEB操作类型---定时签发
	 * 
	 * 
	 */
	public static final int METADATA_WEB_OPER_TIMINGPUB = 43;

	/**
	 * WEB操作类型---撤销定时
	 * 
	 * 
	 */
	public static final int METADATA_WEB_OPER_WITHDRAWTIMINGPUB = 44;

	/**
	 * WEB操作类型---修改定时
	 * 
	 * 
	 */
	public static final int METADATA_WEB_OPER_CHANGETIMINGPUB = 45;

	/**
	 * <code>METADATA_OPER_	</code>具体操作
	 * 
	 * @param _nOpType
	 * @return 中文描述
	 * 
	 */
	public static String getMetaDataLogOper(int _nOpType) {
		// Case labels must be distinct constants, so a code that reuses a listed value cannot get
		// its own case. For example, METADATA_ORIGIN also holds 1, which METADATA_APP_OPER_ADD
		// already occupies, and adding a case for it would not compile.
		switch (_nOpType) {

		case METADATA_APP_OPER_ADD:
			return "新建";
		case METADATA_APP_OPER_EDIT:
			return "编辑";
		case METADATA_APP_STATUS_DAIBIAN:
			return "待编";
		case METADATA_APP_STATUS_TUIGAO:
			return "退稿";
		// Status 13 is logged with the label "送审".
		case METADATA_APP_STATUS_DAISHEN:
			return "送审";
		case METADATA_APP_STATUS_QIANFA:
			return "签发";
		// Status 15 and operation 30 both give "收藏", and codes 14, 25 and 46 all give "签发", so the
		// label alone does not show which code was logged.
		case METADATA_APP_STATUS_COLLECTION:
			return "收藏";
		case METADATA_APP_OPER_DRAFT:
			return "废稿";
		case METADATA_APP_OPER_TUITOUTIAO:
			return "推头条";
		case METADATA_APP_OPER_CANCELTUITOUTIAO:
			return "取消推头条";
		case METADATA_APP_OPER_RESTOREDRAFT:
			return "还原";
		case METADATA_APP_OPER_MOVE:
			return "移动";
		case METADATA_APP_OPER_COLLECT:
			return "收藏";
		case METADATA_APP_OPER_SORT:
			return "排序";
		case METADATA_APP_OPER_SORTPOSITION:
			return "固定位置";
		case METADATA_APP_OPER_CANCELSORTPOSITION:
			return "取消固定位置";
		case METADATA_APP_OPER_HIDDEN:
			return "隐藏";
		case METADATA_APP_OPER_CANCELHIDDEN:
			return "取消隐藏";
		case METADATA_APP_OPER_SHARE:
			return "共享";
		case METADATA_IWO_OPER_COPYBUILD:
			return "复制建新稿";
		case METADATA_IWO_OPER_TIJIAO:
			return "提交";
		case METADATA_IWO_OPER_CHUANGAO:
			return "传稿";
		case METADATA_IWO_GETRECENTTRANSDOC:
			return "取刚传稿";
		case METADATA_IWO_SPECIALCALL:
			return "特权取稿";
		case BACHUPDATEMETADATAS:
			return "编辑发稿单";
		case METADATA_IWO_STATUS_QIANFA:
			return "签发";
		// 26 is documented as an author-origin code, yet it still maps to a label here.
		case ORIGINTOTYPE_FROMI:
			return "取自I我";
		case METADATA_OPER_WEB_COPY:
			return "复制";
		case METADATA_WEB_MOVECHNLDOC:
			return "批量转移";
		// Code 42 appears as "批量生成" in log text.
		case METADATA_WEB_INCREMENTALUPDATE:
			return "批量生成";
		case METADATA_WEB_OPER_TIMINGPUB:
			return "定时签发";
		case METADATA_WEB_OPER_WITHDRAWTIMINGPUB:
			return "撤销定时";
		case METADATA_WEB_OPER_CHANGETIMINGPUB:
			return "修改定时";
		case METADATA_WEB_OPER_PUB:
			return "签发";
		case METADATA_WEB_OPER_WITHDRAWALL:
			return "撤稿";
		// Unlisted codes fall through to an empty string instead of throwing. Examples are user
		// types 21 to 23, source types 3 to 7 and the unused value 27.
		default:
			return "";
		}
	}

	/**
	 * This instance method ignores its MetaView argument and returns an empty string on every
	 * call.
	 */
	public String getWebSiteIds(MetaView _MetaView) {

		return "";
	}

}
