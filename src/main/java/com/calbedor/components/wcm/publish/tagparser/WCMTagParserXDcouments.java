/*
 * Publishes the documents of the current channel together with those of its subchannels down to a
 * configurable depth. getBeanInfo describes the tag's attributes once and keeps the result in a
 * static field. Both content lookups resolve the current folder and build an id list through
 * getChnlIds, which uses getChildren0 to walk LEVEL levels of children. That list goes into an
 * EXISTS subquery over WCMChnlDoc, whose matching documents are opened newest first and wrapped as
 * publish elements. The published lookup keeps only DocStatus=10 rows, while the other accepts any
 * positive status.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 用于将当前对象指定级数下的对象发布出去
 * <p/>
 */
public class WCMTagParserXDcouments extends WCMTagParserDocuments {
    /**
     * Tag descriptor shared by every instance of this parser; it stays null until the first
     * getBeanInfo call fills it.
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;



    /**
     * Builds the descriptor on the first call and returns that same object on later calls, so
     * attribute changes made here only take effect for a freshly loaded class.
     */
    public TagBeanInfo getBeanInfo() {
        if (m_sTagBeanInfo == null) {
            TagBeanInfo tinfo = null;
            TagBeanAttrInfo tai = null;
            tinfo = new TBI();
            tinfo.setName("TRS_XDOCUMENTS");
            tinfo.setDesc("TRS_XDOCUMENTS");
            // The tag body is a template that is rendered for each document found.
            tinfo.setType(TagBeanInfo.BodyType.TAMPLATE);

            tai = new TagBeanAttrInfo();
            tai.setName("ID");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            // Without an ID attribute the tag defaults to OWNER.
            tai.setDefaultValue("OWNER");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("CHILDINDEX");
            tai.setType(TagBeanAttrInfo.Type.INTEGER);
            tai.setDefaultValue("-1");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("CHANNELTYPE");
            tai.setType(TagBeanAttrInfo.Type.INTEGER);
            // CHANNELTYPE is limited to the three listed values and defaults to 0.
            tai.setEnumValue(new String[] { "0", "1", "2" });
            tai.setDefaultValue("0");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("STARTPOS");
            tai.setType(TagBeanAttrInfo.Type.INTEGER);
            tai.setDefaultValue("0");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("NUM");
            tai.setType(TagBeanAttrInfo.Type.INTEGER);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("PAGESIZE");
            tai.setType(TagBeanAttrInfo.Type.INTEGER);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("WHERE");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("ORDER");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("TARGET");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("AUTOMORE");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setEnumValue(new String[]{"true", "false"});
            tai.setDefaultValue("false");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("BEGINMORE");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("ENDMORE");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("MORETEXT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            // The default link text for the "more" link comes from the message bundle under key
            // label1.
            tai.setDefaultValue(I18NMessage.get(WCMTagParserXDcouments.class, "WCMTagParserXDcouments.label1", "更多内容"));
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("MOREEXTRA");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("MORETARGET");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setDefaultValue("_self");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("TRUNCATEDFLAG");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setDefaultValue("...");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("ALINK");//起超链连接作用的属性
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("AUTOFORMAT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("SELECT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);


            tai = new TagBeanAttrInfo();
            // LEVEL is the only attribute this parser adds to the listing; getLevel reads it as an
            // integer to decide how many generations of subchannels are searched.
            tai.setName("LEVEL");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            m_sTagBeanInfo = tinfo;
        }
        return m_sTagBeanInfo;
    }

    /**
     * 重写父类中的该方法，将获取当前目录数据的查询条件变为：选中当前栏目以及下级栏目中有文档的栏目
     */

    protected IPublishElements getPublishedContentsInCurrentFolder(PublishTagContext context, WCMFilter filter) throws WCMException {
        try {
            // When no current folder can be resolved the method returns null instead of an empty
            // element set.
            IPublishFolder currFolder = getCurrFolder(context);
            if (currFolder == null)
                return null;
            // For example, channel 5 with children 6 and 7 and grandchild 8 under 6 yields "5,6,7"
            // for LEVEL 1 and "5,6,7,8" for LEVEL 2.
            String url = getChnlIds(currFolder, getLevel(context));
            StringBuffer sb = new StringBuffer(128);
            sb.append("EXISTS(");
            // Only channel-document links with status 10 count, so documents in other states are
            // left out of this lookup.
            sb.append(" SELECT DocId FROM WCMChnlDoc WHERE DocStatus=10");
            sb.append(" AND ChnlId in(");
            sb.append(url);
            sb.append(") AND WCMChnlDoc.DocId=WCMDocument.DocId");
            sb.append(")");
            // Ordering is by creation time, newest first, with DocId descending to break ties
            // between documents created at the same time.
            WCMFilter myFilter = new WCMFilter("", sb.toString(), "CrTime DESC,DocId DESC");
            // Only the row limit is taken from the caller's filter; its own conditions and
            // ordering are replaced by the subquery and fixed order above.
            if (filter != null)
                myFilter.setMaxRowNumber(filter.getMaxRowNumber());
            Documents docs = new Documents(null);
            // The query runs here, and its result is converted into publish elements on the next
            // line.
            docs.open(myFilter);
            return PublishElementFactory.makeElementsFrom(docs);
        } catch (Exception ex) {
            // The error message names the current folder via getInfo and keeps the original
            // exception as the cause.
            throw new WCMException(I18NMessage.get(WCMTagParserXDcouments.class, "WCMTagParserXDcouments.label2", "获取[") + getCurrFolder(context).getInfo() + I18NMessage.get(WCMTagParserXDcouments.class, "WCMTagParserXDcouments.label3", "]的数据失败!"), ex);
        }
    }

    private int getLevel(PublishTagContext context) throws WCMException {
        // A missing LEVEL gives 1, and zero or negative values are raised to 1, so direct children
        // are always searched.
        int level = context.getAttribute("LEVEL", 1);
        if (level <= 0) level = 1;
        return level;
    }

    private String getChnlIds(IPublishFolder currFolder, int level) throws WCMException {
        StringBuffer sb = new StringBuffer(64);
        // The current folder's own id always comes first, so the IN list is never empty even when
        // nothing else is added.
        sb.append(currFolder.getId());
        //从子搜索出所有子栏目
        BaseChannel channel = (BaseChannel) currFolder.getSubstance();
        if (channel != null) {
            List<BaseChannel> list = new ArrayList<BaseChannel>(10);
            getChildren0(channel, list, level);
            for (BaseChannel ch : list) {
                sb.append(",").append(ch.getId());
            }
        }
        return sb.toString();
    }

    /**
     * Adds all direct children of curr first, then, while level is above 1, recurses into each
     * child with level reduced by one. Level 1 therefore collects only direct children, and level
     * 2 adds grandchildren after them.
     */
    private static void getChildren0(BaseChannel curr, List list, int level) throws WCMException {
        List childList = curr.getChildren(null, 0);
        list.addAll(childList);
        if (level > 1) {
            for (int i = 0; i < childList.size(); i++) {
                BaseChannel child = (BaseChannel) childList.get(i);
                // Null entries are not descended into.
                if (child == null) continue;
                getChildren0(child, list, level - 1);
            }
        }
    }

    /**
     * Mirrors the published lookup above but counts every link with a positive DocStatus, so any
     * document linked with a positive status is listed.
     */
    protected IPublishElements getAllContentsInCurrentFolder(PublishTagContext context, WCMFilter filter) throws WCMException {
        try {
            IPublishFolder currFolder = getCurrFolder(context);
            if (currFolder == null)
                return null;
            String url = getChnlIds(currFolder, getLevel(context));
            StringBuffer sb = new StringBuffer(128);
            sb.append("EXISTS(");
            // DocStatus>0 replaces the exact match on 10 used in the published variant.
            sb.append(" SELECT DocId FROM WCMChnlDoc WHERE DocStatus>0");
            sb.append(" AND ChnlId in(");
            sb.append(url);
            sb.append(") AND WCMChnlDoc.DocId=WCMDocument.DocId");
            sb.append(")");
            WCMFilter myFilter = new WCMFilter("", sb.toString(), "CrTime DESC,DocId DESC");
            if (filter != null)
                myFilter.setMaxRowNumber(filter.getMaxRowNumber());
            Documents docs = new Documents(null);
            docs.open(myFilter);
            return PublishElementFactory.makeElementsFrom(docs);
        } catch (Exception ex) {
            // Failures are reported with the same folder-based message as the published lookup.
            throw new WCMException(I18NMessage.get(WCMTagParserXDcouments.class, "WCMTagParserXDcouments.label2", "获取[") + getCurrFolder(context).getInfo() + I18NMessage.get(WCMTagParserXDcouments.class, "WCMTagParserXDcouments.label3", "]的数据失败!"), ex);
        }
    }

    /**
     * 测试程序
     */
    public static void main(String[] args) {
        try {
            // Loads channel 3, collects two levels of its children and prints how many were found.
            Channel curr = Channel.findById(3);
            List list = new ArrayList(10);
            WCMTagParserXDcouments.getChildren0(curr, list, 2);
            System.out.println(list.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
