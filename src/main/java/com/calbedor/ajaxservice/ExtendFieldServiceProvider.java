/*
 * Serves Ajax calls that list, create, edit, delete and copy extended document fields attached to
 * a host: the system, a site, a channel, or a document's channel. Most entry points read HostType
 * and HostId from the MethodContext, resolve the host through findHost, and check rights with
 * validateMgrExtFields. Those rights are administrator only for system type 1 and right index 19
 * for sites and channels. The work is then passed to the ContentExtFieldMgr created in the
 * constructor. Field definitions are ExtendedField rows (WCMExtField), and each is tied to a host
 * by a ContentExtField row (WCMContentExtField).
 */
package com.calbedor.ajaxservice;

import java.sql.Types;
import java.util.Arrays;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.database.DataType;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.wcm.customize.ICustomizeMgr;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 
 * 扩展字段后台逻辑处理
 * 
 */
public class ExtendFieldServiceProvider implements IGlueServiceProvider {
	
    /**
     * 扩展字段管理接口
     */
    private ContentExtFieldMgr m_oExtFieldMgr = null;

    /**
     * 定制模块管理接口,
     */
    private ICustomizeMgr m_oCustomizeMgr = null;

    /**
     * Both managers are looked up by id from DreamFactory once per provider instance, and every
     * later method call shares them.
     */
    public ExtendFieldServiceProvider() {
        m_oExtFieldMgr = (ContentExtFieldMgr) DreamFactory.createObjectById("ContentExtFieldMgr");
        m_oCustomizeMgr = (ICustomizeMgr) DreamFactory.createObjectById("ICustomizeMgr");
    }
    
    /**
     * 删除指定宿主对象的扩展字段. 需要宿主的管理权限
     * 外部传入参数: 多ID |, ContainsChildren
     * <br/>
     * @param MethodContext context Ajax调用上下文
     * @throws Throwable 
     * @return void
     */
    public void delete(MethodContext context) throws Throwable {
        //取得登录用户信息
        User oLoginUser = getLoginUser();
        //取得是否对子对象有效信息
        boolean bContainChildren = context.getValue("ContainsChildren", false);
        //获得请求传过来的需要删除的多个扩展字段 ExtFieldIds |
        String sExtFieldIds = context.getObjectIds();


        //查找宿主对象
        CMSObj oHost = findHost(context);

        //验证是否具有管理相应信息的权限
        validateMgrExtFields(oLoginUser, oHost, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label1","删除"));

        // The pipe-separated ids are loaded for the login user. Each field's own host replaces
        // oHost and is checked again, so a field linked to a host the user cannot manage throws
        // inside the loop after earlier fields in the list were already deleted.
        ContentExtFields oContentExtFields = ContentExtFields.findByIds(oLoginUser, sExtFieldIds);
        for (int i = 0, nSize = oContentExtFields.size(); i < nSize; i++) {
            ContentExtField oExtFieldObj = (ContentExtField) oContentExtFields.getAt(i);
            // Ids that yield no object leave null entries, which are skipped rather than reported.
            if (oExtFieldObj == null)
                continue;
            // From here on the field's own host, not the requested one, is used for both the check
            // and the delete.
            oHost = oExtFieldObj.getHost();
            //验证对字段所属宿主的管理权限
            validateMgrExtFields(oLoginUser, oHost, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label1","删除"));
            //删除扩展字段
            m_oExtFieldMgr.delete(oHost, oExtFieldObj, bContainChildren);
        }
    }
    
    /**
     * 获取指定宿主对象的扩展字段. 需要宿主的管理权限
     * 外部传入参数:  ContainsChildren, validRight 是否需要验证管理权限(为false时仍需浏览文档的权限)
     * <br/>
     * @param MethodContext context Ajax调用上下文
     * @throws Throwable 
     * @return ContentExtFields 获取的扩展字段集信息
     */
    public Object query(MethodContext context) throws Throwable {
        //取得登录用户信息
        User oLoginUser = getLoginUser();
        //取得是否对子对象有效信息
        boolean bConatinChildren = context.getValue("ContainsChildren", false);
        //是否需要验证权限
        boolean bValidRight = context.getValue("validRight", true);
        
        //查找宿主对象
        CMSObj oHost = findHost(context);

        //验证权限, 不验证管理权限时仍需浏览文档的权限
        if (bValidRight || !AuthServer.hasRight(oLoginUser, oHost, 34))
            validateMgrExtFields(oLoginUser, oHost, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label2","获取"));
        //创建查询过滤对象
        WCMFilter oWCMFilter = new WCMFilter(context.getQueryFilter());
        // The earlier rights test runs the manage check when validRight is true, or when it is
        // false and the user lacks right 34 on the host. So validRight=false skips the manage
        // check only for users who hold right 34. The request's query filter narrows the list, and
        // ContainsChildren is passed through.
        return m_oExtFieldMgr.getExtFields(oHost, oWCMFilter, bConatinChildren);
    }
    
    /**
     * 保存指定宿主对象的扩展字段. 需要宿主的管理权限
     * 外部传入参数: ObjectId, FIELDNAME, DBTYPE, DBLENGTH, DBSCALE, FIELDTYPE, DEFAULTVALUE, ENMVALUE, EXTORDER, FieldDesc, ContainsChildren
     * <br/>
     * @param MethodContext context Ajax调用上下文
     * @throws Throwable 
     * @return int 保存后的扩展字段ID
     */
    public int save(MethodContext context) throws Throwable {
        //取得登录用户信息
        User oLoginUser = getLoginUser();
        //取得是否对子对象有效信息
        boolean bContainChildren = context.getValue("ContainsChildren", false);
        
        //查找当前操作对象
        CMSObj oHost = findHost(context);
        //判断权限
        validateMgrExtFields(oLoginUser, oHost, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label3","保存"));
        
        //请求传入的参数
        String sFieldName = context.getValue("FieldName");
        // The name read under the key FieldName is looked up among WCMDOCUMENT definitions. If
        // none exists (findExtfield returns 0) and the user is not an administrator, the call
        // stops, so only administrators can make a new physical column. When FieldName is absent
        // the check is skipped.
        if (sFieldName != null && findExtfield(sFieldName, "WCMDOCUMENT") == 0 && !oLoginUser.isAdministrator()) {
            throw new WCMException("非管理员禁止创建物理字段，只能是选择已有字段！");
        }
        //定义一个扩展字段操作对象
        ContentExtField oExtfield = null;

        //对应的系统扩展字段对象
        ExtendedField oPrevField = null;
        //需要操作的字段ID
        int nExtendFieldId = context.getObjectId();
        //取得数据库类型 Varchar Char
        String sDataBase = context.getValue("DBTYPE");
        //取得字段类型信息 文本型, 大文本型, 数值型, 日期型
        String sFieldType = context.getValue("FIELDTYPE");

        //当为新的属性
        if (nExtendFieldId == 0) {
            //创建一个内容扩展字段对象
            oExtfield = ContentExtField.createNewInstance();
            //为新建的扩展字段对象所属表设置与值
            oExtfield.setTableName("WCMDOCUMENT");
            //设置扩展字段名称
            oExtfield.setName(context.getValue("FIELDNAME"));

            //设置数据库类型
            if ("FLOAT".equalsIgnoreCase(sDataBase.trim()))
                oExtfield.setType(sDataBase, context.getValue("DBLENGTH", -1), true, null,
                        context.getValue("DBSCALE", 0));
            else
                oExtfield.setType(sDataBase, context.getValue("DBLENGTH", -1));

            // 设置扩展字段的类型(文本框),需要被指定为文本字段或日期显示等
            oExtfield.setAttribute("FIELDTYPE", sFieldType);
            //保存默认值属性
            oExtfield.setExtFieldProperty("FIELDDEFAULT", context.getValue("DEFAULTVALUE"));
            //保存枚举值信息
            oExtfield.setAttribute("ENMVALUE", context.getValue("ENMVALUE"));
            // The setType choice above compares FLOAT ignoring case, but this test is
            // case-sensitive. The DBSCALE attribute is stored only when DBTYPE is exactly FLOAT
            // after trimming.
            if (sDataBase.trim().equals("FLOAT"))
                oExtfield.setAttribute("DBSCALE", context.getValue("DBSCALE"));
        } else {
            //从已有对象中查找
            oExtfield = ContentExtField.findById(nExtendFieldId);
            //判断权限
            oExtfield.validCanEditAndLock(oLoginUser);
            //查找宿主对象
            oHost = oExtfield.getHost();
            // Edit path: the link is loaded by ObjectId and must pass validCanEditAndLock, and its
            // own host replaces the requested one. Its shared definition then gets new default,
            // max length, field type, enum values and scale, and is saved before the link. The
            // field name and DB type are left unchanged in this branch.
            oPrevField = ExtendedField.findById(oExtfield.getExtFieldId());
            //保存默认值信息
            oPrevField.setProperty("FIELDDEFAULT", context.getValue("DEFAULTVALUE"));

            //设置字段最大长度
            oPrevField.setProperty("FIELDMAXLEN", context.getValue("DBLENGTH", -1));
            //保存数据类型
            oPrevField.setAttribute("FIELDTYPE", sFieldType);
            //保存枚举值信息
            oPrevField.setAttribute("ENMVALUE", context.getValue("ENMVALUE"));
            // Both branches then set EXTORDER (default 0) and the description on the link and save
            // it through the manager with the resolved host. The saved object's id is what save
            // returns.
            if (sDataBase != null && sDataBase.trim().equals("FLOAT"))
                oPrevField.setAttribute("DBSCALE", context.getValue("DBSCALE"));
            //保存扩展字段
            oPrevField.save();
        }//end if
        //设置扩展字段的显示顺序
        oExtfield.setProperty("EXTORDER", context.getValue("EXTORDER", 0));
        //设置扩展字段描述信息
        oExtfield.setDesc(context.getValue("FieldDesc"));
        
        //保存扩展字段信息, 并传回保存结果
        return m_oExtFieldMgr.save(oHost, oExtfield, bContainChildren).getId();
    }
    
    /**
     * 根据对象ID获取ExtendField扩展字段信息
     * <br/>
     * @param MethodContext context ajax调用上下文
     * @throws Throwable 
     * @return ContentExtField 扩展字段对象
     */
    public Object findById(MethodContext context) throws Throwable {
        // No login user or rights check is involved; any id from the request is loaded directly.
        int nExtFieldId = context.getObjectId();
        ContentExtField oContentExtField = ContentExtField.findById(nExtFieldId);

        // A missing object raises error 200006, whose message carries the id and the lower-case
        // type name of ContentExtField.
        if (oContentExtField == null) //找不到指定ID的对象
            throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[] {
                    String.valueOf(nExtFieldId), WCMTypes.getLowerObjName(ContentExtField.OBJ_TYPE) }));
        else
            return oContentExtField;
    }

    
    /**
     * 获取ExtendFields扩展字段信息
     * <br/>
     * @param MethodContext context ajax调用上下文
     * @throws Throwable 
     * @return ContentExtFields 扩展字段集合
     */
    public Object findByIds(MethodContext context) throws Throwable {
        // No login user is passed and no host rights are checked; the ids come straight from the
        // request.
        return ContentExtFields.findByIds(null, context.getObjectIds());
    }

    /**
     * 数据库支持的扩展字段属性 获取数据库的类型信息
     * <br/>
     * @return DataType[] 整体的数据信息
     */
    public DataType[] getSupportedDataTypes() {
    	//取得数据库信息
        DataType[] aDataTypes = DBManager.getDBManager().getDBType().getSupportedDataTypes();
        // The buffer has the full input length, and j counts the kept entries. For example, eight
        // database types of which five pass isValidateDataType fill slots 0 to 4 in their original
        // order.
        DataType[] aNewDataTypes = new DataType[aDataTypes.length];
        int j = 0;
        for (int i = 0; i < aDataTypes.length; i++)
            //是否为支持的类型
            if (isValidateDataType(aDataTypes[i].getType()))
                aNewDataTypes[j++] = aDataTypes[i];
        // Trims the buffer to the j kept entries, so the result has no trailing nulls.
        return Arrays.copyOf(aNewDataTypes, j);
    }
    
    /**
     * 获取操作
     * 外部传入参数: OperatorType
     * <br/>
     * @param MethodContext context ajax数据查询上下文
     * @throws Throwable 
     * @return PageOperators 
     */
    public PageOperators getOperators(MethodContext context) throws Throwable {
        //登陆用户
        User oLoginUser = getLoginUser();
        //验证是否具有管理相应信息的权限
        if (!canMgrExtFields(oLoginUser, findHost(context))) {
        	// A user without the manage right gets an empty operator set instead of an exception.
        	return new PageOperators(null);
        }
        // The operator list depends only on the user and the OperatorType request value, not on
        // the host.
        return makeExtendOpertators(oLoginUser, context.getValue("OperatorType"));
    }

    /**
     * 将扩展字段继承给指定站点、栏目或全部子对象.
     * 外部传入参数: 多ID | ExtFieldIds, SiteIds, ChannelIds, ImpartAll 是否继承给全部子对象
     * <br/>
     * @param MethodContext context ajax数据查询上下文
     * @throws Throwable 
     * @return void
     */
    public  void impartExtendFields(MethodContext context) throws Throwable {
        //取得登陆用户信息
        User oLoginUser = getLoginUser();
        //取得是否全部继承
        boolean bImpartAll = context.getValue("ImpartAll", false);
        //取得继承的网站ID
        String sSiteIds = context.getValue("SiteIds");
        //取得继承的栏目ID
        String sChannelIds = context.getValue("ChannelIds");
        //设置宿主对象
        CMSObj oHost = findHost(context);
        //扩展字段集
        ContentExtFields oContentExtFields = ContentExtFields.findByIds(null, context.getObjectIds());

        //判断是否具有操作权限
        validateMgrExtFields(oLoginUser, oHost, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label6","设置子对对象权限"));

        // The fields are loaded without a user, and only the requested host is checked, not each
        // field's own host as delete does. ImpartAll decides between copying to every child of the
        // host and copying to the listed sites and channels.
        for (int i = 0, nSize = oContentExtFields.size(); i < nSize; i++) {
            ContentExtField oExtfield = (ContentExtField) oContentExtFields.getAt(i);
            if (oExtfield == null)
                continue;
            if (bImpartAll) {
                //给全部子对象添加该扩展字段
                m_oExtFieldMgr.addExtFieldToChildren(oHost, oExtfield);
            } else { //给指定的站点和栏目添加该扩展字段
                // SiteIds and ChannelIds are passed exactly as read from the request, once for
                // each field.
                m_oExtFieldMgr.addExtFieldToSpeicficChildren(sSiteIds, sChannelIds, oExtfield);
            }
        }
    }
    
    /**
     * 从父对象继承扩展字段
     * <br/>
     * @param MethodContext context ajax数据查询上下文
     * @throws Throwable 
     * @return void
     */
    public void inheritExtendFields(MethodContext context) throws Throwable {
        //登陆用户
        User oLoginUser = getLoginUser();
        //设置宿主对象 
        CMSObj oDestObj = findHost(context);
        //查找父对象
        CMSObj oSrcObj = findParent(oDestObj);

        //判断是否有相应的操作权限
        validateMgrExtFields(oLoginUser, oSrcObj, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label2","获取"));
        // Copying needs the manage right on both the parent being read and the destination being
        // changed. Either failing check stops the call before anything is added.
        validateMgrExtFields(oLoginUser, oDestObj, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label7","设置"));

        //取得扩展字段信息
        ContentExtFields extFields = m_oExtFieldMgr.getExtFields(oSrcObj, null, false);

        // All of the parent's own fields are taken, with no filter and without fields of its
        // children.
        if (extFields != null && extFields.size() > 0) {
            // Sites and other non-channel hosts number inherited fields from 0.
            int nExtOrder = 0;
            //栏目从现有最大顺序之后开始排列
            if (oDestObj instanceof Channel) {
                // A channel appends after its existing fields. For example, if its highest
                // extorder is 4, getMaxOrder returns 5, and three inherited fields get 5, 6 and 7.
                nExtOrder = getMaxOrder(oDestObj);
            }
            for (int i = 0; i < extFields.size(); i++) {
                ContentExtField oContentExtField = (ContentExtField) extFields.getAt(i);
                if (oContentExtField == null)
                    continue;
                // The order uses the loop index i, so a skipped null entry leaves a gap in the
                // numbering.
                m_oExtFieldMgr.addExtField(oDestObj, oContentExtField, nExtOrder + i);
            }
        }
    }
    
    /**
     * 从父对象继承指定的扩展字段
     * <br/>
     * @param MethodContext context ajax数据查询上下文
     * @throws Throwable 
     * @return void
     */
    public void inhertSpecificFromParent(MethodContext context) throws Throwable {
        //登陆用户
        User oLoginUser = getLoginUser();
        //设置宿主对象
        CMSObj oDestObj = findHost(context);
        //验证是否具有权限
        validateMgrExtFields(oLoginUser, oDestObj, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label7","设置"));
        //取得扩展字段集
        ContentExtFields extFields = ContentExtFields.findByIds(oLoginUser, context.getValue("SelectedIds"));
        // Unlike inheritExtendFields, the fields come from SelectedIds and only the destination is
        // checked. Whether the fields really belong to the parent is not verified here.
        if (extFields != null && extFields.size() > 0) {
            int nExtOrder = 0;
            //如果是栏目
            if (oDestObj instanceof Channel) {
                nExtOrder = getMaxOrder(oDestObj);
            }
            for (int i = 0; i < extFields.size(); i++) {
                ContentExtField oContentExtField = (ContentExtField) extFields.getAt(i);
                if (oContentExtField == null)
                    continue;
                // Ordering follows the same rule as inheritExtendFields: channels continue after
                // their current maximum, and a skipped entry leaves a gap.
                m_oExtFieldMgr.addExtField(oDestObj, oContentExtField, nExtOrder + i);
            }
        }
    }

    /**
     * 获取宿主对象扩展字段的下一个显示顺序(当前最大值加一)
     * <br/>
     * @param CMSObj oChnl 宿主对象
     * @throws Throwable 
     * @return int 
     */
    public int getMaxOrder(CMSObj oChnl) throws Throwable {
        // Counts only rows linked to this host, matched by its WCM type and id.
        String sBaseSQL = "SELECT MAX(extorder) FROM WCMCONTENTEXTFIELD";
        // Both values are inserted into the SQL text directly instead of as bound parameters.
        String sNewSQL = sBaseSQL + " WHERE objtype=" + oChnl.getWCMType() + " and objid=" + oChnl.getId();
        // The returned value is the current highest extorder for the host; adding one gives the
        // next slot.
        int maxOrder = DBManager.getDBManager().sqlExecuteIntQuery(sNewSQL);
        return maxOrder + 1;
    }

    /**
     * 获取继承的父属性
     * <br/>
     * @param CMSObj oDestObj
     * @return CMSObj 获得子对象的父对象
     * @throws Throwable 
     */
    public CMSObj findParent(CMSObj oDestObj) throws Throwable {
        // Only channels and sites have a parent here; every other type falls through to return
        // null.
        switch (oDestObj.getWCMType()) {
            case Channel.OBJ_TYPE: // channel
            	//将父对象进行强制转换
                Channel oChnl = (Channel) oDestObj;
                //获取当前管理栏目的父栏目
                Channel oParentChnl = oChnl.getParent();
                // A top-level channel has no parent channel, so its site is used instead.
                if (oParentChnl != null)
                    return oParentChnl;
                return oChnl.getSite();
            case WebSite.OBJ_TYPE: // site
                // A site's parent is the system object, built with the site's id.
                return new WCMSystemObject(oDestObj.getId()); // 系统
            default:
                break;
        }
        return null;
    }

    /**
     * 查询数据库中已经存在扩展字段
     * 外部传入参数：HostType, HostId
     * <br/>
     * @param MethodContext context 上下文信息
     * @throws Throwable
     * @return ExtendedFields 扩展字段信息集
     */
    public ExtendedFields queryExtendFields(MethodContext context) throws Throwable {
        //登陆用户
        User oLoginUser = getLoginUser();
        //获取宿主对象
        CMSObj oHost = findHost(context);
        //验证是否具有权限
        validateMgrExtFields(oLoginUser, oHost, I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label8","获取系统现有的扩展字段"));
        // 将宿主已有的扩展字段排除
        WCMFilter oFilter = new WCMFilter("", "not exists"
                + "(select ExtFieldId from WCMContentExtField where WCMExtField.ExtFieldId=WCMContentExtField.ExtFieldId and ObjType=? and ObjId=?)", "");
        // Index 0 and 1 fill the two placeholders, so only definitions not yet linked to this host
        // are listed.
        oFilter.addSearchValues(0, oHost.getWCMType());
        oFilter.addSearchValues(1, oHost.getId());
        // The request's own query filter is merged on top of the exclusion.
        oFilter.mergeWith(new WCMFilter(context.getQueryFilter()));
        // The result is opened for the login user.
        return ExtendedFields.openWCMObjs(oLoginUser, oFilter);
    }

    /**
     * 验证当前传入扩展字段是否已经存在
     * 外部传入的属性：ObjectId, HostId, HostType, DBFieldName
     * <br/>
     * @param MethodContext context 上下文信息
     * @throws Throwable
     * @return String 验证结果报告
     */
    public String existsSimilarName(MethodContext context) throws Throwable {
    	//取得登录用户信息
        User loginUser = getLoginUser();
        //物理DB字段名称
        String fieldName = context.getValue("DBFieldName").toUpperCase();

        // The report starts as the success message and is only changed when a clash is found.
        Report report = new Report(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label9","扩展字段可以添加"));
        //如果是SQL关键字, 直接返回报错
        if (DBManager.getDBManager().isKeywords(fieldName)) {
            // Both rejections in this method set report type 5 and a title naming the field.
            report.setType(5);
            report.setRportTitle(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label10","设置的物理字段[") + fieldName + I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label11","]为系统保留字!"));
            // A reserved SQL keyword is rejected before any database lookup.
            return report.toJSONXML();
        }
        //过滤条件, 和获取参数
        WCMFilter filter = new WCMFilter("WCMCONTENTEXTFIELD", "ObjType=? and ObjId=? and ContentExtFieldId<>? "
                + "and EXISTS(    select wcmextfield.EXTFIELDID from wcmextfield    where TableName='WCMDOCUMENT' AND FieldName=?    "
                + "AND wcmcontentextfield.EXTFIELDID=wcmextfield.EXTFIELDID)", "", "LogicFieldDesc");

        // HostType and HostId default to 0 when absent.
        filter.addSearchValues(0, context.getValue("HostType", 0));
        filter.addSearchValues(1, context.getValue("HostId", 0));
        // The link being edited is excluded by its ContentExtFieldId, so saving a field under its
        // own name is not reported as a clash.
        filter.addSearchValues(2, context.getValue("ObjectId", 0));
        // The upper-cased name is compared with FieldName of WCMDOCUMENT definitions linked to
        // this host.
        filter.addSearchValues(3, fieldName);

        ContentExtFields oContentExtFields = new ContentExtFields(loginUser);
        // One match is enough to reject, so at most one row is read.
        oContentExtFields.setMaxSize(1);
        oContentExtFields.open(filter);

        // The error names the clashing field's logical description, taken from the first match.
        if (!oContentExtFields.isEmpty()) {
            // 报错
            ContentExtField oContentExtField = (ContentExtField) oContentExtFields.getAt(0);
            report.setType(5);
            report.setRportTitle(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label12","字段[") + fieldName + I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label13","]在当前对象中已经建立!逻辑字段名称为[") + oContentExtField.getDesc() + "]" + I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label26","!"));
        }
        // The report is returned as JSON/XML text whether or not a clash was found.
        return report.toJSONXML();
    }
    
    /**
     * Every public entry point that checks rights gets the user of the current request from
     * ContextHelper.
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * 查找扩展字段的宿主对象 出错处理：对象不存在
     * 外部传入参数：HostType, HostId
     * <br/>
     * @param MethodContext context 上下文对象
     * @throws Throwable
     * @return CMSObj 宿主对象信息，当前对象
     */
    private CMSObj findHost(MethodContext context) throws Throwable {
    	//对象的类型
        int nHostType = context.getValue("HostType", 0);
        //对象的ID 栏目，左侧树
        int nHostId = context.getValue("HostId", 0);

        // A missing HostType defaults to 0 and reaches the default branch, which throws an
        // unknown-type error.
        switch (nHostType) {
            // The channel must exist; otherwise the error names the requested id.
            case Channel.OBJ_TYPE: // channel
                Channel oChnl = Channel.findById(nHostId);
                if (oChnl == null)
                    throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label16","指定的栏目[ID=") + nHostId + I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label15","]不存在！"));
                return oChnl; //返回当前管理栏目

            // The site must exist; otherwise the error names the requested id.
            case WebSite.OBJ_TYPE: // 当前为左侧树-对象为网站
                WebSite oSite = WebSite.findById(nHostId);//查找所包含的网站
                if (oSite == null)//不存在
                    throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label14","指定的站点[ID=") + nHostId + I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label15","]不存在！"));
                return oSite; //返回当前管理对象
            // Type 1 is the system; no lookup is made, and the id is wrapped as given.
            case 1: // 当前为左侧树-对象为系统
                return new WCMSystemObject(nHostId); //当前所管理的为系统对象
            case Document.OBJ_TYPE: // 文档, 取其所属栏目
                // A document host is replaced by its channel through its DocChannel column, so
                // document requests always act on that channel's fields.
                Channel oDocChnl = Channel.findById(DBManager.getDBManager().sqlExecuteIntQuery("select DocChannel from WCMDocument where DocId=?", new int[] { nHostId }));
                if (oDocChnl == null)
                    throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label17","指定的文档[ID=") + nHostId + I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label18","]的所属栏目不存在！"));
                return oDocChnl;
            default:
                throw new WCMException(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label19","未知类型[HostType=") + nHostType + "]");
        }
    }

    /**
     * 验证用户oUser对当前对象是否拥有相应权限
     * <br/>
     * @param User user      登陆用户信息
     * @param CMSObj host   当前对象，栏目及管理对象信息
     * @param String oprDesc 当前管理操作
     * @throws Throwable
     * @return void
     */
    private void validateMgrExtFields(User user, CMSObj host, String oprDesc) throws Throwable {
        // The right index stays 0 for types other than system, channel and site, and the user is
        // then checked against that index.
        int authIdxOfMgrExtFields = 0;
        switch (host.getWCMType()) {
            // The system host accepts only administrators and returns early, skipping AuthServer.
            case 1:
                if (user.isAdministrator())
                    return;
                throw new WCMException(CMyString.format(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label21","您[{0}]不是管理员，没有权限{1}系统的扩展字段！"), 
                        new String[] { user.getName(), oprDesc }));
            // Channels and sites both use right index 19 for managing extended fields.
            case Channel.OBJ_TYPE:
                // 管理扩展字段的权限位
                authIdxOfMgrExtFields = 19;
                break;
            case WebSite.OBJ_TYPE:
                authIdxOfMgrExtFields = 19;
                break;
            default:
                break;
        }
        // The message names the user, the operation text passed in and the host's string form.
        if (!AuthServer.hasRight(user, host, authIdxOfMgrExtFields))
            throw new WCMException(CMyString.format(I18NMessage.get(ExtendFieldServiceProvider.class , "ExtendFieldServiceProvider.label23","您[{0}]没有权限{1}{2}的扩展字段"), 
                    new String[] { user.getName(), oprDesc, host.toString() }));
    }
    
    /**
     * 验证用户oUser对当前对象是否拥有管理扩展字段的权限
     * <br/>
     * @param User oUser 当前用户信息，登陆用户信息
     * @param CMSObj oHost 左侧树信息，当前存在的对象，针对这个对象操作
     * @throws WCMException
     * @return boolean 判断当前用户是否拥有操作的权限
     */
    private boolean canMgrExtFields(User oUser, CMSObj oHost) throws WCMException {
        //设置权限标识
        int nAuthIdxCanMgrExtFields = 0;//权限标识符
        // Uses the same rule table as validateMgrExtFields but returns false instead of throwing.
        // Keeping them alike keeps getOperators in line with what the actions allow.
        switch (oHost.getWCMType()) {
        //左侧树选中对象是系统
        case 1:
            if (oUser.isAdministrator())
                return true;
            return false;
        //左侧树选中对象是栏目
        case Channel.OBJ_TYPE:
            // The channel uses right index 19, the same as in validateMgrExtFields.
            nAuthIdxCanMgrExtFields = 19;
            break;
        //左侧树选中对象是网站
        case WebSite.OBJ_TYPE:
            nAuthIdxCanMgrExtFields = 19;
            break;
        default:
            break;
        }
        // Types other than system, channel and site are checked with index 0.
        return AuthServer.hasRight(oUser, oHost, nAuthIdxCanMgrExtFields);
    }

    /**
     * 根据登录用户对象和操作类型生成操作项
     * <br/>
     * @param User oLoginUser   表示登录用户操作对象
     * @param String sOperType  表示操作类型
     * @throws WCMException
     * @return PageOperators 表示页面下操作对象
     */
    private PageOperators makeExtendOpertators(User oLoginUser, String sOperType) throws WCMException {
        // The filter sets only the selected columns, with no condition or order.
        return m_oCustomizeMgr.getPageOpertators(oLoginUser, sOperType, new WCMFilter("", "", "",
                "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY"));
    }

    /**
     * 验证扩展属性的类型
     * <br/>
     * @param int nDatatype 数据库类型: NUMERIC, INTEGER, FLOAT, VARCHAR, TIMESTAMP
     * @return boolean 判断是不是支持的类型
     */
    private boolean isValidateDataType(int nDatatype) {
        // Cases are java.sql.Types constants, so other types such as CHAR or CLOB are dropped from
        // getSupportedDataTypes.
        switch (nDatatype) {
        case Types.NUMERIC:
        case Types.INTEGER:
        case Types.FLOAT:
        case Types.VARCHAR:
        case Types.TIMESTAMP:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * 通过查询条件查找是否有已经存在扩展的字段
     * <br/>
     * @param String sFieldName 字段名称
     * @param String sTableName 表名称
     * @throws WCMException
     * @return int 找到的扩展字段ID, 未找到返回0
     */
    private int findExtfield(String sFieldName, String sTableName) throws WCMException {
        // The two placeholders are filled in the order the values are added: name first, then
        // table.
        WCMFilter oWCMFilter = new WCMFilter("", "FieldName=? AND TableName=?", "");
        oWCMFilter.addSearchValues(sFieldName);
        oWCMFilter.addSearchValues(sTableName);
        // Only whether a match exists matters, so at most one row is fetched.
        oWCMFilter.setMaxRowNumber(1);
        ExtendedFields oXObjs = new ExtendedFields(null);
        // 打开
        oXObjs.open(oWCMFilter);
        //如果为空, 表示未找到
        if (oXObjs.isEmpty())
            return 0;

        // Returns the id of the first match; the empty case above returns 0.
        return oXObjs.getIdAt(0);
    }
}
