/*
 * Converts one source document to an SWF file in two stages: first it makes a PDF through an
 * OpenOffice service reached over a socket, then it runs the external pdf2swf program on that PDF.
 * The constructor derives both output paths from the input path by swapping its extension. run
 * calls toPDF and calls toSWF only when toPDF reports success, logging any failure. Each stage
 * returns early when its output file already exists, so a repeated run skips finished work. Host,
 * port and tools directory are public fields and must be set before the thread starts.
 */
package com.calbedor.util.swf;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.DocumentFamily;
import com.artofsolving.jodconverter.DocumentFormat;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SWF生成线程.
 * <p>
 * 先统一转换成PDF,再转换为SWF.
 */
public class SWFCreator extends Thread {

	private static Logger m_Logger = Logger.getLogger(SWFCreator.class);
	/** 源文件 */
	private File m_oSrcFile;
	/** pdf工具生成pdf格式文件 */
	private File m_oPDFFile;
	/** 输出的SWF文件名 */
	private String m_sSWFFileName;
	/** OpenOffice服务地址 */
	public String m_sServiceHost = "127.0.0.1";
	/** 服务端口 */
	public int m_nServicePort = 8100;
	/** SWF支持软件安装路径. 如果为空就直接执行命令 */
	public String m_sSWFToollsPath = "C:\\SWFTools\\";

	/** 构造 */
	public SWFCreator(String sInputFilePath) {
		m_oSrcFile = new File(sInputFilePath);
		// For "c:/docs/a.ppt" the PDF becomes "c:/docs/a.pdf" and the SWF "c:/docs/a.swf", both
		// next to the source.
		String pdfFileName = changeFileExt(sInputFilePath, "pdf");
		m_oPDFFile = new File(pdfFileName);
		m_sSWFFileName = changeFileExt(sInputFilePath, "swf");
	}

	/**
	 * 生成PDF文件.
	 * @return 如果已经成功生成/已经存在被转码文件则返回true
	 */
	public boolean toPDF() {
		String sInputFileExt = extractFileExt(m_oSrcFile.getName());
		// For a .pdf source, changeFileExt returns the source path itself, so toSWF reads the
		// original file.
		if (sInputFileExt.equalsIgnoreCase("pdf") || m_oPDFFile.exists()) {
			return true;
		}

		/* 使用java连接器 */
		boolean bVar = false;
		long nStart = System.currentTimeMillis();
		// A new connection is made per call and released in the finally block.
		OpenOfficeConnection oConnection = new SocketOpenOfficeConnection(m_sServiceHost, m_nServicePort);
		try {
			oConnection.connect();
			DocumentConverter converter = new OpenOfficeDocumentConverter(oConnection);
			// Text input gets explicit formats so OpenOffice imports it with the detected charset;
			// if the detector returns "GBK", FilterOptions becomes "GBK,CRLF".
			if (sInputFileExt.equalsIgnoreCase("txt")) {
				String textEncoding = CharsetDetector.detect(m_oSrcFile.getAbsolutePath());
				DocumentFormat txt = new DocumentFormat("Plain Text", DocumentFamily.TEXT, "text/plain", "txt");
				txt.setImportOption("FilterName", "Text (encoded)");
				txt.setImportOption("FilterOptions", textEncoding + ",CRLF");
				txt.setExportFilter(DocumentFamily.TEXT, "Text (encoded)");
				txt.setExportOption(DocumentFamily.TEXT, "FilterOptions", textEncoding + ",CRLF");
				DocumentFormat pdf = new DocumentFormat("Portable Document Format", "application/pdf", "pdf");
				pdf.setExportFilter(DocumentFamily.DRAWING, "draw_pdf_Export");
				pdf.setExportFilter(DocumentFamily.PRESENTATION, "impress_pdf_Export");
				pdf.setExportFilter(DocumentFamily.SPREADSHEET, "calc_pdf_Export");
				pdf.setExportFilter(DocumentFamily.TEXT, "writer_pdf_Export");
				converter.convert(m_oSrcFile, txt, m_oPDFFile, pdf);
			} else {
				// Other inputs let the converter pick the import and export formats itself.
				converter.convert(m_oSrcFile, m_oPDFFile);
			}
			bVar = true;
		} catch (ConnectException oConnectException) {
			oConnectException.printStackTrace();
		} finally {
			if (oConnection != null) {
				oConnection.disconnect();
				oConnection = null;
			}
		}
		long nEnd = System.currentTimeMillis();
		m_Logger.debug("生成" + m_oPDFFile.getName() + "耗费：" + (nEnd - nStart) + "毫秒");
		return bVar;
	}

	/**
	 * 执行PDF2SWF操作.
	 */
	public synchronized boolean toSWF() throws IOException {
		File oVar = new File(m_sSWFFileName);  // 已存在
		if (oVar.exists()) {
			return true;
		}
		// run catches this IOException and logs it with both file names.
		if (!m_oPDFFile.exists()) {
			m_Logger.info("pdf转换swf失败，源文件不存在!");
			throw new IOException();
		}
		// The tools directory gets a trailing separator, so "C:\SWFTools" plus "pdf2swf" yields
		// "C:\SWFTools\pdf2swf". An empty value leaves the bare command name. The field is updated
		// in place.
		if (m_sSWFToollsPath.length() > 0) {
			if (m_sSWFToollsPath.charAt(m_sSWFToollsPath.length()-1) != File.separatorChar) {
				m_sSWFToollsPath = m_sSWFToollsPath + File.separatorChar;
			}
		}
		
		// Locks on the PDF File object, so threads sharing that same object run pdf2swf one at a
		// time.
		synchronized (m_oPDFFile) {
			m_Logger.debug("开始调用swftools转换pdf文件:"+m_sSWFFileName);
			List<String> commands = new ArrayList<String>();
			commands.add(m_sSWFToollsPath.concat("pdf2swf"));
			commands.add("-z");
			commands.add("-s");
			commands.add("flashversion=9");
			commands.add("-s");
			commands.add("poly2bitmap");
			commands.add(m_oPDFFile.getAbsolutePath());
			commands.add("-o");
			commands.add(m_sSWFFileName);
			// exec with an array passes each path as one argument, even when it contains spaces.
			String[] cmd = new String[commands.size()];
			commands.toArray(cmd);
			if (m_Logger.isDebugEnabled()) {
				m_Logger.info("pdf2swf执行的命令：");
				StringBuffer cmdStr = new StringBuffer();
				for (int i = 0; i < cmd.length; i++) {
					cmdStr.append(cmd[i]).append(" ");
				}
				m_Logger.info(cmdStr.toString());
			}
			// 执行命令
			Process process = Runtime.getRuntime().exec(cmd);
			// Both watcher threads start before waitFor and are told to stop with setOver once the
			// process exits.
			InputStreamWatchThread inputStreamWatchThread = new InputStreamWatchThread(process);
			inputStreamWatchThread.start();
			ErrorInputStreamWatchThread errorInputStreamWatchThread = new ErrorInputStreamWatchThread(process);
			errorInputStreamWatchThread.start();
			try {
				process.waitFor();
				inputStreamWatchThread.setOver(true);
				errorInputStreamWatchThread.setOver(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m_Logger.debug("转换完成");
		return true;
	}

	@Override
	public void run() {
        if (toPDF()) {
        	try {
				toSWF();
			} catch (Exception e) {
				m_Logger.error("Fail to convert " + m_oSrcFile + " to " + m_sSWFFileName, e);
			}
        }
	}	

	/** 返回指定的源文件对象 */
	public File getInputFile() {
		return m_oSrcFile;
	}
	/**
	 * m_sSWFFileName stays derived from the constructor path and does not follow this setter.
	 */
	public void setInputFile(File oSrcFile) {
		this.m_oSrcFile = oSrcFile;
	}

	/** 返回输出的PDF文件对象 */
	public File getOutputFile() {
		return m_oPDFFile;
	}
	public void setOutputFile(File oPDFFile) {
		this.m_oPDFFile = oPDFFile;
	}

	/** 返回文件扩展名,严格的扩展名 
	 * <ul>
	 * <li>Folder:c://folder</li> 
	 * <li>File:c//folder/file.ext</li>
	 * </ul>
	 * 如果没有扩展名就返回空字符串*/
	private static String extractFileExt(String src) {
		// Only the last dot counts: "report.final.doc" gives "doc", "README" gives "".
		int idx = src.lastIndexOf('.');
		if (idx>=0) {
			return src.substring(idx+1);
		} else {
			return "";
		}
	}

	/** 替换文件扩展名,严格的扩展名 */
	private static String changeFileExt(String sSrcFilePath, String newExt) {
		// "a/b.doc" with "pdf" keeps "a/b." and gives "a/b.pdf"; "report" gives "report.pdf".
		int n = sSrcFilePath.lastIndexOf('.');
		if (n<0) {
			return sSrcFilePath +"."+ newExt;
		} else {
			return sSrcFilePath.substring(0, n+1) + newExt;
		}
	}

	/** Test */
	public static void main(String args[]) {
		// Uses the default host, port and tools path.
		SWFCreator creator = new SWFCreator("c:/示例内容管理交流.ppt");
		creator.start();
	}

}
