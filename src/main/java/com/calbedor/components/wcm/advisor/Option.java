/*
 * Persists an advisor option row in XWCMOPTION and keeps option positions (AORDER) in the same
 * GROUPID free of duplicates and gaps. Getters and setters read and stage column values. isValid
 * checks the required fields, copies STEPID from the owning OptionGroup, removes a replaced
 * picture file, and then calls changeOrder. changeOrder shifts sibling rows with a direct UPDATE
 * and then stages this object's new position. Deleting an option first removes its picture file.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

public class Option extends CMSObj {
	// 数据表名称
	public static final String DB_TABLE_NAME = "XWCMOPTION";

	// 主键字段名称
	public static final String DB_ID_NAME = "OPTIONID";

	// 类型常量
	public static final int OBJ_TYPE = 1705862168;
	
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	// 业务对象   对应的WCMType
	public int getWCMType() {
		return OBJ_TYPE;
	}    

    /**
     * The value changeOrder's UPDATE adds to the AORDER of each sibling row in its range; 0 leaves
     * those rows unchanged.
     */
    private static final int DIRECTION_MOVE_FORWARD = 1; // 其他记录排序序号加1
    private static final int DIRECTION_MOVE_BACK = -1; // 其他记录排序序号减1
    private static final int DIRECTION_MOVE_NO = 0; // 不移动
    
    /**
     * 属性OptionName，选项的名称
     */
	public String getOptionName()
	{
		return getPropertyAsString("OPTIONNAME");
	}

	public boolean setOptionName(String sOptionName) throws WCMException
	{
		return setProperty("OPTIONNAME",sOptionName);
	}

    /**
     * 属性OptionDesc，选项的描述
     */
	public String getOptionDesc()
	{
		return getPropertyAsString("OPTIONDESC");
	}

	public boolean setOptionDesc(String sOptionDesc) throws WCMException
	{
		return setProperty("OPTIONDESC",sOptionDesc);
	}

    /**
     * 属性PicFileName，配图的文件名
     */
	public String getPicFileName()
	{
		return getPropertyAsString("PICTRUE");
	}

	public boolean setPicFileName(String sPicFileName) throws WCMException
	{
		return setProperty("PICTRUE",sPicFileName);
	}

	/**
     * 属性LastOptions，要跳转的下一选项的ID，用“，”分隔
	 */
	public String getLastOptions()
	{
		return getPropertyAsString("LASTOPTIONS");
	}

	public boolean setLastOptions(String sLastOptions) throws WCMException
	{
		return setProperty("LASTOPTIONS",sLastOptions);
	}

	/**
     * 属性SearchCondition，搜索的条件
	 */
	public String getSearchCondition()
	{
		return getPropertyAsString("SEARCHCONDITION");
	}

	public boolean setSearchCondition(String sSearchCondition) throws WCMException
	{
		return setProperty("SEARCHCONDITION",sSearchCondition);
	}

	/**
     * 属性NotAllowedSelectOptions，不允许和此选项一起选的选项（跳转的其它分支，用“,”分隔）
	 */
	public String getNotAllowedSelectOptions()
	{
		return getPropertyAsString("NOTALLOWEDSELECTOPTIONS");
	}

	public boolean setNotAllowedSelectOptions(String sNotAllowedSelectOptions) throws WCMException
	{
		return setProperty("NOTALLOWEDSELECTOPTIONS",sNotAllowedSelectOptions);
	}

	/**
     * 属性GroupId，所属条件组的ID
	 */
	public int getGroupId()
	{
		return getPropertyAsInt("GROUPID",0);
	}

	public boolean setGroupId(int nGroupId) throws WCMException
	{
		return setProperty("GROUPID",nGroupId);
	}

	/**
     * 属性StepId，选项对应的步骤的ID
	 */
	public int getStepId()
	{
		return getPropertyAsInt("STEPID",0);
	}

	public boolean setStepId(int nStepId) throws WCMException
	{
		return setProperty("STEPID",nStepId);
	}

	/**
     * 属性AOrder，排序的序号，-1代表最后面
	 */
	public int getOrder()
	{
		return getPropertyAsInt("AORDER",0);
	}

	public boolean setOrder(int nOrder) throws WCMException
	{
		return setProperty("AORDER",nOrder);
	}

	/**
	 * This is not a pure check. In add mode it throws 1106 when OPTIONNAME or GROUPID is missing,
	 * and in edit mode it throws 1107 when nothing changed. It then may delete the old picture
	 * file, set STEPID and reorder siblings in the database.
	 */
	public boolean isValid() throws WCMException
	{
		int nGroupId = 0 ;
		//添加操作必须含有属性
		if (isAddMode())
		{
			if (getProperty("OPTIONNAME") == null)
				throw new WCMException(1106,
		            I18NMessage.get(Option.class, "Option.label1", "属性OptionName没有设置(Option.isValid)"));
	    
			if (getProperty("GROUPID") == null)
				throw new WCMException(1106,
					I18NMessage.get(Option.class, "Option.label2", "属性GroupId没有设置(Option.isValid)"));

			nGroupId = getGroupId();
		}
		else
		{
			if (!isModified())
				throw new WCMException(1107,
				        I18NMessage.get(Option.class, "Option.label3", "对象属性没有更改(Option.isValid)"));			

			if (isChangeProperty("GROUPID"))
			{
				// On edit, the step is re-derived only when GROUPID itself changes; otherwise
				// nGroupId stays 0 and STEPID is kept.
				nGroupId = getNewPropertyAsInt("GROUPID",0);
			}

			// 配图改变时删除原有的配图文件
			if (isChangeProperty("PICTRUE"))
			{
				FilesMan filesMan = FilesMan.getFilesMan();
				// This reads through getPropertyAsString, as getOrder does in changeOrder, so it
				// yields the stored name rather than the staged one.
				String sOldPicFileName = getPicFileName();
				if (!CMyString.isEmpty(sOldPicFileName))
				{
					// The path is the directory FilesMan maps for the name, followed by the name;
					// deleteRelationFiles builds it the same way.
					String sOldPicFilePathName = filesMan.mapFilePath(sOldPicFileName, 0) + sOldPicFileName;
					CMyFile.deleteFile(sOldPicFilePathName);
				}
			}
		}

		// 根据所属条件组重新设置对应的StepID
		if (nGroupId > 0)
		{
			OptionGroup oOptionGroup = OptionGroup.findById(nGroupId);
			if (oOptionGroup == null)
			{
				// A positive ID with no matching group row is reported as error 200006.
				throw new WCMException(200006,
					    I18NMessage.makeObjectNotFound(
							new String[] {String.valueOf(nGroupId),
											WCMTypes.getLowerObjName(OptionGroup.OBJ_TYPE)}));
			}
			else
			{
				setStepId(oOptionGroup.getStepId());
			}
		}

		changeOrder();

		return true;
	}

	/**
	 * Does nothing unless the object is new and has staged values, so an empty object writes no
	 * row.
	 */
	@Override
	public void insert(User user) throws WCMException {
		if ( isAddMode() && isModified() )
		{
			super.insert(user);
		}		
    }
	

    public int delete() throws WCMException
    {
		deleteRelationFiles();
        return super.delete();
    }

	public int delete(User user) throws WCMException
	{
		deleteRelationFiles();
		return super.delete(user);
	}

	/**
	 * 删除对象时，删除配图
	 * @throws WCMException
	 */
	private void deleteRelationFiles() throws WCMException
	{
		String sPicFileName = getPicFileName();
		if (!CMyString.isEmpty(sPicFileName))
		{
			FilesMan filesMan = FilesMan.getFilesMan();
			String sPicFilePathName = filesMan.mapFilePath(sPicFileName, 0) + sPicFileName;
			CMyFile.deleteFile(sPicFilePathName);
		}
	}

	/**
	 * 上移、下移 和 调整顺序
	 * @throws WCMException
	 */
    private void changeOrder() throws WCMException
    {
		// Works out a closed range nStartOrder..nEndOrder of sibling positions and a shift of +1
		// or -1 for it, so this object can take nNewOrder.
		int nStartOrder = 0;
		int nEndOrder = 0;
		int nDirection = DIRECTION_MOVE_NO;
		int nNewOrder;
		//添加操作
		if (isAddMode())
		{
			//设置对象的排序值
			nNewOrder = getOrder();
			int nMaxOrder = getMaxOrder();
			// -1 means append: with max 5 the new option gets 6 and no sibling moves.
			if (nNewOrder == -1)
			{
				setOrder(nMaxOrder + 1);
				return ;
			}

			// Inserting at a position pushes the rest up. With orders 1..5 and an insert at 3,
			// rows 3..5 become 4..6 and the new option takes 3.
			nDirection = DIRECTION_MOVE_FORWARD;
			nEndOrder = nMaxOrder;
			nStartOrder = nNewOrder;
		}
		else //updata操作
		{
			if (!isChangeProperty("AORDER"))
			{
				return ;
			}
			// getOrder() still gives the stored position, while this is the requested one; -1 is
			// also used when no value is staged.
			nNewOrder = getNewPropertyAsInt("AORDER",-1);
			
			//移动到最后
			if (nNewOrder == -1)
			{
				int nMaxOrder = getMaxOrder();
				// When the option is already last, the direction stays 0 and the range is 0..0, so
				// the UPDATE changes nothing.
				if (nMaxOrder == getOrder())
				{
					//当前值就是最大，不作变化
					nNewOrder = getOrder();
				}
				else
				{
					//需要调整
					nDirection = DIRECTION_MOVE_BACK;
					nEndOrder = nMaxOrder;
					// With current 2 and max 5, rows 3..5 move down to 2..4 and this option takes
					// 5.
					nStartOrder = getOrder() + 1;
					nNewOrder = nMaxOrder;
				}
			}
			else if (nNewOrder > getOrder())
			{
				// Moving from 2 to 4 shifts rows 3..4 down to 2..3; the option's own row lies
				// outside the range.
				nDirection = DIRECTION_MOVE_BACK;
				nEndOrder = nNewOrder;
				nStartOrder = getOrder() + 1;
			}
			else
			{
				// Moving from 5 to 2 shifts rows 2..4 up to 3..5; an equal value gives the empty
				// range current..current-1.
				nDirection = DIRECTION_MOVE_FORWARD;
				nEndOrder = getOrder() - 1;
				nStartOrder = nNewOrder;
			}
		}
        
		//修改中间其他的内容
		String sCondition = "AORDER>="+nStartOrder+" AND AORDER <= " + nEndOrder+" and GROUPID="+getGroupId() ;
		String sSQL = "UPDATE "+DB_TABLE_NAME+" SET AORDER = AORDER+("+nDirection+") WHERE "+sCondition;

		DBManager.getDBManager().sqlExecuteUpdate(sSQL);
		
		//设置当前对象的排序值
		setOrder(nNewOrder);
	}

	/**
	 * 获取最大的Order值
	 */
    private int getMaxOrder() throws WCMException
    {
		String sSQL = "select max(AORDER) from XWCMOPTION where GROUPID=?";
		return DBManager.getDBManager().sqlExecuteIntQuery(sSQL,new int[] {getGroupId()});
	}
    
    /**
     * IDs of zero or less return null without a lookup.
     */
    public static final Option findById(int nID) throws WCMException {
    	if(nID<=0){
    		return null;
    	}
    	return (Option)(BaseObj.findById(Option.class,nID));
    }

    public static final Option createNewInstance() throws WCMException{
    	return (Option)(BaseObj.createNewInstance(Option.class));
    }
    
    public final static Option findByKey(Object key)  throws WCMException{
    	return (Option)(BaseObj.findByKey(Option.class,key));	
	}
}
