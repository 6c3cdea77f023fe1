/*
 * Aggregates document statistic rows by document creator, counting only creators the login user
 * may manage unless that user is a system administrator. The constructor records the login user
 * and builds the list of manageable users. visitStart then finds the type, filter and CrUser
 * column indexes, which visitStatItem needs for every row. A row can be narrowed by a channel
 * subtree, an exact value or a creator group, and its count from column 1 goes under channel,
 * type-value or group keys. Creator groups are reached only while the login user holds right 13 on
 * them.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DocStatHandlerByUser extends BaseStatHandler
{
	private static Logger logger = Logger.getLogger(DocStatHandlerByUser.class);
	private Users canManagerUsers = new Users(null);  //可以管理的用户
    /**
     * getKeyIndex returns this for an empty field name; as acceptTypeIndex it means no filter is
     * applied.
     */
    private final int error = -2;
	/**
	 * getKeyIndex returns this for a missing column; as acceptTypeIndex it selects the
	 * creator-group filter.
	 */
	private final int group = -1;
    private User loginUser;
    private int nTypeIndex = -1;				//列表中Type字段的序号
    private String sTypeName = "";				//字段名，"ChnlId", "CrUser", "Group", "Site"等
    /**
     * Per-user group lists built by makeCurrRelGroups and stored under the user's key.
     */
    private HashMap m_hRelGroupsOfUser = null; 
    private String acceptType = "";
    private String acceptValue = "";
    private int acceptTypeIndex = -1;
    private int nUserIndex = -1;
    private int nAddFieldCount = -1;
	/**
	 * 创建新的对象
	 * 
	 * @throws WCMException
	 */
	public DocStatHandlerByUser(String sAcceptedType, String sSpecifiedType,String sSpecifiedValue, int nAddCount)
			throws WCMException 
	{
		this.sTypeName = sAcceptedType;
		this.m_hRelGroupsOfUser = new HashMap();
		this.loginUser = ContextHelper.getLoginUser();
		this.acceptType = sSpecifiedType;
		this.acceptValue = sSpecifiedValue ;
		this.nAddFieldCount = nAddCount;
		// For a system administrator the list stays empty, because visitStatItem skips the
		// membership check for such users.
		getCanMrgUsers();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.components.stat.BaseStatHandler#visitStart(java.sql.ResultSet,
	 *      int)
	 */
	@Override
	public void visitStart(ResultSet rs, int nSpecifiedType)
			throws WCMException {
		super.visitStart(rs, nSpecifiedType);
		this.nTypeIndex = getKeyIndex(sTypeName, rs);
		this.acceptTypeIndex = getKeyIndex(acceptType, rs);
		// A missing CrUser column leaves nUserIndex at -1, and the read of the first row then
		// fails with a wrapped SQLException.
		this.nUserIndex = getKeyIndex("CrUser",rs);
	}

	/**
	 * <p>
	 * 增加对额外分组字段（如按所在站点的文档点击率统计）的支持。
	 * </p>
	 * @see BaseStatHandler
	 */
	public void visitStatItem(ResultSet rs, int nType)
	throws WCMException {
		try {
			int nTotal = rs.getInt(1);//ResultSet's first column is always the total number
			
			String userName = rs.getString(nUserIndex);
			// Rows whose creator name matches no user are dropped before any filter. For other
			// users, a creator outside canManagerUsers is dropped too.
			User oUser = User.findByName(userName);
			
			//检查用户是否为空
			if(oUser == null)
				return;
			
			int  nUserId = oUser.getId();
			//判断是否是当前登录用户管理的用户
			if(!loginUser.isAdministrator() && this.canManagerUsers.indexOf(User.findById(nUserId)) <0)
				return;
			
			 //是否按指定字段（如站点，栏目等）进行统计
			if (this.acceptTypeIndex > 0
					&& "ChnlId".equalsIgnoreCase(acceptType)
					&& "TRUE".equalsIgnoreCase(ConfigServer.getServer()
							.getSysConfigValue("STAT_BY_CHANNELECUMULATIVE",
									"TRUE"))) {
				int nId = rs.getInt(this.acceptTypeIndex);
				// 如果当前文档所在栏目本身就是指定的栏目或者其父栏目为指定的栏目 ，则需要将其加入到列表中
				boolean flag = false;
				Channel tempChannel = Channel.findById(nId);
				if (tempChannel == null)
					return;
				while (tempChannel != null) {
					if (tempChannel.getId() == Integer.parseInt(acceptValue)) {
						flag = true;
						break;
					}
					tempChannel = tempChannel.getParent();
				}
				if (!flag)
					return;
			} else if (this.acceptTypeIndex > 0) {
				String sId = rs.getString(this.acceptTypeIndex);
				if (!sId.equalsIgnoreCase(acceptValue))
					return;
			} else if (this.acceptTypeIndex == this.group) // 如果按栏目授权进行统计，需要进一次处理，将用户的组和acceptValue比对看是否包含此类
			{
				// Here acceptValue is read as a group id. The creator's groups come from
				// makeCurrRelGroups, so they include only groups reached under right 13 of the
				// login user.
				Groups nLoginRelGroups  = makeCurrRelGroups(rs.getString(this.getKeyIndex("CrUser", rs)));
				Group groupToBeCheck  = Group.findById(Integer.parseInt(acceptValue));
				if(nLoginRelGroups.indexOf(groupToBeCheck) < 0)
					return;
			}
			 //仅仅针对类似栏目统计结果的归类
			if (this.nTypeIndex > 0) {
				//判断是否按照栏目累加进行统计
				if (this.sTypeName.equalsIgnoreCase("ChnlId") && "TRUE".equalsIgnoreCase(ConfigServer.getServer()
		                .getSysConfigValue("STAT_BY_CHANNELECUMULATIVE", "TRUE"))) 
		        {
					// The type column is parsed as a channel id, and non-numeric text throws
					// NumberFormatException. The count is added to that channel and to each
					// ancestor.
					Channel oChannel = Channel
		                    .findById(Integer.parseInt(rs.getString(nTypeIndex)));
					while (oChannel != null) {
						String _sType = oChannel.getId() + "";
						String sPrivateKey = makePrivateKey(_sType, rs);
						this.setValue(nType, sPrivateKey, nTotal
								+ this.getValue(nType, sPrivateKey));
						this.addMajorObject(_sType);
						oChannel = oChannel.getParent();
					}
				} else {
					String sType = rs.getString(this.nTypeIndex);
					String sPrivateKey = makePrivateKey(sType, rs);
					this.setValue(nType, sPrivateKey, nTotal
							+ this.getValue(nType, sPrivateKey));
					this.addMajorObject(sType);
				}
			} else {//仅仅针对类似系统统计结果的归类  
				if (oUser == null) {
					throw new WCMException("\u672a\u627e\u5230\u6307\u5b9a\u7528\u6237! [UserlId = " + nUserId + "]");
				} 
				
				//记录统计时间，发现瓶颈
				DebugTimer timer=new DebugTimer();
				timer.start();
				// The row is counted once under each related group of the creator; a creator with
				// no group reached under right 13 adds nothing.
				Groups oGroups = makeCurrRelGroups(oUser.getName());
				timer.stop();
				logger.debug("makeCurrRelGroups of " + oUser.getName() + " use[" + timer.getTime() + "]ms");
				
				int nRelGroupBound = oGroups.size();
				for (int i = 0; i < nRelGroupBound; i++) {
					Group oGroup = (Group) oGroups.getAt(i);
					if (oGroup != null) {
						String sType = oGroup.getId() + "";
						String sPrivateKey = makePrivateKey(sType, rs);
						this.setValue(nType, sPrivateKey, nTotal
								+ this.getValue(nType, sPrivateKey));
						this.addMajorObject(sType);
					}
				}
			}
		} catch (SQLException e) {
			logger.debug("\u6784\u9020\u7ed3\u679c\u96c6\u65f6\u51fa\u73b0\u5f02\u5e38", e);
			throw new WCMException("\u6784\u9020\u7ed3\u679c\u96c6\u65f6\u51fa\u73b0\u5f02\u5e38", e);
		}
	}
    /**
     * 生成结果集中的Key，主要是如果使用kindId等字段进行统计的时候，没有这个私有的Key的话，会将所有的总数合并在一个键值之下；
     * 如果加上这个键值，就会分开统计，这个方法是从visitStatItem中抽取出来只是为了visitStatItem这个方法更加清晰
     * 
     * @param sType
     *            描述什么类型点击率统计
     * @param rs
     *            结果集
     * @return 生成的私有键值
     * @throws SQLException
     */
    private String makePrivateKey(String sType, ResultSet rs)
            throws SQLException {
        // More than 1 + nAddFieldCount columns splits the key by the last column. With
        // nAddFieldCount 1, three columns give makeKey of sType and column 3, while two columns
        // give sType alone.
        int nColumnCount = rs.getMetaData().getColumnCount();
        if (nColumnCount > 1 + this.nAddFieldCount) {
            String sPrivateKey = rs.getString(nColumnCount);
            return makeKey(new String[] { sType, sPrivateKey });
        } else 
        	return sType;
    }

	/**
	 * Returns at once for a system administrator, leaving the list empty. Otherwise the list
	 * starts with the login user. Then, for each of the user's groups it administers, it adds that
	 * group's members and the members of every group having it anywhere in its parent chain; for
	 * example, group C under B under A when A is administered.
	 */
	public void getCanMrgUsers() throws WCMException {

		// 得到管理站点下的用户
		// 如果登录用户是系统管理员，可以管理系统中的所有用户
		if (loginUser.isAdministrator())
			return;
		// 获得登录用户所在的组，并对各个组进行判断，是否对于所在站点(由内容查出来的站点)创建内容的用户是否在可管理的用户范围之内
		// 递归考虑父分组的情况

		// 获得登录用户的相关组，并对相关组进行判断
		canManagerUsers.addElement(loginUser);
		Groups groups = loginUser.getGroups();
		// 找出登录用户与所管理的用户之间的所有可能的分组,针对组进行判断
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.getAt(i);
			// 是否有管理权限。1、是否是组的管理者、2、是否是父组的管理者（或者上上父组，递归）
			if (group != null && group.isAdministrator(loginUser)) {
				// -------------------------------------------------------------------------
				/* 将分组管理员所在的管理组的用户加入到可管理的范围之内 */
				Users tempUsers = group.getUsers(loginUser);
				for (int p = 0; p < tempUsers.size(); p++) {
					User temp = (User) tempUsers.getAt(p);
					if (temp != null)
						this.canManagerUsers.addElement(temp);
				}
				// -------------------------------------------------------------------------

				// 针对普通的组进行判断加上他的父组
				Groups oGroups = Groups.openWCMObjs(null, null);
				int groupCount = oGroups.size();
				for (int k = 0; k < groupCount; k++) 
				{
					Group oGroup = (Group) oGroups.getAt(k);
					if (oGroup != null) {
						Group tempGroup = oGroup.getParent();
						while (tempGroup != null) {
							if (tempGroup.getId() == group.getId()) {
								// -------------------------------------------------------------------------
								/* 将管理员的所管理的组加入 */
								Users tempUsersOfGroup = oGroup.getUsers(loginUser);
								for (int q = 0; q < tempUsersOfGroup.size(); q++) {
									User tempUserOfGroup = (User) tempUsersOfGroup
											.getAt(q);
									if (tempUserOfGroup != null)
										this.canManagerUsers.addElement(tempUserOfGroup);
								}
								// -------------------------------------------------------------------------
							}
							tempGroup = tempGroup.getParent();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据字段名称 得到指定字段在结果集合中的序号
	 * @param sKey
	 * @param rs
	 * @return 字段序号，未找到时为-1，字段名为空时为-2
	 * @throws WCMException
	 */
	private int getKeyIndex(String sKey, ResultSet rs)
	throws WCMException
	{
		int nIndex =-1;
		if(sKey == null || sKey.length() == 0)
		{
			nIndex = this.error;
		} else
		{
			try
			{
				ResultSetMetaData meta = rs.getMetaData();
				int nColumnCount = meta.getColumnCount();
				for (int i = 1; i <= nColumnCount; i++)
				{
					if (sKey.equalsIgnoreCase(meta.getColumnName(i)))
					{
						nIndex = i;
						break;
					}
				}
			}
			catch(SQLException e)
			{
				throw new WCMException(1100
						, "\u8bbe\u7f6ecruser\u7684\u7d22\u5f15\u4f4d\u7f6e\u51fa\u73b0\u9519\u8bef"
						, e);
			}
		}
		return nIndex;
	}
	
	/**
	 * Walks each of the creator's groups upward while the login user holds right 13 and stops at
	 * the first group without it. With the chain C to B to A and the right on C and B only, C and
	 * B are added; without the right on C, nothing from that chain is added. An unknown user
	 * yields an empty list.
	 */
	private Groups makeCurrRelGroups(String sUserName) throws WCMException
	{
		Groups relGrps = null;
		Groups targGrps = null;
			
		relGrps = (Groups)m_hRelGroupsOfUser.get(sUserName);
		if(relGrps != null)
			return relGrps;
		
		relGrps = new Groups(null);
		User tempUser = User.findByName(sUserName);
		if(tempUser == null)
			return relGrps;
		targGrps = tempUser.getGroups();
		int nRelGroupBound = targGrps.size();
		for(int i=0; i<nRelGroupBound; i++)
		{
			Group groupTmp = (Group)targGrps.getAt(i);
			if(groupTmp != null)
			{
				while(groupTmp != null && AuthServer.hasRight(loginUser, groupTmp, 13) )
				{
					relGrps.addElement(groupTmp);
					groupTmp = groupTmp.getParent();
				}
			}
		}
		m_hRelGroupsOfUser.put(tempUser.getKey(), relGrps);
		return relGrps;
	}
}
