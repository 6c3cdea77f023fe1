/*
 * Implements the micro-content operations of AbstractMicroContentMgr against the Sina Weibo open
 * API through the weibo4j client. Each operation checks its arguments and calls Timeline, the raw
 * client of Weibo, or a fresh HttpClient, all using the OAuth token set at construction. It then
 * maps the returned Status, StatusWapper or JSON into the SDK's MicroContent, MicroContentWrapper
 * or Count models via SinaObjectUtil. Library failures are turned into CMyException by
 * SinaErrorMessage and rethrown. The four timeline and mention reads also retry on error code -1,
 * keeping the attempt count inside the caller's ExtraParams. Picture posts run in two phases: each
 * file is uploaded for a pic_id, then the text is posted with the joined ids.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.scm.sdk.model.Count;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.SinaErrorMessage;
import com.calbedor.scm.sdk.util.CMyContentTranslate;
import com.calbedor.scm.sdk.util.SinaObjectUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import weibo4j.Timeline;
import weibo4j.Weibo;
import weibo4j.http.HttpClient;
import weibo4j.http.ImageItem;
import weibo4j.http.Response;
import weibo4j.model.Paging;
import weibo4j.model.PostParameter;
import weibo4j.model.Status;
import weibo4j.model.StatusWapper;
import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;
import weibo4j.util.WeiboConfig;

/**
 * 新浪微博数据项操作的实现类
 */
public class SinaMicroContentMgr extends AbstractMicroContentMgr
{

	private static Logger logger = Logger.getLogger(SinaMicroContentMgr.class);

	/**
	 * 定义新浪微博操作主构件
	 */
	private Weibo m_oWeibo;
	/**
	 * Timeline client for status and timeline calls; m_oWeibo above is used after construction
	 * only for its raw HTTP client in getCount.
	 */
	private Timeline m_oTimeline;
	/**
	 * Caps both the validation loop and the upload loop, so paths beyond the ninth are skipped
	 * without an error.
	 */
	private final static int MAX_UPLOAD_PICS_COUNTS_SINA = 9; // 新浪最多只支持上传9个图片

	public SinaMicroContentMgr(OAuth _oOAuth)
	{
		super(_oOAuth);
		// Both clients receive the same token from the inherited m_oOAuth, and every later call
		// through them relies on it.
		m_oWeibo = new Weibo();
		m_oWeibo.setToken(m_oOAuth.getOAuth_token());
		m_oTimeline = new Timeline();
		m_oTimeline.setToken(m_oOAuth.getOAuth_token());
	}

	/**
	 * 新建微博（普通文本微博和url文本微博） API接口:statuses/update
	 */
	@Override
	public MicroContent createMicroContent(String content, ExtraParams extraParams) throws Exception
	{
		// 按短链接长度计算微博内容中的url后检查内容长度
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);
		// Only the shortened copy is length-checked; the untouched content is what UpdateStatus
		// sends below.
		checkContentLength(sTempContent);
		Status oSinaStatus = null;
		try
		{
			oSinaStatus = m_oTimeline.UpdateStatus(content);
		}
		catch (Exception e)
		{
			// Any failure, WeiboException or not, is converted so callers see one exception type
			// that carries the platform error number.
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			throw oCMyException;
		}

		// 创建自定义的MicroContent类型
		MicroContent oResult = null;
		try
		{
			// Mapping errors are wrapped in a plain Exception with the cause kept, which separates
			// local conversion failures from API failures.
			oResult = SinaObjectUtil.constructMicroContent(oSinaStatus);

		}
		catch (Exception _oException)
		{
			logger.error("\u6784\u9020MicroContent\u629b\u51fa\u5f02\u5e38\uff01");
			throw new Exception("\u6784\u9020MicroContent\u629b\u51fa\u5f02\u5e38\uff01", _oException);
		}
		return oResult;
	}

	/**
	 * 发布带图片的微博 API接口:statuses/upload_pic、statuses/upload_url_text
	 */
	@Override
	public MicroContent createMicroContent(String content, String picPaths, ExtraParams extraParams) throws Exception
	{
		// 按短链接长度计算微博内容中的url后检查内容长度
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);
		checkContentLength(sTempContent);
		// 检查图像的合法性
		String[] sPicPathArray = picPaths.split(",");
		int len = sPicPathArray.length;

		// Every path up to the ninth is passed to isPicLegal before any file is opened, so any
		// exception it raises stops the method before the first upload.
		for (int i = 0; i < len && i < MAX_UPLOAD_PICS_COUNTS_SINA; i++)
		{
			isPicLegal(sPicPathArray[i]);
		}
		StringBuffer sbPicIds = new StringBuffer();

		int sPicPathArrayLenth = sPicPathArray.length;
		// 允许最多上传9个图片
		for (int j = 0; j < sPicPathArrayLenth && j < MAX_UPLOAD_PICS_COUNTS_SINA; j++)
		{
			String picPath = sPicPathArray[j];
			BufferedInputStream oBufferedInputStream = null;
			int len1 = 0;
			int nReadLen = 0;
			byte[] PicFileContentBytes = null;
			try
			{
				// FileService supplies the stream for the path; the finally block below closes it
				// whatever happens in between.
				oBufferedInputStream = new BufferedInputStream(new FileService(picPath).getInputStream());
				// The stream is read to its end into a growing buffer; the length check below
				// compares the bytes collected with the bytes counted while reading.
				ByteArrayOutputStream oByteArrayOutputStream = new ByteArrayOutputStream();
				byte[] readBuffer = new byte[4096];
				int nChunk;
				while ((nChunk = oBufferedInputStream.read(readBuffer)) != -1)
				{
					oByteArrayOutputStream.write(readBuffer, 0, nChunk);
					nReadLen += nChunk;
				}
				PicFileContentBytes = oByteArrayOutputStream.toByteArray();
				len1 = PicFileContentBytes.length;

				// 图片文件实际长度和实际读取到的相等，说明正常读取。
				if (len1 != nReadLen)
				{
					PicFileContentBytes = null;
					logger.error("\u8bfb\u53d6\u56fe\u7247\u6587\u4ef6\u4e0d\u6b63\u786e\uff01 " + picPath);
					throw new IOException("\u8bfb\u53d6\u56fe\u7247\u6587\u4ef6\u4e0d\u6b63\u786e\uff01");
				}
			}
			catch (FileNotFoundException _oFileException)
			{
				// This catch must precede the IOException one because FileNotFoundException is its
				// subclass; a missing file is rethrown unchanged.
				logger.error("\u56fe\u7247\u6587\u4ef6\u6ca1\u6709\u627e\u5230\uff01" + picPath);
				throw _oFileException;
			}
			catch (IOException _oIOException)
			{
				// Every other IOException, including the length mismatch thrown above, is replaced
				// by a new IOException naming the path; the original is only logged, not attached
				// as cause.
				logger.error(_oIOException.getStackTrace());
				throw new IOException("\u56fe\u7247\u6587\u4ef6\u64cd\u4f5c\u5f02\u5e38\uff01" + picPath);
			}
			finally
			{
				if (oBufferedInputStream != null)
				{
					try
					{
						oBufferedInputStream.close();
					}
					catch (IOException ioe)
					{
						// A failed close is only logged, so it cannot replace the result or the
						// exception of the read.
						logger.error(ioe.getStackTrace());

					}
				}
			}

			// 逐一上传图片并收集返回的图片ID
			ImageItem oImageItem = null;
			JSONObject oJsonbject = null;
			try
			{
				// The bytes are sent as a multipart part named "pic" by uploadPic.
				oImageItem = new ImageItem("pic", PicFileContentBytes);
				oJsonbject = this.uploadPic(oImageItem);
				// uploadPic returns null on any failure, so getString then throws
				// NullPointerException, which the catch below converts like a platform error.
				String sPicId = oJsonbject.getString("pic_id");
				sbPicIds.append(sPicId);
				// Commas go only between ids: with 12 paths the cap gives min(12, 9) = 9, so j = 8
				// is last and the string holds 9 ids and 8 commas.
				if (j != (Math.min(sPicPathArrayLenth, MAX_UPLOAD_PICS_COUNTS_SINA) - 1))
				{
					sbPicIds.append(",");
				}
			}
			catch (Exception _oWeiboException)
			{
				// 提取新浪开放平台抛出异常的错误码
				CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
				logger.error(oCMyException.getMyMessage());
				throw oCMyException;
			}
		}

		// Missing coordinates default to 0.0 and are still sent, as "0.0", for both lat and long.
		float fLatitude = extraParams.getParamAsFloat("lat", 0.0f);// 获取参数纬度
		float fLongitude = extraParams.getParamAsFloat("long", 0.0f);// 获取参数经度
		Status oSinaStatus = null;
		// 上传完成图片后，开始生成微博
		StringBuffer oPicFileContentBytesBuffer = new StringBuffer();
		try
		{
			// uploadStatusContainPics reports failure by returning null rather than throwing, so a
			// failed post reaches constructMicroContent as a null Status instead of landing in
			// this catch.
			oSinaStatus = uploadStatusContainPics(content, sbPicIds.toString(), fLatitude, fLongitude);
		}
		catch (Exception e)
		{
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			throw oCMyException;
		}

		// 创建自定义的MicroContent类型
		MicroContent oResult = null;
		try
		{
			oResult = SinaObjectUtil.constructMicroContent(oSinaStatus);

		}
		catch (Exception _oException)
		{
			logger.error("\u521b\u5efaMicroContent\u9519\u8bef\uff01");
			throw new Exception("\u521b\u5efaMicroContent\u9519\u8bef\uff01", _oException);
		}
		return oResult;

	}

	/**
	 * 删除微博 API接口:statuses/destroy
	 */
	@Override
	public boolean destroyMicroContent(String id) throws Exception
	{
		// Null and empty ids are rejected before any request; no other format check is made.
		if (id == null || id.length() < 1)
		{
			throw new NullPointerException("\u8f93\u5165\u5fae\u535aID\u4e3a\u7a7a\uff01");
		}
		Status oSinaStatus = null;
		try
		{
			// Success is judged only by Destroy returning a non-null Status; any thrown error is
			// converted and rethrown instead of returning false.
			oSinaStatus = m_oTimeline.Destroy(id);
		}
		catch (Exception _oWeiboException)
		{
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		if (oSinaStatus != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * 获取当前用户及其所关注用户的最新消息 API接口:statuses/home_timeline
	 */
	@Override
	public MicroContentWrapper getHomeTimeline(int pageIndex, int pageSize, ExtraParams extraParams) throws Exception
	{
		// Unlike getUserTimeline, paging bounds are left to SinaObjectUtil.constructSinaPaging,
		// which also receives extraParams.
		Paging page = SinaObjectUtil.constructSinaPaging(pageIndex, pageSize, extraParams);
		int base_app = extraParams.getParamAsInt("base_app", 0);
		int feature = extraParams.getParamAsInt("feature", 0);
		StatusWapper oSinaStatusWapper = null;
		try
		{
			oSinaStatusWapper = m_oTimeline.getHomeTimeline(base_app, feature, page);
		}
		catch (WeiboException _oWeiboException)
		{
			// 如果出现超时异常，则尝试3次
			if (_oWeiboException.getErrorCode() == -1)
			{
				// The attempt count lives in extraParams under "TimeOut", so it survives the
				// recursive call: failures raise it 0→1→2→3, giving at most 4 calls with a 300 ms
				// pause before each retry, and the fourth failure falls through to the conversion
				// below. The entry is not cleared afterwards, so a later call reusing the same
				// extraParams starts with that count.
				int nTimeOut = extraParams.getParamAsInt("TimeOut", 0);
				if (nTimeOut < 3)
				{
					extraParams.setParam("TimeOut", nTimeOut + 1);
					Thread.currentThread().sleep(300);
					return getHomeTimeline(pageIndex, pageSize, extraParams);
				}
			}
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		catch (Exception e)
		{
			// Non-WeiboException failures are converted without any retry.
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		MicroContentWrapper oResult = null;
		try
		{
			oResult = SinaObjectUtil.constructMicroContentWrapper(oSinaStatusWapper);
		}
		catch (Exception _oException)
		{
			logger.error("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01");
			throw new Exception("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01", _oException);
		}
		return oResult;
	}

	/**
	 * 获取用户最新发布的微博信息列表 API接口：statuses/user_timeline
	 */
	@Override
	public MicroContentWrapper getUserTimeline(int pageIndex, int pageSize, ExtraParams extraParams) throws Exception
	{
		// The user id is read from extraParams and passed on to getUserTimelineByUid without a
		// check.
		String sUID = extraParams.getParamAsString("UserId");
		Paging page = null;
		// Page size must lie in 1–200, while a page index below 1 is raised to 1: (0, 20) requests
		// page 1 of 20, and (1, 201) throws.
		if (pageSize < 1 || pageSize > 200)
		{
			throw new Exception("\u8f93\u5165\u7684\u9875\u9762\u5927\u5c0f\u4e0d\u7b26\u5408\u8981\u6c42\uff01\u9875\u9762\u5927\u5c0f\u8303\u56f4\u4e3a\uff1a1-200\u3002");
		}
		int nPageIndex = pageIndex;
		int nPageSize = pageSize;
		if (pageIndex < 1)
		{
			nPageIndex = 1;
		}
		page = new Paging(nPageIndex, nPageSize);
		int base_app = extraParams.getParamAsInt("base_app", 0);
		int feature = extraParams.getParamAsInt("feature", 0);
		StatusWapper oSinaStatusWapper = null;
		try
		{
			oSinaStatusWapper = m_oTimeline.getUserTimelineByUid(sUID, page, base_app, feature);
		}
		catch (WeiboException _oWeiboException)
		{
			// 如果出现超时异常，则尝试3次
			if (_oWeiboException.getErrorCode() == -1)
			{
				int nTimeOut = extraParams.getParamAsInt("TimeOut", 0);
				if (nTimeOut < 3)
				{
					extraParams.setParam("TimeOut", nTimeOut + 1);
					Thread.currentThread().sleep(300);
					// The retry passes the normalized page index, so the checks above pass again
					// with the same values.
					return getUserTimeline(nPageIndex, nPageSize, extraParams);
				}
			}
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		catch (Exception e)
		{
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		MicroContentWrapper oResult = null;
		try
		{
			oResult = SinaObjectUtil.constructMicroContentWrapper(oSinaStatusWapper);
		}
		catch (Exception _oException)
		{
			logger.error("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01", _oException);
			throw new Exception("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01", _oException);
		}

		return oResult;
	}

	/**
	 * 获取用户发布的微博信息列表 API接口：statuses/user_timeline、statuses/repost_by_me
	 */
	@Override
	public MicroContentWrapper getUserTimelineByType(int type, int pageIndex, int pageSize, ExtraParams extraParams)
			throws Exception
	{
		// Only 0, 1 and 2 are accepted.
		if (type != 0 && type != 1 && type != 2)
		{
			throw new Exception("\u8f93\u5165\u7684\u67e5\u8be2\u7c7b\u578b\u9519\u8bef\uff01\u8bf7\u91cd\u65b0\u8f93\u5165\uff1a\uff08\u5168\u90e8 0\u3001\u539f\u521b 1 \u3001\u8f6c\u53d1 2\uff09\u3002");
		}
		String sUID = extraParams.getParamAsString("UserId");
		Paging page = null;
		if (pageSize < 1 || pageSize > 200)
		{
			throw new Exception("\u8f93\u5165\u7684\u9875\u9762\u5927\u5c0f\u4e0d\u7b26\u5408\u8981\u6c42\uff01\u9875\u9762\u5927\u5c0f\u8303\u56f4\u4e3a\uff1a1-200\u3002");
		}
		int nPageIndex = pageIndex;
		int nPageSize = pageSize;
		if (pageIndex < 1)
		{
			nPageIndex = 1;
		}
		page = new Paging(nPageIndex, nPageSize);
		int base_app = extraParams.getParamAsInt("base_app", 0);
		int feature = extraParams.getParamAsInt("feature", 0);
		StatusWapper oSinaStatusWapper = null;
		// Types 0 and 1 pass the type itself as the feature argument of getUserTimelineByUid,
		// while type 2 calls getRepostByMe with only the paging, so UserId and base_app do not
		// affect that query.
		try
		{
			// 全部 0、原创 1 按用户时间线查询，转发 2 查询本人转发的微博
			if (type == 0 || type == 1)
			{
				oSinaStatusWapper = m_oTimeline.getUserTimelineByUid(sUID, page, base_app, type);
			}
			else
				oSinaStatusWapper = m_oTimeline.getRepostByMe(page);
		}
		catch (WeiboException _oWeiboException)
		{
			// 如果出现超时异常，则尝试3次
			if (_oWeiboException.getErrorCode() == -1)
			{
				int nTimeOut = extraParams.getParamAsInt("TimeOut", 0);
				if (nTimeOut < 3)
				{
					extraParams.setParam("TimeOut", nTimeOut + 1);
					Thread.currentThread().sleep(300);
					// Type and normalized paging are passed again so the retry repeats the same
					// query under the shared "TimeOut" count.
					return getUserTimelineByType(type, nPageIndex, nPageSize, extraParams);
				}
			}
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		catch (Exception e)
		{
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		MicroContentWrapper oResult = null;
		try
		{
			oResult = SinaObjectUtil.constructMicroContentWrapper(oSinaStatusWapper);
		}
		catch (Exception _oException)
		{
			logger.error("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01");
			throw new Exception("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01", _oException);
		}
		return oResult;
	}

	/**
	 * 转发一条微博信息 API接口：statuses/repost
	 */
	@Override
	public MicroContent repostMicroContent(String content, String id, ExtraParams extraParams) throws Exception
	{
		// 微博内容长度不能超过280个字符
		if (content.length() > 280)
		{
			// The limit counts Java chars of the raw content; unlike createMicroContent, URLs are
			// not measured at short-link length here.
			throw new Exception("\u8f93\u5165\u7684\u5fae\u535a\u5185\u5bb9\u8fc7\u957f\uff01\u5fae\u535a\u5185\u5bb9\u4e0d\u80fd\u8d85\u8fc7140\u4e2a\u5b57\uff01");
		}

		if (id == null || id.length() < 1)
		{
			throw new Exception("\u8f93\u5165\u5fae\u535aID\u4e3a\u7a7a\uff01");
		}

		// 是否评论原微博：0 否、1 是，默认为 0。
		int is_comment = extraParams.getParamAsInt("is_comment", 0);
		Status oSinaStatus = null;

		try
		{
			// is_comment, defaulting to 0 when absent, is forwarded unchanged.
			oSinaStatus = m_oTimeline.Repost(id, content, is_comment);
		}
		catch (Exception e)
		{
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			// Error 20032 is treated as non-fatal: it is only logged, oSinaStatus stays null, and
			// that null is what constructMicroContent receives next.
			if (20032 == oCMyException.getErrNo())
			{
				logger.info("\u3010\u63d0\u793a\u3011\uff1a\u53d1\u5e03\u6210\u529f\uff0c\u76ee\u524d\u65b0\u6d6a\u670d\u52a1\u5668\u53ef\u80fd\u4f1a\u6709\u5ef6\u8fdf\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f851-2\u5206\u949f");
			}
			else
			{
				throw oCMyException;
			}
		}

		// 创建自定义的MicroContent类型
		MicroContent oResult = null;
		try
		{
			oResult = SinaObjectUtil.constructMicroContent(oSinaStatus);
		}
		catch (Exception _oException)
		{
			logger.error("\u6784\u9020MicroContent\u629b\u51fa\u5f02\u5e38\uff01");
			throw new Exception("\u6784\u9020MicroContent\u629b\u51fa\u5f02\u5e38\uff01", _oException);
		}
		return oResult;
	}

	/**
	 * 根据微博ID返回某条微博的具体信息 API接口：statuses/show
	 */
	@Override
	public MicroContent findById(String id) throws Exception
	{
		if (id == null || id.length() < 1)
		{
			throw new Exception("\u8f93\u5165\u5fae\u535aID\u4e3a\u7a7a\uff01");
		}

		Status oSinaStatus = null;
		try
		{
			// Any failure is logged with its converted message and rethrown; nothing is retried
			// here.
			oSinaStatus = m_oTimeline.showStatus(id);
		}
		catch (Exception _oWeiboException)
		{
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		// 创建自定义的MicroContent类型
		MicroContent oResult = null;
		try
		{
			oResult = SinaObjectUtil.constructMicroContent(oSinaStatus);

		}
		catch (Exception _oException)
		{
			logger.error("\u6784\u9020MicroContent\u629b\u51fa\u5f02\u5e38\uff01");
			throw new Exception("\u6784\u9020MicroContent\u629b\u51fa\u5f02\u5e38\uff01", _oException);
		}
		return oResult;
	}

	/**
	 * 返回最新的提到登录用户的微博函数（@我的微博） API接口：statuses/mentions
	 */
	@Override
	public MicroContentWrapper getMentions(int pageIndex, int pageSize, ExtraParams extraParams) throws Exception
	{
		Paging page = SinaObjectUtil.constructSinaPaging(pageIndex, pageSize, extraParams);
		// The three filters default to 0 when absent and are passed to getMentions in author,
		// source, type order.
		int filter_by_author = extraParams.getParamAsInt("filter_by_author", 0);
		int filter_by_source = extraParams.getParamAsInt("filter_by_source", 0);
		int filter_by_type = extraParams.getParamAsInt("filter_by_type", 0);
		StatusWapper oSinaStatusWapper = null;
		try
		{
			oSinaStatusWapper = m_oTimeline.getMentions(page, filter_by_author, filter_by_source, filter_by_type);
		}
		catch (WeiboException _oWeiboException)
		{
			// 如果出现超时异常，则尝试3次
			if (_oWeiboException.getErrorCode() == -1)
			{
				int nTimeOut = extraParams.getParamAsInt("TimeOut", 0);
				if (nTimeOut < 3)
				{
					extraParams.setParam("TimeOut", nTimeOut + 1);
					Thread.currentThread().sleep(300);
					// Same retry rule as getHomeTimeline: the shared "TimeOut" entry allows three
					// retries after the first failure.
					return getMentions(pageIndex, pageSize, extraParams);
				}
			}
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		catch (Exception e)
		{
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		MicroContentWrapper oResult = null;
		try
		{
			oResult = SinaObjectUtil.constructMicroContentWrapper(oSinaStatusWapper);
		}
		catch (Exception _oException)
		{
			logger.error("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01");
			throw new Exception("\u521b\u5efaMicroContentWrapper\u9519\u8bef\uff01", _oException);
		}
		return oResult;
	}

	/**
	 * 批量返回指定多个微博的评论数和转发数 API接口：statuses/count
	 */
	@Override
	public Map<String, Count> getCount(String ids) throws Exception
	{
		// 检查输入的id的合法性：是否为空、是否长度超过50个
		if (ids == null || ids.length() < 1)
		{
			throw new NullPointerException("\u8f93\u5165\u7684\u5fae\u535aID\u5217\u8868\u4e3a\u7a7a\uff01");
		}
		// Counting uses String.split, so trailing commas are ignored: "1,2," counts 2, while
		// "1,,2" counts 3.
		int nIDListLen = ids.split(",").length;
		if (nIDListLen > 50)
		{
			// More than 50 ids are rejected before any request; exactly 50 is allowed.
			throw new ArrayIndexOutOfBoundsException("\u8f93\u5165\u7684\u5fae\u535aID\u5217\u8868\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc750\uff01");
		}
		Response oSinaRespons = null;
		try
		{
			// Uses the raw client of m_oWeibo with the configured baseURL instead of a Timeline
			// method, sending all ids as one comma-separated parameter.
			oSinaRespons = m_oWeibo.client.get(WeiboConfig.getValue("baseURL") + "statuses/count.json",
					new PostParameter[] { new PostParameter("ids", ids) });
		}
		catch (Exception _oWeiboException)
		{
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		JSONArray oJSONArray = null;
		try
		{
			oJSONArray = oSinaRespons.asJSONArray();

		}
		catch (Exception _oWeiboException)
		{
			// 提取新浪开放平台抛出异常的错误码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		int nJSONArrayLen = oJSONArray.length();
		// A length mismatch is only logged at debug level; the map still holds whatever entries
		// came back.
		if (nJSONArrayLen != nIDListLen)
		{
			logger.debug("\u83b7\u53d6\u5230\u7684JSONArray\u7a0b\u5ea6\u4e0e\u8f93\u5165\u7684weiboID\u5217\u8868\u957f\u5ea6\u4e0d\u4e00\u81f4\uff0c\u53ef\u80fd\u5b58\u5728\u975e\u6cd5\u5fae\u535aID");
		}
		Map<String, Count> oResultsMap = new HashMap<String, Count>();
		JSONObject oJSONObject = null;
		Count oMicroCount = null;
		String sID = "";
		long lComments = 0;
		long lReposts = 0;
		for (int i = 0; i < nJSONArrayLen; i++)
		{
			try
			{
				// A missing field or a non-object entry ends the whole call, so no partial map is
				// returned.
				oJSONObject = (JSONObject) oJSONArray.get(i);
				sID = oJSONObject.getString("id");
				lComments = oJSONObject.getLong("comments");
				lReposts = oJSONObject.getLong("reposts");
			}
			catch (JSONException _oJsonException)
			{
				logger.error(_oJsonException.getMessage());
				throw _oJsonException;
			}
			oMicroCount = new Count(sID, lComments, lReposts);
			// Entries are keyed by the id string from the response, so a repeated id keeps only
			// its last counts, and ids absent from the response are absent from the map.
			oResultsMap.put(sID, oMicroCount);

		}

		return oResultsMap;
	}

	/**
	 * 转utf-8 先查找字符串中的中文字符和全角字符 对找到的字符进行URLEncoder.encode()处理 最后填充回去
	 * 
	 * @param sContent
	 *            要转换的内容
	 * @return 转换后的内容
	 */
	private String toUTF8(String sContent)
	{
		// Matches maximal runs of characters above U+00FF, such as CJK text and full-width forms;
		// Latin-1 characters are left as they are.
		final String PATTERN = "[^\\x00-\\xff]+";
		Pattern p = Pattern.compile(PATTERN);
		Matcher m = p.matcher(sContent);
		List<String> result = new ArrayList<String>();
		while (m.find())
		{
			result.add(m.group());
		}
		if (result.size() > 0)
		{
			for (int i = 0; i < result.size(); i++)
			{
				if (result.get(i) != null)
				{
					try
					{
						// Each run is swapped for its UTF-8 percent-encoding, and since earlier
						// runs are already encoded, a repeated run hits its next occurrence;
						// "ab中文c" becomes "ab%E4%B8%AD%E6%96%87c". Matched runs contain no regex
						// metacharacters and the encoded text no $ or backslash, so replaceFirst
						// treats both literally.
						sContent = sContent.replaceFirst(result.get(i), URLEncoder.encode(result.get(i), "utf-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						// UTF-8 support is required of every Java platform, so this branch returns
						// the partly encoded string only in theory.
						return sContent;
					}
				}
			}
		}
		return sContent;
	}

	/**
	 * 上传照片
	 * 
	 * @param imageItem
	 *            要上传的文件对象
	 * @return 新浪返回的JSON对象，失败时为null
	 */
	public JSONObject uploadPic(ImageItem imageItem)
	{

		// A null item is logged and yields null, the same signal used for every failure in this
		// method.
		if (imageItem == null)
		{
			logger.error("\u56fe\u7247\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a,imageItem=" + imageItem);
			return null;
		}
		String sUploadPicUrl = WeiboConfig.getValue("baseURL") + "statuses/upload_pic.json";

		HttpClient httpClient = new HttpClient();
		// A new HttpClient is built per upload and given the token, so it shares no state with the
		// client of m_oWeibo.
		httpClient.setToken(m_oOAuth.getOAuth_token());
		PostParameter[] postParameters = new PostParameter[]{};
		Response response = null;
		try
		{
			// No form fields are sent; the picture travels only as the multipart part.
			response = httpClient.multPartURL(sUploadPicUrl, postParameters, imageItem);
			if (logger.isDebugEnabled())
			{
				logger.debug("\u65b0\u6d6a\u8fd4\u56de\u7684\u539f\u59cb\u6570\u636e\u662f\uff1a" + response);
			}
		}
		catch (WeiboException e)
		{
			// Request failures are logged and swallowed, leaving response null so the method
			// returns null.
			logger.error(e);
		}

		if (response != null)
		{
			try
			{
				// The whole JSON reply is returned; createMicroContent reads pic_id from it.
				return response.asJSONObject();

			}
			catch (WeiboException e)
			{
				logger.error(e);
			}
		}
		return null;
	}

	/**
	 * Posts the status text with the comma-separated ids from uploadPic to
	 * statuses/upload_url_text in one form request, sending lat and long as Float.toString values.
	 * Like uploadPic it returns null instead of throwing, but it prints errors to standard error
	 * rather than the logger.
	 */
	public Status uploadStatusContainPics(String status, String pic_ids, Float lat, Float longs)
	{

		String sUploadStatusContainPicsUrl = WeiboConfig.getValue("baseURL") + "statuses/upload_url_text.json";

		HttpClient httpClient = new HttpClient();
		httpClient.setToken(m_oOAuth.getOAuth_token());

		PostParameter[] postParameters =
		{ new PostParameter("lat", lat.toString()), new PostParameter("long", longs.toString()),
				new PostParameter("pic_id", pic_ids), new PostParameter("status", status) };

		Response response = null;
		try
		{
			response = httpClient.post(sUploadStatusContainPicsUrl, postParameters);
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		}
		if (response != null)
		{
			try
			{
				// Status parses the response itself; a parse failure also yields null.
				return new Status(response);
			}
			catch (WeiboException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
}
