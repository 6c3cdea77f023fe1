/*
 * Converts weibo4j statuses, status pages, users, favorites, comments and comment pages into the
 * SDK's MicroContent, MicroUser, Favorite and Comment models, and builds weibo4j Paging from a
 * page number and size. Every method is static and holds no state. constructMicroContent is the
 * core: it recurses into a reposted status and hands the author to constructMicroUser, and the
 * list, favorite and comment builders all go through it. Comment conversion also recurses into the
 * replied-to comment and the commented status. The two list builders wrap any conversion failure
 * in a new Exception that keeps the original as its cause.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.MicroUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import weibo4j.model.CommentWapper;
import weibo4j.model.Favorites;
import weibo4j.model.Paging;
import weibo4j.model.Status;
import weibo4j.model.StatusWapper;
import weibo4j.model.User;

/**
 * @Description 构造Sina微博的各种信息
 */
public class SinaObjectUtil {

	/**
	 * @Description 获取微博信息
	 * @param status
	 * @return
	 * @throws Exception
	 */
	public static MicroContent constructMicroContent(Status status)throws Exception {
		MicroContent microcontent = new MicroContent();
		microcontent.addBmiddlePic(status.getBmiddlePic());
		microcontent.addOriginalPic(status.getOriginalPic());
		microcontent.addThumbnailPic(status.getThumbnailPic());
		microcontent.setCommentCount(status.getCommentsCount());
		microcontent.setContent(status.getText());
		microcontent.setCreateDate(status.getCreatedAt());
		microcontent.setFavorited(status.isFavorited());
		microcontent.setId(status.getId());
		// A non-null retweeted status marks this one as a repost, even when the nested content
		// below ends up null.
		Status retweetedMicroContent = status.getRetweetedStatus();
		boolean isReTweet = (retweetedMicroContent != null);
		microcontent.setRetweeted(isReTweet);
		// 构造被转发的微博
		if (isReTweet) {
			// Only a retweet that has an author and whose toString lacks the deleted-notice text
			// is converted. The recursive call follows a chain of reposts as deep as weibo4j nests
			// them. Otherwise the nested content is null.
			if (retweetedMicroContent.getUser() != null&&retweetedMicroContent.toString().indexOf("抱歉，此微博已被作者删除")<0) {
				microcontent.setRetweetedMicroContent(constructMicroContent(retweetedMicroContent));
			} else {
				microcontent.setRetweetedMicroContent(null);
			}
		} else {
			microcontent.setRetweetedMicroContent(null);
		}
		// 设置Source信息
		String source = null;
		// A missing source object leaves the source name null instead of failing.
		if (status.getSource() != null) {
			source = status.getSource().getName();
		}
		microcontent.setSource(source);
		microcontent.setTruncated(status.isTruncated());
		// 设置用户信息
		MicroUser user = null;
		if (status.getUser() != null) {
			user = constructMicroUser(status.getUser());
		}
		microcontent.setUser(user);
		microcontent.setRepostCount(status.getRepostsCount());
		return microcontent;
	}
	
	/**
	 * @Description 构造微博信息列表
	 * @param statusWapper
	 * @return
	 * @throws Exception
	 */
	public static MicroContentWrapper constructMicroContentWrapper(
			StatusWapper statusWapper) throws Exception {
		// A null page yields an empty list with a total of 0, not null, so callers can iterate
		// without a check.
		if (statusWapper == null) {
			return new MicroContentWrapper(new ArrayList<MicroContent>(), 0);
		}
		// The total comes from the server, so it can be larger than the converted list when
		// entries are skipped below.
		long totalNumber = statusWapper.getTotalNumber();
		List<Status> statuses = statusWapper.getStatuses();
		List<MicroContent> oMCs = new ArrayList<MicroContent>();
		for(int i=0;i<statuses.size();i++){
			Status status = statuses.get(i);
			// Statuses that are null, have no author, or whose author has no name are dropped, not
			// converted.
			if(status==null){
				continue;
			}else if(status.getUser()==null){
				continue;
			}else if(status.getUser().getName()==null){
				continue;
			} else{
				try {
					oMCs.add(constructMicroContent(statuses.get(i)));
				} catch (Exception e) {
					throw new Exception("构造MicroContent抛错！", e);
				}
			}
		}
		MicroContentWrapper mcw = new MicroContentWrapper(oMCs, totalNumber);
		return mcw;
	}

	/**
	 * 获取用户信息
	 * @param user
	 * @return
	 */
	public static MicroUser constructMicroUser(User user) throws Exception {
		String id = user.getId();
		String name = user.getScreenName();
		String description = user.getDescription();
		long followersCount = user.getFollowersCount();
		long friendsCount = user.getFriendsCount();
		String head = user.getavatarLarge();
		long microContentCount = user.getStatusesCount();
		long favoritesCount = user.getFavouritesCount();
		int provinceCode = user.getProvince();
		int cityCode = user.getCity();
		String location = user.getLocation();
		boolean isFollowMe = user.isFollowMe();
		boolean isFollowing = user.isFollowing();
		boolean isallowAllActMsg = user.isallowAllActMsg();
		boolean isallowAllComment = user.isallowAllComment();
		boolean isvip = user.isVerified();
		// Any gender value other than "f" counts as male.
		boolean male = true;
		if(user.getGender().equals("f")){
			male = false;
		}
		MicroUser oUser = new MicroUser();
		oUser.setId(id);
		oUser.setName(name);
		oUser.setDescription(description);
		oUser.setFollowersCount(followersCount);
		oUser.setFriendsCount(friendsCount);
		oUser.setHead(head);
		oUser.setMicroContentCount(microContentCount);
		oUser.setFavoritesCount(favoritesCount);
		oUser.setProvinceCode(provinceCode);
		oUser.setCityCode(cityCode);
		oUser.setLocation(location);
		oUser.setFollowMe(isFollowMe);
		oUser.setFollowing(isFollowing);
		oUser.setAllowAllActMsg(isallowAllActMsg);
		oUser.setAllowAllComment(isallowAllComment);
		oUser.setVip(isvip);
		oUser.setMale(male);
		return oUser;
	}
	
	/**
	 * @Description 构造微博中的收藏信息
	 * @param favorites
	 * @return
	 * @throws Exception
	 */
	public static Favorite constructMicroFavorites(Favorites favorites)
			throws Exception {
		Favorite oFavorite = new Favorite();
		Date date = favorites.getFavoritedTime();
		Status status = favorites.getStatus();
		// The favorite's status is converted directly, so a favorite without a status fails inside
		// constructMicroContent.
		MicroContent oMC = constructMicroContent(status);
		oFavorite.setFavoriteTime(date);
		oFavorite.setMicroContent(oMC);
		return oFavorite;
	}
	
	/**
	 * @Description 获取微博中的评论信息
	 * @param comment
	 * @return
	 * @throws Exception 
	 */
	public static Comment constructMicroComment(weibo4j.model.Comment comment) throws Exception{
		Date createDate = comment.getCreatedAt();
		String commentID = String.valueOf(comment.getId());
		String content = comment.getText();
		String source = comment.getSource();
		weibo4j.model.Comment replyComment = comment.getReplycomment();
		User user = comment.getUser();
		Status status = comment.getStatus();
		Comment srcComment = new Comment();
		srcComment.setCreateDate(createDate);
		srcComment.setCommentId(commentID);
		srcComment.setContent(content);
		srcComment.setSource(source);
		if(replyComment!=null){
			// Recurses, so a chain of replies becomes a chain of nested Comment objects.
			srcComment.setReplyComment(constructMicroComment(replyComment));
		}
		if(user!=null){
			srcComment.setUser(constructMicroUser(user));
		}
		if(status!=null){
			srcComment.setReplyMicroContent(constructMicroContent(status));
		}
		return srcComment;
	}

	/**
	 * @Description 获取微博的评论列表
	 * @param commentWapper
	 * @param pageNo
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public static CommentWrapper constructMicroCommentWrapper(	
			CommentWapper commentWapper, int pageNo, int pageSize)
			throws Exception {
		long totalCount = commentWapper.getTotalNumber();
		List<Comment> microComments = new ArrayList<Comment>();
		List<weibo4j.model.Comment> comments = commentWapper.getComments();
		for(weibo4j.model.Comment comment:comments){
			try {
				microComments.add(constructMicroComment(comment));
			} catch (Exception e) {
				throw new Exception("创建MicroComment时报错", e);
			}
		}
		int size = microComments.size();
		// Ceiling division: for example, 25 comments at 10 per page gives 3 pages. pageSize must
		// not be zero, or the long division throws ArithmeticException.
		int totalPage = (int) (totalCount % pageSize == 0 ? totalCount
				/ pageSize : totalCount / pageSize + 1);
		// Adjusts the total when a page that is not the last comes back short. With total 25, size
		// 10 and page 1 returning 8 items, the total becomes 8. On page 2 returning 7 items, it
		// becomes 25 - 10 = 15. The last page (3) keeps 25.
		if (size < pageSize && totalPage != pageNo) {
			if (pageNo == 1) {
				totalCount = size;
			} else {
				totalCount = totalCount - pageSize;
			}
		}
		return new CommentWrapper(microComments, totalCount);
	}
	
	/**
	 * @Description 构造Sina分页信息
	 * @param pageNo
	 * @param pageSize
	 * @param extraParams
	 * @return
	 * @throws Exception
	 */
	public static Paging constructSinaPaging(int pageNo,int pageSize,ExtraParams extraParams)
			throws Exception {
		// Page sizes outside 1 to 70 are rejected with an exception, while a page number below 1
		// is raised to 1.
		if (pageSize < 1 || pageSize > 70) {
			throw new Exception("输入的页面大小不符合要求！页面大小范围为：1-70。");
		}

		// 不传递since_id或者max_id参数，默认请求微博的第一页
		return new Paging(pageNo < 1 ? 1 : pageNo, pageSize);
	}

}
