package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Title: 统计数据访问器基类 </p>
 * <p>Description: 定义基本的数据结构 </p>
 */
public abstract class BaseStatHandler implements IStatHandler, IKeyMaker{
	
    private static Logger logger = Logger.getLogger(BaseStatHandler.class);
  
	private static final String KEY_SEPARATOR = "#";
	
	/** 
	 * 统计数据结果集合的数据结构：
	 * 结果集合中的每个HashMap代表一批维，这批维的组合数据为一个字段值为0的数据；
	 * HashMap中的每个项代表所有维的统计值，key为所有维的维值的组合，value为维组合的统计值。
	 */
	private List results;
	
	/** 主对象集合 */
	private List majorObjects;
	
	/**
	 * 构造子
	 */
	public BaseStatHandler() {
	}
	
	/**
	 * 初始化基本统计器或分类统计器状态
	 *
	 */
	public void initState() {
		// Must run before any other method; the constructor leaves both lists null.
		results = new ArrayList();
		majorObjects = new ArrayList();
	}

	/**
	 * 获得统计数据访问器
	 *
	 * @return 统计数据访问器
	 */
	public IStatResult getResult() {
		return new StatResult(majorObjects, results, this);
	}

	/**
	 * 加入一个主对象
	 *
	 * @param majorObject 主对象
	 */
	protected void addMajorObject(Object majorObject) {
		// Keeps insertion order without duplicates, as judged by equals().
		if (!majorObjects.contains(majorObject))
		    majorObjects.add(majorObject);
	}
	
	/**
	 * 获取某统计维的一个统计值
	 *
	 * @param colIndex 统计维列号
	 * @param key 统计字段键值
	 * @return 统计值（不存在时为0）
	 */
	protected int getValue(int colIndex, String key) {
		// Column numbers are 1-based; column 1 maps to results.get(0).
		colIndex--;
		// A column with no map yet reads as 0 rather than failing.
		if (colIndex >= results.size()) {
			return 0;
		}
		Map map = (Map) results.get(colIndex);
		if (map == null)
		    return 0;
		Integer value = (Integer) map.get(key);
		if (value == null)
			return 0;
		return value.intValue();
	}

	/**
	 * 更新某统计维一个值
	 *
	 * @param colIndex 统计维列号
	 * @param key 统计字段键值
	 * @param value 某个统计值
	 */
	protected void setValue(int colIndex, String key, int value) {
		colIndex--;
		if (colIndex >= results.size()) {
			// ArrayList.add(index, ...) throws IndexOutOfBoundsException when the index is past
			// the end. Columns must therefore be first set in order: column n only after column
			// n-1 has a map.
			results.add(colIndex, new HashMap());
		}
		((Map) results.get(colIndex)).put(key, new Integer(value));
	}

	/**
	 * 构造统计数据维键值
	 *
	 * @param rs 统计数据结果集
	 * @return 统计数据维键值
	 * @throws WCMException 统计数据库操作出错
	 */
	protected String makeKey(ResultSet rs) throws WCMException {
		try {
			int columnCount = rs.getMetaData().getColumnCount();
			StringBuffer result = new StringBuffer(columnCount * 5);
			// Column 1 holds the count, so only columns 2..n form the key. For example, the row
			// (5, "1", "127", "22") gives "1#127#22".
			for (int i = 2; i <= columnCount; i++) { // 第一列肯定是统计数据列
				// A SQL NULL column is appended as the text "null".
				result.append(rs.getString(i)).append(KEY_SEPARATOR);
			}
			// Drops the trailing "#". With a single column the key is the empty string.
			if (result.length() > 0)
				result.setLength(result.length() - KEY_SEPARATOR.length());
			return result.toString();
		} catch (SQLException e) {
			logger.debug("构造key信息时出现异常", e);
			throw new WCMException("构造key信息时出现异常", e);
		}
	}
	
	/**
	 * 构造统计数据维键值(一参)
	 * 一参方法以指定字符串形式构造统计数据维键值
	 * @param vals 统计数据键值(形式如：1#127#22)
	 * @return 统计数据维键值
	 */
	public String makeKey(String[] vals) {
		StringBuffer result = new StringBuffer(vals.length * 5);
		for (int i=0; i < vals.length; i++) {
			result.append(vals[i]).append(KEY_SEPARATOR);
		}
		if (result.length() > 0)
			result.setLength(result.length() - KEY_SEPARATOR.length());
		return result.toString();
	}
	
	/**
	 * 获得统计数据维唯一关键字数组
	 *
	 * @param key 统计数据维键值
	 * @return 统计数据唯一关键字数组
	 */
	public String[] makeFields(String key) {
		// String.split drops trailing empty strings, so "1##" yields only ["1"].
		return key.split(KEY_SEPARATOR);
	}
	
	/**
	 * 访问统计数据集之前
	 *
	 * @param rs 统计数据集
	 */
	public void visitStart(ResultSet rs, int rsType) throws WCMException{
		/*
		 * 如果不存在第一条数据，则用默认的数据加入该批统计维度的数据，
		 * （这里不管存不存在解析维组合为{2,2,2...}这样的数据，因为statField=0的情况都是rs表中不存在的，
		 * 只需在统计维结果集中加入一个HashMap即可）。
		 */
		results.add(new HashMap());
	}

	/**
	 * 访问统计数据集之后
	 *
	 * @param rowCount 统计数据条数
	 */
	public void visitEnd(int rowCount) {
	}

}
