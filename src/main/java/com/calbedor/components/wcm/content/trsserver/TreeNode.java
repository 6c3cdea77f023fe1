/*
 * Builds a tree of channels from a flat list of channel-id and document-count pairs. The root
 * resolves each id to a Channel and walks its parent chain to the top. It then inserts that path
 * as nested child nodes, reusing nodes already present, so shared ancestors appear once. Each
 * node's document count is then set to its own cached count plus the counts of every node beneath
 * it. Children live in parallel id and node arrays whose size comes from the root's
 * m_nMaxChildCount, which is passed to every node created.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;

import java.util.HashMap;

/**
 * <p>
 * Description: 文档树节点对象：构造一个具有层次结构的文档树
 * </p> 
 */

public class TreeNode
{
	private Channels m_srcChannels = null;
	private User m_oLoginUser = null;
	
	private int m_nDocumentsCount = 0 ;
	private Channel m_oChannel = null ;
	
	private TreeNode[] m_pChildrenNodes = null;
	private int[] m_pChildrenIds = null;

	private int m_nChildrenCount = 0 ;		//子节点的数目
	private int m_nMaxChildCount = 30 ;     //子节点最大可取
	private int[] m_pClassInfos = null ;
	
	private HashMap m_hDocumentsCountCache = null ;  //缓存的各频道文档数

	/**
	 * pClassInfos alternates channel id and count. Its length becomes each node's child capacity,
	 * and init reads that length, so a null array ends in the RuntimeException below.
	 */
	public TreeNode( User loginUser , int[] pClassInfos )
	{
		super() ;
		this.m_oLoginUser = loginUser ; 
		this.m_pClassInfos = pClassInfos ;
		if( pClassInfos != null )
		{
			this.m_nMaxChildCount = pClassInfos.length;
		}

		try
		{
			init();
		}
		catch( Exception exp )
		{
			// Any failure in init, including channel lookups, is rethrown unchecked with a
			// localized message and the cause attached.
			throw new RuntimeException(I18NMessage.get(TreeNode.class,"TreeNode.label1","初始化对象失败！"), exp );
		}
	}
 
	/**
	 * @param loginUser  当前登录用户
	 * @param channelInfo 逗号分隔，格式为: channelid,count,channelid,count...
	 */
	public TreeNode( User loginUser , String channelInfo )
	{
		// For example "12,5,30,2" gives {12,5,30,2} and a child capacity of 4. A non-numeric token
		// makes parseInt throw NumberFormatException before init runs.
		String[ ] classStrs = channelInfo.split( "," );
		this.m_pClassInfos = new int[classStrs.length];
		if( classStrs != null )
		{
			this.m_nMaxChildCount = classStrs.length;
		}
		for( int i = 0; i < classStrs.length; i++ )
		{
			this.m_pClassInfos[i] = Integer.parseInt( classStrs[i] );
		}
		this.m_oLoginUser = loginUser ; 

		try
		{
			init();
		}
		catch( Exception exp )
		{
			throw new RuntimeException(I18NMessage.get(TreeNode.class,"TreeNode.label1","初始化对象失败！"), exp );
		}
	}

	/**
	 * A child node has no channel list or count cache; it only holds its channel and arrays sized
	 * by the inherited capacity.
	 */
	public TreeNode( Channel channel, int m_nMaxChildCount2  )
	{
		super();
		this.m_oChannel = channel ;
		this.m_nMaxChildCount = m_nMaxChildCount2 ;
		this.m_pChildrenIds = new int[ m_nMaxChildCount2 ];
		this.m_pChildrenNodes = new TreeNode[ m_nMaxChildCount2 ] ;
	}

	/**
	 * 借用m_pChildrenIds和m_pChildrenNodes数组来存储需要展开的子索引栏目
	 */
	private TreeNode addNeedExpandNode(Channel oChannel)
	{
		// Linear search means a channel met again on another path returns the existing node
		// instead of adding a duplicate.
		for(int i =0 ; i < m_nChildrenCount ; i++)
		{
			if( m_pChildrenIds[i]==oChannel.getId())
			{
				return m_pChildrenNodes[i] ; 
			}
		}
		
		// Capacity is m_nMaxChildCount; storing one more distinct child than that throws
		// ArrayIndexOutOfBoundsException.
		m_pChildrenIds[ m_nChildrenCount ] = oChannel.getId() ;
		m_pChildrenNodes[ m_nChildrenCount ] = new TreeNode( oChannel , this.m_nMaxChildCount ) ;  
		++m_nChildrenCount ;
		
		return m_pChildrenNodes[ m_nChildrenCount-1 ];
	}
	
	/**
	 * Collects the channel and its ancestors through getParent, then reverses them so index 0 is
	 * the topmost and the last entry is the channel itself. For example, c under b under a yields
	 * [a,b,c]. The buffer holds at most 100 levels.
	 */
	private Channel[] extractPathIds( Channel oChannel )throws Exception
	{
		//路径深度不会超过100
		Channel[] tmpChannels = new Channel[ 100 ] ;
		int i = 0 ;
		for(Channel oCurChannel = oChannel ; oCurChannel != null
			; ++i)
		{
			tmpChannels[ i ] = oCurChannel ;
			oCurChannel = oCurChannel.getParent() ; 
		}
		
		Channel[] pChannelIds = new Channel[ i ] ;
		for( i=i-1 ; i>=0 ; --i)
		{
			// When length is 3, k=2 goes to slot 0 (the top) and k=0 goes to slot 2 (the channel
			// itself).
			pChannelIds[ pChannelIds.length-i-1 ] = tmpChannels[ i ];  
		}
		
		return pChannelIds ;
	}
	/**
	 * 初始化对象
	 * @throws Exception
	 */
	private void init() throws Exception
	{
		// Init is called only from the constructors, so this first-time branch always runs for a
		// root node.
		if( m_srcChannels == null )
		{
			//初始化基本信息[第一次]
			m_pChildrenIds = new int[ m_nMaxChildCount ];
			m_pChildrenNodes = new TreeNode[ m_nMaxChildCount ] ;
			m_hDocumentsCountCache = new HashMap( m_pClassInfos.length/2) ;
 
			//根据需要展开的频道ID获取频道对象
			m_srcChannels = new Channels( m_oLoginUser, m_pClassInfos.length/2 , 1);

			for( int i=0; i<m_pClassInfos.length; i++ )
			{
				// The inner i++ reads the id and moves to its count, and the loop's own i++ then
				// moves to the next id; the array is therefore expected to have even length. Ids
				// with no channel are skipped and their counts are not cached.
				int nChannelId = m_pClassInfos[i++] ;
				Channel oCurChannel = Channel.findById(nChannelId);
				if( oCurChannel==null) continue ;
				m_srcChannels.addElement( oCurChannel );

				// Counts are keyed by channel id, so a repeated id keeps the last count given.
				m_hDocumentsCountCache.put( new Integer( nChannelId ) ,
				new Integer( m_pClassInfos[i] ) );
			}
		}

		/**
		 * 单个频道情况下推算其需要展开的部分并对应展开点上的文档数目进行缓存备用<br>
		 * 例如文档a在/a/b/ 和 /a/b/c/ 下要分别展开各自的文档数目
		 */
		TreeNode oNeedExpandNode ;
		// With channels a/b and a/b/c, nodes a and b are created once and c is added under b; the
		// root itself has no channel.
		for( int i=0 ; i< m_srcChannels.size() ; i++)
		{
			Channel oCurChannel = (Channel)m_srcChannels.getAt(i);
			if( oCurChannel ==null) continue ;
			Channel[] pAllSupChannelIds = extractPathIds( oCurChannel );
			oNeedExpandNode = this ;
			for(int j=0 ; j<pAllSupChannelIds.length ; j++)
			{
				oNeedExpandNode = oNeedExpandNode.addNeedExpandNode( pAllSupChannelIds[j] );
			}
		}

		// Counts are set for the root's children and everything below them; the root's own count
		// stays 0.
		caculateAndSetNodesCount( getChildrenCount() , getChildrenNodes() );
	}

	/**
	 * 统计并设置各栏目及其子栏目的信息
	 * @param nChildrenCount
	 * @param toNodes
	 */
	private void caculateAndSetNodesCount(  int nChildrenCount , TreeNode[] toNodes )
	{
		TreeNode oCurNode = null ;
		// Each node gets its full subtree sum first, and then the same step is repeated one level
		// down.
		for( int i=0 ; i<nChildrenCount ; i++)
		{
			oCurNode = toNodes[i];
			oCurNode.setDocumentsCount( caculateDocumentsCount( oCurNode ) ); 
			//递归再次计算======
			caculateAndSetNodesCount( 
				oCurNode.getChildrenCount() ,oCurNode.getChildrenNodes() );
		}
	}

	/**
	 * 统计指定节点下的文档数目
	 * @param oTreeNode  某节点对象属性
	 * @return 统计的文档数目
	 */
	private int caculateDocumentsCount( TreeNode oTreeNode )
	{
		// Every node reached here was created with a channel, so getChannel is never null. With
		// b=5 and c=2 cached and a uncached, the result is c=2, b=7 and a=7.
		Integer iDocCount = (Integer)m_hDocumentsCountCache.get(
			new Integer( oTreeNode.getChannel().getId() )
		) ;
		int nTheDocCount = 0 ;
		if( iDocCount != null )
		{
			nTheDocCount = iDocCount.intValue() ;
		}
		//根据当前节点取得本栏目及其子栏目的数目
		int  nChildrenCount = oTreeNode.getChildrenCount();
		TreeNode[] toNodes = oTreeNode.getChildrenNodes() ;
		
		for( int i=0 ; i<nChildrenCount ; i++)
		{
			nTheDocCount += caculateDocumentsCount( toNodes[i] ) ;
		}
		
		return nTheDocCount ;
	}

	public Channel getChannel( )
	{ 
		return m_oChannel ;
	}
	
	public TreeNode[] getChildrenNodes( )
	{
		return this.m_pChildrenNodes ;
	}
	
	/**
	 * 取出所有子节点ID
	 */
	public String getAllChildrenNodeIds( )
	{
		// Ids are listed in preorder, each child followed by all of its descendants, so a→b→c
		// gives "a,b,c". A node with no children returns null.
		if(m_nChildrenCount<=0) return null ;
		
		StringBuffer oIdsTmpBuff = new StringBuffer(m_nChildrenCount*6) ;
		
		for(int i=0 ; i<m_nChildrenCount ; i++)
		{
			if(i>0)oIdsTmpBuff.append(",") ;
			
			oIdsTmpBuff.append(m_pChildrenIds[i]) ;

			String sTmpIds = m_pChildrenNodes[i].getAllChildrenNodeIds( ) ;
			
			if(sTmpIds!=null)
			{
				oIdsTmpBuff.append(",") ;
				oIdsTmpBuff.append(sTmpIds) ;
			}
		}
		
		return oIdsTmpBuff.toString() ;
	}
	
	/**
	 * 取出各一级子节点ID
	 */
	public String getChildrenNodeIds( )
	{
		// Lists only the direct children, in insertion order; it returns null when there are none.
		if(m_nChildrenCount<=0) return null ;
		
		StringBuffer oIdsTmpBuff = new StringBuffer(m_nChildrenCount*6) ;
		
		oIdsTmpBuff.append(m_pChildrenIds[0]) ;

		for(int i=1 ; i<m_nChildrenCount ; i++)
		{
			oIdsTmpBuff.append(",") ;
			
			oIdsTmpBuff.append(m_pChildrenIds[i]) ;
		}
		
		return oIdsTmpBuff.toString() ;
	}
	
	public TreeNode getExpandNodeById( int nChannelId )
	{
		// Only direct children are searched, not deeper levels.
		if(m_nChildrenCount<=0) return null ;
		for(int i=0 ; i<m_nChildrenCount ; i++)
		{
			if(m_pChildrenIds[i]==nChannelId)
			{
				return m_pChildrenNodes[i] ;
			}
		}
		return null ;
	}
	
	public int getDocumentsCount()
	{
		return m_nDocumentsCount ;
	}
	
	public void setDocumentsCount( int nDocumentsCount )
	{
		m_nDocumentsCount = nDocumentsCount ;
	}

	public int getChildrenCount()
	{
		return m_nChildrenCount ;
	}
}
