/*
 * Models one row of the WCMCHANNEL table as a persistent channel object. Typed getters and setters
 * read and stage column values through the inherited property store, and boolean flags are packed
 * into the CHNLPROP bit field. Page, form and time-range settings are kept as attributes, and
 * their getters supply defaults on read. Before a save, isValid checks required fields, fills in
 * the site from the parent, and rejects a missing or cyclic new parent or a duplicate name in the
 * site; it then calls changeOrder, which shifts sibling ChnlOrder values in the database and in
 * loaded objects and stages this channel's order. update refuses a parent equal to the channel's
 * own id, then stamps the operator and time before delegating.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Channel extends BaseChannel{
	
	private static final long serialVersionUID = 1L;

	private static Logger m_oLogger = Logger.getLogger(Channel.class);
	
	//static member
    /**
     * 栏目对象类型
     */
	public static final int OBJ_TYPE = 101;

    /**
     * 栏目数据库表名
     */
	public static final String DB_TABLE_NAME = "WCMCHANNEL";

    /**
     * 栏目主键ID字段名称
     */
	public static final String DB_ID_NAME = "CHANNELID";

	
	//栏目的特殊属性定义，按位存放在CHNLPROP中
	
	/**
	 * 栏目属性设置-仅可搜索 （第1bit）
	 */
	public static final int SET_ONLYSEARCH     = 1;
	
	/**
	 * 栏目属性设置--是否可发布（第2bit） 
	 */	
	public static final int SET_CANPUB         = 2;
	
	/**
	 * 栏目属性设置-仅管理员可见（第3bit）
	 */	
	public static final int SET_ONLYMANAGER     = 3;
	
    /**
     * 栏目属性设置-继承式样(内容)（第4bit）
     */	
	public static final int SET_INHERIT_DETAIL     = 4;
	
    /**
     * 栏目属性设置-继承式样(列表)（第5bit）
     */	
	public static final int SET_INHERIT_OUTLINE    = 5;
	
	/**
	 * 栏目属性设置-继承权限设置（第6bit）
	 */	
	public static final int SET_INHERIT_RIGHT      = 6;
	
	/**
	 * 栏目属性设置-继承扩展属性（第7bit）
	 */	

	public static final int SET_INHERIT_EXTEND     = 7;
	/**
	 * 是否使用点滤预览 (第8bit)
	 */
	public static final int SET_CLICK_PREVIEW	   = 8;	
    /**
     * 是否接收栏目管理员发布的信息（第9bit） 
     */
	public static final int SET_CHNL_USER          = 9;
	
    /**
     * 是否进行部门过滤(第11bit)
     */
    public static final int DO_DEPT_FILTER         = 11;
	
    /**
     * 普通栏目
     */
    public static final int TYPE_NORM = 0;
    
    /**
     * 图片栏目
     */
    public static final int TYPE_TOP_PICS = 1;
    
    /**
     * 头条栏目
     */
    public static final int TYPE_TOP_NEWS = 2;
    
    /**
     * 链接转向
     */
    public static final int TYPE_LINK = 11;
    
    /**
     * 表单引入
     */
    public static final int TYPE_SUREFORM = 12;
    
    /**
     * 智能视图
     */
    public static final int TYPE_INFOVIEW=13;
    
    /**
     * 类型定义的上限
     */
    public static final int TYPE_DEFINE_MAX = 20;
    
    /**
     * 类型值大于该值的栏目（以及普通栏目）参与排序
     */
    public static final int EXCLUDE_FROM_ORDER_MAX = 10;
		
    /**
     * 平级移动栏目
     */
	public static final int MOVE_AS_BROTHER = 0;
	
    /**
     * 子级移动栏目
     */
	public static final int MOVE_AS_CHILD = 1;
	
    /**
     * 表单文件属性名，保存在栏目的Attributes中
     */
	public static final String SUREFORM_ATTR = "SUREFORMFILE";

    /**
     * 默认的文档列表展现页面地址
     */
    public static final String DEFAULT_CONTENTLISTPAGE 
    = "../document/document_list_of_channel.jsp";

    /**
     * 默认的文档添加/编辑页面地址
     */
    public static final String DEFAULT_CONTENTADDEDITPAGE 
    = "../document/document_addedit.jsp";

    /**
     * 默认的文档详情页面地址
     */
    public static final String DEFAULT_CONTENTSHOWPAGE 
    = "../document/document_show.jsp";    

    /**
     * 默认的链接栏目列表展现页面地址
     */
    public static final String DEFAULT_LINKCHANNELPAGE 
    = "../document/document_list_of_linkchannel.jsp";    
	
    /**
     * 草稿箱id
     */
    public static final int DRAFT_CHANNEL_ID = 0;
    /**
     * 草稿箱的实例
     */
    public final static Channel DRAFT_CHANNEL = new Channel() {
		// DRAFT_CHANNEL_ID is 0, and findById returns null for any id that is not above zero, so
		// this placeholder is reachable only through the constant. Its toString gives a localized
		// label instead of the description-based text.
		@Override
		public String toString() {
			return I18NMessage.get(Channel.class, "Channel.label1", "草稿箱");
		}
    };
    
    
    /**
     * 文档排序时候栏目锁对象
     */
    private byte[] DOC_ORDER_LOCK = new byte[0];
	/*
	 * 定时显示数据的方式
	 */
    /**
     * 时间起始终止模式取消
     */
	public static final int TIME_LIMITED_NOT = 0;
	
	/**
	 * 时间起始终止模式默认
	 */
	public static final int TIME_LIMITED_DEFAULT = 1;
	
	/**
	 * 针对不同栏目可以设置时间起始终止
	 */
	public static final int TIME_LIMITED_SPECIAL_RANGE = 2;
	
	/**
	 * 针对不同的栏目可以设置某个时间点
	 */
	public static final int TIME_LIMITED_SPECIAL_POINT = 3;
	
	/*
	 * 调整兄弟栏目次序时的移动方向
	 */
	private static final int DIRECTION_MOVE_FORWARD = 1;
	
	/**
	 * changeOrder's UPDATE adds this step to ChnlOrder, so siblings in the affected range move
	 * down by one when this channel moves later.
	 */
	private static final int DIRECTION_MOVE_BACK = -1;
	
	/**
	 * A zero step makes the shared UPDATE in changeOrder leave every row unchanged; plain appends
	 * after the current maximum take this path.
	 */
	private static final int DIRECTION_MOVE_NO = 0;
	
	
	/**
	 * 获得栏目表名称
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;		
	}
	
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	/**
	 * 获得所属的站点ID
	 * @return 所属站点对象的ID
	 */
	@Override
	public int getSiteId( ) {
		// 0 means no site is set, and getSite maps that to null without a lookup.
		return getPropertyAsInt("SITEID",0);
	}
	
	/**
	 * 是否允许推送业务
	 * @return
	 */
	public int getIsPushable() {
		return getPropertyAsInt("ISPUSHABLE",0);
	}
	
	/**
	 * 是否允许分发业务
	 * @return
	 */
	public int getIsDistributable() {
		return getPropertyAsInt("ISDISTRIBUTABLE",0);
	}
	

	/**
	 * 获得所属的站点对象
	 * @return 所属站点对象
	 * @throws WCMException 如果发生异常
	 */
	@Override
	public WebSite getSite() throws WCMException {
		int nSiteId = getSiteId();
		if (nSiteId == 0) return null;
		return WebSite.findById(nSiteId);		
	}
	
	/**
	 * 设置栏目所属的站点ID
	 * @param _nSiteId	站点ID
	 * @return 是否设置成功
	 * @throws WCMException 如果操作发生异常

	 */
	public boolean setSite( int _nSiteId) throws WCMException {
		// If no site has this id, null is passed on, and setSite(WebSite) rejects it with error
		// 10.
		WebSite website = WebSite.findById( _nSiteId);	
		return setSite(website);	
	}
	
	/**
	 * 设置栏目所属的站点对象
	 * @param _website	所属的站点对象
	 * @return 是否设置成功
	 * @throws WCMException 如果操作发生异常
	 */
	public boolean setSite( WebSite _website ) throws WCMException{
		// Changing the site of a stored channel is only written to the debug log; it is still
		// carried out below.
		if(!isAddMode()){
			m_oLogger.debug(I18NMessage.get(Channel.class, "Channel.label2",
				"在频道不是新增状态下，修改了频道所属站点，一般用于频道跨站点移动，其它操作应为非法。"));
		}
		
		// Null and invalid site objects are rejected before anything is staged.
		if(_website ==null || !_website.isValidInstance()){
			throw new WCMException(10,
					I18NMessage.get(Channel.class, "Channel.label3", 
					"无效的站点对象(Channel.setSite)") );
		}
		
		return setProperty( "SITEID", _website.getId());
	}//end of method setSite
	
	/**
	 * 获得栏目的名称
	 * @return 名称
	 */
	@Override
	public String getName() {
		return (String) getProperty("CHNLNAME");
	}

	/**
	 * 设置栏目名称
	 * @param _name 名称
	 * @return 是否设置成功
	 * @throws WCMException 如果发生异常
	 */
	@Override
	public boolean setName(String _name) throws  WCMException {
		
		return setProperty("CHNLNAME", _name);
	}

	/**
	 * 获得栏目的描述
	 * @return 描述
	 */
	@Override
	public String getDesc() {
		return (String) getProperty("CHNLDESC");
	}

	/**
	 * 设置栏目的描述
	 * @param _desc	描述
	 * @return 是否设置成功
	 * @throws WCMException 如果发生异常
	 */
	public boolean setDesc(String _desc) throws WCMException {
		return setProperty("CHNLDESC", _desc);
	}
	
	/**
	 * 获得要读取栏目内数据表的表名。
	 * @return 该栏目要读取的数据表名
	 */
	public String getTable() {
		return (String) getProperty("CHNLTABLE");
	}

	/**
	 * 设置栏目内容所在的数据表。
	 * @param _table 要设置的数据表名称
	 * @return 是否设置成功
	 * @throws WCMException 如果发生异常
	 */
	public boolean setTable(String _table) throws WCMException {
		return setProperty("CHNLTABLE", _table);
	}

	/**
	 * 获取栏目在查询时的条件
	 * @return 查询条件字符串
	 */
	public String getQuery() {
		return (String) getProperty("CHNLQUERY");
	}

	/**
	 * 设置栏目在查询时的附加条件
	 * @param _query 查询条件字符串
	 * @return 是否设置成功
	 * @throws WCMException 如果发生异常
	 */
	public boolean setQuery(String _query) throws WCMException {
		return setProperty("CHNLQUERY", _query);
	}
	
	/**
	 * 获取栏目的属性
	 * @return 栏目属性
	 */
	public int getChnlProperty() {
		// Defaults to 0 when unset, so every flag read through CMyBitsValue.getBit is false for a
		// fresh value.
		return getPropertyAsInt("CHNLPROP", 0);
	}
	
    /**
     * 设置栏目的属性
     * @param _nProperty 栏目的属性位值

     * @return 是否设置成功
     * @throws WCMException 如果发生异常
     */
	public boolean setChnlProperty(int _nProperty) 
               throws WCMException{
		return setProperty("CHNLPROP", _nProperty);
	}

	/**
	 * 获取父栏目的id
	 * @return 父栏目id
	 */
	@Override
	public int getParentId() {
		return getPropertyAsInt("PARENTID",0);
	}

	/**
	 * 获取父栏目对象
	 * @return 父栏目对象
	 */
	public Channel getParent() throws WCMException {
		// A parent id of zero or below means the channel sits directly under its site, so no
		// Channel lookup is made.
		if (getParentId() <= 0) return null;
		
		return findById(getParentId());
	}

	/**
	 * 设置父栏目
	 * @param _parent 父栏目对象
	 * @return 是否设置成功
	 * @exception WCMException 发生异常
	 */
	public boolean setParent(BaseChannel _parent) 
		throws WCMException {
	
		// A site parent, or no parent at all, is stored as parent id 0, which getHost reads as
		// "host is the site".
		if (_parent == null || _parent.isSite()) return setParent(0);// 站点是顶层栏目
	    
		if (!_parent.isValidInstance()){
			throw new WCMException(10,
				I18NMessage.get(Channel.class, "Channel.label4", 
				"无效的父频道对象(Channel.setParent)") );
		}	
		return setParent(_parent.getId());
	}

	/**
	 * 设置父栏目id
	 * @param _parentId 父栏目id
	 * @return 是否设置成功
	 * @exception WCMException 发生异常
	 */
	@Override
	public boolean setParent(int _parentId) throws WCMException {
		
		return setProperty("PARENTID", _parentId);
	}

	/**
	 * 获取栏目在父栏目中的排次<br>
	 * 注意：在对象新增的过程中，如果需要排到最后，应该传-1。<br>
	 * @return 在父栏目中的排次
	 */
	@Override
	public int getOrder() {
		// In add mode a staged -1 is what changeOrder reads as "append after the current maximum".
		return getPropertyAsInt("CHNLORDER", 0);
	}

	/**
	 * 设置栏目在父栏目中的排次
	 * @param _order 在父栏目中的排次
	 * @return 是否设置成功
	 * @throws WCMException 如果发生异常
	 */
	public boolean setOrder(int _order) throws WCMException {
		return setProperty("CHNLORDER", _order);
	}
	
	/**
	 * 获得栏目内数据的排序条件列表
	 * 格式为：字段名 升降排序类型 [字段名 升降排序类型...]
	 * @return	获得的排序串，如ID desc
	 */
	public String getOrderBy() {
		return (String) getProperty("CHNLORDERBY");
	}

	/**
	 * 设置栏目数据的排序顺序<br>
	 * 格式为：字段名 升降排序类型 [字段名 升降排序类型...]
	 * @param _sOrderBy	排序方式字符串，如：number desc 标识按number的降序排列
	 * @return 是否设置成功
	 * @throws WCMException 如果发生异常
	 */
	public boolean setOrderBy(String _sOrderBy) throws WCMException {
		return setProperty("CHNLORDERBY",_sOrderBy);
	}
	
	/**
	 * 获取栏目状态
	 * @return 栏目状态
	 */
	@Override
	public int getStatus() {
		return getPropertyAsInt("STATUS", 0);
	}

	/**
	 * 设置栏目状态
	 * @param _status 栏目状态
	 * @return 是否设置成功
	 * @throws WCMException 如果发生异常
	 */
	@Override
	public boolean setStatus(int _status) throws WCMException {
		return setProperty("STATUS", _status);
	}
	
	/**
	 * 获得栏目的类型
	 * @return 值只可能为本类中常量定义的值，如图片栏目：1,头条栏目：2
	 */
	public int getType(){
		return getPropertyAsInt("CHNLTYPE",0);
	}
	
    /**
     * 获得栏目类型的说明文字

     * @return 获得的所属栏目类型的文字描述
     */
    public String getTypeDesc( ){
        String sTypeDesc = I18NMessage.get(Channel.class, "Channel.label5", "未知类型");
        // Only types 0, 1, 2, 11 and 13 get labels; TYPE_SUREFORM (12) and any other value keep
        // the unknown-type text set above.
        switch(getType()){
        case TYPE_NORM:
            sTypeDesc = I18NMessage.get(Channel.class, "Channel.label6", "普通");
            break;

        case TYPE_TOP_PICS:
            sTypeDesc = I18NMessage.get(Channel.class, "Channel.label7", "图片");
            break;

        case TYPE_TOP_NEWS:
            sTypeDesc = I18NMessage.get(Channel.class, "Channel.label8", "头条");
            break;

        case TYPE_LINK:
            sTypeDesc = I18NMessage.get(Channel.class, "Channel.label9", "链接");            
            break;

        case TYPE_INFOVIEW:
            sTypeDesc = I18NMessage.get(Channel.class, "Channel.label10", "表单");            
            break;

        default:
            break;
        }
        
        return sTypeDesc; 
    }
	
    /**
     * 设置所属栏目类型
     * 
     * @param _type 需要设定栏目的类型
     * @return 是否设定成功
     */
    public boolean setType( int _type) 
        throws WCMException
    {
        return setProperty("CHNLTYPE",_type);
    }
	
	/**
	 * 测试该栏目是否是普通栏目
	 * @return 是否是普通栏目
	 */
	public boolean isNormType(){
		return getType() == TYPE_NORM;
	}
	
    /**
     * 测试是否是连接栏目
     * 
     * @return boolean 是否是连接栏目
     */
    public boolean isLink( )
    {
        return getType() == TYPE_LINK;
    }
    
	/**
	 * 取得连接url
	 * @return 连接url
	 */
	public String getLinkUrl() {
		return getPropertyAsString("LINKURL");
	}
	
	/**
	 * 设置链接url
	 * @param _sUrl 连接url
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setLinkUrl(String _sUrl) 
		throws WCMException
	{
		return setProperty("LINKURL", _sUrl);
	}
	
    /**
     * 该栏目是否仅可搜索,也就是仅仅设置提供搜索索引数据,其它一概不提供任何数据
     * @return
     */
    public boolean isOnlySearch() {
        return CMyBitsValue.getBit(getChnlProperty(), SET_ONLYSEARCH);
    }
    
    /**
     * 设置本栏目为仅可搜索
     * @param _bOnlySearch 
     * @return
     */
    public boolean setOnlySearch(boolean _bOnlySearch) 
            throws WCMException
    {
        return setChnlProp( SET_ONLYSEARCH, _bOnlySearch);
    }
    
    /**
     * 该栏目是否可以手工发布
     * 头条栏目和图片栏目总是可以发布
     *
     * @return
     */
    public boolean isCanPub() {
       // Headline and picture channels report publishable whatever the SET_CANPUB bit holds; every
       // other type follows the bit.
       if(getType() == TYPE_TOP_NEWS || getType() == TYPE_TOP_PICS){
           return true;
       }
        return CMyBitsValue.getBit(getChnlProperty(), SET_CANPUB);
    }
    
    /**
     * 设置栏目的“可发布”属性
     * @param _bCanPub 是否可发布
     * @return 是否设置成功
     * @throws WCMException
     */
    public boolean setCanPub(boolean _bCanPub) 
            throws WCMException{
        return setChnlProp(SET_CANPUB, _bCanPub);
    }
    
    /**
     * 设置栏目其中的某一位的值
     * @param _index 需要设置位的索引
     * @param _bValue 设置值
     * @return 是否设置成功
     * @throws WCMException
     */
    private boolean setChnlProp(int _index, boolean _bValue) 
		throws WCMException
    {
        // Starts from the stored CHNLPROP. In update mode a value already staged in this edit
        // replaces it, so several flag setters called before one save build on each other instead
        // of each starting again from the stored bits.
        CMyBitsValue tempBits = new CMyBitsValue( getChnlProperty() );
        if (!isAddMode()) {//更新
			Object oValue = getNewProperty("CHNLPROP");
			if (oValue != null)//值已改变
				tempBits.setValue(((Number) oValue).longValue());
		}
        
        tempBits.setBit( _index, _bValue );
        // The whole int is written back through setChnlProperty, which stages CHNLPROP as changed;
        // the next call here then picks up that staged value.
        return setChnlProperty(tempBits.getValueAsInt( ));
    }
        
	
	/**
	 * 该栏目是否仅仅对于管理员可见,也就是一般用户是无法访问到该栏目及其子栏目的
	 * @return
	 */
	public boolean isOnlyManager() {
	    return CMyBitsValue.getBit(getChnlProperty(), SET_ONLYMANAGER);
	}
	
	/**
	 * 设置本栏目仅对于管理员可见
	 * @param _bOnlyManager
	 * @return
	 */
	public boolean setOnlyManager(boolean _bOnlyManager) 
    		throws WCMException
	{
	   return setChnlProp( SET_ONLYMANAGER, _bOnlyManager);
	}
	
    /**
     * 是否使用点滤预览添加文档
     * @return
     */
    public boolean isClickPreview( ) {
        return CMyBitsValue.getBit(getChnlProperty(), SET_CLICK_PREVIEW);
    }
    
    /**
     * 设置是否使用点滤预览添加文档
     * @param _bClickPreview 是否可点滤预览
     * @return 是否设置成功
     * @throws WCMException
     */
    public boolean setClickPreview(boolean _bClickPreview) 
        throws WCMException{
        return setChnlProp( SET_CLICK_PREVIEW, _bClickPreview);
    }
    
    /**
     * 该栏目是否接受栏目管理员所发布的信息
     * 
     * @return CHNLPROP 的第9位是否有值
     */
    public boolean isToChnlUser(){
        return CMyBitsValue.getBit(getChnlProperty(), SET_CHNL_USER);
    }
    
    /**
     * 设置是否接受栏目管理员所发布的信息
     * @param _bToChnlUser 是否接受
     * @return 是否设置成功
     * @throws WCMException
     */
    public boolean setToChnlUser(boolean _bToChnlUser) 
		throws WCMException
	{
    	 return setChnlProp(SET_CHNL_USER, _bToChnlUser);
    }
    
    /**
     * 是否继承上层的“内容详细”模板设置
     * @return 是否继承上层的“内容详细”模板设置
     */
    public boolean isInheritDetail() {
        return CMyBitsValue.getBit(getChnlProperty(), SET_INHERIT_DETAIL);
    }
    
    /**
     * 设置栏目的“是否继承上层的“内容详细”模板设置”属性
     * @param _bInheritDetail 是否继承
     * @return 是否设置成功
     * @throws WCMException
     */
    public boolean setInheritDetail(boolean _bInheritDetail) throws WCMException {
        return setChnlProp(SET_INHERIT_DETAIL, _bInheritDetail);
    }

    /**
     * 是否继承上层的内容列表模版设置
     * @return
     */
    public boolean isInheritOutline() {
        return CMyBitsValue.getBit(getChnlProperty(), SET_INHERIT_OUTLINE);
    }
    
    /**
     * 设置栏目的“是否继承上层的“内容列表”模板设置”属性
     * @param _bInheritOutline 是否继承
     * @return 是否设置成功
     * @throws WCMException
     */
    public boolean setInheritOutline(boolean _bInheritOutline) throws WCMException {
        return setChnlProp(SET_INHERIT_OUTLINE, _bInheritOutline);
    }
    
    /**
     * 是否继承上层的权限值
     * @return
     */
    public boolean isInheritRight() {
        return CMyBitsValue.getBit(getChnlProperty(), SET_INHERIT_RIGHT);
    }
    
    /**
     * 是否继承父级的扩展属性值（包括扩展表单）
     * @return
     */
    public boolean isInheritExtend() {
        return CMyBitsValue.getBit(getChnlProperty(), SET_INHERIT_EXTEND);
    }
    
    /**
     * 设置栏目是否继承父级的扩展属性值（包括扩展表单）
     * @param _bInheritExtend
     * @return
     * @throws WCMException
     */
    public boolean setInheritExtend(boolean _bInheritExtend) throws WCMException {
        return setChnlProp(SET_INHERIT_EXTEND, _bInheritExtend);
    }
    
	/**
	 * 当前栏目是否进行部门过滤
	 * @return
	 */
	public boolean isDoDeptFilter(){
        return CMyBitsValue.getBit(getChnlProperty(), DO_DEPT_FILTER);
    }
	
	/**
	 * 为当前栏目设置部门过滤
	 * @param _bIsDoDeptFilter 是否设置部门过滤
	 */
    public boolean setDoDeptFilter(boolean _bIsDoDeptFilter) throws WCMException {
        return setChnlProp(DO_DEPT_FILTER, _bIsDoDeptFilter);
    }
	
    //工具方法
    /**
     * 获得同一父栏目下参与排序的栏目的最大序号
     * 
     * @return 最大的顺序号
     * @throws WCMException
     */
    private synchronized int getMaxOrder() 
            throws WCMException
    {
        //取得最大的序号
        int nParentId = getNewParentId();
        
        // Computes max(ChnlOrder) over siblings under the parent the channel will have once saved,
        // so a moved channel is numbered inside its destination.
        StringBuffer buff = new StringBuffer( "SELECT max(");
        buff.append( "ChnlOrder) FROM ");
        buff.append( DB_TABLE_NAME ).append( " WHERE ParentId=");
        buff.append( nParentId );
        //只统计普通栏目和类型大于10的栏目
        buff.append(" AND (");
        // Only normal channels (type 0) and types above 10 count, so headline and picture channels
        // (1 and 2) never raise the maximum.
        buff.append("ChnlType>").append(EXCLUDE_FROM_ORDER_MAX);
        buff.append(" OR");
        buff.append(" ChnlType=").append(TYPE_NORM).append(")");
        // Parent id 0 groups the top-level channels of every site, so the site filter keeps the
        // maximum per site. It uses the stored site id, not the staged one.
        if (nParentId == 0)  //是站点
            buff.append(" AND SiteID=").append(getSiteId());
            
        // Callers add 1 to this single max() cell to get the next free order.
        return DBManager.getDBManager().sqlExecuteIntQuery(buff.toString()); 
    }

    /**获得存入或者更新后的ParentId
     */
    private int getNewParentId()
    {
        int nParentId = getParentId();
        // Falls back to the stored parent when PARENTID has not been staged in this edit.
        if (isChangeProperty("PARENTID"))  // 父ID发生了变化
	        nParentId = getNewPropertyAsInt("PARENTID",0);
	        
        return nParentId;   	
    }
    
    /**获得存入或者更新后的SiteId
     * 
     */
    private int getNewSiteId()
    {
        int nSiteId = getSiteId();
        // Same fallback for the site, keyed on the property name SiteId.
        if (isChangeProperty("SiteId"))  // SiteId发生了变化
	        nSiteId = getNewPropertyAsInt("SiteId",0);
	        
        return nSiteId;   	
    }
    
    
	/**
     * 栏目专用的数据有效性检查
     * 栏目检查的项目包括：
     * 1.名称：name字段不能为空，name在同一个站点下不能重名
     * 
	 * @see com.calbedor.infra.persistent.BaseObj#isValid()
	 */	
	@Override
	public boolean isValid() throws WCMException
	{
		String sName = null;
        int nChnlType = TYPE_NORM;

	    if(isAddMode())
	    {
            // 判断是否指定的栏目名称
            sName = (String) getProperty("CHNLNAME");
            // In add mode a name is required; code 1106 marks each missing required property.
            if(sName == null){
                throw new WCMException( 1106, 
                    I18NMessage.get(Channel.class, "Channel.label11", "属性Name没有设置") );
            }

            // When a parent is given but no site, the site is copied from that parent. A parent id
            // of 0 also reaches this branch and fails, because findById returns null for ids that
            // are not above zero.
            if(getProperty("PARENTID") != null && getProperty("SITEID") == null){			
            	Channel parent = findById(getParentId());
            	if(parent == null){
                    throw new WCMException(I18NMessage.get(Channel.class, "Channel.label12", "指定的父结点[") + 
                           getParentId() + I18NMessage.get(Channel.class, "Channel.label13", "]不存在！"));            		
            	}//end of if
                // Goes through setSite(int), so the parent's site must itself resolve to a valid
                // WebSite.
                setSite(parent.getSiteId());
            }//end of if
            
            if(getProperty("SITEID") == null){
                throw new WCMException( 1106, 
                    I18NMessage.get(Channel.class, "Channel.label14", "属性SiteId没有设置") );
            }

            // Checked after the site is filled in, so a channel with neither property fails on
            // SiteId first.
            if(getProperty("PARENTID") ==null){
                throw new WCMException( 1106, 
                        I18NMessage.get(Channel.class, "Channel.label15", "属性ParentId没有设置"));
            }
            
            // An unset type is staged as TYPE_NORM, so changeOrder and getMaxOrder see a concrete
            // type.
            if( getProperty("CHNLTYPE") == null){
                setType( TYPE_NORM);
            }//end of if
            
            nChnlType = getType();
            
	    }//新增模式
        else{
            // An update with nothing staged is rejected with code 1107 instead of being treated as
            // a no-op.
            if(!isModified()){
                throw new WCMException(1107, I18NMessage.get(Channel.class, "Channel.label16", "对象属性没有修改"));
            }

            // 判断栏目的类型是否该改变
            if(isChangeProperty("CHNLTYPE"))
            {
                nChnlType = getNewPropertyAsInt("CHNLTYPE", nChnlType);
            }//end of if
            else
                nChnlType = getType();
                
            // Holds the staged name, or null when the name is unchanged; in that case the
            // duplicate-name query below is skipped.
            sName = (String)getNewProperty("CHNLNAME");			
            
            if(isChangeProperty("PARENTID")){
                //被移动了，检测新的父栏目
                int nNewParentId = getNewPropertyAsInt("PARENTID", 0);
                // A new parent id of 0 or below means top level under the site and needs no
                // existence or loop check.
                if(nNewParentId >0){
                    //需要检测新的父栏目是否存在，以及父父是不是自己
                    Channel newParent = findById( nNewParentId);
                    // The new parent must exist. validLoop is then seeded with this channel's key
                    // and climbs from the new parent, so moving a channel under one of its own
                    // descendants throws.
                    if(newParent ==null ){
                        throw new WCMException(10, 
                            I18NMessage.get(Channel.class, "Channel.label17", "新设置的父栏目不存在!"));
                    }//end of if
                    //检测是不是死循环了
                    validLoop(newParent);
                }//end of if
            }//end of if
        }//end of else

        //判断名字是否重复
        if(sName != null){//判断重名的逻辑，如果同一站点下存在同名的栏目，则抛出异常
            // Counts channels in the same site with the same name, using bound parameters. In
            // update mode the channel's own id is excluded, so it can keep its name.
            WCMFilter filter = new WCMFilter();
            filter.setFrom(DB_TABLE_NAME);
            StringBuilder where = new StringBuilder("SiteId = ? and ChnlName = ?");
            filter.addSearchValues(getSiteId());
            filter.addSearchValues(sName);
                            
            if( !isAddMode() ){
                where.append( " and " + this.getIdFieldName() + " <> ? ");
                filter.addSearchValues(getId());
            }//end of if
            
            filter.setWhere( where.toString());
            
            // Any match aborts with a BizError, a different exception type from the WCMException
            // thrown by the other checks.
            if( DBManager.getDBManager().sqlExecuteCountQuery( filter) > 0){
                throw new BizError( "栏目唯一标识[" + sName + "]已经存在" );
            }//end of if
        }//end of if
        // Runs only after every check has passed. Its sibling UPDATE executes straight away, so
        // sibling ChnlOrder values change in the database during validation.
        changeOrder(); //设置序号
        return true;
	}

    /**
     * 获得栏目专用类型的名称
     * @param _nType
     * @return
     */
    private String getSpecialTypeName(int _nType) {
        // Labels only the picture and headline types; every other type yields an empty string.
        switch( _nType) {
        case TYPE_TOP_PICS://图片栏目
            return I18NMessage.get(Channel.class, "Channel.label22", "图片新闻");
        case TYPE_TOP_NEWS://头条栏目
            return I18NMessage.get(Channel.class, "Channel.label21", "头条新闻");
        default:
            return "";
        }//end of switch
    }
     
    /**
     * 删除自身 仅供内部操作！
     *  
     * @param _currUser 当前操作栏目的用户
     * @return
     * @throws WCMException
     */
    protected int deleteMySelf(User _currUser) throws WCMException {
        return super.delete(_currUser);
    }

    /**
     * 删除栏目，仅供内部操作！无效的实例直接返回0
     */
    @Override
    public int delete(User _currUser) throws WCMException {       
        // An invalid instance is not deleted and 0 is reported; otherwise deletion goes through
        // deleteMySelf to the inherited delete.
        if( !isValidInstance() ){
            return 0;
        }//end of if
        return deleteMySelf( _currUser);
    }
    
    /**
     * 判断是否是虚栏目：
     * 图片栏目、头条栏目、链接栏目以及仅可搜索的栏目都属于虚栏目。
     * 
     * @return
     */
    public boolean isVirtual( ) {
        // The type is read up to three times and the CHNLPROP bit last, so a link channel is
        // virtual whatever its flag bits hold.
        return (getType( ) == TYPE_TOP_NEWS 
                || getType( ) == TYPE_TOP_PICS
                || getType( ) == TYPE_LINK 
                || isOnlySearch( ));
    }
    
	/**
	 * 获得该栏目下的替换替换器集合
	 * @return 替换器集合
	 * @throws WCMException 如果发生异常
	 */
	public Replaces getReplaces(User _currUser) throws WCMException {
		Replaces aReplaces = new Replaces( _currUser);
		
		// Restricts the opened replacers to rows whose CHNLID equals this channel's id; the id is
		// concatenated into the condition text.
		WCMFilter newFilter = new WCMFilter("", " CHNLID="+getId(), "",
				"ReplaceId");
		aReplaces.open(newFilter);
		return aReplaces;
	}

	/**
	 * 设置不使用工作流时，指定的录入文件名称。
	 * 如：input_doc.jsp
	 * @param _sFile
	 */
	public boolean setInputFile(String _sFile) throws WCMException{
	    // Stored as a channel attribute rather than a column; the matching getter substitutes a
	    // fixed default when it is empty.
	    return setAttribute( "INPUTFILE", _sFile);
	}
	
	public String getInputFile(){
	    String sDefault = "/wcm/doc/post_document.jsp";
	    String sValue = getAttributeValue("INPUTFILE");
	    // A missing or whitespace-only value falls back to the default path; a non-blank value is
	    // returned untrimmed. The edit, outline and detail getters below follow the same rule.
	    if( sValue == null || sValue.trim().length()== 0)
	        return sDefault;
	    return sValue;
	}	

	/**
	 * 设置不使用工作流时，指定的编辑文件名称。
	 * 如 edit_document.jsp
	 * @param _sFile
	 */
	public boolean setEditFile(String _sFile) throws WCMException{
	    return setAttribute( "EDITFILE", _sFile);
	}
	
	public String getEditFile(){
	    String sDefault = "/wcm/doc/edit_document.jsp";
	    String sValue = getAttributeValue("EDITFILE");
	    if( sValue == null || sValue.trim().length()== 0)
	        return sDefault;
	    return sValue;
	}
	
	/**
	 * 如 list_document.jsp
	 * @param _sFile
	 */
	public boolean setOutlineFile(String _sFile) throws WCMException{
	    return setAttribute( "OUTLINEFILE", _sFile);
	}
	
	public String getOutlineFile(){
	    String sDefault = "/wcm/doc/list_document.jsp";
	    String sValue = getAttributeValue("OUTLINEFILE");
	    if( sValue == null || sValue.trim().length()== 0)
	        return sDefault;
	    return sValue;
	}	
	
    /**
     * 如 show_doc.jsp
     * @param _sFile
     */
    public boolean setDetailFile(String _sFile) throws WCMException{
        return setAttribute( "DETAILFILE", _sFile);
    }
    
    public String getDetailFile(){
        String sDefault = "/wcm/doc/show_doc.jsp";
        String sValue = getAttributeValue("DETAILFILE");
        if( sValue == null || sValue.trim().length()== 0)
            return sDefault;
        return sValue;
    }	
    
    /**
     * 得到按时间起止条件查询信息
     * 返回的就是时间起止条件的select时候用的where语句
     * @return 
     * @throws Exception
     */
    public String getTimeWhere( )throws Exception{
    	// An empty string means no time condition; that is the result whenever the channel is not
    	// listed by time range.
    	if( !isListByTimeRange() )
    		return "";
    	
        // The range is tested against the creation time column of WCMChnlDoc.
        String sDateField = "WCMChnlDoc.CRTIME";  //列表是按信息的创建时间来选择数据
        
        String sStartDate = "";
        String sEndDate = "";
        int nTimeLimitedMode = getTimeLimitedMode();
        switch(nTimeLimitedMode)
        {
	        case TIME_LIMITED_DEFAULT:
	        case TIME_LIMITED_SPECIAL_RANGE:
	        {
	        	// Default mode uses the system range and special-range mode uses the channel's own
	        	// range. Both count back from now with dateAdd, and both end today.
	        	int nTimeRange = getTimeRange( (nTimeLimitedMode == TIME_LIMITED_DEFAULT) ? true : false);
	        	CMyDateTime dtStart = CMyDateTime.now().dateAdd(3, -nTimeRange);
	        	
	        	sStartDate = dtStart.toString("yyyy-MM-dd");
	        	sEndDate = CMyDateTime.now().toString("yyyy-MM-dd");
	        	break;
	        }
	        // Point mode takes the stored start and end attributes as they are, with no check that
	        // start precedes end.
	        case TIME_LIMITED_SPECIAL_POINT:
	        {
        		sStartDate = getStartTime();
        		sEndDate = getEndTime();
        		break;
	        }
	        // A stored mode above 3 passes isListByTimeRange (any value above 1 does) but still
	        // lands here and yields no condition.
	        default: 
			{
				return "";
			}
        }//end of switch(nTimeLimitedMode)
        
        // Bounds are inclusive and cover whole days: 00:00:00 of the start date through 23:59:59
        // of the end date, each turned into SQL by the database type's sqlDateTime.
        String sWhere = sDateField + ">=" + getDBManager().getDBType().sqlDateTime(sStartDate+" 00:00:00","YYYY-MM-DD HH24:MI:SS" );
        sWhere += " and ";
        sWhere += sDateField + "<=" + getDBManager().getDBType().sqlDateTime(sEndDate+" 23:59:59","YYYY-MM-DD HH24:MI:SS" );        
                        
        return sWhere;
    }    
    
    public boolean isListByTimeRange()
    {
    	// Channel-level check; a channel in DEFAULT mode defers to the system switch.
    	return isListByTimeRange(false);
    }//end of method
    
    /**
     * 是否按照时间段选择信息。
     * 系统级根据属性：LIST_BY_TIME_RANGE配置，值为TRUE时按时间段选择数据。
     * 
     * @return
     */
    public boolean isListByTimeRange( boolean _bSystem)
    {
    	if( _bSystem )
    	{
	        // System switch: if the config value is missing, time limiting is off. Otherwise only
	        // the text TRUE, trimmed and in any letter case, turns it on.
	        String sValue =ConfigServer.getServer().getInitProperty("LIST_BY_TIME_RANGE");
	        
	        if( sValue == null ){//默认为选择所有的数据
	            return false;
	        }
	        return (sValue.trim().toUpperCase().equals("TRUE")) ? true : false;
    	}
    	else
    	{
			int nTimeLimitedMode = getTimeLimitedMode();
			if( nTimeLimitedMode == TIME_LIMITED_DEFAULT )//若取默认配置，则读取系统配置的时间段
			{
				return isListByTimeRange(true);
			}
			
			// Modes 2 and 3, and any larger stored number, are time-limited; mode 0 and negative
			// values are not.
			return (nTimeLimitedMode > TIME_LIMITED_DEFAULT ) ? true : false;
    	}
    }//end of method
    
    public int getTimeRange( )
    {
    	return getTimeRange(false);
    }//end of method
    /**
     * 按时间段选择信息的日期范围（天数）。
     * @return int
     */
    public int getTimeRange( boolean _bSystem /* In */)
    {
    	if( _bSystem )
    	{
	        int nTimeRange = 0;
	        
	        String sValue = ConfigServer.getServer().getInitProperty( "DAYS_IN_TIME_RANGE");        
	        
	        // System range: a missing or blank DAYS_IN_TIME_RANGE gives 0, while a value that
	        // fails to parse gives 7.
	        if( sValue == null || sValue.trim().length() <= 0 )
	        	return nTimeRange;
	        
	        try
	        {
	        	nTimeRange = Integer.parseInt(sValue.trim());
	        }
	        catch( Exception ex )
	        {
	        	nTimeRange = 7;
	        }
	        
	        return nTimeRange;
    	}
    	else
    	{
	        // Channel range: an absent attribute, or one that fails to parse, falls back to the
	        // system range. Example: attribute "14" gives 14; attribute "abc" with system value
	        // "10" gives 10.
	        int nTimeRange = 7;//默认为7天      
	        
	        String sValue = getAttributeValue("DAYS_IN_TIME_RANGE");
	        
			if( sValue == null )//不设置的话从系统取
				return getTimeRange(true);
	        
	        try
	        {
	        	nTimeRange = Integer.parseInt(sValue.trim());
	        }
	        catch( Exception ex )
	        {
	        	nTimeRange = getTimeRange(true);
	        }
	        
	        return nTimeRange;
    	}
    }//end of method
    
    public void setTimeRange( int _nTimeRange /* In */)
    		throws Exception
    {
    	// Stored as decimal text, which getTimeRange(false) parses back.
    	setAttribute( "DAYS_IN_TIME_RANGE", String.valueOf(_nTimeRange) );
    }//end of method
    
    public String getStartTime()
    {
    	if( this == null)
    		return "";

    	String sValue = getAttributeValue("START_TIME_RANGE");
    	
    	if( sValue == null )
    		return "";
    	
    	return sValue.trim();
    }//end of method
    
    public void setStartTime( CMyDateTime _dtStart /* In */)
    	throws Exception
    {
    	String sTemp = "";
    	
    	// A null date, or one whose isNull is true, stores an empty string, so getStartTime then
    	// returns an empty value. setEndTime below does the same for the end bound.
    	if( _dtStart != null && _dtStart.isNull() == false )
    		sTemp = _dtStart.toString("yyyy-MM-dd");
    	
    	setAttribute( "START_TIME_RANGE", sTemp);
    }//end of method
    
    public String getEndTime()
    {
    	String sValue = getAttributeValue("END_TIME_RANGE");
    	
    	if( sValue == null )
    		return "";
    	
    	return sValue.trim();    	
    }//end of method
    
    public void setEndTime( CMyDateTime _dtEnd /* In */)
	    throws Exception
	{
    	String sTemp = "";
    	
    	if( _dtEnd != null && _dtEnd.isNull() == false )
    		sTemp = _dtEnd.toString("yyyy-MM-dd");
    	
		setAttribute( "END_TIME_RANGE", sTemp);
    }//end of method    

    public int getTimeLimitedMode()
    {
    	String sValue = getAttributeValue("TIME_LIMITED_MODE");
    	
    	// A missing or non-numeric mode reads as TIME_LIMITED_DEFAULT, so a channel with no
    	// setting follows the system switch.
    	if( sValue == null )
    		return TIME_LIMITED_DEFAULT;
    	
    	try
    	{
    		return Integer.parseInt( sValue );
    	}
    	catch( Exception ex )
    	{
    		return TIME_LIMITED_DEFAULT;
    	}
    }//end of method
    
    public void setTimeLimitedMode( int _nTimeLimitedMode)
    		throws Exception
    {
    	// Values outside 0..3 are dropped silently, and the previous mode stays in place.
    	if( _nTimeLimitedMode < TIME_LIMITED_NOT
    			|| _nTimeLimitedMode > TIME_LIMITED_SPECIAL_POINT )
    		return;
    	
    	setAttribute( "TIME_LIMITED_MODE", String.valueOf(_nTimeLimitedMode) );
    }//end of method
    
    /**
     * 判断当前对象是否是为站点
     * 
     * @return 是站点返回true,否则返回false
     */
    @Override
    public boolean isSite() {
        // The other BaseChannel kind is WebSite, the type getHost returns for a top-level channel
        // and the one setParent tests with isSite.
        return false;
    }

    /**
     * 利用update机制，判断子Id和PId是否相同，如果相同，就抛出异常，让该次操作不能继续
     */
    @Override
    public synchronized void update(User _currUser) throws WCMException {
        //获得PID值
        int nParentId = isAddMode() ? getParentId() : getNewPropertyAsInt(
                "PARENTID", 0);
        // For a stored channel the staged parent id is used, read with default 0. A channel set as
        // its own parent is refused before anything is stamped or written.
        if (nParentId == getId()) {
            throw new WCMException(10,
                    I18NMessage.get(Channel.class, "Channel.label23", 
                    "由于不可预知的问题，你将要进行的操作会影响系统的稳定性，本操作将被取消（Channel.update(parentid=id)）！请您记录下您正在进行的操作并和管理员联系。谢谢！"));
        }
        //记录操作用户和更新时间
        setProperty("OPERUSER", _currUser.getName());
        // Stamped on every update, before super.update, so the operator name and time are saved
        // with the row. _currUser must not be null, because its name is read.
        setProperty("OPERTIME", CMyDateTime.now());
        super.update(_currUser);
    }
    /**
     * 根据ID获取栏目，ID不大于0时返回null
     */
    public static final Channel findById(int _nId) throws WCMException {        
        // Ids of zero or below return null without a lookup, which makes getParent and validLoop
        // stop at the top level.
        if ( _nId <= 0 ) return null;
        return (Channel)findById( Channel.class,_nId);
    }
    /**
     * 创建新对象
     * @throws WCMException
     */
    public static final Channel createNewInstance()throws WCMException{
        return (Channel)createNewInstance(Channel.class);
    }
    /**
     * 通过键值获取对象
     */
    public static final Channel findByKey(Object _oKey)
    throws WCMException{
         return (Channel)findByKey(Channel.class,_oKey);
    }

    /**
     * 获得父栏目，如果父栏目为站点则返回站点，否则返回父栏目
     */
    @Override
    public BaseChannel getHost() throws WCMException {
        // Parent id 0 means the host is the site. Negative ids go to getParent, which returns null
        // for them.
        if( getParentId( ) == 0 ){//父栏目为站点
            return getSite( ) ;
        }
        return getParent();
    }
    
    /**
     * 获取栏目名称管理器
     * @return 栏目名称管理器
     * @throws WCMException 未配置
     */
    private static IChannelNameMgr getChannelNameMgr() throws WCMException{   	
    	// The name manager is looked up through DreamFactory on every call; a missing
    	// configuration raises error 10.
    	IChannelNameMgr channelNameMgr = (IChannelNameMgr) DreamFactory.createObjectById("IChannelNameMgr");
        if(channelNameMgr == null){
            throw new WCMException(10,"IChannelNameMgr Config Error!");
        }
        return channelNameMgr;
    }
    /**
     * 根据栏目名称和站点Id查询出栏目对象
     * @param _nSiteId 站点Id
     * @param _sChannelName 栏目名称
     * @return 查询出栏目对象
     */
    public static Channel findByName(int _nSiteId,String _sChannelName){ 
    	// Any WCMException, including a missing name manager, is printed and turned into null, so
    	// null covers both "not found" and a failed lookup.
    	try {
			return getChannelNameMgr().findByName(_nSiteId,_sChannelName);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		return null;
    }

    /**
     *  toString()方法的重载
     */
    @Override
    public String toString( ) {
        // English mode shows only the description; otherwise the description is followed by a
        // localized tag and the id.
        if (IS_ENGVERSION){
            return this.getDesc();
        }
        return this.getDesc() + I18NMessage.get(Channel.class, "Channel.label24", "[栏目-") + this.getId() + "]";
    }
    
    /**
     * 判断当前对象的父级继承树是否有回路
     * 操作时：该对象已经处于了有效可操作的数据库中
     * @throws WCMException
     */
    public void validLoop() throws WCMException{
        // Starts from the currently stored parent, not a staged one.
        validLoop( getParent());
    }//end of method validLoop
    
    /**
     * 判断当前对象的父级继承树是否有回路
     * 操作时：该对象的属性已经设置完毕，将要操作数据库数据
     * @throws WCMException
     */
    protected void validLoop( Channel _parent) throws WCMException{
        //取得父对象
        if( _parent == null) return ;
        
        //将自己的key插入到集合中
        List listValidedChnls = new ArrayList(1);
        // Seeded with this channel's key, so reaching it again while climbing means a cycle.
        listValidedChnls.add(getKey());
        _parent.validLoop(listValidedChnls);
    }//end of method validLoop
    
    protected void validLoop( List _listValidedChnls)  throws WCMException{
        //看看自己的key是否在已经检测的列表中
        if( _listValidedChnls.indexOf(getKey()) >=0){
            throw new WCMException(10, I18NMessage.get(Channel.class, "Channel.label25", "栏目的父子继承树上有回路!"));
        }//end of if
        //如果父栏目还存在，则递归检查父亲
        if ( getParent()==null){
            return ;
        }//end of if
        
        //将自己的key插入到集合中
        _listValidedChnls.add(getKey());
        getParent().validLoop(_listValidedChnls);
    }//end of method validLoop
    
    //表单属性访问api：表单文件属性的设置、获取
	/**
	 * 设置表单文件的fileName
	 * @param _sSureFormFileName
	 * @return
	 * @throws WCMException
	 */
	public boolean setSureFormFile (String _sSureFormFileName) throws WCMException{
		return setAttribute(SUREFORM_ATTR , _sSureFormFileName);
	}
	
	/**
	 * 若 返回NULL 代表不是表单栏目或者 表单文件属性不存在
	 * 获取表单文件的FileName
	 * @return
	 */
	public String getSureFormFileName() {
		// Non-form channels get null whatever the attribute holds.
		if(this.getType() != TYPE_SUREFORM)
			return null;
		return getAttributeValue(SUREFORM_ATTR);
	}
	
	/**
	 * 获取表单文件FileName的新属性
	 * @return
	 */
	public String getNewSureFormFileName() {
		// Reads the staged attribute value and, unlike getSureFormFileName, does not check the
		// channel type.
		return getNewAttributeValue(SUREFORM_ATTR);
	}
	
    /**
     * 获得content列表展现页面
     * 
     * @return 文档显示列表的页面地址
     */
    public String getContentListPage( )
    {
        // Link channels always use the link list page, even if ContentListPage is set.
        if(getType() == TYPE_LINK)
            return DEFAULT_LINKCHANNELPAGE;
        String sValue = getPropertyAsString( "ContentListPage");
        if(CMyString.isEmpty(sValue)){
            return DEFAULT_CONTENTLISTPAGE;
        }
        return sValue;
    }

    /**
     * 获得content编辑/编辑展现页面
     * @return 文档添加/编辑页面地址
     */
    public String getContentAddEditPage( )
    {
        String sValue = getPropertyAsString("ContentAddEditPage");
        if(CMyString.isEmpty(sValue)){
            return DEFAULT_CONTENTADDEDITPAGE;
        }//end of if
        return sValue;
    }
    
    /**
     * 获得content的查看文档详细的展现页面
     *
     * @return 文档显示页面的地址
     */
    public String getContentShowPage( )
    {
        
        String sValue = getPropertyAsString("ContentShowPage");
        if(CMyString.isEmpty(sValue)){
            return DEFAULT_CONTENTSHOWPAGE;
        }
        return sValue;
    }
    
    @Override
	public String getInfo() {
		return "[channel-" + getId() + "]"+getName();
	}
    
    public String getOutlineFields(){
    	String sValue=getPropertyAsString("OutlineFileds");
    	// A blank value comes back as null rather than an empty string.
    	if(sValue ==null || sValue.trim().length()== 0) return null;
    	return sValue;
    }
    
    public boolean setOutlineFields(String _sOutlineFields) throws WCMException{
    	return setProperty("OutlineFileds", _sOutlineFields);
    }
    
    public boolean isCluster(){
        return getPropertyAsBoolean("IsCluster", false);
    }
    
    public boolean setCluster(boolean _bCluster) throws WCMException{
        return setProperty("IsCluster", _bCluster);
    }

    public boolean isContainsChildren(){
        return getPropertyAsBoolean("isContainsChildren", false);
    }
    
    public boolean setContainsChildren(boolean _bContainsChildren) throws WCMException{
        return setProperty("isContainsChildren", _bContainsChildren);
    }    
    
    //文档元数据规则创建需求
    public String getMetaSynFields(){
    	// When unset, returns the fixed default field list shown.
    	return getPropertyAsString("MetaSynFields", "docTitle=&docContent=");
    }
    
    public boolean setMetaSynFields(String _metaSynFieldValue) throws WCMException{
    	return setProperty("MetaSynFields", _metaSynFieldValue);
    }
    
    /**
     * 根据当前顺序号与修改的新顺序号，调整它和其它栏目兄弟节点的顺序
     * @throws WCMException
     */
    private void  changeOrder() throws WCMException {
        // Headline and picture channels are only ever appended, and only in add mode. Later order
        // or parent edits return here without renumbering this channel or its siblings.
        if( getType() ==Channel.TYPE_TOP_NEWS || getType() ==Channel.TYPE_TOP_PICS ){
            //头条栏目和图片栏目新增时排在最后
            if( isAddMode()){
                setOrder( getMaxOrder() + 1);
            }
            return ;
        }//end of if
        // The default range 0..0 with step 0 makes the UPDATE below change nothing, which is the
        // path taken for plain appends.
        int nMoveBeginAt = 0;
        int nMoveEndAt = 0;
        int nMoveDirection = DIRECTION_MOVE_NO;
        int nNewOrder;
        
        if (isAddMode()) {// 新增模式
        	nNewOrder = getOrder();
        	
        	//新增时：-1表示追加到最后；否则插入到指定位置，其后的兄弟栏目次序依次后移
            int nMaxOrder = getMaxOrder();
        	// Add mode: -1 appends after the current maximum. Any other value inserts at that
        	// position and pushes siblings from there up to the maximum forward. Example: max 5,
        	// requested 3 gives siblings 3..5 becoming 4..6, and this channel takes 3.
        	if (nNewOrder == -1) {
        		nNewOrder = nMaxOrder + 1;
        	}//end of if
        	else {
        		//在中间插的情况
        		nMoveDirection = DIRECTION_MOVE_FORWARD;
        		nMoveEndAt = nMaxOrder;
        		nMoveBeginAt = nNewOrder;
        	}//end of else
		}//end of if
        else {//更新模式：只处理次序或父栏目的变动
        	// In update mode, renumbering happens only when ChnlOrder or PARENTID is staged.
        	if (!isChangeProperty("ChnlOrder") && !isChangeProperty("PARENTID")) {
                return;
            }
        	
        	nNewOrder = getNewPropertyAsInt("ChnlOrder", -1);
        	int nMaxOrder;
        	// No new order staged: a channel moved to another parent is appended there. Otherwise
        	// it moves to the end of its current siblings.
        	if (nNewOrder == -1) {//没有指定新次序：移动了父栏目则追加到最后，否则移到最后
				nMaxOrder = getMaxOrder();
				if (isChangeProperty("PARENTID")) {
					nNewOrder = nMaxOrder + 1;
				}
				else {
					if (nMaxOrder == getOrder()) {// 本来是最大的order，不移动
						nNewOrder = getOrder();
					} else { // 不是最大的order
						// Example: order 2 with max 5 shifts siblings 3..5 back to 2..4, and this
						// channel takes 5.
						nMoveDirection = DIRECTION_MOVE_BACK;
						nMoveEndAt = nMaxOrder;
						nMoveBeginAt = getOrder() + 1;
						nNewOrder = nMaxOrder;
					} // end of else
				}
            }
        	else { // 指定了新次序
        		// With a parent change the requested order is ignored, and the channel is appended
        		// after the new parent's maximum with step 0.
        		if (isChangeProperty("PARENTID")) {// 移动到新的父亲下面了
                    nNewOrder = getMaxOrder() + 1;
                }
        		else if (nNewOrder > getOrder()) { // 向后移动
                    // Moving later: the target drops by one because the vacated slot closes up.
                    // Example: order 2 moved to requested 5 ends at 4, while siblings 3..4 become
                    // 2..3.
                    nNewOrder--;
                    nMoveDirection = DIRECTION_MOVE_BACK;
                    nMoveEndAt = nNewOrder;
                    nMoveBeginAt = getOrder() + 1;
                }
                else { // 向前移动
                    // Moving earlier: siblings from the target up to just before the old slot
                    // shift forward. Example: order 5 moved to 2 turns siblings 2..4 into 3..5.
                    nMoveDirection = DIRECTION_MOVE_FORWARD;
                    nMoveEndAt = getOrder() - 1;
                    nMoveBeginAt = nNewOrder;
                }
            }//end of else
        }//end of update mode
        
        //拼装sql并执行修改本父栏目下的其他栏目次序
        String sRegionWhere 
        	= "ChnlOrder>=" + nMoveBeginAt + " AND ChnlOrder <= " 
        	+ nMoveEndAt + " and ParentId=" + getNewParentId() + " and SiteId="
        	+ getNewSiteId();
        // The region is bounded by the new parent and site. The same condition drives both the
        // UPDATE and the sibling read below, and every value in it is a concatenated integer.
        String sMoveSql 
        	= "UPDATE WCMChannel SET ChnlOrder = ChnlOrder+(" + nMoveDirection + ") WHERE "
        	+ sRegionWhere;
        //更新数据缓存中的值
        WCMFilter aFilter =  new WCMFilter("", sRegionWhere, "ChnlOrder desc");
        // Siblings are loaded before the UPDATE, so each object's getOrder() still holds the
        // pre-shift value to which the step is then added.
        Channels channels = Channels.openWCMObjs(null, aFilter);
        //1.(批)修改数据库和缓存中的值。
        DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
        for (int i = 0; i < channels.size(); i++) {
			Channel child = (Channel) channels.getAt(i);
			if (child != null) {
				// Mirrors the database shift in each loaded sibling object, so those objects agree
				// with the updated rows.
				child.refreshProperty("ChnlOrder", child.getOrder()	+ nMoveDirection);
			}
		}
        //2.(单)修改自己的值
        setOrder(nNewOrder);
    }//end of method
    
    /**
     * 栏目是否对于不同的级别的内容放在不同的目录下
     */
    public boolean isUseDocLevel(){
    	return getPropertyAsBoolean("UseDocLevel", false);
    }//end of method isUseDocLevel
    
    /**
     * 设置栏目是否对于不同的级别的内容放在不同的目录下
     */
    public boolean setUseDocLevel(boolean _bUseDocLevel) throws WCMException{
    	return setProperty("UseDocLevel", _bUseDocLevel);
    }//end of method setUseDocLevel
    
    /**
     * 获取栏目下文档排序时使用的锁
     */
    public Object getDocOrderLock(){
    	// Per-instance monitor: two Channel objects for the same row hold different arrays, so
    	// synchronizing on it only orders callers that share one object.
    	return DOC_ORDER_LOCK;
    }
    
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		int id = getId();
		// Since + binds tighter than ^, this evaluates (31 + id) ^ (id >>> 32). For an int, Java
		// masks the shift count to five bits, so id >>> 32 equals id. Example id 5: 36 ^ 5 = 33.
		result = prime * result + id ^ ( id >>> 32);

		return result;
	}

	/**
	 * 获取栏目的导航路径，如：站点 > 栏目 > 子栏目
	 */
	public String queryChnlNav() throws WCMException {
		String symbol = " > ";
		int slength = symbol.length();
		// Reloads by id; a channel that is not found, including any with id 0 or below, raises an
		// exception.
		Channel channel = findById(getId());
		if (channel == null){
			throw new WCMException("传入参数无效,栏目ID[" + getId() + "]");
		}
		//根据栏目名称循环生成路径
		StringBuffer resultStr = new StringBuffer("");
		List<String> chnlNameList = new ArrayList<String>();
		
		// 当前栏目及其所有上级放入List中
		chnlNameList.add(channel.getDesc());
		
		// Climbs host by host from this channel through its site until getHost returns null,
		// collecting descriptions rather than names.
		BaseChannel parent = channel.getHost();
		while (parent != null) {
			chnlNameList.add(parent.getDesc());
			parent = parent.getHost();
		}
		// Appends from the topmost host down, each entry followed by the separator, and the last
		// separator is cut off afterwards. Example: site S, channel A and child B give "S > A >
		// B".
		for (int i = chnlNameList.size() - 1; i >= 0; i--) {
			resultStr.append(chnlNameList.get(i)).append(symbol);
		}
		// 清掉多余的符号 " > "
		resultStr.delete(resultStr.length()-slength, resultStr.length());

		return resultStr.toString();
	}
	
}
