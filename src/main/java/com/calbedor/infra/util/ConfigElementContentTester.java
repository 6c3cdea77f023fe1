/*
 * Logs configuration objects at debug level by reflection. checkConfigCounter fetches every config
 * object of a class from XMLConfigServer and logs how many there are. printDetail calls each
 * public is/get accessor and logs its name and value. A static recursion flag, set through
 * setRecursive before printing, decides whether values outside java.lang are printed flat or
 * descended into, with lists expanded element by element.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.config.XMLConfigServer;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;

public final class ConfigElementContentTester
{
    private static Logger s_logger = Logger
            .getLogger(ConfigElementContentTester.class);

    /**
     * 取得一个配置项的所有配置对象,并输出其个数。
     * 
     * @param objConfig
     *            需要取得的配置项。
     * @return 配置对象列表。
     */
    public static List checkConfigCounter(Class objConfig)
    {
        List array1 = XMLConfigServer.getInstance().getConfigObjects(objConfig);
        s_logger.debug("the totle " + objConfig.getName() + " config is:"
                + array1.size());

        return array1;
    }

    /**
     * Shared by all callers and by every nested printDetail call; false by default, which keeps
     * output one level deep.
     */
    private static boolean m_bRecursive = false;

    /**
     * 输出配置项的内容信息。
     * 
     * @param obj
     *            需要输出的配置项。
     * @param strTitle
     *            输出的标题,为null时不输出。
     */
    public static void printDetail(Object obj, String strTitle)
    {
        if (strTitle != null)
        {
            s_logger.debug("!!!" + strTitle + "!!!");
        }
        // getMethods includes inherited public methods, so accessors from superclasses are printed
        // too.
        Method[] methods = obj.getClass().getMethods();

        for (int i = 0; i < methods.length; i++)
        {
            // A failure for one accessor, such as a method that needs arguments or returns null,
            // is swallowed and the loop moves on to the next method.
            try
            {

                String strMethod = methods[i].getName();

                if ((strMethod.startsWith("is"))
                        || (strMethod.startsWith("get")
                                && strMethod.trim().compareTo("getClass") != 0))
                {

                    Object objRet = methods[i].invoke(obj, null);

                    if (objRet.getClass().getName().startsWith("java.lang"))
                    {
                        // Strips the is/get prefix, while the class name loses the ten characters
                        // of "java.lang.", so a getName returning "abc" logs #[String]Name--->abc.
                        int iStart = (strMethod.startsWith("is")) ? 2 : 3;
                        s_logger.debug("    #["
                                + (objRet.getClass().getName().substring(10))
                                + "]"
                                + (strMethod.substring(iStart))
                                + "--->" + objRet);
                    }
                    else
                    {
                        if (!m_bRecursive)
                        {
                            s_logger.debug("    #["
                                    + (objRet.getClass().getName().substring(10))
                                    + "]" + (strMethod.substring(3)) + "--->"
                                    + objRet);
                        }
                        else
                        {
                            if (objRet instanceof List)
                            {
                                List list = (List)objRet;
                                int i1;
                                // Empty lists print nothing, not even the header, because the
                                // element type in the header is taken from list.get(0).
                                if(list.size() == 0) continue;
                                s_logger.debug("!!!"+list.get(0).getClass().getName()+ "s!!!");
                                for(i1 = 0; i1 < list.size();i1 ++)
                                {

                                    // Elements are numbered from 1 and printed untitled through
                                    // the one-argument overload, which recurses under the same
                                    // flag.
                                    s_logger.debug((i1+1)+".");
                                    printDetail(list.get(i1));
                                }
                            }
                            else
                                printDetail(objRet, objRet.getClass().getName());

                            // A separator closes each descended property, whether it was a list or
                            // an object.
                            s_logger
                                    .debug("--------------------------------------------------------");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }

        }
    }

    /**
     * 输出配置项的内容信息。
     * 
     * @param clObj
     *            需要输出的配置项。
     */
    public static void printDetail(Object clObj)
    {
        printDetail(clObj, null);
    }

    public static boolean isRecursive()
    {
        return m_bRecursive;
    }

    public static void setRecursive(boolean bRecursive)
    {
        m_bRecursive = bRecursive;
    }
}
