/*
 * Imports classification trees from GBK text files into ClassInfo records, one node per non-blank
 * line. A node's parent is found either from its code, where the parent's code is the child's code
 * minus one to four trailing characters, or from its count of leading tabs. importClassInfos picks
 * one of four merging variants. Each finds or creates a root, or a named node under an existing
 * root, then walks the file with a stack of each open level's node and its not-yet-matched
 * children, reusing children matched by name and passing leftovers to removeAll.
 * importFormFileByCode and importFormFileByName instead insert every line as a new node after
 * assertClassInfoRoot. The current root id, the code map and both stacks are instance fields, so
 * calls on one instance share them.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Logger;

public class ClassInfoUtil
{
	private static Logger logger = Logger.getLogger(ClassInfoUtil.class);

	/**
	 * Id that every node created by the current import gets as RootId, and the fallback parent
	 * when makeParentId finds none; each import method sets it before reading the file, and the
	 * next call overwrites it.
	 */
	private int m_nRootId = 0;

	/**
	 * Separates code, name and description within a line, and is also the indentation unit that
	 * getPosition counts.
	 */
	private char m_cSplitChar = '\t';
	
	/**
	 * Maps a node's code to its key, which makeParentId casts back to Integer; it is filled as
	 * lines are imported and never cleared, so on a reused instance codes from an earlier import
	 * still resolve and a repeated code overwrites its earlier entry.
	 */
	private HashMap m_hClassInfoMap = new HashMap();
	/**
	 * Pairs {indent depth, node id} read only by importFormFileByName through makeParentId(int);
	 * entries at the current depth or deeper are popped to expose the parent.
	 */
	private Stack m_ClassInfoStack = new Stack();
	/**
	 * Entries are Object[]{parent node, that parent's still-unmatched children} for each open
	 * level of the merging imports; the top entry is the level whose parent and pending list the
	 * walk last restored.
	 */
	private Stack m_ClassInfoStacktemp = new Stack();

	public ClassInfoUtil()
	{
	}

	/**
	 * With bContainCode, parents come from code prefixes; without it, from leading tabs.
	 * importrootid 0 builds a top-level root named _sRootName, and any other value is taken as an
	 * existing root's id, with the import going under a node of that name inside it. _nImportType
	 * 0 returns false if the target exists, 1 reuses and merges into it, and any other value
	 * creates a new one; false is returned only in that type-0 case.
	 */
	public boolean importClassInfos(String _sRootName,String _sFileName,boolean bContainCode,int _nImportType,int importrootid) throws Exception
	{
		if(bContainCode){
			if(importrootid==0)
				return this.importFormFileByCode0(_sRootName,_sFileName,_nImportType);
			else
				return this.importFormFileByCodeInClassInfo(_sRootName,importrootid,_sFileName,_nImportType);	
		}
		else{
			if(importrootid==0)
			    return this.importFormFileByName0(_sRootName,_sFileName,_nImportType);
			else
				return this.importFormFileByNameInClassInfo(_sRootName,importrootid,_sFileName,_nImportType);
		}
	}
	
    /**
     * RootId 0 is what marks a top-level root, and it is what the "CName=? and RootId=0" lookups
     * search for; the node is inserted at once so its id can become m_nRootId.
     */
    private ClassInfo createClassInfoRoot(String _sRootName) throws WCMException
    {
        ClassInfo oRootNode = new ClassInfo();
        oRootNode.setName(_sRootName);
        oRootNode.setRootId(0);
        oRootNode.insert(getLoginUser());
        return oRootNode;
    }

    /**
     * Creates a named node directly under rootnode. It gets rootnode's id as its RootId.
     */
    private ClassInfo createClassInfoInRoot(String _sRootName,ClassInfo rootnode) throws WCMException
    {
        ClassInfo oRootNode = new ClassInfo();
        oRootNode.setName(_sRootName);
        oRootNode.setRootId(rootnode.getId());
        oRootNode.setParentId(rootnode.getId());
        oRootNode.insert(getLoginUser());
        return oRootNode;
    }

	/**
	 * Code-based merge into a top-level root: each line is code TAB name, with an optional TAB
	 * description, and the parent comes from makeParentId(code). Because existing children are
	 * matched by name, a re-import reuses nodes instead of duplicating them.
	 */
	public boolean importFormFileByCode0(String _sRootName,String _sFileName,int _nImportType) throws Exception
	{
		
		// The name is first tried as given; if there is no such file, it is resolved through
		// FilesMan.mapFilePath and prefixed with the mapped path. Any failure in that second try,
		// including the not-a-file check, surfaces as the same file-missing WCMException.
		FileStore file = new FileService(_sFileName);
		
		if (!file.exists())
		{
			try
			{
				String sFilePath = FilesMan.getFilesMan().mapFilePath(
					_sFileName, 0);
				file = new FileService(sFilePath + _sFileName);
				if (!file.exists() || !file.isFile())
				{
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
						+ _sFileName + "]");
				}
			}
			catch (Exception e)
			{
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
					+ _sFileName + "]");
			}
		}
		
		FileReader fileReader = null;
		InputStream fis = null;
		BufferedReader buffReader = null;
		  
		ClassInfos CurrentClassInfos = null;
        WCMFilter filter = new WCMFilter("", "CName=? and RootId=0",
            "");
        filter.addSearchValues(_sRootName);		
        
        CurrentClassInfos = ClassInfos.openWCMObjs(null, filter);
        
        ClassInfo oRootNode = null;
        
        // Type 0 refuses to import over an existing root. Type 1 merges into the first root
        // returned with this name, creating one if none exists. Any other value always creates a
        // fresh root, even beside one with the same name.
        if(_nImportType==0){
        	if(CurrentClassInfos.size()>0) return false;
        	oRootNode = createClassInfoRoot(_sRootName);
        }
        else if(_nImportType==1){
        	if(CurrentClassInfos.size()<=0){
        		oRootNode = createClassInfoRoot(_sRootName);
        	}
        	else{
        		oRootNode = (ClassInfo)CurrentClassInfos.getAt(0);
        	}
        }
        else{
        	oRootNode = createClassInfoRoot(_sRootName);
        }

        // Every node inserted by this walk takes this id as RootId.
        m_nRootId = oRootNode.getId();
		
        // Starts at 0, so the first line whose parent id is non-zero takes the parent-change
        // branch; since lastNode starts as the root, that first change pushes the root level and
        // re-enters the root with a freshly fetched child list.
        int nLastParentId = 0;
        
		User loginuser = ContextHelper.getLoginUser();
		
        // The root's existing children form level one's pending list: each child matched by a line
        // is taken off the list, and whatever remains when the level closes goes to removeAll. A
        // null list is replaced by an empty one so indexOf and removeAll can be called on it.
        ClassInfo oCurrentNode = ClassInfo.findById(m_nRootId);
        ClassInfos oCurrentChildNodes = oCurrentNode.getChildren();
        if(oCurrentChildNodes==null) oCurrentChildNodes = new ClassInfos(loginuser);
        oCurrentChildNodes.setCurrUser(loginuser);
        
        ClassInfo lastNode = oCurrentNode;
        
		try
		{
			// The file is decoded as GBK, whatever the platform default is.
			fis = file.getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(fis,
				"GBK"));
			String sLine;
			while ((sLine = buffReader.readLine()) != null)
			{
			    // Trimming also strips leading tabs, so indentation plays no part here and the
			    // hierarchy comes only from the codes.
			    sLine = sLine.trim();
			    if(sLine.length()==0)
			        continue;
			    
			    String cName = "";
			    String cCode = "";
			    // Splits on a single tab, so two adjacent tabs yield an empty field; lines with
			    // fewer than two fields are skipped, and a third field, if present, becomes the
			    // description.
			    String[] pValues = sLine.split(m_cSplitChar+"");
			    if (pValues.length < 2) continue;
                cCode = pValues[0];
                cName = pValues[1];
                
                // Only the text after the last backslash is kept as the name, e.g. Europe\France
                // becomes France.
                int nPos = cName.lastIndexOf('\\');
                if(nPos >=0) cName = cName.substring(nPos+1);
                // A line with an empty code is skipped even when it has a name.
                if (cCode.length() == 0) continue;
                              
                // Only codes imported so far can be found, so a child listed before its parent
                // falls back to a shorter matching prefix or to the root.
                int currParentId = makeParentId(cCode);
                // On a parent change, if the parent is the node just written, descend into it and
                // save the current level on the stack. Otherwise clear the leftover children of
                // each level with removeAll and return through the saved outer levels until the
                // parent's level is reached.
                if (nLastParentId != currParentId) {
                    if (lastNode.getId() == currParentId) {
                        m_ClassInfoStacktemp.push(new Object[] {
                            oCurrentNode,
                            oCurrentChildNodes });
                        oCurrentNode = lastNode;
                        oCurrentChildNodes = lastNode.getChildren();
                        if(oCurrentChildNodes==null) oCurrentChildNodes = new ClassInfos(loginuser);
                        oCurrentChildNodes.setCurrUser(loginuser);
                    } else {
                        while (oCurrentNode.getId() != currParentId && !m_ClassInfoStacktemp.isEmpty()) {
                            oCurrentChildNodes.removeAll();
                            Object[] infos = (Object[]) m_ClassInfoStacktemp.pop();
                            oCurrentNode = (ClassInfo) infos[0];
                            oCurrentChildNodes = (ClassInfos) infos[1];
                        }
                    }
                }
			      
			    // A same-named existing child is reused (the last match wins, see indexOf) and
			    // keeps its stored code and description; otherwise a new node is inserted under
			    // the current level's node.
			    int nIndex = indexOf(oCurrentChildNodes,cName);
			    if(nIndex<0){
			    	ClassInfo classInfo = new ClassInfo();
			    	classInfo.setRootId(m_nRootId);
			    	classInfo.setParentId(oCurrentNode.getId());
			    	classInfo.setCode(cCode);
			    	classInfo.setName(cName);
			    	if(pValues.length>2) classInfo.setDesc(pValues[2]);
			    	classInfo.insert(getLoginUser());
			    	lastNode = classInfo;
			    }else{
			    	lastNode = (ClassInfo)oCurrentChildNodes.getAt(nIndex);
			    	// Takes the matched node off the pending list, so the removeAll calls that
			    	// close this level no longer include it.
			    	oCurrentChildNodes.removeAt(nIndex,false);
			    }
			    
                // The map is keyed by the node's stored code, so for a reused node whose stored
                // code differs from the line's code, children listed under the line's code will
                // not find it.
                m_hClassInfoMap.put(lastNode.getCode(), lastNode.getKey());                
                nLastParentId = currParentId;
			    
			}
            // Closes the level the file ended in by passing its unmatched children to removeAll.
            if(oCurrentChildNodes!=null){
                oCurrentChildNodes.removeAll();
            }    
		}
		catch (FileNotFoundException ex)
		{
			// FileNotFoundException has to be caught before IOException because it is a subclass;
			// both are rethrown as plain Exception with the file name and the original cause.
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=")
				+ _sFileName + "]", ex);
		}
		catch (IOException ex)
		{
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=")
				+ _sFileName + "]", ex);
		}
		finally
		{
			// Close errors are swallowed so they cannot replace an exception already propagating
			// from the try block.
			try
			{
				if (fileReader != null)
				{
					fileReader.close();
				}
				if (buffReader != null)
				{
					buffReader.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return true;
	}
	
	/**
	 * Non-merging code import: assertClassInfoRoot prepares the root, emptying it first for type
	 * 1, and then every usable line is inserted as a new node under the parent its code prefix
	 * resolves to. Nothing is matched by name, so with type 2 a second import of the same file
	 * builds a second tree.
	 */
	public boolean importFormFileByCode(String _sRootName,String _sFileName,int _nImportType) throws Exception{
		
		try{
			// Errors while preparing the root are logged at debug level and rethrown unchanged.
			if(!this.assertClassInfoRoot(_sRootName,_nImportType)) return false;
			logger.debug(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label1", "导入分类树：[id:")
						+ m_nRootId + ",Name:" + _sRootName);
		}
		catch(Exception e){
			logger.debug(e.getMessage());
			throw e;
		}
		
		FileStore file = new FileService(_sFileName);
		
		if (!file.exists())
		{
			try
			{
				String sFilePath = FilesMan.getFilesMan().mapFilePath(
					_sFileName, 0);
				file = new FileService(sFilePath + _sFileName);
				if (!file.exists() || !file.isFile())
				{
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
						+ _sFileName + "]");
				}
			}
			catch (Exception e)
			{
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
					+ _sFileName + "]");
			}
		}
		
		FileReader fileReader = null;
		InputStream fis = null;
		BufferedReader buffReader = null;
		
		try
		{
			fis = file.getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(fis,
				"GBK"));
			String sLine;
			while ((sLine = buffReader.readLine()) != null)
			{
			    sLine = sLine.trim();
			    if(sLine.length()==0)
			        continue;
			    
			    
				String[] pValues = sLine.split(m_cSplitChar + "");
				if (pValues.length < 2) continue;
				int nPos = pValues[1].lastIndexOf('\\');
				if(nPos >=0) pValues[1] = pValues[1].substring(nPos+1);
				if (pValues[0].length() == 0) continue;
				
				// The parent id comes straight from the code map; for example, with A already
				// imported, A1 goes under A and a later A12 under A1.
				int nParentId = makeParentId(pValues[0]);
				ClassInfo classInfo = new ClassInfo();
				classInfo.setRootId(m_nRootId);
				classInfo.setParentId(nParentId);
				classInfo.setCode(pValues[0]);
				classInfo.setName(pValues[1]);
				if(pValues.length>2) classInfo.setDesc(pValues[2]);
				classInfo.insert(getLoginUser());
			        
				// Keyed by the line's own code so that later lines with longer codes can find this
				// node.
				m_hClassInfoMap.put(pValues[0], classInfo.getKey());
			}
		}
		catch (FileNotFoundException ex)
		{
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=")
					+ _sFileName + "]", ex);
		}
		catch (IOException ex)
		{
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=")
					+ _sFileName + "]", ex);
		}
		finally
		{
			try
			{
				if (fileReader != null)
				{
					fileReader.close();
				}
				if (buffReader != null)
				{
					buffReader.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return true;
	}

    /**
     * Points m_nRootId at the root named _sRootName before a non-merging import. Type 0 with an
     * existing root returns false. Type 1 reuses the first match, stamps it with the current user
     * and time, and deletes its tree so the import rebuilds it; any error there is printed and
     * ignored, and true is still returned. In every other case, including type 2 with an existing
     * root, a new root is inserted.
     */
    private boolean assertClassInfoRoot(String _sRootName, int _nImportType)
        throws WCMException
	{
		WCMFilter filter = new WCMFilter("", "CName=? and RootId=0",
			"");
		filter.addSearchValues(_sRootName);	
		
		ClassInfos infos = ClassInfos.openWCMObjs(null, filter);		
		if(!infos.isEmpty()){
			if(_nImportType==0) return false;
			if(_nImportType==1){
				try
				{
					m_nRootId = infos.getIdAt(0);
					ClassInfo oRoot = ClassInfo.findById(m_nRootId);
					if(oRoot!=null){
						oRoot.setProperty("CRUSER",getLoginUser().getName());
						oRoot.setProperty("CRTIME",CMyDateTime.now());
						oRoot.save(getLoginUser());
					}
					// Deleting by RootId removes the nodes under the root, while the root row
					// itself, whose RootId is 0, stays.
					String deleteSQL="delete from XWCMClassInfo where RootId="+m_nRootId;
					DBManager.getDBManager().sqlExecuteUpdate(
						deleteSQL);			
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return true;
			}
		}	
		ClassInfo classInfo = new ClassInfo();
		classInfo.setName(_sRootName);
		classInfo.setRootId(0);
		classInfo.insert(getLoginUser());
		m_nRootId = classInfo.getId();
		return true;
	}
    
	/**
	 * Tab-indented merge under a named node inside the existing root nImportRootId. A line's depth
	 * is its count of leading tabs, and depth-0 lines become children of the named node. Existing
	 * children are matched by name and reused, and the unmatched children of each level the walk
	 * leaves are passed to removeAll.
	 */
	public boolean importFormFileByNameInClassInfo(String sClassName,int nImportRootId,String _sFileName,int _nImportType) throws Exception
	{	
		FileStore file = new FileService(_sFileName);
		
		if (!file.exists())
		{
			try
			{
				String sFilePath = FilesMan.getFilesMan().mapFilePath(
					_sFileName, 0);
				file = new FileService(sFilePath + _sFileName);
				if (!file.exists() || !file.isFile())
				{
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
						+ _sFileName + "]");
				}
			}
			catch (Exception e)
			{
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
					+ _sFileName + "]");
			}
		}
		
		// Nodes created here, the wrapper node included, get the target root's id as RootId
		// (see createClassInfoInRoot).
		m_nRootId = nImportRootId;
        // The wrapper lookup matches any node of that root with this name, at any depth, and type
        // 1 reuses the first match returned.
        ClassInfo oRootNode = ClassInfo.findById(nImportRootId);
        ClassInfo oCurrNode = null;
        ClassInfos oCurrentClassInfos = null;
         
        WCMFilter filter = new WCMFilter("", "RootId=? and CName=?",
            "");
        filter.addSearchValues(nImportRootId);
        filter.addSearchValues(sClassName);        
        oCurrentClassInfos = ClassInfos.openWCMObjs(null, filter);
        
		if(_nImportType==0){
			if(oCurrentClassInfos.size()>0) return false;
			oCurrNode = createClassInfoInRoot(sClassName,oRootNode);
		}else if(_nImportType==1){
			if(oCurrentClassInfos.size()<=0){
				oCurrNode = createClassInfoInRoot(sClassName,oRootNode);
			}else{
				oCurrNode = (ClassInfo)oCurrentClassInfos.getAt(0);
			}
		}else{
			oCurrNode = createClassInfoInRoot(sClassName,oRootNode);
		}
		
		FileReader fileReader = null;
		InputStream fis = null;
		BufferedReader buffReader = null;
		User loginuser = ContextHelper.getLoginUser();
        
		// -1 lies below every depth getPosition returns for a line, so the first line always takes
		// the deeper branch and pushes the wrapper's level.
		int nLastPosition = -1;
		ClassInfo oLastNode = oCurrNode; 
		ClassInfo oParentNode = oLastNode;	
		// Read only by the first line's early indexOf, which is recomputed once that line pushes
		// the wrapper's level with a freshly fetched list.
		ClassInfos oParentChildNodes = oParentNode.getChildren();
		if(oParentChildNodes!=null) oParentChildNodes.setCurrUser(loginuser);
		try
		{
			fis = file.getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(fis,
				"GBK"));	
			String sLine;	
			while ((sLine = buffReader.readLine()) != null)
			{
				if(sLine.trim().length()==0) continue;
				String cNameAndCode = sLine.trim(); 
                // Splits on one or more tabs, so code TAB TAB name still gives two fields; with a
                // single field the whole text is the name and the code stays empty. Unlike the
                // code imports, backslashes in names are kept.
                String[] aInfos = cNameAndCode.split(m_cSplitChar + "+");  
                String cName = "";
                String cCode = "";
                if (aInfos.length > 1){
                	cCode = aInfos[0];
                	cName = aInfos[1];
                }
                else if (aInfos.length > 0) cName = aInfos[0];

                // This index survives only when the depth equals the previous line's; after a
                // level change it is recomputed against the new parent's list.
                int nIndex = indexOf(oParentChildNodes,cName);
                int currPosition = getPosition(sLine,m_cSplitChar);
				// On a deeper line, the previous node becomes the parent and its children become
				// the pending list. One entry is pushed per deeper line however many tabs it adds,
				// so the pops below line up with levels only when indentation grows one tab at a
				// time.
				if(nLastPosition!=currPosition){
					if(nLastPosition<currPosition){
					    oParentNode = oLastNode;
					    oParentChildNodes = oParentNode.getChildren();
					    if(oParentChildNodes!=null) oParentChildNodes.setCurrUser(loginuser);
						m_ClassInfoStacktemp.push(new Object[]{oParentNode,oParentChildNodes});			
					}else if(nLastPosition>currPosition){
					    ClassInfos oLastChildNodes = oLastNode.getChildren();
					    if(oLastChildNodes!=null){
    					    oLastChildNodes.setCurrUser(loginuser);
    					    oLastChildNodes.removeAll();
					    }
						Object[] infos = null;
						infos = (Object[]) m_ClassInfoStacktemp.pop();					
						oParentNode = (ClassInfo)infos[0];
						oParentChildNodes = (ClassInfos)infos[1];
						for(int tmpPosition = nLastPosition;tmpPosition>currPosition;tmpPosition--)
						{
						    if(oParentChildNodes!=null){
    							oParentChildNodes.removeAll();				
						    }
						    infos =(Object[]) m_ClassInfoStacktemp.pop();	
							oParentNode = (ClassInfo)infos[0];
							oParentChildNodes = (ClassInfos)infos[1];
						}
						m_ClassInfoStacktemp.push(new Object[]{oParentNode,oParentChildNodes});
					}
					nIndex = indexOf(oParentChildNodes,cName);
				}else{
                    // At the same depth, the previous sibling got no child lines, so its existing
                    // children go to removeAll.
                    ClassInfos oLastChildNodes = oLastNode.getChildren();
                    if(oLastChildNodes!=null){
                        oLastChildNodes.setCurrUser(loginuser);
                        oLastChildNodes.removeAll();
                    }
				}
			    // Name-based imports set no description, and a reused node keeps its stored code
			    // even when the line carries another one.
			    if(nIndex<0){
			    	ClassInfo classInfo = new ClassInfo();
			    	classInfo.setRootId(m_nRootId);
			    	classInfo.setParentId(oParentNode.getId());
			    	classInfo.setCode(cCode);
			    	classInfo.setName(cName);
			    	classInfo.insert(getLoginUser());
			    	oLastNode = classInfo;
			    }else{
			    	oLastNode = (ClassInfo)oParentChildNodes.getAt(nIndex);
			    	oParentChildNodes.removeAt(nIndex,false);
			    }
			    	
				nLastPosition = currPosition;				
			}
			// At the end, the last node's children, the current leftovers and every list still on
			// the stack go to removeAll, which closes all open levels and leaves
			// m_ClassInfoStacktemp empty.
			ClassInfos oLastChildNodes = oLastNode.getChildren();
			if(oLastChildNodes!=null){
                oLastChildNodes.setCurrUser(loginuser);
                oLastChildNodes.removeAll();
			}
            if(oParentChildNodes!=null){
                oParentChildNodes.removeAll();
            }
			while(!m_ClassInfoStacktemp.isEmpty()){
				Object[] infos = (Object[])m_ClassInfoStacktemp.pop();
				oParentChildNodes = (ClassInfos)infos[1];
				
				if(oParentChildNodes!=null){
					oParentChildNodes.removeAll();
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=")
				+ _sFileName + "]", ex);
		}
		catch (IOException ex)
		{
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=")
				+ _sFileName + "]", ex);
		}
		finally
		{
			try
			{
				if (fileReader != null)
				{
					fileReader.close();
				}
				if (buffReader != null)
				{
					buffReader.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return true;
	}	
	
    /**
     * The same code-based merge as importFormFileByCode0, but the tree hangs under a node named
     * sClassName inside the existing root nImportRootId. That node is found or created as in
     * importFormFileByNameInClassInfo, and new nodes take nImportRootId as RootId.
     */
    public boolean importFormFileByCodeInClassInfo(String sClassName,int nImportRootId,String _sFileName,int _nImportType) throws Exception
    {
        
        FileStore file = new FileService(_sFileName);
        
        if (!file.exists())
        {
            try
            {
                String sFilePath = FilesMan.getFilesMan().mapFilePath(
                    _sFileName, 0);
                file = new FileService(sFilePath + _sFileName);
                if (!file.exists() || !file.isFile())
                {
                    throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
                        + _sFileName + "]");
                }
            }
            catch (Exception e)
            {
                throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
                    + _sFileName + "]");
            }
        }
        
        m_nRootId = nImportRootId;
        ClassInfo oRootNode = ClassInfo.findById(nImportRootId);
        ClassInfo oCurrNode = null;
        ClassInfos oCurrentClassInfos = null;
         
        WCMFilter filter = new WCMFilter("", "RootId=? and CName=?",
            "");
        filter.addSearchValues(nImportRootId);
        filter.addSearchValues(sClassName);        
        oCurrentClassInfos = ClassInfos.openWCMObjs(null, filter);
        
        if(_nImportType==0){
            if(oCurrentClassInfos.size()>0) return false;
            oCurrNode = createClassInfoInRoot(sClassName,oRootNode);
        }else if(_nImportType==1){
            if(oCurrentClassInfos.size()<=0){
                oCurrNode = createClassInfoInRoot(sClassName,oRootNode);
            }else{
                oCurrNode = (ClassInfo)oCurrentClassInfos.getAt(0);
            }
        }else{
            oCurrNode = createClassInfoInRoot(sClassName,oRootNode);
        }
        
        FileReader fileReader = null;
        InputStream fis = null;
        BufferedReader buffReader = null;
        
        
        int nLastParentId = 0;
        
        User loginuser = ContextHelper.getLoginUser();
        
        ClassInfo oCurrentNode = oCurrNode;
        ClassInfos oCurrentChildNodes = oCurrentNode.getChildren();
        if(oCurrentChildNodes==null) oCurrentChildNodes = new ClassInfos(loginuser);
        oCurrentChildNodes.setCurrUser(loginuser);
        
        ClassInfo lastNode = oCurrentNode;
        // Registers the wrapper under its own code, so lines whose code extends it resolve to the
        // wrapper rather than to the root.
        m_hClassInfoMap.put( oCurrentNode.getCode(), oCurrentNode.getKey());
        
        try
        {
            fis = file.getInputStream();
            buffReader = new BufferedReader(new InputStreamReader(fis,
                "GBK"));
            String sLine;
            while ((sLine = buffReader.readLine()) != null)
            {
                sLine = sLine.trim();
                if(sLine.length()==0)
                    continue;
                
                String cName = "";
                String cCode = "";
                String[] pValues = sLine.split(m_cSplitChar+"");
                if (pValues.length < 2) continue;
                cCode = pValues[0];
                cName = pValues[1];
                
                int nPos = cName.lastIndexOf('\\');
                if(nPos >=0) cName = cName.substring(nPos+1);
                if (cCode.length() == 0) continue;
                              
                int currParentId = makeParentId(cCode);
                // Level switching works as in importFormFileByCode0: descend when the parent is
                // the node just written, otherwise unwind the stack to the parent's level.
                if (nLastParentId != currParentId) {
                    if (lastNode.getId() == currParentId) {
                        m_ClassInfoStacktemp.push(new Object[] {
                            oCurrentNode,
                            oCurrentChildNodes });
                        oCurrentNode = lastNode;
                        oCurrentChildNodes = lastNode.getChildren();
                        if(oCurrentChildNodes==null) oCurrentChildNodes = new ClassInfos(loginuser);
                        oCurrentChildNodes.setCurrUser(loginuser);
                    } else {
                        while (oCurrentNode.getId() != currParentId && !m_ClassInfoStacktemp.isEmpty()) {
                            oCurrentChildNodes.removeAll();
                            Object[] infos = (Object[]) m_ClassInfoStacktemp.pop();
                            oCurrentNode = (ClassInfo) infos[0];
                            oCurrentChildNodes = (ClassInfos) infos[1];
                        }
                    }
                }
                  
                int nIndex = indexOf(oCurrentChildNodes,cName);
                if(nIndex<0){
                    ClassInfo classInfo = new ClassInfo();
                    classInfo.setRootId(m_nRootId);
                    classInfo.setParentId(oCurrentNode.getId());
                    classInfo.setCode(cCode);
                    classInfo.setName(cName);
                    if(pValues.length>2) classInfo.setDesc(pValues[2]);
                    classInfo.insert(getLoginUser());
                    lastNode = classInfo;
                }else{
                    lastNode = (ClassInfo)oCurrentChildNodes.getAt(nIndex);
                    oCurrentChildNodes.removeAt(nIndex,false);
                }
                
                m_hClassInfoMap.put(lastNode.getCode(), lastNode.getKey());                
                nLastParentId = currParentId;
                
            }
            if(oCurrentChildNodes!=null){
                oCurrentChildNodes.removeAll();
            }    
        }
        catch (FileNotFoundException ex)
        {
            throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=")
                + _sFileName + "]", ex);
        }
        catch (IOException ex)
        {
            throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=")
                + _sFileName + "]", ex);
        }
        finally
        {
            try
            {
                if (fileReader != null)
                {
                    fileReader.close();
                }
                if (buffReader != null)
                {
                    buffReader.close();
                }
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        
        return true;
    }    


    /**
     * Tab-indented merge into a top-level root: the root is handled as in importFormFileByCode0
     * and the line walk as in importFormFileByNameInClassInfo, with depth-0 lines becoming
     * children of the root.
     */
    public boolean importFormFileByName0(String _sRootName, String _sFileName,
        int _nImportType)
        throws Exception
    {

        FileStore file = new FileService(_sFileName);

        if (!file.exists())
        {
            try
            {
                String sFilePath = FilesMan.getFilesMan().mapFilePath(
                    _sFileName, 0);
                file = new FileService(sFilePath + _sFileName);
                if (!file.exists() || !file.isFile())
                {
                    throw new WCMException(I18NMessage.get(
						ClassInfoUtil.class,
						"ClassInfoUtil.label2",
						"指定的文件不存在！[FileName=")
                        + _sFileName + "]");
                }
            }
            catch (Exception e)
            {
                throw new WCMException(I18NMessage.get(
					ClassInfoUtil.class, "ClassInfoUtil.label2",
					"指定的文件不存在！[FileName=") + _sFileName + "]");
            }
        }

        FileReader fileReader = null;
        InputStream fis = null;
        BufferedReader buffReader = null;

        ClassInfos CurrentClassInfos = null;
        WCMFilter filter = new WCMFilter("", "CName=? and RootId=0", "");
        filter.addSearchValues(_sRootName);

        CurrentClassInfos = ClassInfos.openWCMObjs(null, filter);

        ClassInfo oRootNode = null;

        if (_nImportType == 0)
        {
            if (CurrentClassInfos.size() > 0) return false;
            oRootNode = createClassInfoRoot(_sRootName);
        }
        else if (_nImportType == 1)
        {
            if (CurrentClassInfos.size() <= 0)
            {
                oRootNode = createClassInfoRoot(_sRootName);
            }
            else
            {
                oRootNode = (ClassInfo) CurrentClassInfos.getAt(0);
            }
        }
        else
        {
            oRootNode = createClassInfoRoot(_sRootName);
        }

        m_nRootId = oRootNode.getId();
        User loginuser = ContextHelper.getLoginUser();
        
        
		int nLastPosition = -1;
		// Starting with the root as the last node makes the first line push the root's level, so
		// depth-0 lines are matched against the root's existing children.
		ClassInfo oLastNode = oRootNode; 
		ClassInfo oParentNode = oLastNode;	
		ClassInfos oParentChildNodes = oParentNode.getChildren();
		if(oParentChildNodes!=null) oParentChildNodes.setCurrUser(loginuser);
        try
        {
            fis = file.getInputStream();
            buffReader = new BufferedReader(new InputStreamReader(fis, "GBK"));
            String sLine;
            while ((sLine = buffReader.readLine()) != null)
            {
                if(sLine.trim().length()==0) continue;
				String cNameAndCode = sLine.trim(); 
                String[] aInfos = cNameAndCode.split(m_cSplitChar + "+");  
                String cName = "";
                String cCode = "";
                if (aInfos.length > 1){
                	cCode = aInfos[0];
                	cName = aInfos[1];
                }
                else if (aInfos.length > 0) cName = aInfos[0];
                int nIndex = indexOf(oParentChildNodes,cName);
                int currPosition = getPosition(sLine,m_cSplitChar);
				if(nLastPosition!=currPosition){
					if(nLastPosition<currPosition){
						oParentNode = oLastNode;
						oParentChildNodes = oParentNode.getChildren();
						if(oParentChildNodes!=null) oParentChildNodes.setCurrUser(loginuser);
						m_ClassInfoStacktemp.push(new Object[]{oParentNode,oParentChildNodes});			
					}else if(nLastPosition>currPosition){
					    ClassInfos oLastChildNodes = oLastNode.getChildren();
					    if(oLastChildNodes!=null){
    					    oLastChildNodes.setCurrUser(loginuser);
    					    oLastChildNodes.removeAll();
					    }
						Object[] infos = null;
						infos = (Object[]) m_ClassInfoStacktemp.pop();					
						oParentNode = (ClassInfo)infos[0];
						oParentChildNodes = (ClassInfos)infos[1];
						for(int tmpPosition = nLastPosition;tmpPosition>currPosition;tmpPosition--)
						{
						    if(oParentChildNodes!=null){
    							oParentChildNodes.removeAll();				
						    }
						    infos = (Object[]) m_ClassInfoStacktemp.pop();	
							oParentNode = (ClassInfo)infos[0];
							oParentChildNodes = (ClassInfos)infos[1];
						}						
						m_ClassInfoStacktemp.push(new Object[]{oParentNode,oParentChildNodes});
					}
					nIndex = indexOf(oParentChildNodes,cName);
				}else{
                    ClassInfos oLastChildNodes = oLastNode.getChildren();
                    if(oLastChildNodes!=null){
                        oLastChildNodes.setCurrUser(loginuser);
                        oLastChildNodes.removeAll();
                    }
				}
			    if(nIndex<0){
			    	ClassInfo classInfo = new ClassInfo();
			    	classInfo.setRootId(m_nRootId);
			    	classInfo.setParentId(oParentNode.getId());
			    	classInfo.setCode(cCode);
			    	classInfo.setName(cName);
			    	classInfo.insert(getLoginUser());
			    	oLastNode = classInfo;
			    }else{
			    	oLastNode = (ClassInfo)oParentChildNodes.getAt(nIndex);
			    	oParentChildNodes.removeAt(nIndex,false);
			    }
			    	
				nLastPosition = currPosition;				
            }

			ClassInfos oLastChildNodes = oLastNode.getChildren();
			if(oLastChildNodes!=null){
                oLastChildNodes.setCurrUser(loginuser);
                oLastChildNodes.removeAll();
			}
			if(oParentChildNodes!=null){
				oParentChildNodes.removeAll();
			}

			// Draining the stack here keeps m_ClassInfoStacktemp empty for any later import on the
			// same instance.
			while(!m_ClassInfoStacktemp.isEmpty()){
				Object[] infos = (Object[])m_ClassInfoStacktemp.pop();
				oParentChildNodes = (ClassInfos)infos[1];
				
				if(oParentChildNodes!=null){
					oParentChildNodes.removeAll();
				}
			}
        }
        catch (FileNotFoundException ex)
        {
            throw new Exception(I18NMessage.get(ClassInfoUtil.class,
                "ClassInfoUtil.label3",
                "要读取得文件没有找到[File=")
                + _sFileName + "]", ex);
        }
        catch (IOException ex)
        {
            throw new Exception(
				I18NMessage.get(ClassInfoUtil.class,
				"ClassInfoUtil.label4",
				"读文件时错误[File=") + _sFileName
					+ "]", ex);
        }
        finally
        {
            try
            {
                if (fileReader != null)
                {
                    fileReader.close();
                }
                if (buffReader != null)
                {
                    buffReader.close();
                }
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        return true;
    }    
    
	/**
	 * Non-merging tab-indented import: after assertClassInfoRoot, every non-blank line is inserted
	 * as a new node. Its parent is the nearest earlier line with a smaller depth, found through
	 * m_ClassInfoStack, and depth-0 lines go under the root.
	 */
	public boolean importFormFileByName(String _sRootName,String _sFileName,int _nImportType) throws Exception{
		
		try{
			if(!this.assertClassInfoRoot(_sRootName,_nImportType)) return false;
			logger.debug(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label1", "导入分类树：[id:")+ m_nRootId + ",Name:" + _sRootName);
		}
		catch(Exception e){
			logger.debug(e.getMessage());
			throw e;
		}
		
		FileStore file = new FileService(_sFileName);
		
		if (!file.exists())
		{
			try
			{
				String sFilePath = FilesMan.getFilesMan().mapFilePath(
					_sFileName, 0);
				file = new FileService(sFilePath + _sFileName);
				if (!file.exists() || !file.isFile())
				{
					throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
						+ _sFileName + "]");
				}
			}
			catch (Exception e)
			{
				throw new WCMException(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label2", "指定的文件不存在！[FileName=")
					+ _sFileName + "]");
			}
		}
		
		FileReader fileReader = null;
		InputStream fis = null;
		BufferedReader buffReader = null;
		
		try
		{
			fis = file.getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(fis,
				"GBK"));
			String sLine;
			
			while ((sLine = buffReader.readLine()) != null)
			{
			    if(sLine.trim().length()==0) continue;
			    
				int currPosition = getPosition(sLine,m_cSplitChar);		
				// Computed before this line's node is pushed, so the stack holds only earlier
				// lines.
				int nParentId = makeParentId(currPosition);
					
				String cNameAndCode = sLine.trim(); 
                String[] aInfos = cNameAndCode.split(m_cSplitChar + "+");  
                String cName = "";
                String cCode = "";
                if (aInfos.length > 1){
                	cCode = aInfos[0];
                	cName = aInfos[1];
                }
                else if (aInfos.length > 0) cName = aInfos[0];

                
                ClassInfo classInfo = new ClassInfo();
                classInfo.setRootId(m_nRootId);
                classInfo.setParentId(nParentId);
                classInfo.setCode(cCode);
                classInfo.setName(cName);
                classInfo.insert(getLoginUser());
                        
                // Pushed after insert so the id is known; later, deeper lines take this node as
                // parent.
                m_ClassInfoStack.push(new int[] {currPosition,classInfo.getId()});
                
			    
			
			}	
		}
		catch (FileNotFoundException ex)
		{
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label3", "要读取得文件没有找到[File=")
					+ _sFileName + "]", ex);
		}
		catch (IOException ex)
		{
			throw new Exception(I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label4", "读文件时错误[File=")
					+ _sFileName + "]", ex);
		}
		finally
		{
			try
			{
				if (fileReader != null)
				{
					fileReader.close();
				}
				if (buffReader != null)
				{
					buffReader.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return true;
	}
	/**
	 * Scans from the end, so among duplicate names the highest index matches. The comparison is
	 * exact and case-sensitive, and a null list gives -1, so callers insert a new node.
	 */
	private int indexOf(ClassInfos _CurrentChildNodes,String _Classinfoname)
    {
	    if(_CurrentChildNodes==null) return -1;
		for(int i=_CurrentChildNodes.size()-1;i>=0;i--)
		{
		    ClassInfo childnode = (ClassInfo)_CurrentChildNodes.getAt(i);
			if(childnode!=null&&childnode.getName().equals(_Classinfoname))
				return i;
		}
		return -1;
    }
    
	/**
	 * Counts only leading separator characters: two tabs followed by text gives 2, and a space
	 * before the tabs stops the count at 0. Null input gives -1.
	 */
	private int getPosition(String _srcStr,char _cSplitChar) {
		if(_srcStr==null) return -1;
		int position = 0;
		for(int i=0;i<_srcStr.length();i++){
			char tchar = _srcStr.charAt(i);
			if(tchar==_cSplitChar)
				position++;
			else	
				break;
		}			
		return position;
	}
	
	/**
	 * Pops every entry at curPosition's depth or deeper, then returns the id now on top, or
	 * m_nRootId once the stack is empty. Example with depths 0 (A), 1 (B), 1 (C), 0 (D): B and C
	 * both get A, and D pops C and A and gets the root.
	 */
	private int makeParentId(int curPosition){
		if(m_ClassInfoStack.isEmpty())
			return m_nRootId;
		
		int[] aKeyInfo = (int[])m_ClassInfoStack.peek();
		int lastPosition = aKeyInfo[0];
		while(curPosition<=lastPosition){
			m_ClassInfoStack.pop();
			if(m_ClassInfoStack.isEmpty())
				return m_nRootId;
			
			aKeyInfo = (int[])m_ClassInfoStack.peek();
			lastPosition = aKeyInfo[0];
		}
		return aKeyInfo[1];
	}
	
	/**
	 * Strips the last 1, 2, 3 and then 4 characters and returns the key of the first prefix
	 * already in m_hClassInfoMap, so the nearest imported ancestor wins. Example: for 010203 it
	 * tries 01020, 0102, 010, 01; if only 01 is present, the parent is 01. The search stops once
	 * the code is shorter than the next strip length, and finding nothing gives m_nRootId.
	 */
	private int makeParentId(String _sCode){
	    Integer iClassInfoKey = null;
	    int[] aCodeLengths = new int[]{1,2,3,4};
	    for(int i = 0; i < aCodeLengths.length; i++){
	    	if(_sCode.length() < aCodeLengths[i]) break;
	        String sParentCode = _sCode.substring(0,_sCode.length()-aCodeLengths[i]);
	        iClassInfoKey = (Integer) m_hClassInfoMap.get(sParentCode);
	        if(iClassInfoKey != null) break;
	    }    
		if(iClassInfoKey == null) return m_nRootId;
        return iClassInfoKey.intValue();
	}
	private User getLoginUser(){
		User loginUser=ContextHelper.getLoginUser();
		// With no user in the current context, inserts and saves fall back to the user named
		// admin.
		if(loginUser==null)
			loginUser=User.findByName("admin");
		return loginUser;
	}

	/**
	 * Imports every file in the directory named by the label5 message as its own top-level root,
	 * using the tab-indented merge with type 0, so a file whose root name already exists is left
	 * alone. A fresh instance per file keeps the code map and stacks from carrying over, and any
	 * exception stops the loop and is printed.
	 */
	public static void main(String[] args)
	{
		String sPath = I18NMessage.get(ClassInfoUtil.class, "ClassInfoUtil.label5", "c:\\分类法\\");
		try
		{
		    FileStore filePath = new FileService(sPath);

			FileStore[] pFiles = filePath.listFiles();

			for (int i = 0; i < pFiles.length; i++)
			{
			    FileStore file = pFiles[i];
				String sFileName = file.getName();
				int nStartPos = sFileName.lastIndexOf(File.separatorChar);
				// The root name runs from after the last separator to the first dot after it, e.g.
				// Regions.txt gives Regions. With no separator the search starts at the beginning,
				// and files without a dot are ignored.
				int nEndPos = sFileName.indexOf('.', nStartPos);
				if (nEndPos >= 0)
				{
					ClassInfoUtil util = new ClassInfoUtil();
					util.importClassInfos(sFileName.substring(nStartPos + 1, nEndPos), file.getAbsolutePath(), false, 0,
						0);
				}
			}
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
}
