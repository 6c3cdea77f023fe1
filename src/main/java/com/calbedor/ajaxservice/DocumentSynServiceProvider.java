package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.AutoTransmitMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class DocumentSynServiceProvider implements IGlueServiceProvider
{
	//document transmission management object. 
	private AutoTransmitMgr m_oAutoTransmitMgr = null;
	
	public DocumentSynServiceProvider(){
		//create AutoTransmitObject
		m_oAutoTransmitMgr = (AutoTransmitMgr)DreamFactory.createObjectById("AutoTransmitMgr");
	}
	/**
	 * Delete document synchronous table by ids.
	 * @param context
	 */
	public void delete(MethodContext context) throws Throwable {
		//authentication user
		User loginUser = getLoginUser();
		
		//get channel
		Channel oChannel = findChannel(context);
		
		validateRight(loginUser,oChannel,13,I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label1","删除同步信息"));
		//find syn by ids
		ChannelSyns oChannelSyns = ChannelSyns.findByIds(loginUser,context.getObjectIds());
		
		int iCount = oChannelSyns.size();
		//delete syn
        for(int m=0; m<iCount; m++)
        {
        	ChannelSyn oChannelSyn = (ChannelSyn)oChannelSyns.getAt(m);
        	// A record is deleted only when the request channel is its source or its destination.
        	// Ids that resolve to null or belong to other channel pairs are skipped silently, so
        	// one foreign id does not abort the rest of the batch.
        	if(oChannelSyn == null || (oChannelSyn.getSrcChannelId() != oChannel.getId() && oChannelSyn.getToChannelId() != oChannel.getId())) continue;
            m_oAutoTransmitMgr.delete(oChannelSyn);
        } 
        
	}

	/**
	 * Query document synchronous tables by channel id and the "ChannelAsTarget" flag.
	 * The flag tells whether the channel is taken as the source channel
	 * or as the destination channel of the synchronous tables.
	 * @param context
	 * @return
	 */
	public Object query(MethodContext context) throws Throwable {
		//authentication user
		User loginUser = getLoginUser();
		
		Channel oChannel = findChannel(context);
		
		/**
        true: if operator type equals source channel
		*/
		boolean isTargetSynOperator = context.getValue("ChannelAsTarget",false);
		
		validateRight(loginUser,oChannel,13,I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label2","获取同步信息"));
		
		//get syns by channel
		return m_oAutoTransmitMgr.getChannelSyns(oChannel,context.getExtraWCMFilter(),isTargetSynOperator);
	}

	/**
	 * Save synchronous table, if has object id then update,otherwise add new objects. 
	 * @param context
	 * @return
	 */
	public int save(MethodContext context) throws Throwable {
		//authentication user
		User loginUser = getLoginUser();
		
		Channel oChannel = findChannel(context);
		
		int iObjectId = context.getObjectId();
		
		/**
        true: if operator type equals source channel
		*/
		boolean isTargetSynOperator = context.getValue("ChannelAsTarget",false);
		
		validateRight(loginUser,oChannel,13,I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label2","获取同步信息"));
		
		/**
		 * property names handed to setWCMObjectProperties
		 */
		String[] properties = new String[]{"ChannelId","DstChannelIds","ChannelAsTarget"};
		/**
		 * the destination channel ids are given as "DstChannelIds",
		 * formatted as "1,2,3,..."
		 */
		ChannelSyn channelSyn = null;
		Channels dstChannels = Channels.findByIds(loginUser,context.getValue("DstChannelIds"));
		/**
		 * according to the object id to add new object
		 * or update existing one
		 */
		if(iObjectId==0)
		{
			// New records need at least one destination channel. The same code, 1101, is used for
			// a missing record on update.
			if(dstChannels.isEmpty())
			{
			    throw new WCMException(1101,I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label3","DstChannelIds没有指定！"));
			}
			
			int iCount = dstChannels.size();
			for(int m=0; m<iCount; m++)
			{
				Channel dstChannel = (Channel)dstChannels.getAt(m);
				
				if(dstChannel==null) continue;
				
				channelSyn = new ChannelSyn();
				/**
				ChannelOperatorType.
				true: if operator type equals source channel
				*/
				if(isTargetSynOperator){
					channelSyn.setToChannelId(oChannel.getId());
				    channelSyn.setSrcChannelId(dstChannel.getId());
				}else{
					channelSyn.setToChannelId(dstChannel.getId());
				    channelSyn.setSrcChannelId(oChannel.getId());
				}
				
				// Here the properties are copied after both channel ids are set, the reverse of
				// the update path.
				WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,context,channelSyn,properties);
				
				channelSyn.save(loginUser);
			}
		}
		else{
			channelSyn = ChannelSyn.findById(iObjectId);
			// The record must exist and touch the request channel at one end. A missing id and a
			// foreign id both report the same not-found message with that id.
			if(channelSyn==null || (channelSyn.getSrcChannelId() != oChannel.getId() && channelSyn.getToChannelId() != oChannel.getId())) throw new WCMException(1101,I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label4","栏目分发对象[ID=")+iObjectId+I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label5","]没有找到！"));
			channelSyn.validCanEditAndLock(loginUser);
			// Generic properties are copied first, so the channel id set just below is the last
			// write to that end.
			WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,context,channelSyn,properties);
			// On update only the first id in DstChannelIds is used and any others are ignored. An
			// empty list keeps the stored far end. Only the end opposite the request channel
			// changes: the source when ChannelAsTarget is true, the destination otherwise.
			if(!dstChannels.isEmpty()){
				int iChannelID = dstChannels.getIdAt(0);
				if(isTargetSynOperator){
					channelSyn.setSrcChannelId(iChannelID);
				}else{
					channelSyn.setToChannelId(iChannelID);
				}
			}
			channelSyn.save(loginUser);
		}
		
		// With several destinations this is the id of the last saved row; the other new rows' ids
		// are not returned.
		return channelSyn.getId();
		     	     
	}

	public Object findById(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		
		Channel oChannel = findChannel(context);
		
		int iObjectId = context.getObjectId();
		
		/**
		 * if object id is zero or negative, return null 
		 */
		if(iObjectId<=0){
			return null;
		}
		
		validateRight(loginUser,oChannel,13,I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label2","获取同步信息"));
		
		ChannelSyn oChannelSyn = ChannelSyn.findById(iObjectId);
		
		// This flag only picks the object name used in the not-found message.
		boolean isTargetSynOperator = context.getValue("asTarget",false);
		
		if(oChannelSyn==null){
		    throw new WCMException(200006,I18NMessage.makeObjectNotFound(new String[]{ String.valueOf(iObjectId), WCMTypes.getLowerSynName(isTargetSynOperator)}));
		}

		return oChannelSyn;
	}

	public Object findByIds(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		
		validateRight(loginUser,findChannel(context),13,I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label2","获取同步信息"));
		
		return ChannelSyns.findByIds(loginUser,context.getObjectIds());
	}

	/**
	 * list the chosen channels that have no valid synchronization with the current channel.
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String isValidDocumentSyn(MethodContext context) throws Throwable{
		/**
        true: if operator type equals source channel
		*/
		boolean isTargetSynOperator = context.getValue("ChannelAsTarget",false);
		
		/**
		 * get target channel.
		 */
		int[] arrTargetChannelIds = CMyString.splitToInt(context.getObjectIds(),",");
		
		/**
		 * get current channel id.
		 */
		int iChannelId = context.getValue("SrcChannelId",0);
		
		// The capacity is the id count plus the length of the id string. Example: "3,15" gives 2 +
		// 4 = 6.
		StringBuffer strBuffer = new StringBuffer( arrTargetChannelIds.length +  context.getObjectIds().length());
		
		/**
		 * notice the chosed channel which has no synhcronization.
		 */
		for(int i=0; i < arrTargetChannelIds.length; i++){
			
			boolean isValid = false;
			
			/**
	            true: if operator type equals source channel
			 */
			if(isTargetSynOperator){
				// Argument order follows the direction. With ChannelAsTarget the chosen channel
				// comes first and the current channel second; otherwise the order is reversed.
				isValid = ChannelSyn.isValid(arrTargetChannelIds[i],iChannelId);
			}
			else{
				isValid = ChannelSyn.isValid(iChannelId,arrTargetChannelIds[i]);
			}
			
			if( !isValid ){
				Channel oChannel = Channel.findById(arrTargetChannelIds[i]);
				// Each invalid channel adds "desc[id]" and a newline, so an empty result means
				// every chosen channel is valid.
				strBuffer.append(oChannel.getDesc()+ "["+oChannel.getId()+ "]\n");
			}
		}
		
		context.setReturnHTML( true );
		return strBuffer.toString();
	}
	
	/**
	 * get the ids of the chosen channels which can be synchronized with the current channel.
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String isValidDocumentCollection(MethodContext context) throws Throwable{
				
		/**
		 * get target channel.
		 */
		int[] arrTargetChannelIds = CMyString.splitToInt(context.getObjectIds(),",");
		
		/**
		 * get current channel id.
		 */
		int iChannelId = context.getValue("SrcChannelId",0);
		
		StringBuffer strBuffer = new StringBuffer( arrTargetChannelIds.length +  context.getObjectIds().length());
		
		/**
		 * collect the chosen channels which have a valid synchronization, comma separated.
		 */
		boolean isFirst = true;
		
		for(int i=0; i < arrTargetChannelIds.length; i++){
			
			// The chosen channel is always the first argument here, the same order as the
			// ChannelAsTarget case above; this method does not read that flag.
			if(ChannelSyn.isValid(arrTargetChannelIds[i],iChannelId)){
				
				if(isFirst){
					// isFirst keeps a comma out of the front. Example: ids "4,6,9" with 4 and 9
					// valid give "4,9"; no valid ids give an empty string.
					isFirst = false;
				}else{
					strBuffer.append(",");
				}
				
				strBuffer.append(arrTargetChannelIds[i]);
			}
		}
		
		return strBuffer.toString();
	}
	
	/**
	 * Find channel by id. 
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	private Channel findChannel(MethodContext context) throws WCMException{
		// A missing ChannelId becomes 0, and findChannelById throws 1100 when no channel is found,
		// so callers never get null.
		return findChannelById(context.getValue("ChannelId",0));
	}
	
	/**
	 * Find channel by channel id. 
	 * @param iChannelId
	 * @return
	 * @throws WCMException
	 */
	private Channel findChannelById(int iChannelId) throws WCMException{
		Channel oChannel = Channel.findById(iChannelId);
		
		if(oChannel==null){
			throw new WCMException(1100,
					       I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label6","没有找到指定的栏目[ID=") + iChannelId + "]！");
		}
		
		return oChannel;
	}
	
	/**
	 * authentication user
	 * @return
	 */
	private User getLoginUser(){
		User loginUser = ContextHelper.getLoginUser();		
		// Every public method here calls this first, so the context holds the user before any
		// lookup or right check.
		ContextHelper.initContext(loginUser);
		return loginUser;
	}
	
	/**
	 * Authentication user right, if not have permission , throw exception.
	 * @param loginUser
	 * @param oChannel
	 * @param iRight
	 * @param strOperation
	 * @throws WCMException
	 */
	private void validateRight(User loginUser, Channel oChannel,int iRight,String strOperation) throws WCMException{
		// The right index comes from the caller, and every caller in this class passes 13.
		if (!AuthServer.hasRight( loginUser, oChannel, iRight ))
		{
		    throw new WCMException(I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label7","对不起，您[")+ loginUser.getName()+I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label8","]没有权限在(") + oChannel + 
		    		I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label9",")上执行[") + strOperation +I18NMessage.get(DocumentSynServiceProvider.class, "DocumentSynServiceProvider.label10","]操作！"));
		}
	}
}
