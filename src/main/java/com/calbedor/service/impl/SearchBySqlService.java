/*
 * Database-only document search: builds a filter from the context objects and copy-only options in
 * the MethodContext, applies the user's permission filtering, picks the select fields, and opens a
 * paged ViewDocuments over either the query channels or the context objects. Any other exception
 * is wrapped as WCMException, while number-format errors keep their own type.
 */
package com.calbedor.service.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.ISearcherService;
import com.calbedor.webframework.context.MethodContext;

import java.util.ArrayList;

/**
 * 
 *  The Class SearchBySqlService.
 * 
 */

public class SearchBySqlService implements ISearcherService {
	/* (non-Javadoc)
	 * @see com.calbedor.service.ISearcherService#search(com.calbedor.webframework.context.MethodContext)
	 */
	public ViewDocuments search(MethodContext context) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		boolean bInChannelsHost = context.getValue("bInChannelsHost",false);	
		CMSBaseObjs objs = (CMSBaseObjs) context.getObjectValue("objects");
		Channels oQueryChannels = (Channels) context.getObjectValue("oQueryChannels");		
		ViewDocuments docs = new ViewDocuments(loginUser, 1, 1);
		try {			

			// The list filter from the context objects is merged with the copy-only filter;
			// permission filtering below works on the copy-only filter.
			WCMFilter pFilter = SearcherTool.getFilterFromList(context, objs);			
			WCMFilter pFilter2 = SearcherTool
					.getFilterForCopyOnly(context);
			pFilter.mergeWith(pFilter2);
			//权限过滤			
			SearcherTool.filterForUser(context,loginUser,pFilter2,oQueryChannels);		
			// Without query channels the method returns null rather than an empty collection.
			if(oQueryChannels ==null){					
				return null;		
			}			
			String strChannelId = context.getValue("ChannelId");
			String strChannelSelects = "";
			// Channel-specific select fields are built only when a ChannelId is given; otherwise,
			// or if that yields nothing, the field lists from the context are used.
			if (!CMyString.isEmpty(strChannelId)) {
				strChannelSelects = SearcherTool.makeSelectFields(context);
			}
			if (CMyString.isEmpty(strChannelSelects)) {
				docs.setSelectFields(
						context.getValue("ChnlDocSelectFields"),
						context.getValue("DocumentSelectFields"));
			} else {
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
				// Strips the brackets from the ArrayList.toString output, so "[a, b]" becomes "a,
				// b".
				String channelSerlect = channelSerlectArr.toString();
				channelSerlect = channelSerlect.substring(1,
						channelSerlect.length() - 1);
				String documentSerlect = documentSerlectArr.toString();
				documentSerlect = documentSerlect.substring(1,
						documentSerlect.length() - 1);
				docs.setSelectFields(channelSerlect, documentSerlect);
			}
			// Paging is left to the collection, using the context page size and index, since no id
			// list restricts the rows here.
			docs.setPageSize(context.getPageSize());
			docs.setCurrPage(context.getPageIndex());
			docs.setRightIndex(64);//读权限
			docs.setNeedWithAuthFilter(loginUser,true);		
			if (bInChannelsHost) {			
				docs.open(oQueryChannels,pFilter);
			}else{
				// Administrators outside a channel host search all context objects; other users,
				// and any search in a channel host, are limited to the query channels.
				if(loginUser.isAdministrator()){
					docs.open(objs,pFilter);
				}else{
					docs.open(oQueryChannels,pFilter);
				}
				
			}			
			return docs;
		} catch (NumberFormatException e) 
		{
			throw new NumberFormatException("NumberFormatException，数字类型转化错误" +
					e.getMessage());
		} catch (WCMException e)
		{
			throw new WCMException( "viewDocuments，打开集合异常", e);
		}catch (Exception e) {
			throw new WCMException("获取filter过滤信息有误",e);		
		}		

	}

}
