/*
 * Defines the numeric right indexes used in permission checks for sites, channels, templates,
 * documents, workflows, users, system settings and extensions, with min/max bounds per group and
 * getters for some of those bounds. Many names share one number: CHNL_MOVE and CHNL_DEL are both
 * 12, and every CONTENT_LINK_* field copies CHNL_EDIT. So a number alone does not identify one
 * right. The only computed value is the remove-rights list. It is built on the first call to
 * getRemoveRightIndexs by merging a fixed set of document rights with the indexes
 * RightConfigServer reports as similar, then cached for the life of the class.
 */
package com.calbedor.infra.common;

import com.calbedor.cms.auth.config.RightConfigServer;

import java.util.Arrays;

public class WCMRightTypes {
    /**
     * 运用排除设置方法 而添加此权限值 即一个的用户或角色对同一对象授予此权限，则其他权限都需要拒绝
     */
    public static final int ALL_BYPASS = -1;
    public static final int OBJ_ACCESS = 64;// 对象浏览权限

    /**
     * Site rights span indexes 0 through 10; 8 and 10 have no name in this class.
     */
    public static final int SITE_MAX_INDEX = 10;
    public static final int SITE_MIN_INDEX = 0;
    public static final int SITE_ADD = 0;
    public static final int SITE_EDIT = 1;
    public static final int SITE_DEL = 2;
    public static final int SITE_PREVIEW = 3;
    public static final int SITE_PUB_ALL = 4;
    public static final int SITE_PUB_INC = 5;
    public static final int SITE_ADD_USER = 6;
    public static final int Site_SETRIGHT = 7;
    public static final int SITE_SETTEMPLATE = 9;
    /**
     * Not final, so the compiler reads it at run time instead of inlining it, and any assignment
     * changes it for every later reader; it starts equal to SITE_EDIT (1).
     */
    public static int SITE_FWTJ = SITE_EDIT;
    /**
     * 一栏目的序号范围：11-19
     */
    public static final int CHNL_MAX_INDEX = 19;
    public static final int CHNL_MIN_INDEX = 11;
    public static final int CHNL_ADD = CHNL_MIN_INDEX;
    public static final int CHNL_DEL = 12;
    public static final int CHNL_EDIT = 13;
    public static final int CHNL_BROWSE = 14;
    public static final int CHNL_PREVIEW = 15;
    public static final int CHNL_PUB_ALL = 16;
    public static final int CHNL_PUB_INC = 17;
    public static final int CHNL_RECYCLE = 18;
    public static final int CHNL_EXTEND = 19;
    /**
     * Same number as CHNL_DEL, so the two cannot be told apart by value.
     */
    public static final int CHNL_MOVE = 12;
    /**
     * Lies outside the channel range 11-19 and equals FLOW_SETRIGHT and EXT_ADMANAGE (55).
     */
    public static final int CHNL_SETRIGHT = 55;
    /**
     * Equals SITE_SETTEMPLATE (9), which is below the channel range.
     */
    public static final int CHNL_SETTEMPLATE = 9;
    
    /**
     * 子站点的权限值定义
     */
	public static final int REGION_MGR = 48;
    
    /**
     * Template range is 21-29, but TEMPLATE_SAVE (68) and TEMPLATE_SETARGS (53) fall outside it.
     */
    public static final int TEMPLATE_MAX_INDEX = 29;
    public static final int TEMPLATE_MIN_INDEX = 21;
    public static final int TEMPLATE_OUTLINE = 24; // BusRole
    public static final int TEMPLATE_CHECK = 25; // BusRole
    public static final int TEMPLATE_SAVE = 68; // BusRole
    public static final int TEMPLATE_SETARGS = 53; // BusRole
    public static final int TEMPLATE_ADD = 21;
    public static final int TEMPLATE_DEL = 22;
    public static final int TEMPLATE_EDIT = 23;
    /**
     * Non-final like SITE_FWTJ; starts as TEMPLATE_EDIT (23).
     */
    public static int TEMPLATE_PUBLISH = TEMPLATE_EDIT;
    /**
     * TEMPLATE_VIEW, TEMPLATE_OUTLINE, TEMPLATE_EXPORT and TEMPLATE_PREVIEW all resolve to 24, and
     * TEMPLATE_IMPORT shares 21 with TEMPLATE_ADD.
     */
    public static final int TEMPLATE_VIEW = 24;
    public static final int TEMPLATE_IMPORT = 21;
    public static final int TEMPLATE_EXPORT = 24;
    public static final int TEMPLATE_BACKUP = 27;
    public static final int TEMPLATE_SYN_APPENDIX = 28;
    public static final int TEMPLATE_PREVIEW = TEMPLATE_VIEW;
    /**
     * 文档序号范围:30-40
     */
    public static final int DOC_MAX_INDEX = 40;
    public static final int DOC_MIN_INDEX = 30;
    public static final int DOC_OUTLINE = 30; // BusRole
    public static final int DOC_ADD = 31;
    public static final int DOC_EDIT = 32;
    public static final int DOC_DEL = 33;
    /**
     * DOC_DELALL (56), DOC_RIGTH_SET (61), DOC_POSITIONSET (62) and DOC_SAVE (80) sit outside the
     * document range 30-40.
     */
    public static final int DOC_DELALL = 56;
    public static final int DOC_POSITIONSET = 62; // BusRole
    public static final int DOC_BROWSE = 34;
    public static final int DOC_RIGTH_SET = 61;
    public static final int DOC_SAVE = 80;
    public static final int DOC_NEWEDIT = 35;
    public static final int DOC_AGAIN = 36;
    public static final int DOC_SIGN = 37;
    public static final int DOC_PREVIEW = 38;
    public static final int DOC_PUBLISH = 39;
    /**
     * Copy, quote and mirror all reuse DOC_BROWSE (34), so they share one index.
     */
    public static final int DOC_COPY = DOC_BROWSE;
    public static final int DOC_COPY_ALL = 57;
    public static final int DOC_QUOTE = DOC_BROWSE;
    public static final int DOC_MIRROR = DOC_BROWSE;
    /**
     * Same value as DOC_DEL (33).
     */
    public static final int DOC_RESTORE = 33;

    /**
     * 流程范围41-45
     */
    public static final int FLOW_MAX_INDEX = 45;
    public static final int FLOW_MIN_INDEX = 41;
    public static final int FLOW_ADD = FLOW_MIN_INDEX;
    public static final int FLOW_EDIT = 42;
    public static final int FLOW_DEL = 43;
    public static final int FLOW_EXPORT = 44;
    public static final int FLOW_IMPORT = 45;
    /**
     * FLOW_MON (46) and FLOW_STAT (47) lie past FLOW_MAX_INDEX (45) and equal SYS_DOCSOURCE and
     * SYS_DOCSTATUS.
     */
    public static final int FLOW_MON = 46;
    public static final int FLOW_STAT = 47;
    public static final int FLOW_SETRIGHT = 55;
    /**
     * 工作流相关权限
     */
    public static final int[] RIGHT_INDEXS_WORKFLOW = new int[]{FLOW_MIN_INDEX,
            FLOW_DEL, FLOW_EDIT, FLOW_EXPORT, FLOW_IMPORT, FLOW_MON, FLOW_STAT
    };
    /**
     * 用户、用户组、用户角色
     */
    public static final int USER_SAVE = 11;
    /**
     * User, group and role rights reuse 11-14, the same numbers as the channel rights CHNL_ADD
     * through CHNL_BROWSE.
     */
    public static final int USER_DEL = 12;
    public static final int GROUP_SAVE = USER_SAVE;
    public static final int GROUP_DEL = USER_DEL;
    public static final int GROUP_ADD_USER = 13;
    public static final int GROUP_DEL_USER = 14;
    public static final int ROLE_SAVE = USER_SAVE;
    public static final int ROLE_DEL = USER_DEL;
    public static final int ROLE_ADD_USER = GROUP_ADD_USER;
    public static final int ROLE_DEL_USER = GROUP_DEL_USER;

    /**
     * 系统运营
     */
    public static int DOC_MOVE = DOC_DEL;
    public static final int SYS_DOCSOURCE = 46;
    public static final int SYS_DOCSTATUS = 47;
    public static final int SYS_WCMBEAN = 48;
    public static final int SYS_EVENTTYPE = 49;
    public static final int SYS_SECURITY = 50;
    public static final int SYS_RIGHTDEF = 51;
    public static final int SYS_OPERTYPE = 52;
    /**
     * The system range 45-52 overlaps the flow indexes 45-47, and REGION_MGR (48) equals
     * SYS_WCMBEAN.
     */
    public static final int SYS_CONTENTLINK = 45;
    public static final int SYS_MIN_INDEX = 45;
    public static final int SYS_MAX_INDEX = 52;

    /**
     * 扩展功能
     */
    public static final int EXT_MIN_INDEX = 53;
    public static final int EXT_COMMENT = EXT_MIN_INDEX;
    public static final int EXT_INVESTMENT = 54;
    public static final int EXT_ADMANAGE = 55; // 接收广告的管理权
    public static final int EXT_APTITUDE = 56; // 接收资质的管理权
    public static final int EXT_GOVREFER_SITE = 57; // 政府采购
    public static final int EXT_GOVREFER_DEPT = 58; // 政府采购
    /**
     * Shares 58 with EXT_GOVREFER_DEPT, just as EXT_INFOVIEW_MGR shares 57 with EXT_GOVREFER_SITE.
     */
    public static final int EXT_INFOGATE = 58; // 党民互动
    public static final int EXT_SUBSCRIBE = 59; // 订阅
    public static final int EXT_INTERVIEW = 60; // 视频
    public static final int CHNL_DEFAULTFORMAT_EDIT = 13;
    public static final int SITE_DEFAULTFORMAT_EDIT = SITE_EDIT;
    public static final int EXT_INFOVIEW_MGR = 57; // 信息内容查看权限
    public static final int EXT_MAX_INDEX = 60;

    /**
     * 系统查询权限
     * <p>
     * 为系统查询、统计分析单据、我的临时生成的单据授权
     * </p>
     */
    public static final int SYS_RIGHT_SET = 59;
    /**
     * Statistic min and max are both 60, so that group is the single index 60, also used by
     * EXT_INTERVIEW and EXT_MAX_INDEX.
     */
    public static final int STATISTIC_MIN_INDEX = 60;

    /**
     * 统计分析
     */
    public static final int SYS_STATISTIC = 60;
    public static final int STATISTIC_MAX_INDEX = 60;

    /**
     * 业务表单权限
     */
    public static final int BT_DATA_VIEW = 0;
    /**
     * Business-form rights 0-2 overlap the site indexes SITE_ADD through SITE_DEL.
     */
    public static final int BT_DATA_FILL = 1;
    public static final int BT_DATA_EDIT = 2;

    /**
     * 内容外链
     */
    public static int CONTENT_LINK_LIST = CHNL_EDIT;
    public static int CONTENT_LINK_ADD = CHNL_EDIT;
    public static int CONTENT_LINK_DETAIL = CHNL_EDIT;
    public static int CONTENT_LINK_EDIT = CHNL_EDIT;
    public static int CONTENT_LINK_DELETE = CHNL_EDIT;

    /**
     * 子站点
     */
    public static int REGION_LIST = REGION_MGR;
    public static int REGION_ADD = REGION_MGR;
    public static int REGION_DETAIL = REGION_MGR;
    public static int REGION_EDIT = REGION_MGR;
    public static int REGION_DELETE = REGION_MGR;

    /**
     * 仅仅浏览权限 即第14位 不要对此权限值 进行排除设置
     */
    public static final long VALUE_ONLY_BROWSER = (long) Math.pow(2, 14);

    /**
     * 当对象不存在时返回权限值
     */
    public static final long RIGHTVALUE_WHEN_NOT_EXISTS = -1;

    /**
     * 是否提供垃圾箱的发布权限
     */
    public static final int[] NOT_OPER_CHNL = new int[]{CHNL_ADD,
            CHNL_PREVIEW, CHNL_PUB_ALL, CHNL_PUB_INC, CHNL_RECYCLE,
            CHNL_EXTEND, DOC_PUBLISH};

    /**
     * These getters return the bound constants unchanged.
     */
    public static final int getStatisticMinIndex() {
        return STATISTIC_MIN_INDEX;
    }

    public static final int getStatisticMaxIndex() {
        return STATISTIC_MAX_INDEX;
    }

    public static final int getSysMinIndex() {
        return SYS_MIN_INDEX;
    }

    public static final int getSysMaxIndex() {
        return SYS_MAX_INDEX;
    }

    public static final int getExtMinIndex() {
        return EXT_MIN_INDEX;
    }

    public static final int getExtMaxIndex() {
        return EXT_MAX_INDEX;
    }

    /**
     * Prints "not oper:[11, 15, 16, 17, 18, 19, 39]" with the values defined above.
     */
    public static void main(String[] args) {
        System.out.println("not oper:" + Arrays.toString(NOT_OPER_CHNL));
    }

    /**
     * Holds {41, 45, 42, 43}; the field is not final, so the array reference itself can be
     * replaced.
     */
    public static int[] SET_FLOW_EMPLOY_RIGHTS = new int[]{
            FLOW_ADD, FLOW_IMPORT, FLOW_EDIT, FLOW_DEL};

    /**
     * Null until the first build; after that it always holds the finished list.
     */
    private static int[] s_pRemoveRightIndexs = null;

    /**
     * Unsynchronized fast path. It returns the cached array itself, so all callers share one
     * array, and writing into it changes what later callers see.
     */
    public static int[] getRemoveRightIndexs() {
        if (s_pRemoveRightIndexs != null)
            return s_pRemoveRightIndexs;
        // Slow path taken only while the cache is still null; the build runs under the class lock.
        makeRemoveRightsOnFlow();
        return s_pRemoveRightIndexs;
    }

    /**
     * Static synchronized locks WCMRightTypes.class. The repeated null check makes concurrent
     * first callers build the list only once.
     */
    private synchronized static void makeRemoveRightsOnFlow() {
        if (s_pRemoveRightIndexs != null)
            return;

        // Seven entries. With DOC_MOVE at its default of 33, the value 33 appears twice here.
        final int[] RIGHTS = new int[]{DOC_EDIT, DOC_DEL, DOC_PUBLISH,
                DOC_NEWEDIT, DOC_AGAIN, DOC_SIGN, DOC_MOVE};

        // Marker array indexed by right number, so every similar index must be within 0..63; a
        // larger or negative one throws ArrayIndexOutOfBoundsException.
        final int MAX_SION = 64;
        int[] aTmp = new int[MAX_SION];
        RightConfigServer rcs = RightConfigServer.getInstance();

        final int pagesLen = RIGHTS.length;
        for (int i = 0; i < pagesLen; i++) {
            int[] similars = rcs.getSimilarIndexs(RIGHTS[i]);
            final int slen = similars.length;
            for (int s = 0; s < slen; s++) {
                int index = similars[s];
                // Because 0 ends each list, index 0 can never be marked, and entries after the
                // first 0 are ignored.
                if (index == 0)
                    break;// 0项作结束标记
                aTmp[index] = 1;
            }
        }
        // Result length is the 7 fixed rights plus the count of distinct marked indexes. Marking
        // removes repeats among the similar lists but not against RIGHTS.
        int newLength = pagesLen;
        for (int i = 0; i < aTmp.length; i++) {
            if (aTmp[i] == 1) {
                newLength++;
            }
        }

        // Example: if only getSimilarIndexs(32) returns {31, 0}, newLength is 8 and the result is
        // {32, 33, 39, 35, 36, 37, 33, 31}.
        int[] aResult = new int[newLength];
        System.arraycopy(RIGHTS, 0, aResult, 0, pagesLen);
        int ri = pagesLen;
        // Marked indexes are appended in ascending order after the fixed rights.
        for (int i = 0; i < aTmp.length; i++) {
            if (aTmp[i] == 1) {
                aResult[ri++] = i;
            }
        }

        // The field is assigned only after the array is fully filled.
        s_pRemoveRightIndexs = aResult;
    }
}
