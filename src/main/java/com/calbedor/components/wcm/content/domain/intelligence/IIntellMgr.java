/*
 * Declares the operations for building a new site from a packaged template: listing site kinds and
 * their styles, reading each style's introduction image, text, demo link and data file, and
 * creating a site from a chosen kind and style with an optional description, returning import
 * reports.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Reports;

public interface IIntellMgr {
    //获取已有的站点行业信息
    public String[] getSiteKinds() throws WCMException;

    //根据某个站点行业的名称获取已有的样式列表
    public String[] getSiteStyles(String siteKind) throws WCMException;

    //获取指定站点行业的指定站点样式的介绍图片文件路径（绝对路径）。返回null表示没有相应的图片。
    public String getSiteIntroduceImgFilePath(String siteKind, String siteStyle) throws WCMException;

    //获取指定站点行业的指定站点样式的演示站点链接。返回null表示没有链接。
    public String getSiteDemoLink(String siteKind, String siteStyle) throws WCMException;

    //获取指定站点行业的指定站点样式的介绍文字
    public String getSiteIntroduceContent(String siteKind, String siteStyle) throws WCMException;

    //创建站点
    public Reports createNewSiteFrom(String siteKind, String siteStyle, String newSiteName) throws WCMException;

    //创建站点
    public Reports createNewSiteFrom(String siteKind, String siteStyle, String newSiteName, String newSiteDesc) throws WCMException;

    //获取站点样式的站点数据文件全名
    public String getSiteDataFile(String siteKind, String siteStyle) throws WCMException;
}
