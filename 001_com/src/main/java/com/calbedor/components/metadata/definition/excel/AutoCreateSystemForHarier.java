/*
 * Builds metadata table definitions from .xls spreadsheets, and can first create a fixed set of
 * default tables. Each entry point takes a path that is either one file or a directory. For a
 * directory, only its direct entries are visited, with no descent into subdirectories. Entries
 * whose names end in .xls go to the matching Excel importer.
 */
package com.calbedor.components.metadata.definition.excel;

import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

public class AutoCreateSystemForHarier
{  
	public AutoCreateSystemForHarier()
	{
	}
	
	/**
	 * 英文版本外部数据结构表格生成系统的建立
	 * @param _sXSLPath 路径
	 * @param _bCreateDefaultTable 是否创建默认的外表结构
	 * @param _sPreTableName 英文缩写名
	 * @throws Exception
	 */
	public static void createTablesForEN(String _sXSLPath,boolean _bCreateDefaultTable,String _sPreTableName) throws Exception
	{
		// Both prefixes are set before createDefaultTables runs, because that method builds every
		// table name from PRE_TABLE_NAME; the values also stay for any later call.
		DefaultTabelsForHaierEN.PRE_TABLE_NAME=_sPreTableName;
		ExcelForStructImporterForEN.PRE_TABLE_NAME=_sPreTableName;
		if(_bCreateDefaultTable)
		{
			DefaultTabelsForHaierEN.createDefaultTables();
		}
		FileStore filePath=new FileService(_sXSLPath);
		if(filePath.isDirectory())
		{	
			FileStore[] pXSLFiles=filePath.listFiles();
			for(int i=0;i<pXSLFiles.length;i++)
			{
				createEN(pXSLFiles[i]);
			}
		}
		else
		{	
			createEN(filePath);
		}	
	}
	
	/**
	 * 英文版本外部数据结构表格生成系统的建立
	 * @param _oXSLFile excel文件
	 * @throws Exception
	 */
	private static void createEN(FileStore _oXSLFile) throws Exception
	{
		// Lower-casing makes the check case-insensitive, so report.XLS is imported here, while
		// create(FileStore) compares the raw name and skips it.
		String sFileName=_oXSLFile.getName().toLowerCase();
		if(!sFileName.endsWith(".xls"))
		{
			return;
		}	
		ExcelForStructImporterForEN.analyerExcel(_oXSLFile.getAbsolutePath());
	}
	
	/**
	 * 创建外部模式数据结构
	 * @param _sXSLPath
	 * @param _bCreateDefaultTable 是否自动创建缺省的外部模式数据结构.如GS、SM等
	 * @throws Exception
	 */
	public static void create(String _sXSLPath,boolean _bCreateDefaultTable) throws Exception
	{
		if(_bCreateDefaultTable) 
		{	
			DefaultTabelsForHaier.createDefaultTables();
		}	
		FileStore filePath=new FileService(_sXSLPath);
		if(filePath.isDirectory())
		{	
			FileStore[] pXSLFiles=filePath.listFiles();
			for(int i=0;i<pXSLFiles.length;i++)
			{
				create(pXSLFiles[i]);
			}
		}
		else
		{	
			create(filePath);
		}	
	}
	
	/**
	 * 创建外部表格结构
	 * @param _oXSLFile excel文件
	 * @throws Exception
	 */
	private static void create(FileStore _oXSLFile) throws Exception
	{
		if(!_oXSLFile.getName().endsWith(".xls"))
		{
			return;
		}	
		ExcelForStructImporter.analyerExcel(_oXSLFile.getAbsolutePath());
	}
}
