/*
 * Returns the code that func3 gives on the BaseWCMKeyUtil instance; if getting the instance fails,
 * its message is printed to standard error and rethrown as a LicenseException.
 */
package com.calbedor.components.wcm;

import com.calbedor.key.wcm.BaseWCMKeyUtil;
import com.calbedor.license.LicenseException;

/**
 * 插件
 * 返回插件加密组合码
 */
public class MyPlugin {
    public static int getPluginCode() {
        BaseWCMKeyUtil kd = null;

        try {
            kd = BaseWCMKeyUtil.getInstance();
        } catch (Exception ex) {
        	System.err.println(ex.getMessage());
            throw new LicenseException(ex.getMessage());
        }

        return kd.func3();
    }
}
