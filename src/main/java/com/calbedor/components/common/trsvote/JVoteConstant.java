/*
 * Constants for the vote module: table names built from the XWCMVOTE prefix, numeric object type
 * codes, shared column names, type labels and the radio/checkbox display styles. The vote, item,
 * option, data and IP-log table names and type codes appear again as literals in Vote, VoteItem,
 * VoteOption, VoteData and VoteIPLog, so a change here has to be made there as well. The column
 * names here are the ones those classes put into their child-query filters.
 */
package com.calbedor.components.common.trsvote;

public final class JVoteConstant {
	// 定义调查投票相关的表名变量
	// 调查投票的基表名称
	public static final String DB_PREFIX = "XWCMVOTE";
	// 调查投票表名称
	public static final String DB_TABLE_VOTE = DB_PREFIX;
	// 调查事项表名称
	public static final String DB_TABLE_ITEM = DB_PREFIX + "ITEM";
	// 调查选项表名称
	public static final String DB_TABLE_OPTION = DB_PREFIX + "OPTION";
	// 投票数据表名称
	public static final String DB_TABLE_DATA = DB_PREFIX + "DATA";
	// 投票IP重复记录表名称
	public static final String DB_TABLE_IPLOG = DB_PREFIX + "IPLOG";
	// 定义投票对象类型
	// 调查投票基类
	public static final int OBJ_BASEVOTE = 2098;
	// *调查投票类
	public static final int OBJ_VOTE = 2099;
	// *调查事项类
	public static final int OBJ_VOTEITEM = 2100;
	// *调查选项类
	public static final int OBJ_VOTEOPTION = 2101;
	// *投票数据类
	public static final int OBJ_VOTEDATA = 2102;
	// *投票IP记录类
	public static final int OBJ_VOTEIPLOG = 2103;
	// 其它辅助定义
	// 标题属性名称(调查、调查事项、调查选项均有此属性)
	public static final String DB_FIELD_TITLE = "TITLE";
	// 显示风格属性名称(调查事项、调查选项有此属性)
	public static final String DB_FIELD_STYLE = "STYLE";
	// 对应投票ID属性名称(调查事项、IP记录有此属性)
	public static final String DB_FIELD_VOTEID = "VOTEID";
	// 对应调查事项ID属性名称(调查选项有此属性)
	public static final String DB_FIELD_ITEMID = "ITEMID";
	// 对应调查选项ID属性名称(投票数据有此属性)
	public static final String DB_FIELD_OPTIONID = "OPTIONID";
	// 类型名
	// 调查事项
	public static final String TYPE_ITEM = "Item";
	// 调查选项
	public static final String TYPE_OPTION = "Option";
	// 投票选项显示风格(单选和复选)
	public static int STYLE_RADIO_INT = 1;
	/**
	 * Integer styles for the STYLE column of items and options: 1 goes with the "radio" string
	 * below and 2 with "checkbox".
	 */
	public static int STYLE_CHECKBOX_INT = 2;
	// 调查投票界面显示风格
	public static final String STYLE_RADIO = "radio";
	public static final String STYLE_CHECKBOX = "checkbox";
	// 投票用户表名称
	public static final String DB_TABLE_USER = DB_PREFIX + "USER";
	// 投票组织机构表名称
	public static final String DB_TABLE_GRPUSER = DB_PREFIX + "GRPUSER";

	/**
	 * 测试入口
	 */
	public static void main(String[] args) {
		// Only builds an instance; nothing is printed or checked.
		JVoteConstant aJVoteConstant = new JVoteConstant();
	}
	
}
