package com.calbedor.support;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ApplicationProperties extends AbstractProperties {
	
	private static Logger logger = Logger.getLogger(ApplicationProperties.class);

	/**
	 * 这里可以定义是外部属性在简单属性文件中。 如有多个属性文件，则需要维护此设定。
	 */
	String[] getPropertyFileNames() {
		// Order matters: a key defined in several of these files resolves to the later file's
		// value.
		return new String[] { "application.properties", "trsids-agent.properties", "elasticsearch.properties","mq.properties" ,"zabbix.properties","mas.properties"};
	}

	private static AbstractProperties instance;

	/**
	 * One shared instance, so every caller sees the same cached properties.
	 */
	private static synchronized AbstractProperties getInstance() {
		if (instance == null) {
			instance = new ApplicationProperties();
		}
		return instance;
	}

	/**
	 * @param _nKey
	 *            a key in property file.
	 * @return the value to the key in property file.
	 */
	public static String get(String _nKey) {
		return getInstance().getValue(_nKey);
	}

	/**
	 * 直接获取key对应的资源串，将{0},{1}...分别用args中的参数填充。
	 * 
	 * @param _nKey
	 *            a key in property file.
	 * @param args
	 *            values for the placeholders {0},{1}...
	 * @return the formatted value, or "" if the encoding is unsupported.
	 */
	public static String get(String _nKey, Object... args) {
		String raw = getInstance().getValue(_nKey);
		try {
			// Properties.load reads ISO-8859-1, so bytes are re-decoded as UTF-8 before filling
			// {0},{1}... A missing key gives a null raw and throws a NullPointerException here.
			return MessageFormat.format(new String(raw.getBytes("ISO-8859-1"), "UTF-8"), args);
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(),e);
			return "";
		}
	}
	
	public static void main(String[] args) {
	    // Builds a separate instance, not the shared singleton, so it loads its own copy.
	    ApplicationProperties application = new ApplicationProperties();
	    String value = application.getValue("elasticsearch.operation.search");
	    
	    System.out.println("=====>"+value);
    }

}
