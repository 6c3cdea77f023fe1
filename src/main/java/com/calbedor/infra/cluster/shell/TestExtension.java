/*
 * Test extension that the console registers under a chosen GUID. Each incoming call first sleeps
 * for `holdExtensionMessage` seconds if that is positive. In debug mode it then prints the caller
 * and arguments. Otherwise it counts calls and prints the elapsed time for each run of 100.
 */
package com.calbedor.infra.cluster.shell;

import com.calbedor.infra.cluster.Extension;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.util.AtomicInteger;

import java.util.Arrays;

class TestExtension implements Extension 
{
	private String id;
	
	/**
	 * Shared with `DebugExt`, which overwrites it on each toggle.
	 */
	static boolean debug = true;
	
	private static final AtomicInteger COUNTER = new AtomicInteger(0);
	
	public TestExtension(String id) 
	{
		this.id = id;
	}
	
	/**
	 * 返回扩展GUID
	 * 
	 * @return  全局唯一ID
	 */
	
	public String getExtensionId() 
	{
		return id;
	}

	private long start = 0;
	
	/**
	 * 当有该扩展消息时通知该方法
	 * 
	 * @param args 附带的传递参数信息，可能为空
	 * @param caller 扩展调用者的集群信息
	 * @return 无需返回信息，返回null
	 */
	public Object callByCluster(Object args, Member caller) 
	{
		if (ClusterConsole.holdExtensionMessage > 0) 
		{
			try 
			{
				Thread.sleep(ClusterConsole.holdExtensionMessage * 1000);
			} 
			catch (Exception e) 
			{						
			}
		}
		if (debug) 
		{
			System.out.println("Ext:" + getExtensionId() + " call by:" + caller + " with:" + args);
			// Array arguments are printed a second time element by element, since an array's own
			// `toString` shows no contents.
			if (args instanceof Object[]) {
				System.out.println(Arrays.asList((Object[]) args));
			}
		} 
		else 
		{
			// A count of 1 records the start time, and a count of 100 prints the elapsed ms and
			// resets to 0, so each report spans calls 1 through 100 of a batch.
			int count = COUNTER.incrementAndGet();
			if (count == 1) {
				synchronized (COUNTER) 
				{
					start = System.currentTimeMillis();
				}
			} else if (count == 100) {
				System.out.println("timeused: " + (System.currentTimeMillis() - start));				
				COUNTER.set(0);				
			}
		}
		// No result is returned to the caller.
		return null;
	}
}
