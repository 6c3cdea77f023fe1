/*
 * Finds the documents tied to the document or view data being published, through the relation
 * tables of metadata views. findObjects takes the main table of the host's view and picks either
 * every view containing that table or only the views listed in ViewIds. queryDocumentsUsingTable
 * turns each view into an EXISTS subquery, ORs them together and binds the host id once per view.
 * The result is narrowed to WCMChnlDoc rows with DocStatus 10, and isValidate accepts every
 * record.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 输出当前数据同组相关数据；该组相关数据使用当前数据所属视图表进行关联。
 * @see MetaView
 */
public class WCMTagParserMyViewDatas extends BaseTagParser4List {
	
	private IMetaDataDefMgr m_oDataDefMgr = null;
	public WCMTagParserMyViewDatas(){
		m_oDataDefMgr = (IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
	}
	
	@Override
    protected CMSBaseObjs findObjects(PublishTagContext parentCntxt)
			throws WCMException {
		MetaDBTable curTable = null;
		CMSObj host = parentCntxt.getUpperHost().getSubstance();
		final String SQL_WCMCHNLDOC = "WCMChnlDoc.DocStatus=10";
		Documents relateddocs;
    	// A Document's view comes from its DocKind property, with 0 when it is absent, while view
    	// data uses its own view; in both cases only that view's main table is kept.
    	if(host instanceof Document){
    		Document docMain = (Document)host;
    		MetaView docKind = MetaView.findById(docMain.getPropertyAsInt("DocKind", 0));
    		curTable = docKind.getMainTable();
		}else if(host instanceof MetaViewData){
			MetaViewData dataMain = (MetaViewData)host;
			//当前数据所在视图
			MetaView mv = dataMain.getMetaView();
			curTable = mv.getMainTable();
		}else
			throw new WCMException(
				I18NMessage.get(WCMTagParserMyViewDatas.class,"WCMTagParserMyViewDatas.label1","置标使用场景不对，这个置标只能用在文档或者视图数据上！"));
    	WCMFilter filter = new WCMFilter("WCMChnlDoc",SQL_WCMCHNLDOC,"");
    	
    	Documents datas = null;
    	//是否只取给定几种视图。
		String viewIDs = parentCntxt.getAttributeTrim("ViewIds");
		// A blank or missing ViewIds means all views that contain the table.
		if(viewIDs==null || viewIDs.length()==0){//取所有包含当前表的视图
			datas = queryDocumentsUsingTable(null,curTable,filter,host.getId());
		}else{//只取特定的几种视图，
			MetaViews views = MetaViews.findByIds(null, viewIDs);
			datas = queryDocumentsUsingTable(null,curTable,filter,host.getId(),views);
		}		
		return datas;
	}
	private Documents queryDocumentsUsingTable(User loginUser,MetaDBTable curTable,WCMFilter filter,int docid) throws WCMException{
		MetaViews mvs = m_oDataDefMgr.getViewsContainsTable(curTable);
		return queryDocumentsUsingTable(loginUser, curTable, filter, docid, mvs);
	}
	private Documents queryDocumentsUsingTable(User loginUser,MetaDBTable curTable,WCMFilter filter,int docid,MetaViews mvs) throws WCMException{
		final int cnt = mvs.size();
		
		// 每个视图的关系表中存在当前数据与该文档的关联时, 该文档即为相关数据
		String masterTblIDName = MetaDataConstants.makeTrueTableName(curTable.getName())+"ID";
		
		WCMFilter f = new WCMFilter();
		StringBuffer sbuf = new StringBuffer(cnt*100+300);
		sbuf.append("Modal=1 and (");
		for(int i=0;i<cnt;i++){
			MetaView view = (MetaView)mvs.getAt(i);
			String relTableName = "WCMMetaRelation"+view.getId();
			String viewTableIDName = MetaDataConstants.makeTrueTableName(view.getMainTableName())+"ID";
			
			if(i>0)sbuf.append(" or ");
			// For a view with id 7 this emits exists(select WCMMetaRelation7.C from
			// WCMMetaRelation7 where WCMMetaRelation7.H=? and
			// WCMMetaRelation7.C=WCMChnlDoc.DocId), where C is the view table's ID column and H is
			// the host column.
			sbuf.append("exists(select ");
			sbuf.append(relTableName).append(".").append(viewTableIDName);
			sbuf.append(" from ");
			sbuf.append(relTableName);
			sbuf.append(" where ").append(relTableName).append(".").append(masterTblIDName).append("=? and ");
			sbuf.append(relTableName).append(".").append(viewTableIDName).append("=WCMChnlDoc.DocId)"); 
			// One bind value is added per view, in loop order, so every ? receives the host id.
			f.addSearchValues(docid);
		}
		sbuf.append(")");
		f.setWhere(sbuf.toString());
		// The caller's DocStatus filter is combined with the built condition, and the documents
		// are then opened with no login user.
		f.mergeWith(filter);
		return Documents.openWCMObjs(loginUser, f);
	}
	/**
	 * 是否验证组装的Document的合法性? 可以对该文档取权限来判定; 
	 * 这里总是返回true. 就是说都没过滤. 
	 * @param childCntxt 校验发布上下文所包含对象的合法性(如发布文档前可以校验该文档是否已经被删除但未关闭)
	 */
	@Override
	protected boolean isValidate(PublishTagContext childCntxt){ return true; }
}
