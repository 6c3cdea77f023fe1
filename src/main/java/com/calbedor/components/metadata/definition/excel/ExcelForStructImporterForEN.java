/*
 * Reads a product-parameter workbook and turns each sheet into a metadata table, a view and its
 * fields through the IMetaDataDefMgr manager. analyerExcel walks the sheets and finds each header
 * row and its format, required and optional personal columns. It converts each data row with
 * converToFieldFromRow, which picks a field type and enum values through the dowith* helpers,
 * makeRealEnumValues and setDBType, and it renames duplicate names. createTable then saves the
 * table, its view, the shared DEFAULT_FIELDS and the sheet's fields, creating field groups on
 * demand through dowithGroupName and a per-table group cache, and it may add a companion table
 * through createSerialTable. Static flags switch table creation, result files and extra logging,
 * and each created table adds a drop statement to a shared buffer that is written out at the end
 * of analyerExcel.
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
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;

/**
 * 
 * 0,分组名字
 * 1,需求参数名
 * 输入项格式、必填项、个性化所在的列按表头查找，其后的格子存储枚举值
 *
 */
public class ExcelForStructImporterForEN implements IExcelForStructImporter{

    /**
     * When false, analyerExcel still parses and logs every sheet but never calls createTable, so
     * nothing is saved.
     */
    public static boolean CREATE_TABLE = true;
    
    /**
     * When true, createTable writes each table's map of field names to labels and types into a
     * properties file once all its fields are saved.
     */
    public static boolean   bRecordResult = false;
    
    /**
     * Copied into each dowith* helper; when true they log extra errors for rows whose enum cells
     * look inconsistent with the chosen type. It never changes the type that is chosen.
     */
    public static boolean VALIDATE_DATA = false;
    /**
     * Collects one drop statement for each table created by createTable or createSerialTable,
     * across all calls in the running JVM; analyerExcel writes its whole contents to a file after
     * the last sheet.
     */
    private static StringBuffer sbDropSQL = new StringBuffer();
    private static Logger logger = Logger.getLogger(ExcelForStructImporterForEN.class);
    /**
     * Fields saved into each generated table before the sheet's own fields. createTable records
     * their lowercase names first, so a sheet field that converts to the same name gets a numeric
     * suffix instead.
     */
    public static FieldInfos DEFAULT_FIELDS = new FieldInfos();
    /**
     * Joined with "_" to each sheet name to form table names, and to relation view names when
     * createViewFieldFromDataType looks up a view by its description.
     */
    public static String PRE_TABLE_NAME = "HUK";
    static {
            // Each set* call below acts on the FieldInfo returned by the register call just before
            // it. Name and Model No are the not-null search fields shown in the outline, and Name
            // is also the title field.
            FieldInfo fi = DEFAULT_FIELDS.register(3, "Name", "PName", java.sql.Types.VARCHAR, 100, "Specifications", null);
            fi.setNotNull(true);
            fi.setTitle(true);
            fi.setInOutline(true);
            fi.setSearchField(true);
            fi = DEFAULT_FIELDS.register(3, "Model No", "ModelNo", java.sql.Types.VARCHAR, 30, "Specifications", null);
            fi.setNotNull(true);
            fi.setInOutline(true);
            fi.setSearchField(true);
            
            // Fields marked setInSerailMode(false) are left out of a table whose product name
            // isSerialProduct matches; see createTable.
            fi = DEFAULT_FIELDS.register(12, "Features", "Special", java.sql.Types.CLOB, 0, "Features", null);
            fi.setInSerailMode(false);
            
            fi = DEFAULT_FIELDS.register(3, "Product Code", "PCode", java.sql.Types.VARCHAR, 30, "Specifications", null);

            fi = DEFAULT_FIELDS.register(3, "Tag", "PKeywords", java.sql.Types.VARCHAR, 120, "Specifications", null);

            fi = DEFAULT_FIELDS.register(6, "Out of the Market", "PExpire", java.sql.Types.INTEGER, 1, "Specifications_Basic Information", null);
            // Enum strings hold "label`value" pairs joined by "~", the same "~" separator
            // makeEnumValuesForWCM uses for enum values read from a sheet; Yes stores 1 and No
            // stores 0 in the INTEGER column.
            fi.setEnumValues("Yes`1~No`0");

            fi = DEFAULT_FIELDS.register(6, "On the market", "PSale", java.sql.Types.INTEGER, 1, "Specifications_Basic Information", null);
            fi.setEnumValues("Yes`1~No`0");
            // This and the later "Period of Validity" entry share a label but have different keys,
            // so their column names do not collide.
            fi = DEFAULT_FIELDS.register(11, "Period of Validity", "PSaleValid", java.sql.Types.TIMESTAMP, 0, "Specifications_Basic Information", null);

            fi = DEFAULT_FIELDS.register(6, "Marketing Activities", "PPromotion", java.sql.Types.INTEGER, 1, "Specifications_Basic Information", null);
            fi.setEnumValues("Yes`1~No`0");
            fi = DEFAULT_FIELDS.register(11, "Period of Validity", "PPromotionValid", java.sql.Types.TIMESTAMP, 0, "Specifications_Basic Information", null);

            fi = DEFAULT_FIELDS.register(3, "Activities URL", "PPromotionURL", java.sql.Types.VARCHAR, 200, "Specifications_Basic Information", null);

            // These counters are hidden, are not kept in serial mode and carry no group name, so
            // dowithGroupName attaches them to no field group.
            fi = DEFAULT_FIELDS.register(1, "评论次数", "CommentCount", java.sql.Types.INTEGER, 0);
            fi.setHidden(true);
            fi.setInSerailMode(false);
            
            fi = DEFAULT_FIELDS.register(1, "浏览次数", "ClickCount", java.sql.Types.INTEGER, 0);
            fi.setHidden(true);
            fi.setInSerailMode(false);
            
            fi = DEFAULT_FIELDS.register(1, "收藏次数", "FavCount", java.sql.Types.INTEGER, 0);
            fi.setHidden(true);
            fi.setInSerailMode(false);
            
            fi = DEFAULT_FIELDS.register(1, "被分享次数", "ShareCount", java.sql.Types.INTEGER, 0);
            fi.setHidden(true);
            fi.setInSerailMode(false);
            
            fi = DEFAULT_FIELDS.register(1, "点击购买次数", "WBuyCount", java.sql.Types.INTEGER, 0);
            fi.setHidden(true);
            fi.setInSerailMode(false);
            
            fi = DEFAULT_FIELDS.register(1, "推荐度", "Suggest", java.sql.Types.FLOAT, 0);
            fi.setHidden(true);
            fi.setInSerailMode(false);

            
            fi = DEFAULT_FIELDS.register(6, "Layout", "OutlineViewMode", java.sql.Types.INTEGER, 0, "Overview", null);
            fi.setEnumValues("Picture&Text`1~Text&Description`2~Only Text`3");
            fi.setInSerailMode(false);
            

            // The last argument is a relation view name; createViewFieldFromDataType finds the
            // view whose description is the prefix plus that name and stores its id as
            // RELATIONVIEWID.
            fi = DEFAULT_FIELDS.register(14, "Overview", "Outline", java.sql.Types.VARCHAR, 50, "Overview",
                    DefaultTabelsForHaierEN.pTableAnotherNames[0]);
            fi.setInSerailMode(false);
            fi = DEFAULT_FIELDS.register(14, "Manual", "Book", java.sql.Types.VARCHAR, 50, "Manual",
                    DefaultTabelsForHaierEN.pTableAnotherNames[1]);
            fi.setInSerailMode(false);
            fi = DEFAULT_FIELDS.register(14, "FAQ", "FAQ", java.sql.Types.VARCHAR, 120, "FAQ",
                    DefaultTabelsForHaierEN.pTableAnotherNames[2]);
            fi.setInSerailMode(false);
            fi = DEFAULT_FIELDS.register(14, "Driver", "Driver", java.sql.Types.VARCHAR, 255, "Driver",
                    DefaultTabelsForHaierEN.pTableAnotherNames[3]);
            fi.setInSerailMode(false);
            // Only Driver gets a product-name list here; createTable and createSerialTable skip
            // any default field whose isForTableAnotherNames rejects the table's product name.
            fi.setForTableAnotherNames(new String[] {"笔记本系列", "一体机", "台式机", "数码摄像机"});
    }
    public MetaViews createViewsFromExcel(String filename) throws WCMException {
        return null;
    }

    public MetaViews createViewsFromExcel(String filename, int nBaseId) throws WCMException {
        return null;
    }
    
    /**
     * Each sheet becomes one table: the header row is located, the format and required columns
     * must exist or the sheet is skipped, and every later row with a name becomes a MetaViewField
     * collected in lst. Field names are made unique within the sheet before createTable saves
     * them.
     */
    public static void analyerExcel(String _sFileName) throws Exception {
        logger.info("==========" + _sFileName + ".............=========");
        Workbook rwb = Workbook.getWorkbook(new File(_sFileName));
        // Declared outside the sheet loop, so a blank group cell on the first data rows of a sheet
        // keeps the last group name of the previous sheet.
        String sGroupName = "";
        Cell[] tmpCs = null;

        int nStartRow = -1;
        int i, j, k, nRows, nCols, nDataTypeColumnIndex = 0, nIsRequire_Column = 0, nPersonalDataType_Column = 0;
        for (k = 0, nCols = rwb.getNumberOfSheets(); k < nCols; k++) {
            Sheet sheet = rwb.getSheet(k);
            String sTableAnotherName = sheet.getName();
            logger.info("==========" + sTableAnotherName + "=========");

            // Breaking out of this labeled block skips the rest of the sheet but still logs its
            // end line and moves on to the next sheet.
            parseSheet: {
                // caculateStartIndex returns the index of the row after the header, so the header
                // is row nStartRow - 1; -1 means no header was found in the first 40 rows.
                nStartRow = caculateStartIndex(sheet);
                if (nStartRow < 0) break parseSheet;

                tmpCs = sheet.getRow(nStartRow - 1);
                nDataTypeColumnIndex = caculateDataTypeCellIndex(tmpCs);
                if (nDataTypeColumnIndex < 0) {
                    logger.error("【" + sheet.getName() + "】找不到定义输入项格式的列！！！！！");
                    break parseSheet;
                }

                nIsRequire_Column = caculateRequireCellIndex(tmpCs);
                if (nIsRequire_Column < 0) {
                    logger.error("【" + sheet.getName() + "】找不到定义必填项的列！！！！！");
                    break parseSheet;
                }

                // Not required: a missing personal column gives -1, which the dowith* helpers then
                // ignore when they compute where the enum cells start.
                nPersonalDataType_Column = caculatePersonalCellIndex(tmpCs);

                ArrayList<MetaViewField> lst = null;
                ArrayList<String> lstfieldname = null;

                String sTableName = sheet.getName();
                // Example: sheet "Washer & Dryer" with prefix HUK gives "HUK_Washer___Dryer". A
                // name over 57 characters is only logged, not shortened.
                sTableName = PRE_TABLE_NAME+"_"+sTableName.replace('&', '_').replace(' ', '_');
                if (sTableName.length() > 57) {
                    logger.error("[" + sTableName + "]长度超长！");
                }
                StringBuffer sb = new StringBuffer();
                for (i = nStartRow, j = 0, nRows = sheet.getRows(); i < nRows; i++, j++) {
                    // Both lists are created on the first row of each sheet, sized to the sheet's
                    // row count.
                    if (lstfieldname == null || lst == null) {
                        lstfieldname = new ArrayList<String>(nRows);
                        lst = new ArrayList<MetaViewField>(nRows);
                    }
                    tmpCs = sheet.getRow(i);
                    // A usable row needs at least three cells and a non-empty name in column 1;
                    // other rows are skipped silently.
                    if (tmpCs == null || tmpCs.length <= 2 || tmpCs[1].getType() == (CellType.EMPTY)) continue;

                    // Column 0 holds a group name only on the first row of each group, so blank
                    // cells inherit the name from the rows above.
                    String s = tmpCs[0].getContents().trim();
                    if (s.length() > 0) sGroupName = s;

                    MetaViewField mdf = converToFieldFromRow(sGroupName, tmpCs, nDataTypeColumnIndex, nIsRequire_Column,
                            nPersonalDataType_Column);
                    // null means the format cell held no recognised keyword; the row is logged
                    // with its 1-based row number and dropped.
                    if (mdf == null) {
                        logger.error("解析错误[" + sheet.getName() + "]第[" + (i + 1) + "]行");
                        continue;
                    }

                    // Overrides the group set by converToFieldFromRow; when the sheet group has no
                    // "_", createFieldGroup nests it under a parent group "Specifications", e.g.
                    // "Specifications_Power" gives Power under Specifications.
                    mdf.setProperty("GroupName", "Specifications_" + sGroupName, false);

                    String sName = mdf.getName();
                    // Suffixes start at 1 and count up until unused: with "Power" and "Power1"
                    // already taken, a third "Power" tries Power1, then Power2, leaves j at 3 and
                    // is renamed Power2.
                    j = 1;
                    while (lstfieldname.indexOf(sName) >= 0) {
                        sName = mdf.getName() + (j++);
                    }
                    if (j > 1) { // 重名
                        mdf.setName(sName);
                    }
                    lstfieldname.add(mdf.getName());
                    lst.add(mdf);
                    logger.debug(sTableName+"." + sGroupName+"."+mdf.getAnotherName() + ":[" + mdf.getName() + "]");
                }
                if (sb.length() > 0 && bRecordResult) {
                }
                // A sheet with no valid rows creates no table; the prefixed table name is passed
                // as both the product name and the table name.
                if (lst != null && !lst.isEmpty() && CREATE_TABLE) {
                    createTable(sTableName,sTableName,lst);
                }
            }
            logger.info("==========" + sTableAnotherName + " end!=========");
        }
        // The workbook stays open until every sheet is parsed, since rows are read lazily from it.
        rwb.close();
        logger.info("==========" + _sFileName + " end !=========");
        // Writes the drop statements of every table created so far, including those from earlier
        // runs in the same JVM.
        CMyFile.writeFile("c:\\drop_table_from_excel_" + PRE_TABLE_NAME + ".sql", sbDropSQL.toString());
    }

    /**
     * Exact, case-sensitive match of a product name against a fixed list of five names.
     */
    private static boolean isSerialProduct(String _sProdctName) {
        String sProductTypeNames[] = new String[] { "空调", "笔记本", "一体机", "台式机", "燃气灶" };
        for (int i = 0; i < sProductTypeNames.length; i++) {
            if (sProductTypeNames[i].equals(_sProdctName)) return true;
        }
        return false;
    }
    
    /**
     * Builds a companion table whose view holds the default fields allowed for this product name
     * plus one relation field pointing back at the main view nViewId; unlike createTable it does
     * not filter by serial mode.
     */
    private static MetaDBTable createSerialTable(String sProductAnotherName, String sTableName, int nViewId) throws WCMException {
        sbDropSQL.append("drop table WCMMetaTable").append(sTableName).append(";");
        sbDropSQL.append("\n");

        // Every save below is done as the user found by the name "admin".
        IMetaDataDefMgr mgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
        User loginUser = User.findByName("admin");
        MetaDBTable dbTable = MetaDBTable.createNewInstance();
        dbTable.setAnotherName(sProductAnotherName);
        dbTable.setName(sTableName);
        // The table must be saved before the view built from it, and the view before its fields
        // and groups, because createFieldGroup needs view.getId().
        mgr.save(loginUser, dbTable);

        MetaView view = createViewFrom(dbTable);
        view.setProperty("TEMPLATEPATH", "template1");
        mgr.save(loginUser, view);

        HashMap<String, Integer> hmGroupName = new HashMap<String, Integer>();
        FieldInfo fi;
        MetaViewField field;
        for (int i = 0, nSize = DEFAULT_FIELDS.getDataTypesCount(); i < nSize; i++) {
            fi = DEFAULT_FIELDS.getDataTypeAt(i);
            field = createViewFieldFromDataType(DEFAULT_FIELDS.getDataTypeAt(i));
            // Two fixed labels are replaced by their series forms; the check runs before the
            // product-name filter, so it applies to every default field.
            if ("产品型号".equals(field.getAnotherName())) {
                field.setAnotherName("系列型号");
            } else if ("产品名称".equals(field.getAnotherName())) {
                field.setAnotherName("系列名称");
            }
            if (!fi.isForTableAnotherNames(sProductAnotherName)) {
                continue;
            }

            // A failed save deletes the table and ends the default-field loop; the relation field
            // below is still attempted afterwards.
            dowithGroupName(loginUser, field, hmGroupName, view);

            try {
                mgr.save(loginUser, view, field);
            } catch (Exception e) {
                mgr.delete(loginUser, dbTable);
                logger.error("处理字段出现异常！[" + sProductAnotherName + "." + sTableName + "." + field.getAnotherName() + "."
                        + field.getName() + "]", e);
                break;
            }
        }


        // The relation field has type 14, the same type the default Overview/Manual/FAQ/Driver
        // relation fields use, and links through RELATIONVIEWID to the main view passed in as
        // nViewId.
        field = MetaViewField.createNewInstance();
        field.setAnotherName("型号列表");
        field.setName("XINHAO");
        field.setDBType(java.sql.Types.VARCHAR);
        field.setLength(120);
        field.setType(14);

        field.setProperty("GroupName", "型号列表", false);
        field.setProperty("RELATIONVIEWID", nViewId);
        dowithGroupName(loginUser, field, hmGroupName, view);
        try {
            mgr.save(loginUser, view, field);
        } catch (Exception e) {
            mgr.delete(loginUser, dbTable);
            logger.error("处理字段出现异常！[" + sProductAnotherName + "." + sTableName + "." + field.getAnotherName() + "."
                    + field.getName() + "]", e);
        }

        return dbTable;
    }
    
    /**
     * Saves the table, its view, the allowed default fields and then the sheet fields, returning
     * null if any field save fails. prop maps each saved lowercase field name to "label,type" and
     * is the set of names a later field must avoid.
     */
    private static MetaDBTable createTable(String sProductAnotherName, String sTableName, ArrayList lst) throws Exception{
        sbDropSQL.append("drop table WCMMetaTable").append(sTableName).append(";");
        sbDropSQL.append("\n");

        Properties prop = new Properties();
        IMetaDataDefMgr mgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
        User loginUser = User.findByName("admin");
        // Decides both whether serial-mode filtering applies to the defaults and whether a
        // companion table is created at the end.
        boolean isSerialProduct = isSerialProduct(sProductAnotherName);        
        MetaDBTable dbTable = MetaDBTable.createNewInstance();
        dbTable.setAnotherName(sProductAnotherName);
        dbTable.setName(sTableName);
        mgr.save(loginUser, dbTable);

        MetaView view = createViewFrom(dbTable);
        view.setProperty("TEMPLATEPATH", "template1");
        mgr.save(loginUser, view);
      
        // Group ids are cached per table, so the same group name in two tables creates two
        // separate groups.
        HashMap<String, Integer> hmGroupName = new HashMap<String, Integer>();
        FieldInfo fi;
        MetaViewField field;
        for (int i = 0, nSize = DEFAULT_FIELDS.getDataTypesCount(); i < nSize; i++) {     
            fi = DEFAULT_FIELDS.getDataTypeAt(i);
            field = createViewFieldFromDataType(fi);
            // For a serial product, hidden counters such as ClickCount are dropped, while fields
            // left in serial mode such as PName are kept.
            if (isSerialProduct && !fi.isInSerailMode() ) { // 系列产品不能也不需要存储积分、评论等数据，外键除外
                continue;
            }
            if (!fi.isForTableAnotherNames(sProductAnotherName)) {
                continue;
            }
            dowithGroupName(loginUser, field, hmGroupName, view);
            
            try {
                // On a failed field save the whole table is deleted and nothing more is created
                // for it.
                mgr.save(loginUser, view, field);
            } catch (Exception e) {
                mgr.delete(loginUser, dbTable);
                logger.error("处理字段出现异常！[" + sProductAnotherName + "." + sTableName + "." + field.getAnotherName() + "."
                        + field.getName() + "]", e);
                return null;
            }
            
            // Only saved defaults are recorded, so a name skipped here stays free for a sheet
            // field.
            prop.put(field.getName().toLowerCase(), field.getAnotherName() + "," + field.getType());
        }     
        
        MetaViewField tmpField;
        String tmpFieldName = "";
        // Sheet fields come second, so on a clash the default keeps its name and the sheet field
        // is renamed.
        for (int i = 0, nSize = lst.size(); i < nSize; i++) { 
            tmpField = (MetaViewField) lst.get(i);
             
            if (tmpField.getName().equals("型号") || tmpField.getName().equals("产品型号") || tmpField.getName().indexOf("退市") >= 0) { // 型号字段在默认系统中已经存在
                continue;
            }
            dowithGroupName(loginUser, tmpField, hmGroupName, view);
            
            // Example: a sheet field converted to "PCode" lowercases to "pcode", which the
            // defaults hold, so it is saved as "pcode1"; a further clash gives "pcode2".
            tmpFieldName = tmpField.getName().toLowerCase();
            int j = 1;
            while (prop.containsKey(tmpFieldName)) { // 重名字的...
                tmpFieldName = tmpField.getName().toLowerCase() + (j++);
            }
            // The field is saved under the lowercase name, not the mixed-case name built from the
            // sheet.
            tmpField.setName(tmpFieldName);
             
            try {
                mgr.save(loginUser, view, tmpField);
            } catch (Exception e) {
                mgr.delete(loginUser, dbTable);
                logger.error("处理字段出现异常！[" + sProductAnotherName + "." + sTableName + "." + tmpField.getAnotherName() + "."
                        + tmpField.getName() + "]", e);
                return null;
            }
            
            prop.put(tmpFieldName, tmpField.getAnotherName() + "," + tmpField.getType());
        }

        // The file name combines the product name and the table name; failures here propagate out
        // of createTable after the fields are already saved.
        if (bRecordResult) {
            prop.store(new FileOutputStream("d:\\Acme\\" + sProductAnotherName +  "_WCMMetaTable" +  sTableName + ".txt"), "");
        }
        
      
        // 创建一个"型号列表扩展表名"
        if (isSerialProduct) {
            // The companion table is named with an "_XL" suffix and is linked to this table's
            // saved view through its id.
            createSerialTable(sProductAnotherName + "系列", sTableName+"_XL", view.getId());
        }
        
        return dbTable;
    }
    
    
    /**
     * GroupName is a working property set while parsing; it is always removed here, and a
     * non-empty value is replaced by the FIELDGROUPID of a group found or created in this view.
     * Call before saving the field.
     */
    private static void dowithGroupName(User loginUser, MetaViewField field, HashMap<String, Integer> hmGroupName, MetaView view)
            throws WCMException {
        String sPropGroupName = field.getPropertyAsString("GroupName");
        field.removeProperty("GroupName");
        if (CMyString.isEmpty(sPropGroupName)) return;

        field.setProperty("FIELDGROUPID", doFindAndCreateGroup(loginUser, view, hmGroupName, sPropGroupName).intValue());
    }
    /**
     * Looks the full group name up in the per-table cache and creates the group only on a miss, so
     * each name is saved once per view.
     */
    private static Integer doFindAndCreateGroup(User loginUser, MetaView view, HashMap<String, Integer> hmGroupName,
            String _sGroupName) throws WCMException {
        Integer i = hmGroupName.get(_sGroupName);
        if (i == null) {
            i = createFieldGroup(loginUser, view, hmGroupName, _sGroupName);
            hmGroupName.put(_sGroupName, i);
        }
        return i;
    }
    /**
     * Splits on "_": with exactly two parts the first is found or created as the parent and the
     * second becomes the group name; with one part, or three or more, ParentId stays 0 and only
     * the last part is used as the name.
     */
    private static Integer createFieldGroup(User loginUser, MetaView view, HashMap<String, Integer> hmGroupName, String sGroupName) throws WCMException {
        String src[] = sGroupName.split("_");

        int nParentId = 0;
        if (src.length == 2) {
            // The recursive call caches the parent under its own name, so later children of
            // "Specifications" share one parent group.
            nParentId = doFindAndCreateGroup(loginUser, view, hmGroupName, src[0]);
        }

        MetaViewFieldGroup wfg = MetaViewFieldGroup.createNewInstance();
        wfg.setMetaViewId(view.getId());

        if (src.length > 0) wfg.setGroupName(src[src.length - 1]); // 取最后一个分组名
        wfg.setProperty("ParentId", nParentId);
        // Every group gets order -1; field groups are not ordered here.
        wfg.setOrder(-1);
        wfg.save(loginUser);
        return new Integer(wfg.getId());
    }

    /**
     * Returns an unsaved view named after the table, with the table's product name as its
     * description; callers save it.
     */
    private static MetaView createViewFrom(MetaDBTable dbTable) throws WCMException {
        MetaView v = MetaView.createNewInstance();
        v.setMainTable(dbTable);
        v.setDesc(dbTable.getAnotherName());
        v.setName(dbTable.getName());
        return v;
    }

    /**
     * Copies one FieldInfo into a new unsaved MetaViewField, keeping its group name as the working
     * GroupName property and resolving a relation view name to RELATIONVIEWID.
     */
    private static MetaViewField createViewFieldFromDataType(FieldInfo dti) throws WCMException {
        MetaViewField f = MetaViewField.createNewInstance();
        f.setAnotherName(dti.getDataTypeDesc());
        f.setName(dti.getKey());
        f.setType(dti.getDataType());

        f.setDBType(dti.getSqlDataType());

        // A maximum length of 0 leaves the field's own default length in place.
        if (dti.getMaxLength() > 0) f.setLength(dti.getMaxLength());
        f.setNotNull(dti.isNotNull());
        f.setHidden(dti.isHidden());
        f.setInOutline(dti.isInOutline());
        f.setTitleField(dti.isTitle());
        f.setSearchField(dti.isSearchField());

        String sGroupName = dti.getGroupName();
        if (!CMyString.isEmpty(sGroupName)) f.setProperty("GroupName", sGroupName, false);

        if (dti.getEnumValues() != null) {
            f.setEnmValue(dti.getEnumValues());
        }
        // 设置关联视图ID
        String sRelViewName = dti.getRelViewName();
        if (!CMyString.isEmpty(sRelViewName)) {
            WCMFilter filter = new WCMFilter("", "ViewDesc=?", "");
            // Manual 固定使用 HUK 前缀的视图
            if (sRelViewName.equalsIgnoreCase("Manual")) {
                filter.addSearchValues("HUK_" + sRelViewName);
            } else {
                filter.addSearchValues(PRE_TABLE_NAME + "_" + sRelViewName);
            }
            
            MetaViews views = MetaViews.openWCMObjs(null, filter);
            // When no view matches, the field is still returned and saved, only without
            // RELATIONVIEWID; when several match, the first id is used.
            if (views.isEmpty()) logger.error("指定的视图【" + sRelViewName + "】不存在！！！");
            else f.setProperty("RELATIONVIEWID", views.getIdAt(0));
        }
        return f;
    }

    /**
     * Scans the header from column 2, since columns 0 and 1 hold group and parameter names, for a
     * cell equal to either of two fixed labels; returns -1 if none matches. The header must have
     * at least three cells, which caculateStartIndex ensures.
     */
    private static int caculateDataTypeCellIndex(Cell[] _as) {
        int nIndex = 2;
        while (true) {
            String s = _as[nIndex].getContents().trim();
            if (s.equals("输入项格式") || s.equals("输入方式")) break; // 输入项格式从第三个格子开始
            if ((++nIndex) >= _as.length) return -1;
        }
        return nIndex;
    }
    
    /**
     * Same scan as caculateDataTypeCellIndex, matching the first header cell from column 2 that
     * starts with a fixed prefix.
     */
    private static int caculateRequireCellIndex(Cell[] _as) {
        int nIndex = 2;
        while (true) {
            String s = _as[nIndex].getContents().trim();
            if (s.startsWith("必填")) break; // 从第三个格子开始查找
            if ((++nIndex) >= _as.length) return -1;
        }
        return nIndex;
    }
    
    /**
     * Same scan again for the personal column prefix; analyerExcel accepts -1 from this one.
     */
    private static int caculatePersonalCellIndex(Cell[] _as) {
        int nIndex = 2;
        while (true) {
            String s = _as[nIndex].getContents().trim();
            if (s.startsWith("个性")) break; // 从第三个格子开始查找
            if ((++nIndex) >= _as.length) return -1;
        }
        return nIndex;
    }
    /**
     * Checks at most the first 40 rows for one with more than three cells whose first three cells
     * are non-empty, and returns the index just after it, where data rows begin; returns -1 if the
     * sheet ends first or none qualifies.
     */
    private static int caculateStartIndex(Sheet sheet) {
        int  nStartRow = 0, i;
        for (int j = 0; ++j <= 40; ) {
            if (nStartRow >= sheet.getRows()) return -1;
            Cell[] tmpCs = sheet.getRow(nStartRow++);
            if (tmpCs != null && tmpCs.length > 3) {
                // Trace: cells 0, 1 and 2 are non-empty, so after the third test i is 3 and the
                // row counts; e.g. a header at row 4 returns 5 because nStartRow was already
                // incremented.
                for (i = 0; tmpCs[i++].getType() != CellType.EMPTY;) {
                    if (i >= 3) return nStartRow;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps only ASCII letters and digits, turning each other character after the first kept one
     * into "_", dropping "+" and stopping at an ASCII or full-width opening parenthesis. Example:
     * "Power (W)" gives "Power_"; "3D Display" gives "n3D_Display". A label with no ASCII letters
     * or digits gives an empty name.
     */
    private static String convertToDBName(String s) {
        StringBuffer sbAutoField = new StringBuffer(128);
        char[] dbName = s.toCharArray();
        boolean bHave = false;
        for (char c : dbName) {
            // Prefixes 'n' to a leading digit, since bHave is still false only before the first
            // kept character.
            if (!bHave && c >= '0' && c <= '9') sbAutoField.append('n');

            if (c == '（' || c == '(') break;
            if (c == '+') continue;
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                bHave = true;
                sbAutoField.append(c);
            } else if (bHave) {
                sbAutoField.append('_');
            }
        }
        return sbAutoField.toString();
    }

    /**
     * Builds a field from one sheet row: label from column 1, column name from convertToDBName,
     * not-null from the required column, and type and enum values chosen from the lowercased
     * format cell; returns null for an unrecognised format.
     */
    private static MetaViewField converToFieldFromRow(String _sGroupName, Cell[] _tcs, int nDataTypeColumnIndex, int _nIsRequire_Column, int _nPersonalDataType_Column)
            throws Exception {
        MetaViewField mdf = new MetaViewField();
        if (!CMyString.isEmpty(_sGroupName)) mdf.setProperty("GroupName", _sGroupName, false);

        String src = _tcs[1].getContents().trim();
        mdf.setAnotherName(src);

        String dbName = convertToDBName(src);
        // Example: a 35-character converted name keeps only its first 30 characters, so two long
        // labels can end up with the same prefix, which analyerExcel then numbers.
        if (dbName.length() > 30) {
            logger.warn("[" + src + "]字段名[" + dbName + "]超长，需要截断");
            dbName = dbName.substring(0, 30);
        }
        mdf.setName(dbName);
        boolean bIsRequire = false;
        // Rows shorter than the header may lack the required or format cell; a missing required
        // cell means not required and a missing format cell falls into the error branch below.
        if(_tcs.length > _nIsRequire_Column) {
            bIsRequire = isRequire(_tcs[_nIsRequire_Column].getContents().trim());
        }
        mdf.setNotNull(bIsRequire);
        
        String sDataType = "";
        if (_tcs.length > nDataTypeColumnIndex)
            sDataType = _tcs[nDataTypeColumnIndex].getContents().trim().toLowerCase();
        // "radio" and "drop down list" both go through dowithRadio; the two text formats get type
        // 3 and "dates" type 11 through setDBType, which sizes them from the data-type table.
        if (sDataType.startsWith("radio")) {
        	dowithRadio(_tcs, mdf, nDataTypeColumnIndex, _nIsRequire_Column, _nPersonalDataType_Column);
        }else if(sDataType.startsWith("多选") || sDataType.equals("勾选")){
        	dowithCheckbox(_tcs, mdf, nDataTypeColumnIndex, _nIsRequire_Column, _nPersonalDataType_Column);
        }else if(sDataType.equals("text") || sDataType.equals("l输入项") || sDataType.startsWith("文本输入")){
            setDBType(mdf, 3);
        }else if(sDataType.startsWith("drop down list")){
        	dowithRadio(_tcs, mdf, nDataTypeColumnIndex, _nIsRequire_Column, _nPersonalDataType_Column);
        }else if(sDataType.equals("dates")) {
        	setDBType(mdf, 11);
        }else if(sDataType.equals("number")) {
            // Numbers are set directly as type 1 with a FLOAT column and 3 decimal places, without
            // going through setDBType.
            mdf.setType(1);
            mdf.setDBType(java.sql.Types.FLOAT);
            mdf.setScale(3);
        } else {
        	logger.error("没有穷举出【" + src + "】的参数类型【" + sDataType + "】！！！！！");
            return null;
        }
        return mdf;
    }

    /**
     * Copies consecutive non-empty cells from _nStartSolt into _pEnumValues, skipping one empty
     * first cell and stopping at the next empty one, and returns the count. One value holding a
     * separator is split into several. The array must have room for every value.
     */
    private static int makeRealEnumValues(Cell[] _tcs, int _nStartSolt, String _pEnumValues[],String _fieldName) {
        String s;
        int sLen = _tcs.length;
        int nCurEnumsSize = 0;
        for (int i = _nStartSolt; i < sLen; i++) {
            s = _tcs[i].getContents().trim();
            if (s.length() == 0) {
                if (i == _nStartSolt) { // 首个格子是没有枚举值的的，跳过
                    continue;
                }
                break; // 参数里的第一个非空元素值，枚举只能连续，不能间隔
            }

            String s1 = s.replace('~', ' ');// 参数里面含有~分割符，会造成问题，必须替换一下
            _pEnumValues[nCurEnumsSize++] = s1;
        }
        
        // A single "/" is kept as one value, and dowithRadio treats it as a yes/no field.
        if(nCurEnumsSize == 1) {
            String sValue = _pEnumValues[0];
            if(sValue.equals("/")) {
                return nCurEnumsSize;
            }
            // Separators are tried in this order and only the first one found splits the value;
            // "/" is skipped for the three listed parameter names.
            char c[] = new char[]{'、','/',',',};
            String[] paramnames = new String[]{"额定电压/频率", "感光元件尺寸","曝光补偿"};
            for(int j = 0; j < c.length; j ++) {
                char tc = c[j];
                //对于不是多值分割符号/,需要先判断该参数是否是特殊参数如：额定电压/频率，如果存在就不作处理
                if(tc == '/'){
                    boolean bCheck = false;
                    for(int k = 0; k < paramnames.length; k ++) {
                        if(_fieldName.equals(paramnames[k])) {
                            logger.info(_fieldName+" 是特殊参数，【"+_pEnumValues[0]+"】包含了/值，不是多值分隔符!");
                            bCheck = true;
                            break;
                        }
                    }
                    if(bCheck)continue;
                }
                
                if(sValue.indexOf(tc) >= 0) {
                    logger.info("["+sValue+"]有可能是多个枚举值");
                    // Example: a single cell "Red/Blue/Black" on a field not in the list splits on
                    // "/" into three values, and 3 is returned.
                    String sParts[] = CMyString.split(_pEnumValues[0], String.valueOf(tc));
                    int nStart = 0;
                    String sFirstOption = sParts[0];  // 投放渠道参数的首个候选值为"普投"或"全投"时忽略该值
                    if (_fieldName.startsWith("投放") && ("普投".equals(sFirstOption) || "全投 ".equals(sFirstOption))) {
                        logger.info(_fieldName+" 是投放渠道参数，忽略了【"+sValue+"】选项!");
                        nStart = 1;
                    }
                    try{
                        // Overwrites slot 0 onwards with the parts; more parts than slots in
                        // _pEnumValues are logged and the exception is rethrown.
                        System.arraycopy(sParts, nStart, _pEnumValues, 0, sParts.length - nStart);
                    }catch(ArrayIndexOutOfBoundsException e){
                        logger.error("Src.length["+sParts.length+"] _pEnumValues.lenght["+_pEnumValues.length+"] ["+_pEnumValues[0]+"]");
                        throw e;
                    }
                    nCurEnumsSize = sParts.length;
                    break;
                }
            }
        }
        return nCurEnumsSize;
    }

    // 是否必填，转化成系统枚举值是否
    private static boolean isRequire(String _s) {
        // Empty or "No" (any case) is false; "*" or "Yes" (any case) is true; anything else is
        // logged and treated as false.
        if (CMyString.isEmpty(_s) || _s.equalsIgnoreCase("No")) {
            return false;
        } else if (_s.equals("*") || _s.equalsIgnoreCase("Yes")) {
            return true;
        }
        logger.error("必填项的值["+_s+"]不在枚举值范围之内");
        return false;
    }

    // 0-1判断是否是否选择 的对应值
    private static boolean isValueOfTrueOrFalse(String s) {
        // An empty cell counts as a yes/no marker, as do three fixed marks and "Yes" in any case.
        if (CMyString.isEmpty(s) || s.equals("是") || s.equals("√") || s.equals("有") || s.equalsIgnoreCase("Yes")) {
            return true;
        }
        return false;
    }    

    // 枚举值存储在输入项格式列、必填列、个性化列之后的格子中
    private static void dowithRadio(Cell[] _tcs, MetaViewField mdf, int _iTypeColumnIndex, int _nIsRequire_Column, int _nPersonalDataType_Column) throws Exception {
        // Type 6 is used for non-yes/no values here; dowithCheckbox and dowithSelect repeat this
        // logic with types 9 and 7.
        boolean bCanValidate = VALIDATE_DATA;
        String sAnotherName = mdf.getAnotherName();
        int sLen = _tcs.length;
        int iHardCodeIndex_start = 0;
        // Enum cells start after the later of the format and required columns, and past the
        // personal column when it lies at or beyond that point. Example: format 3, required 4,
        // personal 5 gives 5, then 6; personal -1 leaves 5.
        if(_nIsRequire_Column > _iTypeColumnIndex) {
            iHardCodeIndex_start = _nIsRequire_Column + 1;
        }else {
            iHardCodeIndex_start = _iTypeColumnIndex + 1;
        }
        if (iHardCodeIndex_start <= _nPersonalDataType_Column) {
            iHardCodeIndex_start = _nPersonalDataType_Column + 1;
        }
        
        // With no cells after those columns the field gets type 5 and no enum values.
        if (iHardCodeIndex_start >= sLen) {
            logger.error("【" + sAnotherName + "】的枚举值没有，不知是否是“是否选项”类型！");
            setDBType(mdf, 5);
            return;
        }

        // At most 20 enum values fit, including split parts.
        String pEnumValues[] = new String[20];
        int fDataType;
        int enumsLength = 0;
        enumsLength = makeRealEnumValues(_tcs, iHardCodeIndex_start, pEnumValues,sAnotherName);

        // No values gives a yes/no field. A first value that is a yes/no marker, or a single "/",
        // also gives yes/no. Otherwise the values become the enum list, e.g. "S","M","L" gives
        // "S~M~L".
        switch (enumsLength) {
        case 0: // 可以确定是个是否选项
            fDataType = 6;
            fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值没有，不知是否是“是否选项”类型！");
            break;
        case 1:
            if (isValueOfTrueOrFalse(pEnumValues[0]) || pEnumValues[0].equals("/")) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            } else {
                fDataType = 6;
                mdf.setEnmValue(pEnumValues[0]);
                if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值是一个，但不是是否选项！【" + pEnumValues[0] + "】");
            }
            break;
        case 2:
            if (isValueOfTrueOrFalse(pEnumValues[0])) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            } else {
                fDataType = 6;
                if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值是两个，但不是是否选项！【" + pEnumValues[0] + "】");
                mdf.setEnmValue(makeEnumValuesForWCM(pEnumValues, enumsLength));
            }
            break;
        default: // 最少三个值
            if (isValueOfTrueOrFalse(pEnumValues[0])) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
                if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值是" + enumsLength + "个，有可能是否选项！第二个为【" + pEnumValues[1] + "】");
            } else {
                fDataType = 6;
                mdf.setEnmValue(makeEnumValuesForWCM(pEnumValues, enumsLength));
            }
            break;
        }
        // For yes/no results the column is already INTEGER, so setDBType only records the type id
        // and keeps the length unset.
        setDBType(mdf, fDataType);
    }

    // 枚举值存储在输入项格式列、必填列、个性化列之后的格子中
    private static void dowithCheckbox(Cell[] _tcs, MetaViewField mdf, int _iTypeColumnIndex, int _nIsRequire_Column, int _nPersonalDataType_Column) throws Exception {
        // Same layout and branches as dowithRadio, but non-yes/no values give type 9, whose length
        // in setDBType is the sum over all options.
        boolean bCanValidate = VALIDATE_DATA;
        String sAnotherName = mdf.getAnotherName();
        int sLen = _tcs.length;
        int iHardCodeIndex_start = 0;
        if(_nIsRequire_Column > _iTypeColumnIndex) {
            iHardCodeIndex_start = _nIsRequire_Column + 1;
        }else {
            iHardCodeIndex_start = _iTypeColumnIndex + 1;
        }
        if (iHardCodeIndex_start <= _nPersonalDataType_Column) {
            iHardCodeIndex_start = _nPersonalDataType_Column + 1;
        }
        
        if (iHardCodeIndex_start >= sLen) {
            logger.error("【" + sAnotherName + "】的枚举值没有，不知是否是“是否选项”类型！");
            setDBType(mdf, 5);
            return;
        }

        String pEnumValues[] = new String[20];
        int fDataType;
        int enumsLength = 0;
        enumsLength = makeRealEnumValues(_tcs, iHardCodeIndex_start, pEnumValues,sAnotherName);

        switch (enumsLength) {
        case 0: // 可以确定是个是否选项
            fDataType = 9;
            fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值没有，不知是否是“是否选项”类型！");
            break;
        case 1:
            if (isValueOfTrueOrFalse(pEnumValues[0]) || pEnumValues[0].equals("/")) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            } else {
                fDataType = 9;
                mdf.setEnmValue(pEnumValues[0]);
                if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值是一个，但不是是否选项！【" + pEnumValues[0] + "】");
            }
            break;
        case 2:
            if (isValueOfTrueOrFalse(pEnumValues[0])) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            } else {
                fDataType = 9;
                if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值是两个，但不是是否选项！【" + pEnumValues[0] + "】");
                mdf.setEnmValue(makeEnumValuesForWCM(pEnumValues, enumsLength));
            }
            break;
        default: // 最少三个值
            if (isValueOfTrueOrFalse(pEnumValues[0])) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
                if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值是" + enumsLength + "个，有可能是否选项！第二个为【" + pEnumValues[1] + "】");
            } else {
                fDataType = 9;
                mdf.setEnmValue(makeEnumValuesForWCM(pEnumValues, enumsLength));
            }
            break;
        }
        setDBType(mdf, fDataType);
    }

    // 枚举值存储在输入项格式列、必填列、个性化列之后的格子中
    private static void dowithSelect(Cell[] _tcs, MetaViewField mdf, int _iTypeColumnIndex, int _nIsRequire_Column, int _nPersonalDataType_Column) throws Exception {
        // Same layout and branches as dowithRadio, with type 7 for non-yes/no values and its own
        // log wording.
        boolean bCanValidate = VALIDATE_DATA;
        String sAnotherName = mdf.getAnotherName();
        int sLen = _tcs.length;
        int iHardCodeIndex_start = 0;
        if(_nIsRequire_Column > _iTypeColumnIndex) {
            iHardCodeIndex_start = _nIsRequire_Column + 1;
        }else {
            iHardCodeIndex_start = _iTypeColumnIndex + 1;
        }
        if (iHardCodeIndex_start <= _nPersonalDataType_Column) {
            iHardCodeIndex_start = _nPersonalDataType_Column + 1;
        }
        
        if (iHardCodeIndex_start >= sLen) {
            logger.error("下拉项【" + sAnotherName + "】的枚举值没有，不知是否是“是否选项”类型！");
            setDBType(mdf, 5);
            return;
        }

        String pEnumValues[] = new String[20];
        int fDataType;
        int enumsLength = 0;
        enumsLength = makeRealEnumValues(_tcs, iHardCodeIndex_start, pEnumValues,sAnotherName);

        switch (enumsLength) {
        case 0: // 可以确定是个是否选项
            fDataType = 7;
            fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            if (bCanValidate) logger.error("下拉项【" + sAnotherName + "】的枚举值没有，不知是否是“是否选项”类型！");
            break;
        case 1:
            if (isValueOfTrueOrFalse(pEnumValues[0]) || pEnumValues[0].equals("/")) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
            } else {
                fDataType = 7;
                mdf.setEnmValue(pEnumValues[0]);
                if (bCanValidate)
                    logger.error("下拉项【" + sAnotherName + "】的枚举值值是一个，但不是是否选项！【" + pEnumValues[0] + "】");
            }
            break;
        case 2:
            if (isValueOfTrueOrFalse(pEnumValues[0])) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf,pEnumValues);
            } else {
                fDataType = 7;
                if (bCanValidate) logger.error("【" + sAnotherName + "】的枚举值值是两个，但不是是否选项！【" + pEnumValues[0] + "】");
                mdf.setEnmValue(makeEnumValuesForWCM(pEnumValues, enumsLength));
            }
            break;
        default: // 最少三个值
            if (isValueOfTrueOrFalse(pEnumValues[0])) { // 可以是否选项
                fDataType = dowithTrueOrFalseDataType(mdf, pEnumValues);
                if (bCanValidate)
                    logger.error("【" + sAnotherName + "】的枚举值值是" + enumsLength + "个，有可能是否选项！第二个为【" + pEnumValues[1]
                            + "】");
            } else {
                fDataType = 7;
                mdf.setEnmValue(makeEnumValuesForWCM(pEnumValues, enumsLength));
            }
            break;
        }
        setDBType(mdf, fDataType);
    }

    /**
     * Makes the field a type 6 INTEGER field with a two-entry enum: "Have`1~None`0" when the first
     * value is the "有" mark, or the "√" mark in a group accepted by isExistsPropGroup; otherwise
     * "Yes`1~No`0".
     */
    private static int dowithTrueOrFalseDataType(MetaViewField mdf, String pEnumValues[]) throws WCMException{
        int fDataType;
        fDataType = 6;
        mdf.setDBType(java.sql.Types.INTEGER);
        if (pEnumValues == null || pEnumValues.length <= 0) return fDataType;

        String sGroupName = mdf.getPropertyAsString("GroupName");
        if ( !("√".equals(pEnumValues[0]) && isExistsPropGroup(sGroupName ) )&& !"有".equals(pEnumValues[0])) {
            mdf.setEnmValue("Yes`1~No`0");
            // 由于在装入pEnumValues的时候，没有计算真实的枚举值长度所以在这里再次循环一次，找到枚举值的最大下标
            String s = null;
            int i;
            // Finds the last non-null slot for the log message only; with no values at all i ends
            // at -1 and the logged length is 0.
            for (i = pEnumValues.length - 1; i >= 0; --i) {
                s = pEnumValues[i];
                if (s != null) {
                    break;
                }
            }
            logger.info(mdf.getAnotherName()+"."+mdf.getName()+" 是[是否]类型，枚举长度为["+(i+1)+"]最后一个值为["+s +"]");
            return fDataType;
        }
        mdf.setEnmValue("Have`1~None`0");
        logger.info(mdf.getAnotherName()+"."+mdf.getName()+" 是有无类型");
        return fDataType;
    }
    /**
     * Exact match of the working group name against five fixed group names; fields grouped by
     * analyerExcel carry a "Specifications_" prefix.
     */
    private static boolean isExistsPropGroup(String sGroupName) {
        String []sPropGroupNames = new String[]{"人性化设计","创新科技","功能参数","领先科技","安全保护"};
        for(int i = 0; i < sPropGroupNames.length; i ++) {
            if(sPropGroupNames[i].equals(sGroupName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the type id and, unless the column is already INTEGER, takes the SQL type and
     * default length from MetaDataConstants.DATA_TYPES, then resizes enum types 6, 7 and 9 from
     * their values.
     */
    private static void setDBType(MetaViewField mdf, int fDataType) throws WCMException {
        mdf.setType(fDataType);
        // Keeps the INTEGER column and length chosen by dowithTrueOrFalseDataType.
        if(mdf.getDBType()==java.sql.Types.INTEGER){
            return;
        }
        
        MetaDataType mdt = MetaDataConstants.DATA_TYPES.getDataTypeById(fDataType);
        mdf.setDBType(mdt.getSqlDataType());
        int nMaxLength = mdt.getMaxLength();

        // 按枚举值获取最大长度
        if (fDataType == 6 || fDataType == 9 || fDataType == 7) {
            HashMap hm = mdf.getEnmValueMap(true);
            int n;
            if (hm != null && !hm.isEmpty()) {
                nMaxLength = 0;
                for (String s : (Collection<String>) hm.values()) {
                    n = (int) (CMyString.getBytesLength(s) * 1.6) + 5; // 留余量
                    if (fDataType == 9) nMaxLength += n; // 各个选项是同等存在的
                    else if (n > nMaxLength) nMaxLength = n; // 仅同一时间显示1个文本，所以只保留最大值
                }
            }
        }
        mdf.setLength(nMaxLength);
    }

    /**
     * Joins the first _nEnumsSize values with "~", e.g. "S","M","L" gives "S~M~L"; slot 0 is
     * always read, so the count must be at least 1.
     */
    private static String makeEnumValuesForWCM(String _pEnumValues[], int _nEnumsSize) {
        StringBuffer sb = new StringBuffer(_nEnumsSize * 12);
        sb.append(_pEnumValues[0]);
        for (int i = 1; i < _nEnumsSize; i++) {
            sb.append("~").append(_pEnumValues[i]);
        }
        return sb.toString();
    }
}
