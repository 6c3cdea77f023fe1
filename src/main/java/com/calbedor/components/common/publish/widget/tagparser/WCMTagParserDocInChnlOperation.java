/*
 * Renders a tag that exposes properties of a channel. getBeanInfo declares the tag's attributes.
 * findHost resolves the channel into m_host: first from an enclosing folder tag, then from the
 * base class lookup, and finally from a configured default channel. registerHostSpecialAttributes
 * maps two attribute names to int ids. parseHostSpecialProperty switches on those ids and reads
 * the channel that findHost stored, so findHost must run before any special property is parsed.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserChannel;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * <p>Title: 《TRS_DocInChnlOperation》解析类</p>
 * 
 */
public class WCMTagParserDocInChnlOperation extends WCMTagParserBaseOperation{
	private static Logger logger = Logger.getLogger(WCMTagParserChannel.class);
	
    private static TagBeanInfo s_TagBeanInfo = null;
    
	//栏目上下文专属属性
	private static  final int CHNL_DESC = 100;
    private static final int CHNL_RIGHTVALUE = 101;

    /**
     * 获取到TagBeanInfo，提供解析相关标签的解析.
     */
    public TagBeanInfo getBeanInfo() {
        // Built on the first call and kept in a static field, so every instance of this parser
        // shares one description.
        if (s_TagBeanInfo == null) {
            TagBeanInfo tagbeaninfo = null;

            //名称
            tagbeaninfo = new TBI();
            tagbeaninfo.setName("TRS_DocInChnlOperation");
            tagbeaninfo.setDesc("TRS_DocInChnlOperation");
            tagbeaninfo.setType(TagBeanInfo.BodyType.IGNORE);
            
            
            TagBeanAttrInfo tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("ID");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            // When the tag has no ID attribute, the value OWNER is used.
            tagbeanattrinfo.setDefaultValue("OWNER");
            
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);
            
            tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("RightValue");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);

            tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("ATTRIBUTES");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            // This default matches getDefaultField, so a tag without ATTRIBUTES renders the
            // channel description.
            tagbeanattrinfo.setDefaultValue("CHNLDESC");
            
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);
            
  
            //添加EXTRACLS属性
            tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("EXTRACLS");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);

            tagbeaninfo.addAttrInfo(tagbeanattrinfo);
            
        	s_TagBeanInfo = tagbeaninfo;
        }
        return s_TagBeanInfo;
    }
    
  /**
   * 添加栏目对象主体相关特殊属性
   * 
   * 
   */
  protected String parseHostSpecialProperty(int attId, PublishTagContext context)
      throws WCMException {
      
      // m_host is filled by findHost. A null here is logged and yields null output rather than an
      // exception.
      if (m_host == null) {
          logger.error(context.getTagItem() + "解析失败！相关频道没有找到！");
          return null;
      }
      
      BaseChannel chnl = (BaseChannel) m_host;
      switch (attId) {
      case CHNL_DESC:
          // A null, empty or whitespace-only description falls back to the channel name. For
          // example, a description of three spaces trims to length 0 and the name is rendered. A
          // non-blank description is rendered in its trimmed form.
          String desc = chnl.getDesc();
          if (desc == null || (desc = desc.trim()).length() <= 0)
              desc = chnl.getName();
          return parseProperty(desc, context);
      case CHNL_RIGHTVALUE:
          // The right value comes from the inherited getChannelRightValue for the logged-in user
          // and is rendered as its string form.
          return getChannelRightValue(ContextHelper.getLoginUser(), chnl).toString();
      }
      // Any id other than the two registered here produces null.
      return null;
  }
    
    
	@Override
	protected String getDefaultField() {
		return "CHNLDESC";
	}

	@Override
	protected CMSObj findHost(PublishTagContext context) throws WCMException {
		 // 從父標籤中獲取主體對象
		m_host = WCMTagParserHelper.findFolderHost(context.getTagItem(), context, true);
		// Only when no enclosing folder host is found does the base class lookup run.
		if (m_host == null) {
			m_host = super.findHost(context);
	    }
		// Only a Channel is accepted. Any other host type, or null, falls through to the default
		// channel.
		if (m_host instanceof Channel) {
			return m_host;
	    }
		
		m_host = getDefaultChannel();
		if(m_host == null){
			// This exception is thrown only when neither the context nor the default channel
			// setting yields a channel.
			throw new WCMException(200007,"当前模板解析时，在非栏目上下文环境下使用栏目置标，从而导致出现了错误，可以在系统配置添加默认栏目配置项(SPECIAL_DEFAULT_CHANNELID)解决该问题");
		}
		// On the default-channel path only, the context's upper host is replaced with the publish
		// element for that channel, so later lookups in this tag see it.
		context.setUpperHost(PublishElementFactory.lookupElement(m_host.getWCMType(), m_host.getId()));
		return m_host;
	}
	
	/**
	 * For a User, the result is true if the user is an administrator, or if folder is non-null and
	 * the user's name equals the folder creator's name, ignoring case. For a Role, it is true only
	 * for the administrators role. Every other object type gives false.
	 */
	public boolean hasSuperRight(BaseChannel folder,CMSObj obj) throws WCMException{
		int wcmType = obj.getWCMType();
		boolean result = false;
		switch(wcmType) {
		case User.OBJ_TYPE: // 用户
			User user = (User)obj;
			if(user.isAdministrator()){
				result = true;
			}else if(folder!=null&&user.getName().equalsIgnoreCase(folder.getCrUserName())){
				result =  true;
			}; break;
		case Role.OBJ_TYPE: // 角色
			Role role = (Role)obj;
			if(role.isAdministrators()){
				result = true;
			}; break;
		}
		return result;
	}
	
	/**
	 * 注册特殊属性
	 */
	protected void registerHostSpecialAttributes(){
	    // These names are the keys that parseHostSpecialProperty receives as CHNL_DESC and
	    // CHNL_RIGHTVALUE.
	    registerHostSpecialAttribute("CHNLDESC",CHNL_DESC);
	    registerHostSpecialAttribute("RightValue",CHNL_RIGHTVALUE);
	}
}
