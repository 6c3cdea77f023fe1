/*
 * Runs the one-time rights upgrade, guarded by a static switch and two marker files in the working
 * directory. update writes an in-progress marker, runs doUpdate, then deletes that marker and
 * writes a done marker; once the done marker exists, later calls return at once. If doUpdate
 * throws, the in-progress marker stays behind, and every later call throws until the marker is
 * removed by hand.
 */
package com.quanetor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.DebugTimer;

import java.util.List;

import org.apache.log4j.Logger;

public class RightUpdaterForWCM52
{
    /** 日志句柄 */
    private static Logger logger = Logger.getLogger(RightUpdaterForWCM52.class);
    
    /**
     * 是否进行WCM5.2权限的升级
     */
    public static boolean m_bDoUpdate = false;

    /**
     * 升级的接口
     */
    public static void update() throws Exception
    {
        if(m_bDoUpdate == false)
        {
            return;
        }
        
        String doneFile = ".WCMRightUpdate";
        if (CMyFile.fileExists(doneFile))
        {
            return;
        }
        
        String currUpdateFile = ".WCMRightUpdateing";
        // This marker is present only when an earlier run stopped between writing it and deleting
        // it.
        if (CMyFile.fileExists(currUpdateFile))
        {
            String info = "The system already upgraded right, but error happen.\n" 
                             + "Please shutdown application right now! After do someting " +
                             "follow the upgrade document, startup application again!";
            logger.error(info);
            throw new WCMException("The system already upgraded right!");
        }
        
        CMyFile.writeFile(currUpdateFile, CMyDateTime.now() +" begin to upgrade right...");
        doUpdate();
        CMyFile.deleteFile(currUpdateFile);
        CMyFile.writeFile(doneFile, CMyDateTime.now() +" end to upgrade right!");
    }
    
    /**
     * 升级WCM52的权限到WCM65
     * @throws WCMException
     */
    private static void doUpdate() throws WCMException
    {
        DebugTimer timer = new DebugTimer();
        timer.start();
        logger.warn("The system is upgrading right\u2026\u2026\u2026\u2026\u2026\u2026");

        /** 权限的操作者 */
        User operator = User.findByName("admin");

        /* >>>>>>>>>>>>>>>>>Caculate Right That User Inherite<<<<<<<<<<<<<<<<<<*/
        List listInheritInfo = new InheritCaculatorByWCM52RightMode().makeInheritInfo(null);
        // The inherit info must be computed before rights are created from it.
        logger.warn("The ["+listInheritInfo.size()+"] channels use inherit right rule!");

        /* >>>>>>>>>>>>>>>>>Create Right Record<<<<<<<<<<<<<<<<<<*/
        List rightList = new WCM52InheritRight2WCM65Updater(listInheritInfo).update();
        // Access rights are updated only after all inherited rights have been created.
        logger.warn("create ["+rightList.size()+"] right!");

        /* >>>>>>>>>>>>>>>>>Insert AccessRight Record<<<<<<<<<<<<<<<<<<*/
        new AccessRightUpdater(operator).updateAccessRight();

        timer.stop();
        logger.warn("The system finished upgraded right! use[" + timer.getTime() + "]ms");
    }
}
