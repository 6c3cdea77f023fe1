/*
 * Command-line driver: args[0] is the CAB file and args[1] the destination directory. It extracts
 * the archive with JavaCABFileExtractor, builds the file data over the same directory, and prints
 * the template, schema details and file list. It then prints the groups, views and fields in
 * sections separated by rule lines. Any exception, including one from missing arguments, is caught
 * and printed as a stack trace.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.CABFileExtractor;
import com.calbedor.components.infoview.InfoViewConfig;
import com.calbedor.components.infoview.extract.manifest.View;

import java.util.ArrayList;
import java.util.HashMap;

public class TestIPFD
{
	public	static void main( String[] args )
	{
		try
		{
			InfoViewConfig oConfig = new InfoViewConfig();
			// Empty script and style URIs go into the config, which build passes to every view
			// builder.
			oConfig.setScriptURI( "" );
			oConfig.setStyleURI( ""  );
			
			CABFileExtractor oExtractor = new JavaCABFileExtractor();
			HashMap mapFiles = oExtractor.extract( args[0], args[1] );
			
			InfoPathFileData oData = new InfoPathFileData();
			// The extraction directory is reused so that the map's paths and the data's directory
			// agree.
			oData.build( args[1], mapFiles, oConfig );
				
			
			System.out.println( oData.getTemplateFile() );
			System.out.println( oData.getSchemaFile() );
			System.out.println( oData.getSchemaRootElement() );
			System.out.println( oData.getSchemaURI() );
			System.out.println( oData.getAllFileList() );
			
			System.out.println( "============================================" );
			ArrayList oGroupList = oData.getGroupList();
			DataGroup oGroup = null;
			for ( int i = 0; i < oGroupList.size(); ++i )
			{
				oGroup = (DataGroup) oGroupList.get( i );
				System.out.println();
				System.out.println( oGroup );
				System.out.println( oGroup.getBindname() );
				System.out.println( oGroup.getName() );
			}
			System.out.println( "============================================" );
			ArrayList oViewList = oData.getViewList();
			View oView = null;
			for ( int i = 0; i < oViewList.size(); ++i )
			{
				oView = (View) oViewList.get( i );
				System.out.println();
				System.out.println( oView );
				System.out.println( oView.getCaption() );
				System.out.println( oView.getName() );
				System.out.println( oView.getNewTransform() );
				System.out.println( oView.getTransform() );
				System.out.println( oView.getViewWidth() );
			}
		
			System.out.println( "============================================" );
			DataType oType = null;
			ArrayList oFieldList = oData.getFieldList();
			for ( int i = 0; i < oFieldList.size(); ++i )
			{
				oType = (DataType) oFieldList.get( i );
				System.out.println();
				System.out.println( oType );
				System.out.println( oType.getXSDTypeName() );
			}
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
