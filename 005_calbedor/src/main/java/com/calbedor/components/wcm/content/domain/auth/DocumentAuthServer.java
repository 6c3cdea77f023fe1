/*
 * Decides whether a user may perform a numbered operation on a document or a set of documents, and
 * builds the string of right bits a user holds on a document. For a document that is not yet
 * saved, only the administrator flag, channel ownership and channel rights count. For an existing
 * document, the checks run in this order: creator rights, rights set on the document itself,
 * administrator, channel rights and document level. Workflow rights are checked on their own by
 * hasFlowDocRight. The index lists are static, and the creator list can be replaced once at class
 * load from system configuration.
 */
package com.calbedor.components.wcm.content.domain.auth;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.FlowServer;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 文档权限服务类.
 */
public class DocumentAuthServer {
    
	private static Logger logger = Logger.getLogger(DocumentAuthServer.class);
    
	/**
	 * Operation indexes a document's creator is granted without further checks, matched by
	 * isRightIndexOwnerHas. The static block below replaces the whole array when the system
	 * setting is non-empty.
	 */
	public static int[] INDEXES_OWNER_HAS = new int[]{32
			, 34
			, 33
			, 34
			, 34
			, 34
			, WCMRightTypes.DOC_MOVE
			, 33
			, 30
	};
	
	/**
	 * 通过归档,退稿之类的会产生流程从而间接赋予操作者相关权限的
	 */
	private static int[] INDEXES_DEFINE_ON_FLOW = new int[]{
			34
			, 33
			, 39
			, 32
	};
	
	/**
	 * Bit positions that formatLogicRightValue forces to '1' for the document's creator.
	 */
	private static int[] ENTITY_RIGHT_INDEX=new int[]{80,
		31,
		32,
		34};
	
	static{
		//获取初始配置信息
		try {
			// A comma-separated setting such as "32,33,34" replaces every default entry rather
			// than adding to them. An empty setting keeps the defaults, and a WCMException also
			// leaves them untouched after logging.
			String add = ConfigServer.getServer().getSysConfigValue("DOC_CRUSER_HAS_RIGHT_INDEXES", "");
			if(!CMyString.isEmpty(add)){
				INDEXES_OWNER_HAS =CMyString.splitToInt(add, ",");	
			}
		} catch (WCMException e) {
			logger.error("exception occurs when initialing the right"
				+ " indexes for document creator from system config.",
				e);
		}
	}
	
	public static boolean hasRight(User user, ChnlDoc doc, int index)
			throws WCMException {
		// Delegates using the channel and document held by the link object, so the
		// channel-specific rules below apply to that channel.
		return hasRight(user, doc.getChannel(), doc.getDocument(), index);
	}
	
	/**
	 * 判断给定的用户对文档是否有指定的操作权限<br>
	 * 新增模式下:管理员、频道创建者或被授权于频道的相应权限.<br>
	 * 否则:<br>
	 * 1.先判断用户是否文档创建者并且当前权限是其创建者所有的.<br>
	 * 2.判断是否对文档进行专门的权限设定.<br>
	 * 3.判断是否管理员.<br>
	 * 4.判断用户是否被授权于频道的相应权限.<br>
	 * 5.判断文档级别是否满足.<br>
	 * @throws WCMException
	 * 		没有文档也没有相关栏目,或文档相关栏目不存在
	 */
	public static boolean hasRight(User user, BaseChannel channel,Document doc, int index)
			throws WCMException {
		if (user == null)
			return false;
		// With no document, or one not yet saved, creator, document-level and document-specific
		// rights cannot apply yet. Only the administrator flag, the channel creator and the
		// channel's own grant decide, and index 80 is checked as 31.
		if (null == doc || doc.isAddMode()) {//判定文档是否为新增模式
			if(index == 80)index = 31;
			if (user.isAdministrator())
				return true;
			Channel objChannel = findCurrentChannel(channel, doc);
			if (user.getName().equalsIgnoreCase(objChannel.getCrUserName()))
				return true;
			return AuthServer.hasRight(user, objChannel, index);			
		} 
		// On an existing document, index 80 is checked as 32 instead, so the same caller index
		// maps to different rights before and after the document is saved.
		if(index == 80){
			index = 32;
		}
		//配置启用时,按文档状态对应的权限索引判断编辑权限
		if(index == 32
				&& "TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("EDIT_DOCUMENT_USE_ST_INDEX", "false"))){
			// Only statuses 10, 16 and 18 are remapped, all to the right index configured for
			// status 16. Any other status keeps index 32.
			switch(doc.getStatusId()){
				case 10:
				case 16:
				case 18:
					index = Status.findById(16).getRightIndex();
					break;
			}
		}
		// The creator shortcut wins before anything else. When rights are set on the document
		// itself, that result is final: the administrator and channel checks below are skipped
		// even when it returns false.
		if((isRightIndexOwnerHas(index)
				&&user.equals(doc.getCrUser())))
			return true;
		else if(isDefineRightOnDocument(doc)){
			//专门对于文档进行权限设定的其简要权限判断
			RightValue rightValue = new RightValue();
			rightValue.load(user, 605, doc.getId(), true);
			return rightValue.isHasRight(index);
		}
		
		//判断是否管理员
		if (user.isAdministrator())
			return true;

		// Take the passed channel's grant only when the index is configured per current channel
		// for its site. For example, checking 32 from a channel other than the document's own,
		// where 32 is not in that site's list, falls back to the document's own channel.
		Channel objChannel = findCurrentChannel(channel, doc);
		//取文档所属频道的权限
		if (objChannel.getId() != doc.getChannelId()
				&& !isRightIndexDefineOnChannel(index, objChannel))
			objChannel = doc.getChannel();

		if (!AuthServer.hasRight(user, objChannel, index))
			return false;
		// 判断频道是否有文档级别
		return hasRightByDocLevel(user, objChannel, doc);
	}

	/**
	 * Prefers a passed channel that is not a site. Otherwise it uses the document's own channel.
	 * It throws if there is neither, or if the chosen channel is null.
	 */
	private static Channel findCurrentChannel(BaseChannel channel,
			Document doc) throws WCMException {
		Channel oChannel = null;
		if(null != channel && !channel.isSite()){
			oChannel = (Channel)channel;
		}else if(null != doc){
			oChannel = doc.getChannel();
		}else{
			throw new WCMException(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label1",
					"hasRight\u65b9\u6cd5\u4f7f\u7528\u573a\u666f\u4e0d\u5bf9,\u5373\u6ca1\u6709\u6587\u6863\u4e5f\u6ca1\u6709\u76f8\u5173\u680f\u76ee![BaseChannel:")
					+ channel + "]");
		}
		if(oChannel == null){
			throw new WCMException(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label2",
					"\u6587\u6863\u76f8\u5173\u680f\u76ee\u4e0d\u5b58\u5728![DocId:")
					+ doc.getId() + ",Title:" + doc.getTitle() + "]");
		}
		return oChannel;
	}
	
	/**
	 * With no document list, a non-site channel is checked directly and a missing or site channel
	 * throws. Otherwise each document is checked through the single-document hasRight with the
	 * same channel, which may be null, so that findCurrentChannel falls back to each document's
	 * own channel.
	 */
	public static boolean hasRight(User user, BaseChannel channel,Documents docs, int index)
			throws WCMException {
		if (user == null)
			return false;
		Channel objChannel = null;
		if(null != channel && !channel.isSite()){
			objChannel = (Channel)channel;
		}else if(null == docs){
			throw new WCMException(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label1",
					"hasRight\u65b9\u6cd5\u4f7f\u7528\u573a\u666f\u4e0d\u5bf9,\u5373\u6ca1\u6709\u6587\u6863\u4e5f\u6ca1\u6709\u76f8\u5173\u680f\u76ee![BaseChannel:")
					+ channel + "]");
		}
		if (docs == null)
			return AuthServer.hasRight(user, objChannel, index);
		int iSize = docs.size();
		// 根据文档所指定的栏目取其频道授权 用一个list记录下其文档的所属频道
		ArrayList lsChnlIds = new ArrayList(iSize/2);
		// Every document is checked on its own, since creator and document-level rights differ per
		// document. An empty or all-null list returns true.
		for (int i = 0; i < iSize; i++) {
			Document doc = (Document) docs.getAt(i);
			if (doc == null)
				continue;
			Integer iChnlId = null;
			if (objChannel == null || objChannel.isOnlySearch()) {
				iChnlId = new Integer(doc.getChannelId());
			}else{
				//如果此频道定制了专门权限设定,则取其相关ID.否则取文档所述频道.
				iChnlId = new Integer(isRightIndexDefineOnChannel(index,objChannel)
										?objChannel.getId()
										:doc.getChannelId());
			}
			// The first document that fails ends the loop with false. Later documents are not
			// checked.
			if (!hasRight(user, objChannel, doc, index))
				return false;
			if(!lsChnlIds.contains(iChnlId))
				lsChnlIds.add(iChnlId);
		}
		return true;
	}

	/**
	 * 构造出此文档有可能有的逻辑权限。
	 * @param channel
	 * 		主分类或者当前Channel(可以为null)
	 * @param doc
	 * 		要编辑的文档,不能为null
	 * @param user
	 * 		要获取其权限的当前用户，不可以为空,如果为空则抛出WCMException
	 * @return
	 * 		文档所属栏目不存在时为0,否则为逻辑权限值
	 * @throws WCMException
	 * 		参数问题
	 */
	public static String makeLogicRightValue(User user, Channel channel,Document doc)
			throws WCMException {
		// Unlike hasRight, null arguments throw instead of returning false.
		if (user == null)
			throw new WCMException("The Current User is null!");
		if (doc == null)
			throw new WCMException("The Current Document is null!");
		
		//查看是否有对文档进行的专门特殊权限设置
		if(isDefineRightOnDocument(doc)){
			// Rights set on the document take precedence, even over the administrator value.
			return AuthServer.getRightValue(doc, user).toString();
		}
		
		if (user.isAdministrator()){
			return RightValue.getAdministratorValues();//表示此用户为管理员
		}
		
		boolean bIsPrime = true;
		Channel oActualChnl;
		Channel oPrimeChnl = channel;
		if(channel == null || channel.isOnlySearch()){
			oActualChnl = doc.getChannel();
			oPrimeChnl = oActualChnl;
		}else{
			// A passed channel that differs from the document's own marks a non-prime view. The
			// base value then comes from the document's own channel, and selected bits are taken
			// from the passed channel below.
			if(channel.getId() != doc.getChannelId()){
				bIsPrime = false;
				oActualChnl = doc.getChannel();
			}else{
				oActualChnl = oPrimeChnl;
			}
		}
		if(null == oActualChnl){
			logger.warn(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label3", "\u6587\u6863[")
					+doc
					+ I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label4",
							"]\u6240\u5c5e\u680f\u76ee[Id=")
					+doc.getChannelId()
					+I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label5",
							"]\u4e0d\u5b58\u5728\uff01"));
			return "0";
		}
		//新的权限机制平台支持可以指定不同栏目下权限不同.故此处以实际栏目权限为基础,
		//当前栏目和主分类不同时,配置在当前栏目上的权限位取当前栏目的授权
		RightValue main = AuthServer.getRightValue(oActualChnl, user);//其主分类或实际栏目的授权
		if(bIsPrime){
			//主分类即文档所属栏目,主分类获得的权限也就是其实际权限
			return main.toString();
		}else{
			// Each index configured per current channel for the passed channel's site is copied
			// from that channel's grant into the base value. All other bits keep the document
			// channel's grant.
			int[] indexes = RightConfigServer.getInstance().getRightIndexDefineOnCurrChannel(
					channel.getSiteId());
			int iSize = indexes.length;
			if(iSize == 0)//如果没有不同栏目不同权限的,则直接返回
				return main.toString();
			RightValue curr = AuthServer.getRightValue(oPrimeChnl, user);//编辑栏目的授权
			for(int i=0;i<iSize;i++){
				int index = indexes[i];
				main.setBit(index, curr.getBit(index));
			}
			return main.toString();
		}
	}
	
	/**
	 * For the document's creator, each ENTITY_RIGHT_INDEX bit is forced to '1'. Bits are counted
	 * from the right end of the string: with a 100-character value, index 31 sets character 68,
	 * and an index not below the length is skipped. A copy is made only when some bit changes,
	 * otherwise the input string itself is returned.
	 */
	public static String formatLogicRightValue(User user,Document oDocument,String logicRight){
		if(!user.equals(oDocument.getCrUser()))
			return logicRight;
		StringBuffer logicRightBuffer =null;
		for(int i=0;i<ENTITY_RIGHT_INDEX.length;i++){
			if(ENTITY_RIGHT_INDEX[i]<logicRight.length()){
				int index = logicRight.length() - ENTITY_RIGHT_INDEX[i]-1;
				if(logicRight.charAt(index)=='0'){
					if(logicRightBuffer==null){
						logicRightBuffer = new StringBuffer(logicRight);
					}
					
					logicRightBuffer.setCharAt(index, '1');
				}
			}
		}

		if(logicRightBuffer!=null){
			return logicRightBuffer.toString();
		}
		return logicRight;
	}
	
	/**
	 * Applies only to saved documents, and only to indexes in INDEXES_DEFINE_ON_FLOW. The user
	 * must be among the operators of the document's current flow node, matched by id. Index 34
	 * then passes, while 32, 33 and 39 also need the node's canEditDoc, canDelDoc or canPubDoc
	 * respectively.
	 */
	public static boolean hasFlowDocRight(User user
			, Document doc
			, int index) throws WCMException{
		if(doc.isAddMode())return false;
		if(!isRightIndexDefineOnFlow(index))return false;
		FlowDoc flowDoc = FlowServer.getFlowServer().getFlowDoc(
				605,
				doc.getId());
		
		if(flowDoc == null)
			return false;
		
		FlowNode currNode = flowDoc.getNode();
		if(currNode == null)
			return false;
		Users users = currNode.getOperUsers(user, true);
		boolean bOwn = false;
		for(int i=0;i<users.size();i++){
			User actUser = (User)users.getAt(i);
			if(actUser == null)continue;
			if(user.getId() == actUser.getId()){
				bOwn = true;
				break;
			}
		}
		if(!bOwn)return false;
		
		if(index == 34)
			return true;
		else if(index == 32
				&& currNode.canEditDoc())
			return true;
		else if(index == 33
				&& currNode.canDelDoc())
			return true;
		else if(index == 39
				&& currNode.canPubDoc())
			return true;
		return false;
	}
	
	private static boolean isRightIndexOwnerHas(int index){
		for(int i=0;i<INDEXES_OWNER_HAS.length;i++)
			if(index == INDEXES_OWNER_HAS[i])
				return true;
		return false;
	}
	
	/**
	 * Looks up the per-current-channel index list of the channel's site on every call. An empty
	 * list means every index is judged on the document's own channel.
	 */
	public static boolean isRightIndexDefineOnChannel(int index,Channel channel){
		int[] config = RightConfigServer.getInstance().getRightIndexDefineOnCurrChannel(
				channel.getSiteId());
		for(int i=0;i<config.length;i++)
			if(index == config[i])
				return true;
		return false;
	}
	
	/**
	 * 专门设定于流程上的,一般都是只能由本人且在流程上才能进行操作
	 */
	private static boolean isRightIndexDefineOnFlow(int index){
		for(int i=0;i<INDEXES_DEFINE_ON_FLOW.length;i++)
			if(index == INDEXES_DEFINE_ON_FLOW[i])
				return true;
		return false;
	}
	
	public static boolean isDefineRightOnDocument(Document doc)throws WCMException{
		return isDefineRightOnDocument(doc.getId());
	}
	
	/**
	 * Asks a RightCacheMgr created by id whether any right is stored for object type 605 with this
	 * document id.
	 */
	public static boolean isDefineRightOnDocument(int docId)throws WCMException{
		RightCacheMgr rightCMgr =(RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");
		return rightCMgr.isExistsRight(605, docId);
	}
	
	/**
	 * 判断用户对于此频道下面的文档其权限是否通过文档的紧急程度配置而允许
	 * 注意如果频道使用文档级别且文档有级别,则没有级别的用户不允许访问
	 * @param user
	 * @param channel
	 * @param document
	 * @throws WCMException 
	 */
	public static boolean hasRightByDocLevel(User user
			, Channel channel
			, Document document)throws WCMException{
		// Channel creator and administrator pass regardless of levels, as do channels that do not
		// use levels and documents whose level value is 0.
		if (null == user || null == channel)
			return false;
		if (user.isAdministrator()
				|| user.getName().equalsIgnoreCase(channel.getCrUserName()))
			return true;
		if(!channel.isUseDocLevel())return true;
		//doc代表的是文档紧急程度,介绍user代表的则是人的紧急程度
		int iDocLevel = document.getDocLevel().getLValue();
		if(iDocLevel == 0)return true;
		
		int iUserLevel = user.getDocLevel().getLValue();
		if(iUserLevel == 0)return false;
		
		// A user with level 0 is denied a levelled document. Otherwise the user's value must not
		// exceed the document's: user 2 and document 3 gives -1 and passes, while user 3 and
		// document 2 gives 1 and fails.
		return iUserLevel - iDocLevel <= 0;
	}
}
