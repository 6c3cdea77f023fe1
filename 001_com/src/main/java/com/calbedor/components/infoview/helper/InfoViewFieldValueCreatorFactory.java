/*
 * Static registry mapping an infoview id to the list of field value creators for that view.
 * Creators are registered by class name or by instance. With view id 0, the creator's
 * registerRelateInfoViews supplies its ids; otherwise the given id is used. createValueCreator
 * returns the list stored for an id.
 */
package com.calbedor.components.infoview.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfoViewFieldValueCreatorFactory {


	/**
	 *  infoView.id -> creators 分别注册的字段值转换器
	 */
	@SuppressWarnings("unchecked")
	private static HashMap s_mapConvertors = new HashMap(3);
	
	/**
	 * <p>Title: </p>
	 * <p>Description: 根据频道视图ID来，返回相应的转化器</p>
	 * @param _nInfoViewId
	 * @return
	 */
    public static List createValueCreator(int _nInfoViewId){
        // Keys are the id as a decimal string, so 12 looks up "12"; an id with no creators returns
        // null rather than an empty list.
        List _creators =  (List)s_mapConvertors.get(String.valueOf(_nInfoViewId));
        return _creators;
    }
    
 
    /**
     * <p>Title: </p>
     * <p>Description:注册主属性值转换器 </p>
     * @param _sCreatorClassName
     * @param _nInfoViewId
     * @throws Exception
     */
    public static void registerValueCreator(String _sCreatorClassName,int _nInfoViewId) throws Exception
    {
       
        Class oCreatorClass = Class.forName(_sCreatorClassName);
        // One instance is built per registration, and that same object goes into the list of every
        // view it names.
        BaseInfoViewFieldValueCreator creator = (BaseInfoViewFieldValueCreator)oCreatorClass.newInstance();
        registerValueCreator(creator,_nInfoViewId);
    }
    
    /**
     * 
     * <p>Title: </p>
     * <p>Description: </p>
     * @param _nInfoViewId
     * @param convertor
     */
    private static void registerValueCreator(int _nInfoViewId,BaseInfoViewFieldValueCreator convertor)
    {
        List listCreators = (List)s_mapConvertors.get(String.valueOf(_nInfoViewId));
        if (listCreators == null)
        {
        	// The list is created on first use, so creators stay in registration order, and
        	// registering the same creator twice adds it twice.
        	listCreators = new ArrayList(3);
        	s_mapConvertors.put(String.valueOf(_nInfoViewId), listCreators);
        }
        listCreators.add(convertor);
    }

    /**
     * <p>Title: registerValueCreator</p>
     * <p>Description:注册主属性值转换器 </p>
     * @param convertor
     * @param _nInfoViewId
     */
    public static void registerValueCreator(BaseInfoViewFieldValueCreator convertor,int _nInfoViewId)
    {
    	//注册时未指定频道视图
    	if(_nInfoViewId ==0){
    		// A creator returning {5, 7} lands in the lists for "5" and "7"; an empty array files
    		// it under no view.
    		int[] pInfoViewId = convertor.registerRelateInfoViews();
    		for(int i=0;i<pInfoViewId.length;i++){
    			int nInfoViewId = pInfoViewId[i];
    			registerValueCreator(nInfoViewId,convertor);
    		}
    	}//注册时指定了频道视图
    	else{
    		registerValueCreator(_nInfoViewId,convertor);
    	}
    }

}
