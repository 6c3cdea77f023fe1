package com.calbedor.components.special;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Title: 专题对象集合类</p>
 * <p>Description: 专题对象集合</p>
 *
 */
public class Specials extends CMSBaseObjs {
	/** 构造函数
	 * @param u 主用户对象 
	 */
    public Specials(User u){
        super(u);
    }

    /** 
     * 构造函数,带有分页功能 
     * @param u 主用户对象
     * @param pageIndex 当前页号
     * @param pageSize 每页显示的数据数量
     */
    public Specials(User u, int pageIndex, int pageSize){
        super(u,pageIndex,pageSize);
    }

    /** 所对应的数据库表名 */
    protected String getDbTableName() {
        return "XWCMSPECIAL";
    }
   
    /** 返回主键字段名称 */
	public String getIdFieldName() {
		return "SPECIALID";
	}

	public Class getElementClass() {
		return Special.class;
	}
	
    /*========================Static Method=====================*/
    /**
     * 获取指定专题id的集合对象
     * @param u 主用户对象
     * @param sIDs id字符串,以逗号分隔
     */
	public static final Specials findByIds(User u , String sIDs){
		Specials oArray =  createNewInstance(u);
		// A null or empty id string gives an empty collection, never null, so callers can iterate
		// the result without a check.
		if (sIDs !=null && sIDs.length()>0){
			// The whole comma-separated id string goes to addElement in a single call.
			oArray.addElement(sIDs);
		}
		return oArray; 
	}
	
	/**
     * 获取专题集合对象
     * @param u 主用户对象
     * @param wcmfilter  查询条件对象
     */
	 public static final Specials openWCMObjs(User u , WCMFilter wcmfilter) 
	 	throws WCMException{
	 	Specials oArray = createNewInstance(u);
        oArray.open(wcmfilter);
	    return oArray; 
	 }

	/** 创建专题对象集合 */
	public static Specials createNewInstance(User currUser) {
		return new Specials(currUser);
	}
	
	/** 创建新的初始化对象 */
    public BaseObjs newInstance() throws Exception{
        // Carries over this collection's user but uses the constructor without paging, so the new
        // instance has no page index or size.
        return new Specials(currUser); 
    }
}
