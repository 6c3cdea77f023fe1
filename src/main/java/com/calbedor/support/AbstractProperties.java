/*
 * On the first lookup, loads the properties files a subclass names through the context class
 * loader and merges them into one table. String values are then served by key from that table.
 */
package com.calbedor.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class AbstractProperties {
	private static Logger logger = Logger.getLogger(AbstractProperties.class);

	/**
	 * Resources that cannot be found are skipped. Files are merged in array order, so a later file
	 * overrides keys from an earlier one.
	 */
	abstract String[] getPropertyFileNames();
	
	private String[] fileNames;

	private Properties properties;

	protected String getValue(String _oKey) {
		if (properties == null) {
			loadProperties();
		}
		return (String) properties.get(_oKey);
	}

	private synchronized void loadProperties() {
		if (fileNames == null) {
			fileNames = getPropertyFileNames();
		}
		// Checking again inside the synchronized method means only the first caller builds the
		// table.
		if (properties == null) {
			properties = new Properties();
            InputStream in = null;
			for (String fileName : fileNames) {
				try {
                    in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
                    if (in != null) {
                        Properties propertiesInOneFile = new Properties();
                        propertiesInOneFile.load(in);
                        if (!propertiesInOneFile.keySet().isEmpty()) {
                            properties.putAll(propertiesInOneFile);
                        }
                    }
				} catch (Exception e) {
					// A read or parse failure stops the loop, and the file name goes into the
					// message.
					throw new RuntimeException("Fail to read properties : " + fileName, e);
				}finally{
                    if(in!=null){
                        try {
                            in.close();
                        } catch (IOException e) {
                            logger.error("ERROR:", e);
                        }
                    }
                }
			}

		}
	}
}
