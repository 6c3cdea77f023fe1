/*
 * Saves, reads, copies and deletes the relation records of a document. saveRelations makes the
 * stored set match the given list. It first deletes stored relations whose ids are not among the
 * list's existing entries, then numbers each entry with SERN and inserts new ones or updates the
 * rest. The deletion has to come first: new entries have no id in the list yet, so deleting
 * afterwards would remove the rows just inserted. getRelations reads with "SERN desc", which gives
 * back the list order that saveRelations stored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 文档相关文档管理类
 * </p>.
 */
 
public class RelationMgr
{
	/**
	 * 保存文档的相关对象集合
	 * 如果保存成功，则	1、删除不存在的相关对象：根据文档ID和关联对象ID
	 * 				2、修改已经存在的相关对象：根据文档ID和关联对象ID
	 * 				3、增加新的相关对象
	 * @param  _currDocument  当前文档（相关文档的宿主）
	 * @param  _currRelationList  相关文档集合
	 * */
	public void saveRelations(Document _currDocument, List<CMSObj> _currRelationList) throws WCMException
	{
		if (_currDocument == null)
			throw new WCMException(10, I18NMessage.get(RelationMgr.class,
								"RelationMgr.label1", "文档为空！"));
			
		// A null list leaves the stored relations alone. An empty list still reaches the deletion,
		// which removes every relation of the document.
		if (_currRelationList == null)
			return;
		
		// 先删除已经不存在的相关对象
		deleteUnuseRelations( makeUseingIds(_currDocument, _currRelationList), _currDocument);
		if (_currRelationList.isEmpty())
			return;
		
		// 再增加和修改原来已存在的相关对象，这里需要修改排序字段SERN。
		if (_currDocument.getId() == 0)
			throw new WCMException(10, I18NMessage.get(RelationMgr.class,
					"RelationMgr.label2", "文档ID无效！"));

		Relation aRelation = null;
		int nSize = _currRelationList.size();
		for (int i = 0; i < nSize; i++)
		{			
			// Each element is cast to Relation, so any other CMSObj type in the list throws
			// ClassCastException.
			aRelation = (Relation)_currRelationList.get(i);
			
			if (aRelation != null)
			{
				//按集合顺序倒序设置排序字段SERN
				aRelation.setProperty("SERN", nSize-i);	
				if ( aRelation.isAddMode() )
				{	
					aRelation.setDocId(_currDocument.getId());  //DOCID
					aRelation.insert(ContextHelper.getLoginUser());
				}
				else
				{				
					aRelation.update(ContextHelper.getLoginUser());
				}
			} 
		}	
	}
	
	/**
	 * 获得当前文档的所有相关对象集合
	 * @param  _currDocument  当前文档（相关文档的宿主）
	 * @return 文档的相关文档集合
	 * */
	public Relations getRelations(Document _currDocument) throws WCMException
	{
		return getRelations(_currDocument, null);
	}

	/**
	 * 获得当前文档的相关对象集合，可附加额外的查询条件
	 * @param  _currDocument  当前文档（相关文档的宿主）
	 * @param  _extraFilter  额外的查询条件
	 * @return 文档的相关文档集合
	 */
	public Relations getRelations(Document _currDocument, WCMFilter _extraFilter) throws WCMException 
	{	
		if (_currDocument == null)
			throw new WCMException(10,I18NMessage.get(RelationMgr.class,"RelationMgr.label3", "无效的文档对象,无法获取其相关对象集合!"));
			
		// The host condition is built first; the extra filter is merged into it.
		WCMFilter aFilter = new WCMFilter("", "DocId=" + _currDocument.getDocId(), "SERN desc");
		aFilter.mergeWith(_extraFilter);
		try
		{
			Relations relations = new Relations(ContextHelper.getLoginUser());
			relations.open(aFilter);
			return relations;
		}
		catch(WCMException ex)
		{
			// Any read failure is rethrown with code 1100, keeping the cause.
			throw new WCMException(1100, I18NMessage.get(RelationMgr.class,
							"RelationMgr.label4", "获取文档的相关对象集合失败!"), ex);
		}
	}
	
	/**
	 * 通过宿主获取关联对象的副本集合
	 * 
	 * @param _currObj  宿主对象，通常是文档对象
	 * @throws WCMException
	 */
	public List copyRelationListByObj(BaseObj _currObj) throws WCMException
	{
		if (_currObj == null)
		throw new WCMException(10,I18NMessage.get(RelationMgr.class, "RelationMgr.label5", "查询附件时，宿主对象（文档）为空！"));
			
		// Each relation of the host is cloned with cloneToNewObj; an empty list is returned when
		// there are none.
		Relations currRelations = Relations.findRelationsByObj(_currObj);			
		List currList = new ArrayList();
		
		if (currRelations != null && !currRelations.isEmpty())
		{
			for (int i = 0; i < currRelations.size(); i++)
			{
				currList.add(currRelations.getAt(i).cloneToNewObj());
			}				
			return currList;
		}
			
		return currList;
	}
	
	/**
	 * 复制相关对象，一般用在复制文档的情况
	 * @param _fromDocument 被复制文档
	 * @param _newDocument 新的文档
	 * */	
	public void copyRelations(Document _fromDocument, Document _newDocument)throws WCMException
	{
		if (_fromDocument == null)
		{
			throw new WCMException(10, I18NMessage.get(RelationMgr.class,
				"RelationMgr.label6", "文档为空，无法复制其相关文档！"));
		}

		if (_newDocument == null)
		{
			throw new WCMException(10, I18NMessage.get(RelationMgr.class,
				"RelationMgr.label7", "目标文档为空，无法复制相关文档！"));
		}
		
		// The clones go through saveRelations on the target. Target relations whose ids are not
		// among the clones are deleted, then each clone is inserted or updated.
		saveRelations(_newDocument, copyRelationListByObj(_fromDocument));	
	}
	
	/**
	 * 获取当前要保存的相关文档ID，形式如：0,1,2.....
	 * 以便在保存文档的相关文档集合时，删除库中多余的相关文档。
	 * @param _currDocument  当前的文档对象
	 * @param _newRelationList  最终要保存的相关文档集合
	 * @return 生成的相关文档ID
	 * */
	private String makeUseingIds(Document _currDocument, List<CMSObj> _newRelationList) throws WCMException
	{
		if (_newRelationList == null)
			return null;
		
		if (_currDocument == null)
		throw new WCMException(20, I18NMessage.get(RelationMgr.class,
			 "RelationMgr.label8", "文档为空，无法取出相关文档！"));

		// The list starts with "0" so it is never empty; existing ids 12 and 15 plus one new entry
		// give "0,12,15".
		String sIds = "0";		 
		Relation aRelation = new Relation();
		
		for (int i = 0; i < _newRelationList.size(); i++)
		{
			aRelation = (Relation)_newRelationList.get(i);
			if ((aRelation != null) && (!aRelation.isAddMode()))
			{
				sIds = sIds+ "," + aRelation.getId();
			}
		}		
		return sIds;		
	}
	
	/**
	 * 删除不在_sNewIds指定的相关文档
	 * @param _sUseingIds  最终可使用的文档Id串
	 * */
	public void deleteUnuseRelations(String _sUseingIds, Document _document) throws WCMException
	{
		if ((_document == null) || (_sUseingIds == null) || (_sUseingIds.length() <= 0))
			return;
		
		String sDelWhere = "DOCID=?";		
		// A bare "0" means no stored relation is kept, so every relation of the document is
		// selected for deletion.
		if (! "0".equals(_sUseingIds))
			sDelWhere += " and RELATIONID not in (" + _sUseingIds + ")";
		
		WCMFilter filter = new WCMFilter("", sDelWhere, "", "");	
		filter.addSearchValues(_document.getId());
		
		Relations relations = new Relations(ContextHelper.getLoginUser());
		relations.open(filter);
		
		if (!relations.isEmpty())		
			relations.removeAll(true);									
	}
	
	/**
	 * 通过条件查询相关文档
	 * @param _aWCMFilter  WCMFilter类
	 * @return 获取到的相关文档集合
	 * */	
	public Relations getRelations(WCMFilter _aWCMFilter) throws WCMException
	{
		if (_aWCMFilter == null)
			throw new WCMException(20,
				I18NMessage.get(RelationMgr.class, "RelationMgr.label9", "条件不能为空！"));

		return Relations.openWCMObjs(ContextHelper.getLoginUser(), _aWCMFilter);
	}

	/**
	 * 按逗号分隔的相关文档记录ID序列取相关文档，序列为空时返回空集合
	 * @param _sRelationIds  相关文档记录（RELATIONID）序列
	 * @return 相关文档集合
	 * */
	public Relations getRelationsByIDs(String _sRelationIds) throws WCMException
	{
		if (_sRelationIds == null || _sRelationIds.trim().length() == 0)
			return Relations.createNewInstance(ContextHelper.getLoginUser());

		// Each id is bound as its own parameter: "3, 7" gives "RELATIONID in (?,?)" with the
		// values "3" and "7".
		String[] arIds = _sRelationIds.split(",");
		StringBuffer sbWhere = new StringBuffer();
		WCMFilter filter = new WCMFilter();
		for (int i = 0; i < arIds.length; i++) {
			sbWhere.append(i == 0 ? "?" : ",?");
			filter.addSearchValues(arIds[i].trim());
		}
		filter.setWhere("RELATIONID in (" + sbWhere + ")");
		return getRelations(filter);
	}

	/**
	 * 删除文档的所有相关对象
	 * @param _document  当前文档
	 */
	public void deleteRelations(Document _document) throws WCMException 
	{
		// A null document makes getRelations throw before anything is removed.
		Relations relations = getRelations(_document);
		relations.removeAll();
	}
}
