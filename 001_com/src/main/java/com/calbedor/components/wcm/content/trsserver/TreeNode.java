/*
 * Builds a channel tree from a flat list of alternating channel ids and document counts, such as
 * {5,10,8,3}, meaning channel 5 has 10 documents and channel 8 has 3. The two public constructors
 * parse that input and call init, which looks up each channel, walks its ancestor chain from the
 * top down, and merges each ancestor into the tree as a child node keyed by id. The root node has
 * no channel of its own. After the tree is built, each node's count is set to its own cached count
 * plus the counts of all its descendants. Callers then read ids and counts through the getters.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;

import java.util.HashMap;

public class TreeNode
{
    private Channels m_srcChannels        = null;

    private User m_oLoginUser        = null;

    private int    m_nDocumentsCount = 0;

    private Channel m_oChannel        = null;

    private TreeNode[] m_pChildrenNodes  = null;

    private int[]  m_pChildrenIds     = null;

    private int    m_nChildrenCount   = 0;

    /**
     * Holds the default capacity of each node's child arrays; the two public constructors replace
     * it with the input length when there is input.
     */
    private int    m_nMaxChildCount   = 30; // 每个节点的最大子节点数.

    // 初始化时传入的树信息（栏目ID与文档数交替排列）.
    private int[]  m_pClassInfos       = null;
    
    // 文档数缓存.
    private HashMap m_hDocumentsCountCache = null;

    public TreeNode(User _loginUser, int[] _pClassInfos)
    {
        this.m_oLoginUser = _loginUser;

        this.m_pClassInfos = _pClassInfos;
        if (_pClassInfos != null)
        {
            // The capacity is the array length, which is twice the number of pairs. For {5,10,8,3}
            // that is 4, and it is passed down to every child node.
            this.m_nMaxChildCount = _pClassInfos.length;
        }

        try
        {
            this.init();
        }
        catch (Exception e)
        {
            throw new RuntimeException(I18NMessage.get(TreeNode.class, "TreeNode.label1", "初始化对象失败！"), e);
        }
    }

    public TreeNode(User _loginUser, String _sClassInfos)
    {
        // Takes the same id,count pairs as a comma-separated string. A non-numeric entry makes
        // Integer.parseInt throw NumberFormatException before init runs, so that error is not
        // wrapped.
        String[] pTemp = _sClassInfos.split(",");
        this.m_pClassInfos = new int[pTemp.length];
        if (pTemp != null)
        {
            this.m_nMaxChildCount = pTemp.length;
        }
        for (int i = 0; i < pTemp.length; i++)
        {
            this.m_pClassInfos[i] = Integer.parseInt(pTemp[i]);
        }
        this.m_oLoginUser = _loginUser;

        try
        {
            this.init();
        }
        catch (Exception e)
        {
            throw new RuntimeException(I18NMessage.get(TreeNode.class, "TreeNode.label1", "初始化对象失败！"), e);
        }
    }

    /**
     * Creates a child node with empty child arrays of the given capacity. It has no cache and does
     * not run init, so its count is set later by the root.
     */
    public TreeNode(Channel _channel, int _nChildMaxCount)
    {
        this.m_oChannel = _channel;
        this.m_nMaxChildCount = _nChildMaxCount;

        this.m_pChildrenIds = new int[_nChildMaxCount];
        this.m_pChildrenNodes = new TreeNode[_nChildMaxCount];
    }

    /**
     * Returns the existing child with this channel id, found by a linear search, or else appends a
     * new one. Because of this, channels that share an ancestor share that ancestor's node. The
     * arrays are fixed at construction, so at most m_nMaxChildCount distinct children fit under
     * one node.
     */
    private TreeNode addNeedExpandNode(Channel _channel)
    {
        for (int i = 0; i < this.m_nChildrenCount; i++)
        {
            if (this.m_pChildrenIds[i] == _channel.getId())
            {
                return this.m_pChildrenNodes[i];
            }
        }

        this.m_pChildrenIds[this.m_nChildrenCount] = _channel.getId();
        this.m_pChildrenNodes[this.m_nChildrenCount] = new TreeNode(_channel, this.m_nMaxChildCount);

        this.m_nChildrenCount++;
        return this.m_pChildrenNodes[this.m_nChildrenCount - 1];
    }

    /**
     * 提取从根栏目到指定栏目的路径上的所有栏目.
     */
    private Channel[] extractPathIds(Channel _channel) throws Exception
    {
        // Collects the channel and its ancestors bottom-up into a buffer of at most 100 entries,
        // then copies them in reverse. For C under B under A, the buffer holds [C,B,A] and the
        // result is [A,B,C].
        Channel[] pChannelsTemp = new Channel[100];
        int nPathCount = 0;

        Channel parent = _channel;
        while(parent != null)
        {
            pChannelsTemp[nPathCount] = parent;
            nPathCount++;
            parent = parent.getParent();
        }

        Channel[] pResult = new Channel[nPathCount];
        for (int i = nPathCount - 1; i >= 0; i--)
        {
            pResult[nPathCount - i - 1] = pChannelsTemp[i];
        }

        return pResult;
    }

    private void init() throws Exception
    {
        // 将需要扩展的栏目转换成Channel数组.
        if (this.m_srcChannels == null)
        {
            this.m_pChildrenIds = new int[this.m_nMaxChildCount];
            this.m_pChildrenNodes = new TreeNode[this.m_nMaxChildCount];
            
            // 初始化文档数的缓存，提供初始数据的一半.
            this.m_hDocumentsCountCache = new HashMap(this.m_pClassInfos.length / 2);

            // Channels is sized for one entry per id,count pair.
            this.m_srcChannels = new Channels(m_oLoginUser, this.m_pClassInfos.length / 2, 1);
            for(int i = 0; i < this.m_pClassInfos.length; i++)
            {
                int nChannelId = this.m_pClassInfos[i++];
                Channel channel = Channel.findById(nChannelId);
                if (channel == null)
                {
                    continue;
                }
                this.m_srcChannels.addElement(channel);
                
                // 将文档数设置进缓存.
                this.m_hDocumentsCountCache.put(new Integer(nChannelId), new Integer(m_pClassInfos[i]));
            }
        }

        for (int i = 0; i < this.m_srcChannels.size(); i++)
        {
            Channel channel = (Channel) this.m_srcChannels.getAt(i);
            if (channel == null)
            {
                continue;
            }

            // 提取当前栏目的路径列表.
            Channel[] pPathChannels = extractPathIds(channel);

            // Each path walk starts again at the root, so the first channel of every path becomes
            // a direct child of the root.
            TreeNode currNode = this;
            for (int j = 0; j < pPathChannels.length; j++)
            {
                currNode = currNode.addNeedExpandNode(pPathChannels[j]);
            }
        }

        // 汇总计算文档数.
        this.caculateAndSetNodesCount(this.getChildrenCount(), this.getChildrenNodes());
    }
    
    /**
     * 汇总并设置节点信息（文档数）
     */
    private void caculateAndSetNodesCount(int _nNodesCount, TreeNode[]  _pTreeNodes)
    {
        // Visits every node depth-first and gives each one the sum of its own subtree. For A
        // (count 10) with child B (count 3), A gets 13 and B gets 3. An ancestor that was not in
        // the input has no cached count and adds 0.
        for(int i = 0; i < _nNodesCount; i++)
        {
            TreeNode node = _pTreeNodes[i];
            node.setDocumentsCount(this.caculateDocumentsCount(node));
            this.caculateAndSetNodesCount(node.getChildrenCount(), node.getChildrenNodes());
        }
    }
    
    /**
     * 加上子节点的递归计算文档数.
     */
    private int caculateDocumentsCount(TreeNode _node)
    {
        // Sums the node's cached count and, recursively, its children's sums. Because the
        // recursion starts over for each node, a subtree is summed again for every ancestor that
        // contains it.
        Integer iCount = (Integer)this.m_hDocumentsCountCache.get(new Integer(_node.getChannel().getId()));
        int nCount = 0;
        if (iCount != null)
        {
            nCount = iCount.intValue();
        }
        int nChildrenCount = _node.getChildrenCount();
        TreeNode[] pChildrenCount = _node.getChildrenNodes();
        for (int i = 0; i < nChildrenCount; i++)
        {
            nCount += this.caculateDocumentsCount(pChildrenCount[i]);
        }
        return nCount;
    }

    public Channel getChannel()
    {
        return this.m_oChannel;
    }

    public TreeNode[] getChildrenNodes()
    {
        return this.m_pChildrenNodes;
    }

    public String getAllChildrenNodeIds()
    {
        // A node with no children returns null rather than an empty string; the recursion relies
        // on this to skip adding a separator.
        if (this.m_nChildrenCount <= 0)
        {
            return null;
        }

        // Lists ids in pre-order, each child before its descendants. For a root whose children are
        // 5, with child 8, and 9, the result is "5,8,9". The buffer size assumes about six
        // characters per id.
        StringBuffer sbNodeIds = new StringBuffer(this.m_nChildrenCount * 6);
        for (int i = 0; i < this.m_nChildrenCount; i++)
        {
            if (i > 0)
            {
                sbNodeIds.append(",");
            }
            sbNodeIds.append(this.m_pChildrenIds[i]);

            String sTemp = this.m_pChildrenNodes[i].getAllChildrenNodeIds();
            if (sTemp != null)
            {
                sbNodeIds.append(",");
                sbNodeIds.append(sTemp);
            }
        }
        return sbNodeIds.toString();
    }
    
    public String getChildrenNodeIds()
    {
        // Unlike getAllChildrenNodeIds, this lists only the direct children. It returns null when
        // there are none.
        if (this.m_nChildrenCount <= 0)
        {
            return null;
        }

        StringBuffer sbNodeIds = new StringBuffer(this.m_nChildrenCount * 6);
        sbNodeIds.append(this.m_pChildrenIds[0]);

        for (int i = 1; i < this.m_nChildrenCount; i++)
        {
            sbNodeIds.append(",");
            sbNodeIds.append(this.m_pChildrenIds[i]);
        }

        return sbNodeIds.toString();
    }

    public TreeNode getExpandNodeById(int _nChannelId)
    {
        if (this.m_nChildrenCount <= 0)
        {
            return null;
        }

        // Searches only direct children; a deeper descendant is reached by calling this again on
        // each level's node.
        for (int i = 0; i < this.m_nChildrenCount; i++)
        {
            if (this.m_pChildrenIds[i] == _nChannelId)
            {
                return this.m_pChildrenNodes[i];
            }
        }

        return null;
    }

    public int getDocumentsCount()
    {
        return this.m_nDocumentsCount;
    }

    public void setDocumentsCount(int documentsCount)
    {
        this.m_nDocumentsCount = documentsCount;
    }

    public int getChildrenCount()
    {
        return this.m_nChildrenCount;
    }
}
