package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.PinyinHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 *	类名：Source <br>
 *	功能：文档来源对象 <br>
 *	对应的数据表：<code>WCMSOURCE</code>
 */
public class Source extends CMSObj
{
	/**
	 * 构造函数<br>
	 * 功能: 生成对象实例
	 */
	public Source()
	{
		super();
	}

	public static final int OBJ_TYPE=608;

	/**
	 * 本类对应数据表名称
	 */
	public static final String DB_TABLE_NAME="WCMSOURCE";

	/**
	 * 本类对应数据表主键名称
	 */
	public static final String DB_ID_NAME="SOURCEID";

  //成员函数

	/**
	 * 功能: 返回数据库表名称
	 * @return  String 对应数据库表名称
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 功能: 返回对应数据库表ID字符串
	 * @return  数据库表ID字符串
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 功能: 返回对象类型
	 * @return 对象类型
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	//以下为辅助函数

	/**
	 * 功能: 返回Name
	 * @return  String 对应Name
	 */
	public String getName()
	{
		return( (String)getProperty("SRCNAME") );
	}

	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setName(String NewValue)  throws WCMException
	{
		return( setProperty("SRCNAME",NewValue) );
	}	

	/**
	 * 功能: 返回Desc
	 * @return  String 对应Desc
	 */
	public String getDesc()
	{
		return( (String)getProperty("SRCDESC") );
	}

	/**
	 * Set Property Value
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setDesc(String NewValue)  throws WCMException
	{
		return( setProperty("SRCDESC",NewValue) );
	}
	/**
	 * 功能: 返回Link
	 * @return  String 对应Link
	 */
	public String getLink()
	{
		return( (String)getProperty("SRCLINK") );
	}

	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setLink(String NewValue)  throws WCMException
	{
		return( setProperty("SRCLINK",NewValue) );
	}	

	/**
	 * 功能: 返回SecurityId
	 * @return  int 对应SecurityId
	 */
	public int getSecurityId()
	{
		return( getPropertyAsInt("SECURITY",0) );
	}

	/**
	 * 功能: 返回Security信息
	 * @return  Security 对应Security
	 */
	public Security getSecurity() throws WCMException
	{
		return( Security.findById( getSecurityId()) );
	}

	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setSecurity(int NewValue)  throws WCMException
	{
		return( setProperty("SECURITY",NewValue) );
	}	

	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 安全对象无效或修改失败时抛出异常
	 */
	public boolean setSecurity(Security objSecurity)  throws WCMException
	{
		if(objSecurity==null || !objSecurity.isValidInstance())
			throw new WCMException(10,
			I18NMessage.get(Source.class, "Source.label1", "无效的安全对象（Source.setSecurity）") );

		return( setSecurity(objSecurity.getId()) );
	}
	
	/**
	 * 功能: 返回Price
	 * @return  int 对应Price
	 */
	public int getPrice()
	{
		return( getPropertyAsInt("PRICE",0) );
	}

	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setPrice(int NewValue)  throws WCMException
	{
		return( setProperty("PRICE",NewValue) );
	}	

	/**
	 * 功能: 返回Attribute
	 * @return  String 对应Attribute
	 */
	public String getAttribute()
	{
		return( (String)getProperty("ATTRIBUTE") );
	}

	/**
	 * Set Property Value 
	 * 功能：设置属性值 <br>
	 * @exception 修改失败时抛出异常
	 */
	public boolean setAttribute(String NewValue)  throws WCMException
	{
		return( setProperty("ATTRIBUTE",NewValue) );
	}	

	/**
	 * 返回来源类型
	 * @return 来源类型
	 */
	public String getType() {
		return((String)getProperty("SRCTYPE"));
	}
	/**
	 * 设置来源类型
	 * @param NewValue
	 * @throws WCMException
	 */
	public boolean setType(String NewValue) throws WCMException
	{
		return setProperty("SRCTYPE",NewValue);
	}
	/**
	 * 检测名称重复时是否限定在同一站点内
	 */
	private boolean m_bCheckedSiteId=false;
	public void setCheckedSiteId(boolean bChecked){
		this.m_bCheckedSiteId=bChecked;
	}

	/**
	 * 功能：检测数据的有效性 <br>
	 * 包括对Name的检验以及名称是否重复，并自动设置Desc和排序
	 * @return 数据有效返回true
	 * @exception 数据非法时抛出异常
	 */
	public boolean isValid() throws WCMException
	{
		String sName = null;
		int nSiteId=0;
		if( isAddMode() )
		{
			sName = (String)getAllProperty().get("SRCNAME");
			if( sName==null )
				throw new WCMException(1106,
				I18NMessage.get(Source.class, "Source.label2", "属性Name没有设置(Source.isValid)") );
			nSiteId=this.getPropertyAsInt("SiteId",0);
		}
		else if( isModified() )
		{
			sName = (String)getNewProperty("SRCNAME");
			// On update a changed SiteId is used; otherwise the stored SiteId applies.
			nSiteId=this.getNewPropertyAsInt("SiteId",this.getPropertyAsInt("SiteId",0));

		}
		else
		{
			throw new WCMException(1107,
			I18NMessage.get(Source.class, "Source.label3", "对象属性没有更改(Source.isValid)") );
		}

		//自动设置Desc
		autoSetDesc();

		if( sName!=null)
		{
			// Names are unique across the whole table unless setCheckedSiteId(true) was called and
			// a positive SiteId is known, in which case the check is limited to that site.
			String strWhere = " SrcName='"+ CMyString.filterForSQL(sName) +"'";
			if(!isAddMode())
			strWhere += " and "+ getIdFieldName() + "<>" + getId();
			if (m_bCheckedSiteId && nSiteId>0)
				strWhere+=" AND SiteId="+nSiteId;
			if(checkExists(strWhere))
			{
				throw new WCMException(1108,
				I18NMessage.get(Source.class, "Source.label4", "稿源名称已经存在（Source.isValid）") );
			}
		}
		// Reordering runs last, after all validation has passed, because it issues an UPDATE
		// straight to the database.
		changeOrder();
		return(true);
	}

	/**
	 * 功能：将对象映象入库（增加）
	 * @param  user 当前用户
	 * @exception 失败时抛出异常
	 */
	public void insert(User user) throws WCMException
	{
		if( !isAddMode() ) return;
		if( getAllProperty()==null ) return;

		setCrTime();
		
		super.insert(user);
	}

	// 以下为中文显示的拼音代码
	static Hashtable hCharName=null;
	
	/**
	 * 功能：设置拼音定义表文件位置 <br>
	 * @param   strFileName 拼音定义表所在文件位置
	 * @exception 失败时抛出异常
	 */
	public static void loadFirstLetter(String strFileName) throws WCMException
	{
		// Reloading clears the existing table so entries from an earlier file do not survive.
		if(hCharName==null)
			hCharName = new Hashtable(300);
		else
			hCharName.clear();

		String strBuffer;
		FileReader f = null;
		FileInputStream fi = null;
		BufferedReader fo = null;
		try
		{
			fi = new FileInputStream(strFileName);
			fo =new BufferedReader(new InputStreamReader(fi,CMyString.FILE_WRITING_ENCODING));

			while ( (strBuffer=fo.readLine()) != null )
			{
				strBuffer = strBuffer.trim();
				// Each useful line is a character followed by its ASCII initial, for example a
				// line whose second character is 'g' maps its first character to "G"; shorter
				// lines and lines whose second character is not ASCII are skipped.
				if(strBuffer.length()<2)continue;
				if( ((int)(strBuffer.charAt(1)))>127 ) continue;
				String strChar = strBuffer.substring(0,1);
				// The first mapping seen for a character wins; later lines for the same character
				// are ignored.
				if(!hCharName.containsKey(strChar))
					hCharName.put( strChar,
														strBuffer.substring(1,2).toUpperCase());
			}
		}
		catch(FileNotFoundException e)
		{
			throw new WCMException(55,
			I18NMessage.get(Source.class, "Source.label5", "要读取的拼音配置文件没有找到(CMyString.getFirstLetter)"), e );
		}
		catch(IOException e)
		{
			throw new WCMException(53,
			I18NMessage.get(Source.class, "Source.label6", "读拼音配置文件件时错误(CMyString.getFirstLetter)"), e );
		}
		finally
		{
			if (fo != null) try{ fo.close(); } catch(Exception e2) {}
			if (fi != null) try{ fi.close(); } catch(Exception e2) {}
			if (f != null) try{ f.close(); } catch(Exception e2) {}
		}
	}

	/**
	 * 功能：根据字符串中第一个汉字得到拼音首字母 <br>
	 * @param   strFileName 拼音定义表所在文件位置
	 * @param   str 要获得首字符的字符串
	 * @return   str第一个字符为汉字时返回拼音首字母
	 *           str第一个字符不为汉字时返回原字符串第一个字符
	 * @exception 失败时抛出异常
	 */
	public static String getFirstLetter(String strFileName, String str)
		throws WCMException
	{
		if((str == null) || (str.length()==0))
		  return str;
		String s=str.substring(0,1);   // 取第1个字符

		char c=s.charAt(0);    // 判断c是否为汉字
		// ASCII first characters are returned unchanged, without loading the table.
		if(c <= 127)  return s;
		if(hCharName==null)
			loadFirstLetter(strFileName);
		// Returns null when the character has no entry in the table.
		return((String)hCharName.get(s.toUpperCase()));
	}

	/**
	 * 功能：根据ID获取Source对象实例 <br>
	 * @param  Id 要获取对象ID
	 * @return 返回Source对象，ID不大于0时返回null
	 * @exception 失败时抛出异常
	 */
	public static final Source findById( int Id ) throws WCMException
	{
		if( Id<=0 ) return(null);
		return( (Source) BaseObj.findById( Source.class, Id ) );
	}

	/**
	 * 功能：创建一个新的Source对象 <br>
	 * 调用者应该调用insert存入数据库。建新对象并不先存入数据库
	 * @return 返回Source对象
	 * @exception 失败时抛出异常
	 */
	public static final Source createNewInstance() throws WCMException
	{
		return( (Source) BaseObj.createNewInstance( Source.class) );
	}

	/**
	 * 功能：根据关键字取得来源对象 <br>
	 * @param   key 来源对象的关键字
	 * @return 返回对象
	 * @exception 失败时抛出异常
	 */
	public static final Source findByKey( Object key )
		throws WCMException
	{
		return( (Source) BaseObj.findByKey( Source.class, key ) );
	}

	/**
	 * 功能：自动设置Desc值
	 */
	private void autoSetDesc() throws WCMException{
		//如果Desc为空，则用来源名称作为Desc。
		//Desc首字符为中文时，在前面加上拼音首字母和'--'。
		String strDesc=getDesc();
		// A pending change takes priority over the stored value, since the stored desc is not yet
		// updated during validation.
		if(isChangeProperty("SRCDESC"))
			strDesc = getNewPropertyAsString("SRCDESC");

		if(CMyString.isEmpty(strDesc)){
			strDesc = getName();
			if(isChangeProperty("SRCNAME"))
				strDesc = getNewPropertyAsString("SRCNAME");
			this.setDesc(strDesc);
		}
		// Skipped when the name is also empty, so charAt(0) is never read from an empty string.
		if(!CMyString.isEmpty(strDesc) && strDesc.charAt(0)>127){
			// The initial is prepended on every validation that reaches here, so a desc that
			// already begins with a non-ASCII character gains a further prefix each time.
			String strPinYin=PinyinHelper.getFirstLetter(strDesc,false);
			this.setDesc(strPinYin+"--"+strDesc);
		}
	}

	//排序
	/**
	 * 功能：取得Source order信息
	 */
	public int getOrder()
	{
		// -1 means no order was given; changeOrder then places the record at the end.
		return( getPropertyAsInt("SOURCEORDER",-1) );
	}
	/**
	 * 设置属性值
	 */
	public boolean setOrder(int newValue) throws WCMException
	{
		return( setProperty("SOURCEORDER", newValue) );
	}

	/**
	 * 功能：增加或改变order时自动改变其他order
	 */
	private void changeOrder() throws WCMException
	{
		int nNewOrder = 0;
		//需要改成新order的范围
		int nFromOrder = 0;
		int nToOrder = 0;
		//Delta
		int nDelta = 0;

		//新增时处理
		if(isAddMode())
		{
			// A new record with no order goes after the current maximum, for example after order 7
			// it becomes 8; a given order shifts every record from that order up to the maximum by
			// one.
			nNewOrder = getOrder();
			int nMaxOrder = getMaxOrder();
			if(nNewOrder==-1)
			{
				//如果新增order = 默认:则新增的order为maxorder+1
				nNewOrder = nMaxOrder + 1;
			}
			else
			{
				//如果新增order=其他:则把require的都+1
				nDelta = 1;
				nFromOrder = nNewOrder;
				nToOrder = nMaxOrder;
			}
		}
		else
		{
			if(!isChangeProperty("SOURCEORDER")) return;

			//得到新order
			nNewOrder =  getNewPropertyAsInt("SOURCEORDER",-1);
			// -1 on update means move to the bottom: records below the old position move up one
			// and this record takes the old maximum.
			if(nNewOrder==-1)
			{
				int nMaxOrder = getMaxOrder();
				//移到最底部
				if(nMaxOrder==getOrder())
				{
					//新老order都是最大,跳出
					nNewOrder = getOrder();
				}
				else
				{
					//都-1
					nDelta = -1;
					nFromOrder = getOrder()+1;
					nToOrder = nMaxOrder; //包括最大值
					nNewOrder = nMaxOrder;
				}
			}
			else
			{
				//如果是插入新的order..
				if(nNewOrder>getOrder())
				{
					// Moving down from 2 to 5 becomes 4, because the records 3..4 each move up one
					// to fill the gap at 2.
					--nNewOrder;
					//如果老的order小于新order,把老order+1到新order的所有都-1
					nDelta = -1;
					nFromOrder = getOrder()+1;
					nToOrder = nNewOrder; //包括最新值
				}
				else
				{
					//如果老的order大于新order,把新order到老order- 的所有都+1
					nDelta = 1;
					// Moving up from 5 to 2 shifts records 2..4 down one, and this record takes 2.
					nFromOrder = nNewOrder;
					nToOrder = getOrder()-1; //不包括老值
				}
			}
		}

		//形成where语句
		String sWhere = "SOURCEORDER"+">="+nFromOrder+" AND "+"SOURCEORDER"+" <= "+ nToOrder;
		String sql = "UPDATE "+DB_TABLE_NAME+
					" SET "+"SOURCEORDER"+" = "+"SOURCEORDER"+"+("+nDelta+")"+
				" WHERE "+sWhere;

		//将受影响的记录读入内存
		WCMFilter filter = new WCMFilter("",sWhere,"SOURCEORDER"+" desc");
		// The affected rows are loaded before the UPDATE so their in-memory copies can be brought
		// in line with the new values afterwards.
		Sources objSources = Sources.openWCMObjs(null, filter);

		//执行更新
		DBManager.getDBManager().sqlExecuteUpdate( sql );

		//刷新内存order
		for(int i=0;i<objSources.size();i++)
		{
			Source objSource = (Source) objSources.getAt(i);
			if(objSource==null) continue;
			// The cached order is adjusted by the same delta the SQL applied, so it does not go
			// stale.
			objSource.refreshProperty("SOURCEORDER",objSource.getOrder()+nDelta);
		}
		//设置自身order值
		this.setOrder(nNewOrder);
	}

	/**
	 * 取得最大ORDER
	 */
	private synchronized int getMaxOrder() throws WCMException
	{
		// The maximum is taken over the whole table, not per site.
		StringBuffer sbSQL =new StringBuffer("SELECT max("+"SOURCEORDER"+") FROM ");
		sbSQL.append(Source.DB_TABLE_NAME);
		return( DBManager.getDBManager().sqlExecuteIntQuery(sbSQL.toString()) );
	}

	//DIRECTION目前不使用。
	private static final int DIRECTION_MOVE_FORWARD = 1;
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;

	/** 用于测试的主函数 */
	public static void main(String args[])
	{
		String strFile = "d:\\winpy2000.txt";
		try{
			// 准备初始化拼音表，记录当前系统时间
			long lTime = System.currentTimeMillis();

			// 初始化拼音表
			Source.loadFirstLetter(strFile);

			// 计算初始化所用时间
			long lTimeInit = System.currentTimeMillis();
			System.out.println(I18NMessage.get(Source.class, "Source.label8", "初始化所用时间为:[") + (lTimeInit - lTime)
					+ I18NMessage.get(Source.class, "Source.label9", "]毫秒"));

			// 查询字符串并记录当前系统时间
			long lTimeLast = System.currentTimeMillis();

			System.out.println(Source.getFirstLetter(strFile,I18NMessage.get(Source.class, "Source.label10", "铁")));
			System.out.println(Source.getFirstLetter(strFile,I18NMessage.get(Source.class, "Source.label11", "国")));
			System.out.println(Source.getFirstLetter(strFile,I18NMessage.get(Source.class, "Source.label12", "人")));

			// 计算查询所用时间
			long lTimeQuery = System.currentTimeMillis();
			System.out.println(I18NMessage.get(Source.class, "Source.label13", "查询所用时间为:[") + (lTimeQuery - lTimeLast)
					+ I18NMessage.get(Source.class, "Source.label9", "]毫秒"));
		}
		catch(Exception e){
			System.out.println(I18NMessage.get(Source.class, "Source.label14", "＝＝＝＝＝装载汉语拼音失败！＝＝＝＝＝＝＝"));
			e.printStackTrace();
		}
	}
}
