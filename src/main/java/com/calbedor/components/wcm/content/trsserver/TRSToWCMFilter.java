/*
 * Keeps a field-name mapping between two systems, along with the parts of a TRS query (from,
 * where, order, id field) and a few extra settings. addSelectField trims and upper-cases each
 * pair. It appends the pair to two comma-joined select lists that stay in step, and records a
 * TRS-to-WCM lookup in a hashtable. setSelect splits two comma lists and feeds the pairs to
 * addSelectField, or sets both lists to "*" when no TRS fields are given. getWCMField and the
 * enumerations read the lookup, and toString summarizes the select, where and order parts.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p>
 * Description: 字段映射
 * </p>
 */

public class TRSToWCMFilter 
{
	/**
	 * Keys are upper-cased TRS names and values are upper-cased WCM names; a repeated TRS name
	 * overwrites the earlier value, while both select lists still receive the duplicate.
	 */
	Hashtable hSelectField = new Hashtable(20) ;
	/**
	 * Entry i of this list pairs with entry i of m_sbTRSSelect, because addSelectField always
	 * appends to both or to neither.
	 */
	StringBuffer m_sbWCMSelect ;	//如wcm
	StringBuffer m_sbTRSSelect ;	//如trs
	String   m_sTRSFrom = "" ;
	String   m_sTRSWhere = "" ;
	String   m_sTRSOrder = "" ;
	String   m_sTRSIdField = "" ; //字段映射的id字段值，对于trsFields的id字段值
	private String m_CutSize = "";//截取摘要的大小
	private String m_Extension;	//扩展字段
	private String m_Option = null;
	private String m_DefaultCols = "";
	/**
	 * @param nCount 初始化个数
	 */
	public TRSToWCMFilter( int nCount ) 
	{
		m_sbWCMSelect = new StringBuffer( nCount );
		m_sbTRSSelect = new StringBuffer( nCount );
	}
	public TRSToWCMFilter( ) 
	{
		m_sbWCMSelect = new StringBuffer( 200 );
		m_sbTRSSelect = new StringBuffer( 200 );
	}
	
	/**
		增加字段映射
		@param WCMField Fields in WCM
		@param TRSField Fields in TRS
	 */
	public void addSelectField( String WCMField, String TRSField )
	{
		// A pair is skipped if either side is null or blank, which keeps the two select lists the
		// same length.
		if(WCMField==null||WCMField.trim().length()<=0||TRSField==null||TRSField.trim().length()<=0) //字段不能为空 , 为空不进行映射
			return;
		// The comma is added only before the second and later entries, so "a" then "b" gives
		// "A,B".
		if( m_sbWCMSelect.length() > 0 )
			m_sbWCMSelect.append( "," );
		m_sbWCMSelect.append( WCMField.trim().toUpperCase( ) );
		if( m_sbTRSSelect.length() > 0 )
			m_sbTRSSelect.append( "," );
		m_sbTRSSelect.append( TRSField.trim().toUpperCase( ) );
		hSelectField.put( TRSField.trim().toUpperCase( ),
			WCMField.trim().toUpperCase( ) );
	}

	public String getTRSSelect( )
	{
		return m_sbTRSSelect.toString( );
	}

	public String getWCMSelect( )
	{
		return m_sbWCMSelect.toString( );
	}

	public void setSelect( String WCMFields, String TRSFields ) 
		throws WCMException
	{
		// With no TRS fields both lists become "*" and earlier entries are dropped, but
		// hSelectField is not cleared, so getWCMField still answers for earlier pairs.
		if( TRSFields == null || TRSFields.trim().length( ) <= 0 ) //未选择,则全部
		{
			m_sbWCMSelect.delete( 0, m_sbWCMSelect.length() );
			m_sbWCMSelect.append( "*" );
			m_sbTRSSelect.delete( 0, m_sbTRSSelect.length() );
			m_sbTRSSelect.append( "*" );
			return ;
		}
		StringTokenizer st1 = new StringTokenizer( WCMFields,"," );	//多个wcm字段
		StringTokenizer st2 = new StringTokenizer( TRSFields,"," );	//多个trs字段
		// StringTokenizer skips empty tokens, so "a,,b" counts as 2. A count mismatch throws
		// WCMException code 10, with both counts in brackets.
		if( st1.countTokens( ) != st2.countTokens( ) )
		{
			//字段不能匹配
			throw new WCMException( 10,
				I18NMessage.get(TRSToWCMFilter.class,"TRSToWCMFilter.label1","参数传入有误！字段不能一一映射！[") + st1.countTokens( ) + 
					"][" + st2.countTokens( ) + "]" );
		}
		// Pairs are appended to whatever the lists already hold rather than replacing it; a pair
		// with a blank token such as " " is silently skipped by addSelectField.
		while( st1.hasMoreTokens( ) && st2.hasMoreTokens( ) )
		{ //重复填入
			addSelectField( st1.nextToken( ), st2.nextToken( ) );
		}
	}
	/**
	 * 获取字段映射
	 * @param sTrsField trs的字段
	 * @return wcm的字段
	 */
	public String getWCMField( String sTrsField )
	{
		if( sTrsField == null || sTrsField.trim( ).length( ) <= 0 )
			return null ;
		// The key is upper-cased, so "docid" and "DOCID" find the same entry; the result is null
		// for blank or unmapped names.
		return (String) hSelectField.get( sTrsField.trim( ).toUpperCase( ) );
	}

	/**
	 * Enumeration order is the hashtable's own, not the order of the select lists.
	 */
	public Enumeration getWCMFields( )
	{
		return hSelectField.elements( );
	}

	public Enumeration getTRSFields( )
	{
		return hSelectField.keys( );
	}

	/**
	 * 过滤条件：同时执行时，主要过滤条件，可辅助重复
	 */
	public void setTRSWhere( String sTRSWhere )
	{
		// Null is ignored and the previous value is kept, which starts out as "".
		if( sTRSWhere == null )
			return ;
		m_sTRSWhere = sTRSWhere;
	}

	public String getTRSWhere( )
	{
		return m_sTRSWhere;
	}

	/**
	 * 过滤条件
	 */
	public void setTRSFrom( String sTRSFrom )
	{
		if( sTRSFrom == null )
			return ;
		m_sTRSFrom = sTRSFrom;
	}

	public String getTRSFrom( )
	{
		return m_sTRSFrom;
	}

	public void setTRSOrder( String sOrderFields )
	{
		if( sOrderFields == null )
			return ;
		m_sTRSOrder = sOrderFields;
	}

	public String getTRSOrder( )
	{
		return m_sTRSOrder;
	}

	/**
	 * 字段映射的id字段值，对于trsFields的id字段值
	 * 当设置过滤条件时，此字段有用
	 */
	public void setIDFieldName( String fName )
	{
		// Unlike the other setters, this one stores null as given.
		m_sTRSIdField = fName;
	}

	public String getIDFieldName( )
	{
		return m_sTRSIdField;
	}

	@Override
	public String toString( )
	{
		StringBuffer sb = new StringBuffer( 128 );
		// The from clause and the extra settings are not included in this summary.
		sb.append( "select:" ).append( getTRSSelect( ) );
		sb.append( ", where:" ).append( getTRSWhere( ) );
		sb.append( ", orderby:" ).append( getTRSOrder( ) );
		return sb.toString( );
	}

	/**
	 * Demonstrates mapping eight pairs where the first WCM field docid maps to TRS field docid2,
	 * so this prints "DOCID2,DOCSTATUS,DOCCHANNEL,DOCAUTHOR,CRTIME,CRUSER,RIGHTDEFINED,DOCTYPE".
	 */
	public static void main(String[] args)
	{
		TRSToWCMFilter tf = new TRSToWCMFilter( );
		StringBuffer WCMFields = new StringBuffer(150);
		StringBuffer TRSFields = new StringBuffer(150);
		WCMFields.append("docid,");TRSFields.append("docid2,");
		WCMFields.append("docstatus,");TRSFields.append("docstatus,");
		WCMFields.append("docchannel,");TRSFields.append("docchannel,");
		WCMFields.append("docauthor,");TRSFields.append("docauthor,");
		WCMFields.append("crtime,");TRSFields.append("crtime,");
		WCMFields.append("cruser,");TRSFields.append("cruser,");
		WCMFields.append("RightDefined,");TRSFields.append("RightDefined,");
		WCMFields.append("DocType");TRSFields.append("DocType");
		tf.setIDFieldName( "DOCID2" );
		try
		{
			tf.setSelect( WCMFields.toString(), TRSFields.toString()); //(WCMField, TRSField)
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		System.out.println(tf.getTRSSelect( ));
	}
	public String getCutSize()
	{
		return this.m_CutSize;
	}
	public void setCutSize(String string)
	{
		this.m_CutSize = string;
	}
	public void setExtension(String arg)
	{
		this.m_Extension = arg;
	}
	public String getExtension()
	{
		return this.m_Extension;
	}
	/**
	 * @return Returns the m_Option.
	 */
	public String getOption() {
		// An unset option reads as "PRIORDEFCOL" and that default is stored, so after
		// setOption(null) the next read returns it again.
		if(m_Option==null){
			m_Option = "PRIORDEFCOL";
		}
		return m_Option;
	}
	/**
	 * @param option The m_Option to set.
	 */
	public void setOption(String option) {
		m_Option = option;
	}
	/**
	 * @return Returns the m_DefaultCols.
	 */
	public String getDefaultCols() {
		return m_DefaultCols;
	}
	/**
	 * @param defaultCols The m_DefaultCols to set.
	 */
	public void setDefaultCols(String defaultCols) {
		m_DefaultCols = defaultCols;
	}
}
