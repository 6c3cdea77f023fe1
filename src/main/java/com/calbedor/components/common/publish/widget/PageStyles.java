package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Title: 页面风格对象集合类</p>
 * <p>Description: 表XWCMPAGESTYLE中页面风格（PageStyle）的集合</p>
 *
 */
public class PageStyles extends CMSBaseObjs {
	/** 构造函数
	 * @param u 主用户对象 
	 */
    public PageStyles(User u){
        super(u);
    }

    /** 
     * 构造函数,带有分页功能 
     * @param u 主用户对象
     * @param pageIndex 当前页号
     * @param pageSize 每页显示的数据数量
     */
    public PageStyles(User u, int pageIndex, int pageSize){
        super(u,pageIndex,pageSize);
    }

    /** 所对应的数据库表名 */
    protected String getDbTableName() {
        // Table backing this collection. It must match the PageStyle element class below.
        return "XWCMPAGESTYLE";
    }
   
    /** 返回主键字段名称 */
	public String getIdFieldName() {
		// Primary key column for XWCMPAGESTYLE, used for id lookups.
		return "PAGESTYLEID";
	}

	public Class getElementClass() {
		return PageStyle.class;
	}
	
    /*========================Static Method=====================*/
    /**
     * 获取指定页面风格id的集合对象
     * @param u 主用户对象
     * @param sIDs id字符串,以逗号分隔
     */
	public static final PageStyles findByIds(User u , String sIDs){
		// A null or empty id string yields an empty collection without a query. Otherwise the
		// comma-separated ids are added as given.
		PageStyles oArray =  createNewInstance(u);
		if (sIDs !=null && sIDs.length()>0){
			oArray.addElement(sIDs);
		}
		return oArray; 
	}
	
	/**
     * 获取页面风格集合对象
     * @param u 主用户对象
     * @param wcmfilter  查询条件对象
     */
	 public static final PageStyles openWCMObjs(User u , WCMFilter wcmfilter) 
	 	throws WCMException{
	 	PageStyles oArray = createNewInstance(u);
        oArray.open(wcmfilter);
	    return oArray; 
	 }

	/** 创建页面风格对象集合 */
	public static PageStyles createNewInstance(User currUser) {
		return new PageStyles(currUser);
	}
	
	/** 创建新的初始化对象 */
    public BaseObjs newInstance() throws Exception{
        // Keeps the current user but not the paging settings.
        return new PageStyles(currUser); 
    }
}
