/*
 * Converts an office document to SWF in two stages: toPDF has an OpenOffice service, reached over
 * a socket through JODConverter, write a PDF next to the source, and toSWF then runs the pdf2swf
 * tool on that PDF. The constructor derives both output paths from the source path. run, executed
 * when the thread is started, calls toSWF only if toPDF returned true, and each stage returns at
 * once if its output file already exists. Host, port and tool path are public fields, so set them
 * before start.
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
 * 用来根据office文档生成swf文件的工具类<br>
 */
public class SWFCreator extends Thread {
	//记录日志器
	private static Logger m_Logger = Logger.getLogger(SWFCreator.class);
	//待转换的源文件
	private File m_oSrcFile;
	//转PDF文件名
	private File m_oPDFFile;
	//转SWF文件名
	private String m_sSWFFileName;
	//OpenOffice安装所在的主机地址
	public String m_sServiceHost = "127.0.0.1";
	//OpenOffice提供服务的端口号
	public int m_nServicePort = 8100;
	//swftools所在的路径
	public String m_sSWFToollsPath = "C:\\SWFTools\\";
	/**
	 * 构造方法
	 * @param inputSrcFile 待转换的源文件路径
	 */
	public SWFCreator(String inputSrcFile) {
		
		// Outputs sit beside the source with only the extension swapped, e.g. "c:/a/report.doc"
		// gives "c:/a/report.pdf" and "c:/a/report.swf". The last dot of the whole path is used,
		// so "c:/v1.0/readme" gives "c:/v1.pdf".
		m_oSrcFile = new File(inputSrcFile);
		String sPDFFileName = changeFileExt(inputSrcFile, "pdf");
		m_oPDFFile = new File(sPDFFileName);
		m_sSWFFileName = changeFileExt(inputSrcFile, "swf");
	}
	/**
	 * 将office文档转化为PDF
	 * @return boolean true:转换成功，false:转换失败
	 */
	public boolean toPDF() {
		//获取源文件后缀
		String inputExt = extractFileExt(m_oSrcFile.getName());
		//如果源文件已是pdf或已经生成过pdf文件
		if (inputExt.equalsIgnoreCase("pdf") || m_oPDFFile.exists())
			return true;
		
		// success becomes true only when convert returns; a ConnectException is caught and yields
		// false, while any other exception leaves the method after the finally block has
		// disconnected.
		boolean success = false;
		long start = System.currentTimeMillis();
		//建立openoffice连接
		OpenOfficeConnection oConnection = new SocketOpenOfficeConnection(m_sServiceHost,m_nServicePort);		
		try {			
	        // 建立连接
			oConnection.connect();
			// 建立转换器
			DocumentConverter oConverter = new OpenOfficeDocumentConverter(oConnection);
			// 如果是txt,进行编码的检测
			if(inputExt.equalsIgnoreCase("txt")){
				// The detected encoding goes into the import filter options as "<encoding>,CRLF",
				// so OpenOffice reads the text in that encoding instead of its default.
				String sEncoding = CharsetDetector.detect(m_oSrcFile . getAbsolutePath());
				// 建立输入文档格式的封装
				DocumentFormat iInputFormat = new DocumentFormat(
						"Plain Text", DocumentFamily.TEXT, "text/plain", "txt");
				iInputFormat .setImportOption("FilterName", "Text (encoded)");
				iInputFormat .setImportOption("FilterOptions", sEncoding+",CRLF");
				iInputFormat.setExportFilter(DocumentFamily.TEXT, "Text (encoded)");
				iInputFormat.setExportOption(DocumentFamily.TEXT, "FilterOptions", sEncoding+",CRLF");
				// 建立输出文档格式的封装
				DocumentFormat oOutputFormat = new DocumentFormat(
						"Portable Document Format", "application/pdf", "pdf");
				// Each document family is mapped to its own OpenOffice PDF export filter; a txt
				// source is imported as TEXT, so writer_pdf_Export is the one used.
				oOutputFormat.setExportFilter(DocumentFamily.DRAWING, "draw_pdf_Export");
				oOutputFormat.setExportFilter(DocumentFamily.PRESENTATION, "impress_pdf_Export");
				oOutputFormat.setExportFilter(DocumentFamily.SPREADSHEET, "calc_pdf_Export");
				oOutputFormat.setExportFilter(DocumentFamily.TEXT, "writer_pdf_Export");
				//使用转换器执行文档的转换
				oConverter.convert(m_oSrcFile , iInputFormat , m_oPDFFile, oOutputFormat );
			}else{
				//使用转换器执行文档的转换
				oConverter.convert(m_oSrcFile, m_oPDFFile);
			}
			success = true;
		} catch (ConnectException e) {
			e.printStackTrace();
		} finally {
			//关闭连接
			if (oConnection != null) {
				// Runs after success and failure alike, so the socket to the OpenOffice service is
				// released either way.
				oConnection.disconnect();
				oConnection = null;
			}
		}
		// The elapsed time is logged whether or not the conversion succeeded.
		long time = System.currentTimeMillis() - start;
		m_Logger.debug("生成"+m_oPDFFile.getName()+"耗费："+time+"毫秒");
		return success;
	}
	
	/**
	 * 使用swftools将pdf转化为swf文件
	 * @throws IOException
	 */
	synchronized public boolean toSWF()
			throws IOException
	{
		
		// SWF文件已经存在了
		if ((new File(m_sSWFFileName)).exists())
				return true;
		// 源pdf文件不存在
		if (!m_oPDFFile.exists()){
			// run catches this exception and logs it, so a missing PDF ends the thread without
			// producing an SWF.
			m_Logger.info("pdf转换swf失败，源文件不存在!");
			throw new IOException();
		}
		// 规范工具路径
		if (m_sSWFToollsPath.length()>0&&m_sSWFToollsPath.charAt(m_sSWFToollsPath.length()-1)!= File.separatorChar)
			m_sSWFToollsPath = m_sSWFToollsPath + File.separatorChar;
		
		/** ----------------------使用swftools将pdf转换为swf------------------------------ */
		synchronized(m_oPDFFile){
			// Both the method lock and this lock on the PDF file object are held while pdf2swf
			// runs, so a second call on the same instance waits for the first to finish.
			m_Logger.debug("开始调用swftools转换pdf文件:"+m_sSWFFileName);
			// 使用 SWFTools 进行 PDF 到 SWF 的转换
			String sysCommand = m_sSWFToollsPath + "pdf2swf"; // 命令
			// Each argument is its own array element, so paths containing spaces reach pdf2swf
			// unsplit, and each -s is followed by its setting as a separate element.
			List lstCommand = new ArrayList(); // 保存命令参数
			lstCommand.add(sysCommand); // 命令
			lstCommand.add("-z");
			lstCommand.add("-s"); // 指定flash版本
			lstCommand.add("flashversion=9");
			lstCommand.add("-s"); // 将矢量图转成位图
			lstCommand.add("poly2bitmap");
			lstCommand.add(m_oPDFFile.getAbsolutePath()); // pdf源文件
			lstCommand.add("-o"); // 输出参数
			lstCommand.add(m_sSWFFileName); // 输出生成的swf文件路径及名称
			String[] innerStr = new String[lstCommand.size()];
			lstCommand.toArray(innerStr);
			
			// Both output streams of the process are read on their own threads before waitFor, so
			// neither pipe can fill up while this thread waits for the process.
			Process ps = Runtime.getRuntime().exec(innerStr);
			InputStreamWatchThread iwThread = new InputStreamWatchThread(ps);
			iwThread.start();
			ErrorInputStreamWatchThread eiwThread = new ErrorInputStreamWatchThread(ps);
			eiwThread.start();
			try {
				ps.waitFor();
				// The watch threads are told to stop only after the process has exited; if waitFor
				// is interrupted they are not told, and the method still returns true.
				iwThread.setOver(true);
				eiwThread.setOver(true);
			} catch (InterruptedException e1) {
				e1.printStackTrace();			
			} 
		}
		m_Logger.debug("转换完成");
		// The exit value of pdf2swf is not examined, so true means only that the tool was run.
		return true;
	}
	/**
	 * 该方法转换一个文件
	 */
	public void run() {
		// The SWF stage is skipped when toPDF returns false; any exception from toSWF is logged
		// with both file names rather than rethrown.
		if(toPDF()){
			try {
				toSWF();
			} catch (Exception e) {
				m_Logger.error("Fail to convert " + m_oSrcFile
						+ " to " + m_sSWFFileName, e);
			}
		}
	}
	public File getInputFile() {		
		return m_oSrcFile;
	}

	public void setInputFile(File inputSrcFile) {
		m_oSrcFile = inputSrcFile;
	}

	/**
	 * Returns the intermediate PDF rather than the SWF; replacing it through setOutputFile changes
	 * which PDF toPDF writes and toSWF reads, while the SWF name stays as the constructor derived
	 * it.
	 */
	public File getOutputFile() {
		return m_oPDFFile;
	}

	public void setOutputFile(File outputPDFFile) {
		m_oPDFFile = outputPDFFile;
	}
	/**
	 * 获取文件扩展名，不带点
	 * 
	 * @param name
	 *            文件名
	 * @return 文件扩展名
	 */
	private static String extractFileExt(String name) {
		// Called with a bare file name, so dots in directory names are not considered: "a.PPT"
		// gives "PPT", while "README" and "a." both give "".
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			return name.substring(pos + 1);
		}
		return "";
	}
	/**
	 * 更改文件规范化名
	 * @param name 待更改的文件名
	 * @param ext 要更改的扩展名，不带点
	 * @return 新的文件名
	 */
	private static String changeFileExt(String name, String ext) {
		// "x.ppt" with "pdf" gives "x.pdf", and "x" with no dot gives "x.pdf".
		int extPos = name.lastIndexOf('.');
		if (extPos < 0) {
			return name + "." + ext;
		} else {
			return name.substring(0, extPos + 1) + ext;
		}		
	}



	public static void main(String[] args) {
		// Starts a conversion of one fixed path on a new thread.
		new SWFCreator("c:/Demo内容管理交流.ppt").start();
	}

}
