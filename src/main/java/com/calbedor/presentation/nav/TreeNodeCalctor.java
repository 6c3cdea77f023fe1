/*
 * Works out which tree nodes must be expanded so that a given set of channels shows up in a site
 * and channel tree. The root instance loads the channels and the sites the user may see, and drops
 * channels whose expansion path another channel already covers. It then builds one site-level
 * instance per site. Each site instance walks every one of its channels up to the top and chains a
 * child instance for each ancestor. All site instances share one source channel list and remove
 * the channels they handle from it. Callers go down the result with getNeedExpandTreeNodes and
 * getExpandNodeById.
 */
package com.calbedor.presentation.nav;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;

import java.util.ArrayList;

/**
 * 树节点数据计算类，主要是在初始化链接树，左右联动树时使用
 */
public class TreeNodeCalctor {
    /**
     * 源栏目数据集,该数据集在进行递归计算处理的过程中，
     * 进行了数据删除处理，因此不是全量栏目集合！
     */
    private Channels m_srcChannels = null;
    /**
     * Set only by the root constructor, and read only in initRoot to load the channels and the
     * accessible sites.
     */
    private User m_oLoginUser = null;
    private String m_sChannelIds = null;

    private WebSites m_oSites = null; //可访问站点集合，其实系该集合就是站点树的根节点集合！
    private WebSite m_oRoot = null; //根数据，即当前节点对应的站点

    /**
     * Stays 0 on root and site instances; only constructor 3 sets it.
     */
    private int m_nChannelId = 0; //当前栏目ID（主要是子节点自己对应）

    private TreeNodeCalctor[] m_pNeedExpandTreeNodes = null; //需要展开的节点集合
    private int[] m_pNeedExpandTreeNodeIds = null;//需要展开的节点ID集合
    /**
     * Only entries below this count are filled. Non-root arrays are sized to m_nMaxChildCount, so
     * slots from this count upward stay empty.
     */
    private int m_nNeedExpandTreeNodeCount = 0; //真正的需要展开的节点个数

    /**
     * Capacity of each node's child arrays. A site instance sets it and passes the same value to
     * every descendant, so no node can hold more distinct children than this.
     */
    private int m_nMaxChildCount = 0; //最大子对象数
    /**
     * 构造函数1, 根据栏目ID串和登录用户重新构造出源的栏目集合数据，而不是作为参数直接传入
     * @param sChannelIds
     * @param oLoginUser
     */
    public TreeNodeCalctor(String sChannelIds ,User oLoginUser) {
        m_oLoginUser = oLoginUser;
        m_sChannelIds = sChannelIds;
        // Any failure while loading or pruning is rethrown unchecked, with a localized message and
        // the cause attached.
        try{
        	initRoot();
        }
        catch(Exception e){
        	throw new RuntimeException(I18NMessage.get(TreeNodeCalctor.class, "TreeNodeCalctor.label1", "初始化对象失败！"), e);
        }
    }

    /**
     * 构造函数2，构建站点节点，并初始化该站点下需要展开的节点
     */
    public TreeNodeCalctor(WebSite oRoot,Channels srcChannels){
       m_oRoot = oRoot;
       m_srcChannels = srcChannels;
       // Capacity is read before initSiteChildren removes this site's channels. A node gains at
       // most one new child per processed channel, so this value covers every level.
       m_nMaxChildCount = srcChannels.size();
       m_pNeedExpandTreeNodeIds = new int[m_nMaxChildCount];
       m_pNeedExpandTreeNodes = new TreeNodeCalctor[m_nMaxChildCount];
       try{
    	   initSiteChildren();
       }catch(Exception e){
    	   throw new RuntimeException(I18NMessage.get(TreeNodeCalctor.class, "TreeNodeCalctor.label2", "初始化站点子对象失败！"), e);
       }
    }

    /**
     * 构造函数3，构建一般对象，初始化从根到当前对象的节点树结构
     * @param nChannelId  当前节点ID
     * @param nMaxChildCount 最大子节点数
     */
    public TreeNodeCalctor(int nChannelId,int nMaxChildCount){
        m_nChannelId = nChannelId;
        m_nMaxChildCount = nMaxChildCount;
        m_pNeedExpandTreeNodeIds = new int[nMaxChildCount];
        m_pNeedExpandTreeNodes = new TreeNodeCalctor[nMaxChildCount];
    }

    /**
     * Returns the child for nChannelId, creating and appending it when absent, so shared paths
     * share nodes: paths [A,B] and [A,C] give one A node with children B and C. The lookup is a
     * linear scan over the filled entries.
     */
    private TreeNodeCalctor addNeedExpandNode(int nChannelId){
        //如果已经存在，则直接返回
        for(int nIdx=0;nIdx<m_nNeedExpandTreeNodeCount;nIdx++){
            if(m_pNeedExpandTreeNodeIds[nIdx]==nChannelId){
                return m_pNeedExpandTreeNodes[nIdx];
            }
        }
        m_pNeedExpandTreeNodeIds[m_nNeedExpandTreeNodeCount] = nChannelId;
        m_pNeedExpandTreeNodes[m_nNeedExpandTreeNodeCount] = new TreeNodeCalctor(nChannelId,m_nMaxChildCount);
        m_nNeedExpandTreeNodeCount++;
        return m_pNeedExpandTreeNodes[m_nNeedExpandTreeNodeCount-1];
    }

    /**
     * 抽取该栏目对象到根之间的父栏目ID集合,按照从最顶层父栏目到最近父栏目的顺序排列
     * @param oChnl
     * @return
     */
    private int[] extractPathIds(Channel oChnl)
        throws Exception{
        // Ancestors are collected nearest first into a fixed buffer of 100 slots, so the parent
        // chain must be at most 100 deep.
        int[] nIds = new int[100];
        Channel oParent = oChnl.getParent();
        int nIdx = 0;
        while(oParent!=null){
            nIds[nIdx] = oParent.getId();
            nIdx++;
            //继续往前跳转
            oParent = oParent.getParent();
        }
        // Reverses into an exact-size array. For C under B under A, nIds is [B, A] and nIdx is 2,
        // so nPathIds becomes [A, B]. A top-level channel gives an empty array. The channel itself
        // is never included.
        int[] nPathIds = new int[nIdx];
        for(int jdx=nIdx-1;jdx>=0;jdx--){
            nPathIds[nIdx-jdx-1] = nIds[jdx];
        }
        return nPathIds;
    }

    /**
     * 为属于当前站点的栏目创建从站点到其父栏目的各级需要展开的节点，
     * 处理过的栏目从源栏目集合中删除
     */
    private void initSiteChildren()
        throws Exception{
        //遍历所有栏目，
        for(int nIdx=m_srcChannels.size()-1;nIdx>=0;nIdx--){
            Channel oChnl = (Channel)m_srcChannels.getAt(nIdx);
            if(oChnl==null){
                continue;
            }
            // Channels of other sites stay in the shared list for their own site instance.
            if(oChnl.getSiteId()!=m_oRoot.getId()){
                continue;
            }
            //提取当前栏目的所有父栏目ID,然后逐级创建层级节点
            int[]  nPathIds = extractPathIds(oChnl);
            //创建中间路径节点，并且将当前节点加到这些节点上
            TreeNodeCalctor oParent = this;
            // Only ancestors get nodes; the channel's nearest parent is the last node created on
            // this path.
            for(int jdx=0;jdx<nPathIds.length;jdx++){
                //在其父节点上，增加对现节点对象的引用节点，返回给父对象，用以下一次的递加引用
                oParent = oParent.addNeedExpandNode(nPathIds[jdx]);
            }
            //完成数据清理，该栏目对象就无用了，删除它
            m_srcChannels.removeAt(nIdx,false);
        }
    }

    private void initRoot()
        throws Exception{
        m_srcChannels = Channels.findByIds(m_oLoginUser, m_sChannelIds);
        ArrayList parentIds = new ArrayList(m_srcChannels.size());
        //获取有权限展现的站点列表
        m_oSites = new WebSites(m_oLoginUser, m_srcChannels.size(), 1);
        //排除顶层节点(站点对应的栏目节点)
        for(int nIdx=m_srcChannels.size()-1;nIdx>=0;nIdx--){
            Channel oChnl = (Channel)m_srcChannels.getAt(nIdx);
            if(oChnl==null){
                continue;
            }
            //判断所属站点是否在站点列表中，如果没有在站点列表中，则必须要加入站点列表
            if(m_oSites.indexOf(oChnl.getSiteId())<0){
                // A channel's site is appended even when WebSites did not list it, so every
                // remaining channel has a site node.
                m_oSites.addElement(oChnl.getSiteId());
            }
            // A channel with no parent sits directly under its site, so it needs no expansion path
            // and is dropped.
            if(oChnl.getParentId()==0){
                m_srcChannels.removeAt(nIdx,false);
                continue;
            }
            // Siblings need the same path, so only the first one seen in this backward scan is
            // kept. For X and Y under P, with Y at the higher index, Y stays and X is removed.
            // contains compares the property objects with equals.
            Object oParentId = oChnl.getProperty("PARENTID");
            //如果当前的父栏目ID以及存在于ID集合中，则排除该子节点
            if(parentIds.contains(oParentId)){
                m_srcChannels.removeAt(nIdx,false);
                continue;
            }
            parentIds.add(oParentId);
        }
        parentIds.clear();
        //**************
        //构建根节点
        //**************
        m_nNeedExpandTreeNodeCount = m_oSites.size();
        m_pNeedExpandTreeNodes = new TreeNodeCalctor[m_nNeedExpandTreeNodeCount];
        m_pNeedExpandTreeNodeIds = new int[m_nNeedExpandTreeNodeCount];
        for(int nIdx=0;nIdx<m_nNeedExpandTreeNodeCount;nIdx++){
            WebSite oSite = (WebSite)m_oSites.getAt(nIdx);
            if(oSite==null){
                continue;
            }
            m_pNeedExpandTreeNodeIds[nIdx] = oSite.getId();
            // Each site instance consumes its own channels from the shared m_srcChannels, so later
            // sites start with a shorter list and a smaller capacity.
            m_pNeedExpandTreeNodes[nIdx] = new TreeNodeCalctor(oSite,m_srcChannels);
        }
    }


    public int getChannelId(){
        return m_nChannelId;
    }

    public WebSites getSites(){
        return m_oSites;
    }

    /**
     * 获取需要展开的树节点集合，对根节点而言，其实就是第1级树节点
     * @return
     */
    public TreeNodeCalctor[] getNeedExpandTreeNodes(){
        // Returns the internal array; past the filled count its entries are null.
        return m_pNeedExpandTreeNodes;
    }

    public WebSite getRoot(){
        return m_oRoot;
    }

    /**
     * 通过栏目ID获取某个需要展开的节点数据，该方法主要用于树展开时，根据某个指定节点展开，计算需要展开的节点数据
     * @param nChannelId  需要展开的节点对应的栏目ID
     */
    public TreeNodeCalctor getExpandNodeById(int nChannelId){
    	// Searches only this node's direct children and returns null for a leaf or an unknown ID.
    	// On the root, the IDs are site IDs.
    	if(m_nNeedExpandTreeNodeCount<=0){
    		return null;
    	}
    	for(int nIdx=0;nIdx<m_nNeedExpandTreeNodeCount;nIdx++){
    		if(m_pNeedExpandTreeNodeIds[nIdx]==nChannelId){
    			return m_pNeedExpandTreeNodes[nIdx];
    		}
    	}
    	return null;
    }

}
