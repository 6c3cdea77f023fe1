/*
 * Holds the properties file name and the host path key read from it, under nested holder classes.
 */
package com.calbedor.gov.editorcenter.constant;

public class PropertyConstants {

	public static final class ApplicationProperties {

		/**
		 * 配置文件名称
		 */
		public static final String FILE_NAME = "application.properties";

		public static final class Key {

			/**
			 * 主机地址前缀
			 */
			public static final String HOST_PATH = "host.path";
		}
	}
}
