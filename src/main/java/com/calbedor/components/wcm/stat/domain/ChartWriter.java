/*
 * Writes a JFreeChart as a JPEG image to a file or an output stream. The file overloads open a
 * FileOutputStream and delegate to the stream overloads. The two-argument forms pass a null style,
 * which becomes ChartStyle's shared default size. The stream overload closes any non-null stream
 * it was given, even after a failure, so callers cannot use the stream afterwards.
 */
package com.calbedor.components.wcm.stat.domain;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * 将图表的类型转化为文件并输出的类.
 */
public class ChartWriter {
	/**
	 * 以默认的样式将图表输出到指定的文件.
	 * @param fileName String
	 * @param chart JFreeChart
	 * @throws CMyException
	 */
	public static void generateChart(String fileName, JFreeChart chart)
	  throws CMyException {
      generateChart(fileName, chart, null);
    }

	/**
	 * 将图表类型输出到指定的文件.
	 * @param fileName String
	 * @param chart JFreeChart
	 * @param oStyle ChartStyle
	 * @throws CMyException
	 */
    public static void generateChart(String fileName, JFreeChart chart, ChartStyle oStyle)
      throws CMyException {
      FileOutputStream oFilestream = null;
      try {
          // A path that cannot be opened raises FileNotFoundException, which is rethrown as
          // CMyException with the file name in the message.
          oFilestream = new FileOutputStream(fileName);
      }
      catch (FileNotFoundException fnfe) {
          throw new CMyException(I18NMessage.get(ChartWriter.class
          		, "ChartWriter.label1", "文件[") + fileName
          		+ I18NMessage.get(ChartWriter.class
          			, "ChartWriter.label2", "]没有找到！"), fnfe);
      }

      generateChart(oFilestream, chart, oStyle);
    }

    /**
     * 将图表类型输出到指定的流.
     * @param fileStream OutputStream
     * @param chart JFreeChart
     * @throws CMyException
     */
    public static void generateChart(OutputStream fileStream, JFreeChart chart)
	  throws CMyException {
	    generateChart(fileStream, chart, null);
	}

    /**
     * 将图表类型转化为文件并输出.
     * @param fileStream OutputStream
     * @param chart JFreeChart
     * @param oStyle ChartStyle
     * @throws CMyException
     */
    public static void generateChart(OutputStream fileStream, JFreeChart chart, ChartStyle oStyle)
      throws CMyException {

        if ( oStyle == null )
          oStyle = ChartStyle.getDefaultStyle();

        OutputStream oFilestream = null;
        try {
            oFilestream = fileStream;
            // The output is always JPEG at quality 1.0, whatever the style's file extension. Width
            // and height come from the style.
            ChartUtilities.writeChartAsJPEG(oFilestream, 1.0F
                , chart, oStyle.getChartWidth(), oStyle.getChartHeight(), null);
        }
        catch(Exception e) {
            throw new CMyException(I18NMessage.get(ChartWriter.class
            , "ChartWriter.label3", "输出图表时出错!"), e);
        }
        finally {
            if ( oFilestream != null ) {
                try {
                    // Close errors are printed and swallowed so they do not replace an exception
                    // from the write.
                    oFilestream.close();
                }
                catch(Exception ioe) {
                	ioe.printStackTrace();
                }
            }
        }
    }

}
