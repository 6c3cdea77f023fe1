/*
 * Persists a condition group row in XWCMOPTIONGROUP, whose options are stored as Option rows. It
 * keeps group positions (AORDER) within the same STEPID contiguous, using the same scheme as
 * Option. isValid checks the required fields and then calls changeOrder, which shifts sibling rows
 * with a direct UPDATE and then stages this group's new position. getStep resolves the owning Step
 * from STEPID.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;

public class OptionGroup extends CMSObj {
	// 数据表名称
	public static final String DB_TABLE_NAME = "XWCMOPTIONGROUP";

	// 主键字段名称
	public static final String DB_ID_NAME = "OPTIONGROUPID";

	// 类型常量
	public static final int OBJ_TYPE = 266112697;
	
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
    
    private static final int DIRECTION_MOVE_FORWARD = 1; // 其他记录排序序号加1
    private static final int DIRECTION_MOVE_BACK = -1; // 其他记录排序序号减1
    private static final int DIRECTION_MOVE_NO = 0; // 不移动

    /**
     * 属性OptionGroupName，条件组的名称
     */
	public String getOptionGroupName()
	{
		return getPropertyAsString("OPTIONGROUPNAME");
	}

	public boolean setOptionGroupName(String sOptionGroupName) throws WCMException
	{
		return setProperty("OPTIONGROUPNAME",sOptionGroupName);
	}

    /**
     * 属性OptionGroupDesc，条件组的描述
     */
	public String getOptionGroupDesc()
	{
		return getPropertyAsString("OPTIONGROUPDESC");
	}

	public boolean setOptionGroupDesc(String sOptionGroupDesc) throws WCMException
	{
		return setProperty("OPTIONGROUPDESC",sOptionGroupDesc);
	}

    /**
     * 属性LastOptions，要跳转的下一步骤的选项（即条件）的ID，用“，”分隔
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
     * 属性StepId，所属步骤的ID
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
     * In add mode it throws 1106 when OPTIONGROUPNAME or STEPID is missing. In edit mode it throws
     * 1107 when nothing changed. It then reorders the siblings, so calling it changes other rows.
     */
    public boolean isValid() throws WCMException
    {
		//添加操作必须含有属性
		if (isAddMode())
		{
			if (getProperty("OPTIONGROUPNAME") == null)
				throw new WCMException(1106,
		            I18NMessage.get(OptionGroup.class, "OptionGroup.label1", "属性OptionGroupName没有设置(OptionGroup.isValid)"));
	    
			if (getProperty("STEPID") == null)
				throw new WCMException(1106,
		            I18NMessage.get(OptionGroup.class, "OptionGroup.label2", "属性StepId没有设置(OptionGroup.isValid)"));
		}
		else
		{
			if (!isModified())
				throw new WCMException(1107,
				        I18NMessage.get(OptionGroup.class, "OptionGroup.label3", "对象属性没有更改(OptionGroup.isValid)"));			
		}

		changeOrder();

		return true;
	}

	/**
	 * Writes a row only when the object is new and has staged values; otherwise the call has no
	 * effect.
	 */
	@Override
	public void insert(User user) throws WCMException {
		if ( isAddMode() && isModified() )
		{
			super.insert(user);
		}		
    }

	/**
	 * 上移、下移 和 调整顺序
	 * @throws WCMException
	 */
    private void changeOrder() throws WCMException
    {
		// Siblings are the groups with this group's STEPID. A closed range of their positions is
		// shifted by +1 or -1 so that this group can take nNewOrder.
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
			// -1 appends: with max 3 the group gets 4 and nothing else moves.
			if (nNewOrder == -1)
			{
				setOrder(nMaxOrder + 1);
				return ;
			}

			// Inserting at 2 among 1..3 moves rows 2..3 to 3..4.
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
			// This is the requested position; getOrder() still returns the stored one.
			nNewOrder = getNewPropertyAsInt("AORDER",-1);
			
			//移动到最后
			if (nNewOrder == -1)
			{
				int nMaxOrder = getMaxOrder();
				// When the group is already last, the shift is 0 over 0..0, which leaves every row
				// as it was.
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
					nStartOrder = getOrder() + 1;
					nNewOrder = nMaxOrder;
				}
			}
			else if (nNewOrder > getOrder())
			{
				// Moving from 1 to 3 shifts rows 2..3 down to 1..2.
				nDirection = DIRECTION_MOVE_BACK;
				nEndOrder = nNewOrder;
				nStartOrder = getOrder() + 1;
			}
			else
			{
				// Moving from 4 to 1 shifts rows 1..3 up to 2..4.
				nDirection = DIRECTION_MOVE_FORWARD;
				nEndOrder = getOrder() - 1;
				nStartOrder = nNewOrder;
			}
		}
        
		//修改中间其他的内容
		String sCondition = "AORDER>="+nStartOrder+" AND AORDER <= " + nEndOrder+" and STEPID="+getStepId() ;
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
		String sSQL = "select max(AORDER) from XWCMOPTIONGROUP where STEPID=?";
		return DBManager.getDBManager().sqlExecuteIntQuery(sSQL,new int[] {getStepId()});
	}
    
    /**
     * Non-positive IDs give null without a query.
     */
    public static final OptionGroup findById(int nID) throws WCMException {
    	if(nID<=0){
    		return null;
    	}
    	return (OptionGroup)(BaseObj.findById(OptionGroup.class,nID));
    }

    public static final OptionGroup createNewInstance() throws WCMException{
    	return (OptionGroup)(BaseObj.createNewInstance(OptionGroup.class));
    }
    
    public final static OptionGroup findByKey(Object key)  throws WCMException{
    	return (OptionGroup)(BaseObj.findByKey(OptionGroup.class,key));	
	}

	/**
	 * Step.findById returns null when STEPID is 0 or unset.
	 */
	public Step getStep() throws WCMException
	{
		return Step.findById(getStepId());
	}
}
