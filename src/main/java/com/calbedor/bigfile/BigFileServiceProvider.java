/*
 * Service methods behind the big-file feature. startUpload checks rights and file type, refuses a
 * name already taken by a record, and asks FileUploadHelper where to resume; upload hands each
 * part to FileUploadHelper.saveData2File and reports progress. Both answer with a hand-built
 * object literal {flag, cmd}, where flag 1 means accepted. save then creates the BigFile record
 * and moves the assembled file from the BF root to the path from BigFile.getURL; delete removes
 * the record and its file; query lists records for a TOPDIR/SUBDIR pair. File paths built from
 * request or record values pass isInsideDir before any file is touched.
 */
package com.calbedor.bigfile;

import com.sun.star.auth.UnsupportedException;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 大文件上传下载的手动控制类
 * 1、负责创建BigFile对象并把数据文件保存到指定目录
 * 2、负责查询BigFile对象
 * 3、负责删除BigFile对象并把数据文件一并删除
 */
public class BigFileServiceProvider implements IGlueServiceProvider{
	
	private static final Logger LOG = Logger.getLogger(BigFileServiceProvider.class);

	/**
	 * Accepts only comma-separated column names (letters, digits, underscore, dot), each
	 * optionally followed by asc or desc in any case: "CRTIME desc, TITLE" matches, while "CRTIME
	 * desc--" does not.
	 */
	private static final String ORDER_BY_PATTERN = "[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*";

	public void delete(MethodContext ctx) throws Throwable{
		// Users without the big-file right get WCMException 1002 before any lookup.
		User user = getUserAndAssertRight();
		int bigFileId = ctx.getObjectId();
		BigFile bigfile = BigFile.findById(bigFileId);
		if(bigfile != null){
			int ret = bigfile.delete(user);
			// The file is removed only when the record delete returns 1; an unknown id does
			// nothing, and a false result from File.delete is ignored.
			if(ret == 1){
				File bigFileDir = getBigFileDir();
				// getURL starts with '/', but File(parent, child) still resolves the child under
				// bigFileDir, giving <BF>/<top>/<sub>/<date>/<name>.
				File uploadedFile = new File(bigFileDir, bigfile.getURL());
				if (isInsideDir(bigFileDir, uploadedFile)) {
					uploadedFile.delete();
				} else {
					LOG.error("File is not under the bigfiles dir: " + bigfile.getURL());
				}
			}
 		}
	}

    private File getBigFileDir() {
        String bfPath = ConfigServer.getServer().getInitProperty("BF");
        if (bfPath == null) {
            bfPath = "";
            LOG.fatal("Error, the bigfiles dir did not config properly.");
        }
        return new File(bfPath);
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
     * test. The appended separator stops a sibling such as /data/bf2 from passing for base
     * /data/bf, and the base folder itself does not pass. A path that cannot be made canonical
     * throws IOException.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = new File(baseDir, ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
	
	/**
	 * 大文件上传下载各个接口都需要验证权限时使用，
	 * 该方法首先检查用户角色或者用户所属的用户组与配置项中的角色或者用户组存在相同的ID，如果没有直接抛出异常
	 * @return 返回当前用户登录信息（User对象）
	 * @throws WCMException 用户没有权限时抛出异常，直接返回给浏览器
	 */
	private User getUserAndAssertRight() throws WCMException {
		User user = ContextHelper.getLoginUser();
		boolean hasRight = BigFileRoleAuth.hasRight(user);
		if (!hasRight) {
			throw new WCMException(
					1002,
					I18NMessage
							.get(BigFileServiceProvider.class,
									"BigFileServiceProvider.label1",
									"\u5bf9\u4e0d\u8d77\uff0c\u60a8\u6ca1\u6709\u6743\u9650\u8bbf\u95ee\u6b64\u670d\u52a1\u3002"));
		}
		return user;
	}

	public Object query(MethodContext ctx) throws Throwable {
		try {
			User user = getUserAndAssertRight();
			WCMFilter filter = new WCMFilter("", "TOPDIR=? and SUBDIR=?", "");
			// Missing TOPDIR or SUBDIR values are matched as empty strings, not ignored.
			filter.addSearchValues(CMyString.showNull(ctx.getValue("TOPDIR"),
					""));
			filter.addSearchValues(CMyString.showNull(ctx.getValue("SUBDIR"),
					""));

			String orderBy = CMyString.showNull(ctx.getValue("OrderBy"),
					"CRTIME desc").trim(); //$NON-NLS-1$
			// A blank OrderBy stays empty and is passed on; any text that fails ORDER_BY_PATTERN
			// is silently replaced by the CRTIME desc default.
			if (orderBy.length() > 0 && !orderBy.matches(ORDER_BY_PATTERN)) {
				orderBy = "CRTIME desc"; //$NON-NLS-1$
			}
			filter.setOrder(orderBy);

			filter.mergeWith(ctx.getExtraWCMFilter());

			BigFiles datas = new BigFiles(user);

			// The collection is opened with the current user as operator and returned to the
			// caller already loaded.
			datas.open(filter);
			return datas;
		} catch (Throwable th) {
			throw th;
		}
	}

	/**
	 * 此处的save特指文件上传成功后的保存，其他情况请等待开发者实现
	 */
	public int save(MethodContext ctx) throws Throwable {
		User user = getUserAndAssertRight();
		
		int bigfileId = ctx.getObjectId();
		// 如果大文件ID为0说明为全新添加文件
		if (bigfileId == 0) {
			BigFile data = new BigFile();
			String originalName = ctx.getValue("ORIGINALNAME");
			// ORIGINALNAME stores the extractFileName result, while the unmodified client value
			// feeds getSavedFileName below.
			data.setOriginalName(CMyFile.extractFileName(originalName, null));
			data.setTopDir(ctx.getValue("TOPDIR"));
			data.setSubDir(ctx.getValue("SUBDIR"));
			
			//处理文件名，如果未输入名字，再根据具体生成规则生成名字
			String fileName = ctx.getValue("FILENAME");
			if(CMyString.isEmpty(fileName)) {
				// This is the same call startUpload uses for its duplicate check, so without
				// FILENAME both derive the name from the user id and the client name.
				fileName = FileUploadHelper.getInstance().getSavedFileName(user.getId(), originalName);
			}
			data.setFileName(fileName);
			data.setDesc(ctx.getValue("FILEDESC"));
			{
				File bigFileDir = getBigFileDir();
				// The check runs before data.save, so a value that escapes the BF root, for
				// example FILENAME ../x, fails with code 56 and no record is written.
				if (!isInsideDir(bigFileDir, new File(bigFileDir, fileName))
						|| !isInsideDir(bigFileDir, new File(bigFileDir, data.getURL()))) {
					throw new WCMException(56,
							I18NMessage.get(BigFileServiceProvider.class,
									"BigFileServiceProvider.label2", "\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25."));
				}
			}
			data.save(user);
			// The caller receives the id read back from the record after it is saved.
			bigfileId = data.getId();
			
			//正式移文件
			{
				// Paths are rebuilt and checked again after saving, because getURL uses a stored
				// creation time instead of the current date once one exists.
				File bigFileDir = getBigFileDir();
				File fp = new File(bigFileDir, fileName);
				File fileDest = new File(bigFileDir, data.getURL());
				if (!isInsideDir(bigFileDir, fp) || !isInsideDir(bigFileDir, fileDest)) {
					throw new WCMException(56,
							I18NMessage.get(BigFileServiceProvider.class,
									"BigFileServiceProvider.label2", "\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25."));
				}
				// mkdirs creates the top, sub and date folders on first use; its result is not
				// checked, so a failure shows up as the renameTo failure below.
				if (!fileDest.getParentFile().exists()) {
					fileDest.getParentFile().mkdirs();
				}
				// renameTo moves the file rather than copying it, and it reports failure by
				// returning false instead of throwing, hence the explicit WCMException.
				if (!fp.renameTo(fileDest)) {
					throw new WCMException(56,
							I18NMessage.get(BigFileServiceProvider.class,
									"BigFileServiceProvider.label2", "\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25."));
				}
			}
		} else {
			//更新文件，目前只更新描述，其他情况请大家自行约定
			BigFile bigFile = BigFile.findById(bigfileId);
			// Only FILEDESC changes; other submitted fields are ignored for an existing record.
			bigFile.setDesc(CMyString.showNull(ctx.getValue("FILEDESC")));
			bigFile.save(user);
		}
		return bigfileId;
	}

	public Object findById(MethodContext ctx) throws Throwable {
		// Lookups by id are not offered by this provider; both finders throw UnsupportedException.
		throw new UnsupportedException("Unimplemented.");
	}

	public Object findByIds(MethodContext ctx) throws Throwable {
		throw new UnsupportedException("Unimplemented.");
	}
	
	/**
	 * 当web容器准备好大文件上传功能时，浏览器可以请求该接口进行下一步数据上传操作
	 */
	public Object startUpload(MethodContext ctx) throws Throwable {
		User user = ContextHelper.getLoginUser();

		Object responseContent = null;
		String responseFlag = null;

		// Refusals are returned as flag 0 with a message instead of an exception.
		if (!BigFileRoleAuth.hasRight(user)) {
			responseFlag = "0";//0表示上传功能被拒绝，用户未登录或者没有权限
			responseContent = Result.UNLOGINED_ERROR.getMessage();
		} else {
			String filename = ctx.getValue("filename");
			FileUploadHelper helper = FileUploadHelper.getInstance();
			if (!helper.allowUploadFile(filename)) {
				responseFlag = "0";//0表示上传功能被拒绝，用户未登录或者没有权限
				responseContent = Result.FORBIDDEN_ERROR.getMessage();
			} else if (fileExists(helper.getSavedFileName(user.getId(), filename))) {
				responseFlag = "0";
				responseContent = Result.EXIST_ERROR.getMessage();
			} else {
				//浏览器同意后，服务器要允许上传功能，需要返回文件名、文件已上传到的分片编号，最大可分片号，分片的大小
				responseFlag = "1";
				
				// Parts are fixed at 524288 bytes (512 KiB), and the client is told this size in
				// partSize.
				int partSize = 512*1024;//512K应该够大了
				//tmp是易于开发的一个临时变量
				Map<String, String> tmp = new HashMap<String, String>(4);
				responseContent = tmp;
				tmp.put("filename", filename);
				tmp.put("partSize", String.valueOf(partSize));
				long fileSize = ctx.getValue("fileSize", 0L);
				// fileSize defaults to 0 when absent; the returned array holds the part index at
				// position 0 and the total part count at position 1, both already strings.
				String[] fileInfos = helper.determinUploadedPart(user, filename, ctx.getValue("fileDigest"), fileSize, false);
				tmp.put("partIndex", fileInfos[0]);
				tmp.put("totalPartCount", fileInfos[1]);
			}
		}
		
		// The String branch covers the refusal messages and the Map branch the accepted case.
		ctx.setReturnJSON(true);
		//对不同的返回内容进行不同的构造处理
		if(responseContent instanceof String){
			return toJsonString(responseFlag, (String)responseContent);
		}else{
			return toJsonString(responseFlag, (Map) responseContent);
		}
	}
	
	/**
	 * Builds {flag:<flag>,cmd:'<cmd>'} with unquoted keys, a JavaScript object literal rather than
	 * strict JSON; flag and cmd are inserted verbatim.
	 */
	private String toJsonString(String flag, String cmd){
		StringBuffer buffer = new StringBuffer(256);
		buffer.append('{');
			buffer.append("flag:");
			buffer.append(flag);
			buffer.append(",cmd:'");
			buffer.append(cmd);
			buffer.append("'");
		buffer.append('}');
		//{flag:flag, cmd:cmd}
		return buffer.toString();
	}
	
	private static String toJsonString(String flag, Map cmd){
		StringBuffer buffer = new StringBuffer(256);
		buffer.append('{');
			buffer.append("flag:");
			buffer.append(flag);
			buffer.append(",cmd:{");
				// The fixed '_dummy_' entry comes first so every real entry can be appended with a
				// leading comma, whether or not the map is empty.
				buffer.append("'_dummy_':'leafgray'");
				Iterator<Map.Entry> iter = cmd.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry element = iter.next();
					buffer.append(",'");
						// Keys and values are escaped, so a filename a'b.zip is written as
						// 'a\'b.zip'.
						buffer.append(escapeJs(element.getKey()));
					buffer.append("':'");
						buffer.append(escapeJs(element.getValue()));
					buffer.append("'");
				}
			buffer.append('}');
		buffer.append('}');
		//{flag:flag, cmd:cmd}
		return buffer.toString();
	}

	/**
	 * Escapes backslash, both quote kinds, CR and LF for a single-quoted literal, and writes < and
	 * > as \x3c and \x3e so no literal angle bracket reaches the output; a null input becomes the
	 * text null through String.valueOf.
	 */
	private static String escapeJs(Object o) {
		String s = String.valueOf(o);
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public Object upload(MethodContext ctx) throws Throwable {
		User user = ContextHelper.getLoginUser();

		Object responseContent = null;
		String responseFlag = null;

		// Applies the same refusal rules as startUpload, minus the duplicate-name check.
		if (!BigFileRoleAuth.hasRight(user)) {
			responseFlag = "0";//0表示上传功能被拒绝，用户未登录或者没有权限
			responseContent = Result.UNLOGINED_ERROR.getMessage();
		} else {
			String filename = ctx.getValue("filename");
			FileUploadHelper helper = FileUploadHelper.getInstance();
			if (!helper.allowUploadFile(filename)) {
				responseFlag = "0";//0表示上传功能被拒绝，用户未登录或者没有权限
				responseContent = Result.FORBIDDEN_ERROR.getMessage();
			} else {
				//服务器如果成功保存文件，需要返回文件名、文件已上传到的分片编号，最大可分片号，分片的大小
				responseFlag = "1";
				
				int partSize = 512*1024;//512K应该够大了
				//tmp是易于开发的一个临时变量
				Map<String, String> tmp = new HashMap<String, String>(4);
				responseContent = tmp;
				tmp.put("filename", filename);
				tmp.put("partSize", String.valueOf(partSize));
				PartData pdata = new PartData();
				// partIndex defaults to 0 when the request omits it.
				pdata.partIndex = ctx.getValue("partIndex", 0);
				pdata.filename = filename;
				pdata.partDigest = ctx.getValue("partDigest");
				pdata.data = ctx.getValue("data");
				// Each accepted call stores one part; the result holds the part index at position
				// 0 and the total part count at position 1.
				String[] fileProgress = helper.saveData2File(user, pdata);
				tmp.put("partIndex", fileProgress[0]);
				tmp.put("totalPartCount", fileProgress[1]);
			}
		}
		
		ctx.setReturnJSON(true);
		//对不同的返回内容进行不同的构造处理
		if(responseContent instanceof String){
			return toJsonString(responseFlag, (String)responseContent);
		}else{
			return toJsonString(responseFlag, (Map) responseContent);
		}
	}

	
	/**
	 * Counts XWCMBIGFILE rows whose SERVFILENAME equals extractFileName(f), and any count above
	 * zero means the name is taken.
	 */
	private boolean fileExists(String f) throws Throwable {
		String fileName = CMyFile.extractFileName(f);
		WCMFilter filter = new WCMFilter("XWCMBIGFILE",
				"SERVFILENAME=?", "", "count(XWCMBIGFILE.SERVFILENAME)");
		filter.addSearchValues(0, fileName);		
		
		LOG.debug("[WCMFilter]: " + filter);
		int sum = 0;
		DBManager dm = DBManager.getDBManager();
		// A missing or stopped DBManager raises WCMException code 10 instead of returning false.
		if (dm == null){
			throw new WCMException(10,
					I18NMessage.get(BigFileServiceProvider.class, "BigFileServiceProvider.label21", "DBManaer\u914d\u7f6e\u4e0d\u6b63\u786e\uff01"));
		} else if (!dm.isStarted()){
			throw new WCMException(10,
					I18NMessage.get(BigFileServiceProvider.class, "BigFileServiceProvider.label22", "DBManaer\u6ca1\u6709\u542f\u52a8\uff01"));
		} else {
			sum = dm.sqlExecuteIntQuery(filter);
			System.out.println("");
		}
		
		if(sum > 0){
			return true;
		}
		return false;
	}
	
}
