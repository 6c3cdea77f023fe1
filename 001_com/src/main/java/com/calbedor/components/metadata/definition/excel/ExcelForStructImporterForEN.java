/*
 * Builds content-metadata tables from an Excel workbook where each sheet describes one product
 * category's parameters. analyerExcel walks the sheets. For each one it locates the header row and
 * the columns for input format, required flag and personal parameters, then turns each data row
 * into a MetaViewField, inferring the field type and enumeration values from the cells.
 * createTable saves a table and view through IMetaDataDefMgr. It adds the DEFAULT_FIELDS first and
 * then the sheet fields, and places fields in nested field groups built from underscore-separated
 * group names. Every table appends a drop statement to the shared sbDropSQL buffer, which is
 * written to a file after all sheets are processed.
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
 * Every member is static, so the switches and the drop-SQL buffer below are shared by all callers
 * in the same JVM.
 */
public class ExcelForStructImporterForEN implements IExcelForStructImporter
{

	/**
	 * When false, sheets are parsed and logged but createTable is never called.
	 */
	static public boolean CREATE_TABLE = true;
	/**
	 * When true, createTable stores each table's name-to-description map to a file.
	 */
	static public boolean bRecordResult = false;
	/**
	 * When true, dowithRadio, dowithCheckbox and dowithSelect log extra diagnostics about doubtful
	 * enumeration values.
	 */
	static public boolean VALIDATE_DATA = false;
	/**
	 * Collects one drop statement per created table across the whole run; nothing in this class
	 * clears it, so repeated runs in one JVM accumulate statements.
	 */
	private static StringBuffer sbDropSQL = new StringBuffer();
	private static Logger logger = Logger.getLogger(ExcelForStructImporterForEN.class);
	/**
	 * Fields added to every generated table before the sheet's own fields; filled once by the
	 * static block below.
	 */
	public static FieldInfos DEFAULT_FIELDS = new FieldInfos();
	
	/**
	 * Prefix for generated table names and for the view descriptions searched in
	 * createViewFieldFromDataType; it is public and mutable, so changing it renames both.
	 */
	public static String PRE_TABLE_NAME = "HUK";
	/**
	* 系统默认的字段列表
	*/
	static{
		
		// Group names containing one underscore, such as the basic-information ones below, become
		// a child group under the part before the underscore when the table is built (see
		// createFieldGroup).
		FieldInfo fieldInfo = DEFAULT_FIELDS.register(3, "Name", "PName", 12, 100, "Specifications", null);
		fieldInfo.setNotNull(true);
		fieldInfo.setTitle(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);
		
		fieldInfo = DEFAULT_FIELDS.register(3, "Model No", "ModelNo", 12, 30, "Specifications", null);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);

		// 2005 is java.sql.Types.CLOB, so this field is registered with no length limit.
		fieldInfo = DEFAULT_FIELDS.register(12, "Features", "Special",2005, 0, "Features", null);
		fieldInfo.setInSerailMode(false);
		
		DEFAULT_FIELDS.register(3, "Product Code", "PCode", 12, 30, "Specifications", null);
		DEFAULT_FIELDS.register(3, "Tag", "PKeywords", 12, 120, "Specifications", null);
		
		// The enumeration string pairs each label with a stored value, separated by `, and
		// separates entries with ~.
		fieldInfo = DEFAULT_FIELDS.register(6, "Out of the Market", "PExpire", 4, 1, "Specifications_Basic Information", null);
		fieldInfo.setEnumValues("Yes`1~No`0");
		fieldInfo = DEFAULT_FIELDS.register(6, "On the market", "PSale", 4, 1, "Specifications_Basic Information", null);
		fieldInfo.setEnumValues("Yes`1~No`0");
		fieldInfo = DEFAULT_FIELDS.register(11, "Period of Validity", "PSaleValid", 93, 0, "Specifications_Basic Information", null);
		fieldInfo = DEFAULT_FIELDS.register(6, "Marketing Activities", "PPromotion", 4, 1, "Specifications_Basic Information", null);
		fieldInfo.setEnumValues("Yes`1~No`0");
		DEFAULT_FIELDS.register(11, "Period of Validity", "PPromotionValid", 93, 0, "Specifications_Basic Information", null);
		DEFAULT_FIELDS.register(3, "Activities URL", "PPromotionURL", 12, 200, "Specifications_Basic Information", null);

		// These hidden counter fields have no group and are excluded from serial-product tables by
		// setInSerailMode(false).
		fieldInfo = DEFAULT_FIELDS.register(1, "评论次数", "CommentCount", java.sql.Types.INTEGER, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(1, "浏览次数", "ClickCount", java.sql.Types.INTEGER, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(1, "收藏次数", "FavCount", java.sql.Types.INTEGER, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(1, "被分享次数", "ShareCount", java.sql.Types.INTEGER, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(1, "点击购买次数", "WBuyCount", java.sql.Types.INTEGER, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(1, "推荐度", "Suggest", java.sql.Types.FLOAT, 0);
		fieldInfo.setHidden(true);
		fieldInfo.setInSerailMode(false);

		// Choice of layout for the overview section, stored as an INTEGER code.
		fieldInfo = DEFAULT_FIELDS.register(6, "Layout", "OutlineViewMode", java.sql.Types.INTEGER, 0, "Overview", null);
		fieldInfo.setEnumValues("Picture&Text`1~Text&Description`2~Only Text`3");
		fieldInfo.setInSerailMode(false);
		
		// Type-14 fields carry a related-view name; createViewFieldFromDataType resolves it to a
		// view id at table-creation time.
		fieldInfo = DEFAULT_FIELDS.register(14, "Overview", "Outline", 12, 50, "Overview", DefaultTabelsForHaierEN.pTableAnotherNames[0]);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(14, "Manual", "Book", 12, 50, "Manual", DefaultTabelsForHaierEN.pTableAnotherNames[1]);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(14, "FAQ", "FAQ", 12, 120, "FAQ", DefaultTabelsForHaierEN.pTableAnotherNames[2]);
		fieldInfo.setInSerailMode(false);
		fieldInfo = DEFAULT_FIELDS.register(14, "Driver", "Driver", 12, 255, "Driver", DefaultTabelsForHaierEN.pTableAnotherNames[3]);
		fieldInfo.setInSerailMode(false);
		// Limits this field to tables whose display name is one of these; createTable and
		// createSerialTable skip it elsewhere via isForTableAnotherNames.
		fieldInfo.setForTableAnotherNames(new String[]{"笔记本系列","一体机","台式机","数码摄像机"});
	}
	/**
	 * Returns null without reading the file; sheet structures are imported only through the static
	 * analyerExcel.
	 */
	@Override
	public MetaViews createViewsFromExcel(String _sExcelFileNameForStructure) throws WCMException {
		return null;
	}
	@Override
	public MetaViews createViewsFromExcel(String _sExcelFileNameForStructure, int _nImportMode) throws WCMException
	{
		return null;
	}
	/**
	 * Reads every sheet of the workbook, converts its parameter rows into fields and creates one
	 * table per sheet that yields at least one field. Parsing errors for a sheet or row are logged
	 * and skipped rather than thrown, but failures while opening the workbook or creating tables
	 * propagate.
	 */
	public static void analyerExcel(String _sExcelFile)throws Exception
	{
		logger.info("=========="+_sExcelFile+".............=========");
		Workbook workbook = Workbook.getWorkbook(new FileWrapper(new FileService(_sExcelFile)));
		Sheet sheet ;
		Cell[] pCell = null;
		int nRowCount = 0;
		String sName = null;
		int nRowIndex = 0;
		int nStartRowIndex = 0;
		ArrayList arDBFields = null;
		MetaViewField dbField = null;
		ArrayList arFieldNames = null;
		String sTableName = null;
		String sSheetName = null;
		int nDataTypeIndex = -1;
		int nRequireIndex = -1;
		int nPersonalIndex = -1;
		StringBuffer sbResult = new StringBuffer();
		String preSheetName = "";
		String sCurrGroupName = "";
		String sTemp = null;
		String sFieldName = null;
		int nCount = 0;
		for(int nSheetIndex = 0,nSheetCount=workbook.getNumberOfSheets(); nSheetIndex < nSheetCount; nSheetIndex++){
			sheet = workbook.getSheet(nSheetIndex);
			preSheetName= sheet.getName();
			logger.info("=========="+preSheetName+"=========");
			// Returns the index of the row after the header row, or -1 if no header is found
			// within the first 40 rows; such sheets are skipped.
			nStartRowIndex = caculateStartIndex(sheet);
			if(nStartRowIndex>=0)
			{
				// The header row holds the column titles that locate the format, required and
				// personal columns for all data rows of this sheet.
				pCell = sheet.getRow(nStartRowIndex-1);//{必填项}
				nDataTypeIndex = caculateDataTypeCellIndex(pCell);
				if(nDataTypeIndex<0){
					logger.error("【"+sheet.getName()+"】找不到定义输入项格式的列！！！！！");
				}else{
					// Both the format column and the required column must exist; the personal
					// column is optional and stays -1 when absent.
					nRequireIndex = caculateRequireCellIndex(pCell);
					if(nRequireIndex<0){
						logger.error("【"+sheet.getName()+"】找不到定义必填项的列！！！！！");
					}else{
						nPersonalIndex = caculatePersonalCellIndex(pCell);
						sSheetName = sheet.getName();
						// Example: a sheet named "TV & Audio" becomes PRE_TABLE_NAME +
						// "_TV___Audio", because '&' and each space are replaced by '_'.
						sName = PRE_TABLE_NAME+"_"+sSheetName.replace('&','_').replace(' ','_');
						sTableName = sName;
						// An over-long name is only logged; the table is still created with it.
						if(sTableName.length()>57)
							logger.error("["+sTableName+"]长度超长！");
						
						sCurrGroupName = "";
						// Reset per sheet so group carry-over and name de-duplication never cross
						// sheet boundaries.
						arDBFields = null;
						arFieldNames = null;
						sbResult = new StringBuffer() ;
						nRowCount = sheet.getRows();
						for(nRowIndex=nStartRowIndex; nRowIndex<nRowCount; nRowIndex++){
							if(arFieldNames==null || arDBFields==null ){
								arFieldNames = new ArrayList(nRowCount);
								arDBFields = new ArrayList(nRowCount);
							}
							pCell = sheet.getRow(nRowIndex);
							// A row counts as a parameter only if it has more than two cells and a
							// non-empty display name in column 1.
							if(pCell==null) continue;
							if(pCell.length<=2) continue;
							if(!(pCell[1].getType() != CellType.EMPTY)) continue;  
							{
								// Column 0 holds the group name only on the first row of each
								// group; later rows inherit the last non-empty value.
								sTemp = pCell[0].getContents().trim();
								if(sTemp.length()>0)sCurrGroupName = sTemp;
							 
								// A null result means an unrecognised input format; the row is
								// logged with its 1-based number and dropped.
								dbField = converToFieldFromRow(sCurrGroupName,pCell,nDataTypeIndex,nRequireIndex, nPersonalIndex);
								if(dbField==null){
									logger.error("解析错误["+sheet.getName()+"]第["+(nRowIndex+1)+"]行");
									continue;
								}
								// Prefixing places every sheet group under a common parent group.
								// With an empty group this becomes "Specifications_", which
								// split("_") turns into a single top-level "Specifications" group.
								dbField.setProperty("GroupName","Specifications_" + sCurrGroupName,false);
							 
								sFieldName = dbField.getName();
							 
								// Case-sensitive de-duplication within the sheet: a second "Power"
								// becomes "Power1", a third tries "Power1", finds it taken and
								// becomes "Power2".
								nCount = 1;
								while(arFieldNames.indexOf(sFieldName)>=0){
									sFieldName = dbField.getName()+nCount;
									nCount++;
								}
								if(nCount>1)dbField.setName(sFieldName);
								arFieldNames.add(dbField.getName());
								arDBFields.add(dbField);
								logger.debug(sTableName+"."+sCurrGroupName+"."+dbField.getAnotherName()+":["+dbField.getName()+"]");
							}
						}
						if(sbResult.length()>0&&bRecordResult){
						}
						// arDBFields stays null when no data row was reached, so empty sheets
						// create no table.
						if(arDBFields!=null&&!arDBFields.isEmpty()&&CREATE_TABLE)
							createTable(sName,sTableName, arDBFields);
					}
				}
			}
			logger.info("=========="+preSheetName+" end!=========");
		}

		workbook.close();
		logger.info("=========="+_sExcelFile+" end !=========");
		// The drop script covers every table created in this run, including the serial tables made
		// by createSerialTable.
		CMyFile.writeFile("c:\\drop_table_from_excel_"+PRE_TABLE_NAME+".sql",sbDropSQL.toString());
	}
	/**
	 * Exact match against a fixed list of category names; a match makes createTable skip
	 * non-serial default fields and build a companion serial table.
	 */
	private static boolean isSerialProduct(String _sName){
		String[] pSerialName = new String[]{"空调","笔记本","一体机","台式机","燃气灶"};
		for(int i=0; i<pSerialName.length; i++){
			if(pSerialName[i].equals(_sName))return true;
		}
		return false;
	}
	/**
	 * Creates the companion serial table for a serial product. It receives the default fields
	 * allowed for this table name, whatever their serial-mode flag, plus one relation field
	 * pointing at the product view whose id is passed in.
	 */
	private static MetaDBTable createSerialTable(String _sTableAnotherName, String _sTableName, int _nProductViewId)throws WCMException{
		
		sbDropSQL.append("drop table WCMMetaTable"+_sTableName+";");
		sbDropSQL.append("\n");
		IMetaDataDefMgr oMetaDataDefMgr = (IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
		
		User currUser = User.findByName("admin");
		MetaDBTable currTable = MetaDBTable.createNewInstance();
		currTable.setAnotherName(_sTableAnotherName);
		currTable.setName(_sTableName);
		oMetaDataDefMgr.save(currUser,currTable);

		MetaView view = createViewFrom(currTable);
		view.setProperty("TEMPLATEPATH","template1");	

		oMetaDataDefMgr.save(currUser,view);

		HashMap hGroupIds = new HashMap();
		MetaViewField dbField ;
		int nSize = DEFAULT_FIELDS.getDataTypesCount();
		for(int i=0; i<nSize; i++){
			FieldInfo fieldInfo = DEFAULT_FIELDS.getDataTypeAt(i);
			dbField = createViewFieldFromDataType(DEFAULT_FIELDS.getDataTypeAt(i));
			
			// Display names are renamed before the table-name filter is applied, so the rename
			// happens even for fields that are then skipped.
			if("产品型号".equals(dbField.getAnotherName()))dbField.setAnotherName("系列型号");
			else if("产品名称".equals(dbField.getAnotherName()))dbField.setAnotherName("系列名称");
			// Only the table-name filter applies here; the serial-mode filter used in createTable
			// is not checked.
			if(!fieldInfo.isForTableAnotherNames(_sTableAnotherName))continue;
	 
			dowithGroupName(currUser,dbField,hGroupIds,view);

			try
			{
				// If a save fails, the whole table is deleted and the default-field loop stops.
				oMetaDataDefMgr.save(currUser,view, dbField);
			}
			catch(Exception e)
			{
				oMetaDataDefMgr.delete(currUser,currTable);
				logger.error("处理字段出现异常！["+_sTableAnotherName+"."+_sTableName+"."+dbField.getAnotherName()+"."+dbField.getName()+"]",e);
				break;
			}
		}
		// Type-14 field holding the model list; RELATIONVIEWID ties it to the product view created
		// by createTable.
		dbField = MetaViewField.createNewInstance();
		dbField.setAnotherName("型号列表");
		dbField.setName("XINHAO");
		dbField.setDBType(java.sql.Types.VARCHAR);
		dbField.setLength(120);
		dbField.setType(14);
		dbField.setProperty("GroupName","型号列表",false);
		dbField.setProperty("RELATIONVIEWID",_nProductViewId);
		
		dowithGroupName(currUser,dbField,hGroupIds,view);
		try
		{
			oMetaDataDefMgr.save(currUser,view, dbField);
		}
		catch(Exception e)
		{
			// A failure here deletes the table, but the method still returns the table object.
			oMetaDataDefMgr.delete(currUser,currTable);
			logger.error("处理字段出现异常！["+_sTableAnotherName+"."+_sTableName+"."+dbField.getAnotherName()+"."+dbField.getName()+"]",e);
		}
		return currTable;
	}	
	/**
	 * Creates one table and view, first adding the default fields and then the sheet fields. Group
	 * ids are shared through hGroupIds and names are tracked in oResult, so sheet fields never
	 * reuse a default field's lower-cased name.
	 */
	private static MetaDBTable createTable(String _sTableAnotherName,String _sTableName,ArrayList _arDBFields) throws Exception
	{
		sbDropSQL.append("drop table WCMMetaTable"+_sTableName+";");
		sbDropSQL.append("\n");
		Properties oResult = new Properties();
		IMetaDataDefMgr oMetaDataDefMgr = (IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
		
		User currUser = User.findByName("admin");
		// Tested against the display name passed in, which analyerExcel builds with the
		// PRE_TABLE_NAME prefix.
		boolean bSerialProduct = isSerialProduct(_sTableAnotherName);
		MetaDBTable currTable = MetaDBTable.createNewInstance();
		currTable.setAnotherName(_sTableAnotherName);
		currTable.setName(_sTableName);
		oMetaDataDefMgr.save(currUser,currTable);

		MetaView view = createViewFrom(currTable);
		view.setProperty("TEMPLATEPATH","template1");	

		oMetaDataDefMgr.save(currUser,view);

		// Caches group name to group id for this view only, so each group is created once per
		// table.
		HashMap hGroupIds = new HashMap();
		MetaViewField dbField ;
		int nSize = DEFAULT_FIELDS.getDataTypesCount();
		for(int i=0; i<nSize; i++){
			FieldInfo fieldInfo = DEFAULT_FIELDS.getDataTypeAt(i);
			dbField = createViewFieldFromDataType(fieldInfo);
			// Both filters are checked after the view field is built, so a skipped field still
			// runs its related-view lookup.
			if(bSerialProduct&&(!fieldInfo.isInSerailMode()))continue;//序列化产品的玩意没必要要。
			if(!fieldInfo.isForTableAnotherNames(_sTableAnotherName))continue;
	 
			dowithGroupName(currUser,dbField,hGroupIds,view);

			try
			{
				oMetaDataDefMgr.save(currUser,view, dbField);
			}
			catch(Exception e)
			{
				// A save failure deletes the table and leaves this loop; the sheet-field loop
				// below still runs.
				oMetaDataDefMgr.delete(currUser,currTable);
				logger.error("处理字段出现异常！["+_sTableAnotherName+"."+_sTableName+"."+dbField.getAnotherName()+"."+dbField.getName()+"]",e);
				break;
			}
			// Keys are lower-cased so the de-duplication below is case-insensitive against default
			// field names.
			oResult.put(dbField.getName().toLowerCase(),dbField.getAnotherName()+","+dbField.getType());

		}
		String sNewDBName;
		int nCount;
		int nSize1 = _arDBFields.size();
		for(int i=0; i<nSize1; i++){
			
			dbField = (MetaViewField)_arDBFields.get(i);
			if(dbField.getName().equals("型号")||dbField.getName().equals("产品型号")
				||dbField.getName().indexOf("退市")>=0)continue;
			dowithGroupName(currUser,dbField,hGroupIds,view);

			// Sheet field names are lower-cased and then suffixed if taken: "pname" clashing with
			// the default PName field becomes "pname1".
			sNewDBName = dbField.getName().toLowerCase();
			nCount=1;
			while(oResult.containsKey(sNewDBName)){
				sNewDBName = dbField.getName().toLowerCase()+nCount;
				nCount++;
			}
			dbField.setName(sNewDBName);
			try
			{
				oMetaDataDefMgr.save(currUser,view, dbField);
			}
			catch(Exception e)
			{
				oMetaDataDefMgr.delete(currUser,currTable);
				logger.error("处理字段出现异常！["+_sTableAnotherName+"."+_sTableName+"."+dbField.getAnotherName()+"."+dbField.getName()+"]",e);
				break;
			}
			oResult.put(sNewDBName,dbField.getAnotherName()+","+dbField.getType());
		}
		// Writes the lower-cased name to "description,type" map as a properties file for
		// inspection.
		if(bRecordResult)
			oResult.store(new FileService("d:\\Acme\\"+_sTableAnotherName+"_WCMMetaTable"+_sTableName+".txt").getOutputStream(), "");
		// The serial table relates back to this view through view.getId(), so the view must
		// already be saved at this point.
		if(bSerialProduct){
			createSerialTable(_sTableAnotherName+"系列",_sTableName+"_XL",view.getId());
		}
		return currTable;
	}
	/**
	 * Turns the temporary GroupName property into a FIELDGROUPID, creating the group on first use.
	 * Fields with no group name are saved ungrouped.
	 */
	private static void dowithGroupName(User currUser,MetaViewField dbField,HashMap hGroupIds,MetaView view)throws WCMException{

			String sCurrGroupName = dbField.getPropertyAsString("GroupName");
			// Removed before the field is saved; from here on the group is carried only by
			// FIELDGROUPID.
			dbField.removeProperty("GroupName");	
			if(CMyString.isEmpty(sCurrGroupName))
				return;
			Integer iGroupId = doFindAndCreateGroup(currUser,view,hGroupIds,sCurrGroupName);	
			dbField.setProperty("FIELDGROUPID",iGroupId.intValue());
	}
	/**
	 * Looks up a group id by its full name in the per-table cache and creates the group only on a
	 * miss, so repeated names share one group.
	 */
	private static Integer doFindAndCreateGroup(User _currUser,MetaView _currView,HashMap _hGroupIds,String _sCurrGroupName)throws WCMException{
		Integer iGroupId = (Integer)_hGroupIds.get(_sCurrGroupName);
		if(iGroupId==null){
			iGroupId = createFieldGroup(_currUser,_currView,_hGroupIds,_sCurrGroupName);
			_hGroupIds.put(_sCurrGroupName,iGroupId);
		}
		return iGroupId;
	}
	/**
	 * Creates one field group for the view. For "Specifications_Basic Information" the parent
	 * "Specifications" is found or created first through doFindAndCreateGroup, then a child named
	 * "Basic Information" is saved with that parent's id.
	 */
	private static Integer createFieldGroup(User _currUser,MetaView _view,HashMap _hGroupIds,String _sCurrGroupName)throws WCMException{
		String[] pGroupName = _sCurrGroupName.split("_");
		int nParentId = 0;
		// Only names with exactly one underscore get a parent; "A_B_C" splits into three parts and
		// becomes a top-level group named "C".
		if(pGroupName.length==2){
			nParentId = doFindAndCreateGroup(_currUser,_view,_hGroupIds,pGroupName[0]);
		}
		MetaViewFieldGroup group = MetaViewFieldGroup.createNewInstance();
		group.setMetaViewId(_view.getId());
		if(pGroupName.length>0)
			group.setGroupName(pGroupName[pGroupName.length-1]);
		group.setProperty("ParentId",nParentId);
		// An order of -1 is passed for every group created here.
		group.setOrder(-1);
		group.save(_currUser);
		return new Integer(group.getId());
	}
	/**
	 * The view takes the table's name and uses its display name as the description, which is the
	 * value createViewFieldFromDataType later searches by.
	 */
	private static MetaView createViewFrom(MetaDBTable currTable) throws WCMException
	{
		MetaView view = MetaView.createNewInstance();
		view.setMainTable(currTable);
		view.setDesc(currTable.getAnotherName());
		view.setName(currTable.getName());
		return view;
	}
	/**
	 * Copies one default FieldInfo into a new MetaViewField, including the temporary GroupName
	 * property and, for fields with a related-view name, the RELATIONVIEWID of the first view
	 * whose description matches.
	 */
	private static MetaViewField createViewFieldFromDataType(FieldInfo dataType) throws WCMException
	{
		MetaViewField dbField  = MetaViewField.createNewInstance();
		dbField.setAnotherName(dataType.getDataTypeDesc());
		dbField.setName(dataType.getKey());
		dbField.setType(dataType.getDataType());
		dbField.setDBType(dataType.getSqlDataType());
		// A non-positive length leaves the field's length unset, as for the CLOB and date
		// defaults.
		if(dataType.getMaxLength()>0)
			dbField.setLength(dataType.getMaxLength());
		dbField.setNotNull(dataType.isNotNull());
		dbField.setHidden(dataType.isHidden());
		dbField.setInOutline(dataType.isInOutline());
		dbField.setTitleField(dataType.isTitle());
		dbField.setSearchField(dataType.isSearchField());
		String sGroupName = dataType.getGroupName();
		if(!CMyString.isEmpty(sGroupName))
			dbField.setProperty("GroupName",sGroupName,false);
		if(dataType.getEnumValues()!=null){
			dbField.setEnmValue(dataType.getEnumValues());
		}

		String sRealViewName = dataType.getRelViewName();
		if(!CMyString.isEmpty(sRealViewName)){
			WCMFilter filter = new WCMFilter("","ViewDesc=?","");
			// "Manual" always uses the literal prefix, while other names follow PRE_TABLE_NAME;
			// the two differ only if PRE_TABLE_NAME is changed.
			if(sRealViewName.equalsIgnoreCase("Manual"))
				filter.addSearchValues("HUK_"+sRealViewName);
			else
				filter.addSearchValues(PRE_TABLE_NAME+"_"+sRealViewName);
			MetaViews views = MetaViews.openWCMObjs(null,filter);
			if(views.isEmpty()){
				logger.error("指定的视图【"+sRealViewName+"】不存在！！！");
			}else{
				// A missing view is only logged, and the field is saved without a relation.
				dbField.setProperty("RELATIONVIEWID",views.getIdAt(0));
			}
		}
		
		return dbField;
		
	}

	/**
	 * Scans the header row from column 2 for the input-format title (either of two labels);
	 * returns -1 when the row ends without a match.
	 */
	private static int caculateDataTypeCellIndex(Cell[] _pCell){
		int nDataTypeIndex = 2;
		while(true){
			if(_pCell[nDataTypeIndex].getContents().trim().equals("输入项格式")||
				_pCell[nDataTypeIndex].getContents().trim().equals("输入方式")	)
			return nDataTypeIndex;  //{输入项格式,必填,选填,个性化参数,调用方式,请参照以下类型}
			nDataTypeIndex ++;
			if(nDataTypeIndex>=_pCell.length)
				return -1;
		}
	}
	/**
	 * Returns the first column from index 2 whose title starts with the required-field label, or
	 * -1.
	 */
	private static int caculateRequireCellIndex(Cell[] _pCell){
		//{输入项格式,必填,选填,个性化参数,调用方式,请参照以下类型}
		int nRequireIndex = 2;
		while(true){
			if(_pCell[nRequireIndex].getContents().trim().startsWith("必填"))
			return nRequireIndex;  
			nRequireIndex ++;
			if(nRequireIndex>=_pCell.length)
				return -1;
		}
	}
	/**
	 * Returns the first column from index 2 whose title starts with the personal-parameter label,
	 * or -1; callers treat -1 as "no such column".
	 */
	private static int caculatePersonalCellIndex(Cell[] _pCell){
		//{输入项格式,必填,选填,个性化参数,调用方式,请参照以下类型}
		int nIndex = 2;
		while(true){
			if(_pCell[nIndex].getContents().trim().startsWith("个性"))
			return nIndex;  
			nIndex ++;
			if(nIndex>=_pCell.length)
				return -1;
		}
	}
	/**
	 * Finds the header row as the first row whose first three cells are all non-empty. It returns
	 * that row's index plus one, the first data row. Example: if row 0 is blank and row 1
	 * qualifies, the result is 2.
	 */
	private static int caculateStartIndex(Sheet _oCurrSheet){
			Cell[] pCell= null;
			int nStartRowIndex = 0;
			int nStartCount =  0;
			int nNotEmptyCount;
			while(true){
				nStartCount ++;
				// Looks at no more than 40 rows, so a header placed lower is never found.
				if(nStartCount>40)return -1;
				if(nStartRowIndex>=_oCurrSheet.getRows())return -1;
				// Post-increment means the returned value is already one past the header row.
				pCell = _oCurrSheet.getRow(nStartRowIndex++);
				if(pCell==null) continue;
				if(pCell.length<=3) continue;
				nNotEmptyCount = 0;
				while(true)
				{
					// Stops at the first empty cell; reaching three non-empty cells in a row
					// confirms a header.
					if(pCell[nNotEmptyCount++].getType() != CellType.EMPTY)
					{
						if(nNotEmptyCount>=3){
							return nStartRowIndex;
						}
						continue;
					}
					break;
				}
			}
	}
	/**
	 * Builds a column name from a display name. ASCII letters and digits are kept, '+' is dropped,
	 * anything from the first '(' or full-width '（' on is cut off, and other characters become '_'
	 * once a valid character has been seen. Example: "3D Sound (dB)" gives "n3D_Sound_". A name
	 * with no ASCII letters or digits gives "".
	 */
	private static String convertToDBName(String _sName){
		StringBuffer buff = new StringBuffer(128);
		char[] chars = _sName.toCharArray();
		char cTemp;
		boolean bFoundValidChar = false;
		for(int i=0,len=chars.length; i<len; i++){
			cTemp = chars[i];
			// Each digit before the first letter or digit has been kept gets an 'n' in front, so
			// the name never starts with a digit.
			if(!bFoundValidChar){
				//首字符不能是数字，改为n+字符串
				if(cTemp>='0'&&cTemp<='9')buff.append('n');
			}	
			if(cTemp=='（'||cTemp=='(') break;
			if(cTemp=='+')continue;
			if((cTemp>='0'&&cTemp<='9')||(cTemp>='a'&&cTemp<='z')||(cTemp>='A'&&cTemp<='Z')){
				bFoundValidChar = true;
				buff.append(cTemp);
				continue;
			}
			// Leading non-alphanumeric characters are dropped, but later ones, including trailing
			// ones, each become '_'.
			if(bFoundValidChar)buff.append('_');
		}
		return buff.toString();
	}
	/**
	 * Converts one sheet row into a field: column 1 is the display name, the required column sets
	 * not-null, and the format column chooses the type. Returns null for an unknown format.
	 */
	private static MetaViewField converToFieldFromRow(String _sCurrGroupName,Cell[] _pCell,int _nDataTypeIndex,
			int _nRequireIndex, int _nPersonalIndex)throws Exception{
		//{输入项格式,必填,选填,个性化参数,调用方式,请参照以下类型}
		MetaViewField dbField = new MetaViewField();
		if(!CMyString.isEmpty(_sCurrGroupName))
			dbField.setProperty("GroupName",_sCurrGroupName,false);
		String sAnotherName = _pCell[1].getContents().trim();
		dbField.setAnotherName(sAnotherName);
		
		//字段名称根据显示名称生成
		String sName = convertToDBName(sAnotherName);		
		// Names are cut to 30 characters, which can produce duplicates that analyerExcel then
		// resolves with numeric suffixes.
		if(sName.length()>30)		
		{	
			logger.warn("["+sAnotherName+"]"+"字段名["+sName+"]超长，需要截断");	
			sName = sName.substring(0,30);	
		}
		dbField.setName(sName);
		
		//{必填}
		boolean bRequire = false;
		// Rows shorter than the format or required column fall back to not required and an empty
		// format, which ends in the unknown-type branch.
		if(_pCell.length>_nRequireIndex)
			bRequire = isRequire(_pCell[_nRequireIndex].getContents().trim());
		dbField.setNotNull(bRequire);
		
		
		String sTypeName = "";
		if(_pCell.length>_nDataTypeIndex)
			sTypeName = _pCell[_nDataTypeIndex].getContents().trim().toLowerCase();
		// Both "radio" and "drop down list" formats use the radio handling, with default type 6.
		if(sTypeName.startsWith("radio")){
			dowithRadio(_pCell,dbField,_nDataTypeIndex,_nRequireIndex,_nPersonalIndex);
		}else if(sTypeName.startsWith("多选")||sTypeName.equals("勾选")){
			dowithCheckbox(_pCell,dbField,_nDataTypeIndex,_nRequireIndex,_nPersonalIndex);
		}else if(sTypeName.equals("text")|| sTypeName.equals("l输入项")||sTypeName.startsWith("文本输入")){
			// Plain text fields are type 3, with SQL type and length taken from the type table in
			// setDBType.
			setDBType(dbField, 3);
		}else if(sTypeName.startsWith("drop down list")){
			dowithRadio(_pCell,dbField,_nDataTypeIndex,_nRequireIndex,_nPersonalIndex);
		}else if(sTypeName.equals("dates")){
			setDBType(dbField, 11);
		}else if(sTypeName.equals("number")){
			dbField.setType(1);
			dbField.setDBType(java.sql.Types.FLOAT);
			dbField.setScale(3);
		}else{
			logger.error("没有穷举出【"+sAnotherName+"】的参数类型【"+sTypeName+"】！！！！！");
			return null;
		}
		return dbField;
	}

	/**
	 * Collects the enumeration values from _nEnumStartIndex into _pEnumValues and returns how many
	 * were found. Callers pass a 20-slot array, so a row may carry at most 20 values. When exactly
	 * one cell is found, it may be split into several values on a delimiter.
	 */
	private static int makeRealEnumValues(Cell[] _pCell, int _nEnumStartIndex,String[] _pEnumValues,String _sAnotherName){
		int nRelEnumCount = 0;
		int nEnumIndex = _nEnumStartIndex;
		String sValue = null;
		for(; nEnumIndex<_pCell.length; nEnumIndex++){
			sValue = _pCell[nEnumIndex].getContents().trim();
			// One empty cell is tolerated at the start position; an empty cell anywhere after it
			// ends the list.
			if(sValue.length()==0){
				if(nEnumIndex!=_nEnumStartIndex)break; //中间断了！
				continue;
			}
			// '~' separates entries in the joined enumeration string, so it is replaced by a space
			// inside values.
			sValue = sValue.replace('~',' ');
			_pEnumValues[nRelEnumCount++]=sValue;
		}

		if(nRelEnumCount!=1)
			return nRelEnumCount;

		sValue = _pEnumValues[0];
		// A lone "/" is kept as a single value; dowithRadio and the other handlers then treat it
		// as a yes/no field.
		if(sValue.equals("/"))return nRelEnumCount;
		//{额定电压/频率、感光元件尺寸、曝光补偿}这三个参数中的/不作为多值分隔符
		String[] pSepicalName = new String[]{"额定电压/频率","感光元件尺寸","曝光补偿"};
		int i;
		// Delimiters are tried in this order and only the first one present is used, so
		// "Red/Blue,Green" is split on '/' into "Red" and "Blue,Green".
		char[] pDelim = new char[]{'、','/',','};
		for(i=0; i<pDelim.length; i++){
			int nPos;
			char cDelim = pDelim[i];
			// For the three names listed above, '/' is part of the value, so only the other
			// delimiters are tried.
			if(cDelim=='/'){
				boolean bSpecail = false;
				for(int nSpecialIndex=0;nSpecialIndex<pSepicalName.length; nSpecialIndex++){
					if(_sAnotherName.equals(pSepicalName[nSpecialIndex])){
						bSpecail = true;
						break;
					}	
				}
				if(bSpecail){
					logger.info(_sAnotherName + " 是特殊参数，【"+_pEnumValues[0]+"】包含了/值，不是多值分隔符!");
					continue;
				}
			}
			nPos = sValue.indexOf(cDelim);
			if(nPos>=0){	
				logger.info("["+sValue+"]有可能是多个枚举值");
				String[] pValues = CMyString.split(_pEnumValues[0],String.valueOf(cDelim));
				int nSrcStartPos = 0;
				String sFirstValue = pValues[0];
				// For names starting with the channel label, a first value equal to one of the two
				// listed options is dropped: three parts give two values.
				if(_sAnotherName.startsWith("投放")){
					if("普投".equals(sFirstValue)||"全投 ".equals(sFirstValue)){
						logger.info(_sAnotherName + " 是投放渠道参数，忽略了【"+sValue+"】选项!");
						nSrcStartPos = 1;
					}
				}
				try
				{
					// Too many split parts overflow the 20-slot array; the sizes are logged and
					// the exception rethrown to the caller.
					System.arraycopy(pValues,nSrcStartPos,_pEnumValues,0,pValues.length-nSrcStartPos);
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					logger.error("Src.length["+pValues.length+"] _pEnumValues.lenght["+_pEnumValues.length+"] ["+_pEnumValues[0]+"]");
					throw e;
				}
				nRelEnumCount = pValues.length-nSrcStartPos;
				break;
			}
		}
		return nRelEnumCount;
	}
	/**
	 * Empty or "No" means optional and "*" or "Yes" means required; any other text is logged and
	 * treated as optional.
	 */
	private static boolean isRequire(String _sValue){
		if(CMyString.isEmpty(_sValue)||_sValue.equalsIgnoreCase("No"))
			return false;
		else if(_sValue.equals("*")||_sValue.equalsIgnoreCase("Yes"))
			return true;
		else logger.error("必填项的值["+_sValue+"]不在枚举值范围之内");
		return false;
	}
	/**
	 * An empty value counts as a yes/no marker, as do the listed affirmative words and the check
	 * mark.
	 */
	private static boolean isValueOfTrueOrFalse(String _sValue){
		if(CMyString.isEmpty(_sValue)||_sValue.equals("是")||_sValue.equals("√")||_sValue.equals("有")||_sValue.equalsIgnoreCase("Yes"))
			return true;
		return false;
	}
	/**
	 * Sets a single-choice field's type and enumeration from the cells after the format, required
	 * and personal columns. Default type is 6; rows that look like yes/no flags become INTEGER
	 * fields via dowithTrueOrFalseDataType.
	 */
	private static void dowithRadio(Cell[] _pCell,MetaViewField _dbField,int _nDataTypeIndex,int _nRequireIndex,int _nPersonalIndex) throws Exception{
		boolean bValidate = VALIDATE_DATA;
		String sAnotherName = _dbField.getAnotherName();
		int nCellCount = _pCell.length;
		int nEnumStartIndex = 0;
		// The values start after the later of the format and required columns, and after the
		// personal column if that comes later. Example: format 2, required 3, personal 5 gives
		// start 6.
		if(_nRequireIndex>_nDataTypeIndex)
			nEnumStartIndex = _nRequireIndex+1;
		else 
			nEnumStartIndex = _nDataTypeIndex+1;
		if(nEnumStartIndex<=_nPersonalIndex){
			nEnumStartIndex = _nPersonalIndex+1;
		}

		// With no cell left for values the field is given type 5 and no enumeration.
		if(nEnumStartIndex>=nCellCount){
			logger.error("【"+sAnotherName+"】的枚举值没有，不知是否是“是否选项”类型！");
			setDBType(_dbField,5);
			return;
		}
		String[] pEnumValues = new String[20];
		int nRelEnumCount = makeRealEnumValues(_pCell,nEnumStartIndex,pEnumValues,sAnotherName);

		int nDataType = 6;
		// 0 values, a single yes-like value or "/", or a yes-like first value among several each
		// make a yes/no field. Otherwise the values become the enumeration, for example
		// {"Red","Blue"} as "Red~Blue".
		switch(nRelEnumCount){
		case 0:
			nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
			if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值没有，不知是否是“是否选项”类型！");
			break;
		case 1:
			if(isValueOfTrueOrFalse(pEnumValues[0])||pEnumValues[0].equals("/")){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
			}else{
				nDataType = 6;
				_dbField.setEnmValue(pEnumValues[0]);
				if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是一个，但不是是否选项！【"+pEnumValues[0]+"】");
			}
			break;
		case 2:
			if(isValueOfTrueOrFalse(pEnumValues[0])){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
				break;
			}
			nDataType = 6;
			if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是两个，但不是是否选项！【"+pEnumValues[0]+"】");
			_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues,nRelEnumCount));
			break;
		default:
			if(isValueOfTrueOrFalse(pEnumValues[0])){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
				if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是"+nRelEnumCount+"个，有可能是否选项！第二个为【"+pEnumValues[1]+"】");
			}else{
				nDataType = 6;
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues,nRelEnumCount));
			}
			break;
		}
		// For yes/no fields the DB type is already INTEGER, so setDBType only records the type id.
		setDBType(_dbField,nDataType);
	}
	/**
	 * Same decision as dowithRadio, but the non-yes/no outcome is multi-choice type 9, whose
	 * length setDBType sums over all values.
	 */
	private static void dowithCheckbox(Cell[] _pCell,MetaViewField _dbField,int _nDataTypeIndex,int _nRequireIndex,int _nPersonalIndex) throws Exception{
		boolean bValidate = VALIDATE_DATA;
		String sAnotherName = _dbField.getAnotherName();
		int nCellCount = _pCell.length;
		int nEnumStartIndex = 0;
		if(_nRequireIndex>_nDataTypeIndex)
			nEnumStartIndex = _nRequireIndex+1;
		else 
			nEnumStartIndex = _nDataTypeIndex+1;
		if(nEnumStartIndex<=_nPersonalIndex){
			nEnumStartIndex = _nPersonalIndex+1;
		}

		if(nEnumStartIndex>=nCellCount){
			logger.error("【"+sAnotherName+"】的枚举值没有，不知是否是“是否选项”类型！");
			setDBType(_dbField,5);
			return;
		}
		String[] pEnumValues = new String[20];
		int nRelEnumCount = makeRealEnumValues(_pCell,nEnumStartIndex,pEnumValues,sAnotherName);

		int nDataType = 9;
		switch(nRelEnumCount){
		case 0:
			nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
			if(bValidate)logger.error("【"+sAnotherName+"】的枚举值没有，不知是否是“是否选项”类型！");
			break;
		case 1:
			if(isValueOfTrueOrFalse(pEnumValues[0])||pEnumValues[0].equals("/")){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
			}else{
				nDataType = 9;
				_dbField.setEnmValue(pEnumValues[0]);
				if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是一个，但不是是否选项！【"+pEnumValues[0]+"】");
			}
			break;
		case 2:
			if(isValueOfTrueOrFalse(pEnumValues[0])){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
				break;
			}
			nDataType = 9;
			if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是两个，但不是是否选项！【"+pEnumValues[0]+"】");
			_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues,nRelEnumCount));
			break;
		default:
			if(isValueOfTrueOrFalse(pEnumValues[0])){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
				if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是"+nRelEnumCount+"个，有可能是否选项！第二个为【"+pEnumValues[1]+"】");
			}else{
				nDataType = 9;
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues,nRelEnumCount));
			}
			break;
		}
		setDBType(_dbField,nDataType);
	}
	/**
	 * Same decision as dowithRadio, with type 7 as the non-yes/no outcome.
	 */
	private static void dowithSelect(Cell[] _pCell,MetaViewField _dbField,int _nDataTypeIndex,int _nRequireIndex,int _nPersonalIndex) throws Exception{
		boolean bValidate = VALIDATE_DATA;
		String sAnotherName = _dbField.getAnotherName();
		int nCellCount = _pCell.length;
		int nEnumStartIndex = 0;
		if(_nRequireIndex>_nDataTypeIndex)
			nEnumStartIndex = _nRequireIndex+1;
		else 
			nEnumStartIndex = _nDataTypeIndex+1;
		if(nEnumStartIndex<=_nPersonalIndex){
			nEnumStartIndex = _nPersonalIndex+1;
		}

		if(nEnumStartIndex>=nCellCount){
			logger.error("下拉项【"+sAnotherName+"】的枚举值没有，不知是否是“是否选项”类型！");
			setDBType(_dbField,5);
			return;
		}
		String[] pEnumValues = new String[20];
		int nRelEnumCount = makeRealEnumValues(_pCell,nEnumStartIndex,pEnumValues,sAnotherName);

		int nDataType = 7;
		switch(nRelEnumCount){
		case 0:
			nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
			if(bValidate)logger.error("下拉项【"+sAnotherName+"】的枚举值没有，不知是否是“是否选项”类型！");
			break;
		case 1:
			if(isValueOfTrueOrFalse(pEnumValues[0])||pEnumValues[0].equals("/")){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
			}else{
				nDataType = 7;
				_dbField.setEnmValue(pEnumValues[0]);
				if(bValidate)logger.error("下拉项【"+sAnotherName+"】的枚举值值是一个，但不是是否选项！【"+pEnumValues[0]+"】");
			}
			break;
		case 2:
			if(isValueOfTrueOrFalse(pEnumValues[0])){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
				break;
			}
			nDataType = 7;
			if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是两个，但不是是否选项！【"+pEnumValues[0]+"】");
			_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues,nRelEnumCount));
			break;
		default:
			if(isValueOfTrueOrFalse(pEnumValues[0])){
				nDataType = dowithTrueOrFalseDataType(_dbField,pEnumValues);
				if(bValidate)logger.error("【"+sAnotherName+"】的枚举值值是"+nRelEnumCount+"个，有可能是否选项！第二个为【"+pEnumValues[1]+"】");
			}else{
				nDataType = 7;
				_dbField.setEnmValue(makeEnumValuesForWCM(pEnumValues,nRelEnumCount));
			}
			break;
		}
		setDBType(_dbField,nDataType);
	}
	
	/**
	 * Makes a field a yes/no flag: the DB type becomes INTEGER and type 6 is returned. The
	 * enumeration is Have/None when the first value is "有", or "√" in one of the groups listed in
	 * isExistsPropGroup; otherwise it is Yes/No.
	 */
	private static int dowithTrueOrFalseDataType(MetaViewField _dbField,String[] _pEnumValues)throws WCMException{
		int nDataType = 6;
		_dbField.setDBType(java.sql.Types.INTEGER);
		if(_pEnumValues==null||_pEnumValues.length<=0)return nDataType;
		String sGroupName = _dbField.getPropertyAsString("GroupName");		
		// GroupName here is still the plain sheet group, because analyerExcel adds the
		// "Specifications_" prefix only after this conversion returns.
		if(!("√".equals(_pEnumValues[0])&&isExistsPropGroup(sGroupName))&&!"有".equals(_pEnumValues[0])){
			_dbField.setEnmValue("Yes`1~No`0");
			int i;
			String sLastValue = null;
			// Finds the last filled slot only for the log message, so the reported length is the
			// count of leading filled values.
			for(i=_pEnumValues.length-1; i>=0; i--){
				sLastValue = _pEnumValues[i];
				if(sLastValue!=null)break;	
			}
			logger.info(_dbField.getAnotherName()+"."+_dbField.getName()+" 是[是否]类型，枚举长度为["+(i+1)+"]最后一个值为["+sLastValue+"]");

			return nDataType;
		}
		_dbField.setEnmValue("Have`1~None`0");	
		logger.info(_dbField.getAnotherName()+"."+_dbField.getName()+" 是有无类型");
		return nDataType;
	}
	/**
	 * Exact match against a fixed list of group names where a check mark means "has" rather than
	 * "yes".
	 */
	private static boolean isExistsPropGroup(String _sGroupName){
		String[] pGroupName = new String[]{"人性化设计","创新科技","功能参数","领先科技","安全保护"};
		for(int i=0; i<pGroupName.length; i++){
			if(pGroupName[i].equals(_sGroupName))return true;
		}
		return false;
	}
	/**
	 * Stores the type id and, unless the field is already INTEGER, sets the SQL type and length
	 * from MetaDataConstants.DATA_TYPES.
	 */
	private static void setDBType(MetaViewField _dbField,int _nDataTypeId)throws WCMException{
		_dbField.setType(_nDataTypeId);
		if(_dbField.getDBType()==java.sql.Types.INTEGER){
			return;
		}

		MetaDataType dataType = MetaDataConstants.DATA_TYPES.getDataTypeById(_nDataTypeId);
		_dbField.setDBType(dataType.getSqlDataType());
		int nMaxLength = dataType.getMaxLength();
		// For choice types 6, 7 and 9 with an enumeration, the length is derived from the values
		// instead of the type's default.
		if(_nDataTypeId!=5&&(_nDataTypeId==9||_nDataTypeId==6||_nDataTypeId==7)){
			HashMap hEnumValues = _dbField.getEnmValueMap(true);
			if(hEnumValues!=null&&!hEnumValues.isEmpty()){
				nMaxLength = 0;
				Iterator oIterator = hEnumValues.values().iterator();
				while(oIterator.hasNext()){
					String sValue = (String)oIterator.next();			
					// Each value takes (int)(bytes × 1.6) + 5: 3 bytes give 4 + 5 = 9 and 4 bytes
					// give 6 + 5 = 11.
					int nRealLength = (int)(CMyString.getBytesLength(sValue)*1.6)+5;
					// Multi-choice fields can hold several values, so their lengths are summed (9
					// + 11 = 20 above); single-choice fields take the largest (11).
					if(_nDataTypeId==9){
						nMaxLength+=nRealLength;
						continue;
					}
					if((nRealLength)>nMaxLength){
						nMaxLength =nRealLength;
					}
				}
			}
		}
		_dbField.setLength(nMaxLength);
	}
	
	/**
	 * Joins the first _nRelEnumCount values with '~'; {"Red","Blue"} becomes "Red~Blue". The
	 * caller must pass a count of at least 1, since slot 0 is always appended.
	 */
	private static String makeEnumValuesForWCM(String[] _pEnumValues, int _nRelEnumCount){
		StringBuffer sbEmValues = new StringBuffer(_nRelEnumCount*12);
		sbEmValues.append(_pEnumValues[0]);
		for(int i=1 ; i<_nRelEnumCount; i++){
			sbEmValues.append("~");
			sbEmValues.append(_pEnumValues[i]);
		}
		return sbEmValues.toString();	
	}
}
