/*
 * Converts weibo4j model objects into the SDK's MicroContent, MicroUser, Favorite and Comment
 * models, and turns page arguments into a weibo4j Paging. constructMicroContent is the hub. It
 * recurses into a retweeted status and calls constructMicroUser for the author.
 * constructMicroFavorites and constructMicroComment reuse it, and constructMicroComment also
 * recurses into reply comments. The two wrapper methods convert each element of a page and rewrap
 * the list with a total count, rethrowing any conversion failure as a new Exception that carries
 * the cause.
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
import java.util.Iterator;
import java.util.List;

import weibo4j.model.CommentWapper;
import weibo4j.model.Favorites;
import weibo4j.model.Paging;
import weibo4j.model.Status;
import weibo4j.model.StatusWapper;
import weibo4j.model.User;

public class SinaObjectUtil
{

    /**
     * Copies fields one to one; a null argument throws NullPointerException at the first getter.
     */
    public static MicroContent constructMicroContent(Status _oSinaStatus) throws Exception
    {
        MicroContent oResult = new MicroContent();
        //BmiddlePic
        String sBmiddlePic = _oSinaStatus.getBmiddlePic();
        oResult.addBmiddlePic(sBmiddlePic);
        //OriginalPic
        String sOriginalPic = _oSinaStatus.getOriginalPic();
        oResult.addOriginalPic(sOriginalPic);
        //ThumbnailPic
        String sThumbnailPic = _oSinaStatus.getThumbnailPic();
        oResult.addThumbnailPic(sThumbnailPic);
        //CommentCount
        int nCommentCount = _oSinaStatus.getCommentsCount();
        oResult.setCommentCount(nCommentCount);
        //Content
        String sContent = _oSinaStatus.getText();
        oResult.setContent(sContent);
        //CreateDate
        Date dCreateDate = _oSinaStatus.getCreatedAt();
        oResult.setCreateDate(dCreateDate);

        //Favorited
        boolean bIsFavorited = _oSinaStatus.isFavorited();
        oResult.setFavorited(bIsFavorited);

        //Id
        String sMicroContentID = _oSinaStatus.getId();
        oResult.setId(sMicroContentID);

        //Retweeted
        boolean bIsRetweeted = false;
        Status oRetweetedStatus = _oSinaStatus.getRetweetedStatus();
        // The flag is true whenever a nested Status exists, even if that status is dropped below
        // as deleted.
        if(oRetweetedStatus != null){
            bIsRetweeted = true;
        }
        oResult.setRetweeted(bIsRetweeted);

        //RetweetedMicroContent
        if(bIsRetweeted){
           // The nested status is converted only when it has an author and its text lacks the
           // deleted-post notice; otherwise the flag stays true but the content is null. The
           // recursion converts a chain of retweets to its full depth.
           if((oRetweetedStatus.getUser() != null) && (oRetweetedStatus.toString().indexOf("抱歉，此微博已被作者删除") < 0)){
                oResult.setRetweetedMicroContent(constructMicroContent(oRetweetedStatus));//被转发微博的内容
           }else{
                oResult.setRetweetedMicroContent(null);
           }
        }else{
            oResult.setRetweetedMicroContent(null);
        }

        //Source
        String sSource = null;
        // Only the source's name is kept, or null when there is no source.
        if(_oSinaStatus.getSource() != null)
            sSource = _oSinaStatus.getSource().getName();
        oResult.setSource(sSource);

        //Truncated
        boolean bTruncated = _oSinaStatus.isTruncated();
        oResult.setTruncated(bTruncated);

        //MicroUser
        MicroUser oMicroUser = null;
        // A status without an author gets a null user instead of failing in constructMicroUser.
        if(_oSinaStatus.getUser() != null)
            oMicroUser = constructMicroUser(_oSinaStatus.getUser());
        oResult.setUser(oMicroUser);
        
        //RepostCount
        int nRepostCount = _oSinaStatus.getRepostsCount();
        oResult.setRepostCount(nRepostCount);
        return oResult;
    }

    public static MicroContentWrapper constructMicroContentWrapper(StatusWapper _oSinaStatusWapper)
        throws Exception
    {
        // A null wrapper gives an empty list with total 0 rather than an error.
        if(_oSinaStatusWapper == null)
            return new MicroContentWrapper(new ArrayList(), 0L);
        // The total is copied unchanged, so it can exceed the list size when statuses are skipped
        // below.
        long lTotalNumber = _oSinaStatusWapper.getTotalNumber();
        List oSinaStatusList = _oSinaStatusWapper.getStatuses();
        List oMicroContentList = new ArrayList();
        for(int i = 0; i < oSinaStatusList.size(); i++)
        {
            Status oTempStatus = (Status)oSinaStatusList.get(i);
            if(oTempStatus == null)
                continue;
            // Statuses with no author or no author name are skipped without lowering the total.
            if((oTempStatus.getUser() == null) || (oTempStatus.getUser().getName() == null))
                continue;
            try
            {
                oMicroContentList.add(constructMicroContent((Status)oSinaStatusList.get(i)));
            }
            catch(Exception _oException)
            {
                throw new Exception("构造MicroContent抛错！", _oException);
            }
        }

        MicroContentWrapper oMicroContentWrapper = new MicroContentWrapper(oMicroContentList, lTotalNumber);
        return oMicroContentWrapper;
    }

    public static MicroUser constructMicroUser(User _oSinaUser)
        throws Exception
    {
        String sMicroUserID = _oSinaUser.getId();
        String sNickName = _oSinaUser.getScreenName();
        String sDescription = _oSinaUser.getDescription();
        long lFollowerCount = _oSinaUser.getFollowersCount();
        long lFriendsCount = _oSinaUser.getFriendsCount();
        String sHead = _oSinaUser.getavatarLarge();
        long lContentCount = _oSinaUser.getStatusesCount();
        long lFavoriteCount = _oSinaUser.getFavouritesCount();
        int nProvinceCode = _oSinaUser.getProvince();
        int nCityCode = _oSinaUser.getCity();
        String sLocation = _oSinaUser.getLocation();
        boolean bFollowMe = _oSinaUser.isFollowMe();
        boolean bFollowing = _oSinaUser.isFollowing();
        boolean bAllowAllActMsg = _oSinaUser.isallowAllActMsg();
        boolean bAllowAllComment = _oSinaUser.isallowAllComment();
        boolean bIsVIP = _oSinaUser.isVerified();
        boolean bIsMale = true;
        // Any gender other than "f" counts as male; a null gender throws NullPointerException.
        if(_oSinaUser.getGender().equals("f"))
            bIsMale = false;
        MicroUser oResult = new MicroUser();
        oResult.setId(sMicroUserID);
        oResult.setName(sNickName);
        oResult.setDescription(sDescription);
        oResult.setFollowersCount(lFollowerCount);
        oResult.setFriendsCount(lFriendsCount);
        oResult.setHead(sHead);
        oResult.setMicroContentCount(lContentCount);
        oResult.setFavoritesCount(lFavoriteCount);
        oResult.setProvinceCode(nProvinceCode);
        oResult.setCityCode(nCityCode);
        oResult.setLocation(sLocation);
        oResult.setFollowMe(bFollowMe);
        oResult.setFollowing(bFollowing);
        oResult.setAllowAllActMsg(bAllowAllActMsg);
        oResult.setAllowAllComment(bAllowAllComment);
        oResult.setVip(bIsVIP);
        oResult.setMale(bIsMale);
        return oResult;
    }

    public static Favorite constructMicroFavorites(Favorites _oFavors)
        throws Exception
    {
        Favorite oResult = new Favorite();
        Date oDate = _oFavors.getFavoritedTime();
        Status oStatus = _oFavors.getStatus();
        // The favorited status is converted with no null check, so a favorite without a status
        // throws.
        MicroContent oMicroContent = constructMicroContent(oStatus);
        oResult.setFavoriteTime(oDate);
        oResult.setMicroContent(oMicroContent);
        return oResult;
    }

    public static Comment constructMicroComment(weibo4j.model.Comment _oSinaComment)
        throws Exception
    {
        Date oCreateDate = _oSinaComment.getCreatedAt();
        // String.valueOf turns the comment id into the String form that Comment stores.
        String sCommentId = String.valueOf(_oSinaComment.getId());
        String sContent = _oSinaComment.getText();
        String sSource = _oSinaComment.getSource();
        weibo4j.model.Comment oSinaReplyComment = _oSinaComment.getReplycomment();
        User oSinaUser = _oSinaComment.getUser();
        Status oSinaStatus = _oSinaComment.getStatus();
        Comment oMicroComment = new Comment();
        oMicroComment.setCreateDate(oCreateDate);
        oMicroComment.setCommentId(sCommentId);
        oMicroComment.setContent(sContent);
        oMicroComment.setSource(sSource);
        // Reply comments are converted recursively, so a reply chain is converted to its full
        // depth.
        if(oSinaReplyComment != null)
            oMicroComment.setReplyComment(constructMicroComment(oSinaReplyComment));
        if(oSinaUser != null)
            oMicroComment.setUser(constructMicroUser(oSinaUser));
        if(oSinaStatus != null)
            oMicroComment.setReplyMicroContent(constructMicroContent(oSinaStatus));
        return oMicroComment;
    }

    public static CommentWrapper constructMicroCommentWrapper(CommentWapper _oSinaCommentWrapper , int pageIndex, int pageSize)
        throws Exception
    {
        long nTotalNumber = _oSinaCommentWrapper.getTotalNumber();
        List oMicroCommentList = new ArrayList();
        Iterator oCommentIterator = _oSinaCommentWrapper.getComments().iterator();
        // Stops when the iterator is exhausted, so an empty comment list gives an empty result.
        do
        {
            if(!oCommentIterator.hasNext())
                break;
            weibo4j.model.Comment oSinaComment = (weibo4j.model.Comment)oCommentIterator.next();
            try
            {
                oMicroCommentList.add(constructMicroComment(oSinaComment));
            }
            catch(Exception _oException)
            {
                throw new Exception("创建MicroComment时报错", _oException);
            }
        } while(true);
        int nListSize = oMicroCommentList.size();
        // Page count is total divided by pageSize, rounded up: total 45 with pageSize 20 gives 2 +
        // 1 = 3 pages. A pageSize of 0 throws ArithmeticException.
        int nPageCount = (int)(nTotalNumber % pageSize == 0L ?  nTotalNumber / pageSize : nTotalNumber / pageSize + 1L);
        // A short page that is not the last page means the reported total is too large. On page 1
        // the total becomes the list size; on later pages one page size is subtracted. For
        // example, total 45, pageSize 20, page 2 holding 12 comments: 3 ≠ 2, so the total becomes
        // 25.
        if(nListSize < pageSize && nPageCount != pageIndex){
            if(pageIndex == 1){
                nTotalNumber = nListSize;
            }else{
                nTotalNumber = nTotalNumber - pageSize;
            }
        }
        return new CommentWrapper(oMicroCommentList, nTotalNumber);
    }

    public static Paging constructSinaPaging(int _pageIndex, int _pageSize, ExtraParams _extraParams)
        throws Exception
    {
        // Page size must be 1 to 70 or an exception is thrown, whereas a page index below 1 is
        // quietly raised to 1.
        if(_pageSize < 1 || _pageSize > 70)
            throw new Exception("输入的页面大小不符合要求！页面大小范围为：1-70。");
        int nPageIndex = _pageIndex;
        int nPageSize = _pageSize;
        if(_pageIndex < 1)
            nPageIndex = 1;
        return new Paging(nPageIndex, nPageSize);
    }
}
