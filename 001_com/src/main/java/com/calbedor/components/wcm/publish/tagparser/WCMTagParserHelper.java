/*
 * Static lookups that decide which channel, site or document a publishing tag refers to.
 * findFolderHost reads the child index and resolves the ID attribute through
 * findIdAppointedFolder, makeBaseChannelFromID and getCurrChannelOrSite. It then either redirects
 * by CHANNELTYPE or steps to self, parent or a child. findFolderHostByOldModal follows the same
 * path but throws where findFolderHost only warns. findDocumentHost instead returns the document
 * behind the tag's upper host.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 置标符辅助类,在此主要负责一些频繁使用的代码查找工作，减弱内部代码的相互依赖
 * 
 */
public class WCMTagParserHelper 
{
	/* 日志记录对象 */
	private static Logger s_logger = Logger.getLogger(WCMTagParserHelper.class);

	/**
	 * 获取当前置标符指定的孩子下标
	 * @param _context 标签上下文
	 * @return 指定的孩子下标
	 * @throws WCMException 如果指定index小于-2
	 */
	public static int getChildIndex(PublishTagContext _context) throws WCMException
	{		
		// CHILDINDEX defaults to -1, meaning the host itself. For example, CHILDINDEX=-3 raises
		// error 233.
		int nChildIndex = _context.getAttribute("CHILDINDEX",-1);
		if(nChildIndex < -2)
		    throw new WCMException(233,"Child index " + nChildIndex+ " is out of the minimum limitation "+ (-2));
		return nChildIndex;
	}		
	
	/**
	 * 获取当前置标符指定的孩子下标
	 * @param _tagItem 标签对象
	 * @return 指定的孩子下标
	 * @throws WCMException 如果指定index小于-2
	 */
	public static int getChildIndex(TagItem _tagItem) throws WCMException
	{		
		// Applies the same range rule, but reads the attribute from the tag item instead of the
		// context.
		int nChildIndex = _tagItem.getIntAttribute("CHILDINDEX",-1);
		if(nChildIndex < -2)
		    throw new WCMException(233,"Child index " + nChildIndex+ " is out of the minimum limitation "+ (-2));
		return nChildIndex;
	}		
	
	/**
	 * 查找由ID=&lt;PREFIX&gt;指定的频道或者站点
	 * 
	 * @param _tagItem 当前解析的TagItem 仅仅用来构造错误信息
	 * @param _context 标签上下文
	 * @param _bMustBeChannel 必须为频道
	 * @return 得到的频道或站点
	 */
	public static BaseChannel findFolderHost(TagItem _tagItem,PublishTagContext _context, boolean _bMustBeChannel) throws WCMException
	{
		// Passes false, so an empty ID resolves as OWNER rather than SITE.
		return findFolderHost(_tagItem, _context, _bMustBeChannel, false);	
	}		
	
	/**
	 * 查找由ID=&lt;PREFIX&gt;指定的频道或者站点
	 * @param _tagItem 当前解析的TagItem 仅仅用来构造错误信息
	 * @param _context 标签上下文
	 * @param _bMustBeChannel 必须为频道
	 * @param _bIsFromAllCataTag 是否是从缓存栏目标签中调用,涉及ID=OWNER的解析
	 * @return 得到的频道或站点
	 */
	public static BaseChannel findFolderHost(TagItem _tagItem,PublishTagContext _context, boolean _bMustBeChannel,boolean _bIsFromAllCataTag) throws WCMException
	{
		// 首先得到孩子编号,-1表示自身,-2表示父节点,0及以上表示对应的孩子
		int nChildIndex = getChildIndex(_context);
		// 根据ID查找频道或站点
		BaseChannel channelOrSite = findIdAppointedFolder(_context, _bIsFromAllCataTag);
		
		// A missing or deleted host gives null.
		if(channelOrSite != null && !channelOrSite.isDeleted())
		{
			/* 开始考虑 CHANNELTYPE
			 * 如果当前Host为频道，则查找其下的特殊频道或新闻、图片频道；
			 * 如果当前为站点，则查找其下的特殊频道或新闻、图片频道 
			 */
			int nChannelType = _context.getAttribute("CHANNELTYPE",0);
			// CHANNELTYPE 1 or 2 returns the typed channel search result, and the child index is
			// ignored.
			if(nChannelType == 1 || nChannelType == 2)
			{
				return findTopNewsOrPicChannel(channelOrSite, nChannelType);
			}

			BaseChannel folder = null;
			// 处理各种孩子编号
			switch(nChildIndex)
			{
			// Parent step: a site has no parent and raises 235. A channel with no parent object
			// falls back to its site only if its parent id is 0, and otherwise raises 235.
			case -2:
			    if(channelOrSite.isSite())
			        throw new WCMException(235, "Site has no parent!");
				folder = ((Channel)channelOrSite).getParent();
				if(folder == null)
				{
				    // 肯定是顶级频道
				    if(((Channel)channelOrSite).getParentId() != 0)
				        throw new WCMException(235, channelOrSite.getInfo() + I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label1", "的父频道没有找到!"));
				    folder = channelOrSite.getSite();
				}
				break;
			case -1:
			    // A site where a channel is required adds a warning and returns null instead of
			    // throwing.
			    if(channelOrSite.isSite() && _bMustBeChannel)
			    {
			        _context.addWarning(I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label2", "置标 ") + _tagItem.toString() + I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label3", "的相关对象不是频道"));
			        return null;
			    }
			    folder = channelOrSite;
				break;
			default:
			    // A missing child is only logged at debug level, and null is returned.
			    folder = channelOrSite.getChildAt(nChildIndex);
			    if(folder == null)
			    {// 仅仅构建日志,应该直接返回null,以便得到Tag的简洁输出
			    	s_logger.debug("Child " + nChildIndex + " of " + channelOrSite.getInfo() + " is not found!");
			    }
			}
			return folder;
		}
		return null;
	}

	/**
	 * 查找由ID=&lt;PREFIX&gt;指定的频道或者站点
	 * @param _tagItem 当前解析的TagItem 仅仅用来构造错误信息
	 * @param _context 标签上下文
	 * @param _bMustBeChannel 必须为频道
	 * @return 得到的频道或站点
	 */
	public static BaseChannel findFolderHostByOldModal(TagItem _tagItem,PublishTagContext _context, boolean _bMustBeChannel) throws WCMException
	{
		// 首先得到孩子编号,-1表示自身,-2表示父节点,0及以上表示对应的孩子
		int nChildIndex = getChildIndex(_context);
		// 根据ID查找频道或站点
		BaseChannel channelOrSite = findIdAppointedFolder(_context, false);
		if(channelOrSite == null)
			return null;

		// Unlike findFolderHost, the host is not checked for deletion here, and
		// CHANNELTYPE is not considered.
		BaseChannel folder = null;
		// 处理各种孩子编号
		switch(nChildIndex)
		{
		case -2:
		    if(channelOrSite.isSite())
		        throw new WCMException(235, "Site has no parent!");
			folder = ((Channel)channelOrSite).getParent();
			if(folder == null)
			{
			    // 肯定是顶级频道
			    if(((Channel)channelOrSite).getParentId() != 0)
			        throw new WCMException(235, channelOrSite.getInfo() + I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label1", "的父频道没有找到!"));
			    // A top-level channel's parent is returned as its site, leaving the switch
			    // directly.
			    return channelOrSite.getSite();
			}
			break;
		case -1:
		    if(channelOrSite.isSite() && _bMustBeChannel)
		        throw new WCMException(235, "Host in tag <" + _tagItem.getName() + "> must be channel but not site!");
		    return channelOrSite;

		default:
		    folder = channelOrSite.getChildAt(nChildIndex);
		    if(folder == null)
		        s_logger.error("Child " + nChildIndex + " of " + channelOrSite.getInfo() + " is not found!");
		}
		return folder;
	}
	
	/**
	 * 搜寻站点下指定频道
	 * @param _parent 搜索的起始节点HOST,一般为 Site
	 * @param _nChannelType 频道类型
	 * @return 指定频道
	 * @throws WCMException HOST为NULL或没有找到指定类型的频道
	 */
	public static BaseChannel findTopNewsOrPicChannel(BaseChannel _parent,int _nChannelType) throws WCMException
	{
		// A null start node raises an error rather than returning null.
		if(_parent == null)
		    throw new WCMException(I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label4","没有指定父频道！"));
		Channel channel;
		BaseChannel site = _parent;
		int tmpMax;
		
		// 在站点的 ChildMax 或2中取最小值
		tmpMax = site.getChildrenSize(User.getSystem());
		// Only the first two children are checked, for example indices 0 and 1 when the node has
		// five children.
		if(tmpMax > 2)
		    tmpMax = 2;

		// 获取直属的孩子
		for(int i = 0 ; i < tmpMax ; i++)
		{
		    channel = site.getChildAt(i);
		    // Returns the first of those children whose type equals the requested type.
		    if(channel != null && channel.getType() == _nChannelType)
		        return channel;
		}

        // When none matches, a site ends the search with an error, and a channel repeats the
        // search from its host. The search therefore climbs until a match or the site.
        if(site.isSite())
		{
			throw new WCMException(I18NMessage.get(WCMTagParserHelper.class,
						"WCMTagParserHelper.label5", "没有找到指定类型[")
						+ _nChannelType
						+ I18NMessage.get(WCMTagParserHelper.class,
						"WCMTagParserHelper.label6", "]的频道！"));
		}
		else
            return findTopNewsOrPicChannel(site.getHost(), _nChannelType);
	}
	
	/**
	 * 查找 ID=&lt;Prefix&gt; 对应的频道
	 * @param _context 标签上下文
	 * @param _bIsFromAllCataTag 是否是从缓存栏目标签中调用,涉及ID=OWNER的解析
	 * @return BaseChannel 得到的频道或者站点
	 * @throws WCMException 指定的频道不存在
	 */
	private static BaseChannel findIdAppointedFolder(PublishTagContext _context,boolean _bIsFromAllCataTag) throws WCMException
	{
		// 属性中到底是通过ID(频道或站点)指定还是名称NAME指定
		String sName = _context.getAttribute("ID");
		IPublishElement _upperHost = _context.getUpperHost();
		IPublishFolder _root = _context.getRoot();
		
		// A deleted result is treated the same as not found.
		BaseChannel oSiteOrChannel = makeBaseChannelFromID(sName, _upperHost,_root,_bIsFromAllCataTag);
		if(oSiteOrChannel != null && !oSiteOrChannel.isDeleted())
			return oSiteOrChannel;
		
		// The message names the ID and the root. The template and tag item are logged to help
		// locate the failing tag.
		String sMsg = I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label7", "指定的频道 [") + sName + I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label8", "]在") + _root.getInfo() + I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label9", "没有找到!");
		s_logger.warn(sMsg);
		s_logger.warn("========Template Info=========");
		s_logger.warn(_context.getPageContext().getTemplate());
		s_logger.warn("========TagItem Info=========");
		s_logger.warn(_context.getTagItem());
		// Server configuration decides whether a missing host gives a warning and null, or error
		// 233.
		if(PublishServerConfigMapper.isIgnoreIfHostNotFound())
		{
			_context.addWarning(sMsg);
			return null;
		}
		throw new WCMException(233,sMsg);
	}
	
	/**
	 * 根据 ID 属性值构造站点或频道
	 * @param _sName ID属性值
	 * @param _upperHost 上一级节点
	 * @param _root 根节点
	 * @param _bIsFromAllCataTag 是否是从缓存栏目标签中调用,涉及ID=OWNER的解析
	 * @return 根据 ID 构造发布站点或者频道
	 * @throws WCMException 
	 */
	private static BaseChannel makeBaseChannelFromID(String _sName, IPublishElement _upperHost,IPublishFolder _root,boolean _bIsFromAllCataTag) throws WCMException
	{
		// An upper host is required even when the ID names a site or channel by number.
		if(_upperHost == null)
			throw new WCMException("Upper Host is Null!");
		
		// 2545479 为 "SITE".hashCode(), 75627155 为 "OWNER".hashCode(), -1942094678 为 "PARENT".hashCode()
		int nHashcode = 0;
		// nHashcode decides the final step: the SITE, OWNER or PARENT hash leads to a climb from
		// the current host, and any other value leads to a lookup by name.
		if(_sName != null && (_sName=_sName.trim()).length() != 0)
		{
			String sName=_sName.toUpperCase();
			String sKey="SITEID:";
			String pKey="PARENT:";
			
			// For SITEID:n with n above 0 the site is loaded directly. An unparsable or
			// non-positive n falls back to SITE for the cached-column tag, otherwise OWNER. For
			// example, SITEID:abc gives 0 and then OWNER.
			if(sName.startsWith(sKey))// SITEID:100
			{//按照站点ID查找
				int nSiteId = 0;
				try
				{
					// Parses from the trimmed original text. The prefix has the same length in
					// either case.
					nSiteId = Integer.parseInt(_sName.substring(sKey.length()));
				}
				catch (Exception e)
				{
				}
				if(nSiteId > 0)
				{//提升效率走直接ID读数据库
					return WebSite.findById(nSiteId);
				}
				nHashcode = _bIsFromAllCataTag?2545479:75627155;
			}
			else if(sName.startsWith("CHANNELID:"))//CHANNELID:100
			{
				int nChannelId = 0;
				try	{
					nChannelId = Integer.parseInt(_sName.substring("CHANNELID:".length()));
				}
				catch (Exception e)	{
				}

				// CHANNELID follows the same rule: a positive id loads the channel directly, and
				// anything else falls back to SITE or OWNER.
				if(nChannelId>0)
					return Channel.findById(nChannelId);
				nHashcode = _bIsFromAllCataTag?2545479:75627155;
			}
			else if(_sName.indexOf(".") >= 0)
			{// 证明指定了 PARENT.PARENT 形式的路径
				int nPathLev=0;
				// Every dot-separated segment must be PARENT. For example, PARENT.PARENT counts 2
				// levels, while PARENT.X counts 0 and ends in a name lookup of the whole string.
				for(String pathName:CMyString.split(sName, "."))
				{
					if(pathName.trim().hashCode()==-1942094678)
					{
						nPathLev++;
					}
					else 
					{//有一个不是PARENT就算废
						nPathLev=0;
						break;
					}
				}//此时nPathLev为'父'层数，0则非法
				if(nPathLev>0)
				{// 回溯
					BaseChannel channelOrSite = null;
					channelOrSite = getCurrChannelOrSite(_upperHost);
					if(channelOrSite == null)
						return null;
					// If the current host is a site, it is returned whatever the level count.
					if(channelOrSite.isSite())
						return channelOrSite;
					
					// Climbs one host per level and stops early at a site. For example,
					// PARENT.PARENT from a channel directly under a site stops at that site.
					while(nPathLev>0 && channelOrSite != null && !channelOrSite.isSite())
					{
						channelOrSite = channelOrSite.getHost();
						nPathLev--;
					}
					return channelOrSite;
				}
			}
			else if (sName.startsWith(pKey)&& !sName.equalsIgnoreCase(pKey))
			{
					int index = 0;
					try	{
						// An unparsable number stays 0, which returns the current host unchanged.
						// Values below -1 return null.
						index = Integer.parseInt(_sName.substring(pKey.length()));
					}catch (Exception e)	{
					}
					if(index < -1)
						return null;
					// 回溯
					BaseChannel channelOrSite = null;
					channelOrSite = getCurrChannelOrSite(_upperHost);
					if(index != -1){
						int count = 0;
						// Climbs n hosts. Reaching a channel with parent id 0 jumps to its site
						// and stops. For example, PARENT:1 from a top-level channel gives the
						// site.
						while(count < index){
							if(channelOrSite.getParentId() == 0)
							{
								channelOrSite = channelOrSite.getSite();
								break;
							}
							channelOrSite=channelOrSite.getHost();
							count++;
						}
						return channelOrSite;
					}
					// index为-1时取最顶层的频道
					if(channelOrSite == null){
						return null;
					}
					// 当前为站点时没有可取的频道
					if(channelOrSite.isSite()){
						return null;
					}
					// For -1, climbs until the host above is a site, which gives the top-level
					// channel containing the current one.
					while(true){
						if(channelOrSite.getHost().isSite())
							break;
						channelOrSite=channelOrSite.getHost();
					}
					return channelOrSite;
			}
			else
			{
				// 其他情况，如果不为保留关键字，直接查名称
				nHashcode = sName.hashCode();			
			}
		}
		else
		{
			// An empty or missing ID means SITE for the cached-column tag and OWNER otherwise.
			nHashcode = _bIsFromAllCataTag?2545479:75627155;
		}
		if(nHashcode != 2545479 && nHashcode != 75627155 && nHashcode != -1942094678)
		{// 按照名字查找
			// The name lookup uses the trimmed ID in its original case, within the root folder's
			// id.
			return Channel.findByName(_root.getId(), _sName);
		}
		else 
		{
			// 回溯
			BaseChannel channelOrSite = null;
			channelOrSite = getCurrChannelOrSite(_upperHost);
			if(channelOrSite == null)
				return null;
			switch(nHashcode)
			{
				case 2545479:
					// SITE gives the site itself or the channel's site, OWNER gives the current
					// host, and PARENT gives the host unless the current node is already a site.
					return channelOrSite.isSite() ? channelOrSite : channelOrSite.getSite();
				case 75627155:
					return channelOrSite;
				case -1942094678:
					return channelOrSite.isSite() ? channelOrSite : channelOrSite.getHost();					
				default:
					return Channel.findByName(_root.getId(), _sName);
			}
		}
	}
	
	/**
	 * 获取当前HOST的站点或频道
	 * @param _upperHost 上一级节点
	 * @return 查找到的站点或者频道
	 * @throws WCMException
	 */
	private static BaseChannel getCurrChannelOrSite(IPublishElement _upperHost) throws WCMException{
		BaseChannel channelOrSite = null;
		try 
		{
			// A folder is unwrapped directly, and any other element through its folder. A
			// substance that is not a channel or site raises error 10.
			if(_upperHost instanceof IPublishFolder)
				channelOrSite = (BaseChannel)_upperHost.getSubstance();
			else 
				channelOrSite =(BaseChannel)_upperHost.getFolder().getSubstance();
			return channelOrSite;
		} catch (ClassCastException ex)
		{
			throw new WCMException(10,"Upper host must be a channel or a site!");
		}
	}
	
	public static Document findDocumentHost(PublishTagContext _context) throws WCMException
	{
		IPublishElement publishElement = _context.getUpperHost();
		// Only a published document element qualifies. Anything else adds a warning and returns
		// null.
		if(!(publishElement instanceof PublishContentDocumentImpl))
		{
			_context.addWarning(I18NMessage.get(WCMTagParserHelper.class, "WCMTagParserHelper.label10","当前UpperHost不是Document！"));
			return null;
		}
		PublishContentDocumentImpl documentImpl = (PublishContentDocumentImpl)publishElement;
		return (Document)documentImpl.getSubstance();
	}
}
