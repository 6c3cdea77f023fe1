/*
 * Walks a directory tree and passes each .sql file to the processor picked by its parent folder's
 * name, so a file under an oracle folder goes to the Oracle processor. The FileFilter is only a
 * visitor: it recurses by handing itself to listFiles and returns false, so nothing is collected.
 */
package com.calbedor.autodeploy.tools;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

public class SQLIfUtil 
{
	public static void main(String[] args)
	{
		String fn = "/f:/WCMSQL_TO_1095";
		fn = "E:/work/tempfiles";
		if (args.length>0)	fn = args[0];
		System.out.println("begin--------------------");
	    File dir = new File(fn);
	    final SQLIfUtil util = new SQLIfUtil();
	    dir.listFiles(new FileFilter() 
	    {
			public boolean accept(File pathname) 
			{
				if(pathname.isDirectory())
				{
				    pathname.listFiles(this);
				}
				else if(pathname.getName().endsWith(".sql"))
				{
					String parent = pathname.getParentFile().getName();
					// An unknown folder name throws here, outside the try, which ends the whole
					// walk instead of skipping one file.
					AbsSqlProcessor processor = util.get(parent);
			    	try 
			    	{
			    		processor.process(pathname);
					}
			    	catch (Exception e) 
					{
						System.out.println("process failed: " + pathname);
						e.printStackTrace(System.out);
					}
				}
				return false;
			}			
		});		
		System.out.println("end------------------------------------");
	}

	private SQLIfUtil()
	{
	}
	
	public AbsSqlProcessor get(String name)
	{
		// Lower-casing makes the lookup case-insensitive, so a folder named MySQL finds the mysql
		// entry.
		name = name.toLowerCase();
		AbsSqlProcessor p = (AbsSqlProcessor)PROCESSORS.get(name);
		if(p!=null)
		{
			return p;			
		}
		throw new RuntimeException("no processor for: " + name);		
	}
	
	
	private static final Map PROCESSORS = new HashMap(8);
	
	static 
	{
		PROCESSORS.put("sqlserver", new SQLServer());
		PROCESSORS.put("sybase", new SQLServer());//用这个
		PROCESSORS.put("oracle", new Oracle());
		PROCESSORS.put("db2", new DB2());
		PROCESSORS.put("mysql", new MySQL());
		PROCESSORS.put("kingbase",new KingBase());
	}
}
