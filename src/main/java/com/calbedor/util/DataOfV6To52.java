/*
 * Copies every row of the WCMMetaTableGovInfo table from a separately configured JDBC source into
 * new Document objects. Each Document is saved through the DocumentMgr obtained from DreamFactory
 * when the class loads. setDatas drives the run: getDatas opens the connection and runs the query,
 * then each row is mapped column by column onto Document properties.
 */
package com.calbedor.util;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Document;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

/** 导入信息内容
 */
public class DataOfV6To52 {
	private static DocumentMgr documentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");	
	public static void main(String[] args) throws Exception {
		setDatas();
	}
	private static void setDatas() throws Exception {
		// Each pair is {Document property, source column}, applied in order, so a property listed
		// more than once keeps the last column's value. For example, docId ends up holding
		// svobjcat after MetaDataId, Rtitle, RidxId and organcat are overwritten; idxId holds
		// subcat, and docTitle holds themecat.
		String [][]fields = {
				//5.2中字段名称，数据库中字段名称
				{"docId","MetaDataId"},    
				{"idxId","idxId"},
				{"docTitle","title"},
				{"SubDocTitle","fileNum"},
				{"DOCABSTRACT","Description"},
				{"PUBDATE","pubDate"},
				{"EFECTDATE","efectdate"},
				{"AboliDate","Abolidate"},
				{"docId","Rtitle"},
				{"docId","RidxId"},
				{"DOCAUTHOR","Publisher"},
				{"DOCKEYWORDS","Keywords"},
				{"DOCPLACE","placekey"},
				{"DOCPEOPLE","acesmthd"},
				{"idxId","subcat"},
				{"docTitle","themecat"},
				{"docId","organcat"},
				{"docId","svobjcat"},
				{"DOCRELTIME","mdUpdTime"},
				{"DOCHTMLCON","Content"},
				{"CrTime","CrTime"},
				{"CrUser","CrUser"}
		};
		ResultSet resultset = getDatas();
		if(resultset==null){
			return;
		}else{
			while(resultset.next()){
				Document document = new Document();
				for (int i = 0; i < fields.length; i++) {
					String value = resultset.getString(fields[i][1]);
					document.setPropertyWithString(fields[i][0], value);
				}
				documentMgr.save(document);
			}
		}
	}
	private static ResultSet getDatas() throws Exception {
		return getConnection().createStatement().executeQuery("select * from WCMMetaTableGovInfo");
	}
	private static Connection getConnection() {
		 // The source database is a setting (system properties DataOfV6To52.driver, .url, .user,
		 // .password); the defaults are the ODBC source written here.
		 String driver = System.getProperty("DataOfV6To52.driver", "sun.jdbc.odbc.JdbcOdbcDriver"); 
		 String url = System.getProperty("DataOfV6To52.url", "jdbc:odbc:LocalServer");
		 String user = System.getProperty("DataOfV6To52.user", "sa"); 
		 String password = System.getProperty("DataOfV6To52.password", "<db-password>"); 
		 Connection conn =null;
		 try{
			 Class.forName(driver);
			 conn = DriverManager.getConnection(url, user, password);
         }catch(Exception e){
        	 e.printStackTrace();
		 }
		 // If loading the driver or connecting fails, the stack trace is printed and null is
		 // returned.
		 return conn;
	}
}
