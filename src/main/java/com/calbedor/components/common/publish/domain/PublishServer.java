/*
 * Publishing entry point that turns preview, publish, delete and task-control requests into work
 * for a template-employ cache, a publish task manager and a publish task dispatcher, all three
 * obtained from the object factory when an instance is built. Preview calls render pages at once
 * through PageGenerator inside a task context and a page context that are cleared afterwards.
 * Publish and delete calls validate their elements and withdraw pages through PageDestroyer where
 * needed. They then ask the task manager for a PublishTask and push it to the dispatcher only when
 * it is non-null. doStart initialises the cache before starting the dispatcher, getInstance starts
 * the shared instance on demand, and publishConfirm swaps a generated folder page into place
 * locally and on the target through FileDistributeShip, keeping a backup.
 */
package com.calbedor.components.common.publish.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.publisher.PageDestroyer;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskDispatcher;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskMgr;
import com.calbedor.components.common.publish.domain.taskdispatch.PublishTaskRuntime;
import com.calbedor.components.common.publish.domain.template.ITemplateEmployCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IFolderQuoter;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * doStart and doShutdown are overrides of BaseServer hooks; getInstance relies on the inherited
 * startup and isStarted.
 */
public class PublishServer extends BaseServer {
    private final static Logger logger = Logger.getLogger(PublishServer.class);

    /**
     * Template-employ cache, initialised in doStart and cleared in doShutdown.
     */
    private ITemplateEmployCacheMgr m_oCacheMgr;
    /**
     * Receives every PublishTask this class builds or duplicates, and answers pause, resume,
     * cancel and runtime lookups by task id; started in doStart after the cache is ready.
     */
    private IPublishTaskDispatcher m_taskDispatcher;
    /**
     * Builds PublishTask objects for folders, contents and deletions and answers task queries; a
     * null task from it means nothing is pushed to the dispatcher.
     */
    private IPublishTaskMgr m_taskManager;

    public PublishServer() {
        // All three collaborators come from the object factory by id, so their concrete classes
        // depend on the factory's configuration.
        this.m_oCacheMgr = (ITemplateEmployCacheMgr) DreamFactory
                .createObjectById("ITemplateEmployCacheMgr");
        this.m_taskManager = (IPublishTaskMgr) DreamFactory
                .createObjectById("IPublishTaskMgr");
        this.m_taskDispatcher = (IPublishTaskDispatcher) DreamFactory
                .createObjectById("IPublishTaskDispatcher");

        // Reading the login user serves as a probe: if it throws a RuntimeException, the system
        // user is installed so that later ContextHelper lookups find a user.
        try {
            ContextHelper.getLoginUser();
        } catch (RuntimeException e) {
            ContextHelper.setLoginUser(User.getSystem());
        }
    }

    /**
     * 获得PublishServer的一个单例, 已经调用了它的startup()方法。
     *
     * @return PublishServer
     */
    public static PublishServer getInstance() {
        PublishServer server = (PublishServer) DreamFactory
                .createObjectById("PublishServer"); // 默认单例
        // A server that is not started gets one more startup attempt; if it still reports not
        // started a RuntimeException is thrown, so a returned server has always reported
        // isStarted.
        if (!server.isStarted()) {
            // try to startup again.
            server.startup();
            if (!server.isStarted())
                throw new RuntimeException(I18NMessage.get(PublishServer.class,
                        "PublishServer.label1", "PublishServer未启动！"));
        }
        return server;
    }

    @Override
    protected boolean doStart() throws WCMException {
        // The cache is initialised before the dispatcher starts, so it is ready before any
        // dispatched task runs; this method returns true whenever both calls complete without
        // throwing.
        logger.info("to start template employer cache...");
        this.m_oCacheMgr.init();
        logger.info("template employer cache is ready now.");

        logger.info("to start publish task dispatcher...");
        this.m_taskDispatcher.startup();
        logger.info("publish task dispatcher is ready now.");
        return true;
    }

    @Override
    protected void doShutdown() {
        // Shutdown clears the cache first and then stops the dispatcher, the reverse of the order
        // used in doStart.
        logger.info("to shutdown template employer cache...");
        this.m_oCacheMgr.clear();
        logger.info("template employer cache is closed.");

        logger.info("to shutdown the publish task dispatcher...");
        this.m_taskDispatcher.shutdown();
        logger.info("publish task dispatcher is closed.");
    }

    public String[] previewFolder(IPublishFolder oToPreview, String[] warnings)
            throws WCMException {
        // Delegates with a null template.
        return this.previewFolder(oToPreview, warnings, null);
    }

    public String[] previewFolder(IPublishFolder oToPreview, String[] warnings,
                                  Template oSpecifiedTemplate) throws WCMException {
        // A null folder is rejected with error number 10 before any context is built.
        if (oToPreview == null) {
            throw new WCMDatainvalidException(
                    10,
                    I18NMessage
                            .get(PublishServer.class,
                                    "PublishServer.label2",
                                    "没有指定发布的栏目!"));
        }
        oToPreview.validateCanDoPreview();

        // The task context has no task (null) and the folder as its element; the page context
        // wraps the same folder and carries the optional template.
        PublishTaskContext taskContext = new PublishTaskContext(null, oToPreview);

        PublishPageContext pageContext = new PublishPageContext(oToPreview, taskContext);
        pageContext.setTemplate(oSpecifiedTemplate);
        String[] tmp;
        try {
            // generateOutlines returns the rendered outline pages; when a warnings array is given,
            // slot 0 receives the page context's warnings, so a non-null array needs length at
            // least one.
            tmp = PageGenerator.generateOutlines(pageContext);
            if (warnings != null) {
                warnings[0] = pageContext.getWarnings();
            }
            return tmp;
        } finally {
            // Both contexts are cleared even when generation throws, the page context first.
            pageContext.clear();
            taskContext.clear();
        }
    }

    public String previewContent(IPublishContent oToPreview, String[] warnings)
            throws Exception {
        return this.previewContent(oToPreview, warnings, null);
    }

    public String previewContent(IPublishContent oToPreview,
                                 String[] warnings, Template oSpecifiedTemplate) throws Exception {
        // 没有指定Template再检查文档, 有指定Template则直接使用之
        return this.previewContent(oToPreview, warnings, oSpecifiedTemplate,
                null);
    }

    public String previewContent(IPublishContent oToPreview,
                                 String[] warnings, Template oSpecifiedTemplate,
                                 Map oDynaData) throws Exception {
        // A null content is rejected with error number 10 before validation.
        if (oToPreview == null) {
            throw new WCMException(10, "ContentTypeConfig to publish required!");
        }

        try {
            // Validation failures are rethrown except in one case: a template was specified and
            // the exception is a CMyException with error number 200003; then preview continues
            // with that template.
            oToPreview.validateCanDoPreview();
        } catch (Exception e) {
            if (oSpecifiedTemplate == null || !(e instanceof CMyException)
                    || (((CMyException) e).getErrNo() != 200003))
                throw e;
        }

        // The preview runs in the context of the content's own folder.
        PublishTaskContext taskContext = new PublishTaskContext(null,
                oToPreview.getFolder());
        // Each entry of oDynaData is copied into the task context cache under its key; keys are
        // cast to String, so a non-String key raises ClassCastException, and an empty map adds
        // nothing.
        if (oDynaData != null) {
            for (Iterator it = oDynaData.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                taskContext.putInCache((String) entry.getKey(), entry
                        .getValue());
            }
        }

        PublishPageContext pageContext = new PublishPageContext(oToPreview,
                taskContext);
        pageContext.setTemplate(oSpecifiedTemplate);

        String sTemp;
        try {
            // Uses the same warnings convention as previewFolder, and the contexts are cleared in
            // finally in the same order.
            sTemp = PageGenerator.generateDetail(pageContext);
            if (warnings != null) {
                warnings[0] = pageContext.getWarnings();
            }
            return sTemp;
        } finally {
            pageContext.clear();
            taskContext.clear();
        }
    }

    /**
     * 发布指定的栏目文件夹
     *
     * @param oToPublish
     *            要发布的栏目文件夹
     * @throws WCMException
     */
    public void publishFolder(IPublishFolder oToPublish, int iPubTaskType)
            throws WCMException {
        // A null folder gives error 10; otherwise the folder must pass validateCanDoPub before the
        // task manager builds a folder task of the given type, and a null task is treated as
        // nothing to publish.
        if (oToPublish == null) {
            throw new WCMDatainvalidException(
                    10,
                    I18NMessage
                            .get(PublishServer.class,
                                    "PublishServer.label4",
                                    "没有指定需要发布的对象!"));
        }

        validateElement(oToPublish);
        PublishTask oPTask = m_taskManager.createFolderPublishTask(oToPublish,
                iPubTaskType);
        if (oPTask == null) {
            return;
        }

        m_taskDispatcher.pushTask(oPTask);
    }

    /**
     * 文件夹的发布多加开始时间和结束时间两个入参，以便发布文件夹的同时发布时间段内的文档
     *
     * @param oToPublish
     * @param iPubTaskType
     * @param startTime
     * @param endTime
     * @throws WCMException
     */
    public void publishFolderAndPublishedDocs(IPublishFolder oToPublish, int iPubTaskType, CMyDateTime startTime,
                                              CMyDateTime endTime) throws WCMException {
        if (oToPublish == null) {
            throw new WCMDatainvalidException(
                    10,
                    I18NMessage
                            .get(PublishServer.class,
                                    "PublishServer.label4",
                                    "没有指定需要发布的对象!"));
        }

        validateElement(oToPublish);
        // Same flow as publishFolder, but the task manager builds a task that also covers the
        // folder's documents in the startTime to endTime range.
        PublishTask oPTask = m_taskManager.createPublishTaskForFolderAndPubDocs(oToPublish, iPubTaskType, startTime,
                endTime);
        if (oPTask == null) {
            return;
        }

        m_taskDispatcher.pushTask(oPTask);
    }

    /**
     * 删除文件夹, 并更新引用它的文件夹.
     *
     * @param oToDelete
     *            要删除的文件夹
     * @throws WCMException
     */
    public void deleteFolder(IPublishFolder oToDelete) throws Exception {
        // Deletes and always writes publish status 10.
        this.deleteFolder(oToDelete, true);
    }

    public void deleteFolder(IPublishFolder oToDelete, boolean bSetDeleted)
            throws Exception {
        if (oToDelete == null) {
            throw new WCMException(10, "FolderTypeConfig to delete is required!");
        }

        // Pages are withdrawn before the status changes, so a failing withdraw leaves the status
        // untouched; folders quoting this one then get republish tasks.
        PageDestroyer.withdraw(oToDelete, null);
        if (bSetDeleted) {
            oToDelete.setPublishStatus(10);
        }
        // to update the folders quoting me
        this.updateFoldersQuotingMe(oToDelete);
    }

    /**
     * 只删除文件夹(包括所有栏目页面), 不处理其父级文件夹与子文件夹
     *
     * @param oToDelete
     *            要删除的文件夹
     * @throws WCMException
     */
    public void deleteFolderSelfOnly(IPublishFolder oToDelete) throws Exception {
        // Unlike deleteFolder, a null folder is ignored and the publish status is never written;
        // pages are withdrawn and quoting folders are still updated.
        if (oToDelete == null) {
            return;
        }

        PageDestroyer.withdraw(oToDelete, null);
        updateFoldersQuotingMe(oToDelete);
    }

    public void publishContent(IPublishContent oToPublish,
                               IPublishElements elementsQuotingMe) throws WCMException {
        if (oToPublish == null) {
            throw new WCMException(10,
                    I18NMessage.get(PublishServer.class,
                            "PublishServer.label5", "缺少待发布的文档！"));
        }
        // The content must already carry its folder; it serves both the detail-page check and the
        // task built below.
        IPublishFolder oFolder = oToPublish.getFolder();
        if (oFolder == null) {
            throw new WCMException(10,
                    I18NMessage.get(PublishServer.class,
                            "PublishServer.label6", "待发布的文档缺少目录！"));
        }

        // check the folder
        if (!oFolder.canDoDetailPageTask()
                && oToPublish.getDetailTemplate() == null) {
            // A folder that refuses detail pages is accepted only when the content has its own
            // detail template; otherwise publishing stops with this message naming the folder.
            throw new WCMException(I18NMessage.get(PublishServer.class,
                    "PublishServer.label7", "所在的Folder[")
                    + oFolder.getInfo()
                    + I18NMessage.get(PublishServer.class,
                    "PublishServer.label8", "]不允许发布细览！"));
        }

        // get valid collection of the folders
        if (elementsQuotingMe != null) {
            // Walking backwards lets entries be removed without skipping the next one: with three
            // entries where index 1 fails, indices 2, 1, 0 are visited and index 0 is unaffected.
            // Null entries and folders that cannot do outline pages are removed from the caller's
            // own collection, which is then passed to the task manager; a non-folder entry raises
            // ClassCastException.
            for (int i = elementsQuotingMe.size() - 1; i >= 0; i--) {
                IPublishFolder oPublishedFolder = (IPublishFolder) elementsQuotingMe
                        .get(i);
                if (oPublishedFolder == null
                        || !oPublishedFolder.canDoOutlinePageTask()) {
                    elementsQuotingMe.remove(i);
                }
            }
        }

        PublishTask oPTask = m_taskManager.createContentPublishTask(oToPublish,
                oFolder, elementsQuotingMe);
        if (oPTask == null) {
            return;
        }

        // put task in the dispatcher
        m_taskDispatcher.pushTask(oPTask);
    }

    public void publishContent(IPublishContent oToPublish, int iPubTaskType)
            throws WCMException {
        if (oToPublish == null) {
            throw new WCMException(10, "ContentTypeConfig to publish required!");
        }
        if (oToPublish.getFolder() == null) {
            throw new WCMException(
                    10,
                    "FolderTypeConfig where the content lies required (plz call IPublishContent.setFolder())!");
        }

        // check the content
        boolean bDDNA = ConfigServer.getServer().getSysConfigValue(
                "DIRECTPUB_STATUS_CHECK", "false").trim()
                .equalsIgnoreCase("true");

        // bDDNA is true only when the DIRECTPUB_STATUS_CHECK setting, trimmed, equals "true"
        // ignoring case, with "false" as default. Task type 7 validates only the folder, type 10
        // without bDDNA checks only the detail-page rule, and every other case, including type 10
        // with bDDNA, runs full validateCanDoPub on the content.
        if (7 == iPubTaskType) {
            // 重新生成模板，仅验证所在目录
            validateElement(oToPublish.getFolder());
        } else if (iPubTaskType == 10
                && !bDDNA) {
            // 直接发布内容时，只需验证folder允许细览，若没有模板，可不验证内容的模板状态
            IPublishFolder oFolder = oToPublish.getFolder();
            if (!oFolder.canDoDetailPageTask()
                    && oToPublish.getDetailTemplate() == null) {
                throw new WCMException(I18NMessage.get(PublishServer.class,
                        "PublishServer.label7", "所在的Folder[")
                        + oFolder.getInfo()
                        + I18NMessage.get(PublishServer.class,
                        "PublishServer.label8", "]不允许发布细览！"));
            }
        } else {
            validateElement(oToPublish);
        }

        // The task manager builds a single-content task of the given type; a null task means
        // nothing is queued.
        PublishTask oPTask = m_taskManager.createContentPublishTask(
                oToPublish, iPubTaskType);
        if (oPTask == null) {
            return;
        }

        // put task in the dispatcher
        m_taskDispatcher.pushTask(oPTask);
    }

    /**
     * 自动发布文档
     *
     * @param oToPublish
     * @throws Exception
     */
    public void publishContent(IPublishContent oToPublish) throws Exception {
        // Task type 3 is neither 7 nor 10, so this always takes the full-validation branch.
        this.publishContent(oToPublish, 3);
        return;
    }

    /**
     * 推送文档
     *
     * @param oToPublish
     * @param oToFolder
     * @throws Exception
     */
    public void publishContents(IPublishElements oToPublish,
                                IPublishFolder oToFolder, int taskType) throws Exception {
        // Both the list and the target folder are required (error 10).
        if (oToPublish == null) {
            throw new WCMException(10, "Contents to publish is required!");
        }

        if (oToFolder == null) {
            throw new WCMException(10,
                    "FolderTypeConfig where the content lies is required!");
        }

        // validate the folder
        validateElement(oToFolder);

        // The folder is validated before this empty check, so an invalid folder fails even when
        // the list is empty.
        if (oToPublish.isEmpty()) {
            return; // 没有可发布的文档
        }

        // validate the contents
        IPublishContent oContent = null;
        IPublishContent oValidContent = null;
        int iCount = 0;
        for (int i = 0, j = oToPublish.size(); i < j; i++) {
            oContent = (IPublishContent) oToPublish.get(i);
            if (oContent != null) {
                // Each non-null content is rehomed before validation: to its original home when
                // the target is the root folder, otherwise to oToFolder; the caller's content
                // objects keep this folder afterwards.
                if (oToFolder.isRoot()) {
                    oContent.setFolder(oContent.getOriginalHome());
                } else {
                    oContent.setFolder(oToFolder);
                }
                // Task type 7 skips per-content validation; any other type stops the whole push at
                // the first content that fails, after earlier contents were already rehomed.
                if (7 != taskType) {
                    oContent.validateCanDoPub();
                }
                oValidContent = oContent;
                iCount++;
            }
        }
        // A list holding only null entries means nothing to publish and no task.
        if (iCount == 0) {
            return;
        }

        // create a publish task for the pushing forward
        PublishTask oPTask = null;
        // With exactly one non-null document, oValidContent is that document; it gets a
        // single-content task. Otherwise a batch task is built from the full list.
        if (iCount == 1) {
            // Example: a list [null, A] gives iCount 1, so only A gets a single-content task.
            oPTask = m_taskManager.createContentPublishTask(oValidContent, taskType);
        } else { // iCount > 1
            // The batch task is built from the whole original list, null entries included,
            // together with oToFolder even when it is the root.
            oPTask = m_taskManager.createContentPublishTask(oToPublish,
                    oToFolder, taskType);
        }
        if (oPTask == null) {
            return;
        }

        // put task in the dispatcher
        m_taskDispatcher.pushTask(oPTask);
    }

    public void deleteContent(IPublishContent oToDelete) throws Exception {
        if (oToDelete == null) {
            throw new WCMException(10, "ContentTypeConfig to delete required!");
        }

        // The folder is required because the synchronisation task below is built for it.
        IPublishFolder oFolder = oToDelete.getFolder();
        if (oFolder == null) {
            throw new WCMException(
                    10,
                    "FolderTypeConfig where the content lies required (call IPublishContent.setFolder())!");
        }

        // 撤销文档的发布
        this.withdrawFileIfNeed(oToDelete, false);
        // Status 10 and the cleared time and URL are written only after withdrawal returns; a
        // failed withdrawal propagates and leaves them unchanged.
        oToDelete.setPublishStatus(10);
        oToDelete.setPublishTimeAndURL(null, null);

        // A synchronisation task for the folder is queued only after the content is withdrawn; a
        // null task ends the call.
        PublishTask oPTask = m_taskManager
                .createDeleteContentsSynPublishTask(oFolder, oToDelete);
        if (oPTask == null) {
            return;
        }

        // put task in the dispatcher
        m_taskDispatcher.pushTask(oPTask);
    }

    public void deleteContents(IPublishElements oToDelete,
                               IPublishFolder oFolder) throws Exception {
        if (oToDelete == null) {
            throw new WCMException(10, "Contents to delete is required!");
        }

        if (oFolder == null) {
            throw new WCMException(10,
                    "FolderTypeConfig where the content lies is required!");
        }

        // An empty list returns before any content is touched and no task is created.
        if (oToDelete.isEmpty()) {
            return; // 无需删除
        }

        // set status deleted
        PublishTaskContext taskContext = null;
        try {
            // Every entry is cast and moved into oFolder before withdrawal; a null entry raises
            // NullPointerException, and a failure on any entry stops the loop with earlier entries
            // already withdrawn and marked.
            for (int i = 0; i < oToDelete.size(); i++) {
                IPublishContent oContent = (IPublishContent) oToDelete.get(i);
                oContent.setFolder(oFolder);

                this.withdrawFileIfNeed(oContent, false);

                oContent.setPublishStatus(10);
                oContent.setPublishTimeAndURL(null, null);
            }
        } finally {
            if (taskContext != null) {
                taskContext.clear();
            }
        }

        // All contents are handled at once first; only then is one synchronisation task created
        // for the whole list.
        PublishTask oPTask = m_taskManager
                .createDeleteContentsSynPublishTask(oFolder, oToDelete);
        if (oPTask == null) {
            return;
        }

        // put task in the dispatcher
        m_taskDispatcher.pushTask(oPTask);
    }

    public void deleteContents(IPublishElements oToDelete,
                               IPublishFolder oFolder, IPublishElements mirrorFolders)
            throws Exception {
        // Always marks the contents deleted (bSetDeleted true).
        this.deleteContents(oToDelete, oFolder, mirrorFolders, true);
    }

    /**
     * 删除内容, 包括其连接的镜像文件夹里的再发布
     *
     * @param oToDelete
     * @param oFolder
     * @param mirrorFolders
     *            镜像文件夹
     * @throws Exception
     */
    public void deleteContents(IPublishElements oToDelete,
                               IPublishFolder oFolder, IPublishElements mirrorFolders,
                               boolean bSetDeleted) throws Exception {
        if (oToDelete == null) {
            throw new WCMException(10, "Contents to delete is required!");
        }

        if (oFolder == null) {
            throw new WCMException(10,
                    "FolderTypeConfig where the content lies is required!");
        }

        if (oToDelete.isEmpty()) {
            return; // 无需删除
        }

        // set status deleted
        PublishTaskContext taskContext = null;
        try {
            for (int i = 0; i < oToDelete.size(); i++) {
                IPublishContent oContent = (IPublishContent) oToDelete.get(i);
                // Same per-content withdrawal as the two-argument deleteContents, except status 10
                // is written only when bSetDeleted is true; time and URL are cleared either way.
                oContent.setFolder(oFolder);

                this.withdrawFileIfNeed(oContent, false);

                if (bSetDeleted)
                    oContent.setPublishStatus(10);
                oContent.setPublishTimeAndURL(null, null);
            }
        } finally {
            if (taskContext != null) {
                taskContext.clear();
            }
        }

        // A destroy task that also receives the mirror folders follows the synchronous withdrawal.
        PublishTask oPTask = m_taskManager.createDestroyPublishTask(
                oToDelete, oFolder, mirrorFolders);
        if (oPTask == null) {
            return;
        }

        // put task in the dispatcher
        m_taskDispatcher.pushTask(oPTask);
    }

    public void deleteContentsWithMirror(IPublishElements oToDelete,
                                         IPublishFolder oFolder, IPublishElements mirrorFolders)
            throws Exception {
        if (oToDelete == null) {
            throw new WCMException(10, "Contents to delete is required!");
        }

        if (oFolder == null) {
            throw new WCMException(10,
                    "FolderTypeConfig where the content lies is required!");
        }

        if (oToDelete.isEmpty()) {
            return; // 无需删除
        }

        // set status deleted
        for (int i = 0; i < oToDelete.size(); i++) {
            IPublishContent oContent = (IPublishContent) oToDelete.get(i);
            oContent.setFolder(oFolder);
            // Passing true also withdraws each content from its original home and from every
            // mirror folder the database lists, before status 10 is written.
            this.withdrawFileIfNeed(oContent, true);

            oContent.setPublishStatus(10);
            oContent.setPublishTimeAndURL(null, null);
        }

        PublishTask oPTask = m_taskManager.createDestroyPublishTask(
                oToDelete, oFolder, mirrorFolders);
        if (oPTask == null) {
            return;
        }

        // put task in the dispatcher
        m_taskDispatcher.pushTask(oPTask);
    }

    /**
     * 撤销文档及文档镜像对象的发布
     *
     * @param doc
     * @param dealWithMirror
     * @throws Exception
     */
    private void withdrawFileIfNeed(IPublishContent doc, boolean dealWithMirror)
            throws Exception {
        // Direct withdrawal is skipped for modal 2 and for link contents; the mirror step below
        // still runs when requested.
        int modal = doc.getModal();
        if (2 != modal && !doc.isLink())
            PageDestroyer.withdraw(doc, null);

        // Without dealWithMirror only the direct withdrawal is done and no database query is made.
        if (!dealWithMirror)
            return;

        int status = 10;
        // weight is 1 for modal 1 and 0 otherwise; with weight 0 the content is also withdrawn
        // from its original home before the mirror folders.
        int weight = modal == 1 ? 1 : 0;
        // A null result means no mirror rows exist for this id, and the mirror step is skipped.
        IPublishElements mirrorFolderCollection = getMirrorFolders(doc.getId());

        StringBuffer failMirrorsMessage = null;
        if (mirrorFolderCollection != null && mirrorFolderCollection.size() > 0) {
            // The current folder is saved because the loop repoints the content at each mirror
            // folder; it is restored after the loop even when withdrawals failed, since their
            // exceptions are caught.
            IPublishFolder oFolder = doc.getFolder();
            if (weight == 0) {
                doc.setFolder(doc.getOriginalHome());
                try {
                    PageDestroyer.withdraw(doc, null);
                    doc.setPublishStatus(status);
                    doc.setPublishTimeAndURL(null, null);
                } catch (Exception e) {
                    // A failure in the original home starts the message but does not stop the
                    // mirror loop.
                    failMirrorsMessage = new StringBuffer(1024);
                    failMirrorsMessage
                            .append("Failed to withdraw: ")
                            .append(doc.getInfo())
                            .append(" in: ")
                            .append(doc.getOriginalHome());
                }
            }

            // Failures are collected rather than thrown, so every mirror folder is tried. Example:
            // failures in mirrors A and B give "Failed to withdraw: <doc> in: A, B"; if the
            // original home also failed, mirror names are appended after it with ", ".
            for (int i = 0, j = mirrorFolderCollection.size(); i < j; i++) {
                IPublishFolder mirrorFolder = (IPublishFolder) mirrorFolderCollection
                        .get(i);
                if (mirrorFolder != null) {
                    doc.setFolder(mirrorFolder);
                    try {
                        PageDestroyer.withdraw(doc, null);
                        doc.setPublishStatus(status);
                        doc.setPublishTimeAndURL(null, null);
                    } catch (Exception e) {
                        if (failMirrorsMessage == null) {
                            failMirrorsMessage = new StringBuffer(1024);
                            failMirrorsMessage
                                    .append("Failed to withdraw: ")
                                    .append(doc.getInfo())
                                    .append(" in: ")
                                    .append(mirrorFolder.getInfo());
                        } else {
                            failMirrorsMessage.append(", ").append(
                                    mirrorFolder.getInfo());
                        }
                    }
                }
            }
            doc.setFolder(oFolder);
        }

        // Collected failures surface as one Exception only after the folder has been restored.
        if (failMirrorsMessage != null) {
            throw new Exception(failMirrorsMessage.toString());
        }
    }

    /**
     * 查询文档的镜像所在的文件夹
     *
     * @param docId 传入文档id
     * @return IPublishElements 镜像文件夹的信息, 没有镜像时返回null
     * @throws WCMException
     */
    private IPublishElements getMirrorFolders(int docId) throws WCMException {
        // 获取一个DBManager对象
        DBManager dbManager = DBManager.getDBManager();
        // 定义相关参数
        Connection conn = null;//connection对象，连接数据库用
        PreparedStatement sta = null;//preparedstatement对象，动态查询
        ResultSet rs = null;//查询结果集
        // 指定SQL, 只查询镜像(modal=3)所在的栏目
        String sql = "select chnlid from wcmchnldoc where modal=3 and docid=?";
        try {
            // 获取数据库连接 并预编译查询语句（SQL）
            conn = dbManager.getConnection();
            sta = conn.prepareStatement(sql);
            sta.setInt(1, docId);
            // 执行查询语句 获得结果集
            rs = sta.executeQuery();
            //遍历 获得的“chnlid”结果集
            StringBuffer buffer = new StringBuffer(64);
            // The ids are joined with a leading comma that is then cut off: rows 12 and 34 give
            // ",12,34" and the lookup receives "12,34". With no rows the buffer stays empty and
            // null is returned.
            while (rs.next())
                buffer.append(',').append(rs.getInt(1));
            if (buffer.length() <= 1)
                return null;
            //通过PublishElementFactory对象获取镜像文件夹的信息
            return PublishElementFactory.lookupElements(Channel.OBJ_TYPE, buffer.substring(1));
        } catch (Exception ex) {
            // Any failure, including one from the element lookup, is wrapped in a WCMException
            // whose message reports a withdrawal failure.
            throw new WCMException("撤销发布失败!", ex);
        } finally {
            // 释放资源
            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
            if (null != sta) {
                try {
                    sta.close();
                } catch (Exception ignore) {
                }
            }
            // The result set and statement are closed quietly, and the connection goes back to the
            // DBManager on every path, including the early null return.
            dbManager.freeConnection(conn);
        }
    }

    /**
     * 更新所有引用该文件夹的文件夹<br>
     * 只考虑一级引用。
     *
     * @param oFolder
     * @throws WCMException
     */
    private void updateFoldersQuotingMe(IPublishFolder oFolder)
            throws WCMException {
        Collection foldersQuotingMe = null;
        try {
            // Folders implementing IFolderQuoter are asked with true; others use the no-argument
            // lookup.
            if (oFolder instanceof IFolderQuoter)
                foldersQuotingMe = ((IFolderQuoter) oFolder)
                        .getFoldersQuotingMe(true);
            else
                foldersQuotingMe = oFolder.getFoldersQuotingMe();
            if (foldersQuotingMe == null || foldersQuotingMe.isEmpty()) {
                return;
            }
            PublishTask oPTask;
            for (Iterator itElement = foldersQuotingMe.iterator(); itElement
                    .hasNext(); ) {
                // Each quoting folder gets a folder task of type 8 pushed to the dispatcher; a
                // null task returns at once, so folders later in the iteration get no task.
                oPTask = m_taskManager.createFolderPublishTask(
                        (IPublishFolder) itElement.next(),
                        8);
                if (oPTask == null) {
                    return;
                }

                m_taskDispatcher.pushTask(oPTask);
            }
        } catch (Exception ex) {
            // Any failure, including one from the dispatcher, becomes error 222 naming this
            // folder.
            throw new WCMException(
                    222,
                    I18NMessage
                            .get(PublishServer.class,
                                    "PublishServer.label9",
                                    "更新发布引用[")
                            + oFolder.getInfo()
                            + I18NMessage.get(PublishServer.class,
                            "PublishServer.label10", "]的文件夹失败！"),
                    ex);
        } finally {
            // The returned collection is cleared after use, whether or not tasks were queued.
            if (foldersQuotingMe != null) {
                foldersQuotingMe.clear();
            }
        }
    }

    public PublishTasks getMyTasks(WCMFilter filter) throws Exception {
        // Both task queries pass the filter straight to the task manager.
        return m_taskManager.getTasks(filter);
    }

    public PublishTasks getAllTasks(WCMFilter filter) throws Exception {
        return m_taskManager.getTasks(filter);
    }

    public void pauseTask(PublishTask toPause) throws WCMException {
        if (toPause == null) {
            throw new WCMException(10, "The publish task is required!");
        }

        // Executed tasks are ignored without error; otherwise the dispatcher pauses the task by
        // id.
        if (toPause.isExecuted()) {
            return;
        }

        m_taskDispatcher.pauseTask(toPause.getId());
    }

    public void resumeTask(PublishTask toResume) throws WCMException {
        if (toResume == null) {
            throw new WCMException(10, "The publish task is required!");
        }

        // Executed tasks are ignored without error; otherwise the dispatcher resumes the task by
        // id.
        if (toResume.isExecuted()) {
            return;
        }

        m_taskDispatcher.resumeTask(toResume.getId());
    }

    public PublishTaskRuntime getTaskRuntime(int iTaskId) {
        // Runtime and running-task lookups are answered by the dispatcher alone.
        return m_taskDispatcher.getTaskRuntime(iTaskId);
    }

    public PublishTask getRunningTask(int iTaskId) {
        return m_taskDispatcher.getRunningTask(iTaskId);
    }

    public Iterator getRunningTasks() {
        return m_taskDispatcher.getRunningTasks();
    }

    /**
     * 取消执行一个任务，如果该任务尚未执行完毕的话
     *
     * @param toCancel
     *            任务
     * @throws WCMException
     */
    public void cancelTask(PublishTask toCancel) throws WCMException {
        if (toCancel == null) {
            throw new WCMException(10, "The publish task is required!");
        }

        // An executed task is left alone; the dispatcher receives only ids of tasks not yet
        // executed.
        if (toCancel.isExecuted()) {
            return;
        }

        m_taskDispatcher.cancelTask(toCancel.getId());
    }

    /**
     * 删除任务
     *
     * @param toDelete
     *            任务
     * @throws Exception
     */
    public void deleteTask(PublishTask toDelete) throws Exception {
        if (toDelete == null) {
            throw new WCMException(10, "The publish task is required!");
        }

        // A task that has not run is cancelled in the dispatcher first, then deleted on behalf of
        // the current login user.
        if (!toDelete.isExecuted()) {
            m_taskDispatcher.cancelTask(toDelete.getId());
        }

        toDelete.delete(ContextHelper.getLoginUser());
    }

    /**
     * 取消执行一些任务，如果该任务尚未执行完毕的话.
     *
     * @param toCancel
     *            任务集合
     * @throws Exception
     */
    public void cancelTask(PublishTasks toCancel) throws Exception {
        if (toCancel == null) {
            throw new WCMException(10,
                    "The publish tasks collection is required!");
        }

        if (toCancel.isEmpty()) {
            return;
        }

        PublishTask oPTask = null;
        for (int i = 0; i < toCancel.size(); i++) {
            oPTask = (PublishTask) toCancel.getAt(i);
            // Executed tasks are skipped; a null element would raise NullPointerException here.
            if (oPTask.isExecuted()) {
                continue;
            }

            m_taskDispatcher.cancelTask(oPTask.getId());
        }
    }

    /**
     * 重启已执行完毕的任务.
     *
     * @param toRedo
     *            任务
     * @throws Exception
     */
    public void redoTask(PublishTask toRedo) throws Exception {
        // Redoes the task on behalf of the current login user.
        this.redoTask(toRedo, ContextHelper.getLoginUser());
    }

    /**
     * 重启已执行完毕的任务
     *
     * @param toRedo
     *            任务集合
     * @throws Exception
     */
    public void redoTask(PublishTasks toRedo) throws Exception {
        if (toRedo == null) {
            throw new WCMException(10,
                    "The publish tasks collection is required!");
        }

        if (toRedo.isEmpty()) {
            return;
        }

        PublishTask oPTask = null;
        // Every task is duplicated for the collection's own current user, not the login user; the
        // first task not yet executed throws error 223 and stops the loop, with earlier duplicates
        // already queued.
        User currUser = toRedo.getCurrUser();
        for (int i = 0; i < toRedo.size(); i++) {
            oPTask = (PublishTask) toRedo.getAt(i);
            this.redoTask(oPTask, currUser);
        }
    }

    private void redoTask(PublishTask toRedo, User currUser) throws Exception {
        if (toRedo == null) {
            throw new WCMException(10, "The publish task is required!");
        }

        // Only executed tasks may be redone (error 223 otherwise).
        if (!toRedo.isExecuted()) {
            throw new WCMException(223,
                    "The publish task must has been executed before re-start!");
        }

        // A duplicate built for the given user, not the original task, is pushed to the
        // dispatcher.
        PublishTask oPTask = toRedo.duplicate(currUser, true);
        m_taskDispatcher.pushTask(oPTask);
    }

    /**
     * 发布文件
     *
     * @param sLocalFilePath
     *            本地文件路径
     * @param oDestDirToQuot
     *            对应的发布目录
     * @throws WCMException
     */
    public int distributeFile(String sLocalFilePath, IPublishElement oDestDirToQuot)
            throws WCMException {
        // A new ship per call; it is cleared in finally whether distribution succeeds or throws,
        // and its integer result is returned as is.
        FileDistributeShip ship = new FileDistributeShip();
        try {
            return ship.distributeFile(sLocalFilePath, oDestDirToQuot);
        } finally {
            ship.clear();
        }
    }

    /**
     * 校验所给的发布对象是否可发布.
     *
     * @param iElementType
     *            发布对象的类型,如IPublishConstants.OBJTYPE_CONTENT
     * @param iElementId
     *            发布对象的ID
     * @throws WCMException
     */
    public static void validateElement(int iElementType, int iElementId)
            throws WCMException {
        // The element is looked up by type and id; a missing element is reported with both values
        // before any validation.
        IPublishElement oToPublish = PublishElementFactory.lookupElement(
                iElementType, iElementId);
        if (oToPublish == null) {
            throw new WCMException(I18NMessage.get(PublishServer.class,
                    "PublishServer.label11", "没有找到指定的发布对象！[Type=")
                    + iElementType + ",Id=" + iElementId + "]");
        }
        validateElement(oToPublish);
    }

    /**
     * 校验所给的发布对象是否可发布
     *
     * @param oToPublish
     *            发布对象
     * @throws WCMException
     */
    public static void validateElement(IPublishElement oToPublish)
            throws WCMException {
        if (oToPublish == null) {
            throw new WCMException(I18NMessage.get(PublishServer.class,
                    "PublishServer.label12", "没有指定发布对象！"));
        }
        // Validation is left to the element; whatever it throws reaches callers such as
        // publishFolder unchanged.
        oToPublish.validateCanDoPub();
    }

    /**
     * 返回所给的发布对象是否有效
     *
     * @param oToPublish
     *            发布对象
     * @return true-有效, false-无效.
     */
    public static boolean isValidateElement(IPublishElement oToPublish) {
        // Any Throwable, not only WCMException, counts as invalid; details are logged only at
        // debug level.
        try {
            validateElement(oToPublish);
            return true;
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.debug(I18NMessage.get(PublishServer.class,
                        "PublishServer.label13", "发布元素[")
                        + oToPublish.getInfo()
                        + I18NMessage.get(PublishServer.class,
                        "PublishServer.label14", "]的非法！"), e);
            }
            return false;
        }
    }

    /**
     * 返回所给的发布对象是否有效
     *
     * @param iElementType
     *            发布对象的类型,如IPublishConstants.OBJTYPE_CONTENT
     * @param iElementId
     *            发布对象的ID
     * @return true-有效, false-无效.
     */
    public static boolean isValidateElement(int iElementType, int iElementId) {
        try {
            validateElement(iElementType, iElementId);
            return true;
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.debug(I18NMessage.get(PublishServer.class,
                        "PublishServer.label15", "发布元素[Type=")
                        + iElementType
                        + ", Id="
                        + iElementId
                        + I18NMessage.get(PublishServer.class,
                        "PublishServer.label16", "]非法！"), e);
            }
            return false;
        }
    }

    private String getFolderIndexFile(IPublishFolder oFolder) {
        // The folder argument is not consulted; every folder gets index.html.
        return "index.html";
    }

    private String makeBackupFileFor(String sFileToConfirmInTarget) {
        // For example index.html becomes index.html.bak.
        return sFileToConfirmInTarget + ".bak";
    }

    /**
     * 发布确认,只针对栏目列表页<br>
     * 当采用静态技术发布的时候，主要用于改变目标文件及其备份文件的生成与清除。
     *
     * @param oFolder
     *            栏目
     * @param sFileToConfirmInLocal
     *            本地的元文件名
     * @param sFileToConfirmInTarget
     *            目标文件的名称
     * @param sBackupFile
     *            备份文件的名称
     * @throws WCMException
     */
    public void publishConfirm(IPublishFolder oFolder,
                               String sFileToConfirmInLocal, String sFileToConfirmInTarget,
                               String sBackupFile) throws WCMException {
        // Folder and local file name are mandatory (error 10); target and backup names fall back
        // to defaults below.
        if (oFolder == null) {
            throw new WCMException(10, I18NMessage.get(PublishServer.class,
                    "PublishServer.label17", "缺少待确认的目录！"));
        }

        if (sFileToConfirmInLocal == null) {
            throw new WCMException(10, I18NMessage.get(PublishServer.class,
                    "PublishServer.label18", "缺少待确认的元文件！"));
        }

        if (sFileToConfirmInTarget == null) {
            // With no target name, index.html is used, and a missing backup name then defaults
            // from it to index.html.bak.
            sFileToConfirmInTarget = this.getFolderIndexFile(oFolder);
            logger.info(I18NMessage.get(PublishServer.class,
                    "PublishServer.label19", "从系统配置读取目标配置文件..."));
        }

        if (sBackupFile == null) {
            sBackupFile = this.makeBackupFileFor(sFileToConfirmInTarget);
            logger.info(I18NMessage.get(PublishServer.class,
                    "PublishServer.label20", "从系统配置读取备份配置文件..."));
        }

        // backup the original index files in the local directory
        String sLocalFullDirPath = new PublishPathCompass().getLocalPath(oFolder, false);
        // The local directory is forced to end with the path separator so file names can be
        // appended directly.
        sLocalFullDirPath = CMyString.setStrEndWith(sLocalFullDirPath,
                File.separatorChar);
        try {
            // Local step: only when the generated file exists, the current target is copied to the
            // backup name if present, then the generated file is copied over the target; copy
            // failures are logged and the remote step still runs.
            if (CMyFile.fileExists(sLocalFullDirPath
                    + sFileToConfirmInLocal)) {
                if (CMyFile.fileExists(sLocalFullDirPath
                        + sFileToConfirmInTarget)) {
                    CMyFile.copyFile(sLocalFullDirPath
                            + sFileToConfirmInTarget, sLocalFullDirPath
                            + sBackupFile);
                }

                CMyFile.copyFile(sLocalFullDirPath
                        + sFileToConfirmInLocal, sLocalFullDirPath
                        + sFileToConfirmInTarget);
            }
        } catch (Exception ex) {
            logger.error(I18NMessage.get(PublishServer.class,
                    "PublishServer.label21", "拷贝本地文件失败！"), ex);
        }

        // The remote step works in the folder's full data path through one FileDistributeShip.
        String sDirPath = PublishPathCompass.calFullDataPath(oFolder, false);

        FileDistributeShip ship = new FileDistributeShip();
        CMyDateTime oDateTime = CMyDateTime.now();
        String sTime = oDateTime.toString("yyyyMMdd_hhmmss");

        // Temporary names carry the timestamp suffix, so a local file list.html becomes
        // list.html.<yyyyMMdd_hhmmss>.
        String sTempFileInTarget = sFileToConfirmInLocal + "." + sTime;
        // First the generated file is moved aside to its timestamped name; if that rename fails
        // the confirmation stops without touching the existing target or backup.
        boolean rs = this.renameFile(oFolder, sFileToConfirmInLocal, sDirPath,
                ship, sTempFileInTarget);
        if (!rs) {
            return;
        }

        // remove the original backup index files in the target machine
        String sBackupFileTemp = sBackupFile + "." + sTime;
        // The old backup is renamed and then withdrawn, freeing the backup name; withdrawal errors
        // are logged and ignored.
        rs = this.renameFile(oFolder, sBackupFile, sDirPath, ship,
                sBackupFileTemp);
        if (rs) { // 原备份文件名必须重命名成功
            try {
                ship.withdrawFile(sBackupFileTemp, oFolder, sDirPath);
            } catch (Exception ex) {
                logger.error(
                        I18NMessage
                                .get(PublishServer.class,
                                        "PublishServer.label22",
                                        "已经忽略确认发布过程中删除原备份文件时的错误"), ex);
            }
        }

        // modify the original index file name related to the case index
        String sTargetFileTemp = sFileToConfirmInTarget + "." + sTime;
        // The live target is renamed to a temporary name and then to the backup name, so the
        // previous live page becomes the new backup; errors here are only logged.
        rs = this.renameFile(oFolder, sFileToConfirmInTarget, sDirPath, ship,
                sTargetFileTemp);
        if (rs) { // 原正式目标文件必须重命名成功
            try {
                ship.renameFile(oFolder, sTargetFileTemp, sBackupFile,
                        sDirPath);
            } catch (Exception ex) {
                String sErrorMessage = I18NMessage
                        .get(
                                PublishServer.class,
                                "PublishServer.label23",
                                "确认发布过程中重命名正式目标文件为备份文件时的错误");
                logger.error(sErrorMessage, ex);
            }
        }

        // rename the temporary index file to the case index
        try {
            // Finally the generated file takes the live name; unlike the earlier steps, a failure
            // here is thrown as WCMException.
            ship.renameFile(oFolder, sTempFileInTarget,
                    sFileToConfirmInTarget, sDirPath);
        } catch (Exception ex) {
            String sErrorMessage = I18NMessage
                    .get(
                            PublishServer.class,
                            "PublishServer.label23",
                            "确认发布过程中重命名正式目标文件为备份文件时的错误");
            logger.error(sErrorMessage, ex);
            throw new WCMException(sErrorMessage, ex);
        }
    }

    private boolean renameFile(IPublishFolder pblTarget, String sFileName,
                               String sDirPath, FileDistributeShip ship, String sNewFileName) {
        // Returns false instead of throwing, logging the old and new names, so publishConfirm
        // decides per step whether to continue.
        try {
            ship.renameFile(pblTarget, sFileName, sNewFileName,
                    sDirPath);
            return true;
        } catch (Exception e) {
            logger.error(I18NMessage.get(PublishServer.class,
                    "PublishServer.label24", "更名文件失败！")
                    + sFileName + "-->" + sNewFileName);
        }
        return false;
    }
}
