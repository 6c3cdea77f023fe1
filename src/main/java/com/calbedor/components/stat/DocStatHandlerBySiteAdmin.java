/*
 * Aggregates document statistic rows for a site administrator, keeping only rows whose channel
 * belongs to a site on which the login user holds right 1. The constructor takes the login user
 * from the context and loads those channels. visitStart must run before visitStatItem so that the
 * type, filter and ChnlId column indexes are known. Each row can then be narrowed by a channel
 * subtree, an exact column value or a group of its creator. Its count from column 1 is then added
 * under channel, type-value or group keys built by makePrivateKey.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DocStatHandlerBySiteAdmin extends BaseStatHandler {
    private static Logger logger = Logger.getLogger(DocStatHandlerByChannel.class);
    /**
     * Channels of the sites the login user may manage; it stays empty when no site qualifies, so
     * every row is then skipped.
     */
    private Channels canManagerChannels = new Channels(null); 	
    /**
     * Index that getKeyIndex returns for a null or empty field name; as acceptTypeIndex it means
     * no row filter is applied.
     */
    private final int error = -2;
    /**
     * Index that getKeyIndex returns when a named field has no column; as acceptTypeIndex it turns
     * acceptValue into a group id to check against.
     */
    private final int group = -1;
    private User loginUser;
    private IChnlDeptMgr m_oChnlDeptMgr = null;
    private HashMap m_hRelGroupsOfChannel = null;
    private HashMap m_hRelGroupsOfUser = null; 
    private int nTypeIndex = -1;				//列表中Type字段的序号
    private String sTypeName = "";				//字段名，"ChnlId", "CrUser", "Group", "Site"等
    private String acceptType = "";				//这两个字段的作用是为了判断所传入的DocID是否是所判断的站点或者是栏目的子类
    private String acceptValue = "";
    private int acceptTypeIndex = -1;
    private int nChannelIndex = -1;
    /**
     * Number of extra grouping columns; makePrivateKey compares the column count against it to
     * decide whether to split keys.
     */
    private int nAddFieldCount = -1;
    private Channels acceptChannels = null;

	/**
	 * 创建新的对象
	 * 
	 * @throws WCMException
	 */
	public DocStatHandlerBySiteAdmin(String sAcceptedType,
			String sSpecifiedType, String sSpecifiedValue, int nAddCount)
			throws WCMException {
		this.m_hRelGroupsOfChannel = new HashMap();
		this.m_hRelGroupsOfUser = new HashMap();
		this.sTypeName = sAcceptedType;
		this.acceptType = sSpecifiedType;
		this.acceptValue = sSpecifiedValue;
		this.nAddFieldCount = nAddCount;
		// The manageable channel list is built once per handler, from the user logged in when the
		// handler is created.
		this.loginUser = ContextHelper.getLoginUser();
		this.getCanManagerChannels4SiteAdmin();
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
		// Column names are matched ignoring case, and the base class is prepared only after all
		// three indexes are set.
		this.nTypeIndex = getKeyIndex(sTypeName, rs);
		this.acceptTypeIndex = getKeyIndex(acceptType, rs);
		this.nChannelIndex = getKeyIndex("ChnlId", rs);
		super.visitStart(rs, nSpecifiedType);
	}
    
    /**
     * <p>
     * 增加对额外分组字段（如按站点统计文档枚举类型数目）的支持。
     * </p>
     * @see BaseStatHandler
     */
    public void visitStatItem(ResultSet rs, int nType)
            throws WCMException {
        try {
            int nTotal = rs.getInt(1);//ResultSet's first column is always the total number
            // Without a ChnlId column no row can be checked against the managed channels, so the
            // whole visit fails on the first row.
            if (this.nChannelIndex < 0)
            {
            	throw new WCMException("\u6ca1\u6709\u4f20\u5165\u680f\u76ee\u5b57\u6bb5\u6216\u8005\u680f\u76ee\u5b57\u6bb5\u6709\u8bef");
            }
            int nChnlId = rs.getInt(this.nChannelIndex);
            //如果所在的栏目为空或者不在所管理的栏目当中，则忽略掉
            if (canManagerChannels.indexOf(nChnlId) < 0)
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
					// acceptValue must parse as an integer here; otherwise a NumberFormatException
					// escapes, because only SQLException is caught.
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
				// acceptType named a column the result set lacks. The row is kept only if the
				// creator's groups, or their ancestors, contain the group whose id is acceptValue.
				Groups nLoginRelGroups  = makeCurrRelGroups(rs.getString(this.getKeyIndex("CrUser", rs)));
				Group groupToBeCheck  = Group.findById(Integer.parseInt(acceptValue));
				if(nLoginRelGroups.indexOf(groupToBeCheck) < 0)
					return;
			}
            if (this.nTypeIndex > 0) { //仅仅针对类似栏目统计结果的归类
                // With accumulation on, the count goes to the row's ChnlId channel and to each of
                // its ancestors. Otherwise it goes only under the raw value of the type column.
                if (this.sTypeName.equalsIgnoreCase("ChnlId") && "TRUE".equalsIgnoreCase(ConfigServer.getServer()
                        .getSysConfigValue("STAT_BY_CHANNELECUMULATIVE", "TRUE"))) {
                    String sType = rs.getString(this.nTypeIndex);
                    Channel oChannel = Channel
                            .findById(nChnlId);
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
                // With no type column, the count is added under every group of the creator and
                // every ancestor of those groups, so one row can add to several group keys.
                Channel oChannel = Channel.findById(nChnlId);
                if (oChannel == null) {
                    throw new WCMException("\u672a\u627e\u5230\u6307\u5b9a\u680f\u76ee! [ChannelId = " + nChnlId + "]");
                } 
                // The timing only reaches the debug log and does not affect the totals.
                DebugTimer timer=new DebugTimer();
                timer.start();
                Groups oGroups = makeCurrRelGroups(rs.getString(this.getKeyIndex("CrUser", rs)));
                timer.stop();
                logger.debug("makeCurrRelGroups of channel-" + nChnlId + " use[" + timer.getTime() + "]ms");
                // A group reached through two memberships appears once in the list and is counted
                // once.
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
        // The key is split by the last column when there are more columns than the base count plus
        // nAddFieldCount. With nAddFieldCount 1 and three columns, type ChnlId gives makeKey of
        // sType and column 3. Type Group, matched case-sensitively, needs four columns for the
        // same split, so three columns yield sType alone.
        int nColumnCount = rs.getMetaData().getColumnCount();
        int minColumnCount = 1;
        // Only the type name "Group" raises the limit.
        if("Group".equals(this.sTypeName))
        	minColumnCount = 2;
        if (nColumnCount > minColumnCount + this.nAddFieldCount) {
            String sPrivateKey = rs.getString(nColumnCount);
            return makeKey(new String[] { sType, sPrivateKey });
        } else {
            return sType;
        }
    }
    
    /**
     * 获取当前登录用户相关栏目部门
     * 
     * @return 栏目关联的部门及其父部门
     * @throws WCMException
     */ 
	private Groups makeCurrRelGroups(Channel oChannel)
	throws WCMException
	{
		Groups oGroups = (Groups)m_hRelGroupsOfChannel.get(oChannel);
		if(oGroups != null)
			return oGroups;
		String sDepIds = "";
		Groups groups = new Groups(null);
		//输出结果为[]或者[-2]
		sDepIds = m_oChnlDeptMgr.getDepIdsByChannel(oChannel).toString();
		if(sDepIds.length() <= 2)
			//栏目没有关联任何部门，或者栏目不存在
			sDepIds = "";
		else
		//sDepIds的结果集形式为[1,4,8]
			sDepIds = sDepIds.substring(1, sDepIds.length() - 1);
		groups = Groups.findByIds(this.loginUser, sDepIds.trim());
		//add parent group to groups
		int relGroupBound = groups.size();
		for(int i=0; i< relGroupBound; i++)
		{
			Group tempGroup = (Group)groups.getAt(i);
			if(tempGroup != null)
			{
				while(tempGroup != null)
				{
					groups.addElement(tempGroup);
					tempGroup = tempGroup.getParent();
				}
			}
		}
		m_hRelGroupsOfChannel.put(oChannel.getKey(), groups);
		return groups;
	}
	
	/**
	 * Returns the 1-based index of the first column whose name equals sKey ignoring case, -1 when
	 * none matches, and -2 for a null or empty name.
	 */
	private int getKeyIndex(String sKey, ResultSet rs)
	throws WCMException
	{
		int nIndex =-1;
		// A null or empty field name is not searched as a column name.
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
	 * Builds a list of the creator's groups plus every ancestor of each group, and returns an
	 * empty list for an unknown user name. The built list is stored in m_hRelGroupsOfUser under
	 * the user's key.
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
				while(groupTmp != null )
				{
					relGrps.addElement(groupTmp);
					groupTmp = groupTmp.getParent();
				}
			}
		}
		m_hRelGroupsOfUser.put(tempUser.getKey(), relGrps);
		return relGrps;
	}
	/**
	 * 获得当前登录用户可以管理的栏目
	 * @throws WCMException 
	 */
	private void getCanManagerChannels4SiteAdmin() throws WCMException{
		// Collects the ids of the sites where the login user holds right 1 into a comma list, so
		// sites 3 and 7 produce the filter SITEID in (3,7).
		String sSites = "";
		WebSites sites = WebSites.openWCMObjs(loginUser,null);
		for(int m = 0; m < sites.size(); m++){
			WebSite site = (WebSite) sites.getAt(m);
			if(AuthServer.hasRight(loginUser ,site , 1)){
				if(sSites.length() <=0){
					sSites += site.getId();
				}else{
					sSites += ","+site.getId();
				}
			}
		}
		// With no qualifying site no channel query is made, and canManagerChannels keeps its empty
		// initial list.
		if(sSites.length() > 0){
			String strFilter  = "SITEID in ("+sSites+")";
			this.canManagerChannels = Channels.openWCMObjs(loginUser,new WCMFilter("",strFilter, ""));
		}
	}
}
