/*
 * Holds InfoView settings as a plain bean of getters and setters: script and style URIs (plain and
 * Pub variants), the inner fill-out action, public password and random-serial rules, the gateway
 * config, view bindings and the enums config file. Only two members carry logic. The binding list
 * is created empty in the constructor, and the EnumsConfig object is built from the file name on
 * first request and then cached.
 */
package com.calbedor.components.infoview;

import com.calbedor.components.infoview.config.EnumsConfig;
import com.calbedor.components.infoview.config.GatewayConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;
import java.util.List;

public class InfoViewConfig implements IConfigElement{

	/**
	 * Configuration name, set and read only through setName and getName.
	 */
	private String m_sName ;
	
	/**
	 * 提取程序
	 */
	private String m_sExtractProgram ;
		
	/**
	 * InfoView浏览客户端的脚本文件
	 */
	private String m_sScriptURI;
	
	/**
	 * InfoView浏览客户端的样式文件
	 */
	private String m_sStyleURI;
	
	/**
	 * InfoView 内网填报后保存之后INFOVIEW页面重新打开时的Action
	 */
	private String m_sInnerFilloutAction;
	
	/** 
	 * 外网填报是否必须输入随机序列号
	 */
	private boolean m_zPublicRandomSerialRequired;
	
	/** 
	 * 外网填报随机序列号验证的正则表达式
	 */
	private String m_sPublicRandomSerialPattern;
	
	/**
	 * 外网填报密码输入时的验证
	 */
	private String m_sPublicPasswordPattern;
	
	/** 
	 * 外网填报是否必须输入密码
	 */
	private boolean m_zPublicPasswordRequired;
	
	/**
	 * 外网填报密码字段名称
	 */
	private String m_sPublicPasswordField;
	
	/**
	 * 元数据视图与CABINFO的绑定对应表
	 */
	private ArrayList m_lstInfoviewBindingBeans;
	
	/**
	 * Infoview主程序的配置
	 */
	private GatewayConfig m_oGatewayConfig;
	
	/**
	 * Holds the enums configuration file name, not the parsed object; getEnumsConfig does the
	 * parsing.
	 */
	private String m_sEnumsConfig;
	
	/**
	 * Pub counterparts of m_sScriptURI and m_sStyleURI, stored independently; nothing here copies
	 * one into the other.
	 */
	private String m_sPubScriptURI;
	
	private String m_sPubStyleURI;
	
	/**
	 * The binding list is created here and no setter replaces it, so getInfoviewBindings never
	 * returns null.
	 */
	public InfoViewConfig(){
		
		this.m_lstInfoviewBindingBeans = new ArrayList();
	}

	/**
	 * @return Returns the publicPasswordField.
	 */
	public String getPublicPasswordField() {
		return m_sPublicPasswordField;
	}
	
	public void setPublicPasswordField(String strPublicPasswordField) {
		m_sPublicPasswordField = strPublicPasswordField;
	}
	
	public String getPublicPasswordPattern() {
		return m_sPublicPasswordPattern;
	}
	
	public void setPublicPasswordPattern(String strPublicPasswordPattern) {
		m_sPublicPasswordPattern = strPublicPasswordPattern;
	}
	
	
	/**
	 * Defaults to false until set, like every boolean field here.
	 */
	public boolean isPublicPasswordRequired() {
		return m_zPublicPasswordRequired;
	}
	
	public void setPublicPasswordRequired(boolean bPublicPasswordRequired) {
		m_zPublicPasswordRequired = bPublicPasswordRequired;
	}
	
	public void setName(String strName){
		m_sName = strName;
	}
	
	public String getName(){
		return m_sName;
	}
	
	public String getExtractProgram(){
		return m_sExtractProgram;
	}
	
	public void setExtractProgram(String strExtractProgram){
		m_sExtractProgram = strExtractProgram;
	}

	public String getScriptURI()
	{
		return m_sScriptURI;
	}
	
	public void setScriptURI(String strScriptURI){
		m_sScriptURI = strScriptURI;
	}

	public String getStyleURI()
	{
		return m_sStyleURI;
	}

	public void setStyleURI(String strStyleURI){
		m_sStyleURI = strStyleURI;
	}
	public String getPubScriptURI()
	{
		return m_sPubScriptURI;
	}
	
	public void setPubScriptURI(String strPubScriptURI){
		m_sPubScriptURI = strPubScriptURI;
	}

	public String getPubStyleURI()
	{
		return m_sPubStyleURI;
	}

	public void setPubStyleURI(String strPubStyleURI){
		m_sPubStyleURI = strPubStyleURI;
	}
	/**
	 * @return Returns the innerFilloutAction.
	 */
	public String getInnerFilloutAction() {
		return m_sInnerFilloutAction;
	}

	/**
	 * @param strInnerFilloutAction The innerFilloutAction to set.
	 */
	public void setInnerFilloutAction(String strInnerFilloutAction) {
		m_sInnerFilloutAction = strInnerFilloutAction;
	}

	public String getPublicRandomSerialPattern(){
		return m_sPublicRandomSerialPattern;
	}
	
	public void setPublicRandomSerialPattern(String strPublicRandomSerialPattern){
		m_sPublicRandomSerialPattern = strPublicRandomSerialPattern;
	}
	
	/**
	 * Uses the get prefix rather than is, unlike isPublicPasswordRequired; callers must use this
	 * exact name.
	 */
	public boolean getPublicRandomSerialRequired(){
		return m_zPublicRandomSerialRequired ;
	}
	
	public void setPublicRandomSerialRequired(boolean bPublicRandomSerialRequired){
		m_zPublicRandomSerialRequired = bPublicRandomSerialRequired;
	}
	
	/**
	 * Method getInfoviewBindings.
	 * @return List
	 */
	public List getInfoviewBindings()
	{
		// Returns the internal list itself, so entries a caller adds are seen by every later
		// reader of this config.
		return m_lstInfoviewBindingBeans;
	}

	/**
	 * Method getGatewayConfig.
	 * @return GatewayConfig
	 */
	public GatewayConfig getGatewayConfig()
	{
		return m_oGatewayConfig;
	}
	
	public void setGatewayConfig(GatewayConfig oGatewayConfig){
		m_oGatewayConfig = oGatewayConfig;
	}
	
	/**
	 * Method getEnumsConfigFile.
	 * @return String
	 */
	public String getEnumsConfigFile()
	{
		return m_sEnumsConfig;
	}
	
	/**
	 * Filled by getEnumsConfig on its first call and kept for the life of this object.
	 */
	private EnumsConfig m_oEnumsConfig = null;

	/**
	 * Method getEnumsConfig.
	 * @return EnumsConfig
	 */
	public EnumsConfig getEnumsConfig()
		throws WCMException
	{
		// The file is parsed only on the first call; later calls return the cached object even if
		// setEnumsConfigFile has changed the name since.
		if(this.m_oEnumsConfig == null)
		{
			m_oEnumsConfig = EnumsConfig.build(this.getEnumsConfigFile());
		}
		
		return m_oEnumsConfig;
	}

	/**
	 * Method setEnumsConfigFile.
	 * @param strEnumsConfig
	 */
	public void setEnumsConfigFile(String strEnumsConfig)
		throws WCMException
	{
		// Only records the file name; parsing waits for getEnumsConfig, and a name set after the
		// cache is filled is not parsed.
		this.m_sEnumsConfig = strEnumsConfig;
	}

}
