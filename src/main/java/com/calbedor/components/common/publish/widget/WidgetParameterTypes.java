/*
 * Keeps a registry of WidgetParameterType entries in an array that starts empty and is replaced by
 * a copy one element longer on each registration, so index access follows registration order.
 */
package com.calbedor.components.common.publish.widget;

public class WidgetParameterTypes {

	private WidgetParameterType[] m_pWidgetParameterTypes = new WidgetParameterType[0];
	
	public WidgetParameterTypes() {
	}

	/**
	 * Each call copies the whole array, and duplicate type values are all kept.
	 */
	public void registerWidgetParameterType(int widgetParameterType,String widgetParameterTypeDesc,String widgetParameterKey){
		WidgetParameterType[] ppNewWidgetParameterTypes = null;
		int nLen = m_pWidgetParameterTypes.length;
		ppNewWidgetParameterTypes = new WidgetParameterType[nLen+1];
		System.arraycopy(m_pWidgetParameterTypes, 0, ppNewWidgetParameterTypes, 0, nLen);
		ppNewWidgetParameterTypes[nLen] = new WidgetParameterType(widgetParameterType,widgetParameterTypeDesc,widgetParameterKey);
		m_pWidgetParameterTypes = ppNewWidgetParameterTypes;
	}
	
	public int getParameterTypesCount(){
		return m_pWidgetParameterTypes.length;
	}
	
	public WidgetParameterType getWidgetParameterTypeAt(int nIndex){
		return m_pWidgetParameterTypes[nIndex];
	}
	
	/**
	 * A linear search that returns the first entry with the given type, so an earlier duplicate
	 * wins; it returns null when nothing matches.
	 */
	public WidgetParameterType getWidgetParameterTypeById(int widgetParameterType){
		WidgetParameterType widgetParameterTypes=null;
		for(int i=0;i < m_pWidgetParameterTypes.length;i++){
			if(m_pWidgetParameterTypes[i].getWidgetParameterType() == widgetParameterType){
				widgetParameterTypes = m_pWidgetParameterTypes[i];
				break;
			}
		}
		return widgetParameterTypes;
	}
}
