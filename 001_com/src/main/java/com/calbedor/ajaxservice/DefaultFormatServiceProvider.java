/*
 * Serves AJAX requests for default layout (DefaultFormat) records, each tied to a channel or a
 * site by an object type and id pair. saveDefaultFormat checks the caller's right on the owning
 * channel or site and resolves any existing record through DefaultFormat.getObjectId. It then
 * copies the request values onto a new or loaded record, saves it, and has the IDefaultFormatMgr
 * copy the record's CSS files. getDefaultFormatAttributes maps a channel id to a type and id pair,
 * then returns the stored Attribute string with an isForWord flag appended. The generic save
 * updates only Attribute, delete is empty, and query and findByIds return null.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.IDefaultFormatMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.DefaultFormat;
import com.calbedor.components.wcm.content.persistent.DefaultFormats;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class DefaultFormatServiceProvider implements IGlueServiceProvider
{

    /**
     * Loads a channel or throws a localized WCMException that names the id, so callers never
     * receive null.
     */
    private Channel findChannelById(int _nObjectId) throws WCMException
    {
        Channel channel = Channel.findById(_nObjectId);
        if (channel == null)
        {
            throw new WCMException(I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label6", "没有找到指定的栏目[ID=") + _nObjectId + "]！");
        }

        return channel;
    }

    /**
     * 验证栏目对象或者站点对象是否拥有指定的权限，如果没有拥有指定权限，将抛出异常。
     * 
     * @param _loginUser
     *            登录用户
     * @param _channelOrSite
     *            站点或者栏目对象
     * @param _nRightIndex
     *            需要验证的权限值
     * @param _sOperDesc
     *            操作描述，成为异常消息中的内容
     * 
     * @throws WCMException
     *             在该用户不具备指定权限时抛出此异常
     */
    private void validateRight(User _loginUser, BaseChannel _channelOrSite, int _nRightIndex, String _sOperDesc) throws WCMException
    {
        if (!AuthServer.hasRight(_loginUser, _channelOrSite, _nRightIndex))
        {
            // The message is built from four localized fragments placed around the user name, the
            // object's string form and the operation text.
            throw new WCMException(I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label7", "对不起，您[") + _loginUser.getName()
                    + I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label8", "]没有权限在(") + _channelOrSite
                    + I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label9", ")上执行[") + _sOperDesc
                    + I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label10", "]操作！"));
        }
    }

    /**
     * Returns the saved record's id as a string. ObjType and ObjId default to 0 when absent, and
     * any type other than 101 is checked as a site.
     */
    public Object saveDefaultFormat(MethodContext _context) throws WCMException
    {
        User currUser = ContextHelper.getLoginUser();

        int nObjtype = _context.getValue("ObjType", 0);

        int nObjId = _context.getValue("ObjId", 0);

        // 101: 栏目，其他按站点处理
        if (nObjtype == 101)
        {
            Channel obj = findChannelById(nObjId);
            // The channel path checks right index 13, while the site path below checks right index
            // 1.
            validateRight(currUser, obj, 13, I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label21", "新建栏目默认排版"));
        }
        else
        {
            WebSite obj = WebSite.findById(nObjId);
            validateRight(currUser, obj, 1, I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label22", "新建站点默认排版"));
        }

        // A result of 0 means no record exists yet for this type and id, so a new object is
        // created. Otherwise the id must still resolve to a record or the save fails.
        int nObjectId = DefaultFormat.getObjectId(nObjtype, nObjId);

        DefaultFormat defaultFormat = null;
        if (nObjectId == 0)// 新增
        {
            defaultFormat = new DefaultFormat();
        }
        else
        {
            defaultFormat = DefaultFormat.findById(nObjectId);

            if (defaultFormat == null)
                throw new WCMException(I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label19", "指定的默认排版配置不存在![ObjId=") + _context.getObjectId() + "]");
        }
        String[] pLogicFields = new String[]
        { "ObjectId" };

        defaultFormat = (DefaultFormat) WCMAJAXServiceHelper.setWCMObjectProperties(currUser, _context, defaultFormat, pLogicFields);
        // Attribute is set after the bulk property copy, so this request value is the one that
        // gets saved.
        defaultFormat.setAttribute(_context.getValue("Attribute"));
        defaultFormat.save(currUser);

        // This step is reached only after a successful save, because a failing save throws before
        // any CSS is copied.
        IDefaultFormatMgr defaultFormatMgr = (IDefaultFormatMgr) DreamFactory.createObjectById("IDefaultFormatMgr");
        // 将模板涉及的css文件拷贝到子站的css目录下
        defaultFormatMgr.copyCssFilesToDir(defaultFormat);

        return String.valueOf(defaultFormat.getId());
    }

    /**
     * Unlike saveDefaultFormat, this method makes no channel or site right check. It silently
     * skips the update when the record is missing or canEdit is false, and it returns the
     * requested id in either case.
     */
    @Override
    public int save(MethodContext _methodContext) throws Throwable
    {
        int nDefaultFormatId = _methodContext.getObjectId();
        DefaultFormat defaultFormat = DefaultFormat.findById(nDefaultFormatId);
        User loginUser = getLoginUser();
        if (defaultFormat != null && defaultFormat.canEdit(loginUser))
        {
            defaultFormat.setAttribute(_methodContext.getValue("Attribute"));
            defaultFormat.save(loginUser);
        }
        return nDefaultFormatId;
    }

    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }

    @Override
    public void delete(MethodContext _methodContext) throws Throwable
    {
    }

    @Override
    public Object query(MethodContext _methodContext) throws Throwable
    {

        return null;
    }

    /**
     * ObjId 0 yields a fresh, unsaved DefaultFormat. Any other id returns the lookup result, which
     * may be null.
     */
    @Override
    public Object findById(MethodContext _methodContext) throws Throwable
    {
        int nObjId = _methodContext.getValue("ObjId", 0);
        DefaultFormat defaultFormat = null;
        if (nObjId == 0)// 新增
        {
            defaultFormat = new DefaultFormat();
        }
        else
            defaultFormat = DefaultFormat.findById(nObjId);
        return defaultFormat;
    }

    @Override
    public Object findByIds(MethodContext _methodContext) throws Throwable
    {

        return null;
    }

    /**
     * Returns null for a zero id or when getObjType2Id yields null, and an empty string when no
     * record exists for the pair. Otherwise it returns the stored attributes with a flag appended.
     * For example, a stored value of "a:1;" with FORWORD true becomes "a:1;isForWord:1;".
     */
    public Object getDefaultFormatAttributes(MethodContext _context) throws WCMException
    {
        int nChannelId = _context.getValue("ObjId", 0);

        if (nChannelId == 0)
            return null;

        int[] nObjects = DefaultFormat.getObjType2Id(nChannelId);

        if (nObjects == null)
            return null;

        // Index 0 holds the object type and index 1 the object id, which is the order getObjectId
        // takes them in.
        int nObjtype = nObjects[0];

        int nObjId = nObjects[1];

        int nObjectId = DefaultFormat.getObjectId(nObjtype, nObjId);

        DefaultFormat defaultFormat = null;

        String sAttributes = "";

        if (nObjectId == 0)// 新增
        {
            return sAttributes;
        }
        else
        {
            defaultFormat = DefaultFormat.findById(nObjectId);

            sAttributes = defaultFormat.getPropertyAsString("Attribute");

            //是否公文排版
    		boolean isWord = defaultFormat.getPropertyAsBoolean("FORWORD",true);
    		// FORWORD defaults to true when unset, so records without the property report
    		// isForWord:1.
    		if(isWord)
    		    sAttributes = sAttributes + "isForWord:1;";
    		else
    		    sAttributes = sAttributes + "isForWord:0;";
        }
        return sAttributes;
    }

    /**
     * Finds the id of the first DefaultFormat whose ObjId and ObjType both match, by merging two
     * single-condition filters into one query. It returns 0 both when nothing matches and when any
     * exception occurs, so callers cannot tell the two cases apart.
     */
    public int getObjectId(int nObjtype, int nObjId)
    {
        WCMFilter aFilter = new WCMFilter("", "ObjId=?", "");

        aFilter.addSearchValues(nObjId);

        WCMFilter mergeFilter = new WCMFilter("", "ObjType=?", "");

        mergeFilter.addSearchValues(nObjtype);

        aFilter.mergeWith(mergeFilter);

        int nObjectId = 0;

        try
        {
            if (aFilter == null)
                throw new WCMException(20, I18NMessage.get(DefaultFormatServiceProvider.class, "DefaultFormatServiceProvider.label9", "条件不能为空！"));

            DefaultFormats currDefaultFormats = DefaultFormats.openWCMObjs(ContextHelper.getLoginUser(), aFilter);

            if (currDefaultFormats.size() > 0)
            {
                DefaultFormat currDefaultFormat = (DefaultFormat) currDefaultFormats.getAt(0);

                // Only the first match is used, and its DEFAULTFORMATID falls back to 0 when
                // unset.
                nObjectId = currDefaultFormat.getPropertyAsInt("DEFAULTFORMATID", 0);
            }
        }
        catch (Exception e)
        {
            return 0;
        }

        return nObjectId;
    }

}
