/*
 * Extends the weibo4j Status parsed from a response by also reading each entry of its pic_urls
 * array into three index-aligned lists of thumbnail, middle and original picture URLs. The
 * constructor lets the superclass parse the response first, then reads the same JSON again in
 * constructJson. For the first picture only, an empty middle or original URL falls back to the
 * value the superclass read.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import weibo4j.http.Response;
import weibo4j.model.Status;
import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

public class MySinaStatus extends Status
{
    /**
     * Field initializers run after super(res) returns and before constructJson, so the lists are
     * empty when parsing starts.
     */
    private List m_listThumbnailPics = new ArrayList();

    private List m_listBMiddlePics = new ArrayList();

    private List m_listOriginalPics = new ArrayList();

	/**
     * Constructor
     * 
     * @param res
     * @throws WeiboException
     */
    public MySinaStatus(Response res) throws WeiboException
    {
        super(res);
        JSONObject json = res.asJSONObject();
        constructJson(json);
    }

	/**
     * read picture urls from json
     * 
     * @param json
     * @throws WeiboException
     */
    private void constructJson(JSONObject json)
            throws WeiboException
    {
        // getJSONArray and getString throw on a missing key, so a status without pic_urls, or an
        // item without thumbnail_pic, fails the constructor with a WeiboException carrying the
        // whole JSON. optString gives an empty string instead, and items after the first keep it.
        try
        {
            JSONArray oPicUrls = json.getJSONArray("pic_urls");
            int length = oPicUrls.length();
            for (int i = 0; i < length; i++)
            {
                JSONObject oItem = oPicUrls.getJSONObject(i);
                String sThumbnail_pic = oItem.getString("thumbnail_pic");
                m_listThumbnailPics.add(sThumbnail_pic);

                //如果中等图为空,而且是第一张图,则用父类的中等图
                String sBmiddle_pic = oItem.optString("bmiddle_pic");
                if (i == 0)
                {
                    if (CMyString.isEmpty(sBmiddle_pic))
                    {
                        sBmiddle_pic = this.getBmiddlePic();
                    }
                }
                m_listBMiddlePics.add(sBmiddle_pic);

                //如果原始图为空,而且是第一张图,则用父类的原始图
                String sOriginal_pic = oItem.optString("original_pic");
                if (i == 0)
                {
                    if (CMyString.isEmpty(sOriginal_pic))
                    {
                        sOriginal_pic = this.getOriginalPic();
                    }
                }
                m_listOriginalPics.add(sOriginal_pic);
            }
        }
        catch (JSONException je)
        {
            throw new WeiboException(je.getMessage() + ":" + json.toString(),
                    je);
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes show up here too.
     */
    public List getOriginalPics()
    {
        return m_listOriginalPics;
    }

    public List getBmiddlePics()
    {
        return m_listBMiddlePics;
    }

    public List getThumbnailPics()
    {
        return m_listThumbnailPics;
    }
}
