/*
 * English builder of the same four kinds of default table, with fixed English labels and no
 * external ID field. Each table name and another-name starts with PRE_TABLE_NAME plus an
 * underscore. The prefix defaults to HUK in the static block, and callers may change it before
 * createDefaultTables. Each run clears the drop-statement buffer, creates the tables, and writes
 * the drop statements to a file named for the prefix.
 */
package com.calbedor.components.metadata.definition.excel;

import java.sql.Types;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import org.apache.log4j.Logger;

public class DefaultTabelsForHaierEN {
	
	private static Logger logger = Logger.getLogger(ExcelForStructImporter.class);	

	private static StringBuffer sbDropSQL = new StringBuffer();
	
	public static FieldInfos DEFAULT_FIELDS_GS = new FieldInfos();
	public static FieldInfos DEFAULT_FIELDS_SM;
	public static FieldInfos DEFAULT_FIELDS_FAQ;
	public static FieldInfos DEFAULT_FIELDS_DRIVE;
	/**
	 * This field is public and mutable, and only createDefaultTables reads it, so it must be set
	 * before that call.
	 */
	public static String PRE_TABLE_NAME;
	
	// first argument of register is the metadata field type, the fourth the JDBC type
	static {
		FieldInfo fi = DEFAULT_FIELDS_GS.register(3, "Title", "GName", Types.VARCHAR, 60);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);		
		fi = DEFAULT_FIELDS_GS.register(4, "Description", "GDesc", Types.VARCHAR, 140);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_GS.register(8, "Icon", "Icon", Types.VARCHAR, 20);
		
		DEFAULT_FIELDS_SM = new FieldInfos();
		fi = DEFAULT_FIELDS_SM.register(3, "Name", "GName", Types.VARCHAR, 80);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_SM.register(3, "File Name", "GFileName", Types.VARCHAR, 40);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_SM.register(11, "Publishing Date", "GPubDate", Types.TIMESTAMP, 40);	
		fi.setNotNull(true);
		fi.setInOutline(true);	
		fi = DEFAULT_FIELDS_SM.register(8, "File", "GFile", Types.VARCHAR, 20);	
		fi.setNotNull(true);
		fi.setInOutline(true);	
		
		DEFAULT_FIELDS_FAQ = new FieldInfos();
		fi = DEFAULT_FIELDS_FAQ.register(3, "Question", "FName", Types.VARCHAR, 80);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_FAQ.register(4, "Answer", "FFileName", Types.VARCHAR, 2000);		
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setSearchField(true);

		DEFAULT_FIELDS_DRIVE = new FieldInfos();
		fi = DEFAULT_FIELDS_DRIVE.register(3, "Name", "DName", Types.VARCHAR, 80);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_DRIVE.register(6, "Operating System", "DOS", Types.INTEGER, 0);
		fi.setEnumValues("Windows XP`1~Windows Visto`2~Windows 7`3~Other`4");
		fi.setNotNull(true);
		fi.setInOutline(true);		
		fi = DEFAULT_FIELDS_DRIVE.register(3, "File Path", "DFilePath", Types.VARCHAR,300);
		fi.setNotNull(true);
		fi.setInOutline(true);	
		
		// A caller that assigns PRE_TABLE_NAME triggers this block first, so the caller's value
		// replaces this default rather than the other way round.
		PRE_TABLE_NAME = "HUK";
		
		// Parallel to pTableAnotherNames and pTableNames; index 1 is the manual set, which
		// createDefaultTables may skip.
		pDefaultFields = new FieldInfos[]{DEFAULT_FIELDS_GS, DEFAULT_FIELDS_SM, DEFAULT_FIELDS_FAQ, DEFAULT_FIELDS_DRIVE};
	}

	/**
	 * Copies the flags, the label as another-name, the key as name and both type codes; the enum
	 * string is set only when it is non-null.
	 */
	private static MetaViewField createDBFieldFromDataType(FieldInfo fi) throws WCMException {
		MetaViewField viewField = MetaViewField.createNewInstance();
		if(fi.getEnumValues()!=null)
			viewField.setEnmValue(fi.getEnumValues());
		viewField.setNotNull(fi.isNotNull());
		viewField.setHidden(fi.isHidden());
		viewField.setInOutline(fi.isInOutline());
		viewField.setTitleField(fi.isTitle());
		viewField.setSearchField(fi.isSearchField());
		viewField.setAnotherName(fi.getDataTypeDesc());
		viewField.setName(fi.getKey());

		viewField.setType(fi.getDataType());
		viewField.setDBType(fi.getSqlDataType());
		return viewField;
	}
	
	public static String[] pTableAnotherNames = new String[]{
		"Product Overview", 
		"Manual", 
		"FAQ", 
		"Driver"};
	public static String[] pTableNames = new String[]{"Overview", "Manual",
		 "FAQ", "DRIVER"};
	/**
	 * The drop line uses the name as passed in, which already carries the prefix, e.g. "drop table
	 * WCMMetaTableHUK_FAQ;".
	 */
	private static MetaDBTable createTable(String sTableAnotherName, String sTableName, FieldInfos pFields) throws WCMException {
		sbDropSQL.append("drop table WCMMetaTable" + sTableName + ";");
		sbDropSQL.append("\n");
		
		IMetaDataDefMgr metaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
	      User loginUser = User.findByName("admin");

		MetaDBTable table =  MetaDBTable.createNewInstance();
		table.setAnotherName(sTableAnotherName);
		table.setName(sTableName);
		metaDataDefMgr.save(loginUser, table);	      

		MetaView view = createViewFrom(table);
		metaDataDefMgr.save(loginUser, view);
		
		for(int i=0;i<pFields.getDataTypesCount();i++){
			FieldInfo fi = pFields.getDataTypeAt(i);
			MetaViewField viewField = createDBFieldFromDataType(fi);
			try{
				metaDataDefMgr.save(loginUser, view, viewField);
			}
			catch (Exception e) {
				metaDataDefMgr.delete(loginUser, table);
				logger.error(I18NMessage.get(DefaultTabelsForHaierEN.class,"DefaultTabelsForHaierEN.label1","处理字段出现异常！[")+sTableAnotherName+"."+sTableName+
						"."+viewField.getAnotherName()+"."+viewField.getName()+"]", e);
				break;
			}			
		}
		return table;
	}
	public static FieldInfos[] pDefaultFields;
	public static void createDefaultTables() throws Exception{
		// The buffer is cleared for each run, so calls with different prefixes produce separate
		// drop lists.
		sbDropSQL.setLength(0);
		for(int i=0;i<pTableAnotherNames.length;i++){
			// Only the HUK prefix, in any case, gets the manual table. With prefix "HUS" the run
			// creates HUS_Overview, HUS_FAQ and HUS_DRIVER, with another-names such as
			// "HUS_Product Overview".
			if(!PRE_TABLE_NAME.equalsIgnoreCase("HUK"))
				if(pTableAnotherNames[i].equalsIgnoreCase("Manual"))	//说明书
					continue;
			createTable(PRE_TABLE_NAME+"_"+pTableAnotherNames[i], PRE_TABLE_NAME+"_"+pTableNames[i], pDefaultFields[i]);
		}
		
		// The file name includes the prefix, and the content holds the drop lines of this run
		// only.
		CMyFile.writeFile("c:\\drop_default_tables_"+PRE_TABLE_NAME+".sql", sbDropSQL.toString());
	}
	
	/**
	 * The view takes the table's name, uses its another-name as the description, and has the table
	 * as its main table.
	 */
	private static MetaView createViewFrom(MetaDBTable table) throws WCMException{
		MetaView view =  MetaView.createNewInstance();
		view.setMainTable(table);
		view.setDesc(table.getAnotherName());
		view.setName(table.getName());
		return view;
	}
}
