/*
 * Imports a classification tree from a GBK-encoded, tab-separated text file into ClassInfo
 * records, either under a top-level root (RootId 0) or under a child of an existing node. Each
 * root is new or reused. Two line formats are read: in code mode a node's parent is the earlier
 * node whose code is its nearest prefix, and in name mode the count of leading tabs gives the
 * depth. The merging importers keep the current parent and its not-yet-matched children on a
 * stack, reuse a child with the same name, insert the others, and pass leftover children to
 * removeAll when their level is left. The code map, both stacks and m_nRootId are instance state
 * carried from line to line, and main builds a fresh instance for each file.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Logger;

public class ClassInfoUtil {
    private static Logger logger = Logger.getLogger(ClassInfoUtil.class);
	
	/**
	 * Id that imported nodes receive as RootId; each importer sets it before reading, and both
	 * makeParentId overloads return it when no parent is found.
	 */
	private int m_nRootId=0;
	private char m_cSplitChar='\t';//文本文件中分割符
	/**
	 * Maps a node's code to its getKey() value; makeParentId(String) reads the value back as an
	 * Integer parent id, so only the code-mode imports fill and use it.
	 */
	private HashMap m_hClassInfoMap=new HashMap();
	/**
	 * Used only by importFormFileByName and makeParentId(int); the second element is the id of the
	 * node created for that line, which becomes the parent candidate for deeper lines.
	 */
	private Stack m_ClassInfoStack=new Stack();//[0]-level,[1]-Current Parent Id;
	/**
	 * Each frame holds the same ClassInfos object that was the working list, so children already
	 * removed from it by a match stay removed when the frame is popped again.
	 */
	private Stack m_ClassInfoStacktemp=new Stack();//[0]-父节点,[1]-父节点下尚未处理的子节点
	//nExistsAction: 0-已存在则不导入,1-已存在则沿用,其他-新建
	public boolean importClassInfos(String sClassInfoRootName, String sFileName, boolean bReadCode, int nExistsAction,int parentId)throws Exception{
		// bReadCode picks code mode or name mode; parentId 0 imports under a top-level root named
		// sClassInfoRootName, and any other value imports under a child of that node with this
		// name. The result is false only when nExistsAction is 0 and that root already exists.
		if(bReadCode){
			if(parentId==0)
				return importFormFileByCode0(sClassInfoRootName,sFileName,nExistsAction);
			else
				return importFormFileByCodeInClassInfo(sClassInfoRootName, parentId, sFileName,nExistsAction);
		}
		else{
			if(parentId==0)
				return importFormFileByName0(sClassInfoRootName,sFileName,nExistsAction);
			else
				return importFormFileByNameInClassInfo(sClassInfoRootName, parentId, sFileName,nExistsAction);
		}
	}
	/**
	 * RootId 0 is what the "CName=? and RootId=0" lookups use to find top-level roots by name.
	 */
	private ClassInfo createClassInfoRoot(String sClassInfoRootName)throws com.calbedor.infra.common.WCMException{
		ClassInfo rootClassInfo = new ClassInfo();
		rootClassInfo.setName(sClassInfoRootName);
		rootClassInfo.setRootId(0);
		rootClassInfo.insert(getLoginUser());
		return rootClassInfo;
	}
	/**
	 * Inserts the sub-root for an import below an existing node; parent is dereferenced, so the id
	 * given to the importers must resolve to a node.
	 */
	private ClassInfo createClassInfoInRoot(String sClassInfoRootName, ClassInfo parent)throws com.calbedor.infra.common.WCMException{
		ClassInfo rootClassInfo = new ClassInfo();
		rootClassInfo.setName(sClassInfoRootName);
		// The parent's id is its RootId, as the "RootId=? and CName=?" lookups expect.
		rootClassInfo.setRootId(parent.getId());
		rootClassInfo.setParentId(parent.getId());
		rootClassInfo.insert(getLoginUser());
		return rootClassInfo;
	}
	/**
	 * Code-mode merge under a top-level root: each line is code, tab, name and an optional tab
	 * plus description, and it is matched by name against its parent's existing children and
	 * inserted only when absent.
	 */
	public boolean importFormFileByCode0(String sClassInfoRootName, String sFileName,int nExistsAction)throws Exception {
		java.io.File f = new java.io.File(sFileName);
		// A path that does not exist is retried with the prefix from FilesMan.mapFilePath; every
		// failure in this block, including the inner throw, ends as the same WCMException.
		if(!f.exists()) { //如果当前文件不存在，则试图取映射路径下的文件
			try{
				String sPathPrefix = FilesMan.getFilesMan().mapFilePath(sFileName, 0);
				f = new java.io.File(sPathPrefix + sFileName);
				if (!f.exists() || !f.isFile()) { //映射路径下也不存在
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
				}
			}catch(Exception ex){
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
			}
		}
		String sLine ;
        FileReader fr =null;
        FileInputStream fip = null;
        BufferedReader br = null;
        WCMFilter filter = null;
        ClassInfo rootClassInfo = null;

        // Finds top-level roots with this name: nExistsAction 0 gives up when one exists, 1 reuses
        // the first match, and any other value always inserts another root with the same name.
        filter = new WCMFilter("", "CName=? and RootId=0", "");
        filter.addSearchValues(sClassInfoRootName);
        ClassInfos cis = ClassInfos.openWCMObjs(null, filter);

        if (nExistsAction == 0){
        	if (cis.size() <= 0){
        		rootClassInfo = createClassInfoRoot(sClassInfoRootName);
        	}else
                return false;
        }else if (nExistsAction == 1){
        	if (cis.size() <= 0){
        		rootClassInfo = createClassInfoRoot(sClassInfoRootName);
        	}else
        		rootClassInfo = (ClassInfo)cis.getAt(0);
        }else {
        	rootClassInfo = createClassInfoRoot(sClassInfoRootName);
        }

        m_nRootId = rootClassInfo.getId();
        // nLastLevel holds the parent id of the previous line, not a depth, and starts at 0.
        int nLastLevel=0;
        String sName;
        User user = ContextHelper.getLoginUser();

        // The root is reread by id, and its current children are the first candidates for reuse; a
        // missing list is replaced by an empty ClassInfos so that the later removeAll calls have
        // an object.
        ClassInfo rootClassInfo2 = ClassInfo.findById(m_nRootId);
        ClassInfos cisChildren = rootClassInfo2.getChildren();
        if (cisChildren==null)
        	cisChildren = new ClassInfos(user);
        cisChildren.setCurrUser(user);
        // last_ClassInfo is the node of the previous line; at the start it is the root, so the
        // first line whose parent is the root pushes the root's frame and descends into it.
        ClassInfo last_ClassInfo=rootClassInfo2;
        try {

            fip = new FileInputStream(f);
            // The file is always decoded as GBK, whatever the platform default is.
            br = new BufferedReader(new InputStreamReader(fip,"GBK"));
            while ((sLine = br.readLine()) != null) {
            	sLine = sLine.trim();
            	if(sLine.length() == 0 )
            		continue;
            	int indNam;
            	String sNo = "";
            	String isPublish = "";
            	sName = "";
            	// The line is split on single tabs, so two tabs in a row give an empty field, and
            	// lines with fewer than two fields are skipped. Only the text after the name's
            	// last backslash is kept, so Asia\China becomes China.
            	String[] ctent=sLine.split(String.valueOf(m_cSplitChar));        		
            	if (ctent.length < 2)
            		continue;
        		sNo = ctent[0];
        		sName = ctent[1];//分类树名称
        		indNam = sName.lastIndexOf('\\');
        		if (indNam >= 0)
        			sName = sName.substring(indNam + 1);
        		if(sNo.length() == 0) {//分类编码为空跳过
        			continue;
        		}
            	
            	
            	int nParentId = makeParentId(sNo);
                // A change of parent id is the only sign of a level change; consecutive siblings
                // skip this block.
                if (nLastLevel!= nParentId) {
                	// Descending is recognised only when the parent is exactly the previous node.
                	// Any other change goes up the tree, one popped entry per level, to the
                	// parent's level.
                	if(last_ClassInfo.getId()==nParentId){//下一级
                		//放父节点cisChildren
                		m_ClassInfoStacktemp.push(new Object[]{rootClassInfo2, cisChildren});
                		// Descend: the previous node becomes the parent, and its own stored
                		// children become the candidates.
                		rootClassInfo2 = last_ClassInfo;
            			cisChildren = last_ClassInfo.getChildren();
            			if (cisChildren==null)
            				cisChildren = new ClassInfos(user);
            			cisChildren.setCurrUser(user);
                	}else{//上一级节点
                		// Children left in the list were not matched by any line, so they are
                		// removed before returning through the outer levels to the parent's.
                		while (rootClassInfo2.getId() != nParentId && !m_ClassInfoStacktemp.isEmpty()) {
                			cisChildren.removeAll();

                			// The popped frame restores the outer parent and its list object,
                			// which no longer holds the children matched earlier.
                			Object[] objs=(Object[]) m_ClassInfoStacktemp.pop();
                			rootClassInfo2 = (ClassInfo) objs[0];
                			cisChildren = (ClassInfos) objs[1];
                		}
                	}
                }
                
                

                // Names are matched only among the current parent's remaining children, and the
                // code is not compared, so a reused node keeps its stored code and description.
                int nTemp = indexOf(cisChildren,sName);
                if (nTemp < 0) {
                	ClassInfo ClassInfo = new ClassInfo();
                	ClassInfo.setRootId(m_nRootId);
                	ClassInfo.setParentId(rootClassInfo2.getId());
                	ClassInfo.setCode(sNo);
                	ClassInfo.setName(sName);
                	if(ctent.length > 2)
						ClassInfo.setDesc(ctent[2]);
					
					ClassInfo.insert(getLoginUser());
                	
        			last_ClassInfo=ClassInfo;
                } 
                else {
                    ClassInfo ClassInfo = (ClassInfo) cisChildren.getAt(nTemp);
                    // Taking the matched child out of the list keeps it out of the later removeAll
                    // and stops a second line with the same name from matching it again.
                    cisChildren.removeAt(nTemp, false);
                    last_ClassInfo=ClassInfo;
                }
    			// The key is the node's stored code, which for a reused node is its existing code,
    			// not the code on the line.
    			m_hClassInfoMap.put(last_ClassInfo.getCode(), last_ClassInfo.getKey());
    			nLastLevel = nParentId;
            }

        	// Only the list of the parent active at the last line is handled here; frames still on
        	// m_ClassInfoStacktemp stay there.
        	if (cisChildren != null)
        		cisChildren.removeAll();
        } catch (FileNotFoundException ex) {
        	// Each I/O failure is rethrown as a plain Exception that carries a localised message,
        	// the file name and the cause.
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=") + sFileName + "]", ex);
        } catch (IOException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=") + sFileName + "]", ex);
        } finally {
        	// Close errors are swallowed, so they cannot replace the method's result or exception.
        	try {
        		if (fr != null)
					fr.close();
                if (br != null)
					br.close();
                if (fip != null)
					fip.close();
			} catch (Exception e2) {
			}
        }
        return true;
	}
	/**
	 * Code-mode import without merging: assertClassInfoRoot prepares the root, and every valid
	 * line is inserted as a new node, with no matching against existing nodes.
	 */
	public boolean importFormFileByCode(String sClassInfoRootName, String sFileName,int nExistsAction)throws Exception{
		try{
			// The root is created or cleared before the file is located, so a missing file still
			// leaves that database change in place.
			if (!assertClassInfoRoot(sClassInfoRootName,nExistsAction))//判断根节点是否存在
				return false;
			logger.debug(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label1", "导入分类树：[id:")+m_nRootId+",Name:"+sClassInfoRootName);			
		}catch(Exception ex){
			logger.debug(ex.getMessage());
			throw ex;
		}
		java.io.File f = new java.io.File(sFileName);
		if(!f.exists()) { //如果当前文件不存在，则试图取映射路径下的文件
			try{
				String sPathPrefix = FilesMan.getFilesMan().mapFilePath(sFileName, 0);
				f = new java.io.File(sPathPrefix + sFileName);
				if (!f.exists() || !f.isFile()) { //映射路径下也不存在
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
				}
			}catch(Exception ex){
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
			}
		}
        FileReader fr =null;
        FileInputStream fip = null;
        BufferedReader br = null;
		try {			
            fip = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fip,"GBK"));
            String sLine ;
			while ((sLine = br.readLine()) != null) {

				sLine = sLine.trim();
            	if(sLine.length() == 0 )
            		continue;
            	int indNam;
            	String[] ctent=sLine.split(String.valueOf(m_cSplitChar));        		
            	if (ctent.length < 2)
            		continue;
        		indNam = ctent[1].lastIndexOf('\\');
        		if (indNam >= 0)
					ctent[1] = ctent[1].substring(indNam + 1);
        		if(ctent[0].length() == 0) {//分类编码为空跳过
        			continue;
        		}

				// The parent comes only from codes already read, so a child line must follow its
				// parent in the file; otherwise it is filed under the root.
				int parentId=makeParentId(ctent[0]);
				ClassInfo ClassInfo= new ClassInfo();
				ClassInfo.setRootId(m_nRootId);
				ClassInfo.setParentId(parentId);
				ClassInfo.setCode(ctent[0]);
				ClassInfo.setName(ctent[1]);
				if(ctent.length > 2)
					ClassInfo.setDesc(ctent[2]);
				
				ClassInfo.insert(getLoginUser());
				// A repeated code overwrites the earlier map entry, so later children attach to
				// the newer node.
				m_hClassInfoMap.put(ctent[0], ClassInfo.getKey());
			}

        } catch (FileNotFoundException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=") + sFileName + "]", ex);
        } catch (IOException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=") + sFileName + "]", ex);
        } finally {
        	try {
        		if (fr != null)
					fr.close();
                if (br != null)
					br.close();
                if (fip != null)
					fip.close();
			} catch (Exception e2) {
			}
        }
        return true;
	}
	/**
	 * Sets m_nRootId and returns false only when a root with this name exists and nExistsAction is
	 * 0.
	 */
	private boolean assertClassInfoRoot(String sClassInfoRootName, int nExistsAction)throws WCMException{
		WCMFilter filter = new WCMFilter("", "CName=? and RootId=0", "");
		filter.addSearchValues(sClassInfoRootName);
        ClassInfos cis = ClassInfos.openWCMObjs(null, filter);
        if (!cis.isEmpty()){
        	if (nExistsAction == 0){
				return false;
        	}else if (nExistsAction == 1){
        		try{
        			// Reuse path: the first matching root keeps its id, CRUSER and CRTIME are
        			// reset to the current user and time, and every row whose RootId is that id is
        			// deleted. The root row itself has RootId 0 and is kept, so the file is
        			// imported into an emptied tree.
        			m_nRootId=cis.getIdAt(0);
        			ClassInfo cTemp=ClassInfo.findById(m_nRootId);
					if (cTemp != null) {
						cTemp.setProperty("CRUSER", getLoginUser().getName());// 新建用户名
						cTemp.setProperty("CRTIME", CMyDateTime.now());// 新建时间
						cTemp.save(getLoginUser());
					}
        			String sSQL = "delete from XWCMClassInfo where RootId=" + m_nRootId;
        			DBManager.getDBManager().sqlExecuteUpdate(sSQL);
        		}catch(Exception ex){
        			ex.printStackTrace();
        		}
        		return true;
        	}
        }
		// Reached when no root has this name, or when nExistsAction is neither 0 nor 1: a new root
		// is inserted.
		ClassInfo rootClassInfo = new ClassInfo();
		rootClassInfo.setName(sClassInfoRootName);
		rootClassInfo.setRootId(0);
		rootClassInfo.insert(getLoginUser());
		m_nRootId=rootClassInfo.getId();
		return true;
	}
	//Use nParentId as RootId 
	//其下节点
	public boolean importFormFileByNameInClassInfo(String sClassInfoRootName, int nParentId, String sFileName,int nExistsAction)throws Exception{
		// Name-mode merge under a child of node nParentId: the depth is the number of leading
		// tabs, and each line is matched by name among its parent's remaining children or
		// inserted.
		java.io.File f = new java.io.File(sFileName);
		if(!f.exists()) { //如果当前文件不存在，则试图取映射路径下的文件
			try{
				String sPathPrefix = FilesMan.getFilesMan().mapFilePath(sFileName, 0);
				f = new java.io.File(sPathPrefix + sFileName);
				if (!f.exists() || !f.isFile()) { //映射路径下也不存在
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
				}
			}catch(Exception ex){
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
			}
		}
		// Nodes created here get RootId nParentId, the same RootId the sub-root itself receives.
		m_nRootId=nParentId;
		ClassInfo rootClassInfo =null;
        WCMFilter filter = null;
		ClassInfo rootClassInfo2=ClassInfo.findById(nParentId);
		
		// Looks for an existing child of nParentId with this name; nExistsAction then acts as it
		// does for top-level roots.
		filter = new WCMFilter("", "RootId=? and CName=?", "");
		filter.addSearchValues(nParentId);
		filter.addSearchValues(sClassInfoRootName);
		ClassInfos cis = ClassInfos.openWCMObjs(null, filter);
		if (nExistsAction == 0){
			if (cis.size() <= 0) { // 不存在
				rootClassInfo = createClassInfoInRoot(sClassInfoRootName,rootClassInfo2);
			} else // 存在
				return false;
		}else if (nExistsAction == 1){
			if (cis.size() <= 0) { // 不存在
				rootClassInfo = createClassInfoInRoot(sClassInfoRootName,rootClassInfo2);
			} else
				// 存在
				rootClassInfo = (ClassInfo) cis.getAt(0);

		}else {
			rootClassInfo = createClassInfoInRoot(sClassInfoRootName,rootClassInfo2);
		}
		
		String sLine ;
        FileReader fr =null;
        FileInputStream fip = null;
        BufferedReader br = null;
        int nLastLevel = 0;
        User user = ContextHelper.getLoginUser();
        // Starting at -1 makes the first line count as a descent from the sub-root, whatever its
        // depth, because getPosition never returns less than 0 for a line.
        nLastLevel=-1;
        ClassInfo last_ClassInfo=rootClassInfo;
        rootClassInfo2=last_ClassInfo;//当前父节点
        // cisChildren may remain null here; indexOf treats null as no match.
        ClassInfos cisChildren=rootClassInfo2.getChildren();
        if(cisChildren!=null) cisChildren.setCurrUser(user);
        try {

            fip = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fip,"GBK"));
            while ((sLine = br.readLine()) != null) {
            	if (sLine.trim().length() == 0) {
					continue;
				}
            	// After trimming, one or more tabs separate the fields. With two or more fields
            	// the first is the code and the second is the name; with one field the whole text
            	// is the name and the code stays empty.
            	String[] sFer=sLine.trim().split(m_cSplitChar+"+");//Attention, split(* or .)
            	String sNam="",sNo="";
            	if (sFer.length>1){                				
    				sNo=sFer[0];
    				sNam=sFer[1];
            	}else{
    				if (sFer.length>0){
    					sNam=sFer[0];
    				}
            	}
            	// This result is used only when the depth is unchanged; after a depth change the
            	// lookup is repeated against the new parent's list.
            	int nTemp = indexOf(cisChildren,sNam);//找到中间节点
                // The depth is counted on the untrimmed line, so only leading tabs count; a
                // leading space stops the count.
                int ilevel2 = getPosition(sLine, m_cSplitChar);
                if (nLastLevel!= ilevel2) {
                	// Any greater depth, one tab or several, makes the previous line's node the
                	// parent and pushes its frame.
                	if(nLastLevel<ilevel2){//下一级//nLastLevel=-1
                		rootClassInfo2 = last_ClassInfo;
            			cisChildren = last_ClassInfo.getChildren();
            			if(cisChildren!=null) cisChildren.setCurrUser(user);
            			m_ClassInfoStacktemp.push(new Object[]{rootClassInfo2,cisChildren});
                	}else if(nLastLevel>ilevel2){//上一级节点//nLastLevel=-1
                		// Going up means the previous node had no child lines, so its stored
                		// children are passed to removeAll.
                		ClassInfos nodes2 = last_ClassInfo.getChildren();
                		if(nodes2!=null){
                			nodes2.setCurrUser(user);
                			nodes2.removeAll();
                		}
                		nodes2 = null;

                		// The first pop gives the frame of the level just left; each loop pass
                		// clears that frame's list and pops one more, and the last frame reached
                		// is pushed back as the stack top. Example from depth 2 to 0: three pops
                		// reach the depth-0 frame, which is then pushed back.
                		Object[] objs=(Object[]) m_ClassInfoStacktemp.pop();
                		rootClassInfo2 = (ClassInfo) objs[0];
                		cisChildren = (ClassInfos) objs[1];
                		for(int i=nLastLevel;i>ilevel2;i--){
                    		if(cisChildren!=null)
                    			cisChildren.removeAll();
                    		objs=(Object[]) m_ClassInfoStacktemp.pop();
                    		rootClassInfo2 = (ClassInfo) objs[0];
                    		cisChildren = (ClassInfos) objs[1];
                		}
                		m_ClassInfoStacktemp.push(new Object[]{rootClassInfo2,cisChildren});
                	}
        			nTemp = indexOf(cisChildren,sNam);//找到中间节点
                }else{//同级
            		// Same depth: the previous node had no child lines, so its stored children are
            		// passed to removeAll.
            		ClassInfos nodes2 = last_ClassInfo.getChildren();
            		if(nodes2!=null){
            			nodes2.setCurrUser(user);
            			nodes2.removeAll();
            		}
                }

                if (nTemp < 0) {
                	//如果节点不存在，则创建
                	ClassInfo ClassInfo = new ClassInfo();
					ClassInfo.setRootId(m_nRootId);
					ClassInfo.setParentId(rootClassInfo2.getId());
					ClassInfo.setCode(sNo);
					ClassInfo.setName(sNam);

					ClassInfo.insert(getLoginUser());
        			last_ClassInfo=ClassInfo;
                } 
                else {
                    ClassInfo ClassInfo = (ClassInfo) cisChildren.getAt(nTemp);
                    cisChildren.removeAt(nTemp, false);
                    last_ClassInfo=ClassInfo;
                }
            	nLastLevel=ilevel2;
            }
    		// End of file: the last node's children, the current list and every list left on the
    		// stack go to removeAll, which leaves m_ClassInfoStacktemp empty.
    		ClassInfos nodes2 = last_ClassInfo.getChildren();
    		if(nodes2!=null){
    			nodes2.setCurrUser(user);
    			nodes2.removeAll();
    		}
            
            if(cisChildren!=null)
    			cisChildren.removeAll();
            while(!m_ClassInfoStacktemp.isEmpty()){
        		Object[] objs=(Object[]) m_ClassInfoStacktemp.pop();
        		cisChildren=(ClassInfos) objs[1];
        		if(cisChildren!=null)
        			cisChildren.removeAll();
        	}
        } catch (FileNotFoundException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=") + sFileName + "]", ex);
        } catch (IOException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=") + sFileName + "]", ex);
        } finally {
        	try {
        		if (fr != null)
					fr.close();
                if (br != null)
					br.close();
                if (fip != null)
					fip.close();
			} catch (Exception e2) {
			}
        }
        return true;
	}
	/**
	 * Use nParentId as RootId 
	 * 其下节点
	 * @param nParentId  上级节点id
	 * @param sClassInfoRootName  分类树名称
	 * @param sFileName  文件名称
	 * @param nExistsAction  不创建,更新
	 * @return
	 * @throws Exception
	 */
	public boolean importFormFileByCodeInClassInfo(String sClassInfoRootName, int nParentId, String sFileName,int nExistsAction)throws Exception{
		// Code-mode merge under a child of nParentId: same steps as importFormFileByCode0, but
		// here last_ClassInfo is the current parent and rootClassInfo2 is the previous line's
		// node.
		java.io.File f = new java.io.File(sFileName);
		if(!f.exists()) { //如果当前文件不存在，则试图取映射路径下的文件
			try{
				String sPathPrefix = FilesMan.getFilesMan().mapFilePath(sFileName, 0);
				f = new java.io.File(sPathPrefix + sFileName);
				if (!f.exists() || !f.isFile()) { //映射路径下也不存在
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
				}
			}catch(Exception ex){
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
			}
		}
		// New nodes get RootId nParentId, and makeParentId falls back to nParentId, the node above
		// the sub-root.
		m_nRootId=nParentId;
		ClassInfo rootClassInfo =null;
        WCMFilter filter = null;
		ClassInfo rootClassInfo2=ClassInfo.findById(nParentId);
		
		filter = new WCMFilter("", "RootId=? and CName=?", "");
		filter.addSearchValues(nParentId);
		filter.addSearchValues(sClassInfoRootName);
		ClassInfos cis = ClassInfos.openWCMObjs(null, filter);
		if (nExistsAction == 0){
			if (cis.size() <= 0) { // 不存在
				rootClassInfo = createClassInfoInRoot(sClassInfoRootName,rootClassInfo2);
			} else // 存在
				return false;
		}else if (nExistsAction == 1){
			if (cis.size() <= 0) { // 不存在
				rootClassInfo = createClassInfoInRoot(sClassInfoRootName,rootClassInfo2);
			} else
				// 存在
				rootClassInfo = (ClassInfo) cis.getAt(0);

		}else {
			rootClassInfo = createClassInfoInRoot(sClassInfoRootName,rootClassInfo2);

		}
		
		String sLine ;
        FileReader fr =null;
        FileInputStream fip = null;
        BufferedReader br = null;
        int nLastLevel = 0;
        String sName;
        User user = ContextHelper.getLoginUser();
        ClassInfo last_ClassInfo=rootClassInfo;//父节点
        ClassInfos cisChildren=last_ClassInfo.getChildren();
        if (cisChildren==null)
        	cisChildren = new ClassInfos(user);
        cisChildren.setCurrUser(user);
        rootClassInfo2=last_ClassInfo;//上一个节点
        // The sub-root is entered in the code map under its own code, so lines whose code extends
        // that code by one to four characters attach to it.
        m_hClassInfoMap.put(last_ClassInfo.getCode(), last_ClassInfo.getKey());
        try {
            fip = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fip,"GBK"));
            while ((sLine = br.readLine()) != null) {
            	sLine = sLine.trim();
            	if(sLine.length() == 0 )
            		continue;
            	int indNam;
            	String sNo = "";
            	String isPublish = "";
            	sName = "";
            	String[] ctent=sLine.split(String.valueOf(m_cSplitChar));        		
            	if (ctent.length < 2)
            		continue;
        		sNo = ctent[0];
        		sName = ctent[1];//分类树名称
        		indNam = sName.lastIndexOf('\\');
        		if (indNam >= 0)
        			sName = sName.substring(indNam + 1);
        		if(sNo.length() == 0) {//分类编码为空跳过
        			continue;
        		}
            	
            	
            	// nTemp is this line's parent id, and nLastLevel is the previous line's, as in
            	// importFormFileByCode0.
            	int nTemp = makeParentId(sNo);
                if (nLastLevel!= nTemp) {
                	if(rootClassInfo2.getId()==nTemp){//下一级
                		//放父节点cisChildren
                		m_ClassInfoStacktemp.push(new Object[]{last_ClassInfo, cisChildren});
                		last_ClassInfo = rootClassInfo2;
            			cisChildren = rootClassInfo2.getChildren();
            			if (cisChildren==null)
            				cisChildren = new ClassInfos(user);
            			cisChildren.setCurrUser(user);
                	}else{//上一级节点
                		// Climb: clear the current list and pop until the parent has the wanted id
                		// or the stack is empty; with an empty stack the line stays under the
                		// current parent.
                		while (last_ClassInfo.getId() != nTemp && !m_ClassInfoStacktemp.isEmpty()) {
                			cisChildren.removeAll();

                			Object[] objs=(Object[]) m_ClassInfoStacktemp.pop();
                			last_ClassInfo = (ClassInfo) objs[0];
                			cisChildren = (ClassInfos) objs[1];
                		}
                	}
                }
                // As in importFormFileByCode0, a reused node keeps its stored code, and that code
                // is the one entered in the map.
                int nClassInfoPos = indexOf(cisChildren,sName);
                if (nClassInfoPos < 0) {
                	ClassInfo ClassInfo = new ClassInfo();
                	ClassInfo.setRootId(m_nRootId);
                	ClassInfo.setParentId(last_ClassInfo.getId());
                	ClassInfo.setCode(sNo);
                	ClassInfo.setName(sName);
                	if(ctent.length > 2)
						ClassInfo.setDesc(ctent[2]);
					
					ClassInfo.insert(getLoginUser());
        			rootClassInfo2 = ClassInfo;//上一个节点
                } 
                else {
                    ClassInfo ClassInfo = (ClassInfo) cisChildren.getAt(nClassInfoPos);
                    cisChildren.removeAt(nClassInfoPos, false);
                    rootClassInfo2 = ClassInfo;//上一个节点
                }
    			m_hClassInfoMap.put(rootClassInfo2.getCode(), rootClassInfo2.getKey());
    			nLastLevel = nTemp;
            }

        	// As in importFormFileByCode0, frames left on the stack are not cleared here.
        	if (cisChildren != null)
        		cisChildren.removeAll();
        } catch (FileNotFoundException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=") + sFileName + "]", ex);
        } catch (IOException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=") + sFileName + "]", ex);
        } finally {
        	try {
        		if (fr != null)
					fr.close();
                if (br != null)
					br.close();
                if (fip != null)
					fip.close();
			} catch (Exception e2) {
			}
        }
        return true;
	}
	
	/**
	 * 按名称(行首分割符个数表示层级)导入到根分类树下
	 * @param sClassInfoRootName
	 * @param sFileName
	 * @param nExistsAction
	 * @return boolean
	 * @throws Exception
	 */
	public boolean importFormFileByName0(String sClassInfoRootName, String sFileName,int nExistsAction)throws Exception{
		java.io.File f = new java.io.File(sFileName);
		if(!f.exists()) { //如果当前文件不存在，则试图取映射路径下的文件
			try{
				String sPathPrefix = FilesMan.getFilesMan().mapFilePath(sFileName, 0);
				f = new java.io.File(sPathPrefix + sFileName);
				if (!f.exists() || !f.isFile()) { //映射路径下也不存在
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
				}
			}catch(Exception ex){
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
			}
		}
		String sLine ;
        FileReader fr =null;
        FileInputStream fip = null;
        BufferedReader br = null;
        ClassInfo rootClassInfo = null;
        WCMFilter filter = null;

        // Root selection works as in importFormFileByCode0: 0 skips an existing root, 1 reuses it,
        // and any other value adds another root.
        filter = new WCMFilter("", "CName=? and RootId=0", "");
        filter.addSearchValues(sClassInfoRootName);
        ClassInfos cis = ClassInfos.openWCMObjs(null, filter);

        if (nExistsAction == 0){
        	if (cis.size() <= 0){
        		rootClassInfo = createClassInfoRoot(sClassInfoRootName);
        	}else
                return false;
        }else if (nExistsAction == 1){
        	if (cis.size() <= 0){
        		rootClassInfo = createClassInfoRoot(sClassInfoRootName);
        	}else
        		rootClassInfo = (ClassInfo) cis.getAt(0);
        }else {
        	rootClassInfo = createClassInfoRoot(sClassInfoRootName);
        }

        m_nRootId = rootClassInfo.getId();
        int nLastLevel = 0;
        User user = ContextHelper.getLoginUser();
        // From here the walk matches importFormFileByNameInClassInfo, with rootClassInfo as the
        // current parent and the top-level root as the starting node.
        nLastLevel=-1;
        ClassInfo last_ClassInfo=rootClassInfo;//上一个节点
        rootClassInfo=last_ClassInfo;//父节点
        ClassInfos cisChildren=rootClassInfo.getChildren();
        if(cisChildren!=null) cisChildren.setCurrUser(user);
        try {

            fip = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fip,"GBK"));
            while ((sLine = br.readLine()) != null) {
            	if (sLine.trim().length() == 0) {
					continue;
				}
            	String[] sFer=sLine.trim().split(m_cSplitChar+"+");//Attention, split(* or .)
            	String sNam="",sNo="";
            	if (sFer.length>1){                				
    				sNo=sFer[0];
    				sNam=sFer[1];
            	}else{
    				if (sFer.length>0){
    					sNam=sFer[0];
    				}
            	}
            	int nTemp = indexOf(cisChildren,sNam);//找到中间节点
                int ilevel2 = getPosition(sLine, m_cSplitChar);
                if (nLastLevel!= ilevel2) {
                	if(nLastLevel<ilevel2){//下一级
                		rootClassInfo = last_ClassInfo;//父节点
            			cisChildren = rootClassInfo.getChildren();
            			if(cisChildren!=null) cisChildren.setCurrUser(user);
            			m_ClassInfoStacktemp.push(new Object[]{rootClassInfo,cisChildren});
                	}else if(nLastLevel>ilevel2){//上一级节点
                		ClassInfos nodes2 = last_ClassInfo.getChildren();
                		if(nodes2!=null){
                			nodes2.setCurrUser(user);
                			nodes2.removeAll();
                		}
                		nodes2 = null;

                		// Same unwinding as in importFormFileByNameInClassInfo: nLastLevel -
                		// ilevel2 extra pops, then the frame reached is pushed back.
                		Object[] objs=(Object[]) m_ClassInfoStacktemp.pop();
                		rootClassInfo = (ClassInfo) objs[0];
                		cisChildren = (ClassInfos) objs[1];
                		for(int i=nLastLevel;i>ilevel2;i--){
                    		if(cisChildren!=null)
                    			cisChildren.removeAll();
                    		objs=(Object[]) m_ClassInfoStacktemp.pop();
                    		rootClassInfo = (ClassInfo) objs[0];
                    		cisChildren = (ClassInfos) objs[1];
                		}
                		m_ClassInfoStacktemp.push(new Object[]{rootClassInfo,cisChildren});
                	}
        			nTemp = indexOf(cisChildren,sNam);//找到中间节点
                }else{//同级
            		ClassInfos nodes2 = last_ClassInfo.getChildren();
            		if(nodes2!=null){
            			nodes2.setCurrUser(user);
            			nodes2.removeAll();
            		}
                }
                if (nTemp < 0) {
					ClassInfo ClassInfo = new ClassInfo();
					ClassInfo.setRootId(m_nRootId);
					// Name-mode nodes get the line's code, which is empty for single-field lines,
					// and no description.
					ClassInfo.setParentId(rootClassInfo.getId());
					ClassInfo.setCode(sNo);
					ClassInfo.setName(sNam);
					ClassInfo.insert(getLoginUser());
        			last_ClassInfo=ClassInfo;
				} else {
                    ClassInfo ClassInfo = (ClassInfo) cisChildren.getAt(nTemp);
                    cisChildren.removeAt(nTemp, false);
                    last_ClassInfo=ClassInfo;
                }
            	nLastLevel=ilevel2;
            }
            ClassInfos nodes2 = last_ClassInfo.getChildren();
    		if(nodes2!=null){
    			nodes2.setCurrUser(user);
    			nodes2.removeAll();
    		}
            
            if(cisChildren!=null)
    			cisChildren.removeAll();
            // Draining the stack leaves m_ClassInfoStacktemp empty for any later call on this
            // instance.
            while(!m_ClassInfoStacktemp.isEmpty()){
        		Object[] objs=(Object[]) m_ClassInfoStacktemp.pop();
        		cisChildren=(ClassInfos) objs[1];
        		if(cisChildren!=null)
        			cisChildren.removeAll();
        	}
        } catch (FileNotFoundException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=") + sFileName + "]", ex);
        } catch (IOException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=") + sFileName + "]", ex);
        } finally {
        	try {
        		if (fr != null)
					fr.close();
                if (br != null)
					br.close();
                if (fip != null)
					fip.close();
			} catch (Exception e2) {
			}
        }
        return true;
	}
	//典型的行首加空格
	//注意处理行首空格个数的变化
	public boolean importFormFileByName(String sClassInfoRootName, String sFileName,int nExistsAction)throws Exception{
		
		// Name-mode import without merging: assertClassInfoRoot prepares the root, then every
		// non-blank line is inserted, and makeParentId(int) finds its parent from the indentation.
		try{
			if (!assertClassInfoRoot(sClassInfoRootName,nExistsAction))//判断根节点是否存在
				return false;
			logger.debug(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label1", "导入分类树：[id:")+m_nRootId+",Name:"+sClassInfoRootName);			
		}catch(Exception ex){
			logger.debug(ex.getMessage());
			throw ex;
		}
		java.io.File f = new java.io.File(sFileName);
		if(!f.exists()) { //如果当前文件不存在，则试图取映射路径下的文件
			try{
				String sPathPrefix = FilesMan.getFilesMan().mapFilePath(sFileName, 0);
				f = new java.io.File(sPathPrefix + sFileName);
				if (!f.exists() || !f.isFile()) { //映射路径下也不存在
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
				}
			}catch(Exception ex){
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=") + sFileName + "]");
			}
		}
		String sLine ;
        FileReader fr =null;
        FileInputStream fip = null;
        BufferedReader br = null;
		try {			
            fip = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fip,"GBK"));
            while ((sLine = br.readLine()) != null) {
            	if(sLine.trim().length() == 0 )
            		continue;
				// makeParentId(int) pops entries of equal or greater depth, so it must run before
				// this line's own entry is pushed.
				int indNo = getPosition(sLine, m_cSplitChar);
				int parentId=makeParentId(indNo);
				String[] sFar=sLine.trim().split(m_cSplitChar + "+");//Attention, split(* or .)
            	String sNam="",sNo="";
            	if (sFar.length>1){                				
    				sNo=sFar[0];
    				sNam=sFar[1];
            	}else{
    				if (sFar.length>0){
    					sNam=sFar[0];
    				}
            	}
				ClassInfo ClassInfo = new ClassInfo();
				ClassInfo.setRootId(m_nRootId);
				ClassInfo.setParentId(parentId);
				ClassInfo.setCode(sNo);
				ClassInfo.setName(sNam);
				ClassInfo.insert(getLoginUser());
				// Pushing the depth and id makes this node the parent candidate for the deeper
				// lines that follow.
				m_ClassInfoStack.push(new int[]{indNo, ClassInfo.getId()});
			}

        } catch (FileNotFoundException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=") + sFileName + "]", ex);
        } catch (IOException ex) {
        	throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=") + sFileName + "]", ex);
        } finally {
        	try {
        		if (fr != null)
					fr.close();
                if (br != null)
					br.close();
                if (fip != null)
					fip.close();
			} catch (Exception e2) {
			}
        }
        return true;
	}
	/**
	 * Scans from the end, so with duplicate names the highest matching position wins; a null list
	 * or no match gives -1, which callers take as a reason to insert a new node.
	 */
	private int indexOf(ClassInfos cisChildren, String sName) {
		if(cisChildren == null) return -1;
		int k = -1;
		ClassInfo n = null;
		for (int i = cisChildren.size() - 1; i >= 0; i--) {
			n = (ClassInfo) cisChildren.getAt(i);
			if (n != null && n.getName().equals(sName)) {
				k = i;
				break;
			}
		}
		return k;
	}
	/**
	 * Counts only the leading run of sSplitChar: two tabs then text gives 2, text with inner tabs
	 * gives 0, and null gives -1.
	 */
	private int getPosition(String sLine, char sSplitChar) {
		if (sLine == null)
			return -1;
		int nTemp = 0;
		for (int i = 0; i < sLine.length(); i++) {
			char c = sLine.charAt(i);
			if(c == sSplitChar) {
				nTemp ++;
			}else {
				break;
			}
		}
		return nTemp;
	}
	/**
	 * Returns the id of the nearest earlier line with a smaller depth, and entries of the same or
	 * greater depth are popped for good. Example with depths 0 A, 1 B, 1 C, 0 D: B and C get A,
	 * while D pops C and A and gets m_nRootId.
	 */
	private int makeParentId(int parentPos) {
		if(m_ClassInfoStack.isEmpty())
			return m_nRootId;
		else{
			int[] p = (int[]) m_ClassInfoStack.peek();
			int preParentPos=p[0];
			while(parentPos <= preParentPos) {
				m_ClassInfoStack.pop();
				if (m_ClassInfoStack.isEmpty()) {
					return m_nRootId;
				}
				p = (int[]) m_ClassInfoStack.peek();
				preParentPos = p[0];
			}
			return p[1];
		}
	}
	//通过1-4的策略来设置父目录id
	private int makeParentId(String sCode) {
		// Drops one, then two, three and four trailing characters and returns the id of the first
		// prefix found in m_hClassInfoMap, so the nearest ancestor wins; a code shorter than the
		// next drop ends the search, and no hit gives m_nRootId. Example: for 010203, with 0102
		// mapped and 01020 not, two characters are dropped and 0102's id is returned.
		Integer cur = null;
		int[] parentLevels = {1,2,3,4};
		for (int i = 0; i < parentLevels.length; i++) {
			if(sCode.length() >= parentLevels[i]) {
				String sParentCode = sCode.substring(0, sCode.length() - parentLevels[i]);
				cur = (Integer) m_hClassInfoMap.get(sParentCode);
				if(cur != null) break;
			}else {
				break;
			}
		}
		if (cur == null) {
			return m_nRootId;
		} else {
			return cur.intValue();
		}
	}
	/**
	 * Falls back to the user named admin when the context has no logged-in user; every insert and
	 * save in this class uses this user.
	 */
	private User getLoginUser() {
		User user = ContextHelper.getLoginUser();//当前用户
		if (user == null) {
			user = User.findByName("admin");
		}//找到超级管理员
		return user;
	}
	/**
	 * Imports each file in the directory whose name contains a dot, in name mode with
	 * nExistsAction 0 under a top-level root. The root is named after the text before the first
	 * dot, so Regions.txt gives root Regions, and a fresh instance per file starts with empty
	 * stacks and code map.
	 */
	public static void main(String[] args) {
		String sDir = I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label5", "c:\\分类法\\");
		try {
			File dir = new File(sDir);
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				String sFileName = f.getName();
				int i1 = sFileName.lastIndexOf(File.separatorChar);
				int i2 = sFileName.indexOf('.', i1);
				if (i2 < 0)
					continue;
				ClassInfoUtil uc = new ClassInfoUtil();
				uc.importClassInfos(sFileName.substring(i1 + 1, i2), f.getAbsolutePath(), false,0,0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
