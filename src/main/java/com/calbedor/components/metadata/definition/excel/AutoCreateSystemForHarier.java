/*
 * Builds metadata tables from spreadsheets. It can first create a default set of tables, then
 * passes each .xls file to a struct importer: either the one file given or each .xls directly
 * inside a given folder, without going into subfolders. The EN path first gives one table-name
 * prefix to both the default-table builder and its importer.
 */
package com.calbedor.components.metadata.definition.excel;

import java.io.File;

public class AutoCreateSystemForHarier {
	
	public static void createTablesForEN(String excelOrFolder, boolean bCreateDefault, String preTableName) throws Exception{
		// Assigning this field initializes that class first, so its static default is already in
		// place and is then replaced by this prefix. Both classes get the prefix before any table
		// is made.
		DefaultTabelsForHaierEN.PRE_TABLE_NAME = preTableName;
		ExcelForStructImporterForEN.PRE_TABLE_NAME = preTableName;
		if(bCreateDefault)
			DefaultTabelsForHaierEN.createDefaultTables();
		
		File fileExcelOrFolder = new File(excelOrFolder);
		if(fileExcelOrFolder.isDirectory()){
			File[] pFiles = fileExcelOrFolder.listFiles();
			for(int i=0;i<pFiles.length;i++){
				createEN(pFiles[i]);
			}
		}else
			createEN(fileExcelOrFolder);
	}
	
	private static void createEN(File fileExcel) throws Exception{
		// This extension check ignores case, so "A.XLS" is processed; files of other types in the
		// folder are skipped without notice.
		if(!(fileExcel.getName().toLowerCase().endsWith(".xls")))
			return;

		ExcelForStructImporterForEN.analyerExcel(fileExcel.getAbsolutePath());
	}
	
	public static void create(String sExcelOrFolder, boolean bCreateDefault) throws Exception{
		if(bCreateDefault)
			DefaultTabelsForHaier.createDefaultTables();
		
		File fileExcelOrFolder = new File(sExcelOrFolder);
		if(fileExcelOrFolder.isDirectory()){
			File[] pFiles = fileExcelOrFolder.listFiles();
			for(int i=0;i<pFiles.length;i++){
				create(pFiles[i]);
			}
		}else
			create(fileExcelOrFolder);
	}
	
	private static void create(File fileExcel) throws Exception{
		// This extension check is case-sensitive, so "A.XLS" is skipped here.
		if(!(fileExcel.getName().endsWith(".xls")))
			return;
		
		ExcelForStructImporter.analyerExcel(fileExcel.getAbsolutePath());

	}
}
