package com.calbedor.infra.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.calbedor.infra.I18NMessage;

/**
 * 对象类型（各持久对象类的 OBJ_TYPE）与其名称：getObjName 取中文或英文名称，
 * getLowerObjName 取用于提示文字中的名称（中文环境为中文名称，否则为小写的英文名称）。
 */
public class WCMTypes {

	/** 类型 =&gt; {英文名称, 中文名称} */
	private static final Map m_mNames = new HashMap();

	static {
		// Each type number must appear only once, because a later put of the same number replaces
		// the earlier names. The Chinese name is only the default for the message key
		// "WCMTypes.obj<type>". Where it repeats the English name, that English text shows in a
		// Chinese environment unless the message exists. Names are not unique: "视图字段" and "视图数据"
		// each belong to two types, so a name cannot be mapped back to one type.
		put(0, "InfoViewField", "视图字段");
		put(1, "WCMSystemObject", "系统对象");
		put(4, "ExtendedField", "ExtendedField");
		put(101, "Channel", "栏目");
		put(102, "Template", "模板");
		put(103, "WebSite", "站点");
		put(105, "Replace", "替换内容");
		put(106, "ContentLink", "热词");
		put(201, "Group", "组织");
		put(202, "Right", "权限");
		put(203, "Role", "角色");
		put(205, "RightDef", "权限定义");
		put(303, "BookMark", "书签");
		put(304, "Contact", "联系人");
		put(305, "ContactGrp", "联系人组");
		put(307, "MarkKind", "MarkKind");
		put(308, "MarkShare", "MarkShare");
		put(310, "MsgQueue", "消息");
		put(313, "EventType", "EventType");
		put(314, "UserSetting", "个性化设置");
		put(315, "Recent", "最近使用");
		put(401, "Flow", "工作流");
		put(403, "FlowNode", "工作流节点");
		put(404, "FlowNodeBranch", "节点分支");
		put(405, "FlowDoc", "流转文档");
		put(601, "Appendix", "附件");
		put(602, "DocKind", "文档类型");
		put(603, "DocReply", "文档回复");
		put(604, "FileType", "文件类型");
		put(605, "Document", "文档");
		put(607, "Security", "密级");
		put(608, "Source", "来源");
		put(609, "Relation", "相关文档");
		put(610, "Status", "状态");
		put(611, "DocBak", "文档版本");
		put(612, "WCMExcelData", "WCMExcelData");
		put(614, "ChnlDoc", "栏目文档");
		put(701, "Config", "系统配置");
		put(900, "LoggerSwitch", "LoggerSwitch");
		put(902, "AutoBakConfig", "自动备份配置");
		put(903, "ChannelSyn", "栏目同步");
		put(951, "TagBean", "置标");
		put(953, "TemplateEmploy", "模板使用");
		put(954, "TemplateQuote", "模板引用");
		put(955, "PublishDistribution", "分发");
		put(956, "FolderPublishConfig", "发布配置");
		put(957, "TemplateArgument", "TemplateArgument");
		put(1001, "WCMFormInfo", "表单");
		put(1002, "WCMFormFields", "WCMFormFields");
		put(1088, "XVideo", "视频");
		put(1089, "HttpLog", "HttpLog");
		put(1099, "OldXVideo", "OldXVideo");
		put(1106, "InfoViewEmploy", "InfoViewEmploy");
		put(1108, "InfoViewView", "InfoViewView");
		put(1111, "StopWord", "停用词");
		put(1161, "Memo", "备忘");
		put(2001, "RightEditorCenterObj", "RightEditorCenterObj");
		put(2002, "RightKpiObj", "RightKpiObj");
		put(2003, "RightOperationCenterObj", "RightOperationCenterObj");
		put(2004, "RightSysMgmtObj", "RightSysMgmtObj");
		put(2005, "RightISearchObj", "RightISearchObj");
		put(2012, "RightInteractionObj", "RightInteractionObj");
		put(2023, "ADFile", "ADFile");
		put(2024, "ADCom", "ADCom");
		put(2026, "ADPos", "ADPos");
		put(2027, "ADFilePos", "ADFilePos");
		put(2028, "ADType", "ADType");
		put(2099, "Vote", "调查");
		put(2100, "VoteItem", "调查项");
		put(2101, "VoteOption", "调查选项");
		put(2102, "VoteData", "VoteData");
		put(2103, "VoteIPLog", "VoteIPLog");
		put(3001, "DBUpdateLog", "DBUpdateLog");
		put(3013, "InfoViewData", "视图数据");
		put(4001, "MediaRemindedInfo", "MediaRemindedInfo");
		put(8888, "DefaultObj", "DefaultObj");
		put(11610, "GovWxAccount", "GovWxAccount");
		put(11613, "CopyableGroup", "CopyableGroup");
		put(30001, "FlowEmploy", "FlowEmploy");
		put(123456, "OperType", "OperType");
		put(61097479, "FckVideo", "FckVideo");
		put(68828714, "ContentLinkType", "ContentLinkType");
		put(78549201, "Step", "步骤");
		put(79689646, "FlowAction", "FlowAction");
		put(117586813, "SCMCommentInfo", "SCMCommentInfo");
		put(158294668, "FilterOption", "FilterOption");
		put(201723508, "FlowRule", "FlowRule");
		put(266112697, "OptionGroup", "选项组");
		put(302861681, "FollowerCount", "FollowerCount");
		put(303480467, "Information", "Information");
		put(322212540, "ObjectVersion", "ObjectVersion");
		put(343695236, "Layout", "Layout");
		put(368170809, "PageStyle", "页面风格");
		put(372149948, "Master", "母板");
		put(486152215, "StatHost", "StatHost");
		put(547868197, "ObjectMember", "ObjectMember");
		put(559084253, "SecureKey", "SecureKey");
		put(573664705, "TRSServer", "TRSServer");
		put(611170098, "GroupAccount", "GroupAccount");
		put(631000141, "BonusRule", "BonusRule");
		put(665370270, "Widget", "部件");
		put(676972948, "CellInfo", "CellInfo");
		put(680634027, "WidgetParameter", "WidgetParameter");
		put(694710472, "ClassInfo", "分类法");
		put(729289030, "SCMRetweededMC", "SCMRetweededMC");
		put(734050712, "Keyword", "关键词");
		put(741922780, "UserLoginInfo", "UserLoginInfo");
		put(754425548, "DocumentHitsCount", "DocumentHitsCount");
		put(765568118, "MicroUserStatData", "MicroUserStatData");
		put(826020995, "PublishErrorLog", "PublishErrorLog");
		put(861016440, "TRSGateway", "TRSGateway");
		put(864684658, "WCMPubStatusConfig", "WCMPubStatusConfig");
		put(897202453, "DefaultFormat", "DefaultFormat");
		put(941135588, "BigFile", "BigFile");
		put(1004807208, "ResourceStyle", "资源风格");
		put(1012912493, "SCMGroupUser", "SCMGroupUser");
		put(1039802977, "LocalFavorite", "LocalFavorite");
		put(1042580721, "StatFieldMap", "StatFieldMap");
		put(1058178705, "IndexTemp", "IndexTemp");
		put(1071614564, "SiteMember", "站点成员");
		put(1109594686, "AccountMicroContent", "AccountMicroContent");
		put(1113682598, "ChatContact", "ChatContact");
		put(1114136617, "ChatGroup", "ChatGroup");
		put(1123194884, "SearchTask", "SearchTask");
		put(1209112354, "RegionEmploy", "RegionEmploy");
		put(1236198387, "Account", "帐号");
		put(1269981572, "MetaDBField", "MetaDBField");
		put(1279853132, "SCMMicroContentTemplate", "SCMMicroContentTemplate");
		put(1306448490, "MicroContentStatData", "MicroContentStatData");
		put(1310565549, "FilterOptionGroup", "过滤器选项组");
		put(1319922479, "ContentExtField", "扩展字段");
		put(1326635776, "WCMFolderPublishConfig", "WCMFolderPublishConfig");
		put(1373899236, "EventShare", "EventShare");
		put(1377689707, "Watermark", "水印");
		put(1447391321, "ChatGroupUser", "ChatGroupUser");
		put(1458815411, "WCMHelp", "WCMHelp");
		put(1460271229, "Advisor", "顾问");
		put(1547914097, "StyleAndResource", "StyleAndResource");
		put(1568980485, "WidgetInstParameter", "WidgetInstParameter");
		put(1576803201, "Individuation", "Individuation");
		put(1589400188, "TopicedDocRelation", "TopicedDocRelation");
		put(1590075171, "MailConfig", "MailConfig");
		put(1621427854, "MetaDBTable", "MetaDBTable");
		put(1640423776, "EntryConfig", "EntryConfig");
		put(1658813822, "SCMGroup", "SCMGroup");
		put(1705862168, "Option", "选项");
		put(1718600976, "Logo", "Logo");
		put(1723559682, "DocumentTopic", "DocumentTopic");
		put(1766746836, "PageOperator", "PageOperator");
		put(1768965483, "ComplexFieldData", "ComplexFieldData");
		put(1768965489, "CustomSiteCheckedInfo", "CustomSiteCheckedInfo");
		put(1787436547, "ClassInfoView", "ClassInfoView");
		put(1813441049, "FlowNodeField", "FlowNodeField");
		put(1844552626, "SCMMicroContent", "SCMMicroContent");
		put(1852535607, "Filter", "过滤器");
		put(1874605631, "MetaView", "视图");
		put(1886731157, "MetaViewField", "视图字段");
		put(1899510099, "WidgetInstance", "WidgetInstance");
		put(1911708670, "RegionInfo", "RegionInfo");
		put(1936280531, "MetaViewData", "视图数据");
		put(1952046669, "ChannelContentLink", "ChannelContentLink");
		put(1995608089, "ChatHistory", "ChatHistory");
		put(2034553387, "ExtAttribute", "ExtAttribute");
		put(2069049653, "FlowContentConfig", "FlowContentConfig");
		put(2076286494, "ClassificationObj", "ClassificationObj");
		put(2093442339, "MetaViewFieldGroup", "MetaViewFieldGroup");
		put(2123892269, "DocLevel", "DocLevel");
		put(2142183261, "FlowCondition", "流转条件");
	}

	private static void put(int _nType, String _sName, String _sChineseName) {
		// Index 0 holds the English name and index 1 the Chinese name; getObjName relies on this
		// order. The map is written only here during class initialization and only read
		// afterwards.
		m_mNames.put(Integer.valueOf(_nType), new String[] { _sName, _sChineseName });
	}

	/**
	 * 对象类型的名称；未知类型为 "未知"（中文）或 "UNKNOWN"
	 */
	public static String getObjName(int _nObjType, boolean _bChinese) {
		String[] names = (String[]) m_mNames.get(Integer.valueOf(_nObjType));
		if (names == null) {
			// Only the Chinese text of an unknown type goes through I18NMessage; the English text
			// is always "UNKNOWN".
			return _bChinese ? I18NMessage.get(WCMTypes.class, "WCMTypes.label1", "未知") : "UNKNOWN";
		}
		// The message key is built from the type number. For example, type 101 reads
		// "WCMTypes.obj101" with the default "栏目", and its English name is "Channel".
		return _bChinese ? I18NMessage.get(WCMTypes.class, "WCMTypes.obj" + _nObjType, names[1]) : names[0];
	}

	/**
	 * 提示文字中使用的对象名称
	 */
	public static String getLowerObjName(int _nObjType) {
		if (isChinese()) {
			return getObjName(_nObjType, true);
		}
		// toLowerCase follows the default locale's rules. For example, "WebSite" becomes
		// "website".
		return getObjName(_nObjType, false).toLowerCase();
	}

	/**
	 * 提示文字中使用的栏目同步名称
	 * @param _bAsTarget 是否为目标栏目一方的同步
	 */
	public static String getLowerSynName(boolean _bAsTarget) {
		if (isChinese()) {
			// 903 is ChannelSyn in the table. In Chinese this gives, for example, "栏目同步(目标)"; in
			// English it gives "target channelsyn" or "source channelsyn".
			return getObjName(903, true) + (_bAsTarget ? I18NMessage.get(WCMTypes.class, "WCMTypes.label2", "(目标)")
					: I18NMessage.get(WCMTypes.class, "WCMTypes.label3", "(来源)"));
		}
		return (_bAsTarget ? "target " : "source ") + getObjName(903, false).toLowerCase();
	}

	private static boolean isChinese() {
		// Only the language is compared, so any Chinese locale, such as zh_CN or zh_TW, counts as
		// Chinese whatever its country.
		return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}
}
