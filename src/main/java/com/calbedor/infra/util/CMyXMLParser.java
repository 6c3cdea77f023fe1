/*
 * Static entry points that turn an XML string, file or stream into a CMyXMLElement tree. Strings
 * are encoded to bytes and files are opened as streams. All three paths meet in streamToElement,
 * which builds a CMyXMLHandler, optionally for a caller-chosen node class, and runs a
 * non-validating SAX parse through parseXMLFile. A null or blank encoding means UTF-8, both when
 * encoding a string and when telling the parser how to read the bytes. Blank input returns null
 * rather than throwing.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
* 用来转换XML字符串、文件、流为CMyXMLElement对象。
*/
public class CMyXMLParser
{
	private static final String SYSTEM_ID = "http://www.xmlvendor.example";

    //////////////////////////
    //Private Functions
    //////////////////////////

    private static InputSource getInputSource(InputStream is, String encoding) {
        InputSource is2 = new InputSource(is);
        // The source gets a fixed system id rather than one derived from a file path.
        is2.setSystemId(SYSTEM_ID);
        String ret = "";
        if(encoding != null && encoding.trim().length() > 0)
            ret = encoding;
        else
            ret = "UTF-8";
        // Setting the encoding on the InputSource makes the parser decode with it instead of
        // detecting one from the bytes, so it must match how the bytes were produced.
        is2.setEncoding(ret);
        return is2;
    }

private static void parseXMLFile(InputSource configIS, DefaultHandler xmlhandler, boolean findError) throws Exception {
	try {
	SAXParserFactory factory = SAXParserFactory.newInstance(); 
     // findError turns on DTD validation; streamToElement passes false.
     factory.setValidating(findError); 
     // 禁止解析外部实体
     factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
     factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     javax.xml.parsers.SAXParser parser = factory.newSAXParser(); 
     parser.parse(configIS, xmlhandler); 
        
        } catch(SAXException se) { //文档结构错误
        	se.printStackTrace();
        	throw new org.xml.sax.SAXException("test",se);
        } catch(ParserConfigurationException pce) {
                System.out.println("ParserConfigurationException:" + pce.getMessage());
          throw  new Exception(pce);
        } catch(IOException e) {
          System.out.println("IOException:" + e.getMessage());
          throw new Exception(e);
        }
    }

    private static InputStream getInputStream(String content, String encoding) throws Exception {
        InputStream is = null;

        String ret = "";
        if(encoding != null && encoding.trim().length() > 0)
            ret = encoding;
        else
            ret = "UTF-8";

        try {
            // The same encoding rule is used here and in getInputSource, so the bytes are decoded
            // the way they were encoded; with "GBK", both sides use GBK. An unsupported name fails
            // with a message that mentions UTF-8 whatever encoding was asked for.
            byte buf[] = content.getBytes(ret);
            is = new ByteArrayInputStream(buf);
        } catch(Exception e) {
            throw new Exception("Failed to convert string into UTF-8 stream.", e);
        }

        return is;
    }

    ///////////
    // 字符串 //
    ///////////
    public static CMyXMLElement strToElement(String content) throws Exception {
    	return strToElement(content, null);
    }

    public static CMyXMLElement strToElement(String content, Class anConfig) throws Exception {
        // Passing "" selects UTF-8 further down the call chain.
        return strToElement(content, anConfig, "");
    }

    public static CMyXMLElement strToElement(String content, Class anConfig,  String encoding) throws Exception {
        if (content == null || content.trim().length()<=0) {
            return null;
        }
        InputStream is = getInputStream(content, encoding);

        return streamToElement(is,  anConfig, encoding);
    }

    ///////////
    // 文件 //
    ///////////
    public static CMyXMLElement fileToElement(String filePathName) throws WCMException {
        return fileToElement(filePathName, null);
    }

    public static CMyXMLElement fileToElement(String filePathName, Class anConfig) throws WCMException {
    	return filtToElement(filePathName, anConfig, "");//默认参数为'utf-8'
    }

    public static CMyXMLElement filtToElement(String filePathName, Class anConfig, String encoding) throws WCMException {
        if(filePathName == null || filePathName.trim().length() <= 0) {
            return null;
        }

        // The path goes through CMyFile.mapResouceFullPath before opening. Open failures become
        // code 53 and parse failures code 150, so callers can tell them apart.
        FileInputStream is = null;
		try
		{
			is = new FileInputStream(CMyFile.mapResouceFullPath(filePathName));
		} catch (Exception e)
		{
			throw new WCMException(53, I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label1", "读取配置文件[")+filePathName+I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label2", "]失败！"),e);
		}
        try {
			return streamToElement(is, anConfig, encoding);
		} catch (Exception e) {
			throw new WCMException(150, I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label3", "解析配置文件[")+filePathName+I18NMessage.get(CMyXMLParser.class, "CMyXMLParser.label2", "]失败！"),e);
		}
    }

    ///////////
    // 流     //
    ///////////
    public static CMyXMLElement streamToElement(InputStream is, Class anConfig, String encoding) throws Exception {
	if (is == null) {
            return null;
        }
		CMyXMLHandler xmlhandler = null;
        // A null anConfig builds plain CMyXMLElement nodes; otherwise each node is created from
        // anConfig.
        if (anConfig == null)
                        xmlhandler = new CMyXMLHandler();
                else
                        xmlhandler	= new CMyXMLHandler(anConfig);

                parseXMLFile(getInputSource(is, encoding),xmlhandler ,false);
                // Returns the document's first element together with its whole subtree.
                return xmlhandler.getRootConfig();        // 处理配置元素及其属性！
   }
}
