/*
 * Renders operation tags as an HTML div that wraps the parsed output of the tag's children and
 * carries the host object's id, its type, the operation name and the chosen attribute values. It
 * does this only when the page context's _ParseMode_ extra attribute is "EDIT"; in any other mode
 * the children's output is returned without the div. Subclasses supply the host lookup, the
 * default attribute list and the special attributes. They register the special attributes in a
 * static registry shared by every subclass, and parse answers each requested attribute either
 * through that registry and parseHostSpecialProperty or from the host's ordinary properties. parse
 * stores the host and the tag item in instance fields, and the hooks read those fields during the
 * same call.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfoHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagParserCMSObjBase;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.database.CDBText;

/**
 * wcmtag.TRS_ChnlOperation以及wcmtag.TRS_ChnlInChnlOperation置标的基类，只有当解析模式被设定为“EDIT”的情况下，
 * 该置标才会被当做一个正常的置标来解析，否则被当作一个忽略的tag节点，不会被进行置标解析
 */
public abstract class WCMTagParserBaseOperation
        extends BaseTagParser {
    /**
     * Set by parse before any attribute lookup, because registry keys are built from this tag
     * item's name.
     */
    protected TagItem m_tagItem;
    /**
     * 操作对象
     */
    protected CMSObj m_host = null;

    /**
     * 特殊属性名称注册
     */
    private static NamesRegister m_hostSpecialAttributesRegister = new NamesRegister();

    /**
     * 默认预加载属性
     */
    private static final String sPreLoadAttribute = "RightValue";
    /**
     * 超级用户权限
     */
    private static final RightValue ADMIN_RIGHTVALUE = RightValue.getAdministratorRightValue();

    private static final String NO_VALUE = "0";

    /**
     * Inner (non-static) class, so subclasses create it with their own instance as the enclosing
     * one. Its semantic check is delegated to TagBeanInfoHelper.checkChannelName, which gets buf.
     */
    public class TBI
            extends TagBeanInfo {
        @Override
        public void checkSemantic(IPublishFolder node, TagItem tagItem, StringBuffer buf) {
            // 检查置标是否在栏目下
            TagBeanInfoHelper.checkChannelName(node, tagItem, buf);
        }
    }

    /**
     * Returns a one-element array holding the whole div. Failures inside findHost propagate as
     * thrown. Any later exception is wrapped in a WCMException with code 234 whose message quotes
     * the tag item.
     */
    public String[] parse(PublishTagContext context)
            throws WCMException {
        // 如果不为编辑模式则当做忽略标签，不进行置标解析
        if (!"EDIT".equals(context.getPageContext().getExtraAttribute("_ParseMode_"))) {
            return TagParseHelper.parseItems(context.getTagItem().getChildren(), context);
        }

        m_host = findHost(context);
        // A null host, such as a null substance from the upper host, makes parse return null
        // rather than an array.
        if (m_host == null)// 目标对象不存在
            return null;
        try {
            // 注意：关于tagItem在不同的元素情景中可能有不同的值，所以在此保存起来，在方法解析期间使用
            m_tagItem = context.getTagItem();
            String strAttributes = context.getAttribute("ATTRIBUTES");
            if (strAttributes == null
                    || (strAttributes = strAttributes.trim()).length() == 0) {
                // Subclass default, for example "CHNLDESC". The base returns null, which leads to
                // the RightValue-only branch below.
                strAttributes = getDefaultField();
            }

            String[] pros = null;
            // 不为空，可能有逗号
            if (strAttributes != null && ((strAttributes = strAttributes.trim()).length() != 0)) {
                // RightValue is always appended. For example, "ChnlDesc,ParentId" becomes
                // "ChnlDesc,ParentId,RightValue", and listing RightValue in ATTRIBUTES yields it
                // twice.
                strAttributes = strAttributes + "," + sPreLoadAttribute;
            }
            else
            {
                strAttributes = sPreLoadAttribute;
            }

            // Upper-casing lets names match the upper-case keys subclasses register, such as
            // RIGHTVALUE. Parts are not trimmed after the split, so "A, B" gives " B".
            strAttributes = strAttributes.toUpperCase();

            pros = strAttributes.split(",");
            int nLen = pros.length;

            String value = "<div ";
            String extraClass = CMyString.showNull(context.getAttribute("extraCls"));
            // 增加缺省属性值
            value += "class=\"trs-data-oper " + extraClass + "\" ";
            // Default attributes follow the class attribute's trailing space, e.g. <div
            // class="trs-data-oper x" OperTYpe="Chnl" ObjId="12" ObjType=...
            value = this.appendDefaultAttribute(value, m_host, m_tagItem);

            for (int i = 0; i < nLen; i++) {
                String text = pros[i];
                // The registry gives -1 for unknown names and 0 for the per-tag marker entry. Only
                // positive ids go to the subclass; every other name is read from the host as a
                // normal property.
                int specialPropID = lookupHostSpecialAttributeId(text);
                if (specialPropID > 0)
                    value = appendAttribute(value, text, parseHostSpecialProperty(specialPropID,
                            context));
                else
                    value = appendAttribute(value, text, parseHostNormalProperty(text, context));
            }
            // Only the first string of the children's parse result is placed inside the div before
            // it is closed.
            value += ">";
            // 增加需要解析的置标
            value += TagParseHelper.parseItems(context.getTagItem().getChildren(), context)[0]
                    + "</div>";
            String[] values = new String[1];
            values[0] = value;
            return values;
        }
        catch (Exception e) {
            throw new WCMException(234,
                    I18NMessage
                            .get(TagParserCMSObjBase.class,
                                    "TagParserCMSObjBase.label1",
                                    "解析细览置标失败！置标内容为: ")
                            + m_tagItem.toString(), e);
        }
    }

    /**
     * 添加缺省属性
     * 
     * @param value
     * @return
     */
    private String appendDefaultAttribute(String value, CMSObj element, TagItem tagItem) {
        // 获取操作类型
        String nodeName = tagItem.getName();
        // For a tag named TRS_ChnlOperation, "OPERATION" starts at index 8, so substring(4, 8)
        // gives "Chnl". The name needs a four-character prefix and must contain "operation" in any
        // case.
        int index = nodeName.toUpperCase().indexOf("OPERATION");
        String operType = tagItem.getName().substring(4, index);

        value += "OperTYpe=\"" + operType + "\"";// 操作类型
        value += " ObjId=\"" + element.getId() + "\"";// 数据标识

        value += " ObjType=\"" + element.getWCMType() + "\""; // 数据类型

        return value;
    }

    /**
     * 添加对象属性
     * 
     * @return
     */
    private String appendAttribute(String code, String key, String value) {
        return code + " " + key + "=\"" + CMyString.filterForHTMLValue(value) + "\"";
    }

    protected String parseHostNormalProperty(String name, PublishTagContext context)
            throws WCMException {
        Object value;
        // A leading '#' reads a named attribute value instead of a property, e.g. "#FOO" reads
        // FOO. A null value is returned as null.
        if (name.charAt(0) == '#') {
            value = m_host.getAttributeValue(name.substring(1));
        }
        else {
            value = m_host.getProperty(name);
        }
        if (value == null)
            return null;
        return parseProperty(value, context);
    }

    /**
     * Dates use the tag's DATEFORMAT, LOCALE and TIMEZONE, and other values use toString.
     * Truncation, formatting and span styling then run in that order.
     */
    protected String parseProperty(Object value, PublishTagContext context)
            throws WCMException {
        String strValue = null;
        if (value instanceof CMyDateTime) {
            CMyDateTime cmyDateTime = (CMyDateTime) value;
            String locale = context.getAttribute("LOCALE");
            String strTimeZone = context.getAttribute("TIMEZONE");
            strValue = cmyDateTime.toString(getDateFormat(context), locale, strTimeZone);
        }
        else if (value instanceof String) {
            strValue = (String) value;
        }
        else {
            strValue = value.toString();
        }

        if (strValue == null) {
            return null;
        }

        strValue = TagParseHelper.truncateTextIfNeeded(context, strValue);
        strValue = TagParseHelper.formatTextIfNeeded(context, strValue);
        strValue = TagParseHelper.addSpanStyleIfNeeded(context, strValue);

        // A CDBText value with NUM unset or 0 is blanked on content pages and kept elsewhere. With
        // a non-zero NUM it falls through to the ISHTMLCONTENT check.
        if (value instanceof CDBText) {
            int num = context.getAttribute("NUM", 0);
            if (num == 0) {
                if (context.getPageElement() instanceof IPublishContent) {
                    return "";
                }
                else
                    return strValue;
            }
        }
        // When ISHTMLCONTENT is true, every value that reaches here renders as an empty string.
        if (context.getAttribute("ISHTMLCONTENT", false)) {
            return "";
        }
        return strValue;
    }

    /**
     * 从标签上下文环境获得输出数据使用的日期格式
     */
    protected String getDateFormat(PublishTagContext context) {
        String dateFormat = context.getAttribute("DATEFORMAT");
        if (dateFormat == null || (dateFormat = dateFormat.trim()).length() == 0) {
            dateFormat = "yyyy-MM-dd HH:mm:ss";
        }
        return TagParseHelper.parseDateFormat(dateFormat);
    }

    /**
     * A missing upper host throws code 234. A null substance is returned as null.
     */
    protected CMSObj findHost(PublishTagContext context)
            throws WCMException {
        IPublishElement upperHost = context.getUpperHost();
        if (upperHost == null)
            throw new WCMException(234,
                    "Upper host object required in tag context!");
        return upperHost.getSubstance();
    }

    protected void registerHostSpecialAttribute(String name, int propId) {
        // Keys are the tag name plus '.', e.g. "TRS_ChnlOperation.RIGHTVALUE", which keeps
        // subclasses sharing the static registry apart while their tag names differ.
        name = m_tagItem.getName() + '.' + name;
        m_hostSpecialAttributesRegister.register(name, propId);
    }

    /**
     * 在注册表中搜索指定名称的特殊属性，如果注册表中没有相关属性，则返回-1
     */
    private int lookupHostSpecialAttributeId(String name) {
        String prefix = m_tagItem.getName() + '.';
        // The bare prefix, registered with id 0, marks that this tag name's special attributes are
        // registered. The check is repeated inside the lock so only one thread runs
        // registerHostSpecialAttributes for a given name.
        if (!m_hostSpecialAttributesRegister.contains(prefix)) {
            synchronized (m_hostSpecialAttributesRegister) {
                if (!m_hostSpecialAttributesRegister.contains(prefix)) {
                    registerHostSpecialAttributes();
                    // 用标识子类已经注册过属性
                    m_hostSpecialAttributesRegister.register(prefix, 0);
                }
            }
        }
        return m_hostSpecialAttributesRegister.lookup(prefix + name, -1);
    }

    /**
     * 注册宿主对象的特殊属性
     */
    abstract protected void registerHostSpecialAttributes();

    /**
     * 解析宿主对象中的特殊属性。如果指定的属性不存在（null），则返回空值null。
     * 
     * @param id
     *            属性编号，可根据编号来区分特殊属性
     */
    abstract protected String parseHostSpecialProperty(int id, PublishTagContext context)
            throws WCMException;

    /**
     * Used when ATTRIBUTES is absent or blank; null here means only RightValue is output.
     */
    protected String getDefaultField() {
        return null;
    }

    /**
     * 根据thiz驱动发布或者预览是当前用户对channel的权限。
     * 
     * @param user
     *            当前用户，可以是发布或者预览用户。
     * @param channel
     * @return 如果是超级用户权限返回{@link RightValue#getAdministratorRightValue()}
     * @throws WCMException
     */
    public RightValue getChannelRightValue(User user, BaseChannel channel)
            throws WCMException {
        // Users who are neither administrator nor creator and who fail canOperate get this
        // default-constructed value back.
        RightValue rightValue = new RightValue();
        IObjectMemberMgr objectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");
        // Administrators and the creator, matched by user name, skip the membership check and get
        // the administrator right value.
        if (!user.isAdministrator() && !(user.getName().equals(channel.getCrUserName()))) {
            if (objectMemberMgr.canOperate(user, channel.getWCMType(), channel.getId())) {
                rightValue = AuthServer.getRightValue(channel, user);
            }
            else {
                new RightValue(NO_VALUE);
            }
        }
        else {
            // 当发布/预览权限为超级用户时，权限为超级用户
            rightValue = ADMIN_RIGHTVALUE;
        }
        return rightValue;
    }

    /**
     * 获得系统配置的默认栏目。
     */
    public BaseChannel getDefaultChannel()
            throws WCMException {
        // SPECIAL_DEFAULT_CHANNELID is read as text. A non-numeric value is ignored and leaves id
        // 0, which is still passed to Channel.findById.
        String channelId = ConfigServer.getServer().getSysConfigValue(
                "SPECIAL_DEFAULT_CHANNELID",
                "0");
        int channelId_t = 0;
        // 解析字符串编号
        try {
            channelId_t = Integer.parseInt(channelId);
        }
        catch (Exception err) {
        }
        return Channel.findById(channelId_t);
    }

}
