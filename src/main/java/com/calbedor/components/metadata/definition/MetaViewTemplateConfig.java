/*
 * Reads metaviewTemplate.properties from the resource path that CMyFile maps, on the first
 * request. The result is kept in a static field, so later calls return the same Properties object
 * without reading the file again. A missing file or a read error is thrown as a WCMException with
 * a localized message that includes the path where it is known.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * 元数据模版配置
 */
public class MetaViewTemplateConfig {
	private static final String METAVIEW_TEMPLATE_CONFIG = "metaviewTemplate.properties";

	private static Properties properties = null;

	public static Properties getConfigProperties() throws WCMException {
		// Only a call that finds the cache still null reads the file.
		if (properties == null) {
			loadConfigProperties();
		}
		return properties;
	}

	private static void loadConfigProperties() throws WCMException {
		String sPropConfigPath = CMyFile
				.mapResouceFullPath(METAVIEW_TEMPLATE_CONFIG);
		// The existence check runs before the cache field is given a new Properties object.
		if (!CMyFile.fileExists(sPropConfigPath)) {
			throw new WCMException(I18NMessage.get(
					MetaViewTemplateConfig.class,"MetaViewTemplateConfig.label1","元数据模板的配置文件不存在！"));
		}
		properties = new Properties();
		FileInputStream oProperInputFile = null;
		try {
			// A file that disappears between the check and the open is reported with its full
			// path.
			oProperInputFile = new FileInputStream(sPropConfigPath);
		} catch (FileNotFoundException e) {
			throw new WCMException(I18NMessage.get(
					MetaViewTemplateConfig.class,"MetaViewTemplateConfig.label2","元数据模板的配置文件【")
					+ sPropConfigPath + I18NMessage.get(MetaViewTemplateConfig.class,"MetaViewTemplateConfig.label3","】不存在！"));
		}
		try {
			properties.load(oProperInputFile);
		} catch (IOException e) {
			throw new WCMException(I18NMessage.get(
					MetaViewTemplateConfig.class,"MetaViewTemplateConfig.label4","读取元数据模板的配置文件【")
					+ sPropConfigPath + I18NMessage.get(MetaViewTemplateConfig.class,"MetaViewTemplateConfig.label5","】的内容出现异常！"));
		}
	}

}
