/*
 * Applies a parent channel's inherited settings to a newly created child channel. The shared
 * factory from newInstance builds its list of IChannelInherit handlers on first use: it asks the
 * discovery service for implementor class names, creates each by reflection, and reads each one's
 * bit position and description from inherit.properties. inherit then tests each handler's position
 * against the parent's INHERIT bit mask and calls doInherit only for bits that are set.
 */
package com.calbedor.cms.inherit;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 *Description:栏目继承工厂，通过该工厂得到相应的IChannelInherit，
 *  并激活相应的栏目继承动作，主要是激活IChannelInherit的doInherit方法
 */
public class ChannelInheritFactory {
    private static Logger logger = Logger.getLogger(ChannelInheritFactory.class);
	//栏目继承工厂实例
	private static ChannelInheritFactory channelInheritFactory = null;
	//栏目继承接口list
	private List<IChannelInherit> channelInherList = null;
	//配置文件
	private Properties properties = null;
	//继承栏目配置文件的名字
	private static String propertiesPath = "inherit.properties";

	/**
	 *Description:工厂的构造函数
	 */
	private ChannelInheritFactory() {
	}

	/**
	 *Description:激活所有的栏目继承动作
	 *@param parent 新栏目的父栏目
	 *@param childChannl 新的子栏目
	 */
	public void inherit(BaseChannel parent, BaseChannel childChannl) {
		// 如果没初始化栏目继承接口list，自动初始化
		if (channelInherList == null)
			init();
		// Position n maps to bit n-1 of the parent's INHERIT property. For position 3, temp is 4,
		// so a mask of 5 (binary 101) runs the handler and a mask of 2 does not. A missing
		// property reads as 0 and runs nothing.
		for (int i = 0; i < channelInherList.size(); i++) {
			//取得IChannelInherit
			IChannelInherit channelInherit = channelInherList.get(i);
			//根据配置文件的位置，通过移位计算出：是否配置了相应的值。
			int temp = (int) Math.pow(2, channelInherit.getPos() - 1);
			//取得父栏目对应的继承信息
			int inherit = parent.getPropertyAsInt("INHERIT", 0);
			//如果该父栏目配置继承，就运行该方法。
			if ((temp & inherit) != 0)
				channelInherit.doInherit(parent, childChannl);
		}
	}

	/**
	 *Description:初始化栏目继承接口list
	 */
	private void init() {
		if (channelInherList == null)
			channelInherList = new ArrayList<IChannelInherit>();
		// 如果配置文件为null，管理其装载
		if (properties == null)
			properties = loadProperties();
		// 取得所有的继承接口
		Iterator iterator = (Iterator) WCMDiscoveryFactory.getDiscovery().getImplementors(
				IChannelInherit.class.getName());
		//循环遍历所有的继承接口。
		while (iterator != null && iterator.hasNext()) {
			//接口的名
			String sClazz = (String) iterator.next();
			// Properties.load decodes bytes as ISO-8859-1, so re-encoding recovers the raw bytes
			// and reads them as UTF-8. Each value is split as "position,description". A class that
			// fails to load, has no entry, or has an unparsable position is logged and left out,
			// and the other classes still load.
			try {
				//装载类
				IChannelInherit channelInerit = (IChannelInherit) Class.forName(
						sClazz).newInstance();
				//把配置的属性由iso-8859-1转成utf-8
				String classInfo = new String(properties.getProperty(sClazz).getBytes(
						"iso-8859-1"), "utf-8");
				//分割配置信息
				String[] tempInfo = classInfo.split(",");
				//设置当前继承接口的位置信息
				channelInerit.setPos(Integer.parseInt(tempInfo[0].trim()));
				//说明信息。
				channelInerit.setDesc(tempInfo[1]);
				channelInherList.add(channelInerit);
			} catch (Exception e) {
				logger.error(I18NMessage.get(ChannelInheritFactory.class,"ChannelInheritFactory","加载类失败！"),e);
			}
		}
	}

	/**
	 *  加载inherit.properties文件，确定所有需要继承的接口
	 *@return Properties
	 */
	private Properties loadProperties() {
		// Returns null if inherit.properties is not on the class path or cannot be read.
		Properties props = new Properties();
		InputStream inputStream = ChannelInheritFactory.class
				.getClassLoader().getResourceAsStream(propertiesPath);
		if (inputStream == null) {
			return null;
		}
		try {
			props.load(inputStream);
		} catch (IOException e) {
			logger.error(I18NMessage.get(ChannelInheritFactory.class,"ChannelInheritFactory","加载继承配置文件失败"),e);
			return null;
		}
		return props;
	}

	/**
	 *Description:获取栏目继承工厂的单例
	 *@return ChannelInheritFactory 单例
	 */
	public static ChannelInheritFactory newInstance() {
		if (channelInheritFactory == null)
			channelInheritFactory = new ChannelInheritFactory();
		return channelInheritFactory;
	}

	/**
	 *Description:栏目继承接口集合
	 *@return List 栏目继承接口集合
	 */
	public List<IChannelInherit> getChannelInherList() {
		if (channelInherList == null)
			init();
		return channelInherList;
	}

}
