/*
 * Declares the service contract for messages and their ordered content entries: saving, removing
 * and ordering content entries, building a card-news message from document ids, changing flow
 * status, saving a message, scheduling timed publishing, querying messages under a site or channel
 * by flow and publish status, and rewriting image sources inside HTML. Most operations report
 * failures as WCMException; status change and scheduling can also raise ParameterError, and the
 * query throws Exception.
 */
package com.calbedor.gov.editorcenter.weixin.service;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wechat.service.WXConstants;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessage;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContent;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessages;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.util.List;

public interface IWXMessageMgr {

    void removeWXMessageContent(User _user, WXMessageContent _wxMessageContent) throws WCMException;

    void saveWXMessageContents(User _user, List<WXMessageContent> _wxMessageContents) throws WCMException;

    int getMaxOrderOfMessageContent(User _user, WXMessageContent _wxMessageContent) throws WCMException;

    /**
     * Returns the message id, which is newly assigned when the passed message had none.
     */
    int saveCardNews(String wxId, WXMessage _oWXMessage, List<Integer> _oDocumentIds) throws WCMException;

    void changeStatus(WXMessage _WxMessage, int _newStatus) throws ParameterError, WCMException;

    WXMessage saveMessage(WXMessage _oWXMessage) throws WCMException;

    void saveWXSchedulePublish(WXMessage _wxMessage, CMyDateTime _dtSchedulePublishTime)
            throws ParameterError, WCMException;

    WXMessages queryMessage(BaseChannel siteOrChannel, WCMFilter metaDataFilter, WXConstants.FlowStatus flowStatus,
            WXConstants.PubStatus pubStatus) throws Exception;

    String getImgStr(String htmlStr) throws WCMException;
}
