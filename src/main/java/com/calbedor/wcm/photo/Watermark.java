/*
 * Persistent watermark record stored in XWCMWATERMARK, with a name, a picture file and the owning
 * library id as properties. Saving moves a picture that lies outside W0 into W0 and stores only
 * its file name. It also deletes the previous picture when a new one replaces it, then inserts or
 * updates depending on whether the object is new. Deleting the record starts background removal of
 * its picture file.
 */
package com.calbedor.wcm.photo;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;

public class Watermark extends CMSObj {
    public static final int OBJ_TYPE = 1377689707;
    public static final String DB_TABLE_NAME = "XWCMWATERMARK";
    public static final String DB_ID_NAME = "WATERMARKID";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    public String getWMName() {
        return getPropertyAsString("WMNAME");
    }

    public boolean setWMName(String _sWMName) throws WCMException {
        return setProperty("WMNAME", _sWMName);
    }

    public String getWMPicture() {
        return getPropertyAsString("WMPICTURE");
    }
    
    public boolean setWMPicture(String _sWMPicture) throws WCMException {
        return setProperty("WMPICTURE", _sWMPicture);
    }

    public int getLibId() {
        return getPropertyAsInt("LIBID", 0);
    }

    public boolean setLibId(int _nLibId) throws WCMException {
        return setProperty("LIBID", _nLibId);
    }

    /**
     * 检查是否有效：新建时检查是否设置了所属图库Id，更新时检查属性是否有更改
     */
    public boolean isValid() throws WCMException {
        // A new watermark needs a non-zero library id (error 1106). An existing one must have
        // changed properties (error 1107).
        if (isAddMode()) {
			if (getLibId() == 0) {
			    throw new WCMException(1106, I18NMessage.get(Watermark.class,"Watermark.label1","水印所属图库Id没有设置"));
			}	
        } else if (!isModified()) {
			throw new WCMException(1107, I18NMessage.get(Watermark.class,"Watermark.label2","对象属性没有更改(Watermark.isValid)"));
		}
        return true;
    }

    /**
     * 如果水印为新建方式且有修改，则创建该水印的数据对象
     * 
     * @param _currUser
     *            调用该功能的用户
     * @exception WCMException
     *                如果创建水印时存在异常
     */
    public void insert(User _currUser) throws WCMException {
        // Insert does nothing unless the object is new and has pending changes.
        if (!isAddMode())
            return;
		if (!isModified()) return;
        super.insert(_currUser);
    }

    /**
     * 根据Id获取水印对象
     */
    public static final Watermark findById(int _nId) throws WCMException {
        // Ids of 0 or below return null without a lookup.
        if (_nId <= 0)
            return null;
        return (Watermark) BaseObj.findById(Watermark.class, _nId);
    }

    public static final Watermark createNewInstance() throws WCMException {
        return (Watermark) BaseObj.createNewInstance(Watermark.class);
    }

    /**
     * @exception WCMException
     */
    public static final Watermark findByKey(Object _oKey) throws WCMException {
        return (Watermark) BaseObj.findByKey(Watermark.class, _oKey);
    }

    /**
     * 保存Watermark对象： 如果没有id则认为是新增，如果有id认为是更新
     * 如果是W0中的文件，不移动文件 如果是非W0的路径，则将文件移动到W0目录下
     * 
     * @param _currUser
     *            调用该功能的用户
     * @exception WCMException
     *                如果保存水印时存在异常
     */
    public void save(User _currUser) throws WCMException {
        String strWMPicture = getWMPicture();
        String strNewPicture = getNewPropertyAsString("WMPICTURE");
        FilesMan oFilesMan = FilesMan.getFilesMan();
        //如果传入的参数为新建水印，那么应该删除旧的水印文件
        if (null != strNewPicture && strNewPicture.length() > 0
                && isChangeProperty("WMPICTURE")) {
            oFilesMan.deleteFile(strWMPicture);
            strWMPicture = strNewPicture;
        }
        //如果是外部路径
        if (!FilesMan.isValidFile(strWMPicture, "W0")) {
            strWMPicture = oFilesMan.moveWCMFile(strWMPicture,
                    "W0", true);
            strWMPicture =  CMyFile.extractFileName(strWMPicture);
            setWMPicture(strWMPicture);
        }
        // New objects go through insert, which also skips the write when nothing changed.
        if (isAddMode())
            insert(_currUser);
        else
            update(_currUser);
    }

    public String toString() {
        // With IS_ENGVERSION set, only the name is returned, without the id suffix.
        if (IS_ENGVERSION)
            return getWMName();
        return getWMName() + I18NMessage.get(Watermark.class,"Watermark.label3","[水印-") + getId() + "]";
    }
    
    public int delete(User _currUser) throws WCMException 
    {
        int nRet = super.delete(_currUser);
        // 异步删除水印图片文件
        final String fn = getWMPicture();
        new Thread(){
            public void run(){
                // The file is deleted on a separate thread, and any exception there is discarded.
                // The returned count reflects only the record removal.
                try { FilesMan.getFilesMan().deleteFile(fn); } catch(Exception e){}
            }
        }.start();
        return nRet;
    }
}
