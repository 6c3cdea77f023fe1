/*
 * Writes one setting value into an XML configuration file under the config root. The constructor
 * splits a colon-separated descriptor into folder, file name, XPath, a text-or-attribute flag and
 * an optional attribute name. save() reads the file as GB2312, edits the matched node with dom4j,
 * writes the whole document back in GB2312 and passes the file's absolute path to
 * FileMsgProcessor.send.
 */
package com.calbedor.infra.config;

import com.calbedor.cluster.FileMsgProcessor;
import com.calbedor.infra.BaseConfig;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class XMLConfig extends BaseConfig{
	private String sFilepath;
	private String sFileName;
	private String sXPath;
	/**
	 * 0 replaces the node's text; any other value sets the attribute named sAttrName, which is
	 * read from the descriptor only when this is 1.
	 */
	private int nAttrNode;
	private String sAttrName = "";
	//"xml:com.calbedor.components.common.publish:config.xml:/plugin/extension/publish-server/labor-resource/each-task-labors-max:0"

	
	public XMLConfig(String sSETTING, String sValue){
		// Index 0 is never read; for the example above, index 1 is the dotted folder, 2 is
		// config.xml, 3 is the XPath and 4 is "0", so no sixth part is needed.
		String arrSETTING[] = sSETTING.split(":");
		this.sFilepath = arrSETTING[1];
		this.sFileName = arrSETTING[2];
		this.sXPath = arrSETTING[3];
		this.nAttrNode = Integer.parseInt(arrSETTING[4]);
		if(this.nAttrNode == 1){	
			this.sAttrName = arrSETTING[5];
		}
		// sValue is inherited from BaseConfig.
		this.sValue = sValue;
	}

	public void save() throws Exception{
		String sRootPath = ConfigConstants.getConfigRootPath();
		// The folder part is appended to the root path exactly as given, then the file name
		// follows it.
		sRootPath = CMyString.setStrEndWith(sRootPath + this.sFilepath, File.separatorChar) + this.sFileName;
		String str = CMyFile.readFile(sRootPath, "GB2312");
		Document document = DocumentHelper.parseText(str);
		// Only the scheme whose event attribute equals Publish.WhenTaskFailed, ignoring case, gets
		// its enabled attribute changed.
		if(this.sXPath.equalsIgnoreCase("/plugin/extension/scheme")){
			List list = document.selectNodes(this.sXPath);
			for (int i = 0; i < list.size(); i++) {
				Element element = (Element)list.get(i);
				if(element.attribute("event").getValue().equalsIgnoreCase("Publish.WhenTaskFailed")){
					element.attribute("enabled").setValue(this.sValue);					
				}
			}
		}	//用户设置
		else if(this.sXPath.equalsIgnoreCase("/plugin/extension/scheme/notification/users")){
			List list = document.selectNodes(this.sXPath);
			for (int i = 0; i < list.size(); i++) {
				Element element = (Element)list.get(i);
				// users sits two levels below scheme (scheme/notification/users), so the
				// grandparent's event attribute picks the scheme.
				if(element.getParent().getParent().attribute("event").getValue().equalsIgnoreCase("Publish.WhenTaskFailed")){
					element.setText(this.sValue);
				}
			}
		}	//用户组设置
		else if(this.sXPath.equalsIgnoreCase("/plugin/extension/scheme/notification/groups")){
			List list = document.selectNodes(this.sXPath);
			for (int i = 0; i < list.size(); i++) {
				Element element = (Element)list.get(i);
				if(element.getParent().getParent().attribute("event").getValue().equalsIgnoreCase("Publish.WhenTaskFailed")){
					element.setText(this.sValue);
				}
			}
		}
		else{		
			// Only the first node matching the XPath is changed.
			Node node =document.selectSingleNode(this.sXPath);
			Element element=(Element)node;
			// Renaming the selected smtp-server also sets the parent's default attribute to the
			// new name, so it still refers to that server.
			if(this.sXPath.equalsIgnoreCase("/plugin/extension/smtp-servers/smtp-server") && "name".equalsIgnoreCase(sAttrName)){
				//如果要更改的是smtp-server的name属性，那么对应的父节点
				//smtp-servers的default属性也要更改
				Element parentElem = node.getParent();
				parentElem.attribute("default").setValue(sValue);
			}
			if(this.nAttrNode == 0){
				node.setText(this.sValue);
			}
			else{
				element.attribute(this.sAttrName).setValue(this.sValue);
			}			
		}

		Writer fw = null;
		
		try {
			//设置输出流
			fw = new OutputStreamWriter(new FileOutputStream(sRootPath), "GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		//写入文件
		try {
			document.write(fw);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fw.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			throw e;
		}
		//关闭输出流
		if(fw != null)
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
    	// Reached only after the document was written and the writer closed without an exception.
    	FileMsgProcessor.send(new File(sRootPath).getAbsolutePath());
	}

	/**
	 * Running this sets the text of each-task-labors-max in that plugin's config.xml to 11.
	 */
	public static void main(String[] args) throws CMyException, DocumentException, IOException{
		String sSetting = "xml:com.calbedor.components.common.publish:config.xml:/plugin/extension/publish-server/labor-resource/each-task-labors-max:0";
		String sValue = "11";
		BaseConfig config = new XMLConfig(sSetting, sValue);
		try {
			config.save();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
