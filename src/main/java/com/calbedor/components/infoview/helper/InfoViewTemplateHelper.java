/*
 * Renders info view documents and template snippets through the publishing pipeline.
 * generateContent builds a page context for the DocumentId document and picks a template. With
 * UseDetailTemp it uses the document's detail template; otherwise it uses a template named
 * "prefix_infoViewId", taking the id from InfoViewId or from the first info view used by
 * ChannelId. It then generates all pages and returns the one chosen by Page. getContent instead
 * parses a supplied template text against a channel's context and returns the first resulting
 * segment. The employ manager is created once through DreamFactory and kept in a static field.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import java.util.List;

public class InfoViewTemplateHelper {

    /**
     * Default prefix for template names, so info view 12 maps to "detail_12".
     */
    private static final String DEFAULT_INFOVIEW_TEMP_PREFIX = "detail";

    private static InfoViewEmployMgr m_oIVEmployMgr = null;

	/**
	 * 获取自定义表单广泛应用的管理类。
	 *
	 * @return自定义表单广泛应用的管理类。
	 */
	private static InfoViewEmployMgr getInfoViewEmployMgr()
	{
		if (m_oIVEmployMgr == null)
		{
			// Created on first use by its factory id and cached for later calls.
			m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory
					.createObjectById("InfoViewEmployMgr");
		}
		return m_oIVEmployMgr;
	}

    /**
	 * 获得页面元素常规主内容。其中，以页面元素ID为PageId的页面元素，所生成主内容的页号由Page参数确定。
	 *
	 * @param _oContext
	 *            --方法上下文对象。
	 * @param _currUser
	 *            --访问者对象。
	 * @return 生成的主内容。
	 * @throws WCMException
	 */
	public static String generateContent(MethodContext _oContext, User _currUser)
			throws WCMException
	{
		// 1.创建页面元素的上下文环境对象。
		PublishPageContext pageContext = buildPageContext(_oContext);
		if (pageContext == null){
			return null;
		}
		// 2.获取生成主内容的模板。
		Template template = getTemplate(_oContext, pageContext, _currUser);
		// A named template that does not exist gives null here, whereas the detail-template path
		// throws instead.
		if (template == null){
			return null;
		}
		// 3.按模板生成主内容。
		String[] aContents = PageGenerator.generateContent(pageContext,
				template);
		if (aContents == null){
			return null;
		}
		// 4.根据传入参数Page的值，返回对应页号的内容。若页号不正确，则通常是指第一页。
		int nPageNum = _oContext.getValue("Page", 1);
		// Out-of-range page numbers fall back to the first page, e.g. with 3 pages Page=5 or
		// Page=0 gives page 1, and Page=2 gives aContents[1].
		if ((nPageNum > aContents.length) || (nPageNum < 1)){
			nPageNum = 1;
		}
		// After the clamp above nPageNum is at least 1, so the page index is nPageNum - 1.
		if (nPageNum >= 1){
			return aContents[nPageNum - 1];
		}
		return null;
	}

    /**
	 * 构建页面元素的上下文环境对象。
	 *
	 * @param _oContext
	 *            --方法上下文对象。
	 * @return页面元素的上下文环境对象。
	 * @throws WCMException
	 */
	private static PublishPageContext buildPageContext(MethodContext _oContext)
			throws WCMException
	{
		// With DocumentId missing the id is 0; the element found is cast to IPublishContent, and
		// its folder becomes the task's folder.
		int nDocumentId = _oContext.getValue("DocumentId", 0);
		IPublishContent content = (IPublishContent) PublishElementFactory
				.lookupElement(Document.OBJ_TYPE, nDocumentId);

		PublishTaskContext taskContext = new PublishTaskContext(null, content
				.getFolder());
		PublishPageContext pageContext = new PublishPageContext(content,
				taskContext);
		return pageContext;
	}

	public static Template getDetailTemplate(PublishPageContext _pageContext)
			throws WCMException
	{
		IPublishContent content = (IPublishContent) _pageContext
				.getPageElement();
		// This changes the page element itself, so the same pageContext later passed to
		// PageGenerator carries the real-home folder.
		content.setFolder(content.getRealHome());

		Template template = content.getDetailTemplate();
		if (template == null)
		{
            // The label text begins with "]", closing the bracket opened around the content's
            // substance.
            throw new WCMException("[" + content.getSubstance() + I18NMessage.get(InfoViewTemplateHelper.class, "InfoViewTemplateHelper.label1", "]没有设置细览模板！"));
		}
		return template;
	}

	 /**
     * 按照以下规则获取模板： 1、从参数中获取InfoViewId,如果大于0则使用InfoViewId计算模板的名称。
     * 2、否则从参数中获取ChannelId，取该栏目所用的第一个表单的InfoViewId 3、取不到InfoViewId报错。
     * 4、计算模板名称。
     *
     * @param _oContext
     *            --方法上下文对象。
     * @param _pageContext
     *            --详细页面访问的上下文对象。
     * @param _currUser
     *            --当前访问者。
     * @return生成的表单模板对象。
     * @throws WCMException
     */
    private static Template getTemplate(MethodContext _oContext,
            PublishPageContext _pageContext, User _currUser) throws WCMException
    {
        // 1.尝试获取InfoViewId的值。
        int nInfoViewId = _oContext.getValue("InfoViewId", 0);
        // A missing or non-positive InfoViewId falls back to the channel lookup; if neither id is
        // positive, error 10 is thrown.
        if (nInfoViewId <= 0)
        {
            // 2.1.尝试获取ChannelId的值。
            int nChannelId = _oContext.getValue("ChannelId", 0);
            if (nChannelId <= 0)
            {
                throw new WCMException(10,
                        I18NMessage.get(InfoViewTemplateHelper.class, "InfoViewTemplateHelper.label2", "参数不正确，未传入InfoViewId/ChannelId，或传入的值无效！"));
            }
            // 2.2.尝试获取表单列表。
            List lstInfoViews = getInfoViewEmployMgr().getEmployedInfoViews(
                    Channel.OBJ_TYPE, nChannelId);
            InfoView oInfoView = null;
            if ((lstInfoViews != null) && (lstInfoViews.size() > 0))
            {
                // Only the first info view in the list is used, even when the channel uses
                // several.
                oInfoView = (InfoView) lstInfoViews.get(0);
            }
            // 2.3.均未获取到，则报错。
            if (oInfoView == null)
            {
                throw new WCMException(10,
                        I18NMessage.get(InfoViewTemplateHelper.class, "InfoViewTemplateHelper.label3", "参数不正确，传入的ChannelId值无效或者栏目不是自定义表单栏目！"));
            }
            // 2.4.若获取到，则取第一个表单对象的id值。
            nInfoViewId = oInfoView.getId();
        }
        // 3.获取需要使用的模板对象。
        Template template = null;
        // Defaults to false, so the named info view template is the usual path.
        boolean bUseDetailTemp = _oContext.getValue("UseDetailTemp", false);

        // 4.判断是按照详细页面访问还是自定义表单访问获得。
        if (bUseDetailTemp) // 如果用户使用详细页面访问的方式获得，则使用默认的方法得到
        {
            template = getDetailTemplate(_pageContext);
        }
        else
        // 否则按照自定义表单的规则获得
        {
            Templates oTemplates = Templates.openWCMObjs(_currUser, null);

            // A caller prefix such as "list" with info view 7 looks up "list_7"; a missing prefix
            // uses "detail".
            String sTempIVType = CMyString.showNull(_oContext.getValue("TempNamePrefix"), DEFAULT_INFOVIEW_TEMP_PREFIX);

            String sTempName = getTempName(sTempIVType, nInfoViewId);
            template = oTemplates.findByName(sTempName);
        }
        return template;
    }

    /**
     * 返回用户指定表单模板名称前缀的表单名称
     *
     * @param _tempIVType
     * @param _infoViewId
     * @return
     */
    private static String getTempName(String _tempIVType, int _infoViewId)
    {
        return _tempIVType + "_" + _infoViewId;
    }

    /**
     * 按栏目的上下文环境解析模板，返回解析后的第一段内容。
     *
     * @param nChannelId：
     *            直接制定的栏目ID
     * @param sTemplateContent
     *            ：模板文件的内容
     * @return解析好的内容
     * @throws WCMException
     */
    public static String getContent(int nChannelId, String sTemplateContent,
            String sKey) throws WCMException
    {
        // 1.创建元素的上下文环境对象。
        PublishPageContext pageContext = buildPageContext(nChannelId);

        String[] aContents = null;
        // buildPageContext runs before this try, so its exceptions pass through unwrapped;
        // anything thrown while parsing is wrapped as error 237 with the template text in the
        // message.
        try
        {
            TagDocument tagDoc = TagDocumentReader.read(sTemplateContent);
            if (tagDoc == null)
            {
                return null;
            }
            PublishTagContext tagContext = new PublishTagContext(pageContext);
            aContents = TagParseHelper.parseItems(tagDoc.getItems(), tagContext);
            // Both a null result and an empty array give null; only the first segment is returned,
            // even when there are more.
            if ((aContents == null) || (aContents.length < 1))
            {
                return null;
            }
            return aContents[0];
        }
        catch (Exception ex)
        {
            throw new WCMException(
                    237, I18NMessage.get(InfoViewTemplateHelper.class, "InfoViewTemplateHelper.label4", "获得应用模板取得文件内容失败:'") + sTemplateContent
                            + ")'", ex);
        }
    }

    /**
     * 构建页面元素的上下文环境对象。
     *
     * @param nChannelId
     *            --栏目ID。
     * @return页面元素的上下文环境对象。
     * @throws WCMException
     */
    private static PublishPageContext buildPageContext(int nChannelId)
            throws WCMException
    {
        // The channel element is used without a cast, because PublishPageContext is given an
        // IPublishElement here.
        IPublishElement element = PublishElementFactory.lookupElement(
                Channel.OBJ_TYPE, nChannelId);

        PublishTaskContext taskContext = new PublishTaskContext(null, element
                .getFolder());
        PublishPageContext pageContext = new PublishPageContext(element,
                taskContext);
        return pageContext;
    }
}
