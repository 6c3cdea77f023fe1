/*
 * Builds a set of pages from the files in a template folder under the source folder and writes
 * each one into a target folder under that same source folder, adding the prefix and an underscore
 * to its name. Files named in PAGES are read as UTF-8 text and have their placeholders replaced by
 * the prefix, its description and the SQL. Every other file is copied byte for byte. The setters
 * must run before makePages, and makePages must run before either copy method, because it sets the
 * target folder they write into.
 */
package com.calbedor.components.stat.tool;

import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * 该工具通过一些模板和参数，将模板代入参数以后复制到新的目录中。<br>
 * 用于快速生成图表数据或展示图表的页面。
 *
 */
public class StatPageGener {
	
	private static final Logger LOG = Logger.getLogger(StatPageGener.class);
	
	/**
	 * Template names that get placeholder replacement; any template file not named here is copied
	 * unchanged, still under the prefixed name.
	 */
	private static final String[] PAGES = new String[]{
		"barchart.jsp",
		"barchartdata.jsp",
		"piechart.jsp",
		"piechartdata.jsp",
		"stat_include.jsp",
		"stat_common.js",
		"datatable.jsp",
		"stat_export.jsp",
		"trendchart.jsp",
		"trendchartdata.jsp"
	};
	
	private String srcDir;
	private String prefix;
	private String prefixDesc;
	private String statSQL;
	
	private String destDir;
	/**
	 * Target folder resolved by makePages and shared by modifyAndCopy and copy; it stays null
	 * until makePages runs.
	 */
	private File destFileDir;

	public final String getSrcDir() {
		return srcDir;
	}

	public final void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	public final String getPrefix() {
		return prefix;
	}

	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public final String getPrefixDesc() {
		return prefixDesc;
	}

	public final void setPrefixDesc(String prefixDesc) {
		this.prefixDesc = prefixDesc;
	}

	public final String getStatSQL() {
		return statSQL;
	}

	public final void setStatSQL(String statSQL) {
		this.statSQL = statSQL;
	}

	public final String getDestDir() {
		return destDir;
	}

	public final void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public void makePages() {
		// The target is resolved against the source folder, so with source doc_stat and target
		// sitesource the pages land in doc_stat/sitesource. mkdir creates only that last level and
		// its result is not checked, so an existing folder is simply reused.
		destFileDir = new File(srcDir, destDir);
		destFileDir.mkdir();
		File templateFileDir = new File(srcDir, "template");
		final HashSet<String> pagesSet = new HashSet<String>(PAGES.length);
		Collections.addAll(pagesSet, PAGES);
		// The filter is used for its side effect: each entry is processed inside accept, which
		// returns false, so the returned array is always empty and is not used.
		templateFileDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (pagesSet.contains(file.getName())) {
					modifyAndCopy(file);
				}
				else {
					copy(file);
				}
				return false;
			}
		});
	}
	
	protected void modifyAndCopy(File file) {
		FileInputStream fin = null;
		InputStreamReader reader = null;
		BufferedReader br = null;
		FileOutputStream fout = null;
		PrintWriter pwriter = null;
		OutputStreamWriter osw = null;
		try {
			fin = new FileInputStream(file);
			reader = new InputStreamReader(fin, "UTF-8");
			br = new BufferedReader(reader);
			String prefix = getPrefix();
			String prefixDesc = getPrefixDesc();
			String statSQL = getStatSQL();
			// The output name is the prefix, an underscore and the template name, so barchart.jsp
			// with prefix sitesource becomes sitesource_barchart.jsp.
			String destDirName = prefix + '_' + file.getName();
			fout = new FileOutputStream(new File(destFileDir, destDirName));
			osw = new OutputStreamWriter(fout, "UTF-8");
			pwriter = new PrintWriter(osw);
			String line = null;
			while((line = br.readLine()) != null) {
				// Placeholders are replaced in this order, each on the line as already changed, so
				// text inserted by an earlier step can itself be matched by a later placeholder.
				String oldStr = "#PREFIX#";
				if (line.indexOf(oldStr) != -1) {
					line = CMyString.replaceStr(line, oldStr, prefix);
				}
				oldStr = "#PREFIX_DESC#";
				if (line.indexOf(oldStr) != -1) {
					line = CMyString.replaceStr(line, oldStr, prefixDesc);
				}
				oldStr = "#STAT_SQL#";
				if (line.indexOf(oldStr) != -1) {
					line = CMyString.replaceStr(line, oldStr, statSQL);
				}
				pwriter.println(line);
			}
		} catch (Exception e) {
			LOG.error("Failed to modify and copy file: " + file, e);
		} finally {
			// The outermost writer is closed first so its buffered text reaches the file before
			// the underlying streams close; each close has its own catch so one failure does not
			// stop the rest.
			if (pwriter != null) {
				try {
					pwriter.close();
				} catch(Exception e) {
				}
			}
			if (osw != null) {
				try {
					osw.close();
				} catch(Exception e) {
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch(Exception e) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch(Exception e) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch(Exception e) {
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch(Exception e) {
				}
			}
		}
	}
	
	protected void copy(File file) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(file);
			String prefix = getPrefix();
			String destDirName = prefix + '_' + file.getName();
			fout = new FileOutputStream(new File(destFileDir, destDirName));
			// A 10 KB buffer; only the len bytes actually read are written on each pass, so the
			// last short read is not padded.
			byte[] buffer = new byte[1024*10];
			int len = -1;
			while((len = fin.read(buffer)) != -1) {
				fout.write(buffer, 0, len);
			}
			fout.flush();
		} catch (Exception e) {
			LOG.error("Failed to copy file: " + file, e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch(Exception e) {
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch(Exception e) {
				}
			}
		}
	}

	public static void main(String[] args) {
		StatPageGener gener = new StatPageGener();
		// The source folder is the first argument; the default is the one written here.
		gener.setSrcDir(args.length > 0 ? args[0] : "D:/wcmteam_newrepo/TRS.WCM.V6.1.Std/SourceCode/WebApp/app/stat/doc_stat");
		gener.setDestDir("sitesource");
		gener.setPrefix("sitesource");
		gener.setPrefixDesc("文档来源");
		gener.setStatSQL("/*test sql*/");
		gener.makePages();
		
		for(Method m : StatPageGener.class.getMethods()) {
			if (Modifier.isPublic(m.getModifiers()) && m.getName().startsWith("get")) {
				try {
					m.invoke(null, null);
				} catch(Exception e) {
				}
			}
		}
	}

}
