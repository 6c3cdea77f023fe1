/*
 * Manages WeChat public accounts stored in the WCMWXACCOUNT table. It queries them by enabled
 * state and classification, deletes them softly or fully, and switches their status. A soft delete
 * goes through changeAccountStatus with DISABLED. A full erase removes the account together with
 * its classification link, channel and site. Both delete paths write an operation log whose last
 * argument is the account name only when the account's channel was found. All reads and writes act
 * as the user returned by ContextHelper.getLoginUser().
 */
package com.calbedor.gov.sysmgmt.weixinmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovClassificationMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObj;
import com.calbedor.gov.sysmgmt.weixinmgmt.enums.WXAccountTypeEnum;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccounts;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

/**
 * Function: 微信公众号接口(实现类)<br/>
 */

public class GovWXAccountMgr implements IGovWXAccountMgr {
    /**
     * Classification manager obtained once per instance by id from DreamFactory; deleteWxAccount
     * uses it to find the account's classification link.
     */
    private IGovClassificationMgr oGovClassifcationMgr = (IGovClassificationMgr) DreamFactory.createObjectById("IGovClassificationMgr");
    @Override  
    public GovWxAccounts queryWXAccounts(Classification classification, WCMFilter wcmFilter, WXAccountTypeEnum wxAccountTypeEnum)throws WCMException {
        WCMFilter filter = new WCMFilter("WCMWXACCOUNT", "", "");
        StringBuffer sWhere=new  StringBuffer(" ENABLED = ? ");
        // Search values bind positionally to the ? placeholders, so this status value must be
        // added before the optional classification id, in the same order as the WHERE clauses.
        filter.addSearchValues(wxAccountTypeEnum.value);
        if (classification != null) {
            sWhere.append(" AND CLASSIFICATIONID = ?");
            filter.addSearchValues(classification.getID());
        }
        filter.setWhere(sWhere.toString());
        // The caller's filter is merged after the status and classification conditions are set, so
        // its own settings are combined on top of them.
        filter.mergeWith(wcmFilter);
        
        return GovWxAccounts.openWCMObjs(ContextHelper.getLoginUser(), filter);
    }
    
    @Override
    public void deleteWxAccount(GovWxAccount govWxAccount, boolean isErase) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        // Looked up before branching because both the erase and soft-delete paths choose their log
        // call based on whether the channel exists.
        Channel channel = Channel.findById(govWxAccount.getChannelId());
        // 彻底删除公众号及相关的分类关系、栏目、站点
        if (isErase) {
            // Site and classification are resolved from the account's ids before the account row
            // is deleted.
            WebSite webSite = WebSite.findById(govWxAccount.getSiteId());
            Classification classification = Classification.findById(govWxAccount.getClassificationId());
            govWxAccount.delete(loginUser);
            if (classification != null) {
                // Runs after the account was deleted, so the lookup works only from the fields
                // still held by the in-memory govWxAccount object.
                ClassificationObj classificationObj = oGovClassifcationMgr.findClassificationObj(classification, govWxAccount);
                if (classificationObj != null) {
                    classificationObj.delete(loginUser);
                }
            }
            if (channel != null) {
                channel.delete(loginUser);
            }
            if (webSite != null) {
                webSite.delete(loginUser);
            }
            // With a channel, the account name is passed as the log's final argument; without one,
            // an empty string is passed.
            if (channel != null) {
                SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc ,LogUserUtil.getLogUser(),
                        "彻底删除微信公众号", "彻底删除了微信公众号["+govWxAccount.getWxAccountName()+"][公众号ID="+
                                govWxAccount.getId()+"]",govWxAccount.getWxAccountName());
            }else {
                SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc ,LogUserUtil.getLogUser(),
                        "彻底删除微信公众号", "彻底删除了微信公众号["+govWxAccount.getWxAccountName()+"][公众号ID="+
                                govWxAccount.getId()+"]","");
            }
        }else {// 做假删除操作
            // A soft delete only marks the account DISABLED, so the same row can later be
            // re-enabled through changeAccountStatus.
            changeAccountStatus(govWxAccount,WXAccountTypeEnum.DISABLED);
            if (channel != null) {
                SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc ,LogUserUtil.getLogUser(),
                        "删除微信公众号", "删除了微信公众号["+govWxAccount.getWxAccountName()+"][公众号ID="+
                                govWxAccount.getId()+"]",govWxAccount.getWxAccountName());
            }else {
                SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc ,LogUserUtil.getLogUser(),
                        "删除微信公众号", "删除了微信公众号["+govWxAccount.getWxAccountName()+"][公众号ID="+
                                govWxAccount.getId()+"]","");
            }
        }
    }

    @Override
    public void changeAccountStatus(GovWxAccount govWxAccount, WXAccountTypeEnum wxAccountTypeEnum)throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        // The account's new status is saved before the channel and site are touched, so it is
        // stored even if a later save throws.
        govWxAccount.setEnabled(wxAccountTypeEnum.value);
        govWxAccount.update(loginUser);
        Channel channel = Channel.findById(govWxAccount.getChannelId());
        WebSite webSite = WebSite.findById(govWxAccount.getSiteId());
        // Only ENABLED takes the restore path; every other enum value, including DISABLED, falls
        // into the else branch.
        if (wxAccountTypeEnum == WXAccountTypeEnum.ENABLED) {
            if (channel != null) {
                channel.restore(false);
                channel.save(loginUser);
            }
            if (webSite != null) {
                webSite.restore(false);
                webSite.save(loginUser);
            }
        } else {
            if (channel != null) {
                channel.setDeleted(false);
                channel.save(loginUser);
            }
            if (webSite != null) {
                webSite.setDeleted(false);
                webSite.save(loginUser);
            }
        }
    }
}
