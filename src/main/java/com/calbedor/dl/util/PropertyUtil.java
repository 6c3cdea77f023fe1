package com.calbedor.dl.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 从类路径读取properties配置文件，读取去掉首尾空白的配置值
 */
public class PropertyUtil {
	private static Logger s_logger = Logger.getLogger(PropertyUtil.class);

	/**
	 * 从类路径读取配置文件；文件不存在或读取失败时返回空的Properties（记日志）
	 * 
	 * @param _clazz 用来查找资源的类
	 * @param _sResourceName 资源名，如"/trswcmx-video.properties"
	 */
	public static Properties loadFromResource(Class _clazz, String _sResourceName) {
		// Only the missing or unreadable case is caught. Any other runtime error still reaches the
		// caller.
		try {
			return load(_clazz, _sResourceName);
		} catch (IllegalStateException e) {
			s_logger.warn(e.getMessage());
			return new Properties();
		}
	}

	/**
	 * 从类路径读取配置文件，文件必须存在
	 * 
	 * @throws IllegalStateException 文件不存在或读取失败时
	 */
	public static Properties assertAndLoadFromResource(String _sResourceName) {
		// The name resolves against this class. Without a leading "/" it is taken as relative to
		// the com/calbedor/dl/util package.
		return load(PropertyUtil.class, _sResourceName);
	}

	/**
	 * @return 去掉首尾空白的值；没有该项或值为空白时返回_sDefValue
	 */
	public static String getTrimString(Properties _props, String _sKey, String _sDefValue) {
		if (_props == null) {
			return _sDefValue;
		}
		String sValue = _props.getProperty(_sKey);
		// A blank value is treated like a missing key and gives the default.
		if (sValue == null || sValue.trim().length() == 0) {
			return _sDefValue;
		}
		return sValue.trim();
	}

	private static Properties load(Class _clazz, String _sResourceName) {
		InputStream in = _clazz.getResourceAsStream(_sResourceName);
		if (in == null) {
			throw new IllegalStateException("resource not found in classpath: " + _sResourceName);
		}
		Properties props = new Properties();
		try {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("fail to read resource: " + _sResourceName, e);
		} finally {
			// The stream is closed on success and on read failure alike.
			CloseUtil.closeInputStream(in);
		}
		return props;
	}
}
