/*
 * Extends the weibo4j Status so that, after the base class has parsed a response, every entry of
 * the JSON pic_urls array is collected into three parallel lists of thumbnail, middle and original
 * URLs, with the same index in each list.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.util.CMyString;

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
	private List m_listThumbnailPics = new ArrayList();
	private List m_listBMiddlePics = new ArrayList();
	private List m_listOriginalPics = new ArrayList();
	
	public MySinaStatus(Response res) throws WeiboException
	{
		super(res);
		
		JSONObject pAllJson = res.asJSONObject();
		constructJson(pAllJson);
	}
	
	private void constructJson(JSONObject json)  throws WeiboException
	{
		try
		{
			//解析图片
			JSONArray pPicUrlsArray = json.getJSONArray("pic_urls");
			int nSize = pPicUrlsArray.length();
			for(int i=0;i<nSize;i++)
			{
				JSONObject pPicUrlsJson = pPicUrlsArray.getJSONObject(i);
				
				// getString makes a missing thumbnail_pic fail the whole parse, while optString
				// lets the other two sizes be absent.
				String strThumbnailPic = pPicUrlsJson.getString("thumbnail_pic");
				m_listThumbnailPics.add(strThumbnailPic);
				
				String strBMidlePics = pPicUrlsJson.optString("bmiddle_pic");
				// Only the first entry falls back to the single middle and original URLs that
				// Status parsed; later entries keep whatever optString returned.
				if(i==0 && CMyString.isEmpty(strBMidlePics))
				{
					strBMidlePics = this.getBmiddlePic();
				}
				m_listBMiddlePics.add(strBMidlePics);
				
				String strOriginalPics = pPicUrlsJson.optString("original_pic");
				if(i==0 && CMyString.isEmpty(strOriginalPics))
				{
					strOriginalPics = this.getOriginalPic();
				}
				m_listOriginalPics.add(strOriginalPics);
			}
		}
		catch(JSONException jsone)
		{
			// A missing pic_urls array or a bad entry is rethrown as a WeiboException whose
			// message includes the full JSON.
			throw new WeiboException(jsone.getMessage() + ":" + json.toString(), jsone);
		}
	}
	
	/**
	 * 获取原始图片地址
	 * 
	 */
	public List getOriginalPics()
	{
		// The getters return the lists themselves, so changes made by callers affect this object.
		return m_listOriginalPics;
	}
	
	/**
	 * 获取中等图片地址
	 * 
	 */
	public List getBmiddlePics()
	{
		return m_listBMiddlePics;
	}
	
	/**
	 * 获取小图片地址
	 * 
	 */
	public List getThumbnailPics()
	{
		return m_listThumbnailPics;
	}
}
