/*
 * Records, in the owning document's row, where its non-entity copies live, under the
 * RECORD_NOT_ENTITY system setting, which defaults to off. When a mirrored or linked ChnlDoc
 * (modal other than 1) is added, a token {user:channelId:channelName} is appended to DOCLINKTO for
 * modal 2, or to DOCMIRRORTO otherwise. When one is deleted, tokens with the same user and channel
 * id are stripped from that field. Both paths write the field back with a direct SQL update.
 */
package com.calbedor.components.wcm.content.domain;

import java.util.regex.Pattern;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

public class ChnlDocLCListenerForRecordNotEntity implements
		IObjectLCListenerOnAdd, IObjectLCListenerOnDel 
{
	public void notifyOnAddObj(BaseObj baseobj) throws WCMException 
	{
	    if (!(baseobj instanceof ChnlDoc)) return;
	    //查检系统配置项
		if ( ConfigServer.getServer().getSysConfigValue("RECORD_NOT_ENTITY","false")
				.equalsIgnoreCase("false") ) return;
		
		ChnlDoc chnlDoc = (ChnlDoc)baseobj;
		//若文档本体：本处无需处理
		if ( chnlDoc.getModal()==1 )
			return;
		//若文档镜像：在主文档中记录信息：文档镜像到了何处
		//若文档转载：在主文档中记录信息：本文档被转载到了何处
		add(chnlDoc.getDocument(),chnlDoc);
	}
	
	/**
	 * 增加记录
	 * @param doc
	 * @param chnlDoc
	 * @throws WCMException
	 */
	private void add(Document doc,ChnlDoc chnlDoc) throws WCMException
	{
		User loginUser = ContextHelper.getLoginUser();
		
		Channel channel = chnlDoc.getChannel();
		
		StringBuffer sb = new StringBuffer(100);
		// For example, user admin adding a copy to channel 12 named News produces the token
		// {admin:12:News}.
		sb.append("{").append(loginUser.getName());
		sb.append(":").append(channel.getId());
		sb.append(":").append(channel.getName());
		sb.append("}");
		
		//文档链接
		boolean isLink = chnlDoc.getModal()==2;
		String desField = isLink ? "DOCLINKTO" : "DOCMIRRORTO" ;
		
		String value = CMyString.showNull(doc.getPropertyAsString(desField));
		// Tokens accumulate: each add appends after what the field already holds, so one document
		// may list many copies.
		value += sb.toString();
		String[] sqls = new String[] {
			"update WCMDOCUMENT set "+desField+"=? where DOCID=?" 
		};
		// The column name is picked from two fixed strings, while the value and the id are passed
		// as bound parameters.
		Object[] params = new Object[]{value,new Integer(doc.getId())};
		DBManager.getDBManager().sqlExecuteUpdate(sqls,params);
	}
	
	
	public void notifyOnDelObj(BaseObj baseobj, int nEventType) throws WCMException {
		if (!(baseobj instanceof ChnlDoc)) return ;
		//查检系统配置项
		if ( ConfigServer.getServer().getSysConfigValue("RECORD_NOT_ENTITY","false")
				.equalsIgnoreCase("false") ) return;
		
	    ChnlDoc chnlDoc = (ChnlDoc) baseobj;
		//若文档本体：本处无需处理
		if ( chnlDoc.getModal()==1 ) return;
		//若文档镜像：在主文档中记录信息：文档镜像到了何处
		//若文档转载：在主文档中记录信息：本文档被转载到了何处
		delete(chnlDoc.getDocument(),chnlDoc);
	}
	
	/**
	 * 删除一条记录
	 * @param chnlDoc
	 * @throws WCMException
	 */
	private void delete(Document doc,ChnlDoc chnlDoc) throws WCMException
	{
		//文档链接
		boolean isLink = chnlDoc.getModal()==2;
		String desField = isLink ? "DOCLINKTO" : "DOCMIRRORTO" ;
		
		String value = doc.getPropertyAsString(desField);
		// With nothing recorded there is nothing to strip, so no update is issued.
		if ( CMyString.isEmpty(value) ) return;
		
		User loginUser = ContextHelper.getLoginUser();
		
		int channelId = chnlDoc.getChannelId();
		
		StringBuffer sb = new StringBuffer(100);
		// Pattern.quote makes the user name match literally. For admin in channel 12 the pattern
		// is \{admin:12:[^\}]*\}, which matches {admin:12:News} whatever the channel name is.
		sb.append("\\{").append(Pattern.quote(loginUser.getName()));
		sb.append(":").append(channelId);
		sb.append(":[^\\}]*\\}");
		
		// Only tokens written by the current login user for this channel are removed; tokens from
		// other users remain.
		value = value.replaceAll(sb.toString(),"");
		
		String[] sqls = new String[] {
				"update WCMDOCUMENT set "+desField+"=? where DOCID=?" 
			};
		Object[] params = new Object[]{value,new Integer(doc.getId())};
		DBManager.getDBManager().sqlExecuteUpdate(sqls,params);
	}
}
