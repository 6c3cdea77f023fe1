/*
 * Wraps the weibo4j client behind the AbstractMicroContentMgr contract for posting, posting with
 * pictures, deleting, reposting, single lookup, home, user and mention timelines, and batch
 * comment and repost counts. The constructor hands the OAuth token from the superclass to a Weibo
 * and a Timeline object, while uploadPic and uploadStatusContainPics build a fresh HttpClient with
 * the same token on each call. Library results go through SinaObjectUtil to become MicroContent or
 * MicroContentWrapper, and library failures go through SinaErrorMessage to become CMyException.
 * The timeline readers retry on error code -1 by calling themselves again, keeping the attempt
 * count in the caller's ExtraParams under "TimeOut", so that object is changed by the call.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.model.Count;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.SinaErrorMessage;
import com.calbedor.scm.sdk.util.CMyContentTranslate;
import com.calbedor.scm.sdk.util.SinaObjectUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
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

public class SinaMicroContentMgr extends
		AbstractMicroContentMgr {
	private static Logger logger = Logger.getLogger(SinaMicroContentMgr.class);
	/**
	 * Both clients are created in the constructor and carry the token; m_oWeibo is used only for
	 * its raw client in getCount, while m_oTimeline serves the status and timeline calls.
	 */
	private Weibo m_oWeibo;
	private Timeline m_oTimeline;
	// 上传图片时的最大数量（新浪为9，
	// 若多个图片上传超过该数量时，只按最大数量上传，其他的图片不上传）
	private static final int MAX_UPLOAD_PICS_COUNTS_SINA = 9;

	/**
	 * 通过构造函数将获取到的OAuth对象赋值给OAuth实例
	 * 
	 * @param oAuth
	 */
	public SinaMicroContentMgr(OAuth oAuth) {
		super(oAuth);
		this.m_oWeibo = new Weibo();
		// m_oOAuth is filled by the superclass constructor, so the token can only be read after
		// super(oAuth); the token value is passed once here, so a later change to the OAuth object
		// does not reach these two clients.
		this.m_oWeibo.setToken(this.m_oOAuth.getOAuth_token());
		this.m_oTimeline = new Timeline();
		this.m_oTimeline.setToken(this.m_oOAuth.getOAuth_token());
	}

	/**
	 * 发布微博
	 * 
	 * @param text
	 *            :微博内容
	 * @param extraParamSet
	 *            : 扩展参数（暂未使用）
	 * @return MicroContent newStatus:返回创建的微博status实体对象
	 * @throws Exception
	 */
	public MicroContent createMicroContent(String text,
			ExtraParams extraParamSet) throws Exception {
		// 检查微博字数是否超长
		String microContentLength = CMyContentTranslate
				.microContentUrlShortLength(text);
		// The length string counts URLs at their short form, and the check runs before
		// UpdateStatus, so nothing is sent if it throws.
		checkContentLength(microContentLength);
		Status newStatus = null;
		try {
			newStatus = m_oTimeline.UpdateStatus(text);
		} catch (Exception e) {
			// Any failure from the service call is turned into a CMyException, so callers see
			// service errors as one type.
			throw SinaErrorMessage.getCMyException(e);
		}
		try {
			// Conversion failures are wrapped in a plain Exception instead, which keeps them apart
			// from service errors.
			return SinaObjectUtil.constructMicroContent(newStatus);
		} catch (Exception e) {
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", e);
		}
	}

	/**
	 * 发布带图片的微博
	 * 
	 * @param text
	 *            :微博内容
	 * @param picPaths
	 *            :图片路径的字符串（多张图片路径逗号分隔，最多只上传九张图片）
	 * @param extraParamSet
	 *            : 扩展参数（包括： lat,long)
	 * @return MicroContent newStatus:返回创建的微博status实体对象
	 * @throws Exception
	 */
	public MicroContent createMicroContent(String text, String picPaths,
			ExtraParams extraParamSet) throws Exception {
		// 处理整个微博的长度问题
		String microContentLength = CMyContentTranslate
				.microContentUrlShortLength(text);
		// Same length check as the text-only overload, done before any file is read or uploaded.
		checkContentLength(microContentLength);
		// 判断图片路径合法性(是否为图片，是否存在)，只判断上传限制之内的图片路径（剩余图片将不会上传故不考虑合法性）
		String paths[] = picPaths.split(",");
		// The result of isPicLegal is unused, so only an exception from it can stop the method;
		// since every checked path is tested before the upload loop starts, a bad fifth path fails
		// with nothing uploaded yet. With 12 paths, indexes 0 to 8 are checked and 9 to 11 are
		// skipped here and below.
		for (int i = 0, max = paths.length; i < max
				&& i < MAX_UPLOAD_PICS_COUNTS_SINA; i++)
			isPicLegal(paths[i]);
		// 把图片都注册上传，然后获取 pic_id
		StringBuffer idStr = new StringBuffer();
		// Same bound as the check loop: each of at most nine paths is read into memory, uploaded
		// on its own, and its pic_id appended to idStr in path order.
		for (int i = 0, max = paths.length; i < max
				&& i < MAX_UPLOAD_PICS_COUNTS_SINA; i++) {
			String path = paths[i];
			BufferedInputStream oFileImage = null;
			int imageFileSize = 0;
			int read = 0;
			byte[] imageByte = null;
			try {
				// Paths are not trimmed after the comma split, so "a.jpg, b.jpg" opens " b.jpg"
				// with its leading space.
				oFileImage = new BufferedInputStream(new FileInputStream(path));
				// The whole stream is read to its end, whatever available() reports.
				imageByte = oFileImage.readAllBytes();
				imageFileSize = read = imageByte.length;
				if (imageFileSize != read) {
					imageByte = null;
					logger.error("读取图片文件不正确！ " + path);
					throw new IOException("读取图片文件不正确！");
				}
			} catch (FileNotFoundException e) {
				logger.error("图片文件没有找到！" + path);
				throw e;
			} catch (IOException e) {
				logger.error(e.getStackTrace());
				throw new IOException("图片文件操作异常！" + path);
			} finally {
				// The stream is closed whether reading succeeded or not; a failure to close is
				// only logged so it cannot replace the earlier exception.
				if (oFileImage != null) {
					try {
						oFileImage.close();
					} catch (IOException e) {
						logger.error(e.getStackTrace());
					}
				}
			}
			try {
				JSONObject json = null;
				// uploadPic returns null when the request or its JSON parse fails, so
				// json.getString then throws; that exception, like a missing pic_id, is caught
				// below and turned into a CMyException.
				json = uploadPic(new ImageItem("pic", imageByte));
				String id = json.getString("pic_id");
				idStr.append(id);
				// A comma follows each id except the last one sent: with 3 paths the string is
				// "id0,id1,id2"; with 12 paths the loop stops after i = 8, which equals
				// MAX_UPLOAD_PICS_COUNTS_SINA - 1, so nine ids carry eight commas.
				if (i != max - 1 && i != MAX_UPLOAD_PICS_COUNTS_SINA - 1) {
					idStr.append(",");
				}
			} catch (Exception e) {
				CMyException cexception = SinaErrorMessage.getCMyException(e);
				logger.error(cexception.getMyMessage());
				throw cexception;
			}
		}
		// 处理微博内容地理位置
		Float lat = extraParamSet.getParamAsFloat("lat", 0);
		Float Long = extraParamSet.getParamAsFloat("long", 0);
		Status newStatus = null;
		StringBuffer warnMessage = new StringBuffer();
		try {
			// uploadStatusContainPics returns null rather than throwing when the request or parse
			// fails, so a failed post reaches constructMicroContent as a null Status.
			newStatus = uploadStatusContainPics(text, idStr.toString(), lat,
					Long);
		} catch (Exception e) {
			throw SinaErrorMessage.getCMyException(e);
		}
		try {
			return SinaObjectUtil.constructMicroContent(newStatus);
		} catch (Exception e) {
			logger.error("创建MicroContent错误！");
			throw new Exception("创建MicroContent错误！", e);
		}
	}

	/**
	 * 删除发布微博
	 * 
	 * @param id
	 *            :要删除的微博ID
	 * @throws Exception
	 */
	public boolean destroyMicroContent(String id) throws Exception {
		// A null or empty id is rejected before any request.
		if (id == null || id.length() < 1) {
			throw new NullPointerException("输入微博ID为空！");
		}
		Status destroyStatus = null;
		try {
			destroyStatus = m_oTimeline.Destroy(id);
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		// Destroy errors are thrown above, so false is returned only when the call completes
		// without an exception but gives no Status.
		if (destroyStatus != null) {
			return true;
		}
		return false;
	}

	/**
	 * 获取自己首页微博（可以获取操作用户自己的和被关注者的）
	 * 
	 * @param page
	 *            :当前页
	 * @param count
	 *            :每页记录数
	 * @param extraParamSet
	 *            : （base_app,feature,TimeOut 及分页相关参数）
	 * @throws Exception
	 * @return oMicroContentWrapper :返回微博实体的列表封装对象（status、总记录数、当前页、每页记录数）
	 */
	public MicroContentWrapper getHomeTimeline(int page, int count,
			ExtraParams extraParamSet) throws Exception {
		// SinaObjectUtil builds the paging from page, count and the extra parameters; unlike
		// getUserTimeline, no 1-200 check is done in this method.
		Paging paging = SinaObjectUtil.constructSinaPaging(page, count,
				extraParamSet);
		int baseApp = extraParamSet.getParamAsInt("base_app", 0);
		// 筛选类型
		int feature = extraParamSet.getParamAsInt("feature", 0);
		StatusWapper oStatusWapper = null;
		try {
			oStatusWapper = m_oTimeline.getHomeTimeline(baseApp, feature,
					paging);
		} catch (WeiboException e) {
			// 错误码为-1时自动重试，最多3次
			if (e.getErrorCode() == -1) {
				// Starting from an absent "TimeOut" (read as 0), the values 0, 1 and 2 each allow
				// a retry after 300 ms, so at most four requests are made and the fourth -1
				// failure falls through to the throw. The counter is never reset, so reusing the
				// same ExtraParams in a later call starts from the stored count.
				int timeOut = extraParamSet.getParamAsInt("TimeOut", 0);
				if (timeOut < 3) {
					timeOut += 1;
					extraParamSet.setParam("TimeOut", timeOut);
					Thread.currentThread();
					Thread.sleep(300);
					// The retry repeats the whole method with the same arguments, so paging is
					// rebuilt and the wrapper conversion happens only in the call that succeeds.
					return getHomeTimeline(page, count, extraParamSet);
				}
			}
			// Other WeiboException codes, and -1 once retries are used up, are translated and
			// thrown at once.
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		try {
			return SinaObjectUtil.constructMicroContentWrapper(oStatusWapper);
		} catch (Exception e) {
			logger.error("创建MicroContentWrapper错误！");
			throw new Exception("创建MicroContentWrapper错误！", e);
		}
	}

	/**
	 * 获取指定用户的用户微博
	 * 
	 * @param page
	 *            :当前页
	 * @param count
	 *            :每页记录数（1-200）
	 * @param extraParamSet
	 *            : （UserId,base_app,feature,TimeOut）
	 * @throws Exception
	 * @return oMicroContentWrapper :返回微博实体的列表封装对象（status、总记录数、当前页、每页记录数）
	 */
	public MicroContentWrapper getUserTimeline(int page, int count,
			ExtraParams extraParamSet) throws Exception {
		// 获取指定UID的微博列表
		String uid_ = extraParamSet.getParamAsString("UserId");
		// Page numbers below 1 are raised to 1, e.g. page 0 becomes 1, but a page size outside
		// 1-200 is refused, e.g. 250 throws instead of being cut to 200.
		int thisPages = (page < 1) ? 1 : page;
		int thisCounts = count;
		if (thisCounts < 1 || thisCounts > 200) {
			throw new Exception("输入的页面大小不符合要求！页面大小范围为：1-200。");
		}
		Paging paging = new Paging(thisPages, thisCounts);
		int baseApp = extraParamSet.getParamAsInt("base_app", 0);
		// 筛选类型
		int feature = extraParamSet.getParamAsInt("feature", 0);
		StatusWapper oStatusWapper = null;
		try {
			// The user id comes from "UserId" in extraParamSet and is passed through without a
			// check of its own.
			oStatusWapper = m_oTimeline.getUserTimelineByUid(uid_, paging,
					baseApp, feature);
		} catch (WeiboException e) {
			if (e.getErrorCode() == -1) {
				int timeOut = extraParamSet.getParamAsInt("TimeOut", 0);
				if (timeOut < 3) {
					timeOut += 1;
					extraParamSet.setParam("TimeOut", timeOut);
					Thread.currentThread();
					Thread.sleep(300);
					// The retry passes the already normalized page and count, with the same
					// three-retry limit via "TimeOut" as getHomeTimeline.
					return getUserTimeline(thisPages, thisCounts, extraParamSet);
				}
			}
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		try {
			return SinaObjectUtil.constructMicroContentWrapper(oStatusWapper);
		} catch (Exception e) {
			logger.error("创建MicroContentWrapper错误！", e);
			throw new Exception("创建MicroContentWrapper错误！", e);
		}
	}

	/**
	 * 根据类型，获取指定用户的用户微博
	 * 
	 * @param type
	 *            0:全部 1:原创 2:转发
	 * @param page
	 *            :当前页
	 * @param count
	 *            :每页记录数（1-200）
	 * @param extraParamSet
	 *            : （UserId,base_app,TimeOut）
	 * @throws Exception
	 * @return oMicroContentWrapper :返回微博实体的列表封装对象（status、总记录数、当前页、每页记录数）
	 */
	public MicroContentWrapper getUserTimelineByType(int type, int page,
			int count, ExtraParams extraParamSet) throws Exception {
		// Only 0 (all), 1 (original) and 2 (reposts) are accepted; anything else fails before any
		// parameter is read.
		if (type != 0 && type != 1 && type != 2) {
			throw new Exception("输入的查询类型错误！请重新输入：（全部 0、原创 1 、转发 2）。");
		}
		// 获取指定UID的微博列表
		String uid_ = extraParamSet.getParamAsString("UserId");
		int thisPages = (page < 1) ? 1 : page;
		int thisCounts = count;
		if (thisCounts < 1 || thisCounts > 200) {
			throw new Exception("输入的页面大小不符合要求！页面大小范围为：1-200。");
		}
		Paging paging = new Paging(thisPages, thisCounts);
		int baseApp = extraParamSet.getParamAsInt("base_app", 0);
		int feature = extraParamSet.getParamAsInt("feature", 0);
		StatusWapper oStatusWapper = null;
		try {
			// For types 0 and 1 the type value is passed in the position that getUserTimeline
			// fills from "feature".
			if (type == 0 || type == 1) {
				// 获取全部或原创微博
				oStatusWapper = m_oTimeline.getUserTimelineByUid(uid_, paging,
						baseApp, type);
			} else { // 获取转发
				// Type 2 calls getRepostByMe with only the paging, so "UserId" and "base_app" do
				// not affect this branch.
				oStatusWapper = m_oTimeline.getRepostByMe(paging);
			}
		} catch (WeiboException e) {
			if (e.getErrorCode() == -1) {
				int timeOut = extraParamSet.getParamAsInt("TimeOut", 0);
				if (timeOut < 3) {
					timeOut += 1;
					extraParamSet.setParam("TimeOut", timeOut);
					Thread.currentThread();
					Thread.sleep(300);
					return getUserTimelineByType(type, thisPages, thisCounts,
							extraParamSet);
				}
			}
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		try {
			return SinaObjectUtil.constructMicroContentWrapper(oStatusWapper);
		} catch (Exception e) {
			logger.error("创建MicroContentWrapper错误！");
			throw new Exception("创建MicroContentWrapper错误！", e);
		}
	}

	/**
	 * 转发微博
	 * 
	 * @param text
	 *            :要转发的内容
	 * @param id
	 *            :要转发的微博ID
	 * @param extraParamSet
	 *            : （is_comment）
	 * @return MicroContent newStatus:返回新状态的Status实体对象
	 * @throws Exception
	 */
	public MicroContent repostMicroContent(String text, String id,
			ExtraParams extraParamSet) throws Exception {
		// The check compares length() with 280, so a 280-char text passes and 281 fails; a null
		// text throws NullPointerException here.
		if (text.length() > 140 * 2) {
			throw new Exception("输入的微博内容过长！微博内容不能超过140个字！");
		}
		if (id == null || id.length() < 1) {
			throw new Exception("输入微博ID为空！");
		}
		// is_comment defaults to 0 when absent and is passed unchanged to Repost.
		int is_comment = extraParamSet.getParamAsInt("is_comment", 0);
		Status oStatus = null;
		try {
			oStatus = m_oTimeline.Repost(id, text, is_comment);
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			// Error 20032 is only logged and treated as success, so oStatus stays null and goes to
			// constructMicroContent; other errors are thrown without being logged here.
			if (20032 == cexception.getErrNo()) {
				logger.info("【提示】：发布成功，目前新浪服务器可能会有延迟，请耐心等待1-2分钟");
			} else {
				throw cexception;
			}
		}
		try {
			return SinaObjectUtil.constructMicroContent(oStatus);
		} catch (Exception e) {
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", e);
		}
	}

	/**
	 * 通过微博ID，查找微博
	 * 
	 * @param id
	 * @throws Exception
	 * @return microContent: 微博实体对象
	 */
	public MicroContent findById(String id) throws Exception {
		// A null or empty id is rejected before any request.
		if (id == null || id.length() < 1) {
			throw new Exception("输入微博ID为空！");
		}
		Status status = null;
		try {
			status = m_oTimeline.showStatus(id);
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		try {
			return SinaObjectUtil.constructMicroContent(status);
		} catch (Exception e) {
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", e);
		}
	}

	/**
	 * 获取@当前用户的微博列表
	 * 
	 * @param page
	 * @param count
	 * @param extraParamSet
	 *            : （filter_by_author,filter_by_source,filter_by_type,TimeOut 及分页相关参数）
	 * @throws Exception
	 * @return microContentWrapper:返回微博实体的列表封装对象（status、总记录数、当前页、每页记录数）
	 */
	public MicroContentWrapper getMentions(int page, int count,
			ExtraParams extraParamSet) throws Exception {
		Paging paging = SinaObjectUtil.constructSinaPaging(page, count,
				extraParamSet);
		// The three filters default to 0 when absent and go to getMentions in author, source, type
		// order.
		int fiter_autho = extraParamSet.getParamAsInt("filter_by_author", 0);
		int fiter_source = extraParamSet.getParamAsInt("filter_by_source", 0);
		int fiter_type = extraParamSet.getParamAsInt("filter_by_type", 0);
		StatusWapper oStatusWapper = null;
		try {
			oStatusWapper = m_oTimeline.getMentions(paging, fiter_autho,
					fiter_source, fiter_type);
		} catch (WeiboException e) {
			// Same retry rule as getHomeTimeline: up to three retries 300 ms apart, counted in
			// "TimeOut" on the caller's ExtraParams.
			if (e.getErrorCode() == -1) {
				int timeOut = extraParamSet.getParamAsInt("TimeOut", 0);
				if (timeOut < 3) {
					timeOut += 1;
					extraParamSet.setParam("TimeOut", timeOut);
					Thread.currentThread();
					Thread.sleep(300);
					return getMentions(page, count, extraParamSet);
				}
			}
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		try {
			return SinaObjectUtil.constructMicroContentWrapper(oStatusWapper);
		} catch (Exception e) {
			logger.error("创建MicroContentWrapper错误！");
			throw new Exception("创建MicroContentWrapper错误！", e);
		}
	}

	/**
	 * 批量获取多条微博的评论数、转发数
	 * 
	 * @param ids
	 *            :微博ID列表，以逗号分隔（最多50条）
	 * @throws Exception
	 * @return Map<String,Count> map：返回微博评论数、转发数（key=微博ID、value=微博评论数、转发数）的组合实体
	 */
	public Map<String, Count> getCount(String ids) throws Exception {
		// size is the number of comma-separated ids, e.g. "11,22,33" gives 3; it serves both the
		// 50-id limit and the comparison with the number of entries returned.
		int size = ids.split(",").length;
		if (null == ids || ids.length() < 1) {
			throw new NullPointerException("输入的微博ID列表为空！");
		}
		if (size > 50) {
			throw new ArrayIndexOutOfBoundsException("输入的微博ID列表长度不能超过50！");
		}
		Response response = null;
		try {
			// The raw client of m_oWeibo sends a GET to statuses/count.json under the configured
			// baseURL, passing the ids string unchanged.
			response = m_oWeibo.client.get(WeiboConfig.getValue("baseURL")
					+ "statuses/count.json", new PostParameter[] { new PostParameter(
					"ids", ids) });
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		JSONArray counts = null;
		try {
			counts = response.asJSONArray();
		} catch (Exception e) {
			CMyException cexception = SinaErrorMessage.getCMyException(e);
			logger.error(cexception.getMyMessage());
			throw cexception;
		}
		int length = counts.length();
		// 如果获取到的JSONObject个数不等于指定的ID个数，则记录调试日志
		if (length != size) {
			logger.debug("获取到的JSONArray程度与输入的weiboID列表长度不一致，可能存在非法微博ID");
		}
		Map<String, Count> map = new HashMap<String, Count>();
		JSONObject jsonObject = null;
		long commentsCount = 0;
		long repostsCount = 0;
		String key = "";
		// Each array entry must carry id, comments and reposts; a JSON error in any entry aborts
		// the whole call rather than skipping that entry.
		for (int i = 0; i < length; i++) {
			try {
				jsonObject = (JSONObject) counts.get(i);
				key = jsonObject.getString("id");
				commentsCount = jsonObject.getLong("comments");
				repostsCount = jsonObject.getLong("reposts");
			} catch (JSONException e) {
				logger.error(e.getMessage());
				throw e;
			}
			// If the service returns the same id twice, the later entry replaces the earlier one
			// in the map.
			map.put(key, new Count(key, commentsCount, repostsCount));
		}
		return map;
	}

	// 将中文都转换为UTF8加码
	private String toUTF8(String str) {
		// Each run of characters above U+00FF is collected, then replaced by its URL-encoded UTF-8
		// bytes, e.g. "a中b" becomes "a%E4%B8%ADb"; ASCII and Latin-1 characters are left as they
		// are.
		Pattern p_str = Pattern.compile("[^\\x00-\\xff]+");
		Matcher m = p_str.matcher(str);
		List<String> list = new ArrayList<String>();
		while (m.find()) {
			list.add(m.group());
		}
		if (list.size() > 0)
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j) != null) {
					try {
						// replaceFirst edits the earliest unencoded copy each time; a run that
						// appears twice is listed twice, and once the first copy has become ASCII
						// the second pass finds the second copy.
						str = str.replaceFirst(list.get(j),
								URLEncoder.encode(list.get(j), "utf-8"));
					} catch (UnsupportedEncodingException e) {
						// On this checked exception the partly converted string is returned.
						return str;
					}
				} else {
					continue;
				}
			}
		return str;
	}

	/**
	 * 上传图片
	 * 
	 * @param ita
	 *            ：图片数据。
	 * @return 上传图片信息
	 */
	public JSONObject uploadPic(ImageItem ita) {
		// A null image yields null with no request sent.
		if (ita == null) {
			return null;
		}
		// Each call posts one image as a multipart request to statuses/upload_pic.json with no
		// other form fields, using a new HttpClient carrying the current token.
		String url = WeiboConfig.getValue("baseURL") + "statuses/upload_pic.json";
		HttpClient client = new HttpClient();
		client.setToken(this.m_oOAuth.getOAuth_token());
		PostParameter[] param = new PostParameter[] {};
		Response res = null;
		try {
			// Request and parse failures are only printed, so callers get null instead of an
			// exception and must check for it.
			res = client.multPartURL(url, param, ita);
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		JSONObject js = null;
		if (res != null) {
			try {
				js = res.asJSONObject();
			} catch (WeiboException e) {
				e.printStackTrace();
			}
		}
		return js;
	}

	/**
	 * 上传一条带图片的微博
	 * 
	 * @param status
	 *            ：要更新的微博信息。
	 * @param pic_id
	 *            ：图片上传成功后的id
	 * @param lat
	 *            ：纬度。
	 * @param Long
	 *            ：经度
	 * @return 创建的微博Status对象，失败时为null。
	 */
	public Status uploadStatusContainPics(String status, String pic_id,
			Float lat, Float Long) {
		// pic_id is the comma-separated id list built by createMicroContent; lat and Long must be
		// non-null, as toString is called on both.
		String url = WeiboConfig.getValue("baseURL") + "statuses/upload_url_text.json";
		HttpClient client = new HttpClient();
		client.setToken(this.m_oOAuth.getOAuth_token());
		PostParameter[] param = new PostParameter[] {
				new PostParameter("lat", lat.toString()),
				new PostParameter("long", Long.toString()),
				new PostParameter("pic_id", pic_id),
				new PostParameter("status", status) };
		Response res = null;
		try {
			// As in uploadPic, request and parse failures are printed and null is returned.
			res = client.post(url, param);
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		Status st = null;
		if (res != null) {
			try {
				st = new Status(res);
			} catch (WeiboException e) {
				e.printStackTrace();
			}
		}
		return st;
	}
}
