/*
 * Lazily built singleton that applies channel inheritance steps from a source channel to a
 * destination channel. On first use it instantiates each discovered IChannelInherit and reads that
 * step's bit position and description from inherit.properties. The inherit method then runs, in
 * list order, each step whose bit is set in the source channel's INHERIT property.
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

public class ChannelInheritFactory {
	
	private static Logger logger = Logger.getLogger(ChannelInheritFactory.class);
	
	private ChannelInheritFactory() {}
	
	private static ChannelInheritFactory channelInheritFactory =null;
	
	private List<IChannelInherit> channelInherList  = null;
	
	private Properties properties = null;
	
	private static String propertiesPath = "inherit.properties";
	
	/**
	 * 
	 * 描述 : 继承操作 。
	 * 功能 :
	 *  1.可在这里配置允许那些继承
	 *  2.不同的继承可根据顺序依次执行。
	 * @param sourceChan 继承原栏目	
	 * @param destChan	继承的目标栏目	
	 */
	public  void inherit(BaseChannel sourceChan, BaseChannel destChan) {
		
		if (channelInherList == null) {
			init();
		}
		
		for (int i=0; i < channelInherList.size(); i++) {
			IChannelInherit channelInherit = channelInherList.get(i);
			// A step at pos p uses bit 2^(p-1): with INHERIT 5 (binary 101), pos 1 and pos 3 run
			// and pos 2 does not; a missing INHERIT reads as 0, so nothing runs.
			if (((int) Math.pow(2, channelInherit.getPos() - 1) & sourceChan.getPropertyAsInt("INHERIT", 0)) != 0) { //判断该继承是否启用
				channelInherit.doInherit(sourceChan, destChan);
			}
		}
		
	}	
	/**
	 * 
	 * 描述 : 初始化 ： 读取属性文件，初始化继承类，并按照读取的顺序排序。
	 */
	private void init () {
		
		if (channelInherList == null) {
			channelInherList = new ArrayList<IChannelInherit>();
		}
		
		if (properties == null) {
			properties = loadProperties();
		}
		
		Iterator it = WCMDiscoveryFactory.getDiscovery().getImplementors(IChannelInherit.class.getName());
		while (it != null && it.hasNext()) {
			String className = (String) it.next();
			try {
				Class clazz = Class.forName(className);
				// Any failure for one class, such as no property entry or a malformed value, is
				// logged and that class is left out of the list.
				IChannelInherit channelInherit = (IChannelInherit) clazz.newInstance(); //实例化
				String desc = properties.getProperty(className);
				// Properties.load reads the file as ISO-8859-1, so the bytes are re-decoded as
				// UTF-8 to recover non-Latin descriptions.
				desc = new String(desc.getBytes("iso-8859-1"), "utf-8");
				// The expected value is the position, then the description, separated by a comma;
				// any text after a second comma is dropped.
				String[] descs = desc.split(","); //获取 继承执行顺序和继承正文
				channelInherit.setPos(Integer.parseInt(descs[0].trim()));
				channelInherit.setDesc(descs[1]);
				channelInherList.add(channelInherit);
			} catch (Exception e) {
				logger.error(I18NMessage.get(ChannelInheritFactory.class ,"ChannelInheritFactory" ,"\u52a0\u8f7d\u7c7b\u5931\u8d25\uff01"), e);
			}
		}
	}
	/**
	 * 
	 * 描述 : 获取属性配置文件
	 */
	private  Properties loadProperties() {
		
		Properties properties=new Properties();
		InputStream in = ChannelInheritFactory.class.getClassLoader().getResourceAsStream(propertiesPath);
		
		// Returns null when the file is absent or unreadable.
		if (null == in) {
			return null;
		}
		
		try {
			properties.load(in);
		} catch (IOException e) {
			logger.error(I18NMessage.get(ChannelInheritFactory.class ,"ChannelInheritFactory" ,"\u52a0\u8f7d\u7ee7\u627f\u914d\u7f6e\u6587\u4ef6\u5931\u8d25"), e);
			properties = null;
		}
		return properties;
	}
	/**
	 * 
	 * 描述 : 单例
	 */
	public static ChannelInheritFactory newInstance(){
		
		if (channelInheritFactory == null) {
			channelInheritFactory = new ChannelInheritFactory();
		}
		return channelInheritFactory;
	}
	
	public List<IChannelInherit> getChannelInherList() {
		if (channelInherList == null) {
			init();
		}
		return channelInherList;
	}
}
