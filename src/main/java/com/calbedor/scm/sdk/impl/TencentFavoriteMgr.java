/*
 * Manages favorites for one access token, keeping the accumulated list and its last refresh time
 * in static maps keyed by the token itself. getFavorites first lets refreshIfNeed reload the list
 * from the start when the entry is stale, missing or reports a total no larger than the requested
 * end. Otherwise it fetches only the missing records through loadFavorites, which pages through
 * list_t using the lastId and nexttime cursor of the previous page. Adding or removing a favorite
 * calls reSetCache, which clears the cached list so the next read reloads it.
 */
package com.calbedor.scm.sdk.impl;

import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.util.TencentException;
import com.calbedor.scm.sdk.util.TencentObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentFavoriteMgr extends AbstractFavoriteMgr {
    private static Map<String, FavoriteWrapper> m_OAuthFavoriteMap = null;
    private static Map<String, CMyDateTime> m_oLastRefreshDate = null;
    private Fav_API m_oFav_API;
    private OAuthV2 m_oTencentOAuth;

    /**
     * 构造方法
     * 
     * @param p_oOAuth
     *            oauth授权信息
     */
    public TencentFavoriteMgr(OAuth p_oOAuth) {
        super(p_oOAuth);
        m_oFav_API = new Fav_API();
        m_oTencentOAuth = new OAuthV2();
        m_oTencentOAuth.setAccessToken(p_oOAuth.getOAuth_token());
        // The token-secret field carries the openid, as in TencentCommentMgr.
        m_oTencentOAuth.setOpenid(p_oOAuth.getOAuth_token_secret());
        m_oTencentOAuth.setClientId(p_oOAuth.getAppKey());
    }

    public Favorite createFavorite(String p_szMcId) throws Exception {
        String szType = TencentConstant.FORMAT_JSON;
        String szResult = m_oFav_API.addt(m_oTencentOAuth, szType, p_szMcId);
        try {
            TencentObjectUtil.validResult(szResult, "收藏微博");
        } finally {
            // In finally, so the cache is reset whether or not validResult throws.
            reSetCache();
        }
        // The favorite time is the local clock after the call, not a value from the response, and
        // the microcontent carries only its id.
        CMyDateTime datetime = CMyDateTime.now();
        TAPI p_oTAPI = new TAPI("2.a");
        p_oTAPI.show(m_oTencentOAuth, szType, p_szMcId);
       
        MicroContent mc = new MicroContent();
        mc.setId(p_szMcId);
        
        Favorite favorite = new Favorite(); 
        favorite.setMicroContent(mc);
        favorite.setFavoriteTime(datetime.getDateTime());
        return favorite;
    }

    public boolean destroyFavorite(String p_szFavoriteId) throws Exception {
        String szResult = m_oFav_API.delt(m_oTencentOAuth, TencentConstant.FORMAT_JSON, p_szFavoriteId);
        try {
            TencentObjectUtil.validResult(szResult, "收藏微博");
        } finally {
            reSetCache();
        }
        // A failed removal is reported by the exception from validResult, so the method never
        // returns false.
        return true;
    }

    public FavoriteWrapper getFavorites(int p_iPageIndex, int p_iCount, ExtraParams p_oParams) throws Exception {
        // 1.检查参数
        if (p_iCount > 70 || p_iCount < 1)
            throw new Exception("页面大小必须在1至70之间！");
        if (p_iPageIndex < 1)
            p_iPageIndex = 1;

        // 2.如果有必要，进行刷新
        int iMaxPerRequest = 100;
        // 100 is the ceiling per request; the page size itself is capped at 70 above.
        boolean bRefresh = refreshIfNeed(p_iPageIndex, p_iCount, iMaxPerRequest);

        // 3.返回读取结果
        String szKey = m_oTencentOAuth.getAccessToken();
        // Keys are the bare access token, so there is one favorites list per token.
        // constructResult returns null for a null entry itself, which is why the refresh check can
        // come before the null check.
        FavoriteWrapper result = m_OAuthFavoriteMap.get(szKey);
        if (bRefresh)
            return constructResult(p_iPageIndex, p_iCount, result);
        if (null == result)
            return null;

        // Example: page 2 of size 20 with a total of 30 and 20 cached asks for 10 more; a total of
        // 15 returns null, since the page would start at 20.
        int iFirst = p_iPageIndex * p_iCount - p_iCount;
        int iLast = p_iPageIndex * p_iCount;
        long lTotal = result.getTotalNumber();
        int iSize = result.getFavorites().size();
        if (lTotal <= iFirst)
            return null;

        int iCount2Load = 0;
        if (lTotal < iLast)
            iCount2Load = (int) lTotal - iSize;
        else
            iCount2Load = iLast - iSize;

        if (iCount2Load <= 0) // 已经存在缓存中，直接返回即可
            return constructResult(p_iPageIndex, p_iCount, result);

        // The loaded records are appended to the cached wrapper, and the result is stored again
        // under the token.
        result = loadFavorites(result, iCount2Load, p_iCount, iMaxPerRequest);
        m_OAuthFavoriteMap.put(szKey, result);
        return constructResult(p_iPageIndex, p_iCount, result);
    }

    /**
     * 判断是否需要刷新
     * 
     * @param p_iPageIndex
     *            页码
     * @param p_iCount
     *            每页大小
     * @param p_iMaxPerRequest
     *            单次请求的最大大小
     * @return 是否刷新
     * @throws Exception
     */
    private boolean refreshIfNeed(int p_iPageIndex, int p_iCount, int p_iMaxPerRequest) throws Exception {
        // 1.如果不需要刷新，则返回false
        boolean bEnough = false;
        // A cached entry counts as enough only when its server total exceeds pageIndex * count;
        // the check uses the total, not how many favorites are loaded.
        int iTotalCount = p_iPageIndex * p_iCount;
        String szKey = m_oTencentOAuth.getAccessToken();
        if (m_OAuthFavoriteMap != null && m_OAuthFavoriteMap.get(szKey) != null)
            bEnough = m_OAuthFavoriteMap.get(szKey).getTotalNumber() > iTotalCount;
        // Reloads whenever the entry is stale or not enough: a total of 50 when page 3 of size 20
        // needs 60 triggers a load of 60 records from the start.
        if (!needRefresh() && bEnough)
            return false;

        // 2.新建一个收藏夹读取器，加载第一页的内容。成功后，构建微博收藏列表。
        FavoriteWrapper result = loadFavorites(null, iTotalCount, p_iCount, p_iMaxPerRequest);

        // 3.如果缓存为空，新建一个
        if (null == m_OAuthFavoriteMap) {
            m_OAuthFavoriteMap = new HashMap<String, FavoriteWrapper>();
        }
        if (m_oLastRefreshDate == null) {
            m_oLastRefreshDate = new HashMap<String, CMyDateTime>();
        }

        // 4.以access_token为键存放微博收藏
        m_OAuthFavoriteMap.put(szKey, result);
        m_oLastRefreshDate.put(szKey, CMyDateTime.now());
        return true;
    }

    /**
     * 获取结果
     * 
     * @param p_iPageIndex
     *            页码
     * @param p_iCount
     *            每页大小
     * @param p_oRealResult
     *            全部结果
     * @return 指定的结果部分
     */
    private FavoriteWrapper constructResult(int p_iPageIndex, int p_iCount, FavoriteWrapper p_oRealResult) {
        if (null == p_oRealResult)
            return null;
        List<Favorite> microContents = p_oRealResult.getFavorites();
        int iTotalSize = microContents.size();
        int iFirst = p_iPageIndex * p_iCount - p_iCount;
        if (microContents == null || iTotalSize == 0 || iTotalSize <= iFirst)
            return null;

        // 获取页面尺寸
        int iLast = p_iPageIndex * p_iCount;
        if (iTotalSize < iLast)
            iLast = iTotalSize;
        List<Favorite> outterMicroContents = new ArrayList<Favorite>();
        outterMicroContents.addAll(microContents);
        outterMicroContents = outterMicroContents.subList(iFirst, iLast);

        FavoriteWrapper pageResult = new FavoriteWrapper(outterMicroContents, p_oRealResult.getTotalNumber());
        pageResult.setExtraAttributes(p_oRealResult.getExtraAttributes());
        return pageResult;
    }

    /**
     * 判断是否需要刷新
     * 
     * @return 是否刷新
     */
    private boolean needRefresh() {
        // 1.刷新时间为空就要刷新
        if (m_oLastRefreshDate == null)
            return true;
        CMyDateTime oTime = m_oLastRefreshDate.get(m_oTencentOAuth.getAccessToken());
        if (null == oTime)
            return true;

        // 2.时间间隔超过存放时长即要刷新
        long iNow = CMyDateTime.now().getTimeInMillis();
        long iBefore = oTime.getTimeInMillis();
        // Stale only after strictly more than REFRESH_INTERVAL milliseconds have passed.
        if (iNow - iBefore > TencentConstant.REFRESH_INTERVAL)
            return true;
        return false;
    }

    /**
     * 分批加载收藏，返回所有结果
     * 
     * @param p_oOldResult
     *            原始结果
     * @param p_iSpace
     *            要加载的记录数
     * @param iPerPageCount
     *            每页大小
     * @param p_iMaxPerRequest
     *            单次请求最大记录数
     * @return 收藏夹
     * @throws Exception
     */
    private FavoriteWrapper loadFavorites(FavoriteWrapper p_oOldResult, int p_iSpace, int iPerPageCount, int p_iMaxPerRequest) throws Exception {
        // 1.计算应该加载的页面数量和每页大小
        int iLoop = 1;
        int iPerRequestCount = p_iSpace;
        // Same split as calculatePageParam in TencentCommentMgr: 250 records with a ceiling of 100
        // give 3 requests of 100 each, and 80 records give one request of 80.
        if (iPerRequestCount <= p_iMaxPerRequest) {
            iLoop = 1;
        } else {
            iLoop = iPerRequestCount / p_iMaxPerRequest;
            iPerRequestCount = p_iMaxPerRequest;
            if (p_iSpace % p_iMaxPerRequest > 0)
                iLoop++;
        }
        String szCount = Integer.toString(iPerRequestCount);

        // 2.读取数据
        String szFormat = TencentConstant.FORMAT_JSON;
        String szId = "0";
        String szTime = "0";
        if (p_oOldResult != null) { // 有则沿用
            // Continues from the cursor kept in the cached wrapper, using the same keys the pages
            // store.
            szId = p_oOldResult.getExtraAttributeAsString("lastId");
            szTime = p_oOldResult.getExtraAttributeAsString("nexttime");
        }
        String szPageFlag = TencentConstant.NEXT_PAGE_FLAG;
        FavoriteWrapper oResult = p_oOldResult;
        for (int i = 1; i <= iLoop; i++) {
            String szListResult = m_oFav_API.list_t(m_oTencentOAuth, szFormat, szPageFlag, szTime, szCount, szId);
            // 处理空数据返回的异常
            FavoriteWrapper temp = null;
            try {
                temp = TencentObjectUtil.constructFavorites(szListResult, iPerPageCount);
            } catch (Exception e) {
                // An error whose message carries the empty-page text is treated as the end of the
                // data; any other exception propagates.
                if (e instanceof TencentException && ((TencentException) e).getMessage().indexOf("当前页无数据返回") >= 0)
                    temp = null;
                else
                    throw e;
            }

            if (temp == null)
                return oResult;

            if (oResult == null)
                oResult = temp;
            else {
                List<Favorite> oFavorites = oResult.getFavorites();
                oFavorites.addAll(temp.getFavorites());
                oResult.setFavorites(oFavorites);
                oResult.setTotalNumber(temp.getTotalNumber());
            }
            // The latest page's attributes replace the accumulated ones, so the cached wrapper
            // always holds the cursor of the last page fetched.
            oResult.setExtraAttributes(temp.getExtraAttributes());
            szTime = temp.getExtraAttributeAsString("nexttime");
            szId = temp.getExtraAttributeAsString("lastId");

            // 已经没有更多项目了
            int iHasNextPage = temp.getExtraAttributeAsInt("hasnext", TencentConstant.HAS_NO_MORE_RECORD);
            // A missing hasnext defaults to HAS_NO_MORE_RECORD, which ends the loop.
            if (iHasNextPage == TencentConstant.HAS_NO_MORE_RECORD)
                break;
        }
        return oResult;
    }

    /**
     * 更新缓存刷新时间
     * 
     * @throws CMyException
     */
    private void reSetCache() throws CMyException {
        String szToken = m_oTencentOAuth.getAccessToken();
        // The refresh time is overwritten with a time shifted by dateAdd, and the cached list is
        // set to null. The next getFavorites then finds no entry, counts it as not enough and
        // reloads from the start regardless of the time.
        CMyDateTime oTime = CMyDateTime.now().dateAdd(5, -2);
        // Only writes when the map exists; before the first load there is nothing to reset.
        if (m_oLastRefreshDate != null) {
            m_oLastRefreshDate.put(szToken, oTime);
        }
        if (m_OAuthFavoriteMap != null)
            m_OAuthFavoriteMap.put(szToken, null);
    }
}
