/*
 * Walks through document work on the WCM content layer. It covers filtered queries built from a
 * WCMFilter (table, where clause, order by, selected columns), including parameterized and paged
 * forms, id lookups, and creating and updating a document under a user. It also covers in-memory
 * lookups and removals on a Documents list. Query methods open a Documents collection and read
 * entries by zero-based index, checking each for null. Write paths get the acting User first,
 * because save takes it as an argument.
 */
package com.calbedor.example;

import com.calbedor.TRSWCMBaseTest;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CPager;

public class DocumentExample extends TRSWCMBaseTest{

	/*************增删改查范例*****************/
	
	/**
	 * 查询文档的范例一
	 * @throws WCMException 
	 */
	public void query1() throws WCMException{
		//CMS获取对象默认不实现映射，最快，但是不能调用任何set/get方法
		//加上字段名后不去实现映射，并且容许调用非set/get方法获取扩展属性
		WCMFilter filter=new WCMFilter("","DocId>=1 and DocId<=10","","DocTitle,DocId,CrUser");
		// A null first argument is used in every openWCMObjs call here, so only the filter decides
		// which rows and columns come back.
		Documents documents=Documents.openWCMObjs(null,filter);
		int nSize=documents.size();
		//更快循环遍历方式
		for(int i=0;i<nSize;i++){
			Document document=(Document)documents.getAt(i);
			if(document!=null){
				System.out.println("Doctitle："+document.getTitle());
				// Both calls read the title. They can only return it because DocTitle is among the
				// selected columns.
				System.out.println("Doctitle："+document.getProperty("DocTitle"));
				
				//当没有该字段时的默认值(一般用于自定义字段录入值为空的情况)，查询的字段MyField1在数据库表中不存在时，返回nDefault
				int nDefault=-1;
				document.getPropertyAsInt("MyField1",nDefault);
			}
		}		
	}
	/**
	 * 查询文档的范例二，采用参数方式，建议使用
	 * @throws WCMException 
	 */
	public void query2() throws WCMException{
		WCMFilter filter=new WCMFilter("","CrUser=? and DocId<=? and CrTime<=?","","DocTitle,DocId,CrUser");
		// Values must be added in the order of the ? placeholders: the user name, then the id
		// bound, then the current time for CrTime.
		filter.addSearchValues("admin");
		filter.addSearchValues(10);
		filter.addSearchValues(CMyDateTime.now());
		Documents documents=Documents.openWCMObjs(null,filter);
		int nSize=documents.size();
		//更快循环遍历方式
		for(int i=0;i<nSize;i++){
			Document document=(Document)documents.getAt(i);
			if(document!=null){
				System.out.println("Doctitle："+document.getTitle());
			}
		}		
	}
	/**
	 * 查询文档的范例三
	 * 提供分页功能的查询
	 * @throws WCMException 
	 */
	public void query3() throws WCMException{
		WCMFilter filter=new WCMFilter("","CrUser=? and DocId<=?","","DocTitle,DocId,CrUser");
		filter.addSearchValues("admin");
		filter.addSearchValues(10);
		Documents documents=Documents.openWCMObjs(null,filter);
		
		//分页参数
		int nPageSize=3;	//页面显示数量
		int nCurrPageIndex=2; // 当前页码(从1开始)
		CPager pager = new CPager(nPageSize);
		// The item count is set before the loop reads its first and last indexes, since the page
		// bounds depend on the total.
		pager.setItemCount(documents.size());
		pager.setCurrentPageIndex(nCurrPageIndex);
		
		//使用分页，不需要再次去重新查询
		for(int i=pager.getFirstItemIndex();i<pager.getLastItemIndex();i++){
			//Get方法从0开始
			Document document=(Document)documents.getAt(i-1);
			if(document!=null){
				System.out.println("Doctitle："+document.getTitle());
			}
		}		
	}
	
	/**
	 * 查找多个文档
	 * @throws WCMException 
	 */
	public void deleteObjects() throws WCMException{
		//登陆用户
		User loginUser = User.findByName("admin");
		
		//多个ID以","分隔
		String sDeleteDocumentIds="23,45,67";
		// The ids go in as one comma-separated string, looked up as the given user. The returned
		// collection is discarded.
		Documents.findByIds(loginUser, sDeleteDocumentIds);
	}
	
	/**
	 * 查找单个文档
	 * @throws WCMException 
	 */
	public void deleteObject() throws WCMException{
		//登陆用户
		User.findByName("admin");
		
		//指定ID的文档
		int nDeleteDocId=23;
		Document.findById(nDeleteDocId);
	}
	
	/**
	 * 创建一个全新文档并保存
	 * @throws WCMException 
	 */
	public void insertDocument() throws WCMException{
		//登陆用户，模拟一个管理员角色的用户
		User loginUser = User.findByName("admin");
		
		//创建一个全新的WCMDocument文档对象
		Document document=Document.createNewInstance();
		
		//设置文档的标题或者名称
		document.setTitle("刚刚新增的文档");
		// The title is set twice, once through the typed setter and once by the DocTitle column
		// name.
		document.setPropertyWithString("DocTitle", "刚刚新增的文档");
		
		//必须设置要发布到的栏目，程序才知道是哪个数据表保存新文档
		int nChannelId=43;
		document.setChannel(nChannelId);
		
		//设置文档的正文
		document.setContent("正文内容");
		//可以设置包含有图片等文档
		document.setHtmlContent("<b>加粗的字体</b>测试图文混排的正文");
		
		//保存发布
		//此函数表示保存到原来的数据库，但是自动产生一个新的文档ID
		document.save(loginUser);
	}
	
	/**
	 * 更新一个已经在数据库存在的文档并保存
	 * @throws WCMException 
	 */
	public void updateDocument() throws WCMException{
		//登陆用户
		User loginUser = User.findByName("admin");
		
		//打开指定的文档，给以修改
		int nDocId=23;
		// The found document is checked and locked for loginUser before its title changes and
		// before save writes it back.
		Document document=Document.findById(nDocId);
		
		//编辑前验证是否可以编辑并且进行锁创
		document.validCanEditAndLock(loginUser);
		
		//更新数据
		document.setTitle("这篇文档我修改了一下标题，呵呵，加入一个标记"+System.currentTimeMillis());

		//保存发布
		//此函数表示保存到原来的数据库，覆盖以前的版本
		document.save(loginUser);
	}
	
	
	/*************其他辅助功能*****************/
	
	/**
	 * 判断是否存在ID等于23的文档
	 * 显示使用函数，不能很快的去实现查找
	 * 速度不错但是有局限性
	 * @throws WCMException 
	 */
	public boolean containsById() throws WCMException{
		//打开范围内的所有选中的文档列表
		Documents documents=new Documents(null);
		//查找指定的ID
		int nDocId=23;
		// Any position of zero or more means the id is in the list, and a negative result means it
		// is absent.
		boolean bExists=documents.indexOf(nDocId)>=0;
		return bExists;
	}
	
	/**
	 * 在选中的文档中找到第一个ID=23的文档
	 * 显示使用函数，不能很快的去实现查找
	 * 速度不错但是有局限性
	 * @throws WCMException 
	 */
	public Document getById() throws WCMException{
		//打开范围内的所有选中的文档列表
		Documents documents=new Documents(null);
		
		//查找指定的ID
		int nDocId=23;
		// Looks up the loaded list by document id, unlike getAt, which takes a zero-based
		// position.
		Document document=(Document)documents.getById(nDocId);
		
		return document;
	}
	
	/**
	 * 在选中的文档中获取索引为2(从0开始)的文档
	 * 显示使用函数，不能很快的去实现查找
	 * 速度不错但是有局限性
	 * @throws WCMException 
	 */
	public Document getByIndex() throws WCMException{
		//打开范围内的所有选中的文档列表
		Documents documents=new Documents(null);
		
		//从索引为2(从0开始)开始
		int nIndex=2;
		//查看指定的索引
		Document document=(Document)documents.getAt(nIndex);
		
		return document;
	}
	
	/**
	 * 删除总队列中索引为2(从0开始)的文档和id等于23的文档
	 * 显示使用函数，不能很快的去实现查找
	 * 速度不错但是有局限性
	 * @throws WCMException 
	 */
	public void remove() throws WCMException{
		//打开范围内的所有选中的文档列表
		Documents documents=new Documents(null);
		
		//查找指定的索引名称
		int nIndex=2;
		// Removing index 2 first shifts later entries down before the removal by id runs. The same
		// false flag goes to both calls.
		documents.removeAt(nIndex,false);
		
		//查找指定的ID
		int nDocId=23;
		documents.remove(nDocId,false);
	}
	
	/**
	 * 删除总队列中权限不足的文档
	 * 显示使用函数，不能很快的去实现查找
	 * 速度不错但是有局限性
	 * @throws WCMException 
	 */
	public void remove2() throws WCMException{
		//打开范围内的所有选中的文档列表
		Documents documents=new Documents(null);
		
		//查找，正向
		int nSize=documents.size();
		// nSize is read once before the loop and lowered on each removal; i steps back so the
		// entry shifted into place i is checked next.
		for(int i=0;i<nSize;i++){
			Document document=(Document)documents.getAt(i);
			if(!hasRight(document)){
				//注意，此时i总的Size的总大小改变了
				documents.removeAt(i,false);
				i--;
				nSize--;
			}
		}
		//查找，反向
		for(int i=documents.size()-1;i>=0;i--){
			// Walking from the last index down needs no index or size correction, because a
			// removal at i only shifts entries that were already checked.
			Document document=(Document)documents.getAt(i);
			if(!hasRight(document)){
				//注意，此时i总的Size的总大小改变了
				documents.removeAt(i,false);
			}
		}
	}
	/**
	 * Returns false for every document, so both loops in remove2 remove each entry they visit.
	 */
	private boolean hasRight(Document document){
		return false;
	}
	
	
	
	/*******************能力不属于WCM,用于查询其他临时表对象*****************/
	
	/**
	 * 在采用WCMFilter查询的时候，需要将其他字段写的准确，而且
	 * 只能查询当前sTableName下表的字段，其他字段会导致查询性能很低。
	 */
	public void queryFromOtherTable() throws WCMException{
		//数据文档表，不指定时，从WCMDocument中查询
		String sTableName="WCMChnlDoc";
		
		//查询条件，不带Select，只能写某个栏目发布的文档
		String sWhereClause="DocChannel=? and Modal=1 Group by DocId";
		
		//排序SQL，并且只能排序sTableName指定的表
		String sOrderByClause="DocId desc";	
		
		//选择的字段字段
		String sSelectedColumns="DocId";	//只能查询sTableName指定的表
		
		// Arguments go in the order table, where, order, columns, and all of them refer to
		// WCMChnlDoc. The Group by is carried inside the where clause text.
		WCMFilter filter=new WCMFilter(sTableName,sWhereClause,sOrderByClause,sSelectedColumns);
		
		//数据查询参数占位符
		int nChannelId=43;	
		filter.addSearchValues(nChannelId);
		
		//指定最大期望返回文档个数
		int nExpectMaxCount=100;
		// Both limits take the same value, so the row cap and the page size agree at 100.
		filter.setMaxRowNumber(nExpectMaxCount);
		filter.setPageSize(nExpectMaxCount);
		
		//打开记录
		Documents documents=Documents.openWCMObjs(null,filter);
		documents.open(filter);	
		
		//输出
		int nSize=documents.size();
		for(int i=0;i<nSize;i++){
			Document document=(Document)documents.getAt(i);
			System.out.println("StatusId："+document.getStatusId());
		}
		
		
	}
}
