package com.calbedor.tools;

import com.calbedor.crypt.KeyAPI;
import com.calbedor.crypt.KeyException;

/**
 * 加解密工具类
 */
public class KeyAPITools {

    /**
     * 获取主机标识
     * @return 主机标识，出错时返回空串
     */
    public String identifyHost() {
        // Errors are printed and swallowed, so callers get an empty string and must treat it as
        // "no host identity" rather than expect an exception.
        try {
            return KeyAPI.getInstance().identifyHost();
        }catch(KeyException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 解密Class
     * @param className 类名
     * @param classBytes 加密的类字节
     * @param classloader 用于定义类的加载器
     * @return 解密后的类，出错时返回null
     */
    public Class decryptClass(String className, byte[] classBytes, ClassLoader classloader) {
        // On a KeyException the trace is printed and null is returned, so callers must check for
        // null before using the class.
        try {
            return KeyAPI.getInstance().decryptClass(className, classBytes, classloader);
        }catch(KeyException e) {
            e.printStackTrace();
        }
        return null;
    }


}
