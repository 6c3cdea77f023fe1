/*
 * Contract for stamping a watermark image onto a stored picture.
 */
package com.calbedor.gov.editorcenter.image;

public interface IGovImageMgr
{
    public String addWatermark(String fileName,String waterMarkFileName, int[] pos, int alphaNum) throws Exception;
    
}
