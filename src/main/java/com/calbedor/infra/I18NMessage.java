package com.calbedor.infra;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.calbedor.infra.util.CMyString;

/**
 * 国际化消息：按调用类所在的包查找资源文件 &lt;包路径&gt;/i18nmessage[_语言_国家].properties
 * （每个包一个，由 LocaleTools 生成），取不到时使用调用处给出的缺省文字。
 * 语言环境为 JVM 的缺省语言环境（LocaleServer 启动时设置）。
 */
public class I18NMessage {

	private static final Logger logger = Logger.getLogger(I18NMessage.class);

	/** 每个包中资源文件的基本名称 */
	public static final String BUNDLE_NAME = "i18nmessage";

	/** 缓存：包名_语言环境 =&gt; 资源；没有资源文件的包记为 NO_BUNDLE */
	private static final Map m_mBundles = new ConcurrentHashMap();

	private static final Object NO_BUNDLE = new Object();

	private I18NMessage() {
	}

	/**
	 * 取消息文字
	 * @param _oClass 使用消息的类，决定在哪个包中查找资源
	 * @param _sKey 消息关键字，形如 "ClassName.labelN"
	 * @param _sDefault 资源中没有该关键字时返回的文字
	 */
	public static String get(Class _oClass, String _sKey, String _sDefault) {
		// A null class or key, a package without a resource file, or an unknown key all give the
		// default text.
		if (_oClass == null || _sKey == null) {
			return _sDefault;
		}
		ResourceBundle bundle = getBundle(_oClass);
		if (bundle == null) {
			return _sDefault;
		}
		try {
			return bundle.getString(_sKey);
		} catch (MissingResourceException ex) {
			return _sDefault;
		}
	}

	/**
	 * 取消息文字并以参数替换其中的 {0}、{1}...
	 */
	public static String get(Class _oClass, String _sKey, String _sDefault, Object[] _args) {
		return CMyString.format(get(_oClass, _sKey, _sDefault), _args);
	}

	/**
	 * "对象没有找到" 的消息
	 * @param _args [0] 对象的 ID，[1] 对象类型的名称
	 */
	public static String makeObjectNotFound(String[] _args) {
		return CMyString.format(get(I18NMessage.class, "I18NMessage.label1", "没有找到ID为[{0}]的{1}！"),
				_args);
	}

	private static ResourceBundle getBundle(Class _oClass) {
		Package oPackage = _oClass.getPackage();
		String sPackage = oPackage == null ? "" : oPackage.getName();
		Locale locale = Locale.getDefault();
		// The locale is part of the key, so changing the default locale loads the other language's
		// bundle. Example: "com.calbedor.infra_zh_CN".
		String sCacheKey = sPackage + "_" + locale;
		Object oBundle = m_mBundles.get(sCacheKey);
		if (oBundle == null) {
			String sBaseName = sPackage.length() == 0 ? BUNDLE_NAME : sPackage + "." + BUNDLE_NAME;
			ClassLoader loader = _oClass.getClassLoader();
			// Classes of the bootstrap loader have no loader; the system loader searches instead.
			if (loader == null) {
				loader = ClassLoader.getSystemClassLoader();
			}
			try {
				oBundle = ResourceBundle.getBundle(sBaseName, locale, loader);
			} catch (MissingResourceException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("no message resource [" + sBaseName + "] for " + locale);
				}
				// A marker instead of null, because ConcurrentHashMap takes no null values; it
				// keeps a missing file from being searched for again.
				oBundle = NO_BUNDLE;
			}
			m_mBundles.put(sCacheKey, oBundle);
		}
		return oBundle == NO_BUNDLE ? null : (ResourceBundle) oBundle;
	}
}
