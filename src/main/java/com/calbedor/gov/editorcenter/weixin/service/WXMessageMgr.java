/*
 * Implements the message service by persisting messages and their content rows through the
 * platform's persistent objects and filters, taking the acting user from ContextHelper where no
 * user is passed in. Content rows carry a 1-based WXCONTENTORDER that saveCardNews writes and
 * getMaxOrderOfMessageContent reads back. saveMessage passes image fields through
 * getMessageImgField, which copies files into the P0 area before the message is saved.
 * saveWXSchedulePublish creates, moves or deletes the Schedule found for the message under worker
 * type 103. queryMessage builds one filter by merging the filters made by the private helpers with
 * content and optional metadata joins, and getImgStr turns image sources into absolute URLs.
 */
package com.calbedor.gov.editorcenter.weixin.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wechat.service.WXConstants.FlowStatus;
import com.calbedor.components.wechat.service.WXConstants.PubStatus;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessage;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContent;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContents;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessages;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.support.I18NMessageProperties;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class WXMessageMgr implements IWXMessageMgr {

    private static final Logger logger = Logger.getLogger(WXMessageMgr.class);
    /**
     * 定时推送任务ID常量
     */
    private static final int ID_PUBLISH_SCHEDULE = 103;

    /**
     * Created once per manager through DreamFactory by id; queryMessage uses it to find the
     * metadata view bound to a site or channel.
     */
    private IMetaViewEmployerMgr m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById(
            "IMetaViewEmployerMgr");

    @Override
    public int saveCardNews(String sWxId, WXMessage _oWXMessage, List<Integer> _oDocumentIds) throws WCMException {
        User oUser = getLoginUser();
        int WXMessageId = _oWXMessage.getId();
        if (WXMessageId == 0) {
            _oWXMessage.setWxId(sWxId);
            _oWXMessage.setFlowStatus(FlowStatus.DAIBIAN.value);
            _oWXMessage.save();
            // The id only exists after the first save, and the content rows below need it as their
            // foreign key.
            WXMessageId = _oWXMessage.getId();
        } else {
            _oWXMessage.save();
            WCMFilter oFilter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXMESSAGEID = ?", "", "");
            oFilter.addSearchValues(WXMessageId);
            WXMessageContents oWXMessageContents = WXMessageContents.openWCMObjs(oUser, oFilter);
            oWXMessageContents.removeAll(true);
        }
        for (int i = 0; i < _oDocumentIds.size(); i++) {
            Integer currDocumentId = _oDocumentIds.get(i);
            WXMessageContent wxMessageContent = WXMessageContent.createNewInstance();
            wxMessageContent.setWxMessageId(WXMessageId);
            wxMessageContent.setWxDocId(currDocumentId);
            // Orders start at 1, so 0 can stand for "no content" in getMaxOrderOfMessageContent.
            wxMessageContent.setWxContentOrder(i + 1);
            wxMessageContent.save();
        }
        return WXMessageId;
    }

    @Override
    public void changeStatus(WXMessage _WxMessage, int _newStatus) throws ParameterError, WCMException {
        _WxMessage.setFlowStatus(_newStatus);
        _WxMessage.save(getLoginUser());
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    @Override
    public void removeWXMessageContent(User _user, WXMessageContent _wxMessageContent) throws WCMException {
        _wxMessageContent.delete(_user);
    }

    @Override
    public void saveWXMessageContents(User _user, List<WXMessageContent> _wxMessageContents) throws WCMException {
        for (WXMessageContent wxMessageContent : _wxMessageContents) {
            wxMessageContent.save(_user);
        }
    }

    /**
     * Filters on the message id of the passed content object, sorted by order descending, so the
     * first row holds the highest order.
     */
    @Override
    public int getMaxOrderOfMessageContent(User _user, WXMessageContent _wxMessageContent) throws WCMException {
        WCMFilter oFilter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXMESSAGEID = ?", "WXCONTENTORDER desc", "");
        oFilter.addSearchValues(_wxMessageContent.getWxMessageId());
        WXMessageContents oWXMessageContents = WXMessageContents.openWCMObjs(_user, oFilter);
        // getAt(0) yields null when the message has no content rows, so the method returns 0 and a
        // caller adding max+1 starts at order 1.
        WXMessageContent wxMessageContent = (WXMessageContent) oWXMessageContents.getAt(0);
        return wxMessageContent == null ? 0 : wxMessageContent.getWxContentOrder();
    }

    @Override
    public WXMessage saveMessage(WXMessage _oWXMessage) throws WCMException {
        if (null == _oWXMessage) {
            throw new WCMException(I18NMessageProperties.get("WXMessageServiceProvider.parameter.error"));
        }
        if (_oWXMessage.isAddMode()) {
            _oWXMessage.setMultimediaPath(getMessageImgField(_oWXMessage.getMultimediaPath()));
        } else if (_oWXMessage.getNewPropertyAsString("MULTIMEDIAPATH") != null) {
            _oWXMessage.setMultimediaPath(getMessageImgField(_oWXMessage.getNewPropertyAsString("MULTIMEDIAPATH")));
        }
        User oUser = ContextHelper.getLoginUser();
        _oWXMessage.save(oUser);
        return _oWXMessage;
    }

    @Override
    public void saveWXSchedulePublish(WXMessage wxMessage, CMyDateTime _dtSchedulePublishTime)
            throws ParameterError, WCMException {
        User loginUser = getLoginUser();
        if (null == wxMessage) {
            throw new ParameterError(I18NMessageProperties.get("WXMessageServiceProvider.parameter.error"));
        }
        Schedule nSchedule = Schedule.findBySender(ID_PUBLISH_SCHEDULE, wxMessage);
        if (null == nSchedule) {
            // A time counts as absent when it is null or when isNull() reports it empty, and both
            // forms are handled alike in every branch.
            if ((_dtSchedulePublishTime == null) || (_dtSchedulePublishTime.isNull())) {
                if (wxMessage.getPubStatus() == PubStatus.TIMINGPUBLISHED.value) {
                    return;
                }
                throw new ParameterError(I18NMessageProperties.get("WXMessageServiceProvider.parameter.WXpublish"));
            }
            // The schedule is tied to the message as its sender, which lets findBySender locate it
            // on later calls.
            Schedule newSchedule = new Schedule();
            newSchedule.setWorkerType(ID_PUBLISH_SCHEDULE);
            newSchedule.setExeTime(_dtSchedulePublishTime);
            newSchedule.setSender(wxMessage);
            newSchedule.setMode(3);
            String sDesc = I18NMessageProperties.get("WXMessageServiceProvider.modifyTimedPublish", wxMessage.getId());
            newSchedule.setName(sDesc);
            newSchedule.setDesc(sDesc);
            newSchedule.insert(loginUser);
        } else if ((_dtSchedulePublishTime != null) && (!_dtSchedulePublishTime.isNull())) {
            nSchedule.validCanEditAndLock(loginUser);
            // cancelUpdate sits in finally so that it follows validCanEditAndLock whether or not
            // the update succeeds.
            try {
                nSchedule.setExeTime(_dtSchedulePublishTime);
                nSchedule.update(loginUser);
            } finally {
                nSchedule.cancelUpdate(loginUser);
            }
        } else {
            nSchedule.delete(loginUser);
        }
    }

    private String getMessageImgField(String _sFieldValue) throws WCMException {
        // Accepts two formats. One is a JSON array of objects whose APPFILE holds a file name. The
        // other is ";"-separated entries whose first ","-separated part is the file name. A file
        // that is not valid in P0 but is valid in U0 or ST is copied to P0, and its new name
        // replaces the old one. Empty input gives "".
        String sFieldValue = _sFieldValue;
        if (CMyString.isEmpty(sFieldValue)) {
            return "";
        }
        if ((sFieldValue.startsWith("[{")) && (sFieldValue.endsWith("}]"))) {
            JSONArray jsonArray = JSONArray.fromObject(sFieldValue);
            if ((jsonArray == null) || ((jsonArray != null) && (jsonArray.isEmpty()))) {
                return "";
            }
            JSONObject oJsonObject = null;
            // Walks backwards so that remove(i) only shifts entries already visited.
            for (int i = jsonArray.size() - 1; i >= 0; i--) {
                oJsonObject = jsonArray.getJSONObject(i);
                if (oJsonObject == null) {
                    jsonArray.remove(i);
                    continue;
                }
                String sAppendixName = oJsonObject.getString("APPFILE");
                if (CMyString.isEmpty(sAppendixName)) {
                    jsonArray.remove(i);
                    continue;
                }
                if ((!FilesMan.isValidFile(sAppendixName, "P0")) && ((FilesMan.isValidFile(sAppendixName, "U0")) || (
                        FilesMan.isValidFile(sAppendixName, "ST")))) {
                    String sNewValue = FilesMan.getFilesMan().copyWCMFile(sAppendixName, "P0");
                    oJsonObject.put("APPFILE", sNewValue);
                }
            }
            return jsonArray.toString();
        } else {
            // Example: "U0a.jpg,x;P0b.png" copies U0a.jpg to P0, swaps in the new name, keeps the
            // P0 entry as it is, and rejoins the entries with ";".
            String[] sAppendixFileAllNames = sFieldValue.split(";");
            StringBuffer sbNewValue = new StringBuffer();
            for (int i = 0; i < sAppendixFileAllNames.length; i++) {
                String sAppendixFileAllName = sAppendixFileAllNames[i];
                String sAppendixName = sAppendixFileAllName.split(",")[0];
                if ((!FilesMan.isValidFile(sAppendixName, "P0")) && ((FilesMan.isValidFile(sAppendixName, "U0")) || (
                        FilesMan.isValidFile(sAppendixName, "ST")))) {
                    String sNewValue = FilesMan.getFilesMan().copyWCMFile(sAppendixName, "P0");
                    sAppendixFileAllName = sAppendixFileAllName.replaceAll(sAppendixName, sNewValue);
                    sbNewValue.append(sAppendixFileAllName).append(";");
                } else {
                    sbNewValue.append(sAppendixFileAllName).append(";");
                }
            }
            String sNewValues = sbNewValue.toString();
            // Each entry was appended with a trailing ";", so the last separator is cut off here.
            sNewValues = sNewValues.substring(0, sNewValues.lastIndexOf(";"));
            return sNewValues;
        }
    }

    @Override
    public WXMessages queryMessage(BaseChannel siteOrChannel, WCMFilter metaDataFilter, FlowStatus flowStatus,
            PubStatus pubStatus) throws Exception {

        WCMFilter messageFilter = new WCMFilter("XWCMWXMESSAGE", "", "XWCMWXMESSAGE.OPERTIME desc");
        messageFilter.mergeWith(getSiteOrChannelFilter(siteOrChannel));
        messageFilter.mergeWith(getFlowStatusFilter(flowStatus));
        messageFilter.mergeWith(getPubStatusFilter(pubStatus));

        WCMFilter messageContentFilter = new WCMFilter("XWCMWXMESSAGECONTENT",
                "XWCMWXMESSAGE.WXMESSAGEID = XWCMWXMESSAGECONTENT.WXMESSAGEID", "");

        messageFilter.mergeWith(messageContentFilter);
        if (metaDataFilter.getWhere().trim().length() > 0) {

            // With no view, the join goes to WCMDOCUMENT on DOCID; otherwise it goes to the view's
            // table on METADATAID. For example, a null view gives "XWCMWXMESSAGECONTENT.WXDOCID =
            // WCMDOCUMENT.DOCID".
            MetaView view = m_oEmployerMgr.getViewOfEmployer(siteOrChannel);
            String metaTableName = view == null ? "WCMDOCUMENT" : view.getTrueTableName();
            String metaTableField = metaTableName.equalsIgnoreCase("WCMDOCUMENT") ? ".DOCID" : ".METADATAID";
            WCMFilter tempMetaDataFilter = new WCMFilter(metaTableName, "XWCMWXMESSAGECONTENT.WXDOCID = "
                    + metaTableName + metaTableField, "");
            messageFilter.mergeWith(tempMetaDataFilter);
        }
        messageFilter.mergeWith(metaDataFilter);
        return WXMessages.openWCMObjs(ContextHelper.getLoginUser(), messageFilter);
    }

    private WCMFilter getFlowStatusFilter(FlowStatus flowStatus) {
        // A null status returns null, meaning no condition. RECYCLEBIN matches any negative flow
        // status, and other values match exactly.
        if (flowStatus != null) {
            WCMFilter filter = new WCMFilter("XWCMWXMESSAGE", "", "");
            if (FlowStatus.RECYCLEBIN.matches(flowStatus)) {
                filter.setWhere("XWCMWXMESSAGE.FLOWSTATUS < 0");
            } else {
                filter.setWhere("XWCMWXMESSAGE.FLOWSTATUS = ?");
                filter.addSearchValues(flowStatus.value);
            }

            return filter;
        }
        return null;
    }

    private WCMFilter getPubStatusFilter(PubStatus pubStatus) {
        // A null status returns null; any other value matches PUBSTATUS exactly.
        if (pubStatus != null) {
            WCMFilter filter = new WCMFilter("XWCMWXMESSAGE", "", "");
            filter.setWhere("XWCMWXMESSAGE.PUBSTATUS = ?");
            filter.addSearchValues(pubStatus.value);
            return filter;
        }
        return null;
    }

    private WCMFilter getSiteOrChannelFilter(BaseChannel siteOrChannel) {
        // siteOrChannel must not be null. A site matches messages whose node is a channel of that
        // site, through a join on WCMCHANNEL; a channel matches messages whose NODEID equals its
        // id.
        WCMFilter filter = new WCMFilter("XWCMWXMESSAGE", "", "");
        if (siteOrChannel.isSite()) {
            WCMFilter webSiteFilter = new WCMFilter("WCMCHANNEL",
                    "XWCMWXMESSAGE.NODEID = WCMCHANNEL.CHANNELID AND WCMCHANNEL.SITEID = ?", "");
            webSiteFilter.addSearchValues(siteOrChannel.getId());
            filter.mergeWith(webSiteFilter);
        } else {
            filter.setWhere("XWCMWXMESSAGE.NODEID = ?");
            filter.addSearchValues(siteOrChannel.getId());
        }
        return filter;
    }

    @Override
    public String getImgStr(String htmlStr) throws WCMException {
        FilesMan fileMan = FilesMan.getFilesMan();
        Pattern p_img = Pattern.compile("<(img|IMG)(.*?)(/>|></img>|>)");
        Matcher m_img = p_img.matcher(htmlStr);
        boolean result_img = m_img.find();
        if (result_img) {
            while (result_img) {
                String str_img = m_img.group(2);
                Pattern p_src = Pattern.compile("(src|SRC)=(\"|')((W0|U0|ST|N0|P0).*?)(\"|')");
                Matcher m_src = p_src.matcher(str_img);
                if (m_src.find()) {
                    String src = m_src.group(3);
                    String str_src = src.substring(0, 2);
                    if ((str_src.equals("W0")) || (str_src.equals("ST")) || (str_src.equals("U0")) || (
                            str_src.equals("N0")) || (str_src.equals("P0"))) {
                        String imgUrl = WCMServiceHelper.getDomainHost() + fileMan.mapFilePath(src, 1) + src;
                        htmlStr = htmlStr.replace(src, imgUrl);
                        // The string has changed, so the matcher restarts from the beginning.
                        // Rewritten sources now begin with the host and no longer match the src
                        // pattern, which lets the scan move on to the next tag.
                        m_img = p_img.matcher(htmlStr);
                    }
                }
                result_img = m_img.find();
            }
        }
        return htmlStr.toString();
    }

}
