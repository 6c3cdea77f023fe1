package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;

public interface IMasterMgr
{
	/**
	 * Two save overloads: one takes a name and file name, the other a Master object.
	 */
	public Master save(User loginUser, String masterName, String masterFileName) throws WCMException;
	public Master save(User loginUser, Master master) throws WCMException;
	public boolean delete(User loginUser, Masters masters) throws WCMException;
	public String export(Masters masters) throws WCMException;
	public Reports importMasters(User loginUser, String fileName, int iMode) throws WCMException;
	/**
	 * The only method here declared to throw Exception rather than WCMException.
	 */
	public boolean existsMName(int id, String mName) throws Exception;
	public Masters query(User loginUser, WCMFilter filter) throws WCMException;
	public String validateMasterFile(String fileName) throws WCMException;
	public String getMasterFileContent(Master master, int type) throws WCMException;
}
