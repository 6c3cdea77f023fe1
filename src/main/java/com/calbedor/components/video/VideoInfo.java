/*
 * Holds video state built by VideoDocUtil.buildVideoInfo. The fields are package-private, so they
 * are set only by code in this package.
 */
package com.calbedor.components.video;

public class VideoInfo {

	String token;
	boolean converted;
	boolean convertFailed;
	String thumbName;
	String duration;
	String creationType;
	
	
	/**
	 * True only when the video neither failed nor finished converting.
	 */
	public boolean isConverting() {
		if (convertFailed) {
			return false;
		}
		if (converted) {
			return false;
		}
		return true;
	} 
	
	public boolean isConverted() {
		return converted;
	}

	public String getCreationType() {
		return creationType;
	}

	public String getDuration() {
		return duration;
	}

	public String getThumbName() {
		return thumbName;
	}

	public String getToken() {
		return token;
	}

 
	public boolean isConvertFailed() {
		return convertFailed;
	}
 

}
