/*
 * Builds file system paths for style assets. Template-area paths start from the configured TM path
 * and append style plus a subdirectory. The CSS template path starts from the WCM_PATH install
 * directory and appends app, special, style and css_template. Directory results end with the
 * platform separator.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.io.File;

public class StylePathHelper {

	public static final String m_sWcmApp = "app";

	public static final String m_sSpecialPath = "special";

	public static final String m_sStylePath = "style";

	public static final String m_sCommonPath = "style_common";
	
	public static final String m_sCssPath = "style_css";

	public static final String m_sCssTemplatePath = "css_template";
	
    /**
     * Reads WCM_PATH from the server configuration and ends it with the platform separator, so
     * callers can append names to it directly.
     */
    public static String getWcmServerDir() throws WCMException {
        ConfigServer config = ConfigServer.getServer();
        String sWcmPath = config.getInitProperty("WCM_PATH");
        // 取得服务器路径，并在结尾加上路径分隔符
        sWcmPath = CMyString.setStrEndWith(sWcmPath, File.separatorChar);
        if (sWcmPath == null || sWcmPath.trim().equals("")) {
            throw new WCMException("没有获取应用所在路径！");
        }
        return sWcmPath;
    }

    /**
     * 取得服务器模板文件目录
     * 
     * @return String - 模板文件目录
     */
    public static String getWcmdataTemplatePath() {
        // The style directories below are concatenated onto this value with no separator in
        // between.
        return FilesMan.getFilesMan().getPathConfigValue("TM", 0);
    }

    /**
     * 得到我的风格文件Common目录（该目录不能通过文件路径配置）
     * 
     * @return String - 我的风格文件Common目录
     * @throws WCMException
     */
    public static String getStyleCommonDir() throws WCMException {
        return (getWcmdataTemplatePath() + m_sStylePath + File.separator
                + m_sCommonPath + File.separator);
    }

    /**
     * 根据指定的参数，得到我的风格文件Common目录下的路径（该目录不能通过文件路径配置）
     * 
     * @param strCssId
     *            - 追加在Common目录后的名称
     * @return String - 文件路径
     * @throws WCMException
     */
    public static String getStyleCommonDir(String strCssId) throws WCMException {
        // Unlike the no-argument overload, this adds no trailing separator after strCssId.
        return (getWcmdataTemplatePath() + m_sStylePath + File.separator
                + m_sCommonPath + File.separator + strCssId);
    }

    /**
     * 得到服务器我的风格文件css目录
     * 
     * @return String - 我的风格文件css目录
     * @exception WCMException
     */
    public static String getStyleCssDir() throws WCMException {
        return (getWcmdataTemplatePath() + m_sStylePath + File.separator
                + m_sCssPath + File.separator);
    }

    /**
     * 得到CSS模板文件目录
     * @return 目录路径
     * @throws WCMException
     */
    public static String getCssTemplateFilePath() throws WCMException {
        // Example: with WCM_PATH /opt/wcm on a Unix system, this gives
        // /opt/wcm/app/special/style/css_template/.
        return (getWcmServerDir()+ m_sWcmApp + File.separator
                + m_sSpecialPath + File.separator + m_sStylePath + File.separator + m_sCssTemplatePath + File.separator);
    }
}
