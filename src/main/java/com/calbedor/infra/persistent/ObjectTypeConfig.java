/*
 * Configuration element that pairs a name and an integer object type with a class name and the
 * Class it resolves to. Setting the class name loads the class at once through Class.forName, so
 * an unknown name fails at configuration time. That failure is a RuntimeException carrying the
 * localized message and the name.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * 对象类型配置项，主要用来管理不同对象的类型值与类名的对应关系。
 */

public class ObjectTypeConfig implements IConfigElement
{

  private String m_sName = null;
  /**
   * Stays -1 until setObjectType is called.
   */
  private int m_nObjectType = -1;
  private String m_sObjectClassName = null;
  private Class m_oObjectClass = null;

  public ObjectTypeConfig()
  {
  }
  /**
   * 获取对象的最新类型值，一个对象的类型值可能在不同的版本中发生变化，
   * 其类名不可变，如果在新版中需要改变该对象的类型值，那么该类应该及时更新其类型值
   * @return int
   */
  public int getObjectType()
  {
    return m_nObjectType;
  }
  /**
   * 设置类型值
   * @param objectType int
   */
  public void setObjectType(int objectType)
  {
    m_nObjectType = objectType;
  }
  /**
   * 获取对象的类名
   * @return String
   */
  public String getObjectClassName()
  {
    return m_sObjectClassName;
  }
  /**
   * 设置对象的类名，并加载对应的类
   * @param objectClassName String
   */
  public void setObjectClassName(String objectClassName)
  {
    m_sObjectClassName = objectClassName;

    try
    {
      // The name is stored before loading, so if loading fails the new name is kept while
      // m_oObjectClass keeps its previous value.
      setObjectClass(Class.forName(m_sObjectClassName));
    }
    catch (ClassNotFoundException ex)
    {
      throw new RuntimeException(I18NMessage.get(ObjectTypeConfig.class, "ObjectTypeConfig.label1", "指定的配置信息[") + m_sObjectClassName
                                 + I18NMessage.get(ObjectTypeConfig.class, "ObjectTypeConfig.label2", "]无效！"));
    }

  }

  public void setName(String name)
  {
    this.m_sName = name;
  }

  public String getName()
  {
    return m_sName;
  }

  public Class getObjectClass()
  {
    return m_oObjectClass;
  }

  /**
   * Sets the class directly without touching the class name; the two fields are not kept in step
   * here.
   */
  public void setObjectClass(Class m_oObjectClass)
  {
    this.m_oObjectClass = m_oObjectClass;
  }
}
