/*
 * Static access point to one shared SpringBean that resolves beans by name. The lookup methods
 * catch CMyException, log it with the bean name and return null, or false for isSinglton, so
 * callers must check for those values. getBeanDefinitionNames instead passes the exception on.
 * After destroy, the next lookup builds the bean factory again.
 */
package com.calbedor;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import org.apache.log4j.Logger;

public class DreamFactory
{
    private static Logger s_logger = Logger.getLogger(DreamFactory.class);

     /**
      * Created when the class loads; the bean factory behind it is built only on first use.
      */
     private static SpringBean s_oSpringBean = new SpringBean();
    /**
     * <pre>
     * 描述: 获取指定的对象
     * @param beanId 对象名
     * @return 指定的对象
     * </pre>
     */
    public static Object createObjectById(String beanId)
    {
        try
        {
        	return s_oSpringBean.getBean(beanId);
        }
        catch (CMyException e)
        {
            s_logger.error(I18NMessage.get(DreamFactory.class,"DreamFactory.label1","获取指定的对象[") + beanId + I18NMessage.get(DreamFactory.class,"DreamFactory.label2","]的实例失败！请检查配置文件!"), e);
        }
        return null;
    }
	/**
	 * 销毁所有的对象
	 */
	public static void destroy()
	{
		s_oSpringBean.destroy();
	}
    
    /**
     * 返回BeanName的Class名
     * @param beanName
     * @return
     * <BR>
     */
    public static String getBeanClassName(String beanName)
    {
    	try {
			return s_oSpringBean.getBeanClassName(beanName);
		} catch (CMyException e) {
			s_logger.error(I18NMessage.get(DreamFactory.class,"DreamFactory.label3","获取指定配置[") + beanName + I18NMessage.get(DreamFactory.class,"DreamFactory.label4","]的Class失败!"),e);
		}
		return null;
	}
    
    /**
     * 判断beanName是否是单态模式
     * @param beanName
     * @return
     * <BR>
     */
    public static boolean isSinglton(String beanName)
    {
    	try {
			return s_oSpringBean.isSinglton(beanName);
		} catch (CMyException e) {
			s_logger.error(I18NMessage.get(DreamFactory.class,"DreamFactory.label5","判断指定配置[") + beanName + I18NMessage.get(DreamFactory.class,"DreamFactory.label6","]的是否是单态模式失败!"),e); 
		}
		// A false result here also covers a failed lookup, which the caller cannot tell apart from
		// a non-singleton bean.
		return false;
	}
    
    /**
     * 测试..
     *  
     * @param args 
     * <BR>
     */
    public static void main(String[] args)
    {
        // Prints the bean registered as IDocumentService, or null if it could not be created.
        System.out.println(createObjectById("IDocumentService"));
    }
    
    /**
     * 分别返回所有已定义Bean的名字
     * @return
     * @throws CMyException
     * <BR>
     */
    public static String[] getBeanDefinitionNames() throws CMyException
    {
    	return s_oSpringBean.getBeanDefinitionNames();
    }
    
}
