/*
 * Persists an advisor step row in XWCMSTEP and keeps step positions (AORDER) within the same
 * ADVISORID contiguous. The static helpers map the select type to a localized label or to an HTML
 * input type. isValid checks the required fields and then calls changeOrder, which shifts the
 * other steps of the advisor with a direct UPDATE and then stages this step's own position.
 * getAdvisor resolves the owner from ADVISORID.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;

public class Step extends CMSObj {
	// 数据表名称
	public static final String DB_TABLE_NAME = "XWCMSTEP";

	// 主键字段名称
	public static final String DB_ID_NAME = "STEPID";

	// 类型常量
	public static final int OBJ_TYPE = 78549201;
	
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
	 * 步骤可以有多选择；和 单选
	 */
	public static final int MULTI_SELECT_TYPE = 1;
	public static final int SINGLE_SELECT_TYPE = 0;
	/**
	 * Any value other than MULTI_SELECT_TYPE, including unknown ones, yields the single-select
	 * label.
	 */
	public static String getSelectTypeString(int nSelectType)
	{
		String selectStr = "";
		switch(nSelectType) {
			case MULTI_SELECT_TYPE:
				selectStr = I18NMessage.get(Step.class, "Step.label1", "多选");
				break;
			case SINGLE_SELECT_TYPE:
				selectStr = I18NMessage.get(Step.class, "Step.label2", "单选");
				break;
			default:
				selectStr = I18NMessage.get(Step.class, "Step.label2", "单选");
				break;
		}
		return selectStr;
	}

	/**
	 * Returns the HTML input type: "checkbox" for 1 and "radio" for 0 or any other value.
	 */
	public static String getSelectTypeInfo(int nSelectType)
	{
		String selectStr = "";
		switch(nSelectType) {
			case MULTI_SELECT_TYPE:
				selectStr = "checkbox";
				break;
			case SINGLE_SELECT_TYPE:
				selectStr = "radio";
				break;
			default:
				selectStr = "radio";
				break;
		}
		return selectStr;
	}
	
    private static final int DIRECTION_MOVE_FORWARD = 1; // 其他记录排序序号加1
    private static final int DIRECTION_MOVE_BACK = -1; // 其他记录排序序号减1
    private static final int DIRECTION_MOVE_NO = 0; // 不移动

	public String getStepName()
	{
		return getPropertyAsString("STEPNAME");
	}

	public boolean setStepName(String sStepName) throws WCMException
	{
		return setProperty("STEPNAME",sStepName);
	}
    
	public String getStepDesc()
	{
		return getPropertyAsString("STEPDESC");
	}

	public boolean setStepDesc(String sStepDesc) throws WCMException
	{
		return setProperty("STEPDESC",sStepDesc);
	}
	
	public boolean isMultiSelect()
	{
		// Returns false when ISMULTISELECT is unset.
		return getPropertyAsBoolean("ISMULTISELECT",false);
	}

	public boolean setMultiSelect(boolean bMultiSelect) throws WCMException
	{
		return setProperty("ISMULTISELECT",bMultiSelect);
	}

	public int getAdvisorId()
	{
		return getPropertyAsInt("ADVISORID",0);
	}

	public boolean setAdvisorId(int nAdvisorId) throws WCMException
	{
		return setProperty("ADVISORID",nAdvisorId);
	}

	public int getOrder()
	{
		return getPropertyAsInt("AORDER",0);
	}

	public boolean setOrder(int nOrder) throws WCMException
	{
		return setProperty("AORDER",nOrder);
	}
	
    /**
     * In add mode it throws 1106 when STEPNAME, ISMULTISELECT or ADVISORID is missing. In edit
     * mode it throws 1107 when nothing changed. It then reorders sibling steps in the database.
     */
    public boolean isValid() throws WCMException
    {
		//添加操作必须含有属性
		if (isAddMode())
		{
			if (getProperty("STEPNAME") == null)
				throw new WCMException(1106,
		            I18NMessage.get(Step.class, "Step.label3", "属性StepName没有设置(Step.isValid)"));
	    
			if (getProperty("ISMULTISELECT") == null)
				throw new WCMException(1106,
		            I18NMessage.get(Step.class, "Step.label4", "属性IsMultiSelect没有设置(Step.isValid)"));

			if (getProperty("ADVISORID") == null)
				throw new WCMException(1106,
		            I18NMessage.get(Step.class, "Step.label5", "属性AdvisorId没有设置(Step.isValid)"));
		}
		else
		{
			if (!isModified())
				throw new WCMException(1107,
				        I18NMessage.get(Step.class, "Step.label6", "对象属性没有更改(Step.isValid)"));			
		}

		changeOrder();

		return true;
	}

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
		// The range nStartOrder..nEndOrder covers the steps with this step's ADVISORID. Each row
		// in it is shifted by nDirection, so this step can take nNewOrder.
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
			// -1 appends after the current maximum, e.g. max 4 gives 5, without moving other
			// steps.
			if (nNewOrder == -1)
			{
				setOrder(nMaxOrder + 1);
				return ;
			}

			// An insert at 2 among 1..4 moves rows 2..4 to 3..5.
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
			// This is the requested position, compared below with the stored position from
			// getOrder(); -1 is used when no value is staged.
			nNewOrder = getNewPropertyAsInt("AORDER",-1);
			
			//移动到最后
			if (nNewOrder == -1)
			{
				int nMaxOrder = getMaxOrder();
				// A step that is already last runs a zero shift over 0..0, so no row changes.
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
				// Moving from 2 to 4 shifts rows 3..4 down to 2..3; this step's row is excluded.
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
		String sCondition = "AORDER>="+nStartOrder+" AND AORDER <= " + nEndOrder+" and ADVISORID="+getAdvisorId() ;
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
		String sSQL = "select max(AORDER) from XWCMSTEP where ADVISORID=?";
		return DBManager.getDBManager().sqlExecuteIntQuery(sSQL,new int[] {getAdvisorId()});
	}
    
    /**
     * IDs of zero or less return null directly.
     */
    public static final Step findById(int nID) throws WCMException {
    	if(nID<=0){
    		return null;
    	}
    	return (Step)(BaseObj.findById(Step.class,nID));
    }

    public static final Step createNewInstance() throws WCMException{
    	return (Step)(BaseObj.createNewInstance(Step.class));
    }
    
    public final static Step findByKey(Object key)  throws WCMException{
    	return (Step)(BaseObj.findByKey(Step.class,key));	
	}

	/**
	 * Advisor is looked up from ADVISORID, which is 0 when unset.
	 */
	public Advisor getAdvisor() throws WCMException
	{
		return Advisor.findById(getAdvisorId());
	}
}
