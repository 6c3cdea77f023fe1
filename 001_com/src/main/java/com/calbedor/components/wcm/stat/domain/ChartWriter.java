/*
 * Renders a JFreeChart as a JPEG image, either to a file path or to a stream the caller supplies.
 * The path overloads open a stream through FileService and pass it on, so every overload ends in
 * the stream writer. That writer takes the image size from the given style, or from the shared
 * default style, and closes the stream when it finishes.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.store.FileService;

import java.io.OutputStream;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * <p>
 * Title: 主题（图表）构造与输出类
 * </p>
 */
public class ChartWriter
{

    public static void generateChart(String _sFilepath, JFreeChart oChart)
            throws CMyException
    {
        // A null style means the stream writer falls back to ChartStyle.getDefaultStyle, which is
        // 300 by 250.
        generateChart(_sFilepath, oChart, null);
    }

    /**
     * <p>
     * 将图表输出到指定文件当中.
     * </p>
     * 
     * @param _sFilepath
     *            String
     * @param oChart
     *            JFreeChart
     * @param _oStyle
     *            ChartStyle
     * @exception CMyException
     */
    public static void generateChart(String _sFilepath, JFreeChart oChart,
            ChartStyle _oStyle) throws CMyException
    {
        OutputStream fos = null;
        try
        {
            // Only opening the stream is guarded here; any failure is reported as a file-not-found
            // message that includes the path.
            fos = new FileService(_sFilepath).getOutputStream();
        }
        catch (Exception ex)
        {
            throw new CMyException(I18NMessage.get(
					ChartWriter.class,
					"ChartWriter.label1",
            "文件[")
                    + _sFilepath
                    + I18NMessage.get(
					ChartWriter.class,
					"ChartWriter.label2",
            "]没有找到！"), ex);
        }

        generateChart(fos, oChart, _oStyle);
    }

    public static void generateChart(OutputStream _os, JFreeChart oChart)
            throws CMyException
    {
        generateChart(_os, oChart, null);
    }

    /**
     * <p>
     * 将图表输出到指定流当中.
     * </p>
     * 
     * @param _os
     *            OutputStream
     * @param oChart
     *            JFreeChart
     * @param _oStyle
     *            ChartStyle
     * @exception CMyException
     */
    public static void generateChart(OutputStream _os, JFreeChart oChart,
            ChartStyle _oStyle) throws CMyException
    {
        OutputStream os = null;
        
        // Only the style's width and height are read below.
        if (_oStyle == null) 
        	_oStyle=  ChartStyle.getDefaultStyle();

        try
        {
            os = _os;
            // Writes a JPEG at quality 1.0 and passes no rendering info.
            ChartUtilities.writeChartAsJPEG(_os, 1.0f, oChart, _oStyle.getChartWidth(),
                                _oStyle.getChartHeight(), 
                                null//没有用到缓存(RenderingInfo)
                                );
        }
        catch (Exception ex)
        {
            throw new CMyException(I18NMessage.get(
					ChartWriter.class,
					"ChartWriter.label3",
            "输出图表时出错!"), ex);
        }
        finally
        {
            // The stream is closed here whether or not writing succeeded, so a caller's stream
            // cannot be reused after this call. os is null only when the caller passed a null
            // stream.
            if (os == null)
                return;

            try
            {
                os.close();
            }
            catch (Exception ex1)
            {
                // A failed close is only printed, so a write error thrown earlier is still the
                // exception the caller sees.
                ex1.printStackTrace();
            }
        }
    }

}
