package com.calbedor.components.collector;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.util.HashMap;

public class WCMSiteInfo implements IInformation {
    private static final String FIELDNAME = "SITEINFO";
    private static final String FIELDNAME2 = "SITENUMBER";
    /**
     * Read once when the class is initialised; the properties file supplies "5" when it had to be
     * created.
     */
    private static final int MAX_SITE_COUNT =Integer.parseInt( InfoProperties.getInstance().getProperity(InfoProperties.MAXSITECOUNT));

    public HashMap<String, String> getInfo() {
        HashMap infoMap = new HashMap(2);
        try {
            WebSites sites = null;
            // Sites are ordered newest first, so only the newest MAX_SITE_COUNT sites are
            // described.
            WCMFilter filter = new WCMFilter("", "", "CRTIME desc", "CRTIME,SITEDESC,SITEID");

            sites = WebSites.openWCMObjs(null, filter);

            int siteN = sites == null ? 0 : sites.size();
            infoMap.put("SITENUMBER", new StringBuilder().append(siteN).toString());
            // The smaller of the limit and the real site count, so getAt never runs past the list.
            int maxSiteCount = MAX_SITE_COUNT > siteN ? siteN : MAX_SITE_COUNT;
            StringBuffer strBuffer = new StringBuffer();

            String sSQL = "SELECT COUNT(*) FROM wcmchannel";
            int nGroupCount = DBManager.getDBManager().sqlExecuteIntQuery(sSQL);

            // Each entry reads "description:root domain", followed by that site's channel count
            // and a semicolon; the total channel count comes last.
            for (int i = 0; i < maxSiteCount; i++) {
                WebSite site = (WebSite) sites.getAt(i);

                String _sSQL = new StringBuilder().append("SELECT COUNT(*) FROM wcmchannel WHERE SITEID=").append(site.getId()).toString();
                int _nGroupCount = DBManager.getDBManager().sqlExecuteIntQuery(_sSQL);

                WCMFolderPublishConfig siteConfig = getPublishConfig(site);

                String key = site.getDesc();
                String value = siteConfig.getRootDomain();

                strBuffer.append(key);
                strBuffer.append(":");
                strBuffer.append(value);
                strBuffer.append("-栏目总数：");
                strBuffer.append(new StringBuilder().append(_nGroupCount).toString());
                strBuffer.append(";");
            }
            strBuffer.append("系统中的栏目总数：");
            strBuffer.append(new StringBuilder().append(nGroupCount).toString());

            infoMap.put("SITEINFO", strBuffer.toString());
            return infoMap;
        } catch (WCMException e) {
            e.printStackTrace();
        }
        return infoMap;
    }

    private WCMFolderPublishConfig getPublishConfig(CMSObj obj)
            throws WCMException {
        IPublishFolder publishFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(obj);
        WCMFolderPublishConfig folderConfig = new WCMFolderPublishConfig(publishFolder);
        return folderConfig;
    }
}
