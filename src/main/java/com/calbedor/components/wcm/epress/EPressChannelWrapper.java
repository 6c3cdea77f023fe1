/*
 * Creates an e-press as a channel tree. save stores the outer channel with its EPressUID and
 * hascoverpage attributes, then makeChildren inserts one child channel per page, each with its own
 * publish config, and finally the uid is registered in EPressConf. Saving the outer channel fills
 * m_oCchannel, m_sParentName, m_nSiteId and m_oUser, which the helpers read, so the helpers only
 * work after that save. setCoverPageName must be called before save for a cover page to be used.
 * If anything after the outer save fails, rollback deletes the created channels and their publish
 * configs with raw SQL.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

// just a simple wrapper
public class EPressChannelWrapper {

    /**
     * Deletes the publish configs of foldertype 101 for the outer channel and its direct children;
     * it is listed first in ROLLBACK_SQL because its subquery reads the channel rows that
     * ROLLBACK_CHANNELS removes.
     */
    private static final String ROLLBACK_PUBCONFS = "DELETE FROM wcmfolderpublishconfig WHERE EXISTS(SELECT channelid FROM wcmchannel WHERE (parentid=? OR channelid=?) AND channelid=folderid and foldertype=101)";

    /**
     * Removes the outer channel and its direct children, the only two levels makeChildren creates.
     */
    private static final String ROLLBACK_CHANNELS = "DELETE FROM wcmchannel WHERE parentid=? OR channelid=?";

    private static final String[] ROLLBACK_SQL = new String[] {
            ROLLBACK_PUBCONFS, ROLLBACK_CHANNELS };

    // fields

    private static Logger s_logger = Logger
            .getLogger(EPressChannelWrapper.class);

    private Channel m_oCchannel; // parent channel

    private int m_nPageNums; // num of pages

    private String m_sUid; // epress_uid

    private String m_sParentName; // name of parent channel

    private User m_oUser; // current user

    private int m_nSiteId; // site id

    private String m_sCoverPageName;
    
    /**
     * Set by setCoverPageName: true when a non-empty cover page name was given.
     */
    private boolean m_zHasCoverPage;

    /**
     * nPages is the number of child page channels to create; sEPressUId is stored on the outer
     * channel and registered in EPressConf.
     */
    public EPressChannelWrapper(int nPages, String sEPressUId) {
        m_nPageNums = nPages;
        m_sUid = sEPressUId;
    }

    /**
     * 保存 channel 到系统中。
     */
    public Channel save(User userOwning, Channel channel) throws Exception {
        // sanity check
        if (channel == null) {
            throw new WCMException(10,"无效的频道对象[null]！");
        }
        // An already saved channel is returned unchanged, with no children created and nothing
        // logged.
        if (!channel.isAddMode()) {
            return channel;
        }

        ContextHelper.initContext(userOwning);

        // save configs
        m_oUser = userOwning;
        ChannelMgr mgr = (ChannelMgr) DreamFactory
                .createObjectById("ChannelMgr");

        boolean bRollback = false;
        /**
         * 写日志
         */
        String sOperation = "CHANNEL_ADD";
        String sChannelDesc = "保存电子报频道[" + channel.getDesc() + "]";
        // The log record opened here is closed as failed if the outer save throws, and as
        // succeeded only after the children and the registration complete.
        long oLogId = LogServer.startRecord(userOwning.getName(), sOperation,
                sChannelDesc, m_oUser);
        try {
            // 保存最外层的 Channel
            channel.setCanPub(true);
            channel.setAttribute("EPressUID", m_sUid);
            channel.setAttribute("hascoverpage",String.valueOf(m_zHasCoverPage));
            // The object returned by ChannelMgr, not the argument, supplies the id, name and site
            // used for the children.
            m_oCchannel = (Channel) mgr.save(channel);
            m_sParentName = m_oCchannel.getName();
        } catch (Throwable e) {
            // 写日志
            LogServer.endRecordFailedOperation(oLogId, e);
            throw new WCMException(1100,"保存电子报频道失败！",e);
        }

        try {
            m_nSiteId = m_oCchannel.getSiteId();
            // 保存子 Channel
            makeChildren();

            // 将电子报加入 EPressConf
            EPressConf.instance().add(m_sUid, m_oCchannel.getId());
        } catch (Exception e) {
            // A failure after the outer channel exists triggers rollback in finally, and the
            // original exception then propagates.
            bRollback = true;
            throw e;
        } finally {
            if (bRollback) {
                rollback(); // 将 Channel 对象恢复（删除插入的对象）
            }
        }
        // 完成写日志
        LogServer.endRecordSucceedOperation(oLogId);
        return m_oCchannel;
    }

    /**
     * 创建页面目录，共有 m_nPageNums 个。 标题格式为“第X版”，X为中文数字；有封面时第0页使用封面名称
     */
    private void makeChildren() throws WCMException {
        Channel childChn = null;

        String sCoverPageName = m_sCoverPageName;
        boolean zHasCoverPage = m_zHasCoverPage;
        
        // With 3 pages and a cover: pageNo is 0, 1, 2, the names are parent_0 to parent_2, the
        // descriptions are the cover name, 第一版 and 第二版, and CHNLORDER is 3, 2, 1; without a cover,
        // pageNo starts at 1.
        for (int i = 0; i < m_nPageNums; i++) {
            childChn = new Channel();
            
            int pageNo = zHasCoverPage?i:i+1;
            
            childChn.setName(makeName(pageNo));
            childChn.setDesc(pageNo==0?sCoverPageName:makeDesc(pageNo));
            childChn.setCanPub(true);
            childChn.setParent(m_oCchannel);
            // 逆序！
            childChn.setProperty("CHNLORDER", m_nPageNums - i);
            childChn.setSite(m_nSiteId);
            // The child is inserted first so that its id exists for the publish config, whose data
            // path is page_ followed by pageNo.
            childChn.insert(m_oUser);
            String sDataPath = makeDataPath(pageNo);
            setPublishConf(childChn, sDataPath);
        }
    }

    private String makeDataPath(int no) {
        return "page_" + no;
    }

    private void setPublishConf(Channel chn, String sDataPath)
            throws WCMException {
        // Each page channel gets its own publish config, which points at it by type and id and is
        // inserted as the owning user.
        FolderPublishConfig config = new FolderPublishConfig();
        config.setDataPath(sDataPath);
        // 101为目录的对象类型
        config.setFolder(Channel.OBJ_TYPE, chn.getId());
        config.insert(m_oUser);

    }

    private String makeName(int no) {
        return m_sParentName + "_" + no;
    }

    /**
     * 生成版面描述，如“第一版”
     * 
     * @param no 版号
     */
    private String makeDesc(int no) {
        return "第" + ChineseNumber.format(no) + "版";
    }

    /**
     * 当创建频道失败时，调用本方法。将创建该电子报的所有信息清除掉（包括频道信息和配置信息）.
     * 
     */
    private void rollback() {
        try {
            // The outer channel id is passed twice, matching the two placeholders in each
            // statement; any failure is caught here and does not reach the caller.
            int nID = m_oCchannel.getId();
            DBManager.getDBManager().sqlExecuteUpdate(
                    ROLLBACK_SQL, new int[] { nID, nID });
        } catch (Exception e) {
            if (s_logger.isDebugEnabled())
                s_logger.error("fail to rollback when create epress failed", e);
        }
    }

    private static class ChineseNumber {

        // 中文数字
        private final static String CN_ZERO = "零";
        private static final char[] CN_NUMBER = { '零', '一', '二', '三', '四',
                '五', '六', '七', '八', '九', '十' };

        // 基本计数单位
        private static final char[] BASE_UNIT = { '零', '十', '百', '千' };

        // 10000倍计数单位
        private static final char[] TEN_UNIT = { '萬', '亿', '萬', '兆' };

        /**
         * 格式化数字为中文计数格式
         * 
         * @param number 数字
         * @return String
         */
        static String format(int number) {
            // Zero maps to CN_ZERO; negative numbers skip the digit loop and give an empty string.
            if (number == 0) {
                return CN_ZERO;
            }

            int temp[] = new int[32];
            StringBuffer sb = new StringBuffer(32);
            int cx = 0;
            // Digits are stored least significant first, so temp[k] holds the digit for 10^k, and
            // cx ends as the digit count.
            while (number > 0) {
                temp[cx++] = number % 10;
                number /= 10;
            }

            // true if need add zero
            boolean bAppendZero = false;
            boolean zAppendTenUnit = false;
            while (cx > 0) {
                int digit = temp[--cx];

                int index = cx;
                boolean every4 = (index % 4 == 0) ? true : false;
                boolean is10K = (index >= 4) ? true : false;
                int digitIndex = index % 4;
                // tenIndex is only used when index is at least 4, where it is never negative:
                // index 4 gives 0 and index 8 gives 1.
                int tenIndex = ((index / 4) - 1) % 4;

                // A zero inside a four-digit group only sets a pending zero, written before the
                // next non-zero digit; a zero at a boundary of 10^4 or higher still writes that
                // group's unit once a non-zero digit has been seen.
                if (digit == 0) {
                    if (is10K && every4 && zAppendTenUnit) {
                        sb.append((TEN_UNIT[tenIndex]));
                    } else {
                        bAppendZero = true;
                    }
                } else {
                    zAppendTenUnit = true;
                    if (bAppendZero) {
                        sb.append((CN_NUMBER[0]));
                        bAppendZero = false;
                    }
                    // 将数字转为汉字
                    sb.append((CN_NUMBER[digit]));

                    // For format(12), digit 1 at index 1 appends CN_NUMBER[1] and BASE_UNIT[1],
                    // then digit 2 at index 0 appends only CN_NUMBER[2], giving 一十二; format(10)
                    // gives 一十 because its final zero only sets the pending flag.
                    if (!every4) {
                        sb.append(BASE_UNIT[digitIndex]); // 加入计数单位
                    } else if (is10K) {
                        sb.append(TEN_UNIT[tenIndex]);
                    }
                }
            }

            return sb.toString();
        }

    }

    public void setCoverPageName(String coverPageName) {
        m_sCoverPageName = coverPageName;
        // Any non-empty name turns the cover page on, which makes page numbering start at 0; call
        // this before save.
        m_zHasCoverPage = !CMyString.isEmpty(m_sCoverPageName);
    }

    // for test
    public static void main(String[] args) {
        // Manual run: 10 pages under uid demo, site 5 and no parent; it exits with status 1 on
        // failure.
        EPressChannelWrapper wrapper = new EPressChannelWrapper(10, "demo");
        Channel channel = new Channel();
        try {

            User userOwning = User.findById(1);
            channel.setParent(0);
            channel.setName("demo");
            channel.setSite(5);
            channel.setDesc("demo");

            wrapper.save(userOwning, channel);
            System.out.println("OK");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

}
