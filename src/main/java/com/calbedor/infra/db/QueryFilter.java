package com.calbedor.infra.db;

import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 查询参数封装对象。
 * 该类允许你迅速地对一个SQL语句执行条件查询以及替换，目的是提高程序的灵活度，方便局部变量的使用，而
 * 无需进行再度的处理
 */
public class QueryFilter implements Cloneable
{
	/**
	 * 标定被处理 SQL 语句的 FROM 部分
	 */
	protected String from  = "";
	/**
	 * 标定被处理 SQL 语句的 WHERE 部分
	 */
	protected String where = "";
	/**
	 * 标定被处理 SQL 语句的 ORDER BY 部分
	 */	
	protected String order = "";
	/**
	 * 选择的列
	 */
	protected String select= "";
	protected String orderSelect= "";
	/**
	 * 最大返回的记录数目（相对于 SELECT TOP limit）
	 */
	protected int maxRowNumber = NOTLIMITED_OPEN_OPEN_RECORD_COUNT;

	protected int m_nPageSize = 20;

	/**
	 * 用来缓存SQL语句。
	 */
	protected String m_SQL =  null;

	/**
	 * 默认的总数限制常量
	 */
	static public int DEFAULT_OPEN_RECORD_COUNT = 1000;
	
	static public int NOTLIMITED_OPEN_OPEN_RECORD_COUNT = 0;

	/**
	 * 默认构造函数
	 */
	public QueryFilter()
	{
	}
	
	public QueryFilter(QueryFilter _filter)
	{
		copy(_filter);
	}

	/**
	 * 用于构造一个查询对象
	 * @param _from
	 * @param _where
	 * @param _order
	 */
	public QueryFilter(String _from, String _where, String _order)
	{
		this(_from, _where, _order, "");
	}

	/**
	 * 用于构造一个查询对象
	 * @param _from
	 * @param _where
	 * @param _order
	 */
	public QueryFilter(String _from, String _where, String _order,
			String _select)
	{
		this.from = _from;
		this.where= _where;
		this.order= _order;
		this.select=_select;
	}

	/**
	 * 用于构造一个查询对象
	 * @param _from
	 * @param _where
	 * @param _order
	 */
	public QueryFilter(String _from, String _where, String _order,
			String _select , String _orderSelect)
	{
		this.from = _from;
		this.where= _where;
		this.order= _order;
		this.select=_select;
		this.orderSelect = _orderSelect;
	}
	/**
	 * 用于构造一个查询对象
	 * @param _from
	 * @param _where
	 * @param _order
	 */
	public QueryFilter(String _from, String _where, String _order,
			String _select, int _nMaxSize)
	{
		this.from = _from;
		this.where= _where;
		this.order= _order;
		this.select=_select;
		this.maxRowNumber = _nMaxSize;
	}

	public void clear()
	{
		this.from = "";
		this.where= "";
		this.order= "";
		this.select="";
		// Sets the limit to 0, which means no limit, not DEFAULT_OPEN_RECORD_COUNT; orderSelect,
		// page size and the force flag are left unchanged.
		this.maxRowNumber= 0;
		this.m_SQL = null;
		if( m_listSearchValues != null ){
			m_listSearchValues.clear();
			m_listSearchValues = null;
		}
	}

	/**
	 * 重设本查询对象的各项成员
	 * @param _filterSrc 源 QueryFilter 对象
	 */
	public void copy(QueryFilter _filterSrc)
	{
		// A null source resets this filter instead of throwing.
		if( _filterSrc == null )
			clear();
		else{
			this.from = _filterSrc.getFrom();
			this.where= _filterSrc.getWhere();
			this.order= _filterSrc.getOrder();
			this.select = _filterSrc.getSelect();
			this.orderSelect = _filterSrc.getOderSelect();
			this.maxRowNumber = _filterSrc.getMaxRowNumber();
			this.m_listSearchValues = _filterSrc.m_listSearchValues == null ? null
					: new ArrayList(_filterSrc.m_listSearchValues);
			this.m_bForceFirstLoadIds = _filterSrc.m_bForceFirstLoadIds;
			this.m_nPageSize = _filterSrc.m_nPageSize;
			this.m_SQL = null;
		}
	}

	/**
	 * 取得一个自身的拷贝
	 * @return QueryFilter 拷贝
	 */
	@Override
	public Object clone()
	{
		return new QueryFilter(this);
	}

	/**
	 * 返回值 FROM 部分
	 * @return     String    值 FROM 部分
	 */
	public String getFrom()
	{
		return (this.from == null) ? "" : this.from;
	}
	
	/**
	 * 设置 FROM 部分
	 * @param   _from   设定 FROM 部分
	 */
	public void setFrom(String _from)
	{
		this.from = _from;
		this.m_SQL = null;
	}

	/**
	 * 返回 WHERE 部分
	 * @return     String    值 WHERE 部分
	 */
	public String getWhere()
	{
		return (this.where == null) ? "" : this.where;
	}

	/**
	 * 设置 WHERE 部分
	 * @param   _where  设定 WHERE 部分
	 */
	public void setWhere(String _where)
	{
		this.where = _where;
		this.m_SQL = null;
	}

	/**
	 * 返回 ORDER BY 部分
	 * @return     String    值 ORDER BY 部分
	 */
	public String getOrder()
	{
		return (this.order == null) ? "" : this.order;
	}

	/**
	 * 设置 ORDER BY 部分
	 * @param   _order  设定 ORDER BY 部分
	 */
	public void setOrder(String _order)
	{
		this.order = _order;
		this.m_SQL = null;
	}

	/**
	 * 返回 查询列表 部分
	 * @return     String    查询列表部分
	 */
	public String getSelect()
	{
		return (this.select == null) ? "" : this.select;
	}

	/**
	 * 设置查询列 部分
	 * @param   _select  设定查询列部分
	 */
	public void setSelect(String _select)
	{
		this.select = _select;
		this.m_SQL = null;
	}

	/**
	 * 返回 排序查询列 部分
	 * @return     String    排序查询列部分
	 */
	public String getOderSelect()
	{
		return (this.orderSelect == null) ? "" : this.orderSelect;
	}

	/**
	 * 设置排序查询列 部分
	 * @param   _orderSelect  设定排序查询列部分
	 */
	public void setOrderSelect(String _orderSelect)
	{
		this.orderSelect = _orderSelect;
	}
	/**
	 * 返回最大的返回结果数目
	 * @return int	最大的返回结果数目(0表示没有限制)
	 */
	public int getMaxRowNumber()
	{
		return maxRowNumber;
	}

	/**
	 * 设置最大的返回结果数目
	 * @param _maxRowNumber 最大的返回结果数目
	 */
	public void setMaxRowNumber(int _maxRowNumber)
	{
		this.maxRowNumber = _maxRowNumber;
	}
	/**
	 * 合并该QueryFilter与另外一个QueryFilter，以满足各个数据处理的目标。
	 * 合并时，把外部条件的where部分利用and加入到本条件中
	 * 把外部条件中的目标列添加到目标列中
	 * 把外部条件中的order by 条件加入到本条件中。
	 * @param _filter 需要合并的查询信息
	 */
	public QueryFilter mergeWith(QueryFilter _filter)
	{
		StringTokenizer stFrom = null;
		String sTableName = "";
		if (_filter == null)
			return this;
			//从 Select 条件合并
		String sFilterCon = _filter.getSelect();
		// Columns from the other filter come first: "b" merged into "a" gives "b,a".
		if (sFilterCon.length() > 0)
		{
			if (this.select == null || this.select.length() == 0)
				this.select = sFilterCon;
			else
			//添加进Select列中
				this.select = sFilterCon + "," + this.select;

		}

		sFilterCon = _filter.getFrom();
		if (sFilterCon.length() > 0)
		{
			stFrom = new StringTokenizer(sFilterCon.toUpperCase(),",");
			while(stFrom.hasMoreElements())
			{
				//对其所属的表进行判断
				sTableName = (String)stFrom.nextElement();
				// Table names are upper-cased before the check, and the check is a plain substring
				// test against this.from, so "DOC" is skipped when "DOCUMENT" is already present.
				if (this.from.indexOf(sTableName.trim())<0)
				{
					if (this.from.length()>0)
					this.from += ",";
					this.from += sTableName;
				}
			}

		}
		//条件信息合并
		sFilterCon = _filter.getWhere();
		if (sFilterCon.length() > 0)
		{
			// Both sides are wrapped in parentheses so an OR inside either condition cannot bind
			// across the AND.
			if (this.where != null && this.where.length() > 0)
				this.where = "(" + this.where + ") and (" + sFilterCon + ")";
			else
			//采用替换
				this.where = sFilterCon;
		}
		//排序信息   采用替换
		sFilterCon = _filter.getOrder();
		if (sFilterCon.length() > 0){
				// ORDER BY and a positive row limit from the other filter replace this filter's
				// values, while the page size is always taken over.
				this.order = sFilterCon;
		}
		//最大的返回结果记录
		if (_filter.getMaxRowNumber()> 0){
			this.maxRowNumber = _filter.getMaxRowNumber();
		}

		//Page Size
		this.m_nPageSize = _filter.m_nPageSize;
		//数据列表
		if (_filter.getSearchValues() != null){
			if( this.m_listSearchValues != null )
			{
				// Appends to this filter's own list, which may be the same list object held by the
				// other filter after an earlier merge.
				this.m_listSearchValues.addAll(_filter.getSearchValues());
			}else{
				this.m_listSearchValues = _filter.getSearchValues();
			}
		}
		this.m_SQL = null;
		return this;
	}

	/**
	 * 返回的SQL的语句
	 * @return SQL语句
	 */
	public String toSQL()
	{
		if( this.m_SQL != null )
			return this.m_SQL;

		// The cached text is reused until a setter, copy, clear or mergeWith resets m_SQL to null;
		// an empty select becomes "*". For select "a", from "t", where "x=1": "select a from t
		// where x=1".
		this.m_SQL = "select " + CMyString.showNull(this.select, "*") +" from " + this.from ;
		if (where != null && where.length() > 0)
		{
			m_SQL += " where " + where;
		}

		if (order != null && order.length() > 0)
		{
			m_SQL += " order by " + order;
		}
		return this.m_SQL;
	}

	/**
	 * 返回SQL语句及查询参数
	 * @return SQL语句及查询参数
	 */
	@Override
	public String toString()
	{
		String sSQL = toSQL();
		if (m_listSearchValues == null)
			return sSQL;
		//补充查询条件
		StringBuffer sbParamerts = new StringBuffer(sSQL.length() + 5 + m_listSearchValues.size()*12);
		sbParamerts.append(sSQL);
		int nSize = m_listSearchValues.size();
		for (int i = 0 ; i < nSize ; i++)
		{
			sbParamerts.append('\n');
			sbParamerts.append("Param#");
			sbParamerts.append(i+1);
			sbParamerts.append(":");
			sbParamerts.append(m_listSearchValues.get(i));
		}
		return sbParamerts.toString();
	}

	/**
	 * 指定是否本条件是一个属于对所有项目的查询
	 * @return boolean 如果不存在 where 条件返回真
	 */
	public boolean isToGetAll()
	{
		// A where made only of spaces also counts as fetching everything.
		return (this.where == null || this.where.trim().length() == 0);
	}

	/**
	 * 根据目标要字段名查找对应的Select字段
	 * 思路：找到fieldName字段，根据其Select的特定规则，对复杂的select语句分析，找到SQLFILED以及其别名;
	 * 由于select中已经排除了以as为operator的条件，所以按空格分割，即2
	 * @param _fieldName  要查找的列名
	 * @return String     当不存在时,返回null,否则返回有效的列名! 列别名中含有","或者"."时无法正确处理。
	 */
	public String findSelectField(String _fieldName)
	{
		if( this.select == null || this.select.length() == 0 )
			return null;
		
		String sToLook = this.select.toUpperCase();
		char[] buff = sToLook.toCharArray();;
		String sField = _fieldName.toUpperCase();
		// The match length is taken from the argument, which has the same length as its
		// upper-cased form for ordinary column names.
		int nFieldLen = _fieldName.length();
		boolean bFound = false;
		int index ;
		//定位目标字段
		int nPos = 0;
		do
		{
			nPos = sToLook.indexOf(sField,nPos);
			if( nPos < 0 )
				return null;
			// A match counts only at the start of the select text or after a space, comma or dot,
			// so "DocId" inside "MyDocId" is skipped.
			if( nPos <= 0 || (( buff[nPos - 1 ] == ' ' ) || ( buff[nPos - 1 ] == ',' ) || ( buff[nPos - 1 ] == '.' )))
			{
				//判断该字段后是否存在别名
				index = nPos + nFieldLen ;
				if(  index >= buff.length )
				{
					bFound = true;
					break;
				}
				else if(( buff[index ] == ' ' ) || ( buff[index ] == ',' )){
					//判断下一个字符是否是"A"，如果是则表明为"AS"别名操作。
					do
					{
						index ++;
					}while(( index < buff.length ) && (buff[index] == ' '));
					// Any word starting with A after the field is read as an AS alias; the search
					// then resumes two characters later to skip over it.
					if( index < buff.length && buff[index] == 'A' )
					{
						nPos = index + 2;
						continue;
					}
					else
					{
						bFound = true;
						break;
					}
				}
				else //下个字符不为' '、','以及结尾，那么必然是SQL函数之类的，则该找不是目标字段。
				{
					// The match is followed by some other character, so it is part of a longer
					// name or a call; search on past it.
					nPos = index + 1;
				}
			}
			else
				nPos += nFieldLen;
		}
		while (!bFound);
		//找到后，再截取字段。通过找","分割
		for( index = nPos - 1;  index >= 0; index --)
		{
			if( buff[index] == ',' )
			{
				index ++;
				break;
			}
		}
		if( index < 0 )
			index = 0;
		//返回找到的目标字段
		return select.substring(index,nPos+nFieldLen).trim();
	}

	public static void main(String[] args)
	{
		QueryFilter filter = new QueryFilter("","","","Document.DocId");
		String[] arrSelect = new String[]{
		 "WCMDocument.DocId"
		 ,"WCMDocument.DocId as DocId2"
		 ,"WCMDocument.DocId as DocId2, WCMTest.TestId as DocId"
		 ,"WCMDocument.MyDocId"
		 ,"distinct WCMDocument.docid,WCMDocument.doctitle,WCMDocument.docstatus,WCMDocument.docchannel,WCMDocument.docauthor,WCMDocument.crtime,WCMDocument.cruser,WCMDocument.RightDefined,WCMDocument.DocType"
		};
		//测试findSelectField(String)
		for( int i=  0 ; i < arrSelect.length ; i++ )
		{
			filter.setSelect( arrSelect[i] );
			System.out.println( "["+ i + "] "+ filter.findSelectField("DocId") );
		}

		//测试mergeWith的效果
		//比较之前的输出，我们忽略两个MaxRowNumber也会写覆盖的
		QueryFilter oldFilter = new QueryFilter("","","docid asc","",10);
		QueryFilter newFilter = new QueryFilter("","","chnlid desc","*",20);
		newFilter.mergeWith(oldFilter);
				
		System.out.println( newFilter.getOrder() );
		System.out.println( newFilter.getMaxRowNumber() );
		System.out.println( newFilter.getSelect() );
		
	}

	///////////////////////////////////////////////////////////////////////////
	//SQL 参数设定
	///////////////////////////////////////////////////////////////////////////

	private List m_listSearchValues = null;
	/**
	 * 获取所有的查询参数
	 * @return 查询参数列表
	 */
	public List getSearchValues() {
		return m_listSearchValues;
	}

	/**
	 * 设置查询参数列表
	 * @param searchValues
	 */
    public void setSearchValues(List searchValues) {
        m_listSearchValues = searchValues;
    }
	/**
	 * 添加查询参数
	 * @param _nIndex 参数位置
	 * @param _nSearchValue 值.
	 */
	public void addSearchValues(int _nIndex, int _nSearchValue)
	{
		if( m_listSearchValues == null )
			m_listSearchValues = new ArrayList();
		// When the index is at or past the end, the value is inserted; an index beyond size()
		// makes ArrayList.add throw IndexOutOfBoundsException, so values must be added in order.
		if( m_listSearchValues.size() <= _nIndex )
			m_listSearchValues.add(_nIndex,new Integer(_nSearchValue));
		else
			m_listSearchValues.set(_nIndex,new Integer(_nSearchValue));
	}

	/**
	 * 添加查询参数(默认插入索引为:参数的个数)
	 * @param _nSearchValue 值.
	 */
	public void addSearchValues(int _nSearchValue)
	{
		// Appends at the end: with two values already present, the new one goes to index 2.
		int nIndex = 0;
		if( m_listSearchValues != null )
			nIndex = m_listSearchValues.size();

		addSearchValues(nIndex,_nSearchValue);
	}

	/**
	 * 添加查询参数
	 * @param _nIndex 参数位置
	 * @param _fSearchValue 值.
	 */
	public void addSearchValues(int _nIndex, float _fSearchValue)
	{
		if( m_listSearchValues == null )
			m_listSearchValues = new ArrayList();
		if( m_listSearchValues.size() <= _nIndex )
			m_listSearchValues.add(_nIndex,new Float(_fSearchValue));
		else
			m_listSearchValues.set(_nIndex,new Float(_fSearchValue));
	}
	/**
	 * 添加查询参数(默认插入索引为:参数的个数)
	 * @param _value 值.
	 */
	public void addSearchValues(float _value)
	{
		int nIndex = 0;
		if( m_listSearchValues != null )
			nIndex = m_listSearchValues.size();

		addSearchValues(nIndex,_value);
	}

	/**
	 * 添加查询参数
	 * @param _nIndex 参数位置
	 * @param _dSearchValue 值.
	 */
	public void addSearchValues(int _nIndex, double _dSearchValue)
	{
		if( m_listSearchValues == null )
			m_listSearchValues = new ArrayList();
		if( m_listSearchValues.size() <= _nIndex )
			m_listSearchValues.add(_nIndex,new Double(_dSearchValue));
		else
			m_listSearchValues.set(_nIndex,new Double(_dSearchValue));
	}
	/**
	 * 添加查询参数(默认插入索引为:参数的个数)
	 * @param _value 值.
	 */
	public void addSearchValues(double _value)
	{
		int nIndex = 0;
		if( m_listSearchValues != null )
			nIndex = m_listSearchValues.size();

		addSearchValues(nIndex,_value);
	}

	/**
	 * 添加查询参数
	 * @param _nIndex 参数位置
	 * @param _sSearchValue 值.
	 */
	public void addSearchValues(int _nIndex, String _sSearchValue)
	{
		if( m_listSearchValues == null )
			m_listSearchValues = new ArrayList();
		if( m_listSearchValues.size() <= _nIndex )
			m_listSearchValues.add(_nIndex,_sSearchValue);
		else
			m_listSearchValues.set(_nIndex,_sSearchValue);
	}

	/**
	 * 添加查询参数(默认插入索引为:参数的个数)
	 * @param _value 值.
	 */
	public void addSearchValues(String _value)
	{
		int nIndex = 0;
		if( m_listSearchValues != null )
			nIndex = m_listSearchValues.size();

		addSearchValues(nIndex,_value);
	}

	/**
	 * 添加查询参数
	 * @param _nIndex 参数位置
	 * @param _dtTime 值.
	 */
	public void addSearchValues(int _nIndex, CMyDateTime _dtTime)
	{
		if( m_listSearchValues == null )
			m_listSearchValues = new ArrayList();
		if( m_listSearchValues.size() <= _nIndex )
			m_listSearchValues.add(_nIndex,_dtTime);
		else
			m_listSearchValues.set(_nIndex,_dtTime);
	}

	/**
	 * 添加查询参数(默认插入索引为:参数的个数)
	 * @param _value 值.
	 */
	public void addSearchValues(CMyDateTime _value)
	{
		int nIndex = 0;
		if( m_listSearchValues != null )
			nIndex = m_listSearchValues.size();

		addSearchValues(nIndex,_value);
	}

	private boolean m_bForceFirstLoadIds = false;
	public boolean isForceFirstLoadIds() {
		return m_bForceFirstLoadIds;
	}
	/**
	 * 调用该函数，强制设置该查询对象是先检索出符合条件的IDs
	 * @param forceFirstLoadIds
	 */
	public void setForceFirstLoadIds(boolean forceFirstLoadIds) {
		m_bForceFirstLoadIds = forceFirstLoadIds;
	}

	// 翻页查询的支持
	/**
	 * 获取分页大小
	 * @return 分页大小
	 */
	public int getPageSize()
	{
		return m_nPageSize;
	}
	/**
	 * 设置分页大小
	 * @param pageSize
	 */
	public void setPageSize(int pageSize)
	{
		this.m_nPageSize = pageSize;
	}
}
