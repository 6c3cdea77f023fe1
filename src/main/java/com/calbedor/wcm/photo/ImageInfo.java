/*
 * Mutable holder for the settings needed to store one picture in the image library. These are its
 * kind ids, its file names, an optional conversion type and watermark placement. A zero id marks a
 * new picture.
 */
package com.calbedor.wcm.photo;

import com.calbedor.infra.util.CMyFile;

/**
 * 该类用于记录图片存储于图片库时候所需要的一些信息，通过该信息，可以根据需要生成各种形态的图片信息。
 * 
 */
public class ImageInfo implements Cloneable {
    private int m_nImageKindId = 0; // 该图片所属的类型Id

    /**
     * May be null when the picture belongs to no other kinds.
     */
    private int[] m_pOtherImageKinedId = null; // 其它所属类型的Id

    private String m_sImageFileName = null; // 图片名称

    private String m_sSrcFileName = null; // 原图片的文件名称

    private String m_sConvertToImageType = null; // 图片所需要转换到的另外一种图片形式

    /**
     * Defaults to true, so a watermark is applied unless a caller turns it off.
     */
    private boolean m_bAddMark = true; // 是否需要加入图片标记

    private String m_sMarkImageFile = null; // 标记图片的文件

    /**
     * Stored and returned as the same array reference, so changes by the caller are visible here.
     */
    private int[] m_pMarkPos = null; // 需要添加标记的位置信息

    private int m_nId = 0; // 图片Id，为0表示新增

    private String m_sImageTitle = null; // 图片标题，如果没有图片标题，则默认使用图片原始文件名称

    /**
     * 获取图片标题
     * 
     * @return 图片标题
     */
    public String getImageTitle() {
        if (m_sImageTitle == null) {
            String sFileName = CMyFile.extractFileName(getSrcFileName(), null);
            return CMyFile.excludeFileExt(sFileName);
        }
        return m_sImageTitle;
    }

    /**
     * 设置图片标题
     * 
     * @param imageTitle 图片标题
     */
    public void setImageTitle(String imageTitle) {
        m_sImageTitle = imageTitle;
    }

    public boolean isAddMark() {
        return m_bAddMark;
    }

    public void setAddMark(boolean addMark) {
        m_bAddMark = addMark;
    }

    public int getId() {
        return m_nId;
    }

    public void setId(int id) {
        m_nId = id;
    }

    public int getImageKindId() {
        return m_nImageKindId;
    }

    public void setImageKindId(int imageKindId) {
        this.m_nImageKindId = imageKindId;
    }

    public int[] getMarkPos() {
        return m_pMarkPos;
    }

    public void setMarkPos(int[] markPos) {
        m_pMarkPos = markPos;
    }

    public int[] getOtherImageKinedId() {
        return m_pOtherImageKinedId;
    }

    public void setOtherImageKinedId(int[] otherImageKinedId) {
        this.m_pOtherImageKinedId = otherImageKinedId;
    }

    public String getConvertToImageType() {
        return m_sConvertToImageType;
    }

    public void setConvertToImageType(String convertToImageType) {
        m_sConvertToImageType = convertToImageType;
    }

    public String getImageFileName() {
        return m_sImageFileName;
    }

    public void setImageFileName(String imageFileName) {
        m_sImageFileName = imageFileName;
    }

    public String getMarkImageFile() {
        return m_sMarkImageFile;
    }

    public void setMarkImageFile(String markImageFile) {
        m_sMarkImageFile = markImageFile;
    }

    public String getSrcFileName() {
        return m_sSrcFileName;
    }

    public void setSrcFileName(String srcFileName) {
        m_sSrcFileName = srcFileName;
    }

    public boolean isAddMode() {
        // True while the id is still 0, that is before the picture has been assigned an id.
        return m_nId == 0;
    }

    /**
     * Object.clone is shallow, so the copy shares the kind-id and mark-position arrays with the
     * original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
