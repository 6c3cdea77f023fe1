/*
 * Converts t4j statuses, users and comments into the SDK's MicroContent, MicroUser, Comment and
 * Favorite models, and builds t4j Paging for cursor-based paging. When a status is a repost or a
 * reply, the original is fetched through the given TBlog client, so a conversion may make a remote
 * call. Nested conversions pass a null client, which limits fetching to one level. Each converted
 * item stores its cursor id under CURSOR_ID. The list builders copy the first and last of these
 * into Max_Id and Since_Id, the same keys constructPaging reads from ExtraParams. List totals are
 * the number of items returned, not a server-side total.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.MicroUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import t4j.TBlog;
import t4j.TBlogException;
import t4j.TBlogResponse;
import t4j.data.Paging;
import t4j.data.Status;
import t4j.data.User;

/**
 * @Description 构造T163微博对象
 */
public class T163ObjectUtil {

	// 获取微博时扩展属性
	public final static String CURSOR_ID = "Cursor_Id";
	
	/**
	 * 构造微博消息实例
	 * 
	 * @param _oT163DefaultContent
	 * @param _oTB
	 * @return
	 * @throws Exception
	 */
	public static MicroContent constructMicroContent(
			Status _oT163DefaultContent, TBlog _oTB) throws Exception {

		// A null status returns null, and constructMicroContentWrapper adds that null to its list
		// as it is.
		MicroContent oResult = new MicroContent();

		// 1.检查传入的MicroContent，如果为Null，则直接返回Null。
		if (_oT163DefaultContent == null)
			return null;

		// 2.构造MicroContent
		String sContent = _oT163DefaultContent.getText(); // 消息内容
		Long sMicroContentID = _oT163DefaultContent.getId(); // 消息ID
		String sSource = _oT163DefaultContent.getSource(); // 消息来源

		oResult.setContent(sContent); // 设置消息内容
		oResult.setId(String.valueOf(sMicroContentID)); // 设置消息ID
		oResult.setSource(sSource); // 设置消息来源

		// 没有图片
		oResult.setBmiddlePic("");
		oResult.setThumbnailPic("");
		oResult.setOriginalPic("");

		Date dCreateDate = _oT163DefaultContent.getCreatedAt(); // 消息创建时间
		oResult.setCreateDate(dCreateDate);
		boolean bIsFavorited = _oT163DefaultContent.isFavorited(); // 是否被收藏
		oResult.setFavorited(bIsFavorited);

		int nCommentCount = _oT163DefaultContent.getCommentsCount();
		int nRepostCount = _oT163DefaultContent.getRetweetCount();
		oResult.setCommentCount(nCommentCount);
		oResult.setRepostCount(nRepostCount);

		MicroUser oMicroUser = null;
		if (_oT163DefaultContent.getUser() != null) {
			oMicroUser = constructMicroUser(_oT163DefaultContent.getUser());
		}
		oResult.setUser(oMicroUser);
		
		/**
		 * 设置扩展属性ID用于翻页处理
		 */
		oResult.setExtraAttribute(CURSOR_ID, _oT163DefaultContent.getCursorId());
		
		/**
		 * 转发
		 */
		long lRetweetedId = _oT163DefaultContent.getRootInReplyToStatusId();
		// A root in-reply-to id of 0 means this is not a repost. With a nonzero id but a null
		// client, the flag is true and the nested content stays unset.
		if(lRetweetedId == 0){
			oResult.setRetweeted(false);
		}else{
			oResult.setRetweeted(true);
			Status oRetweetedStatus = null;
			if( _oTB != null){
				try{
					// Fetches the original status remotely. The nested conversion below gets a
					// null client, so a repost of a repost is not fetched further.
					oRetweetedStatus = _oTB.showStatus(lRetweetedId);
				}catch(Exception _oException){
					// Only a TBlogException with error code 404 is treated as a deleted original:
					// the status is returned without nested content. Every other failure is
					// rethrown unchanged.
					if (_oException instanceof TBlogException) {
						TBlogException oTBlogException = (TBlogException) _oException;
						// 没有找到说明此转发微博被原作者删除了
						if (oTBlogException.getErrorCode() == 404) {
							oResult.setRetweetedMicroContent(null);
							return oResult;
						}
					}
					throw _oException;
				}
				oResult.setRetweetedMicroContent(constructMicroContent(oRetweetedStatus, null));
			}
		}
		return oResult;
	}

	/**
	 * 构造微博消息列表
	 * 
	 * @param _oTList
	 *            原始微博信息列表
	 * @param _oTB
	 *            从T163获取原微博的TB实体类
	 * @return 返回MicroContentWrapper
	 * @throws Exception
	 */
	public static MicroContentWrapper constructMicroContentWrapper(
			List<Status> _oTList, TBlog _oTB) throws Exception {

		long lTotalNumber = _oTList.size();// 注意：总数为实际查询返回的微博条数
		List<MicroContent> oMicroContentList = new ArrayList<MicroContent>();
		try {
			MicroContent oMicroContent = null;
			for (int i = 0; i < _oTList.size(); i++) {
				// Each status is converted in order, with its repost possibly fetched remotely.
				// The first failure aborts the whole list and is wrapped with its cause.
				oMicroContent = constructMicroContent(_oTList.get(i), _oTB);
				oMicroContentList.add(oMicroContent);
			}
		} catch (Exception _oException) {
			throw new Exception("构造MicroContentWrapper抛错！", _oException);
		}

		MicroContentWrapper oResult = new MicroContentWrapper(
				oMicroContentList, lTotalNumber);

		if (oResult != null && oMicroContentList.size() > 0) {
			// 获取微博列表中最新的ID
			oResult.setExtraAttribute("Max_Id",
					oMicroContentList.get(0).getExtraAttributeAsString(
							CURSOR_ID));
			// 获取微博列表中最老的ID
			oResult.setExtraAttribute("Since_Id",
					oMicroContentList.get(oMicroContentList.size() - 1)
							.getExtraAttributeAsString(CURSOR_ID));
		}

		return oResult;
	}

	/**
	 * 构造用户对象的实现方法
	 * 
	 * @param _t163User
	 * @return
	 */
	public static MicroUser constructMicroUser(User _t163User) {
		Long sMicroUserID = _t163User.getId(); // 用户ID
		String sNickName = _t163User.getName(); // 用户名称
		String sDescription = _t163User.getDescription(); // 用户描述
		long lFollowerCount = _t163User.getFollowersCount(); // 用户的粉丝数量
		long lFriendsCount = _t163User.getFriendsCount(); // 用户关注的人数
		String sHead = _t163User.getProfileImageURL(); // 用户头像的URL
		long lContentCount = _t163User.getStatusesCount(); // 用户的消息（微博）总数
		String sLocation = _t163User.getLocation(); // 用户所在地
		
		// 性别值为2时为男性，否则为女性
		boolean bIsMale = true;
		if(_t163User.getGender() != 2)
			bIsMale = false;

		MicroUser oResult = new MicroUser();
		oResult.setId(String.valueOf(sMicroUserID)); // 用户ID
		oResult.setName(sNickName); // 用户名称
		oResult.setDescription(sDescription); // 用户描述
		oResult.setFollowersCount(lFollowerCount); // 用户的粉丝数量
		oResult.setFriendsCount(lFriendsCount); // 用户关注的人数
		oResult.setHead(sHead); // 用户头像的URL
		oResult.setMicroContentCount(lContentCount); // 用户的消息（微博）总数
		oResult.setLocation(sLocation); // 用户所在地
		oResult.setMale(bIsMale);	//用户性别

		return oResult;
	}

	/**
	 * 构造分页参数
	 * 
	 * @param _nRequestNumber
	 *            请求的微博总数
	 * @param _extraParams
	 *            扩展参数（用于翻页查询）
	 * @return
	 * @throws Exception
	 */
	public static Paging constructPaging(int _nRequestNumber,
			ExtraParams _extraParams) throws Exception {
		// Requests above 200 are capped at 200; for example, 500 becomes 200. Zero or negative
		// counts throw.
		if (_nRequestNumber > 200)
			_nRequestNumber = 200;
		else if (_nRequestNumber <= 0)
			throw new Exception("传入的请求获取微博数不合法，请查看传参！");

		Paging paging = new Paging();
		paging.setCount(_nRequestNumber);

		if (_extraParams != null) {
			String sSinceID = _extraParams
					.getParamAsString("Since_Id");
			String sMaxID = _extraParams
					.getParamAsString("Max_Id");
			// Since_Id takes precedence: when both are non-empty according to CMyString.isEmpty,
			// only the since id is sent.
			if (!CMyString.isEmpty(sSinceID)) {
				paging.setSinceId(sSinceID);// 获取较新的
			} else if (!CMyString.isEmpty(sMaxID)) {
				paging.setMaxId(sMaxID);// 获取较老的
			}
		}
		return paging;
	}

	/**
	 * 构造微博评论的实现方法
	 * 
	 * @param _oTBResponse
	 * @return
	 * @throws Exception
	 */
	public static Comment constructMicroComment(TBlogResponse _oTBResponse,
			TBlog _oTB) throws Exception {
		Comment oMicroComment = new Comment();
		// A Status response is read as a comment posted as a status, and its parent may be
		// fetched. A t4j Comment gets only its own fields and author. Any other response type
		// yields an empty Comment.
		if (_oTBResponse instanceof Status) {
			Status oTStatus = (Status) _oTBResponse;
			oMicroComment.setCommentId(String.valueOf(oTStatus.getId())); // 评论ID
			oMicroComment.setCreateDate(oTStatus.getCreatedAt()); // 获得评论创建时间
			oMicroComment.setContent(oTStatus.getText()); // 获得评论内容
			oMicroComment.setSource(oTStatus.getSource());

			// 获得回复的微博
			long lReplyMCId = oTStatus.getRootInReplyToStatusId(); // 获取原微博ID，不为0，表示本评论回复原微博
			// The client is used here without a null check, so callers must pass one whenever a
			// response may carry a root id.
			if (lReplyMCId != 0) {
				Status oReplyStatus = null;
				try {
					oReplyStatus = _oTB.showStatus(lReplyMCId);
				} catch (Exception _oException) {
					if (_oException instanceof TBlogException) {
						TBlogException oTBlogException = (TBlogException) _oException;
						// 没有找到说明此评论的原微博被原作者删除了
						if (oTBlogException.getErrorCode() == 404) {
							;
						} else
							throw _oException;
					} else
						throw _oException;
				}

				if (oReplyStatus != null) {
					oMicroComment.setReplyMicroContent(constructMicroContent(
							oReplyStatus, null));
				} else {
					oMicroComment.setReplyMicroContent(null);
				}
			}

			// 获得评论用户
			User t163User = oTStatus.getUser();
			if (t163User != null) {
				oMicroComment.setUser(constructMicroUser(t163User));
			}
			
			// Only the Status branch records a cursor id; converted t4j Comment objects carry
			// none.
			oMicroComment.setExtraAttribute(CURSOR_ID, oTStatus.getCursorId());
			
		} else if ((Object) _oTBResponse instanceof t4j.data.Comment) {
			t4j.data.Comment oTComment = (t4j.data.Comment) (Object) _oTBResponse;
			oMicroComment.setCommentId(String.valueOf(oTComment.getId())); // 评论ID
			oMicroComment.setCreateDate(oTComment.getCreatedAt()); // 获得评论创建时间
			oMicroComment.setContent(oTComment.getText()); // 获得评论内容
			oMicroComment.setSource(oTComment.getSource());

			// 获得评论用户
			User t163User = oTComment.getUser();
			if (t163User != null) {
				oMicroComment.setUser(constructMicroUser(t163User));
			}
		}
		return oMicroComment;
	}

	/**
	 * 返回微博评论列表
	 * 
	 * @param _oTList
	 *            原生微博列表
	 * @param _oTB
	 *            TB实体类
	 * @return
	 * @throws Exception
	 */
	public static CommentWrapper constructCommentWrapper(
			List<TBlogResponse> _oTList, TBlog _oTB) throws Exception {
		
		long lTotalNumber = _oTList.size();
		
		// An empty list returns null, not an empty wrapper, so callers must check for null.
		if(lTotalNumber == 0)
			return null;
		
		List<Comment> oMicroCommentList = new ArrayList<Comment>();
		for (TBlogResponse _oTBResponse : _oTList) {
			oMicroCommentList.add(constructMicroComment(_oTBResponse, _oTB));
		}
		CommentWrapper oResult = new CommentWrapper(oMicroCommentList,
				lTotalNumber);

		return oResult;
	}

	/**
	 * 构造微博收藏
	 * 
	 * @param _oTFavorite
	 * @param _oTB
	 * @return
	 */
	public static Favorite constructMicroFavorite(Status _oTFavorite, TBlog _oTB)
			throws Exception {
		Favorite oResult = new Favorite();
		// The favorited time is read before conversion, so a null status fails here, not in
		// constructMicroContent.
		Date oDate = _oTFavorite.getFavoritedAt();
		MicroContent oMicroContent = constructMicroContent(_oTFavorite, _oTB);

		oResult.setFavoriteTime(oDate);
		oResult.setMicroContent(oMicroContent);
		oResult.setExtraAttribute(CURSOR_ID, _oTFavorite.getCursorId());
		return oResult;
	}

	/**
	 * 构造微博收藏列表
	 * 
	 * @param _oTFavorites
	 *            收藏的微博列表
	 * @param _oTB
	 *            TB对象
	 * @return
	 * @throws Exception
	 */
	public static FavoriteWrapper constructMicroFavoriteWrapper(
			List<Status> _oTFavorites, TBlog _oTB) throws Exception {

		// A null or empty list returns null, which also keeps the last-element lookup below from
		// indexing an empty list.
		if (_oTFavorites == null || _oTFavorites.size() == 0) {
			return null;
		}

		long lTotalNumber = _oTFavorites.size();
		List<Favorite> oFavoriteList = new ArrayList<Favorite>();

		for (Status _oTFavorite : _oTFavorites) {
			oFavoriteList.add(constructMicroFavorite(_oTFavorite, _oTB));
		}

		FavoriteWrapper oResult = new FavoriteWrapper(oFavoriteList,
				lTotalNumber);
		if (oResult != null) {
			// Only Since_Id is set, from the last favorite's cursor as a raw attribute value;
			// favorite pages never get a Max_Id.
			oResult.setExtraAttribute(
					"Since_Id",
					oFavoriteList.get((int) lTotalNumber - 1)
							.getExtraAttribute(CURSOR_ID));
		}

		return oResult;
	}

}
