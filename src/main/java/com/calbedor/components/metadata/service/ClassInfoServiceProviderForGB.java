/*
 * Request-facing service for classification trees. It renders tree fragments as nested div and ul
 * HTML, lists, saves, deletes and looks up classification nodes, checks whether a column value is
 * already used, returns a node's path, and imports classifications from TXT or ZIP files. Most
 * public methods read request values from a MethodContext and the login user from ContextHelper,
 * then call an overload taking plain arguments. Child queries, deletes and paths go through the
 * manager created in the constructor; single lookups and order reads go directly to ClassInfo and
 * the database manager.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfoUtil;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * <PRE>
 * 国标并行版本下提供的一些分类法服务
 * </PRE>
 */
public class ClassInfoServiceProviderForGB implements ISelfDefinedServiceProvider,IFindByIdServiceProvider {
	/**
	 * Created once per provider in the constructor from the object factory; shared by the query,
	 * delete, path and tree methods.
	 */
	private IClassInfoMgr	 m_oClassInfoMgr = null;
	/**
	 * 构造函数
	 */
	public ClassInfoServiceProviderForGB(){
		m_oClassInfoMgr = (IClassInfoMgr)DreamFactory.createObjectById("IClassInfoMgr");
	}

	public String createClassInfoTreeHTMLOfIds(MethodContext ctx) throws Throwable {
		User oLoginUser = getLoginUser();
		String sIds = ctx.getValue("objectIds");
		StringBuffer sbBuffer = new StringBuffer(4096);
		// type 0, the default, treats objectIds as one parent-to-child chain and expands only
		// along it; any other value asks the manager for the paths to those nodes and expands
		// them, using a map so each node is written once.
		if(ctx.getValue("type",0)==0){//只打开指定节点
			int[] nIds = CMyString.splitToInt(sIds,",");			
			createClassInfoTreeHTMLOfIds(sbBuffer,nIds,0);
		}else{//打开指定节点所在的所有路径
			ClassInfos infos = ClassInfos.findByIds(oLoginUser,sIds);
			// The manager's path string is split on commas into the ID list walked below; the map
			// is sized to that list.
			int[] nIds = CMyString.splitToInt(this.m_oClassInfoMgr.getPath(infos),",");
			createClassInfoTreeHTMLOfIds(sbBuffer,nIds,new HashMap(nIds.length),0);
		}	
		return sbBuffer.toString();		
	}

	/**
	 * 只打开指定节点（目录树）
	 * @param sbBuffer
	 * @param nIds
	 * @param nCurIndex
	 * @throws WCMException
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer sbBuffer, int[] nIds, int nCurIndex) throws WCMException {
		// The node at nCurIndex is only looked up, never written: its children are written, and
		// the child matching the next ID is expanded and recursed into. Recursion stops at the end
		// of the array, at an unknown ID, or at a node without children.
		if (nCurIndex==nIds.length) return;
		ClassInfo oParent = ClassInfo.findById(nIds[nCurIndex]);
		if (oParent==null) return;
		//查询父节点的子节点
		User oLoginUser = getLoginUser();
		ClassInfos subInfos = this.m_oClassInfoMgr.queryChildren(oLoginUser,oParent,null);
		if (subInfos.size()<=0) return;
		nCurIndex++;
		int nCnt = subInfos.size();
		ClassInfo oInfo = null;
		for (int i=0;i<nCnt;i++) {
			oInfo = (ClassInfo)subInfos.getAt(i);
			if (oInfo==null) continue;
			// A matching child is expanded only when another ID follows it. With nIds {5,8,9}: the
			// children of 5 are written, 8 is expanded with its children inside ul, and 9, being
			// last, is written collapsed like its siblings.
			if ((nCurIndex+1<nIds.length) && (oInfo.getId()==nIds[nCurIndex])) {
				appendOneClassInfoHTML(sbBuffer,oInfo);
				sbBuffer.append("<ul>");
				createClassInfoTreeHTMLOfIds(sbBuffer,nIds,nCurIndex);
				sbBuffer.append("</ul>");
			} else {
				makeClassInfoHTML(sbBuffer,oInfo);
			}
		}
	}

	/**
	 * 打开多个节点（目录树）
	 * @param sbBuffer
	 * @param nIds
	 * @param nCurIndex
	 * @throws WCMException
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer sbBuffer, int[] nIds, HashMap htIds,int nCurIndex) throws WCMException {
		// Positions in nIds are processed in order; each ID is written as a node, its children are
		// wrapped in ul, and later positions follow. A child whose ID occurs anywhere in nIds
		// triggers processing of the next array position rather than of that child, so nesting
		// relies on nIds listing each path from parent to child.
		if (nCurIndex>=nIds.length) return ;
		//如果已经被处理过了，则直接进入下一个节点处理
		if (htIds.get(new Integer(nIds[nCurIndex]))==Boolean.TRUE) {
			createClassInfoTreeHTMLOfIds(sbBuffer,nIds,htIds,nCurIndex+1);
			return ;
		}
		// Marked before the lookup, so an unknown ID is not tried again at a later position.
		htIds.put(new Integer(nIds[nCurIndex]),Boolean.TRUE);
		ClassInfo oParent = ClassInfo.findById(nIds[nCurIndex]);
		if (oParent==null) {
			createClassInfoTreeHTMLOfIds(sbBuffer,nIds,htIds,nCurIndex+1);
			return ;
		}
		//输出父节点并查询其子节点
		User oLoginUser = getLoginUser();
		appendOneClassInfoHTML(sbBuffer,oParent);
		ClassInfos subInfos = this.m_oClassInfoMgr.queryChildren(oLoginUser,oParent,null);
		// A childless node returns here without emitting ul and without moving on to later
		// positions.
		if (subInfos.size()<=0) return;
		sbBuffer.append("<ul>");
		nCurIndex++;
		int nCnt = subInfos.size();
		ClassInfo oInfo = null;
		for (int i=0;i<nCnt;i++) {
			oInfo = (ClassInfo)subInfos.getAt(i);
			if (oInfo==null) continue;
			if ((nCurIndex<nIds.length) && isContain(nIds,oInfo.getId()) ) {
				createClassInfoTreeHTMLOfIds(sbBuffer,nIds,htIds,nCurIndex);
			} else {
				makeClassInfoHTML(sbBuffer,oInfo);
			}
		}
		sbBuffer.append("</ul>");
		//继续处理后续节点
		createClassInfoTreeHTMLOfIds(sbBuffer,nIds,htIds,nCurIndex+1);
	}

	/**
	 * 判断指定的节点是否包含在指定的数组中
	 * @param nIds
	 * @param iId
	 * @return
	 */
	private boolean isContain(int[] nIds, int iId) {
		for (int i=0;i<nIds.length;i++){
			if (nIds[i]==iId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 返回树形结构用的HTML数据
	 * @return
	 * @throws Throwable
	 */
	public String createClassInfoTreeHTMLForGB(MethodContext ctx) throws Throwable {
		User oLoginUser = getLoginUser();
		int nParentId = ctx.getValue("ParentId",0);
		return createClassInfoTreeHTML(oLoginUser,nParentId);
	}

	/**
	 * 生成指定父节点下分类法的树形HTML
	 */
	public String createClassInfoTreeHTML(User oLoginUser,int nParentId) throws WCMException {
		ClassInfos infos = queryClassInfos(oLoginUser,nParentId,null);
		StringBuffer sbBuffer = new StringBuffer(50*1024);
		makeClassInfoHTML(sbBuffer,infos);
		return sbBuffer.toString();
	}
	
	/**
	 * 返回满足过滤条件的列表数据。
	 */
	public ClassInfos queryClassInfos(MethodContext ctx) throws Throwable{
		User oLoginUser = getLoginUser();
		int nParentId = ctx.getValue("ParentId",0);
		WCMFilter oExtraFilter = ctx.getExtraWCMFilter();
		return queryClassInfos(oLoginUser,nParentId,oExtraFilter);
	}
	
	/**
	 * 返回满足过滤条件的列表数据。
	 */
	public ClassInfos queryClassInfos(User oLoginUser,int nParentId,WCMFilter oExtraFilter) throws WCMException {
		ClassInfo oParent = null;
		// Only positive IDs are resolved, and an unknown one throws; 0 or a negative value leaves
		// the parent null for the manager's query.
		if (nParentId>0) {
			oParent = this.findClassInfoById(nParentId);
		}
		return this.m_oClassInfoMgr.queryChildren(oLoginUser,oParent,oExtraFilter);
	}

	/**
	 * 删除指定的分类法
	 * @param ctx
	 * @throws Throwable
	 */
	public void deleteClassInfo(MethodContext ctx) throws Throwable {
		User oLoginUser = getLoginUser();
		// A positive object ID deletes just that node; otherwise the objectIds list is deleted
		// node by node.
		int nId = ctx.getObjectId();
		if (nId>0) {
			deleteClassInfo(oLoginUser,nId);
		} else {
			deleteClassInfo(oLoginUser,ctx.getObjectIds());
		}
	}

	/**
	 * 删除指定的分类法
	 * @param oLoginUser
	 * @param nId
	 * @throws WCMException
	 */
	public void deleteClassInfo(User oLoginUser,int nId) throws WCMException {
		ClassInfo oClassInfo =this.findClassInfoById(nId);
		this.m_oClassInfoMgr.deleteClassInfo(oLoginUser,oClassInfo);
	}

	public void deleteClassInfo(User oLoginUser,String sObjectIds) throws WCMException {
		ClassInfos oInfos = ClassInfos.findByIds(oLoginUser,sObjectIds);
		if (oInfos==null) {
			throw new WCMException("指定节点没有找到！");
		}
		int nCnt = oInfos.size();
		ClassInfo oCurInfo = null;
		for (int i=0;i<nCnt;i++) {
			oCurInfo = (ClassInfo)oInfos.getAt(i);
			if (oCurInfo==null) continue;
			this.m_oClassInfoMgr.deleteClassInfo(oLoginUser,oCurInfo);
		}
	}

	public ClassInfo saveClassInfo(MethodContext ctx) throws WCMException{
		User oLoginUser = getLoginUser();
		int nId = ctx.getObjectId();
		int nParentId = ctx.getValue("ParentId",0);
		// PreviousId defaults to -2, which is neither -1 nor positive, so saveClassInfo leaves the
		// order unchanged.
		int nPrevId = ctx.getValue("PreviousId",-2);
		String sName = ctx.getValue("Name");
		String sDesc = ctx.getValue("Desc");
		ClassInfo newInfo = this.saveClassInfo(oLoginUser,nId,nParentId,nPrevId,sName,sDesc);
		return newInfo;
	}
	
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * 新建或修改分类法并保存
	 */
	public ClassInfo saveClassInfo(User oLoginUser,int nId,int nParentId,int nPrevId,String sName,String sDesc) throws WCMException{
		// The parent is validated whenever nParentId is positive, even when editing, although only
		// a new node takes nParentId as its parent.
		ClassInfo oParent = null;
		if (nParentId>0) {
			oParent = ClassInfo.findById(nParentId);
			if (oParent==null) {
				throw new WCMException("指定的父节点不存在！[Id="+nParentId+"]");
			}
		}
		ClassInfo oNewInfo = null;
		if (nId>0) {
			oNewInfo = ClassInfo.findById(nId);
			if (oNewInfo==null) {
				throw new WCMException("指定主题没有找到！[ID="+nId+"]");
			}
		} else {
			oNewInfo = ClassInfo.createNewInstance();
			oNewInfo.setParentId(nParentId);
			if (oParent != null) {
				// A new node's root is its parent when that parent is a root, otherwise the
				// parent's own root: under root node 3, or under node 7 whose root is 3, the root
				// becomes 3; at top level it is 0.
				oNewInfo.setRootId((oParent.isRoot()?oParent.getId():oParent.getRootId()));
			} else {
				oNewInfo.setRootId(0);
			}
		}
		// A null name or description leaves the stored value as it is, so a partial edit keeps the
		// other field.
		if (sName!=null) {
			oNewInfo.setName(sName);
		}
		if (sDesc!=null) {
			oNewInfo.setDesc(sDesc);
		}
		// -1 is stored as the order itself; a positive ID copies that node's ClassOrder read
		// straight from the table; any other value keeps the order the object already has.
		if (nPrevId==-1) {
			oNewInfo.setOrder(nPrevId);
		} else if (nPrevId>0) {
			int nOrder = DBManager.getDBManager().sqlExecuteIntQuery("select ClassOrder from XWCMCLASSINFO where CLASSINFOID=?",new int[]{nPrevId});
			oNewInfo.setOrder(nOrder);
		}
		oNewInfo.save(oLoginUser);
		return oNewInfo;
	}

	private void makeClassInfoHTML(StringBuffer sbBuffer, ClassInfos infos) throws WCMException {
		int nCnt = infos.size();
		for (int i=0;i<nCnt;i++) {
			makeClassInfoHTML(sbBuffer,(ClassInfo)infos.getAt(i));
		}
	}

	private void makeClassInfoHTML(StringBuffer sbBuffer, ClassInfo oInfo) throws WCMException {
		if (oInfo==null) return;
		appendOneClassInfoHTML(sbBuffer, oInfo);
		// The query returns a child ID, not a count; any positive value means children exist, and
		// an empty ul is emitted to show that without listing them.
		int nCnt = DBManager.getDBManager().sqlExecuteIntQuery("select CLASSINFOID from XWCMCLASSINFO where ParentId=?",new int[]{oInfo.getId()});
		if (nCnt>0) {
			sbBuffer.append("<ul></ul>\n");
		}
	}

	private void appendOneClassInfoHTML(StringBuffer sbBuffer, ClassInfo oInfo) {
		sbBuffer.append("<div objectId=");
		sbBuffer.append(oInfo.getId());
		sbBuffer.append(" id=node_");
		sbBuffer.append(oInfo.getId());
		sbBuffer.append(">");
		sbBuffer.append("<a href=#>");
		sbBuffer.append(CMyString.transDisplay(oInfo.getName()));
		sbBuffer.append("</a>");
		sbBuffer.append("</div>");
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.webframework.provider.IFindByIdServiceProvider#findById(com.calbedor.webframework.context.MethodContext)
	 */
	public Object findById(MethodContext ctx) throws Throwable{
		User oLoginUser = getLoginUser();
		// 对象ID
		int nId = ctx.getObjectId();
		ClassInfo oClassInfo = null;
		// 新增，没有对象ID
		if (nId == 0) {			
			return ClassInfo.createNewInstance();
		}
		else{
			// 修改，根据对象ID查找相应的对象
			oClassInfo =  this.findClassInfoById(nId);
		}		
		return oClassInfo;
	}

	private ClassInfo findClassInfoById(int nId) throws WCMException {
		ClassInfo oClassInfo = ClassInfo.findById(nId);
		if (oClassInfo==null) {
			throw new WCMException(200006, "指定的分类不存在！[ID=" + nId + "]" );
		}
		return oClassInfo;
	}
	
	public Object exists(MethodContext ctx) throws WCMException {
		WCMFilter oExtraFiler = ctx.getExtraWCMFilter();

		String sPropName = CMyString.showNull(ctx.getValue("propertyName"),"CName");;
		// 属性名直接拼入SQL，只允许合法的字段名
		if (!sPropName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return null;
		}
		// The query selects ClassInfoID where the checked column equals propertyValue, merged with
		// the request's extra filter; a positive result is loaded and returned, anything else
		// gives null.
		String sValName = "ClassInfoID";
		WCMFilter oFilter = new WCMFilter("XWCMCLASSINFO",sPropName+"=?","",sValName);
		oFilter.addSearchValues(ctx.getValue("propertyValue"));
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(oFilter.mergeWith(oExtraFiler));
		if (nId>0) {
			return ClassInfo.findById(nId);
		} else {
			return null;
		}
	}

	public String getPath(MethodContext ctx) throws WCMException {
		// objectId defaults to 0 and is rejected; an unknown ID throws with the same code that
		// findClassInfoById uses.
		int nId = ctx.getValue("objectId",0);
		if (nId==0) {
			throw new WCMException("没有指定分类法ID");
		}
		ClassInfo oClassInfo = ClassInfo.findById(nId);
		if (oClassInfo==null) {
			throw new WCMException(200006, "指定的分类不存在！[ID=" + nId + "]" );
		}
		return this.m_oClassInfoMgr.getPath(oClassInfo);
	}
	
	/**
	 * 从指定的TXT或ZIP文件导入分类法
	 * @param methodcontext
	 * @return 导入结果
	 * @throws Exception
	 */
	public Reports importClassInfos(MethodContext methodcontext) throws Exception {
		String sFileName = methodcontext.getValue("importFile");
		Reports reports = new Reports("从文件[" + sFileName + "]导入分类法!");
		String sExt = CMyFile.extractFileExt(sFileName);
		if(sExt == null || (sExt = sExt.trim()).length() == 0){
			reports.addFailedReport("参数[ImportFile=" + sFileName + "]不正确！没有后缀名", null);
			return reports;
		}
		// Upper-casing lets .txt and .zip match in any case; the absolute path is resolved before
		// branching, so an unresolvable name throws even when the extension is unsupported.
		sExt = sExt.toUpperCase();
		String sRealFileName = this.getAbsoluteFileName(sFileName);
		if (sExt.equals("TXT")) {
			importFromTXT(sRealFileName,reports, methodcontext);
		} else if (sExt.equals("ZIP")) {
			importFromZIP(sRealFileName, reports, methodcontext);
		} else {
			reports.addFailedReport("参数[ImportFile=" + sFileName + "]后缀不正确！不是.zip后缀名", null);
			return reports;
		}
		return reports;
	}
	
	/**
	 * 从指定的TXT文件导入并统计结果
	 * @param sFileName
	 * @param reports
	 * @throws Exception
	 */
	private void importFromTXT(String sFileName, Reports reports, MethodContext ctx) throws Exception {
		// ContainCode defaults to true and importType to 0; both go to ClassInfoUtil with the
		// file's base name, which also names the report.
		boolean bContainCode = ctx.getValue("ContainCode", true);
		int type = ctx.getValue("importType", 0);
		ClassInfoUtil util = new ClassInfoUtil();
		String sBack = CMyFile.extractMainFileName(sFileName);
		try {
			// A false return adds no report; only an exception records a failure, and it is not
			// rethrown.
			if(util.importClassInfos(sBack, sFileName, bContainCode, type, 0)){
				reports.addSucessedReport("成功导入分类法：" + sBack);
			}
		} catch (Exception e) {
			reports.addFailedReport("导入分类法[" + sBack + "]失败", e);
		}
	}

	/**
	 * 从指定的ZIP文件中导入TXT文件并统计结果
	 * @param sFileName
	 * @param reports
	 */
	private void importFromZIP(String sFileName, Reports reports, MethodContext ctx) {
		String sParentDir = CMyFile.extractFilePath(sFileName);
		// Entries are unpacked into a new directory beside the ZIP, named with the current time in
		// milliseconds.
		String sDstPath = sParentDir + "temp" + System.currentTimeMillis() + File.separator;
		try {
			CMyUnZipFile unZip = new CMyUnZipFile(sFileName, sDstPath);
			try {
				// Only TXT entries are collected; they are imported from the last listed to the
				// first, each with its own report, so one failing file does not stop the rest.
				unZip.addFileExtFilters("TXT");
				unZip.doUnZipAnd();
				List oRetFiles = unZip.getFilteredFiles();
				if(oRetFiles != null && !oRetFiles.isEmpty()){
					String sTxtTemp = null;
					for(int i=oRetFiles.size()-1; i>=0; i--){
						sTxtTemp = (String)oRetFiles.get(i);
						importFromTXT(sTxtTemp, reports, ctx);
					}
				}
			} catch (CMyException e) {
				// Unpacking errors get a report naming the source and target paths; other
				// exceptions fall to the generic failure report.
				reports.addFailedReport("Zip文件解压失败![File=" + sFileName + ",DstPath=" + sDstPath + "]", e);
			}
		} catch (Exception e) {
			reports.addFailedReport("导入分类法失败!", e);
		}
	}
	
	/**
	 * 将相对路径转换为绝对路径
	 * @param sTemplateFileName 文件名（相对路径）
	 * @return String 绝对路径
	 * @throws WCMException
	 */
	private String getAbsoluteFileName(String sTemplateFileName) throws WCMException {
		// The name is checked against the two file areas in turn, and the first that accepts it
		// supplies the base directory through mapFilePath. If both reject it, or it maps to a file
		// that does not exist, an error is thrown.
		String sAbsoluteName = null;
		FilesMan oFilesMan = FilesMan.getFilesMan();
		String[] sAllFileExts = new String[] { "U0", "ST" };
		for (int i = 0; i < sAllFileExts.length; i++) {
			if (FilesMan.isValidFile(sTemplateFileName, sAllFileExts[i])) {
				sAbsoluteName = oFilesMan.mapFilePath(sTemplateFileName, 0)
						+ sTemplateFileName;
				break;
			}
		}
		if (sAbsoluteName == null) {
			throw new WCMException("文件不存在！[FileName=" + sTemplateFileName + "]");
		}
		if (!CMyFile.fileExists(sAbsoluteName)) {
			throw new WCMException("文件不存在！[FileName=" + sAbsoluteName + "]");
		}
		return sAbsoluteName;
	}
	
	
}
