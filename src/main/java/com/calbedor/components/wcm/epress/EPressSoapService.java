/*
 * Accepts uploaded newspaper data as a remote service and returns a report as XML instead of
 * throwing. The bytes are written to a new file, EPressImporter imports that file under the given
 * key, and any failure becomes a failed entry in the report. getEPressChannels returns the
 * newspaper configuration as XML, and main is a client that calls importEPressData.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.Reports;

import java.io.FileOutputStream;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.log4j.Logger;

/**
 * 电子报导入
 */
public class EPressSoapService {
	private static Logger  s_logger = Logger.getLogger(EPressSoapService.class);
	/**
	 * 接受用户发送的电子报
	 * @param data
	 * @param key
	 * @return 导入报告的XML
	 */
	public String importEPressData(byte[] data, String key){
		Reports r = new Reports("导入电子报数据");
		String sFull = null;
		try{
			// Stores the bytes as a new file named by FilesMan with the U0 prefix and the zip
			// extension.
			sFull = writeFile(data,"zip");
		}catch(Throwable t){
			// sFull is still null when writeFile fails, so this log line shows null for the path.
			s_logger.error("暂存电子报数据到本地文件["+sFull+"]失败！",t);
			r.setTitle("导入电子报数据失败！");
			r.addFailedReport("暂存数据", t);
			return r.toXML();
		}
		try{
			//将接受到的文件传递给导入模块保存入数据库
			EPressImporter importer = new EPressImporter();
			// The key selects the page-to-channel map; the importer deletes this zip once it has
			// been unzipped.
			importer.importDocuments(sFull,key);
		}catch(Exception e){
			s_logger.error("import epress data fail!",e);
			r.setTitle("导入电子报数据失败！");
			r.addFailedReport("导入数据", e);
		}
		
		// Returned on success and failure alike; only the title and failed entries differ.
		return r.toXML();
		
	}
	
	/**
	 * 写文件
	 * @param data 数据
	 * @param extName 后缀
	 * @return 文件全名
	 * @throws Exception 
	 */
	private String writeFile(byte[] data,String extName) throws Exception{
		FileOutputStream fs = null;
		try{
			String sFull = FilesMan.getFilesMan().getNextFilePathName("U0", extName);
			fs = new FileOutputStream(sFull);
			fs.write(data);
			return sFull;
		}finally{
			try{
				if(fs != null){
					fs.close();
				}
			}catch(Exception ignore){}
		}
	}
	
	public String getEPressChannels(){
		String xml = EPressConf.instance().toXml("");
		if(s_logger.isDebugEnabled()){
			s_logger.debug("get epress channels");
			s_logger.debug(xml);
		}
		return xml;
	}

	/**
	 * Reads a local zip and sends it with a fixed key through Axis to importEPressData, then
	 * prints the returned report.
	 */
	public static void main(String[] args) {
		
		try {
			//服务路径
			String endpoint = "http://203.0.113.10:9080/wcm/services/trswcm:EPressImporte"; 
			
			Service service = new Service();
			
			Call call = null;
			try {
				call = (Call)service.createCall();
				call.setTargetEndpointAddress( new java.net.URL(endpoint));
				call.setOperationName(new QName("http://service.wcm.calbedor.com", "importEPressData"));
				Object[] o = new Object[] {CMyFile.readBytesFromFile("d:\\output.zip"), "dzb"};
				String sResult = (String)call.invoke(o);
				System.out.println("==========sResult========\n"+sResult);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
