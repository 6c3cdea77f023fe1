/*
 * Static registry mapping a target class name to the IXMLConvertor for its instances. Convertors
 * are registered by class name or instance, under an explicit target name or the names they
 * report, and createConvertor finds them by walking the class hierarchy. A later registration for
 * the same name replaces the earlier one.
 */
package com.calbedor.webframework.xmlserver;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.util.HashMap;

/**
 * 这是转换器的工厂类。
 * <p>用于创建和注册XML转换器。
 * @see IXMLConvertor 
 */
public class XMLConvertorFactory {
	private static HashMap s_mapConvertors = new HashMap(3);

	/**
	 * 创建一个转换器，这个转换器可以将指定类实例转换为XML
	 * @param _objectClass 指定的类
	 * @return IXMLConvertor对象。
	 */
	public static IXMLConvertor createConvertor(Class _objectClass) {
		// Returns the first convertor found going up the superclasses; e.g. for B extends A with
		// only A registered, B misses and A's convertor is returned. If none match, the one
		// registered for java.lang.Object, or null, is returned.
		Class currClass = _objectClass;
		while (currClass != Object.class) {
			IXMLConvertor convertor = (IXMLConvertor) s_mapConvertors.get(currClass.getName());
			if (convertor != null)
				return convertor;
			currClass = currClass.getSuperclass();
		}
		return (IXMLConvertor) s_mapConvertors.get(currClass.getName());
	}

	/**
	 * 创建一个转换器，这个转换器可以将指定类实例转换为XML
	 * @param _sObjectClassName 指定的类名
	 * @return IXMLConvertor对象。
	 */
	public static IXMLConvertor createConvertor(String _sObjectClassName) throws Exception {
		return createConvertor(Class.forName(_sObjectClassName));
	}

	/**
	 * 注册一个特定的转换器，转换器在使用前必须调用此方法注册。<br>
	 * 一般情况下，无需直接使用，转换器会通过WCMDiscoveryFactory的描述方式进行注册！
	 * @param _sConvertorClassName 指定的转换器类名
	 * @param _sTargetClassName 该转换器能转换的类名
	 */
	public static void registerConvertor(String _sConvertorClassName, String _sTargetClassName)
			throws Exception {
		IXMLConvertor convertor = null;
		try {
			Class classConvertor = Class.forName(_sConvertorClassName);
			// Needs a public no-argument constructor; only the two caught exceptions are wrapped,
			// so others such as IllegalAccessException reach the caller unwrapped.
			convertor = (IXMLConvertor) classConvertor.newInstance();
		} catch (ClassNotFoundException e) {
			throw new CMyException(I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label1", "指定的Class[")
					+ _sConvertorClassName + I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label2", "]不能找到！"), e);
		} catch (InstantiationException e) {
			throw new CMyException(I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label3", "指定的对象[")
					+ _sConvertorClassName + I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label4", "]不能实例化！"), e);
		}
		registerConvertor(convertor, _sTargetClassName);
	}

	/**
	 * 如果{@link IXMLConvertor#registerTargetClassName() }没有向提供要转换的类，那么可以调用本方法进行注册！
	 * @param convertor 转换器
	 * @param _sTargetClassName 该转换器能转换的类名
	 */
	public static void registerConvertor(IXMLConvertor convertor, String _sTargetClassName) {
		// A non-blank trimmed target name registers the convertor under that name only; a null or
		// blank name falls through to the convertor's own list.
		if (_sTargetClassName != null) {
			_sTargetClassName = _sTargetClassName.trim();
			if (_sTargetClassName.length() > 0) {
				s_mapConvertors.put(_sTargetClassName, convertor);
				return;
			}
		}
		String[] pTargetClassName = convertor.registerTargetClassName();
		for (int i = 0; i < pTargetClassName.length; i++)
			s_mapConvertors.put(pTargetClassName[i], convertor);
		s_mapConvertors.put(_sTargetClassName, convertor);
	}
}
