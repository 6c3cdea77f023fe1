/*
 * Rewrites a SQL script in place so that each delete-then-insert pair becomes a conditional
 * insert, with the database-specific syntax supplied by subclasses. process first runs the
 * subclass's modifySQL on the file and overwrites the file with the result in UTF-8. It then
 * streams that result into a sibling '.new' file, copying lines through unchanged except where a
 * delete line is followed by an insert line and then a select or values line. Those three lines go
 * through rewriteSQL to addIf, which prints through the shared writer field, so addIf can only run
 * while process has the writer open.
 */
package com.calbedor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

public abstract class AbsSQLProcessor4Ant
{
	abstract String detectSQL(String sSQLFilePath) throws Exception;

	abstract String modifySQL(String filePath) throws Exception;

	abstract protected void addIf(String line, String next1, String next2);

	/**
	 * Open only during process; subclasses' addIf writes the rewritten block here, and the finally
	 * block closes it.
	 */
	protected PrintWriter writer = null;
	private final String m_sEncode = "UTF-8";

	public void process(File file) throws Exception
	{
		String sFile = file.getAbsolutePath();
		String sContent = modifySQL(sFile);
		CMyFile.writeFile(sFile, sContent, m_sEncode);
		File newFile = new File(file.getParentFile(), file.getName() + ".new");
		writer = getWriter(newFile);
		BufferedReader reader = null;
		InputStreamReader insr = null;
		FileInputStream fins = null;
		try
		{
			fins = new FileInputStream(file);
			insr = new InputStreamReader(fins, m_sEncode);
			reader = new BufferedReader(insr);
			String line = null;
			String pending = null;
			// A line held in pending is examined again before anything more is read, so a delete
			// or unmatched line met while looking ahead can still start its own pair.
			while ((line = (pending != null) ? pending : reader.readLine()) != null)
			{
				pending = null;
				String temp = line.trim().toLowerCase();
				// Deletes that mention wcmtagbeans are never rewritten.
				boolean isDeleteLine = (temp.startsWith("delete") && (temp.indexOf("wcmtagbeans") == -1));
				if (!isDeleteLine)
				{				
					writer.println(line);
					continue;
				}
				// 没有下一行 数据了
				String next1 = reader.readLine();
				if (next1 == null)
				{
					writer.println(line);
					continue;

				}
				// 判断下一行是不是空白, 直到不是空白行.
				String sTemp = next1.trim();
				if (sTemp.length() == 0)
				{
					// Blank lines between a delete and the next statement are consumed and not
					// written out.
					while ((next1 = reader.readLine()) != null)
					{
						sTemp = next1.trim();
						if (sTemp.length() != 0)
						{
							break;
						}
					}
				}
				// 到达读取内容的最后一行
				if (next1 == null)
				{
					writer.println(line);
					continue;

				}
				temp = next1.trim().toLowerCase();
				// 下一行不是insert，判断不了，输出原句
				if (!temp.startsWith("insert"))
				{
					writer.println(line);
					if (temp.startsWith("delete"))
					{
						pending = next1;
						continue;
					}
					writer.println(next1);
					continue;
				}
				String next2 = reader.readLine();
				// next2 读取的是最后一行,则输出两行
				if (next2 == null)
				{
					writer.println(line);
					writer.println(next1);
					continue;
				}
				temp = next2.trim().toLowerCase();
				// 能够判断，且next2是select或者values
				if (temp.startsWith("select") || temp.startsWith("values"))
				{
					rewriteSQL(line, next1, next2);
				}
				else
				{
					// 不是select或者values，输出原句
					writer.println(line);
					writer.println(next1);
					pending = next2;
				}
			}
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
			}
			if (insr != null)
			{
				try
				{
					insr.close();
				}
				catch (Exception e)
				{
				}
			}
			if (fins != null)
			{
				try
				{
					fins.close();
				}
				catch (Exception e2)
				{
				}
			}
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e2)
				{
				}
			}
		}
		if (newFile.exists())
		{
			// 将file备份处理
			File bakFile = new File(file.getParentFile(), file.getName() + ".bak");
			// The '.new' file takes the original name only if the original was first renamed to
			// '.bak'; otherwise both files stay where they are.
			if (file.renameTo(bakFile)) {
				newFile.renameTo(file);
			}
		}
	}

	// 这个方法所有数据库都会用的到，只是去掉最后的！
	private void rewriteSQL(String line, String next1, String next2)
	{
		String sCondition = extract(line);
		addIf(sCondition, replaceExcl2Semi(next1), replaceExcl2Semi(next2));
	}

	private String extract(String line)
	{
		line = replaceExcl2Semi(line);
		line = line.trim();
		// For example 'DELETE FROM t WHERE id=1!' becomes ' FROM t WHERE id=1;', keeping the
		// leading space so subclasses can append it directly after 'count(*)'.
		line = line.substring("delete".length());
		return line;
	}

	private String replaceExcl2Semi(String str)
	{
		str = str.trim();
		// Only a trailing '!' changes; callers pass lines already known to start with a keyword,
		// so the string is never empty here.
		if (str.charAt(str.length() - 1) == '!')
			str = str.substring(0, str.length() - 1) + ";";
		return str;
	}

	private PrintWriter getWriter(File _file) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(_file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, m_sEncode);
		return new PrintWriter(osw, true);
	}
	
	void checkFile(String _sSQLFilePath) throws Exception {
		if (CMyString.isEmpty(_sSQLFilePath))
		{
			throw new Exception("传入的文件路径为空");
		}
		if (!CMyFile.fileExists(_sSQLFilePath))
		{
			throw new Exception("文件【" + _sSQLFilePath + "】不存在");
		}
	}
}
