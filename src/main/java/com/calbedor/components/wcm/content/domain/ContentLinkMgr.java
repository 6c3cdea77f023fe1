/*
 * Thin manager over ContentLink persistence. It reads a site's links by building a SiteId filter
 * and merging in the caller's filter, saves and deletes single links, and removes whole
 * collections, including every link of a site.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.ContentLink;
import com.calbedor.components.wcm.content.persistent.ContentLinks;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * <p>Title: 内容超链接管理器</p>
 */

public class ContentLinkMgr
{
    private static Logger m_oLogger =  Logger.getLogger(ChannelMgr.class);

    /**
     * 获取站点内所有内容超链接
     * @param _currSite
     * @param _filter
     * @return
     * @throws WCMException
     */
    public ContentLinks getContentLinks( WebSite _currSite, WCMFilter _filter) throws WCMException
    {
        // A null site is rejected with code 10; the int overload below takes a raw id and does no
        // such check.
        if (_currSite == null)
        {
            throw new WCMException(10,I18NMessage.get(ContentLinkMgr.class,"ContentLinkMgr.label1","无效的站点对象!"));
        }
        //设置查询条件
        WCMFilter aFilter = new WCMFilter("", "SiteId=" + _currSite.getId(),
                "ContentLinkId desc");

        aFilter.mergeWith(_filter);

        try{
            return ContentLinks.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
        }catch (WCMException ex){
            m_oLogger.debug(ex.getStackTraceText());
            throw new WCMException(1100, I18NMessage.get(ContentLinkMgr.class,"ContentLinkMgr.label2","获取站点的所有内容超链接失败!"), ex);

        }
    }
    /**
     * 保存机制
     * @param _contentLink
     * @return
     * @throws WCMException
     */
    public ContentLink save(ContentLink _contentLink) throws WCMException
    {
        if(_contentLink == null)
        {
            throw new WCMException(10, I18NMessage.get(ContentLinkMgr.class,"ContentLinkMgr.label3","无效的对象,无法保存!"));
        }

        _contentLink.save();

        return _contentLink;

    }

    public ContentLinks getContentLinks( int _nSiteId, WCMFilter _filter) throws WCMException
    {
        //设置查询条件
        WCMFilter aFilter = new WCMFilter("", "SiteId=" + _nSiteId,
        "");

        aFilter.mergeWith(_filter);

        return ContentLinks.openWCMObjs(ContextHelper.getLoginUser(), aFilter);

    }

    public void delete(ContentLink _contentLink) throws WCMException
    {
        if(_contentLink == null)
        {
            throw new WCMException(10, I18NMessage.get(ContentLinkMgr.class,"ContentLinkMgr.label4","无效的内容超链接对象,无法删除!"));
        }
        _contentLink.delete();
    }
    
    public void delete(ContentLinks _contentLinks) throws WCMException
    {
        // An empty collection is treated as invalid, so deleting nothing throws code 10 instead of
        // passing silently.
        if(_contentLinks == null || _contentLinks.isEmpty())
        {
            throw new WCMException(10, I18NMessage.get(ContentLinkMgr.class,"ContentLinkMgr.label5","无效的集合对象,无法删除!"));
        }
        _contentLinks.removeAll();
    }
    
    /**
	 * 删除站点的所有内容超链接数据
	 * @param _site WebSite
	 */
    public void deleteContentLinks(WebSite _site)throws WCMException{
        // A null filter selects every link of the site; a null site fails inside getContentLinks.
        ContentLinks links = getContentLinks(_site,null);
        links.removeAll();
    }
}
