/*
 * Loads metaviewTemplate.properties into a static Properties object shared by all callers. The
 * first getConfigProperties call reads the file, and later calls return the cached object. A
 * missing file, a stream that cannot be opened, or a read error each raise a WCMException with a
 * localized message.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 元数据视图模板配置文件的内存对象（配置文件为：metaviewTemplate.properties）
 */
public class MetaViewTemplateConfig {

	private static final String METAVIEW_TEMPLATE_CONFIG = "metaviewTemplate.properties";

	private static Properties properties = null;

	public static Properties getConfigProperties() throws WCMException {
		if (properties == null) {
			loadConfigProperties();
		}
		return properties;
	}

	private static void loadConfigProperties() throws WCMException {
		String sFullPath = CMyFile.mapResouceFullPath(METAVIEW_TEMPLATE_CONFIG);
		// Existence is checked first so that a missing file gets its own message.
		if (!CMyFile.fileExists(sFullPath)) {
			throw new WCMException(I18NMessage.get(MetaViewTemplateConfig.class, "MetaViewTemplateConfig.label1", "元数据模板的配置文件不存在！"));
		}
		properties = new Properties();
		InputStream fis = null;
		try {
			fis = new FileService(sFullPath).getInputStream();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(MetaViewTemplateConfig.class, "MetaViewTemplateConfig.label2", "元数据模板的配置文件【") + sFullPath + I18NMessage.get(MetaViewTemplateConfig.class, "MetaViewTemplateConfig.label3", "】不存在！"));
		}
		try {
			properties.load(fis);
		} catch (IOException e) {// 文件的输入流转相应的对象失败
			throw new WCMException(I18NMessage.get(MetaViewTemplateConfig.class, "MetaViewTemplateConfig.label4", "读取元数据模板的配置文件【") + sFullPath + I18NMessage.get(MetaViewTemplateConfig.class, "MetaViewTemplateConfig.label5", "】的内容出现异常！"));
		}
	}
}
