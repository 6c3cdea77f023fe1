/*
 * Bridges local microblog records and the external platforms they are posted to: each public
 * method builds a platform-specific IMicroContentMgr from an account's OAuth data through
 * queryMicroContentMgrByAccount, calls it, then keeps the local tables in step. Publishing goes
 * save, then createMicroContent, which posts to each account and records the link as an
 * AccountMicroContent row. Deletion goes the other way: platform posts are removed first, then
 * link, retweet and statistics rows through deleteReleatedMCInfo, then flow and publish-task rows,
 * then the record itself. Forwarding and review-status changes follow the same pattern of platform
 * call, then persistence.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.AccountMicroContent;
import com.calbedor.scm.persistent.AccountMicroContents;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.persistent.SCMRetweededMC;
import com.calbedor.scm.persistent.SCMRetweededMCs;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;
import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.stat.MicroContentStatDatas;

import java.util.Map;

import org.apache.log4j.Logger;

public class SCMMicroContentMgr implements ISCMMicroContentMgr {

    /**
     * Shared by all instances; findById uses it to record platform failures it swallows instead of
     * rethrowing.
     */
    private static Logger logger = Logger.getLogger(SCMMicroContentMgr.class);

    /**
     * 删除SCM微博	
     */
    public boolean delete(SCMMicroContent scmMicroContent) throws Exception {
        // Order matters below: the platform posts are removed while their AccountMicroContent
        // links still exist, because those links are the only route from this record to each
        // platform ID.
        if (scmMicroContent == null)
            throw new Exception("指定的要删除的SCM微博数据不存在!");

        // The record's creator, not the logged-in user, is used to open and remove the related
        // rows.
        User user = scmMicroContent.getCrUser();
        // 删除微博在新浪等账号上的数据
        WCMFilter filter = new WCMFilter("", "SCMMICROCONTENTID = ?", "");
        int scmMicpContentId = scmMicroContent.getId();
        filter.addSearchValues(scmMicpContentId);

        AccountMicroContents accountMCs = AccountMicroContents.openWCMObjs(user, filter);
        if (accountMCs != null && accountMCs.size() > 0) {

            int accountMCsize = accountMCs.size();
            for (int i = 0; i < accountMCsize; i++) {

                AccountMicroContent accountMC = (AccountMicroContent) accountMCs.getAt(i);
                if (accountMC != null) {
                    // Each link is resolved back to its Account so the platform post can be
                    // destroyed; delete(Account, String) also removes the link rows, so they are
                    // not removed again here.
                    this.delete(Account.findById(accountMC.getAccountId()), accountMC.getMicroContentId());
                }
            }
        }

        // 删除关联的审核流数据
        int objType = SCMMicroContent.OBJ_TYPE;
        filter = new WCMFilter("", "ObjType=? and ObjId=?", "PostTime desc, FlowDocId desc");
        filter.addSearchValues(objType);
        filter.addSearchValues(scmMicroContent.getId());
        FlowDocs flowDocs = FlowDocs.openWCMObjs(user, filter);
        if (flowDocs != null && flowDocs.size() > 0) {

            // Removes every flow document whose ObjType and ObjId match this record.
            flowDocs.removeAll(true);
        }

        // 删除关联的发布任务数据
        filter = new WCMFilter("", "SCMMCID = ?", "");
        filter.addSearchValues(scmMicpContentId);

        SCMMCPublishTasks scmMCPublishTashks = SCMMCPublishTasks.openWCMObjs(user, filter);
        if (scmMCPublishTashks != null && scmMCPublishTashks.size() > 0) {

            scmMCPublishTashks.removeAll(true);
        }

        // 删除SCM微博
        scmMicroContent.delete(user);

        return true;
    }

    /**
     * 删除某个平台账号上的微博，并删除与该微博相关的记录；账号为空或已删除时只删除相关记录
     */
    public boolean delete(Account account, String id) throws Exception {

        // An empty ID is rejected before any platform or database work.
        if (CMyString.isEmpty(id))
            throw new Exception("要删除的微博的Id为空！");

        User user = ContextHelper.getLoginUser();
        // A missing account or one with status -1 cannot reach its platform, so only the local
        // rows for this ID are cleared.
        if (account == null || account.getStatus() == -1) {

            deleteReleatedMCInfo(user, id);
            return true;
        }

        IMicroContentMgr microContentMgr = queryMicroContentMgrByAccount(account);
        try {
            microContentMgr.destroyMicroContent(id);
        } catch (Exception e) {

            // A platform error whose message contains the already-deleted text counts as success;
            // any other error is rethrown.
            if (e.getMessage().indexOf("微博或评论已被删除！") >= 0) {
                return true;
            } else {
                throw e;
            }
        } finally {

            // Runs on success, on the already-deleted case and when the error is rethrown, so
            // local rows for this ID are cleared in every outcome.
            deleteReleatedMCInfo(user, id);
        }
        return true;
    }

    /**
     * 删除与该微博相关的微博记录
     * @param user
     * @throws Exception
     */
    private void deleteReleatedMCInfo(User user, String microContentId) throws Exception {

        // 删除AccountMicroContent表中相关信息
        WCMFilter filter = new WCMFilter("", "MICROCONTENTID = ?", "");
        // The same MICROCONTENTID filter is reused for the statistics query at the end of this
        // method.
        filter.addSearchValues(microContentId);

        AccountMicroContents contents = AccountMicroContents.openWCMObjs(user, filter);
        if (contents.size() != 0) {

            AccountMicroContent content = (AccountMicroContent) contents.getAt(0);
        }

        contents.removeAll();

        // 删除RetweetedMicroContent表中相关信息
        WCMFilter retweetedFilter = new WCMFilter("", "MCID = ? OR ORIGINALMCID = ?", "");
        retweetedFilter.addSearchValues(microContentId);
        retweetedFilter.addSearchValues(microContentId);

        SCMRetweededMCs retwetedMCs = SCMRetweededMCs.openWCMObjs(user, retweetedFilter);
        if (retwetedMCs != null) {

            retwetedMCs.removeAll();
        }

        // 删除微博统计数据中的相关信息
        MicroContentStatDatas microContentStiasDatas = MicroContentStatDatas.openWCMObjs(user, filter);
        if (microContentStiasDatas != null) {

            microContentStiasDatas.removeAll();
        }
    }

    /**
     * 
     * <p>Description: </p>microContentId为空，抛出异常
     * @param microContentId
     * @return
     * @throws Exception 
     */
    public MicroContent findById(Account account, String microContentId) throws Exception {

        // Returns null in both failure cases: after cleanup when the platform reports the post
        // deleted, and after logging for any other error.
        if (CMyString.isEmpty(microContentId))
            throw new Exception("要获取的微博的Id为空！");

        IMicroContentMgr microContentMgr = queryMicroContentMgrByAccount(account);
        MicroContent microContent = null;
        try {

            microContent = microContentMgr.findById(microContentId);
        } catch (Exception e) {

            if (e.getMessage().indexOf("微博或评论已被删除！") >= 0) {

                // The post is gone on the platform, so the local rows that point at it are
                // cleared; microContent stays null.
                deleteReleatedMCInfo(ContextHelper.getLoginUser(), microContentId);
            } else {
                
                logger.error("SCMMicroContentMgr.findById异常", e);
                return null;
            }
        }
        return microContent;
    }

    /**
     * 获取此账户所属平台下，指定账户的微博
     */
    public MicroContentWrapper queryHomeTimeline(Account account, int page, int count, Map param) throws Exception {

        // Passing a null param gives a null ExtraParams to the platform call.
        return queryMicroContentMgrByAccount(account).getHomeTimeline(page, count, getExtraParams(param));
    }

    /**
     * 获取此账户所属平台下，当前用户的@我的微博（平台中已确定）
     */
    public MicroContentWrapper queryMentions(Account account, int page, int count, Map param) throws Exception {

        return queryMicroContentMgrByAccount(account).getMentions(page, count, getExtraParams(param));
    }

    /**
     * 获取微博在某平台上的已发布的微博数据
     */
    public MicroContentWrapper queryUserTimeline(Account account, int page, int count, Map param) throws Exception {

        IMicroContentMgr microContentMgr = queryMicroContentMgrByAccount(account);
        ExtraParams extraParmas = getExtraParams(param);
        // param must be non-null here, since getExtraParams returns null for a null map and
        // setParam is then called on it.
        extraParmas.setParam("UserId", account.getUId());

        return microContentMgr.getUserTimeline(page, count, extraParmas);
    }

    /**
     * 按类型获取账号在平台上已发布的微博数据
     */
    public MicroContentWrapper queryUserTimelineByType(Account account, int page,
            int count, int resultType, Map param) throws Exception {

        IMicroContentMgr microContentMgr = queryMicroContentMgrByAccount(account);
        ExtraParams extraParmas = getExtraParams(param);
        // Same precondition as queryUserTimeline: param must be non-null.
        extraParmas.setParam("UserId", account.getUId());

        return microContentMgr.getUserTimelineByType(page, count, resultType, extraParmas);
    }

    /**
     * 查询SCMMicroContent返回查询到的SCMMicroContents实例
     */
    public SCMMicroContents querySCMMicroContents(WCMFilter filter) throws Exception {

        return SCMMicroContents.openWCMObjs(ContextHelper.getLoginUser(), filter);
    }

    /**
     * 转发微博
     * @param accounts 指定转发微博的账号
     * @param commentText 评论的文字
     * @param microContentId 平台上转发微博的ID
     */
    public boolean forwardMicroContent(Accounts accounts, String commentText, String microContentId, Map param) throws Exception {

        if (CMyString.isEmpty(microContentId))
            throw new Exception("要转发的微博的Id为空！");

        // param must hold an Integer under SCMMicroContentID; a null map or missing key fails here
        // before any account is processed.
        int scmMCID = (Integer) param.get("SCMMicroContentID");
        SCMMicroContent srcSCMMicroContent = SCMMicroContent.findById(scmMCID);
        if (srcSCMMicroContent == null)
            throw new Exception("未查找到相关SCM微博记录，不能进行微博的转发！");

        MicroContent microContent;

        String errorMessage = "";
        String attachErrorMessage = "";
        String errorMessageSaveToRetweeted = "";
        // Each account goes through three steps, each with its own try block, so one account's
        // failure does not stop the others.
        for (int i = 0; i < accounts.size(); i++) {

            Account account = (Account) accounts.getAt(i);
            IMicroContentMgr microContentMgr = queryMicroContentMgrByAccount(account);
            ExtraParams extraParams = this.getExtraParams(param);

            try {

                // On failure microContent is set to null, so createAccountMicroContent then fails
                // in the next block and the account is added to attachErrorMessage.
                microContent = microContentMgr.repostMicroContent(commentText, microContentId, extraParams);
            } catch (Exception e) {

                errorMessage += account.getAccountName() + ":" + e.getMessage() + "\n";
                microContent = null;
            }

            // 最后将发布信息保存入库
            try {

                AccountMicroContent amc = this.createAccountMicroContent(account.getId(), scmMCID, microContent);
                amc.setIsRetweeted(true);
                // The link row is saved as the creator of the source record, not as the logged-in
                // user.
                amc.save(srcSCMMicroContent.getCrUser());
            } catch (Exception e) {

                attachErrorMessage += account.getAccountName() + ":保存数据库异常！" + "\n";
            }

            // 保存被转发的微博的内容
            try {

                this.saveRetweededMC(account, scmMCID, microContentId, param);
            } catch (Exception e) {

                errorMessageSaveToRetweeted += account.getAccountName() + "：保存转发微博内容异常！" + "\n";
            }
        }

        if (!CMyString.isEmpty(errorMessage)) {

            // Drops the trailing newline; for example "A:x\nB:y\n" becomes "A:x\nB:y". Only repost
            // failures are thrown; save failures collected in the other two strings do not affect
            // the result.
            errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
            throw new WCMException(errorMessage);
        } else {

            return true;
        }

    }

    /**
     * 保存当前转发的微博的内容
     * @param account 微博所属帐号
     * @param srcSCMMicroContentId 转发微博的ID
     * @param microContentId 被转发微博的ID
     * @param param 额外参数
     * @throws Exception 
     */
    public void saveRetweededMC(Account account, int srcSCMMicroContentId,
            String microContentId, Map param) throws Exception {

        if (account == null)
            throw new Exception("转发微博的账号为空！");

        IMicroContentMgr microContentMgr = queryMicroContentMgrByAccount(account);
        // Fetches the forwarded post again from the platform to capture its content and author.
        MicroContent retweedMC = microContentMgr.findById(microContentId);

        if (retweedMC == null)
            throw new Exception("被转发的微博为空！");

        // Retweeted基础信息处理
        SCMRetweededMC rmc = SCMRetweededMC.createNewInstance();

        // When the forwarded post is itself a forward, its content, author and pictures come from
        // the original, and the original's ID is stored; MCId still holds the ID that was
        // forwarded.
        if (retweedMC.isRetweeted()) {

            retweedMC = retweedMC.getRetweetedMicroContent();
            rmc.setOriginalMCId(retweedMC.getId());
        }

        rmc.setContent(retweedMC.getContent());
        rmc.setMCId(microContentId);
        rmc.setSCMMCId(srcSCMMicroContentId);

        CMyDateTime resultTime = new CMyDateTime();
        resultTime.setDateTime(retweedMC.getCreateDate());
        rmc.setCreateDate(resultTime);

        MicroUser microUser = retweedMC.getUser();
        if (microUser != null) {

            rmc.setAccountNickName(microUser.getName());
        }

        rmc.setThumbnailPics(retweedMC.getThumbnailPics());
        rmc.setBmiddlePics(retweedMC.getBmiddlePics());
        rmc.setOriginalPics(retweedMC.getOriginalPics());
        rmc.setSource(retweedMC.getSource());

        // Saved as the system user, unlike the AccountMicroContent rows, which use the record's
        // creator.
        rmc.save(User.getSystem());
    }

    /**
     * 查找SCM微博
     */
    public SCMMicroContent getTopOne() throws Exception {

        SCMMicroContent returnValue = null;
        int pageSize = 1;

        // Page size 1 asks for a single row, ordered by CRTIME.
        WCMFilter filter = new WCMFilter("", "", "CRTIME", "CRTIME", pageSize);

        SCMMicroContents scmMicroContents = SCMMicroContents.openWCMObjs(ContextHelper.getLoginUser(), filter);
        if (scmMicroContents == null || scmMicroContents.size() == 0) {

            return null;
        }
        // Returns the first non-null entry, or null if all entries are null.
        for (int i = 0; i < scmMicroContents.size(); i++) {
            SCMMicroContent scmMicro = (SCMMicroContent) scmMicroContents.getAt(i);
            if (scmMicro != null) {
                returnValue = scmMicro;
                break;
            }
        }

        return returnValue;
    }

    /**
     * 保存SCM微博
     */
    public SCMMicroContent save(SCMMicroContent scmMicroContent, Accounts accounts, Map param) throws Exception {

        if (scmMicroContent == null)
            throw new Exception("要发布的微博为空！");
        // Accounts are required even though only the record itself is saved here; posting to them
        // is done by createMicroContent.
        if (accounts == null || accounts.size() == 0)
            throw new Exception("要发布到的账号为空！");

        scmMicroContent.save(scmMicroContent.getCrUser());

        return scmMicroContent;
    }

    /**
     * 创建微博
     */
    public void createMicroContent(Accounts accounts, SCMMicroContent scmMicroContent, Map param) throws Exception {

        MicroContent microContent;
        String imgStr = scmMicroContent.getPicture();
        String rootPath = "";
        StringBuffer pictureAbsolutePaths = new StringBuffer();
        boolean isWithPic = false;

        // Picture is a comma-separated list of stored file names, each mapped to an absolute path;
        // for "a.jpg,b.png" the result is the mapped directory of each name followed by that name,
        // joined by commas with no trailing comma.
        if (!(CMyString.isEmpty(imgStr))) {

            String[] pictures = imgStr.split(",");
            for (int i = 0; i < pictures.length; i++) {

                String picName = pictures[i];
                String reallyFileName = FilesMan.getFilesMan().mapFilePath(picName, 0) + picName;
                // A missing file stops the method before any account is posted to.
                if (!(CMyFile.fileExists(reallyFileName)))
                    throw new NullPointerException("指定的图片找不到，图片路径为[" + reallyFileName + "]");

                pictureAbsolutePaths.append(reallyFileName);
                if (pictures.length - 1 != i)
                    pictureAbsolutePaths.append(",");
            }

            isWithPic = true;
        }

        // 从extraParam获取格式化后的参数
        ExtraParams extraParams = getExtraParams(param);

        String content = scmMicroContent.getContent();
        int scmMicroContentId = scmMicroContent.getId();
        User crUser = scmMicroContent.getCrUser();

        // 默认为SCM微博分发到每个账号上，然后由AccountMicroContent与之相关联!
        int size = accounts.size();
        // Null accounts are skipped; an exception from one account stops the loop, and the posts
        // already made to earlier accounts stay in place.
        for (int i = 0; i < size; i++) {

            Account account = (Account) accounts.getAt(i);

            if (account != null) {
                
                IMicroContentMgr microContentMgr = this.queryMicroContentMgrByAccount(account);

                if (isWithPic) {

                    microContent = microContentMgr.createMicroContent(content, pictureAbsolutePaths.toString(), extraParams);
                } else {

                    microContent = microContentMgr.createMicroContent(content, extraParams);
                }

                // Link rows are saved as the record's creator.
                createAccountMicroContent(account.getId(), scmMicroContentId, microContent).save(crUser);
            }
        }

    }

    /**
     * 初始化AccountMicroContnet实例
     */
    private AccountMicroContent createAccountMicroContent(int accountId,
            int scmMicroContentId, MicroContent microContent) throws Exception {

        AccountMicroContent amc = AccountMicroContent.createNewInstance();
        amc.setAccountId(accountId);
        // Comment and repost counts start at zero; microContent must be non-null or getId fails.
        amc.setCommentCount(0L);
        amc.setRepostCount(0L);
        amc.setSCMMicroContentId(scmMicroContentId);
        amc.setMicroContentId(microContent.getId());

        return amc;
    }

    /**
     * 根据SCMMicroContent查询到相关联的Accounts
     */
    public Accounts findPostedAccounts(SCMMicroContent scmMicroContent) throws Exception {

        if (scmMicroContent == null)
            throw new Exception("指定的SCM微博对象为空！");

        // Selects accounts that have at least one AccountMicroContent row for this record, so
        // duplicate links still give one account each.
        WCMFilter filter = new WCMFilter("",
                "EXISTS(select 1 from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID = ? and XWCMACCOUNTMICROCONTENT.ACCOUNTID = XWCMACCOUNT.ACCOUNTID)",
                "");
        filter.addSearchValues(scmMicroContent.getId());

        return Accounts.openWCMObjs(ContextHelper.getLoginUser(), filter);
    }

    /**
     * A null map gives null rather than an empty ExtraParams; callers that call setParam on the
     * result depend on a non-null map.
     */
    private ExtraParams getExtraParams(Map param) {

        if (param == null)
            return null;

        ExtraParams extraParams = new ExtraParams();
        extraParams.setParams(param);
        return extraParams;
    }

    private IMicroContentMgr queryMicroContentMgrByAccount(Account account) throws Exception {

        if (account == null)
            throw new Exception("指定的账号为空！");
        OAuth oauth = OAuthObjUtil.constructOAuth(account);
        // A new manager is built for each call from the account's platform and OAuth data; nothing
        // is cached.
        IMicroContentMgr microContentMgr = PlatformFactory.createMicroContentMgr(account.getPlatform(), oauth);
        return microContentMgr;
    }

    /**
     * 更改微博审核状态
     */
    public void changeFlowStatus(SCMMicroContent microContent, Status newStatus) throws WCMException {

        // Throws error code 10 before the record is checked.
        if (newStatus == null)
            throw new WCMException(10, "New status required!");

        changeStatus(microContent, newStatus.getId());
    }

    /**
     * 更改微博审核状态
     */
    private void changeStatus(SCMMicroContent microContent, int newStatusID) throws WCMException {

        if (microContent == null) {

            throw new NullPointerException("要更新审核状态的微博为空！");
        }

        // An unchanged status is a no-op, so the review time is not reset.
        if (microContent.getStatusId() == newStatusID) {

            return;
        }

        // 更新微博的审核状态信息
        // 1. 权限检查
        User user = microContent.getCrUser();
        // The edit check is made for the record's creator, and when it fails the method returns
        // without saving or throwing.
        if (!microContent.canEdit(user)) {

            return;
        }

        // 2. 更新状态及审核日期
        boolean isValueSet = 10 == newStatusID;

        if (isValueSet) {

            microContent.setReviewTime(new CMyDateTime());
        }
        microContent.setStatus(newStatusID);

        // 3. 保存立即生效
        microContent.save(user);
    }
}
