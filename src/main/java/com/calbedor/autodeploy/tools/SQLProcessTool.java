/*
 * Checks or rewrites every .sql file under a folder tree, using a per-database processor picked by
 * the file's parent folder name. main reads the root path from the first argument and switches to
 * check-only mode when the second argument is exactly bValid; otherwise files are rewritten in
 * place. Both modes walk the tree the same way: a FileFilter recurses into subfolders by passing
 * itself to listFiles and always returns false, acting only as a visitor. Processors are single
 * shared instances held in a static map.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

public class SQLProcessTool {

	public static void main(String[] args) {
		try {
			String sSQLFilePath = "E:\\work\\tempfiles";
			boolean bValid = false;
			//检查并修改SQL文件时   设置为false
			//检查SQL文件 设置为true
			if (args.length>0)
			{
				sSQLFilePath = args[0];				
			}
			if (args.length>1)
			{
				String sModify = args[1];
				// Any second argument other than bValid leaves modify mode on.
				if("bValid".equals(sModify))
				{
					bValid = true;
				}
			}
			SQLProcessTool tool = new SQLProcessTool(sSQLFilePath);			    
		    System.out.println("=====================================");
		    if(bValid)
		    {
		    	System.out.println("---Valid sql-------");
		    	tool.detect();
		    }
		    else
		    {
		    	System.out.println("=========modify sql==========");
		    	System.out.println("the path is " + sSQLFilePath);
		    	tool.modifySQL();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	}

	private SQLProcessTool() {

	}	
	private String m_sSQLFilePath = "";
	public SQLProcessTool(String _sSQLFilePath)
	{
		this.m_sSQLFilePath = _sSQLFilePath;	
	}
	/**
	 * 用于准备SQL文件的校验工作
	 * @throws Exception
	 */
	public void detect() throws Exception
	{
		//获取指定路径的File对象
		File dir = new File(this.m_sSQLFilePath);
		// If the path is a file rather than a folder, listFiles returns null, which is ignored, so
		// nothing is processed.
		if( !dir.exists()	)
		{
			throw new Exception("指定的路径【" + this.m_sSQLFilePath + "】不存在");
		}
	    //利用FileFilter的得到特定类型的文件
	    dir.listFiles(new FileFilter()
	    {
			public boolean accept(File pathname) 
			{
				String sPathName = pathname.getAbsolutePath();
				if(pathname.isDirectory())
				{
				    //如果还是文件夹，递归调用
				    pathname.listFiles(this);
				}
				else if(pathname.getName().endsWith(".sql"))
				{
					String parent = pathname.getParentFile().getName();
					System.out.println("========pathname======" + pathname);
					// getSqlProcessor throws for an unknown folder name before the try, so the
					// exception leaves detect and ends the walk; main then prints it.
					AbsSqlFileProcessor processor = getSqlProcessor(parent);
			    	try 
			    	{
			    		//此处为检测方法
		    		    String sDetectResult = processor.detectSQL(sPathName);
		    		    // An empty result means no problems; otherwise the report goes beside the
		    		    // file, for example a.sql gives a.sql_detect.log.
		    		    if(sDetectResult.length()>0)
		    		    {
		    		    	String sLogFile = sPathName + "_detect.log";
		    		    	System.out.println(parent + "数据库检测出有问题的SQL，问题及SQL语句将输出在文件【" + sLogFile + "】中");
		    		    	CMyFile.writeFile(sLogFile,sDetectResult) ;
		    		    }
					}
			    	catch (Exception e) 
					{
						System.out.println("detect failed: " + pathname);
						e.printStackTrace(System.out);
					}
				}
				return false;
			}			
		});		
			
	}
	/**
	 * 用于修改sql文件
	 * @throws Exception
	 */
	public void modifySQL() throws Exception
	{
		//获取指定路径的File对象
		File dir = new File(this.m_sSQLFilePath);
		if( !dir.exists()	)
		{
			throw new Exception("指定的路径【" + this.m_sSQLFilePath + "】不存在");
		}
	    //利用FileFilter的得到特定类型的文件
	    dir.listFiles(new FileFilter()
	    {
			public boolean accept(File pathname) 
			{
				String sPathName = pathname.getAbsolutePath();
				if(pathname.isDirectory())
				{
				    //如果还是文件夹，递归调用
				    pathname.listFiles(this);
				}
				else if(pathname.getName().endsWith(".sql"))
				{
					String parent = pathname.getParentFile().getName();
					AbsSqlFileProcessor processor = getSqlProcessor(parent);
			    	try 
			    	{
			    		//首先备份文件
			    		CMyFile.copyFile(sPathName, CMyFile.excludeFileExt(sPathName) + "_bak.sql");
			    		//此处为修改方法modifySQL
		    		    String sModifyResult = processor.modifySQL(sPathName);
		    		    // The original is overwritten only after the backup copy succeeded; a
		    		    // failure in either step is caught per file and the walk continues.
		    		    // Backups end in .sql, so a later run treats them as input too.
		    		    CMyFile.writeFile(sPathName, sModifyResult);		    		    
					    
					}
			    	catch (Exception e) 
					{
						System.out.println("modify failed: " + pathname);
						e.printStackTrace(System.out);
					}
				}
				return false;
			}			
		});
			
	}
	/**
	 * Keys are lower-case folder names; each processor instance is reused for every file in
	 * folders of that name.
	 */
	private static final Map PROCESSORS = new HashMap(8);
	
	static 
	{
		PROCESSORS.put("sqlserver", new SQLServerProcessor());
		PROCESSORS.put("sybase", new SybaseProcessor());
		PROCESSORS.put("oracle", new OracleProcessor());
		PROCESSORS.put("db2", new DB2Processor());
		PROCESSORS.put("mysql", new MySQLProcessor());
		PROCESSORS.put("kingbase", new OracleProcessor());
	}	
	AbsSqlFileProcessor getSqlProcessor(String _sName)
	{
		_sName = _sName.toLowerCase();
		AbsSqlFileProcessor sqlProcessor = (AbsSqlFileProcessor)PROCESSORS.get(_sName);
		if(sqlProcessor!=null)
		{
			return sqlProcessor;			
		}
		throw new RuntimeException("No processor for :" + _sName);		
	}
}
