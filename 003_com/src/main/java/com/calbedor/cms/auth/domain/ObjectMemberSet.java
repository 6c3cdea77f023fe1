/*
 * Saves the access-control records (object members) of one host object and passes the changes down
 * to every descendant host. save() checks that the user may set rights on the top host. For each
 * impart mode in the array, it builds rows of four ints {memberType, memberId, visible,
 * doOperation} from the pending list and applies them down the tree through impartObjectMembers
 * and saveRightOfChildNode. It then writes the top host's own list. m_nImpartMode is shared state
 * that save() sets on each pass, and makeImpartObjectMembers and saveRightOfChildNode both read
 * it, so they only make sense inside that loop. Failures on child hosts are collected in a Reports
 * object and raised as one exception at the end.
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
 * 权限设置类
 */
public class ObjectMemberSet {
	/**
	 * Mode codes read from the array passed to the constructor; a NODE entry is skipped, so
	 * nothing is passed down for it.
	 */
	public static final int IMPART_MODE_NODE = 0; //不传递
	public static final int IMPART_MODE_ADD = 1;        //只传递新增的
	public static final int IMPART_MODE_MODIFY = 2; //只传递修改的
	public static final int IMPART_MODE_DELETE = 3; //只传递删除的
	public static final int IMPART_MODE_ALL = 4;              //传递所有的

	/**
	 * Mode of the pass that save() is running now.
	 */
	private int m_nImpartMode = IMPART_MODE_NODE;   //权限继承方式
	private int [] m_pImpartMode = null;                       //传递权限的类型
	private User m_currLoginUser = null;                              //当前登录用户
	private IRightHost m_oTopRightHost = null;              //当前被传递权限的对象
	/**
	 * ObjectMember entries for the top host, both new ones (isAddMode) and edited stored ones;
	 * their ids decide which stored records the top host keeps.
	 */
	private List m_arCurrObjectMembersList = null;      //当前对象权限集合列表
	private Logger logger = Logger.getLogger(ObjectMemberSet.class);

	/**
	 * The mode array is kept as given, and save() iterates it, so it must not be null.
	 */
	public ObjectMemberSet(User _loginUser, IRightHost _rightHost, List _currRightList, int[] _pImpartMode) {
		m_currLoginUser = _loginUser;
		m_oTopRightHost = _rightHost;
		m_arCurrObjectMembersList = _currRightList;
		m_pImpartMode = _pImpartMode;
	}

	/** 保存修改后的object和member之间的关系
	 * @return Sucessful, return true.
	 */
	public boolean save() throws WCMException {
		// On the top host, missing rights throw before anything is written, while on child hosts
		// they only add a failed report.
		m_oTopRightHost.validateCanDoSetRight(m_currLoginUser);

		Reports reports = new Reports("访问控制设置");
		// 根据不同的权限同步继承模式，逐个进行权限的继承
		for (int i = 0; i < m_pImpartMode.length; i++) {
			m_nImpartMode = m_pImpartMode[i];
			if (this.m_nImpartMode == IMPART_MODE_NODE) {
				continue;
			}
			// The rows are built before the top host is saved, so in DELETE mode the query can
			// still see the stored records that the pending list drops.
			ArrayList arImpartObjectMembers = makeImpartObjectMembers();
			impartObjectMembers(m_oTopRightHost, arImpartObjectMembers, reports);
		}

		// 修改当前栏目对象
		saveObjectMembersOfTopHost();
		// The exception comes after the top host and every child that succeeded have been written;
		// nothing here undoes those writes.
		if (reports.getFailedReporter() != null && !reports.getFailedReporter().isEmpty()) {
			throw new WCMException("同步设置子栏目访问控制失败！\n" + reports.toString());
		} else {
			return true;
		}
	}

	/**
	 * Recurses depth-first: saveRightOfChildNode handles each child and then calls back here for
	 * that child's own children, so the whole subtree gets the same rows.
	 */
	private void impartObjectMembers(IRightHost _parentRightHost, ArrayList _arImpartRights, Reports _reports) throws WCMException{
		IRightHost[] pChildren = _parentRightHost.getChildren();

		if (pChildren == null || pChildren.length == 0) {
			return;
		}
		int nSize = pChildren.length;
		for (int i = 0; i < nSize; i++) {
			IRightHost children = pChildren[i];
			if (children != null) {
				saveRightOfChildNode(_arImpartRights, children, _reports);
			}
		}
	}

	/**
	 * 保存子节点的权限信息
	 */
	private boolean saveRightOfChildNode(ArrayList _arImpartObjectMembers, IRightHost _currRightHost, Reports _reports) throws WCMException {
		logger.debug(_currRightHost.getInfo()+" impart objectMembers...");
		try {
			// A child the user may not change is reported and skipped, and so is its subtree,
			// because the recursion happens only at the end of saveRightOfChildNode.
			_currRightHost.validateCanDoSetRight(m_currLoginUser);
		} catch (Exception e) {
			_reports.addFailedReport("没有权限给["+_currRightHost.getInfo()+"]传递访问控制设置.", null);
			return false;
		}
		switch(m_nImpartMode){
		case IMPART_MODE_ADD:
		case IMPART_MODE_MODIFY:
		case IMPART_MODE_DELETE:
			// With no rows in these modes there is nothing to apply, and the descendants are not
			// visited either.
			if (_arImpartObjectMembers == null || _arImpartObjectMembers.isEmpty())
				return true;
			break;
		case IMPART_MODE_ALL:
			// In ALL mode an empty source list means the child ends up with no records: the empty
			// id array excludes nothing, so every record of the child is removed, and then the
			// recursion clears the descendants too.
			if (_arImpartObjectMembers == null || _arImpartObjectMembers.isEmpty()){//如果源点无记录，删除目标所有点
				ObjectMembers rights = this.getDeleteObjectMembersOfHost(m_currLoginUser, _currRightHost.getSubstance(), new int[0]);
				rights.removeAll(true);
				impartObjectMembers(_currRightHost, _arImpartObjectMembers,_reports);
				return true;      
			}
			break;
		default:
			// An unknown mode returns false and does not recurse.
			return false;
		}
		//复制当前对象权限到子对象
		logger.debug(_currRightHost.getInfo()+" impart objectMember for!");
		// In ALL mode this array collects the ids of records matched or created on the child, so
		// the cleanup after the loop keeps them. Slots of rows that were skipped stay 0, and the
		// id filter ignores ids that are not positive.
		int[] pObjectMemberIds = new int[_arImpartObjectMembers.size()];
		for (int i = 0; i < _arImpartObjectMembers.size(); i ++) {
			int[] pObjectMemberInfo = (int[]) _arImpartObjectMembers.get(i);
			int nObjType = _currRightHost.getType();
			int nObjId = _currRightHost.getId();
			int nMemberType = pObjectMemberInfo[0];
			int nMemberId = pObjectMemberInfo[1];
			boolean bVisible = (pObjectMemberInfo[2] == 1);
			boolean bDoOperation = (pObjectMemberInfo[3] == 1);
			// Looks up the record for this member on this child host.
			ObjectMember objectMember = ObjectMember.findByMemberObj(nMemberType, nMemberId, nObjType, nObjId);
			try {
				switch(m_nImpartMode){
				case IMPART_MODE_ADD:// 新增权限信息
				case IMPART_MODE_ALL:
					// Taken before the record is created, because afterwards objectMember is no
					// longer null.
					boolean bAddMode = (objectMember == null);
					if (objectMember  == null){
						objectMember = ObjectMember.createNewInstance();
						objectMember.setMember(nMemberType, nMemberId);
						objectMember.setObj(nObjType, nObjId);
					}
					else{
						// The id is stored before the lock and change checks, so a locked or
						// unchanged record still survives the ALL cleanup.
						pObjectMemberIds[i] = objectMember.getId();
						if (!objectMember.canEdit(m_currLoginUser)) {
							_reports.addFailedReport(I18NMessage.get(NewRightSet.class,"NewRightSet.label7","权限被锁定，不能修改！[ObjType=") + nObjType + ", ObjId="+nObjId+", OprType=" + nMemberType + ", OprId="+nMemberId + "] ",null);
							// This break leaves the switch only, and the loop goes on with the
							// next row.
							break;
						}

						if (objectMember.isVisible() == bVisible && objectMember.isDoOperation() == bDoOperation)
							break; // 权限没有发生变化则不修改
					}
					objectMember.setVisible(bVisible);
					objectMember.setDoOperation(bDoOperation);
					logger.debug(_currRightHost.getInfo()+" impart right save right!"+objectMember.isAddMode());
					objectMember.save(m_currLoginUser);
					logger.debug(_currRightHost.getInfo()+" impart right save right!"+objectMember.getId());
					if (bAddMode) {
						pObjectMemberIds[i] = objectMember.getId();
					}
					break;
				case IMPART_MODE_MODIFY:// 修改权限信息
					logger.debug("modify right:"+objectMember);
					// MODIFY only changes records the child already has and never creates new
					// ones.
					if (objectMember  == null){
						break; // 目标中没有该权限则不修改
					}
					if (objectMember.isVisible() == bVisible && objectMember.isDoOperation() == bDoOperation)
						break; // 权限没有发生变化则不修改
					if (!objectMember.canEdit(m_currLoginUser)) {
						_reports.addFailedReport(I18NMessage.get(NewRightSet.class,"NewRightSet.label7","权限被锁定，不能修改！[ObjType=") + nObjType + ", ObjId="+nObjId+", OprType=" + nMemberType + ", OprId="+nMemberId + "] ",null);
						break;
					}
					objectMember.setVisible(bVisible);
					objectMember.setDoOperation(bDoOperation);
					objectMember.save(m_currLoginUser);
					logger.debug("modify right success!");
					break;
				// DELETE removes the child's record for the member whatever its flags are; the
				// rows carry 0,0, which are not read here.
				case IMPART_MODE_DELETE://  删除目标的多余信息
					if (objectMember  == null){
						break; // 目标中没有该权限则无需删除
					}
					if (!objectMember.canEdit(m_currLoginUser)) {
						_reports.addFailedReport(I18NMessage.get(NewRightSet.class,"NewRightSet.label7","权限被锁定，不能修改！[ObjType=") + nObjType + ", ObjId="+nObjId+", OprType=" + nMemberType + ", OprId="+nMemberId + "] ",null);
						break;
					}
					objectMember.delete(m_currLoginUser);
					break;
				}
			} finally {
				// Runs even when save or delete throws. It releases the record only if it is still
				// locked by the current login user, matching the name without regard to case.
				if (objectMember != null){
					if (objectMember.isLocked() && objectMember.getLockerUserName().equalsIgnoreCase(this.m_currLoginUser.getName())){
						objectMember.unlock();
					}
				}
			}
		} // 完成当前栏目所有继承权限的保存
		// Example: the child has records 7, 8 and 9, the rows matched 7 and created 12, so the
		// array is {7,12} and records 8 and 9 are deleted.
		if (m_nImpartMode == IMPART_MODE_ALL ){// 删除不属于本次传递的权限
			ObjectMembers rights = this.getDeleteObjectMembersOfHost(m_currLoginUser, _currRightHost.getSubstance(), pObjectMemberIds);
			logger.debug(_currRightHost.getInfo()+" impart right delete right!"+rights.getIdListAsString());
			rights.removeAll(true);
		}
		// The child has been fully processed before its own children receive the same rows.
		impartObjectMembers(_currRightHost, _arImpartObjectMembers, _reports);
		return true;
	}

	/** 根据当前传递方式生成要传递的权限信息列表 */
	private ArrayList makeImpartObjectMembers() throws WCMException {
		// m_arCurrObjectMembersList must be non-null here, because its size is read for every
		// mode.
		ArrayList arImpartObjectMembers = new ArrayList(m_arCurrObjectMembersList.size());
		switch(m_nImpartMode){
		case IMPART_MODE_ADD:
			for (int i = 0, nSize = this.m_arCurrObjectMembersList.size(); i < nSize; i ++){
				ObjectMember objmember = (ObjectMember) m_arCurrObjectMembersList.get(i);
				// ADD passes down only the new entries, using their current VISIBLE and
				// DOOPERATION values.
				if (objmember != null && objmember.isAddMode() ){
					arImpartObjectMembers.add(new int[] {objmember.getMemberType(), objmember.getMemberId(),
							objmember.getPropertyAsInt("VISIBLE", 0), objmember.getPropertyAsInt("DOOPERATION", 0)});
				}
			}
			break;
		case IMPART_MODE_MODIFY:
			for (int i = 0, nSize = this.m_arCurrObjectMembersList.size(); i < nSize; i ++){
				ObjectMember objectMember = (ObjectMember) m_arCurrObjectMembersList.get(i);
				// MODIFY skips new entries and keeps stored ones where either flag changed; a flag
				// that did not change keeps its stored value. Example: VISIBLE changed from 0 to 1
				// and DOOPERATION stayed 1, which gives {type, id, 1, 1}.
				if (objectMember == null || objectMember.isAddMode()) continue;
				boolean bChangeVisible = objectMember.isChangeProperty("VISIBLE");
				boolean bChangeDoOperation = objectMember.isChangeProperty("DOOPERATION");
				if ((bChangeVisible || bChangeDoOperation)) {
					int nVisible = bChangeVisible ? objectMember.getNewPropertyAsInt("VISIBLE", 0) : objectMember.getPropertyAsInt("VISIBLE", 0);
					int nDoOperation = bChangeDoOperation ? objectMember.getNewPropertyAsInt("DOOPERATION", 0) : objectMember.getPropertyAsInt("DOOPERATION", 0);
					arImpartObjectMembers.add(new int[] { objectMember.getMemberType(), objectMember.getMemberId(), nVisible, nDoOperation});
				}
			}
			break;
		case IMPART_MODE_DELETE:
			// DELETE reads the top host's stored records whose ids are not in the pending list,
			// which are the records being dropped; their flags are set to 0 because the DELETE
			// branch does not read them.
			ObjectMembers delObjectMembers = this.getDeleteObjectMembersOfHost(m_currLoginUser, m_oTopRightHost.getSubstance(), WCMObjHelper.toIdsString(this.m_arCurrObjectMembersList));
			for (int i = 0, nSize = delObjectMembers.size(); i < nSize; i ++){
				ObjectMember objectMember = (ObjectMember) delObjectMembers.getAt(i);
				if (objectMember != null) {
					arImpartObjectMembers.add(new int[] { objectMember.getMemberType(), objectMember.getMemberId(), 0, 0});
				}
			}
			break;
		case IMPART_MODE_ALL:
			// ALL passes down every non-null entry, using the new value of each flag that changed.
			for (int i = 0, nSize = this.m_arCurrObjectMembersList.size(); i < nSize; i ++){
				ObjectMember objectMember = (ObjectMember) m_arCurrObjectMembersList.get(i);
				if (objectMember != null){
					boolean bChangeVisible = objectMember.isChangeProperty("VISIBLE");
					boolean bChangeDoOperation = objectMember.isChangeProperty("DOOPERATION");
					int nVisible = bChangeVisible ? objectMember.getNewPropertyAsInt("VISIBLE", 0) : objectMember.getPropertyAsInt("VISIBLE", 0);
					int nDoOperation = bChangeDoOperation ? objectMember.getNewPropertyAsInt("DOOPERATION", 0) : objectMember.getPropertyAsInt("DOOPERATION", 0);
					arImpartObjectMembers.add(new int[] { objectMember.getMemberType(), objectMember.getMemberId(), nVisible, nDoOperation});
				}
			}
			break;
		default:
			break;
		}
		// The list is never null at this point; each cell is logged as "row.column:value".
		if (logger.isDebugEnabled() && arImpartObjectMembers != null) {
			for (int i = 0, nSize = arImpartObjectMembers.size(); i < nSize; i ++){
				int[] pRightInfo = (int[]) arImpartObjectMembers.get(i);
				for (int j = 0; j < pRightInfo.length; j ++){
					logger.debug(i+"."+j+":"+pRightInfo[j]);
				}
			}

		}
		return arImpartObjectMembers;
	}

	/**
	 * Splits the comma-separated ids into ints; an empty string leaves the array null, so nothing
	 * is excluded.
	 */
	private ObjectMembers getDeleteObjectMembersOfHost(User _loginUser, CMSObj _host, String _sCurrentRightIds) throws WCMException{
		int[] pRightIds = (int[]) null;
		if (!CMyString.isEmpty(_sCurrentRightIds)) {
			pRightIds = CMyString.splitToInt(_sCurrentRightIds, ",");
		}
		return getDeleteObjectMembersOfHost(_loginUser, _host, pRightIds);
	}

	/**
	 * Selects the records of the host by OBJTYPE and OBJID, leaving out the ids given. Example:
	 * {5,0,9} adds " and OBJECTMEMBERID not in (?,?)" with 5 and 9 bound, since ids that are not
	 * positive are dropped.
	 */
	private ObjectMembers getDeleteObjectMembersOfHost(User _loginUser, CMSObj _host, int[] _pCurrentRightIds) throws WCMException{
		WCMFilter aFilter = new WCMFilter("", "", "");
		String sWhere = "OBJTYPE=? and OBJID=?";
		aFilter.addSearchValues(_host.getWCMType());
		aFilter.addSearchValues(_host.getId());
		if (_pCurrentRightIds != null && _pCurrentRightIds.length > 0){// 如果存在有效权限
			// 排除要保留的权限
			StringBuffer sbRightIdWhere = new StringBuffer(_pCurrentRightIds.length * 3);
			sbRightIdWhere.append(" and OBJECTMEMBERID not in (");
			int nValidRightCount = 0;
			for (int i = 0; i < _pCurrentRightIds.length; i++){
				if (_pCurrentRightIds[i] > 0){
					if (nValidRightCount > 0)
						sbRightIdWhere.append(",");
					sbRightIdWhere.append("?");
					aFilter.addSearchValues(_pCurrentRightIds[i]);
					nValidRightCount ++;
				}
			}
			sbRightIdWhere.append(")");
			// If no positive id was found, the NOT IN clause is left out so the SQL never contains
			// an empty "()", and then every record of the host matches.
			if (nValidRightCount > 0)
				sWhere += sbRightIdWhere;
		}
		aFilter.setWhere(sWhere);
		logger.debug("delete filter:"+aFilter);
		ObjectMembers delObjectMembers = ObjectMembers.openWCMObjs(_loginUser, aFilter);
		return delObjectMembers;
	}

	/**
	 * Deletes the stored records of the top host that are not in the list first, then saves each
	 * entry of the list.
	 */
	private boolean saveObjectMembersOfTopHost() throws WCMException{
		//删除当前对象中不在列表里的权限
		this.deleteRights(m_currLoginUser, m_oTopRightHost.getSubstance(), WCMObjHelper.toIdsString(this.m_arCurrObjectMembersList));
		//根据当前界面中的列表，刷新权限列表
		if (this.m_arCurrObjectMembersList != null && !m_arCurrObjectMembersList.isEmpty()){
			for (int i = 0; i < this.m_arCurrObjectMembersList.size(); i ++){
				ObjectMember currObjectMember = (ObjectMember) m_arCurrObjectMembersList.get(i);
				if (currObjectMember == null){
					// A null entry is only logged and then skipped.
					logger.error(I18NMessage.get(NewRightSet.class,"NewRightSet.label3","从权限集合列表中取得单独的权限为空！"));				    
				} else {
					// 只有新增的权限才需要设置HOST
					if (currObjectMember.getObjType() == 0 || currObjectMember.getId() <= 0)
						currObjectMember.setObj(m_oTopRightHost.getType(), m_oTopRightHost.getId() );
					currObjectMember.save(m_currLoginUser);
					if (logger.isDebugEnabled())
						logger.debug("保存[" + m_oTopRightHost.getSubstance() + "]objectMember[" + i + "]！<BR>");
				}
			}
			return true;
		}
		return true;
	}

	/** 删除*/
	private boolean deleteRights(User user,CMSObj _aObj,String _sCurrentRightIds) throws WCMException{
		// With no host object there is nothing to delete, and the method counts that as success.
		if (_aObj == null) return true;
		if (logger.isDebugEnabled()) {
			logger.debug(I18NMessage.get(NewRightSet.class,"NewRightSet.label8","删除[") + _aObj + "][" + _sCurrentRightIds + "]rights...\n<BR>\n");
		}
		ObjectMembers delRights = this.getDeleteObjectMembersOfHost(user, _aObj, _sCurrentRightIds);
		delRights.removeAll(true);
		return true;
	}
}
