/*
 * Serves AJAX requests on InfoView registration documents. Plain and recycle queries both go
 * straight to InfoViewNewQueryHelper, and the recycle query differs only by setting FromRecycle
 * first. findById resolves an optional site or channel from the request, takes the InfoView ID
 * from the channel when none is given, and loads the document with the requested select fields. It
 * then checks rights before returning the document: through the workflow when FlowDocId is
 * present, otherwise through the document's browse right.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.helper.InfoViewNewQueryHelper;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewDocument;
import com.calbedor.components.infoview.persistent.InfoViewDocuments;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

/**
 * 信息视图API的Service，主要用于操作信息视图的登记单
 * 
 */
public class InfoViewDocumentServiceProvider implements
        ISelfDefinedServiceProvider,IQueryServiceProvider,IFindByIdServiceProvider
{
    private static final Logger LOG = Logger.getLogger(InfoViewDocumentServiceProvider.class);

    public InfoViewDocuments queryRecycle(MethodContext oMethodCtx) throws Exception{
        // FromRecycle is set on the shared context before delegating and stays on it afterwards;
        // it is the only difference from query.
        oMethodCtx.setValue("FromRecycle", 1);
        return InfoViewNewQueryHelper.queryData(oMethodCtx);
    }

    public Object query(MethodContext oMethodCtx) throws Throwable{
        return InfoViewNewQueryHelper.queryData(oMethodCtx);
    }



    /**
     * 获取当前登录用户
     * 
     * @return 当前登录用户对象
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }

    /**
     * 返回制定的登记单对象<br>
     * oMethodCtx 上下文中的参数：
     * <ul>
     * <li>SiteID ：查询指定的站点对象</li>
     * <li>ChannelId ：查询指定的栏目对象</li>
     * </ul>
     * 
     * @param oMethodCtx
     */
    public Object findById(MethodContext oMethodCtx) throws Throwable
    {
        // 获取当前登录用户
        User oLoginUser = getLoginUser();
        // 获取参数，使用兼容老版本的方式（例如提供SiteId）指定当前检索的所在站点
        BaseChannel channel = makeCurrChannelOrSite(oMethodCtx);
        
        int nViewId = oMethodCtx.getValue("InfoViewId", 0);
        
        // Without an explicit InfoViewId, a Channel's bound InfoView supplies the ID. A WebSite, a
        // null channel, or a channel with no InfoView leaves the ID at 0.
        if ( (nViewId == 0) && (channel instanceof Channel) )
        {
        	InfoView infoView = InfoViewHelper.getInfoView( (Channel) channel );
        	if ( infoView != null )
        		nViewId = infoView.getId();
        }

        // 如果该方法以查询方法的形式提供，意味着具有更好的灵活性，可以指定多个字段的查询
        InfoViewDocument oInfoViewDoc = InfoViewDocument.findById(channel,
                oMethodCtx.getObjectId(), 
                oMethodCtx
                        .getValue("ChnlDocSelectFields"), oMethodCtx.getValue(
                        "DocumentSelectFields"), nViewId,oMethodCtx
                        .getValue("InfoViewSelectFields"));
        
        // 登记单不存在时返回null
        if (oInfoViewDoc == null)
        {
            // A missing document returns null before any rights check runs.
            return null;
        }
        // for 动态表单待审箱，根据流程参数查询关联文档，流程参数设置在oMethodContext中
        int flowDocId = oMethodCtx.getValue("FlowDocId", 0);
        // The workflow branch needs both a positive FlowDocId and a positive object ID, and it
        // validates against the document behind the registration record. Otherwise browse right 34
        // is checked, and a failure message names the user, the channel and the record ID.
        if (flowDocId > 0 && oMethodCtx.getObjectId() > 0)
        {
            // 待审动态表单的时候，校验工作流权限，根据工作流流程参数，查询关联文档
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser,Document.findById(oInfoViewDoc.getDocId()), flowDocId, -1, I18NMessage.get(
                    InfoViewDocumentServiceProvider.class,
                    "InfoViewDocumentServiceProvider.label1", "查看"));
        }
        else
        {
            // 判断该用户对该登记单是否有浏览权限(34)
            if (!oInfoViewDoc.hasRight(oLoginUser, 34))
				throw new WCMException(I18NMessage
						.get(InfoViewDocumentServiceProvider.class,
								"InfoViewDocumentServiceProvider.label2",
								"对不起，您[")
						+ oLoginUser.getName()
						+ I18NMessage
								.get(InfoViewDocumentServiceProvider.class,
										"InfoViewDocumentServiceProvider.label3",
										"]没有权限在(")
						+ channel
						+ I18NMessage
								.get(InfoViewDocumentServiceProvider.class,
										"InfoViewDocumentServiceProvider.label4",
										")上执行[浏览文档]操作！[RecId=")
						+ oInfoViewDoc.getId() + "]");
        }
         
        // The guard skips building the debug string when debug logging is off.
        if(LOG.isDebugEnabled()){
        	LOG.debug("infoviewdoc find: "+oInfoViewDoc);
        }
        
        return oInfoViewDoc;
    }
    
    /**
     * 根据参数要求，返回当前的站点或栏目：
     * <ul>
     * <li>兼容老版本，可以通过 SiteID 指定一个站点</li>
     * <li>通过 ChannelId 指定一个栏目</li>
     * <li>两者都未指定时返回 null，同时指定时抛出异常</li>
     * </ul>
     * 
     * @param oMethodContext
     *            上下文
     * @return 当前的站点或栏目
     * @throws WCMException
     */
    private BaseChannel makeCurrChannelOrSite(MethodContext oMethodContext)
            throws WCMException
    {
        // 通常情况下，最终会根据当前参数指定的内容，最终查询出一个栏目对象， ChannelId明确指定了栏目ID
        int siteId = oMethodContext.getValue("SiteID", 0);
        int channelId = oMethodContext.getValue("ChannelId", 0);
        // Returns null when neither ID is positive, and findById then loads the document without a
        // site or channel.
        if (siteId <= 0 && channelId <= 0)
            return null;
        // 如果同时提供了栏目和站点的参数，会导致条件混乱
        if (siteId > 0 && channelId > 0)
            throw new WCMException(
                    I18NMessage
                            .get(
                                    InfoViewDocumentServiceProvider.class,
                                    "InfoViewDocumentServiceProvider.label5",
                                    "指定的参数有误！同时指定了站点ID[")
                            + siteId
                            + I18NMessage
                                    .get(
                                            InfoViewDocumentServiceProvider.class,
                                            "InfoViewDocumentServiceProvider.label6",
                                            "]和栏目ID[") + channelId + "]!");
        BaseChannel channel = null;
        if (siteId > 0)
        {
            channel = WebSite.findById(siteId);
            // 为了兼容老版本的逻辑，栏目为 null
        }

        // At most one branch runs, because both IDs being positive was rejected above. Only a
        // channel lookup is also cached in the context under CurrChannel.
        if (channelId > 0)
        {
            channel = Channel.findById(channelId);
            oMethodContext.putContextCacheData("CurrChannel", channel);
        }

        // A positive ID that matches nothing is an error. For example, SiteID 5 with no such site
        // reports ID=5 for the site and 0 for the channel.
        if (channel == null)
            throw new WCMException(
                    I18NMessage
                            .get(
                                    InfoViewDocumentServiceProvider.class,
                                    "InfoViewDocumentServiceProvider.label7",
                                    "指定的参数有误！没有找到指定的站点[ID=")
                            + siteId
                            + I18NMessage
                                    .get(
                                            InfoViewDocumentServiceProvider.class,
                                            "InfoViewDocumentServiceProvider.label8",
                                            "]或栏目[ID=") + channelId + "]!");
        return channel;
    }

}
