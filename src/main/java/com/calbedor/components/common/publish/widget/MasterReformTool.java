/*
 * Converts old masters, whose zip package holds index.html, outline.html and detail.html together,
 * into separate masters that each carry one of those pages plus the package's other files.
 * reformMaster selects masters with no MASTERTYPE and unzips each package into a temporary folder.
 * For each one it asks createNewMasterFromOld to build one new master per page, writes the new ids
 * onto the specials that still point at the old master, and then marks the old master. The
 * temporary folder is deleted after each master whether or not the split succeeded.
 */
package com.calbedor.components.common.publish.widget;

import java.io.File;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.special.Special;
import com.calbedor.components.special.Specials;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyUnzip;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.jazzlib.ZipEntry;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * 此类用于拆分老版本的母板。
 *
 */
public class MasterReformTool
{
	private static Logger logger = Logger.getLogger(MasterReformTool.class);
	/**
	 * 将原有母版拆分成首页基准母版(只有index.html)、分类首页基准模板（只有outline.html）、文档页基准模板（只有detail.html）
	 */
	public static String reformMaster(User user) throws CMyException
	{
		// Selecting on MASTERTYPE is Null lets the tool run again safely: each old master is saved
		// with type 0 at the end, so a later run no longer picks it up.
		WCMFilter mFilter = new WCMFilter("","MASTERTYPE is Null","", "MASTERID,MNAME,MDESC,FILENAME,PICFILENAME,CRUSER,MASTERTYPE");
		Masters masters = Masters.openWCMObjs(user,mFilter);
		int size = masters.size();

		for(int i = 0; i < size; i++)
		{
			Master master = (Master)masters.getAt(i);
			if(master != null)
			{
				Master indexMaster = null;
				Master outlineMaster = null;
				Master detailMaster = null;
				
				FilesMan filesMan = FilesMan.getFilesMan();
				String fileName = master.getFileName();
				String baseFilePath = filesMan.mapFilePath(fileName,0);
				String allFileName = baseFilePath + fileName;
				//判断母板的文件包是否存在
				if(!CMyFile.fileExists(allFileName))
				{
					logger.error("拆分母板出现错误： 母板文件"+allFileName+"不存在，母板id："+master.getId()+"母板名称："+master.getMName());
					continue;
				}
					
				//获得解压缩对象,并且解压缩
				CMyUnzip myUnZip = new CMyUnzip();
				// Each master unzips into its own folder in the package's directory, named after
				// the package's main file name.
				String unZipPath = baseFilePath+"unZip"+CMyFile.extractMainFileName(fileName)+File.separator;
				try
				{
					myUnZip.setZipFile(baseFilePath+fileName);
					myUnZip.unzip(unZipPath, true);
				
					indexMaster = createNewMasterFromOld(master,"index.html",myUnZip,unZipPath,user);
					// A missing index page counts as a failed split. Outline and detail pages are
					// optional, and a missing one becomes id 0 below.
					if(indexMaster == null)
						throw new CMyException("拆分首页基准母板失败！");

					outlineMaster = createNewMasterFromOld(master,"outline.html",myUnZip,unZipPath,user);
					detailMaster = createNewMasterFromOld(master,"detail.html",myUnZip,unZipPath,user);
				
					int oldMasterId = master.getId();
					int indexMasterId = indexMaster.getId();
					int outlineMasterId = outlineMaster == null ? 0 :outlineMaster.getId();
					int detailMasterId = detailMaster == null ? 0 :detailMaster.getId();
					
					// The ids are joined in index, outline, detail order. For example, the result
					// is 101,0,205 when the package had no outline.html.
					String masterIds = Integer.toString(indexMasterId)+","+Integer.toString(outlineMasterId)+","+Integer.toString(detailMasterId) ;
					//获取需要更新masterIds属性的对象
					WCMFilter spFilter = new WCMFilter("","MASTERID = ? and MASTERIDS is Null","","HOSTID,HOSTTYPE,SPECIALNAME,SPECIALDESC,VIEWTHUMB,MASTERID,CRUSER,CRTIME,STYLENAME");
					spFilter.addSearchValues(oldMasterId);
					Specials specials = Specials.openWCMObjs(user,spFilter);
					for(int j = 0; j < specials.size(); j++)
					{
						Special sp = (Special)specials.getAt(j);
						if(sp != null)
						{
							sp.setMasterIds(masterIds);
							sp.save(user);
						}
							
					}
					
					master.setMasterType(0);
					master.save(user);
					
				}
				catch (CMyException e) 
				{
					// A failure while splitting one master is rethrown out of the loop, so masters
					// later in the list are not processed. The finally block still removes that
					// master's unzip folder.
					throw new CMyException("拆分母板异常：",e);
				}finally{
					CMyFile.deleteDir(unZipPath);
				}
		
		
			}
			
		}
		
		String rev = "";
		// The message depends only on how many old masters were found, not on how many were split
		// or skipped.
		if(masters.size()<=0)
		{
			rev ="没有要拆分的旧母板！";
		}else
		{
			rev ="拆分母板完成！";
		}
		return rev;
	}
	
	/**
	 * 根据原来母版生成一个新的母版
	 * @param srcMaster 原来的母版
	 * @param fileName 要拆出的页面文件名（index.html、outline.html或detail.html）
	 * @param myUnZip 已解压的原母版文件包
	 * @param unZipPath 原母版文件包的解压目录
	 * @param user 当前用户
	 * @return 新母版，原母版中没有对应页面文件时返回null
	 * @throws CMyException
	 */
	private static Master createNewMasterFromOld(Master srcMaster,
												String fileName,
												CMyUnzip myUnZip,
												String unZipPath,
												User user) throws CMyException
	{
		Master master = null;
		if(srcMaster == null)
			throw new CMyException("拆分母板过程中，旧母板对象为空！");
		//将原来的master剪切一份放到一个新的master当中
		master = new Master();
		
		// Local codes for the page being split out: 1 for outline.html, 2 for detail.html, and 0
		// for index.html or any other name. These codes differ from the Master constants.
		int masterType = 0;
		if(fileName.equalsIgnoreCase("outline.html"))
			masterType = 1;
		if(fileName.equalsIgnoreCase("detail.html"))
			masterType = 2;
		
		FilesMan filesMan = FilesMan.getFilesMan();
		//生成zip文件
		boolean hasHome = false;
		try
		{
			// The new package gets a fresh path from FilesMan, with the ST prefix and the zip
			// extension.
			String zipFullPath = filesMan.getNextFilePathName("ST","zip");
			CMyZip cMyZip = new CMyZip();
			//设置压缩文件
			try
			{
				cMyZip.setZipFileName(zipFullPath);
			}catch(CMyException e)
			{
				throw new CMyException("创建zip文件失败",e);
			}
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> eZips = myUnZip.getItems();
			ZipEntry entry = null;
			int copycount = 0;
			while(eZips.hasMoreElements())
			{ 
				entry = eZips.nextElement();
				// hasHome is set before the filtering below, so it records whether the requested
				// page exists in the old package at all.
				if(entry.getName().equalsIgnoreCase(fileName))
					hasHome = true;
				//如果是拆首页基准的时候需要去掉另外2个母板
				if(masterType == 0 && (entry.getName().equalsIgnoreCase("outline.html") || entry.getName().equalsIgnoreCase("detail.html"))) 
					continue;
				//如果是拆分类首页基准的时候需要去掉index.html和detail.html
				else if(masterType == 1 && (entry.getName().equalsIgnoreCase("index.html") || entry.getName().equalsIgnoreCase("detail.html")))  
					continue;
				//如果是文档页基准的时候需要去掉index.html和outline.html
				else if(masterType == 2 && (entry.getName().equalsIgnoreCase("index.html") || entry.getName().equalsIgnoreCase("outline.html")))  
					continue;
				// For the outline split, the page is copied to index.html inside the unzip folder
				// and added under that name. The index and detail pages keep their own names.
				if(masterType == 1 && entry.getName().equalsIgnoreCase(fileName))
				{
					//将分类首页基准模板保存下来的时候，分类首页基准模板的名字为index.html
					CMyFile.copyFile(unZipPath+entry.getName(),unZipPath+"index.html");
					cMyZip.addToZip(unZipPath+"index.html", false);
					copycount++;
				}else
				{
					cMyZip.addToZip(unZipPath+entry.getName(), false);
					copycount++;
				}
			}
			//父母板没HTML的时候，不用生成子母板
			if(!hasHome || copycount <=0)
			{
				return null;
			}
			cMyZip.done();
			// The outline master is given MASTER_TYPE_INDEX, the same type as the index master;
			// only the detail master gets MASTER_TYPE_DETAIL.
			switch(masterType)
			{
			 case 0:
				 master.setMName(srcMaster.getMName()+"_首页基准");
				 master.setMasterType(Master.MASTER_TYPE_INDEX);
				 break;
			 case 1:
				 master.setMName(srcMaster.getMName()+"_分类首页");
				 master.setMasterType(Master.MASTER_TYPE_INDEX);
				 break;
			 case 2:
				 master.setMName(srcMaster.getMName()+"_文档页面");
				 master.setMasterType(Master.MASTER_TYPE_DETAIL);
				 break;
				default:
			}
			master.setMDesc(srcMaster.getMDesc());
			master.setCrUser(srcMaster.getCrUser());
			// The finished zip and the source preview picture are each copied into W0 storage
			// through FilesMan, and the new master stores the file names that these copies return.
			master.setFileName(filesMan.copyFile(zipFullPath,"W0",false));
			
			String srcPicName = srcMaster.getPicFileName();
			//获取源样式图片文件名，路径
		
			String filePath = filesMan.mapFilePath(srcPicName, 0);
			master.setPicFileName(filesMan.copyFile(filePath+srcPicName,"W0",false));
			master.save(user);
			
		} catch (CMyException e)
		{
			throw new CMyException("拆分母板异常：",e);
		}
		return master;
	}
	
}
