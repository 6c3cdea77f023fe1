/*
 * Reads rows from the database in DOCID batches and puts them on a blocking queue that Consumer
 * threads drain. Each producer covers an inclusive DOCID range [startRange, endRange], appending a
 * range filter to the SQL configured in LuceneContext and turning each row into an IndexField
 * through IndexUtil. It stops after its last batch or at its first failing batch.
 */
package com.calbedor.index;

import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.index.util.IndexUtil;
import com.calbedor.index.vo.IndexField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * 生产者线程。将数据从数据库里取出，放入队列中
 */
public class Producer implements Runnable {
	
	/**
	 * Volatile so a stop from another thread is seen by the loop; run also calls stop itself after
	 * one pass, so the outer loop runs at most once.
	 */
	private volatile boolean isRunning = true; // 是否正在运行
	private BlockingQueue<IndexField> queue; // 阻塞队列
	private int startRange;
	private int endRange;
	/**
	 * Batch width, shared by every producer because it is static.
	 */
	private static int interval = 3000; //每次从数据库读取的条数
	
	private static Logger m_oLogger = Logger.getLogger(Producer.class);
	
	public Producer(BlockingQueue<IndexField> q,int startRange,int endRange) {
		this.queue = q;
		this.startRange = startRange;
		this.endRange = endRange;
	}

	@Override
	public void run() {
		
		m_oLogger.debug("启动生产者线程:" + Thread.currentThread().getName());
		try {
			while (isRunning) {
				// The configured SQL must already contain a WHERE clause, since the DOCID range is
				// appended with AND.
				String sql = LuceneContext.getInstance().getIndexConfig().getSql()+" AND WCMDOCUMENT.DOCID >= ? and WCMDOCUMENT.DOCID <= ?";
				// 按DOCID区间分批读取
				int times = (endRange-startRange)/interval+1;
				for (int i = 0; i < times; i++) {
					DebugTimer timer = new DebugTimer();
					timer.start();
					// Both bounds are inclusive, so each batch starts one past the previous end.
					// With startRange 0 and endRange 10000, times is 4 and the batches are 0-3000,
					// 3001-6001, 6002-9002 and 9003-10000, with the last end clamped to endRange;
					// with a single batch the end is always endRange.
					int tempStart = startRange+interval*i+i;
					int tempEnd = tempStart+interval;
					if(times !=1 && tempEnd <=endRange){
						tempEnd=tempEnd;
					}else{
						tempEnd=endRange;
					}
					
					Connection connection = null;
					PreparedStatement pstm = null;
					ResultSet result = null;
					ResultSetMetaData metadata = null; //用于解析ResultSet的结构信息
					try {
						connection = DBManager.getDBManager().getConnection();
						pstm = connection.prepareStatement(sql);
						pstm.setInt(1, tempStart);
						pstm.setInt(2, tempEnd);
						result = pstm.executeQuery();	
						while (result.next()) {
							if (metadata == null) {
								metadata = result.getMetaData();
							}
							IndexField indexField = IndexUtil.readData(result,metadata);
							// put blocks while the queue is full, which holds back reading until
							// consumers catch up.
							queue.put(indexField); // 将数据加入队列末尾
						}
						result.close();
						
						timer.stop();						
					} catch (SQLException e) {
						// A failure in any batch ends the whole producer: the wrapped WCMException
						// skips the remaining batches and is only logged by the outer catch.
						throw new WCMException(
								40,
								"" + 
								I18NMessage.get(ViewDocuments.class,
									"ViewDocuments.label2","预先读入小数据发生数据库异常（")			
								+ getClass().getName()
								+ ".refresh)：\n", e);
					} catch (Exception e) {
						throw new WCMException(0, I18NMessage
								.get(ViewDocuments.class,
										"ViewDocuments.label3",
										"刷新集合数据时失败（")
								+ getClass().getName() + ".refresh)", e);

					} finally {
						try {
							if (pstm != null) {
								pstm.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The connection goes back to the pool after every batch, whether it
						// succeeded or failed.
						if (connection != null)
							DBManager.getDBManager().freeConnection(connection);
					}
				}
				m_oLogger.debug("生产者线程:" + Thread.currentThread().getName()+"读取数据完毕，停止读取");
				stop();
			}
		} catch (WCMException e) {
			e.printStackTrace();
			m_oLogger.debug("出现异常:"+e);
		}
	}

	public void stop() {
		isRunning = false;
	}

}
