/*
 * Reads a structure-definition workbook with jxl and turns each sheet after the first into a
 * metadata table, a view and view fields, saved through IMetaDataDefMgr as the "admin" user.
 * analyerExcel finds each sheet's header row and its input-format, required and personal columns,
 * then passes every data row to converToFieldFromRow. That method uses dowithRadio or
 * dowithCheckbox to derive enum values with makeRealEnumValues and storage sizes with setDBType.
 * createTable saves the parsed fields plus the registered DEFAULT_FIELDS and builds field groups
 * from a temporary "GroupName" property; for names that isSerialProduct accepts, it also adds a
 * linked series table through createSerialTable. The static flags, the static drop-script buffer
 * and DEFAULT_FIELDS, filled once by the static initializer, are shared by all calls.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;

/**
 * 从Excel表格导入结构定义，生成元数据表、视图及字段
 */
public class ExcelForStructImporter implements IExcelForStructImporter {

    /**
     * Prepended to the converted sheet name to form the physical table name given to
     * MetaDBTable.setName. Its four characters count toward the 57-character limit that
     * analyerExcel logs.
     */
    private final static String PRE_TABLE_NAME = "HCN_";

    /**
     * When false, analyerExcel still parses and logs every sheet but never calls createTable.
     * Nothing is saved and no drop statement is recorded.
     */
    public static boolean CREATE_TABLE = true;

    /**
     * Enables writing a Properties file at the end of createTable. The file lists each saved field
     * of type 9 by name, with its label and type.
     */
    public static boolean bRecordResult = false;

    /**
     * Copied into bCheckData by dowithRadio, dowithCheckbox and dowithSelect. It only adds
     * error-log lines for ambiguous enum cells and never changes the type that is chosen.
     */
    public static boolean VALIDATE_DATA = false;

    /**
     * Collects one drop statement per table created by createTable or createSerialTable. It is
     * static and only appended to in this class, so it accumulates across analyerExcel calls in
     * the same JVM and is written out at the end of each call.
     */
    private static StringBuffer sbDropSQL = new StringBuffer();

    private static Logger logger = Logger.getLogger(ExcelForStructImporter.class);


    @Override
    public MetaViews createViewsFromExcel(String filePath) throws WCMException {
        return null;
    }

    @Override
    public MetaViews createViewsFromExcel(String filePath, int sheetNO) throws WCMException {
        return null;
    }

    /**
     * 解析Excel表格
     *
     * @param sExcelFile
     *            Excel文件路径
     * @throws Exception
     */
    public static void analyerExcel(String sExcelFile) throws Exception {
        // Each sheet after the first is handled independently. A sheet that lacks its header row,
        // input-format column or required column is logged and skipped with continue, so one
        // malformed sheet does not stop the others.
        logger.info("==========" + sExcelFile + ".............=========");
        File excelFile = new File(sExcelFile);
        Workbook workBooks = Workbook.getWorkbook(excelFile);
        String sHeaderLine = "";

        // 跳过第一个工作表，从1开始
        for (int i = 1, nSheetCnt = workBooks.getNumberOfSheets(); i < nSheetCnt; i++) {
            Sheet st = workBooks.getSheet(i);

            String anotherName = st.getName();
            logger.info("==========" + anotherName + "=========");
            // caculateStartIndex returns the index just after the header row, so nStartLine is the
            // first data row and nStartLine - 1 is the header. A value of -1 means no header was
            // found in the first 40 rows.
            int nStartLine = caculateStartIndex(st); // 下标为实际行数减去1
            if (nStartLine < 0) {
                logger.info("==========" + anotherName + " end!=========");
                continue;
            }
            // 文字内容所在行，下标为实际行数减去1
            Cell[] Contents = st.getRow(nStartLine - 1);
            // Without an input-format column no row of the sheet can be typed, so the whole sheet
            // is skipped.
            int DATATYPE_COL = caculateDataTypeCellIndex(Contents);
            if (DATATYPE_COL < 0) {
                logger.error("【" + st.getName() + I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label31",
                        "\u3011\u627e\u4e0d\u5230\u5b9a\u4e49\u8f93\u5165\u9879\u683c\u5f0f\u7684\u5217\uff01\uff01\uff01\uff01\uff01")
                );
                logger.info("==========" + anotherName + " end!=========");
                continue;
            }
            // A sheet without a required column is skipped in the same way as one without an
            // input-format column.
            int REQUIRE_COL = caculateRequireCellIndex(Contents);
            if (REQUIRE_COL < 0) {
                logger.error("【" + st.getName() + I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label32",
                        "\u3011\u627e\u4e0d\u5230\u5b9a\u4e49\u5fc5\u586b\u9879\u7684\u5217\uff01\uff01\uff01\uff01\uff01")
                );
                logger.info("==========" + anotherName + " end!=========");
                continue;
            }
            // A missing personal column is not an error. A result of -1 never satisfies the
            // nValueBeginIndex <= PERSONAL_COL test in dowithRadio and dowithCheckbox, so the
            // value cells then start right after the later of the type and required columns.
            int PERSONAL_COL = caculatePersonalCellIndex(Contents);
            // 建立对应表的数据字典
            // 表描述名信息
            String anotherTableName = st.getName();
            // 获取且去掉详细规格
            int nDetailModel = anotherTableName.indexOf(I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label33", "\u8be6\u7ec6\u89c4\u683c"));
            // The sheet name is cut at the label33 text only when that text appears after position
            // 0; a name that starts with it keeps its full length. The result is the descriptive
            // table name passed to createTable and isSerialProduct.
            if (nDetailModel > 0) {
                anotherTableName = anotherTableName.substring(0, nDetailModel);
            }
            // 表英文名
            String tableNameTmp = PinyinHelperForDBFieldName.convert(
                        anotherTableName, "_");
            // The converted name joins its pinyin parts with underscores. A name longer than 57
            // characters is only logged below, and the table is still created under that name.
            String tableName = PRE_TABLE_NAME + tableNameTmp;
            if (tableName.length() > 57) {
                logger.error("[" + tableName + I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label34", "]\u957f\u5ea6\u8d85\u957f\uff01")
                );
            }
            String groupName = "";

            // Both lists are created lazily on the first row and sized to the sheet's row count.
            // If there are no rows after nStartLine they stay null, which the null check before
            // createTable handles.
            ArrayList fields = null;
            ArrayList fieldNames = null;

            StringBuffer sbCN = new StringBuffer();

            // Data rows run from the row after the header to the sheet's last row, and nRow is
            // 0-based.
            for (int nRow = nStartLine, nRows = st.getRows(); nRow < nRows; nRow++) {
                if (fieldNames == null || fields == null) {
                    fieldNames = new ArrayList(nRows);
                    fields = new ArrayList(nRows);
                }

                Cell[] line = st.getRow(nRow);
                // Rows with two or fewer cells, or with an empty second cell (the item name), are
                // skipped without a log entry and do not change the current group.
                if (line == null || line.length <= 2) {
                    continue;
                }
                if (line[1].getType() == CellType.EMPTY) {
                    continue;
                }

                // 属于哪个"规格参数"组
                String sCommonGroupName = line[0].getContents().trim();
                // A blank first cell means the row belongs to the last named group, so a category
                // written once carries down to the rows below it. Rows before any named group get
                // an empty group name.
                if (sCommonGroupName.length() > 0) {
                    groupName = sCommonGroupName;
                }

                // 解析出单个字段项
                MetaViewField fieldTmp = converToFieldFromRow(groupName, line, DATATYPE_COL, REQUIRE_COL, PERSONAL_COL);
                // A null result means converToFieldFromRow met an input-format text it does not
                // handle. The row is reported by its 1-based sheet row (nRow + 1) and dropped.
                if (fieldTmp == null) {
                    logger.error(
                            I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label35",
                                    "\u89e3\u6790\u9519\u8bef[") + st.getName()
                                    + I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label36", "]\u7b2c[") + (nRow + 1)
                                    + I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label37", "]\u884c")
                    );
                    continue;
                }

                // 字段组名加上"规格参数_"前缀
                fieldTmp.setProperty("GroupName",
                        I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label38",
                                "\u89c4\u683c\u53c2\u6570_") + groupName,
                        false);

                // Makes field names unique within the sheet by appending a counter. If "ABC" is
                // taken the field becomes "ABC1"; if that is also taken, "ABC2". Only names parsed
                // from this sheet are checked, not the default fields that createTable adds later.
                String tmpFieldName = fieldTmp.getName();
                int nName = 1;
                while (fieldNames.indexOf(tmpFieldName) >= 0) {
                    tmpFieldName = fieldTmp.getName() + nName++;
                }
                // nName stays 1 only when the first candidate was free, so the name is rewritten
                // only when a suffix was added.
                if (nName > 1) {
                    fieldTmp.setName(tmpFieldName);
                }
                fieldNames.add(fieldTmp.getName());
                fields.add(fieldTmp);

                logger.debug(tableName + "."
                        + groupName + "." + fieldTmp.getAnotherName() + ":["
                        + fieldTmp.getName() + "]");
            }

            if (sbCN.length() > 0 && bRecordResult) {

            }
            // A sheet whose rows all failed or were skipped produces no table. createTable
            // receives the descriptive name without the label33 part, plus the prefixed physical
            // name.
            if (fields != null && !fields.isEmpty() && CREATE_TABLE) {
                createTable(anotherTableName, tableName, fields);
            }
            logger.info("==========" + anotherName + " end!=========");

        }

        workBooks.close();
        logger.info("==========" + sExcelFile + " end !=========");
        // After every sheet is processed, all statements gathered in sbDropSQL are written to a
        // fixed local file path.
        CMyFile.writeFile("c:\\drop_table_from_excel.sql", sbDropSQL.toString());
    }

    /**
     * 是否是系列产品
     * @param anotherTableName
     * @return
     */
    private static boolean isSerialProduct(String anotherTableName) {
        // The six localized names are looked up on each call. The match against the descriptive
        // table name must be exact, so a name with extra characters is not treated as a series
        // product.
        final String[] SERIAL_TYPES = {
                I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label39", "\u7a7a\u8c03"),
                I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label40", "\u7b14\u8bb0\u672c"),
                I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label28", "\u4e00\u4f53\u673a"),
                I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label29", "\u53f0\u5f0f\u673a"),
                I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label41", "\u71c3\u6c14\u7076"),
                I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label42", "\u5957\u7cfb")};
        for (int i = 0; i < SERIAL_TYPES.length; i++) {
            if (SERIAL_TYPES[i].equals(anotherTableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建系列产品的子表
     *
     * @param anotherName
     * @param tableName
     * @param relViewId
     * @return
     * @throws WCMException
     */
    private static MetaDBTable createSerialTable(String anotherName, String tableName, int relViewId) throws WCMException {
        // The drop statement is recorded before anything is saved, so it is present even if a
        // later save fails.
        sbDropSQL.append("drop table WCMMetaTable" + tableName + ";");
        sbDropSQL.append("\n");
        // The manager is obtained by id from DreamFactory on each call, and every save below goes
        // through it as the user found by the name "admin".
        IMetaDataDefMgr defMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");

        User SYSTEM_USER = User.findByName("admin");

        // 1、创建表
        MetaDBTable newTable = MetaDBTable.createNewInstance();
        newTable.setAnotherName(anotherName);
        newTable.setName(tableName);
        defMgr.save(SYSTEM_USER, newTable);

        // 2、创建视图
        MetaView newView = createViewFrom(newTable);
        newView.setProperty("TEMPLATEPATH", "template1");

        // The view must be saved before any field group is created, because createFieldGroup
        // stores newView.getId() on each group.
        defMgr.save(SYSTEM_USER, newView);

        // Group ids are cached per series table and keyed by the full group-name string, so no
        // group is shared with the main table's view.
        HashMap groupIds = new HashMap();

        MetaViewField defFieldData;
        FieldInfo fieldInfo; // 数据字典中列对应类
        // Unlike createTable, this loop does not test isInSerailMode. Each default field that
        // isForTableAnotherNames accepts for the series name is added.
        int nColCnt = DEFAULT_FIELDS.getDataTypesCount();
        for (int k = 0; k < nColCnt; k++) {
            fieldInfo = DEFAULT_FIELDS.getDataTypeAt(k);

            // createViewFieldFromDataType looks up a related view by name for any field that
            // registers one, so that query runs for each default field here.
            defFieldData = createViewFieldFromDataType(DEFAULT_FIELDS
                    .getDataTypeAt(k));
            // Two default descriptions are relabelled for the series table: the label3 field gets
            // the label43 text and the label1 field gets the label44 text. Names and types stay as
            // registered.
            if (I18NMessage.get(ExcelForStructImporter.class, "ExcelForStructImporter.label3",
                    "\u4ea7\u54c1\u578b\u53f7")
                    .equals(defFieldData.getAnotherName())) {
                defFieldData.setAnotherName(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label43", "\u7cfb\u5217\u578b\u53f7"));
            } else if (I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label1", "\u4ea7\u54c1\u540d\u79f0").equals(defFieldData
                    .getAnotherName())) {
                defFieldData.setAnotherName(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label44", "\u7cfb\u5217\u540d\u79f0"));
            }
            if (fieldInfo.isForTableAnotherNames(anotherName)) {
                dowithGroupName(SYSTEM_USER, defFieldData, groupIds, newView);
                try {
                    defMgr.save(SYSTEM_USER, newView, defFieldData);
                } catch (Exception e) {
                    // A failed save deletes the series table record through the manager and ends
                    // the default-field loop.
                    defMgr.delete(SYSTEM_USER, newTable);
                    logger.error(I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label45",
                            "\u5904\u7406\u5b57\u6bb5\u51fa\u73b0\u5f02\u5e38\uff01[") + anotherName
                            + "." + tableName + "." + defFieldData.getAnotherName()
                            + "." + defFieldData.getName() + "]", e);
                    break;
                }
            }
        }

        // 增加一个字段"型号列表"与主表关联.
        defFieldData = MetaViewField.createNewInstance();
        // Adds the field that links series rows back to the main view. relViewId from createTable
        // is stored as RELATIONVIEWID, and the group property repeats the label46 text, so
        // dowithGroupName files the field under a group with that name.
        defFieldData.setAnotherName(I18NMessage.get(ExcelForStructImporter.class,
                "ExcelForStructImporter.label46", "\u578b\u53f7\u5217\u8868"));
        defFieldData.setName("XINHAO");
        // The DB type, length and field type codes are fixed here rather than taken from
        // DEFAULT_FIELDS or MetaDataConstants.
        defFieldData.setDBType(12);
        defFieldData.setLength(120);
        defFieldData.setType(14);
        defFieldData.setProperty("GroupName", I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label46",
                "\u578b\u53f7\u5217\u8868"), false);
        defFieldData.setProperty("RELATIONVIEWID", relViewId);
        dowithGroupName(SYSTEM_USER, defFieldData, groupIds, newView);
        try {
            defMgr.save(SYSTEM_USER, newView, defFieldData);
        } catch (Exception e) {
            defMgr.delete(SYSTEM_USER, newTable);
            logger.error(I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label45",
                    "\u5904\u7406\u5b57\u6bb5\u51fa\u73b0\u5f02\u5e38\uff01[") + anotherName + "."
                    + tableName + "." + defFieldData.getAnotherName() + "."
                    + defFieldData.getName() + "]", e);
        }
        return newTable;
    }

    /**
     * 依据字段信息和表名字创建表和视图
     *
     * @param anotherName
     * @param tableName
     * @param fields
     * @throws Exception
     */
    private static MetaDBTable createTable(String anotherName, String tableName, ArrayList fields) throws Exception {
        //记录删除表的脚本
        sbDropSQL.append("drop table WCMMetaTable" + tableName + ";");
        sbDropSQL.append("\n");

        // Collects name -> "label,type" pairs for fields of type 9. They are written out only when
        // bRecordResult is set.
        Properties props = new Properties();
        IMetaDataDefMgr defMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
        User SYSTEM_USER = User.findByName("admin");
        // Decided once from the descriptive name. It controls which default fields are appended
        // and whether createSerialTable runs at the end.
        boolean bSerialProduct = isSerialProduct(anotherName);

        // 1、创建表
        MetaDBTable newTable = MetaDBTable.createNewInstance();
        newTable.setAnotherName(anotherName);
        newTable.setName(tableName);
        defMgr.save(SYSTEM_USER, newTable);

        // 2、创建视图
        MetaView newView = createViewFrom(newTable);
        newView.setProperty("TEMPLATEPATH", "template1");
        defMgr.save(SYSTEM_USER, newView);

        // Field-group ids are cached for this view only. dowithGroupName fills the cache as parsed
        // and default fields are saved, so a group used by both is created once.
        HashMap groupIds = new HashMap();

        MetaViewField defFieldTmp; // 数据字典中列
        MetaViewField defFieldData; // 列对应属性
        FieldInfo fieldInfo; // 数据字典中列对应类
        String fieldAnotherName;
        MetaDataType dtTmp;

        // 3、保存从Excel中解析出的字段
        int nColCnt = fields.size();
        for (int k = 0; k < nColCnt; k++) {
            // Fields arrive in sheet order, with names already made unique by analyerExcel.
            defFieldTmp = (MetaViewField) fields.get(k);
            fieldAnotherName = defFieldTmp.getAnotherName();
            // 过滤掉型号列及退市列
            if (fieldAnotherName.equals(I18NMessage.get(
                    ExcelForStructImporter.class,
                    "ExcelForStructImporter.label47", "\u578b\u53f7"))
                    || fieldAnotherName
                    .equals(I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label3", "\u4ea7\u54c1\u578b\u53f7"))
                    || fieldAnotherName
                            .indexOf(I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label48", "\u9000\u5e02")) >= 0) {
                // Rows whose label is exactly the label47 or label3 text, or contains the label48
                // text, are not saved from the sheet. The default-field loop below supplies a
                // field with the label3 description as a registered default.
                continue;
            }
            // Must run before save. It removes the temporary GroupName property and replaces it
            // with FIELDGROUPID, creating the group on first use.
            dowithGroupName(SYSTEM_USER, defFieldTmp, groupIds, newView);

            // A field labelled with the label49 text has its parsed type replaced by data type 11
            // from MetaDataConstants, copying that type's field type, SQL type and maximum length.
            if (fieldAnotherName
                    .equals(I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label49", "\u4e0a\u5e02\u65f6\u95f4"))) {
                dtTmp = MetaDataConstants.DATA_TYPES
                        .getDataTypeById(11);
                defFieldTmp.setType(dtTmp.getDataType());
                defFieldTmp.setDBType(dtTmp.getSqlDataType());
                defFieldTmp.setLength(dtTmp.getMaxLength());
            }
            try {
                defMgr.save(SYSTEM_USER, newView, defFieldTmp);
            } catch (Exception e) {
                // A failed save deletes the whole table and ends this table's import. The
                // default-field loop and the serial branch below are skipped.
                defMgr.delete(SYSTEM_USER, newTable);
                logger.error(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label45",
                        "\u5904\u7406\u5b57\u6bb5\u51fa\u73b0\u5f02\u5e38\uff01[") + anotherName
                        + "." + tableName + "." + defFieldTmp.getAnotherName()
                        + "." + defFieldTmp.getName() + "]", e);
                return newTable;
            }

            // Only fields of type 9 are recorded. The check runs after the save, so a field whose
            // save failed never reaches it.
            if (defFieldTmp.getType() == 9) {
                props.put(defFieldTmp.getName(), defFieldTmp.getAnotherName()
                        + "," + defFieldTmp.getType());
            }
        }

        // 4、追加默认字段，系列产品只追加参与系列的字段
        MetaViewField field = null;
        // DEFAULT_FIELDS is walked in registration order, so the static block's order is the order
        // in which default fields follow the sheet's own fields.
        nColCnt = DEFAULT_FIELDS.getDataTypesCount();
        for (int k = 0; k < nColCnt; k++) {
            fieldInfo = DEFAULT_FIELDS.getDataTypeAt(k);
            // The field object is built before the filters below, so related-view lookups also run
            // for default fields that are then skipped.
            defFieldData = createViewFieldFromDataType(DEFAULT_FIELDS
                    .getDataTypeAt(k));
            if (bSerialProduct && !fieldInfo.isInSerailMode()) { //不参与系列的字段跳过
                continue;
            }
            // field keeps the last accepted default field for the error log; at this point it is
            // the same object as defFieldData.
            if (fieldInfo.isForTableAnotherNames(anotherName)) {
                field = defFieldData;
            } else {
                continue;
            }
            dowithGroupName(SYSTEM_USER, defFieldData, groupIds, newView);
            try {
                defMgr.save(SYSTEM_USER, newView, defFieldData);
            } catch (Exception e) {
                defMgr.delete(SYSTEM_USER, newTable);
                logger.error(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label45",
                        "\u5904\u7406\u5b57\u6bb5\u51fa\u73b0\u5f02\u5e38\uff01[") + anotherName + "."
                        + tableName + "." + field.getAnotherName() + "."
                        + field.getName() + "]", e);
                return newTable;
            }
            if (defFieldData.getType() == 9) {
                props.put(defFieldData.getName(), defFieldData
                        .getAnotherName()
                        + "," + defFieldData.getType());
            }
        }

        // The file name combines the descriptive name and the physical table name, so each table
        // gets its own record file.
        if (bRecordResult) {
            // 记录类型为9的字段
            props.store(new FileOutputStream("d:\\ExampleCo\\" + anotherName + "_"
                    + "WCMMetaTable" + tableName + ".txt"), "");
        }

        // 分支:如果是系列产品，再创建系列子表
        if (bSerialProduct) {
            // The series table uses the physical name plus "_XL" and the main view's id, so its
            // model-list field points back to this view. Any exception it throws propagates to
            // analyerExcel after the main table is already saved.
            createSerialTable(anotherName
                    + I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label50", "\u7cfb\u5217"), tableName + "_XL", newView.getId());
        }
        return newTable;
    }

    /**
     * Reads the temporary GroupName property and always removes it, even when it is empty, so it
     * is gone before the caller saves the field. A non-empty name becomes FIELDGROUPID.
     */
    private static void dowithGroupName(User SYSTEM_USER, MetaViewField field, HashMap groupIds, MetaView newView) throws WCMException {
        // 加入"规格参数"组
        String groupName = field.getPropertyAsString("GroupName");
        //删除临时的组名
        field.removeProperty("GroupName");
        if (CMyString.isEmpty(groupName)) {
            return;
        }
        field.setProperty("FIELDGROUPID",
                doFindAndCreateGroup(SYSTEM_USER, newView, groupIds, groupName).intValue());
    }

    /**
     * 查找或者创建字段分组
     *
     * @param SYSTEM_USER 操作用户
     * @param newView
     * @param groupIds
     * @param groupName "type_name"
     * @return
     * @throws WCMException
     */
    private static Integer doFindAndCreateGroup(User SYSTEM_USER, MetaView newView, HashMap groupIds, String groupName) throws WCMException {
        // Checks the cache first. On a miss, createFieldGroup may recurse back here for the parent
        // part, so the parent is cached under its own name before the child is stored under the
        // full name.
        Integer iId = (Integer) groupIds.get(groupName);
        if (iId == null) {
            iId = createFieldGroup(SYSTEM_USER, newView, groupIds, groupName);
            groupIds.put(groupName, iId);
        }
        return iId;
    }

    /**
     * 创建字段组
     *
     * @param SYSTEM_USER 操作用户
     * @param newView
     * @param groupIds id缓存
     * @param groupName
     * @return
     * @throws WCMException
     */
    private static Integer createFieldGroup(User SYSTEM_USER, MetaView newView, HashMap groupIds, String groupName) throws WCMException {
        // "_" marks one level of nesting. "Spec_Power" splits into two parts: group "Spec" is
        // found or created with parent 0, and "Power" is saved under it and cached as
        // "Spec_Power". A name with no underscore, or with two or more, gets parent 0 and is named
        // after its last part, e.g. "A_B_C" becomes "C".
        String[] arStr = groupName.split("_");
        // 含有上级ID的最多只有两级
        int nParentId = 0;
        if (arStr.length == 2) {
            nParentId = doFindAndCreateGroup(SYSTEM_USER, newView, groupIds,
                    arStr[0]).intValue();
        }
        MetaViewFieldGroup fgReview = MetaViewFieldGroup.createNewInstance();
        fgReview.setMetaViewId(newView.getId());
        // The length check covers a name made only of underscores. For such a name split returns
        // an empty array, and the group is saved without a name.
        if (arStr.length > 0) {
            fgReview.setGroupName(arStr[arStr.length - 1]);
        }
        fgReview.setProperty("ParentId", nParentId);
        fgReview.setOrder(-1);

        // Each call saves a new group; duplicates are avoided only through the groupIds cache in
        // doFindAndCreateGroup.
        fgReview.save(SYSTEM_USER);

        return new Integer(fgReview.getId());
    }

    /**
     * 从表新建视图
     *
     * @param metaTable
     * @return
     * @throws WCMException
     */
    private static MetaView createViewFrom(MetaDBTable metaTable) throws WCMException {
        // The view takes its name from the physical table name and its description from the
        // descriptive name. createViewFieldFromDataType later finds related views by that
        // description through ViewDesc.
        MetaView view = MetaView.createNewInstance();
        view.setMainTable(metaTable);
        view.setDesc(metaTable.getAnotherName());
        view.setName(metaTable.getName());
        return view;
    }

    private static MetaViewField createViewFieldFromDataType(FieldInfo fieldInfo) throws WCMException {
        // Copies the registered attributes onto a new field. The length is set only when the
        // registered maximum is positive, so entries registered with 0 keep the field's own
        // default.
        MetaViewField field = MetaViewField.createNewInstance();
        field.setAnotherName(fieldInfo.getDataTypeDesc());
        field.setName(fieldInfo.getKey());
        field.setType(fieldInfo.getDataType());
        field.setDBType(fieldInfo.getSqlDataType());
        if (fieldInfo.getMaxLength() > 0) {
            field.setLength(fieldInfo.getMaxLength());
        }
        field.setNotNull(fieldInfo.isNotNull());
        field.setHidden(fieldInfo.isHidden());
        field.setInOutline(fieldInfo.isInOutline());
        field.setTitleField(fieldInfo.isTitle());
        field.setSearchField(fieldInfo.isSearchField());
        //设置字段组
        String groupName = fieldInfo.getGroupName();
        // The group is kept as the temporary GroupName property, which dowithGroupName later turns
        // into a group id.
        if (!CMyString.isEmpty(groupName)) {
            field.setProperty("GroupName", groupName, false);
        }
        //设置枚举值
        if (fieldInfo.getEnumValues() != null) {
            field.setEnmValue(fieldInfo.getEnumValues());
        }
        //关联视图
        String sRelViewName = fieldInfo.getRelViewName();
        if (!CMyString.isEmpty(sRelViewName)) {
            // Searches for existing views whose ViewDesc equals the registered related-view name.
            // With several matches the first id is used; with none, an error is logged and the
            // field is saved without RELATIONVIEWID.
            WCMFilter filter = new WCMFilter("", "ViewDesc=?", "");
            filter.addSearchValues(sRelViewName);
            MetaViews views = MetaViews.openWCMObjs(null, filter);
            if (views.isEmpty()) {
                logger.error(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label51", "\u6307\u5b9a\u7684\u89c6\u56fe\u3010") + sRelViewName
                        + I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label52", "\u3011\u4e0d\u5b58\u5728\uff01\uff01\uff01"));
            } else {
                field.setProperty("RELATIONVIEWID", views.getIdAt(0));
            }
        }
        return field;
    }

    /**
     * 计量导入文件输入项格式所在列位置
     *
     * @param Contents 文本内容所在行
     * @return
     */
    private static int caculateDataTypeCellIndex(Cell[] Contents) {
        int nColIndex = 2; // 第一列必须是“类别”，第二列必须是“规格参数项”。这是固定格式
        while (true) {
            // An exact match on either of two header texts (label53 or label54); the first
            // matching column from index 2 rightwards wins. Column 2 is read before any bounds
            // check, which works because caculateStartIndex requires more than three cells in the
            // header row.
            if (Contents[nColIndex].getContents().trim()
                    .equals(I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label53", "\u8f93\u5165\u9879\u683c\u5f0f")) ||
                    Contents[nColIndex].getContents().trim().equals(I18NMessage
                            .get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label54", "\u8f93\u5165\u65b9\u5f0f"))) {
                break;
            }
            nColIndex++;
            // The index is incremented before the bounds check, so the last column is also tested
            // and the scan returns -1 once it passes Contents.length.
            if (nColIndex >= Contents.length) {
                return -1;
            }
        }
        return nColIndex;
    }

    /**
     * 计量"必填"列所在位置
     *
     * @param Contents 文本内容所在行
     * @return
     */

    private static int caculateRequireCellIndex(Cell[] Contents) {
        int nColIndex = 2; // 第一列必须是“类别”，第二列必须是“规格参数项”。这是固定格式
        while (true) {
            // Matched with startsWith, so a header that starts with the label55 text and has a
            // remark after it is still found. The first such column from index 2 is taken.
            if (Contents[nColIndex].getContents().trim()
                    .startsWith(I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label55", "\u5fc5\u586b"))) {
                break;
            }
            nColIndex++;
            if (nColIndex >= Contents.length) {
                return -1;
            }
        }
        return nColIndex;
    }

    /**
     * 计量"个性"列所在位置
     *
     * @param Contents 文本内容所在行
     * @return
     */
    private static int caculatePersonalCellIndex(Cell[] Contents) {
        int nColIndex = 2; // 第一列必须是“类别”，第二列必须是“规格参数项”。这是固定格式
        while (true) {
            // The same prefix scan for the label56 header. Its -1 result is passed on to the row
            // parsers without a check.
            if (Contents[nColIndex].getContents().trim()
                    .startsWith(I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label56", "\u4e2a\u6027"))) {
                break;
            }
            nColIndex++;
            if (nColIndex >= Contents.length) {
                return -1;
            }
        }
        return nColIndex;
    }

    /**
     * 计量文本所在行号，下标为实际行数减去1
     *
     * @param excelTable
     * @return
     */
    private static int caculateStartIndex(Sheet excelTable) {
        // nTimes caps the search at 40 rows (indexes 0 to 39), and the nCount test stops it at the
        // sheet's last row. Either limit returns -1.
        int nCount = 0;
        int nTimes = 0;
        while (true) {
            if (++nTimes > 40) {
                return -1;
            }
            if (nCount >= excelTable.getRows()) {
                return -1;
            }
            Cell[] line = excelTable.getRow(nCount++);
            // The header is the first row with more than three cells whose cells 0, 1 and 2 are
            // all non-empty. The result is nCount after its increment, i.e. the header index plus
            // one: a header at index 2 leaves nCount = 3, so 3 is returned and data starts at row
            // index 3.
            if (line != null && line.length > 3) {
                int i = 0;
                while (true) {
                    if (line[i++].getType() == CellType.EMPTY) {
                        break;
                    }
                    if (i >= 3) {
                        return nCount;
                    }
                }
            }
        }
    }

    /**
     * 将一行转化成字段
     *
     * @param groupName
     * @param line
     * @param DATATYPE_COL
     * @param REQUIRE_COL
     * @param PERSONAL_COL
     * @return
     * @throws Exception
     */
    private static MetaViewField converToFieldFromRow(String groupName, Cell[] line, int DATATYPE_COL, int REQUIRE_COL, int PERSONAL_COL) throws Exception {
        // The raw group name is set here so that dowithTrueOrFalseDataType can test it.
        // analyerExcel overwrites it with the prefixed name only after this method returns.
        MetaViewField field = new MetaViewField();
        if (!CMyString.isEmpty(groupName)) {
            field.setProperty("GroupName", groupName, false);
        }
        // 处理输入项名称
        String anotherName = line[1].getContents().trim();
        field.setAnotherName(anotherName);
        String tmpName = null;
        // Labels longer than four characters get a name built from first letters; shorter ones are
        // converted in full. analyerExcel resolves any resulting name collisions.
        if (anotherName.length() > 4) {
            tmpName = PinyinHelperForDBFieldName.getFirstLetter(anotherName,
                    false);
        } else {
            tmpName = PinyinHelperForDBFieldName.convert(anotherName);
        }
        field.setName(tmpName);

        // 处理输入项必填
        boolean bNotNull = false;
        // A row that ends before the required column is treated as optional instead of failing.
        if (line.length > REQUIRE_COL) {
            bNotNull = isRequire(line[REQUIRE_COL].getContents().trim());
        }
        field.setNotNull(bNotNull);

        // 字典中对应字段的定义
        String sDataType = line.length > DATATYPE_COL ? line[DATATYPE_COL].getContents().trim() : "";
        // The input-format text selects the builder. Prefixes label57 and label63 go through
        // dowithRadio; prefix label58 or exact label59 goes through dowithCheckbox; three
        // text-entry spellings give type 3; label64 gives type 11; label65 gives type 1 with scale
        // 3. Exact and prefix matches are mixed, so trailing text after the label works only in
        // the prefix cases.
        if (sDataType.startsWith(I18NMessage.get(ExcelForStructImporter.class,
                "ExcelForStructImporter.label57", "\u5355\u9009"))) {
            dowithRadio(line, field, DATATYPE_COL, REQUIRE_COL, PERSONAL_COL);
        } else if (sDataType.startsWith(I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label58",
                "\u591a\u9009"))
                || sDataType.equals(I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label59",
                "\u52fe\u9009"))) {
            dowithCheckbox(line, field, DATATYPE_COL, REQUIRE_COL, PERSONAL_COL);
        } else if (sDataType
                .equals(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label60", "\u8f93\u5165\u9879"))
                || sDataType
                .equals(I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label61", "l\u8f93\u5165\u9879"))
                || sDataType.startsWith(I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label62",
                "\u6587\u672c\u8f93\u5165"))) {
            setDBType(field, 3);
        } else if (sDataType.startsWith(I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label63",
                "\u4e0b\u62c9"))) {
            dowithRadio(line, field, DATATYPE_COL, REQUIRE_COL, PERSONAL_COL);
        } else if (sDataType.equals(I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label64",
                "\u65e5\u671f\u63a7\u4ef6"))) {
            setDBType(field, 11);
        } else if (sDataType.equals(I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label65",
                "\u6570\u5b57\u8f93\u5165\u9879"))) {
            // The numeric branch sets type, DB type and scale directly and never calls setDBType,
            // so no length is derived for it.
            field.setType(1);
            field.setDBType(6);
            field.setScale(3);
        } else {
            logger.error(I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label66", "\u6ca1\u6709\u7a77\u4e3e\u51fa\u3010") + anotherName
                    + I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label67", "\u3011\u7684\u53c2\u6570\u7c7b\u578b\u3010")
                    + sDataType + "\u3011\uff01\uff01\uff01\uff01\uff01");
            return null;
        }

        return field;
    }

    /**
     * 制作出枚举值
     *
     * @param dataCells
     * @param valueStartIndex
     * @param _pEnumValues
     * @param fieldName
     * @return
     */
    private static int makeRealEnumValues(Cell[] dataCells, int valueStartIndex, String[] _pEnumValues, String fieldName) {
        // Returns how many values were written into _pEnumValues, starting at index 0. The callers
        // allocate 20 slots, so a 21st stored value raises ArrayIndexOutOfBoundsException.
        int nEnumValuCnt = 0; // 枚举值数量
        int nCellCnt = dataCells.length;
        for (int cundex = valueStartIndex; cundex < nCellCnt; cundex++) {
            String sEnumValueTmp = dataCells[cundex].getContents().trim(); // 单元格内的枚举项
            // An empty first value cell is skipped, but any later empty cell ends the list, so
            // values must be contiguous. Cells "", "A", "", "B" yield only "A", and cells "", "",
            // "A" yield none.
            if (sEnumValueTmp.length() == 0) {
                if (cundex == valueStartIndex) {
                    continue;
                } else {
                    break;
                }
            }
            // '~' is the separator that makeEnumValuesForWCM puts between values, so a tilde
            // inside a value would split it; it is turned into a space instead.
            sEnumValueTmp = sEnumValueTmp.replace('~', ' '); // 替换掉枚举值分隔符
            // 屏蔽掉“投放渠道”类型的枚举项
            if (fieldName
                    .startsWith(I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label68", "\u6295\u653e"))) {
                // For fields whose name starts with the label68 text, cells equal to the label69,
                // label70 or label71 text are dropped and not counted.
                if (I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label69", "\u666e\u6295")
                        .equals(sEnumValueTmp)
                        || I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label70", "\u5168\u6295 ")
                                .equals(sEnumValueTmp)
                        || I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label71", "\u5168\u9009")
                                .equals(sEnumValueTmp)) {
                    logger.info(fieldName
                            + I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label72",
                                    " \u662f\u6295\u653e\u6e20\u9053\u53c2\u6570\uff0c\u5ffd\u7565\u4e86\u3010")
                            + sEnumValueTmp
                            + I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label73", "\u3011\u9009\u9879!")
                    );
                    continue;
                }
            }
            _pEnumValues[nEnumValuCnt++] = sEnumValueTmp; // 处于单元格内的枚举项
        }

        // 处理在Excel单元格中已用顿号/斜杠/逗号隔开枚举值的情况
        // 数量不为1或者根本就没有值的认为没有问题
        if (nEnumValuCnt == 1) {
            String sFirstValue = _pEnumValues[0];
            if (sFirstValue.equals("/")) {
                return nEnumValuCnt;
            }
            String[] SPECIAL_NAMES = {
                    I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label74",
                            "\u989d\u5b9a\u7535\u538b/\u9891\u7387"),
                    I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label75",
                            "\u611f\u5149\u5143\u4ef6\u5c3a\u5bf8"),
                    I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label76", "\u66dd\u5149\u8865\u507f")};

            // Separators are tried in this order, and only the first one found in the value is
            // used. "A、B/C" splits on '、' into "A" and "B/C"; "A/B/C" gives three values unless
            // the field name is in SPECIAL_NAMES, where '/' is passed over and ',' is still tried.
            char[] cSeprators = {'、', '/', ','};
            for (int k = 0; k < cSeprators.length; k++) {
                char cTmp = cSeprators[k];
                if (cTmp == '/') { // 斜线为枚举项的出现频率太高,所以此处先排除一些特殊情况
                    boolean bSpecial = false;
                    for (int m = 0; m < SPECIAL_NAMES.length; m++) {
                        if (fieldName.equals(SPECIAL_NAMES[m])) {
                            bSpecial = true;
                            break;
                        }
                    }
                    if (bSpecial) {
                        logger.info(fieldName
                                + I18NMessage.get(
                                        ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label77",
                                        " \u662f\u7279\u6b8a\u53c2\u6570\uff0c\u3010")
                                + _pEnumValues[0]
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label78",
                                        "\u3011\u5305\u542b\u4e86/\u503c\uff0c\u4e0d\u662f\u591a\u503c\u5206\u9694\u7b26!"));
                        continue;
                    }
                }
                if (sFirstValue.indexOf(cTmp) >= 0) {
                    logger.info("[" + sFirstValue
                            + I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label79",
                                    "]\u6709\u53ef\u80fd\u662f\u591a\u4e2a\u679a\u4e3e\u503c"));

                    // The split parts replace the single value, starting at index 0 of the
                    // caller's array.
                    String[] Src = CMyString.split(_pEnumValues[0], String
                            .valueOf(cTmp));
                    int nTryCount = 0;
                    String sIgnore = Src[0];
                    // For label68 fields, a first part equal to the label69 or label70 text is
                    // left out by starting the copy at index 1. "X/Y/Z" with an ignorable X then
                    // yields two values.
                    if (fieldName
                            .startsWith(I18NMessage.get(
                                    ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label68", "\u6295\u653e"))) {
                        if (I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label69", "\u666e\u6295")
                                .equals(sIgnore)
                                || I18NMessage
                                        .get(ExcelForStructImporter.class,
                                                "ExcelForStructImporter.label70",
                                                "\u5168\u6295 ").equals(sIgnore)) {
                            logger.info(fieldName
                                    + I18NMessage.get(
                                            ExcelForStructImporter.class,
                                            "ExcelForStructImporter.label72",
                                            " \u662f\u6295\u653e\u6e20\u9053\u53c2\u6570\uff0c\u5ffd\u7565\u4e86\u3010")
                                    + sFirstValue
                                    + I18NMessage.get(
                                            ExcelForStructImporter.class,
                                            "ExcelForStructImporter.label73",
                                            "\u3011\u9009\u9879!"));
                            nTryCount = 1;
                        }
                    }
                    // More than 20 parts do not fit the caller's array. The sizes and the value
                    // are logged and the exception is rethrown; no caller in this class catches
                    // it, so the whole analyerExcel run ends.
                    try {
                        System.arraycopy(Src, nTryCount, _pEnumValues, 0, Src.length
                                - nTryCount);
                    } catch (ArrayIndexOutOfBoundsException aib) {
                        logger.error("Src.length[" + Src.length + "] _pEnumValues.lenght["
                                + _pEnumValues.length + "] [" + _pEnumValues[0] + "]");
                        throw aib;
                    }
                    nEnumValuCnt = Src.length - nTryCount;
                    break;
                }
            }
        }
        return nEnumValuCnt;
    }

    /**
     * @param sValue
     * @return
     */
    private static boolean isRequire(String sValue) {
        // Empty means optional; a label80 or label81 prefix means optional; "*" or a label55 or
        // label82 prefix means required. Anything else is logged as out of range and treated as
        // optional. The optional prefixes are checked first, so they win over the required ones.
        if (CMyString.isEmpty(sValue)) {
            return false;
        } else if (sValue.startsWith(I18NMessage.get(
                ExcelForStructImporter.class, "ExcelForStructImporter.label80",
                "\u9009\u586b"))
                || sValue.startsWith(I18NMessage.get(
                        ExcelForStructImporter.class,
                        "ExcelForStructImporter.label81", "\u5426"))) {
            return false;
        } else if (!sValue.equals("*")
                && !sValue
                        .startsWith(I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label55", "\u5fc5\u586b"))
                && !sValue
                        .startsWith(I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label82", "\u662f"))) {
            logger.error(I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label83", "\u5fc5\u586b\u9879\u7684\u503c[") + sValue
                    + I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label84",
                            "]\u4e0d\u5728\u679a\u4e3e\u503c\u8303\u56f4\u4e4b\u5185"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * An empty value counts as yes/no, as do exact label82, "√" and label85. Callers apply it to
     * the first enum value to decide whether a choice cell is really a yes/no flag.
     */
    private static boolean isValueOfTrueOrFalse(String sValue) {
        if (CMyString.isEmpty(sValue)) {
            return true;
        } else if (sValue
                .equals(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label82", "\u662f"))
                || sValue.equals("√")
                || sValue.equals(I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label85", "\u6709"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Value cells start after whichever of the type and required columns comes later, and after
     * the personal column if that column is not before them. With type 2, required 3 and personal
     * 4, the start is 4, moved to 5; with personal -1 it stays 4.
     */
    private static void dowithRadio(Cell[] line, MetaViewField field, int DATATYPE_COL, int REQUIRE_COL, int PERSONAL_COL) throws Exception {
        boolean bCheckData = VALIDATE_DATA; // 是否需要进行数据验证
        String anotherName = field.getAnotherName(); // 输入项名

        String[] _pEnumValues = null; // 枚举值列表，数量最多假定为20
        int nCellCnt = line.length;

        int nVal = 0;
        int nValueBeginIndex = REQUIRE_COL > DATATYPE_COL ? REQUIRE_COL + 1
                : DATATYPE_COL + 1;
        if (nValueBeginIndex <= PERSONAL_COL) {
            nValueBeginIndex = PERSONAL_COL + 1;
        }
        // When the row ends before the value columns, type 5 is set through setDBType and the
        // field gets no enum values.
        if (nValueBeginIndex >= nCellCnt) { // 可能未填枚举值
            logger.error("【"
                    + anotherName
                    + I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label86",
                            "\u3011\u7684\u679a\u4e3e\u503c\u6ca1\u6709\uff0c\u4e0d\u77e5\u662f\u5426\u662f\u201c\u662f\u5426\u9009\u9879\u201d\u7c7b\u578b\uff01"));
            setDBType(field, 5);
            return;
        }
        _pEnumValues = new String[20];

        // 创建枚举值(可能是多个)
        int nEnumCnt = makeRealEnumValues(line, nValueBeginIndex, _pEnumValues,
                anotherName);
        // 创建枚举类型
        switch (nEnumCnt) {
            case 0: // 可能为没有选项值的“是否选项”.按照新的类型处理,如：选中即代表是，无选中即为否
                // With no values the array holds only nulls, so dowithTrueOrFalseDataType chooses
                // the yes/no enum and returns 6, and setDBType later keeps its DB type 4.
                nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                if (bCheckData) {
                    logger.error("【"
                            + anotherName
                            + I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label87",
                                    "\u3011\u7684\u679a\u4e3e\u503c\u503c\u6ca1\u6709\uff0c\u4e0d\u77e5\u662f\u5426\u662f\u201c\u662f\u5426\u9009\u9879\u201d\u7c7b\u578b\uff01"));
                }
                break;
            // A single value becomes a yes/no field if it is a yes/no word or "/". Otherwise that
            // one value is the whole enum of a type 6 field.
            case 1: // 暂时先登记
                // 如果不是是否选项则先登记下第一个
                if (isValueOfTrueOrFalse(_pEnumValues[0])
                        || _pEnumValues[0].equals("/")) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                } else {
                    nVal = 6;
                    field.setEnmValue(_pEnumValues[0]);
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label88",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f\u4e00\u4e2a\uff0c\u4f46\u4e0d\u662f\u662f\u5426\u9009\u9879\uff01\u3010")
                                + _pEnumValues[0] + "】");
                    }
                }
                break;
            // With two values only the first is tested. Without a yes/no word, both values are
            // joined with "~" as a type 6 enum.
            case 2:
                if (isValueOfTrueOrFalse(_pEnumValues[0])) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                } else {
                    nVal = 6;
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label89",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f\u4e24\u4e2a\uff0c\u4f46\u4e0d\u662f\u662f\u5426\u9009\u9879\uff01\u3010")
                                + _pEnumValues[0] + "】");
                    }
                    field.setEnmValue(makeEnumValuesForWCM(_pEnumValues, nEnumCnt));
                }
                break;
            // Three or more values use the same test as two; "/" is not counted as a yes/no marker
            // here.
            default: // 进行是否选项判断
                if (isValueOfTrueOrFalse(_pEnumValues[0])) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label90",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f") + nEnumCnt
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label91",
                                        "\u4e2a\uff0c\u6709\u53ef\u80fd\u662f\u5426\u9009\u9879\uff01\u7b2c\u4e8c\u4e2a\u4e3a\u3010")
                                + _pEnumValues[1] + "】");
                    }
                } else {
                    nVal = 6;
                    field.setEnmValue(makeEnumValuesForWCM(_pEnumValues, nEnumCnt));
                }
                break;
        }
        // setDBType finishes the field. For yes/no results, the DB type 4 already set makes it
        // return after storing the type; for type 6 it derives the length from the longest enum
        // value.
        setDBType(field, nVal);
    }

    /**
     * Uses the same value-column and count rules as dowithRadio, but real enums become type 9.
     * setDBType sizes type 9 by the sum over all values rather than by the longest one.
     */
    private static void dowithCheckbox(Cell[] line, MetaViewField field, int DATATYPE_COL, int REQUIRE_COL, int PERSONAL_COL) throws Exception {
        boolean bCheckData = VALIDATE_DATA; // 是否需要进行数据验证
        String anotherName = field.getAnotherName(); // 输入项名

        String[] _pEnumValues = null; // 枚举值列表，数量最多假定为20
        int nCellCnt = line.length;

        int nVal = 0;
        int nValueBeginIndex = REQUIRE_COL > DATATYPE_COL ? REQUIRE_COL + 1
                : DATATYPE_COL + 1;
        if (nValueBeginIndex <= PERSONAL_COL) {
            nValueBeginIndex = PERSONAL_COL + 1;
        }
        if (nValueBeginIndex >= nCellCnt) { // 可能未填枚举值
            logger.error("【"
                    + anotherName
                    + I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label86",
                            "\u3011\u7684\u679a\u4e3e\u503c\u6ca1\u6709\uff0c\u4e0d\u77e5\u662f\u5426\u662f\u201c\u662f\u5426\u9009\u9879\u201d\u7c7b\u578b\uff01"));
            setDBType(field, 5);
            return;
        }
        _pEnumValues = new String[20];

        // 创建枚举值(可能是多个)
        int nEnumCnt = makeRealEnumValues(line, nValueBeginIndex, _pEnumValues,
                anotherName);
        // 创建枚举类型
        switch (nEnumCnt) {
            case 0: // 可能为没有选项值的“是否选项”.按照新的类型处理,如：选中即代表是，无选中即为否
                nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                if (bCheckData) {
                    logger.error("【"
                            + anotherName
                            + I18NMessage.get(ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label86",
                                    "\u3011\u7684\u679a\u4e3e\u503c\u6ca1\u6709\uff0c\u4e0d\u77e5\u662f\u5426\u662f\u201c\u662f\u5426\u9009\u9879\u201d\u7c7b\u578b\uff01"));
                }
                break;
            case 1: // 暂时先登记
                // 如果不是是否选项则先登记下第一个
                if (isValueOfTrueOrFalse(_pEnumValues[0])
                        || _pEnumValues[0].equals("/")) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                } else {
                    nVal = 9;
                    field.setEnmValue(_pEnumValues[0]);
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label88",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f\u4e00\u4e2a\uff0c\u4f46\u4e0d\u662f\u662f\u5426\u9009\u9879\uff01\u3010")
                                + _pEnumValues[0] + "】");
                    }
                }
                break;
            case 2:
                if (isValueOfTrueOrFalse(_pEnumValues[0])) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                } else {
                    nVal = 9;
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label89",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f\u4e24\u4e2a\uff0c\u4f46\u4e0d\u662f\u662f\u5426\u9009\u9879\uff01\u3010")
                                + _pEnumValues[0] + "】");
                    }
                    field.setEnmValue(makeEnumValuesForWCM(_pEnumValues, nEnumCnt));
                }
                break;
            default: // 进行是否选项判断
                if (isValueOfTrueOrFalse(_pEnumValues[0])) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label90",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f") + nEnumCnt
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label91",
                                        "\u4e2a\uff0c\u6709\u53ef\u80fd\u662f\u5426\u9009\u9879\uff01\u7b2c\u4e8c\u4e2a\u4e3a\u3010")
                                + _pEnumValues[1] + "】");
                    }
                } else {
                    nVal = 9;
                    field.setEnmValue(makeEnumValuesForWCM(_pEnumValues, nEnumCnt));
                }
                break;
        }
        setDBType(field, nVal);
    }

    /**
     * Mirrors dowithRadio but gives real enums type 7, which setDBType sizes by the longest value,
     * as for type 6. Some log messages here carry a label92 prefix.
     */
    private static void dowithSelect(Cell[] line, MetaViewField field, int DATATYPE_COL, int REQUIRE_COL, int PERSONAL_COL) throws Exception {
        boolean bCheckData = VALIDATE_DATA; // 是否需要进行数据验证
        String anotherName = field.getAnotherName(); // 输入项名

        String[] _pEnumValues = null; // 枚举值列表，数量最多假定为20
        int nCellCnt = line.length;

        int nVal = 0;
        int nValueBeginIndex = REQUIRE_COL > DATATYPE_COL ? REQUIRE_COL + 1
                : DATATYPE_COL + 1;
        if (nValueBeginIndex <= PERSONAL_COL) {
            nValueBeginIndex = PERSONAL_COL + 1;
        }
        if (nValueBeginIndex >= nCellCnt) { // 可能未填枚举值
            logger.error(I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label92", "\u4e0b\u62c9\u9879\u3010")
                    + anotherName
                    + I18NMessage.get(ExcelForStructImporter.class,
                            "ExcelForStructImporter.label86",
                            "\u3011\u7684\u679a\u4e3e\u503c\u6ca1\u6709\uff0c\u4e0d\u77e5\u662f\u5426\u662f\u201c\u662f\u5426\u9009\u9879\u201d\u7c7b\u578b\uff01"));
            setDBType(field, 5);
            return;
        }
        _pEnumValues = new String[20];

        // 创建枚举值(可能是多个)
        int nEnumCnt = makeRealEnumValues(line, nValueBeginIndex, _pEnumValues,
                anotherName);
        // 创建枚举类型
        switch (nEnumCnt) {
            case 0: // 可能为没有选项值的“是否选项”.按照新的类型处理,如：选中即代表是，无选中即为否
                nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                if (bCheckData) {
                    logger
                            .error(I18NMessage.get(
                                    ExcelForStructImporter.class,
                                    "ExcelForStructImporter.label92",
                                    "\u4e0b\u62c9\u9879\u3010")
                                    + anotherName
                                    + I18NMessage.get(
                                            ExcelForStructImporter.class,
                                            "ExcelForStructImporter.label86",
                                            "\u3011\u7684\u679a\u4e3e\u503c\u6ca1\u6709\uff0c\u4e0d\u77e5\u662f\u5426\u662f\u201c\u662f\u5426\u9009\u9879\u201d\u7c7b\u578b\uff01"));
                }
                break;
            case 1: // 暂时先登记
                // 如果不是是否选项则先登记下第一个
                if (isValueOfTrueOrFalse(_pEnumValues[0])
                        || _pEnumValues[0].equals("/")) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                } else {
                    nVal = 7;
                    field.setEnmValue(_pEnumValues[0]);
                    if (bCheckData) {
                        logger.error(I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label92", "\u4e0b\u62c9\u9879\u3010")
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label88",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f\u4e00\u4e2a\uff0c\u4f46\u4e0d\u662f\u662f\u5426\u9009\u9879\uff01\u3010")
                                + _pEnumValues[0] + "】");
                    }
                }
                break;
            case 2:
                if (isValueOfTrueOrFalse(_pEnumValues[0])) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                } else {
                    nVal = 7;
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label89",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f\u4e24\u4e2a\uff0c\u4f46\u4e0d\u662f\u662f\u5426\u9009\u9879\uff01\u3010")
                                + _pEnumValues[0] + "】");
                    }
                    field.setEnmValue(makeEnumValuesForWCM(_pEnumValues, nEnumCnt));
                }
                break;
            default: // 进行是否选项判断
                if (isValueOfTrueOrFalse(_pEnumValues[0])) {
                    nVal = dowithTrueOrFalseDataType(field, _pEnumValues);
                    if (bCheckData) {
                        logger.error("【"
                                + anotherName
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label90",
                                        "\u3011\u7684\u679a\u4e3e\u503c\u503c\u662f")
                                + nEnumCnt
                                + I18NMessage.get(ExcelForStructImporter.class,
                                        "ExcelForStructImporter.label91",
                                        "\u4e2a\uff0c\u6709\u53ef\u80fd\u662f\u5426\u9009\u9879\uff01\u7b2c\u4e8c\u4e2a\u4e3a\u3010")
                                + _pEnumValues[1] + "】");
                    }
                } else {
                    nVal = 7;
                    field.setEnmValue(makeEnumValuesForWCM(_pEnumValues, nEnumCnt));
                }
                break;
        }
        setDBType(field, nVal);
    }

    /**
     * Sets DB type 4 before anything else. setDBType checks for that value and then leaves the DB
     * type and length alone, so the caller's setDBType call only stores the returned type 6. A
     * null or zero-length array keeps whatever enum the field already had.
     */
    private static int dowithTrueOrFalseDataType(MetaViewField field, String[] _pEnumValues) throws WCMException {
        int nVal = 6;
        field.setDBType(4);
        if (_pEnumValues == null || _pEnumValues.length <= 0) {
            return nVal;
        }
        // 值为"√"且属于特定属性组，或值为"有"时，按"有无选项"处理
        String sFieldGroup = field.getPropertyAsString("GroupName");
        // The has/none enum (label93) is chosen when the first value is the label85 text, or when
        // it is "√" and isExistsPropGroup lists the raw sheet group, still stored in GroupName by
        // converToFieldFromRow. Otherwise the yes/no enum (label95) is used.
        if (("√".equals(_pEnumValues[0]) && isExistsPropGroup(sFieldGroup))
                || I18NMessage
                        .get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label85", "\u6709")
                        .equals(_pEnumValues[0])) {
            field.setEnmValue(I18NMessage.get(ExcelForStructImporter.class,
                    "ExcelForStructImporter.label93", "\u6709`1~\u65e0`0"));
            logger
                    .info(field.getAnotherName()
                            + "."
                            + field.getName()
                            + I18NMessage
                                    .get(ExcelForStructImporter.class,
                                            "ExcelForStructImporter.label94",
                                            " \u662f\u6709\u65e0\u7c7b\u578b"));
            return nVal;
        }
        field.setEnmValue(I18NMessage.get(ExcelForStructImporter.class,
                "ExcelForStructImporter.label95", "\u662f`1~\u5426`0"));

        // Finds the last non-null slot, used only for the log line. With the fresh 20-slot arrays
        // the callers pass, this is the number of values stored; with none it is -1, logged as 0.
        int n = 0;
        String sVal = null;
        for (n = _pEnumValues.length - 1; n >= 0; n--) {
            sVal = _pEnumValues[n];
            if (sVal != null) {
                break;
            }
        }
        logger.info(field.getAnotherName()
                + "."
                + field.getName()
                + I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label96",
                        " \u662f[\u662f\u5426]\u7c7b\u578b\uff0c\u679a\u4e3e\u957f\u5ea6\u4e3a[")
                + (n + 1)
                + I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label97", "]\u6700\u540e\u4e00\u4e2a\u503c\u4e3a[")
                + sVal + "]");
        return nVal;
    }

    /**
     * An exact match against five localized group names. A null group matches none of them.
     */
    private static boolean isExistsPropGroup(String sFieldGroup) {
        String[] arProps = { I18NMessage.get(ExcelForStructImporter.class,
                "ExcelForStructImporter.label98", "\u4eba\u6027\u5316\u8bbe\u8ba1"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label99", "\u521b\u65b0\u79d1\u6280"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label100", "\u529f\u80fd\u53c2\u6570"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label101", "\u9886\u5148\u79d1\u6280"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label102", "\u5b89\u5168\u4fdd\u62a4") };

        for (int i = 0; i < arProps.length; i++) {
            if (arProps[i].equals(sFieldGroup)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Always stores nValueType as the field type. DB type 4, set by dowithTrueOrFalseDataType,
     * ends the method here, so yes/no fields keep their DB type and current length.
     */
    private static void setDBType(MetaViewField field, int nValueType) throws WCMException {
        // 保存类型
        field.setType(nValueType);
        if (field.getDBType() == 4) {
            return;
        }
        // 通过原有的类型来找到一个具有代表性的数据字典
        MetaDataType dtTmp = MetaDataConstants.DATA_TYPES
                .getDataTypeById(nValueType);
        // 设置数据库类型
        field.setDBType(dtTmp.getSqlDataType());

        // The data type's maximum length is the default. It is kept for other types and for enum
        // types whose value map is empty.
        int nMaxLength = dtTmp.getMaxLength();

        // For enum types, each value costs its byte length times 1.6, truncated, plus 5. Values of
        // 4 and 10 bytes cost 11 and 21, so type 9 gets a length of 32, while types 6 and 7 get
        // 21.
        if (nValueType != 5 && (nValueType == 9
                || nValueType == 6
                || nValueType == 7)) {
            // 依据枚举值计算长度，预留一些字符并按中文字长度加权
            HashMap<String, String> enumValues = field.getEnmValueMap(true);
            if (enumValues != null && !enumValues.isEmpty()) {
                int nTmp = 0;
                nMaxLength = 0;
                for (String enumValue : enumValues.values()) {
                    nTmp = (int) (CMyString.getBytesLength(enumValue) * 1.6) + 5;
                    if (nValueType == 9) {
                        nMaxLength += nTmp;
                    } else {
                        if (nTmp > nMaxLength) { // 单选的话以最长的为主
                            nMaxLength = nTmp;
                        }
                    }
                }
            }
        }
        field.setLength(nMaxLength);
    }

    /**
     * Joins the first nlen values with "~": ("A","B","C") with 3 gives "A~B~C". sValues[0] is
     * appended unconditionally, so nlen must be at least 1 and the first nlen slots must be
     * filled.
     */
    private static String makeEnumValuesForWCM(String sValues[], int nlen) {
        StringBuffer sbTmp = new StringBuffer(nlen * 12);
        sbTmp.append(sValues[0]);
        for (int i = 1; i < nlen; i++) {
            sbTmp.append("~").append(sValues[i]);
        }
        return sbTmp.toString();
    }

    /**
     * Initialized before the static block below runs, since static initializers execute in textual
     * order. createTable and createSerialTable both iterate it by index, so registration order is
     * the order in which default fields are saved.
     */
    public static FieldInfos DEFAULT_FIELDS = new FieldInfos();

    /**
     * 定义建表时追加的默认字段
     */
    static {

        // 添加产品名称
        FieldInfo fi = DEFAULT_FIELDS
                .register(
                        3,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label1", "\u4ea7\u54c1\u540d\u79f0"),
                        "PName", 12, 100,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label2", "\u89c4\u683c\u53c2\u6570"), null);
        // The first registered default is the title field. Like the next one, it is required,
        // shown in the outline and searchable, and createSerialTable relabels both.
        fi.setNotNull(true);
        fi.setTitle(true);
        fi.setInOutline(true);
        fi.setSearchField(true);

        // 添加产品型号
        fi = DEFAULT_FIELDS
                .register(
                        3,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label3", "\u4ea7\u54c1\u578b\u53f7"),
                        "ModelNo", 12, 30,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label2", "\u89c4\u683c\u53c2\u6570"), null);
        fi.setNotNull(true);
        fi.setInOutline(true);
        fi.setSearchField(true);

        // Excluded from series mode, so createTable skips it for series products.
        // createSerialTable does not check this flag.
        DEFAULT_FIELDS.register(12,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label4", "\u4ea7\u54c1\u7279\u6027"), "Special",
                2005, 0, I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label4", "\u4ea7\u54c1\u7279\u6027"), null)
                .setInSerailMode(false);

        // 添加产品编码
        DEFAULT_FIELDS.register(
                3,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label5", "\u4ea7\u54c1\u7f16\u7801"), "PCode",
                12, 30,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label2", "\u89c4\u683c\u53c2\u6570"), null);

        // 添加产品标签
        DEFAULT_FIELDS
                .register(
                        3,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label6", "\u4ea7\u54c1\u6807\u7b7e"),
                        "PKeywords", 12, 120,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label2", "\u89c4\u683c\u53c2\u6570"), null);

        // 添加产品状态
        DEFAULT_FIELDS.register(
                5,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label7", "\u662f\u5426\u9000\u5e02"), "PExpire",
                4, 1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label8", "\u89c4\u683c\u53c2\u6570_\u5c5e\u6027"), null);
        // 添加产品即将上市
        DEFAULT_FIELDS.register(
                5,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label9", "\u5373\u5c06\u4e0a\u5e02"), "PSale",
                4, 1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label8", "\u89c4\u683c\u53c2\u6570_\u5c5e\u6027"), null);
        // 添加产品即将上市有效期
        DEFAULT_FIELDS
                .register(
                        11,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label10", "\u5373\u5c06\u4e0a\u5e02\u6709\u6548\u671f"),
                        "PSaleValid", 93, 0,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label8", "\u89c4\u683c\u53c2\u6570_\u5c5e\u6027"), null);
        // 添加产品促销
        DEFAULT_FIELDS
                .register(
                        5,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label11", "\u6d3b\u52a8\u4e2d"),
                        "PPromotion", 4, 1,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label8", "\u89c4\u683c\u53c2\u6570_\u5c5e\u6027"), null);
        DEFAULT_FIELDS
                .register(
                        11,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label12", "\u6d3b\u52a8\u6709\u6548\u671f"),
                        "PPromotionValid", 93, 0,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label8", "\u89c4\u683c\u53c2\u6570_\u5c5e\u6027"), null);
        DEFAULT_FIELDS
                .register(
                        3,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label13", "\u6d3b\u52a8\u94fe\u63a5"),
                        "PPromotionURL", 12, 200,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label8", "\u89c4\u683c\u53c2\u6570_\u5c5e\u6027"), null);

        // 添加相关数值属性项
        fi = DEFAULT_FIELDS.register(1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label14", "\u8bc4\u8bba\u6b21\u6570"),
                "CommentCount", 4, 0);
        // The counter fields from here on are hidden and excluded from series mode. Their shorter
        // register call passes no group arguments.
        fi.setHidden(true);
        fi.setInSerailMode(false);

        fi = DEFAULT_FIELDS.register(1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label15", "\u6d4f\u89c8\u6b21\u6570"),
                "ClickCount", 4, 0);
        fi.setHidden(true);
        fi.setInSerailMode(false);

        fi = DEFAULT_FIELDS.register(1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label16", "\u6536\u85cf\u6b21\u6570"), "FavCount",
                4, 0);
        fi.setHidden(true);
        fi.setInSerailMode(false);

        fi = DEFAULT_FIELDS.register(1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label17", "\u88ab\u5206\u4eab\u6b21\u6570"),
                "ShareCount", 4, 0);
        fi.setHidden(true);
        fi.setInSerailMode(false);

        fi = DEFAULT_FIELDS.register(1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label18", "\u70b9\u51fb\u8d2d\u4e70\u6b21\u6570"),
                "WBuyCount", 4, 0);
        fi.setHidden(true);
        fi.setInSerailMode(false);

        fi = DEFAULT_FIELDS.register(1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label19", "\u63a8\u8350\u5ea6"), "Suggest",
                6, 0);
        fi.setHidden(true);
        fi.setInSerailMode(false);

        // Unlike the counters above, HOutputId is neither hidden nor excluded from series mode,
        // and it is shown in the outline.
        DEFAULT_FIELDS.register(1,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label20", "\u5916\u90e8\u6570\u636eID"),
                "HOutputId", 4, 0).setInOutline(true);

        // 概述版式
        fi = DEFAULT_FIELDS.register(6,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label21", "\u6982\u8ff0\u7248\u5f0f"),
                "OutlineViewMode", 4, 0,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label22", "\u4ea7\u54c1\u6982\u8ff0"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label22", "\u4ea7\u54c1\u6982\u8ff0"));
        // The enum text uses the same value`code pairs joined by "~" as the yes/no enums set in
        // dowithTrueOrFalseDataType.
        fi.setEnumValues(I18NMessage.get(ExcelForStructImporter.class,
                "ExcelForStructImporter.label23",
                "\u56fe\u6587`1~\u6587\u5b57+\u63cf\u8ff0`2~\u7eaf\u6587\u5b57`3"));
        fi.setInSerailMode(false);
        // 字段组，例如产品概述
        DEFAULT_FIELDS.register(
                14,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label22", "\u4ea7\u54c1\u6982\u8ff0"), "Outline",
                12, 50,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label22", "\u4ea7\u54c1\u6982\u8ff0"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label22", "\u4ea7\u54c1\u6982\u8ff0"))
                .setInSerailMode(false);

        // 字段组，例如，说明书
        DEFAULT_FIELDS
                .register(
                        14,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label24", "\u8bf4\u660e\u4e66"), "Book",
                        12, 50,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label24", "\u8bf4\u660e\u4e66"),
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label24", "\u8bf4\u660e\u4e66"))
                .setInSerailMode(false);

        // 字段组，例如，FAQ
        DEFAULT_FIELDS.register(
                14,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label25", "\u5e38\u89c1\u95ee\u9898"), "FAQ",
                12, 120,
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label25", "\u5e38\u89c1\u95ee\u9898"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label25", "\u5e38\u89c1\u95ee\u9898"))
                .setInSerailMode(false);

        // 字段组，例如，驱动下载
        fi = DEFAULT_FIELDS
                .register(
                        14,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label26", "\u9a71\u52a8\u4e0b\u8f7d"),
                        "Driver",
                        12,
                        255,
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label26", "\u9a71\u52a8\u4e0b\u8f7d"),
                        I18NMessage.get(ExcelForStructImporter.class,
                                "ExcelForStructImporter.label26", "\u9a71\u52a8\u4e0b\u8f7d"));

        // Driver不参与系列产品，且只用于指定的表
        fi.setInSerailMode(false);
        // isForTableAnotherNames is what both default-field loops consult before adding a default
        // field. This list ties the Driver field to four descriptive table names.
        fi.setForTableAnotherNames(new String[] {
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label27", "\u7b14\u8bb0\u672c\u7cfb\u5217"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label28", "\u4e00\u4f53\u673a"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label29", "\u53f0\u5f0f\u673a"),
                I18NMessage.get(ExcelForStructImporter.class,
                        "ExcelForStructImporter.label30", "\u6570\u7801\u6444\u50cf\u673a")});
    }
}
