/*
 * Holds one toUsersCreator entry of the flow configuration: a name, a creator class that is
 * checked when it is set, and a case-insensitive map of string attributes. It uses these to get
 * the users for a flow step, and an optional group range, from that creator. setClassName must run
 * before getToUsers or getGroupRange, because the creator is built lazily from the loaded class
 * and then cached. The creator receives this config as an argument, so it can read the attributes
 * that setAttributes parsed.
 */
package com.calbedor.cms.process.config;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.IInitValueCreator;
import com.calbedor.cms.process.engine.IToUsersCreator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 流程配置中toUsersCreator节点的描述
 * <p>
 * 
 * <pre>
 * &lt;toUsersCreator className=&quot;com.calbedor.cms.process.demo.RolesCreator&quot; attributes=&quot;Roles=System Administrator&quot;
 * 	name=&quot;creator_demo1&quot; /&gt;
 * &lt;toUsersCreator className=&quot;com.calbedor.cms.process.demo.RolesCreator&quot; attributes=&quot;Roles=Interface Administrator&quot;
 * 	name=&quot;creator_demo2&quot; /&gt;
 * &lt;toUsersCreator className=&quot;com.calbedor.cms.process.demo.UserNameCreator&quot; attributes=&quot;UserName=People;XMLFileName=users1.xml&quot;
 * 	name=&quot;my_demo3&quot; /&gt;
 * &lt;toUsersCreator className=&quot;com.calbedor.cms.process.demo.UserNameCreator&quot; attributes=&quot;UserName=Writer;XMLFileName=users2.xml&quot;
 * 	name=&quot;my_demo4&quot; /&gt;
 * </pre>
 * 
 * </p>
 * 
 */
public class ToUsersCreatorConfig
{
	// 日志打印
	private static Logger Transaction = Logger.getLogger(ToUsersCreatorConfig.class);
	// 属性所在的Map,比如xmlFileName放在了这个map里面,它是在配置文件里面， 是属于
	// toUsersCreator标签的
	private Map m_hmAttributes = null;
	// 配置的名字
	private String m_sName = null;
	// 标签的类名
	private String m_sClassName = null;
	// 标签的类
	private Class m_oClass = null;
	// IToUsersCreator的实例
	private IToUsersCreator m_oCreator = null;

	// 定义了分隔属性的符号
	public static final String ATTRIBUTES_DILIM = ";";

	// 返回标签的类名
	public String getClassName()
	{
		return m_sClassName;
	}

	// 设置类名
	public void setClassName(String sClassName) throws WCMException
	{
		// 如果为空抛出异常
		if (sClassName == null || sClassName.length() == 0)
		{
			throw new WCMException(1106, I18NMessage.get(
					ToUsersCreatorConfig.class, "ToUsersCreatorConfig.label1", "\u6ca1\u6709\u6307\u5b9aClassName\uff01"));
		}

		// The name is stored before the class is resolved, so if a later step throws, m_sClassName
		// has already changed while m_oClass keeps its previous value.
		m_sClassName = sClassName;

		try
		{
			// Class.forName loads the class and runs its static initializers; any failure, such as
			// a class not being found, becomes WCMException 13 with the cause attached.
			m_oClass = Class.forName(sClassName);
		}
		catch (Exception e1)
		{
			throw new WCMException(13, sClassName
					+ I18NMessage.get(ToUsersCreatorConfig.class, "ToUsersCreatorConfig.label2", "-->Class\u6709\u8bef\uff01"), e1);
		}

		// Both checks need a public no-argument constructor, and the instances made here are
		// discarded; a class that implements either interface is accepted.
		try
		{
			// 判断实现了IToUsersCreator或者IInitValueCreator中的一个接口
			if (!(m_oClass.newInstance() instanceof IToUsersCreator)
					&& !(m_oClass.newInstance() instanceof IInitValueCreator))
				throw new WCMException(2, sClassName
						+ I18NMessage.get(ToUsersCreatorConfig.class, "ToUsersCreatorConfig.label3", "\u4e0d\u662f")
						+ IToUsersCreator.class.getName()
						+ I18NMessage.get(ToUsersCreatorConfig.class, "ToUsersCreatorConfig.label4", "\u6216\u8005")
						+ IInitValueCreator.class.getName()
						+ I18NMessage.get(ToUsersCreatorConfig.class, "ToUsersCreatorConfig.label5", "\u7684\u5b9e\u73b0\uff01"));
		}
		catch (Exception e1)
		{
			throw new WCMException(12, sClassName
					+ I18NMessage.get(ToUsersCreatorConfig.class, "ToUsersCreatorConfig.label6", ".newInstance\u6709\u8bef\uff01"), e1);
		}
	}

	// 返回标签的名字
	public String getName()
	{
		return m_sName;
	}

	public void setName(String sValue)
	{
		m_sName = sValue;
	}

	public void setAttribute(String sName, String sValue)
	{
		if (m_hmAttributes == null)
			m_hmAttributes = new HashMap(1);
		// Keys are stored upper-cased, so setAttribute("xmlFileName", v) and
		// getAttribute("XMLFILENAME") find the same entry; a repeated key replaces the earlier
		// value, and a null name throws NullPointerException.
		m_hmAttributes.put(sName.toUpperCase(), sValue);
	}

	public String getAttribute(String sName)
	{
		if (m_hmAttributes == null)
			return null;
		return (String) m_hmAttributes.get(sName.toUpperCase());
	}

	// A copy with its own attribute map, so attributes set on it leave this config unchanged.
	ToUsersCreatorConfig copy()
	{
		ToUsersCreatorConfig config = new ToUsersCreatorConfig();
		config.m_sName = m_sName;
		config.m_sClassName = m_sClassName;
		config.m_oClass = m_oClass;
		// An already built creator instance is shared with the copy by reference; if none has been
		// built yet, the original and the copy each build their own on first use.
		config.m_oCreator = m_oCreator;
		if (m_hmAttributes != null)
			config.m_hmAttributes = new HashMap(m_hmAttributes);
		return config;
	}

	public Users getToUsers(FlowContext context) throws WCMException
	{
		Users users = null;
		// A null creator means the class could not be instantiated or cast; that failure was only
		// logged, not thrown.
		IToUsersCreator creator = getCreatorInstance();
		if (creator != null)
		{
			users = creator.createToUsers(context, this);
		}
		else
		{
			// 没有可用的Creator时返回一个空的Users
			users = new Users(null, 1, 1);
		}
		return users;
	}

	public Group getGroupRange(FlowContext context) throws WCMException
	{
		Group gp = null;
		IToUsersCreator creator = getCreatorInstance();
		// Only a creator that reports isRangedFromGroup is asked for a range; otherwise, or when
		// there is no creator, the result is null.
		if (creator != null && creator.isRangedFromGroup())
			gp = creator.getGroupRange(context, this);
			
		return gp;
	}

	private IToUsersCreator getCreatorInstance()
	{
		// The field stays null after a failed attempt, so each later call tries to instantiate
		// again and logs again.
		if (m_oCreator == null)
		{
			// 创建一个实例
			try
			{
				// A class that setClassName accepted only as an IInitValueCreator fails this cast;
				// the ClassCastException is caught below like any other exception.
				m_oCreator = (IToUsersCreator) m_oClass.newInstance();
			}
			catch (Exception ex)
			{
				Transaction.warn(
						"Creator[" + m_oClass.getName()
								+ I18NMessage.get(ToUsersCreatorConfig.class, "ToUsersCreatorConfig.label7", "]\u5b9e\u4f8b\u5316\u5931\u8d25\uff01"),
						ex);
			}
		}
		return m_oCreator;
	}

	/**
	 * 解析形如attributes="UserName=People;XMLFileName=users1.xml"的属性串，
	 * 把每个“键=值”放入HashMap中
	 */
	public void setAttributes(String sValue)
	{
		// 系统自带的工具类，可以判断一个String是否为空
		if (CMyString.isEmpty(sValue))
			return;

		Object oImpossible = null;
		// 解析字符串，分隔符是分号
		StringTokenizer tokenOpc = new StringTokenizer(sValue, ATTRIBUTES_DILIM);
		// 循环遍历
		String sToken = null;
		// StringTokenizer drops empty tokens, so "A=1;;B=2" and a trailing ";" give just two
		// pairs. Example: "UserName=People;XMLFileName=users1.xml" stores USERNAME=People and
		// XMLFILENAME=users1.xml; only the first '=' splits, so "K=a=b" stores K with the value
		// "a=b".
		while (tokenOpc.hasMoreElements())
		{
			// 取下一个子串，例如，sToken = UserName=People
			sToken = tokenOpc.nextToken();
			// 查找等号的下标位置，没找到会返回-1
			int nEquile = sToken.indexOf("=");

			// 没有等号或等号在开头时跳过
			if (nEquile <= 0)
				continue;
			// 把等号之前的作为键、之后的作为值放入HashMap中，键会被转换为大写
			setAttribute(sToken.substring(0, nEquile), sToken.substring(nEquile + 1));
		}
	}

}
