/*
 * Defines the integer codes the flow engine shares for rule triggers, document flow states and
 * work modes, together with variable names and operator codes used in flow reminders. Two static
 * lookups turn a flow flag or a work mode into a display label through I18NMessage, passing each
 * key with its Chinese text. Both lookups end in the same label14 text for values they do not
 * handle. The class holds no state, and every member is static.
 */
package com.calbedor.cms.process;

import com.calbedor.infra.I18NMessage;

/**
 * 流程引擎库常量定义。
 */
public class ProcessConstants
{
	/** 接收时触发 */
	public static final int RULE_TRIGGER_ON_RECEIVE = 0;
	/** 领取/接收时出发 */
	public static final int RULE_TRIGGER_ON_ACCEPT = 1;
	/** 处理中触发  */
	public static final int RULE_TRIGGER_ON_DOING = 2;
	/** 处理完成触发(提交后触发) */
	public static final int RULE_TRIGGER_ON_END = 3;
	/** 退件时触发 */
	public static final int RULE_TRIGGER_ON_BACK = 4;
	/** 控件打开 */
	public static final int RULE_TRIGGER_ON_ENTER = 5;
	/** 拒绝 */
	public static final int RULE_TRIGGER_ON_REFUSE = 6;
	/** 反击 */
	public static final int RULE_TRIGGER_ON_FIGHT_BACK = 7;
	
	/**
	 * Holds each of the eight trigger codes exactly once, but not in numeric order: index 0 is
	 * RULE_TRIGGER_ON_ACCEPT (1) and index 5 is RULE_TRIGGER_ON_RECEIVE (0), so code walking this
	 * array must read each value rather than treat the index as the trigger.
	 */
	public static final int[] RULE_TRIGGERS = {RULE_TRIGGER_ON_ACCEPT, RULE_TRIGGER_ON_BACK, RULE_TRIGGER_ON_DOING, RULE_TRIGGER_ON_END, RULE_TRIGGER_ON_ENTER, RULE_TRIGGER_ON_RECEIVE, RULE_TRIGGER_ON_REFUSE, RULE_TRIGGER_ON_FIGHT_BACK };

	/** 流转方式: 开始(从无到有的过程, Process -> Document) */
	public static final int FLAG_START = 0;

	/** 流转方式: 常规审批(大家正常审批) */
	public static final int FLAG_FORWARD = 1;

	/** 要求返工/返工 */
	public static final int FLAG_BACK = 2;

	/** 自动流转(在操作界面上不可以用，只有在下一节点match条件满足的情况下才使用) */
	public static final int FLAG_AUTOTO = 3;
	/** 重新处理/重送审 */
	public static final int FLAG_RESUBMIT = 4;

	/** 需要处理的流转方式的最大值 */
	public static final int FLAG_MAX_NEED_DOWITH = 4;

	/** 流转方式: 已处理(已经处理过的文档) - 处理过的文档 */
	public static final int FLAG_PASSED = 5;

	/** 异常 - 已经处理过的文档 */
	public static final int FLAG_EXCEPTION = 6;

	/** 强行结束 */
	public static final int FLAG_FORCEEND = 7;

	/** 拒绝 - 异常的一种(所以放到异常列表中进行查询) */
	public static final int FLAG_REFUSED = 8;

	/** 流转方式: 别人已处理(本人已经处理过的文档) - 处理过的文档 */
	public static final int FLAG_OTHER_DOWITH = 9;

	/** 流转方式: 参与别人的会签并同意(本人还没处理过的文档) - 需要处理的文档 */
	public static final int FLAG_JOIN_AND_AGREE = 10;

	/** 流转方式: 参与并联审批并同意(本人还没处理过的文档) - 需要处理的文档 */
	public static final int FLAG_JOIN_SEPERATOR_AND_AGREE = 11;

	/** 流转方式: 参与会签审批最后的人(所有参与会签的人都参与之后，这些人中最后参与的那个) */
	public static final int FLAG_JOIN_AND_LAST = 12;
    
    /** 申请延期 */
    public static final int APPLY_EXTENSION = 13;
	
	/** 结束流转 */
	public static final int FLAG_FINISHED = 18;
	
	
	/**
	 * Maps a FLAG_* or APPLY_EXTENSION value to its label with a switch on the constant. Message
	 * keys do not follow the numeric order of the flags (FLAG_FORWARD uses label3 while FLAG_BACK
	 * uses label2), so a new case needs its own key checked against the resource. Flag values
	 * without a case, such as 14 to 17, which no constant here uses, reach the default.
	 */
	public static String getFlagDesc(int flag ) {
		switch(flag) {
		case ProcessConstants.FLAG_START:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label1","开始");
		case ProcessConstants.FLAG_FORWARD:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label3","常规审批");
		case ProcessConstants.FLAG_BACK:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label2","要求返工");
		case ProcessConstants.FLAG_AUTOTO:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label10","自动流转");
		case ProcessConstants.FLAG_RESUBMIT:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label13","重新处理");
		case ProcessConstants.FLAG_PASSED:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label5","已处理");
		case ProcessConstants.FLAG_EXCEPTION:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label7","异常");
		case ProcessConstants.FLAG_FORCEEND:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label8","强行结束");
		case ProcessConstants.FLAG_REFUSED:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label9","拒绝");
		case ProcessConstants.FLAG_OTHER_DOWITH:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label4","别人已处理");			
		case ProcessConstants.FLAG_JOIN_AND_AGREE:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label11","参与会签并同意");			
		case ProcessConstants.FLAG_JOIN_SEPERATOR_AND_AGREE:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label12","参与并联审批并同意");
		case ProcessConstants.APPLY_EXTENSION:
			return "申请延期";
		case ProcessConstants.FLAG_FINISHED:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label6","结束流转");	
		// getWorkModalDesc uses this same label14 key for its unknown values.
		default:
			return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label14","不详");	
		}
	}
	
	/** 处理方式: 一般 */
	public static final int WORKMODAL_NORM=0;
	/** 处理方式: 会签(多个人需要同时处理一个文档) */
	public static final int WORKMODAL_TOGETHER=1;
	/** 处理方式: 并联开始 */	
	public static final int WORKMODAL_SEPERATOR_START=2;	

	/** 处理方式: 并联结束 */	
	public static final int WORKMODAL_SEPERATOR_END=3;	
	/**
	 * Only WORKMODAL_NORM, WORKMODAL_TOGETHER and WORKMODAL_SEPERATOR_START have cases. Each case
	 * returns from inside the switch, so any other modal value leaves the switch and reaches the
	 * label14 lookup below.
	 */
	public static String getWorkModalDesc(int modal) {
		switch (modal){
			case ProcessConstants.WORKMODAL_NORM:
				return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label15","一般");
			case ProcessConstants.WORKMODAL_TOGETHER:
				return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label16","会签");
			case ProcessConstants.WORKMODAL_SEPERATOR_START:
				return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label17","并联审批");
		}
		return I18NMessage.get(ProcessConstants.class,"ProcessConstants.label14","不详");		
	}
	public static final int OBJTYPE_FLOWEMPLPOY = 30001;
	// 批注意见的分隔符。
	public static final String COMMENTS_DELIM = "~~";
	//信号接收人
	public static final String VARNAME_RECEIVERNAME = "ReceiverName";
	//信号发送人
	public static final String VARNAME_SENDERNAME = "SenderName";
	//文档标题
	public static final String VARNAME_CONTENTTITLE = "CONTENTTITLE";
	//当前时间
	public static final String VARNAME_CURRDATETIME = "CurrDateTime";
	
	/**
	 * 流转提醒中用到的运算符
	 */
	public static final int OPERATOR_LIKE = 2336663;
	/**
	 * Each of the nine operator codes is a distinct int, and a stored or compared operator must
	 * equal one of them exactly, so refer to them by name rather than by number.
	 */
	public static final int OPERATOR_NOT_LIKE = -1964662556;
	public static final int OPERATOR_EUQALS = 61;
	public static final int OPERATOR_NOT_EUQALS = 1084;
	public static final int OPERATOR_GREATER_EUQALS = 1983;
	public static final int OPERATOR_GREATER = 62;
	public static final int OPERATOR_LESS = 60;
	public static final int OPERATOR_LESS_EUQALS = 1921;
	public static final int OPERATOR_LENGTH = -2053034266;
}
