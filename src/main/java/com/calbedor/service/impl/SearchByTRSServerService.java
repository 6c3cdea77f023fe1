/*
 * Chooses between full-text search and the database search: when the TRSSERVER_ENABLE setting is
 * not "true", or inside a channel host without ISSEARCH set to 1, it hands the whole request to
 * the SearchBySqlService object from DreamFactory. Otherwise it builds the same list, copy-only
 * and permission filters, converts them through DocsFromTRSServer into a full-text filter, adds a
 * site or channel restriction, and opens one page of documents.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.trsserver.DocsFromTRSServer;
import com.calbedor.components.wcm.content.trsserver.TRSToWCMFilter;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.service.ISearcherService;
import com.calbedor.webframework.context.MethodContext;

/**
 * 
 *  The Class SearchByTRSServerService.
 */
@SuppressWarnings("unused")
public class SearchByTRSServerService implements ISearcherService {
	/* (non-Javadoc)
	 * @see com.calbedor.service.ISearcherService#search(com.calbedor.webframework.context.MethodContext)
	 */
	public ViewDocuments search(MethodContext context) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		boolean bInChannelsHost = context.getValue("bInChannelsHost",false);	
		CMSBaseObjs objs = (CMSBaseObjs) context.getObjectValue("objects");
		Channels oQueryChannels = (Channels) context.getObjectValue("oQueryChannels");		
		// Only the exact value "true" after trimming enables the full-text path; a missing setting
		// defaults to "false".
		boolean bTrsServerEnable = ConfigServer.getServer().getSysConfigValue("TRSSERVER_ENABLE","false").trim().equals("true") ? true : false;
		boolean bIsSearch = ((context.getValue("ISSEARCH") != null)&&(context.getValue("ISSEARCH").trim().equals("1"))) ? true : false;
		if(!bTrsServerEnable || (bInChannelsHost && !bIsSearch) ) {
			ISearcherService search = (ISearcherService)DreamFactory.createObjectById("SearchBySqlService");
			return search.search(context);
		}
		ViewDocuments docs = new ViewDocuments(loginUser, 1, 1);	
		try {
			WCMFilter pFilter = SearcherTool.getFilterFromList(context, objs);			
			WCMFilter pFilter2 = SearcherTool
					.getFilterForCopyOnly(context);
			pFilter.mergeWith(pFilter2);
			//权限过滤
			SearcherTool.filterForUser(context,loginUser,pFilter2,oQueryChannels);			
			//如果文档的查询（如回收站、引用单 等）的栏目id为空的话，不用全文查询
			if(oQueryChannels ==null){					
				return null;		
			}
			boolean bJustForTest = ConfigServer.getServer().getSysConfigValue("TRSSERVER_ENABLE","false").trim().equals("true") ? true : false;
			String strSQLWhere="";
			// Reaching here means either not in a channel host or ISSEARCH is 1, so one of these
			// two branches always sets the restriction: by siteid outside a channel host, by
			// docchannel when searching inside one.
			if (!bInChannelsHost) {				
				strSQLWhere = SearcherTool.getFilterWhere(objs, "siteid");
			}
			else if(bIsSearch){
				strSQLWhere = SearcherTool.getFilterWhere(objs, "docchannel");
			}
			{			
				DocsFromTRSServer doc = (DocsFromTRSServer) DreamFactory
						.createObjectById("DocsFromTRSServer");
				//只获得document的select字段
				pFilter.setSelect(context.getValue("DocumentSelectFields"));
				TRSToWCMFilter tFilter = doc.toTRSFilter(pFilter);
				// An existing full-text condition is wrapped in parentheses and joined to the
				// restriction with "and"; an empty one is replaced by the restriction alone.
				if(!"".equals(tFilter.getTRSWhere())){
					tFilter.setTRSWhere("("+tFilter.getTRSWhere()+") and "+strSQLWhere);
				}else{
					tFilter.setTRSWhere(strSQLWhere);
				}
				// Documents are opened as the system user with the context page index and size,
				// and the result replaces the collection created above.
				docs = (ViewDocuments)doc.openViewDocs(User.getSystem(), tFilter, context.getPageIndex() ,context.getPageSize());	
			}
			return docs;
		} catch (WCMException e) {
			throw new WCMException( "viewDocuments，打开集合异常", e);
		}catch (Exception e) {
			throw new WCMException("获取filter过滤信息有误",e);		
		}
	}

}
