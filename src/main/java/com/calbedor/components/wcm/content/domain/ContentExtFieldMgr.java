/*
 * Manages the extended fields attached to sites, channels and type-1 hosts: saving them, copying
 * them down to descendants, deleting them with cascade and cleanup, and querying them with or
 * without descendants' fields. Writes go through save, which binds a new field to its host and can
 * then call addExtFieldToChildren to clone the field into every descendant that lacks it.
 * findMine, built on getExtFields, is the existence check that both propagation and deletion rely
 * on. Queries combine a host filter from makeHostExtendFilter with the caller's filter after
 * analyze has rewritten it into a join with WCMExtField.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.TableInfo;

import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>Title:内容扩展字段管理器</p>
 */
public class ContentExtFieldMgr
{
	/**
	 * Used only by deletePhysicalInfoIfNecessary, to report a missing physical field at debug
	 * level.
	 */
	private static Logger logger = Logger.getLogger(ContentExtFieldMgr.class);
	private final static String CONEXTFIELD_INVALID_DESC = I18NMessage.get(ContentExtFieldMgr.class,"ContentExtFieldMgr.label1","无效的扩展字段!"); //$NON-NLS-1$
	private final static String BASECHANNEL_INVALID_DESC = I18NMessage.get(ContentExtFieldMgr.class,"ContentExtFieldMgr.label2","指定的站点/频道这无效!"); //$NON-NLS-1$
	/**
	 * 保存扩展字段
	 */
	public ContentExtField save(CMSObj _host,ContentExtField _extfield,boolean _bDoWithChildren) throws WCMException
	{
	    // Both arguments are required; a null raises WCMException code 10 with the matching
	    // message.
	    assertNotNull(_host,BASECHANNEL_INVALID_DESC);
	    assertNotNull(_extfield,CONEXTFIELD_INVALID_DESC);
	    // Only a field still in add mode is bound to this host; an existing field keeps its ObjId
	    // and ObjType, so saving it through another host does not move it.
	    if(_extfield.isAddMode()){
	        _extfield.setObjId(_host.getId());
	        _extfield.setObjType(_host.getWCMType());
	    }
	    User user = getLoginUser();
		_extfield.save(user);

		// Propagation runs after the host's own save, so the host keeps its field even if copying
		// to a child later throws.
		if(_bDoWithChildren){
			//为子站点/子频道添加扩展字段
			addExtFieldToChildren(_host,_extfield);
		}
		return _extfield;
	}

	/**
	 * 增加扩展字段
	 * @param _host    父站点/父频道
	 * @param _extfield 扩展字段
	 * @param _nOrder   显示顺序
	 * @throws WCMException
	 */
	public void addExtField(CMSObj _host, ContentExtField _extfield, int _nOrder)
			throws WCMException
	{
		//检查父站点/频道是否已经存在该扩展字段
		ContentExtField extfield = findMine((BaseChannel)_host,_extfield.getExtFieldId());
		// A duplicate add is a no-op, so the caller's _nOrder is ignored for a field the host
		// already has.
		if (extfield != null) {
			//已经存在该扩展字段，则不处理
			return;
		}
        // Clones the template so the caller's object is untouched and a new row is inserted;
        // saving with false keeps the change on this host only.
        extfield = (ContentExtField)_extfield.cloneToNewObj();
        extfield.setProperty("EXTORDER", _nOrder);
        save(_host, extfield, false);
	}

	/**
	 * 为特定的站点或者频道添加扩展字段
	 */
	public void addExtFieldToSpeicficChildren(String _sSiteids,String _sChannelids, 
            ContentExtField _extfield) throws WCMException
    {
        User user = getLoginUser();
        
        
        Channel child = null;
        WebSite site = null;
        Channels currChannels = null;
        WebSites currWebsites = null;
        ContentExtField childExtfield = null;
        int i;
        
        // Both id lists must be non-null because trim is called on them; a blank list skips that
        // half.
        if (_sChannelids.trim().length() > 0)
        {
            currChannels = Channels.findByIds(user,_sChannelids);
            for(i = 0; i < currChannels.size(); i++){
                child = (Channel)currChannels.getAt(i);
                if(child == null) continue;
                // Only undeleted channels of type 0 that lack the field get a copy, ordered one
                // past their current highest EXTORDER, and nothing is propagated below them.
                if(child.getType() == 0 && !child.isDeleted()){
                    childExtfield = findMine(child,_extfield.getExtFieldId());
                    if(childExtfield == null)
                    {
                        childExtfield = (ContentExtField)_extfield.cloneToNewObj();
                        int extOrder = getMaxOrder(child);
                        childExtfield.setProperty("EXTORDER", extOrder);
                        save((CMSObj)child,childExtfield,false);
                    }
                }
            }
        }
        // Site copies are saved without an EXTORDER set here and, like channel copies, are not
        // propagated further.
        if (_sSiteids.trim().length() > 0)
        {
            currWebsites = WebSites.findByIds(user,_sSiteids);
            
            for(i = 0; i < currWebsites.size(); i++){
                site = (WebSite)currWebsites.getAt(i);
                if(site == null) continue;
                if(!site.isDeleted()){
                    ContentExtField extfield = findMine(site,_extfield.getExtFieldId());
                    if(extfield == null)
                    {
                        extfield = (ContentExtField)_extfield.cloneToNewObj();
                        save((CMSObj)site,extfield,false);
                    }
                }
            }
        }

    }
	
	/**
	 * 为站点或者频道的所有子对象(子站点或者频道)添加扩展字段
	 */
	public void addExtFieldToChildren(CMSObj _siteOrChannel, 
			ContentExtField _extfield) throws WCMException
	{
		// Host types other than 1, channel and site fall through to default and are ignored.
		switch(_siteOrChannel.getWCMType()){
		case 1:
			//为站点所有的直接子站点添加字段
			WCMFilter filter = new WCMFilter("","SiteType=? AND Status=0","");
			// Selects direct child sites whose SiteType holds this host's id and whose Status is
			// 0, opened without a user.
			filter.addSearchValues(0,_siteOrChannel.getId());
			WebSites sites = WebSites.openWCMObjs(null,filter);
			int nSize = sites.size();
			for(int i=0;i<nSize;i++){
				//先判断有无扩展内容属性
				WebSite site = (WebSite)sites.getAt(i);
                if(site == null) continue;	
                // A site lacking the field gets a clone saved with true, so save itself recurses
                // into that site's children; a site that already has it is walked directly, so
                // descendants still missing it are reached.
                if(!site.isDeleted()){
                	ContentExtField extfield = findMine(site,_extfield.getExtFieldId());
                    if(extfield == null)
                    {
                    	extfield = (ContentExtField)_extfield.cloneToNewObj();
                        save((CMSObj)site,extfield,true);
                    }else{
                    	//继续传递扩展属性到子站点或者频道
                    	addExtFieldToChildren(site,_extfield);                    
                    }
                }
				
			}
			break;
		case Channel.OBJ_TYPE:
		case WebSite.OBJ_TYPE:
			// Only direct children are read here; deeper levels come from the recursion, either
			// through save(..., true) or the else branch.
			List children = ((BaseChannel)_siteOrChannel).getChildren(getLoginUser(), 0);
			Channel child = null;
			ContentExtField childExtfield = null;
			for(int i = 0; i < children.size(); i++){
				child = (Channel)children.get(i);
				if(child == null) continue;
				// Only undeleted children of type 0 take part, and new copies get the next
				// EXTORDER of their own channel.
				if(child.getType() == 0 && !child.isDeleted()){
					childExtfield = findMine(child,_extfield.getExtFieldId());
					if(childExtfield == null)
					{
						childExtfield = (ContentExtField)_extfield.cloneToNewObj();
						int extOrder = getMaxOrder(child);
						childExtfield.setProperty("EXTORDER", extOrder);
                        save((CMSObj)child,childExtfield,true);
					}else{
						//继续传递扩展属性到子站点或者频道
                    	addExtFieldToChildren(child,_extfield);
					}
				}
			}
			break;
		default:
            break;
		}

	}
	
    /**
     * Returns one past the highest extorder among the host's own fields; for orders 1, 2 and 5 it
     * returns 6.
     */
    public int getMaxOrder(CMSObj host) throws WCMException
	{
		 DBManager currDBManager = DBManager.getDBManager();
		 String sSql = "SELECT MAX(extorder) FROM WCMCONTENTEXTFIELD WHERE objtype="
			 + host.getWCMType() + " and objid="  + host.getId();
	     int nExtOrder = currDBManager.sqlExecuteIntQuery(sSql) + 1;
	     return nExtOrder;
	}

	/**
	 * 取得当前用户对象
	 */
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	/**
	 * 删除扩展字段
	 * @param _siteOrChannel 创建者对象,即ContentExtField.getObjId()对应的对象
	 * @param _extfield 扩展字段对象
	 * @param _bDoWithChildren  是否同时影响所有子站点/子频道
	 */
	public void delete(CMSObj _siteOrChannel,ContentExtField _extfield,boolean _bDoWithChildren) throws WCMException
	{
		// The host argument is not checked; a non-BaseChannel host is cast to WCMSystemObject.
		assertNotNull(_extfield, CONEXTFIELD_INVALID_DESC);
		User user = getLoginUser();
		
		// Descendants are handled before the host's own record is deleted.
		if(_bDoWithChildren){
			//同步删除所有子站点或者频道的同名扩展属性字段
			if(_siteOrChannel instanceof BaseChannel)
				syncDeleteChildrenField((BaseChannel)_siteOrChannel,_extfield);
			else
				syncDeleteChildrenField((WCMSystemObject)_siteOrChannel,_extfield);
		}
		// The record must be deleted before deletePhysicalInfoIfNecessary runs; otherwise isInUse
		// would count this row and the physical field would never be removed.
		_extfield.delete(user);
		deleteRelatedContent(_extfield); //清除内容中该字段的数据
		deletePhysicalInfoIfNecessary(_extfield);
	}

	/**
	 * 递归删除所有子频道的字段
	 */
	private void syncDeleteChildrenField(BaseChannel _siteOrChannel,ContentExtField _extfield) throws WCMException
	{
		// Walks every child from getAllChildren; a child holding its own copy is deleted with
		// cascade, which reaches its subtree, and a child without one is recursed into so deeper
		// copies are still found.
		List children = _siteOrChannel.getAllChildren(getLoginUser());
		BaseChannel child = null;
		ContentExtField childExtfield = null;
		for(int i = 0; i < children.size(); i++){
			child = (BaseChannel)children.get(i);
			if(child == null) continue;
			if(!child.isDeleted()){
				childExtfield = findMine(child,_extfield.getExtFieldId());
				if(childExtfield == null)
				{
					syncDeleteChildrenField(child,_extfield);
				}
				else
					delete((CMSObj)child,childExtfield,true);
			}
		}
	}

	/**
	 * 递归删除所有直接(间接)子站点的字段(包括站点下的频道字段)
	 */
	private void syncDeleteChildrenField(WCMSystemObject _siteOrChannel,ContentExtField _extfield) throws WCMException
	{
		// Matches sites whose SiteType holds the host id; unlike addExtFieldToChildren there is no
		// Status condition, and only isDeleted filters them.
		String sWhere = "SiteType=?";
		WCMFilter filter = new WCMFilter("",sWhere,"");
		filter.addSearchValues(0,_siteOrChannel.getId());
		WebSites sites = WebSites.openWCMObjs(null,filter);
		BaseChannel child = null;
		ContentExtField childExtfield = null;
		for(int i=0;i<sites.size();i++){
			child = (BaseChannel)sites.getAt(i);
			if(child == null) continue;
			if(!child.isDeleted()){
				childExtfield = findMine(child,_extfield.getExtFieldId());
				if(childExtfield == null)
				{
					syncDeleteChildrenField(child,_extfield);
				}
				else
					delete((CMSObj)child,childExtfield,true);
			}
		}
	}

	/**
	 * 返回站点或者频道自身的扩展属性字段
	 * @throws WCMException
	 */
	public ContentExtFields getExtFields(BaseChannel _siteOrChannel,WCMFilter _filter) throws WCMException
	{
		// Own fields only; descendants' fields are excluded.
		return getExtFields(_siteOrChannel,_filter,false);
	}
	
	/**
	 * 返回频道或者站点可以访问的扩展字段(包括自身的)
	 * @param _host
	 * @param _filter
	 * @param _bContainsChildren 是否包含子对象的扩展字段
	 * @return
	 * @throws WCMException
	 */
	public ContentExtFields getExtFields(CMSObj _host,WCMFilter _filter,boolean _bContainsChildren) throws WCMException
	{
	    assertNotNull(_host,BASECHANNEL_INVALID_DESC);

        // The host conditions are built first, and the caller's filter is merged in after analyze
        // has turned it into a WCMContentExtField/WCMExtField join.
        WCMFilter filter = makeHostExtendFilter(_host,_bContainsChildren);
        filter.mergeWith(analyze(_filter));

        ContentExtFields fields = new ContentExtFields(getLoginUser());
        fields.open(filter);
        // The only-search check applies only to fields whose host is a Channel; fields with a null
        // host or a site host are kept.
        if(_bContainsChildren){
            //去掉仅用于检索的频道上的扩展字段
            ContentExtField field = null;
            CMSObj host = null;
            for(int i=0;i<fields.size();i++){
                field = (ContentExtField)fields.getAt(i);
                if(field==null) continue;
                host = field.getHost();
                if(host==null || !(host instanceof Channel)) continue;
                if(((Channel)host).isOnlySearch()){
                    // Removing while looping by index shifts the next element into slot i, so the
                    // index steps back to check that element.
                    fields.remove(field,false);
                    i--;
                }
            }
        }
		return fields;
	}

	/**
	 * 构造过滤器
	 * @param _host
	 * @param _bContainsChildren
	 * @return
	 * @throws WCMException
	 */
	private WCMFilter makeHostExtendFilter(CMSObj _host,boolean _bContainsChildren) throws WCMException{

        // Results come back in descending extorder; each case below adds search values in the same
        // order as its ? markers.
        WCMFilter filter = new WCMFilter("","","wcmcontentextfield.extorder desc");
        StringBuffer sbWhere;
        switch(_host.getWCMType()){
        case Channel.OBJ_TYPE:
            // This is only the StringBuffer's starting capacity; the buffer grows if the id list
            // is longer.
            int nMaxLength = _bContainsChildren?200:50;
            sbWhere = new StringBuffer(nMaxLength);
            // Example: channel 7 with children 8 and 9, where 9 has child 10, gives "ObjType=? and
            // ObjId in(?,?,?,?)" with values [type, 7, 8, 9, 10].
            if(_bContainsChildren){
                //获得频道及其所有子频道的扩展字段
                sbWhere.append("ObjType=? and ObjId in(?");
                filter.addSearchValues(0,_host.getWCMType());
                filter.addSearchValues(1,_host.getId());
                //获得子频道的ID列表
                makeChildrenWhere(filter,sbWhere,(Channel)_host);
                sbWhere.append(")");
            }else{
                //将本频道的扩展字段条件放入子句
                sbWhere.append("(ObjId=?" +
                        " and ObjType=?)");
                filter.addSearchValues(0,_host.getId());
                filter.addSearchValues(1,_host.getWCMType());
            }
            break;
        case WebSite.OBJ_TYPE:
        	nMaxLength = _bContainsChildren?300:50;
            sbWhere = new StringBuffer(nMaxLength);
            int nSearchIndex = 0;
            //将本站点的扩展字段条件放入子句
            sbWhere.append("(ObjId=?" +
                    " and ObjType=?)");
            filter.addSearchValues(nSearchIndex++,_host.getId());
            filter.addSearchValues(nSearchIndex++,_host.getWCMType());
            
            // Adds the fields of channels in this site through an exists subquery that binds the
            // site id a third time, giving the values id, type, id.
            if(_bContainsChildren){
                //将站点下所有频道的扩展字段条件放入子句
                sbWhere.append(" or ");
                sbWhere.append("exists(select WCMChannel.ChannelId"
                		+" from WCMChannel where WCMCONTENTEXTFIELD.ObjType=101"
                		+" and WCMCONTENTEXTFIELD.ObjId=WCMChannel.ChannelId"
                		+" and exists(select WCMWebSite.SiteId"
                		+" from WCMWebSite where WCMWebSite.SiteId=?"
                		+" and WCMCHANNEL.SiteId=WCMWebSite.SiteId"
                		+") AND Status=0)");
                filter.addSearchValues(nSearchIndex++,_host.getId());
            }
            break;
        case 1:
            nMaxLength = _bContainsChildren?400:50;
            sbWhere = new StringBuffer(nMaxLength);
            nSearchIndex = 0;
            //将本对象的扩展字段条件放入子句
            sbWhere.append("(ObjId=?" +
                    " and ObjType=?)");
            filter.addSearchValues(nSearchIndex++,_host.getId());
            filter.addSearchValues(nSearchIndex++,_host.getWCMType());
            // Adds child sites whose SiteType is this host's id and the channels of those sites,
            // giving the values id, type, id, id.
            if(_bContainsChildren){
                //将所有的子站点的扩展字段条件放入子句
                sbWhere.append(" or ");
                sbWhere.append("exists(select WCMWebSite.SiteId"
                		+" from WCMWebSite where WCMWebSite.SiteType=?"
                		+" and WCMCONTENTEXTFIELD.ObjType=103"
                		+" and WCMCONTENTEXTFIELD.ObjId=WCMWebSite.SiteId"
                		+" AND Status=0)");
                filter.addSearchValues(nSearchIndex++,_host.getId());

                //将所有子站点的频道扩展字段条件放入子句
                sbWhere.append(" or ");
                sbWhere.append("exists(select WCMChannel.ChannelId"
                		+" from WCMChannel where WCMCONTENTEXTFIELD.ObjType=101"
                		+" and WCMCONTENTEXTFIELD.ObjId=WCMChannel.ChannelId"
                		+" and exists(select WCMWebSite.SiteId"
                		+" from WCMWebSite where WCMWebSite.SiteType=?"
                		+" and WCMCHANNEL.SiteId=WCMWebSite.SiteId"
                		+") AND Status=0)");
                filter.addSearchValues(nSearchIndex++,_host.getId());
            }
            break;
        // Any other host type is rejected with an error naming its type and id.
        default:
            //扩展字段只能是站点或者频道的
            throw new WCMException(I18NMessage
                    .get(
                            ContentExtFieldMgr.class,"ContentExtFieldMgr.label3","未知类型[HostType=")+_host.getWCMType()
                            //$NON-NLS-1$
                    +",HostId="+_host.getId()+"]！"); //$NON-NLS-1 $
        }
        // Replaces any where clause on the new filter with the one built above.
        filter.setWhere(sbWhere.toString());

        return filter;
    }

	/**
	 * 构造所有子频道的ID查询语句
	 * @param _filter
	 * @param _sbWhere
	 * @param _parent
	 * @throws WCMException
	 */
	private void makeChildrenWhere(WCMFilter _filter,StringBuffer _sbWhere,Channel _parent) throws WCMException{
        // Children are read without a user; a deleted child is skipped together with its whole
        // subtree because the recursion comes after the continue.
        List lChildren = _parent.getChildren(null);
        if(lChildren == null || lChildren.isEmpty()) return;
        Channel child = null;
        int nSize = lChildren.size();
        for(int i=0;i<nSize;i++){
            child = (Channel)lChildren.get(i);
            if(child == null || child.isDeleted()) continue;
            //将参数放入Filter当中
            _sbWhere.append(",?");
            // Using the current count as the index appends after every value already added, so the
            // caller must have bound all earlier ? markers first.
            _filter.addSearchValues(_filter.getSearchValues().size(),child.getId());
            //寻找当前子频道的下级频道
            makeChildrenWhere(_filter,_sbWhere,child);
        }
    }
	
	/**
	 * 将输入过滤器的Select和Where内容分析清楚
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	private WCMFilter analyze(WCMFilter _filter) throws WCMException
	{
		// A null caller filter yields null, leaving only the host conditions.
		if(_filter == null) return null;
	
		//仅仅构造WHERE字串
		String where = "WCMContentExtField.ExtFieldId=WCMExtField.ExtFieldId";
		try{
			// Rewrites the caller's filter in place. For example, findMine's "ExtFieldId=5"
			// becomes "WCMContentExtField.ExtFieldId=WCMExtField.ExtFieldId AND
			// (WCMEXTFIELD.EXTFIELDID=5)".
			String sWhere = analyzePart(_filter.getWhere());
			if(empty(sWhere)){
				_filter.setWhere(where);
			}else{
				_filter.setWhere(where+" AND ("+analyzePart(_filter.getWhere())+")");
			}
			_filter.setOrder(_filter.getOrder());
		}catch(WCMException e){
			throw new WCMException(1100
					,I18NMessage.get(ContentExtFieldMgr.class,"ContentExtFieldMgr.label4","分析检索条件出错!"),e);
		}
		// Clears the select and sets both tables as the from list, so the join condition above has
		// both sides available.
		_filter.setSelect("");
		_filter.setFrom("WCMContentExtField,WCMExtField");
		return _filter;
	}
	
	private String analyzePart(String _sPart) throws WCMException
	{
		// A blank clause stays empty, and then analyze keeps only the join condition.
		if(empty(_sPart)) return "";
		String sWhere = _sPart;
		
		// Column names come from WCMEXTFIELD's table metadata, and each name is qualified in turn.
		Enumeration fields = getTableFields("WCMEXTFIELD");
		while(fields.hasMoreElements()){
			 sWhere = appendPreTableName(sWhere,(String)fields.nextElement(),"WCMEXTFIELD");
		}

		return sWhere;
	}

	/**
	 * 取得指定表的字段名
	 * @return 字段名的枚举
	 */
	private Enumeration getTableFields(String _sTableName) throws WCMException
	{
		DBManager manager = DBManager.getDBManager();
		TableInfo info = manager.getTableInfo(_sTableName);
		return info.getFieldNames();
	}
	
	/**
	 * 给字段名称前面加上表名及"."号。
	 */
	private String appendPreTableName(String _sExpression,String _sFieldName,String _sTableName)
	{
		if(_sExpression == null) return "";
		if(empty(_sFieldName)) return _sExpression;

		String sNewFieldName;
		String sSrcExpress = _sExpression;
		String sFieldName = _sFieldName.toUpperCase();
		int nFieldLen = sFieldName.length();
		int nStartPose = 0;
		int nEndPose = 0;
		char chStart,chEnd;
		// Matching ignores case: a hit is skipped when a letter or '.' comes before it or a letter
		// comes after it, so "MyExtFieldId" and "X.ExtFieldId" are left alone. The uppercase copy
		// is remade on each pass because a replacement changes the string.
		do{
			String sTemp = sSrcExpress.toUpperCase();
			nStartPose = sTemp.indexOf(sFieldName,nStartPose);
			if(nStartPose < 0) break;

			// A match at position 0 has no preceding character to test.
			if(nStartPose > 0){
				chStart = sTemp.charAt(nStartPose-1);
				if(chStart >= 'A' && chStart <= 'Z'){
					nStartPose += nFieldLen;
					continue;
				}else if(chStart == '.'){
					nStartPose += nFieldLen;
					continue;
				}
			}

			nEndPose = nStartPose + nFieldLen;
			if(nEndPose < sTemp.length()){
				chEnd = sTemp.charAt(nEndPose);
				if(chEnd >= 'A' && chEnd <= 'Z'){
					nStartPose += nFieldLen;
					continue;
				}
			}
			//加入表名
			sNewFieldName = _sTableName+"."+sFieldName;
			sSrcExpress = sSrcExpress.substring(0,nStartPose)
				+sNewFieldName+sSrcExpress.substring(nEndPose);
			// Moves past the inserted name so the same occurrence cannot match again.
			nStartPose += sNewFieldName.length();
		}while(nStartPose >= 0 && nStartPose < sSrcExpress.length());

		return sSrcExpress;
	}
	
	//判断一个字符串是否为空
	private boolean empty(String _string)
	{
		// Null and whitespace-only strings both count as empty.
		return _string == null || _string.trim().length() == 0;
	}

	private void assertNotNull(Object _object,String _sDesc) throws WCMException
	{
		if(_object == null){
			throw new WCMException(10,_sDesc); //$NON-NLS-1$
		}
	}
	
	/**
	 * 删除字段前先将相关的内容数据清除（字段可能标记为内容的列表属性，在删除字段后，内容的列表属性没变还是存了原来的数据）
	 */
    private void deleteRelatedContent(ContentExtField _extfield) throws WCMException
    {
        String fieldName = null;
        // Any error while reading the name is treated as having no name, and then nothing is
        // cleared.
        try{
            fieldName = _extfield.getName();
        }catch(Exception e){}
        if(CMyString.isEmpty(fieldName))
            return;
        
        // Only channel-hosted fields stored in WCMDOCUMENT are cleared. For a field "author" on
        // channel 12, both WCMDOCUMENT and WCMDOCBAK run "SET author=null Where DocChannel=12".
        if(Channel.OBJ_TYPE == _extfield.getObjType() && 
                "WCMDOCUMENT".equals(_extfield.getTableName()))
        {
            String sql = " SET "+fieldName+"=null Where DocChannel="+_extfield.getObjId();
            String[] tablesql = new String[2];
            tablesql[0] = "UPDATE WCMDOCUMENT"+sql;
            tablesql[1] = "UPDATE WCMDOCBAK"+sql;
            DBManager.getDBManager().sqlExecuteUpdate(tablesql);
        }
    }

    /**
     * 如果有必要，删除物理字段信息
     * @param _extfield 用户自定义字段
     * @throws WCMException
     */
    private void deletePhysicalInfoIfNecessary(ContentExtField _extfield)
            throws WCMException {
        // The physical definition is kept while any host still has a row for this ExtFieldId.
        if (isInUse(_extfield)) {
            return;
        }

        //删除物理表中的相关内容
        ExtendedField physicalField = ExtendedField.findById(_extfield
                .getExtFieldId());
        //如果找不到相关的物理字段信息，则发出警告
        if (physicalField == null && logger.isDebugEnabled()) {
            String msg = I18NMessage.get(ContentExtFieldMgr.class,"ContentExtFieldMgr.label5","系统数据可能出现异常:\nextfield[")
                    + _extfield.getExtFieldId() + ","
                    + _extfield.getDesc() + "]@" + _extfield.getHost() + I18NMessage.get(ContentExtFieldMgr.class,"ContentExtFieldMgr.label6","对应的物理字段缺失!");
            logger.debug(msg);
        }
        if(physicalField != null)
            physicalField.delete(getLoginUser());
    }

    /**
     * Looks only at the host's own fields, capped at one row, and returns null when the host has
     * no field with this id.
     */
    private ContentExtField findMine(BaseChannel _siteOrChannel,
            int _nExtfieldId) throws WCMException {
        String sWhere = "ExtFieldId=" + _nExtfieldId;
        WCMFilter aFilter = new WCMFilter("", sWhere, "");
        aFilter.setMaxRowNumber(1);
        ContentExtFields extfields = getExtFields(_siteOrChannel, aFilter);
        if (extfields.isEmpty()) {
            return null;
        } else {
            return (ContentExtField)extfields.getAt(0);
        }
    }
    
    /**
     * Counts rows across all hosts, so a copy on any site or channel keeps the field in use.
     */
    private boolean isInUse(ContentExtField _extfield)
    		throws WCMException{
        StringBuffer sqlBuf = new StringBuffer();
        sqlBuf.append("SELECT COUNT(*) FROM ");
        sqlBuf.append("WCMCONTENTEXTFIELD");
        sqlBuf.append(" WHERE ");
        sqlBuf.append("ExtFieldId");
        sqlBuf.append("=");
        sqlBuf.append(_extfield.getExtFieldId());
        
        DBManager currDBManager = DBManager.getDBManager();
        return currDBManager.sqlExecuteIntQuery(sqlBuf.toString()) > 0;
    }
}
