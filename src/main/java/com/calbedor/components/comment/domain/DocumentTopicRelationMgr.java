/*
 * Maintains the links between comment topics and documents stored as TopicedDocRelation rows. Each
 * method builds a SQL WHERE string from integer IDs and queries through WCMFilter, acting as the
 * user returned by ContextHelper. saveDocTopicRelation replaces a topic's links. Most ID lookups
 * go through getFilteredDcoIds, which joins the DOCUMENTID of every matching row with commas, or
 * returns null when no row matches. getDocumentTopic resolves topic objects. The delete methods
 * remove only the first matching row.
 */
package com.calbedor.components.comment.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.comment.persistent.DocumentTopic;
import com.calbedor.components.comment.persistent.DocumentTopics;
import com.calbedor.components.comment.persistent.TopicedDocRelation;
import com.calbedor.components.comment.persistent.TopicedDocRelations;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

/**
 * 主题对应的文档管理器
 */
public class DocumentTopicRelationMgr 
{
	public DocumentTopicRelationMgr()
	{
		new DocumentMgr();
	}

	protected User getCurrentUser() 
	{
		return ContextHelper.getLoginUser();
	}

	/**
	 * 保存主题下的文档【增加过滤条件】
	 * @param _nTopicId 主题ID
	 * @param _nDocChannelId 可选的栏目ID
	 * @param _arRelatedDocIds 要关联的文档ID串
	 */
	public void saveDocTopicRelation(int _nTopicId, int _nDocChannelId, int[] _arRelatedDocIds) 	throws CMyException 
	{
		// A channel ID of -1 means no channel restriction; the IDs are ints, so they are
		// concatenated straight into the SQL.
		String sWhere = "TOPICID = " + _nTopicId;
		if (_nDocChannelId != -1) 
		{
			sWhere = sWhere + " AND DOCCHANNELID=" + _nDocChannelId;
		}
		try 
		{
			TopicedDocRelations relations = TopicedDocRelations.openWCMObjs(getCurrentUser(), new WCMFilter("", sWhere, ""));
			// Every existing link for the topic (and channel, if given) is deleted first, so the
			// call replaces the set rather than adding to it.
			if (relations.size() != 0) 
			{
				for (int i = 0; i < relations.size(); i++) 
				{
					TopicedDocRelation relation = (TopicedDocRelation) relations.getAt(i);
					relation.delete(getCurrentUser());
				}
			}
			// A null array leaves the topic with no links after the deletions above; an empty
			// array has the same effect.
			if (_arRelatedDocIds == null)
				return;
			for (int i = 0; i < _arRelatedDocIds.length; i++) 
			{
				int nDocId = _arRelatedDocIds[i];
				TopicedDocRelation relation = TopicedDocRelation.createNewInstance();
				relation.setDocumentId(nDocId);
				relation.setTopicId(_nTopicId);
				// The channel ID is stored as passed, so with -1 each new row gets DOCCHANNELID
				// -1.
				relation.setDocChannelId(_nDocChannelId);
				relation.save(getCurrentUser());
			}
		} 
		catch (Exception ex) 
		{
			// Any failure while deleting or saving is wrapped in a CMyException with a localized
			// message naming the topic ID.
			throw new CMyException(
			I18NMessage
					.get(
							DocumentTopicRelationMgr.class,
							"DocumentTopicRelationMgr.label1",
							"查找相应[ID=")
					+ _nTopicId
					+ I18NMessage
							.get(
									DocumentTopicRelationMgr.class,
									"DocumentTopicRelationMgr.label2",
									"]主题对文档的关联的失败！"), ex);
		}
	}

	/**
	 * 通过给定的主题ID获取对应的主题实体对象
	 * @param _nTopicId 主题ID
	 * @return 主题对象
	 */
	public DocumentTopic getDocumentTopic(final int _nTopicId) 
	{
		try 
		{
			return DocumentTopic.findById(_nTopicId);
		} 
		catch (Exception ex) {
			// Lookup failures become unchecked exceptions, so callers of this overload need no
			// checked-exception handling.
			throw new RuntimeException("Error ocuured when seeking the certain topic with [ID="
										+ _nTopicId + "]", ex);
		}
	}

	/**
	 * 获得当前评论文档的主题
	 * @param _DocId 文档ID
	 * @param _ChnlId 栏目ID
	 * @return 关联的第一个主题，没有则返回null
	 */
	public DocumentTopic getDocumentTopic(int _DocId, int _ChnlId) throws WCMException
	{
		// A zero document or channel ID returns null without querying.
		if (_DocId == 0 || _ChnlId ==0) 
		{
			return null;
		}
		// Correlated EXISTS against the topic table aliased M_TOPIC. For document 655 in channel
		// 12 it keeps topics that have a relation row with DOCUMENTID=655, DOCCHANNELID=12 and
		// TOPICID equal to the topic's DOCUMENTTOPICID.
		StringBuffer bufWhere = new StringBuffer(" EXISTS(");
		bufWhere.append(" SELECT * FROM  XWCMTOPICEDDOCRELATION");
		bufWhere.append(" WHERE DOCUMENTID="+ _DocId);
		bufWhere.append(" AND DOCCHANNELID="+ _ChnlId);
		bufWhere.append(" AND TOPICID=M_TOPIC.DOCUMENTTOPICID");
		bufWhere.append(")");

		DocumentTopics topics = DocumentTopics.openWCMObjs(
			getCurrentUser(), 
			new WCMFilter("XWCMDOCUMENTTOPIC M_TOPIC", bufWhere.toString(), null));	
		bufWhere.setLength(0);

		if (topics.size() == 0)
		{
			return null;
		}

		// When several topics match, the first in result order is returned.
		return (DocumentTopic) topics.getAt(0);
	}
	
	/**
	 * 从主题文档关联表中，根据给定的主题，找到当前系统中关联此主题的文档ID列表【增加栏目ID参数】
	 * @param _nTopicId 主题ID
	 * @param _nDocChannelId 要限定的栏目ID，-1表示不限定
	 * @return 文档ID串，没有则返回null
	 */
	public String getRelatedDocIds(int _nTopicId, int _nDocChannelId) throws CMyException 
	{
		String sWhere = "TOPICID = " + _nTopicId;
		if (_nDocChannelId != -1) 
		{
			sWhere = sWhere + " AND DOCCHANNELID=" + _nDocChannelId;
		}

		// The failure message is built up front and only used if the query throws.
		String sMsgIfFailed = I18NMessage.get(
										DocumentTopicRelationMgr.class,
										"DocumentTopicRelationMgr.label1",
										"查找相应[ID=") 
									+ _nTopicId
									+ I18NMessage.get(
										DocumentTopicRelationMgr.class,
										"DocumentTopicRelationMgr.label3",
										"]主题对文档的关联失败！");

		return getFilteredDcoIds(sWhere, sMsgIfFailed);
	}	

	/**
	 * 从主题文档关联表中，根据给定的主题，找到当前系统中关联此主题的文档ID列表	
	 * @param _nTopicId 主题ID
	 * @return 文档ID串
	 * @throws CMyException
	 */
	public String getRelatedDocIds(int _nTopicId) throws CMyException 
	{
		// -1 skips the channel filter, so links from every channel are returned.
		return getRelatedDocIds(_nTopicId, -1);
	}

	/**
	 * 判断当前新闻是否在主题的关联列表中
	 * @param _nDocId 待验证的文档ID
	 * @param _nDocChannelId 要限定的栏目ID
	 * @return 是true，不是false
	 */
	public boolean isInRelatedTopic(int _nDocId, int _nDocChannelId) 
		throws CMyException 
	{
		// Zero IDs short-circuit to false without querying.
		if (_nDocId == 0 || _nDocChannelId == 0)
		{
			return false;
		}
		String sWhere = "DOCUMENTID = " + _nDocId + " AND DOCCHANNELID=" + _nDocChannelId;
		String sMsgIfFailed = I18NMessage.get(
										DocumentTopicRelationMgr.class,
										"DocumentTopicRelationMgr.label1",
										"查找相应[ID=") 
									+ _nDocId 
									+ I18NMessage.get(
										DocumentTopicRelationMgr.class,
										"DocumentTopicRelationMgr.label3",
										"]主题对文档的关联失败！");
		// The helper returns null only when no row matches, so any relation row for this document
		// and channel makes the result true. The joined IDs are DOCUMENTID values.
		String sRelatedTopicIds = getFilteredDcoIds(sWhere, sMsgIfFailed);
		if (null == sRelatedTopicIds)
		{
			return false;
		}
		return true;
	}

	/**
	 * 验证指定的文档是否在相应的文档列表中
	 * @param _sRelatedDocIds 逗号分隔的文档ID串
	 * @param _nDocId 待验证的文档ID
	 * @return 在列表中返回true
	 */
	public boolean isInRelatedTopic(String _sRelatedDocIds, int _nDocId) throws WCMException
	{
		// Null or empty input throws instead of returning false.
		if (CMyString.isEmpty(_sRelatedDocIds)) 
		{
			throw new WCMException("The given doc ids is dimmy!");
		}
		String[] arDocIds = _sRelatedDocIds.split(",");
		for (int i = 0; i < arDocIds.length; i++) 
		{
			String sBoxedDocId = arDocIds[i];
			// Tokens are compared as exact strings, so spaces matter: in "655, 658" the token "
			// 658" does not match document 658.
			if (sBoxedDocId.compareToIgnoreCase(String.valueOf(_nDocId)) == 0) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 从主题文档关联表中，根据给定的主题ID，找到当前系统中未关联此主题的文档ID列表
	 * @param _nTopicId 主题ID
	 * @param _nDocChannelId 要限定的栏目ID
	 * @return 文档ID串
	 * @throws CMyException
	 */
	public String getNoneRelatedDocIds(int _nTopicId, int _nDocChannelId)
			throws CMyException
	{
		// Matches relation rows of documents that no row relates to this topic, so a document
		// related to both this topic and another one is not listed.
		String sWhere = "NOT EXISTS(SELECT 1 FROM XWCMTOPICEDDOCRELATION R WHERE R.TOPICID=" + _nTopicId
				+ " AND R.DOCUMENTID=XWCMTOPICEDDOCRELATION.DOCUMENTID)";
		// The channel filter applies to the outer relation rows being listed.
		if (-1 != _nDocChannelId) 
		{
			sWhere += " AND DOCCHANNELID=" + _nDocChannelId;
		}
		String sMsgIfFailed = I18NMessage.get(
										DocumentTopicRelationMgr.class,
										"DocumentTopicRelationMgr.label1",
										"查找相应[ID=") 
									+ _nTopicId
									+ I18NMessage.get(
										DocumentTopicRelationMgr.class,
										"DocumentTopicRelationMgr.label4",
										"]主题对文档的非关联失败！");
		return getFilteredDcoIds(sWhere, sMsgIfFailed);
	}

	/**
	 * Each matching row contributes its DOCUMENTID; a row without that property contributes 0.
	 * Rows for documents 655, 658 and 659 give "655,658,659", and a document linked in two rows
	 * appears twice.
	 */
	private String getFilteredDcoIds(String sWhere, String sMsgIfFailed) 
		throws CMyException
	{
		try 
		{
			TopicedDocRelations relations = TopicedDocRelations.openWCMObjs(
								getCurrentUser(), new WCMFilter("", sWhere, ""));
			if (relations.size() == 0)
			{
				return null;
			}
			
			String[] arTopicIds = new String[relations.size()];
			for (int i = 0; i < arTopicIds.length; i++) 
			{
				arTopicIds[i] = relations.getAt(i).getPropertyAsInt("DOCUMENTID", 0) + "";
			}
		
			return CMyString.join(arTopicIds, ",");

		} 
		catch (Exception ex) 
		{
			// Every failure, including a failed property read, is reported with the caller's
			// message.
			throw new CMyException(sMsgIfFailed, ex);
		}
	}

	/**
	 * 删除某一主题所关联的某一指定的文档
	 * @param documentTopicId 主题ID
	 * @param delDocumentId 要删除的文档ID
	 */
	public void deleteTopicDocRelation(int documentTopicId, int delDocumentId)
		throws WCMException
	{
		String sWhere = "TOPICID=" + documentTopicId + " AND DOCUMENTID=" + delDocumentId;
		TopicedDocRelations docTopicRlations = TopicedDocRelations.openWCMObjs(
			getCurrentUser(), new WCMFilter("", sWhere,""));
		// No matching row is treated as an error rather than a no-op.
		if ((0 == docTopicRlations.size()) || (docTopicRlations.getAt(0) == null)) 
		{
			throw new WCMException("cannot find the related document with [ID=" 
									+ delDocumentId + ", TopicId=" + documentTopicId + "]");
		}
		// Only the first match is deleted, even when several rows exist, and delete is called
		// without the current user.
		docTopicRlations.getAt(0).delete();
	}

	/**
	 * 删除某一主题找到的第一条文档关联
	 * @param documentTopicId 主题ID
	 */
	public void deleteTopicDocRelation(int documentTopicId)
		throws WCMException
	{
		String sWhere = "TOPICID=" + documentTopicId;
		TopicedDocRelations docTopicRlations = TopicedDocRelations.openWCMObjs(
			getCurrentUser(), new WCMFilter("", sWhere,""));
		if ((0 == docTopicRlations.size()) || (docTopicRlations.getAt(0) == null)) 
		{
			throw new WCMException("cannot find the related document with [TopicId=" 
									+ documentTopicId + "]");
		}
		// Which link is removed depends on the order in which the rows are returned.
		docTopicRlations.getAt(0).delete();
	}
}
