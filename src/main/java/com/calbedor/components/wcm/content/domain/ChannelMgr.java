/*
 * Manages sites and channels, which share the BaseChannel type: it looks them up by name, path,
 * status or parent, and it saves, soft-deletes, drops, restores, moves and reorders them. Lookups
 * build a WCMFilter with a fixed SQL condition and sort order, merge the caller's filter into it,
 * and open the objects as the current login user from ContextHelper. Saves run a type-specific
 * check before insert or update. Delete, restore and the site fix-up after a move recurse through
 * child channels, while moves work out a new parent, site and order and then go through save.
 * Status 0 marks live rows and -1 marks rows in the recycle bin.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.LockerMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.IChildrenMgr;
import com.calbedor.components.wcm.content.persistent.Replace;
import com.calbedor.components.wcm.content.persistent.Replaces;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ChannelMgr
{
	private static Logger m_oLogger = Logger.getLogger(ChannelMgr.class);
	/**
	 * Placement codes for changeOrder: BEFORE puts the source just above the target's order value
	 * and AFTER gives the source the target's own order value.
	 */
	public static final int ORDER_TYPE_BEFORE = 1;
	public static final int ORDER_TYPE_AFTER = -1;
	
	/**
	 * 根据站点ID和栏目名称取得栏目
	 *  
	 * @return Channel 找到的栏目对象
	 */
	public Channel getChannelByName(int _nSiteId, String _sChnlName)
	{
		return Channel.findByName(_nSiteId, _sChnlName);
	}
	/**
	 * Sites are sorted by SITEORDER descending, so when several sites share a name the one with
	 * the highest order that is not null is returned; null means no match.
	 */
	public WebSite getSiteByName(String _sSiteName,WCMFilter _filter) throws WCMException
	{
		WCMFilter aFilter = new WCMFilter("", "SiteName=?", "SITEORDER desc");
		aFilter.addSearchValues(_sSiteName);
		aFilter.mergeWith(_filter);
		WebSites objs = WebSites.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
		int nSize = objs.size();
		for(int i=0;i<nSize;i++)
		{
			WebSite obj = (WebSite)objs.getAt(i);
			if(obj!=null)
				return obj;
		}
		return null;
	}
	/**
	 * 通过栏目路径获取栏目对象
	 * @param _sPath 路径，规则：“/站点名/{子栏目}/栏目名”
	 * @return Channel 如果路径能找到对应的栏目，将会返回该栏目的对象；否则，返回 null
	 */
	public Channel getChannelByPath(String _sPath)throws WCMException
	{
		//  根据“/”分割字符串
		if(CMyString.isEmpty(_sPath))
		{
			return null;
		}
		// Backslashes become slashes so both separators work; for "/news/local/sports" the split
		// gives ["", "news", "local", "sports"], and leading empty elements are skipped when the
		// site name is found.
		String[] paths = _sPath.replace('\\','/').split("/");
		// ①  获取第一个有效元素，将其作为SiteName
		int nIndex = 0; 
		String sSiteName = null;
		for(nIndex = 0; nIndex < paths.length; nIndex++)
		{
			if (!CMyString.isEmpty(paths[nIndex]))
			{
				sSiteName = paths[nIndex];
				break;
			}
		}
		if(CMyString.isEmpty(sSiteName))
		{
			return null;
		}
		// ②  根据SiteName查询Site
		WebSite site = this.getSiteByName(sSiteName,null);
		if(site==null)
		{
			if(m_oLogger.isDebugEnabled())
			{
				m_oLogger.debug("指定的站点["+sSiteName+"]没有找到!");
			}
			return null;
		}
		// ③ 获取最后一个有效元素，将其作为ChnlName
		String sChnlName = null;
		for(int i=paths.length-1;i>nIndex;i--)
		{
			if(!CMyString.isEmpty(paths[nIndex]))
			{
				sChnlName = paths[i];
				break;
			}
		}
		if(CMyString.isEmpty(sChnlName))
		{
			return null;
		}
		// ④ 根据SiteId和ChnlName查询Channel
		return this.getChannelByName(site.getId(),sChnlName);
	}

	/**
	 * 取得站点下指定类型的栏目
	 * 
	 * @param _nSiteId 站点ID
	 * @param _nChannelType 栏目类型，-1表示不限类型
	 * @param _bIncludingDeletedChannel 是否包含已删除的栏目
	 * 
	 * @return Channels 栏目的集合
	 */
	public Channels getChannels(int _nSiteId,int _nChannelType, boolean _bIncludingDeletedChannel) throws WCMException
	{
		// Builds the condition piece by piece, for example type 3 without deleted channels gives
		// "ChnlType=3 and Status=0", and type -1 with deleted channels gives an empty condition,
		// which selects every channel of the site.
		String sWhere = (_nChannelType == -1) ? "" : "ChnlType="+_nChannelType;

		if ( !_bIncludingDeletedChannel)
		{
			if (sWhere.length() != 0)
			{
				sWhere += " and ";
			}
			sWhere += "Status=0";
		}
		WCMFilter aFilter = new WCMFilter("",sWhere,"");				
		// 返回栏目的结果集合
		return this.getChannels(_nSiteId,aFilter);
	}

	/**
	 * 取得站点下满足过滤条件的栏目(按栏目顺序递减)
	 * 
	 * @param _nSiteId 站点ID
	 * @param _filter 过滤条件
	 * @return Channels 栏目的集合
	 */
	public Channels getChannels(int _nSiteId, WCMFilter _filter) throws WCMException
	{
		// The site restriction and the descending CHNLORDER sort are fixed, and the caller's
		// filter, which may be null, is merged on top of them.
		WCMFilter aFilter = new WCMFilter("", "SiteId=" + _nSiteId, "CHNLORDER desc");
		aFilter.mergeWith(_filter);
		return Channels.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}

	/**
	 * 取得站点／栏目下已经被删除的子栏目(按栏目的类型、顺序递减)
	 * 
	 * @param _oChannel 站点／父栏目
	 * @param _chnlFilter 过滤条件
	 * @return 已经标识为删除状态的子栏目，返回栏目的集合
	 */
	public Channels getRecycleChannels(BaseChannel _oChannel,WCMFilter _chnlFilter)
		throws WCMException
	{
		if (_oChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label1", "无效的站点或栏目对象,无法取得其子栏目."));
		}

		// Status -1 selects channels in the recycle bin. For a site this matches deleted channels
		// at any depth in it, and for a channel only its direct children.
		String sWhere = "Status=-1";
		if (_oChannel.isSite())
		{
			sWhere += " and SiteId=" + _oChannel.getId();
		}
		else
		{
			Channel currChannel = (Channel) _oChannel;
			sWhere += " and ParentId=" + currChannel.getId() + " and SiteId=" + currChannel.getSiteId();
		}
		// Sorting by type before order groups the recycled channels by channel type.
		WCMFilter aFilter = new WCMFilter("",sWhere,"ChnlType desc,ChnlOrder desc");		
		aFilter.mergeWith(_chnlFilter);
		Channels channelobjs = Channels.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
		return channelobjs;
	}

	/**
	 * Returns the direct children of a site or channel. A site's children are the channels with
	 * ParentId 0, and the query is always limited to the owning site by delegating to getChannels.
	 */
	public CMSBaseObjs getChildren(
		BaseChannel _oChannel,
		int _nChannelType,
		boolean _bIncludingDeletedChannel,
		WCMFilter _filter)
		throws WCMException
	{
		//父对象
		if (_oChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label2", "无效的站点/父栏目,无法获取它的子栏目!"));
		}
		String sWhere = "ParentId=" + (_oChannel.isSite() ? 0 : _oChannel.getId());
		if ( _nChannelType != -1)
		{
			sWhere += (" and ChnlType=" + _nChannelType);
		}
		if ( !_bIncludingDeletedChannel)
		{
			sWhere += " and Status=0";
		}
		WCMFilter aFilter = new WCMFilter("",sWhere,"");				
		aFilter.mergeWith(_filter);
		// A channel does not carry its own id as the site id, so the owning site id is taken from
		// the channel.
		int nSiteId = (_oChannel.isSite()) ? _oChannel.getId() : ((Channel) _oChannel).getSiteId();
		return  this.getChannels(nSiteId,aFilter);
	}

	/**
	 * 在保存栏目对象之前进行数据检测
	 * @param _currChannel 要检的对象
	 * @throws WCMException
	 */
	private BaseChannel prepareSaveChannel(Channel _currChannel) throws WCMException
	{
		// An empty description defaults to the channel name.
		if (_currChannel.getDesc() == null || _currChannel.getDesc().length() == 0)
		_currChannel.setDesc(_currChannel.getName());
		//在增加模式，或者，将栏目类型修改为书生表单栏目时，验证书生表单模板文件是否可用
		if ( !_currChannel.isAddMode() && _currChannel.getNewPropertyAsInt("CHNLTYPE",0) 
		!= 12
		|| _currChannel.isAddMode() && _currChannel.getType() != 12)
		{
			return _currChannel;
		}

		//判断书生表单文件是否存在
		String sName = "";
		// In edit mode the pending file name is checked rather than the stored one, so a change of
		// template is validated before it is written.
		if(_currChannel.isAddMode()) 
			sName = _currChannel.getSureFormFileName();
		else
			sName = _currChannel.getNewSureFormFileName();
			
		if (sName == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label3", "书生表单栏目必须先设置书生模板文件才能继续保存！"));
		}
		FilesMan filesman = FilesMan.getFilesMan();
		if(!filesman.fileExists(sName))
		{
			throw new WCMException(
					50,
					I18NMessage.get(ChannelMgr.class,"ChannelMgr.label4", "书生表单文件（")
						+ sName 
						+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label5", "）在服务器上无法找到，请先上传到服务器上再保存！"));		
		}
		else
		{
			String FileExt = CMyFile.extractFileExt(sName);
			// The extension is compared in upper case, so "form.sef" and "FORM.SEF" both pass.
			if(!FileExt.toUpperCase().equals("SEF"))
			{
				throw new WCMException(
					10,
					I18NMessage.get(ChannelMgr.class,"ChannelMgr.label6", "目前只接收sef格式的书生表单文件，您提交的文件（")
					+ sName
					+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label7", "）格式无效！"));
			}
			// A file with the "U0" flag is copied to a "W0" file, and the channel is pointed at
			// the copy's name. Any file that still lacks the "W0" flag only logs a warning and
			// does not stop the save.
			if("U0".equals(filesman.getFileFlag(sName)))
			{
				sName = filesman.copyWCMFile(sName, "W0");//保存的模板会直接存放到WebPic
				_currChannel.setSureFormFile(sName);
			}
			if(!"W0".equals(filesman.getFileFlag(sName)))
			{
				ChannelMgr.m_oLogger.warn(I18NMessage.get(ChannelMgr.class,"ChannelMgr.label8", "书生表单文件不在WebPic目录下，可能会产生异常！"));
			}
		}
		return _currChannel;
	}
	private BaseChannel prepareSaveSite(WebSite _currSite) throws WCMException
	{
		// In add mode a site without an explicit ParentId property gets its current parent id set
		// as one.
		if(_currSite.isAddMode() || _currSite.isChangeProperty("SITEORDER"))
		{
			if(_currSite.isAddMode())
			{				
				if( ! _currSite.containsProperty("ParentId"))
					_currSite.setParent(_currSite.getParentId());
			}
		}
		return _currSite;
	}
	private BaseChannel prepareSaveBaseChannel(BaseChannel _currBaseChannel) throws WCMException
	{
		if (_currBaseChannel.isSite())
		{
			_currBaseChannel = prepareSaveSite((WebSite)_currBaseChannel);
		}
		else
		{
			_currBaseChannel = prepareSaveChannel((Channel)_currBaseChannel);			
		}
		return _currBaseChannel;
	}
	/**
	 * 修改BaseChannel对象
	 * @param _currBaseChannel 要修改的BaseChannel对象
	 * @return BaseChannel
	 * @throws WCMException
	 */
	private BaseChannel updateBaseChannel(BaseChannel _currBaseChannel)	throws WCMException
	{
		if (_currBaseChannel.isSite())
		{
			_currBaseChannel.update(ContextHelper.getLoginUser());
		}
		else
		{
			Channel currChannel = (Channel) _currBaseChannel;
			currChannel.update(ContextHelper.getLoginUser());
		}
		return _currBaseChannel;
	}

	/**
	 * 保存站点或者栏目的数据。<br>
	 * 新增/编辑站点或者栏目 <br>
	 * 
	 * @param _oChannel 站点/栏目对象
	 * 
	 * @return BaseChannel 对象
	 */
	public BaseChannel save(BaseChannel _oChannel)	throws WCMException
	{
		// The returned object is not used because the preparation changes the passed object in
		// place.
		prepareSaveBaseChannel(_oChannel);

		if (_oChannel.isAddMode())
		{
		    // Add mode decides between insert and update, so a new object must still be in add
		    // mode when it gets here.
		    _oChannel.insert(ContextHelper.getLoginUser());//这句话以后，_oChannel的id会设置为插入的id号
		}
		else
		{
			_oChannel = updateBaseChannel(_oChannel);
		}
		return _oChannel;
	}

	/**
	 * 删除子栏目数据。
	 * 
	 * @param _oChannel 待删除子栏目的站点/栏目
	 * @param _bDrop 是否物理删除，true：物理删除；false：逻辑删除
	 */
	private void deleteChildren(BaseChannel _oChannel, boolean _bDrop) throws WCMException
	{
		List childChannels = null;
		// Physical deletion removes the whole subtree because each dropped row goes from the
		// table. Soft deletion marks only the direct children here, and their own children are
		// marked when delete recurses into them.
		if (_bDrop)
		{
			//若是物理删除需要删除的是所有下级包含的栏目
			childChannels = _oChannel.getAllChildren(this.getLoginUser());
		}
		else
		{
			//若是软删除仅仅是在本级标记
			childChannels = _oChannel.getChildren(this.getLoginUser());
		}
		for (int i = 0; i < childChannels.size(); i++)
		{
			Channel subChannel = (Channel) childChannels.get(i);
			if (subChannel != null)
			{
				// Children are deleted as system-notified, which skips the locked-document check
				// already done for the top object and records a different deleted flag on them.
				delete(subChannel, _bDrop, true);
			}
		}
	}

	/**
	 * 取得该栏目的上级栏目
	 * 
	 * @param _oChannel 栏目对象
	 * 
	 * @return BaseChannel 返回该栏目的上级栏目或站点对象
	 */
	public BaseChannel getHost(BaseChannel _oChannel) throws WCMException
	{
		if (_oChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label9", "无效的栏目对象,无法取得父栏目"));
		}
		if (_oChannel.isSite())
		{
			return _oChannel;
		}
		else
		{
			// Parent id 0 means a top-level channel, whose host is the site itself.
			int nParentId = ((Channel) _oChannel).getParentId();
			if (nParentId == 0)
			{
				return _oChannel.getSite();
			}
			else
			{
				return Channel.findById(nParentId);
			}
		}
	}

	/**
	 * 恢复站点/栏目
	 * 
	 * @param _oChannel 站点／栏目
	 */
	public void restore(BaseChannel _oChannel) throws WCMException
	{
		restore(_oChannel, false);
	}

	/**
	 * 恢复站点/栏目
	 * 
	 * @param _oChannel 站点／栏目
	 * @param _bSystemNotifyRestore 是否为系统通知的恢复(为false时同时恢复父栏目)
	 */
	public void restore(BaseChannel _oChannel, boolean _bSystemNotifyRestore) throws WCMException
	{
		if (_oChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label10", "无效的站点/栏目对象,无法恢复!"));
		}
		// Only deleted objects are restored. A live object skips straight to the parent walk
		// below, so restoring a live channel can still restore deleted ancestors.
		if (_oChannel.isDeleted())
		{
			//被删除的对象不能保证加锁状态，所以需要检查是否可恢复
			_oChannel.canEdit(this.getLoginUser());
			//更新状态
			boolean bCanRestore = _oChannel.restore(_bSystemNotifyRestore);
			//恢复失败时释放锁
			if (!bCanRestore)
			{
				// When the object declines to be restored the lock taken by canEdit is released
				// and nothing else changes; children and parents are left as they are.
				_oChannel.cancelUpdate(this.getLoginUser());
				return;
			}
			// Children are restored before the operator fields are written, each as
			// system-notified so they do not walk back up to this parent.
			restoreChildren(_oChannel);
			//恢复成功后记录操作人信息
			_oChannel.setOperUser(ContextHelper.getLoginUser());
			_oChannel.setOperTime();
			_oChannel.update(ContextHelper.getLoginUser());
		}
		// A user-started restore walks up one channel at a time, for example c3 under c2 under c1
		// under a site restores c2, then c1, and stops when the host is the site.
		if (!_bSystemNotifyRestore && !_oChannel.isSite())
		{
			//非系统通知的恢复需同时恢复父栏目
			BaseChannel parent = _oChannel.getHost();
			//当本栏目的父栏目是站点的时候，以上取得的父栏目信息实际为站点
			if (parent.isSite())
			{
				return;
			}
			//递归调用响应父栏目恢复
			restore(parent, false);
		}
	}

	/**
	 * 恢复子栏目
	 * 
	 * @param _oChannel 待恢复子栏目的父站点/栏目
	 * @exception WCMException 恢复过程中可能出现的异常
	 */
	private void restoreChildren(BaseChannel _oChannel) throws WCMException
	{
		// Takes all descendants, and each restore call also restores that child's own descendants.
		List childChannels = _oChannel.getAllChildren(this.getLoginUser());
		for (int i = 0; i < childChannels.size(); i++)
		{
			Channel currChannel = (Channel) childChannels.get(i);
			if (currChannel != null)
			{
				restore(currChannel, true);
			}
		}
	}

	/**
	 * 删除/物理删除一个站点/栏目。删除站点/栏目时将同时删除该站点/栏目下的子栏目
	 * 
	 * @param _oChannel 待删除站点/栏目
	 * @param _bDrop true：物理删除 ；false：逻辑删除
	 */
	public void delete(BaseChannel _oChannel, boolean _bDrop) throws WCMException
	{
		delete(_oChannel, _bDrop, false);
	}

	private void delete(BaseChannel _oChannel, boolean _bDrop, boolean _bSystemNotifyDelete)
		throws WCMException
	{
		if (_oChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label11", "无效的站点/栏目对象,无法进行删除操作!"));
		}

		// Delete order is: lock check, locked-document check, children, then the object itself. A
		// failure in any step stops the later steps.
		User user = getLoginUser();

			if (!_oChannel.canEdit(user)){
				throw new WCMException(1013,
					I18NMessage.get(ChannelMgr.class,"ChannelMgr.label12", "对象已被[")
					+ _oChannel.getLockerUser()
					+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label13", "锁定,用户[")
					+ user.getName()
					+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label14", "]无法对锁定对象进行操作!"));
			}
		//非系统通知的删除，需先检查栏目下是否有被锁定的文档
		if (!_bSystemNotifyDelete)
		{
			// Only the top object of a delete is checked; the cascaded calls skip it because this
			// check already covers the channel and its direct children.
			assertNoContentInFolderInEdit(user, _oChannel);
		}
		try
		{
			//删除子栏目
			deleteChildren(_oChannel, _bDrop);
		}
		catch (WCMException ex)
		{
			m_oLogger.debug("Failed to delete children", ex);
			// A child failure is wrapped with code 1100 and the cause kept, and the parent is then
			// neither marked nor dropped.
			throw new WCMException(
				1100,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label15", "删除子栏目失败!"),
				ex);
		}
		if (!_bDrop)
		{ // 逻辑删除,标识为删除状态
			//记录删除标识
			_oChannel.setDeleted(_bSystemNotifyDelete);
			//记录操作人和操作时间
			_oChannel.setOperUser(user);
			_oChannel.setOperTime();
			_oChannel.update(user);//修改state状态为已删除状态
		}
		else
		{
			_oChannel.delete(user);//根据底层标准类型调用对象的删除方法进行数据表中的真正删除
			//若是栏目则需要删除该栏目的替换型信息
			if(!_oChannel.isSite())
				deleteReplaceAfterDropChnl(_oChannel);
		}
	}
	//删除替换型
	private void deleteReplaceAfterDropChnl(BaseChannel _oChannel) throws WCMException
	{
		ReplaceMgr m_oReplaceMgr = (ReplaceMgr) DreamFactory.createObjectById("ReplaceMgr");
		try
		{
			if(_oChannel.isSite())
				return;
			// Passing a null filter asks for all replace entries of the channel, and each is
			// deleted one at a time.
			Replaces replaces = m_oReplaceMgr.getReplaces((Channel)_oChannel, null);
			Replace currReplace = null;
			for (int i = 0; i < replaces.size(); i++)
			{
				currReplace = (Replace) replaces.getAt(i);
				m_oReplaceMgr.delete(currReplace);
			}
		}
		catch (WCMException ex)
		{
			throw new WCMException(
				1100,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label41", "彻底删除栏目后清除栏目的替换内容失败."),
				ex);
		}
	}


	/**
	 * 判断给定的站点或栏目(包括其直接子栏目)中是否有文档被锁定
	 * 
	 * @param _user 当前用户
	 * @param _siteOrChnl 站点对象或栏目的对象
	 * @exception WCMException 有被锁定的文档时抛出，异常信息中列出这些文档及其锁定人
	 */
	private void assertNoContentInFolderInEdit(User _user, BaseChannel _siteOrChnl) throws WCMException
	{
		LockerMgr manager = (LockerMgr)DreamFactory.createObjectById("LockerMgr");

		// The locked document ids come back as a string that is put straight into an IN list; an
		// empty string means nothing is locked, and the query is skipped.
		String sDocumentIds = manager.getLockedObjIds(Document.OBJ_TYPE);
		if(sDocumentIds.length()==0)
			return;
		//判断指定站点/栏目下的文档是否被锁定
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("DOCID");
			sqlBuffer .append(" IN (")
					  .append(sDocumentIds)
					  .append(") AND ");
			// Builds a correlated subquery; for channel 7 the condition ends
			// "...WCMDOCUMENT.DocChannel=WCMCHANNEL.CHANNELID AND (CHANNELID=7 OR ParentId=7))",
			// so documents in the channel and in its direct children count. For a site, any
			// channel with that SiteId counts.
			sqlBuffer.append("EXISTS (")
						.append("SELECT ")
						.append("CHANNELID")
						.append(" FROM ")
						.append("WCMCHANNEL")
						.append(" WHERE ")
						.append("WCMDOCUMENT").append(".").append("DocChannel")
						.append("=")
						.append("WCMCHANNEL").append(".")
						.append("CHANNELID").append(" AND ");
			if(_siteOrChnl.isSite())
				sqlBuffer.append("SiteId=")
						.append(_siteOrChnl.getId())
						.append(")");
			else
				sqlBuffer.append("(")
						.append("CHANNELID")
						.append("=").append( _siteOrChnl.getId())
						.append(" OR ")
						.append("ParentId")
						.append("=")
						.append(_siteOrChnl.getId())
						.append("))");
			
			// Only the id and title columns are loaded, since the documents are used just to build
			// the error message.
			String select = "DOCID, DocTitle";
			WCMFilter aFilter = new WCMFilter("",sqlBuffer.toString(),"",select);
			
			
			Documents documents = Documents.openWCMObjs(_user,aFilter);
			if(documents.isEmpty()==true)
				return;//没有被锁定的文档
			// The buffer is reused to build the message, which lists each locked document and its
			// locker on its own line.
			sqlBuffer.setLength(0);
			if(_siteOrChnl.isSite())
				sqlBuffer.append(I18NMessage.get(ChannelMgr.class,"ChannelMgr.label16", "站点下的"));
			else
				sqlBuffer.append(I18NMessage.get(ChannelMgr.class,"ChannelMgr.label17", "栏目下的"));
			for (int i = 0; i < documents.size(); i++)
			{
				Document document = (Document) documents.getAt(i);
				if (document != null)
				{
					sqlBuffer.append("\n[").append(document);
					sqlBuffer.append(I18NMessage.get(ChannelMgr.class,"ChannelMgr.label18", "]被[")).append(document.getLockerUser());
					sqlBuffer.append(I18NMessage.get(ChannelMgr.class,"ChannelMgr.label19", "]锁定!"));
				}
			}
			throw new WCMException(1100,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label20", "不能删除!因为:\n") + sqlBuffer);
		}

	private void moveToAsChild(Channel _fromBaseChannel, BaseChannel _toBaseChannel)
		throws WCMException
	{
		// Validation runs before the lock check, so a name clash is reported even for a locked
		// channel.
		validateMoveToAsChild(_fromBaseChannel, _toBaseChannel);

		// The old site is captured before the move so the code can tell afterwards whether
		// descendants need a new site id.
		WebSite oldSite = _fromBaseChannel.getSite();
		//源栏目被锁定时不允许移动
		if (!_fromBaseChannel.canEdit(ContextHelper.getLoginUser()))
		{
			throw new WCMException(
				1013,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label21", "栏目对象[")
					+ _fromBaseChannel.getName()
					+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label22", "]已被用户[")
					+ _fromBaseChannel.getLockerUserName()
					+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label23", "]锁定，暂时不能移动！"));
		}

		try
		{
			// 在移动一个栏目之前，应将其PublishConfig中的DataPath改为在目标栏目中不重复的路径
			changeDataPathOnMoveAsChild(_fromBaseChannel,_toBaseChannel);
			
			ArrayList listParameters = new ArrayList(1);
			// The target key is the one bound parameter: it is compared with SiteId for a site
			// target and with ParentId for a channel target.
			listParameters.add(_toBaseChannel.getKey());
			if (_toBaseChannel.isSite())
			{
				_fromBaseChannel.setParent(0);
				_fromBaseChannel.setSite(_toBaseChannel.getId());
				//把该栏目移到所移入站点的第一个位置
				final String SQL_QUERY_LAST_ORDER =
					"select min(ChnlOrder) from WCMChannel where ParentId=0 and SiteId=?";
				// The moved channel gets the smallest ChnlOrder currently used by its new
				// siblings.
				_fromBaseChannel.setOrder(
					DBManager.getDBManager().sqlExecuteQuery(
						SQL_QUERY_LAST_ORDER,
						listParameters,
						-1));
			}
			else
			{
				_fromBaseChannel.setParent(_toBaseChannel.getId());
				_fromBaseChannel.setSite(((Channel) _toBaseChannel).getSiteId());
				//把该栏目移到所移入栏目的第一个位置。
				final String SQL_QUERY_LAST_ORDER =
					"select min(ChnlOrder) from WCMChannel where ParentId=?";
				_fromBaseChannel.setOrder(
					DBManager.getDBManager().sqlExecuteQuery(
						SQL_QUERY_LAST_ORDER,
						listParameters,
						-1));
			}
			// Save goes through the usual checks and updates the channel, since it already exists.
			save(_fromBaseChannel);
		}
		catch (WCMException ex)
		{
			// Business errors keep their message in the wrapper, while any other exception is
			// wrapped with only the generic move-failed text.
			throw new WCMException(
				1100,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label24", "移动栏目失败！") + ex.getMyMessage(),
				ex);
		}
		catch (Exception ex)
		{
			throw new WCMException(
				1100,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label24", "移动栏目失败！"),
				ex);
		}
		//判断新旧站点是否变化
		if (oldSite.getId() != _fromBaseChannel.getSiteId())
		{
			//栏目迁移后同步修改其下属子孙栏目的站点
			setChnlSite(_fromBaseChannel);
		}
	}

	/**
	 * 将栏目移动成为另一栏目的子栏目时校验源栏目和目标栏目是否合法
	 */
	private void validateMoveToAsChild(BaseChannel _fromBaseChannel, BaseChannel _toBaseChannel)
		throws WCMException
	{
		if (_fromBaseChannel.isSite())
		{
			return;
		}

		// Channel names must be unique within a site, as findByName searches by site id and name,
		// so a move across sites is refused when the target site already has the name.
		if (_fromBaseChannel.getSite().getId() != _toBaseChannel.getSiteId())
		{
			//跨站点移动时，目标站点下不能有同名栏目
			Channel channel =
				Channel.findByName(_toBaseChannel.getSiteId(), _fromBaseChannel.getName());
			if (channel != null)
			{
				throw new WCMException(
					10,
					_toBaseChannel
						+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label25", "下已存在名称为[")
						+ _fromBaseChannel.getName()
						+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label26", "]的栏目,栏目不允许重名!"));
			}
		}
	}

	/*
	 * 设置栏目的SiteId 
	 */
	private void setChnlSite(Channel _currChannel) throws WCMException
	{
		if (_currChannel == null)
		{
			return;
		}
		int nNewSiteId = _currChannel.getSiteId();
		// Walks the subtree depth first: each direct child is locked, given the new site id and
		// saved, and then its own children are handled.
		List aChannels = _currChannel.getChildren(this.getLoginUser());
		Channel aChnl = null;
		if (aChannels == null || aChannels.isEmpty())
		{
			return;
		}
		for (int i = 0; i < aChannels.size(); i++)
		{
			aChnl = (Channel) aChannels.get(i);
			if (aChnl != null)
			{
				try
				{
					aChnl.canEdit(ContextHelper.getLoginUser());
					aChnl.setSite(nNewSiteId);
					save(aChnl);
				}
				catch (Exception ex)
				{
					m_oLogger.debug(
						I18NMessage.get(ChannelMgr.class,"ChannelMgr.label27", "修改栏目站点属性时发生错误，有栏目【") + aChnl.getId()
							+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label28", "】没有更新：") + ex.toString());
					// The first failure stops the walk with code 1100, so the descendants already
					// saved keep the new site id and the rest keep the old one.
					throw new WCMException(
						1100,
						I18NMessage.get(ChannelMgr.class,"ChannelMgr.label27", "修改栏目站点属性时发生错误，有栏目【") + aChnl.getId()
							+ I18NMessage.get(ChannelMgr.class,"ChannelMgr.label29", "】没有更新"),
						ex);
				}
				setChnlSite(aChnl);
			}
			else
			{
				m_oLogger.error(
					I18NMessage.get(ChannelMgr.class,"ChannelMgr.label30", "从栏目集合中取出了一个空的栏目！setChnlSite"));
			}
		}
	}

	/**
	 * 取得系统中的站点
	 * 
	 * @param _filter 过滤条件
	 * @param _bIncludeDel 是否包含已删除的站点
	 * @return WebSites 站点的集合
	 * @exception WCMException 取得站点过程中发生的异常
	 */
	public WebSites getWebSites(WCMFilter _filter, boolean _bIncludeDel)
		throws WCMException
	{
		// Reads from WCMWEBSITE sorted by SiteOrder. The caller's filter merged afterwards may add
		// to or override the Status=0 restriction.
		WCMFilter aFilter =
			new WCMFilter("WCMWEBSITE", "", "SiteOrder", "SiteId");

        if( ! _bIncludeDel)
            aFilter.setWhere("Status=0");
		aFilter.mergeWith(_filter);
        try
        {
            return WebSites.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
        }
        catch(WCMException ex)
        {
            // 发生错误直接退出
            m_oLogger.debug(
                I18NMessage.get(ChannelMgr.class,"ChannelMgr.label31", "获取系统中所有的站点失败:") + ex.getStackTraceText());
            throw new WCMException(
                1100,
                I18NMessage.get(ChannelMgr.class,"ChannelMgr.label32", "获取系统中所有的站点失败"),
                ex);
        }
	}

	/**
	 * 将栏目移动到指定的站点或栏目
	 * 
	 * @param _fromChannel 源“栏目”
	 * @param _toSiteOrChannel 目标站点或栏目
	 * @param _nMoveToType 移动的方式，1：成为其子栏目
	 */
	public void moveTo(
		Channel _fromChannel,
		BaseChannel _toSiteOrChannel,
		int _nMoveToType)
		throws WCMException
	{
		// Dispatches on the runtime kind of the target so that the site or channel rules apply.
		if (_toSiteOrChannel.isSite())
		{
			moveTo(_fromChannel, (WebSite) _toSiteOrChannel, _nMoveToType);
		}
		else
		{
			moveTo(_fromChannel, (Channel) _toSiteOrChannel, _nMoveToType);
		}
	}

	/**
	 * 将栏目移动到指定的站点
	 * 
	 * @param _fromChannel 源“栏目”
	 * @param _toWebSite 目标站点
	 * @param _nMoveToType 移动的方式，1：成为其子栏目；0：不支持
	 */
	public void moveTo(Channel _fromChannel, WebSite _toWebSite, int _nMoveToType)
		throws WCMException
	{
		validateChnl2Site(_fromChannel, _toWebSite, _nMoveToType);
		//成为其子栏目
		if (_nMoveToType == 1)
		{
			moveToAsChild(_fromChannel, _toWebSite);
		}
	}

	private void validateChnl2Site(
		Channel _fromChannel,
		WebSite _toWebSite,
		int _nMoveToType)
		throws WCMException
	{
		//暂不允许成为兄弟栏目
		if (_nMoveToType == 0)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label33", "目前暂时不支持将栏目移动成为站点！"));
		}
		//源栏目不能为空
		if (_fromChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label34", "欲移动的栏目为空！"));
		}
		//目标站点不能为空
		if (_toWebSite == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label35", "目标站点为空！"));
		}
	}

	/**
	 * 将栏目移动到指定的栏目
	 * 
	 * @param _fromChannel 源“栏目”
	 * @param _toChannel 目标栏目
	 * @param _nMoveToType 移动的方式，1：成为其子栏目；其他：成为其兄弟栏目
	 */
	public void moveTo(
		Channel _fromChannel,
		Channel _toChannel,
		int _nMoveToType)
		throws WCMException
	{
		validateChnl2Chnl(_fromChannel, _toChannel);
		//成为其子栏目
		if (_nMoveToType == 1)
		{
			moveToAsChild(_fromChannel, _toChannel);
		}
		//成为其兄弟栏目
		else
		{
			moveToAsBrother(_fromChannel, _toChannel);
		}
	}

	private void validateChnl2Chnl(
		Channel _fromChannel,
		Channel _toChannel)
		throws WCMException
	{
		//源栏目不能为空
		if (_fromChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label34", "欲移动的栏目为空！"));
		}
		//目标栏目不能为空
		if (_toChannel == null)
		{
			throw new WCMException(
				10,
				I18NMessage.get(ChannelMgr.class,"ChannelMgr.label36", "目标栏目为空！"));
		}
	}

	/**
	 * 将栏目移动成为另一栏目的兄弟栏目
	 */
	private void moveToAsBrother(Channel _fromBaseChannel, BaseChannel _toBaseChannel)
		throws WCMException
	{
		//成为目标栏目的兄弟栏目，即移动成为目标栏目父对象的子栏目
		BaseChannel toParent = null;
		// A target with parent id 0 sits directly under its site, so becoming its sibling means
		// moving to the top level of that site.
		if (_toBaseChannel.getParentId() == 0)
		{
			if (_toBaseChannel.getSite() == null)
			{
				throw new WCMException(
					10,
					I18NMessage.get(ChannelMgr.class,"ChannelMgr.label37", "目标站点为空，无法移动！"));
			}
			toParent = _toBaseChannel.getSite();//成为站点头栏目的兄弟栏目即移入站点作为子栏目
		}
		else
		{
			toParent = Channel.findById(_toBaseChannel.getParentId());
			if (toParent == null)
			{
				throw new WCMException(
					10,
					I18NMessage.get(ChannelMgr.class,"ChannelMgr.label38", "目标栏目为空，无法移动！"));
			}
		}
		// A sibling move reuses the child move under the target's parent, so the moved channel
		// takes its order from that parent's smallest order value, not from a place next to the
		// target.
		moveToAsChild(_fromBaseChannel, toParent);
	}

	protected DBManager getDBManager() throws WCMException
	{
		// Returns the shared manager only when it exists and has been started, and throws a
		// configuration error otherwise.
		DBManager currDBManager = DBManager.getDBManager();
		if (currDBManager != null && currDBManager.isStarted())
		{
			if (!currDBManager.isStarted())
			{
				throw new WCMException(
					10,
					I18NMessage.get(ChannelMgr.class,"ChannelMgr.label40", "DBManaer没有启动！"));
			}
			return currDBManager;
		}
		throw new WCMException(
			10,
			I18NMessage.get(ChannelMgr.class,"ChannelMgr.label39", "DBManaer配置不正确！"));
	}
	public com.calbedor.components.wcm.content.persistent.WebSites getRecycleSites(WCMFilter _filter)
		throws WCMException
	{
		User user = getLoginUser();
		// Status -1 selects sites in the recycle bin; the caller's filter is merged in after it.
		WCMFilter aFilter = new WCMFilter("","Status=-1","");				
		aFilter.mergeWith(_filter);
		return WebSites.openWCMObjs(user, aFilter);
	}
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

    /**
     * 将一个栏目移动到另一个站点/栏目下作为子栏目时，修改栏目数据路径<br>
     * 参照检查：同一父对象下，数据路径不能相同<br>
     * 所以，在移动一个栏目之前，应将其PublishConfig中的DataPath改为在目标中不重复的路径
     * @param _channel
     */
    private void changeDataPathOnMoveAsChild(Channel _channel, BaseChannel _oNewParent) throws WCMException
    {
        // The channel's publish settings are read through its publish folder wrapper, and the data
        // path is taken from there.
        IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(_channel);
        WCMFolderPublishConfig config = new WCMFolderPublishConfig(folder);
        String sDataPath = config.getDataPath();
        if(CMyString.isEmpty(sDataPath))
        {
            return;
        }
        // 与新父对象下已有的数据路径重复时，通过拼接数字后缀的方式使其不同
        // 此处实际查库验证
        String sNewDataPath = sDataPath;
        // Appends an increasing suffix until the path is free, for example "news" becomes "news_1"
        // and then "news_2" while those are taken under the new parent.
        int k = 1;
        while (existsDataPath(_oNewParent, sNewDataPath))
        {
            sNewDataPath = sDataPath + '_' + k;
            k++;
        }
        // An unchanged path means there was no clash, so nothing is locked or saved.
        if (sNewDataPath.equals(sDataPath))
        {
            return;
        }
        config.setDataPath(sNewDataPath);
        User loginUser = ContextHelper.getLoginUser();
        // The config must be locked for editing by the current user before it can be saved.
        config.canEdit(loginUser);
        config.save(loginUser);
    }

    /**
     * 在新父对象下是否已存在同样的数据路径
     * @param _oNewParent 新的父站点/栏目
     * @return 已存在时返回true
     */
    private boolean existsDataPath(BaseChannel _oNewParent, String _sDataPath) throws WCMException
    {
        if(CMyString.isEmpty(_sDataPath))
        {
            return false;
        }

		// Counts matching rows through FolderId instead of loading objects; any count above zero
		// means the path is taken.
		WCMFilter filter = new WCMFilter("WCMFOLDERPUBLISHCONFIG", "", "", "FolderId");
		String sWhere;
		// Under a site only its top-level channels (ParentId=0) are compared, and under a channel
		// only its direct children are compared.
		if (_oNewParent.isSite()) // 父亲为站点
		{
			sWhere = "DataPath=? and FolderType=? and exists(select WCMChannel.ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ParentId=0 and WCMFOLDERPUBLISHCONFIG.FolderId=WCMChannel.ChannelId)";
		}
		else
		{ // 父亲为栏目
			sWhere =
				" DataPath=? and FolderType=? and exists(select WCMChannel.ChannelId from WCMChannel where WCMChannel.ParentId=? and WCMFOLDERPUBLISHCONFIG.FolderId=WCMChannel.ChannelId)";
		}
		filter.setWhere(sWhere);
		// The values bind to the three placeholders in order: the data path, the folder type 101
		// and the new parent's id.
		filter.addSearchValues(_sDataPath);
		filter.addSearchValues(101);
		filter.addSearchValues(_oNewParent.getId());
		int count = DBManager.getDBManager().sqlExecuteIntQuery(filter);
		return count > 0;
	}

	/**
	 * 在同级栏目间调整栏目顺序
	 * <ul>
	 * <li>参数的合法性校验：两个栏目须属于同一站点、同一父栏目</li>
	 * </ul>
	 * @param _oSrcChannel 源栏目，请务必保证这个栏目来自数据库
	 * @param _oDstChannel 目标栏目，同源栏目要求
	 * @param _nOrderType 原始栏目放到目标栏目的<em>位置</em>
	 */
	public void changeOrder(Channel _oSrcChannel, Channel _oDstChannel, int _nOrderType)
	throws WCMException
	{
		if (_oSrcChannel.getSiteId() != _oDstChannel.getSiteId())
			throw new WCMException("Invalid parameter! siteid");
		if (_oSrcChannel.getParentId() != _oDstChannel.getParentId())
			throw new WCMException("Invalid parameter! parentid");

		ContextHelper.getLoginUser();	
		int nOldOrder = _oSrcChannel.getOrder();
		int nDstOrder = _oDstChannel.getOrder();
		// A source with a higher order than the target moves toward the head of the descending
		// list, so the rows in between shift up by one; otherwise they shift down by one.
		boolean bMoveToAfter = (nOldOrder>nDstOrder); // 向头部移动
		
		int nStartOrder = -1, nEndOrder = -1, nNewOrder = 0;
		switch(_nOrderType)
		{
			// Example: source 5, target 2: the rows ordered 2..4 become 3..5 and the source takes
			// 2. Source 2, target 5: the rows ordered 3..5 become 2..4 and the source takes 5.
			case ORDER_TYPE_AFTER: // (dst, src, ...)
				nNewOrder = nDstOrder;
				if (bMoveToAfter) // 向头部移动
				{
					nStartOrder = nDstOrder; // dst's order is the lowest
					nEndOrder = nOldOrder-1; // src's lower order
				}
				else
				{
					nStartOrder = nOldOrder+1;
					nEndOrder = nDstOrder;
				}
				break;
			// Example: source 5, target 2: the rows ordered 3..4 become 4..5 and the source takes
			// 3, which leaves the target at 2.
			case ORDER_TYPE_BEFORE: // (..., src, dst)
				nNewOrder = nDstOrder+1;
				if (bMoveToAfter) // 向头部移动
				{
					nStartOrder = nDstOrder+1; // dst keeps the lowest order
					nEndOrder = nOldOrder-1;
				}
				else
				{
					nStartOrder = nOldOrder+1;
					nEndOrder = nDstOrder-1;
				}
				break;
			default:
				throw new WCMException("未知的排序方式！[Order=" + _nOrderType + "]");
		}
		
		String sWhere = "ParentId=?"
						+" and ChnlOrder>=?"
						+" and ChnlOrder<=?";
		int[] pParameters = new int[] { _oSrcChannel.getParentId(), nStartOrder, nEndOrder };
		// Shifts every sibling in the range under the same parent in one statement; the site is
		// not in the condition because both channels were checked to share a site and a parent.
		DBManager.getDBManager().sqlExecuteUpdate(pParameters,
					"update WCMChannel"
					+ " set ChnlOrder"
					+ "=ChnlOrder"
						 + (bMoveToAfter ? '+' : '-')
						 + " 1"
					+" where "
					+ sWhere);

		WCMFilter filter = new WCMFilter(null, sWhere, null);
		for (int nParameter : pParameters) {
			filter.addSearchValues(nParameter);
		}
		// Reloads the children that match the same range condition and changes each one's
		// ChnlOrder property by the same step as the SQL update.
		Channels channels = Channels.openWCMObjs(null, filter);
		for (int i = 0; i < channels.size(); i++) {
			Channel child = (Channel) channels.getAt(i);
			if (child != null) {
				child.refreshProperty(
							"ChnlOrder",
							child.getOrder() + (bMoveToAfter ? 1 : -1));
			}
		}

		pParameters = new int[] { nNewOrder, _oSrcChannel.getId() };
		// The source's row is updated separately and last, so the range shift above does not move
		// it.
		DBManager.getDBManager().sqlExecuteUpdate(pParameters,
				"update WCMChannel"
					+ " set ChnlOrder"
					+ "=?"
					+" where "
					+ "ChannelId=?");
		_oSrcChannel.refreshProperty("ChnlOrder", nNewOrder);
		
		IChildrenMgr childrenMgr = (IChildrenMgr) DreamFactory.createObjectById("IChildrenMgr");
		// The host's child list is reloaded after the direct SQL updates so that later reads see
		// the new order.
		childrenMgr.reloadChildren(_oSrcChannel.getHost());
	}
	

    public void setPosition(Channel _oSrcChannel, int _nPosition)
    	throws WCMException
    {
    	
    }
}
