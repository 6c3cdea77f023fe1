/*
 * Drains IndexField items from a queue shared with Producer threads, turns each into a Lucene
 * document through IndexUtil and adds it to the shared IndexWriter, then commits once the queue
 * has stayed empty for three seconds. Callers can read how many items were taken and whether the
 * loop is still going.
 */
package com.calbedor.index;

import com.calbedor.index.util.IndexUtil;
import com.calbedor.index.vo.IndexField;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;

/**
 * 消费者线程负责写索引
 */
public class Consumer implements Runnable {
	private BlockingQueue<IndexField> queue = null;
	private IndexWriter writer = null; // 索引写对象
	private int dealNum = 0; 
	private boolean isRunning = true;
	private boolean isMerged = false;
	
	private static Logger m_oLogger = Logger.getLogger(Consumer.class);

	public Consumer(BlockingQueue<IndexField> q, IndexWriter writer) {
		this.queue = q;
		this.writer = writer;
		isRunning = true;
	}

	@Override
	public void run() {
		try {
			while (isRunning) {
				// 队列3秒内没有数据则结束
				IndexField indexField = queue.poll(3, TimeUnit.SECONDS);
				// A null from poll means three seconds passed with nothing queued; this is the
				// only normal exit, and it leads to the commit after the loop.
				if (indexField == null) {
					m_oLogger.info("indexField == null");
					isRunning = false;
					break;
				}
				// Counted before indexing, so items whose conversion or add fails are included in
				// the total.
				dealNum++;
				try {
					Document doc = IndexUtil.field2Doc(indexField);
					writer.addDocument(doc);
				} catch (Exception e) {
					m_oLogger.error("索引单条数据失败，跳过", e);
				}
			}
			writer.commit();
		} catch (InterruptedException e) {
			// Interruption while waiting ends the thread without committing, so documents added so
			// far stay uncommitted in the writer until a later commit.
			isRunning = false;
			m_oLogger.info("InterruptedException" + e);
		} catch (Exception e) {
			// Any other failure, such as a failed commit, gets one more commit attempt, and then
			// the thread's interrupt flag is set.
			m_oLogger.info("异常抛出");
			e.printStackTrace();
			isRunning = false;
			try {
				writer.commit();
			} catch (CorruptIndexException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			Thread.currentThread().interrupt();
		}
	}

	public int getDealNum() {
		return dealNum;
	}
	
	public boolean getIsRunning(){
		return this.isRunning;
	}

	public boolean isMerged() {
		return isMerged;
	}

	/**
	 * run never reads or writes this flag; it is only set and read from outside.
	 */
	public void setMerged(boolean isMerged) {
		this.isMerged = isMerged;
	}
	
}
