/*
 * Maps a published page URL back to the content object behind it. parse() first tries the
 * detail-page file name, whose digits after the underscore give a document id. Otherwise
 * getBaseObj strips path segments from the right onto a stack until a prefix matches a cached
 * object, a host-domain mapping or a site root domain. It then pops the segments to descend child
 * channels by data path. Resolved prefixes are kept in urlsCache and the host-domain table is
 * loaded into hostObjDomainMap on first use; both last for the life of the instance and nothing
 * here clears them.
 */
package com.calbedor.components.stat;

import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfigs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class URLParser implements IURLParser {

    private static Logger logger = Logger.getLogger(URLParser.class);

    /**
     * Maps a URL prefix to its site or channel. It is filled only by root-domain hits and channel
     * descents, and is a plain HashMap with no synchronization or eviction.
     */
    private Map urlsCache = new HashMap();

    private Map hostObjDomainMap;//从HostObjDomain中取出的对象Map url -> baseobj;

    /**
     * Matches a name at the end of the URL such as t1_10000.htm and captures the digits after the
     * underscore, here 10000.
     */
    private Pattern detailPattern = Pattern.compile("t\\d+_(\\d+)[^.]*\\.[^.]+$");// t1_10000.htm

    public URLParser() {
        super();
    }

    /**
     * 将url解析成WCMObjs对象
     * @param url String
     * @return BaseObj
     * @throws WCMException
     */
    public BaseObj parse(String url) throws WCMException {
        if (logger.isDebugEnabled()) {
            logger.debug("开始解析路径[" + url + "]");
        }
        Matcher matcher = detailPattern.matcher(url);
        if (matcher.find()) {
            // A run of digits too large for an int makes parseInt throw NumberFormatException.
            int docId = Integer.parseInt(matcher.group(1));
            Document document = Document.findById(docId);
            if(logger.isDebugEnabled()){
            	logger.debug("将url["+url+"]解析成文档对象["+document+"]");
            }
            return document;
        }
        return getBaseObj(url);
    }

    private BaseObj getBaseObj(String url) throws WCMException {
        Stack stack = new Stack();// 栈
        String currUrl = url;
        BaseObj baseObj = null;
        int endPos = currUrl.length() - 1;
        int beginPos;
        while ((beginPos = currUrl.lastIndexOf("/", endPos)) > 0) {
            stack.push(currUrl.substring(beginPos + 1));
            currUrl = currUrl.substring(0, beginPos);
            // 首先找host domain,然后找站点的根域名
            // 如果找到，则设置baseObj，并且退出循环；如果没有找到，更新endPos到当前beginPos，继续下一次循环
            // 优先取缓存中的对象
            baseObj = (BaseObj) urlsCache.get(currUrl);
            if (baseObj != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("从缓存中映射url[" + currUrl + "]->"
                            + baseObj);
                }
                break;
            }
            baseObj = getBaseObjFromHostObjDomain(currUrl);
            if (baseObj != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("从域名隐射中映射url[" + currUrl + "]->"
                            + baseObj);
                }
                break;
            }
            // Only this lookup stores its hit in urlsCache; host-domain hits are already held in
            // hostObjDomainMap.
            baseObj = findWebSiteByRootDomain(currUrl);
            if (baseObj != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("从数据库中映射站点url[" + currUrl + "]->"
                            + baseObj);
                    logger.debug("将url[" + currUrl + "]和baseObj["+baseObj+"]放入cache");
                }
                urlsCache.put(currUrl, baseObj);
                break;
            }
            // currUrl is already cut at beginPos, so searching back from that index finds the next
            // slash to the left.
            endPos = beginPos;
        }
        // When no prefix matched, the pushed segments are dropped and the whole URL resolves to
        // null.
        if (baseObj == null) {
            if(logger.isDebugEnabled()){
                logger.debug("没有找到url对应的对象["+url+"]");
            }
            return null;
        }
        // Whatever the prefix resolved to must be a BaseChannel, or this cast throws
        // ClassCastException.
        BaseChannel channel = (BaseChannel) baseObj;
        // 依次取出栈中的元素
        while (!stack.empty()) {
            String dataPath = (String) stack.pop();
            // Empty segments come from doubled or trailing slashes and are skipped.
            if (CMyString.isEmpty(dataPath)) {
                continue;
            }
            if (dataPath.indexOf(".") > 0) {// 条到页面
                break;
            }
            BaseChannel subChannel = findChannelByDataPath(channel, dataPath);
            // An unknown segment stops the walk at the deepest channel found so far instead of
            // returning null.
            if (subChannel == null) {
                break;
            }
            channel = subChannel;
            currUrl = currUrl + "/" + dataPath;
            if (logger.isDebugEnabled()) {
                logger.debug("将url[" + currUrl + "]和baseObj["+channel+"]放入cache");
            }
            // Each descended prefix is cached, so a later URL under it resolves on its first cache
            // hit.
            urlsCache.put(currUrl, channel);
        }
        return channel;
    }

    /**
     * The first non-null publish config whose rootdomain equals the prefix exactly gives the site
     * through its folder id; further matches are ignored.
     */
    private WebSite findWebSiteByRootDomain(String rootDomain) throws WCMException {
        WCMFilter filter = new WCMFilter();
        filter.setWhere("rootdomain=?");
        filter.addSearchValues(rootDomain);
        logger.debug(filter);
        FolderPublishConfigs webSites = FolderPublishConfigs.openWCMObjs(
                null, filter);
        for (int i = 0, size = webSites.size(); i < size; i++) {
            FolderPublishConfig foldConfig = (FolderPublishConfig) webSites
                    .getAt(i);
            if (foldConfig != null) {
                return WebSite.findById(foldConfig.getFolderId());
            }
        }
        return null;
    }

    /**
     * Filters publish configs by data path, the fixed folder type 101, and a channel whose SITEID
     * or PARENTID equals the parent id. SITEID is used when the parent is a site, so top-level
     * channels are found by site and deeper ones by parent.
     */
    public BaseChannel findChannelByDataPath(BaseChannel parentChannel,
            String dataPath) throws WCMException {
        StringBuffer buf = new StringBuffer();
        buf.append(" DATAPATH=? and FOLDERTYPE=?");
        buf.append(" and exists( select 1 from WCMCHANNEL where ");
        buf.append(" WCMCHANNEL.CHANNELID=WCMFOLDERPUBLISHCONFIG.FOLDERID");
        buf.append(" and ");
        buf.append((parentChannel.isSite() ? "WCMCHANNEL.SITEID"
                : "WCMCHANNEL.PARENTID"));
        buf.append(" =?) ");
        WCMFilter filter = new WCMFilter(null, buf.toString(), null);
        filter.addSearchValues(dataPath);
        filter.addSearchValues(101);
        filter.addSearchValues(parentChannel.getId());
        logger.debug(filter);
        FolderPublishConfigs configs = FolderPublishConfigs.openWCMObjs(null,
                filter);
        for (int i = 0, size = configs.size(); i < size; i++) {
            FolderPublishConfig foldConfig = (FolderPublishConfig) configs
                    .getAt(i);
            if (foldConfig != null) {
                return Channel.findById(foldConfig.getFolderId());
            }
        }
        return null;
    }

    private BaseObj getBaseObjFromHostObjDomain(String url) throws WCMException {
        // Loaded on the first call for this instance only, so mappings stored afterwards are not
        // seen.
        if (hostObjDomainMap == null) {
            hostObjDomainMap = new HashMap();
            HostObjDomains hostObjDomains = HostObjDomains.openWCMObjs(null,
                    null);
            for (int i = 0, size = hostObjDomains.size(); i < size; i++) {
                HostObjDomain hostObjDomain = (HostObjDomain) hostObjDomains
                        .getAt(i);
                if (hostObjDomain != null) {
                    BaseObj baseObj = BaseObj.findById(hostObjDomain
                            .getHostType(), hostObjDomain.getHostId());
                    // Entries whose host object cannot be found are left out, and two entries with
                    // the same URL keep the later one.
                    if (baseObj != null) {
                        String hostDomainUrl = hostObjDomain.getUrl();
                        hostObjDomainMap.put(hostDomainUrl, baseObj);
                    }
                }
            }
        }
        // Lookup is by exact string, so a prefix that differs only in case or a trailing slash
        // misses.
        return (BaseObj) hostObjDomainMap.get(url);
    }

}
