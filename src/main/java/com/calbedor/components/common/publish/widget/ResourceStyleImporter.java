/*
 * Imports resource styles from a zip archive. The archive is unpacked beside itself, and each
 * subdirectory is matched by name to an existing page style. The first XML file in a matched
 * directory is converted into ResourceStyle objects with child StyleItem objects. Each style is
 * saved against the page style, and an import mode decides whether a CSS-flag clash replaces,
 * skips or renames. A map from source ids to new ids relinks the style items to their saved
 * parent. Resource and thumbnail files are copied into the common style directory, the page
 * style's CSS is regenerated, and results go into a Reports object.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class ResourceStyleImporter {

    private static Logger s_logger = Logger.getLogger(ResourceStyleImporter.class);

    /**
     * Shared converter; the constructor registers its tag-to-class mapping once, and it is reused
     * for every XML file read.
     */
    private XmlToObjConverter m_converter = null;
    /**
     * 导入过程中有先后关系的关联数据，放入map中，key是objType:styleObjId的形式，value是对应的当前对象id
     */
    private final Map m_ResourceStyleIds = new HashMap();

    private static final String PROPERTY_CRUSER = "CRUSER";
    private static final String PROPERTY_CRTIME = "CRTIME";
    private static final char CHAR_S = 'S';

    private static final String TAG_STYLE_ITEMS = "XWCMSTYLEITEMS";

    private IStyleItemMgr m_oStyleItemMgr = null;
    private IResourceStyleMgr m_oResourceStyleMgr = null;

    /**
     * Replaced by a new Reports on every importFromFile call; each step appends success, warning
     * or failure entries to it.
     */
    private Reports m_reports;

    /**
     * Ids of saved resource styles, held as strings and collected across all page-style
     * directories; importFromZip turns them into the final int array.
     */
    private ArrayList m_successIdList;

    /**
     * Converter tags are registered here so that convertXmlFile can turn XWCMRESOURCESTYLE and
     * XWCMSTYLEITEM elements into their classes; the managers are looked up by id through
     * DreamFactory.
     */
    public ResourceStyleImporter() {
        m_converter = new XmlToObjConverter(1);
        registerConverter();
        m_oStyleItemMgr = (IStyleItemMgr) DreamFactory
                .createObjectById("IStyleItemMgr");
        m_oResourceStyleMgr = (IResourceStyleMgr) DreamFactory.createObjectById("IResourceStyleMgr");
    }

    /**
     * 从zip包文件中导入资源风格对象
     *
     * @param fileName
     *            zip文件名或绝对路径
     * @param importMode
     *            重复导入的处理模式
     * @param pageStyleId
     *            页面风格Id（大于0时只导入该页面风格下的资源风格）
     * @return 导入结果报表信息
     * @throws Exception
     */
    public Reports importFromFile(String fileName, int importMode, int pageStyleId) throws Exception {
        // Rejects null, empty or non-zip names before any path mapping is done.
        checkFile(fileName);
        fileName = getFullName(fileName);
        // Per-import state is reset here, so one instance holds the outcome of only its latest
        // import.
        m_reports = new Reports("");
        m_successIdList = new ArrayList();
        return importFromZip(fileName, importMode, pageStyleId);
    }

    /**
     * 从zip包中导入
     *
     * @param zipFile
     * @return
     * @throws Exception
     */
    private Reports importFromZip(String zipFile, int mode, int pageStyleId) throws Exception {
        // Unpack target is the zip's own directory plus "unzip" and the current millis, ending in
        // a separator; for example /data/a.zip at 1700 ms gives /data/unzip1700/.
        String zipDir = CMyString.setStrEndWith(CMyFile
                .extractFilePath(zipFile)
                + "unzip" + System.currentTimeMillis(), File.separatorChar);

        CMyUnZipFile unzip = new CMyUnZipFile(zipFile, zipDir);

        try {
            unzip.doUnZipAnd();
        } catch (CMyException e1) {
            // A failed unpack returns early with a failed entry, and no result ids are set.
            m_reports.setTitle("解压文件出现异常！");
            m_reports.addFailedReport("解压文件出现异常", e1);
            return m_reports;
        }

        // Only subdirectories are examined; plain files at the top of the archive are ignored.
        File[] fileList = CMyFile.listSubDirectories(zipDir);
        if (fileList == null || fileList.length == 0) {
            m_reports.setTitle("待导入的zip文件中没有包含任何页面风格下的资源风格！");
            return m_reports;
        }

        // 得到解压后的文件夹列表，判断是某页面风格的还是通用的（那么具体就是以页面风格名字命名的）
        // 如果有多个页面风格，那么就写多条
        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            if (!file.exists()) {
                continue;
            }
            String path = file.getAbsolutePath();
            String styleName = CMyFile.extractFileName(path);
            // 判断是哪种类型的页面风格 (check: 该页面风格名称是否存在)
            PageStyle pageStyle = PageStyle.findByName(styleName);
            // A directory whose name matches no page style still has its resource files copied
            // into the common directory, but nothing from its XML is imported.
            if (pageStyle == null) {
                copyImportResourceStylesImgs(styleName, path);
                continue;
            }

            // 如果传入了pageStyleId的话，就需要比对一样吗，如果pageStyleId不一致，则也跳过，不处理
            int STYLEID = pageStyle.getId();
            // Filter example: with pageStyleId 7, a directory whose style id is 9 is skipped; with
            // 0 or less, every matched directory is imported.
            if (pageStyleId > 0 && STYLEID != pageStyleId) {
                continue;
            }

            File[] xmlFiles = CMyFile.listFiles(path, ".xml");
            if (xmlFiles == null || xmlFiles.length == 0) {
                continue;
            }
            // Only the first XML file found in the directory is converted; any others are ignored.
            XmlObject[] objs = convertXmlFile(xmlFiles[0].getAbsolutePath(), null);
            String newPath = CMyString.setStrEndWith(path, File.separatorChar);
            importResourceStyles(objs, newPath, mode, STYLEID);
            copyImportResourceStylesImgs(styleName, newPath);
            // 导入完后，还要立即执行一下风格生成操作（生成对应的css文件）
            IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr) DreamFactory
                    .createObjectById("IStyleCenterMgr");
            // Runs after the import and resource copy so that the generated CSS reflects the
            // styles just saved.
            styleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
        }
        // 处理完毕后将解压文件夹删除
        CMyFile.deleteDir(zipDir);

        m_reports.setTitle("从Zip文件中导入资源风格");

        Object[] ids = m_successIdList.toArray();

        // When a specific page style was asked for and nothing was saved, the import ends with
        // this title and no result ids.
        if (ids.length == 0 && pageStyleId > 0) {
            m_reports.setTitle("没有找到当前页面风格对应的资源风格！");
            return m_reports;
        }

        int[] returnIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Ids were stored as id + "" strings, so each is parsed back to an int here.
            returnIds[i] = Integer.parseInt(ids[i].toString());
        }
        m_reports.setResultIds(returnIds);

        return m_reports;
    }

    /**
     * 将导入资源风格目录下resource中的文件copy到通用资源风格目录下
     *
     * @param styleName
     * @param path
     * @throws CMyException
     */
    private void copyImportResourceStylesImgs(String styleName, String path)
            throws CMyException {
        // The common directory is created recursively if it is missing, before any copy.
        String styleCommonDirPath = StylePathHelper.getStyleCommonDir(styleName);
        if (!CMyFile.fileExists(styleCommonDirPath)) {
            CMyFile.makeDir(styleCommonDirPath, true);
        }

        String commonStylePath = CMyString.setStrEndWith(styleCommonDirPath, File.separatorChar);
        // Source is the "resource" folder inside the style directory; for example /tmp/unzip1/Blue
        // gives /tmp/unzip1/Blue/resource.
        String folderPath = CMyString.setStrEndWith(path, File.separatorChar) + "resource";

        File folder = new File(folderPath);
        if (!folder.exists()) {
            return;
        }
        File[] fileList = folder.listFiles();
        if (fileList == null) {
            return;
        }

        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            if (!file.exists()) {
                continue;
            }
            // Each listed entry is copied under its own name into the common directory,
            // overwriting by name.
            CMyFile.copyFile(file.getAbsolutePath(), commonStylePath + file.getName());
        }
    }

    /**
     * 从xml导入页面风格下的资源风格列表
     *
     * @param objs
     * @throws Exception
     */
    private void importResourceStyles(XmlObject[] objs, String path, int importMode, int pageStyleId) throws Exception {
        // Positions match objs; an entry that yields null leaves 0 at its slot.
        int[] ids = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            BaseObj styleObj = importOneResourceStyle(objs[i], path, importMode, pageStyleId);
            if (styleObj != null) {
                ids[i] = styleObj.getId();
            }
        }
        // Sets the ids for this directory only; importFromZip later replaces them with the full
        // success list.
        m_reports.setResultIds(ids);
    }

    private ResourceStyle importOneResourceStyle(XmlObject xmlObj, String path, int importMode, int pageStyleId)
            throws Exception {
        if (xmlObj == null) {
            return null;
        }
        // Throws when the XML root did not convert to a ResourceStyle, so the cast below holds.
        validateXmlObject(xmlObj);

        ResourceStyle srcResourceStyle = (ResourceStyle) xmlObj
                .getCurrentObj();

        if (srcResourceStyle == null) {
            return null;
        }

        String styleName = srcResourceStyle.getStyleName();
        // 导入资源风格
        ResourceStyle resourceStyle = importResourceStyleToPageStyle(srcResourceStyle, xmlObj
                .getChild(TAG_STYLE_ITEMS), importMode, path, pageStyleId);

        // The page style description is used only to build the report messages.
        String desc = PageStyle.findById(pageStyleId).getStyleDesc();
        if (resourceStyle == null) {
            // In mode 2 a null result means a skipped duplicate and is only a warning. Any other
            // null is a failure, and the exception escapes importFromZip, which stops the
            // remaining directories.
            if (importMode == 2) {
                m_reports.addWarnedReport("导入页面风格(" + desc + ")下的资源风格【" + styleName + "】失败，因为已经存在了同名的风格", null);
                return null;
            } else {
                m_reports.addFailedReport("导入【" + styleName + "】失败", new WCMException("导入风格对象失败！"));
                throw new WCMException("导入风格对象失败！");
            }
        } else {
            m_reports.addSucessedReport("导入页面风格(" + desc + ")下的资源风格【" + resourceStyle.getStyleName() + "】成功！");
            m_successIdList.add(resourceStyle.getId() + "");
        }

        return resourceStyle;
    }


    /**
     * 验证是否是一个合法的描述xml文件
     *
     * @param xmlObj
     * @throws WCMException
     */
    private void validateXmlObject(XmlObject xmlObj) throws WCMException {
        // A null current object means the XML held no recognised root tag.
        BaseObj currObj = xmlObj.getCurrentObj();
        if (currObj == null) {
            throw new WCMException(20,
                    "无效的资源风格描述xml文件.");
        }
        if (!(currObj instanceof ResourceStyle)) {
            throw new WCMException("对象不是[currObj" + currObj.getClass().getName()
                    + "]不是ResourceStyle对象类型！");
        }
    }

    /**
     * 导入资源风格对象到当前页面，成功后返回新的资源风格（绑定到该页面）
     *
     * @param srcResourceStyle
     *            源端资源风格对象
     * @param styleItemXmlObjs
     *            子风格对象数组
     * @param importMode
     *            重复导入
     * @param path
     *            文件目录路径
     * @param pageStyleId
     *            页面风格id
     * @return
     * @throws WCMException
     */
    public ResourceStyle importResourceStyleToPageStyle(ResourceStyle srcResourceStyle, XmlObject[] styleItemXmlObjs, int importMode, String path, int pageStyleId) throws WCMException {
        // A style without a style-items child is not imported at all.
        if (srcResourceStyle == null || styleItemXmlObjs == null) {
            return null;
        }
        // 得到源资源风格id
        int srcId = srcResourceStyle.getPropertyAsInt("RESOURCESTYLEID", 0);

        // 查找通用资源风格中同CSS标识的资源风格
        ResourceStyle specialResourceStyle = ResourceStyles.findByCssFlagAndPageStyle(getLoginUser(),
                srcResourceStyle.getCssFlag(), 0);
        // Id of the common style (page style 0) that has the same CSS flag, or -1 if there is
        // none; new records store it as their source link.
        int srcResourceStyleId = -1;
        if (specialResourceStyle != null) {
            srcResourceStyleId = specialResourceStyle.getId();
        }

        // 查找是否已经存在
        ResourceStyle destResourceStyle = ResourceStyles.findByCssFlagAndPageStyle(getLoginUser(),
                srcResourceStyle.getCssFlag(), pageStyleId);
        boolean isExist = false;
        // Taken before the mode 1 swap, because the swap replaces srcResourceStyle with the
        // existing record.
        String oldStyleThumb = srcResourceStyle.getStyleThumb();

        if (destResourceStyle != null) {
            isExist = true;
            // 如果需要替换同名的，替换源
            switch (importMode) {
                // Mode 1 deletes the existing record's style items. It drops the id, source link
                // and thumbnail properties from the imported values and copies the rest onto the
                // existing record, so that record keeps its id.
                case 1:
                    // 删除原来的子风格对象
                    m_oStyleItemMgr.delete(getLoginUser(), destResourceStyle);
                    // 删除掉旧的记录的属性
                    Hashtable allProperty = srcResourceStyle.getAllProperty();
                    allProperty.remove("RESOURCESTYLEID");
                    allProperty.remove("SrcResourceStyleId");
                    allProperty.remove("STYLETHUMB");
                    srcResourceStyle = destResourceStyle;
                    srcResourceStyle.setNewProperties(allProperty);
                    break;
                case 2:
                    return null;
                // Mode 3 gives the imported style a new CSS flag, name and id, so it is saved
                // beside the existing one.
                case 3:
                    // 产生一个新的名字
                    String newCssFlag = StyleRepeatNameHelper.getNewCssFlag(srcResourceStyle
                            .getCssFlag(), 2, pageStyleId);
                    String newStyleName = StyleRepeatNameHelper.getNewName(
                            srcResourceStyle.getStyleName(), 2, pageStyleId);
                    srcResourceStyle.setCssFlag(newCssFlag);
                    srcResourceStyle.setStyleName(newStyleName);
                    srcResourceStyle.setStyleDesc(newStyleName);
                    srcResourceStyle.setNextId();
                    break;
            }
        } else {
            // No clash: a new id is assigned and the common style found above becomes its source.
            srcResourceStyle.setNextId();
            // 设置该对象的SrcRESOURCEID属性值
            srcResourceStyle.setSrcResourceStyleId(srcResourceStyleId);
        }
        // 更新缩略图
        srcResourceStyle.setStyleThumb(oldStyleThumb);
        if (!CMyString.isEmpty(oldStyleThumb)) {
            // For example path /tmp/u/Blue/ and thumbnail a.png give /tmp/u/Blue/thumb/a.png.
            String oldImg = path + "thumb" + File.separator + oldStyleThumb;
            File file = new File(oldImg);
            // The canonical-path check keeps a thumbnail name containing ".." from reaching files
            // outside the thumb directory.
            if (file.exists() && isInsideDir(file, new File(path + "thumb"))) {
                // Copied under a new name, and only the new file name is stored on the style.
                String newImg = copyFileIfNeed(oldImg, true);
                srcResourceStyle.setStyleThumb(newImg);
            }
        }

        // 设置与新页面风格进行绑定关系（key：PageStyleId）
        srcResourceStyle.setPageStyleId(pageStyleId);

        // Creator and time are overwritten with the importing user and now. Saving gives the final
        // id, which is then put in the map under the source id so importStyleItems can relink
        // items.
        User loginUser = getLoginUser();
        srcResourceStyle.setProperty(PROPERTY_CRUSER, loginUser.getName());
        srcResourceStyle.setProperty(PROPERTY_CRTIME, CMyDateTime.now());
        srcResourceStyle.save(loginUser);

        // 记录到id对应关系表中（如果存在，替换原来的）
        m_ResourceStyleIds.put(makeResourceStyleIdMapKey(ResourceStyle.OBJ_TYPE,
                String.valueOf(srcId)), new Integer(srcResourceStyle.getId()));

        // 导入子方案
        importStyleItems(styleItemXmlObjs, m_ResourceStyleIds, importMode, isExist, pageStyleId);

        // 查看通用资源风格是否有该资源风格（无的话，基于该对象执行copy操作）
        ResourceStyle isCommonStyleRS = ResourceStyles.findByCssFlagAndPageStyle(getLoginUser(), srcResourceStyle.getCssFlag(), 0);

        // Looked up again after saving with the possibly new CSS flag. If no common style has it,
        // the saved style is copied into the common set; otherwise only the common style's
        // thumbnail is updated.
        if (isCommonStyleRS == null) {
            //通用资源风格不存在相同的css标识，执行拷贝操作
            m_oResourceStyleMgr.copy(ContextHelper.getLoginUser(), null, srcResourceStyle);
        } else {
            // 如果有缩略图，则更新一下
            String thumb = srcResourceStyle.getStyleThumb();
            if (!CMyString.isEmpty(thumb)) {
                isCommonStyleRS.setStyleThumb(thumb);
                isCommonStyleRS.save(loginUser);
            }
        }
        return srcResourceStyle;
    }

    /**
     * 导入子风格
     *
     * @param xmlObjs
     */
    private void importStyleItems(XmlObject[] xmlObjs, Map ids, int importMode, boolean isOverlap, int pageStyleId)
            throws WCMException {
        // Items are independent; a failing item becomes a warning and does not stop the loop.
        for (int i = 0; i < xmlObjs.length; i++) {
            importOneStyleItem(xmlObjs[i], ids, importMode, isOverlap, pageStyleId);
        }
    }

    /**
     * 依次导入StyleItem对象
     *
     * @param xmlObj
     * @param ids
     * @throws WCMException
     */
    private void importOneStyleItem(XmlObject xmlObj, Map ids, int importMode, boolean isOverlap, int pageStyleId)
            throws WCMException {
        if (xmlObj == null) {
            return;
        }
        // The map must exist even when empty, because every item looks up its parent in it.
        if (ids == null) {
            throw new WCMException("传入的ids映射关系map为null！");
        }

        // An existing style in mode 2 brings no new items.
        if (isOverlap && importMode == 2) {
            return;
        }

        StyleItem destStyleItem = null;
        int srcStyleItemId = 0;
        try {

            // A non-StyleItem root causes a ClassCastException, which the catch below turns into a
            // warning.
            destStyleItem = (StyleItem) xmlObj.getCurrentObj();

            srcStyleItemId = destStyleItem.getPropertyAsInt("STYLEITEMID", 0);
            String styleObjIdStr = makeResourceStyleIdMapKey(destStyleItem
                    .getStyleObjType(), String.valueOf(destStyleItem.getStyleObjId()));
            // Key example: an item with object type 7 and object id 42 looks up "7:42", the key
            // its parent's save stored.
            Integer newId = (Integer) ids.get(styleObjIdStr);

            if (newId == null) {
                throw new WCMException("Map中[key=" + styleObjIdStr + "]对应的风格id不存在！");
            }
            destStyleItem.setStyleObjId(newId.intValue());

            // 设置新id
            destStyleItem.setNextId();
            // 删除掉旧的记录的属性
            destStyleItem.removeProperty(PROPERTY_CRTIME);
            destStyleItem.removeProperty(PROPERTY_CRUSER);
            // Saved with a new id and no copied creator or time fields, after pointing at the new
            // parent.
            destStyleItem.save(getLoginUser());
        } catch (Throwable th) {
            // Any Throwable, including a missing map key, becomes a warning instead of aborting
            // the import.
            String strMsg = "导入StyleItem对象关系失败";
            if (destStyleItem != null) {
                // srcStyleItemId is still 0 if the failure came before the id was read.
                strMsg += "[源Id=" + srcStyleItemId + "]！";
            }
            s_logger.debug(strMsg, th);
            m_reports.addWarnedReport(strMsg, th);
        }
    }

    /**
     * 如果fileName对应的文件存在，就原样返回，否则通过filesMan映射出完整路径
     *
     * @param fileName
     * @return
     * @throws WCMException
     */
    private String getFullName(String fileName) throws WCMException {
        FilesMan filesMan = FilesMan.getFilesMan();

        // A name that is not an existing file is treated as relative and prefixed with the path
        // FilesMan maps for it.
        if (!CMyFile.fileExists(fileName)) {
            String flag = filesMan.mapFilePath(fileName, 0);
            fileName = flag + fileName;
        }
        return fileName;
    }

    /**
     * 将XML文件转换为XMLObject对象
     *
     * @param xmlFileName
     * @param xmlContent
     * @return
     * @throws WCMException
     */
    private XmlObject[] convertXmlFile(String xmlFileName, String xmlContent)
            throws WCMException {
        XmlObject[] objs = null;
        try {
            // Only the file name is given; the content argument is null, so the converter reads
            // the file. Any Throwable is wrapped as WCMException.
            objs = m_converter.convertXml(xmlFileName, xmlContent, null);
        } catch (Throwable e) {
            s_logger.debug("failed to convert xml to object!", e);
            throw new WCMException("转换XML文件失败!不是一个有效的页面风格描述xml文件", e);
        }
        return objs;
    }

    /**
     * 注册xml转换器
     */
    private void registerConverter() {
        // Each registered tag tells the converter which persistent class to build for that XML
        // element.
        m_converter.registPersistentObj("XWCMPAGESTYLE",
                PageStyle.class);
        m_converter.registPersistentObj("XWCMRESOURCESTYLE",
                ResourceStyle.class);
        m_converter.registPersistentObj("XWCMCONTENTSTYLE",
                ContentStyle.class);
        m_converter.registPersistentObj("XWCMSTYLEITEM",
                StyleItem.class);
    }

    /**
     * 生成存储风格关系对象对应的key
     *
     * @param styleObjType
     * @param styleObjId
     * @return
     */
    private String makeResourceStyleIdMapKey(int styleObjType, String styleObjId) {
        // Example: type 7 and id "42" give "7:42".
        return styleObjType + ":" + styleObjId;
    }

    private void checkFile(String file) throws WCMException {
        if (file == null || file.length() == 0) {
            throw new WCMException("传入的文件名无效！");
        }
        // The extension check ignores case, so both .ZIP and .zip pass.
        String extName = CMyFile.extractFileExt(file);
        if (!"zip".equalsIgnoreCase(extName)) {
            throw new WCMException("只支持从ZIP文件中导入!");
        }
    }
    /**
     * 复制文件
     * @param srcPath
     * @param newName
     *            是否使用新名字
     * @return
     * @throws WCMException
     */
    private String copyFileIfNeed(String srcPath, boolean newName)
            throws WCMException {
        FilesMan filesMan = FilesMan.getFilesMan();
        // Without a new name, a path already flagged "W0" is returned as is; any other path is
        // copied there.
        if (!newName) {
            String flag = filesMan.getFileFlag(srcPath);

            String newPath = srcPath;

            if (!"W0".equals(flag)) {
                newPath = filesMan.copyWCMFile(srcPath, "W0");
            }
            return newPath;
        } else {
            // With a new name, the file is copied into the "W0" area and only the resulting file
            // name is returned.
            return CMyFile.extractFileName(filesMan.copyFile(srcPath,
                    "W0", true));
        }
    }

    /**
     * 获取当前登录用户
     *
     * @return
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    private boolean isInsideDir(File file, File dir) {
        try {
            // A separator is appended so a sibling such as thumbs/ does not pass as being inside
            // thumb/.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Sets the context user by name, then runs an import in mode 3 for every page style.
     */
    public static void main(String[] args) throws Exception {
        ContextHelper.initContext(User.findByName("admin"));
        String filepath = "D:\\TRS\\TRSWCMV61\\WCMData\\upload\\U0201103\\U020110318\\U020110318473705563421.zip";
        ResourceStyleImporter rsImpor = new ResourceStyleImporter();
        rsImpor.importFromFile("U020110322488147345883.zip", 3, 0);
    }
}
