/*
 * Copies source files that contain Chinese characters from one folder tree into a mirrored tree
 * under a target folder, optionally limited to names ending with a given suffix. main picks the
 * three-argument walker when a suffix is supplied. Both walkers recurse into subfolders, building
 * each destination path from the target folder plus the entry name. Each file goes to handleFile,
 * which detects its charset, reads it, and writes it out only when a Chinese character appears.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.io.FileFilter;

public class ChineseFinder {
	public static void main(String[] args) throws CMyException {
		// args[0] is the source folder and args[1] the target; a third argument restricts matched
		// files to that name suffix.
		if(args.length>=3) handleFolder(args[0],args[1],args[2]);
		else			handleFolder(args[0],args[1]);
	}

	public static void handleFolder(String fromPath, String toPath) throws CMyException {
		
		File f = new File(fromPath);
		File[] files = f.listFiles();
		for(int i=0; i<files.length; i++){
			String sPath = files[i].getAbsolutePath();
			String sName = files[i].getName();
			String dPath = toPath + File.separator + sName;
			if(files[i].isDirectory()){
				handleFolder(sPath, dPath);
			}else{
				handleFile(sPath, dPath);
			}
		}
	}
	
	public static void handleFolder(String fromPath, String toPath, final String sFileExt) throws CMyException {
		
		File f = new File(fromPath);
		File[] files = f.listFiles(new FileFilter(){
			public boolean accept(File file) {
				// Directories pass regardless of suffix so recursion still reaches deeper files;
				// endsWith is case-sensitive, so ".JAVA" does not match ".java".
				return file.isDirectory() || file.getName().endsWith(sFileExt);
			}});
		for(int i=0; i<files.length; i++){
			String sPath = files[i].getAbsolutePath();
			String sName = files[i].getName();
			String dPath = toPath + File.separator + sName;
			if(files[i].isDirectory()){
				handleFolder(sPath, dPath, sFileExt);
			}else{
				handleFile(sPath, dPath);
			}
		}
	}
	
	public static void handleFile(String sFile, String dFile) throws CMyException{
		// The detected charset is used both to read and to write, so the copy keeps the source's
		// encoding as far as detection is right.
		String sCharset = CharsetDetector.detect(sFile);
		String sFileContent = CMyFile.readFile(sFile,sCharset);
		if(CMyString.isContainChineseChar(sFileContent))
			CMyFile.writeFile(dFile, sFileContent, sCharset);
	}
	
	
	
}
