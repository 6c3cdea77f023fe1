/*
 * Builds a tree of navigation nodes in memory and renders it as nested HTML with indent lines,
 * expand/collapse junction images, item icons, optional checkbox or radio inputs and JavaScript
 * hooks into a client-side array m_arTRSTrees indexed by the tree index. A node built with a
 * parent appends itself to that parent's child list and fixes its depth and sibling position at
 * that moment. toHTML then recurses depth-first through the children. Each node's images come from
 * its own flags, from its ancestors' isLast answers and from one static table that maps summed bit
 * keys to image paths. Because isLast compares a stored position with the parent's current child
 * count, a tree rendered before all siblings are added marks the wrong sibling as last. main
 * builds several sample site trees, prints their HTML and reports the elapsed time.
 */
package com.calbedor.presentation.navigation;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.presentation.common.PageViewConstants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Description: 树形图分析／生成 </p>
 */

public class TreeItem
{

    /**
     * Public and written directly by callers before rendering. It only has an effect on nodes
     * constructed with children: getIcon adds flag 8 only when m_bHasChildren is set, and toHTML
     * uses it only to pick the children div's display.
     */
    public boolean m_bOpened = false;//是否展开

    /**
     * Position among the parent's children, fixed in the constructor. It stays at the default 0
     * for roots, whose isLast answer ignores it.
     */
    private int m_nIndex;
    private String m_sName;
    private String m_sHref;
    /**
     * Supplied by the caller and independent of whether any child is actually added. toHTML emits
     * the children div only when this is true, and getNodeImgHTML emits a clickable junction only
     * when it is true.
     */
    private boolean m_bHasChildren;
    private TreeItem m_oParentItem;
    /**
     * Created lazily by addChild, so null means no child was ever added. clear sets it back to
     * null.
     */
    private ArrayList m_arChildren;
    /**
     * 0 for a root and the parent's depth plus one otherwise. It controls the number of indent
     * images, the root flag 32 in getIcon, and it suppresses the input in getTypeHTML.
     */
    private int m_nDepth;
    private String m_sId;
    /**
     * Index into the client script's m_arTRSTrees array. It is also embedded in every element id
     * and name, so that two trees on one page produce distinct ids.
     */
    private int m_nTreeIndex;
    private String m_sToolTip;

    /**
     * 类型 多选框checkbox单选框radio
     * 0不需要多选 1多选框 2单选框
     */
    public int m_nType = 0;
    /**
     * 是否已选
     */
    public boolean m_bChecked;

    /**
     * Static and public, so one table is shared by every node of every tree, and any change made
     * through it affects all later rendering. Besides the "target" entry, keys are "icon_" plus
     * the flag sum built in getIcon.
     */
    public static Hashtable m_hTreeRes = new Hashtable(20);
    static
    {
        // Frame or window name written as the target attribute of every item link in toHTML.
        m_hTreeRes.put("target", "main");
        // 缩进用的空白图和竖线图
        m_hTreeRes.put("icon_e", "../images/trstree_empty.gif");
        m_hTreeRes.put("icon_l", "../images/trstree_line.gif");
        // 图标键值见 getIcon(boolean)
        m_hTreeRes.put("icon_32", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_36", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_48", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_52", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_56", "../images/trstree_base.gif");
        m_hTreeRes.put("icon_60", "../images/trstree_base.gif");
        // Non-root branch item icons: 20 (16+4) is a closed branch and gets the folder image,
        // while 28 (16+8+4) is an opened branch and gets the open-folder image.
        m_hTreeRes.put("icon_16", "../images/trstree_folder.gif");
        m_hTreeRes.put("icon_20", "../images/trstree_folder.gif");
        m_hTreeRes.put("icon_24", "../images/trstree_folderopen.gif");
        m_hTreeRes.put("icon_28", "../images/trstree_folderopen.gif");

        // A non-root leaf's item icon is key 4 (only the icon flag set).
        m_hTreeRes.put("icon_0", "../images/trstree_page.gif");
        m_hTreeRes.put("icon_4", "../images/trstree_page.gif");

        // Non-root junction keys: 2 and 3 are leaves, 18 and 19 are closed branches, and 26 and 27
        // are opened branches. In each pair the odd key adds flag 1, meaning a later sibling
        // follows, so it draws a connector continuing downward instead of the "bottom" variant.
        m_hTreeRes.put("icon_2", "../images/trstree_joinbottom.gif");
        m_hTreeRes.put("icon_3", "../images/trstree_join.gif");
        m_hTreeRes.put("icon_18", "../images/trstree_plusbottom.gif");
        m_hTreeRes.put("icon_19", "../images/trstree_plus.gif");
        m_hTreeRes.put("icon_26", "../images/trstree_minusbottom.gif");
        m_hTreeRes.put("icon_27", "../images/trstree_minus.gif");

        // Root junction keys 34, 50 and 58 cover a leaf, a closed branch and an opened branch.
        // getIcon never adds flag 1 at depth 0, so a root always gets the "bottom" shape.
        m_hTreeRes.put("icon_34", "../images/trstree_joinbottom.gif");
        m_hTreeRes.put("icon_35", "../images/trstree_join.gif");
        m_hTreeRes.put("icon_50", "../images/trstree_plusbottom.gif");
        m_hTreeRes.put("icon_51", "../images/trstree_plus.gif");
        m_hTreeRes.put("icon_58", "../images/trstree_minusbottom.gif");
        m_hTreeRes.put("icon_59", "../images/trstree_minus.gif");
    }

    /**
     * TreeItem Constructor
     */
    public TreeItem(
        int _nTreeId,
        String _sName,
        String _sId,
        String _sToolTip,
        String _sHref,
        TreeItem _oParentItem,
        boolean _bHasChildren)
    {
        // The tree index and id together form the element ids below. The id should therefore be
        // unique within one tree, or two nodes would share span, div and image ids.
        m_nTreeIndex = _nTreeId;
        m_sName = _sName;
        m_sId = _sId;
        m_sToolTip = _sToolTip;
        m_sHref = _sHref;
        m_oParentItem = _oParentItem;
        m_bHasChildren = _bHasChildren;

        // The node links itself into the parent here, so constructing a node with a parent is the
        // only step needed to attach it.
        if (m_oParentItem != null)
        {
            m_oParentItem.addChild(this);
            m_nDepth = m_oParentItem.m_nDepth + 1;
            // This relies on addChild having just appended this node, so size-1 is its own slot.
            // Example: the third child gives size 3 after the add, so its index is 2.
            m_nIndex = m_oParentItem.m_arChildren.size() - 1;
        }
        else
        {
            m_nDepth = 0;
        }
    }

    /**
     * 添加内容
     * @param _oChildItem TreeItem
     */
    public void addChild(TreeItem _oChildItem)
    {
        // addChild also accepts a node that is already listed. The constructor calls it already,
        // so calling it again for the same child would list that child twice and shift later
        // siblings' last-child checks. A direct call also leaves the child's depth, index and
        // parent untouched.
        if (m_arChildren == null)
        {
            m_arChildren = new ArrayList();
        }
        m_arChildren.add(_oChildItem);
    }

    /**
     * 释放内存
     */
    public void clear()
    {
        // Descendants are cleared before this node's own list is emptied, so every parent/child
        // link in the subtree is dropped in both directions. Depth and index keep their values.
        if (m_arChildren != null)
        {
            for (int i = 0; i < m_arChildren.size(); i++)
            {
                ((TreeItem) m_arChildren.get(i)).clear();
            }
            m_arChildren.clear();
        }

        // After this, isLast returns false and toHTML renders no children. getNodeImgHTML,
        // however, still walks m_nDepth parents and needs the parent chain, so a cleared non-root
        // node can no longer be rendered.
        m_arChildren = null;
        m_oParentItem = null;
    }

    /**
     * 判断是否是它父节点的最后一个子节点
     * @return boolean
     */
    public boolean isLast()
    {
        // A root has no siblings, so it never counts as last. getNodeImgHTML therefore draws a
        // vertical line under the root for every depth-1 node's indent.
        if (m_oParentItem == null)
        {
            return false;
        }
        // The stored index is compared with the parent's current list size. Example: with 3
        // children, the child at index 2 is last; if a fourth child is added later, that same
        // child stops being last.
        return m_nIndex == m_oParentItem.m_arChildren.size() - 1;
    }

    private String getItemSpanId()
    {
        // Example: tree 0 and id "62" give "i_Span0_62". The same prefix-tree-id pattern is used
        // for the div, junction image, item image and link ids.
        return "i_Span" + m_nTreeIndex + "_" + m_sId;
    }

    private static String encodeHtml(String _s)
    {
        // String.valueOf turns a null argument into the text "null", so a null name or id renders
        // as that word. The five characters escaped here cover element text and both kinds of
        // quoted attribute.
        String s = String.valueOf(_s);
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                // The ampersand must stay in this switch so text that already contains an entity
                // is escaped once more and shows literally.
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String encodeJs(String _s)
    {
        // Like encodeHtml, a null input becomes the four letters "null" before encoding.
        String s = String.valueOf(_s);
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter, so non-Latin names or ids pass
            // through unchanged. Only symbols and whitespace are escaped.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-')
            {
                sb.append(c);
            }
            else
            {
                String sHex = Integer.toHexString(c);
                sb.append("\\u");
                // Quotes and backslashes are escaped this way as well. This keeps the id from
                // ending the double-quoted JS string or the single-quoted HTML attribute it is
                // placed inside.
                for (int j = sHex.length(); j < 4; j++)
                {
                    sb.append('0');
                }
                sb.append(sHex);
            }
        }
        return sb.toString();
    }

    private String getNodeFlagImgName()
    {
        // The name of the junction image that branch nodes wrap in an open link. Leaf junction
        // images carry no name.
        return "j_img" + m_nTreeIndex + "_" + m_sId;
    }

    // 输出缩进线和展开/折叠标记图标
    private String getNodeImgHTML()
    {
        // Only a capacity hint: it assumes roughly 120 characters per indent image plus room for
        // the junction. A longer result simply grows the buffer.
        int nMaxBufferSize = m_nDepth * 120 + 200;
        StringBuffer sbOffset = new StringBuffer(nMaxBufferSize);
        // The walk starts at the parent because a node's own position is shown by the junction
        // image, not by an indent.
        TreeItem oTRSItemTemp = m_oParentItem;

        String sTemp = "";
        // Walks one ancestor per depth level, nearest parent first, inserting each indent image at
        // the front so they follow the tree levels from the root. An ancestor that is the last child gets a
        // blank image, otherwise a vertical line, because no later sibling needs a connector below
        // it.
        for (int i = m_nDepth; i > 0; i--)
        {
            // Example: a depth-2 node whose parent is the root's last child gets, from nearest
            // ancestor outward, a blank for the parent and a line for the root. After the front
            // inserts this reads line, blank.
            sTemp = (oTRSItemTemp.isLast()) ? "icon_e" : "icon_l";
            sbOffset.insert(0,
                "<img src=\""
                    + m_hTreeRes.get(sTemp)
                    + "\" border=0 align=absbottom>");
            oTRSItemTemp = oTRSItemTemp.m_oParentItem;
        }

        // Nodes without children get a plain junction image here and return, since they have
        // nothing to open; only branches get the linked junction image below, so leaves and
        // branches both end with one expand/collapse image slot.
        if (!m_bHasChildren)
        {
            // Example: a non-root leaf that is its parent's last child gets key 2, the bottom join
            // image.
            sbOffset.append(
                "<img src=\"" + getIcon(true) + "\" border=0 align=absbottom>");
            return sbOffset.toString();
        }

        // Only branches get the clickable junction. It calls open on this tree's script object
        // with the JS-escaped id, and its name lets the script find that image again.
        sbOffset.append(
            "<a href='javascript:m_arTRSTrees["
                + m_nTreeIndex
                + "].open(\""
                + encodeJs(m_sId)
                + "\");'  "
                + ">"
                + "<img src=\""
                + getIcon(true)
                + "\" border=0 align=absbottom name=\""
                + encodeHtml(getNodeFlagImgName())
                + "\"></a>");

        return sbOffset.toString();
    }

    // 图标键值 = 根节点32 + 有子节点16 + 已展开8 + 节点图标4 + 连接线2 + 非最后一个子节点1(根节点无兄弟,不加)
    private String getIcon(boolean b_junction)
    {
        // The key sums bit flags: root 32, has children 16, opened 8, item icon 4, junction 2,
        // not the last child 1. Example: a non-root node with children that is opened and is the
        // last child, asked for its junction, gives 0+16+8+2 = 26, the "minus bottom" image. Only
        // the sums registered in the static table resolve; any other sum returns null and the img
        // src prints "null".
        return (String) m_hTreeRes.get(
            "icon_"
                + ((m_nDepth > 0) ? 0 : 32)
                + ((m_bHasChildren) ? 16 : 0)
                + ((m_bHasChildren && m_bOpened) ? 8 : 0)
                + ((!b_junction) ? 4 : 0)
                + ((b_junction) ? 2 : 0)
                + ((b_junction && m_nDepth > 0 && !isLast()) ? 1 : 0));
    }

    private String getIcon()
    {
        // The item-icon variant sets flag 4 instead of 2 and never adds the sibling flag. Example:
        // an opened non-root branch gives 16+8+4 = 28, the open folder image.
        return getIcon(false);
    }

    private String getItemDivId()
    {
        // Id of the div that wraps a branch's children. toHTML shows it inline when the node is
        // opened and hides it with display:none otherwise.
        return "i_div" + m_nTreeIndex + "_" + m_sId;
    }

    /**
     * 输出默认的类型html
     * @return String
     */
    private String getTypeHTML()
    {
        // Roots never get an input, whatever m_nType or m_bChecked hold. Type 0 also renders
        // nothing.
        if (m_nType == 0 || m_nDepth <= 0)
        {
            return ""; // 不输出相应的html
        }

        // Every node's input uses the same name "TRSTreeNode" and carries the HTML-escaped id as
        // its value. A form therefore receives one value per ticked checkbox.
        if (m_nType == 1)
        {
            // 多选
            return "<input type=checkbox name=\"TRSTreeNode\" value=\""
                + encodeHtml(m_sId)
                + "\" "
                + (m_bChecked ? "checked" : "")
                + " onclick='m_arTRSTrees["
                + m_nTreeIndex
                + "].onClickCheckBox(this);'>";
        }
        // Because all radio inputs share one name, the browser treats the whole rendered tree as a
        // single group, so only one node can be picked.
        if (m_nType == 2)
        {
            // 单选
            return "<input type=radio name=\"TRSTreeNode\" value=\""
                + encodeHtml(m_sId)
                + "\" "
                + (m_bChecked ? "checked" : "")
                + " onclick='m_arTRSTrees["
                + m_nTreeIndex
                + "].onClickRadio(this);'>";
        }
        // Any m_nType other than 0, 1 or 2 also yields no input.
        return "";
    }

    private String getPublicEventHTML()
    {
        // The same hover hooks go on every node that has a link. Only the JS-escaped id varies
        // between nodes.
        return "onmouseover='m_arTRSTrees["
            + m_nTreeIndex
            + "].onMouseOver(\""
            + encodeJs(m_sId)
            + "\");' onmouseout='m_arTRSTrees["
            + m_nTreeIndex
            + "].onMouseOut(\""
            + encodeJs(m_sId)
            + "\");'";
    }

    public String toHTML()
    {
        // Children are rendered first into this string and placed inside the node's div
        // afterwards. The output is therefore the full subtree in document order.
        String sChildrenHTML = "";
        // A node that never received a child gets no surrounding newlines and an empty div if it
        // is marked as having children.
        if (m_arChildren != null)
        {
            sChildrenHTML += "\n";
            // Each child renders its own indents by walking up to this node and beyond, so the
            // output for a subtree depends on where it sits in the whole tree.
            for (int i = 0; i < m_arChildren.size(); i++)
            {
                sChildrenHTML +=
                    ((TreeItem) m_arChildren.get(i)).toHTML();
            }
            sChildrenHTML += "\n";
        }
        // Each node becomes a span holding a one-row table with indents, junction, item icon,
        // optional input and label. With a non-empty href, the label link opens in the table's
        // target; its onclick returns the script's select result, so a false result cancels
        // navigation, and a double-click calls open. With a null or empty href, the label is an
        // anchor whose click is cancelled. The children string is used only when m_bHasChildren is
        // true and is discarded otherwise.
        String sHtml =
            "<span id=\""
                + encodeHtml(getItemSpanId())
                + "\"><table cellpadding=0 cellspacing=0 border=0><tr><td nowrap>"
                + getNodeImgHTML()
                + "<img src=\""
                + getIcon()
                + "\" border=0 align=absbottom name=\"i_img"
                + m_nTreeIndex
                + "_"
                + encodeHtml(m_sId)
                + "\" class=\"t"
                + m_nTreeIndex
                + "im\">"
                + getTypeHTML()
                + (m_sHref != null && m_sHref.length() != 0
                    ? "<a "
                    + "href=\""
                    + encodeHtml(m_sHref)
                    + "\" target=\""
                    + m_hTreeRes.get("target")
                    + "\"  onclick='return m_arTRSTrees["
                    + m_nTreeIndex
                    + "].select(\""
                    + encodeJs(m_sId)
                    + "\");'"
                    + " ondblclick='m_arTRSTrees["
                    + m_nTreeIndex
                    + "].open(\""
                    + encodeJs(m_sId)
                    + "\");' "
                    + getPublicEventHTML()
                    + " class=\"t"
                    + m_nTreeIndex
                    + "i\""
                    + " id=\"i_txt"
                    + m_nTreeIndex
                    + "_"
                    + encodeHtml(m_sId)
                    + "\">"
                    : "<a onclick=\"return false;\">")
                + encodeHtml(m_sName)
                + "</a></td></tr></table>\n"
                + (m_bHasChildren ? "<div id=\""
                    + encodeHtml(getItemDivId())
                    + "\" style=\"display:"
                    + ((m_bOpened) ? "inline" : "none")
                    + "\">"
                    + sChildrenHTML
                    + "</div>"
                    : "")
                + "</span>";
        // The name is HTML-escaped but the table's target value is inserted as stored.
        return sHtml;
    }

    // 生成站点根节点的链接
    public static String getRootHref(int _nSiteId, int _nOperType)
        throws WCMException
    {
        // Example: site 2 gives the operation's root URL followed by "?SiteId=2". Any WCMException
        // from PageViewConstants passes straight to the caller.
        return PageViewConstants.getOperRootURL(_nOperType)
            + "?SiteId="
            + _nSiteId;
    }

    // 生成频道节点的链接
    public static String getNodeHref(int _nChannelId, int _nOperType)
        throws WCMException
    {
        // Same form as getRootHref but with a ChannelId parameter, so channel 62 gives
        // "...?ChannelId=62".
        return PageViewConstants.getOperRootURL(_nOperType)
            + "?ChannelId="
            + _nChannelId;
    }

    public static void main(String[] args)
    {
        // The timer covers the building and printing of every sample tree below.
        DebugTimer currTimer = new DebugTimer();
        currTimer.start();
        // The bound of 1 means the body runs once.
        for (int i = 0; i < 1; i++)
        {
            try
            {
                // Each sample tree uses tree index 0, and roots get a null parent. I18NMessage.get
                // is given this class, a key and a fallback text for the label and tooltip.
                TreeItem aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label1","WCM演示站点"),
                        "S2",
                        I18NMessage.get(TreeItem.class,"TreeItem.label2","站点[WCM演示站点]"),
                        getRootHref(2, 1),
                        null,
                        true);
                // Opening the root makes its children div render with display:inline, and switches
                // the root's item and junction keys to 60 and 58.
                aRootItem.m_bOpened = true;

                // Constructing with aRootItem as parent attaches the node. The aItem variable is
                // only reassigned afterwards, and the node stays reachable through the root's
                // child list.
                TreeItem aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label3","每日要闻"),
                        "62",
                        I18NMessage.get(TreeItem.class,"TreeItem.label4","频道[每日要闻]"),
                        getNodeHref(62, 1),
                        aRootItem,
                        true);

                // Every channel here is declared with children but gets none. Each one therefore
                // renders a clickable closed junction (19, or 18 for the last) and an empty hidden
                // div.
                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label5","滚动新闻"),
                        "32",
                        I18NMessage.get(TreeItem.class,"TreeItem.label6","频道[滚动新闻]"),
                        getNodeHref(32, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label7","文章推荐"),
                        "66",
                        I18NMessage.get(TreeItem.class,"TreeItem.label8","频道[文章推荐]"),
                        getNodeHref(66, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label9","网上公告"),
                        "64",
                        I18NMessage.get(TreeItem.class,"TreeItem.label10","频道[网上公告]"),
                        getNodeHref(64, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label11","新闻中心"),
                        "31",
                        I18NMessage.get(TreeItem.class,"TreeItem.label12","频道[新闻中心]"),
                        getNodeHref(31, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label13","政务大厅"),
                        "33",
                        I18NMessage.get(TreeItem.class,"TreeItem.label14","频道[政务大厅]"),
                        getNodeHref(33, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label15","演示说明"),
                        "63",
                        I18NMessage.get(TreeItem.class,"TreeItem.label16","频道[演示说明]"),
                        getNodeHref(63, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label17","友情链接"),
                        "67",
                        I18NMessage.get(TreeItem.class,"TreeItem.label18","频道[友情链接]"),
                        getNodeHref(67, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label19","网上调查"),
                        "34",
                        I18NMessage.get(TreeItem.class,"TreeItem.label20","频道[网上调查]"),
                        getNodeHref(34, 1),
                        aRootItem,
                        true);
                // Printing after all siblings exist means isLast marks only the final channel as
                // last.
                System.out.println(aRootItem.toHTML());

                // A new root replaces the previous reference. The earlier tree is not cleared, but
                // nothing refers to it any more.
                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label21","张三测试"),
                        "S3",
                        I18NMessage.get(TreeItem.class,"TreeItem.label22","站点[张三测试]"),
                        getRootHref(3, 1),
                        null,
                        true);
                aRootItem.m_bOpened = true;

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label23","测试Channel"),
                        "175",
                        I18NMessage.get(TreeItem.class,"TreeItem.label24","频道[测试Channel]"),
                        getNodeHref(175, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label25","文档备份测试"),
                        "134",
                        I18NMessage.get(TreeItem.class,"TreeItem.label26","频道[文档备份测试]"),
                        getNodeHref(134, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label27","版本测试"),
                        "120",
                        I18NMessage.get(TreeItem.class,"TreeItem.label28","频道[版本测试]"),
                        getNodeHref(120, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label29","测试Document"),
                        "110",
                        I18NMessage.get(TreeItem.class,"TreeItem.label30","频道[测试Document]"),
                        getNodeHref(110, 1),
                        aRootItem,
                        true);
                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label31","李四测试"),
                        "S4",
                        I18NMessage.get(TreeItem.class,"TreeItem.label32","站点[李四测试]"),
                        getRootHref(4, 1),
                        null,
                        true);
                aRootItem.m_bOpened = true;

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label33","不能删除的栏目3"),
                        "141",
                        I18NMessage.get(TreeItem.class,"TreeItem.label34","频道[不能删除的栏目3]"),
                        getNodeHref(141, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label35","不能删除的栏目2"),
                        "140",
                        I18NMessage.get(TreeItem.class,"TreeItem.label36","频道[不能删除的栏目2]"),
                        getNodeHref(140, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label37","不能删除的栏目"),
                        "139",
                        I18NMessage.get(TreeItem.class,"TreeItem.label38","频道[不能删除的栏目]"),
                        getNodeHref(139, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label39","测试导入"),
                        "113",
                        I18NMessage.get(TreeItem.class,"TreeItem.label40","频道[测试导入]"),
                        getNodeHref(113, 1),
                        aRootItem,
                        true);
                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label41","王五测试"),
                        "S5",
                        I18NMessage.get(TreeItem.class,"TreeItem.label42","站点[王五测试]"),
                        getRootHref(5, 1),
                        null,
                        true);
                aRootItem.m_bOpened = true;

                aItem =
                    new TreeItem(
                        0,
                        "test",
                        "172",
                        I18NMessage.get(TreeItem.class,"TreeItem.label43","频道[test]"),
                        getNodeHref(172, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        "restore",
                        "170",
                        I18NMessage.get(TreeItem.class,"TreeItem.label44","频道[restore]"),
                        getNodeHref(170, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        "delch",
                        "155",
                        I18NMessage.get(TreeItem.class,"TreeItem.label45","频道[delch]"),
                        getNodeHref(155, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label46","获取模板测试"),
                        "137",
                        I18NMessage.get(TreeItem.class,"TreeItem.label47","频道[获取模板测试]"),
                        getNodeHref(137, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        "delDoc",
                        "133",
                        I18NMessage.get(TreeItem.class,"TreeItem.label48","频道[delDoc]"),
                        getNodeHref(133, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label49","新稿发布"),
                        "131",
                        I18NMessage.get(TreeItem.class,"TreeItem.label50","频道[新稿发布]"),
                        getNodeHref(131, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label51","跨站点相关文档测试"),
                        "129",
                        I18NMessage.get(TreeItem.class,"TreeItem.label52","频道[跨站点相关文档测试]"),
                        getNodeHref(129, 1),
                        aRootItem,
                        true);
                System.out.println(aRootItem.toHTML());

                // This root is left closed, so its children are rendered but hidden with
                // display:none, and its junction key is 50.
                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label53","获取测试"),
                        "S9",
                        I18NMessage.get(TreeItem.class,"TreeItem.label54","站点[获取测试]"),
                        getRootHref(9, 1),
                        null,
                        true);

                // Labels without a key are passed as plain strings, while the tooltips still go
                // through I18NMessage.
                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label55","获取接口测试"),
                        "159",
                        I18NMessage.get(TreeItem.class,"TreeItem.label56","频道[获取接口测试]"),
                        getNodeHref(159, 1),
                        aRootItem,
                        true);

                aItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label57","频道文档的获取测试"),
                        "158",
                        I18NMessage.get(TreeItem.class,"TreeItem.label58","频道[频道文档的获取测试]"),
                        getNodeHref(158, 1),
                        aRootItem,
                        true);

                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        "moveChannelFrom",
                        "S16",
                        I18NMessage.get(TreeItem.class,"TreeItem.label59","站点[moveChannelFrom]"),
                        getRootHref(16, 1),
                        null,
                        true);
                aRootItem.m_bOpened = true;

                aItem =
                    new TreeItem(
                        0,
                        "moveFrom",
                        "241",
                        I18NMessage.get(TreeItem.class,"TreeItem.label60","频道[moveFrom]"),
                        getNodeHref(241, 1),
                        aRootItem,
                        true);

                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        "moveChannelTo",
                        "S17",
                        I18NMessage.get(TreeItem.class,"TreeItem.label61","站点[moveChannelTo]"),
                        getRootHref(17, 1),
                        null,
                        true);
                aRootItem.m_bOpened = true;

                aItem =
                    new TreeItem(
                        0,
                        "moveTo",
                        "242",
                        I18NMessage.get(TreeItem.class,"TreeItem.label62","频道[moveTo]"),
                        getNodeHref(242, 1),
                        aRootItem,
                        true);

                System.out.println(aRootItem.toHTML());

                // Roots built with children set to false get a plain junction (key 34) and no
                // children div.
                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label63","新建站点20041210221518"),
                        "S58",
                        I18NMessage.get(TreeItem.class,"TreeItem.label64","站点[新建站点20041210221518]"),
                        getRootHref(58, 1),
                        null,
                        false);
                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label65","新建站点20041211090403"),
                        "S59",
                        I18NMessage.get(TreeItem.class,"TreeItem.label66","站点[新建站点20041211090403]"),
                        getRootHref(59, 1),
                        null,
                        false);
                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label67","新建站点20041211120749"),
                        "S60",
                        I18NMessage.get(TreeItem.class,"TreeItem.label68","站点[新建站点20041211120749]"),
                        getRootHref(60, 1),
                        null,
                        false);
                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label69","新建站点20041211172311"),
                        "S61",
                        I18NMessage.get(TreeItem.class,"TreeItem.label70","站点[新建站点20041211172311]"),
                        getRootHref(61, 1),
                        null,
                        false);
                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label71","新建站点20041212090330"),
                        "S62",
                        I18NMessage.get(TreeItem.class,"TreeItem.label72","站点[新建站点20041212090330]"),
                        getRootHref(62, 1),
                        null,
                        false);
                System.out.println(aRootItem.toHTML());

                aRootItem =
                    new TreeItem(
                        0,
                        I18NMessage.get(TreeItem.class,"TreeItem.label73","新建站点20041212120819"),
                        "S63",
                        I18NMessage.get(TreeItem.class,"TreeItem.label74","站点[新建站点20041212120819]"),
                        getRootHref(63, 1),
                        null,
                        false);
                System.out.println(aRootItem.toHTML());

            }
            catch (Exception ex)
            {
                // Any exception, including WCMException from the href helpers, stops the remaining
                // samples; the trace is printed and the timer is still stopped.
                ex.printStackTrace();
            }
        }
        // Stopping after the loop means the reported time includes the string building and console
        // output.
        currTimer.stop();
        // The elapsed time from getTime is printed between a localized prefix and suffix.
        System.out.println(
            I18NMessage.get(TreeItem.class,"TreeItem.label75","构造2000个节点所用时间为[")
                + currTimer.getTime()
                + I18NMessage.get(TreeItem.class,"TreeItem.label76","]毫秒"));
    }
}
