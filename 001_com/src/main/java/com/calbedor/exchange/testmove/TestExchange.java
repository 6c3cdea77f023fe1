/*
 * Copies organisation and user rows from a source database query into WCM groups, users and group
 * memberships. Each migration method follows the same sequence: initLogger selects the migration
 * log for the table type, then readLastInfo is checked, then the SQL runs on a connection from the
 * shared MyDBManager. Each row is mapped onto a new Group or User by ExchangeHelper.readFromRs,
 * and parents or departments are found by matching WCMGROUP SOURCEID against a source key.
 * Resources are released by CommonUtil.finallyClose and a count is written with recordEndGroup.
 * User rows whose department has no matching group are skipped, so groups need to be migrated
 * before users.
 */
package com.calbedor.exchange.testmove;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupUser;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.exchange.ExchangeHelper;
import com.calbedor.exchange.MyDBManager;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestExchange extends CommonUtil {
	static private Logger logger = Logger.getLogger(TestExchange.class); 
	/**
	 * Stores the database manager that every method draws its connection from; m_oDLogger,
	 * initLogger, error and finallyClose come from CommonUtil.
	 */
	public TestExchange(MyDBManager _dbMgr){
		m_oDBMgr = _dbMgr;
		filesMan = FilesMan.getFilesMan();
	}
	
	/**
	 * 数据迁移
	 * @throws Exception 
	 */
	public void saveMyData(int tableType,String sql) throws Exception{
		this.initLogger(tableType);
		int nLasMigrationId = m_oDLogger.readLastInfo();
		// A value of -1 marks the table as already migrated, so the method warns and returns
		// without opening a connection.
		if (nLasMigrationId == -1) {
			logger.warn("表[ID="+tableType+"]已经迁移完，重复执行！");
			return;
		}
		Connection  oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result =null;
		int falg = 0; //获取当最终条数
		
		try {
			
			oConn = m_oDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(sql);
			result = oPreStmt.executeQuery();
			
			while(result.next()){
				User user = User.createNewInstance();
				ExchangeHelper.readFromRs(user, result, result.getMetaData(), m_oDBMgr.getDbType());
				String nickName = user.getNickName();
				// ASCII parentheses become full-width ones in the nickname, but TrueName is set
				// from the untouched local copy: with "Li(HR)" the nickname becomes "Li（HR）" while
				// the true name stays "Li(HR)".
				if(nickName.contains("(")||nickName.contains(")")){
					user.setNickName(nickName.replace('(', '（'));
					user.setNickName(user.getNickName().replace(')', '）'));
				}
				user.setTrueName(nickName);
				// ENABLESTATE 2 maps to status 30 and every other value maps to -1.
				user.setStatus(result.getInt("ENABLESTATE") == 2 ?30:-1);
				
				//判断用户名是否重复
				User beforeUser = User.findByName(user.getName());
				// A row whose user name already exists is neither saved nor given a membership,
				// but falg still counts it.
				if(beforeUser==null){
					
					user.save();
					
					//处理用户所属
					WCMFilter filter = new WCMFilter("WCMGROUP", "SOURCEID=?", "");
					filter.addSearchValues(result.getString("PK_ORG"));
			    	Groups groups = Groups.openWCMObjs(null, filter);
			    	if(groups.isEmpty())continue;
			    	GroupUser gu=GroupUser.createNewInstance();
			    	gu.setUserId(user.getId());
			    	gu.setGroupId(((Group)groups.getAt(0)).getId());
			    	gu.setIsAdministrator(0);
			    	gu.save();
				}
				
				falg++;
			}
		} catch (Exception ex) {
			if (falg > 0) {
				error("处理这条数据出现问题！[rownum=" + falg + "]", ex);
			} else {
				error("查询数据出现问题？[SQL=" + sql + "]", ex);
			}
			
		}finally{
			CommonUtil.finallyClose(result, oPreStmt, oConn, m_oDBMgr);
		}
		//结束
		logger.info("End Data Migration to [" + falg+ "]!");
		m_oDLogger.recordEndGroup(falg);
	}
	
	/**
	 * Static, so it is shared by all instances and calls and is never reset. insert uses it to
	 * give each saved group an explicit id starting at 1.
	 */
	public static int number =1;
	/**
	 * The fath column name chooses the handler: PK_FATHERGROUP goes to saveGroup, PK_FATHERORG
	 * goes to saveOther, and any other value only maps the row without saving. The source rownum
	 * column is recorded with recordStartData before mapping, so a failure can be reported with
	 * the row's number.
	 */
	public void saveMyData(int tableType,String sql,String fath) throws Exception{
		this.initLogger(tableType);
		int nLasMigrationId = m_oDLogger.readLastInfo();
		if (nLasMigrationId == -1) {
			logger.warn("表[ID="+tableType+"]已经迁移完，重复执行！");
			return;
		}
		Connection  oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result =null;
		int nSrcId =0;	//处理数据的行号
		try {
			oConn = m_oDBMgr.getConnection();
			System.out.println(sql);
			oPreStmt = oConn.prepareStatement(sql);
			result = oPreStmt.executeQuery();
			
			int falg =0;			//控制转换的次数
			
			while(result.next()){
				Group group = Group.createNewInstance();
				nSrcId = result.getInt("rownum");
				m_oDLogger.recordStartData(nSrcId);
				ExchangeHelper.readFromRs(group, result, result.getMetaData(), m_oDBMgr.getDbType());
				// TABLETYPE is stored as one less than the tableType passed in.
				group.setProperty("TABLETYPE", tableType - 1);
				
				//如果有父；
				if(fath.equals("PK_FATHERGROUP")){
					this.saveGroup(result, fath, group);
				}
				if(fath.equals("PK_FATHERORG")){
					this.saveOther(result, fath, group , falg);
				}
			}
			
		} catch (Exception ex) {
			if (nSrcId > 0) {
				error("处理这条数据出现问题！[数据ID=" + nSrcId + "]", ex);
			} else {
				error("查询数据出现问题？[SQL=" + sql + "]", ex);
			}
			
		}finally{
			CommonUtil.finallyClose(result, oPreStmt, oConn, m_oDBMgr);
		}
		//结束;
		logger.info("End Data Migration to [" + nSrcId + "]!");
		m_oDLogger.recordEndGroup(nSrcId);
	}
	
	/**
	 * 处理第一级数据，有其父。
	 * @throws WCMException  
	 * @throws SQLException 
	 * */
	public void saveGroup(ResultSet result , String fath, Group group) throws WCMException, SQLException{
		//如果父节点唯空
		if(result.getString(fath).equalsIgnoreCase("~")){
			group.setParent(0);
			group.save();
		}else{
			//查询父级的ID
			String father = result.getString(fath);
	    	WCMFilter filter = new WCMFilter("WCMGROUP", "SOURCEID=?", "");
			filter.addSearchValues(father);
	    	Groups groups = Groups.openWCMObjs(null, filter);
	    	//如果没有就跳出；
	    	if(groups.isEmpty()) return ;
	    	group.setParent(((Group)groups.getAt(0)).getId());
				
			group.save();
			
			// The id exists only after save, so the order is set to the group's own id in a second
			// write through update.
			group.setGroupOrder(group.getId());
			group.update();
		}
	}
	
	
	/**
	 * 处理不是第一级数据
	 * */	
	public void saveOther(ResultSet result , String fath, Group group , int falg) throws SQLException, WCMException{
		//获得这条数据的最终父节点。
		String hfath = fath;
		// A "~" parent means there is no parent group, so the organisation key in PK_ORG is used
		// as the parent's source key instead.
		if(result.getString(fath).equalsIgnoreCase("~")){
			hfath = "PK_ORG";
		}
		
		String father = result.getString(hfath);

		WCMFilter filter = new WCMFilter("WCMGROUP", "SOURCEID=?", "");
		filter.addSearchValues(father);
    	Groups groups = Groups.openWCMObjs(null, filter);
    	//如果没有就跳出；
    	if(groups.isEmpty()){
    		this.logger.info("*************************rownum为"+result.getInt("rownum")+"的这条数据找不到父节点******************");
    		return ;
    	} 
    	Group pGroup = (Group)groups.getAt(0);
    	
    	//修改父节点
		group.setParent(pGroup.getId());
		
		//先检查是否存在
		WCMFilter filter_1 = new WCMFilter("WCMGROUP", " gname=? and PARENTID=?", "");
		filter_1.addSearchValues(CMyString.filterForSQL(group.getName()));
		filter_1.addSearchValues(pGroup.getId());
    	Groups groups_1 = Groups.openWCMObjs(null, filter_1);
    	// An existing group is kept and takes this row's SOURCEID, so later SOURCEID lookups for
    	// this source key resolve to it; the new Group object is not saved.
    	if(!groups_1.isEmpty()){			//如果存在就保存这条ID
    		Group deleGroup = (Group)groups_1.getAt(0);
    		deleGroup.setProperty("SOURCEID",group.getProperty("SOURCEID"));
    		deleGroup.update();
    	}else if(falg!=0){		//如果已经处理过数据，不走第一级同级排序，将所属排序跟前一个加1；
    		falg++;
    		group.setGroupOrder(falg);
    		group.save(); 			
    	}else{				//把这条数据保存
    		
			// First-time case: save to obtain an id, then use that id as the group order.
			group.save(); 
			
			falg = group.getId();
    		group.setGroupOrder(falg);
			group.update();
			
    	}
	}
	
	
	
	
	/**
	 * 执行查询，结果暂不处理
	 * @throws Exception 
	 */
	public void saveOralceNew(int tableType,String sql) throws Exception{
		this.initLogger(tableType);
		int nLasMigrationId = m_oDLogger.readLastInfo();
		if (nLasMigrationId == -1) {
			logger.warn("表[ID="+tableType+"]已经迁移完，重复执行！");
			return;
		}
		Connection  oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result =null;
		int falg = 0; //获取当最终条数
		
		try {
			oConn = m_oDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(sql);
			result = oPreStmt.executeQuery();
			
			while(result.next()){
			}
		} catch (Exception ex) {
			if (falg > 0) {
				error("处理这条数据出现问题！[rownum=" + falg + "]", ex);
			} else {
				error("查询数据出现问题？[SQL=" + sql + "]", ex);
			}
			
		}finally{
			CommonUtil.finallyClose(result, oPreStmt, oConn, m_oDBMgr);
		}
		//结束
		logger.info("End Data Migration to [" + falg+ "]!");
		m_oDLogger.recordEndGroup(falg);
	}	
	
	/**
	 * 导入sqlServer的组织机构
	 * @param tableType
	 * @param sql
	 * @throws Exception
	 */
	public void saveSqlServer(int tableType, String sql) throws Exception {
		this.initLogger(tableType);
		int nLasMigrationId = m_oDLogger.readLastInfo();
		if (nLasMigrationId == -1) {
			logger.warn("表[ID=" + tableType + "]已经迁移完，重复执行！");
			return;
		}
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		int falg = 0; // 获取当最终条数

		// Groups saved by this method are saved as the current login user; digui saves without it.
		User user = ContextHelper.getLoginUser();
		try {
			oConn = m_oDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(sql);
			result = oPreStmt.executeQuery();
			List<Group> list = new ArrayList<Group>();
			while (result.next()) {
				System.out.println(result.getInt("GroupOrder"));
				Group group = Group.createNewInstance();
				int groupid = result.getInt("groupid");
				ExchangeHelper.readFromRs(group, result, result.getMetaData(),
						m_oDBMgr.getDbType());
				int parentId = result.getInt("parentid");
				result.getString("GNAME");
				
				// A parentid of 0 marks a root, saved at once with its source groupid as sourceid.
				if (parentId == 0) {
					group.setProperty("sourceid", String.valueOf(groupid));
					group.save(user);
					falg++;
					continue;
					
				}
				// The parent is found by matching the source parentid against SOURCEID, so it is
				// found only if its row has already been saved.
				WCMFilter filter = new WCMFilter("WCMGROUP", "SOURCEID=?", "");
				filter.addSearchValues(parentId);
				Groups groups = Groups.openWCMObjs(null, filter);
				// Rows whose parent is not found yet are deferred to digui but still counted in
				// falg.
				if (groups.isEmpty()) {
					// The source groupid is kept as sourceid until digui links the parent.
					group.setProperty("sourceid", String.valueOf(groupid));
					list.add(group);
					falg++;
					continue;
				}	
				group.setParent((Group) groups.getAt(0));
				group.setProperty("sourceid", String.valueOf(groupid));
				group.save(user);
				 m_oDLogger.recordStartData(falg);
				falg++;
			}
			// Runs after every row has been read, so children listed before their parents can
			// still be linked. For example, child 5 with parent 9 read before root 9 is deferred,
			// then saved once 9 exists.
			this.digui(list);
		} catch (Exception ex) {
			if (falg > 0) {
				error("处理这条数据出现问题！[rownum=" + falg + "]", ex);
			} else {
				error("查询数据出现问题？[SQL=" + sql + "]", ex);
			}

		} finally {
			CommonUtil.finallyClose(result, oPreStmt, oConn, m_oDBMgr);
		}
		// 结束;
		logger.info("End Data Migration to [" + falg + "]!");
		m_oDLogger.recordEndGroup(falg);
	}
	
	
	
	/**
	 * Each pass matches a deferred group's getParentId against SOURCEID, saves the groups it finds
	 * and removes them from the list. For example, with [grandchild, child] and only child's
	 * parent saved, pass one saves child (2 to 1 left), and pass two saves grandchild.
	 */
	public void digui(List<Group> list)throws WCMException{
		// The size at entry lets the method recurse only when a pass made progress.
		int nBefore = list.size();
		if(list.size()>0){
			Iterator<Group> iterator = list.iterator();
			while (iterator.hasNext()) {
				Group group = iterator.next();
				
				WCMFilter filter = new WCMFilter("WCMGROUP", "SOURCEID=?", "");
				filter.addSearchValues(group.getParentId());
				Groups groups = Groups.openWCMObjs(null, filter);
				if (!groups.isEmpty()) {
					group.setParent((Group) groups.getAt(0));
					// sourceid already holds the source groupid set by saveSqlServer.
					group.save();
					iterator.remove();
				}
			}			
		}
		// Groups whose parent never appears stay in the list; the recursion stops once a round
		// saves none of them.
		if(list.size()>0 && list.size()<nBefore){
			this.digui(list);
		}
	}
	/**
	 * 先导入父级；
	 * @param tableType
	 * @param sql
	 * @throws Exception
	 */
	public void saveSqlServerUser(int tableType, String sql , int num , int count) throws Exception {
		this.initLogger(tableType);
		int nLasMigrationId = m_oDLogger.readLastInfo();
		if (nLasMigrationId == -1) {
			logger.warn("表[ID=" + tableType + "]已经迁移完，重复执行！");
			return;
		}
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		int falg = 1; // 获取当最终条数
		int userId = 0;
		try {
			oConn = m_oDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(sql);
			result = oPreStmt.executeQuery();
			while (result.next()) {
				//如果是20条，1到20，21到40
				if(falg <= (num-1)*count){
					falg++;
					continue;
				}
				if(falg > num*count){
					break;
				}
				
				User user = User.createNewInstance();
				result.getString("UserGUID");
				
				// DepartID is matched against WCMGROUP SOURCEID to find the user's department.
				int departID = result.getInt("DepartID"); // 取出部门ID
					
				// 将RS实例中的当前行的各个字段的值，映射为User的实例属性上
				m_oDLogger.recordStartData(falg);
				ExchangeHelper.readFromRs(user, result, result.getMetaData(),m_oDBMgr.getDbType());
				// Keeps only the first 10 characters of REGTIME. Shorter values are kept whole and
				// a missing value is not set.
				String sRegTime = result.getString("REGTIME");
				if (sRegTime != null && sRegTime.length() > 10) {
					sRegTime = sRegTime.substring(0, 10);
				}
				if (sRegTime != null) {
					user.setProperty("REGTIME", sRegTime);
				}

				// 按照用户名检索一下，看是否已有同名用户
				WCMFilter findUser = new WCMFilter("WCMUSER", "USERNAME=?", "");
				findUser.addSearchValues(user.getName());
				Users u = Users.openWCMObjs(null, findUser);
				// For a new user, the department is checked before save, so a user without a
				// migrated department is never created.
				if (u.isEmpty()){
					// 查询部门
					WCMFilter filter = new WCMFilter("WCMGROUP","SOURCEID=?", "");
					filter.addSearchValues(departID);
					Groups groups = Groups.openWCMObjs(null, filter);
					if (groups.isEmpty()) {
						falg++;
						continue;  
					}
					// 处理用户的名字
					String nickName = user.getNickName();
					if (nickName.contains("(") || nickName.contains(")")) {
						String k = nickName.replace('(', '（').replace(')',
								'）');
						user.setNickName(k);
					}
					// 设置用户状态，Active为1时表示“有效”，即状态为30，否则为-1
					user.setStatus(result.getInt("Active")==1?30:-1);
					if (sRegTime != null) {
						user.setProperty("REGTIME", sRegTime);
					}
					user.save();
					userId = user.getId();
					GroupUser gu = GroupUser.createNewInstance();
					gu.setUserId(user.getId());
					gu.setGroupId(((Group) groups.getAt(0)).getId());
					gu.setIsAdministrator(0);
					gu.save();
				}else{
					GroupUser gu = GroupUser.createNewInstance();
					WCMFilter filter = new WCMFilter("WCMGROUP", "SOURCEID=?",
							"");
					filter.addSearchValues(departID);
					Groups groups = Groups.openWCMObjs(null, filter);
					if (groups.isEmpty()) {
						falg++;
						continue;  
					}
					Group pp = (Group)groups.getAt(0);
					gu.setUserId(((User) u.getAt(0)).getId());
					gu.setGroupId(pp.getId());
					gu.setIsAdministrator(0);
					gu.save();
					falg++;
					continue;
				}
				falg++;
			}
		} catch (Exception ex) {
			if (falg > 0) {
				error("处理这条数据出现问题！[rownum=" + falg + "]", ex);
			} else {
				error("查询数据出现问题？[SQL=" + sql + "]", ex);
			}

		} finally {
			CommonUtil.finallyClose(result, oPreStmt, oConn, m_oDBMgr);
		}
		// 结束;
		logger.info("End Data Migration to [" + falg + "]!");
		m_oDLogger.recordEndGroup(falg);
	}
	
	
	/**
	 * 关联父级目录
	 * @param tableType
	 * @param sql
	 * @throws Exception
	 */
	public void doProcessSynGroup(int tableType, String sql) throws Exception {
		this.initLogger(tableType);
		// The result of readLastInfo is not checked here, so this method also runs for a table
		// marked as migrated.
		m_oDLogger.readLastInfo();
	
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		int falg = 0; // 获取当最终条数

		try {
			oConn = m_oDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(sql);
			result = oPreStmt.executeQuery();
			Group group = null;
			// Maps each new group's WCM id to its source parentid, so parents can be linked after
			// every row exists.
			Map<Integer, Integer> mapNewGroup = new HashMap<Integer, Integer>();
			int index=0;
			
			while (result.next()) {
				index++;
				
				int sourceId = result.getInt("sourceid");
				int parentId = result.getInt("parentid");
				String sDepName = result.getString("GNAME");
				String sDepDesc = result.getString("GDESC");
				
				//根据部门的sourceid判断是否是新的部门
				//如果是新的部门，则存起来
				WCMFilter filter = new WCMFilter("WCMGROUP", "sourceid=?", "");
				filter.addSearchValues(sourceId);
				Groups groups = Groups.openWCMObjs(null, filter);
				if (groups==null || groups.size()==0) {
					group = Group.createNewInstance();
					ExchangeHelper.readFromRs(group, result, result.getMetaData(), m_oDBMgr.getDbType());
					
					// New groups start at the top level; the second pass below moves them under
					// their parent.
					group.setParent(0);
					group.save();
					
					System.out.println(index + "【新增】部门： " + sDepName);
					mapNewGroup.put(group.getId(), parentId);
					
				} 
				//如果已存在该部门，则更新名称描述和上级部门
				else{
					group = (Group) groups.getAt(0);
					
					group.setName(sDepName);
					group.setDesc(sDepDesc);
					group.save();
					
					//根据标准上级部门的sourceid找到对应的部门
					filter = new WCMFilter("WCMGROUP", "sourceid=?", "");
					filter.addSearchValues(parentId);
					groups = Groups.openWCMObjs(null, filter);
					//重新关联该部门的上级部门
					if(groups!=null && groups.size()!=0){
						Group parentGroup = (Group) groups.getAt(0);
						group.setParent(parentGroup);
						group.save();
						System.out.println(index + "【修改】部门： " + sDepName);
					}else{
						System.out.println(index + "【异常】未找到部门： " + sDepName+" 的上级部门");
					}
					
				}
			}
			
			//保存完成后，根据新的部门与上级部门的对应关系，重新关联上级部门
			Iterator<Map.Entry<Integer, Integer>> itGroupIds = mapNewGroup.entrySet().iterator();
			while(itGroupIds.hasNext()){
				Map.Entry<Integer, Integer> groupIdInfo = itGroupIds.next();
				
				int groupId = groupIdInfo.getKey();
				int sourceParentId = groupIdInfo.getValue();
				//重新查找出该部门，进行更新
				Group currentGroup = Group.findById(groupId);
				//单独查找sourceparentId的部门
				WCMFilter filter = new WCMFilter("WCMGROUP", "sourceid=?", "");
				filter.addSearchValues(sourceParentId);
				Groups groups = Groups.openWCMObjs(null, filter);
				if(groups!=null && groups.size()>0){
					Group prentGroup = (Group) groups.getAt(0);
					currentGroup.setParent(prentGroup);
					currentGroup.save();
				}
			}
			
		} catch (Exception ex) {
			if (falg > 0) {
				error("处理这条数据出现问题！[rownum=" + falg + "]", ex);
			} else {
				error("查询数据出现问题？[SQL=" + sql + "]", ex);
			}

		} finally {
			CommonUtil.finallyClose(result, oPreStmt, oConn, m_oDBMgr);
		}
		// 结束;
		logger.info("End Data Migration to [" + falg + "]!");
		m_oDLogger.recordEndGroup(falg);
	}
	

	/**
	 * Reads every row into memory first; duguiNew then saves the groups level by level from the
	 * top.
	 */
	public void saveSqlServerNew(int tableType, String sql) throws Exception {
		this.initLogger(tableType);
		int nLasMigrationId = m_oDLogger.readLastInfo();
		if (nLasMigrationId == -1) {
			logger.warn("表[ID=" + tableType + "]已经迁移完，重复执行！");
			return;
		}
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		int falg = 0; // 获取当最终条数
		try {
			oConn = m_oDBMgr.getConnection();
			oPreStmt = oConn.prepareStatement(sql);
			result = oPreStmt.executeQuery();
			List<Group> list = new ArrayList<Group>();
			while (result.next()) {
				Group group = Group.createNewInstance();
				m_oDLogger.recordStartData(falg);
				ExchangeHelper.readFromRs(group, result, result.getMetaData(),m_oDBMgr.getDbType());
				list.add(group);
				falg++;
			}
			this.duguiNew(list,"0,0");
		} catch (Exception ex) {
			if (falg > 0) {
				error("处理这条数据出现问题！[rownum=" + falg + "]", ex);
			} else {
				error("查询数据出现问题？[SQL=" + sql + "]", ex);
			}

		} finally {
			CommonUtil.finallyClose(result, oPreStmt, oConn, m_oDBMgr);
		}
		// 结束;
		logger.info("End Data Migration to [" + falg + "]!");
		m_oDLogger.recordEndGroup(falg);
	}

	/**
	 * parentss is a ";"-separated list of "sourceid,newId" pairs for the groups saved in the
	 * previous round. The starting value "0,0" places groups whose parentId is 0 under parent 0.
	 * Each round's output becomes the next round's input.
	 */
	public void duguiNew(List<Group> list, String parentss) throws WCMException {
		if (list.size() > 0) {
			String[] parents = parentss.split(";");
			parentss = "";
			if (parents.length > 0) {
				for (String parent : parents) {
					parentss += this.insert(list, parent);
				}
				if (!parentss.equals("")) {
					parentss.substring(0, parentss.lastIndexOf(";"));
				}
			}

		}
		if (list.size() > 0) {
			this.duguiNew(list, parentss);
		}
	}

	/**
	 * Saves every listed group whose getParentId equals the pair's source id, under the pair's new
	 * id. Starting with number at 1 and "0,0", a root with sourceid 7 gets id 1 and adds "7,1;".
	 * In the next round, splitting on ";" drops the trailing empty part, so children with parentId
	 * 7 go under group 1.
	 */
	public String insert(List<Group> list, String parent) throws WCMException {
		String parentss = "";
		Iterator<Group> iterator = list.iterator();
		String sourceid = parent.split(",")[0];
		while (iterator.hasNext()) {
			Group group = iterator.next();
			if (group.getParentId() == Integer.parseInt(sourceid)) {
				group.setParent(Integer.parseInt(parent.split(",")[1]));
				group.setId(number++);
				group.save();
				parentss += group.getPropertyAsString("sourceid") + "," + group.getId()+";";
				iterator.remove();
			}
		}
		return parentss;
	}

}
