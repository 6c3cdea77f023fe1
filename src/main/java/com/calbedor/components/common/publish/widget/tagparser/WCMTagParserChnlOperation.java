/*
 * Renders the TRS_ChnlOperation tag through the base operation parser, whose default host lookup
 * makes the upper host's substance the channel. It adds two special attributes: RIGHTVALUE, the
 * login user's rights on the channel, and PARENTID, the id of the channel's host channel.
 * ChnlDesc,ParentId is used when ATTRIBUTES is blank.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 栏目操作置标，输出栏目描述、父栏目编号及权限值等属性。
 */
public class WCMTagParserChnlOperation
        extends
        WCMTagParserBaseOperation
{

    private static Logger logger = Logger.getLogger( WCMTagParserChnlOperation.class );

    @Override
    protected String parseHostSpecialProperty( int id,
            PublishTagContext context ) throws WCMException
    {
        if ( m_host == null )
        {
            logger.error( context.getTagItem( ) + "解析失败！相关频道没有找到！" );
            return null;
        }
        // The host must be a BaseChannel. The base findHost returns whatever the upper host holds,
        // and any other type fails this cast, which parse wraps in its WCMException.
        BaseChannel channel = (BaseChannel) m_host;
        switch ( id )
        {
            case CHNL_RIGHTVALUE :
                // 析取当前登陆用户对指定栏目的操作权限值
                return getChannelRightValue(ContextHelper.getLoginUser(), channel).toString();

            // For example, a channel whose host channel has id 7 renders PARENTID="7".
            case CHNL_PARENT :
            {
                // 获得上层频道
                BaseChannel upper = channel.getHost( );
                if ( upper == null )
                // 取不到上层频道时返回0
                    return "0";
                // 返回该频道的编号值
                return String.valueOf( upper.getId( ) );
            }
        }
        // Reached for ids with no case above, giving a null value.
        return null;
    }

    private static TagBeanInfo s_TagBeanInfo = null; // bean描述只加载一次

    @SuppressWarnings("synthetic-access")
    @Override
    public TagBeanInfo getBeanInfo( )
    {
        if ( s_TagBeanInfo == null )
        {
            TagBeanInfo beanInfo = null;
            beanInfo = new WCMTagParserBaseOperation.TBI( );

            beanInfo.setName( "TRS_ChnlOperation" );
            beanInfo.setDesc( "TRS_ChnlOperation" );
            beanInfo.setType( TagBeanInfo.BodyType.IGNORE );
            TagBeanAttrInfo field = new TagBeanAttrInfo( );
            field.setName( "RightValue" );
            field.setType( TagBeanAttrInfo.Type.STRING );
            beanInfo.addAttrInfo( field );

            // 属性名称
            field = new TagBeanAttrInfo( );
            field.setName( "ATTRIBUTES" );
            field.setType( TagBeanAttrInfo.Type.STRING );
            field.setDefaultValue( "CHNLDESC, PARENTID" );
            beanInfo.addAttrInfo( field );

            field = new TagBeanAttrInfo( );
            field.setName( "EXTRACLS" );
            field.setType( TagBeanAttrInfo.Type.STRING );
            beanInfo.addAttrInfo( field );

            s_TagBeanInfo = beanInfo;
        }
        return s_TagBeanInfo;
    }

    private static final int CHNL_RIGHTVALUE = 101;
    /**
     * Both ids must stay positive and distinct, since the base class does not treat lookup results
     * of 0 or -1 as special.
     */
    private static final int CHNL_PARENT = 102;

    /**
     * 注册特殊的半静态栏目值
     */
    @Override
    protected void registerHostSpecialAttributes( )
    {
        registerHostSpecialAttribute( "RIGHTVALUE", CHNL_RIGHTVALUE );
        registerHostSpecialAttribute( "PARENTID", CHNL_PARENT );
    }

    @Override
    protected String getDefaultField( )
    {
        // Upper-cased to CHNLDESC,PARENTID before RightValue is appended. Only PARENTID and the
        // appended RIGHTVALUE resolve as special.
        return "ChnlDesc,ParentId";
    }

}
