/*
 * Holds the shared integer codes of the workflow engine (rule trigger points, routing status
 * flags, node work modes and condition operators) and the names of message variables, and turns a
 * status flag or a work mode into display text. Both lookup methods fetch each label through
 * I18NMessage by a ProcessConstants.labelN key, passing the Chinese text alongside it. They fall
 * back to the label14 entry for any code they do not list.
 */
package com.calbedor.cms.process;

import com.calbedor.infra.I18NMessage;

/**
 * 流程常量定义
 */
public class ProcessConstants
{
	// 触发器类型
	public static final int RULE_TRIGGER_ON_RECEIVE = 0; // 当流程节点收到时
	public static final int RULE_TRIGGER_ON_ACCEPT = 1; // 当用户点击“接受”连接时
	public static final int RULE_TRIGGER_ON_DOING = 2; // 当用户点击“处理”连接时
	public static final int RULE_TRIGGER_ON_END = 3; // 流程结束时
	public static final int RULE_TRIGGER_ON_BACK = 4; // 流程被流转回时
	public static final int RULE_TRIGGER_ON_ENTER = 5; // 流程被进入时
	public static final int RULE_TRIGGER_ON_REFUSE = 6; // 当流程被拒绝时
	public static final int RULE_TRIGGER_ON_FIGHT_BACK = 7; // 当流程被打回时

	/**
	 * Lists every trigger code from 0 to 7 exactly once, but not in numeric order, so code that
	 * walks this array must not assume an index equals its trigger value.
	 */
	public static final int[] RULE_TRIGGERS = new int[]
	{ RULE_TRIGGER_ON_ACCEPT, RULE_TRIGGER_ON_BACK, RULE_TRIGGER_ON_DOING, RULE_TRIGGER_ON_END, RULE_TRIGGER_ON_ENTER, RULE_TRIGGER_ON_RECEIVE, RULE_TRIGGER_ON_REFUSE,
			RULE_TRIGGER_ON_FIGHT_BACK };

	// 流转状态类型
	public static final int FLAG_START = 0; // 开始
	public static final int FLAG_FORWARD = 1; // 常规审批
	public static final int FLAG_BACK = 2; // 要求返工（退回）
	public static final int FLAG_AUTOTO = 3; // 自动流转
	public static final int FLAG_RESUBMIT = 4; // 重新处理
	/**
	 * Shares the value 4 with FLAG_RESUBMIT, so the codes from FLAG_START up to FLAG_RESUBMIT are
	 * exactly those not above it.
	 */
	public static final int FLAG_MAX_NEED_DOWITH = 4; // 最大值
	public static final int FLAG_PASSED = 5; // 已处理
	/**
	 * Breaks the sequence of its neighbours: it is 18, while the remaining flags run from 0 to 14.
	 */
	public static final int FLAG_FINISHED = 18; // 结束流转
	public static final int FLAG_EXCEPTION = 6; // 异常
	public static final int FLAG_FORCEEND = 7; // 强行结束
	public static final int FLAG_REFUSED = 8; // 拒绝
	public static final int FLAG_OTHER_DOWITH = 9; // 别人已处理
	public static final int FLAG_JOIN_AND_AGREE = 10; // 参与会签并同意
	public static final int FLAG_JOIN_SEPERATOR_AND_AGREE = 11; // 参与并联审批并同意
	public static final int FLAG_JOIN_AND_LAST = 12; // 会签最后一个人最终处理
    public static final int APPLY_EXTENSION=13;//申请延期
    public static final int FLAG_TAKE_BACK=14;//收回

	// 流程工作模式：
	public static final int WORKMODAL_NORM = 0; // 一般
	public static final int WORKMODAL_TOGETHER = 1; // 会签
	public static final int WORKMODAL_SEPERATOR_START = 2; // 并联审批流程开始标志
	public static final int WORKMODAL_SEPERATOR_END = 3; // 并联审批流程汇总意见标志

	// 流程处理人类型
	public static final int OBJTYPE_FLOWEMPLPOY = 30001; // 雇员

	// COMMENTS 分割符
	public static final String  COMMENTS_DELIM = "~~";

	// 接收人的姓名
	public static final String VARNAME_RECEIVERNAME = "ReceiverName";
	// 发送人的姓名
	public static final String VARNAME_SENDERNAME = "SenderName";
	// 当前文档的标题
	public static final String VARNAME_CONTENTTITLE = "CONTENTTITLE";
	// 当前时间
	public static final String VARNAME_CURRDATETIME = "CurrDateTime";
	
	//运算符 (操作条件设置)
	public static final int OPERATOR_LIKE = 2336663;
	/**
	 * Negative values are valid operator codes here, as with OPERATOR_LENGTH too, so a sign check
	 * cannot tell an unset operator from a set one.
	 */
	public static final int OPERATOR_NOT_LIKE = -1964662556;
	public static final int OPERATOR_EUQALS = 61;
	public static final int OPERATOR_NOT_EUQALS = 1084;
	public static final int OPERATOR_GREATER_EUQALS = 1983;
	public static final int OPERATOR_GREATER = 62;
	public static final int OPERATOR_LESS = 60;
	public static final int OPERATOR_LESS_EUQALS = 1921;
	public static final int OPERATOR_LENGTH = -2053034266;

    
	/**
	 * 获取流程状态类型描述
	 * @param iFlag
	 * @return
	 */
	public static String getFlagDesc(int iFlag)
	{
		// The cases mix literal numbers and named constants. The literals match FLAG_START,
		// FLAG_FORWARD, FLAG_PASSED, FLAG_BACK, FLAG_EXCEPTION, FLAG_REFUSED and FLAG_FORCEEND, so
		// renumbering one of those flags also requires changing its literal here.
		// FLAG_JOIN_AND_LAST (12) has no case and gets the default text.
		switch (iFlag)
		{
		case 0:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label1", "开始");
		case 1:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label3", "常规审批");
		case 5:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label5", "已处理");
		case 2:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label2", "要求返工");
		case 6:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label7", "异常");
		case 8:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label9", "拒绝");
		case 7:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label8", "强行结束");
		case ProcessConstants.FLAG_OTHER_DOWITH:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label4", "别人已处理");
		case ProcessConstants.FLAG_JOIN_AND_AGREE:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label11", "参与会签并同意");
		case ProcessConstants.FLAG_JOIN_SEPERATOR_AND_AGREE:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label12", "参与并联审批并同意");
		case ProcessConstants.FLAG_RESUBMIT:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label13", "重新处理");
		case ProcessConstants.FLAG_AUTOTO:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label10", "自动流转");
        // These two flags return fixed Chinese text without an I18NMessage lookup, so the locale
        // does not change them.
        case ProcessConstants.APPLY_EXTENSION:
            return "申请延期";
		case ProcessConstants.FLAG_TAKE_BACK:
            return "收回";
        case ProcessConstants.FLAG_FINISHED:
            return I18NMessage.get(ProcessConstants.class, "ProcessConstants.label6", "结束流转");
		// Any unlisted code, such as 12 or -1, lands here.
		default:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label14", "不详");
		}
	}

	public static String getWorkModalDesc(int nWorkModal)
	{
		// WORKMODAL_SEPERATOR_END (3) has no case, so it and any unknown mode get the same label14
		// text that getFlagDesc uses.
		switch (nWorkModal)
		{
		case WORKMODAL_NORM:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label15", "一般");
		case WORKMODAL_TOGETHER:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label16", "会签");
		case WORKMODAL_SEPERATOR_START:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label17", "并联审批");
		default:
			return I18NMessage.get(ProcessConstants.class,
					"ProcessConstants.label14", "不详");
		}
	}
}
