/*
 * Lists the keywords of one or more sites. makeCurrObj collects sites either from the channels
 * employed by the metadata view named in VIEWID, or from the enclosing channel. findObjects turns
 * those sites into a list of ids. getAllKeyWords then queries keywords whose SITEID is in that
 * list and wraps each one as a DefaultObj, which the list base class renders.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.components.wcm.resource.Keyword;
import com.calbedor.components.wcm.resource.Keywords;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: 《TRS_Keywords》的解析类</p>
 * 返回相关站点下的所有关键字。
 * 
 */

public class WCMTagParserKeyWords extends BaseTagParser4List {
    /**
     * Assigned only on the VIEWID path of makeCurrObj.
     */
    private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

    /**
     * Shared by all instances and filled on the first getBeanInfo call.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    /**
     * 获取到TagBeanInfo，提供关键字的解析.
     */
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanInfo tagbeaninfo = null;

            //名称
            tagbeaninfo = new TBI();
            tagbeaninfo.setName("TRS_KeyWords");
            tagbeaninfo.setDesc("TRS_KeyWords");
            tagbeaninfo.setType(TagBeanInfo.BodyType.IGNORE);

            //添加ID属性
            TagBeanAttrInfo tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("ID");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);

            tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("VIEWID");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.NUMBER);
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);

            s_TagBeanInfo = tagbeaninfo;
        }
        return s_TagBeanInfo;
    }

    /**
     * The semantic check is empty, so tag attributes are never rejected at check time.
     */
    private class TBI extends TagBeanInfo {
        public TBI() {
        }

        public void checkSemantic(IPublishFolder currFolder, TagItem tagitem, StringBuffer errorinfo) {

        }
    }

    /**
     * 根据视图或当前栏目获取站点集合
     */
    private Map makeCurrObj(PublishTagContext context) throws WCMException {
        Map o_ReObj = null;
        BaseChannel o_CurrChnl = null;
        o_ReObj = new HashMap();
        //是否通过视图上下文获取站点集合
        int nViewId = context.getAttribute("VIEWID", 0);
        if (nViewId != 0) {// 如果能得到视图,则根据视图得到站点
            m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

            MetaView o_View = MetaView.findById(nViewId);
            Channels chnls = m_oMetaViewEmployerMgr.getEmployers(o_View, null);
            for (int i = 0; i < chnls.size(); i++) {
                Channel o_Chnl = (Channel) chnls.getAt(i);
                // Keys run SITE0 to SITEn-1 in channel order, one per channel. Two channels of the
                // same site give the same site twice, and its id then repeats in the IN list,
                // which does not change which rows match.
                o_ReObj.put("SITE" + i, o_Chnl.getSite());
            }
        } else {
            //获取栏目实体
            o_CurrChnl = WCMTagParserHelper.findFolderHost(context.getTagItem(), context, false);
            if (o_CurrChnl != null) {
                o_ReObj.put("SITE0", o_CurrChnl.getSite());
            }
        }
        // The map is empty when the view has no employing channels or no enclosing channel is
        // found. This is reported as an exception rather than an empty list.
        if (o_ReObj.isEmpty()) {
            throw new WCMException("没有知道Id或ViewId属性或指定的值不符合要求");
        }
        return o_ReObj;
    }

    

    /**
     * 查找相关站点下的关键字
     */
    protected CMSBaseObjs findObjects(PublishTagContext context) throws WCMException {
        HashMap outParams = (HashMap) makeCurrObj(context);

        // Reading keys SITE0 up to size-1 relies on makeCurrObj's contiguous numbering. For
        // example, three channels give keys SITE0 to SITE2 and an array of three ids.
        int[] nSiteId = new int[outParams.size()];
        for (int i = 0; i < outParams.size(); i++) {
            nSiteId[i] = ((WebSite) outParams.get("SITE" + i)).getId();
        }

        // The ids are joined into one string, which getAllKeyWords inserts into the IN clause.
        return getAllKeyWords(context, CMyString.join(nSiteId, null));

    }

    /**
     * 查找指定站点对应的关键字
     */
    private CMSBaseObjs getAllKeyWords(PublishTagContext context, String nSiteIds) throws WCMException {
        CMSBaseObjs returnObjs = null;

        //筛选出指定站点下的关键字
        Keywords keyWords = null;
        WCMFilter filter = new WCMFilter();
        // The clause text is built only from the integer site ids produced in findObjects.
        filter.setWhere("SITEID IN (" + nSiteIds + ")");
        // Keywords are opened as the logged-in user.
        keyWords = Keywords.openWCMObjs(ContextHelper.getLoginUser(), filter);

        DefaultObjs objs = DefaultObjs.createNewInstance(ContextHelper.getLoginUser());
        for (int i = 0; i < keyWords.size(); i++) {
            Keyword keyword = null;
            DefaultObj o_DefaultObj = null;
            keyword = (Keyword) keyWords.getAt(i);
            o_DefaultObj = new DefaultObj();
            //处理属性
            o_DefaultObj.setProperties(keyword.getProperties());
            o_DefaultObj.setId(keyword.getId());
            o_DefaultObj.setAddMode(false);
            objs.addElement(o_DefaultObj);
        }

        returnObjs = objs;
        return returnObjs;
    }

    /**
     * No extra validation is done, so the list is always built.
     */
    protected boolean isValidate(PublishTagContext context) throws WCMException {
        return true;
    }
}
