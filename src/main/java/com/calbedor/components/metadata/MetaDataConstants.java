/*
 * Holds the metadata module's shared constants and three registries of field types, built once
 * when the class loads: default fields of metadata records, the input-control data types a field
 * can use, and database column types for table setup. The first two registries start with fixed
 * built-in entries. They then take extra entries from IMetaFieldDefinition implementations found
 * through WCMDiscoveryFactory, which are loaded once and cached in a static list that both static
 * blocks share. An extension entry is accepted only with an id of 1000 or more that is not yet in
 * that registry; rejected entries are logged as warnings. Static helpers map list-style control
 * types to one shared code, build table names, and scale column lengths by 1.5.
 */
package com.calbedor.components.metadata;

import com.calbedor.components.metadata.definition.MetaDataType;
import com.calbedor.components.metadata.definition.MetaDataTypes;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class MetaDataConstants {
	
	/**
	 * The static blocks below use this; it is declared above them, and static initializers run in
	 * textual order, so it is ready when extension loading logs.
	 */
	private static final Logger logger = Logger.getLogger(MetaDataConstants.class);
	
	/**
	 * Publication states with the integer codes stored for them: 0 not published, 1 published, 2
	 * timed publishing.
	 */
	public enum PubStatusEnum {
		TIMINGPUBLISHED(2), // 定时发布
		PUBLISHED(1), // 已发布
		NOTPUBLISHED(0); // 未发布
		
		/**
		 * 关联的枚举值数值
		 */
		public final int value;
		
		private PubStatusEnum(int enumValue) {
			this.value = enumValue;
		}

		/**
		 * 判断当前发布状态是否与传入的整型值相同
		 */
		public boolean matches(int pubStatus) {

			// Plain equality with the enum's code, e.g. PUBLISHED.matches(1) is true and
			// PUBLISHED.matches(2) is false.
			if (pubStatus == value) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * 判断当前发布状态是否与传入的发布状态相同
		 */
		public boolean matches(PubStatusEnum pubStatusEnum) {

			// A null argument yields false rather than throwing.
			if (pubStatusEnum != null && pubStatusEnum.value == value) {
				return true;
			} else {
				return false;
			}
		}

	};
	
	/**
	 * 非正常状态
	 */
	public final static int STATUS_ID_NODEL = 99999;
	
	/**
	 * 定时发布状态
	 */
	public final static int STATUS_ID_TIMING_PUBLISH = 88888;
	
	/**
	 * 回收站状态
	 */
	public final static int STATUS_ID_RECYLE = -99999;
	
	/**
	 * 全部状态
	 */
	public final static int STATUS_ID_ALL = 0;
	
	/**
	 * 元数据标识 ID的字段名
	 */
	public final static String FIELDNAME_METADATA_ID = "MetaDataId";
	/**
	 * Column name of the channel field, matching the "ChannelId" entry registered as default field
	 * 2 below; the id name above matches default field 1.
	 */
	public final static String FIELDNAME_CHANNEL_ID = "ChannelId";
	
	/**
	 * 元数据录入维护界面中自定义模板的路径名
	 */
	public final static String CUSTOM_TEMPLATE_PATH = "customtemplates";
	
	/**
	 * 元数据录入维护界面中默认模板的路径名
	 */
	public final static String DEFAULT_TEMPLATE_PATH = "template";
	
	/**
	 * 字段长度扩大的上限，长度超过此值的字段不再扩大
	 */
	public final static int INCREASE_FIELD_LENGTH_LIMIT = 1000;

	/**
	 * 自定义元数据新建、编辑录入页文件名
	 */
	public final static String METAVIEWDATA_ADD_EDIT_FILE_NAME = "metaviewdata_addedit.jsp";
	public final static String METAVIEWDATA_ADD_EDIT_TEMP_FILE_NAME = "metaviewdata_addedit_temp.jsp";
	public final static String METAVIEWDATA_ADDEDIT_DESIGNFILE_NAME = "metaviewdata_addedit_design.html";
	
	/**
	 * 每次按比例放大字段大小
	 */
	public static final float INCREASE_FIELD_LENGTH_FACTOR = 1.5f;

	/**
	 * 元数据的数据定义类型最小下限,系统定义不允许小于此值(非扩展定义，不能小于1000（扩展定义最小）)
	 */
	private final static int MIN_CUSTOM_DATA_TYPE = 1000;

	/**
	 * 已加载的元数据字段扩展定义
	 */
	private static List<IMetaFieldDefinition> mMetaFieldDefinitions = null;

	/**
	 * 该方法用于获取系统支持的扩展元数据字段定义接口实现<br>
	 * 将返回所有注册或者配置元数据扩展字段定义接口的类
	 * @return 所有注册的元数据字段定义接口实现列表
	 */
	private static List<IMetaFieldDefinition> getMetaFieldDefinition() {

		// 已加载过则直接返回
		if(mMetaFieldDefinitions != null) {

			// Both static blocks call this method, so the second call reuses the instances built
			// by the first instead of discovering and instantiating again.
			return mMetaFieldDefinitions;
		}

		// The list is assigned before discovery runs, so even when no implementor loads it is
		// cached as an empty list and later calls do not retry discovery. The field's null
		// initializer sits above the static blocks; moving it below them would reset the cache
		// after they filled it.
		mMetaFieldDefinitions = new ArrayList<IMetaFieldDefinition>();

		// A null iterator is treated like an empty one; the discovery yields class names as
		// strings, hence the cast below.
		Iterator iterator = WCMDiscoveryFactory.getDiscovery().getImplementors(IMetaFieldDefinition.class.getName());

		while(iterator != null && iterator.hasNext()) {

			String className = (String) iterator.next();

			try {

				// Each implementor needs an accessible no-argument constructor, since newInstance
				// calls it.
				Class clazz = Class.forName(className);

				IMetaFieldDefinition oMetaFieldDefinition = (IMetaFieldDefinition) clazz.newInstance();

				mMetaFieldDefinitions.add(oMetaFieldDefinition);

			} catch(Exception e) {

				// Any Exception while loading or instantiating one class is logged, that class is
				// skipped, and the remaining names are still processed.
				logger.error("加载元数据字段扩展类出现异常", e);
			}
		}

		return mMetaFieldDefinitions;
	}

	/**
	 * 元数据的默认字段
	 */
	public final static MetaDataTypes DEFAULT_FIELDS = new MetaDataTypes();

	/**
	 * 系统常量定义
	 */
	static {

		//------------------------------------这里定义了元数据基础字段
		DEFAULT_FIELDS.registerMetaDataType(1, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label1", "数据Id"), "MetaDataId", Types.INTEGER, 0);
		DEFAULT_FIELDS.registerMetaDataType(2, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label2", "所属频道"), "ChannelId", Types.INTEGER, 0);
		DEFAULT_FIELDS.registerMetaDataType(3, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label3", "创建者"), "CrUser", Types.VARCHAR, 50);
		DEFAULT_FIELDS.registerMetaDataType(4, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label4", "创建时间"), "CrTime", Types.TIMESTAMP, 0);
		// the record a copy or transmission came from, which MetaViewData sets on every new record
		DEFAULT_FIELDS.registerMetaDataType(5, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label52", "源数据Id"), "OriginMetaDataId", Types.INTEGER, 0);
		//------------------------------------这里定义了元数据基础字段

		// 增加一些注册的元数据定义
		List<IMetaFieldDefinition> oMetaFieldDefinitions = getMetaFieldDefinition();

		// With no implementors the size is 0 and no extension defaults are added, leaving only the
		// five built-in fields.
		int length = oMetaFieldDefinitions.size();

		for(int i = 0; i < length; i++) {

			MetaDataType[] metaDataTypes = oMetaFieldDefinitions.get(i).getDefaultFields();

			// An implementation may return null from getDefaultFields to contribute nothing.
			if(metaDataTypes == null) {

				continue;
			}

			for(int j = 0; j < metaDataTypes.length; j++) {

				// Built-in default ids run from 1 to 5, and extension ids below 1000 are rejected
				// here, so the clash check below can only fire between two extensions; the first
				// one in discovery order keeps the id. E.g. an extension id of 999 is logged and
				// dropped, while 1000 is accepted.
				if(metaDataTypes[j].getDataType() < MIN_CUSTOM_DATA_TYPE) {

					// 定义类型小于系统定义的最小值
					logger.warn("元数据默认字段的字段类型小于系统允许的最小值［" + MIN_CUSTOM_DATA_TYPE + "]");

				} else {

					// 判断是否有冲突，如果有冲突就跳过
					MetaDataType metaDataType = DEFAULT_FIELDS.getDataTypeById(metaDataTypes[j].getDataType());

					// A non-null lookup means the id is already taken; the new entry is logged
					// next to the existing one and is not registered.
					if(metaDataType != null) {

						logger.warn("元数据默认字段冲突,f1:{" + metaDataType + "},f2:{" + metaDataTypes[j] + "}");

					} else {

						DEFAULT_FIELDS.registerMetaDataType(metaDataTypes[j]);
					}
				}
			}
		}
	}

	/**
	 * 元数据字段的数据定义类型,扩展定义的值不能小于1000，1000以下为系统预留
	 */
	public final static MetaDataTypes DATA_TYPES = new MetaDataTypes();
	
	/**
	 * 系统常量定义
	 */
	static {
		// Each id here equals the FIELD_TYPE_* constant of the same kind declared below, e.g. 3
		// for normal text. All built-in ids stay below 1000, so extensions cannot collide with
		// them.
		DATA_TYPES.registerMetaDataType(3, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label6", "普通文本"), "normalText", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(2, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label5", "密码文本"), "password", Types.VARCHAR, 50);
		DATA_TYPES.registerMetaDataType(4, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label7", "多行文本"), "multiText", Types.VARCHAR, 1000);
		DATA_TYPES.registerMetaDataType(5, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label8", "是非框"), "trueOrFalse", Types.INTEGER, 0);
		DATA_TYPES.registerMetaDataType(6, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label9", "单选钮"), "radio", Types.VARCHAR, 50);
		DATA_TYPES.registerMetaDataType(9, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label12", "多选"), "checkbox", Types.VARCHAR, 50);
		DATA_TYPES.registerMetaDataType(7, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label10", "下拉列表"), "select", Types.VARCHAR, 50);
		DATA_TYPES.registerMetaDataType(15, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label17", "可输入下拉列表"), "inputselect", Types.VARCHAR, 50);
		DATA_TYPES.registerMetaDataType(17, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label19", "可输入提示列表"), "suggestion", Types.VARCHAR, 50);
		DATA_TYPES.registerMetaDataType(11, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label14", "日期"), "timeStamp", Types.TIMESTAMP, 0);
		DATA_TYPES.registerMetaDataType(10, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label20", "分类法"), "classInfo", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(16, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label18", "简易编辑器"), "editorChar", Types.VARCHAR, 1000);
		// The complex editor, and the hidden large field (43) below, use CLOB with size 0; the
		// other long text types use VARCHAR with size 1000.
		DATA_TYPES.registerMetaDataType(12, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label15", "复杂编辑器"), "editor", Types.CLOB, 0);
		DATA_TYPES.registerMetaDataType(8, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label11", "附件"), "appendix", Types.VARCHAR, 50);
		DATA_TYPES.registerMetaDataType(14, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label16", "相关文档"), "relation", Types.VARCHAR, 200);
		// The SQL type slot gets FIELD_TYPE_ENUMVALUE (-1), not a java.sql.Types code. Although
		// that constant is declared further down, it is a compile-time constant, so -1 is used
		// here rather than a default of 0.
		DATA_TYPES.registerMetaDataType(1, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label21", "自定义类型"), "selfDefine", MetaDataConstants.FIELD_TYPE_ENUMVALUE, 200);
		
		DATA_TYPES.registerMetaDataType(18, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label27", "链接"), "link", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(19, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label28", "大文件"), "bigfile", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(20, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label29", "视频"), "masvideo", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(21, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label30", "视频直播"), "maslive", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(22, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label31", "Google地图"), "googlemap", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(23, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label32", "栏目选择树"), "channeltree", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(24, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label33", "Baidu地图"), "baidumap", Types.VARCHAR, 200);

		DATA_TYPES.registerMetaDataType(29, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label37", "关键词"), "keyword", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(31, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label40", "相关新闻"), "relatednews", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(32, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label41", "相关图片"), "relatedpic", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(33, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label42", "相关视频"), "relatedvideo", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(34, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label43", "摘要"), "summary", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(35, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label44", "标题"), "title", Types.VARCHAR, 200);
		DATA_TYPES.registerMetaDataType(39, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label48", "短标题"), "shorttitle", Types.VARCHAR, 100);
		DATA_TYPES.registerMetaDataType(40, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label49", "隐藏字段"), "hiddenfield", Types.VARCHAR, 100);
		DATA_TYPES.registerMetaDataType(43, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label51", "隐藏大字段"), "hiddenfieldclob", Types.CLOB, 0);
		
		DATA_TYPES.registerMetaDataType(42, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label51", "微信、APP样式图片"), "normalpic", Types.VARCHAR, 750);

		// 增加一些注册的元数据定义
		List<IMetaFieldDefinition> oMetaFieldDefinitions1 = getMetaFieldDefinition();

		// Reuses the list cached by the default-field block, so extension classes are instantiated
		// once, and each instance supplies both its default fields and its data types.
		int length1 = oMetaFieldDefinitions1.size();

		for(int i = 0; i < length1; i++)  {

			// Same filtering as the default-field loop: ids under 1000 are skipped, and a
			// duplicate of an id already in DATA_TYPES is only logged.
			MetaDataType[] metaDataTypes = oMetaFieldDefinitions1.get(i).getMetaDataTypes();

			// A null return from getMetaDataTypes contributes no data types.
			if(metaDataTypes == null) {

				continue;
			}

			for(int j = 0; j < metaDataTypes.length; j++) {

				if(metaDataTypes[j].getDataType() < MIN_CUSTOM_DATA_TYPE) {

					// 定义类型小于系统定义的最小值
					logger.warn("元数据扩展的字段类型小于系统允许的最小值［" + MIN_CUSTOM_DATA_TYPE + "]");
					continue;
				}

				// 判断是否有冲突，如果有冲突就跳过

				MetaDataType metaDataType = DATA_TYPES.getDataTypeById(metaDataTypes[j].getDataType());

				if(metaDataType != null) {

					logger.warn("扩展的元数据字段冲突,f1:{" + metaDataType + "},f2:{" + metaDataTypes[j] + "}");

				} else {

					DATA_TYPES.registerMetaDataType(metaDataTypes[j]);
				}
			}
		}
	}

	/**
	 * 数据库字段对应的类型,仅用于数据表设定
	 */
	public final static MetaDataTypes DB_DATA_TYPES = new MetaDataTypes();

	/**
	 * 系统常量定义
	 */
	static {
		// Each id here equals the java.sql.Types code of the kind it names, e.g. 12 for VARCHAR
		// and 2005 for CLOB, though float and double are both mapped to NUMERIC with 38 as the
		// size. No extension entries are added to this registry.
		DB_DATA_TYPES.registerMetaDataType(12, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label25", "字符串"), "char", Types.VARCHAR, 1000);
		DB_DATA_TYPES.registerMetaDataType(4, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label22", "整数"), "int", Types.INTEGER, 0);
		DB_DATA_TYPES.registerMetaDataType(5, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label22", "短整型"), "smallint",Types.SMALLINT, 0);
		DB_DATA_TYPES.registerMetaDataType(6, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label23", "小数"), "float", Types.NUMERIC, 38);
		DB_DATA_TYPES.registerMetaDataType(8,I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label24", "双精度"), "double", Types.NUMERIC, 38);
		DB_DATA_TYPES.registerMetaDataType(93, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label191", "时间"), "timeStamp", Types.TIMESTAMP, 0);
		DB_DATA_TYPES.registerMetaDataType(2005, I18NMessage.get(MetaDataConstants.class, "MetaDataConstants.label26", "大文本"), "text", Types.CLOB, 0);
	}

	public static String makeTrueTableName(String _sTableName) {
		// Plain concatenation with the prefix declared below, e.g. "News" gives
		// "WCMMetaTableNews"; the name is not checked, and a null name gives "WCMMetaTablenull".
		return PREFIX_DBTABLE_NAME + _sTableName;
	}

	/**
	 * 元数据定义数据库表的前缀
	 */
	public final static String PREFIX_DBTABLE_NAME = "WCMMetaTable";

	/**
	 * 元数据定义关联视图的前缀
	 */
	public final static String PREFIX_DBVIEW_NAME = "WCMMetaView";

	/**
	 * 处理元数据视图的模式，忽略
	 */
	public final static int METAVIEW_DEAL_MODE_IGNORE = 0;

	/**
	 * 处理元数据视图的模式，更新
	 */
	public final static int METAVIEW_DEAL_MODE_UPDATE = 1;

	/**
	 * 处理元数据视图的模式，新建
	 */
	public final static int METAVIEW_DEAL_MODE_NEW = 2;

	/**
	 * 元数据关联表的前缀
	 */
	public final static String PREFIX_DBRELATION_NAME = "WCMMetaRelation";

	/**
	 *枚举值类字段（单选、下拉列表、多选等）的统一类型标识
	 */
	public final static int FIELD_TYPE_ENUMVALUE = -1;

	/**
	 *自定义元数据字段定义
	 */
	public final static int FIELD_TYPE_SELFDEFINE = 1;

	/**
	 *元数据字段，密码文本框类型
	 */
	public final static int FIELD_TYPE_PASSWORD = 2;

	/**
	 *元数据字段，普通文本框类型
	 */
	public final static int FIELD_TYPE_NORMALTEXT = 3;

	/**
	 *元数据字段，多行文本框类型
	 */
	public final static int FIELD_TYPE_MULTITEXT = 4;

	/**
	 *元数据字段，是非框类型
	 */
	public final static int FIELD_TYPE_TRUEORFALSE = 5;

	/**
	 *元数据字段，单选钮类型
	 */
	public final static int FIELD_TYPE_RADIO = 6;

	/**
	 *元数据字段，下拉列表
	 */
	public final static int FIELD_TYPE_SELECT = 7;

	/**
	 * 元数据字段，附件类型
	 */
	public final static int FIELD_TYPE_APPENDIX = 8;

	/**
	 *元数据字段，多选
	 */
	public final static int FIELD_TYPE_CHECKBOX = 9;

	/**
	 *元数据字段，分类法
	 */
	public final static int FIELD_TYPE_CLASS = 10;

	/**
	 *元数据字段，日期类型
	 */
	public final static int FIELD_TYPE_TIMESTAMP = 11;

	/**
	 *元数据字段，复杂编辑器
	 */
	public final static int FIELD_TYPE_HTML = 12;

	/**
	 *元数据字段，相关文档
	 */
	public final static int FIELD_TYPE_RELDOC = 14;

	/**
	 *元数据字段，可输入下拉列表
	 */
	public final static int FIELD_TYPE_INPUT_SELECT = 15;

	/**
	 *元数据字段，简易编辑器
	 */
	public final static int FIELD_TYPE_HTML_CHAR = 16;

	/**
	 *元数据字段，可输入提示列表
	 */
	public final static int FIELD_TYPE_SUGGESTION = 17;

	// 联动扩展字段类型
	
	/**
	 * 联动元数据类型，链接
	 */
	public final static int FIELD_TYPE_LINK = 18;

	/**
	 * 联动元数据类型，大文件
	 */
	public final static int FIELD_TYPE_BIGFILE = 19;
	
	/**
	 * 联动元数据类型，视频
	 */
	public final static int FIELD_TYPE_MASVIDEO = 20;
	
	/**
	 * 联动元数据类型，视频直播
	 */
	public final static int FIELD_TYPE_MASLIVE = 21;
	
	/**
	 * 联动元数据类型，谷歌地图
	 */
	public final static int FIELD_TYPE_GOOGLEMAP = 22;
	
	/**
	 * 联动元数据类型，栏目选择树
	 */
	public final static int FIELD_TYPE_CHANNELTREE = 23;

	/**
	 * 联动元数据类型，百度地图
	 */
	public final static int FIELD_TYPE_BAIDUMAP = 24;

	// -----------------------------------------------------------------------
	// CMS元数据字段类型
	// -----------------------------------------------------------------------

	/**
	 *元数据字段，关键词
	 */
	public final static int FIELD_TYPE_KEYWORD = 29;

	/**
	 * 相关新闻
	 */
	public final static int FIELD_TYPE_RELATEDNEWS = 31;

	/**
	 * 相关图片
	 */
	public final static int FIELD_TYPE_RELATEDPIC = 32;

	/**
	 * 相关视频
	 */
	public final static int FIELD_TYPE_RELATEDVIDEO = 33;

	/**
	 * 元数据字段，摘要
	 */
	public final static int FIELD_TYPE_SUMMARY = 34;

	/**
	 * 元数据字段，标题
	 */
	public final static int FIELD_TYPE_TITLE = 35;

	/**
	 * 元数据字段，短标题
	 */
	public final static int FIELD_TYPE_SHOETTITLE = 39;

	/**
	 * 元数据字段，隐藏字段
	 */
	public final static int FIELD_TYPE_HIDDENFIELD = 40;

	// -----------------------------------------------------------------------
	// 以下为组件扩展字段
	// -----------------------------------------------------------------------

	/**
	 * 其它发布状态信息
	 */
	public final static int FIELD_TYPE_OTHERPUBLISH = 41;
	
	/**
	 * 图片
	 * */
	public final static int FIELD_TYPE_NORMALPIC = 42;
	
	/**
	 * 元数据字段,隐藏大字段
	 */
	public final static int FIELD_TYPE_HIDDENFIELD_CLOB = 43;

	/**
	 * 枚举值类字段返回统一的枚举值类型，其它类型原样返回
	 */
	public static int formatOfEnumValue(int _iType) {
		// Collapses the list-style controls (radio 6, select 7, checkbox 9, input select 15,
		// suggestion 17) to -1; e.g. 7 returns -1, while 3 or 12 returns itself.
		switch(_iType) {
		case MetaDataConstants.FIELD_TYPE_RADIO:
		case MetaDataConstants.FIELD_TYPE_SELECT:
		case MetaDataConstants.FIELD_TYPE_CHECKBOX:
		case MetaDataConstants.FIELD_TYPE_INPUT_SELECT:
		case MetaDataConstants.FIELD_TYPE_SUGGESTION:
			return MetaDataConstants.FIELD_TYPE_ENUMVALUE;
		default:
			return _iType;
		}
	}

	/**
	 * 通过修改后，返回增长的长度
	 */
	public static int getExpandLength(int _nOldLength) {

		// The check is strictly greater, so a length of exactly 1000 still grows, to 1500, while
		// 1001 stays 1001.
		if(_nOldLength > INCREASE_FIELD_LENGTH_LIMIT) {

			return _nOldLength;
		}

		// Rounds up after multiplying by 1.5: 200 gives 300, 50 gives 75, and 33 gives ceil(49.5),
		// which is 50.
		return (int) Math.ceil(_nOldLength * INCREASE_FIELD_LENGTH_FACTOR);
	}
	
	/**
	 * 通过修改后，返回缩小的长度
	 */
	public static int getCompressLength(int _nOldLength) {
		// Rounds down after dividing by 1.5, which undoes getExpandLength for lengths from 0 to
		// 1000: 300 gives 200, and 50 gives 33. There is no limit check here, so a length above
		// 1000, which getExpandLength leaves alone, still shrinks, e.g. 1200 gives 800.
		return (int) Math.floor(_nOldLength / INCREASE_FIELD_LENGTH_FACTOR);
	}
}
