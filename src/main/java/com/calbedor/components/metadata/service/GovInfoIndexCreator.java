/*
 * Builds government-information index numbers of the form department code, optional category code,
 * "/", year, "-", five-digit serial. New records get a number just before they are saved, while
 * resetFieldValueOnMetaData walks every record of two tables and rewrites their IdxId column.
 * makeIndexId builds the prefix from system configuration and the record's OrganCat category.
 * makeIndexIdOfLastRange builds the year-serial part, either reusing the serial of an existing
 * IdxID or reading the IdxId of the latest record of that year and adding one. The static logger
 * is the only shared state.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.components.metadata.center.IMetaDataFieldValueCreator;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * @see IMetaDataFieldValueCreator
 * 政府目录编码规则： 部门代码[+分类代码]/年份-流水号，如：.../2008-00120
 *                    2008-信息生成或变更时间
 *                    00120--本年度第120条
 * 该编码生成器存在隐患：
 * 因改定义表单的新配置数据时，依赖这个求流水号的方法重新生成编码，
 * 所以，在修改某条政府信息时，要求编码器尽量与上次修改时的流水号一致，
 * 否则在已经发布的前端页面中再点“下载XML”按钮时，会发现该条信息下载前后的文件名中流水号不一致！
 * 目前解决的方法是：根据原来已有的IndexId作为再编码结果.
 */

public class GovInfoIndexCreator implements IMetaDataFieldValueCreator{
	private static Logger logger = Logger.getLogger(GovInfoIndexCreator.class);
	/**
	 * @see com.calbedor.components.metadata.center.IMetaDataFieldValueCreator#getCreatorName()
	 */
	public String getCreatorName() {
		return "政府信息公开目录索引产生器";
	}

	/**
	 * @see com.calbedor.components.metadata.center.IMetaDataFieldValueCreator#registerRelateTables()
	 */
	public String[] registerRelateTables() {
		return new String[]{"WCMMetaTableGovInfo","WCMMetaTablexingzheng","WCMMetaTableleader",
				"WCMMetaTabledepartment","WCMMetaTableguifan","WCMMetaTableguizhang","WCMMetaTableGovOpenData"};
	}

	/**
	 * 新增模式下，保存前生成索引号
	 * @see com.calbedor.components.metadata.center.IMetaDataFieldValueCreator#setFieldValueBeforeSaveMetaData(MetaViewData)
	 */
	public void setFieldValueBeforeSaveMetaData(MetaViewData _oMetaViewData) throws WCMException {
		// Only add mode gets a number here; in edit mode the record keeps whatever IdxID it
		// already has.
		if(!_oMetaViewData.isAddMode()){
			return;
		}
		String sIdxID = makeIndexId(_oMetaViewData);
		if(sIdxID == null){
			return;
		}
		_oMetaViewData.setProperty("IdxID", sIdxID);
	}

	/**
	 * @throws WCMException 
	 * @see com.calbedor.components.metadata.center.IMetaDataFieldValueCreator#resetFieldValueOnMetaData()
	 */
	public void resetFieldValueOnMetaData() throws WCMException {
		// Only these two tables are rebuilt, although registerRelateTables lists seven.
		String[] pTableName = {"WCMMetaTableGovInfo","WCMMetaTableGovOpenData"};
		for (String sTableName : pTableName) {
			resetIndexOfTable(sTableName);
		}
	}
	
	/**
	 * 刷新指定表（WCMMetaTableGovInfo 或 WCMMetaTableGovOpenData）的索引号信息
	 * @param _sTableName
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private void resetIndexOfTable(String _sTableName) throws WCMException{
		String[] pUpdateIndexIdSQL = new String[1];
		pUpdateIndexIdSQL[0] = "update " + _sTableName + " set IdxId=? where MetaDataId=?";
		MetaViewDatas viewDatas = new MetaViewDatas(_sTableName);
		viewDatas.open(null);
		// 逐条重新生成索引号
		int nSize = viewDatas.size();
		MetaViewData viewData = null;
		String sIndexId = null;
		for(int i=0; i< nSize; i++){
			viewData = (MetaViewData) viewDatas.getAt(i);
			// Each row goes through the same path as a save, so whether its serial is reused or
			// recomputed depends on the mode and date checks in makeIndexIdOfLastRange.
			sIndexId = makeIndexId(viewData);
			if(sIndexId != null){
				Object[] pParameters = new Object[2];
				pParameters[0] = sIndexId;
				pParameters[1] = new Integer(viewData.getId());
				// Each row is updated on its own by MetaDataId, so rows written before a failure
				// stay written.
				DBManager.getDBManager().sqlExecuteUpdate(pUpdateIndexIdSQL,pParameters);
			}
		}// end for(i)
	}
	/**
	 * 生成政府信息的索引号
	 * @param _oMetaViewData
	 * @return
	 * @throws WCMException
	 */
	private String makeIndexId(MetaViewData _oMetaViewData) throws WCMException{
		// Falls back to the built-in default code when the system configuration has no
		// DEPARTMENT_CODE.
		String sDeptCode = ConfigServer.getServer().getSysConfigValue("DEPARTMENT_CODE","000014349");
		int nOrgnCat = _oMetaViewData.getPropertyAsInt("OrganCat",0);
		ClassInfo classInfo = null;
		// Only a positive OrganCat is looked up; 0 or a missing value skips the category code.
		// Example: department code D with category code C gives the prefix "DC", so a result such
		// as "DC/2009-00001".
		if(nOrgnCat > 0){
			classInfo = ClassInfo.findById(nOrgnCat);
		}
		// 分类存在，则在部门代码后追加“分类代码”
		if(classInfo != null){
			String sCode = classInfo.getCode();
			if(!CMyString.isEmpty(sCode)){
				sDeptCode = sDeptCode + sCode;
			}
		}
		
		// When the record has no usable date, the serial part is empty and the result ends in "/".
		return sDeptCode + "/" + makeIndexIdOfLastRange(_oMetaViewData);
	}
	
	/**
	 * Compares only the date parts, meaning the text before the first space after trimming:
	 * "2009-03-01 10:00:00" equals "2009-03-01". A null on either side counts as different.
	 */
	private boolean equalsDate(String _sDateTime1, String _sDateTime2){
		if(_sDateTime1==null || _sDateTime2==null){
			return false;
		}
		
		String sDate1 = _sDateTime1.trim();
		int nPos = sDate1.indexOf(" ");
		if(nPos > 0){
			sDate1 = sDate1.substring(0, nPos);
		}
		String sDate2 = _sDateTime2.trim();
		nPos = sDate2.indexOf(" ");
		if(nPos > 0){
			sDate2 = sDate2.substring(0, nPos);
		}
		
		return sDate2.equals(sDate1);
	}
	
	/**
	 * 计算最后的流水号：00001~99999，如：2009-00001
	 * @param _oMetaViewData
	 * @return
	 * @throws WCMException
	 */
	private String makeIndexIdOfLastRange(MetaViewData _oMetaViewData) throws WCMException{
		String sPubDateFieldName = "PubDate";
		// Tables without a PubDate column use CrTime both for the record's date and for the year
		// range query.
		if(DBManager.getDBManager().getFieldInfo(_oMetaViewData.getDbTableName(), "PubDate")==null){
			sPubDateFieldName = "CrTime";
		}
		
		String sIdxId = null;
		
		String sPubDate = _oMetaViewData.getPropertyAsString(sPubDateFieldName);
		// A new record with no date is dated now, so it always falls into some year.
		if(_oMetaViewData.isAddMode()){
			if(CMyString.isEmpty(sPubDate)){
				sPubDate = CMyDateTime.now().toString();
			}
		}else{
			// 修改模式下，如果改过日期，则重新计算流水号
			sIdxId = _oMetaViewData.getPropertyAsString("IdxID");
			String sNewPubDate = _oMetaViewData.getNewPropertyAsString(sPubDateFieldName);
			if(sNewPubDate != null && !equalsDate(sPubDate, sNewPubDate)){
				sPubDate = sNewPubDate;
				sIdxId = null;
			}
		}

		// An empty date gives an empty serial part rather than an error.
		if(sPubDate == null || sPubDate.trim().length()==0){
			return "";
		}
		
		if(sIdxId == null){
			// 每年流水账号，累计加1计算
			String sDate = sPubDate.substring(0,4);

			WCMFilter filter = null;
			try {
				filter = new WCMFilter(_oMetaViewData.getDbTableName(),
									   sPubDateFieldName+">=? and "+sPubDateFieldName+"<=?",
									   "MetaDataId Desc",
									   "IdxId");
				// With MetaDataId descending and one row, this reads the IdxId of the most
				// recently inserted record of that year, not necessarily the highest serial.
				filter.setMaxRowNumber(1);
				// 筛选出所有本年度文件列表
				CMyDateTime dtStartTime = new CMyDateTime();
				dtStartTime.setDateTimeWithString(sDate + "-01-01 00:00:00");
				filter.addSearchValues(dtStartTime);
				CMyDateTime dtEndTime = new CMyDateTime();
				dtEndTime.setDateTimeWithString(sDate + "-12-31 23:59:59");
				filter.addSearchValues(dtEndTime);
				
				sIdxId = sqlExecuteIntQuery(filter.toSQL(),filter.getSearchValues());
				// A missing IdxId, or one shorter than 10 characters, restarts the year at 00001.
				if(sIdxId == null || sIdxId.length()<10){
					return sPubDate.substring(0,4)+"-00001";
				}else{
					// Takes the last five characters as the previous serial. Example:
					// "D/2009-00120" gives "00120", then 120+1=121, "00000121", last five "00121",
					// result "2009-00121". After 99999 the last five digits become "00000".
					sIdxId = sIdxId.substring(sIdxId.length()-5);
					char cTemp = sIdxId.charAt(0);
					while(cTemp == '\0'){
						sIdxId = sIdxId.substring(1);
						cTemp = sIdxId.charAt(0);
					}
					sIdxId = "00000" + (Integer.parseInt(sIdxId) + 1);
					return sPubDate.substring(0,4)+"-"+sIdxId.substring(sIdxId.length()-5);
				}
			} catch (Exception e) {
				// Any failure, such as a serial that is not a number, is logged and rethrown with
				// the date and record id.
				logger.error("计算流水号失败![PubDate="+sPubDate+", ID="+_oMetaViewData.getId()+"]",e);
				throw new WCMException(0, "计算流水号失败![PubDate="+sPubDate+", ID="+_oMetaViewData.getId()+"]", e);
			}
		}else{
			// 已编码不用再求，仅仅抽取“流水号”，这样子，修改时流水号就一致了。
			int nPos = sIdxId.lastIndexOf("/");
			if(nPos >= 0){
				sIdxId = sIdxId.substring(nPos+1);
			}
			return sIdxId;
		}
	}
	
	/**
	 * 执行查询，返回第一行第一列之值
	 * @param _sSQL
	 * @param _lParameters
	 * @return String
	 * @throws WCMException
	 */
	private static String sqlExecuteIntQuery( String _sSQL, List _lParameters ) throws WCMException
	{
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		DBManager dbManager = DBManager.getDBManager();

		try{
			oConn = dbManager.getConnection();
			oStmt = oConn.prepareStatement(_sSQL);
			oStmt.setMaxRows(1);//仅返回第一条，提高效率
			DBManager.setParameters(oStmt,_lParameters);
			rsData = oStmt.executeQuery();
			// No row gives null, which the caller treats as the first serial of the year.
			if (rsData.next() == false)
				return null;
			return rsData.getString(1);
		}catch( SQLException ex ){
			// SQL errors get code 40, any other failure code 0.
			throw new WCMException( 40,
				 "查询数据失败：SQL=" + _sSQL, ex );
		}catch( Exception ex ){
			throw new WCMException( 0,
				 "查询数据失败：SQL=" + _sSQL, ex );
		}finally{
			try{
					 // Returns the connection and closes the statement and result set, swallowing
					 // errors here so they neither hide the result nor replace the original
					 // exception.
					 if( oConn != null )
						dbManager.freeConnection( oConn );
					 
					 if( oStmt != null )
						oStmt.close();
					 
					 if( rsData != null )
						rsData.close();				 
			}catch( Exception ex ){}
		}
	}
}
