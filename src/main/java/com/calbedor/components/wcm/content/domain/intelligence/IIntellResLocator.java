/*
 * Declares how site kinds and styles are found under a resource directory, and how a kind or a
 * kind-and-style pair is turned into a directory path.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.infra.common.WCMException;

public interface IIntellResLocator {
    //根据站点资源的路径，获取该路径下已有的所有站点行业名称
    public String[] findSiteKinds(String siteResPath) throws WCMException;

    //根据站点资源的路径，获取该路径下指定的站点行业的所有站点样式名称
    public String[] findSiteStylesOfKind(String siteResPath, String siteKind) throws WCMException;

    //获取指定站点行业的路径
    public String getSiteKindPath(String siteResPath, String siteKind) throws WCMException;

    //获取指定站点行业的指定站点样式的路径
    public String getSiteKindStylePath(String siteResPath, String siteKind, String siteStyle) throws WCMException;

}
