/*
 * Outputs a tag's child content only when the document being published is one of its channel's
 * pinned documents. parse first requires the upper host to be a document under a channel folder.
 * It then looks up that channel's set of pinned document ids, cached in the parent context's extra
 * attributes and loaded through getTopDocs only on the first lookup for each channel.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 用于在发布文稿时，根据文稿是否置顶输出标签内容
 */
public class WCMTagparserTopIcon implements ITagParser{

	/**
	 * Built on the first getBeanInfo call and then shared by all instances.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if ( s_TagBeanInfo == null ) {
			TagBeanInfo info = new TagBeanInfo();
			info.setName("TRS_TOPICON");
			info.setDesc("TRS_TOPICON");
			info.setType(TagBeanInfo.BodyType.HTML);
			s_TagBeanInfo = info;
		}
		return s_TagBeanInfo;
	}

	public void clear() {
		
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
			throws WCMException {
		
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		CMSObj upperSubstance = context.getUpperHost().getSubstance();
		IPublishFolder upper = context.getUpperFolder();
		// 只处理栏目(101)下的文档(605)
		if(upperSubstance==null || upperSubstance.getWCMType() != Document.OBJ_TYPE || upper==null ||upper.getType()!= Channel.OBJ_TYPE){
			return null;
		}
		// 同一栏目的置顶文档缓存在父上下文中
		PublishTagContext parentContext = context.getParent();
		// If the parent context has no attribute map yet, one is created and set on it, so sibling
		// tags under the same parent reuse the cached sets.
		Map attrMap = parentContext.getExtraAttributes();
		if ( attrMap == null ) {
			attrMap = new HashMap(5, 0.2f);
			parentContext.setExtraAttributes( attrMap );
		}
		// The key is per channel: channel 12 gives "TOPDOCS:12", so each channel's set is cached
		// separately.
		String key = "TOPDOCS:"+upper.getId();
		Set topDocIds = (Set)attrMap.get( key );
		if ( topDocIds == null ) {
			topDocIds = getTopDocs(upper.getId());			
			attrMap.put( key, topDocIds );
		}
		// The set holds ids read with getString, so the numeric document id is converted to a
		// string before the lookup.
		if(topDocIds.contains(String.valueOf(upperSubstance.getId()))){
			return TagParseHelper.parseItems( context.getTagItem().getChildren(), context );
		}else{
			return null;
		}		
	}
	
	private Set getTopDocs(int chnlId){
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		DBManager dbmgr = DBManager.getDBManager();
		// A document counts as pinned in this channel when its DOCORDERPRI is 1 or more.
		String sql = "select DOCID from WCMCHNLDOC where CHNLID=? and DOCORDERPRI>=1";
		try{
			conn = dbmgr.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, chnlId);
			rs = pstmt.executeQuery();
			Set topDocIds = new HashSet(20, 0.2f);
			while(rs.next()){
				String docId = rs.getString(1);
				topDocIds.add(docId);
			}
			return topDocIds;
		}catch(Exception ex){
			
		}finally{
			if ( rs != null ) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if ( pstmt != null ) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
			// Runs in finally, so the connection is released whether or not the query succeeded.
			dbmgr.freeConnection(conn);
		}
		// Reached only after an exception. parse caches this empty set, so the channel is not
		// queried again under that parent context.
		return Collections.EMPTY_SET;
	}

	public void setTagItem(TagItem item) {
	
	}

}
