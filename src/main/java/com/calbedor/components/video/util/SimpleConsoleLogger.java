/*
 * Console helpers. log prints a message with a timestamp and thread name. parserXml parses an XML
 * string into its root element with external entities and external DTD loading turned off. main
 * runs parserXml on a sample video info record.
 */
package com.calbedor.components.video.util;

import java.io.StringReader;
import java.sql.Timestamp;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 输出日志到Console。
 * 
 */
public class SimpleConsoleLogger {

	/**
	 * Logs message
	 *
	 * @param message a String to log.
	 */
	public static void log(String message) {
		if (message == null)
			return;

		// Output looks like "<timestamp> [main] - message"; a null message prints nothing.
		StringBuffer sb = new StringBuffer(64 + message.length());
		sb.append(new Timestamp(System.currentTimeMillis())).append(' ');
		sb.append('[').append(Thread.currentThread().getName()).append(']');
		sb.append(" - ").append(message);

		System.out.println(sb);
	}
	
	public static Element parserXml(String fileName){
		Document document = null;
		Element root = null;
		try {
			System.out.println("filename:"+fileName);
			SAXReader reader = new SAXReader();
			// 不解析外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// The argument is read as XML text itself, not as a path; malformed text prints the
			// error and returns null.
			document = reader.read(new StringReader(fileName));
			root = document.getRootElement();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return root;
	}
	
	public static void main(String[] agrs){
		String s ="<info><duration>15</duration><height>288</height><width>352</width><fps>25</fps>" +
				"<filename>20100520_128b3d54257_r1.mpeg</filename><bitrate>0</bitrate></info>";
		Element root = parserXml(s);
		// The sample's duration element holds "15", which is printed.
		Element durationE = root.element("duration");
		System.out.println("durationE value:"+durationE.getText());
	}
}
