/*
 * Sets up the same four default tables in English, with literal English labels and no HOutputId
 * field. Every table and view name is prefixed by the static PRE_TABLE_NAME. createDefaultTables
 * clears the shared drop-statement buffer and skips the Manual table for any prefix other than
 * HUK. It then creates the remaining tables through createTable and writes the drop script to a
 * file named after the prefix.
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

public class DefaultTabelsForHaierEN
{
	private static Logger logger = Logger.getLogger(ExcelForStructImporter.class);
	// 收集删除已建表的SQL语句
	private static StringBuffer sbDropSQL=new StringBuffer();
	/**
	 * Same layout as the localized GS set, but the labels are plain English strings rather than
	 * I18NMessage lookups.
	 */
	public static FieldInfos DEFAULT_FIELDS_GS=new FieldInfos();//GS
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_GS.register(3,"Title","GName",Types.VARCHAR,60);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);
		fieldInfo=DEFAULT_FIELDS_GS.register(4,"Description","GDesc",Types.VARCHAR,140);
		fieldInfo.setSearchField(true);
		DEFAULT_FIELDS_GS.register(8,"Icon","Icon",Types.VARCHAR,20);
	}
	
	public static FieldInfos DEFAULT_FIELDS_SM=new FieldInfos();//SM
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_SM.register(3,"Name","GName",Types.VARCHAR,80);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);
		fieldInfo=DEFAULT_FIELDS_SM.register(3,"File Name","GFileName",Types.VARCHAR,40);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);		
		fieldInfo=DEFAULT_FIELDS_SM.register(11,"Publishing Date","GPubDate",Types.TIMESTAMP,40);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);		
		fieldInfo=DEFAULT_FIELDS_SM.register(8,"File","GFile",Types.VARCHAR,20);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);		
	}
	
	public static FieldInfos DEFAULT_FIELDS_FAQ=new FieldInfos();//FAQ
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_FAQ.register(3,"Question","FName",Types.VARCHAR,80);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);		
		fieldInfo=DEFAULT_FIELDS_FAQ.register(4,"Answer","FFileName",Types.VARCHAR,2000);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);		
	}
	
	public static FieldInfos DEFAULT_FIELDS_DRIVE=new FieldInfos();//Driver
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_DRIVE.register(3,"Name","DName",Types.VARCHAR,80);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);		
		fieldInfo=DEFAULT_FIELDS_DRIVE.register(6,"Operating System","DOS",Types.INTEGER,0);
		// 枚举值格式：名称`值，以~分隔
		fieldInfo.setEnumValues("Windows XP`1~Windows Visto`2~Windows 7`3~Other`4");
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo=DEFAULT_FIELDS_DRIVE.register(3,"File Path","DFilePath",Types.VARCHAR,300);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
	}
	
	/**
	 * Public and mutable: AutoCreateSystemForHarier.createTablesForEN overwrites it before calling
	 * createDefaultTables, and the new value stays for every later call; HUK applies only if
	 * nothing assigns it.
	 */
	public static String PRE_TABLE_NAME = "HUK";
	
	/**
	 * Copies the flags, names and types of a FieldInfo onto a new MetaViewField, setting enum
	 * values only when the FieldInfo has some.
	 */
	private static MetaViewField createDBFieldFromDataType(FieldInfo dataType) throws WCMException
	{
		MetaViewField dbField=MetaViewField.createNewInstance();
		if (dataType.getEnumValues() != null)
		{
			dbField.setEnmValue(dataType.getEnumValues());
		}	
		dbField.setNotNull(dataType.isNotNull());
		dbField.setHidden(dataType.isHidden());
		dbField.setInOutline(dataType.isInOutline());
		dbField.setTitleField(dataType.isTitle());
		dbField.setSearchField(dataType.isSearchField());
		dbField.setAnotherName(dataType.getDataTypeDesc());
		dbField.setName(dataType.getKey());
		dbField.setType(dataType.getDataType());
		dbField.setDBType(dataType.getSqlDataType());		
		return dbField;
	}
	
	/**
	 * The three arrays are matched by index, and the Manual skip in createDefaultTables tests
	 * pTableAnotherNames, so renaming that entry changes which table is skipped.
	 */
	public static FieldInfos[] pDefaultFields=new FieldInfos[]{DEFAULT_FIELDS_GS,DEFAULT_FIELDS_SM,DEFAULT_FIELDS_FAQ,DEFAULT_FIELDS_DRIVE}; 
	public static String[] pTableAnotherNames = new String[]{"Product Overview","Manual",
		                                                     "FAQ","Driver"};
	public static String[] pTableNames = new String[]{"Overview","Manual","FAQ","DRIVER"};
	
	/**
	 * Receives names that already carry the prefix, so the drop statement, table and view all use
	 * the prefixed name; a field that fails to save makes it delete the table, log, and stop
	 * adding fields.
	 */
	private static MetaDBTable createTable(String _sTableAnotherName,String _sTableName,FieldInfos _fields) throws WCMException
	{
		sbDropSQL.append("drop table WCMMetaTable"+_sTableName+";");
		sbDropSQL.append("\n");
		IMetaDataDefMgr oMetaDataDefMgr=(IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
		User currUser=User.findByName("admin");
	    // 创建数据库表定义
		MetaDBTable currTable=MetaDBTable.createNewInstance();
		currTable.setAnotherName(_sTableAnotherName);
		currTable.setName(_sTableName);
		oMetaDataDefMgr.save(currUser,currTable);
		// 创建视图定义
		MetaView view= createViewFrom(currTable);
		oMetaDataDefMgr.save(currUser,view);	
		int i=0;
		int nSize = _fields.getDataTypesCount();
		while (i<nSize)
		{
			MetaViewField dbField=createDBFieldFromDataType(_fields.getDataTypeAt(i));
			try
			{	
				oMetaDataDefMgr.save(currUser,view,dbField);
			}
			catch (Exception e)
			{
				// 字段保存失败时删除整张表并停止处理
				oMetaDataDefMgr.delete(currUser,currTable);
				logger.error(I18NMessage.get(DefaultTabelsForHaierEN.class,"DefaultTabelsForHaierEN.label1","处理字段出现异常！[")+_sTableAnotherName+"."+_sTableName+"."+dbField.getAnotherName()+"."+dbField.getName()+"]",e);
				break;
			}
			i++;
		}
		return currTable;
	}

	public static void createDefaultTables() throws Exception
	{
		sbDropSQL.setLength(0);
		for(int i = 0;i < pTableAnotherNames.length;i++)
		{				
			// 只有HUK创建说明书表
			if (!PRE_TABLE_NAME.equalsIgnoreCase("HUK") && pTableAnotherNames[i].equalsIgnoreCase("Manual"))
			{
				continue;
			}
			// With prefix HUK and i = 3, this creates display name HUK_Driver and table name
			// HUK_DRIVER, recording drop table WCMMetaTableHUK_DRIVER;.
			createTable(PRE_TABLE_NAME +"_" + pTableAnotherNames[i],PRE_TABLE_NAME + "_" + pTableNames[i],pDefaultFields[i]);
		}
		// The file name includes the prefix, for example c:\drop_default_tables_HUK.sql, and the
		// static buffer holds only the statements from this run.
		CMyFile.writeFile("c:\\drop_default_tables_"+PRE_TABLE_NAME+".sql",sbDropSQL.toString());
	}
	/**
	 * Builds an unsaved view named like the prefixed table, described by its display name, with
	 * that table as its main table.
	 */
	private static MetaView createViewFrom(MetaDBTable currTable) throws WCMException
	{
		MetaView view=MetaView.createNewInstance();
		view.setMainTable(currTable);		
		view.setDesc(currTable.getAnotherName());
		view.setName(currTable.getName());
		return view;
	}
}
