/*
 * Stores a publishing template as a CMS object in the WCMTEMPLATE table and gives typed accessors
 * over its stored properties: name, type, output file, root and folder, text, charset and flags.
 * isValid checks required fields, the folder pair rule and name uniqueness within a root; insert
 * and save then fill in defaults and audit fields. Appendixes are linked through the WCMTempApdRel
 * relation table. Adding one reuses an existing appendix with the same file and root, and clearing
 * removes the relations first and only then deletes appendixes that nothing references any more.
 * Publishing text is built by rewriting tag source attributes and CSS url() references to image
 * prefixes, taken in round-robin order. The parsed parameter list is cached per instance.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 描述模板信息的类
 * <p>
 * 模板类型（0：输入模板, 1:概览模板，2：细览模板）(int)<br/>
 * 模板文件所在目录 （数据库保存该目录对象的类型，id，根对象的类型，id)<br/>
 */
public class Template extends CMSObj {
    private static final Logger logger = Logger.getLogger(Template.class);

    /**
     * Type identifier returned by getWCMType; it is what distinguishes template objects from other
     * CMS objects of the same base class.
     */
    public static final int OBJ_TYPE = 102; // 对象的类型
    public static final String DB_TABLE_NAME = "WCMTEMPLATE"; // 对应数据库的表名称
    /**
     * Key column name, used by getIdFieldName, by the join condition in getAppendixes, by the
     * relation filter in getApdRels and by the self-exclusion clause in isValid.
     */
    public static final String DB_ID_NAME = "TEMPID";

    // 用于区分输入模板，概览模板，细览模板的标志
    public static final int INPUT_TEMPLATE = 0; // 输入模板

    /**
     * Matches the value 2 returned by guessTypeByName for names containing the detail marker.
     */
    public static final int DETAIL_TEMPLATE = 2; // 细览模板

    /**
     * getOutputFileName falls back to "index" only for this type when no output name is stored.
     */
    public static final int OUTLINE_TEMPLATE = 1; // 概览模板

    /**
     * Equals the -1 that getType returns when TEMPTYPE has never been set.
     */
    public static final int ALL_TEMPLATE = -1; // 所有模板

    /**
     * 扫描出正文中需要设置背景图片
     */
    public static Pattern m_oBackgroundImagePattern = Pattern
            .compile("(?im)(<[^>]*?url\\((?:'|\"|&quot;)?)[^>]*?([^>]+?)((?:'|\"|&quot;)?\\)[^>]*?>)");

    /**
     * 取得对象所对应的表的名称
     *
     * @return 对象所对应的表的名称
     */
    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * 取得保存在对象所对应的表中的对象标识的字段名称
     *
     * @return 用于保存对象标识的字段名称
     */
    @Override
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /**
     * 取得对象的类型标识
     *
     * @return 对象的类型标识
     */
    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 根据命名规则判断模板类型：[demo]_[channel]_detail.html
     *
     * @param sName :
     *            模板名称，形如[demo]_[channel]_detail.html 或 *_detail.html*,etc...
     * @return 0:嵌套模板； 1:Outline（默认）, 2:Detail
     */
    public static int guessTypeByName(String sName) {
        // The checks run in order, so a name containing both the outline and the detail marker is
        // typed outline. Matching is case-sensitive: "news_detail.html" gives 2, but "Detail.html"
        // falls through to 1. A null name fails on the first indexOf call.
        if ((sName.indexOf(I18NMessage.get(Template.class, "Template.label1", "概览")) >= 0) || (sName.indexOf("outline") >= 0)) {
            return OUTLINE_TEMPLATE;
        } else if ((sName.indexOf(I18NMessage.get(Template.class, "Template.label2", "细览")) >= 0) || (sName.indexOf("detail") >= 0)) {
            return DETAIL_TEMPLATE;// Type Detail
        } else if ((sName.indexOf(I18NMessage.get(Template.class, "Template.label3", "嵌套")) >= 0)) {
            // This branch is reached only when neither the outline nor the detail marker matched.
            // Its 0 equals INPUT_TEMPLATE.
            return 0;// 防止嵌套的模板被判断成概览模板
        } else {
            // 其他的一律判断成概览类型
            return 1;
        }
    }

    /**
     * 取得模板的名称
     *
     * @return 模板的名称
     */
    public String getName() {
        // The cast assumes TEMPNAME is held as a String; the result is null when the property is
        // unset.
        return (String) getProperty("TEMPNAME"); // 得到its属性
    }

    /**
     * 设置模板的名称
     *
     * @return 设置是否成功
     */
    public boolean setName(String smName) throws WCMException {

        return setProperty("TEMPNAME", smName);
    }

    /**
     * 设置模板类型,模板类型分为概览模板，细览模板
     *
     * @param iType
     *            内置模板类型
     */
    public boolean setType(int iType) throws WCMException {
        return setProperty("TEMPTYPE", iType);
    }

    /**
     * 返回模板类型
     *
     * @return 模板类型
     */
    public int getType() {
        // The -1 default lets callers tell an unset type apart from the valid types 0, 1 and 2.
        return getPropertyAsInt("TEMPTYPE", -1);
    }

    /**
     * 获取模板对应发布文件的名称（无扩展名）
     *
     * @return 发布文件的名称（无扩展名）
     */
    public String getOutputFileName() {
        // This gives the main part of the published file name. The extension is kept separately in
        // TEMPEXT and read through getOutputFileExt.
        String outputFileName = getPropertyAsString("OUTPUTFILENAME");

        // An empty stored name becomes "index" only for outline templates; for any other type the
        // empty value read from the property is returned as is.
        if (CMyString.isEmpty(outputFileName)) {
            // 输出文件名称可以为空，概览模板默认为index
            if (getType() == OUTLINE_TEMPLATE)
                outputFileName = "index";
        } else {
            // 确保输入文件名称中的路径与File.separator保持一致
            outputFileName = outputFileName.replace('/', File.separatorChar);

            //如果输出文件名称中含有扩展名，则将其排除
            outputFileName = CMyFile.extractMainFileName(outputFileName);
        }

        return outputFileName;
    }

    /**
     * 设置模板对应发布文件的名称
     *
     * @param sfile :
     *            模板对应发布文件的名称
     * @return 设置是否成功
     */
    public boolean setOutputFileName(String sfile) throws WCMException {
        // Only the part that CMyFile.extractFileName yields is stored. isValid later rejects a
        // stored name that still contains '.', '/' or '\\'.
        return setProperty("OUTPUTFILENAME", CMyFile.extractFileName(sfile));
    }

    /**
     * 获取模板对应发布文件的扩展名
     *
     * @return 发布文件的扩展名
     */
    public String getOutputFileExt() {
        // Reads the raw extension; an empty or missing value means "html".
        String existName = (String) getProperty("TEMPEXT");
        if (CMyString.isEmpty(existName))
            return "html";
        else {
            // Normalising to the platform separator first lets one lastIndexOf strip any directory
            // part. For example "tpl/page.shtml" becomes "page.shtml" and then "shtml"; a plain
            // "htm" passes through both steps unchanged.
            existName = existName.replace('/', File.separatorChar);
            int len = existName.lastIndexOf(File.separatorChar);
            if (len != -1)
                existName = existName.substring(len + 1);
            // Keeps only the text after the last dot, so a value that was stored with a leading
            // dot or a full file name still yields a bare extension.
            len = existName.lastIndexOf('.');
            if (len != -1)
                existName = existName.substring(len + 1);
            return existName;
        }
    }

    /**
     * 设置模板对应发布文件的扩展名（扩展名不含"."）
     *
     * @param sExt :
     *            模板对应发布文件的扩展名
     * @return 设置是否成功
     */
    public boolean setOutputFileExt(String sExt) throws WCMException {
        // Only the extension part of the argument is stored, which matches the bare form returned
        // by getOutputFileExt.
        return setProperty("TEMPEXT", CMyFile.extractFileExt(sExt));
    }

    /**
     * 获取Root的类型
     *
     * @return Root类型
     */
    public int getRootType() {
        // 0 when unset; isValid requires ROOTTYPE in add mode, so persisted templates normally
        // have a real value.
        return getPropertyAsInt("ROOTTYPE", 0);
    }

    /**
     * 获取Root的id
     *
     * @return Rootid
     */
    public int getRootId() {
        // 0 when unset; together with getRootType it locates the root folder in getRoot.
        return getPropertyAsInt("ROOTID", 0);
    }

    /*
     * 取得根对象
     */
    public com.calbedor.components.common.publish.persistent.element.IPublishFolder getRoot() throws WCMException {
        // Unlike getFolder, there is no guard for a zero id here; the lookup result is simply cast
        // to IPublishFolder.
        return (com.calbedor.components.common.publish.persistent.element.IPublishFolder) com.calbedor.components.common.publish.persistent.element.PublishElementFactory
                .lookupElement(getRootType(), getRootId());
    }

    /**
     * 设置模板的Root类型和ID
     *
     * @param rootType
     *            模板Root类型
     * @return 设置是否成功
     */
    public boolean setRoot(int rootType, int rootID) throws WCMException {
        // The && short-circuits, so if storing ROOTTYPE reports false, ROOTID is not written.
        return setProperty("ROOTTYPE", rootType) && setProperty("ROOTID", rootID);
    }

    /**
     * 获取模板保存的目录的类型
     *
     * @return 目录的类型
     */
    public int getFolderType() {
        // Default 0 is also what insert stores when no folder was given.
        return getPropertyAsInt("FOLDERTYPE", 0);
    }

    /**
     * 获取模板保存的目录的id
     *
     * @return 目录的id
     */
    public int getFolderId() {
        // 0 means the template has no folder of its own; getFolder checks for it.
        return getPropertyAsInt("FOLDERID", 0);
    }

    /**
     * 获取模板保存目录的对象
     *
     * @return 保存的目录对象
     */
    public IPublishFolder getFolder() throws WCMException {
        // Folder id 0, which insert stores for templates without a folder, means "no folder", so
        // null is returned without a lookup.
        int iFolderId = getFolderId();
        if (iFolderId <= 0)
            return null;
        return (IPublishFolder) PublishElementFactory.lookupElement(
                getFolderType(), iFolderId);
    }

    /**
     * 设置模板保存目录的类型，id和根对象的类型，id
     *
     * @param iFolderType
     *            目录的类型
     * @param iFolderId
     *            目录的id
     * @param iRootType
     *            根对象的类型
     * @param iRootId
     *            根对象的id
     * @return 设置是否成功
     */
    public boolean setFolder(int iFolderType, int iFolderId, int iRootType,
                             int iRootId) throws WCMException {
        // Each step short-circuits, so a false result leaves the remaining properties as they were
        // before this call.
        return setProperty("FOLDERTYPE", iFolderType)
                && setProperty("FOLDERID", iFolderId)
                && setRoot(iRootType, iRootId);
    }

    /**
     * 设置模板保存目录的类型，id和对应的根对象
     *
     * @param channel
     *            所要保存的目录对象
     * @param root
     *            目录对应的根对象
     * @return 设置是否成功
     */
    public boolean setFolder(IPublishFolder channel, IPublishFolder root)
            throws WCMException {
        // Both arguments must be non-null; unlike the single-argument overload there is no null
        // check here.
        return setFolder(channel.getType(), channel.getId(), root.getType(),
                root.getId());
    }

    /**
     * 设置模板保存目录的类型和id，会自动查询出模板对象保存的目录对应的根对象
     *
     * @param iFolderType
     *            目录的类型
     * @param iFolderId
     *            目录的id
     * @return 设置是否成功
     */
    public boolean setFolder(int iFolderType, int iFolderId)
            throws WCMException {
        IPublishFolder folder = null;
        try {
            // Any failure in the lookup is rewrapped as WCMException 200006, so callers see one
            // error code for both a failed lookup and a missing folder.
            folder = (IPublishFolder) PublishElementFactory.lookupElement(
                    iFolderType, iFolderId);
        } catch (Exception e) {
            throw new WCMException(
                    200006,
                    "Failed to lookup the specified folder " + "[type="
                            + iFolderType + ", id=" + iFolderId + "]!", e);
        }
        // A successful lookup that finds nothing is reported with the same code 200006 as a failed
        // lookup.
        if (folder == null) {
            throw new WCMException(200006,
                    "The specified folder " + "[type=" + iFolderType + ", id="
                            + iFolderId + "] is not found!");
        }

        // Delegates to setFolder(IPublishFolder), which derives the root from the folder itself.
        return setFolder(folder);
    }

    /**
     * 设置模板保存对应目录对象，会自动查询出该目录对象对应的根对象
     *
     * @param channel
     *            模板保存的目录对象
     * @return 是否操作成功
     */
    public boolean setFolder(IPublishFolder channel) throws WCMException {
        // The folder's own getRoot supplies the root, so callers never pass a root that does not
        // match the folder.
        if (channel == null)
            throw new WCMException(10,
                    "Valid folder required!");

        IPublishFolder root = channel.getRoot();

        // A folder without a root is rejected because isValid requires ROOTTYPE and ROOTID in add
        // mode.
        if (root == null)
            throw new WCMException(200006,
                    "Root of the folder not found!");
        return setFolder(channel.getType(), channel.getId(), root.getType(),
                root.getId());
    }

    /**
     * 取得模板的描述
     *
     * @return 模板的描述
     */
    public String getDesc() {
        return (String) getProperty("TEMPDESC");
    }

    /**
     * 设置模板的描述
     *
     * @param pdesc
     *            模板的描述
     * @return true 设置成功 false 设置失败
     */
    public boolean setDesc(String pdesc) throws WCMException {

        return setProperty("TEMPDESC", pdesc);
    }

    /**
     * 取得模板的正文内容
     *
     * @return 模板的正文内容
     */
    public String getText() {
        // TEMPTEXT is read as a CDBText, and CMyString.showNull supplies the localized no-content
        // label when the text is missing.
        return CMyString.showNull(((CDBText) getProperty("TEMPTEXT")).getText(),
                I18NMessage.get(Template.class, "Template.label4", "无内容"));
    }

    /**
     * 设置模板的正文内容
     *
     * @param sText
     *            模板的正文内容
     * @return 设置是否成功
     */
    public boolean setText(String sText) throws WCMException {
        // The text goes through setTextProperty, the counterpart of the CDBText value that getText
        // reads back.
        return setTextProperty("TEMPTEXT", sText);
    }

    /**
     * 模板附件是否已修改
     */
    public boolean isApdModified() {
        // Defaults to false. insert sets it to true for new templates and updateAppendixStatus
        // clears it again.
        return getPropertyAsBoolean("APDMODIFIED", false);
    }

    /**
     * 设置模板附件是否已修改
     */
    public boolean setApdModified(boolean bModified) throws WCMException {
        return setProperty("APDMODIFIED", bModified);
    }

    /**
     * 模板是否已经解析
     */
    public boolean isParsed() {
        // Defaults to false; insert stores false explicitly when the flag was never set.
        return getPropertyAsBoolean("ISPARSED", false);
    }

    /**
     * 设置模板是否已经解析
     */
    public boolean setParsed(boolean bParsed) throws WCMException {
        return setProperty("ISPARSED", bParsed);
    }

    /**
     * 检查当前对象的属性是否合法
     * <p>
     * 模板名称不能重复的
     *
     * @return true 属性合法 false 属性不合法
     */
    @Override
    public boolean isValid() throws WCMException {
        String smTempName = null;

        // 模板后缀为jsp时，需要验证配置
        if (!"true".equalsIgnoreCase(ConfigServer.getServer()
                .getSysConfigValue("TEMPLATE_ALLOW_JSP_EXT", "false"))) {
            if ("jsp".equalsIgnoreCase(getFinalPropertyAsString("TEMPEXT"))) {
                throw new WCMException("模板后缀不允许为JSP!");
            }
        }

        // In add mode every required property must be present; each missing one throws code 1106.
        if (this.isAddMode()) // 如果是新增模式，则需要对所有的内容进行检查
        {
            smTempName = (String) getProperty("TEMPNAME");

            if (smTempName == null)
                throw new WCMException(1106, I18NMessage.get(Template.class, "Template.label5", "属性Name没有设置")
                );

            if (getProperty("TEMPTYPE") == null)
                throw new WCMException(1106, I18NMessage.get(Template.class, "Template.label6", "属性Type没有设置")
                );

            if (getProperty("ROOTTYPE") == null)
                throw new WCMException(1106, I18NMessage.get(Template.class, "Template.label7", 
                        "属性RootType没有设置"));

            if (getProperty("ROOTID") == null)
                throw new WCMException(1106, I18NMessage.get(Template.class, "Template.label8", "属性RootId没有设置")
                );

            // 检查FolderType，FolderId是配对的
            if ((getProperty("FOLDERID") != null)
                    && (getProperty("FOLDERTYPE") == null))
                throw new WCMException(1106, I18NMessage.get(Template.class, "Template.label9", 
                        "属性FolderType没有设置"));

            // 设置默认的模板后缀名
            if (CMyString.isEmpty(getPropertyAsString("TEMPEXT"))) {
                // Validation itself writes the default "html" extension, so a new template always
                // stores one.
                setPropertyWithString("TEMPEXT", "html");
            }
        } else {
            // In edit mode an unchanged object is an error (1107), so saving without modifications
            // throws instead of doing nothing.
            if (this.isModified() == false)
                throw new WCMException(1107,
                        I18NMessage.get(Template.class, "Template.label10", "对象属性没有更改"));
        }

        // 判断模板名称是否重复
        if (smTempName == null)
            smTempName = (String) getNewProperty("TEMPNAME");

        // In edit mode the name check runs only when TEMPNAME has a new value. The scope is the
        // same ROOTTYPE and ROOTID, and the name passes through filterForSQL. For id 42, root type
        // 103, root 5 and name "list", the condition is "ROOTTYPE=103 and ROOTID=5 and
        // TEMPNAME='list' and TEMPID<>42".
        if (smTempName != null) {
            // 查询模板名称和根模板名称相同的模板个数
            StringBuffer sbCondition = new StringBuffer();
            sbCondition.append("ROOTTYPE=").append(getRootType()).append(
                    " and ROOTID=").append(getRootId()).append(" and ").append(
                    "TEMPNAME='").append(CMyString.filterForSQL(smTempName))
                    .append("'");

            // In edit mode the template's own row is excluded, so keeping its current name does
            // not count as a duplicate.
            if (!this.isAddMode()) {
                sbCondition.append(" and ").append(this.getIdFieldName())
                        .append("<>").append(this.getId());
            }
            if (checkExists(sbCondition.toString())) {
                throw new WCMException(1108, I18NMessage.get(Template.class, "Template.label11", "模板名称[") + smTempName
                        + I18NMessage.get(Template.class, "Template.label12", 
                                "]已经存在"));
            }
        }

        // The pattern matches any name containing '.', '\\' or '/'. "index" passes, while
        // "index.html" and "a/b" throw; an absent name defaults to "" and passes.
        String output = this.getFinalPropertyAsString("OUTPUTFILENAME", "");
        if (output.matches("^.*[\\.\\\\//].*$")) {
            throw new WCMException("The outputfilename contains invalid chars [.\\/].");
        }

        return true;
    }

    /**
     * 对本对象可以进行的序列化操作
     *
     * @param loginUser :
     *            登录用户的信息
     */
    @Override
    public void insert(User loginUser) throws WCMException {
        // Outside add mode, or with no properties, this method does nothing at all, including not
        // calling super.insert.
        if (this.isAddMode() && this.getAllProperty() != null) {
            // 新插入新的对象，设置附件修改标志
            setApdModified(true);

            // FolderID不能为空; a missing folder is stored as type 0, id 0, keeping the root
            if (getProperty("FOLDERID") == null) {
                // FOLDERTYPE is written together with FOLDERID so the pairing rule in isValid
                // still holds for these defaults.
                setProperty("FOLDERTYPE", 0);
                setProperty("FOLDERID", 0);
            }
            // 是否已经解析的标志也不能为空
            if (getProperty("ISPARSED") == null)
                setParsed(false);
            // Creator and creation time are set before super.insert so that they are part of the
            // inserted row.
            this.setCrUser(loginUser);
            this.setCrTime(); // 设置模板的创建时间
            super.insert(loginUser);
        }
    }

    /**
     * 保存前设置上次修改用户和时间
     *
     * @param loginUser
     *            登录用户的信息
     */
    @Override
    public void save(User loginUser) throws WCMException {
        // The audit fields are set before super.save so that they are saved in the same write.
        this.setLastModified(loginUser);
        super.save(loginUser);
    }

    /**
     * 设置上次修改用户，时间
     */
    private void setLastModified(User loginUser) throws WCMException
    {
        // The user's name is stored, not an id; a null loginUser fails here before anything is
        // saved.
        setProperty("LASTMODIFIEDUSER", loginUser.getName());
        setProperty("LASTMODIFIEDTIME", CMyDateTime.now());
    }

    /**
     * 取得模板的附件集合
     *
     * @param loginUser
     *            当前用户
     * @return 模板的附件集合
     * @throws WCMException
     */
	public TempAppendixes getAppendixes(User loginUser) throws WCMException {
        // Passing null for types means no APDFLAG restriction, so appendixes of every flag are
        // returned.
        return getAppendixes(loginUser, null);
    }

    /**
     * 取得模板的指定类型的附件集合
     *
     * @param loginUser
     *            当前用户
     * @param types
     *            要过滤的附件类型，传入null，获取所有类型的附件
     * @return 模板的附件集合
     * @throws WCMException
     */
	public TempAppendixes getAppendixes(User loginUser, int types[]) throws WCMException {
        try {
            StringBuffer sbCondition = new StringBuffer();
            // The condition joins appendixes to this template's relation rows, so only appendixes
            // linked to this template are returned.
            sbCondition.append("WCMTempApdRel.").append(DB_ID_NAME).append('=')
                    .append(this.getId());
            sbCondition
                    .append(" AND WCMTempAppendix.TEMPAPPENDIXID=WCMTempApdRel.APPENDIXID");

            if (types != null) {
                sbCondition.append(" AND WCMTempAppendix.APDFLAG");
                // One type gives "=n" and several give an IN list; for types {1,3} the clause
                // reads " AND WCMTempAppendix.APDFLAG in (1,3)".
                if (types.length == 1) {
                    sbCondition.append('=').append(types[0]);
                } else {
                    sbCondition.append(" in (");
                    for (int i = 0; i < types.length; i++) {
                        if (i > 0) {
                            sbCondition.append(',');
                        }
                        sbCondition.append(types[i]);
                    }
                    sbCondition.append(')');
                }
            }
            String sqlCondition = sbCondition.toString();
            // The condition has already been copied into sqlCondition, so the buffer can be
            // cleared.
            sbCondition.setLength(0);

            TempAppendixes objs = new TempAppendixes(loginUser);
            // The join covers both tables, but only the appendix columns are selected, which lets
            // TempAppendixes build its items from the rows.
            WCMFilter filter = new WCMFilter(
                    "WCMTempAppendix, WCMTempApdRel", sqlCondition, "",
                    "WCMTempAppendix.*");
            objs.open(filter);
            return objs;
        } catch (Exception error) {
            // Any failure, including in open, is wrapped as code 1100.
            throw new WCMException(1100, 
                    I18NMessage.get(Template.class, "Template.label13",
                            "提取模板的附件集合失败"), error);
        }
    }

    /**
     * 取得模板的关联关系集合的对象
     *
     * @param filter
     *            过滤器
     * @return 模板的关联关系集合的对象
     * @throws WCMException
     */
    public TempApdRels getApdRels(WCMFilter filter) throws WCMException {
        try {
            // The base filter restricts rows to this template; mergeWith adds the caller's
            // conditions on top of it. The collection is opened as the context login user, not as
            // a user passed in.
            WCMFilter myFilter = new WCMFilter("", DB_ID_NAME + "="
                    + this.getId(), "");
            // 完全继承原来的过滤器
            if (filter != null)
                myFilter.mergeWith(filter);
            TempApdRels objs = new TempApdRels(ContextHelper.getLoginUser());
            objs.open(myFilter);
            return objs;
        } catch (Exception oError) {
            throw new WCMException(1100,
                    "Failed to fetch the template appendix relations!", oError);
        }
    }

    /**
     * 添加附件对象
     *
     * @param loginUser
     *            当前用户
     * @param sFileName
     *            附件相对路径
     * @param addRelation
     *            是否将附件对象与模板建立关联关系
     * @return 附件对象
     * @throws WCMException
     */
	public TempAppendix addAppendix(User loginUser, String sFileName,
                                    boolean addRelation) throws WCMException {
        TempAppendix appendix = null;
        try {
            int iRootType = this.getRootType();
            int iRootId = this.getRootId();

            StringBuffer sbCondition = new StringBuffer();
            // Appendixes are identified by file path and root, so templates under the same root
            // share one appendix record per file.
            sbCondition.append("APDFILE='")
                    .append(CMyString.filterForSQL(sFileName)).append("'").append(
                    " AND ROOTID=").append(iRootId).append(" AND ").append(
                    "ROOTTYPE=").append(iRootType);
            WCMFilter filter = new WCMFilter("", sbCondition.toString(), "");
            sbCondition.setLength(0);

            // 查询满足条件的对象!
            // 如果不存在则，新建一个附件对象
            TempAppendixes adps = new TempAppendixes(loginUser, 1, 1);
            adps.open(filter);

            // A new appendix gets this template's root, the file and flag 0, and adps.update
            // persists it before any relation is added.
            if (adps.isEmpty()) {
                try {
                    appendix = (TempAppendix) adps.addNew();

                    appendix.setRoot(iRootType, iRootId);

                    appendix.setFile(sFileName);
                    appendix.setFlag(0);
                    appendix.setCrUser(loginUser);
                    adps.update();
                } catch (Exception error) {
                    // This inner wrapper is caught again by the outer catch below, so callers
                    // receive code 1100 with the "add appendix" message and this one nested inside
                    // it.
                    throw new WCMException(1100, 
                            I18NMessage.get(Template.class, "Template.label14",
                                    "新建模板附件失败"), error);
                }
            } else// 直接使用已经存在的附件
            {
                // An existing shared appendix is reused as it is; its flag and creator are left
                // unchanged.
                appendix = (TempAppendix) adps.getAt(0);
            }

            // With addRelation false the appendix record exists but stays unlinked, so
            // getAppendixes will not list it for this template.
            if (addRelation) {
                // 附件与模板建立联系
                appendix.addRelation(this);
            }
        }
        catch (Exception error) {
            throw new WCMException(1100,
                    I18NMessage.get(Template.class, "Template.label15", "添加模板附件失败"),
                    error);
        }
        return appendix;
    }

    /**
     * 删除附件对象
     *
     * @param oApd
     *            附件对象
     * @return 是否成功
     * @throws WCMException
     */
    public boolean deleteAppendix(TempAppendix oApd) throws WCMException {
        // Only the relation to this template is removed. The appendix record and its files stay,
        // unlike with clearAppendixes.
        if (oApd == null || !oApd.isValidInstance()) {
            throw new WCMException(10,
                    I18NMessage.get(Template.class, "Template.label16", "无效的模板附件对象"));
        }
        // 删除关联关系
        return oApd.deleteRelation(this);
    }

    /**
     * 删除附件对象
     *
     * @param appendixId
     *            附件对象Id
     * @return 是否删除了关联
     * @throws WCMException
     */
    public boolean deleteAppendix(int appendixId) throws WCMException {
        // Removes the relation by appendix id with a parameterised statement; the result is true
        // only if at least one row was deleted.
        boolean b = false;
        Connection conn = null;
        PreparedStatement ps = null;
        DBManager dbm = getDBManager();
        try {
            conn = dbm.getConnection(); // 这里使用conn取出Connection
            String strSql = "DELETE FROM WCMTEMPAPDREL WHERE TEMPID=? AND APPENDIXID=?";

            ps = conn.prepareStatement(strSql);
            ps.setInt(1, this.getId());
            ps.setInt(2, appendixId);
            b = (ps.executeUpdate() > 0);
        } catch (Exception e) {
            throw new WCMException(1100,
                    I18NMessage.get(Template.class, "Template.label17", "删除模板附件关联失败"), e);
        } finally {
            // The statement close is guarded on its own so that a close failure is only logged and
            // the connection is still freed.
            if (ps != null)
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("Failed to close prepared statement", e);
                }
            if (conn != null)
                dbm.freeConnection(conn);
        }
        return b;
    }

    /**
     * 删除该模板所有附件的关联，如果附件没有关联模板则删除附件存的文件和对象本身
     *
     * @return 所有被清除的rel
     * @throws WCMException
     */
    public int clearAppendixes() throws WCMException {
        // The appendixes are read before the relations are deleted, because getAppendixes joins
        // the relation table and would find nothing afterwards.
        TempAppendixes oldAppendixes = this
                .getAppendixes(ContextHelper.getLoginUser());
        int iRes = this.clearAppendixRelaion();
        // Runs after the relations are gone, so isInUse then sees only references from other
        // templates.
        this.clearAppendixsData(oldAppendixes);
        return iRes;
    }

    /**
     * 删除与该模板关联的附件关系
     *
     * @return int 删除的关联个数
     * @throws WCMException
     */
    private int clearAppendixRelaion() throws WCMException {
        // Returns the number of relation rows removed for this template, all appendix flags
        // included.
        int res = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        DBManager dbm = getDBManager();
        try {
            conn = dbm.getConnection();
            String delRelSql = "DELETE FROM WCMTEMPAPDREL WHERE TEMPID=?";
            // 设置参数和执行之
            ps = conn.prepareStatement(delRelSql);
            ps.setInt(1, this.getId());
            res = ps.executeUpdate();
            // 返回所有被影响的rel个数
            return res;
        } catch (Exception e) {
            throw new WCMException(1100,
                    I18NMessage.get(Template.class, "Template.label17", "删除模板附件关联失败"), e);
        } finally {
            if (ps != null)
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("Failed to close prepared statement", e);
                }
            if (conn != null) {
                dbm.freeConnection(conn);
            }
        }
    }

    /**
     * 将不再与模板关联的附件进行删除
     *
     * @param oAllNeedDelApds
     *            待删除的附件集合
     * @throws WCMException
     */
    protected void clearAppendixsData(TempAppendixes oAllNeedDelApds)
            throws WCMException {
        // An appendix is deleted only when no template references it any more; shared appendixes
        // still linked elsewhere are kept.
        User myLoginUser = ContextHelper.getLoginUser();

        // 检查附件是否已经不再被使用
        for (int i = 0; i < oAllNeedDelApds.size(); i++) {
            TempAppendix apd = (TempAppendix) oAllNeedDelApds.getAt(i);
            if (apd == null)
                continue;

            // For an unreferenced appendix the record is deleted first, then the local copies and
            // then the distributed copy; file failures are only logged.
            if (this.isInUse(apd) == false) {
                // 删除数据库对象
                apd.delete(myLoginUser);

                // 删除本地发布目录文件
                deleteLocalAppendixFile(apd.getFile());

                // 删除分发目录文件
                deleteAppendixFileDistributed(apd.getFile());
            }
        }
    }

    /**
     * 判断附件是否仍被使用
     *
     * @param oAppendix
     *            附件对象
     * @return 是否在使用
     * @throws WCMException
     */
    private boolean isInUse(TempAppendix oAppendix) throws WCMException {
        // Counts relations across all templates, not just this one.
        String sql = "SELECT COUNT(*) FROM WCMTEMPAPDREL WHERE AppendixId="
                + oAppendix.getId();
        return getDBManager().sqlExecuteIntQuery(sql) > 0;
    }

    /**
     * 删除制作目录和本地发布目录的附件文件
     *
     * @param sFileName
     *            附件相对路径
     */
    private void deleteLocalAppendixFile(String sFileName) {
        // Builds two directory prefixes, the template appendix source path for this root and the
        // local publish path plus the "/<dataPath>/images/" suffix.
        FilesMan fMan = FilesMan.getFilesMan();

        String sourcepath = "";
        try {
            sourcepath = fMan.getTemplateAppendixPath(getRootType(),
                    getRootId(), 0, false);
        } catch (WCMException e) {
            // A failed lookup is logged and leaves this prefix empty; the deletes below still run.
            logger.error("failed to get the appendix local source path!", e);
        }
        String pubpath = "";
        try {
            pubpath = fMan.getPathConfigValue("LP", 0) + getApdFilePubHttpPath();
        } catch (Exception e) {
            logger.error("failed to get the appendix local pub path!", e);
        }
        CMyFile.deleteFile(sourcepath + sFileName);
        // The same relative file name is removed under both prefixes.
        CMyFile.deleteFile(pubpath + sFileName);
    }

    /**
     * 将附件文件从分发目录删除
     *
     * @param sFileName
     *            附件相对路径
     */
    private void deleteAppendixFileDistributed(String sFileName) {
        // The file is withdrawn from the distribution targets of this template's root under the
        // images publish path.
        FileDistributeShip oShip = new FileDistributeShip();

        try {
            oShip.withdrawFile(sFileName, this.getRoot(), this
                    .getApdFilePubHttpPath());
        } catch (Exception error) {
            // Withdrawal errors are logged rather than thrown, so the remaining cleanup continues.
            logger.error("failed to withdraw a distributed template appendix file["
                    + sFileName + "]", error);
        }
    }

    /**
     * 获取附件文件在发布路径的发布路径配置
     *
     * @return String 发布路径配置
     * @throws Exception
     */
    public String getApdFilePubHttpPath() throws Exception {
        // For a root with data path "site1" this returns "/site1/images/"; it is null when the
        // root cannot be found.
        IPublishFolder root = getRoot();
        return (root == null) ? null : ("/" + root.getDataPath() + "/images/");
    }

    /**
     * 获取模板中的发布文本
     *
     * @return 发布文本
     */
    public String getPubText() throws WCMException {
        // 按site_id分别控制是否采用独立的图片URL
        int siteId = this.getRoot().getId();
        // urlSwitch becomes true when this site is listed as excluded from separate image URLs.
        boolean urlSwitch = false;
        logger.debug("get into IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS");
        logger.debug(this.getName());
        String cfg = ConfigServer.getServer().getSysConfigValue(
                "IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS", "");

        // Wrapping both sides in commas gives whole-token matching. For config "3,15", site 5
        // searches ",5," in ",3,15," and is not found, whereas a plain indexOf of "5" would have
        // matched "15".
        if (("," + cfg + ",").indexOf("," + siteId + ",") >= 0) {
            urlSwitch = true;
        }

        String text = null;
        // Absolute image-host prefixes are used only when the image site is enabled and this site
        // is not excluded; otherwise images point to the literal "${ROOT_PATH}images/" prefix.
        if ("TRUE".equalsIgnoreCase(ConfigServer.getServer()
                .getSysConfigValue("START_IMAGE_SITE", "false"))
                && !urlSwitch) {
            IPublishFolder root = this.getRoot();
            if (root == null) {
                throw new WCMException(I18NMessage.get(Template.class, "Template.label18", "模板[") + this
                        + I18NMessage.get(Template.class, "Template.label19", "]的Root[ID=") + this.getRootId()
                        + I18NMessage.get(Template.class, "Template.label20", "]不存在！"));
            }
            // One prefix per configured image host; getTextWithImgFilter assigns them to images in
            // round-robin order.
            String[] sImageSitePaths = convertURL2ImageURL(root.getDataPath());

            text = getTextWithImgFilter(sImageSitePaths, true);

        } else {
            text = getTextWithImgFilter("${ROOT_PATH}images/", true);
        }
        return text;
    }

    /**
     * 获取模板中的发布文本，允许指定输出图片服务器的地址
     *
     * @return 发布文本
     */
    public String getTextWithImgFilter(String sImagePrefix,
                                       boolean bClearOldAttrs) throws WCMException {
        // Wraps the single prefix in an array; removal of the ignoreapd attribute defaults to true
        // through the two-argument array overload.
        return this.getTextWithImgFilter(new String[]{sImagePrefix},
                bClearOldAttrs);
    }

    public String getTextWithImgFilter(String sImagePrefix,
                                       boolean bClearOldAttrs, boolean removeIgnoreapdAtt)
            throws WCMException {
        return this.getTextWithImgFilter(new String[]{sImagePrefix},
                bClearOldAttrs, removeIgnoreapdAtt);
    }

    /**
     * 获取模板中的发布文本，允许指定输出多图片服务器的地址
     *
     * @return 发布文本
     */
    public String getTextWithImgFilter(String[] sImagePrefixes,
                                       boolean bClearOldAttrs) throws WCMException {
        // Fixes removeignoreApdAtt to true for callers that do not choose.
        return this
                .getTextWithImgFilter(sImagePrefixes, bClearOldAttrs, true);
    }

    /**
     * 获取模板中的发布文本，允许指定多图片服务器的地址,此接口增加removeignoreapdAtt参数，则可以灵活控制是否要去掉
     * ignoreapd属性
     */
    private String getTextWithImgFilter(String[] sImagePrefixes,
                                        boolean bClearOldAttrs, boolean removeignoreApdAtt)
            throws WCMException {

        String test = this.getText();

        // Because getText substitutes a label for missing text, this branch is reached only when
        // the label itself is empty.
        if (test == null || test.length() == 0) {
            return "";
        }

        // XML output is returned untouched, with no attribute or url() rewriting.
        if ("XML".equalsIgnoreCase(this.getOutputFileExt())) {
            return test;
        }

        // tags and attrs are parallel arrays: attrs[i] is the attribute written on elements of tag
        // tags[i].
        String[] tags = PublishServerConfigMapper
                .getTemplateTagsHavingSrc();
        String[] attrs = PublishServerConfigMapper
                .getTemplateTagSrcAttributeNames();

        try {
            String value = null, oldSrc, newSrc;
            HtmlElement oElement;
            // A single index is shared by all tags and the background pass, so prefixes rotate
            // over the whole document. With prefixes {A,B} and three images, they get A, B and A.
            int iPrefixIndex = 0;

            int size = tags.length;

            for (int i = 0; i < size; i++) {
                value = tags[i];
                String sAttriName = attrs[i];
                // Each tag type gets a new finder over the text as rewritten by the previous tags.
                HtmlElementFinder facInstance = new HtmlElementFinder(test);

                while ((oElement = facInstance
                        .findNextElement(value, true)) != null) {
                    // The ignoreapd attribute is dropped from every element of a handled tag,
                    // whether or not the element has OLDSRC.
                    if (removeignoreApdAtt) {
                        oElement.removeAttribute("ignoreapd");
                    }
                    // Only elements that have OLDSRC are rewritten. The new value is prefix +
                    // OLDSRC, e.g. "${ROOT_PATH}images/" + "logo.gif".
                    oldSrc = oElement.getAttributeValue("OLDSRC");

                    if (oldSrc != null) {
                        newSrc = sImagePrefixes[iPrefixIndex++] + oldSrc;

                        if (iPrefixIndex >= sImagePrefixes.length)
                            iPrefixIndex = 0;

                        // 更新为新的属性
                        oElement.setAttribute(sAttriName, newSrc);

                        // 清除缓存属性
                        if (bClearOldAttrs) {
                            // With bClearOldAttrs true the cached OLDSRC, OLDID and RELATED
                            // attributes are removed, so the published markup no longer carries
                            // them.
                            oElement.removeAttribute("OLDSRC");
                            oElement.removeAttribute("OLDID");
                            oElement.removeAttribute("RELATED");
                        }
                    }
                    // Every found element is written back, including ones changed only by the
                    // ignoreapd removal.
                    facInstance.putElement(oElement);
                }
                // The rewritten text becomes the input for the next tag type.
                test = facInstance.getContent();
            }// for outer

            // 处理style，background属性
            StringBuffer sbContent = new StringBuffer(test.length() + 200);
            // In the background pattern, group 1 runs from the tag start through "url(" and an
            // optional quote, group 2 is the URL, and group 3 is the closing quote, ")" and the
            // rest of the tag.
            Matcher oMatcher = m_oBackgroundImagePattern.matcher(test);

            int iLastIndex = 0;
            String sOldUrl;
            String sFileName;
            int idx;
            while (oMatcher.find()) {
                // Text between matches is copied unchanged so that only the URL part of each match
                // is replaced.
                sbContent.append(test.substring(iLastIndex, oMatcher.start()));
                iLastIndex = oMatcher.end();
                sOldUrl = oMatcher.group(2);
                // Both backslash and slash are accepted as separators; "../images/bg.png" gives
                // "bg.png".
                idx = sOldUrl.lastIndexOf('\\');
                if (idx < 0)
                    idx = sOldUrl.lastIndexOf('/');
                sFileName = sOldUrl.substring(idx + 1);
                // 查找和此文件相关联的模板附件关系
                if (this.queryTemplateApdRelationId(this.getId(), sFileName) <= 0) {
                    // 这些图片和模板没有关联，保持原样
                    sbContent.append(oMatcher.group());
                    // URLs whose file is not an appendix of this template are copied unchanged and
                    // do not advance the prefix index.
                    continue;
                }

                // 更新正文内容
                sbContent.append(oMatcher.group(1));
                // The URL is replaced by the next prefix plus the bare file name, keeping the
                // matched text around it.
                sOldUrl = sImagePrefixes[iPrefixIndex++] + sFileName;
                if (iPrefixIndex >= sImagePrefixes.length)
                    iPrefixIndex = 0;
                sbContent.append(sOldUrl);
                sbContent.append(oMatcher.group(3));
            }
            // 最后剩余的部分
            if (iLastIndex < test.length()) {
                // The text after the last match is appended, so the returned text keeps every
                // character outside the rewritten URLs.
                sbContent.append(test.substring(iLastIndex, test.length()));
            }

            return sbContent.toString();
        } catch (Exception e) {
            // Any failure in either pass is wrapped as code 2.
            throw new WCMException(2,
                    I18NMessage.get(Template.class, "Template.label21", "使用图片过滤器提取模板正文内容失败"), e);
        }
    }

    /**
     * 根据模板ID和附件文件名在关联表中取出对应的附件ID
     */
    private int queryTemplateApdRelationId(int tempId, String fileName)
            throws WCMException {
        // Looks for this template's relation row whose appendix has the given ApdFile; the caller
        // treats a result of 0 or less as "not an appendix of this template".
        DBManager dbm = DBManager.getDBManager();
        String sql = "select AppendixId from WCMTempApdRel where TempId=? and exists"
                + "(select 1 from wcmtempappendix where ApdFile=? and WCMTempApdRel.AppendixId=wcmtempappendix.TempAppendixId)";
        ArrayList params = new ArrayList();
        params.add(new Integer(tempId));
        params.add(fileName);
        return dbm.sqlExecuteIntQuery(sql, params);
    }

    /**
     * 更新模板对应的附件属性，主要是更改APDMODIFIED属性
     */
    public synchronized void updateAppendixStatus() throws WCMException {
        try {
            // Runs as the system user and does nothing when that user may not edit the template.
            if (this.canEdit(User.getSystem())) {
                try {
                    // Clears the flag that insert set on creation and writes it through an update
                    // by the system user.
                    setApdModified(false);
                    this.update(User.getSystem());
                } catch (Exception error) {
                    try {
                        // cancelUpdate is attempted to release the edit; its own failure is
                        // ignored so that the original error is the one reported.
                        cancelUpdate(User.getSystem());
                    } catch (Exception e) {
                    }
                    // This exception is caught again by the outer handler, which rewraps it with
                    // the same message and code 1100.
                    throw new WCMException(1100, I18NMessage.get(Template.class, "Template.label18", "模板[") + this.getName()
                            + I18NMessage.get(Template.class, "Template.label22", 
                                    "]附件属性更新错误!"), error);
                }
            }
        } catch (Exception error) {
            throw new WCMException(1100,
                    I18NMessage.get(Template.class, "Template.label18", "模板[") + this.getName()
                            + I18NMessage.get(Template.class, "Template.label22", 
                            "]附件属性更新错误!"), error);
        }
    }

    /**
     * 检查本对象是否已经关联到指定的附件
     *
     * @param connInstance :
     *            数据库连接
     * @param apdId :
     *            附件ID
     * @return 检查是否已经存在相应的附件
     * @throws Exception
     */
    public boolean isHaveRelation(Connection connInstance, int apdId)
            throws Exception {
        // Uses the caller's connection and does not close it; the statement and result set are
        // closed here.
        Statement sm = null;
        ResultSet rs = null;
        String strSql = "";
        boolean bRet = false;

        sm = connInstance.createStatement();
        strSql = "select count(*) from WCMTempApdRel " + " where "
                + " tempid=" + this.getId() + " and appendixid=" + apdId;
        rs = sm.executeQuery(strSql);

        // True when at least one relation row links this template to the appendix id.
        if (rs.next()) {
            bRet = (rs.getInt(1) > 0);
        }
        rs.close();
        sm.close();
        return bRet;
    }

    /**
     * 根据ID得到一个对象的实例
     */
    public static final Template findById(int iId) throws WCMException {
        // Ids of 0 or less return null without a lookup.
        if (iId <= 0)
            return null;

        return (Template) BaseObj.findById(Template.class, iId);
    }

    /**
     * 生成一个新的对象
     */
    public static final Template createNewInstance() throws WCMException {
        return (Template) BaseObj.createNewInstance(Template.class);
    }

    /**
     * 根据Key得到一个对象，如果您不知道它的入参类型是什么，请查看该类中定义的主键
     */
    public static final Template findByKey(Object oKey) throws WCMException {
        return (Template) BaseObj.findByKey(Template.class, oKey);
    }

    /**
     * 得到该对象对应的字符串（可能用于显示）
     */
    @Override
    public String toString() {
        // When IS_ENGVERSION is set only the name is shown; otherwise getInfo gives a form such as
        // "list[模板-42]".
        if (IS_ENGVERSION)
            return getName();
        return getInfo();
    }

    /*
     * 得到该对象的信息
     */
    public String getInfo() {
        return getName()
                + I18NMessage.get(Template.class, "Template.label23", "[模板-")
                + this.getId() + "]";
    }

    /**
     * Cache for the parsed parameter list; in this class it is assigned only through
     * setTemplateParameters.
     */
    private com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList m_oParameters = null;

    /**
     * Becomes true once parsing has been tried or parameters have been set, so
     * getTemplateParameters parses at most once per instance.
     */
    private boolean m_zHadSetPara = false;

    /**
     * 获取模板的带解析的形式参数列表，如无必要不要执行该方法
     */
    public com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList getTemplateParameters() {
        if (!m_zHadSetPara) {
            try {
                // The flag is set before parsing, so a failed parse is not retried and later calls
                // return whatever m_oParameters holds.
                m_zHadSetPara = true;
                ((TemplateParseMgr) DreamFactory
                        .createObjectById("TemplateParseMgr"))
                        .parse(this);
            } catch (Exception ex) {
                logger.error(I18NMessage.get(Template.class, "Template.label24", 
                        "获取模板的形式参数列表失败!"), ex);
            }
        }
        return m_oParameters;
    }

    /**
     * 获取模板的带解析的形式参数列表，如无必要不要执行该方法，
     * flag == true 则设置嵌套解析标识
     */
    public com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList getTemplateParameters(
            boolean flag) {
        // Marks the shared, cached list as nest-parsed under this object's lock; the check and the
        // set happen together inside the lock.
        com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList parameter = getTemplateParameters();
        if (flag && parameter != null) {
            synchronized (this) {
                if (parameter.getNestParsed() == false) {
                    parameter.setNestParsed(true);
                }
            }
        }
        return parameter;
    }

    /**
     * 设置模板的形式参数列表
     */
    public void setTemplateParameters(
            TemplateParameterList oNewParas) {
        // Also sets the flag, so a later getTemplateParameters returns this list without parsing.
        m_oParameters = oNewParas;
        m_zHadSetPara = true;
    }

    /**
     * 判断模板是否可以从指定目录访问：指定目录为模板所在目录或其子目录
     */
    public boolean isAccessibleFrom(IPublishFolder refChannel) {
        // Walks from refChannel up through its parents and succeeds at the first folder whose type
        // and id match the template's folder. For a template in channel 7, a channel 12 whose
        // parent is 7 gives true.
        int iTempType = getFolderType(), iTempId = getFolderId();

        while (refChannel != null) {
            if (iTempType == refChannel.getType()
                    && iTempId == refChannel.getId()) {
                return true; // 符合条件
            } else {
                try {
                    refChannel = refChannel
                            .getParent();
                } catch (Exception e) {
                    // If a parent cannot be fetched the error is logged and the walk stops with
                    // false.
                    logger.error(I18NMessage.get(Template.class, "Template.label25", "获取")
                            + refChannel.getInfo()
                            + I18NMessage.get(Template.class, "Template.label26", 
                                    "的父目录失败"), e);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * 获取指定标识的嵌套模板
     */
    public Template getNestedTemplate(
            IPublishElement refElement, String smIdentity) {
        // Only TRS_TEMPLATE tags are searched; a null or empty identity returns null right away.
        if (smIdentity != null && smIdentity.length() > 0) {
            try {
                // 获取嵌套的模板名称
                Iterator iter = ((TemplateParseMgr) DreamFactory
                        .createObjectById("TemplateParseMgr"))
                        .parse(this).findItems(
                                "TRS_TEMPLATE");
                TagItem oItem;
                String smName, smIdTemp;
                while (iter.hasNext()) {
                    oItem = (TagItem) iter.next();
                    // A null item ends the search with null instead of skipping to the next tag.
                    if (oItem == null)
                        return null;
                    smName = oItem
                            .getAttribute("TEMPNAME");
                    // A tag matches when its IDENTITY attribute equals the identity, or when the
                    // generated "NAME_id" form does, so tags without IDENTITY are still found.
                    smIdTemp = makeNestedIndentiy(smName);
                    // 兼容旧数据，无标识（NAME_id）直接在模板名称中查找
                    if (smIdentity.equals(oItem.getAttribute("IDENTITY"))
                            || smIdentity.equals(smIdTemp)) {
                        // 组装生成上下文
                        PublishPageContext context = new PublishPageContext(
                                refElement, null);
                        // The context is built around refElement, and the matched tag item is
                        // attached before the lookup is handed to TagParseHelper.
                        PublishTagContext tagContext = new PublishTagContext(
                                context);
                        tagContext.setTagItem(oItem);
                        // 查找指定的嵌套元素
                        return TagParseHelper.findNestedTemplate(tagContext);
                    }
                }
                // 没有找到指定的标签，说明不是嵌套模板标识
                return null;
            } catch (Exception e) {
                // Parse and lookup failures are logged and the method falls through to return
                // null.
                logger.error(I18NMessage.get(Template.class, "Template.label27", "获取模板[") + this
                        + I18NMessage.get(Template.class, "Template.label28", "]中指定标识[") + smIdentity
                        + I18NMessage.get(Template.class, "Template.label29", "]的嵌套模板失败!"),
                        e);
            }
        }
        return null;
    }

    /**
     * 根据给出的模板名称生成嵌套模板的识别号（NAME_id）
     */
    public String makeNestedIndentiy(String smName) {
        StringBuffer sbTemp = new StringBuffer(32);
        // Uses this template's id field directly; name "header" with id 42 gives "header_42".
        sbTemp.append(smName).append('_').append(this.id);
        return sbTemp.toString();
    }

    /**
     * 遍历所有嵌套模板的标识
     */
    public Iterator iterateNestedIdentity() {
        LinkedList<String> lstResult = new LinkedList<String>();

        try {
            // 获取嵌套的模板名称
            Iterator iter = ((TemplateParseMgr) DreamFactory
                    .createObjectById("TemplateParseMgr"))
                    .parse(this).findItems(
                            "TRS_TEMPLATE");
            TagItem oItem;
            String smName;
            String smTemp = null;
            while (iter.hasNext()) {
                oItem = (TagItem) iter.next();
                if (oItem == null)
                    break;
                // Explicit IDENTITY values are added as they are, so two tags with the same
                // IDENTITY produce duplicates; generated identities are added only once.
                smTemp = oItem.getAttribute("IDENTITY");
                if (smTemp != null) {
                    lstResult.add(smTemp);
                } else {
                    smName = oItem
                            .getAttribute("TEMPNAME");
                    smTemp = makeNestedIndentiy(smName);
                    if (!lstResult.contains(smTemp)) { // 兼容旧数据，标识和名称可能重复
                        lstResult.add(smTemp);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(I18NMessage.get(Template.class, "Template.label30", "枚举模板[") + this
                    + I18NMessage.get(Template.class, "Template.label31", 
                            "]中带有标识的嵌套模板失败!"), e);
        }
        // An empty result gives null rather than an empty iterator, so callers must check for
        // null.
        return (lstResult.size() > 0 ? lstResult.listIterator() : null);
    }


    /**
     * 根据图像服务器相对的虚拟路径和配置生成完整的实际URL路径
     *
     * @param dataPath :
     *            图像服务器的相对虚拟路径
     * @return 返回模板需要的站点URL组, 组中的元素个数为配置的图片服务器个数
     */
    public static String[] convertURL2ImageURL(String dataPath)
            throws WCMException {
        // The host count comes from config, default 1; a non-numeric value makes parseInt throw
        // NumberFormatException rather than WCMException.
        int MAX_SITE_COUNT = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("IMAGE_SITE_COUNT", "1")); // 负载均衡服务个数
        String IMAGE_SITE_PRE = ConfigServer.getServer().getSysConfigValue(
                "IMAGE_SITE_PRE", "images"); // 负载均衡服务器主机名前缀
        String MAIN_DOMAIN = ConfigServer.getServer().getSysConfigValue(
                "IMAGE_SITE_MAIN_DOMAIN", "imagehost.example"); // 图片服务器域名
        // The array length equals the configured host count, one URL per image host.
        String sImageURLResult[] = new String[MAX_SITE_COUNT];
        // In the IN52 mode hosts are numbered from 1, e.g. images1 and images2 for two hosts.
        // Otherwise the first host has no number and the rest are numbered from 1, e.g. images and
        // images1.
        if ("TRUE".equalsIgnoreCase(ConfigServer.getServer()
                .getSysConfigValue("IMAGE_PUBLISH_IN52", "FALSE"))) {
            for (int i = 0; i < MAX_SITE_COUNT; i++) {
                sImageURLResult[i] = "http://" + IMAGE_SITE_PRE + (i + 1) + "."
                        + MAIN_DOMAIN + "/" + dataPath + "/" + "images/";
            }
        } else {
            sImageURLResult[0] = "http://" + IMAGE_SITE_PRE + "." + MAIN_DOMAIN
                    + "/" + dataPath + "/" + "images/";
            for (int i = 1; i < MAX_SITE_COUNT; i++) {
                sImageURLResult[i] = "http://" + IMAGE_SITE_PRE + i + "."
                        + MAIN_DOMAIN + "/" + dataPath + "/" + "images/";
            }
        }
        return sImageURLResult;
    }

    /**
     * 获取模板文件使用的字符集（如果数据库中未保存，则使用根对象的编码，如果也未设置，默认为UTF-8）
     */
    public String getCharSet() throws WCMException {
        // The lookup order is the template's own TEMPCHARSET, then the root's encoding, then
        // "UTF-8".
        String encoding = getPropertyAsString("TEMPCHARSET");
        if (CMyString.isEmpty(encoding)) {
            encoding = getRoot().getEncoding();
        }
        // 无论如何，都要返回一个编码
        return CMyString.isEmpty(encoding) ? "UTF-8" : encoding;
    }

    /**
     * 保存模板文件使用的字符集
     *
     * @param charSet
     *            字符集
     */
    public boolean setCharSet(String charSet) throws WCMException {
        // Stored as a string property; an empty value makes getCharSet fall back to the root
        // encoding.
        return setPropertyWithString("TEMPCHARSET", charSet);
    }

}
