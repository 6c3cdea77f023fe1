/*
 * Creates, saves, deletes and lists publishing tasks for folders and content. Each factory method
 * checks its publish type, builds a localized title and description, and then calls
 * createPublishTask. createPublishTask first asks isExistsPublishTask whether a task with the same
 * key fields already waits in WCMPUBLISHTASK with status 1. It returns null in that case;
 * otherwise it inserts a new task with status 1. Large content sets are first split into groups
 * whose comma-joined id strings stay within 400 characters, and one task is made per group. Every
 * write uses the user from ContextHelper.getLoginUser().
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PublishTaskMgrImpl implements IPublishTaskMgr 
{
	@Override
	public PublishTask save( PublishTask _task ) 
		throws WCMException
	{
		User currUser = ContextHelper.getLoginUser();
		if( _task == null )
		{
			throw new WCMException( 10, "The publish task must be a valid instance!" );	
		}
		
		// isValidInstance decides the path: an instance that is already valid is updated, and any
		// other instance is inserted. The same object is returned in both cases.
		if( _task.isValidInstance() )
		{
			_task.update( currUser );
		}
		else
		{
			_task.insert( currUser );
		}
		
		return _task;
	}

	@Override
	public boolean delete( PublishTask _task ) 
		throws WCMException 
	{
		User currUser = ContextHelper.getLoginUser();
		if( _task == null )
		{
			throw new WCMException( 10, "The publish task must be a valid instance!" );	
		}
		
		// True only when exactly one row is reported as deleted, so zero rows or several rows both
		// give false.
		int nRet = _task.delete( currUser );
		return nRet == 1;
	}
	
	@Override
	public PublishTasks getMyTasks( WCMFilter _filter )
		throws WCMException
	{
		User currUser = ContextHelper.getLoginUser();
		// Restricts rows to tasks created by the logged-in user, with the name passed through
		// CMyString.filterForSQL before it is put in quotes. Any caller filter is merged on top,
		// and rows are ordered newest first by CRTIME.
		String sWhere = "CRUSER='" + CMyString.filterForSQL( currUser.getName() ) + "'";
		WCMFilter filter = new WCMFilter( "", sWhere, "CRTIME DESC" );
		if( _filter != null )
		{
			filter.mergeWith( _filter );
		}
		
		PublishTasks tasks = new PublishTasks( currUser );
		tasks.open( filter );
		return tasks;
	}
	
	@Override
	public PublishTasks getTasks( WCMFilter _filter ) 
		throws WCMException
	{
		User currUser = ContextHelper.getLoginUser();
		
		// Unlike getMyTasks, this query has no creator restriction; it only sets the default
		// newest-first order before merging the caller's filter.
		WCMFilter filter = new WCMFilter( "", "", "CRTIME DESC" );
		if( _filter != null )
		{
			filter.mergeWith( _filter );
		}
		
		PublishTasks tasks = new PublishTasks( currUser );
		tasks.open( filter );
		return tasks;
	}
	
	@Override
	public PublishTasks getUnfinishedTasks()
		throws WCMException 
	{
		// Selects every task whose TASKSTATUS value is below 7. Any failure, including a missing
		// login user, is rethrown as code 1100.
		final String FILTER_WHERE = "TASKSTATUS<7";
		
		try
		{
			User currUser = ContextHelper.getLoginUser();
			PublishTasks tasks = new PublishTasks( currUser );
			tasks.open( new WCMFilter( "", FILTER_WHERE, "" ) );
			return tasks;
		}
		catch( Exception ex )
		{
			throw new WCMException( 1100, "Failed to fetch the unfinished publish tasks!", ex );	
		}
	}
	
	@Override
	public PublishTask createFolderPublishTask( IPublishFolder _folder,
			int _nPublishType ) 
		throws WCMException 
	{
		if( !PublishConstants.isPublishTypeOfFolder( _nPublishType ) )
		{
			throw new WCMException( 10, "Invalid folder publish type: " + _nPublishType  );	
		}
		
		String sPublishTypeName = PublishConstants.getPublishTypeName( _nPublishType, 
				"[unknown publish type " + _nPublishType + "]" );
		String sTitle = CMyString.format( 
				I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label7", "{0}的{1}"), 
				new String[]{ _folder.getInfo(), sPublishTypeName} );
		
		// Folder tasks pass no content ids, so the duplicate check compares only publish type,
		// folder type and folder id. They use priority 1, while the content task paths pass 9.
		return createPublishTask( _folder, 0, null, _nPublishType, 
				sTitle, sTitle, 1, null );
	}
	
	@Override
	public PublishTask createPublishTaskForFolderAndPubDocs(
			IPublishFolder _folder, int _nPublishType, CMyDateTime _startDocCrTime, CMyDateTime _endDocCrtime) throws WCMException {
		if( !PublishConstants.isPublishTypeOfFolder( _nPublishType ) )
		{
			throw new WCMException( 10, "Invalid folder publish type: " + _nPublishType  );	
		}
		
		String sPublishTypeName = PublishConstants.getPublishTypeName( _nPublishType, 
				"[unknown publish type " + _nPublishType + "]" );
		String sTitle = CMyString.format( 
				I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label7", "{0}的{1}"), 
				new String[]{ _folder.getInfo(), sPublishTypeName} );
		
		// Takes the same title path as createFolderPublishTask, but the helper also stores the
		// document creation-time range as task attributes. The helper calls toString on both
		// bounds, so neither bound may be null.
		return creatPublishTaskForFolderAndPublishedDocs(_folder, _nPublishType, 
				sTitle, sTitle, 1, _startDocCrTime, _endDocCrtime);
		
	}

	@Override
	public PublishTask createContentPublishTask( IPublishContent _content,
			int _nPublishType )
		throws WCMException 
	{
		if( !PublishConstants.isPublishTypeOfContent( _nPublishType ) )
		{
			throw new WCMException( 10, "Invalid content publish type: " + _nPublishType  );	
		}
		
		//从对象中获取所属频道相关信息
		IPublishFolder folder = _content.getFolder();
		if( folder == null )
		{
			// The task is keyed on the content's folder, so the folder must be set on the content
			// beforehand.
			throw new WCMException( 10, "FolderTypeConfig where the content lies required (plz call IPublishContent.setFolder())!"  );	
		}

		String sPublishTypeName = PublishConstants.getPublishTypeName( _nPublishType, 
				"[unknown publish type " + _nPublishType + "]", true );
		String sTitle = sPublishTypeName + ": " + _content.getInfo();
		
		// The description is the title followed by the localized "in <folder>" wrapper, for
		// example "<type>: <content> \n 在<folder>中".
		String sDesc = sTitle
				+ I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label2", "\n 在")
				+ folder.getInfo() 
				+ I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label3", "中");
		CMSObj objContent = _content.getSubstance();
		// The content ids column holds the single substance id as a string, so a second request
		// for the same content, type and folder is treated as a duplicate while the first is still
		// waiting.
		return createPublishTask( folder, objContent.getWCMType(), String.valueOf( objContent.getId() ),
				_nPublishType, sTitle, sDesc, 9, null );
	}
	
	
	@Override
	public List<PublishTask> createContentPublishTask(IPublishElements _contents ,
			IPublishFolder _folder,int _nPublishType) throws WCMException
	{
		if( !PublishConstants.isPublishTypeOfContent( _nPublishType ) )
		{
			throw new WCMException( 10, "Invalid content publish type: " + _nPublishType  );	
		}
		
		// A null or empty set yields an empty list and creates no tasks. The publish type is still
		// checked first, so an invalid type throws even for empty input.
		if(_contents==null || _contents.isEmpty()){
			return new ArrayList<PublishTask>();
		}
		
		// Each group from the split becomes one task. When createPublishTask finds a duplicate it
		// returns null, and that null is added to the returned list as it is.
		List<List<IPublishContent>> contentslists = splitContentsByIdMaxLen(_contents);
		
		List<PublishTask> tasks = new ArrayList<PublishTask>();
		for(List<IPublishContent> contents : contentslists){
			tasks.add(createContentPublishTask(contents, _folder, _nPublishType));
		}
		return tasks;
		
	}
	
	/**
	 * Walks the contents in order and starts a new group when adding ",id" would push the joined
	 * id string above 400 characters. For example, with 397 characters held and a next id of 1234,
	 * 397 + 5 = 402 > 400, so the current group closes and 1234 starts a new one. The check counts
	 * a comma even for the first id of a group, but the buffer is empty then. Any failure, such as
	 * an element that is not an IPublishContent, becomes code 224.
	 */
	public List<List<IPublishContent>> splitContentsByIdMaxLen(IPublishElements _contents) throws WCMException
	{
		List<List<IPublishContent>> contentLists = new ArrayList<List<IPublishContent>>();
		
		StringBuffer buffIds = new StringBuffer();
		
		boolean isStart = true;
		List<IPublishContent> contents = new ArrayList<IPublishContent>();
		
		for(int i=0; i<_contents.size(); i++  ){
			try{
				IPublishContent aContent= (IPublishContent)_contents.get(i);
				// Measured before appending, so a group's id string never exceeds 400 characters
				// unless a single id is longer on its own.
				if(buffIds.length()+(","+aContent.getId()).length()>400){
					contentLists.add(contents);
					
					isStart = true;
					//清零
					contents = new ArrayList<IPublishContent>();
					buffIds = new StringBuffer();
				}
				if(!isStart){
					buffIds.append(',');
				}
				buffIds.append(aContent.getId());
				contents.add(aContent);
				isStart = false;
				
			}catch(Exception ex){				
				throw new WCMException( 224, 
						"Failed to create contents publishing task!", ex );
			}
		}
		// Adds the last, partly filled group. An empty input therefore returns an empty list
		// rather than a list holding one empty group.
		if(!contents.isEmpty()){
			contentLists.add(contents);
		}
	    return contentLists;
	}
	
	/**
	 * Follows the same 400-character grouping as splitContentsByIdMaxLen, but it accepts any
	 * publish element and records the substance id in the running buffer.
	 */
	public List<List<IPublishElement>> splitDestroyContentsByIdMaxLen(IPublishElements _contents) throws WCMException
	{
		List<List<IPublishElement>> contentLists = new ArrayList<List<IPublishElement>>();
		
		StringBuffer buffIds = new StringBuffer();
		
		boolean isStart = true;
		List<IPublishElement> contents = new ArrayList<IPublishElement>();
		
		for(int i=0; i<_contents.size(); i++  ){
			try{
				IPublishElement aContent= _contents.get(i);
				if(buffIds.length()+(","+aContent.getId()).length()>400){
					contentLists.add(contents);
					
					isStart = true;
					//清零
					contents = new ArrayList<IPublishElement>();
					buffIds = new StringBuffer();
				}
				if(!isStart){
					buffIds.append(',');
				}
				buffIds.append(aContent.getSubstance().getId());
				contents.add(aContent);
				isStart = false;
				
			}catch(Exception ex){				
				throw new WCMException( 224, 
						"Failed to create contents publishing task!", ex );
			}
		}
		if(!contents.isEmpty()){
			contentLists.add(contents);
		}
	    return contentLists;
	}
	
	/**
	 * Builds one task for a single group. The ids are joined with commas into CONTENTIDS, and the
	 * description lists one content per line. Any exception, including its own, is rewrapped as
	 * code 224.
	 */
	private PublishTask createContentPublishTask(List<IPublishContent> _contents , IPublishFolder _folder
			,int _nPublishType) throws WCMException{
		
		StringBuffer buffIds  = null;
		try{				
			StringBuffer buffDesc = new StringBuffer();
			IPublishContent aContent = null;
			
			// Seven characters per content is only a starting capacity; the buffer grows as
			// needed.
			buffIds = new StringBuffer( _contents.size() * 7 );
			for( int i = 0; i < _contents.size(); i++ )
			{
				aContent = _contents.get( i );
				
				if( i > 0 )
				{
					buffIds.append( ',' );
					buffDesc.append( "\n" );
				}
				buffIds.append( aContent.getId() );
				buffDesc.append( aContent.getInfo() );
			}
			
			String sPublishTypeName = PublishConstants.getPublishTypeName( _nPublishType, 
					"[unknown publish type " + _nPublishType + "]", true );
			
			// The title names the first content and the group size. For example, three contents
			// starting with "A" give "<type>: A等[3]篇文章".
			String sTitle = sPublishTypeName + ": "
					+ CMyString.format( 
						I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label7", "{0}等[{1}]篇文章"), 
						new String[]{ _contents.get( 0 ).getInfo(), String.valueOf( _contents.size() )} );
			buffDesc.append( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label2", "\n 在" ) );
			buffDesc.append( _folder.getInfo() );
			buffDesc.append( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label3", "中" ) );
			
			String sDesc = sPublishTypeName + ": \n" + buffDesc.toString();
			
			// aContent stays null only when the group is empty. After the loop it holds the last
			// content, whose substance supplies the content type for the whole task.
			if( aContent == null ){
				throw new WCMException( 224, 
						"Failed to create contents publishing task!");
			}
			return createPublishTask( _folder, aContent.getSubstance().getWCMType(), buffIds.toString(),
					_nPublishType, sTitle, sDesc, 9, null );
		}catch( Exception ex )
		{		
				
			throw new WCMException( 224, 
					"Failed to create contents publishing task!", ex );
		}
	      
	}
	    
	/**
	 * Central creation path. It returns null when an equal waiting task exists; otherwise it
	 * builds, fills and inserts a new task under the current user. Content ids are set only when
	 * they are non-null. Folder ids are set when non-null, even when empty, although the duplicate
	 * check ignores blank folder ids.
	 */
	private PublishTask createPublishTask( IPublishFolder _folder,
			int _nContentType, String _sContentIds, int _nPublishType,
			String _sTitle, String _sDesc, int _nPriority, String _sFolderIds ) 
		throws WCMException 
	{
		if( isExistsPublishTask( _folder, _nContentType, _sContentIds, _nPublishType, _sFolderIds ) )
		{
			//已经存在相同任务
			return null;
		}
		
		PublishTask newTask = null;
		
		User currUser = ContextHelper.getLoginUser();
		try
		{
			newTask = PublishTask.createNewInstance();
			// Context parameter 7 is compared by identity with Boolean.TRUE. Only that exact
			// object marks the task as scheduled, and any other value, null included, leaves it
			// unscheduled.
			Object contextParam = ContextParameters.get(7);
			if(Boolean.TRUE == contextParam){
				newTask.setSchedulePublishTask(true);
			}else{
				newTask.setSchedulePublishTask(false);
			}
			newTask.setPublishType( _nPublishType );
			newTask.setFolder( _folder );
			if( _sContentIds != null )
			{
				newTask.setContent( _nContentType, _sContentIds );
			}
			newTask.setPriority( _nPriority );
			// Status 1 is the only status isExistsPublishTask looks for, so a new task counts as a
			// duplicate for later requests until its status changes.
			newTask.setStatus( 1 );
			newTask.setTitle( _sTitle );
			newTask.setDesc( _sDesc );
			newTask.setCrUser( currUser );
			
			if( _sFolderIds != null )//要推送的栏目
			{
				newTask.setFolders(_sFolderIds);
			}
			
			newTask.insert( currUser );
			
		}
		catch( Exception ex )
		{		
			// Any failure while building or inserting, including from the insert, is wrapped as
			// code 224 with the task title in the message.
			throw new WCMException( 224, 
					"Failed to create publishing task for [" + _sTitle + "].", ex );
		}
		
		return newTask;
	}

    private PublishTask creatPublishTaskForFolderAndPublishedDocs(
            IPublishFolder _folder, int _nPublishType, String _sTitle,
            String _sDesc, int _nPriority, CMyDateTime _startDocCrTime, CMyDateTime _endDocCrTime) throws WCMException {
        
        // The duplicate check ignores the date range, so a waiting folder task of the same type
        // blocks a new one even if its range differs.
        if( isExistsPublishTask( _folder, 0, null, _nPublishType, null ) )
        {
            //已经存在相同任务
            return null;
        }
        
        PublishTask newTask = null;
        
        User currUser = ContextHelper.getLoginUser();
        try
        {
            newTask = PublishTask.createNewInstance();
            Object contextParam = ContextParameters.get(7);
            if(Boolean.TRUE == contextParam){
                newTask.setSchedulePublishTask(true);
            }else{
                newTask.setSchedulePublishTask(false);
            }
            newTask.setPublishType( _nPublishType );
            newTask.setFolder( _folder );
            
            newTask.setPriority( _nPriority );
            newTask.setStatus( 1 );
            newTask.setTitle( _sTitle );
            newTask.setDesc( _sDesc );
            newTask.setCrUser( currUser );
            
            // The range is kept as attribute strings rather than columns, so readers of the task
            // must parse StartDocCrtime and EndDocCrtime back from text.
            newTask.setAttribute("StartDocCrtime", _startDocCrTime.toString());
            newTask.setAttribute("EndDocCrtime", _endDocCrTime.toString());
            
            newTask.insert( currUser );
            
        }
        catch( Exception ex )
        {       
            throw new WCMException( 224, 
                    "Failed to create publishing task for [" + _sTitle + "].", ex );
        }
        
        return newTask;
    
    }
    
	/**
	 * 判断是否已经存在相同的没有被执行过的任务
	 */
	private boolean isExistsPublishTask( IPublishFolder _folder, int _nContentType,
			String _sContentIds, int _nPublishType, String _sFolderIds ) 
		throws WCMException 
	{
		// The three fixed placeholders are publish type, folder type and folder id. Optional
		// constraints add two for content and one for folder ids, so the array length matches the
		// placeholders appended to the SQL.
		int nParamLength = 3;
		StringBuffer sbQuerySQL = new StringBuffer( 200 );
		
		sbQuerySQL.append( "select PUBLISHTASKID from WCMPUBLISHTASK where " 
				+ "PUBLISHTYPE=? and FOLDERTYPE=? and FOLDERID=? AND TASKSTATUS in(");
		sbQuerySQL.append(1);
		sbQuerySQL.append(")");
		if( _sContentIds != null )//发布内容不为空的时候加这个约束条件
		{
			sbQuerySQL.append( " and CONTENTTYPE=? and CONTENTIDS=? " );
			nParamLength++;
			nParamLength++;
		}
		// The trimmed value is assigned back, so the later binding block runs under the same test
		// and binds the trimmed string. For example, " 3,4 " adds the FOLDERIDS constraint and
		// binds "3,4", while a blank string adds nothing.
		if(_sFolderIds != null && (_sFolderIds = _sFolderIds.trim()).length()>0 )
		{
			sbQuerySQL.append( " and FOLDERIDS=?" );
			nParamLength++;
		}
		int nParamIndex = 0;
		Object[] oParameters = new Object[nParamLength];
		oParameters[nParamIndex++] = new Integer( _nPublishType );
		oParameters[nParamIndex++] = new Integer( _folder.getType() );
		oParameters[nParamIndex++] = new Integer( _folder.getId() );
		if( _sContentIds != null )
		{
			oParameters[nParamIndex++] = new Integer(_nContentType);
			oParameters[nParamIndex++] = _sContentIds;
		}
		if(_sFolderIds != null && (_sFolderIds = _sFolderIds.trim()).length()>0 )
		{
			oParameters[nParamIndex++] = _sFolderIds;
		}
		
		// sqlExecuteIntQuery returns -999 when no row matches, and any real task id is taken to be
		// positive, so only a found row gives true.
		int nExistsTaskId = sqlExecuteIntQuery( sbQuerySQL.toString(), oParameters );
		return nExistsTaskId > 0;
	}
	
	
	  @Override
	  public PublishTask createContentPublishTask( IPublishContent _content, IPublishFolder _folder,
	            IPublishElements _folders ) throws WCMException 
	  {
		  // A missing content or folder yields null instead of an exception, the same result a
		  // caller gets for a duplicate.
		  if( _content == null ){
			  return null;
		  }
		  
		  if(_folder == null){
			  return null;
		  }

		  try{				
			    // Publish type 10 is fixed here; the fallback name marks it as the direct content
			    // publish type.
			    String sPublishTypeName = PublishConstants.getPublishTypeName( 10,
		                "[unknown publish type PUBLISH_CONTENT_DIRECT]", true );
		        String sTitle = sPublishTypeName + ": " + _content.getInfo();
		        
		        int iCount = 0;
		        StringBuffer buffIds = new StringBuffer();
		        StringBuffer buffDesc = new StringBuffer();
		        buffDesc.append(sTitle)
		        	.append( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label4", " 在"));
		        buffDesc.append( _folder.getInfo() )
		        	.append( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label3", "中"));
		        // iCount counts only non-null folders. The comma goes before every recorded id
		        // after the first, and the localized "also refresh these folders" intro is written
		        // once, before the first recorded folder.
		        if(_folders != null){
			        int size = _folders.size();
			        for(int i=0; i<size; i++){
			        	IPublishElement folder = _folders.get(i);
			        	if(folder != null){
			        		if(iCount > 0){
			        			buffIds.append(',');
			        		}else{
			        			buffDesc.append( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label5", "，并触发以下频道的概览更新："));
			        		}
			        		buffIds.append(folder.getSubstance().getId());
			        		
			        		buffDesc.append("\n").append(folder.getInfo());
			        		
			        		iCount++;
			        	}
			        	
			        }
		        }
		        String sDesc = buffDesc.toString();
		        
		        // The joined folder ids take part in the duplicate check. Publishing the same
		        // content to the same folder with a different folder list therefore creates a new
		        // task.
		        PublishTask task = createPublishTask( _folder, _content.getSubstance().getWCMType(), 
		        		String.valueOf( _content.getSubstance().getId() ),
		        		10, sTitle, sDesc, 
		        		9, buffIds.toString() );
		        return task;
		}catch( Exception ex )
		{			
			throw new WCMException( 224, 
					"Failed to create contents publish task!", ex );
		}
	}
	  
	@Override
	public List<PublishTask> createDestroyPublishTask(IPublishElements _contents ,
			IPublishFolder _folder,IPublishElements _folders) throws WCMException {
		//如果源文档个数为空那么不需要发布删除
		if(_contents==null || _contents.isEmpty()){
			return new ArrayList<PublishTask>();
		}
		if(_folder == null){
			return new ArrayList<PublishTask>();
		}
		
		List<PublishTask> tasks = new ArrayList<PublishTask>();
		  
		try{			
			
			// Each group from the split becomes one recall task, and any failure, including from
			// the split, is rewrapped as code 224. A null from a duplicate is kept in the list.
			List<List<IPublishElement>> contentsLists = splitDestroyContentsByIdMaxLen(_contents);
		
			for(List<IPublishElement> contents : contentsLists){
				tasks.add(createDestroyPublishTask(contents, _folder, _folders));
			}
		    
		}catch( Exception ex )
		{		
			throw new WCMException( 224, 
					"Failed to create contents publish task!", ex );
		}
		
	    return tasks;
	}
	  
	/**
	 * Builds one recall task with publish type 7. The content type comes from the first element's
	 * substance, and ids and descriptions are comma-joined in element order.
	 */
	private PublishTask createDestroyPublishTask(List<IPublishElement> _contents ,
			IPublishFolder _folder,IPublishElements _folders) throws WCMException{
		String sPublishTypeName = PublishConstants.getPublishTypeName( 7,
	                "[unknown publish type PUBLISH_RECALL]");
		int iContentType = 0;
		StringBuffer sbContentIds = new StringBuffer();
		StringBuffer sbDesc = new StringBuffer();
		sbDesc.append(sPublishTypeName).append(": ");
		IPublishElement content;
		for( int i = 0; i < _contents.size(); i++ )
		{
			content = _contents.get(i);
			if( i > 0 )
			{
				sbContentIds.append( ',' );
				sbDesc.append( ',' );
			}
			else
			{
				iContentType = content.getSubstance().getWCMType();
			}
			
			sbContentIds.append( content.getSubstance().getId() );
			sbDesc.append( content.getInfo() );
		}
		
		String sTitle = CMyString.format( 
				I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label7", "{0}等[{1}]篇文章"), 
				new String[]{ _contents.get( 0 ).getInfo(), String.valueOf( _contents.size() )} );
		sbDesc.append( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label4", " 在") )
			.append( _folder.getInfo() )
			.append( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label3", "中"));
		
		String sContentIds = sbContentIds.toString();
		String sDesc = sbDesc.toString();
		
		// Folder ids are joined from each non-null folder's substance id. With no folders the
		// string is empty, so the duplicate check skips FOLDERIDS but the task still receives an
		// empty folder list.
		StringBuffer sbFolderIds = new StringBuffer();
		if(_folders != null && !_folders.isEmpty()){
			IPublishElement folder;
			for(int i=0; i<_folders.size(); i++){
				folder = _folders.get(i);
				if(folder != null){
					if(i > 0){
						sbFolderIds.append(',');
					}
					sbFolderIds.append(folder.getSubstance().getId());
				}
			}
		}
		String sFolderIds = sbFolderIds.toString();
		
		PublishTask task = createPublishTask( _folder, iContentType, sContentIds,
				7, sTitle, sDesc, 9, sFolderIds );
		
		return task;
	}
	
	/**
	 * Runs a parameterized query and returns the first column of its first row, or -999 when there
	 * is no row. Parameters are bound by position starting at 1, and setMaxRows(1) limits the
	 * result to one row.
	 */
	private int sqlExecuteIntQuery( String _sQuerySQL, Object[] _pParamerters )
		throws WCMException 
	{
		int nResult = -999;
		DBManager dbMgr = DBManager.getDBManager();
		Connection conn = dbMgr.getConnection();
		PreparedStatement preStm = null;
		ResultSet rsData = null;
		
		try
		{
			preStm = conn.prepareStatement( _sQuerySQL );
			for( int j = 0; j < _pParamerters.length; j++)
			{
				preStm.setObject( j + 1, _pParamerters[j]);
			}
			preStm.setMaxRows( 1 );
			rsData = preStm.executeQuery();
			
			if( rsData.next() )
			{
				nResult = rsData.getInt( 1 );
			}
			// Closing inside the try and nulling the references keeps the finally block from
			// closing them a second time. On an exception the finally block closes whatever is
			// still open and ignores any error from closing.
			rsData.close();
			rsData = null;
			preStm.close();
			preStm = null;
		}
		catch(Exception e){	
			// Any query failure is rethrown with this localized message and the cause attached.
			throw new WCMException( I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label6", "更新DocStatus失败！"), e);	
		}
		finally
		{
			if( rsData != null )
			{
				try
				{
					rsData.close();
				}
				catch( Exception ignored ){}
			}
			if( preStm != null )
			{
				try
				{
					preStm.close();
				}
				catch( Exception ignored ){}
			}
			// The connection goes back to DBManager on every path, success or failure.
			dbMgr.freeConnection( conn );
		}
		return nResult;
	}
	
	@Override
	public PublishTask createDeleteContentsSynPublishTask(
			IPublishFolder _folder, IPublishElements _contents)
			throws WCMException {
		
		// Publish type 12 is fixed, and every id is followed by a comma that is cut off after the
		// loop. For example, ids 5 and 8 give "5,8,", trimmed to "5,8". The collection must hold
		// at least one content.
		int _nPublishType = 12;
    	int nContentType = 0;
		StringBuffer sbContentIds = new StringBuffer( _contents.size() * 7 );
		IPublishContent content;
		for( int i = 0; i < _contents.size(); i++ )
		{
			content = (IPublishContent)_contents.get(i);
			// Overwritten on each pass, so the task records the type of the last content.
			nContentType = content.getType();
			
			sbContentIds.append( content.getId() );
			sbContentIds.append(",");
		}
		sbContentIds.setLength(sbContentIds.length() - 1);
		String sPublishTypeName = PublishConstants.getPublishTypeName( _nPublishType, 
				"[unknown publish type " + _nPublishType + "]" );
		String sTitle = CMyString.format( 
				I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label7", "{0}的{1}"), 
				new String[]{ _folder.getInfo(), sPublishTypeName} );
		
		// The description is the same string as the title, and priority 9 marks it as a
		// content-level task.
		return createPublishTask( _folder, nContentType, sbContentIds.toString(), _nPublishType, 
				sTitle, sTitle, 9, null );
	}
	
	@Override
    public PublishTask createDeleteContentsSynPublishTask(IPublishFolder _folder,IPublishContent _content) throws WCMException{
    	// Single-content form of the type-12 task. The content's own id and type are used
    	// directly, so a matching waiting task for the same folder returns null.
    	int _nPublishType = 12;
        
        String sPublishTypeName = PublishConstants.getPublishTypeName( _nPublishType, 
                "[unknown publish type " + _nPublishType + "]" );
        String sTitle = CMyString.format( 
                I18NMessage.get( PublishTaskMgrImpl.class, "PublishTaskMgrImpl.label7", "{0}的{1}"), 
                new String[]{ _folder.getInfo(), sPublishTypeName} );
        
        return createPublishTask( _folder, _content.getType(), String.valueOf( _content.getId() ).toString(), _nPublishType, 
                sTitle, sTitle, 9, null );
    }
}
