/*
 * Renders a layout tag as one HTML string. findLayout resolves the layout by id, then by name, and
 * otherwise builds one in memory from Ratio and RatioType. getChildrenHtml parses each child tag
 * of the layout in order. parse places one child's output into each column, fills remaining
 * columns with a placeholder, and formats the generated layout template with those cells.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.widget.ILayoutGenerator;
import com.calbedor.components.common.publish.widget.ILayoutMgr;
import com.calbedor.components.common.publish.widget.Layout;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title:布局的置标解析器
 * </p>
 *
 */
public class WCMTagParserLayout extends BaseTagParser {
    /**
     * Created through the factory when the parser is constructed. It is used for name lookup and
     * validation.
     */
    ILayoutMgr m_oLayoutMgr = (ILayoutMgr) DreamFactory.createObjectById("ILayoutMgr");

    @Override
    public TagBeanInfo getBeanInfo() {
        // Built once and cached in a static field shared by all instances.
        if (s_TagBeanInfo == null) {
            // 名称
            TagBeanInfo tagbeaninfo = new TBI();
            tagbeaninfo.setName("TRS_Layout");
            tagbeaninfo.setDesc("TRS_Layout");
            tagbeaninfo.setType(TagBeanInfo.BodyType.IGNORE);

            // 属性ID
            TagBeanAttrInfo tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("ID");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);

            // 属性NAME
            tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("NAME");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);

            // 属性比例
            tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("RATIO");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);

            // 属性比例类型
            tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("RATIOTYPE");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.INTEGER);
            // RATIOTYPE defaults to the fixed ratio type when the tag omits it.
            tagbeanattrinfo.setDefaultValue(String.valueOf(Layout.RATIO_TYPE_FIXED));
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);
            s_TagBeanInfo = tagbeaninfo;
        }
        return s_TagBeanInfo;
    }

    private static TagBeanInfo s_TagBeanInfo = null;

    /**
     * The semantic check is empty, so no attribute combination is rejected at check time.
     */
    private class TBI extends TagBeanInfo {
        public TBI() {
        }

        @Override
        public void checkSemantic(IPublishFolder currFolder, TagItem tagitem, StringBuffer errorinfo) {
            // 不需要判断
        }
    }

    private ILayoutGenerator m_oLayoutGenerator = (ILayoutGenerator) DreamFactory.createObjectById("ILayoutGenerator");

    public String[] parse(PublishTagContext context) throws WCMException {
        // findLayout either returns a layout or throws, so the column count below is always
        // available.
        Layout oLayout = findLayout(context);// 查找布局

        // One cell per layout column; child tags beyond the column count are not placed.
        String[] cellHtmls = new String[oLayout.getColumns()];

        String[] sContent = getChildrenHtml(context);
        System.arraycopy(sContent, 0, cellHtmls, 0, Math.min(sContent.length, cellHtmls.length));

        // The placeholder loop starts after the last child. For example, 3 columns with 2 children
        // give one placeholder in cell 2, and 5 children give none.
        for (int i = sContent.length; i < cellHtmls.length; i++) {
            // 模拟一个新的单元格的模版情况

            cellHtmls[i] = "<div class='c-empty-column'>点击添加资源</div>";

        }

        // The two flags are passed to the generator as they stand. The cell strings then fill the
        // returned template through CMyString.format.
        String sTemplate = m_oLayoutGenerator.generateHtml(oLayout, true, true);// 自动生成模板

        // The whole layout is returned as a single-element array.
        return new String[] { CMyString.format(sTemplate, cellHtmls) };
    }

    /**
     * 获取元素的子元素转化为va_args的默认值
     * 
     * @param context
     * @return
     * @throws WCMException
     */
    private String[] getChildrenHtml(PublishTagContext context) throws WCMException {
        List argsList = new ArrayList();
        TagItem el = context.getTagItem();
        List children = el.getChildren();
        // With no children the result is empty, so every column gets the placeholder.
        if (children == null || children.size() == 0) {
            // 没有子元素，返回空数组
            return new String[0];
        }
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Object currNode = children.get(i);
            // Text nodes are skipped, so only child tags take up columns and text between tags
            // does not shift positions.
            if (currNode instanceof String) {
                // 简单内容，跳过
                continue;
            }
            TagItem childEl = (TagItem) currNode;
            String[] result = TagParseHelper.parseItem(childEl, context);
            // Only the first string of a child's output is kept. A null result still occupies its
            // position, so later children stay in their columns.
            argsList.add(result != null ? result[0] : null);
        }
        return (String[]) argsList.toArray(new String[0]);
    }

    /**
     * 查找布局
     * 
     * @param context
     * @return
     * @throws WCMException
     */
    private Layout findLayout(PublishTagContext context) throws WCMException {
        // 通过ID查找
        int nLayoutId = context.getAttribute("id", 0);
        if (nLayoutId != 0) {
            Layout layout = Layout.findById(nLayoutId);
            if (layout != null) {
                return layout;
            }
        }
        // 通过name查找
        String sName = context.getAttribute("name");
        if (!CMyString.isEmpty(sName)) {
            // The name is looked up for the logged-in user.
            Layout layout = m_oLayoutMgr.findLayoutByName(ContextHelper.getLoginUser(), sName);
            if (layout != null) {
                return layout;
            }
        }
        // 通过ratio/ratioType构造
        String sRatio = context.getAttribute("Ratio");
        // This throws only when id and name both fail to resolve and Ratio is empty.
        if (CMyString.isEmpty(sRatio)) {
            throw new WCMException("没有传入有效的布局id[" + nLayoutId + "]或name[" + CMyString.showNull(sName) + "]或Ratio["
                    + CMyString.showEmpty(sRatio) + "]属性");
        }
        int sRatioType = context.getAttribute("RatioType", Layout.RATIO_TYPE_FIXED);
        // The column count is the number of parts the ratio splits into on RATIO_SEPERATE, a
        // regex. For example, a ratio with two separators gives 3 columns. Java's split drops
        // trailing empty parts.
        int nColumns = sRatio.split(Layout.RATIO_SEPERATE).length;
        Layout oLayout = Layout.createNewInstance();
        oLayout.setColumns(nColumns);
        oLayout.setRatio(sRatio);
        oLayout.setRatioType(sRatioType);
        // The constructed layout is validated but not saved here.
        m_oLayoutMgr.validate(oLayout);// 验证该布局的有效性
        return oLayout;
    }
}
