/*
 * Saves a right host's list of rights and can push those rights down its tree of child hosts.
 * save() checks that the login user may set rights on the top host. For each impart mode in the
 * array it builds {operator type, operator id, value} triples and walks the children depth-first
 * through impartRights and saveRightOfChildNode, which add, update, delete or replace each child's
 * rights and record failures in a shared Reports. Only after all imparting does it prune and save
 * the top host's own rights, then throw if any failure was recorded. The shared field
 * m_nImpartMode is set by save() on each pass and read by makeImpartRights and
 * saveRightOfChildNode, so those must run inside that loop; inheritRights separately copies a
 * parent's rights onto a host.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 权限的领域对象。
 * </p>
 */
public class NewRightSet
{
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Impart modes: NODE pushes nothing; ADD pushes only newly added rights; MODIFY pushes changed
	 * values of stored rights; DELETE pushes removal of rights the top host is losing; ALL makes
	 * each child's rights match the full list.
	 */
	public final static int IMPART_MODE_NODE = 0;
	public final static int IMPART_MODE_ADD = 1;
	public final static int IMPART_MODE_MODIFY = 2;
	public final static int IMPART_MODE_DELETE = 3;
	public final static int IMPART_MODE_ALL = 4;

	/**
	 * Mode of the current pass; save() overwrites it with each element of m_pImpartMode before
	 * building and imparting.
	 */
	private int m_nImpartMode = IMPART_MODE_NODE;	
	private int[] m_pImpartMode = null;

	private User m_currLoginUser = null;
	private IRightHost m_oTopRightHost = null;
	/**
	 * Right objects the top host should end up with: new ones are in add mode, stored ones may
	 * carry a pending RIGHTVALUE change; stored rights whose ids are absent are deleted on save.
	 */
	private List m_arCurrRightsList = null;


	/**
	 * References are stored as given; makeImpartRights calls size() on the right list, so it must
	 * be non-null whenever any non-NODE mode is passed.
	 */
	public NewRightSet(User _loginUser,
		IRightHost _rightHost,
		List _currRightList,
		int[] _pImpartMode)
	{
		this.m_currLoginUser = _loginUser;
		this.m_oTopRightHost = _rightHost;
		this.m_arCurrRightsList = _currRightList;
		this.m_pImpartMode = _pImpartMode;
	}

	public boolean save() throws WCMException
	{
		// Throws before anything is changed if the user may not set rights on the top host.
		m_oTopRightHost.validateCanDoSetRight(m_currLoginUser);
		Reports reports = new Reports(
			I18NMessage.get(NewRightSet.class,"NewRightSet.label1","设置权限"));
		// A null array skips imparting; modes run in array order, e.g. {1, 2} first pushes new
		// rights to the subtree, then pushes changed values.
		for (int ii=0; m_pImpartMode != null && ii < m_pImpartMode.length; ++ii)
		{
			m_nImpartMode = m_pImpartMode[ii];
			if (m_nImpartMode != IMPART_MODE_NODE)
			{
				ArrayList arImpartRights = makeImpartRights();
				impartRights(m_oTopRightHost, arImpartRights, reports);	
			}
		} // for
		// 此处才更改权限的设置。
		saveRightsOfTopHost();
		// Child failures do not stop the save; by the time this exception is thrown the top host's
		// rights are already stored.
		if (reports.getFailedReporter() != null && !reports.getFailedReporter().isEmpty())
		{
			throw new WCMException(I18NMessage.get(NewRightSet.class,"NewRightSet.label2","同步设置子栏目权限失败！\n")
				+ reports.toString());
		}
		return true;
	}

	/**
	* 移交权限
	* @param _parentRightHost IRightHost
	* @param _arImpartRights ArrayList
	* @param _reports Reports
	* @throws WCMException
	*/
	private void impartRights(IRightHost _parentRightHost,
		ArrayList _arImpartRights, Reports _reports) throws WCMException
	{
		// A host without children ends this branch of the recursion.
		IRightHost[] pChildren = _parentRightHost.getChildren();
		if (pChildren == null || pChildren.length == 0)
		{
			return;
		}
		int nSize = pChildren.length;
		for (int ii=0; ii<nSize; ++ii)
		{
			IRightHost children = pChildren[ii];
			if (children != null)
			{
				// saveRightOfChildNode calls impartRights again for this child, so the whole
				// subtree is processed depth-first.
				saveRightOfChildNode(_arImpartRights, children, _reports);
			}
		}// for		
	}

	private ArrayList makeImpartRights() throws WCMException
	{
		Rights arRights = null;		
		// Each entry is a long[3] of operator type, operator id and right value; children are
		// matched by operator, not by right id.
		ArrayList arImpartRights = new ArrayList(m_arCurrRightsList.size());
		switch (m_nImpartMode)
		{
			case IMPART_MODE_ADD:
				int nSize = m_arCurrRightsList.size();
				for (int ii=0; ii<nSize; ++ii)
				{
					Right right = (Right)m_arCurrRightsList.get(ii);
					if (right != null && right.isAddMode())
					{
						arImpartRights.add(new long[]{right.getOperatorType(),
							right.getOperatorId(), right.getValueAsLong()});
					}
				}// for			
				break;
			case IMPART_MODE_MODIFY:
				nSize = m_arCurrRightsList.size();
				for (int ii=0; ii<nSize; ++ii)
				{
					Right right = (Right)m_arCurrRightsList.get(ii);
					if (right != null && !right.isAddMode() && right.isChangeProperty("RIGHTVALUE"))
					{
						// Only stored rights pass the filter above, so the pending RIGHTVALUE is
						// the value pushed.
						long lRightValue = right.isAddMode() ? right.getValueAsLong()
							: ((Number)right.getNewProperty("RIGHTVALUE")).longValue();								
						arImpartRights.add(new long[]{right.getOperatorType(),
							right.getOperatorId(), lRightValue});	
					}
				}// for			
				break;
			case IMPART_MODE_DELETE:
				// Selects the top host's stored rights whose ids are not in the current list; they
				// still exist here because the top host is pruned only after imparting, and each
				// is pushed with value 0.
				arRights = getDeleteRightsOfHost(m_currLoginUser, m_oTopRightHost.getSubstance(), 
					WCMObjHelper.toIdsString(m_arCurrRightsList));
				nSize = arRights.size();
				for (int ii=0; ii<nSize; ++ii)
				{
					Right right = (Right)arRights.getAt(ii);
					if (right != null)
					{
						// 将操作值置为0表示删除权限
						arImpartRights.add(new long[]{right.getOperatorType(),
							right.getOperatorId(), 0});
					}
				}// for			
				break;
			case IMPART_MODE_ALL:
				// Every listed right is pushed, new or stored.
				nSize = m_arCurrRightsList.size();
				for (int ii=0; ii<nSize; ++ii)
				{
					Right right = (Right)m_arCurrRightsList.get(ii);
					if (right != null )
					{
						// A stored right whose value is unchanged has no new RIGHTVALUE, so it gives
						// its stored value.
						long lRightValue = right.isAddMode() || !right.isChangeProperty("RIGHTVALUE") ? right.getValueAsLong()
							: ((Number)right.getNewProperty("RIGHTVALUE")).longValue();								
						arImpartRights.add(new long[]{right.getOperatorType(),
							right.getOperatorId(), lRightValue});	
					}
				}// for			
				break;
		}
		if (logger.isDebugEnabled() && arImpartRights != null)
		{
			int nSize = arImpartRights.size();
			for (int ii=0; ii<nSize; ++ii)
			{
				long[] pRightInfo = (long[])(long[])arImpartRights.get(ii);
				for (int jj=0; jj<pRightInfo.length; ++jj)
				{
					logger.debug(ii +"." + jj + ":" + pRightInfo[jj]);
				}
			}		
		}
		return arImpartRights;		
	}

	/**
	 * 在保存子栏目权限之后保存到自身的权限。
	 * @return boolean
	 */
	private boolean saveRightsOfTopHost() throws WCMException
	{
		// 不论是什么操作，先精确地删除权限中多余的，而不是简单的删除所有权限
		deleteRights(m_currLoginUser, m_oTopRightHost.getSubstance(), 
			WCMObjHelper.toIdsString(m_arCurrRightsList));
		// The delete above keeps stored rights whose ids are still listed; e.g. stored ids 5, 7, 9
		// with a list holding right 5 and a new right removes 7 and 9.
		if (m_arCurrRightsList == null || m_arCurrRightsList.isEmpty())
		{
			return true;
		}

		// 保存新增或修改权限
		for (int ii=0; ii<m_arCurrRightsList.size(); ++ii)
		{
			Right currRight = (Right)m_arCurrRightsList.get(ii);
			if (currRight == null)
			{
				logger.error(I18NMessage.get(NewRightSet.class,"NewRightSet.label3","从权限集合列表中取得单独的权限为空！"));
				continue;
			}
			// A right with no object type or no id yet is bound to the top host before saving.
			if (currRight.getObjType() == 0
				|| currRight.getId() <= 0)
			{
				currRight.setObject(m_oTopRightHost.getSubstance());
			}
			currRight.save(m_currLoginUser);

			if (logger.isDebugEnabled())
			{
				logger.debug(I18NMessage.get(NewRightSet.class,"NewRightSet.label4","保存[") + m_oTopRightHost.getSubstance() + "]right[" + ii +"]！<BR>");
			}
		}
		return true;
		
	}

	/**
	 * 保存子节点权限。
	 * @param _arImpartRights ArrayList
	 * @param _currRightHost IRightHost
	 * @param _reports Reports
	 * @throws WCMException
	 * @return boolean
	 */
	private boolean saveRightOfChildNode(ArrayList _arImpartRights,
		IRightHost _currRightHost, Reports _reports) throws WCMException
	{
		logger.debug(_currRightHost.getInfo() + " impart right...");
		// 判断当前用户是否有权限对子节点进行传递操作
		try
		{
			// A child the user may not set is reported and its whole subtree skipped, since
			// recursion happens only at the end of this method.
			_currRightHost.validateCanDoSetRight(m_currLoginUser);
		}
		catch (Exception ex)
		{
			_reports.addFailedReport(CMyString.format(I18NMessage.get(NewRightSet.class,"NewRightSet.label9","没有权限给{0}传递权限设置."), 
				new String[]{_currRightHost.getInfo()}), null);			
			return false;
		}

		// NODE or any unknown mode returns false without touching the child.
		switch (m_nImpartMode)
		{
			case IMPART_MODE_ADD:
			case IMPART_MODE_MODIFY:
			case IMPART_MODE_DELETE:
				// 新增模式或修改模式或删除模式下，全局传递权限
				// 传递的权限为空时直接返回，否则下面循环进行传递
				if (_arImpartRights == null || _arImpartRights.isEmpty())
				{
					return true;
				}
				break;
			case IMPART_MODE_ALL:
				// 全部模式下，分离每个节点的权限，删除不存在的，更新存在的权限
				if (_arImpartRights == null || _arImpartRights.isEmpty())
				{
					// 此栏目树最顶格保存的权限为空时，也要清空子栏目的所有权限
					Rights arRights = getDeleteRightsOfHost(m_currLoginUser, _currRightHost.getSubstance(), new int[0]);
					arRights.removeAll(true);
					// 为支持此模式下的全局继承，此处需要再处理子节点
					impartRights(_currRightHost, _arImpartRights, _reports);	
					return true;
				}
				break;				
			default:
				return false;
		}
		logger.debug(_currRightHost.getInfo() + " impart right for!");
		// Collects ids of the child's rights that match imparted entries, so ALL mode can keep
		// them; slots left at 0 are ignored by the delete filter, which binds only positive ids.
		int[] pRightIds = new int[_arImpartRights.size()];
		for (int ii=0; ii<_arImpartRights.size(); ++ii)
		{
			long[] pRightInfo = (long[])(long[])_arImpartRights.get(ii);
			int nObjType = _currRightHost.getType();
			int nObjId = _currRightHost.getId();
			int nOprType = (int)pRightInfo[0];
			int nOprId = (int)pRightInfo[1];
			long lRightValue = pRightInfo[2];
			// 查找指定的权限是否存在
			Right right = Right.findBy(nObjType, nObjId, nOprType, nOprId);
			try
			{
				switch (m_nImpartMode)
				{
					case NewRightSet.IMPART_MODE_ADD:
					case NewRightSet.IMPART_MODE_ALL:
						// ADD and ALL create a missing right, and overwrite an existing one with a
						// different value; e.g. child value 3 and imparted 7 saves 7, while equal
						// values skip the save.
						boolean bAddMode = (right == null);
						if (right == null)
						{
							// 新增模式，查找未找到创建新的
							right = Right.createNewInstance();
							right.setObject(nObjType, nObjId);
							right.setOperator(nOprType, nOprId);
						}
						else
						{
							// 获得需要的权限ID后不能直接返回，而要判断是更新权限或是移交权限
							pRightIds[ii] = right.getId();
							if (!right.canEdit(m_currLoginUser))
							{
								// 权限被锁定
								_reports.addFailedReport(I18NMessage.get(NewRightSet.class,"NewRightSet.label7","权限被锁定，不能修改！[ObjType=") + nObjType
									+ ", ObjId=" + nObjId + ", OprType=" + nOprType + ", OprId=" + nOprId + "] ", null);
								break;
							}
							else if (right.getValueAsLong() == lRightValue)
							{
								// 新的权限值与已有权限相同，放弃更新
								break;
							}
						}
						// 设置权限的新值（主要在覆盖已有权限的移交中）
						right.setValue(lRightValue);
						logger.debug(_currRightHost.getInfo() + " impart right save right!" + right.isAddMode());
						right.save(m_currLoginUser);
						logger.debug(_currRightHost.getInfo() + " impart right save right!" + right.getId());
						if (bAddMode)
						{
							// 如果之前权限是以新增模式导入，则保存有ID
							pRightIds[ii] = right.getId();
						}
						break;
					case NewRightSet.IMPART_MODE_MODIFY:
						logger.debug("modify right:" + right);
						// MODIFY only updates existing rights whose value differs; a right the
						// child lacks is not created.
						if (right != null && right.getValueAsLong() != lRightValue)
						{
							logger.debug("modify right.value:" + lRightValue);
							if (!right.canEdit(m_currLoginUser))
							{
								// 权限被锁定
								_reports.addFailedReport(I18NMessage.get(NewRightSet.class,"NewRightSet.label7","权限被锁定，不能修改！[ObjType=") + nObjType
									+ ", ObjId=" + nObjId + ", OprType=" + nOprType + ", OprId=" + nOprId + "] ", null);
								break;
							}
							// 此时权限已为持久对象
							right.setValue(lRightValue);
							right.save(m_currLoginUser);
							logger.debug("modify right success!");
						}
						break;
					case NewRightSet.IMPART_MODE_DELETE:
						// The pushed value 0 is not used; a found, editable right is deleted
						// outright.
						if (right == null)
						{
							break;
						}
						if (!right.canEdit(m_currLoginUser))
						{
							// 权限被锁定
							_reports.addFailedReport(I18NMessage.get(NewRightSet.class,"NewRightSet.label7","权限被锁定，不能修改！[ObjType=") + nObjType
								+ ", ObjId=" + nObjId + ", OprType=" + nOprType + ", OprId=" + nOprId + "] ", null);
							break;
						}
						right.delete(m_currLoginUser);
						break;
				}
			}
			finally
			{
				// Releases the lock held by the current user after each right, even when saving
				// threw.
				if (right != null && right.isLocked() && right.getLockerUserName().equalsIgnoreCase(m_currLoginUser.getName()))
				{
					right.unlock();
				}
			}
		}// for

		// 全量模式一定是替换权限，要删除所有非执行的权限
		if (m_nImpartMode == NewRightSet.IMPART_MODE_ALL)
		{
			// ALL mode then deletes the child's rights that matched no imparted entry.
			Rights arRights = getDeleteRightsOfHost(m_currLoginUser, _currRightHost.getSubstance(), pRightIds);
			logger.debug(_currRightHost.getInfo() + " impart right delete right!" + arRights.getIdListAsString());
			arRights.removeAll(true);
		}

		// 处理此节点下的所有子节点
		impartRights(_currRightHost, _arImpartRights, _reports);	
		return true;
	}	

	/**
	 * 删除权限。
	 * @param _aObj CMSObj
	 * @return boolean
	 */
	private boolean deleteRights(User loginUser, CMSObj _aObj,
		String _sCurrentRightIds) throws WCMException
	{
		// No object means nothing to delete.
		if (_aObj == null)
		{
			return true;
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(I18NMessage.get(NewRightSet.class,"NewRightSet.label8","删除[") + _aObj + "][" + _sCurrentRightIds + "]rights...\n<BR>\n");
		}

		Rights arRights = getDeleteRightsOfHost(loginUser, _aObj, _sCurrentRightIds);

		// 精确地删除该对象的权限
		arRights.removeAll(true);
		return true;
	}

	private Rights getDeleteRightsOfHost(User _loginUser, CMSObj _host, 
		String _sCurrentRightIds) throws WCMException
	{
		int[] pRightIds = null;
		// An empty id string leaves the ids null, so every right of the host is selected.
		if (!CMyString.isEmpty(_sCurrentRightIds))
		{
			pRightIds = CMyString.splitToInt(_sCurrentRightIds, ",");
		}
		return getDeleteRightsOfHost(_loginUser, _host, pRightIds);
	}

	/**
	 * Builds "OBJTYPE=? and OBJID=? and RIGHTID not in (?,?)" binding only positive ids in order;
	 * e.g. {0, 12, 15} binds 12 and 15, and if none are positive the clause is dropped and all the
	 * host's rights are returned.
	 */
	private Rights getDeleteRightsOfHost(User _loginUser, CMSObj _host, 
		int[] _pCurrentRightIds) throws WCMException
	{
		WCMFilter aFilter = new WCMFilter("", "", "");
		String sWhere = "OBJTYPE=? and OBJID=?";
		aFilter.addSearchValues(_host.getWCMType());
		aFilter.addSearchValues(_host.getId());
		if (_pCurrentRightIds != null && _pCurrentRightIds.length > 0)
		{
			// Capacity is only a size hint.
			StringBuffer sbRightIdWhere = new StringBuffer(_pCurrentRightIds.length*3 );
			sbRightIdWhere.append(" and RIGHTID not in (");
			int nValidRightCount = 0;
			for(int nRightIndex = 0; nRightIndex < _pCurrentRightIds.length; nRightIndex++)
			{
				if(_pCurrentRightIds[nRightIndex] > 0)
				{
					if(nValidRightCount > 0)
						sbRightIdWhere.append(",");
					sbRightIdWhere.append("?");
					aFilter.addSearchValues(_pCurrentRightIds[nRightIndex]);
					nValidRightCount++;
				}
			}
			sbRightIdWhere.append(")");
			if(nValidRightCount > 0)
				sWhere += sbRightIdWhere;
		}
		aFilter.setWhere(sWhere);
		logger.debug("delete filter:" + aFilter);

		// Opens the matching rights for the login user; callers remove them with removeAll(true).
		Rights arRights = Rights.openWCMObjs(_loginUser, aFilter );
		return arRights;		
	}

	/**
	 * 将指定的权限主体的父节点的权限继承过来。
	 * @param _rightHost IRightHost
	 * @param _bDropOldRights boolean true-删除原有权限设置，false-原有权限不进行删改
	 */
	public void inheritRights(User _loginUser, IRightHost _rightHost, boolean _bDropOldRights)
		throws WCMException
	{
		// A missing host or a host without a parent has nothing to inherit.
		if (_rightHost == null)
		{
			return;
		}
		IRightHost parent = _rightHost.getParent();
		if (parent == null)
		{
			return;
		}

		// 删除原有的权限
		IRightMgr aMgr = (IRightMgr) DreamFactory.createObjectById("IRightMgr");
		// With false, the parent's rights are inserted alongside the host's existing ones.
		if (_bDropOldRights)
		{					
			aMgr.getRights(_rightHost.getSubstance()).removeAll(true);
		}

		// 继承取得父节点权限
		Rights arRights = aMgr.getRights(parent.getSubstance());
		int nSize = arRights.size();
		for (int ii=0; ii<nSize; ++ii)
		{
			Right right = (Right)arRights.getAt(ii);
			if (right != null)
			{
				// 克隆新的权限
				Right newRight = (Right)right.cloneToNewObj();
				newRight.setObject(_rightHost.getSubstance());
				//设置原权限主体，产生新权限
				newRight.insert(_loginUser);
			}
		}
	}	

}
