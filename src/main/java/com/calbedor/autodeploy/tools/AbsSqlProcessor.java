/*
 * Rewrites a GBK-encoded SQL script so that each delete-then-insert pair becomes a guarded insert.
 * process scans the file for a delete line followed by an insert line and then a select or values
 * line, and passes the three to the subclass's addIf. addIf prints dialect-specific SQL through
 * the shared writer. Every other line is copied unchanged to a .new file, which replaces the
 * original once the original has been renamed to .bak.
 */
package com.calbedor.autodeploy.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

abstract class AbsSqlProcessor
{
	/**
	 * Open only while process runs; addIf writes through it, so addIf only works when called from
	 * process.
	 */
	protected PrintWriter writer = null;

	public void process(File file) throws Exception
	{
		File newFile = new File(file.getParentFile(), file.getName() + ".new");
		this.writer = getWriter(newFile);

		FileInputStream fins = null;
		InputStreamReader insr = null;
		BufferedReader reader = null;
		String temp, sTemp;
		try
		{
			fins = new FileInputStream(file);
			insr = new InputStreamReader(fins, "GBK");
			reader = new BufferedReader(insr);
			String line = null;
			String next1, next2;
			String pending = null;
			// A line read ahead that broke the pattern is kept in pending and examined as a fresh
			// line on the next pass, so it can start a new delete pair itself.
			while ((line = (pending != null ? pending : reader.readLine())) != null)
			{
				pending = null;
				temp = line.trim().toLowerCase();
				// Delete lines that mention wcmtagbeans are never rewritten.
				boolean isDeleteLine = temp.startsWith("delete")
						&& temp.indexOf("wcmtagbeans") == -1;
				if (!isDeleteLine)
				{
					writer.println(line);
					continue;
				}

				next1 = reader.readLine();
				if (next1 == null)
				{
					writer.println(line);
					continue;
				}
				sTemp = next1.trim();
				// Blank lines between the delete and the insert are consumed and not copied to the
				// output, even when the pattern then fails.
				if (sTemp.length() == 0)
				{
					// 跳过delete语句之后的空行
					while (((next1 = reader.readLine()) != null))
					{
						sTemp = next1.trim();
						if (sTemp.length() == 0)
						{
							continue;
						}
						break;
					}
				}
				if (next1 == null)
				{
					writer.println(line);
					continue;
				}

				temp = next1.trim().toLowerCase();
				if (!(temp.startsWith("insert")))
				{
					writer.println(line);
					pending = next1;
					continue;
				}

				next2 = reader.readLine();
				if (next2 == null)
				{
					writer.println(line);
					writer.println(next1);
					continue;
				}

				temp = next2.trim().toLowerCase();
				if (!(temp.startsWith("select") || (temp.startsWith("values"))))
				{
					writer.println(line);
					writer.println(next1);
					pending = next2;
					continue;
				}

				rewriteSQL(line, next1, next2);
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
					;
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
					;
				}
			}
			if (fins != null)
			{
				try
				{
					fins.close();
				}
				catch (Exception e)
				{
					;
				}
			}
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
					;
				}
			}

		}

		if (newFile.exists())
		{
			File bakFile = new File(file.getParentFile(), file.getName() + ".bak");
			// The new file replaces the original only if the backup rename succeeds; otherwise the
			// original and the .new file are both left in place.
			if (file.renameTo(bakFile))
			{
				newFile.renameTo(file);
			}
		}
	}

	/**
	 * Example: 'delete from t where id=1!' becomes ' from t where id=1;', ready to follow 'select
	 * count(*)'.
	 */
	private String extract(String line)
	{
		line = replaceExcl2Semi(line);
		return line.trim().substring("delete".length());
	}

	private void rewriteSQL(String line, String next1, String next2)
	{
		addIf(extract(line), replaceExcl2Semi(next1), replaceExcl2Semi(next2));
	}

	/**
	 * Needs a non-blank string; process only passes lines that start with a keyword.
	 */
	private String replaceExcl2Semi(String str)
	{
		str = str.trim();
		if (str.charAt(str.length() - 1) == '!')
		{
			str = str.substring(0, str.length() - 1) + ";";
		}
		return str;
	}

	protected abstract void addIf(String line, String next1, String next2);

	private PrintWriter getWriter(File file) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "GBK");
		return new PrintWriter(osw, true);
	}
}
