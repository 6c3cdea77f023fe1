/*
 * Defines four fixed field sets and, when asked, creates one metadata table per set through the
 * metadata definition manager, with a view over that table and one view field per registered
 * field. The static block fills the field sets with localized labels. pTableAnotherNames,
 * pTableNames and pDefaultFields are parallel arrays indexed alike, so entry i of each describes
 * one table. Each created table also adds a drop statement to a class-wide buffer, which
 * createDefaultTables writes to a fixed file.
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

public class DefaultTabelsForHaier {
	
	private static Logger logger = Logger.getLogger(ExcelForStructImporter.class);	

	/**
	 * This buffer is class-wide and never cleared, so it holds every drop line recorded since the
	 * class was loaded.
	 */
	private static StringBuffer sbDropSQL = new StringBuffer();
	
	/**
	 * This set is created at its declaration, which runs before the static block below that
	 * registers into it; the other three sets are created inside the block.
	 */
	public static FieldInfos DEFAULT_FIELDS_GS = new FieldInfos();
	public static FieldInfos DEFAULT_FIELDS_SM;
	public static FieldInfos DEFAULT_FIELDS_FAQ;
	public static FieldInfos DEFAULT_FIELDS_DRIVE;
	
	// first argument of register is the metadata field type, the fourth the JDBC type
	static {
		// The overview set has a required title field that is shown in the outline and is
		// searchable, a searchable description, an icon, and an integer external ID shown in the
		// outline.
		FieldInfo fi = DEFAULT_FIELDS_GS.register(3, 
				I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label1","标题"), "GName", Types.VARCHAR, 60);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);		
		fi = DEFAULT_FIELDS_GS.register(4, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label2","描述"), "GDesc", Types.VARCHAR, 140);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_GS.register(8, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label3","图标"), "Icon", Types.VARCHAR, 20);

		fi = DEFAULT_FIELDS_GS.register(1, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"), "HOutputId", Types.INTEGER, 0);
		fi.setInOutline(true);
		
		DEFAULT_FIELDS_SM = new FieldInfos();
		fi = DEFAULT_FIELDS_SM.register(3, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label5","名称"), "GName", Types.VARCHAR, 80);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_SM.register(3, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label6","文件名"), "GFileName", Types.VARCHAR, 40);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setSearchField(true);
		// The publish date is the only TIMESTAMP field among the default sets.
		fi = DEFAULT_FIELDS_SM.register(11, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label7","发布日期"), "GPubDate", Types.TIMESTAMP, 40);	
		fi.setNotNull(true);
		fi.setInOutline(true);	
		fi = DEFAULT_FIELDS_SM.register(8, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label8","说明书文件"), "GFile", Types.VARCHAR, 20);
		fi.setNotNull(true);
		fi.setInOutline(true);	
		fi = DEFAULT_FIELDS_SM.register(1, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"), "HOutputId", Types.INTEGER, 0);
		
		DEFAULT_FIELDS_FAQ = new FieldInfos();
		fi = DEFAULT_FIELDS_FAQ.register(3, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label9","问题"), "FName", Types.VARCHAR, 80);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_FAQ.register(4, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label10","答案"), "FFileName", Types.VARCHAR, 2000);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_FAQ.register(1, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"), "HOutputId", Types.INTEGER, 0);

		DEFAULT_FIELDS_DRIVE = new FieldInfos();
		fi = DEFAULT_FIELDS_DRIVE.register(3, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label11","驱动名称"), "DName", Types.VARCHAR, 80);
		fi.setNotNull(true);
		fi.setInOutline(true);
		fi.setTitle(true);
		fi.setSearchField(true);
		fi = DEFAULT_FIELDS_DRIVE.register(6, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label12","操作系统"), "DOS", Types.INTEGER, 0);
		// The enum string lists entries separated by ~, each pairing a label with a numeric code
		// by a backquote; it passes unchanged to the view field.
		fi.setEnumValues(I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label13","Windows XP`1~Windows Visto`2~Windows 7`3~其它`4"));
		fi.setNotNull(true);
		fi.setInOutline(true);		
		fi = DEFAULT_FIELDS_DRIVE.register(3, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label14","下载路径"), "DFilePath", Types.VARCHAR,300);
		fi.setNotNull(true);
		fi.setInOutline(true);	
		fi = DEFAULT_FIELDS_DRIVE.register(1, I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"), "HOutputId", Types.INTEGER, 0);
		
		// The order here must match pTableAnotherNames and pTableNames: index 0 is the overview, 1
		// the manual, 2 the FAQ and 3 the driver.
		pDefaultFields = new FieldInfos[]{DEFAULT_FIELDS_GS, DEFAULT_FIELDS_SM, DEFAULT_FIELDS_FAQ, DEFAULT_FIELDS_DRIVE};
	}

	/**
	 * Maps one FieldInfo to a new view field. It copies the flags, sets the enum string only when
	 * one is present, uses the label as the another-name and the key as the field name, and
	 * carries over both the metadata type and the JDBC type.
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
		I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label15","产品概述"), 
		I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label16","说明书"), 
		I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label17","常见问题"), 
		I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label18","驱动下载")};
	public static String[] pTableNames = new String[]{"HCN_CHAN_PING_GAI_SU", "HCN_SHUO_MIN_SHU",
		"HCN_FAQ", "HCN_DRIVER"};
	/**
	 * Saves the table, then a view over it, then each field of pFields in registration order, all
	 * as the admin user. The drop line is appended before anything is saved, e.g. "drop table
	 * WCMMetaTableHCN_FAQ;" for HCN_FAQ, so it is recorded even if a later save fails.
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
			// A failed field save deletes the whole table and ends the loop, so the remaining
			// fields are not attempted; the table object is still returned to the caller.
			try{
				metaDataDefMgr.save(loginUser, view, viewField);
			}
			catch (Exception e) {
				metaDataDefMgr.delete(loginUser, table);
				logger.error(I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label19","处理字段出现异常！[")+sTableAnotherName+"."+sTableName+
						"."+viewField.getAnotherName()+"."+viewField.getName()+"]", e);
				break;
			}			
		}
		return table;
	}
	/**
	 * The static block assigns this field. Because there is no initializer here, initialization in
	 * textual order does not overwrite that assignment.
	 */
	public static FieldInfos[] pDefaultFields;
	/**
	 * Creates the four tables in array order, then writes the accumulated drop statements to a
	 * fixed file on the C: drive.
	 */
	public static void createDefaultTables() throws Exception{
		for(int i=0;i<pTableAnotherNames.length;i++)
			createTable(pTableAnotherNames[i], pTableNames[i], pDefaultFields[i]);
		CMyFile.writeFile("c:\\drop_default_tables.sql", sbDropSQL.toString());
	}
	
	/**
	 * The view takes its name from the table name and its description from the table's
	 * another-name, with the table as its main table.
	 */
	private static MetaView createViewFrom(MetaDBTable table) throws WCMException{
		MetaView view =  MetaView.createNewInstance();
		view.setMainTable(table);
		view.setDesc(table.getAnotherName());
		view.setName(table.getName());
		return view;
	}
}
