/*
 * Renders a tag that exposes properties of a document within the channel of the current context.
 * The host document comes from m_host, and the channel comes from the context's upper folder.
 * parseHostSpecialProperty finds the document-to-channel link record, which gives the record id
 * and display order, and returns the context channel id. For the right value it calls
 * getRightValue. getRightValue builds the user's rights on the document from one of three sources:
 * rights defined on the document itself, administrator rights, or rights merged from the channels.
 * Owner bits are then added and workflow-restricted bits cleared.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * <p>Title: 《TRS_DocOperation》解析类</p>
 * 
 */
public class WCMTagParserDocOperation extends WCMTagParserBaseOperation{
	private static Logger logger = Logger.getLogger(WCMTagParserDocOperation.class);
	
    private static TagBeanInfo s_TagBeanInfo = null;
    
	//文档上下文专属属性
    private static final int DOC_RECID = 1;
    /**
     * These ids must match the ones passed to registerHostSpecialAttribute below.
     */
    private static final int DOC_RIGHTVALUE = 2;
    private static final int DOC_ORDER = 3;
    private static final int DOC_CHANNELID = 4;

    /**
     * 获取到TagBeanInfo，提供解析相关标签的解析.
     */
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanInfo tagbeaninfo = null;

            //名称
            tagbeaninfo = new TBI();
            tagbeaninfo.setName("TRS_DocOperation");
            tagbeaninfo.setDesc("TRS_DocOperation");
            tagbeaninfo.setType(TagBeanInfo.BodyType.IGNORE);
            
            TagBeanAttrInfo tagbeanattrinfo = new TagBeanAttrInfo();
            tagbeanattrinfo.setName("RightValue");
            tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
            tagbeaninfo.addAttrInfo(tagbeanattrinfo);

			tagbeanattrinfo = new TagBeanAttrInfo();
			tagbeanattrinfo.setName("ATTRIBUTES");
			tagbeanattrinfo.setType(TagBeanAttrInfo.Type.STRING);
			// This default list is the same as getDefaultField.
			tagbeanattrinfo.setDefaultValue("DocTitle,RecId,ChannelId");
			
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
   * 添加文档主体相关特殊属性
   * 
   * 
   */
  protected String parseHostSpecialProperty(int attId, PublishTagContext context) throws WCMException {
      if (m_host == null) {
          logger.error(context.getTagItem() + "解析失败！相关文档没有找到！");
          return null;
      }
      Document doc = (Document) m_host;
      // This is the channel of the rendering context, which can differ from the channel the
      // document belongs to.
      Channel chnl = (Channel) context.getUpperFolder().getSubstance();
      
      //需要优先获取文档在当前栏目上下文中的信息
      ChnlDoc o_ChnlDoc = ChnlDoc.findByDocAndChnl(doc,chnl);
      if(o_ChnlDoc == null){
    	  o_ChnlDoc = ChnlDoc.findByDocument(doc);
      }
      
      // RECID is read before the switch, whichever attribute id was requested.
      String recId = o_ChnlDoc.getPropertyAsString("RECID");
      
      User currUser = ContextHelper.getLoginUser();
      switch (attId) {
      case DOC_RECID:
          return recId;
      case DOC_ORDER:
          return String.valueOf(o_ChnlDoc.getDocOrder());
      case DOC_CHANNELID:
          // This reports the context channel, not the document's own channel.
          return String.valueOf(chnl.getId());
      case DOC_RIGHTVALUE:
          return getRightValue(currUser, doc, chnl).toString();
      }
      return null;
  }
  
  /**
   * 注册特殊属性
   */
  protected void registerHostSpecialAttributes(){
  	this.registerHostSpecialAttribute("RIGHTVALUE", DOC_RIGHTVALUE);
  	this.registerHostSpecialAttribute("RECID", DOC_RECID);
  	this.registerHostSpecialAttribute("DOCORDER", DOC_ORDER);
  	this.registerHostSpecialAttribute("CHANNELID", DOC_CHANNELID);
  }

	@Override
	protected String getDefaultField() {
		return "DocTitle,RecId,ChannelId";
	}

	private RightValue getRightValue(User user, Document o_Doc, Channel o_Chnl) throws WCMException {

		String flowOperateMark = o_Doc.getPropertyAsString("FLOWOPERATIONMARK");

		// True only when all of these hold: the FLOW_RIGHT_PRI system setting equals "true"
		// ignoring case (it defaults to "false"), the document has a non-empty flow mark, and that
		// mark is neither RESERVED_FORCED_END nor the localized end-of-flow label. For example,
		// with the setting on and any other non-empty mark, the removal indexes are cleared on
		// every path below.
		boolean needRemoveRight = "true".equalsIgnoreCase(
				ConfigServer.getServer().getSysConfigValue("FLOW_RIGHT_PRI", "false")) && !CMyString.isEmpty(flowOperateMark)
						&& !flowOperateMark.equalsIgnoreCase("RESERVED_FORCED_END")
						&& !flowOperateMark.equals(I18NMessage.get(ViewDocument.class, "ViewDocument.label8", "结束流转"));
		// 清除的权限索引
		int[] removeRightIndexs = WCMRightTypes.getRemoveRightIndexs();
		// Ownership compares the user name with the document creator's name, ignoring case.
		boolean isOwner = user.getName().equalsIgnoreCase(o_Doc.getCrUserName());
		// 首先查看权限定义表中是否有设置过权限，如果有则调用相关方法获取权限值，
		if (isRightDefined(o_Doc)) {
			try {
				RightValue rightValue = new RightValue();
				rightValue.load(user, Document.OBJ_TYPE, o_Doc.getId(), true);
				addOwnerValue(rightValue, isOwner);
				if (needRemoveRight) {
					for (int i = 0; i < removeRightIndexs.length; i++) {
						rightValue.setBit(removeRightIndexs[i], false);
					}
				}
				return rightValue;
			} catch (WCMException e) {
				// A load failure is rethrown with code 1100, a message naming this class, and the
				// original exception as cause.
				throw new WCMException(1100,
						I18NMessage.get(ViewDocument.class, "ViewDocument.label9", "获取指定对象的权限值时失败(")
								+ getClass().getName() + ".getRightValue)",
						e);
			}
		}
		//系统管理员返回直接返回所有权限
		if (user.isAdministrator()) {
			// Administrators get the full right value without owner bits being added, though
			// workflow removal still applies.
			RightValue rightValue = RightValue.getAdministratorRightValue();
			if (needRemoveRight) {
				for (int i = 0; i < removeRightIndexs.length; i++) {
					rightValue.setBit(removeRightIndexs[i], false);
				}
			}
			return rightValue;
		}

		Channel chnl = o_Doc.getChannel();
		RightValue rightValue = new RightValue();
		RightValue chnl_rightValue = getChannelRightValue(user, o_Chnl);

		// 文档所属栏目与当前上下文栏目一致
		if (chnl.getId() == o_Chnl.getId()) {
			rightValue = chnl_rightValue;
		} else {
			// 文档所属栏目与当前上下文栏目不一致，权限以文档所属栏目为基础，并取当前文档上下文栏目为基础权限进行叠加
			rightValue.copy(getChannelRightValue(user, chnl));
			int[] rights_consistent = RightConfigServer.getInstance()
					.getRightIndexDefineOnCurrChannel(o_Chnl.getSiteId());
			for (int i = 0; i < rights_consistent.length; i++) {
				int right_index = rights_consistent[i];
				rightValue.setBit(right_index, chnl_rightValue.getBit(right_index));
			}
		}

		// Owner bits are set after the channel merge so the merge cannot clear them. Removal runs
		// last so it overrides owner bits as well.
		addOwnerValue(rightValue, isOwner);

		if (needRemoveRight) {
			for (int i = 0; i < removeRightIndexs.length; i++) {
				rightValue.setBit(removeRightIndexs[i], false);
			}
		}
		return rightValue;

	}

	/**
	 * For an owner, every index in INDEXES_OWNER_HAS is set to true. For a non-owner the value is
	 * left untouched.
	 */
	private void addOwnerValue(RightValue value, boolean isOwner) {
		// 若不是拥有者就什么也不干
		if (!isOwner) {
			return;
		}
		int[] indexes_owner_have = DocumentAuthServer.INDEXES_OWNER_HAS;
		for (int j = 0; j < indexes_owner_have.length; j++) {
			value.setBit(indexes_owner_have[j], true);
		}
	}

	/**
	 * 判断权限表中是否有定义权限
	 * 
	 * @param o_Doc
	 * @return
	 * @throws WCMException
	 */
	private boolean isRightDefined(Document o_Doc) throws WCMException {
		// The check goes through the right cache created by the factory and is keyed by getDocId,
		// while the load in getRightValue uses getId.
		RightCacheMgr cacher = (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");
		return cacher.isExistsRight(Document.OBJ_TYPE, o_Doc.getDocId());
	}
}
