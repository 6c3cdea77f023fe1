/*
 * Collection of BookMark objects mapped to the WCMBOOKMARK table with MARKID as the id column; the
 * static helpers open, find or create instances through CMSBaseObjs and cast the result, and
 * getByName searches the loaded elements in memory.
 */
package com.calbedor.components.common.bookmark;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/***书签集合类***/ 

public class BookMarks extends CMSBaseObjs {


    public BookMarks(User  _currUser){
        super(_currUser);
    }

    public BookMarks(User _currUser, int _initCapacity, int _incCapacity){
        super(_currUser, _initCapacity, _incCapacity);
    }

    protected String getDbTableName(){
        return "WCMBOOKMARK";
    }

    public String getIdFieldName(){
        return "MARKID";
    }

    public Class getElementClass(){
        return BookMark.class;
    }

    /**
     * The new collection uses this one's currUser.
     */
    public BaseObjs newInstance() throws Exception{
        return new BookMarks(currUser);
    }

	/**
	 * Linear scan over the loaded elements; returns the first whose name equals _name exactly and
	 * whose kind id equals _kind. When none match, currIndex is set to -3 and null is returned.
	 */
	public BookMark getByName(String _name, int _kind) {
		BookMark aBookMark = null;
		int nCount = size();
		for(int i = 0; i < nCount; ++i) {
			aBookMark = (BookMark)getAt(i);
			if(aBookMark != null && aBookMark.getName().compareTo(_name) == 0 && aBookMark.getKindId() == _kind) {
				return aBookMark;
			}
		}
		// 未找到
		currIndex = -3;
		return null;
	}

    //根据ID序列获得书签集合
    public  static  final  BookMarks  findByIds(User _currUser, String  _sIds)throws  WCMException 
    {
    	// A null or empty id string throws before any lookup.
    	if(_sIds == null || _sIds.length() <= 0)     		
    		throw new WCMException(10,I18NMessage.get(BookMarks.class,"BookMarks.label1","指定对象ID序列无效！"));
    	else
            return  (BookMarks)CMSBaseObjs.findWCMObjsByIds(_currUser, BookMarks.class,_sIds);    	        
    }

    public static final BookMarks openWCMObjs(User _currUser, WCMFilter filter) throws WCMException{
       return (BookMarks)CMSBaseObjs.openWCMObjs(_currUser,BookMarks.class,filter);
    }

    public static BookMarks createNewInstance(User _currUser) throws WCMException{
        return (BookMarks)CMSBaseObjs.createInstance(_currUser,BookMarks.class);
    }
}
