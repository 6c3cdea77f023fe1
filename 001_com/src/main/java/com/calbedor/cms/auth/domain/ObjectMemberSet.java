/*
 * Saves a list of access-control entries (ObjectMember) on a top right host and can pass them down
 * its tree of children. The constructor only stores the user, host, list and mode array. save()
 * checks the right to set rights, then runs one pass per non-zero mode. Each pass sets the shared
 * field m_nImpartMode, builds int[4] records {memberType, memberId, visible, doOperation} from the
 * list, and walks the children depth-first, adding, changing or deleting the matching entry on
 * each. Failures are gathered in a Reports and thrown as one WCMException after the top host's own
 * entries are saved.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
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
 * Desc:对指定权限宿主对象进行访问控制设置，并可将设置传递给后代节点
 */
public class ObjectMemberSet
{
	/**
	 * Mode codes read from m_pImpartMode; any other value gives an empty record list in
	 * makeImpartObjectMembers, and saveRightOfChildNode returns false for every child.
	 */
	public final static int IMPART_MODE_NODE = 0;
	public final static int IMPART_MODE_ADD = 1;
	public final static int IMPART_MODE_MODIFY = 2;
	public final static int IMPART_MODE_DELETE = 3;
	public final static int IMPART_MODE_ALL = 4;
	//传递模式：0-不传递，1-传递新增ObjectMember，2-传递修改ObjectMember，3-传递删除ObjectMember，4-覆盖模式.
	private int m_nImpartMode = IMPART_MODE_NODE;
	/**
	 * One pass is made per element, in array order, so {1,2} first passes additions and then
	 * modifications.
	 */
	private int[] m_pImpartMode = null;
	private User m_currLoginUser = null;
	private IRightHost m_oTopRightHost = null;
	/**
	 * Holds ObjectMember instances for the top host, including unsaved ones; their add-mode flag
	 * and pending property changes decide what each mode passes on.
	 */
	private List m_arCurrObjectMembersList = null;
	private Logger logger = Logger.getLogger(ObjectMemberSet.class);

	/**
	 * 构造
	 * @param _loginUser 当前登录用户
	 * @param _rightHost 核心业务数据对象 
	 * @param _currRightList 当前设置的访问控制对象列表
	 * @param _pImpartMode 同步方式 
	 */
	public ObjectMemberSet(User _loginUser, IRightHost _rightHost,
			List _currRightList, int[] _pImpartMode)
	{
		m_currLoginUser = _loginUser;
		m_oTopRightHost = _rightHost;
		m_arCurrObjectMembersList = _currRightList;
		m_pImpartMode = _pImpartMode;
	}

	/**
	 * 将设置的访问控制对象列表数据保存到核心业务数据对象中
	 * @return
	 * @throws WCMException
	 */
	public boolean save() throws WCMException
	{
		// The caller's right on the top host is checked before anything is written; a failure here
		// propagates at once, unlike child failures, which are only reported.
		m_oTopRightHost.validateCanDoSetRight(m_currLoginUser);
		Reports reports = new Reports("访问控制设置");
		for (int i = 0; i < m_pImpartMode.length; i++)
		{
			// The current mode is kept in a field because makeImpartObjectMembers and
			// saveRightOfChildNode both read it instead of taking it as a parameter.
			m_nImpartMode = m_pImpartMode[i];
			if (IMPART_MODE_NODE == m_nImpartMode)
				continue;
			// The records are rebuilt for every mode, since each mode selects different entries
			// from the same list.
			ArrayList arImpartObjectMembers = makeImpartObjectMembers(); //创建需要传递的权限信息
			impartObjectMembers(m_oTopRightHost, arImpartObjectMembers, reports);//将权限传递给第一层子节点	
		}
		// The top host is saved only after every pass, because DELETE mode finds what to pass on
		// by querying stored entries missing from the list, which deleteRights here would already
		// have removed.
		saveObjectMembersOfTopHost(); //对于属于顶级对象的ObjectMember，单独保存
		// Child failures do not stop the walk; they are collected and raised together, after the
		// top host has been saved.
		if (reports.getFailedReporter() != null
				&& !reports.getFailedReporter().isEmpty())
		{
			throw new WCMException("同步设置子栏目访问控制失败！\n" + reports.toString());
		}
		return true;
	}

	/**
	 * 将最新的访问控制对象列表进行传递
	 * @param _parentRightHost 当前处理的对象
	 * @param _arImpartRights 维护的控制对象列表
	 * @param _reports  执行情况报告 
	 * @throws WCMException
	 */
	private void impartObjectMembers(IRightHost _parentRightHost,
			ArrayList _arImpartRights, Reports _reports) throws WCMException
	{
		// Recursion runs through saveRightOfChildNode, which calls back here for each child's own
		// children, so the whole subtree is visited depth-first.
		IRightHost[] pChildren = (IRightHost[]) _parentRightHost.getChildren();
		if (pChildren == null || pChildren.length == 0)
			return;
		int nSize = pChildren.length;
		for (int i = 0; i < nSize; i++)
		{
			IRightHost children = pChildren[i];
			if (children == null)
				continue;
			//保存每个子节点的设置信息
			saveRightOfChildNode(_arImpartRights, (IRightHost) children,
					_reports);
		}
	}

	/**
	 * 对当前节点进行保存
	 * @param _arImpartObjectMembers 当前设置的访问控制对象列表
	 * @param _currRightHost 当前节点
	 * @param _reports 执行情况
	 * @return
	 * @throws WCMException
	 */
	private boolean saveRightOfChildNode(ArrayList _arImpartObjectMembers,
			IRightHost _currRightHost, Reports _reports) throws WCMException
	{
		logger.debug(_currRightHost.getInfo()
				+ " impart objectMembers..."); 
		try
		{
			// A child the user may not set rights on is reported and skipped, and returning false
			// also stops descent into that child's subtree.
			_currRightHost.validateCanDoSetRight(m_currLoginUser);
		} catch (Exception e)
		{
			_reports
					.addFailedReport("没有权限给[" + _currRightHost.getInfo() + "]传递访问控制设置.", null);
			return false;
		}
		switch (m_nImpartMode)
		{
		// For ADD, MODIFY and DELETE an empty record list means nothing to pass on, so the child's
		// subtree is not visited at all.
		case IMPART_MODE_ADD:
		case IMPART_MODE_MODIFY:
		case IMPART_MODE_DELETE:
			if (_arImpartObjectMembers == null
					|| _arImpartObjectMembers.isEmpty())
				return true;
			break;
		case IMPART_MODE_ALL: //执行覆盖操作，所有权限信息进行传递
			if (_arImpartObjectMembers == null
					|| _arImpartObjectMembers.isEmpty())
			{ //被传递对象没有权限时，直接删除现有的权限及其子权限对象，覆盖
				// Override with no records: an empty exclusion array matches every entry of the
				// child, so all are removed, and descent continues so the whole subtree is
				// cleared.
				ObjectMembers objectMembers = getDeleteObjectMembersOfHost(
						m_currLoginUser, _currRightHost.getSubstance(),
						new int[0]);
				objectMembers.removeAll(true);
				impartObjectMembers(_currRightHost, _arImpartObjectMembers,
						_reports);
				return true;
			}
			break;
		default:
			return false;
		}
		logger.debug(_currRightHost.getInfo()
				+ " impart objectMember for!"); 

		// Collects the ids of entries kept on this child, one slot per record; slots left at 0 are
		// ignored by the delete query, which skips ids <= 0.
		int[] pObjectMemberIds = new int[_arImpartObjectMembers.size()];
		//循环传递权限信息到节点上.
		for (int i = 0; i < _arImpartObjectMembers.size(); i++)
		{
			// Each record was built by makeImpartObjectMembers as {memberType, memberId, visible,
			// doOperation}, with the flags as 0 or 1.
			int[] pObjectMemberInfo = (int[]) _arImpartObjectMembers.get(i);
			int nObjType = _currRightHost.getType();
			int nObjId = _currRightHost.getId();
			int nMemberType = pObjectMemberInfo[0];
			int nMemberId = pObjectMemberInfo[1];
			boolean bVisible = pObjectMemberInfo[2] == 1;
			boolean bDoOperation = pObjectMemberInfo[3] == 1;
			// The entry is matched by member and by this child's own type and id, so the same
			// record finds a different entry at each level.
			ObjectMember objectMember = ObjectMember.findByMemberObj(
					nMemberType, nMemberId, nObjType, nObjId);
			try
			{
				switch (m_nImpartMode)
				{
				case IMPART_MODE_ADD:
				case IMPART_MODE_ALL:
				{
					// Captured before the null branch creates an instance, since objectMember is
					// no longer null afterwards.
					boolean bAddMode = (objectMember == null);
					if (objectMember == null){//节点上还没有这个权限，新增权限
						objectMember = ObjectMember.createNewInstance();
						objectMember.setMember(nMemberType, nMemberId);
						objectMember.setObj(nObjType, nObjId);
					}else
					{//节点上已经存在此权限，做修改权限，对可见和操作标识传递
						// The id is recorded before the lock check, so an entry that is locked is
						// still kept by the override delete below.
						pObjectMemberIds[i] = objectMember.getId();
						if (!objectMember.canEdit(m_currLoginUser))
						{ //判断权限是否被锁定
							_reports
									.addFailedReport(
											I18NMessage
													.get(
															NewRightSet.class,
															"NewRightSet.label7",
															"权限被锁定，不能修改！[ObjType=")
													+ nObjType + ", ObjId="
													+ nObjId + ", OprType="
													+ nMemberType + ", OprId="
													+ nMemberId
													+ "] ", null); 
							break;
						}
						//有修改才保存
						if (objectMember.isVisible() == bVisible
								&& objectMember.isDoOperation() == bDoOperation) break;
					}

					// New entries are always saved; existing ones reach here only when visible or
					// doOperation differs from the record.
					objectMember.setVisible(bVisible);
					objectMember.setDoOperation(bDoOperation);
					logger.debug(_currRightHost.getInfo()
							+ " impart right save right!"
							+ objectMember.isAddMode());
					objectMember.save(m_currLoginUser);
					logger.debug(_currRightHost.getInfo()
							+ " impart right save right!"
							+ objectMember.getId());
					// A new entry has its id only after save, so it is recorded here rather than
					// before.
					if (bAddMode)
						pObjectMemberIds[i] = objectMember.getId();
					break;
				}
				case IMPART_MODE_MODIFY:
				{ //修改，只进行可见和操作标识传递
					// MODIFY only touches entries that already exist on the child; the lock check
					// comes after the equality test, so unchanged locked entries raise no report.
					logger.debug("modify right:"+ objectMember);
					if (objectMember == null)
					{ //节点上没有此权限，不做修改
						break;
					}
					//有修改才保存
					if (objectMember.isVisible() == bVisible
							&& objectMember.isDoOperation() == bDoOperation) {
						break;
					}
					if (!objectMember.canEdit(m_currLoginUser))
					{ //判断权限是否被锁定
						_reports
								.addFailedReport(
										I18NMessage
												.get(
														NewRightSet.class,
														"NewRightSet.label7",
														"权限被锁定，不能修改！[ObjType=")
												+ nObjType + ", ObjId="
												+ nObjId + ", OprType="
												+ nMemberType + ", OprId="
												+ nMemberId
												+ "] ", null); 
						break;
					}
					objectMember.setVisible(bVisible);
					objectMember.setDoOperation(bDoOperation);
					objectMember.save(m_currLoginUser);
					logger.debug("modify right success!");
					break;
				}
				case IMPART_MODE_DELETE:
				{ //删除权限对象
					// continue moves to the next record, and the finally block still runs but does
					// nothing for a null entry.
					if (objectMember == null)continue;
					if (!objectMember.canEdit(m_currLoginUser))
					{ //判断权限是否被锁定
						_reports
								.addFailedReport(
										I18NMessage
												.get(
														NewRightSet.class,
														"NewRightSet.label7",
														"权限被锁定，不能修改！[ObjType=")
												+ nObjType + ", ObjId="
												+ nObjId + ", OprType="
												+ nMemberType + ", OprId="
												+ nMemberId
												+ "] ", null); 
						break;
					}
					objectMember.delete(m_currLoginUser);
					break;
				}
				default:
				{
					break;
				}
				}
			} finally
			{
				//解锁: 防止报错后未解锁
				if (objectMember != null
						&& objectMember.isLocked())
				{
					// Only a lock held by the current user, matched by name ignoring case, is
					// released; locks of other users are left alone.
					if (objectMember.getLockerUserName()
							.equalsIgnoreCase(m_currLoginUser.getName()))
					{
						objectMember.unlock();
					}
				}
			}
		}
		if (m_nImpartMode == IMPART_MODE_ALL)
		{ //传递覆盖操作，需要将已有的权限比对，删除被覆盖的权限
			// Removes child entries whose ids were not collected. Example: three records map to
			// existing 11 and 12 and a new 15, so {11,12,15} is excluded and an old entry 13 is
			// removed.
			ObjectMembers rights = getDeleteObjectMembersOfHost(
					m_currLoginUser, _currRightHost.getSubstance(),
					pObjectMemberIds);
			logger.debug(_currRightHost.getInfo()
					+ " impart right delete right!" + rights.getIdListAsString());
			rights.removeAll(true);
		}
		//将权限继续传递给当前节点的子节点
		impartObjectMembers(_currRightHost, _arImpartObjectMembers, _reports);
		return true;
	}

	/**
	 * 从ObjectMembers维护的权限列表中取出权限，放入arImpartObjectMembers返回
	 * 同步模式：0-不传递，1-传递新增ObjectMember，2-传递修改ObjectMember，3-传递删除ObjectMember，4-覆盖.
	 * @return ArrayList arImpartObjectMembers 同步的权限列表
	 * @throws WCMException
	 */
	private ArrayList makeImpartObjectMembers() throws WCMException
	{
		ArrayList arImpartObjectMembers = new ArrayList(
				m_arCurrObjectMembersList.size());
		switch (m_nImpartMode)
		{
		case IMPART_MODE_ADD:
		{ //传递新增Obj，将新增的权限添加到arImpartObjectMembers中
			// ADD passes only entries still in add mode, with their current VISIBLE and
			// DOOPERATION values, defaulting to 0.
			int nSize = m_arCurrObjectMembersList.size();
			for (int i = 0; i < nSize; i++)
			{
				ObjectMember objmember = (ObjectMember) m_arCurrObjectMembersList
						.get(i);
				if (objmember == null || !objmember.isAddMode())
					continue;
				arImpartObjectMembers.add(new int[]
				{ objmember.getMemberType(), objmember.getMemberId(),
						objmember.getPropertyAsInt("VISIBLE", 0),
						objmember.getPropertyAsInt("DOOPERATION", 0) });
			}
			break;
		}
		case IMPART_MODE_MODIFY:
		{ //传递修改Obj，将可见或操作标识有修改的权限添加到arImpartObjectMembers中
			int nSize = m_arCurrObjectMembersList.size();
			for (int i = 0; i < nSize; i++)
			{
				ObjectMember objectMember = (ObjectMember) m_arCurrObjectMembersList
						.get(i);
				if (objectMember == null || objectMember.isAddMode())
					continue;
				// Only saved entries with a pending change are passed on; the unchanged flag keeps
				// its old value. Example: VISIBLE 0→1 with DOOPERATION 1 unchanged gives {type,
				// id, 1, 1}.
				boolean bChangeVisible = objectMember.isChangeProperty("VISIBLE");
				boolean bChangeDoOperation = objectMember
						.isChangeProperty("DOOPERATION");
				if (bChangeVisible || bChangeDoOperation)
				{
					int nVisible = bChangeVisible ? objectMember
							.getNewPropertyAsInt("VISIBLE", 0) : objectMember
							.getPropertyAsInt("VISIBLE", 0);
					int nDoOperation = bChangeDoOperation ? objectMember
							.getNewPropertyAsInt("DOOPERATION", 0)
							: objectMember.getPropertyAsInt("DOOPERATION", 0);
					arImpartObjectMembers.add(new int[]
					{ objectMember.getMemberType(), objectMember.getMemberId(),
							nVisible, nDoOperation });
				}
			}
			break;
		}
		case IMPART_MODE_DELETE:
		{ //传递删除操作，根据当前选中的权限范围，找到对应的删除的权限进行删除
			// The stored entries of the top host whose ids are not in the list are the ones being
			// deleted there; their members are passed on with flags 0, which the delete path does
			// not read.
			ObjectMembers delObjectMembers = getDeleteObjectMembersOfHost(
					m_currLoginUser, m_oTopRightHost.getSubstance(),
					WCMObjHelper.toIdsString(m_arCurrObjectMembersList));
			int nSize = delObjectMembers.size();
			for (int i = 0; i < nSize; i++)
			{
				ObjectMember objectMember = (ObjectMember) delObjectMembers
						.getAt(i);
				if (objectMember == null)
					continue;
				arImpartObjectMembers.add(new int[]
				{ objectMember.getMemberType(), objectMember.getMemberId(), 0, 0 });
			}
			break;
		}
		case IMPART_MODE_ALL:
		{ //传递覆盖操作，对现有权限及子权限删除进行覆盖，子栏目中没有列表中对应的权限则删除 
			// Override passes every non-null entry, new or old, using pending values where a flag
			// was changed.
			int nSize = m_arCurrObjectMembersList.size();
			for (int i = 0; i < nSize; i++)
			{
				ObjectMember objectMember = (ObjectMember) m_arCurrObjectMembersList
						.get(i);
				if (objectMember == null)
					continue;
				boolean bChangeVisible = objectMember.isChangeProperty("VISIBLE");
				boolean bChangeDoOperation = objectMember
						.isChangeProperty("DOOPERATION");
				int nVisible = bChangeVisible ? objectMember
						.getNewPropertyAsInt("VISIBLE", 0) : objectMember
						.getPropertyAsInt("VISIBLE", 0);
				int nDoOperation = bChangeDoOperation ? objectMember
						.getNewPropertyAsInt("DOOPERATION", 0)
						: objectMember.getPropertyAsInt("DOOPERATION", 0);
				arImpartObjectMembers.add(new int[]
				{ objectMember.getMemberType(), objectMember.getMemberId(),
						nVisible, nDoOperation });
			}
			break;
		}
		default:
		{
			break;
		}
		}
		//输出调试
		if (logger.isDebugEnabled() && arImpartObjectMembers != null)
		{
			int nSize = arImpartObjectMembers.size();
			for (int i = 0; i < nSize; i++)
			{
				// Each record is logged field by field as "index.field:value".
				int[] pRightInfo = (int[]) arImpartObjectMembers.get(i);
				for (int j = 0; j < pRightInfo.length; j++)
				{
					logger.debug(i + "." + j + ":"
							+ pRightInfo[j]);
				}
			}
		}
		return arImpartObjectMembers;
	}

	/**
	 * 取得_host下_sCurrentRightIds之外的权限
	 * @param _loginUser
	 * @param _host
	 * @param _sCurrentRightIds
	 * @return
	 * @throws WCMException
	 */
	private ObjectMembers getDeleteObjectMembersOfHost(User _loginUser,
			CMSObj _host, String _sCurrentRightIds) throws WCMException
	{
		int[] pRightIds = null;
		// An empty id string yields null, so no exclusion is added and every entry of the host
		// matches.
		if (!CMyString.isEmpty(_sCurrentRightIds))
		{
			pRightIds = CMyString.splitToInt(_sCurrentRightIds, ",");
		}
		return getDeleteObjectMembersOfHost(_loginUser, _host, pRightIds);
	}

	/**
	 * 取得_host下的权限，_pCurrentRightIds中包含的权限除外
	 * @param _loginUser
	 * @param _host
	 * @param _pCurrentRightIds
	 * @return
	 * @throws WCMException
	 */
	private ObjectMembers getDeleteObjectMembersOfHost(User _loginUser,
			CMSObj _host, int[] _pCurrentRightIds) throws WCMException
	{
		// The query is parameterized: the type and id of the host first, then one placeholder per
		// positive id to exclude.
		WCMFilter aFilter = new WCMFilter("", "", "");
		String sWhere = "OBJTYPE=? and OBJID=?";
		aFilter.addSearchValues(_host.getWCMType());
		aFilter.addSearchValues(_host.getId());
		if (_pCurrentRightIds != null && _pCurrentRightIds.length > 0)
		{
			StringBuffer sbRightIdWhere = new StringBuffer(_pCurrentRightIds.length*3);
			sbRightIdWhere.append(" and OBJECTMEMBERID not in (");
			int nValidRightCount = 0;
			for (int i = 0; i < _pCurrentRightIds.length; i++)
			{
				// Ids <= 0 are skipped. Example: {5,0,7} gives "OBJTYPE=? and OBJID=? and
				// OBJECTMEMBERID not in (?,?)" with values type, id, 5, 7.
				if (_pCurrentRightIds[i] <= 0)
					continue;
				if (nValidRightCount > 0)
					sbRightIdWhere.append(",");
				sbRightIdWhere.append("?");
				aFilter.addSearchValues(_pCurrentRightIds[i]);
				nValidRightCount++;
			}
			sbRightIdWhere.append(")");
			// If no id was positive the NOT IN clause is dropped, so the query matches all entries
			// of the host.
			if (nValidRightCount > 0)
				sWhere += sbRightIdWhere;
		}
		aFilter.setWhere(sWhere);
		logger.debug("delete filter:"+aFilter);
		ObjectMembers delObjectMembers = (ObjectMembers) ObjectMembers.openWCMObjs(_loginUser, aFilter);
		return delObjectMembers;
	}

	/**
	 * 将外部传进来的对象维护的权限列表数据保存到核心业务数据中
	 * @return
	 * @throws WCMException
	 */
	private boolean saveObjectMembersOfTopHost() throws WCMException
	{ //删除不需要的原有对象权限
		// Stored entries of the top host missing from the list are deleted first, then the
		// remaining list entries are saved.
		deleteRights(m_currLoginUser, m_oTopRightHost.getSubstance(),
				WCMObjHelper.toIdsString(m_arCurrObjectMembersList));
		//保存剩余权限.
		if (m_arCurrObjectMembersList == null
				|| m_arCurrObjectMembersList.isEmpty()) {
			return true;
		}
		for (int i = 0; i < m_arCurrObjectMembersList.size(); i++)
		{
			ObjectMember currObjectMember = (ObjectMember) m_arCurrObjectMembersList
					.get(i);
			if (currObjectMember == null)
			{
				logger
						.error(I18NMessage
								.get(
										NewRightSet.class,
										"NewRightSet.label3",
										"从权限集合列表中取得单独的权限为空！")); 
				continue;
			}
			// Entries with no object type or no id of their own yet are bound to the top host
			// before saving.
			if (currObjectMember.getObjType() == 0
					|| currObjectMember.getId() <= 0)
				currObjectMember.setObj(m_oTopRightHost.getType(),
						m_oTopRightHost.getId());
			currObjectMember.save(m_currLoginUser);
			if (logger.isDebugEnabled()) {
				logger.debug("保存["+m_oTopRightHost.getSubstance()+"]objectMember["+i+"]！<BR>");
			}
		}
		return true;
	}

	/**
	 * 删除_aObj下_sCurrentRightIds之外的权限
	 * @param loginUser
	 * @param _aObj
	 * @param _sCurrentRightIds
	 * @return
	 * @throws WCMException
	 */
	private boolean deleteRights(User loginUser, CMSObj _aObj,
			String _sCurrentRightIds) throws WCMException
	{
		// A null host means nothing to delete and counts as success.
		if (_aObj == null)
			return true;
		if (logger.isDebugEnabled()) {
			logger.debug(I18NMessage.get(NewRightSet.class,
					"NewRightSet.label8", "删除[")
					+ _aObj + "][" + _sCurrentRightIds + "]rights...\n<BR>\n");
		}
		ObjectMembers delRights = getDeleteObjectMembersOfHost(loginUser, _aObj,
				_sCurrentRightIds);
		delRights.removeAll(true);
		return true;
	}

}
