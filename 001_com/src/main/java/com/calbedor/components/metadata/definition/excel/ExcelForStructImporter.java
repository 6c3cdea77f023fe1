package com.calbedor.components.metadata.definition.excel;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaDataType;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;

/**
 * 从excel中导入所有产品结构
 */
public class ExcelForStructImporter implements IExcelForStructImporter {
	// 创建表的时候统一的表名字前缀
	private final static String PRE_TABLE_NAME = "HCN_";
	// 全局配置项目为是否创建表
	public static boolean CREATE_TABLE = true;
	// 是否把处理结果集保存到 Properties中
	public static boolean bRecordResult = false;
	// 是否检验所有数据
	public static boolean VALIDATE_DATA = false;
	// 记录 删除表的脚本
	private static StringBuffer sbDropSQL = new StringBuffer();

	private static Logger logger = Logger.getLogger(ExcelForStructImporter.class);

	/**
	 * 获取缺省表的字段列表
	 */
	public static FieldInfos DEFAULT_FIELDS = new FieldInfos();

	/**
	 * 缺省的字段定义信息
	 */
	static {
		// Each register call appends a FieldInfo to DEFAULT_FIELDS, and createTable and
		// createSerialTable add default fields in this same order; the returned FieldInfo is kept
		// in fieldInfo only where flags must be set on it.
		FieldInfo fieldInfo = DEFAULT_FIELDS.register(3,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label1", "产品名称"),
				"PName",
				12, 100, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label2", "规格参数"), null);
		// createViewFieldFromDataType copies the not-null, title, outline and search flags onto
		// the MetaViewField, so this entry becomes the required, searchable title field of every
		// generated view.
		fieldInfo.setNotNull(true);
		fieldInfo.setTitle(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);
		fieldInfo = DEFAULT_FIELDS.register(3,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label3", "产品型号"),
				"ModelNo",
				12, 30, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label2", "规格参数"), null);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);
		fieldInfo = DEFAULT_FIELDS.register(12, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label4", "产品特性"), "Special",
				2005, 0, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label4", "产品特性"), null);
		// With this flag off, createTable leaves the entry out of any table whose display name
		// isSerialProduct accepts; createSerialTable does not look at this flag.
		fieldInfo.setInSerailMode(false);
		DEFAULT_FIELDS.register(3, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label5", "产品编码"),
				"PCode",
				12, 30, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label2", "规格参数"), null);
		DEFAULT_FIELDS.register(3, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label6", "产品标签"), "PKeywords",
				12, 120, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label2", "规格参数"), null);
		// 是否退市属性名称
		DEFAULT_FIELDS.register(5, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label7", "是否退市"),
				"PExpire", 4, 1,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label8", "规格参数_属性"), null);
		DEFAULT_FIELDS.register(5, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label9", "即将上市"),
				"PSale", 4, 1,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label8", "规格参数_属性"), null);
		DEFAULT_FIELDS.register(11, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label10", "即将上市有效期"),
				"PSaleValid", 93, 0,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label8", "规格参数_属性"), null);
		DEFAULT_FIELDS.register(5, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label11", "活动中"),
				"PPromotion", 4, 1,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label8", "规格参数_属性"), null);
		DEFAULT_FIELDS.register(11, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label12", "活动有效期"),
				"PPromotionValid", 93, 0,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label8", "规格参数_属性"), null);
		DEFAULT_FIELDS.register(3, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label13", "活动链接"),
				"PPromotionURL", 12, 200,
				I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label8", "规格参数_属性"), null);

		// The counter fields below are hidden and left out of serial product tables;
		// createViewFieldFromDataType carries the hidden flag over to the field.
		fieldInfo = DEFAULT_FIELDS.register(1, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label14", "评论次数"), "CommentCount",
				4, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);

		fieldInfo = DEFAULT_FIELDS.register(1, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label15", "浏览次数"), "ClickCount",
				4, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);

		fieldInfo = DEFAULT_FIELDS.register(1, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label16", "收藏次数"), "FavCount",
				4, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);

		fieldInfo = DEFAULT_FIELDS.register(1, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label17", "被分享次数"), "ShareCount",
				4, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);

		fieldInfo = DEFAULT_FIELDS.register(1, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label18", "点击购买次数"), "WBuyCount",
				4, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);
		DEFAULT_FIELDS.register(1, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label19", "推荐度"), "Suggest",
				6, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);
		// Only the outline flag is set here, so the field stays visible and is kept for serial
		// product tables as well.
		fieldInfo = DEFAULT_FIELDS.register(1, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label20", "外部数据ID"), "HOutputId",
				4, 0);
		fieldInfo.setInOutline(true);

		// Enum strings in this class list entries separated by "~", each as a label followed by a
		// backquote and the stored code, the same shape dowithTrueOrFalseDataType writes for
		// yes/no fields.
		fieldInfo = DEFAULT_FIELDS.register(6, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label21", "概述版式"),
				"OutlineViewMode", 4, 0, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label22", "产品概述"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label22", "产品概述"));
		fieldInfo.setEnumValues(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label23", "图文`1~文字+描述`2~纯文字`3"));
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(14, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label22", "产品概述"), "Outline",
				12, 50, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label22", "产品概述"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label22", "产品概述"));
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(14, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label24", "说明书"), "Book",
				12, 50, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label24", "说明书"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label24", "说明书"));
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(14, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label25", "常见问题"), "FAQ",
				12, 120, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label25", "常见问题"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label25", "常见问题"));
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(14, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label26", "驱动下载"), "Driver",
				12, 255, I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label26", "驱动下载"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label26", "驱动下载"));
		fieldInfo.setInSerailMode(false);

		// fieldInfo still points at the entry registered just above, so only that one is
		// restricted; createTable and createSerialTable call isForTableAnotherNames with the
		// table's display name before adding any default field.
		fieldInfo.setForTableAnotherNames(new String[] { I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label27", "笔记本系列"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label28", "一体机"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label29", "台式机"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label30", "数码摄像机") }); // 只有这些表才有该字段
	}

	@Override
	public MetaViews createViewsFromExcel(String _sExcelFileNameForStructure) throws WCMException {
		return null;
	}

	@Override
	public MetaViews createViewsFromExcel(String _sExcelFileNameForStructure, int _nImportMode) throws WCMException {
		return null;
	}

	/**
	 * 分析excel文件
	 * 
	 * @param _sExcelFile
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void analyerExcel(String _sExcelFile) throws Exception {
		// Imports every sheet after the first of the given workbook as one table; a sheet is
		// skipped with a log line when no header row, input-format column or required column is
		// found, and parsing errors on single rows only skip that row.
		logger.info("==========" + _sExcelFile + ".............=========");
		// The workbook stays open for the whole loop and is closed only after the last sheet.
		Workbook workbook = Workbook.getWorkbook(new FileWrapper(new FileService(_sExcelFile)));
		String sPreSheetName = "";
		// The index starts at 1, so the sheet at index 0 is never imported.
		for (int nSheetIndex = 1, nSheetCount = workbook.getNumberOfSheets(); nSheetIndex < nSheetCount; nSheetIndex++) {
			Sheet oCurrSheet = workbook.getSheet(nSheetIndex);
			sPreSheetName = oCurrSheet.getName();
			logger.info("==========" + sPreSheetName + "=========");
			// 1.计算第一个字段所在的行号
			int nStartRowIndex = caculateStartIndex(oCurrSheet);
			if (nStartRowIndex < 0) {
				logger.info("==========" + sPreSheetName + " end!=========");
				continue;
			}

			// 2.计算项目“输入项格式”所在的列
			Cell[] pCell = oCurrSheet.getRow(nStartRowIndex - 1);
			// The header row found by caculateStartIndex has more than three cells, so the column
			// finders can read index 2 before they check the length.
			int nDataTypeIndex = caculateDataTypeCellIndex(pCell);
			if (nDataTypeIndex < 0) {
				logger.error("【" + oCurrSheet.getName() + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label31", "】找不到定义输入项格式的列！！！！！"));
				logger.info("==========" + sPreSheetName + " end!=========");
				continue;
			}

			// 3.计算项目“必填”所在的列
			int nRequireIndex = caculateRequireCellIndex(pCell);
			if (nRequireIndex < 0) {
				logger.error("【" + oCurrSheet.getName() + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label32", "】找不到定义必填项的列！！！！！"));
				logger.info("==========" + sPreSheetName + " end!=========");
				continue;
			}

			// 4.计算项目“个性”所在的列
			int nPersonalIndex = caculatePersonalCellIndex(pCell);// 个性，其中有枚举值

			// 5. 根据表名拼接mete表名称
			String sSheetName = oCurrSheet.getName();
			// 去掉详细规格
			int nPos = sSheetName.indexOf(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label33", "详细规格"));
			// The suffix is cut only when it starts after index 0; for example a sheet whose name
			// is a product name followed by the suffix yields just the product name, while a name
			// without the suffix is used whole as the display name.
			String sName = sSheetName;
			if (nPos > 0) {
				sName = sSheetName.substring(0, nPos);
			}
			// The physical name is the fixed prefix plus the pinyin form of the display name with
			// "_" as separator; createTable later gets both names.
			String sTableName = PRE_TABLE_NAME + PinyinHelperForDBFieldName.convert(sName, "_");
			// An over-long name is only logged; the sheet is still processed with that name.
			if (sTableName.length() > 57) {
				logger.error("[" + sTableName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label34", "]长度超长！"));
			}

			// The group name carries down the rows: a row whose first cell is blank stays in the
			// last named group, as happens under merged group cells.
			String sCurrGroupName = "";
			ArrayList arDBFields = null;
			ArrayList arFieldNames = null;
			StringBuffer sbResult = new StringBuffer();
			for (int nRowIndex = nStartRowIndex, nRowCount = oCurrSheet.getRows(); nRowIndex < nRowCount; nRowIndex++) {
				// Both lists are created once per sheet on the first data row, with the sheet's
				// row count as capacity.
				if (arFieldNames == null || arDBFields == null) {
					arFieldNames = new ArrayList(nRowCount);
					arDBFields = new ArrayList(nRowCount);
				}

				pCell = oCurrSheet.getRow(nRowIndex);
				// Rows with fewer than three cells, and rows whose second cell (the parameter
				// label) is empty, are not parameters and are skipped.
				if (pCell == null || pCell.length <= 2)
					continue;// 空行

				if (pCell[1].getType() == CellType.EMPTY)
					continue;

				String sTemp = pCell[0].getContents().trim();
				if (sTemp.length() > 0) {
					sCurrGroupName = sTemp;
				}
				// A null result means the input format was not recognised; the error message gives
				// the 1-based row number.
				MetaViewField field = converToFieldFromRow(sCurrGroupName, pCell, nDataTypeIndex, nRequireIndex, nPersonalIndex);
				if (field == null) {
					logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label35", "解析错误[") + oCurrSheet.getName() + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label36", "]第[") + (nRowIndex + 1) + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label37", "]行"));
					continue;
				}
				// This replaces the unprefixed group name that converToFieldFromRow stored; the
				// prefix ends in "_", so createFieldGroup later splits it into a shared parent
				// group and the sheet's group, e.g. prefix plus "Display" gives parent group
				// prefix and child "Display".
				field.setProperty("GroupName", I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label38", "规格参数_") + sCurrGroupName, false);// 当通过非FieldGroup创建组名时使用这个属性
				String sFieldName = field.getName();
				// Duplicate names get a number appended to the original name: if "ZL" is taken the
				// loop tries "ZL1", and if that is taken too it tries "ZL2", ending with nCount
				// one past the suffix used.
				int nCount = 1;
				while (arFieldNames.indexOf(sFieldName) >= 0) {
					sFieldName = field.getName() + nCount;
					nCount++;
				}
				// nCount stays 1 only when the first name was free, so the field keeps its name
				// unless the loop ran.
				if (nCount > 1) {
					field.setName(sFieldName);
				}
				arFieldNames.add(field.getName());
				arDBFields.add(field);
				logger.debug(sTableName + "." + sCurrGroupName + "." + field.getAnotherName() + ":[" + field.getName() + "]");
			}
			if (sbResult.length() > 0 && bRecordResult) {
			}
			// A sheet without any parsed field creates nothing; with CREATE_TABLE off the sheet is
			// still parsed and logged but nothing is saved.
			if (arDBFields != null && !arDBFields.isEmpty()) {// 创建表
				if (CREATE_TABLE) {
					createTable(sName, sTableName, arDBFields);
				}
			}
			logger.info("==========" + sPreSheetName + " end!=========");
		}
		workbook.close();
		logger.info("==========" + _sExcelFile + " end !=========");
		// sbDropSQL is only appended to, never cleared, so the file written at the end of each
		// call holds the drop statements of every table created since the class was loaded.
		CMyFile.writeFile("c:\\drop_table_from_excel.sql", sbDropSQL.toString());
	}

	/**
	 * Exact, case-sensitive match of the table's display name against a fixed localised list;
	 * createTable uses the result to drop non-serial default fields and to build the companion
	 * table.
	 */
	private static boolean isSerialProduct(String _sName) {
		String[] pSerialName = { I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label39", "空调"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label40", "笔记本"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label28", "一体机"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label29", "台式机"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label41", "燃气灶"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label42", "套系") };
		for (int i = 0; i < pSerialName.length; i++) {
			if (pSerialName[i].equals(_sName))
				return true;
		}
		return false;
	}

	/**
	 * Builds the companion table for a serial product: its own table and view, the default fields
	 * allowed for its display name with the product name and model labels renamed to series
	 * labels, and a final field whose RELATIONVIEWID points to the product view given by
	 * _nProductViewId.
	 */
	private static MetaDBTable createSerialTable(String _sTableAnotherName, String _sTableName, int _nProductViewId) throws WCMException {
		// The drop statement names the physical table as "WCMMetaTable" followed by the logical
		// name, the same form createTable uses.
		sbDropSQL.append("drop table WCMMetaTable" + _sTableName + ";");
		sbDropSQL.append("\n");

		IMetaDataDefMgr oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		// Every save in this class runs as the user found by the name "admin".
		User currUser = User.findByName("admin");

		MetaDBTable currTable = MetaDBTable.createNewInstance();
		currTable.setAnotherName(_sTableAnotherName);
		currTable.setName(_sTableName);
		// The table is saved before the view, because createViewFrom makes it the view's main
		// table; the view is saved before any field, because fields are saved against it and
		// groups take its id.
		oMetaDataDefMgr.save(currUser, currTable);

		MetaView view = createViewFrom(currTable);
		view.setProperty("TEMPLATEPATH", "template1");

		oMetaDataDefMgr.save(currUser, view);

		// Maps each group path to its saved group id for this view only, so doFindAndCreateGroup
		// creates each group once.
		HashMap hGroupIds = new HashMap();

		int nSize = DEFAULT_FIELDS.getDataTypesCount();
		for (int i = 0; i < nSize; i++) {
			FieldInfo fieldInfo = DEFAULT_FIELDS.getDataTypeAt(i);
			MetaViewField dbField = createViewFieldFromDataType(DEFAULT_FIELDS.getDataTypeAt(i));

			// Only the labels change; the field names of the two entries stay as registered.
			if (I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label3", "产品型号").equals(dbField.getAnotherName())) {
				dbField.setAnotherName(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label43", "系列型号"));
			} else if (I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label1", "产品名称").equals(dbField.getAnotherName())) {
				dbField.setAnotherName(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label44", "系列名称"));
			}

			// Unlike createTable, no serial-mode check is made here; each default field whose
			// table list accepts the display name is added.
			if (fieldInfo.isForTableAnotherNames(_sTableAnotherName)) {
				dowithGroupName(currUser, dbField, hGroupIds, view);

				try {
					oMetaDataDefMgr.save(currUser, view, dbField);
				}
				catch (Exception e) {
					// A failing field save deletes the whole table and ends the default-field
					// loop, logging the table and field names with the exception.
					oMetaDataDefMgr.delete(currUser, currTable);
					logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label45", "处理字段出现异常！[") + _sTableAnotherName + "." + _sTableName + "." + dbField.getAnotherName() + "." + dbField.getName() + "]", e);
					break;
				}

			}
		}
		// 添加系列对应的型号
		MetaViewField dbField = MetaViewField.createNewInstance();
		dbField.setAnotherName(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label46", "型号列表"));
		dbField.setName("XINHAO");
		dbField.setDBType(12);
		dbField.setLength(120);
		dbField.setType(14);
		dbField.setProperty("GroupName", I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label46", "型号列表"), false);// 当通过非FieldGroup创建组名时使用这个属性
		// RELATIONVIEWID links this field to the product view created by createTable.
		dbField.setProperty("RELATIONVIEWID", _nProductViewId);

		dowithGroupName(currUser, dbField, hGroupIds, view);
		try {
			oMetaDataDefMgr.save(currUser, view, dbField);
		}
		catch (Exception e) {
			oMetaDataDefMgr.delete(currUser, currTable);
			logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label45", "处理字段出现异常！[") + _sTableAnotherName + "." + _sTableName + "." + dbField.getAnotherName() + "." + dbField.getName() + "]", e);
		}

		return currTable;
	}

	// 创建表
	@SuppressWarnings("unchecked")
	private static MetaDBTable createTable(String _sTableAnotherName, String _sTableName, ArrayList _arDBFields) throws Exception {
		// Saves one table and view, then the sheet's fields in order, then the allowed default
		// fields, and for serial products a companion table; every save goes through
		// IMetaDataDefMgr as the admin user, and a failing field save deletes the table and stops
		// that loop.
		sbDropSQL.append("drop table WCMMetaTable" + _sTableName + ";");
		sbDropSQL.append("\n");

		// oResult maps the name of each saved field of type id 9, the type dowithCheckbox assigns,
		// to its label and type joined by a comma; it is written out only when bRecordResult is
		// set.
		Properties oResult = new Properties();

		IMetaDataDefMgr oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
		User currUser = User.findByName("admin");

		boolean bSerialProduct = isSerialProduct(_sTableAnotherName);

		MetaDBTable currTable = MetaDBTable.createNewInstance();
		currTable.setAnotherName(_sTableAnotherName);
		currTable.setName(_sTableName);
		oMetaDataDefMgr.save(currUser, currTable);
		MetaView view = createViewFrom(currTable);
		view.setProperty("TEMPLATEPATH", "template1");
		oMetaDataDefMgr.save(currUser, view);

		HashMap hGroupIds = new HashMap();
		int nSize = _arDBFields.size();
		for (int i = 0; i < nSize; i++) {
			MetaViewField dbField = (MetaViewField) _arDBFields.get(i);
			String sAnotherName = dbField.getAnotherName();

			// 去掉典型参数中的[型号]、[产品型号]
			if (sAnotherName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label47", "型号")) || sAnotherName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label3", "产品型号")) || sAnotherName.indexOf(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label48", "退市")) >= 0) {
				continue;
			}
			// The group is resolved before the save so the field is stored with its FIELDGROUPID.
			dowithGroupName(currUser, dbField, hGroupIds, view);
			// A row labelled as the launch time is forced to data type 11 from
			// MetaDataConstants.DATA_TYPES, replacing whatever type converToFieldFromRow chose,
			// with that type's SQL type and maximum length.
			if (sAnotherName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label49", "上市时间"))) {
				MetaDataType dataType = MetaDataConstants.DATA_TYPES.getDataTypeById(11);
				dbField.setType(dataType.getDataType());
				dbField.setDBType(dataType.getSqlDataType());
				dbField.setLength(dataType.getMaxLength());
			}
			try {
				oMetaDataDefMgr.save(currUser, view, dbField);
			}
			catch (Exception e) {
				oMetaDataDefMgr.delete(currUser, currTable);
				logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label45", "处理字段出现异常！[") + _sTableAnotherName + "." + _sTableName + "." + dbField.getAnotherName() + "." + dbField.getName() + "]", e);
				break;
			}

			// The type is read after the save, so any change the save makes to it is what gets
			// recorded.
			if (dbField.getType() == 9) {
				oResult.put(dbField.getName(), dbField.getAnotherName() + "," + dbField.getType());
			}
		}

		// 添加默认字段
		int nSize1 = DEFAULT_FIELDS.getDataTypesCount();
		// Default fields come after the sheet's own fields and share hGroupIds, so a default group
		// name equal to a sheet group reuses that group.
		for (int i = 0; i < nSize1; i++) {
			FieldInfo fieldInfo = DEFAULT_FIELDS.getDataTypeAt(i);
			// The field is built before the skip test, so a FieldInfo with a related view name
			// triggers its view lookup even when the field is then skipped.
			MetaViewField dbField = createViewFieldFromDataType(fieldInfo);
			// 特别处理系列（套系）
			if (bSerialProduct && !fieldInfo.isInSerailMode()) {
				continue;
			}

			if (fieldInfo.isForTableAnotherNames(_sTableAnotherName)) {
				dowithGroupName(currUser, dbField, hGroupIds, view);
				try {
					oMetaDataDefMgr.save(currUser, view, dbField);
				}
				catch (Exception e) {
					oMetaDataDefMgr.delete(currUser, currTable);
					logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label45", "处理字段出现异常！[") + _sTableAnotherName + "." + _sTableName + "." + dbField.getAnotherName() + "." + dbField.getName() + "]", e);
					break;
				}
				if (dbField.getType() == 9) {
					oResult.put(dbField.getName(), dbField.getAnotherName() + "," + dbField.getType());
				}
			}
		}
		if (bRecordResult) {
			// The result file name joins the display name, "_WCMMetaTable" and the logical table
			// name; the Properties.store comment is empty.
			oResult.store(new FileService("d:\\ImportResult\\" + _sTableAnotherName + "_WCMMetaTable" + _sTableName + ".txt").getOutputStream(), "");
		}
		// 特别处理系列（套系）
		if (bSerialProduct) {
			// The companion table gets the display name plus the series word, the logical name
			// plus "_XL", and the id of the view saved above.
			createSerialTable(_sTableAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label50", "系列"), _sTableName + "_" + "XL", view.getId());
		}
		return currTable;
	}

	/**
	 * Turns the temporary GroupName property into a FIELDGROUPID; the property is removed first so
	 * it is never saved with the field, and a field with no group name is saved without a group.
	 */
	private static void dowithGroupName(User currUser, MetaViewField dbField, HashMap hGroupIds, MetaView view) throws WCMException {
		String sCurrGroupName = dbField.getPropertyAsString("GroupName");
		dbField.removeProperty("GroupName");
		if (CMyString.isEmpty(sCurrGroupName)) {
			return;
		}

		Integer iGroupId = doFindAndCreateGroup(currUser, view, hGroupIds, sCurrGroupName);
		dbField.setProperty("FIELDGROUPID", iGroupId.intValue());
	}

	/**
	 * Looks up the group id by full name and creates the group only on a miss, storing the new id
	 * so later fields of the same view reuse it.
	 */
	private static Integer doFindAndCreateGroup(User _currUser, MetaView _currView, HashMap _hGroupIds, String _sCurrGroupName) throws WCMException {
		Integer iGroupId = (Integer) _hGroupIds.get(_sCurrGroupName);
		if (iGroupId == null) {
			iGroupId = createFieldGroup(_currUser, _currView, _hGroupIds, _sCurrGroupName);
			_hGroupIds.put(_sCurrGroupName, iGroupId);
		}
		return iGroupId;
	}

	/**
	 * A name that splits on "_" into exactly two parts gets a parent group for the first part,
	 * found or created through doFindAndCreateGroup, and is itself named after the last part; any
	 * other count gives a top-level group (ParentId 0) named after the last part, so "A_B_C"
	 * becomes a top-level group "C".
	 */
	private static Integer createFieldGroup(User _currUser, MetaView _view, HashMap _hGroupIds, String _sCurrGroupName) throws WCMException {
		String[] pGroupName = _sCurrGroupName.split("_");
		int nParentId = 0;
		if (pGroupName.length == 2) {
			nParentId = doFindAndCreateGroup(_currUser, _view, _hGroupIds, pGroupName[0]).intValue();
		}

		MetaViewFieldGroup group = MetaViewFieldGroup.createNewInstance();
		group.setMetaViewId(_view.getId());
		if (pGroupName.length > 0) {
			group.setGroupName(pGroupName[pGroupName.length - 1]);
		}
		group.setProperty("ParentId", nParentId);
		// Every generated group is saved with order -1.
		group.setOrder(-1);
		group.save(_currUser);
		return new Integer(group.getId());
	}

	/**
	 * The view takes the table's logical name as its name and the display name as its description;
	 * createViewFieldFromDataType looks views up by that description.
	 */
	private static MetaView createViewFrom(MetaDBTable currTable) throws WCMException {
		MetaView view = MetaView.createNewInstance();
		view.setMainTable(currTable);
		view.setDesc(currTable.getAnotherName());

		view.setName(currTable.getName());
		return view;
	}

	/**
	 * Copies a FieldInfo onto a new MetaViewField: label, key as name, type ids, flags, group name
	 * and enum values; a length is set only when the maximum length is above 0, otherwise the
	 * field keeps its default length.
	 */
	private static MetaViewField createViewFieldFromDataType(FieldInfo dataType) throws WCMException {
		MetaViewField dbField = MetaViewField.createNewInstance();
		dbField.setAnotherName(dataType.getDataTypeDesc());
		dbField.setName(dataType.getKey());
		// 没有枚举长度之前
		dbField.setType(dataType.getDataType());
		dbField.setDBType(dataType.getSqlDataType());
		if (dataType.getMaxLength() > 0) {
			dbField.setLength(dataType.getMaxLength());
		}
		dbField.setNotNull(dataType.isNotNull());
		dbField.setHidden(dataType.isHidden());
		dbField.setInOutline(dataType.isInOutline());
		dbField.setTitleField(dataType.isTitle());
		dbField.setSearchField(dataType.isSearchField());

		String sGroupName = dataType.getGroupName();
		if (!CMyString.isEmpty(sGroupName)) {
			dbField.setProperty("GroupName", sGroupName, false);// 当通过非FieldGroup创建组名时使用这个属性
		}

		if (dataType.getEnumValues() != null) {
			dbField.setEnmValue(dataType.getEnumValues());
		}
		String sRealViewName = dataType.getRelViewName();
		if (!CMyString.isEmpty(sRealViewName)) {
			// Views are matched on ViewDesc, which createViewFrom fills with the display name, so
			// the related view must already exist from an earlier import; with several matches the
			// first id is used, with none only an error is logged and no relation is set.
			WCMFilter filter = new WCMFilter("", "ViewDesc=?", "");
			filter.addSearchValues(sRealViewName);
			MetaViews views = MetaViews.openWCMObjs(null, filter);
			if (views.isEmpty()) {
				logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label51", "指定的视图【") + sRealViewName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label52", "】不存在！！！"));
			} else {
				dbField.setProperty("RELATIONVIEWID", views.getIdAt(0));
			}
		}
		return dbField;
	}

	/**
	 * Scans the header from column 2 for either of the two input-format labels, compared after
	 * trimming; returns -1 once the scan passes the last cell.
	 */
	private static int caculateDataTypeCellIndex(Cell[] _pCell) {
		int nDataTypeIndex = 2;// 前面两个一定有产品名称和规格参数，因此跳过，第三个开始有可能是输入模式了
		while (!_pCell[nDataTypeIndex].getContents().trim().equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label53", "输入项格式")) && !_pCell[nDataTypeIndex].getContents().trim().equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label54", "输入方式"))) {
			nDataTypeIndex++;
			if (nDataTypeIndex >= _pCell.length) {
				return -1;
			}
		}
		return nDataTypeIndex;
	}

	/**
	 * Same scan from column 2, but a prefix match on the required-column label, so a header that
	 * starts with that label also counts.
	 */
	private static int caculateRequireCellIndex(Cell[] _pCell) {
		int nRequireIndex = 2;// 前面两个一定有产品名称和规格参数，因此跳过，第三个开始有可能是输入模式了
		while (!_pCell[nRequireIndex].getContents().trim().startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label55", "必填"))) {
			nRequireIndex++;
			if (nRequireIndex >= _pCell.length) {
				return -1;
			}
		}
		return nRequireIndex;
	}

	/**
	 * Same prefix scan for the personal column; analyerExcel accepts -1 here.
	 */
	private static int caculatePersonalCellIndex(Cell[] _pCell) {
		int nIndex = 2;// 前面两个一定有产品名称和规格参数，因此跳过，第三个开始有可能是输入模式了
		while (!_pCell[nIndex].getContents().trim().startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label56", "个性"))) {
			nIndex++;
			if (nIndex >= _pCell.length) {
				return -1;
			}
		}
		return nIndex;
	}

	/*
	 * 找字段定义开始的行号（在前40行中查找表头行，返回其下一行）
	 */
	private static int caculateStartIndex(Sheet _oCurrSheet) {
		// Looks at no more than the first 40 rows for a header: a row with more than three cells
		// whose first three cells are all non-empty. Because nStartRowIndex is bumped when the row
		// is read, the value returned is the row below it, e.g. a header at index 4 returns 5; -1
		// means no such row or the sheet ran out of rows.
		int nStartRowIndex = 0;
		for (int nStartCount = 0; (++nStartCount) <= 40;) {
			if (nStartRowIndex >= _oCurrSheet.getRows()) return -1;
			Cell[] pCell = _oCurrSheet.getRow(nStartRowIndex++);
			if (pCell == null || pCell.length <= 3) {// 列数不足
				continue;
			}

			int nNotEmptyCount = 0;
			// The post-increment checks cells 0, 1 and 2 and returns once the count reaches 3, so
			// it never reads past index 2 of a row that has at least four cells.
			while (pCell[nNotEmptyCount++].getType() != CellType.EMPTY) {
				if (nNotEmptyCount >= 3)
					return nStartRowIndex;
			}
		}
		return -1;
	}

	/**
	 * 将excel中的一行变成一个MetaViewField对象
	 * 
	 * @param _sCurrGroupName
	 * @param _pCell
	 * @param _nDataTypeIndex
	 * @param _nRequireIndex
	 * @param _nPersonalIndex
	 * @return 无法识别参数类型时返回null
	 * @throws Exception
	 */
	private static MetaViewField converToFieldFromRow(String _sCurrGroupName, Cell[] _pCell, int _nDataTypeIndex, int _nRequireIndex, int _nPersonalIndex) throws Exception {
		// Fills a MetaViewField from one row: label from the second cell, name from its pinyin,
		// the required flag and then a type chosen from the input-format text; the unprefixed
		// group name is set first because dowithTrueOrFalseDataType reads it while the type is
		// chosen.
		MetaViewField dbField = new MetaViewField();
		if (!CMyString.isEmpty(_sCurrGroupName)) {
			dbField.setProperty("GroupName", _sCurrGroupName, false);// 当通过非FieldGroup创建组名时使用这个属性
		}

		String sAnotherName = _pCell[1].getContents().trim();
		dbField.setAnotherName(sAnotherName);
		String sName = null;
		// Labels over four characters get the first-letter form of their pinyin and shorter ones
		// the full conversion, which keeps long names short; collisions are resolved later in
		// analyerExcel.
		if (sAnotherName.length() > 4) {
			sName = PinyinHelperForDBFieldName.getFirstLetter(sAnotherName, false);
		} else {
			sName = PinyinHelperForDBFieldName.convert(sAnotherName);
		}
		dbField.setName(sName);

		boolean bRequire = false;
		// A row shorter than the required column is treated as optional.
		if (_pCell.length > _nRequireIndex) {
			bRequire = isRequire(_pCell[_nRequireIndex].getContents().trim());
		}
		dbField.setNotNull(bRequire);

		// A row shorter than the type column gives an empty type text, which matches no branch
		// below and returns null.
		String sTypeName = _pCell.length > _nDataTypeIndex ? _pCell[_nDataTypeIndex].getContents().trim() : "";
		// Single-choice and drop-down texts both go to dowithRadio, multi-choice and tick texts go
		// to dowithCheckbox; matches use startsWith or equals as written, so the exact text of the
		// cell decides.
		if (sTypeName.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label57", "单选"))) {
			dowithRadio(_pCell, dbField, _nDataTypeIndex, _nRequireIndex, _nPersonalIndex);
		} else if (sTypeName.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label58", "多选")) || sTypeName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label59", "勾选"))) {
			dowithCheckbox(_pCell, dbField, _nDataTypeIndex, _nRequireIndex, _nPersonalIndex);
		} else if (sTypeName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label60", "输入项")) || sTypeName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label61", "l输入项")) || sTypeName.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label62", "文本输入"))) {
			setDBType(dbField, 3);
		} else if (sTypeName.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label63", "下拉"))) {
			dowithRadio(_pCell, dbField, _nDataTypeIndex, _nRequireIndex, _nPersonalIndex);
		} else if (sTypeName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label64", "日期控件"))) {
			setDBType(dbField, 11);
		} else if (sTypeName.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label65", "数字输入项"))) {
			// The numeric branch sets type, DB type and a scale of 3 directly and does not call
			// setDBType, so no length is set here.
			dbField.setType(1);
			dbField.setDBType(6);
			dbField.setScale(3);
		} else {
			logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label66", "没有穷举出【") + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label67", "】的参数类型【") + sTypeName + "】！！！！！");
			return null;
		}

		return dbField;
	}

	/**
	 * 去掉excel中的枚举范围
	 * 
	 * @param _pCell
	 * @param _nEnumStartIndex
	 * @param _pEnumValues
	 * @param _sAnotherName
	 * @return 返回真实枚举值的个数
	 */
	private static int makeRealEnumValues(Cell[] _pCell, int _nEnumStartIndex, String[] _pEnumValues, String _sAnotherName) {
		// Copies the trimmed cells from _nEnumStartIndex onward into _pEnumValues and returns how
		// many were stored: an empty first cell is skipped, a later empty cell ends the scan.
		// Callers pass 20 slots, so at most 20 values fit.
		int nRelEnumCount = 0;// 真实值

		for (int nEnumIndex = _nEnumStartIndex; nEnumIndex < _pCell.length; nEnumIndex++) {
			String sValue = _pCell[nEnumIndex].getContents().trim();
			if (sValue.length() == 0) {
				if (nEnumIndex != _nEnumStartIndex) {
					break;// 跳出for循环
				}
				continue;// 第一个为空时跳过
			}
			// "~" separates entries in the strings makeEnumValuesForWCM builds, so it is turned
			// into a space inside a value.
			sValue = sValue.replace('~', ' ');
			// For labels starting with the placement word, the catch-all placement options are
			// left out of the enum and only logged.
			if (_sAnotherName.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label68", "投放")) && (I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label69", "普投").equals(sValue) || I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label70", "全投 ").equals(sValue) || I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label71", "全选").equals(sValue))) {
				logger.info(_sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label72", " 是投放渠道参数，忽略了【") + sValue + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label73", "】选项!"));
				continue;
			}

			_pEnumValues[nRelEnumCount++] = sValue;
		}

		// A single cell may hold several values: the delimiters are tried in the order listed and
		// the first one found splits the value, e.g. "A/B/C" becomes A, B and C with a count of 3;
		// a value that is just "/" is returned as one value.
		if (nRelEnumCount == 1) {
			String sValue = _pEnumValues[0];
			if (sValue.equals("/")) {
				return nRelEnumCount;
			}
			// 特别处理
			String[] pSepicalName = { I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label74", "额定电压/频率"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label75", "感光元件尺寸"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label76", "曝光补偿") };

			// 多选
			char[] pDelim = { '、', '/', ',' };
			for (int i = 0; i < pDelim.length; i++) {
				char cDelim = pDelim[i];

				// For the listed special labels "/" is part of the value, so it is not used as a
				// delimiter there and the loop moves on to ",".
				if (cDelim == '/') {
					boolean bSpecail = false;
					for (int nSpecialIndex = 0; nSpecialIndex < pSepicalName.length; nSpecialIndex++) {
						if (_sAnotherName.equals(pSepicalName[nSpecialIndex])) {
							bSpecail = true;
							break;
						}
					}
					if (bSpecail) {
						logger.info(_sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label77", " 是特殊参数，【") + _pEnumValues[0] + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label78", "】包含了/值，不是多值分隔符!"));
						continue;
					}
				}
				int nPos = sValue.indexOf(cDelim);
				if (nPos < 0) {
					continue;
				}

				logger.info("[" + sValue + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label79", "]有可能是多个枚举值"));
				String[] pValues = CMyString.split(_pEnumValues[0], String.valueOf(cDelim));
				int nSrcStartPos = 0;
				String sFirstValue = pValues[0];
				// When the first split piece is a catch-all placement option, copying starts at
				// the second piece.
				if (_sAnotherName.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label68", "投放")) && (I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label69", "普投").equals(sFirstValue) || I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label70", "全投 ").equals(sFirstValue))) {
					logger.info(_sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label72", " 是投放渠道参数，忽略了【") + sValue + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label73", "】选项!"));
					nSrcStartPos = 1;// 忽略第一个
				}
				try {
					// The split pieces overwrite the slots from 0; more pieces than slots throws,
					// and the catch logs both sizes and rethrows.
					System.arraycopy(pValues, nSrcStartPos, _pEnumValues, 0, pValues.length - nSrcStartPos);
				}
				catch (ArrayIndexOutOfBoundsException e) {
					logger.error("Src.length[" + pValues.length + "] _pEnumValues.lenght[" + _pEnumValues.length + "] [" + _pEnumValues[0] + "]");
					throw e;
				}
				// The count becomes the number of split pieces, and the break stops trying further
				// delimiters.
				nRelEnumCount = pValues.length;
				break;
			}
		}

		return nRelEnumCount;
	}

	/**
	 * 根据excel中的值，判断这个参数是否是必填的！
	 * 
	 * @param _sValue
	 */
	private static boolean isRequire(String _sValue) {
		// The negative prefixes are tested first, so an empty value, an optional mark or a no
		// answer gives false; "*", the required mark or a yes answer gives true; any other text is
		// logged and treated as optional.
		if (CMyString.isEmpty(_sValue) || _sValue.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label80", "选填")) || _sValue.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label81", "否"))) {
			return false;
		} else if (_sValue.equals("*") || _sValue.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label55", "必填")) || _sValue.startsWith(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label82", "是"))) {
			return true;
		}
		logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label83", "必填项的值[") + _sValue + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label84", "]不在枚举值范围之内"));
		return false;
	}

	/**
	 * 判断excel中的枚举值是否是 【是】、【否】
	 * 
	 * @param _sValue
	 */
	private static boolean isValueOfTrueOrFalse(String _sValue) {
		// True for an empty value, the yes word, a tick or the "have" word; the dowith methods use
		// it on the first enum value to decide on a yes/no field.
		if (CMyString.isEmpty(_sValue) || _sValue.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label82", "是")) || _sValue.equals("√") || _sValue.equals(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label85", "有"))) {
			return true;
		}
		return false;
	}

	/**
	 * 处理单选类型的字段
	 * 
	 * @param _pCell
	 * @param _dbField
	 * @param _nDataTypeIndex
	 * @param _nRequireIndex
	 * @param _nPersonalIndex
	 * @throws Exception
	 */
	private static void dowithRadio(Cell[] _pCell, MetaViewField _dbField, int _nDataTypeIndex, int _nRequireIndex, int _nPersonalIndex) throws Exception {
		// Chooses the enum start column and type for a single-choice or drop-down row. Values
		// start after the later of the type and required columns, and after the personal column
		// when that is not before them: type 3 and required 5 give 6, a personal column at 7 moves
		// it to 8, one at 2 or -1 leaves 6.
		boolean bValidate = VALIDATE_DATA;
		String sAnotherName = _dbField.getAnotherName();
		int nCellCount = _pCell.length;
		int nEnumStartIndex = 0;

		if (_nRequireIndex > _nDataTypeIndex) {
			nEnumStartIndex = _nRequireIndex + 1;// 必填参数列之后
		} else {
			nEnumStartIndex = _nDataTypeIndex + 1;
		}

		if (nEnumStartIndex <= _nPersonalIndex) {
			nEnumStartIndex = _nPersonalIndex + 1;
		}

		// When the row ends before the enum start column the field becomes type 5 with no enum
		// values.
		if (nEnumStartIndex >= nCellCount) {
			logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label86", "】的枚举值没有，不知是否是“是否选项”类型！"));
			setDBType(_dbField, 5);
			return;
		}

		String[] pEnumValues = new String[20];// 最多支持20个值
		int nRelEnumCount = makeRealEnumValues(_pCell, nEnumStartIndex, pEnumValues, sAnotherName);

		// Type id 6 is kept for real choice lists; every yes/no branch also ends with 6 from
		// dowithTrueOrFalseDataType.
		int nDataType = 6;
		switch (nRelEnumCount) {
		case 0:
			// With no values every slot is still null, so dowithTrueOrFalseDataType falls back to
			// the yes/no enum.
			nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			if (bValidate) {
				logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label87", "】的枚举值值没有，不知是否是“是否选项”类型！"));
			}
			break;
		case 1:
			// One value that is a yes-like word or a lone "/" is taken as a yes/no field rather
			// than a one-entry list.
			if (isValueOfTrueOrFalse(pEnumValues[0]) || pEnumValues[0].equals("/")) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			} else {
				nDataType = 6;
				// A single other value is stored as the whole enum string.
				_dbField.setEnmValue(pEnumValues[0]);// 保存非“是”值
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label88", "】的枚举值值是一个，但不是是否选项！【") + pEnumValues[0] + "】");
				}
			}
			break;
		case 2:
			if (isValueOfTrueOrFalse(pEnumValues[0])) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			} else {
				nDataType = 6;
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label89", "】的枚举值值是两个，但不是是否选项！【") + pEnumValues[0] + "】");
				}
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues, nRelEnumCount));
			}
			break;
		default:
			// With three or more values only the first is tested; a yes-like first value still
			// makes the field yes/no and drops the other values.
			if (isValueOfTrueOrFalse(pEnumValues[0])) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label90", "】的枚举值值是") + nRelEnumCount + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label91", "个，有可能是否选项！第二个为【") + pEnumValues[1] + "】");
				}
			} else {
				nDataType = 6;
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues, nRelEnumCount));
			}
			break;
		}
		// After a yes/no branch the DB type is already 4, so setDBType only sets the type and
		// leaves the length alone; in the other branches it sizes the column from the enum values
		// set above.
		setDBType(_dbField, nDataType);
	}

	/**
	 * 处理多选类型的字段
	 * 
	 * @param _pCell
	 * @param _dbField
	 * @param _nDataTypeIndex
	 * @param _nRequireIndex
	 * @param _nPersonalIndex
	 * @throws Exception
	 */
	private static void dowithCheckbox(Cell[] _pCell, MetaViewField _dbField, int _nDataTypeIndex, int _nRequireIndex, int _nPersonalIndex) throws Exception {
		// Same column and case logic as dowithRadio, but real lists get type id 9, which setDBType
		// sizes by summing all enum lengths instead of taking the longest.
		boolean bValidate = VALIDATE_DATA;
		String sAnotherName = _dbField.getAnotherName();
		int nCellCount = _pCell.length;
		int nEnumStartIndex = 0;
		if (_nRequireIndex > _nDataTypeIndex) {
			nEnumStartIndex = _nRequireIndex + 1;// 必填参数列之后
		} else {
			nEnumStartIndex = _nDataTypeIndex + 1;
		}
		if (nEnumStartIndex <= _nPersonalIndex) {
			nEnumStartIndex = _nPersonalIndex + 1;
		}

		if (nEnumStartIndex >= nCellCount) {
			logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label86", "】的枚举值没有，不知是否是“是否选项”类型！"));
			setDBType(_dbField, 5);
			return;
		}

		String[] pEnumValues = new String[20];
		int nRelEnumCount = makeRealEnumValues(_pCell, nEnumStartIndex, pEnumValues, sAnotherName);

		// Any path that ends in dowithTrueOrFalseDataType returns 6, so a yes/no multi-choice row
		// is stored as type 6, not 9.
		int nDataType = 9;
		switch (nRelEnumCount) {
		case 0: {
			nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			if (bValidate) {
				logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label86", "】的枚举值没有，不知是否是“是否选项”类型！"));
			}
		}
			break;
		case 1:
			if (isValueOfTrueOrFalse(pEnumValues[0]) || pEnumValues[0].equals("/")) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			} else {
				nDataType = 9;
				_dbField.setEnmValue(pEnumValues[0]);// 保存非“是”值
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label88", "】的枚举值值是一个，但不是是否选项！【") + pEnumValues[0] + "】");
				}
			}
			break;
		case 2:
			if (isValueOfTrueOrFalse(pEnumValues[0])) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			} else {
				nDataType = 9;
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label89", "】的枚举值值是两个，但不是是否选项！【") + pEnumValues[0] + "】");
				}
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues, nRelEnumCount));
			}
			break;
		default:
			if (isValueOfTrueOrFalse(pEnumValues[0])) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label90", "】的枚举值值是") + nRelEnumCount + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label91", "个，有可能是否选项！第二个为【") + pEnumValues[1] + "】");
				}
			} else {
				nDataType = 9;
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues, nRelEnumCount));
			}
			break;
		}
		setDBType(_dbField, nDataType);
	}

	/**
	 * 处理下拉类型的字段
	 * 
	 * @param _pCell
	 * @param _dbField
	 * @param _nDataTypeIndex
	 * @param _nRequireIndex
	 * @param _nPersonalIndex
	 * @throws Exception
	 */
	private static void dowithSelect(Cell[] _pCell, MetaViewField _dbField, int _nDataTypeIndex, int _nRequireIndex, int _nPersonalIndex) throws Exception {
		// Same column and case logic as dowithRadio with type id 7 for real lists and log messages
		// that name the drop-down.
		boolean bValidate = VALIDATE_DATA;
		String sAnotherName = _dbField.getAnotherName();
		int nCellCount = _pCell.length;
		int nEnumStartIndex = 0;
		if (_nRequireIndex > _nDataTypeIndex) {
			nEnumStartIndex = _nRequireIndex + 1;// 必填参数列之后
		} else {
			nEnumStartIndex = _nDataTypeIndex + 1;
		}
		if (nEnumStartIndex <= _nPersonalIndex) {
			nEnumStartIndex = _nPersonalIndex + 1;
		}

		if (nEnumStartIndex >= nCellCount) {
			logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label92", "下拉项【") + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label86", "】的枚举值没有，不知是否是“是否选项”类型！"));
			setDBType(_dbField, 5);
			return;
		}

		String[] pEnumValues = new String[20];
		int nRelEnumCount = makeRealEnumValues(_pCell, nEnumStartIndex, pEnumValues, sAnotherName);

		// As in the other two, yes/no cases end as type 6 with DB type 4.
		int nDataType = 7;
		switch (nRelEnumCount) {
		case 0: {
			nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			if (bValidate) {
				logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label92", "下拉项【") + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label86", "】的枚举值没有，不知是否是“是否选项”类型！"));
			}
		}
			break;
		case 1:
			if (isValueOfTrueOrFalse(pEnumValues[0]) || pEnumValues[0].equals("/")) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			} else {
				nDataType = 7;
				_dbField.setEnmValue(pEnumValues[0]);// 保存非“是”值
				if (bValidate) {
					logger.error(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label92", "下拉项【") + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label88", "】的枚举值值是一个，但不是是否选项！【") + pEnumValues[0] + "】");
				}
			}
			break;
		case 2:
			if (isValueOfTrueOrFalse(pEnumValues[0])) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
			} else {
				nDataType = 7;
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label89", "】的枚举值值是两个，但不是是否选项！【") + pEnumValues[0] + "】");
				}
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues, nRelEnumCount));
			}
			break;
		default:
			if (isValueOfTrueOrFalse(pEnumValues[0])) {
				nDataType = dowithTrueOrFalseDataType(_dbField, pEnumValues);
				if (bValidate) {
					logger.error("【" + sAnotherName + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label90", "】的枚举值值是") + nRelEnumCount + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label91", "个，有可能是否选项！第二个为【") + pEnumValues[1] + "】");
				}
			} else {
				nDataType = 7;
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues, nRelEnumCount));
			}
			break;
		}
		setDBType(_dbField, nDataType);
	}

	/**
	 * 按是否型或有无型设置字段的枚举值
	 * 
	 * @param _dbField
	 * @param _pEnumValues
	 * @return 字段的数据类型
	 * @throws WCMException
	 */
	private static int dowithTrueOrFalseDataType(MetaViewField _dbField, String[] _pEnumValues) throws WCMException {
		// Always returns 6 and sets DB type 4, which makes setDBType skip its sizing. The
		// have/none enum is chosen when the first value is a tick inside a group from
		// isExistsPropGroup, or is the "have" word, because the && binds before the ||; otherwise
		// the yes/no enum is set.
		int nDataType = 6;
		_dbField.setDBType(4);
		if (_pEnumValues != null && _pEnumValues.length > 0) {
			// The group name read here is the unprefixed one set in converToFieldFromRow, because
			// analyerExcel adds its prefix only after the row is converted, so isExistsPropGroup
			// compares plain group names.
			String sGroupName = _dbField.getPropertyAsString("GroupName");
			if ("√".equals(_pEnumValues[0]) && isExistsPropGroup(sGroupName) || I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label85", "有").equals(_pEnumValues[0])) {
				_dbField.setEnmValue(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label93", "有`1~无`0"));
				logger.info(_dbField.getAnotherName() + "." + _dbField.getName() + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label94", " 是有无类型"));
			} else {
				_dbField.setEnmValue(I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label95", "是`1~否`0"));

				// The backward scan finds the last non-null slot only for the log line; with all
				// slots null it ends at -1 and logs a length of 0 and a null value.
				String sLastValue = null;
				int i = _pEnumValues.length - 1;
				for (; i >= 0; i--) {
					sLastValue = _pEnumValues[i];
					if (sLastValue != null)
						break;
				}
				logger.info(_dbField.getAnotherName() + "." + _dbField.getName() + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label96", " 是[是否]类型，枚举长度为[") + (i + 1) + I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label97", "]最后一个值为[") + sLastValue + "]");
			}
		}
		return nDataType;
	}

	/**
	 * 是否在特殊的分组范围之内（在这些范围之内的都是有无的值）
	 * 
	 * @param _sGroupName
	 */
	private static boolean isExistsPropGroup(String _sGroupName) {
		// Exact match of the group name against a fixed localised list; in these groups a tick
		// value means the have/none enum.
		String[] pGroupName = { I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label98", "人性化设计"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label99", "创新科技"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label100", "功能参数"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label101", "领先科技"), I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label102", "安全保护") };
		for (int i = 0; i < pGroupName.length; i++) {
			if (pGroupName[i].equals(_sGroupName))
				return true;
		}
		return false;
	}

	/**
	 * 设置数据库类型
	 * 
	 * @param _dbField
	 * @param _nDataTypeId
	 * @throws WCMException
	 */
	private static void setDBType(MetaViewField _dbField, int _nDataTypeId) throws WCMException {
		// Always sets the type; a field whose DB type is already 4 keeps its DB type and length.
		// Otherwise the SQL type and default maximum length come from MetaDataConstants.DATA_TYPES
		// for the given id.
		_dbField.setType(_nDataTypeId);
		if (_dbField.getDBType() == 4) {
			return;
		}
		MetaDataType dataType = MetaDataConstants.DATA_TYPES.getDataTypeById(_nDataTypeId);
		_dbField.setDBType(dataType.getSqlDataType());
		int nMaxLength = dataType.getMaxLength();
		// For the three choice types with a non-empty enum map the length is recomputed from the
		// values: each gives its byte length times 1.6, truncated, plus 5. Values of 4 and 10
		// bytes give 11 and 21; type 9 adds them up to 32, types 6 and 7 take the largest, 21.
		if (_nDataTypeId == 6 || _nDataTypeId == 9 || _nDataTypeId == 7) {
			HashMap hEnumValues = _dbField.getEnmValueMap(true);
			if (hEnumValues != null && !hEnumValues.isEmpty()) {
				nMaxLength = 0;
				for (Iterator oIterator = hEnumValues.values().iterator(); oIterator.hasNext();) {// 计算枚举值最大的长度
					String sValue = (String) oIterator.next();
					int nRealLength = (int) (CMyString.getBytesLength(sValue) * 1.6) + 5;// 1.6应该大于 (4+10+1)/10
					if (_nDataTypeId == 9) {
						nMaxLength += nRealLength;
					} else {
						if (nRealLength > nMaxLength) {
							nMaxLength = nRealLength;
						}
					}
				}
			}
		}

		// Without enum values the default maximum length from DATA_TYPES is kept.
		_dbField.setLength(nMaxLength);
	}

	/**
	 * 生成以~分隔的枚举值
	 * 
	 * @param _pEnumValues
	 * @param _nRelEnumCount
	 */
	private static String makeEnumValuesForWCM(String[] _pEnumValues, int _nRelEnumCount) {
		// Joins the first _nRelEnumCount values with "~", e.g. A, B and C with a count of 3 give
		// "A~B~C"; slot 0 is always appended, and the dowith methods call this only with a count
		// of two or more. The buffer size assumes about 12 characters per value.
		StringBuffer sbEmValues = new StringBuffer(_nRelEnumCount * 12);// 默认一个枚举值不超过10个字节
		sbEmValues.append(_pEnumValues[0]);
		for (int i = 1; i < _nRelEnumCount; i++) {
			sbEmValues.append("~");// 不用逗号，因为很多值里面有逗号在。
			sbEmValues.append(_pEnumValues[i]);
		}
		return sbEmValues.toString();
	}
}
