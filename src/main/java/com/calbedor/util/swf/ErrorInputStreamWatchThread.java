package com.calbedor.util.swf;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * 读取转换进程错误输出的线程<br>
 * 
 * 用于在执行swftools转化过程中，持续读取进程的错误输出流（写入日志），避免进程因管道写满而阻塞
 */
public class ErrorInputStreamWatchThread extends Thread
{
	/**
	 * 当前的制作的Process
	 */
	private Process process = null;
	private volatile boolean over = false;
	private Logger logger = Logger.getLogger(ErrorInputStreamWatchThread.class);

	public ErrorInputStreamWatchThread(Process process){
		this.process = process;
		over = false;
		// Daemon, so this reader never keeps the JVM alive.
		setDaemon(true);
	}

	public void run(){
		if (process == null){
			logger.info("process为null，无法处理文件转换");
			return ;
		}
		BufferedReader bReader = null;
		try{
			bReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String line = null;
			// Reads until the process closes its error stream (it ends) or setOver(true) is called.
			while (!over && (line = bReader.readLine()) != null){
				logger.warn(line);
			}
		}catch(Exception e){
			logger.info("发生异常"+e.getMessage(), e);
		}finally{
			if (bReader != null){
				try{
					bReader.close();
				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * Checked only between lines. A readLine that is blocked is not interrupted by this.
	 */
	public void setOver(boolean b){
		over = b;
	}
}
