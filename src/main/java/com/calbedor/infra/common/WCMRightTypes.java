/*
 * Defines the numeric right indexes, grouped into min/max ranges per object kind: site, channel,
 * template, document, flow, system, extension and statistic. It also defines fixed index arrays.
 * Several names share one number, so checking one of them checks all of them. getRemoveRightIndexs
 * builds, once, an array of document rights together with the similar indexes RightConfigServer
 * reports for them, and caches it.
 */
package com.calbedor.infra.common;

import java.util.Arrays;

import com.calbedor.cms.auth.config.RightConfigServer;

/**
 * 定义WCM的权限名称与序号
 */
public class WCMRightTypes {

	/**
	 * Base for the site indexes: ALL_BYPASS+1 gives SITE_ADD = 0 and ALL_BYPASS+8 gives
	 * Site_SETRIGHT = 7, so the site rights run from 0 to 9.
	 */
	public static final int ALL_BYPASS = -1;
	
	/** 存取权限 */
	public static final int OBJ_ACCESS = 64;
	
	/** 权限区间：站点权限 */
	public static final int SITE_MAX_INDEX = 10;
	public static final int SITE_MIN_INDEX = ALL_BYPASS+1;
	/* 权限序号：站点权限 */
	public static final int SITE_ADD = ALL_BYPASS+1;
	public static final int SITE_EDIT = ALL_BYPASS+2;
	public static final int SITE_DEL = ALL_BYPASS+3;
	public static final int SITE_PREVIEW = ALL_BYPASS+4;
	public static final int SITE_PUB_ALL = ALL_BYPASS+5;
	public static final int SITE_PUB_INC = ALL_BYPASS+6;
	public static final int SITE_ADD_USER = ALL_BYPASS+7;
	public static final int Site_SETRIGHT = ALL_BYPASS+8;
	public static final int SITE_SETTEMPLATE = 9;

	/** 权限区间：栏目权限 */
	public static final int CHNL_MAX_INDEX = 19;
	/**
	 * Channel rights start right after the site range: SITE_MAX_INDEX+1 = 11, so CHNL_ADD is 11
	 * and CHNL_EXTEND is 19.
	 */
	public static final int CHNL_MIN_INDEX = SITE_MAX_INDEX+1;
	/* 权限序号：栏目权限 */
	public static final int CHNL_ADD = SITE_MAX_INDEX+1;
	public static final int CHNL_DEL = SITE_MAX_INDEX+2;
	public static final int CHNL_EDIT = SITE_MAX_INDEX+3;
	public static final int CHNL_BROWSE = SITE_MAX_INDEX+4;
	public static final int CHNL_PREVIEW = SITE_MAX_INDEX+5;
	public static final int CHNL_PUB_ALL = SITE_MAX_INDEX+6;
	public static final int CHNL_PUB_INC = SITE_MAX_INDEX+7;
	public static final int CHNL_RECYCLE = SITE_MAX_INDEX+8;
	public static final int CHNL_EXTEND = SITE_MAX_INDEX+9;
	/**
	 * CHNL_MOVE is the same number as CHNL_DEL (12), so a move is checked exactly as a delete.
	 */
	public static final int CHNL_MOVE = CHNL_DEL;
	/**
	 * Resolves to 55, the same value as FLOW_SETRIGHT.
	 */
	public static final int CHNL_SETRIGHT = ALL_BYPASS+56;
    public static final int CHNL_SETTEMPLATE = 9;

    /** 区域管理权限*/
	public static final int REGION_MGR = 48;
		
	/** 权限区间：模板权限 */
	public static final int TEMPLATE_MAX_INDEX = 29;
	public static final int TEMPLATE_MIN_INDEX = 21;
	public static final int TEMPLATE_OUTLINE = 24;
	public static final int TEMPLATE_CHECK = 25;
	/**
	 * These two work out to 68 and 53, outside TEMPLATE_MIN_INDEX to TEMPLATE_MAX_INDEX (21 to
	 * 29).
	 */
	public static final int TEMPLATE_SAVE = ALL_BYPASS + 69;
    public static final int TEMPLATE_SETARGS = ALL_BYPASS +54;
	/* 权限序号：模板权限 */
	public static final int TEMPLATE_ADD = 21;
	public static final int TEMPLATE_DEL = 22;
	public static final int TEMPLATE_EDIT = 23;
	/**
	 * Not final, so it can be reassigned at run time; it starts equal to TEMPLATE_EDIT, which is
	 * 23.
	 */
	public static int TEMPLATE_PUBLISH = TEMPLATE_EDIT;
	public static final int TEMPLATE_VIEW = 24;
	/**
	 * Import shares 21 with TEMPLATE_ADD; export, view and preview share 24 with TEMPLATE_OUTLINE.
	 */
	public static final int TEMPLATE_IMPORT = 21;
	public static final int TEMPLATE_EXPORT = 24;
	public static final int TEMPLATE_BACKUP = 27;
	public static final int TEMPLATE_SYN_APPENDIX = 28;
	public static final int TEMPLATE_PREVIEW = 24;

	/** 权限区间：文档权限	 */
	public static final int DOC_MAX_INDEX = 40;
	public static final int DOC_MIN_INDEX = 30;
	public static final int DOC_OUTLINE = 30;
	/* 权限序号：文档权限	 */
	public static final int DOC_ADD = 31; 
	public static final int DOC_EDIT = 32;
	public static final int DOC_DEL = 33;
	public static final int DOC_DELALL = 56;	
	/**
	 * ALL_BYPASS+63 is 62, and ALL_BYPASS+62 on DOC_RIGTH_SET is 61.
	 */
	public static final int DOC_POSITIONSET = ALL_BYPASS+63;//文档推荐位权限 
	public static final int DOC_BROWSE = 34;
	public static final int DOC_RIGTH_SET = ALL_BYPASS+62;//文档权限设置
	public static final int DOC_SAVE = 80;
	public static final int DOC_NEWEDIT = 35;
	public static final int DOC_AGAIN = 36;
	public static final int DOC_SIGN = 37;
	public static final int DOC_PREVIEW = 38;
	public static final int DOC_PUBLISH = 39;
	/**
	 * Copy, quote and mirror all use 34, the same index as DOC_BROWSE; DOC_RESTORE uses DOC_DEL's
	 * 33.
	 */
	public static final int DOC_COPY = 34;
	public static final int DOC_COPY_ALL = 57;
	
	public static final int DOC_QUOTE = 34;
	public static final int DOC_MIRROR = 34;
    public static final int DOC_RESTORE = DOC_DEL;

	/** 权限区间：流程权限 */
	public static final int FLOW_MAX_INDEX = 45;
	public static final int FLOW_MIN_INDEX = 41;
	/* 权限序号：流程权限 */
	public static final int FLOW_ADD = 41;
	public static final int FLOW_EDIT = 42;
	public static final int FLOW_DEL = 43;
	public static final int FLOW_EXPORT = 44;
	public static final int FLOW_IMPORT = 45;
	public static final int FLOW_MON = 46;
	public static final int FLOW_STAT = 47;
	public static final int FLOW_SETRIGHT = ALL_BYPASS+56;

	
	/**
	 * 与workflow相关的权限索引数组
	 */
	public static final int[] RIGHT_INDEXS_WORKFLOW= {FLOW_ADD,FLOW_DEL,FLOW_EDIT,FLOW_EXPORT,FLOW_IMPORT,FLOW_MON,FLOW_STAT};

	
	/* ---------------------------------------------------------------
	 * 用户｜组｜角色
	 * --------------------------------------------------------------- */
	/* 权限序号：用户 */
	public static final int USER_SAVE = 11;
	/**
	 * User, group and role rights reuse 11 to 14, the numbers also held by CHNL_ADD through
	 * CHNL_BROWSE.
	 */
	public static final int USER_DEL = 12;
	
	/* 权限序号：组 */
	public static final int GROUP_SAVE = 11;
	public static final int GROUP_DEL = 12;
	public static final int GROUP_ADD_USER = 13;
	public static final int GROUP_DEL_USER = 14;
	
	/* 权限序号：角色 */
	public static final int ROLE_SAVE = 11;
	public static final int ROLE_DEL = 12;
	public static final int ROLE_ADD_USER = 13;
	public static final int ROLE_DEL_USER = 14;
	
	/**
	 * Not final, and it starts as DOC_DEL, 33. makeRemoveRightsOnFlow reads it once, when the
	 * cached array is first built, so later changes do not reach that array.
	 */
	public static int DOC_MOVE = DOC_DEL;

	//扩展权限区间：系统管理权限
	public static final int SYS_DOCSOURCE = 46;
	public static final int SYS_DOCSTATUS = 47;
	public static final int SYS_WCMBEAN = 48;
	public static final int SYS_EVENTTYPE = 49;
	public static final int SYS_SECURITY = 50;
	public static final int SYS_RIGHTDEF = 51;
	public static final int SYS_OPERTYPE = 52;
	public static final int SYS_CONTENTLINK = 45;

	
	public static final int SYS_MIN_INDEX = 45;
	public static final int SYS_MAX_INDEX = 52;
	
	public static final int getSysMaxIndex()
	{
		return SYS_MAX_INDEX;
	}
	
	public static final int getSysMinIndex()
	{
		return SYS_MIN_INDEX;
	}
	
	
	//扩展权限区间：其他
    public static final int EXT_MIN_INDEX = 53;
    public static final int EXT_COMMENT = 53;
    public static final int EXT_INVESTMENT = 54;
    public static final int EXT_ADMANAGE = 55;
    public static final int EXT_APTITUDE = 56;
    public static final int EXT_GOVREFER_SITE = 57;
    public static final int EXT_GOVREFER_DEPT = 58;
    /**
     * EXT_INFOGATE shares 58 with EXT_GOVREFER_DEPT, and EXT_INFOVIEW_MGR shares 57 with
     * EXT_GOVREFER_SITE.
     */
    public static final int EXT_INFOGATE = 58;
    public static final int EXT_SUBSCRIBE = 59;
    public static final int EXT_INTERVIEW = 60;
    public static final int EXT_INFOVIEW_MGR = 57;
    public static final int EXT_MAX_INDEX = 60;
    
    /**
     * 用于设置系统级别（用户\组\角色）权限
     */
    public static final int SYS_RIGHT_SET = 59;
    
    /** 统计管理权限*/
    public static final int STATISTIC_MIN_INDEX = 60;
    /**
     * The statistic range is the single index 60, also used by EXT_INTERVIEW and EXT_MAX_INDEX.
     */
    public static final int SYS_STATISTIC = 60;
    public static final int STATISTIC_MAX_INDEX = 60;
    
    public static final int getExtMaxIndex()
    {
        return 
        EXT_MAX_INDEX;
    }
    
    public static final int getExtMinIndex()
    {
        return 
        EXT_MIN_INDEX;
    }
    
    public static final int getStatisticMaxIndex()
    {
       return 
        STATISTIC_MAX_INDEX;
    }
    
    public static final int getStatisticMinIndex()
    {
        return 
        STATISTIC_MIN_INDEX;
    }
	
	////////业务表单权限设置///////
	public static final int BT_DATA_VIEW = 0;
	public static final int BT_DATA_FILL = 1;
	public static final int BT_DATA_EDIT = 2;

	
	/**
	 * 关联组件
	 */
	public static int CONTENT_LINK_LIST = 13;
	public static int CONTENT_LINK_ADD = 13;
	public static int CONTENT_LINK_DETAIL = 13;
	public static int CONTENT_LINK_EDIT = 13;
	public static int CONTENT_LINK_DELETE = 13;
	
	/**
	 * 区域管理
	 */
	public static int REGION_LIST = 48;
	public static int REGION_ADD = 48;
	public static int REGION_DETAIL = 48;
	public static int REGION_EDIT = 48;
	public static int REGION_DELETE = 48;
	
	/** 仅仅浏览权限，没有编辑权限和预览权等 */
	public static final long VALUE_ONLY_BROWSER = (long)Math.pow(2,14);
	
	/** 该权限在不存在的情况下的权限值 */
	public static final long RIGHTVALUE_WHEN_NOT_EXISTS = -1L;
	
	/** 不可对栏目进行操作的权限 */
	public static final int[] NOT_OPER_CHNL = {CHNL_ADD,CHNL_PREVIEW,CHNL_PUB_ALL,CHNL_PUB_INC,CHNL_RECYCLE,CHNL_EXTEND,DOC_PUBLISH};
	
	/**
	 * Prints NOT_OPER_CHNL, which resolves to [11, 15, 16, 17, 18, 19, 39].
	 */
	public static void main( String args[] ){
		System.out.println("not oper:" + Arrays.toString(NOT_OPER_CHNL));
	}
	
	/**
	 * Also not final; it resolves to {41, 45, 42, 43}.
	 */
	public static int[] SET_FLOW_EMPLOY_RIGHTS = {FLOW_ADD,FLOW_IMPORT,FLOW_EDIT,FLOW_DEL};
    
    /**
     * Cache filled by makeRemoveRightsOnFlow; it stays null until getRemoveRightIndexs is first
     * called.
     */
    private static int[] s_pRemoveRightIndexs = null;
	/**
	 * 依据Workflow的定义，返回相应的删除关联关系的栏目的权限
	 * @return 权限索引数组
	 */
	public static int[] getRemoveRightIndexs()
	{
		// The unlocked null test skips the lock once the array exists. The synchronized builder
		// tests again, so a second thread that arrives during the build returns without
		// rebuilding. Every caller receives the same array object.
		if( s_pRemoveRightIndexs == null)
		{
			makeRemoveRightsOnFlow();
		}
		return s_pRemoveRightIndexs;
	}
	
	/**
	 * 依据Workflow的定义，生成所关联的权限(含权限本身及其相似权限)
	 */
	private static synchronized void makeRemoveRightsOnFlow()
	{
		if( s_pRemoveRightIndexs != null)
		{
			return;
		}
		// The base rights resolve to {32, 33, 39, 35, 36, 37, 33}. DOC_MOVE equals DOC_DEL, so 33
		// appears twice and both copies are kept.
		int[] aRemoveRightIndexs = {DOC_EDIT,DOC_DEL,DOC_PUBLISH,DOC_NEWEDIT,DOC_AGAIN,DOC_SIGN,DOC_MOVE};
		// Marks which similar indexes were found, one entry per index from 0 to 63. Each index
		// returned by getSimilarIndexs must therefore be below 64, and it is recorded once however
		// many rights list it.
		int[] aTmp = new int[64];
		RightConfigServer rcs = RightConfigServer.getInstance();
		for( int i = 0; i < aRemoveRightIndexs.length; i++ )
		{
			int[] pChilds = rcs.getSimilarIndexs(aRemoveRightIndexs[i]);
			for( int j = 0; j < pChilds.length; j++ )
			{
				int iChild = pChilds[j];
				// A 0 entry ends the list, so any entries after it are ignored and index 0 is
				// never marked.
				if( iChild == 0 )
				{
					break;
				}
				aTmp[iChild] = 1;
			}
		}
		
		// Counts the seven base rights plus each distinct marked index, so the result is sized
		// exactly.
		int nRightNums = aRemoveRightIndexs.length;
		for( int i = 0; i < aTmp.length; i++ )
		{
			if( aTmp[i] == 1 )
			{
				nRightNums++;
			}
		}
		
		int[] aRights = new int[nRightNums];
		System.arraycopy(aRemoveRightIndexs,0, aRights, 0, aRemoveRightIndexs.length);
		int nRightIndexNow = aRemoveRightIndexs.length;
		// Appends the marked indexes in ascending order after the base rights. Example: if the
		// list for 32 is {32, 50, 0} and every other list is {0}, the result is {32, 33, 39, 35,
		// 36, 37, 33, 32, 50}.
		for( int i = 0; i < aTmp.length; i++ )
		{
			if( aTmp[i] == 1 )
			{
				aRights[nRightIndexNow++] = i;
			}
		}
		
		s_pRemoveRightIndexs = aRights;
	}
}
