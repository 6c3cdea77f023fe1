/*
 * Maps a published page URL to the WCM object it belongs to: a document when the file name carries
 * a document id, otherwise the deepest channel or site that a prefix of the URL identifies. parse
 * tries the detail-page pattern first and hands any other URL to getBaseObj. getBaseObj strips
 * path segments from the right until a prefix resolves through the prefix cache, the host-domain
 * table or a site root domain, then walks the stripped segments back down through channels by data
 * path. Both caches live in the instance and are filled lazily as URLs are parsed.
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

/**
 * 缺省URL解析类<br>
 * 它能解析的规则如下: <br>
 * <br>
 * 1、如果是文档详细页<br>
 * 例如(http://host/channel_dir/web_sub_dir/t20110620_5153740.shtml)<br>
 * 系统会解析出文档层对象<br>
 * <br>
 * 2、如果是文档列表页<br>
 * （1）可以解析类似http://host/channel_dir/web_sub_dir/index*.suffix<br>
 * （2）可以解析类似http://host/channel_dir/web_sub_dir/<br>
 * 系统会尝试解析出栏目层对象<br>
 * <br>
 * 3、如果是站点首页<br>
 * 系统会尝试解析出站点层对象<br>
 *
 */
public class URLParser implements IURLParser {
    private static Logger logger = Logger.getLogger(URLParser.class);

    /**
     * URL对应特殊访问域名
     */
    private Map hostObjDomainMap;

    /**
     * URL-对象 缓存
     */
    private Map urlsCache = new HashMap();
    /**
     * 文档详细页pattern
     */
    private Pattern detailPattern = Pattern.compile("t\\d+_(\\d+)[^.]*\\.[^.]+$");

    /**
     * 分析URL
     *
     * @param sUrl
     * @return
     * @throws WCMException
     */
    @Override
    public BaseObj parse(String sUrl) throws WCMException {
        if (logger.isDebugEnabled())
            logger.debug("开始解析路径[" + sUrl + "]");
        // The match needs t, digits, an underscore, digits, optional non-dot characters and a
        // single extension at the end of the URL; for t20110620_5153740.shtml group 1 is 5153740,
        // loaded as a document id, and find() lets the match start anywhere in the string.
        Matcher matcher = detailPattern.matcher(sUrl);
        if (matcher.find()) {
            int nDocId = Integer.parseInt(matcher.group(1));
            BaseObj oBaseObj = Document.findById(nDocId);
            if (logger.isDebugEnabled())
                logger.debug("将url[" + sUrl + "]解析成文档对象[" + oBaseObj + "]");
            return oBaseObj;
        }
        return getBaseObj(sUrl);
    }

    /**
     * 获取对应URL对应的栏目或者站点对象
     *
     * @param sUrl URL
     * @return 对应对象
     * @throws WCMException
     */
    private BaseObj getBaseObj(String sUrl) throws WCMException {
        Stack stack = new Stack();
        String sPrefixUrl = sUrl;
        /*
         * 获取了解析URL对应的唯一标识，可能是站点、栏目
         */
        BaseObj baseObj = null;
        int nIndex, fromIndex = sPrefixUrl.length() - 1;
        // 查询URL对应的基础对象
        while ((nIndex = sPrefixUrl.lastIndexOf("/", fromIndex)) > 0) {
            stack.push(sPrefixUrl.substring(nIndex + 1));
            sPrefixUrl = sPrefixUrl.substring(0, nIndex);
            // Lookup order per prefix: objects resolved by earlier parses, then the host-domain
            // table, then a query for a site whose publish root domain equals the prefix; only the
            // site match is written to urlsCache here.
            baseObj = (BaseObj) urlsCache.get(sPrefixUrl);
            if (baseObj != null) {
                if (logger.isDebugEnabled())
                    logger.debug("从缓存中映射url[" + sPrefixUrl + "]->" + baseObj);
                break;
            }
            baseObj = getBaseObjFromHostObjDomain(sPrefixUrl);
            if (baseObj != null) {
                if (logger.isDebugEnabled())
                    logger.debug("从域名隐射中映射url[" + sPrefixUrl + "]->" + baseObj);
                break;
            }

            baseObj = findWebSiteByRootDomain(sPrefixUrl);
            if (baseObj != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("从数据库中映射站点url[" + sPrefixUrl + "]->" + baseObj);
                    logger.debug("将url[" + sPrefixUrl + "]和baseObj[" + baseObj
                            + "]放入cache");
                }
                urlsCache.put(sPrefixUrl, baseObj);
                break;
            }

            // Searching from nIndex on the shortened string still covers the whole remaining
            // prefix, since its length is now nIndex.
            fromIndex = nIndex;
        }
        // 未找到基础对象
        if (baseObj == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("没有找到url对应的对象[" + sUrl + "]");
            }
            return null;
        }
        // 对基础对象进行目录（栏目）解析
        BaseChannel channel = (BaseChannel) baseObj;
        String sPartUrl;
        BaseChannel topChannel;
        while (!stack.empty()) {
            sPartUrl = (String) stack.pop();
            // Empty segments from doubled or trailing slashes are skipped.
            if (CMyString.isEmpty(sPartUrl))
                continue;
            // 已解析到具体文件位置，不再继续解析
            if (sPartUrl.indexOf(".") > 0)
                break;

            // 找到URL的下一层栏目
            topChannel = findChannelByDataPath(channel, sPartUrl);
            if (topChannel == null)
                break;

            channel = topChannel;
            sPrefixUrl = sPrefixUrl + "/" + sPartUrl;
            if (logger.isDebugEnabled())
                logger.debug("将url[" + sPrefixUrl + "]和baseObj[" + channel + "]放入cache");
            urlsCache.put(sPrefixUrl, channel);
        }
        return channel;
    }

    /**
     * 根据根域名获取站点
     *
     * @param sRootDomain 根域名
     * @return 对应站点
     * @throws WCMException
     */
    private WebSite findWebSiteByRootDomain(String sRootDomain) throws WCMException {
        // Returns the site of the first non-null publish config whose rootdomain equals the prefix
        // exactly, scheme included, or null if none matches.
        WCMFilter filter = new WCMFilter();
        filter.setWhere("rootdomain=?");
        filter.addSearchValues(sRootDomain);
        logger.debug(filter);
        FolderPublishConfigs configs = FolderPublishConfigs.openWCMObjs(null, filter);
        int nSize = configs.size();
        for (int i = 0; i < nSize; i++) {
            FolderPublishConfig config = (FolderPublishConfig) configs.getAt(i);
            if (config != null) {
                return WebSite.findById(config.getFolderId());
            }
        }
        return null;
    }

    /**
     * 根据数据路径获取父栏目（或站点）下的栏目
     *
     * @param oParentChannel 父栏目
     * @param sDataPath 数据路径
     * @return 对应的栏目
     * @throws WCMException
     */
    private BaseChannel findChannelByDataPath(BaseChannel oParentChannel, String sDataPath) throws WCMException {
        StringBuffer sbWhere = new StringBuffer();
        // Matches publish configs by data path and a fixed folder type value; under a channel
        // parent only channels whose PARENTID equals it qualify, while under a site any channel
        // whose SITEID equals it with that data path matches.
        sbWhere.append(" DATAPATH=? and FOLDERTYPE=?");
        sbWhere.append(" and exists( select 1 from WCMCHANNEL where ");
        sbWhere.append(" WCMCHANNEL.CHANNELID=WCMFOLDERPUBLISHCONFIG.FOLDERID");
        sbWhere.append(" and ");
        sbWhere.append(oParentChannel.isSite() ? "WCMCHANNEL.SITEID" : "WCMCHANNEL.PARENTID");
        sbWhere.append(" =?) ");

        WCMFilter filter = new WCMFilter(null, sbWhere.toString(), null);

        filter.addSearchValues(sDataPath);
        filter.addSearchValues(101);
        filter.addSearchValues(oParentChannel.getId());

        logger.debug(filter);
        FolderPublishConfigs configs = FolderPublishConfigs.openWCMObjs(null, filter);
        int nSize = configs.size();
        for (int i = 0; i < nSize; i++) {
            FolderPublishConfig config = (FolderPublishConfig) configs.getAt(i);
            if (config != null) {
                return Channel.findById(config.getFolderId());
            }
        }
        return null;
    }

    /**
     * 根据URL找到WCMHOSTOBJDOMAIN表，如果没有找到则返回null
     *
     * @param sUrl：URL
     * @return:对应的对象
     * @throws WCMException
     */
    private BaseObj getBaseObjFromHostObjDomain(String sUrl) throws WCMException {
        // The host-domain table is read on the first lookup and kept for the life of the parser;
        // entries whose host object cannot be found are left out, and a prefix must equal the
        // stored URL exactly.
        if (hostObjDomainMap == null) {
            hostObjDomainMap = new HashMap();
            HostObjDomains hostObjs = HostObjDomains.openWCMObjs(null, null);
            int nSize = hostObjs.size();
            for (int i = 0; i < nSize; i++) {
                HostObjDomain hostObj = (HostObjDomain) hostObjs.getAt(i);
                if (hostObj != null) {
                    BaseObj baseObj = BaseObj.findById(hostObj.getHostType(), hostObj.getHostId());
                    if (baseObj != null) {
                        String sHostObjUrl = hostObj.getUrl();
                        hostObjDomainMap.put(sHostObjUrl, baseObj);
                    }
                }
            }
        }
        return (BaseObj) hostObjDomainMap.get(sUrl);
    }
}
