/*
 * Keeps a static map from target class name to IXMLConvertor and looks convertors up by class.
 * Registration either instantiates a convertor class by name through its no-argument constructor
 * or takes a ready instance. It then stores the convertor under the given target name or under
 * each name the convertor reports. Lookup walks from the object's class up its superclasses, so a
 * convertor registered for a parent class also serves subclasses.
 */
package com.calbedor.webframework.xmlserver;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.util.HashMap;

public class XMLConvertorFactory {

	private static HashMap s_mapConvertors = new HashMap(3);

	public static IXMLConvertor createConvertor(Class claObject) {
        // Example: with a convertor registered only for java.lang.Number, an Integer lookup misses
        // Integer, then finds Number; Object is tried last and may give null.
        Class current = claObject;
        //循环向父类查找其xml toString的处理器
        while(current != Object.class)
        {
    		IXMLConvertor xcvResult = (IXMLConvertor) s_mapConvertors.get(current
    				.getName());
    		if (xcvResult != null) {
    			return xcvResult;
    		}
    		current = current.getSuperclass();
        }
        //已经到了Object，使用Object xml转换处理器。
		IXMLConvertor xcvResult = (IXMLConvertor) s_mapConvertors.get(current
				.getName());
		return xcvResult;
	}

	public static IXMLConvertor createConvertor(String objectClassName) throws Exception
    {
		return createConvertor(Class.forName(objectClassName));
	}
	
	/**
	 * 根据指定转换器类名注册转换器，该方式只能从CLASSPATH中加载类文件
	 * 
	 * @param sConvertorClassName 转换器类名
	 * @param sTargetClassName 目标对象类名
	 * @throws CMyException
	 */
	public static void registerConvertor(String sConvertorClassName,
			String sTargetClassName) throws Exception {
        Object oTemp = null;
        try
        {
            oTemp = Class.forName(sConvertorClassName);
        }
        catch (ClassNotFoundException ex)
        {
            throw new CMyException(I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label1","指定的Class[")
					+ sConvertorClassName +I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label2",
                            "]不能找到！"), ex);
		}
		try {
			// A class that does not implement IXMLConvertor fails this cast with
			// ClassCastException rather than the wrapped CMyException.
			oTemp = (IXMLConvertor) ((Class) oTemp).newInstance();
        } catch (InstantiationException ex) 
        {
            throw new CMyException(I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label3","指定的对象[")
					+ sConvertorClassName +I18NMessage.get(XMLConvertorFactory.class, "XMLConvertorFactory.label4",
                            "]不能实例化！"), ex);
        } 
		XMLConvertorFactory.registerConvertor((IXMLConvertor) oTemp,
				sTargetClassName);
	}

	/**
	 * 根据指定的xml转换器对象和目标类名注册转换器
	 * 
	 * @param convertor 目标类xml转换器
	 * @param targetClassName 目标类名称，如果为null则会取转换其中提供的registerTargetClassName接口的结果数组
	 */
	public static void registerConvertor(IXMLConvertor convertor, String targetClassName) {
		// A null or blank target means the convertor's own list of names is used; a non-blank one
		// is trimmed first, e.g. " Foo " is stored as "Foo".
		if(targetClassName == null || (targetClassName = targetClassName.trim()).length() <= 0)
		{
			String[] targetClassNames = convertor.registerTargetClassName();
			for(int i=0; i<targetClassNames.length; i++)
			{
				s_mapConvertors.put(targetClassNames[i], convertor);
			}
		}
		s_mapConvertors.put(targetClassName, convertor);
	}
}
