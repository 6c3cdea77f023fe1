/*
 * Coordinates applying fix packages through a WCMUpdateServer. newInstance(user, true) checks the
 * version, the ant command and the fix URL, then builds the server; the instance getters delegate
 * to it. run(), executed as a thread, applies pending fixes, rebuilds resources and publishes
 * results into a parameter map that callers read through getParameter. The server, URL, running
 * flag and parameter map are all static, so they are shared by every instance. A checked
 * newInstance must have built updateServer before the delegating methods or run() are used.
 */
package com.calbedor.update.wcm;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.tools.CommonResourceBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateFixController extends Thread {
    private static Logger logger = Logger.getLogger(UpdateFixController.class);
    /**
     * Keys are upper-cased on both put and get, so lookups ignore case. Values persist across
     * instances until resetParams clears them.
     */
    private static Map paramMap = new HashMap();
    /**
     * Set and cleared in run() under the class lock; isRunning reads it without the lock.
     */
    private static boolean m_bRunning = false;
    private User m_oLoginUser = null;
    private static WCMUpdateServer updateServer = null;
    private static String m_sFixUrl = null;
    private static final int SUCCESS = 0;
    /**
     * Resolved against the WCM_PATH root in validConfig.
     */
    private static String m_sTestAntPath = "WEB-INF" + File.separatorChar + "updatefix" + File.separatorChar + "test_ant_path_build.xml";

    public static UpdateFixController newInstance(User loginUser,
                                                  boolean isCheckNeedFix) throws Exception {
        UpdateFixController controller = new UpdateFixController();
        controller.m_oLoginUser = loginUser;
        // The environment checks run only when isCheckNeedFix is true and no fix run is in
        // progress. Otherwise the previously built updateServer, possibly null, stays in place.
        initUpdateServer(isCheckNeedFix);
        return controller;
    }

    public static UpdateFixController newInstance(User loginUser)
            throws Exception {
        // Never performs the checks, so it depends on an earlier checked call having built
        // updateServer.
        return newInstance(loginUser, false);
    }

    private static void initUpdateServer(boolean isCheckNeedFix) throws Exception {
        if (m_bRunning||!isCheckNeedFix) {
            //系统fix补丁程序正在执行，或者不需要获取服务器fix信息时直接返回
            return;
        }
        // The checks run in this order, and any failure throws before updateServer is replaced.
        validVersion();
        validConfig();
        initFixUrl();
        if (logger.isDebugEnabled()) {
            logger.info("=========开始初始化updateServer======");
        }
        updateServer = new WCMUpdateServer(m_sFixUrl);
    }

    private static boolean validVersion() throws Exception {
        String[] strVersions = WCMVersionInfo.getVersionInfo();
        // This is a substring test: "V7.0.1" passes, while "6.5" throws with both version fields
        // in the message.
        if (strVersions[0].indexOf("7.0") < 0) {
            throw new Exception("当前版本为[" + strVersions[0] + "-"
                    + strVersions[1] + "]，不能做FIX升级，请先升级系统到【V7.0】版本！");
        }
        return true;
    }

    private static boolean validConfig() throws Exception {
        String strCmdAnt = UpdateConfigManager.getCmdAnt();
        String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        // Existence is checked on the raw configured value, before a separator is appended.
        if (!CMyFile.fileExists(sWCMPath)) {
            throw new Exception(
                    "请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【"
                            + sWCMPath + "】");
        }
        sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
        String sBuildFile = CMyString.setStrEndWith(sWCMPath,
                File.separatorChar)
                + m_sTestAntPath;
        try {
            // 执行测试用的ant构建文件，校验ant命令是否可用
            String[] saCmd = {strCmdAnt, "-f", sBuildFile};
            exec(saCmd, null);
            return true;
        }
        catch (Exception e) {
            throw new Exception(
                    "校验ant的可用性时出错，可能是ant命令路径配置有误,请在文件【WEB-INF/updatefix/config.properties】文件中配置正确CMD_ANT的路径，设置后需要重启应用！！",
                    e);
        }
    }

    public boolean validFixIndexFile() throws Exception {
        return updateServer.validUploadFixIndexFile();
    }

    public boolean isConfigFixUrl() throws Exception {
        // True only once initFixUrl has stored a non-empty FIX_URL.
        return !CMyString.isEmpty(m_sFixUrl);
    }

    public boolean isExistsIndexFile() throws Exception {
        return updateServer.isExistsIndexFile();
    }

    private static void initFixUrl() throws Exception {
        m_sFixUrl = UpdateConfigManager.getFixUrl();
        // An empty FIX_URL is accepted and left empty. A non-empty one gets a trailing '/' (for
        // example "abc" becomes "abc/") and must then equal WCMUpdaterConstants.URL_GET_FIX
        // exactly.
        if (!CMyString.isEmpty(m_sFixUrl)) {
            m_sFixUrl = CMyString.setStrEndWith(m_sFixUrl, '/');
            if (!m_sFixUrl.equals(WCMUpdaterConstants.URL_GET_FIX))
                throw new Exception(
                        "请在文件【WEB-INF/updatefix/config.properties】中配置正确的fix更新地址！");

        }
    }

    public WCMUpdateServer getUpdateServer() throws Exception {
        return updateServer;
    }

    public String getUpdateTimeStamp() throws Exception {
        return updateServer.getTimestamp();
    }

    public String getCurrUpgradeMsg(boolean verbose) throws WCMException {
        String msg = "";
        try {
            // Any failure is logged and rethrown as WCMException with a fixed message.
            msg = updateServer.getCurrFixInfo(verbose);
        }
        catch (Exception e) {
            String errMsg = "获取系统fix信息出现异常";
            logger.error(errMsg, e);
            throw new WCMException(errMsg, e);
        }
        return msg;
    }

    public Map getNeedUpdateFixes() throws Exception {
        return updateServer.getNeedUpdateFixes();
    }

    public boolean isUpdated(String fileName) {
        return updateServer.isUpdated(fileName);
    }

    public boolean hasError(String fileName) {
        return updateServer.hasError(fileName);
    }

    public String getError(String fileName) {
        return updateServer.getErrorInfo(fileName);
    }

    public ArrayList getAllFixes() {
        return updateServer.getAllFixes();
    }

    public void run() {
        // The check and the set happen under one class lock, so only one run proceeds. A second
        // thread returns at once without touching the parameters.
        synchronized (UpdateFixController.class) {
            if (m_bRunning)
                return;
            m_bRunning = true;
        }

        // If recodeBeginUpgrade throws because a marker file already exists, the error goes to the
        // catch block and the finally block still runs.
        IUpdateFixStatus m_oFixStatus = new UpdateFixStatus();
        try {
            ContextHelper.initContext(m_oLoginUser);
            m_oFixStatus.recodeBeginUpgrade();
            // Resources are rebuilt only when at least one fix was applied.
            if (updateServer.getNeedUpdateFixes().size() > 0) {
                updateServer.update();

                // 重新生成资源
                buildResource();
            }
            // Set only when no exception occurred; otherwise ERRORMSG is set instead.
            this.setParameter("PROCESSORFINISHEDFLAG", "true");
        }
        catch (Exception e) {
            logger.error("更新fix包出现异常！", e);
            this.setParameter("ERRORMSG", "更新fix包出现异常,详细信息请查看日志文件!");
        }
        finally {
            if (logger.isDebugEnabled()) {
                logger.info("=========部署运行完成======");
            }
            try {
                // Failures to remove the marker are swallowed so that the result parameters are
                // still published.
                m_oFixStatus.recodeEndUpgrade();
            }
            catch (Exception ex1) {
            }
            finally {
                // These parameters are published on every outcome, success or failure.
                this.setParameter("TIMESTAMP", updateServer.getTimestamp());
                this.setParameter("CONFLICTFILES",
                        updateServer.getConflictFiles());
                this.setParameter("MANUALWORKINFO",
                        updateServer.getManualWorkInfo());
                // The running flag is cleared under the same lock that set it, after the results
                // are in place.
                synchronized (UpdateFixController.class) { m_bRunning = false; }
                ContextHelper.clear();
            }
        }
    }

    public void setParameter(String paramName, Object paramValue) {
        paramMap.put(paramName.toUpperCase(), paramValue);
    }

    public boolean isRunning() {
        return m_bRunning;
    }

    public void resetParams() {
        paramMap.clear();
    }

    public Object getParameter(String paramName) {
        if (logger.isDebugEnabled()) {
            logger.info("=========paramname:===========" + paramName
                    + "============");
        }
        return (Object) paramMap.get(paramName.toUpperCase());
    }

    private void buildResource() throws Exception {
        String sWCMPath = ConfigServer.getServer()
                .getInitProperty("WCM_PATH");
        sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
        String sAppPath = sWCMPath + "app" + File.separator;
        CommonResourceBuilder.build(sAppPath);
    }

    /**
     * Runs a command and collects both stdout and stderr into one buffer. It returns SUCCESS (0)
     * on exit code 0, placing the trimmed output in results[0] when an array is given. Any other
     * exit code throws with the code and the output in the message.
     */
    static int exec(final String cmd[], String[] results) throws Exception {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Process process = Runtime.getRuntime().exec(cmd);
        final InputStream pis = process.getInputStream();
        final InputStream per = process.getErrorStream();

        try {
            // 单独线程读取错误输出，避免输出缓冲区满导致进程阻塞
            Thread errThread = new Thread() {
                public void run() {
                    try {
                        int c;
                        while ((c = per.read()) != -1) {
                            baos.write(c);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            errThread.start();

            int c;
            while ((c = pis.read()) != -1) {
                baos.write(c);
            }

            // Joining before reading the buffer ensures all stderr output has been captured in the
            // message.
            errThread.join();

            int returnValue = process.waitFor();

            // The bytes are decoded with the platform default charset.
            String msg = new String(baos.toByteArray());

            if (returnValue != SUCCESS) {
                throw new Exception("ant exe fail:" + returnValue + ",msg="
                        + msg);
            }
            else {
                if (results != null && results.length > 0)
                    results[0] = msg.trim();
                return SUCCESS;
            }
        }
        finally {
            if (pis != null)
                try {
                    pis.close();
                }
                catch (Exception e) {}
            if (per != null)
                try {
                    per.close();
                }
                catch (Exception e) {}
        }
    }

}
