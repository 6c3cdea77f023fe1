/*
 * Collects misuse examples of WCMFilter. They include a where clause and column list prefixed with
 * SQL keywords, the where and order arguments swapped, a column list without DocTitle, and a
 * misspelled column name. The last two filters are opened and iterated, to show what reading
 * titles then yields.
 */
package com.calbedor.example;

import com.calbedor.TRSWCMBaseTest;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/********************常见错误写法范例******************/

public class ErrorCase extends TRSWCMBaseTest{
	public ErrorCase(){
		
	}

	/*****************错误使用WCMFilter*************************/
	/**
	 * 错误使用filter ，Select后面不要加从句
	 * @throws WCMException
	 */
	public void errorOnWCMFilter() throws WCMException{
		/**************错误示例分割线*****************/
		//注意多一个Where和Select,错误写法1
		new WCMFilter("","Where DocId>=1","","Select DocTitle,DocId,CrUser");
		
		//注意查询条件与排序写反了,错误写法
		new WCMFilter("","DocId desc","DocId>=1"," DocTitle,DocId,CrUser");
		
		//注意缺少DocTitle字段的查询，那么获取标题时不能获取内容。
		WCMFilter filter3=new WCMFilter("","DocId>=1 and DocId<=10","DocId desc","DocId,CrUser");
		Documents	documents=Documents.openWCMObjs(null,filter3);
		int nSize=documents.size();
		for(int i=0;i<nSize;i++){
			Document document=(Document)documents.getAt(i);
			// getTitle is read even though DocTitle was not selected, which is the misuse this
			// case shows.
			System.out.println("Doctitle："+document.getTitle());
		}
		
		//注意字段名错误,应该是DocTitle，错误写法2
		WCMFilter filter4=new WCMFilter("","DocId>=1 and DocId<=10","DocId desc","DocTitle2,DocId,CrUser");
		documents=Documents.openWCMObjs(null,filter4);
		nSize=documents.size();
		for(int i=0;i<nSize;i++){
			Document document=(Document)documents.getAt(i);
			// A null entry is taken as a sign of the misspelled DocTitle2 column. The loop moves
			// on instead of calling getTitle.
			if(document==null){
				System.out.println("WCMFilter设置错误？？？");
				continue;
			}
			System.out.println("Doctitle："+document.getTitle());
		}
		
		
		/**************错误示例分割线*****************/
	}
	
	/*****************错误使用按id查询范例*************************/
	/**
	 * 错误使用手动循环按id查询范例
	 * @throws WCMException
	 */
	public void queryById() throws WCMException{
	}

}
