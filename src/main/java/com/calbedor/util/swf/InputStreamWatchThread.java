/*
 * Reads a child process's standard output on its own thread and discards each line, so the process
 * is not held up by unread output while another thread waits for it. The owner starts this thread
 * after creating the process and calls setOver(true) once the process has exited; the loop then
 * ends and the reader is closed.
 */
package com.calbedor.util.swf;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * 读取转换进程控制台输出的线程<br>
 * 
 * 用于在执行swftools转化过程中，持续读取进程的标准输出流
 */
public class InputStreamWatchThread extends Thread
{
	/**
	 * 当前的制作的Process
	 */
	private Process process = null;
	private volatile boolean over = false;
	private Logger logger = Logger.getLogger(getClass()); 
	
	public InputStreamWatchThread(Process process){
		this.process = process;
		over = false;
	}
	
	public void run(){
		try{
			String line = null;
			if (process == null){
				logger.info("process为null，无法处理文件转换");
				return ;
			}
			BufferedReader bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The inner loop reads up to end of stream, and the outer loop repeats it until
			// setOver(true) is called.
			while (process!=null && !over){
				while ((line = bReader.readLine()) != null){
				}
			}
			logger.info("文件转换处理完成");	
			if (bReader!=null){
				bReader.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.info("发生异常"+e.getMessage());
		}
	}
	public void setOver(boolean b){
		over = b;
	}
}
