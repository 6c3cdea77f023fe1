/*
 * Static helpers that move JDOM documents between files, strings and XSLT output. Reading goes
 * through toXMLDocument, which can first run transformXML into a temp file and then builds a JDOM
 * Document with DOMBuilder from that file. Writing goes through toXMLFile, which can likewise
 * write to a temp file and transform it into the target. Overloads without an encoding use
 * XML_ENCODING, which is UTF-8. Failures surface as CMyException or WCMException, each carrying a
 * numeric code and a message looked up through I18NMessage with a Chinese fallback text.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;

public class  CMyXMLDoc {
	private static String XML_ENCODING = "UTF-8";

    public static void toFile(Document document, String pathname) throws CMyException {
        toXMLFile(document, pathname, XML_ENCODING);
    }

    public static void toFile(Document document, String pathname, String encoding) throws CMyException {
        toXMLFile(document, pathname, encoding);
    }

    public static Document toXMLDocument(String xmlFile) throws CMyException {
        return toXMLDocument(xmlFile, null);
    }

    public static Document toXMLDocument(String xmlFile, String xslFile) throws CMyException {
        // The existence check runs first, so a missing source fails with code 55 instead of a
        // parser error.
        if(!CMyFile.fileExists(xmlFile)) {
            throw new CMyException(55, I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label1", "指定的XML文件[")+xmlFile+I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label2", "]不存在!"));
        }
        File tempFile = null;
        // A null or empty xslFile skips the temp file, and the document is built straight from
        // xmlFile.
        if(xslFile != null && xslFile.length() > 0) {
          try {
            tempFile = File.createTempFile("wcm", ".xml");
          } catch (Exception e) {
            throw new CMyException(50, I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label7", "创建临时文件失败(CMyXMLDoc.toXML)"), e);
          }
        }
        // The finally block tries to delete the temp file whether the transform or the build
        // fails.
        try {
          if(tempFile != null)
            transformXML(xmlFile, xslFile, tempFile.getPath());
          try {
            // When a stylesheet was given, the build reads tempFile, so the returned tree is the
            // stylesheet's output and not the original file.
            return new DOMBuilder().build(tempFile != null ? tempFile : new java.io.File(xmlFile));
          } catch(Exception e) {
            throw new WCMException(150, I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label4", "建立XML Document对象失败!"), e);
          }
        } finally {
          if(tempFile != null)
            tempFile.delete();
        }
    }

    public static boolean transformXML(String xmlFile, String oSource, String oOutputFile) throws CMyException {
        return transformXML(xmlFile, oSource, oOutputFile, XML_ENCODING);
    }

    public static String toString(Document document) {
        return toString(document, XML_ENCODING);
    }

   //将JDOM树转换为String串，并保留XML注释
   //XMLOutputter将JDOM树转换为String串时，
   //caution:如果是从原始XML中读出来的结点，则
   //转换后的串中会自动带上原始XML中的注释
   //但如果是自己新建生成的JDOM树结点，则转换后的串中就没有注释了
   //因此在转换之前最好给JDOM Document添加注释.
   public static String toString(Element newNode) {
	       return toString(newNode, XML_ENCODING);
   }
   
   /**
    * Manual driver that runs two sample transforms against fixed local paths and prints any
    * failure to standard out.
    */
   public static void main(String[] s) {
	   try {
		   CMyXMLDoc.transformXML("d:\\temp\\4.xml","d:\\temp\\xmltotrs.xsl","d:\\temp\\bk.xml");
		   CMyXMLDoc.transformXML(I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label5", "d:\\temp\\中文.xml"),"d:\\temp\\xmltotrs.xsl","d:\\temp\\bk2.xml");
	   } catch (Exception e) {
		   e.printStackTrace(System.out);
	   }
   }

    public static void toXMLFile(Document document, String xmlFile, String xmlEncoding) throws CMyException{
        try {
            // Four-space indent with new lines between elements; both the Writer and the outputter
            // get xmlEncoding, so the declared encoding matches the bytes written.
            XMLOutputter xoOutput = new XMLOutputter("    ", true);
            OutputStream os = new FileOutputStream(xmlFile);
            Writer ow = new OutputStreamWriter(os, xmlEncoding);
            xoOutput.setEncoding(xmlEncoding);
            xoOutput.output(document, ow);
            // The writer is closed before the underlying stream so its buffered characters reach
            // the stream first.
            ow.close();
            os.close();
        } catch (Exception e) {
            throw new CMyException(1, I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label6", "输出DOM树到XML文件时失败(CMyXMLDoc.toFile)"), e);
        }        
    }

    public static void toXMLFile(Document document, String xmlFile, String oXml, String xmlEncoding) throws CMyException {
        File tempFile = null;
        // With a stylesheet, the document is first written to a temp file whose name starts with
        // "wcm" and ends with ".xml", and that file is then transformed into xmlFile; without one,
        // the document is written to xmlFile directly.
        if(oXml != null && oXml.length() != 0) {
            try {
                tempFile = File.createTempFile("wcm", ".xml");

            } catch (Exception e) {
                throw new CMyException(50, I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label7", "创建临时文件失败(CMyXMLDoc.toXML)"), e);
            }
        try {
            String sTmp = tempFile.getPath();
            toXMLFile(document, sTmp, xmlEncoding);
            // The three-argument transformXML uses the default UTF-8 output encoding here, not
            // xmlEncoding.
            transformXML(sTmp, oXml, xmlFile);
        } catch (Exception e) {
            throw new CMyException(1, I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label8", "生成XML文件失败(CMyXMLDoc.toFile)"), e);
        } finally {
            tempFile.delete();
        }
        }
        else {
            toXMLFile(document, xmlFile, xmlEncoding);
        }
    }

    public static String toString(Document document, String xmlEncoding) {
        // Appends a comment node to the caller's document on every call, so the document itself
        // changes and repeated calls add one comment each.
        document.addContent(new Comment("WCM Version 1.0"));
        // Two-space indent with new lines, unlike the four-space indent used by toXMLFile.
        XMLOutputter outputter = new XMLOutputter("  ", true);
        outputter.setEncoding(xmlEncoding);

        return outputter.outputString(document);
    }
    
    public static String toString(Element newNode, String xmlEncoding) {
        // Wrapping the element in a new Document makes it that document's root; JDOM only accepts
        // an element that has no parent yet.
        Document newDoc = new Document(newNode);
        XMLOutputter outputter = new XMLOutputter("  ", true);
        outputter.setEncoding(xmlEncoding);
        return outputter.outputString(newDoc);
    }

    public static boolean transformXML(String pstrSourceFile, String pstrXSLFile, String pstrOutputFile, String xmlEncoding) throws CMyException {
        try {
			// These output properties set the result's declared XML version and encoding; they are
			// applied to the transformer just before transform runs.
			Properties outputProperties = new Properties();
			outputProperties.setProperty("version", "1.0");
			outputProperties.setProperty("encoding", xmlEncoding);

			javax.xml.transform.Source source;
			javax.xml.transform.Result result;
			// The stylesheet is compiled anew on each call.
			javax.xml.transform.stream.StreamSource oSS = new javax.xml.transform.stream.StreamSource(new File(pstrXSLFile));
			javax.xml.transform.Transformer xformer2 =  javax.xml.transform.TransformerFactory.newInstance().newTransformer(oSS);
		   
			// Source bytes pass through XmlFilterInputStream and a buffer before the transformer
			// reads them.
			InputStream oXmlIn = new XmlFilterInputStream(
			new BufferedInputStream(
			new FileInputStream(pstrSourceFile)));
			OutputStream oXmlOut = null;
			try {
			source = new javax.xml.transform.stream.StreamSource(oXmlIn);
			oXmlOut = new BufferedOutputStream(
			 new FileOutputStream(pstrOutputFile));
			result = new javax.xml.transform.stream.StreamResult(oXmlOut);
			xformer2.setOutputProperties(outputProperties);
			xformer2.transform(source, result);
			} finally {
			  // The nested finally closes the output stream even if closing the input throws.
			  try {
			    oXmlIn.close();
			  } finally {
			    if(oXmlOut != null)
			      oXmlOut.close();
			  }
			}
			
			// Returns true on every normal completion; any failure, including a stylesheet compile
			// or file open error, is rethrown as CMyException code 1 rather than returned as
			// false.
			return true;
        } catch (Exception e) {
            throw new CMyException(1, I18NMessage.get(CMyXMLDoc.class, "CMyXMLDoc.label9", "文档转换失败(CMyXMLDoc.transformXML)"), e);
        }
    }
}
