/*
 * Runs a configured batch file through cmd, passing it the XML, Word and PDF paths plus a Word
 * template chosen by name. The constructor reads the batch and template locations from
 * ConfigServer and falls back to default.doc when the named template file does not exist.
 * createWord checks the four file paths, starts the command and blocks until the cmd process
 * exits.
 */
package com.talsalin.pdf;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.io.File;
import java.io.IOException;

/**
 * 此接口通过调度bat文件来生成word文件
 * 
 *
 */
public class CreateThreadForPDF {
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

	public CreateThreadForPDF(String xmlfile,String wordfile,String pdffile,String picName) throws WCMException{
		this.xmlfile=xmlfile;
		this.wordfile=wordfile;
		this.pdffile=pdffile;
		this.batPath= ConfigServer.getServer().getSysConfigValue( "BAT_PATH","C://a.bat");
		// No separator is added, so PDFPIC_PATH must end with one: "D:/pic/" plus "logo" gives
		// "D:/pic/logo.doc".
		this.picPath = ConfigServer.getServer().getSysConfigValue( "PDFPIC_PATH","C://a.bat") + picName + ".doc";
		File picFile = new File(picPath);
		if (!picFile.exists()) {
			picPath = ConfigServer.getServer().getSysConfigValue( "PDFPIC_PATH","C://a.bat") + "default.doc";
		}
	}
	public void createWord(){
		Process pr = null;
		// Nothing is run if any file path contains a character rejected by isPlainArgument;
		// batPath itself is not checked.
		if (!isPlainArgument(this.xmlfile) || !isPlainArgument(this.wordfile)
				|| !isPlainArgument(this.pdffile) || !isPlainArgument(this.picPath)) {
			return;
		}
		try {
			System.out.println( "cmd /c start "+this.batPath+" "+this.xmlfile+"  "+this.wordfile+"  "+this.pdffile+"  "+this.picPath );
			// The arguments are joined into one string, split on spaces, so a path containing a
			// space becomes several arguments.
			pr = Runtime.getRuntime().exec("cmd /c start "+this.batPath+" "+this.xmlfile+"  "+this.wordfile+"  "+this.pdffile+"  "+this.picPath);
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
	 * Null counts as plain; otherwise the result is true only when none of the listed characters
	 * occurs in the value.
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
