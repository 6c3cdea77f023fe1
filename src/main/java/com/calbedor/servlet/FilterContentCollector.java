/*
 * Builds the lists of pages and directories that the login check lets through without a login.
 * loadFilterContent reads every properties file in the "filter" resource directory and gathers the
 * values of three keys across all files into comma-joined strings. It then splits each string into
 * an array with no duplicates. The arrays are static, so each load replaces what every instance's
 * getters return.
 */
package com.calbedor.servlet;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Filter:登录检查(免登录页面).
 * 
 */
public class FilterContentCollector {
	private static String m_aJspExclude[]; // 不拦截的JSP(文件名))
	private static String m_aPathExclude[]; // 不拦截的目录(路径)
	private static String m_aPathJspExclude[]; // 不拦截JSP
	private final String JSP_LOGIN_FILTER_EXCLUDE = "jspLoginFilterExclude";
	private final String PATH_LOGIN_FILTER_EXCLUDE = "pathLoginFilterExclude";
	private final String PATHJSP_LOGIN_FILTER_EXCLUDE = "pathJspLoginFilterExclude";
	public FilterContentCollector() {
	}

	public void loadFilterContent() {
		String sFilterDir = null; // 需要读取的filter文件的目录
		String sJspExclude = "";
		String sPathExclude = "";
		String sPathJspExclude = "";
		try {
			sFilterDir = CMyFile.mapResouceFullPath("filter");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A file that fails to load is skipped after its stack trace is printed, and the other
		// files are still read.
		File oFile[] = CMyFile.listFiles(sFilterDir, "properties");
		for(int i = 0; i < oFile.length; ++i){
			Properties oProperty = new Properties();
			try {
				oProperty.load(new BufferedInputStream(new FileInputStream(oFile[i].toString())));
				Enumeration oEnum = oProperty.propertyNames();
				while ( oEnum.hasMoreElements() ) { 
					String sKey = (String)oEnum.nextElement();
				  String sValue = oProperty.getProperty(sKey);
				  if(sValue.trim().length() == 0 || sValue == null) continue;
				  // The same key in several files is appended, so "a.jsp" in one file and "b.jsp"
				  // in another give "a.jsp,b.jsp".
				  if(sKey.equals(JSP_LOGIN_FILTER_EXCLUDE)){
				  	if(sJspExclude.trim().length() == 0 || sJspExclude == null){
				  		sJspExclude = sValue;
				  	}else{
				  		sJspExclude += "," + sValue;
				  	}
				  	continue;
				  }
				  if(sKey.equals(PATH_LOGIN_FILTER_EXCLUDE)){
				  	if(sPathExclude.trim().length() == 0 || sPathExclude == null){
				  		sPathExclude = sValue;
				  	}else{
				  		sPathExclude += "," + sValue;
				  	}
				  	continue;
				  }
				  if(sKey.equals(PATHJSP_LOGIN_FILTER_EXCLUDE)){
				  	if(sPathJspExclude.trim().length() == 0 || sPathJspExclude == null){
				  		sPathJspExclude = sValue;
				  	}else{
				  		sPathJspExclude += "," + sValue;
				  	}
				  }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// After a load the JSP array is never null, even with no entries. The two path arrays are
		// null when nothing was found.
		m_aJspExclude = strToArr(sJspExclude);
		m_aPathExclude = CMyString.isEmpty(sPathExclude) ? null: strToArr(sPathExclude);
		m_aPathJspExclude = CMyString.isEmpty(sPathJspExclude) ? null: strToArr(sPathJspExclude);		
	}
	
	/**
	 * Pieces are not trimmed, and the HashSet loses their order. "x.jsp,y.jsp,x.jsp" yields two
	 * entries in any order.
	 */
	public String[] strToArr(String sStr){
		Set oSet = new HashSet();
		String sArr[] = sStr.split(",");
		for(int i = 0; i < sArr.length; ++i){
			oSet.add(sArr[i]);
		}
		return (String[])oSet.toArray(new String[0]);
	}
	
	/**
	 * Returns the shared array itself, so callers must not change it.
	 */
	public String[] getJspExclude(){
		return m_aJspExclude;
	}
	public String[] getPathExclude(){
		return m_aPathExclude;
	}
	public String[] getPathJspExclude(){
		return m_aPathJspExclude;
	}
}
