/*
 * Persists one publishing template (name, type, output file, folder and root placement, text and
 * charset) and, when a page is published, turns its stored text into publishable text. isValid
 * checks a pending object before it is written. insert and save fill bookkeeping columns and then
 * hand off to the base class. Image files are appendix rows shared within a root and linked to
 * templates through rows in WCMTempApdRel. getPubText chooses one or more URL prefixes, and
 * getTextWithImgFilter rotates them over element sources and url(...) references that match a
 * linked appendix. The parsed parameter list is built once per instance on first use.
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
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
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
 * 模板对象
 */
public class Template extends CMSObj {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(Template.class);

    /**
     * 对象类型定义
     */
    public static final int OBJ_TYPE = 102;

    /**
     * 数据库名称定义
     */
    public static final String DB_TABLE_NAME = "WCMTEMPLATE";
    public static final String DB_ID_NAME = "TEMPID";

    /**
     * 内容模板
     */
    public static final int INPUT_TEMPLATE = 0;

    /**
     * 细览模板
     */
    public static final int DETAIL_TEMPLATE = 2;

    /**
     * 概览模板
     */
    public static final int OUTLINE_TEMPLATE = 1;
    
    /**
     * 所有模板
     */
    public static final int ALL_TEMPLATE = -1;
    
    /**
     * Compiled once when the class loads and shared by every call to getTextWithImgFilter. A
     * Pattern is immutable, so each call gets its own Matcher from it.
     */
    public static Pattern m_oBackgroundImagePattern;

    static {
    	// Matches any tag holding url(...), optionally quoted with ', " or &quot;. Group 1 is the
    	// text up to and including "url(" and its opening quote, group 2 the referenced path, and
    	// group 3 the closing quote through the end of the tag. Only group 2 is rewritten when the
    	// path is published.
    	m_oBackgroundImagePattern = Pattern.compile("(?im)(<[^>]*?url\\((?:'|\"|&quot;)?)[^>]*?([^>]+?)((?:'|\"|&quot;)?\\)[^>]*?>)");
    }

    /**
     * The table and id column named by these overrides are also used directly by isValid's
     * duplicate-name query, so they must stay in step with the real table.
     */
    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * Tests run in a fixed order and the first hit wins. A name containing both "detail" and
     * "outline" gives OUTLINE_TEMPLATE because that test comes first. The English matches are
     * case-sensitive, so "Detail" matches nothing and falls through to the OUTLINE_TEMPLATE
     * default unless a localized label matches.
     */
    public static int guessTypeByName(String _sTempName) {
        if ((_sTempName.indexOf(I18NMessage.get(Template.class,
                "Template.label1", "概览")) >= 0)
                || (_sTempName.indexOf("outline") >= 0))
            return OUTLINE_TEMPLATE;
        if ((_sTempName.indexOf(I18NMessage.get(Template.class,
                "Template.label2", "细览")) >= 0)
                || (_sTempName.indexOf("detail") >= 0))
            return DETAIL_TEMPLATE;
        if ((_sTempName.indexOf(I18NMessage.get(Template.class,
                "Template.label3", "嵌套")) >= 0)) {
            return INPUT_TEMPLATE;
        }
        return OUTLINE_TEMPLATE;
    }

    /**
     * 获取名称
     */
    public String getName() {
        return (String) getProperty("TEMPNAME");
    }

    /**
     * 设置名称
     * 
     * @param _name
     */
    public boolean setName(String _name) throws WCMException {
        return setProperty("TEMPNAME", _name);
    }

    /**
     * 模板类型：内容、概览、细览
     * 
     * @param _type
     */
    public boolean setType(int _type) throws WCMException {
        return setProperty("TEMPTYPE", _type);
    }

    public int getType() {
        // An unset TEMPTYPE reads as ALL_TEMPLATE (-1), which none of the three concrete type
        // tests elsewhere in this class match.
        return getPropertyAsInt("TEMPTYPE", ALL_TEMPLATE);
    }

    public String getOutputFileName() {
        // Only outline templates get a default name ("index") when the column is empty. Other
        // types return the empty value unchanged. A stored value has its forward slashes turned
        // into the platform separator before CMyFile.extractMainFileName trims it.
        String sFileName = getPropertyAsString("OUTPUTFILENAME");
        if (CMyString.isEmpty(sFileName)) {
            if (getType() == OUTLINE_TEMPLATE)
                sFileName = "index"; // 输出文件为概览模板，则文件名默认为 index
        }
        else {
            sFileName = sFileName.replace('/', File.separatorChar);
            sFileName = CMyFile.extractMainFileName(sFileName);
        }
        return sFileName;
    }

    public boolean setOutputFileName(String _sFileName) throws WCMException {
        return setProperty("OUTPUTFILENAME", CMyFile.extractFileName(_sFileName));
    }

    public String getOutputFileExt() {
        // A blank column means "html". Otherwise only the part after the last separator and then
        // after the last dot is kept. For example, "dir/list.shtml" becomes "list.shtml" and then
        // "shtml".
        String sExt = (String) getProperty("TEMPEXT");
        if (CMyString.isEmpty(sExt)) {
            sExt = "html";
        }
        else {
            sExt = sExt.replace('/', File.separatorChar);
            int nSlahsIndex = sExt.lastIndexOf(File.separatorChar);
            if (nSlahsIndex != -1) {
                sExt = sExt.substring(nSlahsIndex + 1);
            }
            // 去除掉多余的后缀（如xml.shtml只取xml）
            int nDotIndex = sExt.lastIndexOf('.');
            if (nDotIndex != -1) {
                sExt = sExt.substring(nDotIndex + 1);
            }
        }
        return sExt;
    }

    public boolean setOutputFileExt(String _ext) throws WCMException {
        return setProperty("TEMPEXT", CMyFile.extractFileExt(_ext));
    }

    /**
     * 获取模板文件保存的根目录类型。
     */
    public int getRootType() {
        // Root type and id both default to 0 when unset. getRoot passes these values straight to
        // the element lookup.
        return getPropertyAsInt("ROOTTYPE", 0);
    }

    /**
     * 获取模板文件保存的根目录ID。
     */
    public int getRootId() {
        return getPropertyAsInt("ROOTID", 0);
    }

    /**
     * 获取所属root
     */
    
    public IPublishFolder getRoot()  throws WCMException {
        // Callers such as getPubText and getCharSet dereference this result without a null check,
        // so a template needs a resolvable root before it is published.
        return (IPublishFolder)PublishElementFactory.lookupElement(getRootType(), getRootId());
    }

    public boolean setRoot(int _nType, int _nId) throws WCMException {
        return setProperty("ROOTTYPE", _nType) && setProperty("ROOTID", _nId);
    }

    /**
     * 获取模板所属的目录类型，，通常为Channel,或较为罕见的为Site
     */
    public int getFolderType() {
        return getPropertyAsInt("FOLDERTYPE", 0);
    }

    /**
     * 获取模板所属的目录的ID，通常为Channel或Site的ID
     */
    public int getFolderId() {
        return getPropertyAsInt("FOLDERID", 0);
    }

    /**
     * 获取目录。
     */
    public IPublishFolder getFolder() throws WCMException {
        // An id of 0 or less means "no folder" and returns null without a lookup. insert stores
        // 0/0 when no folder was given.
        int nId = getFolderId();
        if (nId <= 0)
            return null;
        return (IPublishFolder)PublishElementFactory.lookupElement(getFolderType(), nId);
    }

    public boolean setFolder(int _nFolderType, int _nFolderId, int _nRootType, int _nRootId) throws WCMException {
        // The && chain stops at the first setter that returns false, so a false result can leave
        // some of the four columns unchanged.
        return setProperty("FOLDERTYPE", _nFolderType)
                && setProperty("FOLDERID", _nFolderId) && setRoot(_nRootType, _nRootId);
    }

    public boolean setFolder(IPublishFolder _folder, IPublishFolder _root) throws WCMException {
        return setFolder(_folder.getType(), _folder.getId(), _root.getType(), _root.getId());
    }

    /**
     * Failures and misses of the lookup both surface as WCMException 200006. The found folder is
     * then passed to setFolder(IPublishFolder), which derives the root from it.
     */
    public boolean setFolder(int _nType, int _nId) throws WCMException {
        IPublishFolder folder = null;
        try {
            folder = (IPublishFolder)PublishElementFactory.lookupElement(_nType, _nId);
        }
        catch (Exception ex) {
            throw new WCMException(200006,
                    "Failed to lookup the specified folder [type=" + _nType + ", id=" + _nId + "]!", ex);
        }
        if (folder == null) {
            throw new WCMException(200006, "The specified folder [type=" + _nType
                    + ", id=" + _nId + "] is not found!");
        }
        return setFolder(folder);
    }

    public boolean setFolder(IPublishFolder _folder) throws WCMException {
        // The root is always taken from the folder itself, so folder and root cannot be set to an
        // unrelated pair through this overload.
        if (_folder == null) {
            throw new WCMException(10, "Valid folder required!");
        }
        IPublishFolder root = _folder.getRoot();
        if (root == null) {
            throw new WCMException(200006, "Root of the folder not found!");
        }
        return setFolder(_folder.getType(), _folder.getId(), root.getType(), root.getId());
    }

    /**
     * 获取描述
     */
    public String getDesc() {
        return (String) getProperty("TEMPDESC");
    }

    /**
     * 设置描述
     * 
     * @param _desc
     */
    public boolean setDesc(String _desc) throws WCMException {
        return setProperty("TEMPDESC", _desc);
    }

    /**
     * 获取模板内容的原文
     * 
     * @return
     */
    public String getTempText() {
        // Returns the raw stored text with no placeholder. getText is the variant that substitutes
        // the localized "no content" label.
        return ((CDBText)getProperty("TEMPTEXT")).getText();
    }

    /**
     * 获取模板内容，内容为空时返回默认的提示文本。
     * 
     * @return
     */
    public String getText() {
        return CMyString.showNull(((CDBText)getProperty("TEMPTEXT")).getText(),
                I18NMessage.get(Template.class, "Template.label4", "无内容"));
    }

    /**
     * 设置模板内容
     * 
     * @param _text
     * @throws WCMException
     */
    public boolean setText(String _text) throws WCMException {
        return setTextProperty("TEMPTEXT", _text);
    }

    /**
     * 附件是否更改过
     * 
     * @return
     */
    public boolean isApdModified() {
        // insert sets this flag to true and updateAppendixStatus clears it again.
        return getPropertyAsBoolean("APDMODIFIED", false);
    }

    /**
     * 设置是否更改过
     * 
     * @param _bModified
     * @return
     */
    public boolean setApdModified(boolean _bModified) throws WCMException {
        return setProperty("APDMODIFIED", _bModified);	
    }

    /**
     * 是否内容中的附件引用已转换成绝对路径。
     * 
     * @return
     */
    public boolean isParsed() {
        // insert stores false when the caller left ISPARSED unset.
        return getPropertyAsBoolean("ISPARSED", false);
    }

    /**
     * 设置是否已转换了附件引用为绝对路径
     * 
     * @param _bParsed
     * @return
     */
    public boolean setParsed(boolean _bParsed) throws WCMException {
        return setProperty("ISPARSED", _bParsed);
    }

    @Override
    public boolean isValid() throws WCMException {
        String sName = null;
        // 对Template后缀的判断
        String sAllowJsp = ConfigServer.getServer().getSysConfigValue("TEMPLATE_ALLOW_JSP_EXT", "false");
        // Only the exact value "true", in any letter case, allows JSP extensions. Any other value,
        // including a missing key, blocks them.
        if (!"true".equalsIgnoreCase(sAllowJsp)) {
            String sSuffix = getFinalPropertyAsString("TEMPEXT");
            sSuffix = CMyString.showEmpty(sSuffix).toLowerCase();
            // The suffix is lower-cased first, so "JSP" and "Jspx" are rejected as well.
            if ("jsp".equals(sSuffix) || "jspx".equals(sSuffix)) {
                throw new WCMException("模板后缀不允许为JSP(X)!");
            }
        }
        // ~对Template后缀的判断

        if (isAddMode()) {
            sName = (String) getProperty("TEMPNAME");
            if (sName == null) {
                throw new WCMException(1106, I18NMessage.get(Template.class,
                        "Template.label5", "属性Name没有设置"));
            }
            if (getProperty("TEMPTYPE") == null) {
                throw new WCMException(1106, I18NMessage.get(Template.class,
                        "Template.label6", "属性Type没有设置"));
            }
            if (getProperty("ROOTTYPE") == null) {
                throw new WCMException(1106, I18NMessage.get(Template.class,
                        "Template.label7", "属性RootType没有设置"));
            }
            if (getProperty("ROOTID") == null) {
                throw new WCMException(1106, I18NMessage.get(Template.class,
                        "Template.label8", "属性RootId没有设置"));
            }
            // A folder id without a folder type is rejected. A missing folder id is allowed, and
            // insert later fills both columns with 0.
            if (getProperty("FOLDERID") != null && getProperty("FOLDERTYPE") == null) {
                throw new WCMException(1106, I18NMessage.get(Template.class,
                        "Template.label9", "属性FolderType没有设置"));
            }

            // Stores the "html" default in add mode so the saved row matches what getOutputFileExt
            // would report anyway.
            if (CMyString.isEmpty(getPropertyAsString("TEMPEXT"))) {
                setPropertyWithString("TEMPEXT", "html");
            }
        }
        else {
            // Editing with no changed property fails with code 1107 instead of writing an
            // identical row.
            if (!isModified()) {
                throw new WCMException(1107, I18NMessage.get(Template.class,
                        "Template.label10", "对象属性没有更改"));
            }
            // In edit mode the pending new name is checked. The duplicate check below runs only
            // when this yields a non-null name.
            sName = (String) getNewProperty("TEMPNAME");
        }
        if (sName != null) {
            WCMFilter wFilter = new WCMFilter();
            wFilter.setFrom(DB_TABLE_NAME);
            // 检查同一根目录下是否已存在相同名称的模板
            StringBuilder sbConditions = new StringBuilder("ROOTTYPE = ? and ROOTID = ? and TEMPNAME = ?");
            // Values are bound in placeholder order: root type, root id and name. In edit mode the
            // object's own id is appended last for the extra "<> ?" condition.
            wFilter.addSearchValues(getRootType());
            wFilter.addSearchValues(getRootId());
            wFilter.addSearchValues(sName);
            if (!isAddMode()) {
                // Excludes this template's own row, so it is never counted as its own duplicate.
                sbConditions.append(" and " + getIdFieldName() + " <> ?");
                wFilter.addSearchValues(getId());
            }
            wFilter.setWhere(sbConditions.toString());
            long lCount = DBManager.getDBManager().sqlExecuteCountQuery(wFilter);
            if (lCount > 0) {
                throw new BizError("模板名称[" + sName + "]已经存在");
            }
        }
        String sOutputFileName = "";
        sOutputFileName = getFinalPropertyAsString("OUTPUTFILENAME", "");
        // Rejects any name containing a dot, a backslash or a slash. "list" passes and "list.htm"
        // fails, because the extension belongs in TEMPEXT.
        if (sOutputFileName.matches("^.*[\\.\\\\//].*$")) {
            throw new WCMException("The outputfilename contains invalid chars [.\\/].");
        }
        return true;
    }

    @Override
    public void insert(User _currUser) throws WCMException {

        // Silently does nothing for an object that is not new or has no properties. It does not
        // throw in either case.
        if (!isAddMode())
            return;
        if (getAllProperty() == null)
            return;

        // A new template starts marked as having modified appendixes. updateAppendixStatus clears
        // the mark later.
        setApdModified(true);
        // A missing folder is stored as type 0, id 0. The root set by the caller is kept as it is.
        if (getProperty("FOLDERID") == null) {
            setProperty("FOLDERTYPE", 0);
            setProperty("FOLDERID", 0);
        }
        if (getProperty("ISPARSED") == null) {
            setParsed(false);
        }

        // Creator, creation time and the defaults above are set before super.insert, so they go
        // into the same insert.
        setCrUser(_currUser);
        setCrTime();

        super.insert(_currUser);

    }

    @Override
    public void save(User _currUser) throws WCMException {
        // Stamps the last editor and time before delegating. _currUser must be non-null, because
        // its name is read.
        setLastModified(_currUser);
        super.save(_currUser);

    }

    /**
     * 设置最后编辑者和最后编辑时间
     * 
     * @param _currUser
     * @throws WCMException
     */
    private void setLastModified(User _currUser) throws WCMException {
        setProperty("LASTMODIFIEDUSER", _currUser.getName());
        setProperty("LASTMODIFIEDTIME", CMyDateTime.now());
    }

    /**
     * 获取模板中所有的附件
     */
    public TempAppendixes getAppendixes(User _currUser) throws WCMException {
        return getAppendixes(_currUser, (int[])null);
    }

    /**
     * 根据指定的用户获取模板附件对象，但只获取指定属性的数据子集
     * 
     * @param _currUser
     *            当前用户
     * @param _arrFlags
     *            指定的属性标志
     * @return 模板的附件对象集合
     */
    public TempAppendixes getAppendixes(User _currUser, int[] _arrFlags) throws WCMException {
        // Builds a join of WCMTempAppendix and WCMTempApdRel restricted to this template. A null
        // flag array means every flag. For example, {0,2} adds "AND WCMTempAppendix.APDFLAG in
        // (0,2)", and {3} adds "=3". Only appendix columns are selected, so the collection holds
        // appendix rows.
        try {
            StringBuffer buff = new StringBuffer();
            buff.append("WCMTempApdRel.TEMPID=").append(getId());
            buff.append(" AND WCMTempAppendix.TEMPAPPENDIXID=WCMTempApdRel.APPENDIXID");
            if (_arrFlags != null) {
                buff.append(" AND WCMTempAppendix.APDFLAG");
                if (_arrFlags.length == 1) {
                    buff.append('=').append(_arrFlags[0]);
                }
                else {
                    buff.append(" in (");
                    for (int i = 0; i < _arrFlags.length; i++) {
                        if (i > 0) {
                            buff.append(',');
                        }
                        buff.append(_arrFlags[i]);
                    }
                    buff.append(')');
                }
            }
            String sWhere = buff.toString();
            buff.setLength(0);
            TempAppendixes appendixes = new TempAppendixes(_currUser);
            appendixes.open(new WCMFilter("WCMTempAppendix, WCMTempApdRel", sWhere, "", "WCMTempAppendix.*"));
            return appendixes;
        }
        catch (Exception ex) {
            // Every failure here, from building the query or from opening it, is reported as code
            // 1100 with the label13 message.
            throw new WCMException(1100,
                    I18NMessage.get(Template.class, "Template.label13", "提取模板的附件集合失败"), ex);
        }
    }

    /**
     * 
     * @param _filter
     * @return
     * @throws WCMException
     */
    public TempApdRels getApdRels(WCMFilter _filter) throws WCMException {
        try {
            // The caller's filter is merged into a base filter that always restricts to TEMPID of
            // this template. The relation collection is opened as the logged-in user from
            // ContextHelper, not a passed user.
            WCMFilter filter = new WCMFilter("", "TEMPID=" + getId(), "");
            if (_filter != null) {
                filter.mergeWith(_filter);
            }
            TempApdRels rels = new TempApdRels(ContextHelper.getLoginUser());
            rels.open(filter);
            return rels;
        }
        catch (Exception ex) {
            throw new WCMException(1100, "Failed to fetch the template appendix relations!",
                    ex);
        }
    }

    /**
     * 添加一个附件对象
     * 
     * @param _currUser
     *            指定的用户
     * @param _sFile
     *            附件名（不含路径）
     * @param _bAddRelation
     *            是否需要建立对当前模板对象的关联
     * @return
     */
    public TempAppendix addAppendix(User _currUser, String _sFile, boolean _bAddRelation) throws WCMException {
        // Appendix rows are looked up by file name within this template's root, so templates in
        // one root share a single row per file. A missing row is created with flag 0. The link to
        // this template is added only when _bAddRelation is true.
        TempAppendix appendix = null;
        try {
            int nRootType = getRootType();
            int nRootId = getRootId();
            // Single quotes in the file name go through CMyString.filterForSQL because the name is
            // concatenated into the WHERE text.
            String sWhere = "APDFILE='" + CMyString.filterForSQL(_sFile) + "' AND ROOTID=" + nRootId
                    + " AND ROOTTYPE=" + nRootType;
            TempAppendixes appendixes = new TempAppendixes(_currUser, 1, 1);
            appendixes.open(new WCMFilter("", sWhere, ""));
            if (appendixes.isEmpty()) {
                try {
                    appendix = (TempAppendix)appendixes.addNew();
                    appendix.setRoot(nRootType, nRootId);
                    appendix.setFile(_sFile);
                    appendix.setFlag(0);
                    appendix.setCrUser(_currUser);
                    appendixes.update();
                }
                catch (Exception ex2) {
                    // A creation failure is wrapped here and wrapped again by the outer catch, so
                    // the cause chain shows both label14 and label15.
                    throw new WCMException(1100,
                            I18NMessage.get(Template.class,
                            "Template.label14", "新建模板附件失败"),
                            ex2);
                }
            }
            else {
                appendix = (TempAppendix)appendixes.getAt(0);
            }
            if (_bAddRelation) {
                appendix.addRelation(this);
            }
            return appendix;
        }
        catch (Exception ex) {
            throw new WCMException(1100,
                    I18NMessage.get(Template.class,
                    "Template.label15", "添加模板附件失败"),
                    ex);
        }
    }

    /**
     * 从指定附件对象集合中删除当前模板的附件对象关联关系
     * 
     * @param _appendix
     * @return
     */

    public boolean deleteAppendix(TempAppendix _appendix) throws WCMException {
        // Removes only the link through the appendix object. The appendix row and its files stay
        // in place.
        if (_appendix == null || !_appendix.isValidInstance()) {
            throw new WCMException(10,
                    I18NMessage.get(Template.class,
                    "Template.label16", "无效的模板附件对象"));
        }
        return _appendix.deleteRelation(this);

    }

    /**
     * 从指定附件对象集合中删除当前模板的附件对象关联关系
     * 
     * @param _appendixId
     * @return
     */

    public boolean deleteAppendix(int _appendixId) throws WCMException {
        // Removes only the WCMTEMPAPDREL row for this template and the given appendix, and returns
        // true when at least one row went. The statement is closed and the connection handed back
        // to the DBManager in finally, whatever the outcome.
        String SQL = "DELETE FROM WCMTEMPAPDREL WHERE TEMPID=? AND APPENDIXID=?";
        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        DBManager dbManager = getDBManager();
        try {
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(SQL);
            oPreStmt.setInt(1, getId());
            oPreStmt.setInt(2, _appendixId);
            return oPreStmt.executeUpdate() > 0;
        }
        catch (Exception ex) {
            throw new WCMException(1100,
                    I18NMessage.get(Template.class,
                    "Template.label17", "删除模板附件关联失败"),
                    ex);
        }
        finally {
            if (oPreStmt != null) {
                try {
                    oPreStmt.close();
                }
                catch (Exception ex) {
                    logger.error("Failed to close prepared statement", ex);
                }
            }
            if (oConn != null) {
                dbManager.freeConnection(oConn);
            }
        }
    }

    /**
     * 清空模板的附件集合，主要用于模块删除对模板的级联操作
     * 
     * @return
     */
    public int clearAppendixes() throws WCMException {
        // Order matters here. The appendixes are loaded first, because getAppendixes joins through
        // WCMTempApdRel and finds nothing once the links are gone. The links are deleted next, so
        // isInUse then counts only other templates' links. The returned count is the number of
        // link rows removed.
        TempAppendixes appendixes = getAppendixes(ContextHelper.getLoginUser());
        int nCount = clearAppendixRelaion();
        clearAppendixsData(appendixes);
        return nCount;
    }

    /**
     * 清除模板附件引用关系
     * 
     * @return
     */
    private int clearAppendixRelaion() throws WCMException {
        // Removes every link row of this template in one statement and returns the affected row
        // count, which is 0 when there were none.
        String SQL = "DELETE FROM WCMTEMPAPDREL WHERE TEMPID=?";
        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        DBManager dbManager = getDBManager();
        try {
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(SQL);
            oPreStmt.setInt(1, getId());
            return oPreStmt.executeUpdate();
        }
        catch (Exception ex) {
            throw new WCMException(1100,
                    I18NMessage.get(Template.class, "Template.label17", "删除模板附件关联失败"), ex);
        }
        finally {
            if (oPreStmt != null) {
                try {
                    oPreStmt.close();
                }
                catch (Exception ex) {
                    logger.error("Failed to close prepared statement", ex);
                }
            }
            if (oConn != null) {
                dbManager.freeConnection(oConn);
            }
        }
    }

    /**
     * 清除模板附件对象数据
     * 
     * @param _appendixes
     * @throws WCMException
     */
    protected void clearAppendixsData(TempAppendixes _appendixes) throws WCMException {
        // For each appendix that no template still links to, the row is deleted, then the local
        // copies of the file, then its distributed copies. Appendixes still linked elsewhere, and
        // null entries, are skipped untouched.
        User currUser = ContextHelper.getLoginUser();
        for (int i = 0; i < _appendixes.size(); i++) {
            TempAppendix appendix = (TempAppendix)_appendixes.getAt(i);
            if (appendix == null || isInUse(appendix))
                // 仍被其它模板引用的附件保留
                continue;
            appendix.delete(currUser);
            deleteLocalAppendixFile(appendix.getFile());
            deleteAppendixFileDistributed(appendix.getFile());
        }
    }

    /**
     * 判断该附件是否被其它模板使用着
     * 
     * @param _appendix
     * @return
     * @throws WCMException
     */
    private boolean isInUse(TempAppendix _appendix) throws WCMException {
        // Counts link rows for the appendix across all templates. Called after this template's own
        // links are cleared, any count above zero means another template still uses it.
        String SQL = "SELECT COUNT(*) FROM WCMTEMPAPDREL WHERE AppendixId=" + _appendix.getId();
        return getDBManager().sqlExecuteIntQuery(SQL) > 0;
    }

    /**
     * 删除本地发布系统中的附件文件
     * 
     * @param _sFile
     */
    private void deleteLocalAppendixFile(String _sFile) {
        // Deletes the file from two places: the appendix source directory of this root, and the
        // local publish directory (the "LP" path setting plus getApdFilePubHttpPath). A failed
        // path lookup is logged, and deletion still goes ahead.
        FilesMan filesMan = FilesMan.getFilesMan();

        // 得到附件的本地源文件路径
        String sLocalSrcPath = "";
        try {
            sLocalSrcPath = filesMan.getTemplateAppendixPath(getRootType(), getRootId(), 0, false);
        }
        catch (WCMException e) {
            logger.error("failed to get the appendix local source path!", e);
        }
        // 得到附件的进入宿主服务器的发布文件路径
        String sLocalPubHttpPath = "";
        try {
            sLocalPubHttpPath = filesMan.getPathConfigValue("LP", 0) + getApdFilePubHttpPath();
        }
        catch (Exception e) {
            logger.error("failed to get the appendix local pub path!", e);
        }
        // 删除
        CMyFile.deleteFile(sLocalSrcPath + _sFile);
        CMyFile.deleteFile(sLocalPubHttpPath + _sFile);
    }

    /**
     * 删除分发到其它发布点的指定附件文件。
     * 
     * @param _sFile
     *            附件文件（不含目录路径）
     */
    private void deleteAppendixFileDistributed(String _sFile) {
        // Withdraws the file from the distribution targets of the root under the same
        // /dataPath/images/ path. Failures are only logged, so clearAppendixsData carries on with
        // the next appendix.
        FileDistributeShip ship = new FileDistributeShip();
        try {
            ship.withdrawFile(_sFile, getRoot(), getApdFilePubHttpPath());
        }
        catch (Exception e) {
            logger.error("failed to withdraw a distributed template appendix file[" + _sFile + "]", e);
        }

    }

    public String getApdFilePubHttpPath() throws Exception {
        // With a root whose data path is "news" this returns "/news/images/". It returns null when
        // the root cannot be found.
        IPublishFolder root = getRoot();
        if (root == null)
            return null;
        return "/" + root.getDataPath() + "/images/";
    }

    public String getPubText() throws WCMException {
        boolean bImageURLDisanbledByConfig = false;
        // The root's id is read here, so getRoot must resolve before the null check further down
        // can be reached.
        int nWebSiteid = getRoot().getId();
        logger.debug("get into IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS");
        logger.debug(this.getName());
        String imageUrlFilterBySiteIds = ConfigServer.getServer().getSysConfigValue("IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS", "");
        // Both the configured list and the id are wrapped in commas to force whole-entry matches.
        // With list "12,345" and id 34, ",12,345," does not contain ",34,", so image URLs stay
        // enabled for site 34.
        if (("," + imageUrlFilterBySiteIds + ",").indexOf("," + String.valueOf(nWebSiteid) + ",") >= 0) {
            bImageURLDisanbledByConfig = true;
        }
        boolean bStartImagesSite = "TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("START_IMAGE_SITE", "false"));
        // Image-site URLs are used only when the image site is switched on and this site is not on
        // the exclusion list. Otherwise every rewritten source gets the single prefix
        // "${ROOT_PATH}images/", which is left in the text as written.
        if (bStartImagesSite && !bImageURLDisanbledByConfig) {
            IPublishFolder oRootFolder = this.getRoot();
            if (null == oRootFolder) {
                throw new WCMException(I18NMessage.get(Template.class, "Template.label18", "模板[") + this
                        + I18NMessage.get(Template.class, "Template.label19", "]的Root[ID=") + this.getRootId()
                        + I18NMessage.get(Template.class, "Template.label20", "]不存在！"));
            }
            String[] pImgSrcPre = convertURL2ImageURL(oRootFolder.getDataPath());
            return getTextWithImgFilter(pImgSrcPre, true);
        }
        else {
            return getTextWithImgFilter("${ROOT_PATH}images/", true);
        }

    }

    public String getTextWithImgFilter(String _sImgSrcPre, boolean _bRemoveExtraAttribute) throws WCMException {
        // These overloads wrap one prefix into an array of length one, so every rewritten source
        // gets that same prefix. The two-argument forms also remove the ignoreapd attribute.
        return getTextWithImgFilter(new String[] { _sImgSrcPre }, _bRemoveExtraAttribute);
    }

    public String getTextWithImgFilter(String _sImgSrcPre, boolean _bRemoveExtraAttribute, boolean _bRemoveIgnoreApdAttr)
            throws WCMException {
        return getTextWithImgFilter(new String[] { _sImgSrcPre }, _bRemoveExtraAttribute, _bRemoveIgnoreApdAttr);
    }

    public String getTextWithImgFilter(String[] _pImgSrcPre, boolean _bRemoveExtraAttribute) throws WCMException {
        return getTextWithImgFilter(_pImgSrcPre, _bRemoveExtraAttribute, true);
    }

    /**
     * 获取带图片过滤器处理后的文本内容。
     * 
     * <pre>
     * 在处理过程中，将采用所指定的源图片路径前缀集合动态设置到模板文本对象内的图片标识
     * 的发布文件路径名称（即img元素的src属性）。这些指定的前缀使用一种轮询的机制进行
     * 处理。所以当集合中存在多个前缀时，图片元素的发布路径内容将进行前缀的轮询替换。
     * 注意，本方法只导出文本内容，不包括模板中的其它属性值。
     * 
     * </pre>
     * 
     * @return 模板处理后的文本内容
     * @see PublishServerConfigMapper#getTemplateTagsHavingSrc()
     */
    private String getTextWithImgFilter(String[] _pImgSrcPre, boolean _bRemoveExtraAttribute, boolean _bRemoveIgnoreApdAttr)
            throws WCMException {
        // Text rewriting for publishing. Empty text gives "", and XML output returns the stored
        // text unchanged. Elements of each configured tag that carry OLDSRC get their source
        // attribute set to prefix + OLDSRC, and background url(...) references to linked
        // appendixes get prefix + file name. Any failure is wrapped as code 2.
        String sText = getText();
        if (sText == null || sText.length() == 0)
            return "";
        if ("XML".equalsIgnoreCase(getOutputFileExt())) {
            return sText; // xml模板解析时只替换系统常量
        }
        // The two arrays are parallel: the tag at index i has its source attribute name at index
        // i.
        String[] arTagName = PublishServerConfigMapper.getTemplateTagsHavingSrc();
        String[] arTagSrcName = PublishServerConfigMapper.getTemplateTagSrcAttributeNames();
        // A single rotating index serves every element of every tag and then the background pass.
        // With two prefixes, the first rewritten source gets prefix 0, the second prefix 1 and the
        // third prefix 0 again.
        int nImgSrcPreIndex = 0;
        try {
            for (int nTagIndex = 0; nTagIndex < arTagName.length; nTagIndex++) {
                String currTagName = arTagName[nTagIndex];
                String currTagSrcName = arTagSrcName[nTagIndex];
                // A fresh finder is built from the output of the previous tag's pass, so changes
                // made for one tag are kept when the next tag is processed.
                HtmlElementFinder imgFinder = new HtmlElementFinder(sText);
                for(HtmlElement element;(element = imgFinder.findNextElement(currTagName,
                        true)) != null;){
                    // ignoreapd is removed from every found element, including elements without
                    // OLDSRC, which are otherwise written back unchanged.
                    if (_bRemoveIgnoreApdAttr) {
                        element.removeAttribute("ignoreapd");
                    }
                    String strSrc = element.getAttributeValue("OLDSRC");
                    if (strSrc != null){
                        String sSrcPre = _pImgSrcPre[nImgSrcPreIndex++];
                        strSrc = sSrcPre + strSrc;
                        if (nImgSrcPreIndex >= _pImgSrcPre.length) {
                            nImgSrcPreIndex = 0;
                        }
                        element.setAttribute(currTagSrcName, strSrc);
                        // Removing the helper attributes keeps OLDSRC, OLDID and RELATED out of
                        // the published markup. Passing false keeps them.
                        if (_bRemoveExtraAttribute) {
                            element.removeAttribute("OLDSRC");
                            element.removeAttribute("OLDID");
                            element.removeAttribute("RELATED");
                        }
                    }
                    imgFinder.putElement(element);
                }
                sText = imgFinder.getContent();
            }

            // 处理背景图片
            StringBuffer sbResult = new StringBuffer(sText.length() + 200);
            Matcher oMatcher = m_oBackgroundImagePattern.matcher(sText);
            int nStartIndex = 0;
            while (oMatcher.find()) {
                sbResult.append(sText.substring(nStartIndex, oMatcher.start()));
                nStartIndex = oMatcher.end();
                String sSrcAttributeValue = oMatcher.group(2);

                // A backslash is preferred as the separator, and a slash is used only when there
                // is no backslash. "img/bg.png" gives "bg.png", and a bare "bg.png" stays as it is
                // because nPos + 1 is 0.
                int nPos = sSrcAttributeValue.lastIndexOf('\\');
                if (nPos < 0) {
                    nPos = sSrcAttributeValue.lastIndexOf('/');
                }
                String sResFileName = sSrcAttributeValue.substring(nPos + 1);
                // Costs one database query per match. A result of 0 or less means no appendix of
                // that name is linked to this template.
                int nAppendixId = queryTemplateApdRelationId(this.getId(), sResFileName);
                // 没有关联附件的引用按原样保留

                if (nAppendixId <= 0) {
                    sbResult.append(oMatcher.group());
                    continue;
                }

                sbResult.append(oMatcher.group(1));
                String sSrcPre = _pImgSrcPre[nImgSrcPreIndex++];
                if (nImgSrcPreIndex >= _pImgSrcPre.length) {
                    nImgSrcPreIndex = 0;
                }
                sbResult.append(sSrcPre + sResFileName);
                sbResult.append(oMatcher.group(3));
            }
            // Appends the text after the last match. Without this step the tail of the template
            // would be lost.
            if (nStartIndex < sText.length()) {
                sbResult.append(sText.substring(nStartIndex, sText.length()));
            }

            return sbResult.toString();
        }
        catch (Exception ex) {
            throw new WCMException(2,
                    I18NMessage.get(Template.class,
                    "Template.label21", "使用图片过滤器提取模板正文内容失败"),
                    ex);
        }
    }

    /**
     * 根据附件的名称和模版Id信息判断该附件是否与模版有关联关系
     * 
     * @param _nTemplateId
     *            模版Id
     * @param _sSrcAttributeName
     *            附件名称
     * @return 附件Id>0则返回该附件Id
     */
    private int queryTemplateApdRelationId(int _nTemplateId, String _sSrcAttributeName) throws WCMException {
        // Finds the id of an appendix named _sSrcAttributeName that is linked to the template.
        // Both values are bound as parameters, and the caller treats a result of 0 or less as "not
        // linked".
        DBManager dbMgr = DBManager.getDBManager();
        String strSQL = "select AppendixId from WCMTempApdRel where TempId=? and exists(select 1 from wcmtempappendix where ApdFile=? and WCMTempApdRel.AppendixId=wcmtempappendix.TempAppendixId)";

        ArrayList<Object> lParameters = new ArrayList<Object>();
        lParameters.add(new Integer(_nTemplateId));
        lParameters.add(_sSrcAttributeName);

        return dbMgr.sqlExecuteIntQuery(strSQL, lParameters);
    }

    /**
     * Synchronized on the instance. It clears the appendix-modified flag and updates the row as
     * the system user, but only when that user may edit. On update failure the pending change is
     * cancelled, any error from cancelling is ignored, and the original error is rethrown.
     */
    public synchronized void updateAppendixStatus() throws WCMException {
        try {
            if (canEdit(User.getSystem())) {
                try {
                    setApdModified(false);
                    this.update(User.getSystem());
                }
                catch (Exception ex) {
                    try {// 更新失败时撤销属性修改
                        this.cancelUpdate(User.getSystem());
                    }
                    catch (Exception ex2) {
                    }
                    throw new WCMException(1100,
                            I18NMessage.get(Template.class, "Template.label18", "模板[") + getName()
                                    + I18NMessage.get(Template.class, "Template.label22", "]附件属性更新错误!"), ex);
                }
            }
        }
        catch (Exception ex) {
            // Also catches the exception thrown just above, so an update failure arrives wrapped
            // twice with the same message. Failures from canEdit are wrapped once.
            throw new WCMException(1100, I18NMessage.get(Template.class, "Template.label18", "模板[")
                    + getName() + I18NMessage.get(Template.class, "Template.label22", "]附件属性更新错误!"), ex);
        }
    }

    /**
     * Uses the caller's connection and leaves it open for the caller. Returns true when at least
     * one link row joins this template to the appendix.
     */
    public boolean isHaveRelation(Connection _oConn, int _nAppendixId) throws Exception {
        Statement oStmt = null;
        ResultSet rsData = null;
        String strSQL = "";
        boolean bExisted = false;

        oStmt = _oConn.createStatement();

        strSQL = "select count(*) from WCMTempApdRel  where tempid=" + getId()
                + " and appendixid=" + _nAppendixId;
        rsData = oStmt.executeQuery(strSQL);
        if (rsData.next()) {
            bExisted = (rsData.getInt(1)) > 0;
        }
        rsData.close();
        oStmt.close();
        return bExisted;
    }

    // ================================================================
    /**
     * (可选) 实现静态的工厂方法findById。
     */
    static public final Template findById(int _nId) throws WCMException {
        // Ids of 0 or less return null without touching the database.
        if (_nId <= 0)
            return null;
        return (Template) BaseObj.findById(Template.class, _nId);
    }

    /**
     * (可选) 实现静态的工厂方法createNewInstance。
     */
    static public final Template createNewInstance() throws WCMException {
        return (Template) BaseObj.createNewInstance(Template.class);
    }

    /**
     * (可选) 实现静态的工厂方法findByKey。
     */
    static public final Template findByKey(Object _oKey) throws WCMException {
        return (Template) BaseObj.findByKey(Template.class, _oKey);
    }

    // ================================================
    /**
     * (可选) 覆盖缺省的toString()。目标是在启用、禁用内容对象时容易识别。
     */
    @Override
    public String toString() {
        // When the inherited IS_ENGVERSION flag is set, only the name is returned. Otherwise the
        // result is the name-plus-id form from getInfo.
        if (IS_ENGVERSION)
            return getName();
        return getInfo();
    }

    /**
     * (可选) 输出该对象的关键属性，便于它在操作日志或者错误显示中能唯一表达。
     */
    public String getInfo() {
        // With the default label, a template named "Home" with id 7 gives "Home[模板-7]".
        return getName() + I18NMessage.get(Template.class, "Template.label23", "[模板-") + getId() + "]";
    }

    // 记载模板的格式化参数
    private TemplateParameterList m_oParameters = null;
    /**
     * Set to true before the first parse attempt, or by setTemplateParameters, so the parse runs
     * at most once per instance. m_oParameters is assigned only by setTemplateParameters within
     * this class.
     */
    private boolean m_zHadSetPara = false;

    /**
     * 获取模板对象的格式化参数列表，如果尚未初始化，则进行初始化。
     * 
     * @return 格式化参数列表
     */
    public TemplateParameterList getTemplateParameters() {
        if (!m_zHadSetPara) {
            try {
                // The flag is set before parsing, so a failed parse is logged and not retried. A
                // call made while the parse is running returns the current value instead of
                // starting another parse.
                m_zHadSetPara = true;
                TemplateParseMgr parseMgr = (TemplateParseMgr)DreamFactory.createObjectById("TemplateParseMgr");
                parseMgr.parse(this);
            }
            catch (Exception e) {
                logger.error(I18NMessage.get(Template.class, "Template.label24", "获取模板的形式参数列表失败!"), e);
            }
        }
        return m_oParameters;
    }

    public TemplateParameterList getTemplateParameters(boolean zRecursion) {
        // With zRecursion true, this only marks the list as nest-parsed once, under the instance
        // lock. No nested templates are parsed here.
        TemplateParameterList list = getTemplateParameters();
        if (zRecursion && list != null) {
            synchronized (this) {
                if (!list.getNestParsed()) {
                    list.setNestParsed(true);
                }
            }
        }
        return list;
    }

    /**
     * 设置该模板的格式化参数列表
     * 
     * @param list
     *            格式化参数列表
     */
    public void setTemplateParameters(TemplateParameterList list) {
        // Marks the list as present, so later calls to getTemplateParameters return it without
        // parsing. Passing null leaves callers with null.
        m_oParameters = list;
        m_zHadSetPara = true;
    }

    /**
     * 判断该模板是否可以在指定的目录中进行访问。即模板是否在指定目录或之上的目录中。
     * 
     * @param _folder
     *            指定的目录
     * @return 是否在指定目录中可以访问
     */
    public boolean isAccessibleFrom(IPublishFolder _folder) {
        // Walks from the given folder up through its parents, comparing type and id with this
        // template's folder. A null start folder, reaching the top or a failed parent lookup,
        // which is logged, all give false.
        int thisFolderType = getFolderType();
        int thisFolderId = getFolderId();
        for (IPublishFolder myFolder = _folder; myFolder != null;) {
            if (thisFolderType == myFolder.getType() && thisFolderId == myFolder.getId()) {
                return true;
            }
            try {
                myFolder = myFolder.getParent();
            }
            catch (Exception e) {
                logger.error(I18NMessage.get(Template.class,
                        "Template.label25", "获取") + myFolder.getInfo() + I18NMessage.get(Template.class,
                        "Template.label26", "的父目录失败"), e);
                break;
            }
        }
        return false;
    }

    /**
     * 获取指定标识的嵌套模板
     * 
     * @param element
     * @param sIdentity
     * @return
     */
    public Template getNestedTemplate(IPublishElement element, String sIdentity) {
        // Parses this template and scans its nested-template tag items. An item matches when its
        // IDENTITY attribute or its automatic identity (see makeNestedIndentiy) equals sIdentity.
        // The first match is resolved in a page and tag context built for the given element. No
        // match, a null item or any exception gives null.
        if (sIdentity == null || sIdentity.length() <= 0) {
            return null;
        }
        try {
            TemplateParseMgr parseMgr = (TemplateParseMgr)DreamFactory.createObjectById("TemplateParseMgr");
            TagDocument tagDoc = parseMgr.parse(this);
            Iterator itr = tagDoc.findItems("TRS_TEMPLATE");
            while (itr.hasNext()) {
                TagItem tagItem = (TagItem)itr.next();
                if (tagItem == null) {
                    return null;
                }
                String sIdAuto = makeNestedIndentiy(tagItem.getAttribute("TEMPNAME"));
                if (sIdentity.equals(tagItem.getAttribute("IDENTITY")) || sIdentity.equals(sIdAuto)) {
                    PublishPageContext p = new PublishPageContext(element, null);
                    PublishTagContext t = new PublishTagContext(p);
                    t.setTagItem(tagItem);
                    return TagParseHelper.findNestedTemplate(t);
                }
            }
            return null;
        }
        catch (Exception e) {
            logger.error(I18NMessage.get(Template.class,
                    "Template.label27", "获取模板[") + this + I18NMessage.get(Template.class,
                    "Template.label28", "]中指定标识[") + sIdentity + I18NMessage.get(Template.class,
                    "Template.label29", "]的嵌套模板失败!"), e);
            return null;
        }
    }

    /**
     * 生成内嵌模板的标识
     * 
     * @param nestedName
     *            内嵌模板的名称
     * @return 对应的无缝引用标识
     */
    public String makeNestedIndentiy(String nestedName) {
        // Joins the nested template's name with this template's id. "header" with id 15 gives
        // "header_15", and a null name gives "null_15".
        StringBuffer buff = new StringBuffer(32);
        buff.append(nestedName).append('_').append(id);
        return buff.toString();
    }

    /**
     * 枚举当前模板中带有标识的嵌套模板。
     * 
     * @return 标识数据的枚举器
     */
    public Iterator iterateNestedIdentity() {
        // Explicit IDENTITY values are added as found, duplicates included, while automatic
        // identities are added only once each. The method returns null rather than an empty
        // iterator when nothing is found, including after a logged parse failure.
        LinkedList list = new LinkedList();
        try {
            TemplateParseMgr parseMgr = (TemplateParseMgr)DreamFactory.createObjectById("TemplateParseMgr");
            TagDocument tagDoc = parseMgr.parse(this);
            Iterator itr = tagDoc.findItems("TRS_TEMPLATE");
            String sIdAuto = null;
            while (itr.hasNext()) {
                TagItem tagItem = (TagItem)itr.next();
                if (tagItem == null) {
                    break;
                }
                String sIdentity = tagItem.getAttribute("IDENTITY");
                if (sIdentity != null) {
                    list.add(sIdentity);
                }
                else {
                    sIdAuto = makeNestedIndentiy(tagItem.getAttribute("TEMPNAME"));
                    if (!list.contains(sIdAuto)) {
                        list.add(sIdAuto);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error(I18NMessage.get(Template.class,
                    "Template.label30", "枚举模板[") + this + I18NMessage.get(Template.class,
                    "Template.label31", "]中带有标识的嵌套模板失败!"), e);
        }
        if (list.size() > 0) {
            return list.listIterator();
        }
        return null;
    }

    public static String[] convertURL2ImageURL(String _sRootDataPath) throws WCMException {
        String sImageSiteCount = ConfigServer.getServer().getSysConfigValue("IMAGE_SITE_COUNT", "1");
        int nImageSiteCount = Integer.parseInt(sImageSiteCount);
        String sImgSitePre = ConfigServer.getServer().getSysConfigValue("IMAGE_SITE_PRE", "images");
        String sImgMainDomain = ConfigServer.getServer().getSysConfigValue("IMAGE_SITE_MAIN_DOMAIN", "imagesite.example");
        String[] pResult = new String[nImageSiteCount];
        if ("TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("IMAGE_PUBLISH_IN52", "FALSE"))) {
            for (int i = 0; i < nImageSiteCount; i++) {
                pResult[i] = "http://" + sImgSitePre + (i + 1) + "." + sImgMainDomain + "/" + _sRootDataPath + "/" + "images/";
            }
        }
        else {
            pResult[0] = "http://" + sImgSitePre + "." + sImgMainDomain + "/" + _sRootDataPath + "/" + "images/";
            for (int i = 1; i < nImageSiteCount; i++) {
                pResult[i] = "http://" + sImgSitePre + i + "." + sImgMainDomain + "/" + _sRootDataPath + "/" + "images/";
            }
        }
        return pResult;
    }

    /**
     * 获取模板字符集编码
     * 
     * @return
     * @throws WCMException
     */
    public String getCharSet() throws WCMException {
        // Resolved in three steps: the template's own TEMPCHARSET, then the root's encoding, then
        // "utf-8". An unresolvable root fails before the last fallback is reached.
        String charset = this.getPropertyAsString("TEMPCHARSET");
        if (CMyString.isEmpty(charset)) {
            charset = this.getRoot().getEncoding();
        }
        if (CMyString.isEmpty(charset)) {
            charset = "utf-8";
        }
        return charset;
    }

    /**
     * 设置模板字符集编码
     * 
     * @param charset
     * @return
     * @throws WCMException
     */
    public boolean setCharSet(String charset) throws WCMException {
        return this.setPropertyWithString("TEMPCHARSET", charset);
    }
}
