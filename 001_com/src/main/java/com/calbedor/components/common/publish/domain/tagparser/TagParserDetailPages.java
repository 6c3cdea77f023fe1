/*
 * Turns a document body split by TRS_PAGE_SEPARATOR elements into a list of page entries for the
 * TRS_DetailPages tag. findObjects first checks that the upper host is a Document. It then takes
 * one title per page from separatePages and builds one record per page, with the title as Title
 * and the page file name as _RECURL. It also stores the detail page's file name in the page
 * context under DETAIL_PAGENAME. parse renders the list through the base class, and when jslinked
 * is set and the output is one string it appends a gotoPage script built from that stored name.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserDocument;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 详细页分页处理
 */
public class TagParserDetailPages extends BaseTagParser4List {
    /**
     * Page-context key: findObjects stores the detail page file name under it and parse reads it
     * back.
     */
    private static final String DETAIL_PAGENAME = "__DETAIL_PAGENAME__" ;

    /**
     * Descriptor built once by getBeanInfo and then shared by every instance.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    /**
     * Descriptor whose semantic check accepts every use of the tag and writes nothing into the
     * result buffer.
     */
    private class TBI extends TagBeanInfo{
        public void checkSemantic(IPublishFolder _folder, TagItem _tagItem, StringBuffer _sbResult) {
            return ;
        }
    }

    /**
     * @return
     * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser#getBeanInfo()
     */
    public TagBeanInfo getBeanInfo() {
        // On first call, builds the descriptor with two optional attributes: jslinked, and
        // URLISABS, which is limited to true or false and defaults to false.
        if (s_TagBeanInfo == null) {
            TBI tbi = new TBI();
            tbi.setName("TRS_DetailPages");
            tbi.setDesc("TRS_DetailPages");

            TagBeanAttrInfo tbai = new TagBeanAttrInfo();
            tbai.setName("jslinked");
            tbai.setDesc("是否使用JS跳转分页");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("URLISABS");
            tbai.setDesc("是否显示绝对路径");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"true", "false"});
            tbai.setDefaultValue("false");
            tbi.addAttrInfo(tbai);

            s_TagBeanInfo = tbi;
        }
        return s_TagBeanInfo;
    }

    /**
     * 解析分页列表；使用JS跳转时在结果后追加gotoPage脚本。
     * @param _context - the parameter allows access to all variables in the execution of the tag.
     * @return
     * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
     */
    public String[] parse(PublishTagContext _context) throws WCMException {
        String[] result = super.parse(_context);

        //使用JS跳转且只有一个结果时追加跳转脚本
        if (_context.getAttribute("jslinked",false) && result != null && result.length == 1) {
            // The name is the value findObjects put in the page context. makeGotoPage needs it to
            // contain a dot, because it splits the name at the last one.
            String detailPageName = (String) _context.getPageContext().getExtraAttribute(DETAIL_PAGENAME);
            result[0] = result[0] + makeGotoPage(detailPageName);
        }

        return result ;
    }

    /**
     * Builds a script that maps a page index to a file name in the same way as makeUrl: index 0
     * gives the name itself, and any other index inserts _index before the last dot, so
     * detail.html with 2 gives detail_2.html. The ${PAGE_INDEX} text is written out literally, and
     * a call whose index equals it returns false without navigating.
     */
    private String makeGotoPage(String pageName) {
        StringBuffer buff = new StringBuffer(256);
        buff.append("<script>");
        buff.append("function gotoPage(_pageIndex){");
        buff.append("if(_pageIndex==${PAGE_INDEX}){return false;}");
        buff.append("var sUrl=(_pageIndex==0)?'");
        buff.append(pageName);
        buff.append("':'");
        int lastDotIndex = pageName.lastIndexOf('.');
        buff.append(pageName.substring(0,lastDotIndex));
        buff.append("_'+_pageIndex+'");
        buff.append(pageName.substring(lastDotIndex));
        buff.append("';");
        buff.append("window.location.href=sUrl;return false;");
        buff.append("}");
        buff.append("</script>");

        return buff.toString();
    }

    /**
     * @param _context
     * @return
     * @see BaseTagParser4List#findObjects(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
     */
    protected CMSBaseObjs findObjects(PublishTagContext _context) throws WCMException {
        CMSObj host = findHost(_context);
        // For a host that is not a Document, adds a warning with the tag position and returns an
        // empty list, so the publish continues.
        if(!(host instanceof Document)){
            StringBuffer sb = new StringBuffer(256);
            sb.append(_context.getTagItem().getDescWithPos())
              .append(I18NMessage.get(WCMTagParserDocument.class,
                    "TagParserDetailPages.label1", "置标使用的场景不对,"));
            _context.addWarning(sb.toString());
            return new DefaultObjs(null);
        }
        Document document = (Document)host;
        String[] results = separatePages(_context,document.getHtmlContent());
        // A body with no separator has no pages, so the list is empty.
        if(results == null || results.length == 0){
            return new DefaultObjs(null);
        }

        // The cast assumes the upper host is a content element. The file name is what follows the
        // last slash of its URL, so a URL ending in /chan/detail.html gives detail.html.
        IPublishContent content = (IPublishContent) _context.getUpperHost();
        String url = _context.getPathCompass().getHttpUrl(content,0);
        String fileName = url.substring(url.lastIndexOf('/')+1);
        _context.getPageContext().setExtraAttribute(DETAIL_PAGENAME,fileName);

        boolean zJsLinked = _context.getAttribute("jslinked", false);

        boolean bURLisAbs = _context.getAttribute("URLISABS",false);
        // Everything up to and including the last slash. It is put in front of each link only when
        // URLISABS is true.
        String sPatentLink = url.substring(0, url.lastIndexOf('/')+1);
        DefaultObjs currObjs = new DefaultObjs(null,results.length,1);
        int len=results.length;
        for(int i=0;i<len;i++){
            DefaultObj obj = new DefaultObj();
            obj.setProperty("Title",results[i],false);
            // Page i gets its link from makeUrl. Ids are 1000 plus the index, so page 0 has id
            // 1000 and page 3 has id 1003.
            String sCurrLink = (String) makeUrl(fileName, i, zJsLinked);
            obj.setProperty("_RECURL",bURLisAbs?sPatentLink+sCurrLink:sCurrLink,false);
            obj.setId(1000+i);
            obj.setAddMode(false);
            currObjs.addElement(obj);
        }

        return currObjs;
    }

    protected TagItem m_tagItem;
    /**
     * Returns a javascript call to gotoPage when jslinked is set, the bare file name for page 0,
     * and otherwise the name with _index before the last dot, e.g. detail.html and 1 give
     * detail_1.html.
     */
    private Object makeUrl(String fileName, int pageIndex, boolean zJsLinked) {
        if (zJsLinked) {
            return "javascript:void(gotoPage(" + pageIndex + "));";
        } else if(pageIndex == 0){
            return fileName;
        } else {

            int lastDotIndex = fileName.lastIndexOf('.');
            return fileName.substring(0,lastDotIndex)+'_'+pageIndex+fileName.substring(lastDotIndex);
        }
    }

    Logger m_logger = Logger.getLogger(TagParserDetailPages.class);
    /**
     * Collects page titles in document order. The first separator gives its firstPageTitle and
     * then its pageTitle, and each later separator gives its pageTitle, so n separators yield n+1
     * titles. Empty text, or text with no separator, yields an empty array.
     */
    public String[] separatePages(PublishTagContext _context, String _sText) {
        if(CMyString.isEmpty(_sText)){
            return new String[0];
        }

        HtmlElementFinder finder = new HtmlElementFinder(_sText);
        String tagName="TRS_PAGE_SEPARATOR";
        ArrayList pages = new ArrayList();
        HtmlElement page = null;
        boolean zFirst = true;
        while((page=finder.findNextElement(tagName,true))!=null){
            if(zFirst) {
                zFirst = false;
                pages.add(CMyString.showEmpty(page.getAttributeValue("firstPageTitle")));
            }
            pages.add(CMyString.showEmpty(page.getAttributeValue("pageTitle")));
        }

        String[] result = new String[pages.size()];
        pages.toArray(result);
        return result;
    }

    /**
     * 始终视为有效。
     * @param _context
     * @return
     * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#isValidate(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
     */
    protected boolean isValidate(PublishTagContext _context) throws WCMException {
        // Returning true means the tag runs in every context; findObjects reports a wrong host as
        // a warning instead.
        return true;
    }

    /**
     * Throws error 234 when the context has no upper host; otherwise returns the object that the
     * host wraps.
     */
    protected CMSObj findHost(PublishTagContext _context) throws WCMException {
        IPublishElement content = _context.getUpperHost();
        if (content == null) {
            throw new WCMException(234,
                    "Upper host object required in tag context!");
        }
        return content.getSubstance();
    }
}
