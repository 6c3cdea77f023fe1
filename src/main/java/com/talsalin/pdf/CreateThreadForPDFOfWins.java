/*
 * Does the same job as CreateThreadForPDF, but its settings come from servlet context init
 * parameters rather than ConfigServer. The constructor first calls initConfig, which copies
 * BAT_PATH and PDFPIC_PATH into a per-instance map. It then resolves the batch path and the
 * template path from that map, falling back to default.doc when the named template is absent.
 * createWord checks the four file paths, passes each one to cmd as a separately quoted argument
 * and waits for the process to end.
 */
package com.talsalin.pdf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * 此接口通过调度bat文件来生成word文件
 * 
 *
 */
public class CreateThreadForPDFOfWins {
	//xml文件的位置，包括文件名
	private String xmlfile="";
	//word文件的位置，包括文件名
	private String wordfile="";
	//pdf文件的位置
	private String pdffile="";
	//存放bat文件的位置
	private String batPath="C://a.bat";
	//word模板文件存放处
	private String picPath="";
	//配置文件
	private Map m_Configs = null;	
	
	/**
	 * 配置文件初始化
	 * @param servletContext
	 */
	public void initConfig(ServletContext servletContext) throws Exception{
		// The map is created once per instance, so calling initConfig again overwrites the keys
		// instead of replacing the map.
		if (m_Configs == null){
			m_Configs = new HashMap();
		}

		String bat_path = servletContext.getInitParameter("BAT_PATH");
		if (bat_path != null){
			//将bat_path放入配置文件里，以便在使用过程中取出
			m_Configs.put("BAT_PATH", bat_path);
		} else {
			// BAT_PATH is required, and its absence aborts construction because the constructor
			// calls this method first.
			throw new Exception("没有设置BAT_PATH的全路径信息");
		}
		
		String pdf_pic_path=servletContext.getInitParameter("PDFPIC_PATH");
		
		if (pdf_pic_path!=null){
			//将pdf_pic_path放入配置文件里，以便在使用过程中取出
			m_Configs.put("PDFPIC_PATH", pdf_pic_path);
		}
	}	

	public CreateThreadForPDFOfWins(String xmlfile,String wordfile,String pdffile,String picName,ServletContext displayServlet) throws Exception{
		initConfig(displayServlet);
		this.xmlfile=xmlfile;
		this.wordfile=wordfile;
		this.pdffile=pdffile;
		this.batPath=(String)m_Configs.get("BAT_PATH");
		// If PDFPIC_PATH was not set, the map returns null and the concatenation begins with the
		// text "null".
		this.picPath = (String)m_Configs.get("PDFPIC_PATH") + picName + ".doc";
		File picFile = new File(picPath);
		if (!picFile.exists()) {
			// The default.doc fallback is taken without checking that it exists.
			picPath = m_Configs.get("PDFPIC_PATH") + "default.doc";
		}
	}
	public void createWord(){
		Process pr = null;
		if (!isPlainArgument(this.xmlfile) || !isPlainArgument(this.wordfile)
				|| !isPlainArgument(this.pdffile) || !isPlainArgument(this.picPath)) {
			return;
		}
		try {
			// The logged line shows the arguments unquoted, so it does not match the array
			// actually passed to exec.
			System.out.println( "cmd /c start "+this.batPath+" "+this.xmlfile+"  "+this.wordfile+"  "+this.pdffile+"  "+this.picPath );
			// Each argument is passed quoted, so a path containing a space stays one batch argument;
			// the empty first argument is the window title expected by start.
			pr = Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "\"\"",
					"\"" + this.batPath + "\"", "\"" + this.xmlfile + "\"", "\"" + this.wordfile + "\"",
					"\"" + this.pdffile + "\"", "\"" + this.picPath + "\""});
		} catch (IOException e) {
		}
		if (pr == null) {
			return;
		}
		try {
			pr.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rejecting the double quote means no value can close the quotes that createWord puts around
	 * it.
	 */
	private static boolean isPlainArgument(String value) {
		if (value == null) {
			return true;
		}
		for (int i = 0; i < value.length(); i++) {
			if ("&|<>^%\"\r\n".indexOf(value.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}
}
