/*
 * Renders the TRS_ChnlInChnlOperation tag through the base operation parser. Its host channel
 * comes from the tag's own folder lookup, then from the upper host, and last from the system
 * default channel. Its one special attribute, RIGHTVALUE, is answered with the login user's rights
 * on that channel, and CHNLDESC is output when ATTRIBUTES is blank.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 栏目操作置标，输出带有栏目操作属性的div来包裹子置标的解析结果。
 * 找不到宿主栏目时，使用系统配置的默认栏目。
 */
public class WCMTagParserChnlInChnlOperation
        extends WCMTagParserBaseOperation {

    private static Logger logger = Logger.getLogger(WCMTagParserChnlInChnlOperation.class);

    /**
     * Built on the first getBeanInfo call and then shared by every instance of this class.
     */
    private static TagBeanInfo s_TagBeanInfo = null; // bean描述只加载一次

    @Override
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanInfo beanInfo = null;
            beanInfo = new TBI();
            beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
            beanInfo.setName("TRS_ChnlInChnlOperation");
            beanInfo.setDesc("TRS_ChnlInChnlOperation");
            TagBeanAttrInfo field = new TagBeanAttrInfo();
            field.setName("ID");
            field.setType(TagBeanAttrInfo.Type.STRING);
            field.setDefaultValue("OWNER");
            beanInfo.addAttrInfo(field);

            field = new TagBeanAttrInfo();
            field.setName("RightValue");
            field.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(field);
            // 属性名称
            field = new TagBeanAttrInfo();
            field.setName("ATTRIBUTES");
            field.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(field);

            field = new TagBeanAttrInfo();
            field.setName("EXTRACLS");
            field.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(field);

            s_TagBeanInfo = beanInfo;
        }
        return s_TagBeanInfo;
    }

    @Override
    protected String parseHostSpecialProperty(int id, PublishTagContext context)
            throws WCMException {
        // Within parse this is reached only after findHost has returned a non-null host.
        if (m_host == null) {
            logger.error(context.getTagItem() + "解析失败！没有找到相关栏目或站点");
            return null;
        }
        BaseChannel channel = (BaseChannel) m_host;
        // Any id other than CHNL_RIGHTVALUE gives null, which appendAttribute receives as the
        // value.
        switch (id) {
            case CHNL_RIGHTVALUE:
                // 析取当前登陆用户对指定栏目的操作权限值
                return getChannelRightValue(ContextHelper.getLoginUser(),
                        channel).toString();
            default:
                return null;
        }
    }

    /**
     * Must stay positive, because the base class treats lookup results of 0 and -1 as not special.
     */
    private static final int CHNL_RIGHTVALUE = 101;

    @Override
    protected CMSObj findHost(PublishTagContext context)
            throws WCMException {
        // The first non-null source wins. If it turns out not to be a Channel, it is replaced
        // below.
        m_host = WCMTagParserHelper.findFolderHost(context.getTagItem(), context, true);
        if (m_host == null)
            m_host = super.findHost(context);
        // 操作栏目不存在的情况，将当前的栏目转移到默认栏目
        if (!(m_host instanceof Channel)) {
            m_host = getDefaultChannel();
            if (m_host == null)
                // 当前模板解析时，在非栏目上下文环境下使用栏目置标，从而导致出现了错误，可以在系统配置添加默认栏目配置项(SPECIAL_DEFAULT_CHANNELID)解决该问题
                throw new WCMException(
                        200007,
                        "当前模板解析时，在非栏目上下文环境下使用栏目置标，从而导致出现了错误，可以在系统配置添加默认栏目配置项(SPECIAL_DEFAULT_CHANNELID)解决该问题");
        }
        return m_host;
    }

    /**
     * 注册特殊的半静态栏目值
     */
    @Override
    protected void registerHostSpecialAttributes() {
        registerHostSpecialAttribute("RIGHTVALUE", CHNL_RIGHTVALUE);
    }

    @Override
    protected String getDefaultField() {
        // Upper-cased by parse to CHNLDESC, with RightValue appended after it.
        return "CHNLDESC";
    }

}
