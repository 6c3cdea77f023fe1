package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>Title: 奖励规则类 </p>
 * <p>Description: 定义一个奖励规则 </p>
 */
public class BonusRule extends CMSObj{

	/** 基本对象类型：奖励规则 */
	public static final  int OBJ_TYPE  = 631000141;

	/** 奖励规则信息表名 */
	public static final String DB_TABLE_NAME = "XWCMBONUSRULE";

	/** 主字段名 */
	public static final String DB_ID_NAME = "BONUSRULEID";

	/** 奖励规则类型:计发文量奖励规则 */
	public static final int ISSUEDAMOUNT_BONUS = 1;

	/** 奖励规则类型:计点击量奖励规则 */
	public static final int HITS_BONUS = 2;

    /** 构造函数 */
    public BonusRule() {
    }

    /**
     * 获取奖励规则所对应的表名
     * @return 所对应的表名
     */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 获取主键字段名
	 * @return  主键字段名
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
     * 获取类型ID
     * @return int 类型ID
     */
    public int getWCMType() {
        return OBJ_TYPE;
    }

	/**
	 * 获取奖项类型
	 * @return  奖项
	 */
	public int getBonusType() {
		// A missing type reads as 1, ISSUEDAMOUNT_BONUS.
		return getPropertyAsInt("BONUSTYPE", 1);
	}

	/**
	 * 设置奖励类型
	 * @param nBonusType 奖励类型
	 * @return 操作结果
	 * @throws WCMException 设置属性出错
	 */
	public boolean setBonusType(int nBonusType) throws WCMException  {
		return setProperty("BONUSTYPE", nBonusType);
	}

	/**
	 * 获取奖励范围
	 * @return 奖励范围
	 */
	public String getRange() {
		// May be empty. BonusCalculator logs this and treats it as "0,0".
		return getPropertyAsString("RANGE"); }

	/**
	 * 设置奖励范围
	 * @param sRange 奖励范围
	 * @return 操作结果
	 */
	public boolean setRange(String sRange) throws WCMException {
		return setProperty("RANGE", sRange);
	}

	/**
	 * 获取单位奖励积分
	 * @return 单位奖励积分
	 */
	public float getPricePerUnit() {
		// A missing price reads as 0, so the rule pays nothing.
		return (float)getPropertyAsDouble("PRICEPERUNIT", 0f);
	}

	/**
	 * 设置单位奖励积分
	 * @param nPricePerUnit 单位奖励积分
	 * @return 操作结果
	 * @throws WCMException 设置属性异常
	 */
	public boolean setPricePerUnit(float nPricePerUnit) throws WCMException {
		return setProperty("PRICEPERUNIT", nPricePerUnit);
	}

	/**
     * 验证对象数据有效性
     *
     * @return boolean 对象数据有效性标识
     */
    public boolean isValid() throws WCMException {
    	//--验证对象模式
    	if( isAddMode() || isModified() )
    		return true;
    	else
    		throw new WCMException(1107,
    				"对象属性没有更改(BonusRule.isValid)");
    }

    /** 在数据库表中创建对象并保存 */
	public void insert(User user) throws WCMException{
		// Outside add mode, or with no changes, nothing is inserted and no error is raised.
		if (isAddMode() && isModified()){

			// 设置对象的一些默认值

			//奖励类型
			if ( getProperty("BONUSTYPE")==null ){
				this.setBonusType(BonusRule.ISSUEDAMOUNT_BONUS);
			}
			//奖励范围
			if ( getProperty("RANGE")==null ){
				// The defaults are set before super.insert so the new row stores them.
				this.setRange("0,500");
			}
			//单位奖励
			if ( getProperty("PRICEPERUNIT")==null ){
				this.setPricePerUnit(0f);
			}
			super.insert(user);
		}
	}

    /*======================Static Method================================*/
    /**
     * 根据ID，获取唯一的奖励规则对象
     *
     * @param objID 奖励规则ID
     * @return 奖励规则对象
     */
    public static final BonusRule findById( int objID ) throws WCMException {
        // Ids of 0 or below return null without a lookup.
        if ( objID <= 0 )
            return null;
        return (BonusRule)BaseObj.findById(BonusRule.class,objID);
    }

    /**
     * 获得一个空的奖励规则对象，调用此方法可创建一个不存在的奖励规则对象
     *
     * @return 空的奖励规则对象
     */
    public static final BonusRule createNewInstance() throws WCMException{
        return (BonusRule)BaseObj.createNewInstance( BonusRule.class );
    }

    /**
     * 根据唯一键获取奖励规则对象
     *
     * @param uqKey 唯一键
     * @return 奖励规则对象
     */
    public static final BonusRule findByKey(Object uqKey) throws WCMException{
        BonusRule oRule = (BonusRule) BaseObj.findByKey(BonusRule.class, uqKey);
        return oRule;
    }
	
}
