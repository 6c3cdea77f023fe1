package com.calbedor.example.check;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 签到管理服务接口
 * */
public interface ICheckMgr
{
	/**
	 * 查询迟到员工页
	 * @param _day 天数
	 * @param _leNoCheckDays 未签到天数
	 * @param _oExtraFilter 附加过滤条件
	 * @return Employers 返回当页分页结果
	 * @throws WCMException
	 */
	public abstract Employers queryEmployersLate(int _day, int _leNoCheckDays,
	        WCMFilter _oExtraFilter) throws WCMException;

	/**
	 * 签到方法：传入员工对象
	 * @param _employer
	 * @param _dtCheckDate
	 * @throws WCMException
	 */
	public abstract void check(Employer _employer, CMyDateTime _dtCheckDate) throws WCMException;

	/**
	 * 返回签到系统中所有签到记录并分页
	 * @param _oExtraFilter 附加查询条件
	 * @throws WCMException
	 */
	public abstract CheckInfos queryAll(final WCMFilter _oExtraFilter) throws WCMException;
}
