/*
 * One configured content type, holding its name, description, table name and implementing class.
 * setClassName loads and instantiates the class, checks that it implements IFlowContent and caches
 * the content type number it reports; FlowConfigServer looks types up by that number. Fields are
 * appended one at a time by copying into a larger array.
 */
package com.calbedor.cms.process.config;

import com.calbedor.cms.process.IFlowContent;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * @see FlowContentField
 */
public class FlowContentTypeConfig
{
	private String m_sName = null;

	private String m_sDesc = null;

	private String m_sDBTableName = null;

	private String m_sClassName = null;

	private Class m_oContentClass = null;

	private FlowContentField[] m_pContentFields = new FlowContentField[0];

	/**
	 * Stays -1 until setClassName succeeds in reading a type number.
	 */
	private int m_nContentType = -1;

	public String getClassName()
	{
		return m_sClassName;
	}

	/**
	 * A null or empty name fails at once with code 1106.
	 */
	public void setClassName(String name) throws WCMException
	{
		if (name == null || name.length() == 0)
		{
			throw new WCMException(
					1106,
					I18NMessage
							.get(
									FlowContentTypeConfig.class,
									"FlowContentTypeConfig.label1",
									"\u6ca1\u6709\u6307\u5b9aClassName\uff01"));
		}
		// Stored before loading, so the name stays set even when loading or instantiation fails.
		m_sClassName = name;
		try
		{
			// Class.forName failures are wrapped as code 13 with the class name in the message.
			m_oContentClass = Class.forName(m_sClassName);
		} catch (Exception ex)
		{
			throw new WCMException(
					13,
					m_sClassName
							+ I18NMessage.get(FlowContentTypeConfig.class,
									"FlowContentTypeConfig.label2",
									"-->Class\u6709\u8bef\uff01"), ex);
		}

		try
		{
			// Needs an accessible no-arg constructor; the instance is used only to read
			// getContentType.
			Object oContent = m_oContentClass.newInstance();
			if (!(oContent instanceof IFlowContent))
			{
				// Thrown inside the try, so the catch below rewraps it as code 12.
				throw new WCMException(
						2,
						m_sClassName
								+ I18NMessage.get(FlowContentTypeConfig.class,
										"FlowContentTypeConfig.label3", "\u4e0d\u662f")
								+ IFlowContent.class.getName()
								+ I18NMessage.get(FlowContentTypeConfig.class,
										"FlowContentTypeConfig.label4",
										"\u7684\u5b9e\u73b0\uff01"));
			}
			m_nContentType = ((IFlowContent) oContent).getContentType();
		} catch (Exception ex)
		{
			throw new WCMException(12,
					m_sClassName
							+ I18NMessage.get(FlowContentTypeConfig.class,
									"FlowContentTypeConfig.label5",
									".newInstance\u6709\u8bef\uff01"), ex);
		}
	}

	public String getDBTableName()
	{
		return m_sDBTableName;
	}

	public void setDBTableName(String tableName)
	{
		m_sDBTableName = tableName;
	}

	public String getDesc()
	{
		return m_sDesc;
	}

	public void setDesc(String desc)
	{
		m_sDesc = desc;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setName(String name)
	{
		m_sName = name;
	}

	public String toString()
	{
		return getClass().getName() + "(Name=" + m_sName + ", ClassName="
				+ m_sClassName + ")" + "@" + Integer.toHexString(hashCode());
	}

	public FlowContentField[] getContentFields()
	{
		return m_pContentFields;
	}

	public void setContentFields(FlowContentField[] f)
	{
		m_pContentFields = f;
	}

	/**
	 * Copy-on-append: 2 fields become a new array of 3 with the new field last.
	 */
	public void addContentField(FlowContentField field)
	{
		int nCount = m_pContentFields.length;
		FlowContentField arrContentFields[] = new FlowContentField[nCount + 1];
		if (nCount > 0)
		{
			System.arraycopy(m_pContentFields, 0, arrContentFields, 0, nCount);
		}
		arrContentFields[nCount] = field;
		m_pContentFields = arrContentFields;
	}

	public int getContentType()
	{
		return m_nContentType;
	}

	public Class getContentClass()
	{
		return m_oContentClass;
	}
}
