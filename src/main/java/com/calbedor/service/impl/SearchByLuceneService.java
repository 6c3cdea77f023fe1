/*
 * Runs a document search in two stages: an index service returns a page of matching
 * channel-document record ids plus a total hit count, and those ids become an IN filter used to
 * load ViewDocuments with the caller's select fields and read-right filtering. When a DOCTITLE
 * term is given, each loaded document gets a shortened, highlighted title, and the documents are
 * also stored in the context in the order the index returned them. All inputs and extra outputs
 * travel through the MethodContext.
 */
package com.calbedor.service.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IIndexService;
import com.calbedor.service.ISearcherService;
import com.calbedor.webframework.context.MethodContext;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 
 *  The Class SearchByLuceneService.
 */
public class SearchByLuceneService implements ISearcherService {
	
	/** The logger. */
	private static Logger m_oLogger = Logger.getLogger(SearchByLuceneService.class);
	/* (non-Javadoc)
	 * @see com.calbedor.service.ISearcherService#search(com.calbedor.webframework.context.MethodContext)
	 */
	public ViewDocuments search(MethodContext context) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		boolean bInChannelsHost = context.getValue("bInChannelsHost",false);	
		CMSBaseObjs objs = (CMSBaseObjs) context.getObjectValue("objects");
		Channels oQueryChannels = (Channels) context.getObjectValue("oQueryChannels");	
		// The elapsed time covers only the index lookup and goes to the debug log.
		long nTime = System.currentTimeMillis();	
		ViewDocuments docs = new ViewDocuments(loginUser, 1, 1);		
		IIndexService pIndexService=new IndexService();
		String strDocIds=pIndexService.findDocIds(context);
		nTime = System.currentTimeMillis()-nTime;
		m_oLogger.debug(strDocIds + " lucene查询耗时："+nTime);
		// No ids from the index means an empty, unopened collection is returned.
		if(CMyString.isEmpty(strDocIds)){
			return  docs;
		}
		// The index result has the form ids:count; for example "12,7,30:45" gives the IN list
		// 12,7,30 and a total of 45 hits.
		String[] ss = strDocIds.split(":");
		int nRecCount = Integer.parseInt(ss[1]);
		WCMFilter filter = new WCMFilter();
		filter.setWhere("WCMCHNLDOC.RECID IN(" + ss[0] + ")");
		filter.setFrom("WCMCHNLDOC");
		try {			
			WCMFilter oCopyOnlyFilter = SearcherTool
					.getFilterForCopyOnly(context);
			filter.mergeWith(oCopyOnlyFilter);
			//权限过滤
			SearcherTool.filterForUser(context,loginUser,oCopyOnlyFilter,oQueryChannels);
			// Without query channels the method returns null instead of a collection.
			if(oQueryChannels ==null){					
				return null;		
			}	
			String strChannelId = context.getValue("ChannelId");
			String strChannelSelects = "";
			if (!CMyString.isEmpty(strChannelId)) {
				strChannelSelects = SearcherTool.makeSelectFields(context);
			}
			if (CMyString.isEmpty(strChannelSelects)) {
				docs.setSelectFields(
						context.getValue("ChnlDocSelectFields"),
						context.getValue("DocumentSelectFields"));
			} else {
				// Splits the comma list by table prefix, ignoring case;
				// "WCMCHNLDOC.RECID,wcmdocument.DOCTITLE,X" yields WCMCHNLDOC.RECID for the
				// channel side and wcmdocument.DOCTITLE for the document side, while X matches
				// neither and is dropped.
				ArrayList channelSerlectArr = new ArrayList();
				ArrayList documentSerlectArr = new ArrayList();	
				String[] arr =strChannelSelects.split(",");
				for(int i=0;i<arr.length;i++) {
					if (arr[i].toUpperCase().indexOf("WCMCHNLDOC.") > -1) {
						channelSerlectArr.add(arr[i]);
					} else if (arr[i].toUpperCase().indexOf(
							"WCMDOCUMENT.") > -1) {
						documentSerlectArr.add(arr[i]);
					}
				}
				// ArrayList.toString gives "[a, b]"; cutting the first and last character leaves
				// "a, b", and an empty list becomes an empty string.
				String channelSerlect = channelSerlectArr.toString();
				channelSerlect = channelSerlect.substring(1,
						channelSerlect.length() - 1);
				String documentSerlect = documentSerlectArr.toString();
				documentSerlect = documentSerlect.substring(1,
						documentSerlect.length() - 1);
				docs.setSelectFields(channelSerlect, documentSerlect);
			}
				// The filter already limits rows to the ids of the current result page, so the
				// collection is opened at page 1 and moved to the requested page only after
				// loading.
				docs.setCurrPage(1); docs.setPageSize( context.getPageSize() );
			docs.setRightIndex(64);//读权限
			docs.setNeedWithAuthFilter(loginUser,true);			
			if (bInChannelsHost) {				
				
				docs.open(oQueryChannels,filter);
			}else{
				// Outside a channel host only administrators search across the context objects;
				// everyone else is confined to the query channels.
				if(loginUser.isAdministrator()){
					docs.open(objs,filter);
				}else{
					docs.open(oQueryChannels,filter);
				}			
			}			
			String[] sDocIds=ss[0].split(",");
			// Slots follow the index order of ids: hilightDocs[j] holds the document whose RECID
			// is the j-th id, and stays null for an id that was not loaded.
			ViewDocument[] hilightDocs = new ViewDocument[sDocIds.length];
			String strHilightTitle= context.getValue("DOCTITLE");					
			if(!CMyString.isEmpty(strHilightTitle)){
				for(int i=0;i<docs.size();i++){
					ViewDocument doc = (ViewDocument)docs.getAt(i);
					int nId = doc.getChnlDoc().getPropertyAsInt("RECID", 0);					
			        String strTitle = doc.getDocument().getTitle();
			        // Titles over 32 characters are cut to 32 and suffixed with ". . .", then
			        // square brackets become spaces and straight double quotes become “ before
			        // highlighting.
			        if(strTitle.length()>32){
			           strTitle = strTitle.substring(0,32)+". . .";
			        }  
			        doc.setProperty("HIGHTITLE",
			        pIndexService.getLighter("DOCTITLE", strTitle.replaceAll("[\\[\\]]", " ").replaceAll("[\"]", "“"),strHilightTitle));
					for(int j=0;j<sDocIds.length;j++){
						if(sDocIds[j].equals(nId+"")){
							hilightDocs[j] = doc;
							break;
						}
					}
				}
				context.setValue("HIGHLITER", hilightDocs);
			}
			int nCount =  docs.size();
			// If nothing was loaded, the index total is discarded and 0 is reported.
			if (nCount == 0) {
				nRecCount = 0;
			}
			context.setValue("RECCOUNT", nCount);
			context.setValue("SEARCH","LUCENE");
			docs.setCurrPage(context.getPageIndex());
			// The record count comes from the index total, not from the number of rows loaded for
			// this page.
			docs.setRecCount(nRecCount);
			return docs;
		} catch (NumberFormatException e) 
		{
			throw new NumberFormatException("NumberFormatException，数字类型转化错误" +
					e.getMessage());
		} catch (WCMException e)
		{
			throw new WCMException( "viewDocuments，打开集合异常", e);
		}
	}
}
