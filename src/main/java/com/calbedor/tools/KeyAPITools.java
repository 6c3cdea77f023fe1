package com.calbedor.tools;

import com.calbedor.crypt.KeyAPI;
import com.calbedor.crypt.KeyException;

/**
 * 对于KeyAPI中的实用方法进行包装
 */
public class KeyAPITools
{
    /**
     * 获取KeyAPI识别出的主机标识
     * 
     * @return 返回主机标识，出错时返回空串
     */
    public String identifyHost()
    {
        try
        {
            // KeyException is swallowed and "" is returned, so callers must treat an empty string
            // as a failure.
            return KeyAPI.getInstance().identifyHost();
        }
        catch (KeyException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 传进字节数组（加密过的类文件内容）返回解密之后的Class类
     * 
     * @param className 类名
     * @param bytes 加密过的类文件内容
     * @param domain 类加载器
     * @return 返回Class对象
     * @throws KeyException
     */
    public Class decryptClass(String className, byte[] bytes,
            ClassLoader domain) throws KeyException
    {
        // Unlike identifyHost, failures propagate to the caller.
        return KeyAPI.getInstance()
                .decryptClass(className,
                        bytes,
                        domain);
    }
}
