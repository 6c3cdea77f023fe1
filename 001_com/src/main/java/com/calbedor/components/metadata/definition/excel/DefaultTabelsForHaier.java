/*
 * Defines four default field sets and registers each one as a metadata table with a view of the
 * same name. The work goes through the IMetaDataDefMgr obtained from DreamFactory, acting as the
 * user found by the name admin. createDefaultTables walks three parallel arrays of display names,
 * table names and field sets, calling createTable for each index. createTable saves the table,
 * then its view, then each field converted by createDBFieldFromDataType. One drop statement per
 * table is gathered in a static buffer and finally written to a SQL file.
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

/**
 * 外部数据结构表格生成系统
 */
public class DefaultTabelsForHaier
{
	private static Logger logger = Logger.getLogger(ExcelForStructImporter.class);
	// 收集删除已建表的SQL语句
	private static StringBuffer sbDropSQL=new StringBuffer();
	/**
	 * Field set for the first default table; each register call returns the FieldInfo, so the
	 * setters that follow apply to the field just added, and labels are resolved through
	 * I18NMessage.
	 */
	public static FieldInfos DEFAULT_FIELDS_GS=new FieldInfos();//GS
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_GS.register(3,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label1","标题"),"GName",Types.VARCHAR,60);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);
		fieldInfo=DEFAULT_FIELDS_GS.register(4,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label2","描述"),"GDesc",Types.VARCHAR,140);
		fieldInfo.setSearchField(true);
		// The returned FieldInfo is not kept, so this field gets none of the flag setters.
		DEFAULT_FIELDS_GS.register(8,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label3","图标"),"Icon",Types.VARCHAR,20);
		// Every field set in this class contains the integer HOutputId field, registered with
		// length 0.
		fieldInfo=DEFAULT_FIELDS_GS.register(1,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"),"HOutputId",Types.INTEGER,0);
		fieldInfo.setInOutline(true);
	}
	
	public static FieldInfos DEFAULT_FIELDS_SM=new FieldInfos();//SM
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_SM.register(3,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label5","名称"),"GName",Types.VARCHAR,80);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);
		fieldInfo=DEFAULT_FIELDS_SM.register(3,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label6","文件名"),"GFileName",Types.VARCHAR,40);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);		
		fieldInfo=DEFAULT_FIELDS_SM.register(11,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label7","发布日期"),"GPubDate",Types.TIMESTAMP,40);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);		
		fieldInfo=DEFAULT_FIELDS_SM.register(8,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label8","说明书文件"),"GFile",Types.VARCHAR,20);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);		
		DEFAULT_FIELDS_SM.register(1,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"),"HOutputId",Types.INTEGER,0);
	}
	
	public static FieldInfos DEFAULT_FIELDS_FAQ=new FieldInfos();//FAQ
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_FAQ.register(3,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label9","问题"),"FName",Types.VARCHAR,80);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);		
		fieldInfo=DEFAULT_FIELDS_FAQ.register(4,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label10","答案"),"FFileName",Types.VARCHAR,2000);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setSearchField(true);		
		DEFAULT_FIELDS_FAQ.register(1,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"),"HOutputId",Types.INTEGER,0);
	}
	
	public static FieldInfos DEFAULT_FIELDS_DRIVE=new FieldInfos();//Driver
	static
	{
		FieldInfo fieldInfo=DEFAULT_FIELDS_DRIVE.register(3,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label11","驱动名称"),"DName",Types.VARCHAR,80);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo.setTitle(true);
		fieldInfo.setSearchField(true);		
		fieldInfo=DEFAULT_FIELDS_DRIVE.register(6,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label12","操作系统"),"DOS",Types.INTEGER,0);
		// 枚举值格式：名称`值，以~分隔
		fieldInfo.setEnumValues(I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label13","Windows XP`1~Windows Visto`2~Windows 7`3~其它`4"));
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		fieldInfo=DEFAULT_FIELDS_DRIVE.register(3,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label14","下载路径"),"DFilePath",Types.VARCHAR,300);
		fieldInfo.setNotNull(true);
		fieldInfo.setInOutline(true);
		DEFAULT_FIELDS_DRIVE.register(1,I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label4","外部数据ID"),"HOutputId",Types.INTEGER,0);
	}
	
	/**
	 * Copies the flags and names of a FieldInfo onto a new, unsaved MetaViewField: the description
	 * becomes the display name, the key becomes the field name, and both the type code and the SQL
	 * type are carried over; enum values are copied only when the FieldInfo has some.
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
	 * Static initializers run in textual order, so the four field sets above are already filled
	 * when this array is built.
	 */
	public static FieldInfos[] pDefaultFields=new FieldInfos[]{DEFAULT_FIELDS_GS,DEFAULT_FIELDS_SM,DEFAULT_FIELDS_FAQ,DEFAULT_FIELDS_DRIVE}; 
	/**
	 * Index i of pTableAnotherNames, pTableNames and pDefaultFields describes one table, so the
	 * three arrays must keep the same length and order; the loop in createDefaultTables is bounded
	 * by this array alone.
	 */
	public static String[] pTableAnotherNames = new String[]{I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label15","产品概述"),I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label16","说明书"),
		                                                     I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label17","常见问题"),I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label18","驱动下载")};
	public static String[] pTableNames = new String[]{"HCN_CHAN_PING_GAI_SU","HCN_SHUO_MIN_SHU","HCN_FAQ","HCN_DRIVER"};
	
	/**
	 * Creates one table definition and its view, then saves the fields one by one in set order; if
	 * a field fails to save, it deletes the table, logs the table and field names, stops adding
	 * fields and still returns the table object.
	 */
	private static MetaDBTable createTable(String _sTableAnotherName,String _sTableName,FieldInfos _fields) throws WCMException
	{
		// The drop statement is recorded before anything is saved, so it appears in the script
		// even if this table later fails; for HCN_FAQ it reads drop table WCMMetaTableHCN_FAQ;.
		sbDropSQL.append("drop table WCMMetaTable"+_sTableName+";");
		sbDropSQL.append("\n");
		IMetaDataDefMgr oMetaDataDefMgr=(IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");

		User currUser=User.findByName("admin");
	    // 创建数据库表定义
		MetaDBTable currTable=MetaDBTable.createNewInstance();
		currTable.setAnotherName(_sTableAnotherName);
		currTable.setName(_sTableName);
		// The table is saved first, then the view built on it by createViewFrom, and only then the
		// fields, each saved against that view.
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
				logger.error(I18NMessage.get(DefaultTabelsForHaier.class,"DefaultTabelsForHaier.label19","处理字段出现异常！[")+_sTableAnotherName+"."+_sTableName+"."+dbField.getAnotherName()+"."+dbField.getName()+"]",e);
				break;
			}
			// The increment sits after the try block, so the break in the catch leaves the loop
			// without advancing.
			i++;
		}
		return currTable;
	}

	/**
	 * Creates the four tables in array order, then writes the collected drop statements to
	 * c:\drop_default_tables.sql; the buffer is not cleared here, so a second call while the class
	 * stays loaded also writes the statements of the first.
	 */
	public static void createDefaultTables() throws Exception
	{
		for(int i=0;i<pTableAnotherNames.length;i++)
		{			
			createTable(pTableAnotherNames[i],pTableNames[i],pDefaultFields[i]);
		}
		CMyFile.writeFile("c:\\drop_default_tables.sql",sbDropSQL.toString());
	}
	/**
	 * Builds an unsaved view that takes the table as its main table, uses the table name as its
	 * name, and uses the table's display name as its description.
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
