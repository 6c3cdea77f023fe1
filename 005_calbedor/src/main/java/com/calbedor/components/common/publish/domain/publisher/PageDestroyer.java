/*
 * Withdraws published output from local disk and from the file distribution channel. For a content
 * object, it deletes the detail pages starting at page index 0 and continues while the next page
 * file exists, then deletes the listed related resources; each file that is deleted is also
 * withdrawn through FileDistributeShip. For a folder, it renames the local directory to a
 * deleted-marker name and then withdraws the folder remotely. When no PublishTaskContext is given,
 * the method creates its own path compass and distribution ship and clears them afterwards;
 * otherwise it uses the context's instances and leaves them alone. initIfNeed reads the cluster
 * configuration once into static state, and reinit resets that state.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.cluster.ClusterConfigHelper;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;

public class PageDestroyer {
	/**
	 * 撤销指定内容对象的已发布的相关页面
	 * @param pc, 指定内容对象
	 * @param context, 关联的发布上下文
	 * @throws Exception
	 */
	public static void withdraw(IPublishContent pc, PublishTaskContext context)
			throws Exception{
		// A null content object withdraws nothing and returns without error.
		if(pc == null)
			return;
		PublishPathCompass pathCompass;
		FileDistributeShip distributeShip;
		// Helpers created here are owned by this call and are cleared in the finally block;
		// helpers taken from the context are not cleared, because the context owner still uses
		// them.
		if(context == null){
			pathCompass = new PublishPathCompass();
			distributeShip = new FileDistributeShip(pathCompass);
		}else{
			pathCompass = context.getPathCompass();
			distributeShip = context.getFileDistributeShip();
		}
		String sPath, sFullFileName;
		String sExt;
		Template templateDetail = null;
		try{
			templateDetail = pc.getDetailTemplate();
			// The detail template is required because its output extension forms the page file
			// names; without it the method fails with WCMException code 225.
			if(templateDetail == null){
				throw new WCMException(225,CMyString.format(
						I18NMessage.get(PageDestroyer.class, "PageDestroyer.label1", "[{0}]没有设置细览模板,撤销发布失败."),new Object[]{pc}), null);
			}
			sExt = templateDetail.getOutputFileExt();
			sPath = pathCompass.getLocalPath(pc, false);
			int iIndex = 0;
			sFullFileName = PublishPathCompass.makeDetailPageFileName(pc,
					sExt, iIndex);
			// For file-type content, the stored file name replaces only the page-0 name; later
			// loop iterations still use generated page names.
			if(pc.isFile()){
				sFullFileName = pc.getFileName();
			}
			
			initIfNeed();
			
			// The first file is deleted and withdrawn even if it is missing locally. The loop then
			// goes on while the next index's file exists, so it stops at the first gap: if pages
			// 0, 1 and 2 exist, it removes all three and stops when page 3 is not found.
			do{
				CMyFile.deleteFile(sPath + sFullFileName);
				distributeShip.withdrawFile(sFullFileName, pc);
				iIndex++;
				sFullFileName = PublishPathCompass.makeDetailPageFileName(pc,
						sExt, iIndex);
			}while(CMyFile.fileExists(sPath + sFullFileName));
			
			// Related resource names are resolved against the same local path, and a resource is
			// withdrawn remotely only when its local delete reports success.
			Iterator it = pc.getRelatedResources();
			if(it != null){
				sPath = pathCompass.getLocalPath(pc, false);
				while(it.hasNext()){
					sFullFileName = (String) it.next();
					if(CMyFile.deleteFile(sPath + sFullFileName)){
						distributeShip.withdrawFile(sFullFileName, pc);
					}
				}
			}
		}finally{
			if(context == null){
				pathCompass.clear();
				distributeShip.clear();
			}
		}
	}
	
	/**
	 * Set once by initIfNeed and reset by reinit, so the next call reads the cluster configuration
	 * again.
	 */
	private static boolean m_bInited = false;
	private static boolean m_bSlaveNode = false;
	
	private static void initIfNeed(){
		if(!m_bInited){
			ClusterConfig conf = ClusterConfigHelper.getConfig();
			// The node counts as a slave when clustering is enabled and this node is not the
			// master.
			m_bSlaveNode = conf.isEnabled() && !conf.isMaster();
			m_bInited = true;
		}
	}
	
	/**
	 * 撤销指定栏目的已发布的相关页面
	 * @param folder, 指定的栏目。
	 * @param context, 关联的发布上下文。
	 * @throws Exception
	 */
	public static void withdraw(IPublishFolder folder, PublishTaskContext context)
			throws Exception{
		if(folder == null)
			return;
		String sPath = null;
		// If the folder's local path cannot be resolved, the withdrawal is skipped silently
		// instead of failing.
		try{
			PublishPathCompass compass = new PublishPathCompass();
			sPath = compass.getLocalPath(folder, false);
		}catch(Exception e){
			return;
		}
		
		initIfNeed();
		
		File fDel = new File(sPath);
		// A missing or non-directory path means nothing was published locally, so nothing is
		// withdrawn.
		if(fDel.exists() && fDel.isDirectory()){
			// The directory is renamed inside its parent rather than deleted, and the remote
			// withdrawal runs only after the rename succeeds; a failed rename throws and skips the
			// remote step.
			if(!fDel.renameTo(new File(fDel.getParentFile(), PublishConstants
					.makeDeletedPathName(fDel.getName())))){
				throw new Exception("Failed to withdraw folder.");
			}else{
				FileDistributeShip fileShip;
				if(context == null){
					fileShip = new FileDistributeShip();
				}else{
					fileShip = context.getFileDistributeShip();
				}
				try{
					fileShip.withdrawFolder(folder);
				}finally{
					if(context == null)
						fileShip.clear();
				}
			}
		}
	}
	
	/**
	 * Accepts only directories whose name parses in the date-divided directory format and falls
	 * between the start and end dates, with both ends included; other directories and plain files
	 * are rejected.
	 */
	public static class FileFilterForContentPath implements FileFilter{
		public FileFilterForContentPath(CMyDateTime dtStart, CMyDateTime dtEnd){
			m_dtStart = dtStart;
			m_dtEnd = dtEnd;
		}

		public boolean accept(File fPath){
			if(!fPath.isDirectory())
				return false;
			String sDate = fPath.getName();
			CMyDateTime dt = new CMyDateTime();
			try{
				dt.setDateTimeWithString(sDate, PublishServerConfigMapper
						.getDirDividedByDateFormat(true));
			}catch (CMyException ex){
				//只是判断是否是符合数据格式,不做任何输出
				return false;
			}
			
			return (dt.compareTo(m_dtStart) >= 0l
					&& dt.compareTo(m_dtEnd) <= 0l);
		}

		private CMyDateTime m_dtStart = null;

		private CMyDateTime m_dtEnd = null;
	}

	/**
	 * 重新初始化相关缓存
	 */
	public synchronized static void reinit(){
		m_bInited = false;
	}
}
