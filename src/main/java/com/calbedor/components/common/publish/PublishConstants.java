/*
 * Holds the numeric codes and names used by the publishing components: object types, template
 * types, page variables, tag names, publish methods, object statuses, task priorities and task
 * statuses. A few static helpers read these codes. getPublishTypeName turns a publish method code
 * into a display label, and the isPublishTypeOf… methods test membership in the two code arrays.
 * isTaskExecuted and isTaskFailed depend on the numeric order of the task statuses, and
 * makeDeletedPathName builds a timestamped name for a deleted path.
 */
package com.calbedor.components.common.publish;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.ListUtil;

import java.sql.Timestamp;

public class PublishConstants {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private PublishConstants() {
    }

    /**
     * 读取多个页面信息的处理方法
     */
    public final static int LOAD_BATCH_CONTENTS_BY_OBJECTS = 1;
    public final static int LOAD_BATCH_CONTENTS_BY_ITERATOR = 2;

    public final static String PARSE_MODE_EDIT = "EDIT";

    public final static String PARSE_MODE_NORM = "NORM";
    
    public final static String PARSE_MODE_KEY="_ParseMode_";

    public final static int OBJTYPE_TEMPLATE = 102;

    public final static int OBJTYPE_TEMPAPPENDIX = 104;

    public final static int OBJTYPE_TAGBEAN = 951;

    public final static int OBJTYPE_TEMPAPDREL = 952;

    public final static int OBJTYPE_TEMPLATEEMPLPOY = 953;

    public final static int OBJTYPE_TEMPLATEQUOTE = 954;

    public final static int OBJTYPE_PUBLISHDISTRIBUTION = 955;

    public final static int OBJTYPE_FOLDERPUBLISHCONFIG = 956;

    public final static int OBJTYPE_TEMPLATE_ARGUMENT = 957;

    public final static int OBJTYPE_PUBLISHTASK = -1676813972;

    public final static int OBJTYPE_PUBLISHLOG = 826020995;

    /**
     * ANY is -1, so it can never be confused with the concrete template types, which run from 0 to
     * 3.
     */
    public final static int TEMPLATE_TYPE_ANY = -1;

    public final static int TEMPLATE_TYPE_NESTED = 0;

    public final static int TEMPLATE_TYPE_OUTLINE = 1;

    public final static int TEMPLATE_TYPE_DETAIL = 2;

    public final static int TEMPLATE_TYPE_INFOVIEWPRINT = 3;

    /**
     * 基本的模板系统参数变量
     */
    public final static String PGVAR_ROOT_PATH = "${ROOT_PATH}";

    public final static int PGVARNAME_MAX_LENGTH = 20;

    /**
     * This is the bare name of the placeholder PGVAR_ROOT_PATH, without its ${ and } wrapping.
     */
    public final static String PGVARNAME_ROOT_PATH = "ROOT_PATH";

    public final static String PGVARNAME_PAGECOUNT = "PAGE_COUNT";

    public final static String PGVARNAME_PAGENAME = "PAGE_NAME";

    public final static String PGVARNAME_PAGEFULLNAME = "PAGE_FULL_NAME";

    public final static String PGVARNAME_PAGEEXT = "PAGE_EXT";

    public final static String PGVARNAME_PAGEINDEX = "PAGE_INDEX";

    public final static String PGVARNAME_RECORDCOUNT = "RECORD_COUNT";

    public final static String PGVARNAME_TOTALCOUNT = "TOTAL_COUNT";

    public final static String PGVARNAME_PUBLISHER = "PAGE_PUBLISHER";

    public final static String ROOTIMG_DATAPATH = "images/";

    /**
     * This is the empty-element form of the tag named by TAGNAME_PAGE_SEPARATOR, written as an
     * opening tag followed at once by its closing tag.
     */
    public final static String TRS_PAGE_SEPARATOR = "<TRS_PAGE_SEPARATOR></TRS_PAGE_SEPARATOR>";

    public final static char TAGID_ATTRIBUTE_FLAG = '#';

    public final static String TAGID_RECURL = "_RECURL";

    public final static String TAGID_PARENT = "PARENT";

    public final static int TAGID_PARENT_HASHCODE = -1942094678;

    public final static String TAGID_OWNER = "OWNER";

    public final static int TAGID_OWNER_HASHCODE = 75627155;

    public final static String TAGID_SITE = "SITE";

    public final static int TAGID_SITE_HASHCODE = 2545479;

    /**
     * 系统缺省标签名
     */
    public final static String TAGNAME_PAGE_SEPARATOR = "TRS_PAGE_SEPARATOR";

    public final static String TAGNAME_PAGE_SEPARATOR_DETAIL = "TRS_PAGENAV4DETAIL";

    public final static String TAGNAME_COMMENT = "TRS_COMMENT";

    /**
     * (?is) makes the match case-insensitive and lets . cross line breaks, so a comment block that
     * spans lines is removed whole. The lazy .*? stops at the first closing tag, so <trs_comment
     * a="1">x</TRS_COMMENT>y matches only up to the closing tag and leaves y.
     */
    public final static String REG_REMOVE_COMMENT = "(?is)<"+TAGNAME_COMMENT+".*?>.*?</"+TAGNAME_COMMENT+">";

    public final static String TAGNAME_VARIABLE = "TRS_VARIABLE";

    public final static String TAGNAME_VARIABLE_ENUM = "TRS_ENUM";

    public final static String TAGNAME_TEMPLATE = "TRS_TEMPLATE";

    public final static String TAGNAME_RECORD = "TRS_RECORD";

    public final static String TAGNAME_EXISTSDATA = "TRS_EXISTSDATA";

    public final static String TAGNAME_NOTEXISTSDATA = "TRS_NOTEXISTSDATA";

    /**
     * 生成页面文件的缺省扩展名，File的命名方式
     */
    public final static String DEF_PAGE_FILENAME_OUTLINE =
    "index";

    public final static String DEF_PAGE_FILEEXT = "html";
    /**
     * 定义一系列常量，指定数据对象的类型
     */
    public final static int QUOTE_FAMILYINDEX_PARENT = -2;

    public final static int QUOTE_FAMILYINDEX_SELF = -1;

    /**
     * This equals QUOTE_FAMILYINDEX_PARENT, the lowest of the two family indices defined here.
     */
    public final static int QUOTE_FAMILYINDEX_MIN = -2;

    public final static int QUOTE_TYPE_ANY = 0;

    public final static int QUOTE_TYPE_CONTENT = 1;

    public final static int QUOTE_TYPE_FOLDER = 5;

    /**
     * 定义一系列常量，指定发布方法
     * 
     */
    public final static int PUBLISH_UNKNOWN = 0;

    /**
     * The publish method codes are not in declaration order or contiguous: 4, 6 and 11 have no
     * constant here.
     */
    public final static int PUBLISH_FOLDER_INCREASING = 1;

    public final static int PUBLISH_FOLDER_FULLY = 2;

    public final static int PUBLISH_FOLDER_REFRESH = 5;

    public final static int PUBLISH_CONTENT = 3;

    public final static int PUBLISH_MYSELF_ONLY = 8;

    public final static int PUBLISH_RECALL = 7;

    public final static int PUBLISH_FOLDER_SYNC = 9;

    public final static int PUBLISH_CONTENT_DIRECT = 10;

    public final static int PUBLISH_FOLDER_REFRESH_ON_DEL_CONTENT = 12;
    /**
	 * 发布已发文档
	 */
	public final static int PUBLISH_PUBLISHED_CONTENTS = 13;
	
    /**
     * 获取发布类型
     * @param typeValue 发布类型数值
     * @param defaultName 默认名称
     * @return
     * 
     */
    public static String getPublishTypeName(int typeValue, String defaultName) {
        // Passing false means PUBLISH_MYSELF_ONLY gets the label8 text rather than the detail-page
        // label.
        return getPublishTypeName(typeValue, defaultName, false);
    }


    /**
     * 获取发布类型
     * @param typeValue 发布类型数值
     * @param defaultName 默认名称
     * @param bDetail 是否明细类型
     * @return
     * 
     */
	public  static String getPublishTypeName(int typeValue,String defaultName,boolean bDetail ) {
		String retName = null ;
		// Every recognised case passes its own message key and a built-in Chinese text to
		// I18NMessage.get.
		switch(typeValue){
		case PUBLISH_FOLDER_INCREASING:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label1", "增量发布");
			break ;
		case PUBLISH_FOLDER_FULLY:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label2", "完全发布");
			break ;
		case PUBLISH_FOLDER_REFRESH:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label3", "更新发布");
			break ;
		case PUBLISH_FOLDER_REFRESH_ON_DEL_CONTENT:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label4", "删除内容同步更新栏目");
			break ;
		case PUBLISH_CONTENT:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label5", "单篇发布");
			break ;
		case PUBLISH_RECALL:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label6", "撤销发布");
			break ;
		case PUBLISH_MYSELF_ONLY:
			// bDetail affects only this code; for every other code it is ignored.
			if(bDetail){
				retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label7", "仅发布细览");
			}else{
				retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label8", "仅发布首页");
			}
			break ;
		case PUBLISH_FOLDER_SYNC:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label9", "同步目录");
			break ;    
		case PUBLISH_CONTENT_DIRECT:
			retName = I18NMessage.get(PublishConstants.class, "PublishConstants.label10", "直接发布");
			break ;     
		// This code skips I18NMessage and returns the literal text directly.
		case PUBLISH_PUBLISHED_CONTENTS:
			retName = "发布已发文档";
			break ;  
		// This branch covers PUBLISH_UNKNOWN (0) and any unlisted value, such as 4. It returns
		// defaultName unchanged, so a null defaultName gives a null result.
		default:
			retName = defaultName;
		}
		return retName;
    }
    
	/**
     * 指示对应的数字是否发布类型的数值
     */
    public final static int[] PUBLISH_TYPES_OF_FOLDER = { PUBLISH_FOLDER_INCREASING, PUBLISH_FOLDER_FULLY, PUBLISH_FOLDER_REFRESH, PUBLISH_FOLDER_REFRESH_ON_DEL_CONTENT, PUBLISH_MYSELF_ONLY,PUBLISH_RECALL, PUBLISH_PUBLISHED_CONTENTS };

    /**
     * PUBLISH_MYSELF_ONLY, PUBLISH_RECALL and PUBLISH_PUBLISHED_CONTENTS appear in both arrays, so
     * both isPublishTypeOf… checks are true for them. PUBLISH_FOLDER_SYNC and PUBLISH_UNKNOWN
     * appear in neither.
     */
    public final static int[] PUBLISH_TYPES_OF_CONTENT = { PUBLISH_CONTENT, PUBLISH_MYSELF_ONLY,PUBLISH_RECALL, PUBLISH_CONTENT_DIRECT, PUBLISH_PUBLISHED_CONTENTS};

    /**
     * 发布类型，是否发布类型的数值
     * @param typeValue
     * @return
     * 
     */
    public static boolean isPublishTypeOfFolder(int typeValue){
        // A non-negative result from ListUtil.indexOf is taken as membership. For example, 5
        // (refresh) is true here, while 3 (single content) and 9 (sync) are false.
        return ListUtil.indexOf(typeValue, PUBLISH_TYPES_OF_FOLDER) >= 0;
    }
    
    /**
     * 发布类型，是否内容发布类型的数值
     * @param typeValue
     * @return
     * 
     */
    public static boolean isPublishTypeOfContent(int typeValue){
        return ListUtil.indexOf(typeValue, PUBLISH_TYPES_OF_CONTENT) >= 0;
    }
    
    /**
     * 发布类型和状态常量
     */
    public final static int STATUS_UNKNOWN = 0;

    /**
     * The statuses are spaced ten apart, from 0 to 50.
     */
    public final static int STATUS_DELETED = 10;

    public final static int STATUS_FORBIDDEN = 20;

    public final static int STATUS_OPEN = 30;

    public final static int STATUS_PUBLISHING = 40;

    public final static int STATUS_PUBLISHED = 50;

    /**
     * 发布任务的优先级
     */
    public final static int TASK_PRIORITY_REAL = 13;

    /**
     * The numeric value rises with the named rank, from LOW 1 through NORM 5 and HIGH 9 to REAL
     * 13.
     */
    public final static int TASK_PRIORITY_HIGH = 9;

    public final static int TASK_PRIORITY_NORM = 5;

    public final static int TASK_PRIORITY_LOW = 1;

    /**
     * 定义一系列常量，指定发布任务的状态
     */
    public final static int TASK_STATUS_UNKNOWN = 0;

    public final static int TASK_STATUS_WAITING = 1;

    /**
     * The task status values have gaps, for example 2 to 4 are unused.
     */
    public final static int TASK_STATUS_RUNNING = 5;

    public final static int TASK_STATUS_FINISHED_WITHWARNINGS = 6;

    public final static int TASK_STATUS_FINISHED = 7;

    public final static int TASK_STATUS_EXPIRED = 8;

    public final static int TASK_STATUS_FAILED = 9;

    public final static int TASK_STATUS_CANCELED = 10;

    public final static int TASK_STATUS_PARAM_INVALID = 11;

    public final static int TASK_STATUS_PAUSED = 12;

    /**
     * 指示发布任务状态值是否在已完成的范围	
     * @param status
     * @return
     * 
     */
    public static boolean isTaskExecuted(int status) {
        // The check relies on numeric order: any status of 6 or above counts, which covers
        // FINISHED_WITHWARNINGS through PAUSED (12). WAITING 1 and RUNNING 5 give false.
        return status >= TASK_STATUS_FINISHED_WITHWARNINGS;
    }

    /**
     * 指示发布任务状态是否是发布失败的范围
     * @param status
     * @return
     * 
     */
    public static boolean isTaskFailed(int status) {
        // Only values above FINISHED (7) count, namely EXPIRED, FAILED, CANCELED, PARAM_INVALID
        // and PAUSED. FINISHED_WITHWARNINGS (6) therefore counts as executed but not as failed.
        return status > TASK_STATUS_FINISHED;
    }

    /**
     * The array lists eight statuses in ascending order. It leaves out UNKNOWN (0) and PAUSED
     * (12).
     */
    private final static int[] TASK_STATUSES_ALL = { TASK_STATUS_WAITING, TASK_STATUS_RUNNING, TASK_STATUS_FINISHED_WITHWARNINGS, TASK_STATUS_FINISHED, TASK_STATUS_EXPIRED, TASK_STATUS_FAILED, TASK_STATUS_CANCELED, TASK_STATUS_PARAM_INVALID };

    public static int[] getAllTaskStatuses() {
        // Each call returns this same array instance.
        return TASK_STATUSES_ALL;
    }

    /**
     * 生成带删除标记和当前时间戳的路径名
     * @param pathname
     * @return
     * 
     */
    public static String makeDeletedPathName(String pathname) {
        // Timestamp.toString gives a form like yyyy-mm-dd hh:mm:ss.f, with trailing zero
        // nanosecond digits dropped. The replacements turn it into yyyy.mm.dd_hh.mm.ss.f, which
        // has no spaces or colons.
        String currentDate = new Timestamp(System.currentTimeMillis()).toString().replace('-', '.').replace(' ', '_').replace(':', '.');

        // A null pathname throws NullPointerException here. The 256 is only an initial capacity.
        StringBuffer sbPathName = new StringBuffer(256 + pathname.length());
        sbPathName.append("__deleted_");
        sbPathName.append(pathname);
        sbPathName.append("__");
        sbPathName.append(currentDate);
        sbPathName.append("__");

        // For example, pathname "news" gives "__deleted_news__yyyy.mm.dd_hh.mm.ss.f__". Calls made
        // at different moments usually differ only in the time part.
        return sbPathName.toString();
    }
    
    /**
     * 模板的相关名称  
     */
    /***导航目标页面**/
    public final static String PGVARNAME_NAVTARGET = "NAV_TARGET";
    /***多文件导航相关配置,前移,下移,头页,尾页,本页的显示格式**/ 
    public final static String PGVARNAME_NAVIDPRE = "NAV_IDPRE";
    public final static String PGVARNAME_NAVSHOWPRENEXT = "NAV_SHOWPRENEXT";
    public final static String PGVARNAME_NAVSHOWHEADTAIL = "NAV_SHOWHT";
    public final static String PGVARNAME_NAVPAGES = "NAV_PAGES";
    public final static String PGVARNAME_NAVEXTRA = "NAV_EXTRA";
    public final static String PGVARNAME_CURREXTRA = "NAV_CURREXTRA";
    public final static String PGVARNAME_PREDESC = "NAV_PREDESC";
    public final static String PGVARNAME_NEXTDESC = "NAV_NEXTDESC";
    public final static String PGVARNAME_HEADDESC = "NAV_HEADDESC";
    public final static String PGVARNAME_TAILDESC = "NAV_TAILDESC";
    /***目录页导航**/
    public final static String PGVARNAME_OUTLINENAV = "OUTLINE_NAV";
    /***WML图片相关变量**/
    public final static String PGVARNAME_WMLIMAGE = "PGVAR_WCMIMG";
    public final static String PGVARNAME_WMLIMAGEDESC = "PAGVAR_WMIMGDESC";
    public final static String PGVARNAME_WMLIMAGEFILE = "PAGVAR_WMLIMG";
    public final static String PGVARNAME_WMLIMAGECOUNT = "PAGVAR_WMLIMGCOUNT";
    //参数变量扩展
    //单页模式下是否显示多文件导航
    public final static String PGVARNAME_SHOWWHENONEPAGE = "NAV_SHOWWHENONEPAGE";

    public static final String DIRECTPUB_STATUS_CHECK = "DIRECTPUB_STATUS_CHECK";
}
