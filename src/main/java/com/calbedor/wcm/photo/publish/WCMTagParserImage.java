/*
 * Renders the TRS_IMAGE publishing tag for a document. It picks one of the document's stored image
 * files, copies it into the publish output and returns an image markup string, the bare URL or the
 * file size. getBeanInfo declares the accepted attributes once and caches them in a static field.
 * parse reads those attributes from the PublishTagContext and chooses a file by the ORIGINAL flag,
 * by INDEX, or by SIZE (snapped to a configured scale by makeNewSize), then calls
 * distributeImageFile. With AUTOLINK, addAutoLink wraps the markup in a link whose address
 * getAutoLinkUrl derives from the host content's body type.
 */
package com.calbedor.wcm.photo.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.ImageLibHelper;

import java.io.File;

public class WCMTagParserImage extends BaseTagParser {

	/**
	 * Scale configuration created by the factory in the constructor; parse reads its scale sizes
	 * to resolve INDEX and SIZE.
	 */
	IImageLibConfig m_oImageLibConfig=null;
	public WCMTagParserImage() {
		this.m_oImageLibConfig=(IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
	}
	
	/**
	 * Built lazily by the first getBeanInfo call and then shared by every instance of the parser.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo oAttr = null;
			TagBeanInfo o = new TagBeanInfo();
			o.setName("TRS_IMAGE");
			o.setDesc("TRS_IMAGE");
			o.setType(TagBeanInfo.BodyType.IGNORE);
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("FIELD");
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			oAttr.setDefaultValue("IMAGE");
			// FIELD picks the output mode: IMAGE renders markup, _RECURL returns only the URL, and
			// UPLOADALL copies every library image and renders nothing.
			oAttr.setEnumValue(new String[]{"IMAGE", "_RECURL","UPLOADALL"});
			o.addAttrInfo(oAttr);
			
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("INDEX");
			oAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			o.addAttrInfo(oAttr);
			
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("SIZE");
			oAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			oAttr.setDefaultValue("75");
			o.addAttrInfo(oAttr);
			
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("EXTRA");
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			o.addAttrInfo(oAttr);
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("WIDTH");
			oAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			o.addAttrInfo(oAttr);
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("HEIGHT");
			oAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			o.addAttrInfo(oAttr);
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("UPLOAD");
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			oAttr.setEnumValue(new String[]{"true", "false"});
			o.addAttrInfo(oAttr);
			//标签属性,返回文件的大小
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("RETURNFILESIZE");
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			oAttr.setDefaultValue("false");
			oAttr.setEnumValue(new String[]{"true", "false"});
			o.addAttrInfo(oAttr);
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("UPLOADALL");
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			o.addAttrInfo(oAttr);
			
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("AUTOLINK");
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			oAttr.setEnumValue(new String[]{"true", "false"});
			oAttr.setDefaultValue("false");
			o.addAttrInfo(oAttr);
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("TARGET");
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			oAttr.setDefaultValue("_self");
			o.addAttrInfo(oAttr);
			
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("ORIGINAL");
			oAttr.setDesc(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label1","获取原图"));
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			oAttr.setDefaultValue("false");
			o.addAttrInfo(oAttr);
			
			oAttr = new TagBeanAttrInfo();
			oAttr.setName("URLISABS");
			oAttr.setDesc(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label2","是否使用绝对路径"));
			oAttr.setType(TagBeanAttrInfo.Type.STRING);
			oAttr.setDefaultValue("false");
			o.addAttrInfo(oAttr);
			
			s_TagBeanInfo = o;
		}
		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext oContext) throws WCMException {
		// The upper host must be a non-folder element whose substance is a Document; anything else
		// stops the tag with a WCMException.
		IPublishElement oSrcObj = oContext.getUpperHost();
		if(oSrcObj.isFolder()) {
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label3","TRS_IMAGE置标不能应用到栏目[") + oSrcObj.getInfo() + I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label4","]上！"));
		}
		if(!(oSrcObj.getSubstance() instanceof Document)){
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label5","TRS_IMAGE置标目前只能用到文档对象上，不能用到其它对象[")
					+ oSrcObj.getInfo() + I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label4","]上！"));
		}
		
		Document oArticle = (Document)oSrcObj.getSubstance();
		String sImageFile;
		String sFile = oContext.getAttribute("FIELD");
		String sImageURL = null;
		//如果是全部上传,则将图片总库图片上传(ORIGINAL为true时还上传原图),不处理置标源码
		if("UPLOADALL".equalsIgnoreCase(sFile)) {
			// UPLOADALL branch: every file the image library lists for the document is copied and
			// distributed.
			String[] files = ImageLibHelper.getAllImageFiles(oArticle);
			for(int i=0;i<files.length;i++) {
				String sFileName = files[i];
				 distributeImageFile(oContext, oSrcObj, sFileName);
			}
			if("true".equalsIgnoreCase(oContext.getAttribute("ORIGINAL"))) {
				 // The document is reloaded with its "attribute" data so that the SRCFILE
				 // attribute can be read.
				 Document _oArticle = com.calbedor.components.wcm.content.persistent.Document.findById(oArticle.getId(), "attribute");
				 String sSrcFile = _oArticle.getAttributeValue("SRCFILE");
				 distributeImageFile(oContext, oSrcObj, sSrcFile);
			}
			// A null result means the tag contributes no text to the page.
			return null;
		}
		
		boolean isOriginal="true".equals(oContext.getAttribute("ORIGINAL"));
		if(isOriginal) {
			Document _oArticle = com.calbedor.components.wcm.content.persistent.Document.findById(oArticle.getId(), "attribute");
			sImageFile=_oArticle.getAttributeValue("SRCFILE");
		}else{
			int [] nImageSizes= m_oImageLibConfig.getScaleSizes();
			// Both INDEX and SIZE read as -1 when the attribute is absent.
			int nIndex = oContext.getAttribute("INDEX",-1);
			int nImageSize = oContext.getAttribute("SIZE",-1);
			// An out-of-range INDEX is clamped to the last scale, e.g. sizes {100,200,400} with
			// INDEX 5 gives 2; with an empty scale list it becomes -1 and falls through to the
			// size path.
			if(nIndex >= nImageSizes.length){//如果用户传了不存在的级别，那么就指定为最后一级图片
				nIndex = nImageSizes.length -1;
			} if(nIndex<0){//没有指定index时，把size调整为配置中最接近的尺寸
				// This is a separate if, not an else, so it also runs after the clamp above when
				// the scale list is empty.
				nImageSize = makeNewSize(nImageSizes, nImageSize);
			}
			// INDEX takes priority; only the value -1 selects the lookup by size.
			if(nIndex==-1){//index优先，指定了index就按index找
				// An absent SIZE stays -1 through makeNewSize when every configured size is
				// positive, so this error fires when neither attribute was given.
				if(nImageSize<=0){
					 throw new WCMException(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label6","TRS_IMAGE置标上必须指定Index或者Size!"));
				}
				sImageFile = ImageLibHelper.getImageFileNameByScale(oArticle,nImageSize);
			} else {//否则按index查找
				sImageFile = ImageLibHelper.getImageFileNameByScaleIndex(oArticle, nIndex);
			}
			//找不到时取图片总库中的最后一个文件
			if(sImageFile==null || sImageFile.length()<=0){
				// Fallback when no file matches the requested scale: take the last file in the
				// library list. An empty list ends the tag with no output and no warning.
				String[] sallfiles = ImageLibHelper.getAllImageFiles(oArticle);
				if(sallfiles!=null && sallfiles.length>0)
					sImageFile = sallfiles[sallfiles.length-1];
				else
					return null;
			}

			// Reached when the last library entry itself is null or empty.
			if(sImageFile==null || sImageFile.length()<=0) {
				oContext.addWarning(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label7","根据TRS_IMAGE置标上找不到[")
						+ oArticle + I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label8","]指定Index[")
						+ nIndex + I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label9","]或者Size[")
						+ nImageSize + I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label10","]找不到图片!"));
				return null;
			}
		}
		
//只有FIELD为IMAGE、为空或指定了UPLOAD时才上传图片
		if("IMAGE".equalsIgnoreCase(sFile)
				|| oContext.getAttribute("UPLOAD", false)
				|| CMyString.isEmpty(sFile)) {
				// A plain _RECURL request without UPLOAD returns the URL without copying the file.
				distributeImageFile(oContext, oSrcObj, sImageFile);
		}
		
		// HTTP directory of the host's published location; the image file name is appended to it
		// below.
		String sHttpAbsRoot = oContext.getPathCompass().getAbsoluteHttpPath(oSrcObj);
		//返回文件大小属性
		if(oContext.getAttribute("RETURNFILESIZE", false)){
			// FilesMan maps the name to its storage root; root plus name is the on-disk path, as
			// in distributeImageFile. java.io.File.length gives 0 for a missing file.
			String sFilePath = FilesMan.getFilesMan().mapFilePath(sImageFile,0);
			File oFile = new File(sFilePath+sImageFile);
			return new String[] {FileHelper.convertFileSize(oFile.length())};
		}
		
		// By default the URL is made relative to the page being generated.
		if(!oContext.getAttribute("URLISABS", false)){
			sHttpAbsRoot= HtmlUtil.calRelativePath(sHttpAbsRoot,oContext.getPageHttpPath());
		}
		sImageURL = sHttpAbsRoot + sImageFile;

		if ("_RECURL".equalsIgnoreCase(sFile))
			return new String[] {sImageURL};

		// The markup gets the document title, EXTRA, WIDTH and HEIGHT passed through unchanged.
		sImageURL = HtmlUtil.renderImage(sImageURL, ((Document) oSrcObj
				.getSubstance()).getTitle(), oContext
				.getAttribute("EXTRA"), oContext
				.getAttribute("WIDTH"), oContext
				.getAttribute("HEIGHT"));
		if (oContext.getAttribute("AUTOLINK", true)) {
			sImageURL = addAutoLink(sImageURL, oContext);
		}
		return new String[] {sImageURL};
	}
	/**
	 * 如果某个size是500，那么应该返回400还是800呢？（需要我们按配置来取得按比较接近的那个size）
	 * @param sizes
	 * @param size
	 * @return
	 */
	private int makeNewSize(int[] sizes,int size){
		// Snaps size to a configured scale. With sizes {100,200,400,800}, 500 gives 400
		// (differences 100 vs 300), 600 gives 800 because ties go up, 900 gives 800, and 50 stays
		// 50 because no scale is smaller.
		boolean flag = false;
		for(int i=0;i<sizes.length;i++){
			if(sizes[i]== size){
				flag = true;
				break;
			}
		}
		// Scans from the end of the array for the first scale below size, so the list is expected
		// in ascending order.
		int j=sizes.length-1;
		while(!flag && j>=0){
			if(sizes[j]<size){
				if(j==sizes.length-1){//比最大的还要大，那么返回最大的
					size = sizes[j];
				} else {
					int res = size- sizes[j];
					int res2 = sizes[j+1]-size;
					if(res>=res2){
						size = sizes[j+1];
					} else {
						size = sizes[j];
					}
				}
				break;
			}
			j--;
		}
		return size;
	}
	
	private void distributeImageFile(PublishTagContext oContext,IPublishElement oSrcObj,String sImageFile) throws WCMException{
		// The source path is the mapped storage root plus the file name; if it is missing, only a
		// warning is recorded and nothing is copied or distributed.
		String sMappedRoot = FilesMan.getFilesMan().mapFilePath(sImageFile,0);
		String imgFileName = sMappedRoot+sImageFile;
		if(!CMyFile.fileExists(imgFileName)) {
			oContext.addWarning(oSrcObj.getInfo()+I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label11","-图片"),oSrcObj.getId(),
					I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label12","在磁盘上没有找到(")+oSrcObj.getInfo()+I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label13",")的图片[")+
					sImageFile+"]");
			return;
		}
		
		PublishPathCompass oCompass = oContext.getPathCompass();
		boolean bPreview = oContext.isPreview();
		// Local output folder of the host, with a trailing separator; preview mode yields the
		// preview location.
		String localPath = CMyString.setStrEndWith(oCompass.getLocalPath(oSrcObj,bPreview),File.separatorChar);
		// The folder is created first so that the copy has a target.
		PublishSyncGlobalTuner.insureLocalPathExists(localPath);
		try {
			// A failed copy becomes a warning with the stack text, and distribution below still
			// runs.
			CMyFile.copyFile(imgFileName, localPath+sImageFile);
		} catch (CMyException e) {
			e.printStackTrace();
			oContext.addWarning(oSrcObj.getInfo()+I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label11","-图片"),oSrcObj.getId(),
					I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label14","拷贝(")+oSrcObj.getInfo()+I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label13",")的图片[")+
					sImageFile+I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label15","]发生异常:")+CMyException.getStackTraceText(e));
		}
		// Distribution happens only for real publishing, never for preview.
		if(!bPreview) {//不是预览的，就进行文件分发
			if (oSrcObj instanceof IPublishContent
					&& oSrcObj.getFolder() == null)
			{
				IPublishContent oPublishContent = (IPublishContent) oSrcObj;
				// Content with no folder gets its original home so that distributeFile receives an
				// element with a folder set.
				oPublishContent.setFolder(oPublishContent.getOriginalHome());
				// Folder未设置时用原始栏目补上
				oSrcObj = oPublishContent;
			}
		
			// The storage path, not the local copy, is handed to the context's file distribution.
			oContext.getFileDistributeShip().distributeFile(imgFileName, oSrcObj);
		}
	}
	
	protected static String addAutoLink(String sImageURL,PublishTagContext oContext ) throws WCMException {

		// The link uses TARGET and LINKTEXT with an empty CSS class and no title attribute.
		String sTarget = oContext.getAttribute("TARGET");
		String sClass = "";
		String linktext =  oContext.getAttribute("LINKTEXT");
		String linkTitle=null;
		String linkUrl = getAutoLinkUrl(oContext);
		// For link-type hosts the address is kept as returned; other hosts get a path relative to
		// the current page.
		boolean isCurLink = oContext.getUpperHost().isLink();//非链接时才取相对路径
		if(!isCurLink){
			linkUrl = HtmlUtil.calRelativePath(linkUrl,oContext.getPageHttpPath());
		}
		String sAutoLink = HtmlUtil.renderLink(linkUrl, sTarget,linkTitle, sClass, sImageURL,linktext);		
		return sAutoLink;
		
	}
	protected static String getAutoLinkUrl(PublishTagContext oContext) throws WCMException {
		// The host must exist and be IPublishContent, otherwise a WCMException is thrown.
		IPublishElement oUpperHost = oContext.getUpperHost();
		if(oUpperHost==null)
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label16","没有找到UpperHost对象!"));
		if(!(oUpperHost instanceof IPublishContent))
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label17","当前UpperHost[")+oUpperHost.getInfo()+I18NMessage.get(WCMTagParserImage.class,"WCMTagParserImage.label18","]不是IPublishContent对象"));
		IPublishContent oArticle = (IPublishContent)oUpperHost;
		PublishPathCompass oCompass = oContext.getPathCompass();
		// Body type 30 returns the content's stored link URL, type 40 returns the host's HTTP
		// directory plus its file name, and every other type falls through to the page URL from
		// getHttpUrl with argument 0.
		switch(oArticle.getBodyType()) {
		case 30:
			return oArticle.getLinkUrl();
		case 40:
			String sFile = oArticle.getFileName();
			return oCompass.getAbsoluteHttpPath(oContext.getUpperHost())+sFile;
		default:
			
		}
		return oCompass.getHttpUrl((IPublishContent)oContext.getUpperHost(), 0);
	}
	

}
