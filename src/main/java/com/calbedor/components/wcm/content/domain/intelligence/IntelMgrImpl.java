/*
 * Serves site-template lookups and site creation from a resource directory read from the FilesMan
 * path setting SF. Each per-style lookup asks the locator, obtained from DreamFactory at
 * construction, for the style's directory and then reads a fixed file in it: introduce.gif,
 * introduce.txt, demo_url.txt or data.zip. Creating a site copies data.zip through FilesMan, opens
 * an audit record under the current login user, runs a ChannelImporter on the copy, closes the
 * record as succeeded or failed, and retitles the first report. A missing image or demo link
 * yields null, missing introduction text an empty string, and a missing data file an exception.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.util.List;

		public class IntelMgrImpl implements IIntellMgr {
    IIntellResLocator intellResLocator = null;

    /**
     * The locator implementation comes from the DreamFactory id IIntellResLocator, and every
     * lookup below goes through it.
     */
    public IntelMgrImpl() {
        intellResLocator = (IIntellResLocator) DreamFactory.createObjectById("IIntellResLocator");
    }

    /**
     * Any WCMException from path resolution, such as a path outside the resource directory or an
     * unreadable config.txt, is printed and turned into null, the same result as a missing image.
     */
    public String getSiteIntroduceImgFilePath(String siteKind, String siteStyle) {
        try {
            String imgFilePath = intellResLocator.getSiteKindStylePath(getSiteFromPath(), siteKind, siteStyle) + File.separatorChar + "introduce.gif";
            return CMyFile.fileExists(imgFilePath) ? imgFilePath : null;
        } catch (WCMException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSiteIntroduceContent(String siteKind, String siteStyle) throws WCMException {
        String txtFilePath = intellResLocator.getSiteKindStylePath(getSiteFromPath(), siteKind, siteStyle) + File.separatorChar + "introduce.txt";
        if (!CMyFile.fileExists(txtFilePath)) return "";

        try {
            return CMyFile.readFile(txtFilePath);
        } catch (Exception e) {
            throw new WCMException(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label1", "读取文件[") + txtFilePath + I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label2", "]失败！"), e);
        }
    }

    /**
     * Delegates with a null description.
     */
    public Reports createNewSiteFrom(String siteKind, String siteStyle, String newSiteName) throws WCMException {
        return createNewSiteFrom(siteKind, siteStyle, newSiteName, null);
    }

    public Reports createNewSiteFrom(String siteKind, String siteStyle, String newSiteName, String newSiteDesc) throws WCMException {
        String siteDataFile = getSiteDataFile(siteKind, siteStyle);
        // The import runs on a copy made by FilesMan with the UT argument, rather than on the
        // template's own data.zip.
        String realSiteDataFile = FilesMan.getFilesMan().copyFile(siteDataFile, "UT", true);
        //记录日志
        WebSite site = new WebSite();
        site.setName(newSiteName);
        site.setDesc(newSiteDesc);
        long auditId = LogServer.startRecord(getLoginUserName(), "SITE_INTELL", I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label4", "智能建站"), site);
        Reports reports = new Reports("");
        try {

            ChannelImporter channelImporter = (ChannelImporter) DreamFactory.createObjectById("ChannelImporter");
            channelImporter.setNewSiteName(newSiteName);
            channelImporter.setNewSiteDesc(newSiteDesc);
            // importFromFile gets the copied file and null for its other two arguments, and its
            // reports replace the empty placeholder.
            reports = channelImporter.importFromFile(realSiteDataFile, null, null);
            reports.setTitle(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label5", "智能创建站点"));

        } catch (WCMException e) {
            // On an import failure the audit record is closed as failed and the error is rethrown
            // with code 1100, so callers see the failure only as that exception and not as
            // returned reports.
            LogServer.endRecordFailedOperation(auditId, e);
            reports.addFailedReport(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label6", "智能建站失败"), e);
            throw new WCMException(1100,
                    I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label7", "智能建站失败!"), e);
        }
        // The audit record is marked succeeded whenever importFromFile returns, even if its
        // reports list only failures.
        LogServer.endRecordSucceedOperation(auditId);

        List sucessedReporter = reports.getSucessedReporter();
        // The first successful report is retitled as a success; if there is none, the first failed
        // report is retitled as a failure.
        Report report = (sucessedReporter.isEmpty() ? reports.getFailedReporterAt(0)
                : (Report) sucessedReporter.get(0));
        if (!sucessedReporter.isEmpty())
            report.setRportTitle(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label8", "成功创建站点!"));
        else
            report.setRportTitle(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label9", "创建站点失败!"));

        return reports;
    }

    /**
     * Root of the site template resources, taken from the FilesMan path setting SF at index 0 and
     * looked up again on every call.
     */
    private String getSiteFromPath() {
        return FilesMan.getFilesMan().getPathConfigValue("SF", 0);
    }

    public String[] getSiteKinds() throws WCMException {
        return intellResLocator.findSiteKinds(getSiteFromPath());
    }

    public String[] getSiteStyles(String siteKind) throws WCMException {
        return intellResLocator.findSiteStylesOfKind(getSiteFromPath(), siteKind);
    }

    public String getSiteDemoLink(String siteKind, String siteStyle) throws WCMException {
        String demoFilePath = intellResLocator.getSiteKindStylePath(getSiteFromPath(), siteKind, siteStyle) + File.separatorChar + "demo_url.txt";
        if (!CMyFile.fileExists(demoFilePath)) return null;

        try {
            return CMyFile.readFile(demoFilePath);
        } catch (Exception e) {
            throw new WCMException(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label1", "读取文件[") + demoFilePath + I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label2", "]失败！"), e);
        }
    }

    /**
     * Unlike the introduction lookups, a missing data.zip is an error, because createNewSiteFrom
     * has nothing to import without it.
     */
    public String getSiteDataFile(String siteKind, String siteStyle) throws WCMException {
        String zipDataFilePath = intellResLocator.getSiteKindStylePath(getSiteFromPath(), siteKind, siteStyle) + File.separatorChar + "data.zip";
        if (!CMyFile.fileExists(zipDataFilePath))
            throw new WCMException(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label10", "没有数据文件：[") + zipDataFilePath + "]");

        return zipDataFilePath;
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * Relies on ContextHelper having a logged-in user for the current context.
     */
    private String getLoginUserName() {
        return getLoginUser().getName();
    }
}
