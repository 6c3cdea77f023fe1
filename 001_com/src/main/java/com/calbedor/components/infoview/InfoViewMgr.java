/*
 * Manages custom forms built from InfoPath XSN packages. Saving extracts and analyzes the package
 * and stores the form record with its views, data sections and fields, along with a database table
 * and columns; deleting removes them together with their special rights and files on disk. To
 * display a form, a view's XSL file is loaded as a dom4j document and reshaped: workflow read and
 * write limits, publish flags, a hidden submit form and resource prefixes. That stylesheet is then
 * run by the JAXP transformer over the form's XML template. Workflow methods resolve the current
 * flow node through getCurrFlowNode and collect per-node settings through getFieldsInfoInFlow, and
 * a start node skips all filtering.
 */
package com.calbedor.components.infoview;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.domain.RightSet;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeField;
import com.calbedor.cms.process.definition.FlowNodeFields;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.IInitValueCreator;
import com.calbedor.components.infoview.config.GatewayConfig;
import com.calbedor.components.infoview.db.IInfoViewDBMgr;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.components.infoview.extract.DataGroup;
import com.calbedor.components.infoview.extract.DataType;
import com.calbedor.components.infoview.extract.InfoPathFileData;
import com.calbedor.components.infoview.extract.XSLTViewBuilder;
import com.calbedor.components.infoview.extract.XSLTViewConstrainter;
import com.calbedor.components.infoview.extract.manifest.View;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.infoview.persistent.InfoViewGroup;
import com.calbedor.components.infoview.persistent.InfoViewGroups;
import com.calbedor.components.infoview.persistent.InfoViewSerialGenerator;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.components.infoview.persistent.InfoViewViews;
import com.calbedor.components.infoview.persistent.InfoViews;
import com.calbedor.components.infoview.publish.tagparser.FormProperty;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.store.FileService;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.SecureRandom;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentSource;

public class InfoViewMgr
{
	private final static Logger s_logger = Logger.getLogger(InfoViewMgr.class);
	
	public static final String PUBLISH_SCRIPT_PATH = "infoview/";
	
	//XSLT的命名空间
    public static final String NS_XSL_URI = "http://www.w3.org/1999/XSL/Transform";
    
    /**
     * 字段长度换算系数
     */
    public static final float INCREASE_FIELD_LENGTH_FACTOR = 1.5f;
    
    /**
     * 以UTF-8编码读取文件内容
     * @param file 文件名
     * @return 文件内容
     */
    public static final String getFileContent(String file) throws IOException
    {
        // Only the reader is closed in finally; closing the BufferedReader closes the
        // InputStreamReader and the stream beneath it.
        InputStream fis = null;
        BufferedReader reader = null;
        try
        {
            // Content is read in 2048-character chunks and only the count returned by each read is
            // appended. The 4096 capacity is just a starting size, so a 10,000-character file
            // still grows the buffer as needed.
            char []buff = new char[2048];
            fis = new FileService(file).getInputStream();
            
            InputStreamReader isr = new InputStreamReader(fis, "utf-8");
            reader = new BufferedReader(isr);
            
            // 读取内容
            StringBuffer sbContent = new StringBuffer(4096);
            int length;
            // read returns -1 only at end of stream, so an empty file yields an empty string
            // rather than null.
            while ((length = reader.read(buff)) != -1)
            {
                sbContent.append(buff, 0, length);
            }
            return sbContent.toString();
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Exception e)
                {}
            }
        }
    }
       
	/**
	 * Built through the factory in the constructor; delete(InfoView) uses it to clear the form's
	 * employee entries before anything else is removed.
	 */
	private InfoViewEmployMgr m_oIVEmployMgr = null;
	/**
	 * Database helper built through the factory; save uses it to create the form's table and one
	 * column per saved field.
	 */
	private IInfoViewDBMgr m_oIVDBMgr = null;
	/**
	 * Runs as a field initializer, before the constructor body, so the extractor below can be
	 * given it there. It is null when no InfoViewConfig entry is registered, and getInfoViewConfig
	 * then retries the lookup.
	 */
	private InfoViewConfig  m_oInfoViewCfg = loadInfoViewConfig();
	/**
	 * Created by id through the factory. The constructor initializes it with the configuration
	 * only when the factory returns an object; analyzeFile uses it to unpack XSN packages.
	 */
	private CABFileExtractor m_CABExtractor = (CABFileExtractor)DreamFactory.createObjectById("CABFileExtractor");
	/**
	 * Maps stored file names to base paths, hands out new storage names, and copies or checks
	 * files for prepareSave, analyzeFile and delete.
	 */
	private FilesMan    	m_oFilesManMgr;		//文件管理器
	/**
	 * SecureRandom instance behind makeRandNumber, used for public random serials and public
	 * passwords.
	 */
	private Random 			m_oRandomMaker;
	
    /**
     * Field initializers have already loaded the configuration and created the extractor when this
     * body runs, so the extractor is initialized before any method can use it.
     */
    public InfoViewMgr()
	{
		if(m_CABExtractor != null)
			m_CABExtractor.init(m_oInfoViewCfg);
		m_oIVEmployMgr = (InfoViewEmployMgr)DreamFactory.createObjectById("InfoViewEmployMgr");
		m_oIVDBMgr = (IInfoViewDBMgr)DreamFactory.createObjectById("IInfoViewDBMgr");

        m_oFilesManMgr = FilesMan.getFilesMan();   
        m_oRandomMaker = new SecureRandom();
	}
    
    /**
     * Lazily retries loading when the initializer found no configuration. Methods that read
     * m_oInfoViewCfg directly, such as buildPropertyForGateway and getRandomSerial, do not trigger
     * this retry themselves.
     */
    public InfoViewConfig getInfoViewConfig()
    {
        if (m_oInfoViewCfg == null)
            m_oInfoViewCfg = loadInfoViewConfig();
        return m_oInfoViewCfg;
    }

	/**
	 * 获得当前登录用户的对象
	 * @return 登录用户对象, null表示没有找到!
	 */
     private User getLoginUser()
     {
         return ContextHelper.getLoginUser();
     }

	/**
	 * Takes only the first registered InfoViewConfig object. With a null or empty list it logs an
	 * error and returns null.
	 */
	private InfoViewConfig loadInfoViewConfig(){
		List configs = XMLConfigServer.getInstance().getConfigObjects("InfoViewConfig");
		if(configs != null && configs.size() != 0)
			return (InfoViewConfig)configs.get(0);
		s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label1", "没有找到InfoView的配置文件"));
		return null;
	}

	/**
	 * 删除自定义表单对象 以及所属的所有数据项,视图,数据节员工,InfoPath文件
	 * @param _oInfoView 自定义表单对象
	 */
	public void delete(InfoView _oInfoView) throws WCMException
	{
        if(_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label2", "无效的表单[null],无法删除!"));
        }
        // The file name and extract folder are read before the record is deleted, because they are
        // still needed afterwards to remove the files.
        String sInfoPathFile = _oInfoView.getInfoPathFile();
        String sInfoViewPath = _oInfoView.getInfoViewPath();
	    //delete all child infoviewemployees
        m_oIVEmployMgr.clearByInfoView(_oInfoView);
        //delete all child infoviewfields
        clearFields(_oInfoView);
        //delete all child infoviewgroups
        clearGroups(_oInfoView);
        //delete all child infoviewviews
        clearViews(_oInfoView);
        //delete self infoview object
        _oInfoView.delete(getLoginUser());
        //delete all files
        String sBasePath = m_oFilesManMgr.mapFilePath(sInfoPathFile, 0);
        // The base path is mapped from the XSN name and reused for the extract folder, since
        // analyzeFile places the .DIR folder under the same mapped base as the XSN. Database
        // deletions all happen first, so an exception there stops before any file is touched.
        CMyFile.deleteFile(sBasePath + File.separatorChar + sInfoPathFile); //Delete the xsn file
        CMyFile.deleteDir(sBasePath + File.separatorChar + sInfoViewPath); //Delete the extract folder
	}
	
	/**
	 * Deletes fields one by one through delete(InfoViewField), so each field's special rights are
	 * reset too. Returns the number of non-null fields deleted, or 0 for a null form or null list.
	 */
	private int clearFields(InfoView _oInfoView) throws WCMException
	{
	    if(_oInfoView == null)
	        return 0;
	    List list = _oInfoView.allFields();
	    if(list == null)
	        return 0;
	    int iCount = 0;
	    for(Iterator itr = list.iterator(); itr.hasNext(); )
	    {
	        InfoViewField field = (InfoViewField)itr.next();
	        if(field != null)
	        {
	            delete(field);
	            iCount ++;
	        }
	    }
	    return iCount;
	}
	
    /**
     * Removes every group of the form in one removeAll(true) call on the collection and returns
     * the count taken before removal; this path does not go through delete(InfoViewGroup).
     */
    private int clearGroups(InfoView _oInfoView) throws WCMException
    {
        if(_oInfoView == null)
            return 0;
        InfoViewGroups groups = InfoViewGroups.findBy(_oInfoView);
        if (groups == null)
            return 0;
        int iCount = groups.size();
        groups.removeAll(true);
        return iCount;
    }
    
    /**
     * Same pattern as clearGroups for the form's views: the count is read first, then the whole
     * collection is removed.
     */
    private int clearViews(InfoView _oInfoView) throws WCMException
    {
        if(_oInfoView == null)
            return 0;
        InfoViewViews views = InfoViewViews.findBy(_oInfoView);
        if (views == null)
            return 0;
        int iCount = views.size();
        views.removeAll(true);
        return iCount;
    }
    
    /**
     * When the view has its own rights, setRights is called for the current user on a host
     * wrapping this view with a null right list. This happens before the view record is deleted.
     */
    public void delete(InfoViewView _oView) throws WCMException
    {
        if(_oView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label3", "无效的表单视图[null],无法删除!"));
        }
        //delete the special rights for this view
        if(_oView.isSpecialRight())
        {
            IRightHost oRightHost = new RightHostInfoViewView(_oView);
            RightSet rightSet = new RightSet();
            rightSet.setRights(ContextHelper.getLoginUser(), oRightHost, (List)null, false);
        }
        //delete self view object
        _oView.delete();
    }
    
    /**
     * Same sequence as view deletion: for a group with its own rights, setRights gets a null list
     * on a group host, then the group record is deleted.
     */
    public void delete(InfoViewGroup _oGroup) throws WCMException
    {
        if(_oGroup == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label4", "无效的表单数据节[null],无法删除!"));
        }
        //delete the special rights for this group
        if(_oGroup.isSpecialRight())
        {
            IRightHost oRightHost = new RightHostInfoViewGroup(_oGroup);
            RightSet rightSet = new RightSet();
            rightSet.setRights(ContextHelper.getLoginUser(), oRightHost, (List)null, false);
        }
        //delete self group object
        _oGroup.delete();
    }
    
    /**
     * For a field with its own rights, setRights is called with a null list on a field host;
     * unlike views and groups, the field record is then deleted with the login user passed in.
     */
    public void delete(InfoViewField _oField) throws WCMException
    {
        if(_oField == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label5", "无效的表单数据项[null],无法删除!"));
        }
        //delete the special rights for this field
        if(_oField.isSpecialRight())
        {
            IRightHost oRightHost = new RightHostInfoViewField(_oField);
            RightSet rightSet = new RightSet();
            rightSet.setRights(ContextHelper.getLoginUser(), oRightHost, (List)null, false);
        }
        //delete self infoviewfield object
        _oField.delete(ContextHelper.getLoginUser());
    }

	/**
	 * 获取符合过滤条件的自定义表单编辑器信息
	 * @param _filter - 用于过滤数据格式的对象
	 * @return 符合条件的表单列表
	 */
	public InfoViews getInfoViews(WCMFilter _filter) throws WCMException
	{
		// The collection is created for the login user and opened with the caller's filter as
		// given.
		InfoViews aInfoViews = new InfoViews(ContextHelper.getLoginUser());
		aInfoViews.open(_filter);
		return aInfoViews;
	}

	/*
	 * 通过流转文件过滤表单视图
	 *
	 * @param _oInfoViewViews 表单视图集合
	 * @param nFlowDocId 流转文档id
	 */
	public InfoViewViews filterByFlow(InfoViewViews _oInfoViewViews,int nFlowDocId) throws Throwable
    {
        //获得当前节点
        FlowNode oFlowNode = getCurrFlowNode(nFlowDocId);
        //如果是开始节点，不过滤
		if (oFlowNode.isStartNode())
		    return _oInfoViewViews;
        //将不可读的视图保存
        HashMap hsReadUnableViews = new HashMap();
        // Fills the map with the names of views the current node marks unreadable. The map keys
        // are FlowNodeField names and are matched below against "InfoViewView_" plus the view id;
        // for example, view 12 is dropped when a node field named InfoViewView_12 has reading
        // switched off.
        renderViewsInFlow(nFlowDocId, hsReadUnableViews);
        //将不可读的视图从视图集合中过滤掉
        for (int i = _oInfoViewViews.size() - 1; i >= 0; i--)
        {
            // The loop runs from the last index down, so removeAt does not shift the positions
            // still to be visited.
            InfoViewView oView = (InfoViewView) _oInfoViewViews.getAt(i);
            String sViewName = "InfoViewView_" + oView.getId();
            if (hsReadUnableViews.get(sViewName) != null)
                _oInfoViewViews.removeAt(i, false);
        }
		return _oInfoViewViews;
    }
	
    /**
     * 获得表单文件的绝对磁盘路径
     * @param _oInfoView 自定义表单对象
     * @param sFileName 文件名称
     * @return 磁盘上的绝对路径
     * */
    public String getAbsolutePath(InfoView _oInfoView, String sFileName) throws WCMException
    {
        // Rejects any name containing / or \, so the result stays directly inside the form's
        // extract folder. sFileName must not be null.
        if(sFileName.indexOf("/")>=0 || sFileName.indexOf("\\")>=0)
        {
            throw new WCMException("不能传入文件路径！");
        }
        String sInfoViewPath = _oInfoView.getInfoViewPath();
        // The base is mapped from the extract folder name and the folder name is appended again.
        // For example, base B, folder A.DIR and name view1.xsl give B/A.DIR/view1.xsl with the
        // platform separator.
        String sBasePath = m_oFilesManMgr.mapFilePath(sInfoViewPath, 0);
        return sBasePath + File.separatorChar + sInfoViewPath + File.separatorChar + sFileName;
    }

	/**
	 * 预览对应视图的自定义表单
	 * @param _oInfoView 自定义表单对象
	 * @param _oView 视图对象
	 * @return 自定义的表单的页面内容(或xml数据内容)
	 */
	public String forFillOut(InfoView _oInfoView, InfoViewView _oView) throws WCMException
	{
		// All three checks (form present, view present, view belongs to the form) run before any
		// file is opened.
		if (_oInfoView == null)
		{
		    throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));
		}
		if (_oView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label7", "无效的视图对象[null],无法预览!"));
        }
		// A view belongs to a form when its stored form id equals the form's id; a view of another
		// form is refused.
		if(_oView.getInfoViewID() != _oInfoView.getId())
		{
		    throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label8", "表单对象和视图对象不匹配,无法预览!"));
		}

		Reader xslReader = null;
		Reader xmlReader = null;
        String sResult = null;
        String sFile = null;
		try
		{
	        //读取模版文件新XSL流
	        sFile = getAbsolutePath(_oInfoView, _oView.getNewFile());
	        // The view's new XSL file is the stylesheet and the form's template file is the input
	        // document; both are decoded as UTF-8.
	        InputStream fisXSL = new FileService(sFile).getInputStream();         //取XSL样式文件流
	        xslReader = new InputStreamReader(fisXSL,"utf-8");
	        StreamSource xslSource = new StreamSource(xslReader);

	        //读取模版文件原XML流
	        sFile = getAbsolutePath(_oInfoView, _oInfoView.getTemplateFile());
            InputStream fisXML = new FileService(sFile).getInputStream();          //取XML数据文件流
            xmlReader = new InputStreamReader(fisXML,"utf-8");
            StreamSource xmlSource = new StreamSource(xmlReader);

            //准备进行XSL转换，输出结果放在xmlWriter中
            CharArrayWriter xmlWriter = new CharArrayWriter();
            StreamResult xmlResult = new StreamResult(xmlWriter);
            // A new factory and transformer are created on every call, so the stylesheet is
            // compiled anew each time.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer oTransformer = tf.newTransformer(xslSource);
            oTransformer.transform(xmlSource,xmlResult);
            sResult = xmlWriter.toString();
		}
        catch(Exception e)
        {
            // Any failure, whether a missing file, a bad stylesheet or a transform error, is
            // wrapped in one WCMException with the preview message.
            throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label9", "预览自定义表单时发生错误!"), e);
        }
        finally
        {
            // Both readers are closed even when the transform failed. Close errors are swallowed
            // so they cannot replace the result or the exception being thrown.
            if(xslReader != null)
            {
                try
                {
                	xslReader.close();
                }
                catch(Exception e)
                {}
            }
            if(xmlReader != null)
            {
                try
                {
                	xmlReader.close();
                }
                catch(Exception e)
                {}
            }
        }
        return sResult;
	}

    /**
     * 生成用于填写表单的页面内容
     * */
    public String forFillOutInner(InfoView _oInfoView, InfoViewView _oView) throws WCMException
    {
        // Delegates with _bNewDocInFlow false, so sections marked unpublishable stay in the page.
        return forFillOutInner(_oInfoView, _oView, false);
    }
    
    /**
     * 生成用于填写表单的页面内容
     * */
    public String forFillOutInner(InfoView _oInfoView, InfoViewView _oView, boolean _bNewDocInFlow) throws WCMException
    {
        if (_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));
        }
        if (_oView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label7", "无效的视图对象[null],无法预览!"));
        }
        if(_oView.getInfoViewID() != _oInfoView.getId())
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label8", "表单对象和视图对象不匹配,无法预览!"));
        }

        // Unlike forFillOut, the view's XSL is parsed into a dom4j document here so its markers
        // can be edited before filteredFillOut transforms it.
        String sFile = getAbsolutePath(_oInfoView, _oView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        
        //如果是流转中的新文档,移除不可发布的数据节
        if(_bNewDocInFlow)
            removeCanotPublish(xslDocument);
        
        //去掉所有只读标记
        removeUnWriteableForGateWay(xslDocument);
               
        // By now every trs_readonly_field marker is gone, so all fields render as writable;
        // trs_backreadonly_field markers are left in place.
        return filteredFillOut(_oInfoView, xslDocument);
    }
    
	/**
	 * 预览对应流转节点的自定义表单
	 * @param _oInfoView 自定义表单对象
	 * @param _oView 视图对象
	 * @param _nFlowDocId 流转文件id
	 * @return 自定义的表单的页面内容(或xml数据内容)
	 */
	public String forFillOutInFlow(InfoView _oInfoView, InfoViewView _oView, int _nFlowDocId) throws WCMException,Throwable
	{
		// The flow node is resolved before the argument checks, so a missing flow document or a
		// user without access fails first. At a start node the unfiltered forFillOut result is
		// returned.
		FlowNode oFlowNode = getCurrFlowNode(_nFlowDocId);
        //如果是开始节点，直接输出表单
		if (oFlowNode.isStartNode())
		    return forFillOut(_oInfoView, _oView);

        if (_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));
        }
        if (_oView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label7", "无效的视图对象[null],无法预览!"));
        }
        if(_oView.getInfoViewID() != _oInfoView.getId())
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label8", "表单对象和视图对象不匹配,无法预览!"));
        }
        
        String sFile = getAbsolutePath(_oInfoView, _oView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        
        // Sections are handled first: removeUnReadable with _bGroup true detaches each unreadable
        // section element together with everything inside it.
        ArrayList lstReadUnableGroups = new ArrayList();
        //将节点可读的数据节以外的去除
        renderGroupsInFlow(_nFlowDocId, lstReadUnableGroups);
        removeUnReadable(xslDocument, lstReadUnableGroups, true);
        
        // For fields, write limits are applied before read limits. A field in both lists first
        // gets trs_readonly_field=1 and is then emptied and stripped of its binding attributes by
        // removeUnReadable.
        ArrayList lstReadUnableFields = new ArrayList();
        ArrayList lstWriteUnableFields = new ArrayList();
        HashMap hmInitValues = new HashMap();
        renderFieldsInFlow(_nFlowDocId, lstReadUnableFields, lstWriteUnableFields, hmInitValues);
        reformUnWriteable(xslDocument, lstWriteUnableFields);
        removeUnReadable(xslDocument, lstReadUnableFields, false);
        
        return filteredFillOut(_oInfoView, xslDocument);
	}
	
	/**
     * 过滤流转过程中的字段信息，包括删除不可读字段和设置初始值
     * @param _oInfoView
     * @param _sXmlContent
     * @param _nFlowDocId
     */
    public String filterContentInFlow(InfoView _oInfoView, String _sXmlContent, int _nFlowDocId) 
    		throws WCMException,Throwable
    {
        // At a start node the data passes through untouched; content that does not parse into a
        // document is also returned unchanged.
        FlowNode oFlowNode = getCurrFlowNode(_nFlowDocId);
        //如果是开始节点，直接输出表单
        if (oFlowNode.isStartNode())
            return _sXmlContent;
        
        Document xmlDocument = InfoViewHelper.parseToDocument(_sXmlContent);
        if(xmlDocument == null)
            return _sXmlContent;
        
        //处理删除和初始化
        try{
        	ArrayList lstReadUnableFields = new ArrayList();
            ArrayList lstWriteUnableFields = new ArrayList();
            HashMap hmInitValues = new HashMap();
            renderFieldsInFlow(_nFlowDocId, lstReadUnableFields, lstWriteUnableFields, hmInitValues);

            //过滤掉不可读的字段
            Iterator iter = lstReadUnableFields.iterator();
            while(iter.hasNext())
            {
                String sXPath = (String)iter.next();
                // Each unreadable field name is used as an element name in a descendant search, so
                // a name such as Title removes every Title element anywhere in the data.
                Iterator iterElements = xmlDocument.selectNodes("//" + sXPath).iterator();
                while(iterElements.hasNext())
                {
                    Element element = (Element)iterElements.next();
                    element.detach();
                }
            }
            
            // Initial values only fill elements that hold just text and are still empty, so data
            // the user already entered is kept.
            Iterator iter1 = hmInitValues.keySet().iterator();
            while(iter1.hasNext())
            {
                String sXPath = (String)iter1.next();
                Iterator iterElements = xmlDocument.selectNodes("//" + sXPath).iterator();
                while(iterElements.hasNext())
                {
                    Element element = (Element)iterElements.next();
                    if(element.isTextOnly() && CMyString.isEmpty(element.getText()))
                        element.setText((String)hmInitValues.get(sXPath));
                }
            }
            return xmlDocument.asXML();
           
           }catch(Exception ex){
        	   // Any failure while filtering is wrapped with the workflow error message.
        	   throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label10", "自定义表单在工作流流转过程中发生错误!"), ex);
           }
    }
	
	/**
     * 初始化指定节点的模版信息
     * @param _oInfoView
     * @param _nFlowDocId
     */
    public String initTemplateInFlow(InfoView _oInfoView, int _nFlowDocId) 
    		throws WCMException,Throwable
    {
        // At a start node the stored template content is returned without initial values.
        FlowNode oFlowNode = getCurrFlowNode(_nFlowDocId);
        //如果是开始节点，直接输出表单
        if (oFlowNode.isStartNode())
            return _oInfoView.getTemplateFileContent();
        
        //读取模版文件原XML流
        String file = getAbsolutePath(_oInfoView, _oInfoView.getTemplateFile());
        Document xmlDocument = InfoViewHelper.buildDOM4JDocument(file);
        
        ArrayList lstReadUnableFields = new ArrayList();
        ArrayList lstWriteUnableFields = new ArrayList();
        HashMap hmInitValues = new HashMap();
        renderFieldsInFlow(_nFlowDocId, lstReadUnableFields, lstWriteUnableFields, hmInitValues);

        Iterator iter = hmInitValues.keySet().iterator();
        while(iter.hasNext())
        {
            String sXPath = (String)iter.next();
            // Field names are matched as element names at any depth. Each empty, text-only match
            // receives the node's initial value through addText.
            Iterator iterElements = xmlDocument.selectNodes("//" + sXPath).iterator();
            while(iterElements.hasNext())
            {
                Element element = (Element)iterElements.next();
                int nNodeType = element.getNodeType();
                // An initial value goes only into an element that holds just text and is empty.
                if( element.isTextOnly() && CMyString.isEmpty(element.getText()) )
                	element.addText((String)hmInitValues.get(sXPath));
            }
            
        }
        // The result is the serialized template with initial values filled in; nothing is written
        // back to disk.
        return xmlDocument.asXML();
    }

	/**
	 * This is the shared tail of the fill-out paths. It serializes the already edited XSL document
	 * to a string and uses it to transform the form's template XML. Any error is wrapped with the
	 * workflow error message.
	 */
	private String filteredFillOut(InfoView _oInfoView, Document xslDocument) throws TransformerFactoryConfigurationError, WCMException
	{
		Reader xslReader = null;
        Reader xmlReader = null;
        String sResult = null;
        try
        {
            //读取模版文件新XSL流
            xslReader = new StringReader(xslDocument.asXML());
            StreamSource xslSource = new StreamSource(xslReader);

            //读取模版文件原XML流
            String sFile = getAbsolutePath(_oInfoView, _oInfoView.getTemplateFile());
            InputStream fisXML = new FileService(sFile).getInputStream();          //取XML数据文件流
            xmlReader = new InputStreamReader(fisXML,"utf-8");
            StreamSource xmlSource = new StreamSource(xmlReader);

            //准备进行XSL转换，输出结果放在xmlWriter中
            CharArrayWriter xmlWriter = new CharArrayWriter();
            StreamResult xmlResult = new StreamResult(xmlWriter);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer oTransformer = tf.newTransformer(xslSource);
            oTransformer.transform(xmlSource,xmlResult);
            sResult = xmlWriter.toString();
        }
        catch(Exception e)
        {
        	throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label10", "自定义表单在工作流流转过程中发生错误!"), e);
        }
        finally
        {
            if(xslReader != null)
            {
                try
                {
                	xslReader.close();
                }
                catch(Exception e)
                {}
            }
            if(xmlReader != null)
            {
                try
                {
                	xmlReader.close();
                }
                catch(Exception e)
                {}
            }
        }
        return sResult;
	}
    
    /**
     * Loads node settings of type 2 and checks the type again on each entry. A name goes into the
     * map when its read flag is off; the empty-string value only marks presence.
     */
    private void renderViewsInFlow(int _nFlowDocId, HashMap _hsReadUnableViews) throws Throwable
    {
        FlowNodeFields oFlowNodeFields = getFieldsInfoInFlow(_nFlowDocId, 2);
        for(int i = 0; i < oFlowNodeFields.size(); i++)
        {
            FlowNodeField oFlowNodeField = (FlowNodeField) oFlowNodeFields.getAt(i);
            if (oFlowNodeField.getFieldType() == 2)
            {
                String sFieldName = oFlowNodeField.getFieldName();
                if(!oFlowNodeField.isReadField())
                    _hsReadUnableViews.put(sFieldName, "");
            }
        }
    }

    /**
     * Same scan for node settings of type 1. The names of sections without read permission are
     * collected for removeUnReadable.
     */
    private void renderGroupsInFlow(int _nFlowDocId, ArrayList lstReadUnable) throws Throwable
    {
        FlowNodeFields oFlowNodeFields = getFieldsInfoInFlow(_nFlowDocId, 1);
        for(int i = 0; i < oFlowNodeFields.size(); i++)
        {
            FlowNodeField oFlowNodeField = (FlowNodeField) oFlowNodeFields.getAt(i);
            if (oFlowNodeField.getFieldType() == 1)
            {
                String sFieldName = oFlowNodeField.getFieldName();
                if(!oFlowNodeField.isReadField())
                    lstReadUnable.add(sFieldName);
            }
        }
    }

    /**
     * Scans settings of type 0. One name can land in both the unreadable and the unwritable list.
     * INITVALUE is read from the properties, where getFieldsInfoInFlow may already have stored a
     * creator's value, and empty values are skipped.
     */
    private void renderFieldsInFlow(int _nFlowDocId, ArrayList lstReadUnable, ArrayList lstWriteUnable, HashMap hmInitValues) throws Throwable
    {
        FlowNodeFields oFlowNodeFields = getFieldsInfoInFlow(_nFlowDocId, 0);
        for(int i = 0; i < oFlowNodeFields.size(); i++)
        {
            FlowNodeField oFlowNodeField = (FlowNodeField) oFlowNodeFields.getAt(i);
            if (oFlowNodeField.getFieldType() == 0)
            {
                String sFieldName = oFlowNodeField.getFieldName();
                if(!oFlowNodeField.isReadField())
                    lstReadUnable.add(sFieldName);
                if(!oFlowNodeField.isWriteField())
                    lstWriteUnable.add(sFieldName);
                String sInitValue = (String)oFlowNodeField.getProperties().get("INITVALUE");
                if(!CMyString.isEmpty(sInitValue))
                    hmInitValues.put(sFieldName, sInitValue);
            }
        }
    }
    
    /**
     * Each name is matched against the trs_temp_id attribute. For sections the whole element is
     * detached. For fields the element stays but loses its content and its trs_temp_id, xctname,
     * binding and contentEditable attributes, so it renders empty and unbound.
     */
    private void removeUnReadable(Document _oXslDocument, List _oLstReadUnable, boolean _bGroup)
    {
        for(Iterator iter = _oLstReadUnable.iterator(); iter.hasNext();)
        {
            String sXPath = (String) iter.next();
            // The name is placed inside a double-quoted XPath literal, so names must not contain a
            // double quote.
            Iterator iterElements = _oXslDocument.selectNodes("//*[@trs_temp_id=\"" + sXPath + "\"]").iterator();
            while(iterElements.hasNext())
            {
                Element element = (Element)iterElements.next();
                //如果element已经被删掉就跳过
                if (element.getParent() == null)
                	continue;
                if(!_bGroup)
                {
	                element.clearContent();
	                if(element.attribute("trs_temp_id") != null)
	                    element.remove(element.attribute("trs_temp_id"));
	                if(element.attribute("xctname") != null)
	                    element.remove(element.attribute("xctname"));
	                if(element.attribute("binding") != null)
	                    element.remove(element.attribute("binding"));
	                if(element.attribute("contentEditable") != null)
	                    element.remove(element.attribute("contentEditable"));
                }
                else
                    element.detach();
            }
        }
    }
    
    private void reformUnWriteable(Document _oXslDocument, List _oLstWriteUnable)
    {
        // Both queries run before any attribute is removed. The loops touch different attributes,
        // so their order does not change the outcome.
        Iterator iterElements = _oXslDocument.selectNodes("//*[@trs_readonly_field=\"1\"]").iterator();
        Iterator iterElementsForBackReadOnly = _oXslDocument.selectNodes("//*[@trs_backreadonly_field=\"1\"]").iterator();
        // Clearing every existing readonly marker first means read-only state comes only from this
        // node's unwritable list, not from the stored XSL.
        while(iterElements.hasNext())
        {
            Element element = (Element)iterElements.next();
            if(element.attribute("trs_readonly_field") != null)
                element.remove(element.attribute("trs_readonly_field"));
        }
        while(iterElementsForBackReadOnly.hasNext())
        {
            Element element = (Element)iterElementsForBackReadOnly.next();
            if(element.attribute("trs_backreadonly_field") != null)
                element.remove(element.attribute("trs_backreadonly_field"));
        }
        // Each unwritable field gets trs_readonly_field=1 and loses contentEditable, which blocks
        // inline editing.
        for(Iterator iter = _oLstWriteUnable.iterator(); iter.hasNext();)
        {
            String sXPath = (String) iter.next();
            iterElements = _oXslDocument.selectNodes("//*[@trs_temp_id=\"" + sXPath + "\"]").iterator();
            while(iterElements.hasNext())
            {
                Element element = (Element)iterElements.next();
                element.addAttribute("trs_readonly_field", "1");
                if(element.attribute("contentEditable") != null)
                    element.remove(element.attribute("contentEditable"));
            }
        }
    }
    
    /**
     * Removes only trs_readonly_field markers; unlike reformUnWriteable, it leaves
     * trs_backreadonly_field in place.
     */
    private void removeUnWriteableForGateWay(Document _oXslDocument)
    {
        Iterator iterElements = _oXslDocument.selectNodes("//*[@trs_readonly_field=\"1\"]").iterator();
        while(iterElements.hasNext())
        {
            Element element = (Element)iterElements.next();
            if(element.attribute("trs_readonly_field") != null)
                element.remove(element.attribute("trs_readonly_field"));
        }
   }
    
    /**
     * Loads, for the login user, the node's FlowNodeField rows of one type; callers pass 0, 1 or
     * 2. For each row whose InitValueCreator property names a class, that class is instantiated
     * and its value is stored under INITVALUE in the row's properties.
     */
    private FlowNodeFields getFieldsInfoInFlow(int _nFlowDocId, int _nFlowNodeFieldType) throws Throwable
    {
        User loginUser = getLoginUser();
        FlowDoc flowDoc = FlowDoc.findById(_nFlowDocId);
        FlowNode oFlowNode = getCurrFlowNode(_nFlowDocId);
        WCMFilter filter = new WCMFilter("", "NodeId=? and FieldType=?", "");
        filter.addSearchValues(oFlowNode.getId());
        filter.addSearchValues(_nFlowNodeFieldType);
        FlowNodeFields fields = FlowNodeFields.openWCMObjs(loginUser, filter);
        fields.setMaxBufferSize(fields.size());
        int nSize = fields.size();
        // One context is shared by all creators: both the current and the posting user are the
        // login user, and the flow document is the one requested.
        final FlowContext flowContext = new FlowContext();
        flowContext.setCurrUser(loginUser);
        flowContext.setPostUser(loginUser);
        flowContext.setCurrFlowDoc(flowDoc);
        FlowNodeField field;
        for(int i = 0; i < nSize; i++)
        {
            field = (FlowNodeField) fields.getAt(i);
            if (field == null)
                continue;
            // 获取字段初始值
            String sInitValueCreator = field.getPropertyAsString("InitValueCreator");
            if(!CMyString.isEmpty(sInitValueCreator))
            {
                // Class.forName(...).newInstance() needs a public no-argument constructor; any
                // reflective or creator failure propagates to the caller as a Throwable.
                IInitValueCreator creator = (IInitValueCreator) Class.forName(sInitValueCreator).newInstance();
                field.getProperties().put("INITVALUE", creator.createInitValue(flowContext));
            }
        }
        return fields;
    }
    
    /**
     * Throws when the flow document does not exist. Non-administrators must be its poster (name
     * compared ignoring case) or its recipient (by id). For a worked document the poster gets the
     * previous node and anyone else the current node; an unworked document gives the current node.
     */
    private FlowNode getCurrFlowNode(int _nFlowDocId) throws WCMException
    {
        User loginUser = getLoginUser();
        FlowDoc flowDoc = FlowDoc.findById(_nFlowDocId);
        if (flowDoc == null)
            throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label11", "没有找到指定的工作流轨迹！[ID=") + _nFlowDocId + "]");
        // A login user must be present here, since its admin flag, name and id are read without a
        // null check.
        if(!loginUser.isAdministrator())
            if (!flowDoc.getPostUserName().equalsIgnoreCase(loginUser.getName()) && flowDoc.getToUserId() != loginUser.getId())
                throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label12", "您没有权限查看此轨迹！[FlowDocId=") + _nFlowDocId + "]");
        FlowNode oFlowNode = null;
        if (flowDoc.isWorked())
        {
            if (flowDoc.getPostUserName().equalsIgnoreCase(loginUser.getName()))
                oFlowNode = flowDoc.getPreNode();
            else
                oFlowNode = flowDoc.getNode();
        }
        else
            oFlowNode = flowDoc.getNode();
        return oFlowNode;
    }

	/**
	 * Decides what a save must rebuild. It returns null when the record alone should be saved,
	 * which happens when no file was given or a server file was already taken over. Otherwise it
	 * brings the XSN into storage and returns analyzeFile's result.
	 */
	private InfoPathFileData prepareSave(InfoView _oInfoView) throws WCMException
	{
        //如果描述为空，则默认采用名称
        String sDesc = _oInfoView.getDesc();
        // An empty or null description defaults to the form name.
        if(sDesc == null || sDesc.length() == 0)
            _oInfoView.setDesc(_oInfoView.getName());
        
        //InfoPath原始文件名
        String sFileName = "";
        //新增时只能直接指定infoPath文件名，否则抛出异常
        if(_oInfoView.isAddMode())
        {
            sFileName = _oInfoView.getInfoPathFile();
            if(sFileName == null) //必须先指定XSN文件
                throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label13", "必须先设置InfoPath文件才能继续保存！"));
        }
        else
        {
            //修改模式
            sFileName = _oInfoView.getNewInfoPathFile();
            // In edit mode, when the file property is unchanged or no new file is given, the
            // current XSN is analyzed again and its data returned, skipping the checks below.
            if(!_oInfoView.isChangeProperty("INFOPATHFILE") || sFileName == null)
            {
            	InfoPathFileData ifpd = analyzeFile(_oInfoView, _oInfoView.getInfoPathFile());
                return ifpd;
            }
        }
        if(sFileName == null)
            return null;
        
        //如果不是XSN就抛出异常
        if(!"XSN".equalsIgnoreCase(CMyFile.extractFileExt(sFileName)))
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label14", "目前只接受InfoPath的XSN文件，您提交的文件（") + sFileName + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label15", "）格式无效！"));
        
        //如果传入的是本地文件，则要将其拷贝到新的目录，然后直接使用服务器上的文件
        if(CMyFile.fileExists(sFileName))
        {
            // A path that exists on the local disk is copied to a new IV-prefixed storage name,
            // and only the bare file name of that copy is kept afterwards.
            String sNewFileName = m_oFilesManMgr.getNextFileName("IV", "xsn", null, true);
            try
            {
                CMyFile.copyFile(sFileName, sNewFileName);
            }
            catch(Exception e)
            {
                throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label16", "拷贝XSN文件[") + sFileName + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label17", "]到[") + sNewFileName + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label18", "]失败！"), e);
            }
            sFileName = CMyFile.extractFileName(sNewFileName);
        }
        //不是本地文件的话，就需要searchfile，拷贝到自己目录
        else if(!m_oFilesManMgr.fileExists(sFileName)) //是服务器上的文件，但检索不到就异常
        {
            // A name that is neither a local file nor known to the file manager fails with code
            // 50.
            throw new WCMException(50, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label19", "InfoPath文件（") + sFileName + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label20", "）在服务器上无法找到，请先上传到服务器上再保存！"));
        }
        else if(!"U0".equals(m_oFilesManMgr.getFileFlag(sFileName))) //得到文件的状态为U0(用户已择定，系统还未使用的文件)
        {
            //说明已经拷贝过一次,直接使用第一次拷贝的文件就可
            return null;
        }
        else
        {
            //在文件管理库中作个备份文件
        	sFileName = m_oFilesManMgr.copyWCMFile(sFileName,"IV");
        }
        
        //分析 SchemaFile,ViewList,FieldList
        InfoPathFileData ifpd = analyzeFile(_oInfoView, sFileName);
        return ifpd;
	}

	/**
	 * Unpacks the XSN into a folder named after its main name plus .DIR under the same mapped
	 * base; for example, A.xsn goes into A.DIR. Both names are recorded on the form, then
	 * InfoPathFileData is built from the extracted files.
	 */
	private InfoPathFileData analyzeFile(InfoView oInfoView, String sFileName) throws WCMException
	{
	    String sMainPath = m_oFilesManMgr.mapFilePath(sFileName, 0);
	    String sMainName = CMyFile.extractMainFileName(sFileName);
	    String sFilePath = sMainName + ".DIR";
	    String sSrcFile = sMainPath + sFileName;
	    String sDstPath = sMainPath + sFilePath;
	    oInfoView.setInfoPathFile(sFileName);
	    oInfoView.setInfoViewPath(sFilePath);
	    HashMap files = null;
	    try
	    {
            // Extraction errors are rethrown with the cause's message appended to the unpack-error
            // text.
            files = m_CABExtractor.extract(sSrcFile, sDstPath);
        }
        catch(Exception e)
        {
            throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label21", "分解InfoPath文件时发生错误:") + e.getMessage(), e);
        }
        InfoPathFileData ipfd = new InfoPathFileData();
        try
        {
            ipfd.build(sDstPath, files, m_oInfoViewCfg);
        }
        catch (Exception e)
        {
        	throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label22", "分析InfoPath文件时发生错误:") + e.getMessage(), e);
		}
        
        //新规则下的表单需要检查字段名是否合法、是否重复
        if(oInfoView.isAddMode() || oInfoView.getId() >= getNewRuleFromInfoViewId())
        	validateRepeatField(ipfd);

        //设置其他属性
        oInfoView.setSchemaFile(ipfd.getSchemaFile());
        oInfoView.setAllFileList(ipfd.getAllFileList());
        oInfoView.setTemplateFile(ipfd.getTemplateFile());
        return ipfd;
	}

	/**
	 * Converts each field name to its first-letter form in upper case, the name used for the
	 * column, and collects problems: a converted length of 30 or more, a database keyword, a dot
	 * after the first character, and duplicates. A duplicate throws with all collected messages;
	 * the other problems alone throw after the loop.
	 */
	private void validateRepeatField(InfoPathFileData _ipfd) throws WCMException
	{
		StringBuffer sbLengthError = new StringBuffer();
		//存放出错的英文名称
		Hashtable hErrorResult = new Hashtable();

		//用于判断重复的字段
		Hashtable hTemp = new Hashtable();

		//获取所有字段
        ArrayList arFields = _ipfd.getFieldList();
        int nSize = arFields.size();
        for(int i = 0; i < nSize; i++ )
        {
            DataType dataType = (DataType)arFields.get(i);
            String sFieldName = dataType.getName().trim();
            
            // The name is trimmed before conversion, so names that differ only in surrounding
            // spaces map to the same column.
            sFieldName = LetterConvertor.convertToFirstLetter(sFieldName).toUpperCase();
            // The check is >= 30, so a converted name of exactly 30 characters is already
            // reported.
            if( sFieldName.length() >= 30)
            {
            	sbLengthError.append(dataType.getName()).append("的长度超过30，数据库创建字段时候可能不成功，请重新在InfoPath中修改字段名称！[数据库中的字段名：").append(sFieldName).append("]\n");
            }
            
            //检查是否是关键字
            boolean isKeyWords = DBManager.getDBManager().getDBKeywords().contains(sFieldName);
            if(isKeyWords)
              sbLengthError.append(dataType.getName()).append("是数据库保留关键字请重新在InfoPath中修改字段名称！[数据库中的字段名：").append(sFieldName).append("]\n");            
            
            // The test is indexOf > 0, so only a dot after the first character is reported here.
            if( sFieldName.indexOf(".") > 0 )
            {
            	sbLengthError.append(dataType.getName()).append("中包含不合法的字符[.]请重新在InfoPath中修改字段名称！[数据库中的字段名：").append(sFieldName).append("]\n");
            }
            
            //判断是否重复。
            
    		if( hTemp.containsKey(sFieldName) )
    		{
    			// hTemp keeps the first original name per column, and hErrorResult accumulates a
    			// comma list. Three fields n1, n2 and n3 converting to ABC give "n1,n2" and then
    			// "n1,n2,n3".
    			String sRepeatFieldNames = null;
    			if(!hErrorResult.containsKey(sFieldName))
    			{
    				sRepeatFieldNames = (String)hTemp.get(sFieldName);
    			}
    			else
    			{
    				sRepeatFieldNames = (String)hErrorResult.get(sFieldName);
    			}
    			
    			hErrorResult.put(sFieldName, sRepeatFieldNames + "," + dataType.getName());
    		}
    		else
    		{
    			hTemp.put(sFieldName, dataType.getName());
    		}
    	}
    	
        //如果有英文名称相同的情况，返回错误。
        if(hErrorResult.size() > 0)
        {
           StringBuffer sbRepeatInfo = new StringBuffer();
           sbRepeatInfo.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label23", "在您当前导入的表单中，命名的中文字段转换成以首字母组合的英文字段时可能存在重复，"));
           sbRepeatInfo.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label24", "这样会导致系统不能创建表！"));
           sbRepeatInfo.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label25", "我们建议您修改一下表单再导入，在名称后加一些数字或者文字区分，重复的字段如下所示：\n"));
    		
    		// Hashtable key order is unspecified, so the duplicate groups can appear in any order
    		// in the message.
    		Enumeration emKeys = hErrorResult.keys();
    		while(emKeys.hasMoreElements())
    		{
    			String sEngName = (String)emKeys.nextElement();
    			sbRepeatInfo.append("\n===========================\n");
    			sbRepeatInfo.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label26", "转换后的英文名称："));
    			sbRepeatInfo.append(sEngName).append("\n");
    			sbRepeatInfo.append(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label27", "相关的中文名称："));
    			sbRepeatInfo.append(hErrorResult.get(sEngName));
    		}
    		
    		if(sbLengthError.length() > 0)
    		{
    			sbRepeatInfo.append("\n");
    			sbRepeatInfo.append(sbLengthError);
    		}
    		
    		throw new WCMException(sbRepeatInfo.toString());
        }
        
        //如果有长度不合法就报错
        if(sbLengthError.length() > 0)
        	throw new WCMException(sbLengthError.toString());
	}
	
	/**
	 * 保存自定义表单对象
	 * @param _oInfoView 自定义表单对象
	 * @throws WCMException
	 */
	public void save(InfoView _oInfoView) throws WCMException
	{
        if(_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label28", "无效的表单[null],无法保存!"));
        }
        // Only existing forms are checked for a lock held by another user; new forms skip it.
        boolean isAddMode = _oInfoView.isAddMode();
        User loginUser = getLoginUser();
        if (!isAddMode)
        {
            if(!_oInfoView.canEdit(loginUser))
            {
                throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + loginUser.getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + _oInfoView.getLockerUserName() + "]");
            }
        }

		//校验InfoPath文件并且分析
		InfoPathFileData ipfd = prepareSave(_oInfoView);
		// A null result means there is no package data to process, so only the form record is
		// stored.
		if(ipfd == null)
		{
			//save self infoview object only 
		    _oInfoView.save(loginUser);
			return;
		}

		// For an edit that replaces the InfoPath file, the names read below are used to delete
		// that XSN and its extract folder once the new data is saved.
		boolean bUploadNew = _oInfoView.isAddMode() || _oInfoView.isChangeProperty("INFOPATHFILE");
		String  sOldInfoPathFile = null;
		String  sOldInfoViewPath = null;
		if(bUploadNew && !_oInfoView.isAddMode())
		{
		    sOldInfoPathFile = _oInfoView.getInfoPathFile();
		    sOldInfoViewPath = _oInfoView.getInfoViewPath();
		}
		//save self infoview object
        _oInfoView.save(loginUser);
        //创建所有的数据库表
        m_oIVDBMgr.createDBTable(loginUser, _oInfoView.getId());
	    //save all infoviewviews
	    saveViews(_oInfoView, ipfd.getViewList());
	    //save all infoviewgroups
	    saveGroups(_oInfoView, ipfd.getGroupList());
	    //save all infoviewfields
	    saveFields(_oInfoView, ipfd.getFieldList());
		// Old files are removed only after records and columns were saved; a failure earlier
		// leaves them on disk.
		if(sOldInfoPathFile != null)
		{
            //Delete old xsn and extract folder
            String sBasePath = m_oFilesManMgr.mapFilePath(sOldInfoPathFile, 0);
            CMyFile.deleteFile(sBasePath + File.separator + sOldInfoPathFile); //Delete the xsn file
            CMyFile.deleteDir(sBasePath + File.separator + sOldInfoViewPath); //Delete the extract folder
		}
	    //save the file data
        try{
        	// The XSLT files are reformed with the form id after all ids have been recorded on the
        	// extracted views, sections and fields.
        	ipfd.reform(_oInfoView.getId());
        }
        catch (Exception e)
        {
        	throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label31", "格式化XSLT文件时发生错误:") + e.getMessage(), e);
		}
        try{
        	// The template XML is reformed and every stored view's XSLT is rebuilt; a failure in
        	// either uses the template error message.
        	ipfd.reformTemplateXml();
        	rebuildXSLT(_oInfoView);
        }
        catch (Exception e)
        {
        	throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label32", "格式化Template.xml文件时发生错误:") + e.getMessage(), e);
		}
	}
    
    /**
     * Merges by view name. A stored view with the same name is reused, so its id and description
     * survive; new names create views; stored views missing from the package are deleted with
     * their rights. Every saved id is written onto the extracted View.
     */
    private void saveViews(InfoView _oInfoView, List newViews) throws WCMException
    {
        HashMap oldViews = new HashMap();
        InfoViewViews oldList = null;
        if(!_oInfoView.isAddMode())
            oldList = InfoViewViews.findBy(_oInfoView);
        if(oldList != null && oldList.size() > 0)
        {
            //transform oldviews to Map
            for(int i = oldList.size()-1; i >= 0; i--)
            {
                // The reverse loop fills a map by name, so if two stored views share a name, the
                // one with the lower index wins.
                InfoViewView view = (InfoViewView)oldList.getAt(i);
                if(view != null)
                    oldViews.put(view.getName(), view);
            }
        }
        for(int i = 0; i < newViews.size(); i++)
        {
            View dataView = (View)newViews.get(i);
            String sViewName = dataView.getName();
            InfoViewView view = (InfoViewView)oldViews.get(sViewName);
            if(view == null) //Save new view here
            {
                view = new InfoViewView();
                //set new properties
                view.setInfoViewID(_oInfoView.getId());
                view.setName(sViewName);
                // Description and form id are set only for new views; reused views keep them
                // across uploads.
                view.setDesc(dataView.getCaption());
            }
            else //Retain old view here
            {
                //Just remove from old map
                oldViews.remove(sViewName);
            }
            //set other properties
            view.setNewFile(dataView.getNewTransform());
            view.setOldFile(dataView.getTransform());
            view.setViewWidth(dataView.getViewWidth());
            view.setDefaultView(dataView.isDefaultView());
            view.setXSLPrefix(dataView.getXSLPrefix());
            //Then save and record its id
            save(view);
            // The view is saved through save(InfoViewView), so a view locked by another user stops
            // the whole form save.
            dataView.setTRSObjectID(view.getId());
        }
        //delete old views that no longer exist
        if(oldViews.size() > 0)
        {
            for(Iterator itr = oldViews.values().iterator(); itr.hasNext(); )
            {
                InfoViewView view = (InfoViewView)itr.next();
                if(view != null)
                {
                    delete(view);
                }
            }
            oldViews.clear();
        }
    }
    
    /**
     * Same merge by name as saveViews, for sections. New sections are marked publishable; reused
     * ones pass their stored PublicFill flag into the extracted data so the reformed XSL keeps it.
     */
    private void saveGroups(InfoView _oInfoView, List newGroups) throws WCMException
    {
        HashMap oldGroups = new HashMap();
        InfoViewGroups oldList = null;
        if(!_oInfoView.isAddMode())
            oldList = InfoViewGroups.findBy(_oInfoView);
        if(oldList != null && oldList.size() > 0)
        {
            //transform oldgroups to Map
            for(int i = oldList.size()-1; i >= 0; i--)
            {
                InfoViewGroup group = (InfoViewGroup)oldList.getAt(i);
                if(group != null)
                    oldGroups.put(group.getName(), group);
            }
        }
        for(int i = 0; i < newGroups.size(); i++)
        {
            DataGroup dataGroup = (DataGroup)newGroups.get(i);
            String sGroupName = dataGroup.getName();
            InfoViewGroup group = (InfoViewGroup)oldGroups.get(sGroupName);
            if(group == null) //Save new group here
            {
                group = new InfoViewGroup();
                //set new properties
                group.setInfoViewID(_oInfoView.getId());
                group.setName(sGroupName);
                // The description of a new section comes from its bind name and is not refreshed
                // for reused sections.
                group.setDesc(dataGroup.getBindname());
                dataGroup.enablePublish(true);
            }
            else //Retain old group here
            {
            	dataGroup.enablePublish(group.isPublicFill());
                //Just remove from old map
                oldGroups.remove(sGroupName);
            }
            //set other properties
            group.setViewID(dataGroup.getViewID());
            //Then save and record its id
            save(group);
            // The id is recorded after saving so the XSLT reform can tag the section with it.
            dataGroup.setTRSObjectID(group.getId());
        }
        //delete old groups that no longer exist
        if(oldGroups.size() > 0)
        {
            for(Iterator itr = oldGroups.values().iterator(); itr.hasNext(); )
            {
                InfoViewGroup group = (InfoViewGroup)itr.next();
                if(group != null)
                {
                    delete(group);
                }
            }
            oldGroups.clear();
        }
    }

    /**
     * Matches by getNewBindName against the stored field name, which is set from that same value
     * below. Unlike views and sections, every property, including the description, is refreshed on
     * reuse, and createDBField runs for each field, new or reused.
     */
    private void saveFields(InfoView _oInfoView, List newFields) throws WCMException
    {
        HashMap oldFields = new HashMap();
        List oldList = _oInfoView.allFields();
        if(oldList != null && oldList.size() > 0)
        {
            //transform oldfields to Map
            for(int i = oldList.size()-1; i >= 0; i--)
            {
                InfoViewField field = (InfoViewField)oldList.get(i);
                if(field != null)
                    oldFields.put(field.getName(), field);
            }
        }
        User currUser = getLoginUser();
        for(int i = 0; i < newFields.size(); i++)
        {
            DataType dataType = (DataType)newFields.get(i);
            String sTypeName = dataType.getNewBindName();
            InfoViewField field = (InfoViewField)oldFields.get(sTypeName);
            if(field == null) //Save new field here
            {
                field = new InfoViewField();
                // New fields are attached to the form before saving, so the form's field list
                // includes them.
                _oInfoView.addField(field);
            }
            else //Retain old field here
                //Just remove from old map
                oldFields.remove(sTypeName);

            //set new properties
            field.setXPath(dataType.getBindName());
            field.setName(sTypeName);
            field.setDesc(dataType.getDisplayName());
            field.setDataType(dataType.getDataTypeAsInt());
            field.setFieldType(dataType.getDisplayFieldType());
            field.setNillable(dataType.isNillable());
            field.setMaxLength(dataType.getMaxLength());
            field.setMinLength(dataType.getMinLength());
            //Then save, create its db field and record its id
            save(field);
            // The column is created after the field record exists, so the field and its settings
            // are available to the database helper.
            m_oIVDBMgr.createDBField(currUser, _oInfoView, field);
            dataType.setTRSObjectID(field.getId());
        }
        //delete old fields that no longer exist
        if(oldFields.size() > 0)
        {
            for(Iterator itr = oldFields.values().iterator(); itr.hasNext(); )
            {
                InfoViewField field = (InfoViewField)itr.next();
                if(field != null)
                {
                    // Each stale field is removed from the form's list before its record and
                    // rights are deleted.
                    _oInfoView.removeField(field);
                    delete(field);
                }
            }
            oldFields.clear();
        }
    }
    
    /**
     * Existing views locked by another user are refused with code 1012; new views are saved
     * directly.
     */
    public void save(InfoViewView _oView) throws WCMException
    {
        if(_oView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label33", "无效的表单视图[null],无法保存!"));
        }
        if (!_oView.isAddMode())
        {
            if(!_oView.canEdit(getLoginUser()))
            {
                throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + getLoginUser().getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + _oView.getLockerUserName() + "]");
            }
        }
        //save self view object directly
        _oView.save(getLoginUser());
    }

    public void save(InfoViewGroup _oGroup) throws WCMException
    {
        if(_oGroup == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label34", "无效的表单数据节[null],无法保存!"));
        }
        if (!_oGroup.isAddMode())
        {
            if(!_oGroup.canEdit(getLoginUser()))
            {
                throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + getLoginUser().getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + _oGroup.getLockerUserName() + "]");
            }
        }
        //save self group object directly
        boolean zCanPublishChanged = _oGroup.isChangeProperty("PUBLICFILL");
        _oGroup.save(getLoginUser());
        if(zCanPublishChanged)
        	changeDataGroupPublishFlag(_oGroup);
    }

    /**
     * 修改表单模板中数据节的publish属性
     * @param _oGroup
     * @throws WCMException
     */
    private void changeDataGroupPublishFlag(InfoViewGroup _oGroup) throws WCMException
    {
    	// Finds the element whose trs_obj_type is the data-section type and whose trs_obj_id
    	// equals the group id, and sets trs_obj_publish to 1 or 0. A missing form or view is
    	// logged and ignored.
    	InfoView infoview = _oGroup.getInfoView();
    	if(infoview == null)
    	{
    		s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label35", "数据节所属表单对象不存在"));
    		return;
    	}
    	InfoViewView view = _oGroup.getView();
    	if(view == null)
    	{
    		s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label36", "数据节所属表单视图不存在"));
    		return;
    	}
        String file = getAbsolutePath(infoview, view.getNewFile());
        Document xslDoc = InfoViewHelper.buildDOM4JDocument(file);

        String sAttrXPath = "//*/@trs_obj_type";
    	List list = xslDoc.selectNodes(sAttrXPath);
    	if(list == null)
    		return;
    	
    	String sObjId = String.valueOf(_oGroup.getId());
    	Attribute attr;
    	boolean zFound = false;
        for(Iterator itr = list.iterator(); itr.hasNext(); )
        {
            attr = (Attribute)itr.next();
            if(!XSLTViewBuilder.TYPE_DATA_SECTION.equals(attr.getValue()))
                continue;
    		Element elDiv = attr.getParent();
    		String id = elDiv.attributeValue("trs_obj_id");
    		// Only the first matching section is changed, and the file is written back only when a
    		// match was found.
    		if( sObjId.equals(id) )
    		{
    			String sFlag = _oGroup.isPublicFill() ? "1" : "0";
    			elDiv.addAttribute("trs_obj_publish", sFlag);
    			zFound = true;
    			break;
    		}
       }
        if(zFound)//最后考虑是否要输出文件
        	InfoViewHelper.writeDOM4JDocument(xslDoc, file);
    }

    public void save(InfoViewField _oField) throws WCMException
    {
        if(_oField == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label37", "无效的表单数据项[null],无法保存!"));
        }
        if (!_oField.isAddMode())
        {
            if(!_oField.canEdit(getLoginUser()))
            {
                throw new WCMException(1012, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label29", "对象正被其他用户锁定，无法修改!当前用户:[") + getLoginUser().getName() + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label30", "] 锁定用户:[") + _oField.getLockerUserName() + "]");
            }
        }
        //save self field object directly
        _oField.save(getLoginUser());
    }
    
    /**
     * 批量设置数据项为只读状态
     */
    public void setFieldsReadOnly(InfoView _oInfoView, InfoViewFields _oInfoViewFields, boolean _bReadOnly) throws WCMException
    {
        // Sets both read-only flags on every field and saves each one, so one locked field stops
        // the loop. Then every view's XSLT is rebuilt for just these fields.
        ArrayList lstFields = new ArrayList();
        for(int i = 0; i < _oInfoViewFields.size(); i++)
        {
        	InfoViewField oInfoViewField = (InfoViewField) _oInfoViewFields.getAt(i);
        	oInfoViewField.setReadOnly(_bReadOnly);
        	oInfoViewField.setBackReadOnly(_bReadOnly);
        	save(oInfoViewField);
        	lstFields.add(oInfoViewField);
        }
        //同步到XSLT文件中
        rebuildXSLTByFields(_oInfoView, lstFields);
    }

    /**
     * 根据字段设置更新表单的检索字段和概览字段
     */
    public void saveViewByFields(InfoView _oInfoView, List _lstFields) throws WCMException
    {
    	//判断字段的变化类型(是增加Search属性还是删除Search)
        ArrayList lstSearchFields = split2List(_oInfoView.getSearchFields());
        ArrayList lstOutlineFields = split2List(_oInfoView.getOutlineFields());
        boolean bChanged = false;
        for(Iterator iter = _lstFields.iterator(); iter.hasNext();)
        {
            InfoViewField oField = (InfoViewField) iter.next();
            String sFieldName  = oField.getXPath();
            if(oField.isSearchField())
            {
                if(!lstSearchFields.contains(sFieldName))
                {
                    lstSearchFields.add(sFieldName);
                    bChanged = true;
                }
            }
            else
            {
                if(lstSearchFields.contains(sFieldName))
                {
                    lstSearchFields.remove(sFieldName);
                    bChanged = true;
                }
            }
            if(oField.isOutlineField())
            {
                if(!lstOutlineFields.contains(sFieldName))
                {
                    lstOutlineFields.add(sFieldName);
                    bChanged = true;
                }
            }
            else
            {
                if(lstOutlineFields.contains(sFieldName))
                {
                    lstOutlineFields.remove(sFieldName);
                    bChanged = true;
                }
            }
        }
        if(!bChanged)
            return;
        
        //set searchfields
        _oInfoView.setSearchFields(join2String(lstSearchFields));
        //set outlinefields
        _oInfoView.setOutlineFields(join2String(lstOutlineFields));
        _oInfoView.save(getLoginUser());
    }

    /**
     * 把List中的数据拼接后输出为字符串
     * @param lstFields
     */
    private String join2String(ArrayList lstFields)
    {
        // Joins the entries with commas, trimmed. For example, [a, c] gives "a,c"; an empty list
        // gives an empty string.
        String sCurrOutlineFields = "";
        Iterator iterKeys = lstFields.iterator();
        boolean bFirst = true;
        while(iterKeys.hasNext())
        {
            if (!bFirst)
                sCurrOutlineFields += ",";
            String sField = (String) iterKeys.next();
            if (sField.trim().length()> 0)
            {
                sCurrOutlineFields += sField.trim();
            	bFirst = false;
            }
        }
        return sCurrOutlineFields;
    }

    /**
     * 将通过","分割的字符串，转换成List集合
     * @param _sFields
     */
    private ArrayList split2List(String _sFields)
    {
        // Null gives an empty list. Entries are trimmed and blanks dropped, so " a, ,b" gives [a,
        // b].
        ArrayList lstFields = new ArrayList();
        if(_sFields == null)
            return lstFields;
        String[] arrSearchFields = _sFields.split(",");
        for(int i = 0; i < arrSearchFields.length; i++)
        {
            if (arrSearchFields[i].trim().length() >0)
                lstFields.add(arrSearchFields[i].trim());
        }
        return lstFields;
    }
    
    /**
     * 根据视图以及数据节等信息重建XSLT文件
     * @param _oInfoView
     * @throws WCMException
     */
    public void rebuildXSLT(InfoView _oInfoView) throws WCMException
    {
    	// Reloads every view's XSL file and reapplies section and field constraints from the
    	// stored objects. A file is written only when rebuild reports a change.
    	InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
    	for(int i=0; i<allViews.size(); i++)
    	{
    		InfoViewView aView = (InfoViewView)allViews.getAt(i);
	    	String sFile = getAbsolutePath(_oInfoView, aView.getNewFile());
	    	Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);

	    	//重建 数据节和数据项的约束
	        XSLTViewConstrainter oXSLTViewConstrainter = new XSLTViewConstrainter();
	        oXSLTViewConstrainter.init(_oInfoView, aView, null, null);
	        boolean bNeedSave = oXSLTViewConstrainter.rebuild(xslDocument);
	        if(bNeedSave)
	            InfoViewHelper.writeDOM4JDocument(xslDocument, sFile);
    	}
    }
    
    /**
     * 根据视图以及数据节等信息重建XSLT文件
     * @param _oInfoView
     * @param _lstGroups
     * @throws WCMException
     */
    public void rebuildXSLTByGroups(InfoView _oInfoView, List _lstGroups) throws WCMException
    {
    	// Same loop as rebuildXSLT, but the constrainter is initialized with the given section
    	// list.
    	InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
    	for(int i=0; i<allViews.size(); i++)
    	{
    		InfoViewView aView = (InfoViewView)allViews.getAt(i);
	    	String sFile = getAbsolutePath(_oInfoView, aView.getNewFile());
	    	Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);

	    	//重建 数据节和数据项的约束
	    	boolean bNeedSave = reformGroupsConstraint(xslDocument, _oInfoView, aView, _lstGroups);
	        if(bNeedSave)
	            InfoViewHelper.writeDOM4JDocument(xslDocument, sFile);
    	}
    }

    private boolean reformGroupsConstraint(Document _oXslDocument, InfoView _oInfoView, InfoViewView _oInfoViewView, List _lstGroups) throws WCMException
    {
        //重建 数据节和数据项的约束
        XSLTViewConstrainter oXSLTViewConstrainter = new XSLTViewConstrainter();
        oXSLTViewConstrainter.init(_oInfoView, _oInfoViewView, _lstGroups, null);
        return oXSLTViewConstrainter.rebuild(_oXslDocument);
    }
    
    /**
     * 根据视图以及数据项等信息重建XSLT文件
     * @param _oInfoView
     * @param _lstFields
     * @throws WCMException
     */
    public void rebuildXSLTByFields(InfoView _oInfoView, List _lstFields) throws WCMException
    {
    	// Same loop as rebuildXSLT, but the constrainter is initialized with the given field list.
    	InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
    	for(int i=0; i<allViews.size(); i++)
    	{
    		InfoViewView aView = (InfoViewView)allViews.getAt(i);
    		String sFile = getAbsolutePath(_oInfoView, aView.getNewFile());
	    	Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);

	    	//重建 数据节和数据项的约束
	    	boolean bNeedSave = reformFieldsConstraint(xslDocument, _oInfoView, aView, _lstFields);
	        if(bNeedSave)
	            InfoViewHelper.writeDOM4JDocument(xslDocument, sFile);
    	}
    }

    private boolean reformFieldsConstraint(Document _oXslDocument, InfoView _oInfoView, InfoViewView _oInfoViewView, List _lstFields) throws WCMException
    {
        //重建 数据节和数据项的约束
        XSLTViewConstrainter oXSLTViewConstrainter = new XSLTViewConstrainter();
        oXSLTViewConstrainter.init(_oInfoView, _oInfoViewView, null, _lstFields);
        return oXSLTViewConstrainter.rebuild(_oXslDocument);
    }

    public String forPreviewMultiView(InfoView _oInfoView, InfoViewView _oPubView, FormProperty _oProperty, List fileList) throws WCMException
	{
        // A null view falls back to forPreview and its view selection. This path does not call
        // buildPropertyForGateway or normalize, so _oProperty is used as the caller prepared it.
        if(_oPubView == null)
        	return forPreview(_oInfoView, _oProperty, fileList);
        if (_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));
        }
        
        //读取模版文件新XSL流
        String sFile = getAbsolutePath(_oInfoView, _oPubView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        
        //加入表单数据提交的表单
        String sTempContent = getTemplateFileContent(_oInfoView);
    	// The submit form is added first, so later steps that look up the first form find
    	// frmAction. Sections not marked publishable are removed, and image files are collected
    	// into fileList for the caller.
    	addDataFormAndSubmit(xslDocument, _oProperty, _oPubView, sTempContent);
        reformCharEncoding(xslDocument, _oProperty.getFormEncoding());
    	reformScriptAndCSS(xslDocument);
        reformForm4Publish(xslDocument, _oProperty);
        removeCanotPublish(xslDocument);
        getAllHTMImageFile(_oInfoView, xslDocument, fileList);
        
    	// The edited stylesheet is serialized to text and parsed again by the transformer.
    	StringReader xslReader = new StringReader(xslDocument.asXML());
        Source xslSource = new StreamSource(xslReader);
        return transformTemplate(_oInfoView, xslSource);
	}

    public String forPreview(InfoView _oInfoView, FormProperty _oProperty, List fileList) throws WCMException
    {
        if (_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));
        }
        
        //buildPropertyForGateway
        buildPropertyForGateway(_oProperty);
        // normalize runs after the gateway page properties are copied in and before any property
        // is read.
        _oProperty.normalize();
        
        //如果发布所有视图,直接返回
        boolean bPublishAll = _oProperty.isPublishAllViews();
        // When all views are to be published, this returns null and no page is built.
        if(bPublishAll)
        	return null;
        
        //获得指定的发布视图
        InfoViewView oPubView = null;
        String sPubViewName = _oProperty.getInfoViewViewName();
        // View choice: the named view if it is publishable; otherwise the first publishable
        // default view; failing both, the first publishable view of any kind. A named view that is
        // missing or not publishable also ends in that fallback.
        if(sPubViewName != null && !CMyString.isEmpty(sPubViewName))
        {
        	InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
        	for(int i=0; i<allViews.size(); i++)
        	{
        		InfoViewView aView = (InfoViewView)allViews.getAt(i);
        		if(aView.isPublicFill() && sPubViewName.equals(aView.getName()) )
        		{
        			oPubView = aView;
        			break;
        		}
        	}
        }
        else
        {
        	InfoViewViews allDefaultViews = InfoViewViews.findDefaultBy(_oInfoView);
        	for(int i=0; i<allDefaultViews.size(); i++)
        	{
        		InfoViewView aView = (InfoViewView)allDefaultViews.getAt(i);
        		if(aView.isPublicFill())
        		{
        			oPubView = aView;
        			break;
        		}
        	}
        }
        //查找第一个可发布的视图
        if(oPubView == null)
        {
        	InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
        	for(int i=0; i<allViews.size(); i++)
        	{
        		InfoViewView aView = (InfoViewView)allViews.getAt(i);
        		if(aView.isPublicFill())
        		{
        			oPubView = aView;
        			break;
        		}
        	}
        }
        
        if (oPubView == null)
        {
            // Null when the form has no publishable view at all.
            return null;
        }
        
        //读取模版文件新XSL流
        String sFile = getAbsolutePath(_oInfoView, oPubView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        
        //加入表单数据提交的表单
        String sTempContent = getTemplateFileContent(_oInfoView);
    	addDataFormAndSubmit(xslDocument, _oProperty, oPubView, sTempContent);
        reformCharEncoding(xslDocument, _oProperty.getFormEncoding());
    	reformScriptAndCSS(xslDocument);
        reformForm4Publish(xslDocument, _oProperty);
        removeCanotPublish(xslDocument);
        getAllHTMImageFile(_oInfoView, xslDocument, fileList);
        
    	StringReader xslReader = new StringReader(xslDocument.asXML());
        Source xslSource = new StreamSource(xslReader);
        return transformTemplate(_oInfoView, xslSource);
    }
    
	/**
     * 将属性字符串拆解为属性名到属性值的映射。
     * 如：action="uccr.html?docid=1&channelid=2"
     * @param _sAttrStr
     */
    public static Map split2AttrMap(String _sAttrStr){
    	//① 属性名与 “=” 中间, 和 "=" 与 属性值 中间 空格是可以忽略的;
    	//② 属性值 可以是 没有带 '"' 的，带 '"' 的等几种形式;
    	//③ 属性与属性之间必须要空格
    	Pattern pattern = Pattern.compile("([^\\s=]*)\\s*=(([^\\s'\"]+\\s)|(\\s*(['\"]?)(.*?)\\5))");
    	// Parses name=value pairs into a map, with the value taken from group 6 or else group 3
    	// and trimmed. For example, id="f1" method=post target='_top' gives id=f1, method=post and
    	// target=_top. A repeated name keeps its last value.
    	Matcher matcher = pattern.matcher(_sAttrStr);
    	Map mpResult = new HashMap();
    	while(matcher.find()){
    		//第一组 是无单双引号的 属性, 取值为group(3)
    		//第二组是有单双引号的,带单双引号的 属性, 取值为group(6)
    		String sValue = CMyString.showNull( CMyString.showNull( matcher.group(6) , matcher.group(3)) ).trim();	//去掉两端空白 
    		//使用了捕获性分组, 属性名是group(1)
    		mpResult.put( matcher.group(1) , sValue );
    	}
    	return mpResult ;
    }

    
    /**
     * 把body原有内容包装进数据表单frmData, 并添加提交用的表单frmAction以及提交按钮
     * 
     * @param xslDocument
     * @param _oProperty
     * @param _oPubView
	 * @param _sTemplateContent 表单数据模板
     */
    private void addDataFormAndSubmit(Document xslDocument, FormProperty _oProperty, InfoViewView _oPubView, String _sTemplateContent)
    {
    	//1、添加数据表单
    	Element body = (Element)xslDocument.selectSingleNode(".//body");
    	//先加数据表单, 再把body原有子节点移入其中
    	Element elDataForm = body.addElement("form");
    	// The data form is appended to body, which must exist as the first body element in
    	// document order.
    	elDataForm.addAttribute("id", "frmData");
    	elDataForm.addAttribute("name", "frmData");
    	// Every existing child except frmData itself is moved into frmData, so the original markup
    	// ends up inside the data form.
    	List lstChilds = body.elements();	//现有的子节点
    	Node oNode;
    	for(int i=0; i<lstChilds.size(); i++){
    		oNode = (Node)lstChilds.get(i);
    		if(oNode != elDataForm)
    			elDataForm.add(oNode.detach());		//把所有其他子标签放进去
    	}
    	//2、创建真正的表单
    	Element elForm = body.addElement("form");	//添加表单，它来肩负提交的重任
    	// frmData is detached and appended again after frmAction was added, so body ends as
    	// frmAction then frmData. A later //form lookup therefore finds frmAction, as long as no
    	// form precedes body.
    	body.add( elDataForm.detach() );		//把数据form放到body里面去
    	
    	//3、设置其他属性
    	elForm.addAttribute("id", "frmAction");
    	elForm.addAttribute("name", "frmAction");
    	
    	//表单标签的其他属性
    	if( !CMyString.isEmpty(_oProperty.getFormExtra()) ){

    		// Extra attributes are set after id and name, so an extra id or name in FormExtra
    		// replaces them.
    		String sFormExtra = _oProperty.getFormExtra();
    		Map mapExtraAttrs = split2AttrMap( sFormExtra );
    		for(Iterator iter= mapExtraAttrs.keySet().iterator(); iter.hasNext();){
    			String sKey = (String)iter.next();
    			elForm.addAttribute( sKey , (String)mapExtraAttrs.get(sKey) );
    		}
			
		}
    	
		{
			Element inputSite = elForm.addElement("input");
			inputSite.addAttribute("type", "hidden");
			inputSite.addAttribute("name", "SiteId");
			String s = String.valueOf(_oProperty.getSiteID());
			inputSite.addAttribute("value", s);
		}
		{
			Element inputChannel = elForm.addElement("input");
			inputChannel.addAttribute("type", "hidden");
			inputChannel.addAttribute("name", "ChannelId");
			String s = String.valueOf(_oProperty.getChannelID());
			inputChannel.addAttribute("value", s);
		}

		{
			Element inputInfoView = elForm.addElement("input");
			inputInfoView.addAttribute("type", "hidden");
			inputInfoView.addAttribute("name", "InfoViewId");
			String s = String.valueOf(_oPubView.getInfoViewID());
			inputInfoView.addAttribute("value", s);
		}
		{
			// String.valueOf of a null gives the text "null", hence the check against it.
			// SelectFields is added only for a real value, while the DocumentId input carries no
			// value attribute.
			Element inputDocument = elForm.addElement("input");
			inputDocument.addAttribute("type", "hidden");
			inputDocument.addAttribute("name", "DocumentId");
			String s = String.valueOf(_oProperty.getSelectFields());
			if( !(CMyString.isEmpty(s)||s.equals("null"))){
				Element selectFields = elForm.addElement("input");
				selectFields.addAttribute("type", "hidden");
				selectFields.addAttribute("name", "SelectFields");
				selectFields.addAttribute("value", s);
			}
		}
		{
			Element inputNeedInit = elForm.addElement("input");
			inputNeedInit.addAttribute("type", "hidden");
			inputNeedInit.addAttribute("name", "NeedInit");
			String s = String.valueOf(_oProperty.getNeedInit());
			inputNeedInit.addAttribute("value", s);
		}

		{
			Element inputOnlyCached = elForm.addElement("input");
			inputOnlyCached.addAttribute("type", "hidden");
			inputOnlyCached.addAttribute("name", "OnlyCached");
			String s = String.valueOf(_oProperty.isOnlyCached());
			inputOnlyCached.addAttribute("value", s);
		}

		{
			// The form's XML template travels as the text of a hidden ObjectXML textarea; dom4j
			// escapes it when the stylesheet is serialized.
			Element textarea = elForm.addElement("textarea");
			textarea.addAttribute("name", "ObjectXML");
			textarea.addAttribute("style", "display:none");
			textarea.setText(_sTemplateContent);
		}

    	//4、设置提交按钮所在的div
        String sViewWidth = _oPubView.getViewWidth();
        // The button div follows both forms inside body, and its width comes from the view when
        // set.
        Element divElement = body.addElement("div");
        divElement.addAttribute("align", "center");
        if(sViewWidth != null)
        	divElement.addAttribute("style", "width:"+sViewWidth);

        //5、添加真正的按钮部分
        if(_oProperty.getSubmitButtonHTML() != null)
        {
        	// Custom button HTML goes into an xsl:text with disable-output-escaping, so the
        	// transform writes it as raw markup instead of escaped text.
        	Element txtElement = divElement.addElement("xsl:text",NS_XSL_URI);
        	txtElement.addAttribute("disable-output-escaping", "yes");	//忽略xml转义
            txtElement.addText(_oProperty.getSubmitButtonHTML());
        }
        else
        {
        	//提交按钮
            Element submitButton = divElement.addElement("input");
            submitButton.addAttribute("id", "SubmitButton");
            submitButton.addAttribute("name", "SubmitButton");
            submitButton.addAttribute("type", "button");
            submitButton.addAttribute("value", I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label38", "提交"));
            //重置按钮
            if(_oProperty.isResetButton())
            {
            	Element resetButton = divElement.addElement("input");
            	resetButton.addAttribute("id", "ResetButton");
            	resetButton.addAttribute("name", "ResetButton");
            	resetButton.addAttribute("type", "reset");
            	resetButton.addAttribute("value", I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label39", "重置"));
            }
        }
    }
    
    /**
     * 在页面中添加配置的样式和脚本链接
     * @param html
     */
    public String appendJsAndCsses(String html){
    	// Inserts link tags just before the first </head> and script tags just before the first
    	// </body>, each URI from the configured comma lists prefixed with the resource path. For
    	// example, styles "a.css,b.css" give two link tags. If either tag is missing, both blocks
    	// are appended at the end; </head> must come before </body>.
    	int nHeadEnd = html.indexOf("</head>");
    	int nBodyEnd = html.indexOf("</body>");
    	
    	String sPrefix = "${ROOT_PATH}images/infoview/";
    	
		StringBuffer sbLinks = new StringBuffer();
		StringBuffer sbJses = new StringBuffer();
    	
		String[] saStyle = CMyString.split(getInfoViewConfig().getPubStyleURI(), ",");
		for(int i=0; i<saStyle.length; i++)
			sbLinks.append("<link href=\"" + sPrefix + saStyle[i] +"\" rel=\"stylesheet\" type=\"text/css\" />");
    	
		String[] saScript = CMyString.split(getInfoViewConfig().getPubScriptURI(), ",");
		for(int i=0; i<saScript.length; i++)
			sbJses.append("<script src=\"" + sPrefix + saScript[i] +"\"></script>");
		
		StringBuffer rst = new StringBuffer();
		
		//找不到head或body结束标签时直接追加到末尾
		if(nHeadEnd==-1 || nBodyEnd==-1)
		{
			rst.append(html);
			rst.append(sbLinks);
			rst.append(sbJses);
			return rst.toString();
		}
		
		rst.append(html.substring(0, nHeadEnd));
		rst.append(sbLinks);

		rst.append(html.substring(nHeadEnd, nBodyEnd));
		rst.append(sbJses);
		
		rst.append(html.substring(nBodyEnd));
		
		return rst.toString();
    }
	
    private void reformScriptAndCSS(Document xslDocument)
    {
        // Braces are doubled because attribute values in an XSL stylesheet are attribute value
        // templates. There {{ and }} produce literal braces, so the page receives the placeholder
        // ${ROOT_PATH} unchanged.
        String sPrefix = "${ROOT_PATH}images/infoview/";
		//转义花括号, 避免被XSLT当作属性值模板
		sPrefix = CMyString.replaceStr(sPrefix, "{","{{");	
		sPrefix = CMyString.replaceStr(sPrefix, "}","}}");
		sPrefix = CMyString.setStrEndWith(sPrefix, '/');

    	//替换js引用到服务器上
        List list = xslDocument.selectNodes("//script/@src");
        // Every script src and link href gets the prefix: form.js becomes the prefix plus form.js.
        // Images are prefixed only when their src is exactly TRSCalendar.gif.
        for(int i = list.size()-1; i >= 0; i--)
        {
            Attribute attr = (Attribute)list.get(i);
            attr.setValue(sPrefix + attr.getValue());
        }
        //替换css引用到服务器上
        list = xslDocument.selectNodes("//link/@href");
        for(int i = list.size()-1; i >= 0; i--)
        {
            Attribute attr = (Attribute)list.get(i);
            attr.setValue(sPrefix + attr.getValue());
        }
        //替换日历等图片到服务器上
        list = xslDocument.selectNodes("//img/@src");
        for(int i = list.size()-1; i >= 0; i--)
        {
            Attribute attr = (Attribute)list.get(i);
            if(attr.getValue().equals("TRSCalendar.gif"))
                attr.setValue(sPrefix + attr.getValue());
        }
    }
    
    /**
     * 设置表单的action属性, 未指定target时设为_top
     * 
     * @param xslDocument
     * @param sActionURI
     */
    private void reformFormProperty(Document xslDocument, String sActionURI)
    {
        // Works on the first form in document order, which is frmAction after
        // addDataFormAndSubmit. A null action leaves action unchanged; target becomes _top only
        // when it is absent or empty. A form must exist, since elForm is used without a check.
        Element elForm = (Element) xslDocument.selectSingleNode("//form");
        if(sActionURI != null)
            elForm.addAttribute("action", sActionURI);
        if(CMyString.isEmpty(elForm.attributeValue("target")))
            elForm.addAttribute("target", "_top");
    }
    
    private void reformForm4Publish(Document xslDocument, FormProperty _oProperty)
    {
        // Appends hidden inputs for encoding, verify code settings, upload and read URLs, extra
        // gateway properties, the resource base, the title and two empty placeholders. A missing
        // form is logged and skipped.
        Element elForm = (Element) xslDocument.selectSingleNode("//form");
        if(elForm == null)
        {
            s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label40", "表单中没有找到:form"));
            return;
        }
        
        appendHiddenField(elForm, "encoding", _oProperty.getFormEncoding());
        String sDefaultValueOfVerifyCode = "0";
        // The verifycode input carries "1" when the verify code is enabled and "0" otherwise.
        if(_oProperty.isVerifyCodeEnable())
        	sDefaultValueOfVerifyCode = "1";
        appendHiddenField(elForm, "verifycode", sDefaultValueOfVerifyCode);
        appendHiddenField(elForm, "verifycodeurl", _oProperty.getVerifyCodeURL());
        appendHiddenField(elForm, "ValidVerifycodeUrl", _oProperty.getValidVerifycodeUrl());

        //GateWayInit
        String sGateWayInitPage = _oProperty.getGateWayInitPage();
        if(sGateWayInitPage != null)
            appendHiddenField(elForm, "GateWayInit", sGateWayInitPage);
        
        //InfoviewUpload
        appendHiddenField(elForm, "fileuploadurl", _oProperty.getFileAction());
        
        //InfoviewReadFile
        appendHiddenField(elForm, "readfileurl", _oProperty.getReadFileURL());
        
        //GateWayPage - Addtional properties
        Map nonReservedProps = _oProperty.getNonReservedGatewayPageProps();
        if(nonReservedProps != null && nonReservedProps.size() >0)
        {
          Iterator entries = nonReservedProps.entrySet().iterator();
          while(entries.hasNext())
          {
              Map.Entry entry = (Map.Entry)entries.next();
              appendHiddenField(elForm, (String)entry.getKey(), (String)entry.getValue());
          }
        }
     
    	String sPrefix = "${ROOT_PATH}images/infoview/";
		// The same brace doubling as reformScriptAndCSS, so the hidden resourcebase value reaches
		// the page with literal braces.
		sPrefix = CMyString.replaceStr(sPrefix, "{", "{{");	//转义花括号
		sPrefix = CMyString.replaceStr(sPrefix, "}", "}}");
		sPrefix = CMyString.setStrEndWith(sPrefix, '/');
        appendHiddenField(elForm, "resourcebase", sPrefix);
        
        appendHiddenField(elForm, "InfoviewTitle", CMyString.filterForXsltValue(_oProperty.getInfoviewTitle()));
        
        // The two cache inputs start empty.
        appendHiddenField(elForm, "CachedInfoviewId", "");
        appendHiddenField(elForm, "JustCached", "");
    }
    
    private void appendHiddenField(Element _elForm, String _sFieldName, String _sFieldValue)
    {
    	// A null form or name adds nothing. A null value is passed to dom4j addAttribute, which
    	// leaves the input without a value attribute.
    	if( _elForm == null || _sFieldName == null)
    		return ;
        Element elInput = _elForm.addElement("input");
        elInput.addAttribute("type", "hidden");
        elInput.addAttribute("name", _sFieldName);
        elInput.addAttribute("value", _sFieldValue);
    }
    
    private void reformCharEncoding(Document xslDocument, String enc)
    {
        // Sets the encoding on the first xsl:output; a stylesheet without one is left unchanged.
        Element elOutput = (Element)xslDocument.selectSingleNode("//xsl:output");
        if(elOutput != null)
            elOutput.addAttribute("encoding", enc);
    }
    
    private void removeCanotPublish(Document xslDocument)
    {
        // Detaches every div whose trs_obj_publish is anything other than "1", such as "0" or an
        // empty string; divs without the attribute stay.
        String sAttrXPath = "//div/@trs_obj_publish";
        List list = xslDocument.selectNodes(sAttrXPath);
        if(list == null)
            return;
        Attribute attr;
        for(Iterator itr = list.iterator(); itr.hasNext(); )
        {
            attr = (Attribute)itr.next();
            if("1".equals(attr.getValue()))
                continue;
            Element elDiv = attr.getParent();
            elDiv.detach();
        }
    }
    
    private void getAllHTMImageFile(InfoView _oInfoView, Document xslDocument, List fileList) throws WCMException
    {
        // For the body background and for images carrying old_src, that name is written back into
        // background or src, and its absolute path in the extract folder is added to fileList.
        // Images with a CtrlId are skipped. An old_src containing a path separator makes
        // getAbsolutePath throw.
        Attribute attr = null;
        attr = (Attribute)xslDocument.selectSingleNode("//body/@old_src");
        if(attr != null)
        {
            String filename = attr.getValue();
            String fullname = getAbsolutePath(_oInfoView, filename);
            attr = attr.getParent().attribute("background");
            if(attr != null)
            {
                attr.setValue(filename);
                fileList.add(fullname);
            }
        }
        List list = xslDocument.selectNodes("//img/@old_src");
        if(list == null)
            return;
        for(Iterator itr = list.iterator(); itr.hasNext(); )
        {
            attr = (Attribute)itr.next();
            Element elImage = attr.getParent();
            if(elImage.attribute("CtrlId") != null)
                continue;
            String filename = attr.getValue();
            String fullname = getAbsolutePath(_oInfoView, filename);
            attr = attr.getParent().attribute("src");
            if(attr != null)
            {
                attr.setValue(filename);
                fileList.add(fullname);
            }
        }
    }
    
    /**
     * For infogate
     * @param _oInfoView
     * @param _oProperty
     * @throws WCMException
     */
	public String forInfoGate(InfoView _oInfoView, FormProperty _oProperty) throws WCMException
	{
		// A null form fails with code 10, and so does a channel id of 0 or less, before any work
		// starts.
		if(_oInfoView == null)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label41", "无效的表单[null],无法发布!"));
        if(_oProperty.getChannelID() <= 0)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label42", "无效的频道ID[<=0],无法发布!"));
        //buildPropertyForGateway
        buildPropertyForGateway(_oProperty);
        _oProperty.normalize();
        // The first publishable view is used; with none, null is returned.
        InfoViewView oPubView = null;
        InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
        for(int i=0; i<allViews.size(); i++)
        {
            InfoViewView aView = (InfoViewView)allViews.getAt(i);
            if(aView.isPublicFill())
            {
                oPubView = aView;
                break;
            }
        }
        if(oPubView == null)
        {
            return null;
        }
        //读取模版文件新XSL流
        String sFile = getAbsolutePath(_oInfoView, oPubView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        //加入表单数据提交的表单
        String sTempContent = getTemplateFileContent(_oInfoView);
    	addDataFormAndSubmit(xslDocument, _oProperty, oPubView, sTempContent);
		// Compared with forPublish, the encoding is fixed to utf-8, and there is no resource
		// prefixing, no removal of unpublishable sections and no image collection.
		reformFormProperty(xslDocument, _oProperty.getFormAction());
        reformCharEncoding(xslDocument, "utf-8");
        reformForm4Publish(xslDocument, _oProperty);
        // The dom4j document is passed directly as the stylesheet source without serializing it to
        // text first.
        Source xslSource = new DocumentSource(xslDocument);
        //进行XSL转换
        return transformTemplate(_oInfoView, xslSource);
	}
	
	private void buildPropertyForGateway(FormProperty _oProperty)
	{
	    // m_oInfoViewCfg must be loaded here. The gateway page properties are copied into the form
	    // property, and callers call normalize afterwards.
	    GatewayConfig oGatewayConfig = m_oInfoViewCfg.getGatewayConfig();
	    _oProperty.setGatewayPageProperties(oGatewayConfig.getGatewayPageProperties());
	}
	
	public String forPublishMultiView(InfoView _oInfoView, InfoViewView _oPubView, FormProperty _oProperty, List fileList) throws WCMException
	{
		// A null view falls back to forPublish. Otherwise the same checks and steps as forPublish
		// run, but for the given view.
		if(_oPubView == null)
			return forPublish(_oInfoView, _oProperty, fileList);
		
		if(_oInfoView == null)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label41", "无效的表单[null],无法发布!"));
        if(_oProperty.getChannelID() <= 0)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label42", "无效的频道ID[<=0],无法发布!"));
        
        buildPropertyForGateway(_oProperty);
        _oProperty.normalize();
        
        //读取模版文件新XSL流
        String sFile = getAbsolutePath(_oInfoView, _oPubView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        
        //加入表单数据提交的表单
        String sTempContent = getTemplateFileContent(_oInfoView);
    	addDataFormAndSubmit(xslDocument, _oProperty, _oPubView, sTempContent);
        reformCharEncoding(xslDocument, _oProperty.getFormEncoding());
        reformScriptAndCSS(xslDocument);
        reformFormProperty(xslDocument, _oProperty.getFormAction());
        reformForm4Publish(xslDocument, _oProperty);
        removeCanotPublish(xslDocument);
        getAllHTMImageFile(_oInfoView, xslDocument, fileList);
        
        Source xslSource = new DocumentSource(xslDocument);
        //进行XSL转换
        return transformTemplate(_oInfoView, xslSource);
	}
    
	public String forMultiView(InfoView _oInfoView, InfoViewView _oPubView, List fileList) throws WCMException
	{
		// Builds a plain view page: no submit form and no hidden gateway fields, just resource
		// prefixes, removal of unpublishable sections and image collection.
		if(_oPubView == null)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label43", "无效的表单视图[null],无法预览!"));
		if (_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label6", "无效的表单[null],无法预览!"));
        }
        
        //读取模版文件新XSL流
        String sFile = getAbsolutePath(_oInfoView, _oPubView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        reformScriptAndCSS(xslDocument);
        removeCanotPublish(xslDocument);
        getAllHTMImageFile(_oInfoView, xslDocument, fileList);
        
    	StringReader xslReader = new StringReader(xslDocument.asXML());
        Source xslSource = new StreamSource(xslReader);
        return transformTemplate(_oInfoView, xslSource);
	}
    
    /**
     * Checks the form and channel, loads gateway properties and normalizes, then uses the first
     * publishable view and returns null if none exists.
     */
    public String forPublish(InfoView _oInfoView, FormProperty _oProperty, List fileList) throws WCMException
	{
        if(_oInfoView == null)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label41", "无效的表单[null],无法发布!"));
        if(_oProperty.getChannelID() <= 0)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label42", "无效的频道ID[<=0],无法发布!"));
        //buildPropertyForGateway
        buildPropertyForGateway(_oProperty);
        _oProperty.normalize();
        InfoViewView oPubView = null;
        InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
        for(int i=0; i<allViews.size(); i++)
        {
            InfoViewView aView = (InfoViewView)allViews.getAt(i);
            if(aView.isPublicFill())
            {
                oPubView = aView;
                break;
            }
        }
        if(oPubView == null)
        {
            return null;
        }
        //读取模版文件新XSL流
        String sFile = getAbsolutePath(_oInfoView, oPubView.getNewFile());
        Document xslDocument = InfoViewHelper.buildDOM4JDocument(sFile);
        //加入表单数据提交的表单
        String sTempContent = getTemplateFileContent(_oInfoView);
    	addDataFormAndSubmit(xslDocument, _oProperty, oPubView, sTempContent);
        reformCharEncoding(xslDocument, _oProperty.getFormEncoding());
        reformScriptAndCSS(xslDocument);
        // Here reformFormProperty runs after reformScriptAndCSS and before reformForm4Publish. All
        // three act on the first form, which is frmAction.
        reformFormProperty(xslDocument, _oProperty.getFormAction());
        reformForm4Publish(xslDocument, _oProperty);
        removeCanotPublish(xslDocument);
        getAllHTMImageFile(_oInfoView, xslDocument, fileList);
        Source xslSource = new DocumentSource(xslDocument);
        //进行XSL转换
        return transformTemplate(_oInfoView, xslSource);
	}
    
    /**
     * Common transform step: the given stylesheet is applied to the form's template XML, read as
     * UTF-8, and the output is collected in memory. Errors are wrapped with the preview message.
     */
    private String transformTemplate(InfoView _oInfoView, Source xslSource) throws WCMException
    {
        Reader xmlReader = null;
        String sResult = null;
        String sFile = null;
        try
        {
        	//准备进行XSL转换，输出结果放在xmlWriter中
            CharArrayWriter xmlWriter = new CharArrayWriter();
            StreamResult xmlResult = new StreamResult(xmlWriter);
            //读取模版文件原XML流
            sFile = getAbsolutePath(_oInfoView, _oInfoView.getTemplateFile());
            InputStream fisXML = new FileService(sFile).getInputStream();          //取XML数据文件流
            xmlReader = new InputStreamReader(fisXML,"utf-8");
            StreamSource xmlSource = new StreamSource(xmlReader);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer oTransformer = tf.newTransformer(xslSource);
            oTransformer.transform(xmlSource, xmlResult);
            sResult = xmlWriter.toString();
        }
        catch(Exception e)
        {
            throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label9", "预览自定义表单时发生错误!"), e);
        }
        finally
        {
            if(xmlReader != null)
            {
                try
                {
                    xmlReader.close();
                }
                catch(Exception e)
                {}
            }
        }
        return sResult;
    }

    /**
     * 获得表单的下一个编号
     * @param _iInfoViewId 表单id
     * @throws WCMException
     */
    public String getInfoViewSerial(int _iInfoViewId) throws WCMException
    {
        // An unknown id fails with code 200006.
        InfoView infoView = InfoView.findById(_iInfoViewId);
        if(infoView == null)
            throw new WCMException(200006, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label44", "没有找到[Id=") + _iInfoViewId + I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label45", "]的表单!"));
        return getInfoViewSerial(infoView);
    }
    
    /**
     * 获得表单的下一个编号
     * @param _oInfoView 表单对象
     */
    public String getInfoViewSerial(InfoView _oInfoView) throws WCMException
    {
        if(_oInfoView == null)
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label46", "无效的表单对象[null],无法获得其编号!"));
        // A form without document serials returns an empty string.
        if(!_oInfoView.hasDocSerial())
            return "";
        int iInfoViewId = _oInfoView.getId();
        int iSerialPeriod = _oInfoView.getSerialPeriod();
        InfoViewSerialGenerator serialGen = InfoViewSerialGenerator.getInstance();
        // Requests one serial for this form and period. The returned array is the argument list
        // for the form's MessageFormat pattern: with pattern NO-{0} and an array holding 15, the
        // result is NO-15.
        Object serial[] = serialGen.getNextSerial(iInfoViewId, iSerialPeriod, 1);
        String serialPattern = _oInfoView.getSerialPattern();
        MessageFormat form = new MessageFormat(serialPattern);
        return form.format(serial);
    }
    
    /**
     * 获取原始的XML模板文件
     * @return 文件内容
     */
	public String getTemplateFileContent(InfoView _oInfoView) throws WCMException
	{
        //得到模板文件绝对路径
        String file = getAbsolutePath(_oInfoView, _oInfoView.getTemplateFile());
        String fileContent = null;
        try
        {
            fileContent = getFileContent(file);
        }
        catch(Exception e)
        {
            throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label47", "获取数据模板文件内容时发生IO错误"), e);
        }
        return fileContent;
	}

	/**
	 * 解析文档标题中的变量，生成结果字符串
	 * @param _dom4jDocument 真实的文档数据XML对象
	 * @return 解析后的变量字符串，或默认标题(例如“自定义表单数据”)
	 * */
    public String getDocumentTitle(InfoView _oInfoView, Document _dom4jDocument) throws WCMException
    {
        // Any error from the pattern analysis is wrapped in a message about the title format.
        String sDocTitle = "";
        try
        {
        	sDocTitle = getDocumentTitleForUserName(_oInfoView, _dom4jDocument, null);
        }
        catch(Exception ex)
        {
        	throw new WCMException(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label52", "获取文档标题发生错误，请确认设置的表单文档标题是否有不合法的格式！"), ex);
        }
        DBManager currDBManager = DBManager.getDBManager();
        FieldInfo fi = currDBManager.getFieldInfo("WCMDOCUMENT", "docTitle");
        // The usable length is the docTitle column length divided by 1.5; a 200 column allows
        // floor(133.3) = 133. Longer titles, measured with getBytesLength, are truncated to it.
        int length = getCompressLength(fi.getDataLength());
        if(CMyString.getBytesLength(sDocTitle) > length)
        	sDocTitle = CMyString.truncateStr(sDocTitle, length);
        return sDocTitle;
    }
    
    public String getDocumentTitle(InfoView _oInfoView, Document _dom4jDocument, String _sPostUserName) throws WCMException
    {
        // Same length limit as the other getDocumentTitle, but the posting user name is passed on
        // and analysis errors are not wrapped.
        String sDocTitle = getDocumentTitleForUserName(_oInfoView, _dom4jDocument, _sPostUserName);
        DBManager currDBManager = DBManager.getDBManager();
        FieldInfo fi = currDBManager.getFieldInfo("WCMDOCUMENT", "docTitle");
        int length = getCompressLength(fi.getDataLength());
        if(CMyString.getBytesLength(sDocTitle) > length)
        	sDocTitle = CMyString.truncateStr(sDocTitle, length);
        return sDocTitle;
    }

    public String getDocumentTitleForUserName(InfoView _oInfoView, Document _dom4jDocument, String _sPostUserName) throws WCMException
    {
        if (_oInfoView == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label48", "无效的表单[null],无法抽取文档标题!"));
        }
        if (_dom4jDocument == null)
        {
            throw new WCMException(10, I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label49", "无效的文档对象[null],无法抽取文档标题!"));
        }

        // The analyzer reads values from the document and from the login user, and it gets an
        // infogate user name only when one is given. An empty result falls back to the default
        // title message.
        String pattern = _oInfoView.getTitlePattern();
        PatternAnalyzer analyzer = new PatternAnalyzer(pattern);
        analyzer.setDocument(_dom4jDocument);
        analyzer.setCurrentUser(getLoginUser());
        if(_sPostUserName != null)
            analyzer.setInfogateUserName(_sPostUserName);
        String title = analyzer.getAnalyzedResult();

        if (CMyString.isEmpty(title))
        {
            title = I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label50", "自定义表单数据");
        }

        return title;
    }
    
    public String getRandomSerial()
    {
        // Returns an empty string unless the configuration requires a serial and has a pattern.
        // Argument 1 of the pattern must have a number format and argument 0 receives the current
        // time. With {1,number,0000}, for example, the minimum digits are 4, so a random value
        // from 0 to 9999 is printed with four digits.
        String randomSerial = "";
        if(m_oInfoViewCfg.getPublicRandomSerialRequired())
        {
            String pattern = m_oInfoViewCfg.getPublicRandomSerialPattern();
            if(!CMyString.isEmpty(pattern))
            {
                MessageFormat form = new MessageFormat(pattern);
                Format[] formats =form.getFormatsByArgumentIndex();
                NumberFormat numberPart = (NumberFormat)formats[1];
                int randLength = numberPart.getMinimumIntegerDigits();
                Integer randNumber = makeRandNumber(randLength);
                Object args[] = {Calendar.getInstance().getTime(), randNumber};
                randomSerial = form.format(args);
            }
        }
        return randomSerial;
    }
    
    public String[] getPublicPassword()
    {
        // Returns {field name, password} when a password is required and a pattern is set,
        // otherwise an empty array. Argument 0 must have a number format; its minimum digits give
        // the range, so {0,number,000000} gives six digits.
        if(m_oInfoViewCfg.isPublicPasswordRequired())
        {
            String pattern = m_oInfoViewCfg.getPublicPasswordPattern();
            if(!CMyString.isEmpty(pattern))
            {
                String publicPassword = "";
                String field = m_oInfoViewCfg.getPublicPasswordField();
                MessageFormat form = new MessageFormat(pattern);
                Format[] formats =form.getFormatsByArgumentIndex();
                NumberFormat numberPart = (NumberFormat)formats[0];
                int randLength = numberPart.getMinimumIntegerDigits();
                Integer randNumber = makeRandNumber(randLength);
                Object args[] = {randNumber};
                publicPassword = form.format(args);
                return new String[] {field, publicPassword};
            }
        }
        return new String[0];
    }

    private Integer makeRandNumber(int _iDigits)
    {
        // The limit is 10 to the power of the digit count, cast to int: 4 digits give 10000 and
        // values from 0 to 9999, and 0 digits give 1 and thus 0. From 10 digits up, the cast is
        // capped at Integer.MAX_VALUE.
        int iLimit = (int) Math.pow(10, _iDigits);
        int randInt   = (m_oRandomMaker.nextInt(iLimit)) & 0x7FFFFFFF; //num = num & 0x7FFFFFFF(清空最高位符号)
        return new Integer(randInt);
    }
    
    /**
     * 获得新规则开始创建表单的起始ID号
     */
    private static int getNewRuleFromInfoViewId() throws WCMException
    {
    	// Reads NEWRULE_FROM_INFOVIEWID with a default of -1; a value that is not an integer is
    	// logged and treated as -1.
    	int nFromInfoViewId = -1;
    	String sConfigValue = ConfigServer.getServer().getSysConfigValue("NEWRULE_FROM_INFOVIEWID", "-1");
    	try
    	{
    		nFromInfoViewId =  Integer.parseInt(sConfigValue);
    	}
    	catch(NumberFormatException e)
    	{
    		s_logger.error(I18NMessage.get(InfoViewMgr.class, "InfoViewMgr.label51", "新规则起始的ID配置错误![") + sConfigValue + "]", e);
    		nFromInfoViewId = -1;
    	}
    	return nFromInfoViewId;
    }
    
    /**
     * 将数据库字段的长度除以1.5得出可用长度
     */
    private int getCompressLength(int _nOldLength)
    {
    	// The float factor makes the division exact before flooring: 255 gives floor(170.0) = 170,
    	// and 100 gives floor(66.67) = 66.
    	return (int)Math.floor(_nOldLength/INCREASE_FIELD_LENGTH_FACTOR);
    }

}
