/*
 * A standalone program that copies every row of WCMMetaTableGovInfo into new Document objects.
 * main calls setDatas, which gets its rows from getDatas through a JDBC-ODBC connection opened by
 * getConnection. Each row becomes one Document, filled from a column mapping and saved through the
 * DocumentMgr that DreamFactory supplies.
 */
package com.calbedor.util;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Document;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class DataOfV6To52 {
	/**
	 * This is resolved once, when the class loads, before main runs.
	 */
	private static DocumentMgr documentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	public static void main(String[] args) throws Exception {
		setDatas();
	}
	
	private static void setDatas() throws Exception {
		//字段映射
		String[][] aMaping = {
				{ "docId", "MetaDataId" }, { "idxId", "idxId" }, { "docTitle", "title" },
				{ "SubDocTitle", "fileNum" }, { "DOCABSTRACT", "Description" }, { "PUBDATE", "pubDate"},
				{ "EFECTDATE", "efectdate" }, { "AboliDate", "Abolidate"}, { "docId", "Rtitle"}, 
				{ "docId","RidxId" }, { "DOCAUTHOR", "Publisher"}, { "DOCKEYWORDS", "Keywords"}, 
				{ "DOCPLACE", "placekey"}, { "DOCPEOPLE", "acesmthd"}, { "idxId", "subcat" }, 
				{ "docTitle", "themecat" }, { "docId","organcat"}, { "docId","svobjcat" }, 
				{"DOCRELTIME", "mdUpdTime"}, {"DOCHTMLCON","Content"}, {"CrTime","CrTime"},
				{"CrUser", "CrUser"} 
				};

		ResultSet rs = getDatas();;		
		// A missing result set ends the run quietly, with nothing saved.
		if (rs == null)
			return;
		while (rs.next()) {
			// Each row gets a fresh Document, which is saved as soon as all mapped columns have
			// been applied.
			Document document = new Document();
			for (int i = 0; i < aMaping.length; i++) {
				// The column is read by name as a string, and whatever value is returned is passed
				// straight to the property setter.
				String sPropertyValue = rs.getString(aMaping[i][1]);
				document.setPropertyWithString(aMaping[i][0], sPropertyValue);
			}
			documentMgr.save(document);
		}

	}
	
	private static ResultSet getDatas() throws Exception {
		// There is no where clause, so every row in the table is migrated.
		String sSQL = "select * from " + "WCMMetaTableGovInfo";
		// 获得数据库连接
		Connection conn = getConnection();
		// 创建Statement对象
		Statement oStmt = conn.createStatement();
		// 执行SQL语句
		ResultSet rsData = oStmt.executeQuery(sSQL);
		// 返回结果集
		return rsData;
	}

	/**
	 * Any failure while loading the driver or connecting is printed, and null is returned instead
	 * of an exception.
	 */
	private static Connection getConnection() {
		// 驱动类名
		String sDriverName = "sun.jdbc.odbc.JdbcOdbcDriver";
		// 连接字符串
		String sUrlOfV6 = "jdbc:odbc:LocalServer";

		String sUserName = "sa";
		String sPassWord = "YOUR_PASSWORD";
		Connection conn = null;
		try {
			Class.forName(sDriverName);
			conn = DriverManager.getConnection(sUrlOfV6, sUserName, sPassWord);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}
}
