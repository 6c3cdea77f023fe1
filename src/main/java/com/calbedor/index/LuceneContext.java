/*
 * Holds one lazily built, process-wide Lucene setup in static fields. The first getInstance call
 * parses lucene.xml from the classpath into an IndexConfig: the index path, optional relation and
 * where text, tables with their field flags, and a sort. init then opens the index directory, an
 * mmseg4j ComplexAnalyzer whose dictionary comes from the classpath data folder, the main
 * IndexWriter, an NRTManager with its SearcherManager, and a daemon reopen thread. Searches pair
 * getSearcher with releaseSearcher, and commitIndex commits and merges the main writer. A separate
 * set of temp writers over numbered subfolders is built on first request.
 */
package com.calbedor.index;

import com.chenlb.mmseg4j.analysis.ComplexAnalyzer;
import com.calbedor.index.config.IndexConfig;
import com.calbedor.index.config.TableDesc;
import com.calbedor.index.config.TableFieldDesc;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NRTManager;
import org.apache.lucene.search.NRTManagerReopenThread;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SearcherWarmer;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class LuceneContext {
	private static LuceneContext instance = null;
	/**
	 * Writer, analyzer, version and search managers are static and built once by init, so every
	 * caller shares them.
	 */
	private static IndexWriter writer = null;
	private static Analyzer analyzer;
	private static Version version;
	private static NRTManager nrtMgr;
	private static SearcherManager mgr;
	private static Directory directory = null;
	/**
	 * The temp directories and writers are built lazily by getTempIndexWriters and are independent
	 * of the main writer.
	 */
	private static Directory[] tempDirectory = null;
	private static IndexWriter[] tempWriter = null;
	/**
	 * Number of temp index slots, 10 by default; it is read whenever the temp arrays are built.
	 */
	private static int tempIndexNum = 10;
	private static IndexConfig indexConfig = null;
	private static Logger m_oLogger = Logger.getLogger(LuceneContext.class);

	private LuceneContext() throws WCMException {
		// 加载xml文件
		loadXml();
	}

	// 加载lucene.xml
	private static void loadXml() throws WCMException {

		// lucene.xml must be on the classpath.
		String path = LuceneContext.class.getClassLoader().getResource(
				"lucene.xml").getPath();
		m_oLogger.info("加载配置文件" + path);
		SAXReader saxReader = new SAXReader();
		try {
			indexConfig = new IndexConfig();
			Document document = saxReader.read(path);
			Element rootE = document.getRootElement();
			// The //indexPath expression searches the whole document, not only direct children;
			// indexPath is the only required setting.
			Node indexPath = rootE.selectSingleNode("//indexPath");
			if (indexPath == null) {
				throw new WCMException("没有配置indexPath索引库位置");
			}

			indexConfig.setIndexPath(indexPath.getText());
			Node relationNode = rootE.selectSingleNode("//relation");
			if (relationNode!=null) {
				indexConfig.setRelative(relationNode.getText());
			}
			Node whereNode = rootE.selectSingleNode("//where");
			if (whereNode!=null) {
				indexConfig.setWhere(whereNode.getText());
			}

			// 得到所有表结点
			List tables = rootE.selectNodes("tables/table");
			List<TableDesc> tableDescList = new ArrayList<TableDesc>();
			// 遍历所有表结点
			for (int i = 0; i < tables.size(); i++) {
				Sort sortFile = null;
				TableDesc tableDesc = new TableDesc();
				List<TableFieldDesc> fieldDescList = new ArrayList<TableFieldDesc>();
				Element element = (Element) tables.get(i);
				tableDesc.setTableName(element.attributeValue("name"));
				// 在table这一级别下再选择field这一级别
				List fields = element.selectNodes("field");
				for (int j = 0; j < fields.size(); j++) {
					Element fieldE = (Element) fields.get(j);
					TableFieldDesc tableFieldDesc = new TableFieldDesc();
					String name = fieldE.attributeValue("name");
					String index = fieldE.attributeValue("index");
					String store = fieldE.attributeValue("store");
					String analyzed = fieldE.attributeValue("analyzed");
					String type = fieldE.attributeValue("type");
					// Every field element must carry a key attribute, since it is upper-cased with
					// no null check; the upper-cased key is the name that is stored and sorted on.
					String keyField = fieldE.attributeValue("key").toUpperCase();
					String occur = fieldE.attributeValue("occur");
					String start = fieldE.attributeValue("start");
					String end = fieldE.attributeValue("end");
					String interval = fieldE.attributeValue("interval");
					String quickQuery = fieldE.attributeValue("quickQuery");
					String sort = fieldE.attributeValue("sort");
					// A non-empty sort attribute builds a single-field Sort on the key, and only
					// an exact lowercase desc reverses it. The type picks the sort kind: int gives
					// INT, date or long gives LONG, and anything else gives STRING. setSortFile is
					// called for each such field, so the last sorted field across all tables wins;
					// fields A(sort=asc,type=int) then B(sort=desc,type=date) leave a reversed
					// LONG sort on B.
					if (!CMyString.isEmpty(sort)) {
						boolean bsort = false;
						int sf = SortField.STRING;
						if("desc".equals(sort)){
							bsort = true;
						}

						if("int".equalsIgnoreCase(type)){
							sf = SortField.INT;
						}else if("date".equalsIgnoreCase(type) || "long".equalsIgnoreCase(type)){
							sf = SortField.LONG;
						}
						
						sortFile = new Sort(new SortField(keyField.toUpperCase(), sf, bsort));
						indexConfig.setSortFile(sortFile);
					}

					tableFieldDesc.setFieldName(name);
					// Each flag is true only for yes in any case; a missing attribute or any other
					// value gives false.
					if ("yes".equalsIgnoreCase(index)) {
						tableFieldDesc.setIndex(true);
					} else {
						tableFieldDesc.setIndex(false);
					}
					if ("yes".equalsIgnoreCase(store)) {
						tableFieldDesc.setStore(true);
					} else {
						tableFieldDesc.setStore(false);
					}
					if ("yes".equalsIgnoreCase(analyzed)) {
						tableFieldDesc.setAnalyzed(true);
					} else {
						tableFieldDesc.setAnalyzed(false);
					}
					if ("yes".equalsIgnoreCase(quickQuery)) {
						tableFieldDesc.setQuickQuery(true);
					} else {
						tableFieldDesc.setQuickQuery(false);
					}
					tableFieldDesc.setType(type);
					tableFieldDesc.setKey(keyField);
					tableFieldDesc.setOccur(occur);
					tableFieldDesc.setStart(start);
					tableFieldDesc.setEnd(end);
					tableFieldDesc.setInterval(interval);
					fieldDescList.add(tableFieldDesc);
				}
				tableDesc.setTableFieldDescList(fieldDescList);
				tableDescList.add(tableDesc);
			}
			indexConfig.setTableDescList(tableDescList);
		} catch (DocumentException e) {
			// A malformed file is only logged, and indexConfig then stays the empty object created
			// before parsing.
			m_oLogger.info("解析异常" + e.getMessage());
		}

	}

	// 单例模式
	public static LuceneContext getInstance() {
		// The first call builds the instance, which parses lucene.xml, and then runs init. If init
		// hits an IOException it resets instance to null and throws, so a later call retries both
		// steps.
		if (instance == null) {
			try {
				instance = new LuceneContext();
			} catch (WCMException e) {
				e.printStackTrace();
			}
			init();
		}
		return instance;
	}

	// 初始化
	private static void init() {
		try {
			// 新建索引目录
			directory = FSDirectory.open(new File(indexConfig.getIndexPath()));
			// 新建版本号
			version = Version.LUCENE_35;
			String dicPath = LuceneContext.class.getClassLoader().getResource(
					"data").getPath();
			analyzer = new ComplexAnalyzer(dicPath);
			// 按文档数合并段
			LogMergePolicy logDocMergePolicy = new LogDocMergePolicy();
			// Merges up to 30 segments at a time and keeps segments holding more than 10000
			// documents out of merges.
			logDocMergePolicy.setMergeFactor(30);
			logDocMergePolicy.setMaxMergeDocs(10000);

			IndexWriterConfig iwc = new IndexWriterConfig(version, analyzer);
			iwc.setMergePolicy(logDocMergePolicy);//合并策略
			iwc.setRAMBufferSizeMB(100);   //刷入磁盘前，在内存中的最大缓冲
			iwc.setMaxThreadStates(100);   //线程数
			// Opens the existing index at indexPath, or creates one if none is there.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			// 新建索引写对象
			writer = new IndexWriter(directory, iwc);
			// The warmer does nothing, so new searchers are not pre-warmed before use.
			nrtMgr = new NRTManager(writer, new SearcherWarmer() {
				@Override
				public void warm(IndexSearcher searcher) throws IOException {}
			});
			// 查询结束后须调用releaseSearcher()释放
			mgr = nrtMgr.getSearcherManager(true);

			// 取消布尔查询子句数量上限
			BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
			
			// The reopen thread keeps searchers at most 5 seconds stale normally, and within 0.025
			// seconds when a caller waits for a generation. As a daemon it does not keep the JVM
			// alive.
			NRTManagerReopenThread reopener;
		    reopener = new NRTManagerReopenThread(nrtMgr, 5.0, 0.025);
		    reopener.setName("NRTManager reopen thread");
		    reopener.setDaemon(true);
		    reopener.start(); 
		} catch (IOException e) {
			m_oLogger.info("io 异常" + e.getMessage());
			instance = null;
			throw new IllegalStateException("io 异常" + e.getMessage(), e);
		}
	}

	/**
	 * 返回TempFsDirectory的集合
	 * 
	 * @return
	 * @throws IOException
	 */
	private Directory[] initTempFSDirectory() throws IOException {
		// Builds tempIndexNum directories at indexPath/tempIndex/0 up to tempIndex/(n-1) and
		// creates any missing folders; with the default 10 the last is tempIndex/9. The new array
		// replaces the static tempDirectory.
		tempDirectory = new FSDirectory[tempIndexNum];
		for (int i = 0; i < tempIndexNum; i++) {
			StringBuffer temp = new StringBuffer();
			temp.append(indexConfig.getIndexPath()).append(File.separator)
					.append("tempIndex");
			temp.append(File.separator).append(i);
			File file = new File(temp.toString());
			if (!file.exists()) {
				file.mkdirs();
			}
			tempDirectory[i] = FSDirectory.open(file);
		}
		return tempDirectory;
	}

	public IndexConfig getIndexConfig() {
		return indexConfig;
	}

	public IndexWriter[] getTempIndexWriters() {
		// Once built, the cached array is returned, so a later change to tempIndexNum has no
		// effect until setTempWriter clears or replaces the array.
		if (tempWriter != null) {
			return tempWriter;
		} else {
			tempWriter = new IndexWriter[tempIndexNum];

			try {
				this.initTempFSDirectory();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			for (int i = 0; i < tempIndexNum; i++) {
				try {
					// Each temp writer uses the shared version and analyzer with a 10 MB RAM
					// buffer. A slot whose writer fails to open is left null, and the error is
					// only printed.
					tempWriter[i] = new IndexWriter(tempDirectory[i],
							new IndexWriterConfig(version, analyzer)
									.setRAMBufferSizeMB(10));
				} catch (CorruptIndexException e) {
					e.printStackTrace();
				} catch (LockObtainFailedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return tempWriter;
		}
	}

	public String getIndexPath() {
		return indexConfig.getIndexPath();
	}

	public IndexSearcher getSearcher() {
		// Each acquired searcher must be handed back to releaseSearcher, or its reader stays
		// referenced.
		return mgr.acquire();
	}

	public void releaseSearcher(IndexSearcher searcher) {
		try {
			// A failed release is only printed and is not rethrown.
			mgr.release(searcher);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setTempWriter(IndexWriter[] tempWriter) {
		LuceneContext.tempWriter = tempWriter;
	}

	public IndexWriter getIndexWriter() {
		return writer;
	}

	// 索引提交
	public void commitIndex() {
		try {
			m_oLogger.info("正在提交索引信息");
			// Commits pending documents, then merges the main index down to at most 10 segments;
			// either failure reaches callers as an unchecked IllegalStateException.
			writer.commit();
			writer.forceMerge(10);
			m_oLogger.info("索引提交完毕");
		} catch (CorruptIndexException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	public Directory[] getTempDirectory() {
		return tempDirectory;
	}

	public NRTManager getNRTManager(){
		return nrtMgr;
	}
	
	public Version getVersion() {
		return version;
	}

	public Analyzer getAnalyzer() {
		return analyzer;
	}
	
	public int getTempIndexNum() {
		return tempIndexNum;
	}

	public void setTempIndexNum(int tempIndexNum) {
		// Changes the shared static count, which only affects temp arrays built after the call.
		LuceneContext.tempIndexNum = tempIndexNum;
	}
	
}
