/*
 * Models one advertisement position as a persistent CMS object, with each column kept in the
 * inherited property map and read or written through typed getters and setters. isValid decides
 * whether the object may be saved, and insert fills absent numeric columns with 0 before the
 * inherited insert. The two ChnlInit overloads seed a new channel or site with numbered positions,
 * adding each one through an ADPoss collection and saving it. Positions link to ad files through
 * the XWCMADFilePos table: getADFiles and getCurrADFiles query it, and delete clears it before the
 * row itself is removed.
 */
package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
*
* ADPos表示一个广告位置，位置按照顺序在各个页面出现
* <br> 在页面上只能提供给用户选择什么类型广告在一个个确定的位置上
*/
public class ADPos extends CMSObj
{
	public static final int OBJ_TYPE = 2026;

	public static final String DB_TABLE_NAME = "XWCMADPOS";
	public static final String DB_ID_NAME = "ADPOSID";

	/**
	 * Mutable statics that set the loop counts in ChnlInit, so a channel gets outline positions
	 * numbered 1 to 5 and detail positions numbered 1 to 3. Changing them at runtime changes every
	 * later initialisation.
	 */
	public static int MAX_OUTLINE_NUM = 5; //每个频道的最大概览广告位置数,数据库得初始化对应
	public static int MAX_DETAIL_NUM = 3;//每个频道的最大细览广告位置数,数据库得初始化应

	//首页或者某个频道广告位置
	public static boolean ISSITE = false;//是否是首页广告位置
	/**
	 * PCLASS codes as ChnlInit writes them: 0 for site home-page positions, 1 for outline and 2
	 * for detail.
	 */
	public static int WEN_INDEX_PCLASS = 0;
	public static int WEB_OUTLINE_PCLASS = 1;
	public static int DEL_DETAIL_PCLASS = 2;

//public method
	public String getDbTableName()
	{ return DB_TABLE_NAME;}

	public String getIdFieldName()
	{ return DB_ID_NAME;}


	public int getWCMType()
	{ return OBJ_TYPE;}

	//该广告位置所属频道的id,对应ADPos的PCHNLID，首页广告位置则为网站的ID
	public int getPChnlId()
	{ return getPropertyAsInt("PCHNLID", 0);}

	public boolean setPChnlId(int iVal) throws WCMException
	{ return setProperty("PCHNLID", iVal);}

	//该广告位置所属的频道名称，对应频道表ADPos的PCHNLNAME
	public String getPChnlName()
	{ return getPropertyAsString("PCHNLNAME");}

	public boolean setPChnlName(String sVal) throws WCMException
	{ return setProperty("PCHNLNAME", sVal);}

	//该广告位置的宽度
	public int getPWidth()
	{ return getPropertyAsInt("PWIDTH", 0);}

	public boolean setPWidth(int iVal) throws WCMException
	{ return setProperty("PWIDTH", iVal);}

	//该广告位置的高度
	public int getPHeight()
	{ return getPropertyAsInt("PHEIGHT", 0);}

	public boolean setPHeight(int iVal) throws WCMException
	{ return setProperty("PHEIGHT", iVal);}

	//广告位置的类型（非图片，图片等），对应ADPos的PTYPE
	public int getPType() {
        return getPropertyAsInt("PTYPE", 0);
    }

	public boolean setPType(int iVal) throws WCMException
	{ return setProperty("PTYPE", iVal);}

	//该广告位置的样式（如概览，细览，首页等），对应ADPos的PSTYLE
	public String getPStyle()
	{ return getPropertyAsString("PSTYLE");}

	public boolean setPStyle(String sVal) throws WCMException
	{ return setProperty("PSTYLE", sVal);}

	//该广告位置的属性（如固定ID，动态生成的等），对应ADPos的PATTRIBUTE
	public String getPAttribute()
	{ return getPropertyAsString("PATTRIBUTE");}

	public boolean setPAttribute(String sVal) throws WCMException
	{ return setProperty("PATTRIBUTE", sVal);}

	//该广告位置在频道中的位置号，对应ADPos的PNO
	public int getPNo()
	{ return getPropertyAsInt("PNO", 0);}

	public boolean setPNo(int iVal) throws WCMException
	{ return setProperty("PNO", iVal);}

	//该广告位置的描述，对应ADPos的PDESC
	public String getPDesc()
	{ return getPropertyAsString("PDESC");}

	public boolean setPDesc(String sVal) throws WCMException
	{ return setProperty("PDESC", sVal);}

	//该广告位置在相应的状态下应该显示的广告数，对应ADPos的PNUM，如细览状态和概览状态
	public int getPNum()
	{ return getPropertyAsInt("PNUM", 0);}

	public boolean setPNum(int iVal) throws WCMException
	{ return setProperty("PNUM", iVal);}

	//该广告位置的价格，包月等，对应ADPos的PPRICE
	public int getPPrice()
	{ return getPropertyAsInt("PPRICE", 0);}

	public boolean setPPrice(int iVal) throws WCMException
	{ return setProperty("PPRICE", iVal);}

	//该广告位置的类别（概览，细览，首页等），对应ADPos的PCLASS
	public int getPClass()
	{ return getPropertyAsInt("PCLASS", 0);}

	public boolean setPClass(int iVal) throws WCMException
	{ return setProperty("PCLASS", iVal);}

    /**
     * @see com.calbedor.infra.persistent.BaseObj.isValid()
     */
    public boolean isValid() throws WCMException
	{
		if(isAddMode())
		{
			// Reads the raw property map, so only a name that was never set fails here. In edit
			// mode, an object with no changed property is refused with code 1107.
			Object uval = getAllProperty().get("PCHNLNAME");
			if(uval == null)
				//属性PChnlName没有设置(ADPos.isValid)
				throw new WCMException(1106, 
					I18NMessage.get(ADPos.class, "ADPos.label1", "属性PChnlName没有设置(ADPos.isValid)"));
		}
		else
		{
			if ( !isModified())
				//对象属性没有更改
				throw new WCMException(1107, 
					I18NMessage.get(ADPos.class, "ADPos.label2", "对象属性没有更改(ADPos.isValid)"));
		}
		return true;
	}

	/**
	*  插入ADPos对象字段，
	*/
	public void insert(com.calbedor.cms.auth.persistent.User loginUser) throws WCMException
	{
		// Does nothing unless the object is new and has a property map, so a call on a loaded
		// object neither inserts nor throws. Only absent keys get 0, and PNUM, PCLASS and the
		// string columns stay unset.
		if(isAddMode() && getAllProperty()!=null)
		{
			if(getAllProperty().get("PCHNLID")==null)
				setPChnlId(0);

			if(getAllProperty().get("PWIDTH")==null)
				setPWidth(0);

			if(getAllProperty().get("PHEIGHT")==null)
				setPHeight(0);

			if(getAllProperty().get("PTYPE")==null)
				setPType(0);

			if(getAllProperty().get("PNO")==null)
				setPNo(0);

			if(getAllProperty().get("PPRICE")==null)
				setPPrice(0);

			super.insert(loginUser);
		}
    }

	/**
     * 在新增频道初始化频道广告位，广告位采用5个概览，3个细览的设置
     */
    public void ChnlInit(Channel channel,User loginUser)  throws WCMException
    {
		ADPos adpos = null;
		ADPoss adposs = null;
		try
		{	
			// Each position is filled and then written by update before the next addNew, so each
			// loop pass saves one row.
			adposs = new ADPoss(loginUser);
			for(int i=0;i<MAX_OUTLINE_NUM;i++)
			{
				adpos = (ADPos)adposs.addNew();
				adpos.setPChnlId(channel.getId());
				adpos.setPChnlName(channel.getName());
				adpos.setPWidth(468);
				adpos.setPHeight(60);
				adpos.setPPrice(0);
				// Outline rows get class 1 and type 0, and detail rows get class 2 and type 1. PNo
				// restarts at 1 in each loop, so numbers are unique only within one channel and
				// class.
				adpos.setPClass(1);
				adpos.setPStyle(I18NMessage.get(ADPos.class, "ADPos.label3", "概览"));
				adpos.setPNo(i+1);
				adpos.setPNum(0);
				adpos.setPType(0);
				adposs.update();
			}
			for(int j=0;j<MAX_DETAIL_NUM;j++)
			{
				adpos = (ADPos)adposs.addNew();
				adpos.setPChnlId(channel.getId());
				adpos.setPChnlName(channel.getName());
				adpos.setPWidth(468);
				adpos.setPHeight(60);
				adpos.setPPrice(0);
				adpos.setPClass(2);
				adpos.setPStyle(I18NMessage.get(ADPos.class, "ADPos.label4", "细览"));
				adpos.setPNo(j+1);
				adpos.setPNum(0);
				adpos.setPType(1);
				adposs.update();
			}
			adposs.clear();
		}
		catch(Exception e)
		{
			// Any exception, including a WCMException from a setter or update, is caught here and
			// only printed, so the caller is not told that initialisation stopped.
			System.out.println("err in inital channel adposs!");
		}
    }

	public void ChnlInit(WebSite site,User loginUser)  throws WCMException
    {
		ADPos adpos = null;
		ADPoss adposs = null;
		try
		{
			adposs = new ADPoss(loginUser);
			for(int i=0;i<MAX_OUTLINE_NUM;i++)
			{
				adpos = (ADPos)adposs.addNew();
				// For a site, PCHNLID holds the site ID and PSTYLE holds the localized home label
				// that getWebObj later tests.
				adpos.setPChnlId(site.getId());
				adpos.setPChnlName(site.getName());
				adpos.setPWidth(468);
				adpos.setPHeight(60);
				adpos.setPPrice(0);
				adpos.setPClass(0);
				//首页
				adpos.setPStyle(I18NMessage.get(ADPos.class, "ADPos.label5", "首页"));
				adpos.setPNo(i+1);
				adpos.setPNum(0);
				adpos.setPType(1);
				adposs.update();
			}
			adposs.clear();
		}
		catch(Exception e)
		{
			System.out.println("err in inital site adposs!");
		}
    }
	/**
    *  获取广告位置对象所在的网站或者频道的对象
    */
    public CMSObj getWebObj() throws WCMException
	{
        //首页广告位置对应WebSite,其余对应Channel
        CMSObj obj = null;
        // A position counts as home-page only if its PSTYLE equals the label from the same I18N
        // lookup that ChnlInit(WebSite, User) wrote. Any other style resolves the ID as a channel.
        int channelid=getPChnlId();
		//是否在首页上
		if(getPStyle().equals(I18NMessage.get(ADPos.class, "ADPos.label5", "首页")))
			obj = WebSite.findById(channelid);
		else
			obj = Channel.findById(channelid);
		return obj;
	}    

    /**
     * 获取广告位置对象所在的所有广告文件，包括过期的和不过期的
     * @return
     */
    public ADFiles getADFiles() throws WCMException
	{
        ADFiles objs = null;
		objs = new ADFiles(User.getSystem());
		// Finds files through the link table by this position's ID, opened as the system user
		// whoever calls.
		String condition = "(ADFILEID IN (SELECT DISTINCT ADFILEID FROM XWCMADFILEPOS WHERE (ADPOSID = "+getId()+")))";
		objs.open(new WCMFilter("", condition, ""));
	    return objs;
	}

	/**
     * 获取广告位置对象所在的没有过期的广告文件
     * @return
     */
    public ADFiles getCurrADFiles() throws WCMException
	{
        ADFiles objs = null;
		objs = new ADFiles(User.getSystem());
		// Same query, with link rows also restricted to those whose ADEND is later than the
		// database's current time.
		String condition = "(ADFILEID  IN (SELECT DISTINCT ADFILEID FROM XWCMADFILEPOS WHERE (ADPOSID = "+getId()+") " +
        		"AND (ADEND > GETDATE())))";
		objs.open(new WCMFilter("", condition, ""));
	    return objs;
	}
	 /**
     * 重载了删除广告位置
     */
     public int delete(User loginUser) throws WCMException {
         try {
             String strSql = "";
             strSql
                     = "delete XWCMADFilePos where "
                     + " ADPOSID"
                     + "="
                     + getId();
             // Link rows go first, then super.delete removes the position. If the link delete
             // throws, the error is wrapped with code 1000 and the position is kept.
             super.getDBManager().sqlExecuteUpdate(strSql);
         }
         catch (Exception ex) {
             //删除用户个性化定制的频道失败（Channel.delete）
             throw new WCMException(
                 1000,
                 "删除用户个性化定制的频道失败（Channel.delete）",
                 ex);
         }
         return super.delete(loginUser);
     }

}
