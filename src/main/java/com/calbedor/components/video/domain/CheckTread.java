/*
 * Runs a background loop that, until the static exit flag is set, sets up a system-user context,
 * loads videos through XVideo.findXVideosByStatus and passes each one's source file name and
 * document id to VideoDocUtil.updateTranscodeStatus. An exception in a pass is logged and the loop
 * goes on, and the sleep in finally runs after every pass, whether it worked or failed.
 */
package com.calbedor.components.video.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.video.VideoDocUtil;
import com.calbedor.components.video.persistent.XVideo;

import java.util.List;

import org.apache.log4j.Logger;

public class CheckTread implements Runnable {
    private final static Logger LOG = Logger.getLogger(CheckTread.class);
    public static boolean exit = false;
    /**
     * 3,600,000 ms is 60 minutes, so a pass runs about once an hour plus the time the pass itself
     * takes.
     */
    private final static int SLEEP_MS = 3600000; // 3600000 一个小时
    public void run() {
        while (!exit) {
            try {
                ContextHelper.initContext(User.getSystem());
                List videos = XVideo.findXVideosByStatus();
                for(int i=0; i<videos.size(); i++){
                    VideoDocUtil.updateTranscodeStatus(((XVideo)videos.get(i)).getSrcFileName(),((XVideo)videos.get(i)).getDocId());
                }
            } catch (Exception e) {
                LOG.error(new StringBuffer("线程查询错误: ").append(e.getMessage()).toString());
                e.printStackTrace();
            }finally{
                try {
                    Thread.sleep(SLEEP_MS);
                } catch (InterruptedException e1) {
                    // An interrupt only cuts the current sleep short, after which the loop checks
                    // exit again, so a stopper must set exit before interrupting.
                    LOG.error("线程查询时间太短");
                    e1.printStackTrace();
                }
            }
        }
    }
}
