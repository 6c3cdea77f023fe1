package com.calbedor.components.common.job;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Title: 日程计划集合类</p>
 * <p>Description: 表WCMSCHEDULE中日程计划（Schedule）的集合</p>
 *
 */
public class Schedules extends CMSBaseObjs {
	/** 构造函数
	 * @param u 主用户对象 
	 */
    public Schedules(User u){
        super(u);
    }

    /** 
     * 构造函数,带有分页功能 
     * @param u 主用户对象
     * @param pageIndex 当前页号
     * @param pageSize 每页显示的数据数量
     */
    public Schedules(User u, int pageIndex, int pageSize){
        // Paging by page index and size is handled by the base class.
        super(u,pageIndex,pageSize);
    }

    /** 所对应的数据库表名 */
    protected String getDbTableName() {
        return Schedule.DB_TABLE_NAME;
    }
   
    /** 返回主键字段名称 */
	public String getIdFieldName() {
		return Schedule.DB_ID_NAME;
	}

	public Class getElementClass() {
		return Schedule.class;
	}
	
    /*========================Static Method=====================*/
    /**
     * 获取指定日程计划id的集合对象
     * @param u 主用户对象
     * @param sIDs id字符串,以逗号分隔
     */
	public static final Schedules findByIds(User u , String sIDs){
		Schedules oArray =  createNewInstance(u);
		// A null or empty id list gives an empty collection rather than an error.
		if (sIDs !=null && sIDs.length()>0){
			// The whole comma-separated string is passed in one call.
			oArray.addElement(sIDs);
		}
		return oArray; 
	}
	
	/**
     * 获取日程计划集合对象
     * @param u 主用户对象
     * @param wcmfilter  查询条件对象
     */
	 public static final Schedules openWCMObjs(User u , WCMFilter wcmfilter) 
	 	throws WCMException{
	 	Schedules oArray = createNewInstance(u);
        oArray.open(wcmfilter);
	    return oArray; 
	 }

	/** 创建日程计划对象集合 */
	public static Schedules createNewInstance(User currUser) {
		return new Schedules(currUser);
	}
	
	/** 创建新的初始化对象 */
    public BaseObjs newInstance() throws Exception{
        // The new collection keeps the current user but not the paging of this instance.
        return new Schedules(currUser); 
    }
}
