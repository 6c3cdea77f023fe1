/*
 * Package-private holder of favourite operations, each taking a Tencent OAuthV2 credential and a
 * format string. addt and delt take a content id, while list_t takes page flag, page time, request
 * count and last id. Callers receive null.
 */
package com.calbedor.scm.sdk.impl;

import com.tencent.weibo.oauthv2.OAuthV2;

class Fav_API
{
    /**
     * 未实现，始终返回null
     */
    public String addt(OAuthV2 m_oTencentOAuth, String sFormat, String _sMicroContentId)
    {
        return null;
    }

    /**
     * 未实现，始终返回null
     */
    public String delt(OAuthV2 m_oTencentOAuth, String sFormat, String _sMicroContentId)
    {
        return null;
    }

    /**
     * 未实现，始终返回null
     */
    public String list_t(OAuthV2 m_oTencentOAuth, String sFormat,
            String sPageFlag, String sPageTime, String sReqnum, String sLastId)
    {
        return null;
    }

}
