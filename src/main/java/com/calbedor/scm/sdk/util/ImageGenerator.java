/*
 * Renders an HTML string into an image by painting a JEditorPane onto a BufferedImage of the
 * configured size, 500 by 4000 by default. It can then crop trailing background rows and write the
 * result to sImageDir/sImageName.sExtendSuffix with ImageIO. Calls must come in order: setHtml or
 * setHtmlByPath, then CreateImage, then optionally cutImage, and then SaveImage or getImage.
 * cutImage and SaveImage use image and need CreateImage first.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;

import org.apache.log4j.Logger;

/**
 * 将HTML内容渲染成图片并写入图片文件
 */
public class ImageGenerator {
    private static Logger         m_logger        = Logger.getLogger(ImageGenerator.class);

    private int                   nWidth          = 500;                                   // 默认的图片屏幕宽度
    private int                   nHeight         = 4000;                                  // 默认的图片屏幕高度

    private String                sExtendSuffix   = "png";                                 // 文件扩展名
    private String                sImageDir       = "./image";                             // 输出目录
    private String                sImageName      = "htmltoimage";                         // 图片文件名

    /**
     * Null until CreateImage runs; cutImage replaces it with a cropped view.
     */
    private BufferedImage         image;

    private String                sHtml;

    public int getWidth() {
        return nWidth;
    }

    public void setWidth(int nWidth) {
        this.nWidth = nWidth;
    }

    public void setHeight(int nHeight) {
        this.nHeight = nHeight;
    }

    public String getExtendSuffix() {
        return sExtendSuffix;
    }

    public void setExtendSuffix(String sExtendSuffix) {
        this.sExtendSuffix = sExtendSuffix;
    }

    public String getImageDir() {
        return sImageDir;
    }

    public void setImageDir(String sImageDir) {
        this.sImageDir = sImageDir;
    }

    public String getImageName() {
        return sImageName;
    }

    public void setImageName(String sImageName) {
        this.sImageName = sImageName;
    }

    /**
     * Splits on literal dots: "chart.png" gives chart and png, "a.b.png" gives a and b, and a name
     * without a dot throws ArrayIndexOutOfBoundsException.
     */
    public void setImageNameAndSuffix(String sFileName) {
        String[] sStrings = sFileName.split("\\.");
        sImageName = sStrings[0];
        sExtendSuffix = sStrings[1];
    }

    public BufferedImage getImage() {
        // Logs an error and returns null if CreateImage has not run.
        if (image == null) {
            m_logger.error("图片还没有生成，请先使用CreateImage（）函数生成图片");
            return image;
        }

        return image;
    }

    public String getHtml() {
        return sHtml;
    }

    public void setHtml(String html) throws Exception {
        try {
            sHtml = html;
        } catch (Exception e) {
            m_logger.error("格式化html时出现了错误", e);
            throw e;
        }
    }

    public void setHtmlByPath(String sPath) throws Exception {
        // The one-argument form reads the file as utf-8.
        setHtmlByPath(sPath, "utf-8");
    }

    public void setHtmlByPath(String sPath, String sCharsetName)
                             throws Exception {
        String html = CMyFile.readFile(sPath, sCharsetName);
        setHtml(html);
    }

    /**
     * 裁剪背景
     */
    public void cutImage() {
        int nLineWidth = image.getWidth(), nLineHeight = image.getHeight(), nCutHeight = 0;
        int nBackLineRGB = image.getRGB(nLineWidth - 1, nLineHeight - 1);// 以右下角像素的颜色值作为背景的颜色值
        // Rows are scanned bottom up, and the first row holding any non-background pixel sets
        // nCutHeight to its index. If no such row exists, or that row is row 0, nCutHeight stays 0
        // and the crop keeps 20 rows.
        for (int i = image.getHeight() - 1; i >= 0; i--) {// 从最后一行开始往上扫描
            for (int j = image.getWidth() - 1; j >= 0; j--) {// 从右到左
                int nCurrentLineRGB = image.getRGB(j, i);// 获得当前的像素点的颜色值
                if (nCurrentLineRGB != nBackLineRGB) {// 判断当前的RGB颜色值不等于背景的颜色值，也就意味着是一个字符被扫描到了
                    nCutHeight = i;
                    break;
                }
            }
            if (nCutHeight != 0) {
                break;
            }
        }
        // Example with height 4000: content ending on row 300 crops to 320 rows, and content
        // ending on row 3990 keeps all 4000.
        if (nCutHeight + 20 > nLineHeight)
            nCutHeight = nLineHeight;// 判断当前的图片高度有没有超过最高的高度，如果超过了，就设定为图片最高的高度
        else
            nCutHeight += 20;// 如果没超过，就需要在图片的高度上添加20，这样就可以保证字符与底部之间有20的高度

        // The width passed is one less than the image width, so the rightmost column is dropped.
        image = image.getSubimage(0, 0, image.getWidth() - 1, nCutHeight);// 进行裁剪

    }

    /**
     * 将 image 写入图片文件
     */
    public void SaveImage() throws IOException {
        // 创建目录
        File dir = new File(sImageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 将图片文件写入指定目录
        File imgFile = new File(sImageDir, sImageName + "." + sExtendSuffix);

        // The suffix also serves as the ImageIO format name.
        ImageIO.write(image, sExtendSuffix, imgFile);
    }

    public void CreateImage() throws Exception {
        try {
            // Each call builds a new canvas, replacing any earlier image.
            image = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
            JEditorPane editorPane = new JEditorPane();
            editorPane.setEditable(false); // 不可编辑
            editorPane.setEditorKitForContentType("text/html", new SynchronousHTMLEditorKit());

            editorPane.setContentType("text/html");
            editorPane.setText(sHtml);

            Graphics2D g = image.createGraphics();
            // The pane is sized to the canvas before printing, so its HTML is laid out at the
            // image width.
            editorPane.setSize(nWidth, nHeight);// 设定图片的大小屏幕
            editorPane.print(g);
        } catch (Exception e) {
            // Any failure while rendering is rethrown as a WCMException.
            throw new WCMException("生成图片出错", e);
        }
    }
}
