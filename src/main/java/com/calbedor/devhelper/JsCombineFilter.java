/*
 * Serves combined JavaScript by joining several .js files into one text, saving a copy under a
 * runtime directory and delivering it. init turns each filter parameter into a mapping from a
 * context-relative URI to a comma-separated file list, stored in resourceMap. doFilter passes any
 * non-.js request down the chain. For a file in an /app/js/data/opers/ directory, it combines the
 * locale file, the same-named file and the same-named directory, then redirects to the saved copy.
 * A URI found in resourceMap gets its listed files combined, saved and written to the response.
 * Any other request continues down the chain.
 */
package com.calbedor.devhelper;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 将多个 JS 文件合并成一个文件的过滤器。
 * 合并后的 JS 文件写入 runtime 目录。
 */
public class JsCombineFilter implements Filter
{
	private Logger logger = Logger.getLogger(JsCombineFilter.class);
	private HashMap resourceMap = new HashMap();
	
	/** 初始化方法，取参数的设置作为 JS 文件合并到一起的配置 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		Enumeration enumNames = filterConfig.getInitParameterNames();
		while(enumNames.hasMoreElements())
		{
			String sName = (String)enumNames.nextElement();
			String sValue = filterConfig.getInitParameter(sName);
			// Entries are split on commas only; surrounding spaces are trimmed later, when each
			// path is built.
			String [] aValue = sValue.split(",");
			resourceMap.put(sName, aValue);
			logger.debug("put jscombinefilter parameters");
			logger.debug(sName + ":" + sValue);
		}
	}
	
	/** 读写 JS 文件时使用的编码 */
	private String m_sJsEncoding = "utf-8";
	
	/** 根据文件路径读取 js 文件输出，如果传入的是目录则遍历目录 */
	private void outContent(String srcPath, StringBuffer out) throws Exception
	{
		FileStore file = new FileService(srcPath);
		// A missing path is skipped silently, which makes parts such as the same-named opers
		// directory optional.
		if(!file.exists())
			return;
		if(file.isFile())
		{
			String fn = file.getAbsolutePath();
			if(fn.endsWith(".js"))
			{
				out.append("/**--");
				// Backslashes are normalised and only the last path segment is kept, e.g.
				// "C:\web\app\a.js" becomes "a.js" in the header comment.
				out.append(fn.replaceAll("\\\\", "/").replaceAll(".*/([^/]*.js)", "$1"));
				out.append("--**/\n");
				out.append(CMyFile.readFile(fn, m_sJsEncoding));
				out.append("\n");
			}
		}
		else
		{
			// Subdirectories are walked recursively in listing order, and any file not ending in
			// .js is ignored.
			FileStore [] files = file.listFiles();
			if(files!=null && files.length>0)
			{
				for(int i=0; i<files.length; i++)
				{
					outContent(files[i].getAbsolutePath(), out);
				}
			}
		}
	}
	
	/**
	 * The response content type and encoding are set before the extension check, so they are
	 * already set on non-.js requests that go on down the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		
		String sUri = httpRequest.getRequestURI();
		// 拿到 JS 文件所在的目录（去掉第一级路径）
		String sPath = sUri.replaceAll("/[^/]*(/.*/)[^/]*.js", "$1");
		
		// 拿到 ServletContext
		ServletContext application = httpRequest.getSession(true).getServletContext();
		
		//设定应该的编码
		httpResponse.setContentType("text/javascript;charset=utf-8");
		httpResponse.setCharacterEncoding("utf-8");
		
		int nIdx = sUri.lastIndexOf("/");
		String realPath = application.getRealPath(sPath);
		String sFileName = sUri.substring(nIdx + 1);
		// Removes everything from the first dot on, e.g. "user.list.js" gives "user".
		String sFileNameWithoutExt = sFileName.replaceFirst("\\.[^\\.]*", "");
		
		// Takes the text after the last dot; a name without a dot does not match, stays whole and
		// therefore fails the "js" test.
		String sFileExt = sFileName.replaceAll(".*\\.([^\\.]*)$", "$1");
		if(!sFileExt.equals("js"))
		{
			chain.doFilter(request, response);
			return;
		}
		
		//对opers目录进行特殊处理
		if(sPath.endsWith("/app/js/data/opers/")) 
		{
			doWithOpers(response,httpResponse, realPath, sFileName,
					sFileNameWithoutExt);
			return;
		}
		// resourceMap is keyed by the URI with the context path removed, which is why init
		// parameter names must be written that way.
		if(doWithResouceMapping(httpRequest, httpResponse))
		{
			return;
		}

		chain.doFilter(request, response);
	}

	private boolean doWithResouceMapping(HttpServletRequest request,
			HttpServletResponse response)
	{
		String sUri = request.getRequestURI();
		String sContextPath = request.getContextPath();
		sUri = sUri.substring(sContextPath.length());
		
		String [] aFileName = ((String[])resourceMap.get(sUri));
		if(aFileName!=null && aFileName.length>0)
		{
			// 拿到 ServletContext
			ServletContext application = request.getSession(true).getServletContext();
			
			// 按配置合并 JS 文件
			int nIdx = sUri.lastIndexOf("/");
			String sFileName = sUri.substring(nIdx + 1);
			String realPath = application.getRealPath(sUri.substring(0, nIdx));
			StringBuffer outx = new StringBuffer();
			
			String sNewFile = null;
			try
			{
				for(int i=0; i<aFileName.length; i++)
				{
					// realPath is the real directory of the requested URI, so listed names are
					// resolved relative to the combined file's own folder.
					String sTempFileName = realPath + File.separator + aFileName[i].trim();
					logger.debug("merge file:" + sTempFileName);
					outContent(sTempFileName, outx);
				}
				
				// The copy goes three directory levels above the requested file's directory, into
				// runtime, under the requested file name.
				sNewFile = new FileService(realPath + "/../../../runtime/".replace('/', File.separatorChar) + sFileName).getAbsolutePath();
				logger.debug("write merged file:" + sNewFile);
				
				CMyFile.writeFile(sNewFile, outx.toString(), m_sJsEncoding);
				
				PrintWriter writer = response.getWriter();
				// The combined text is returned directly, so the request needs no redirect; if an
				// exception occurs, true is still returned and the chain is not called.
				writer.println(outx.toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}
		else
		{
			return false;			
		}
	}
	
	private void doWithAbsList(ServletResponse response,
			HttpServletResponse httpResponse, String realPath,
			String sFileName, String sFileNameWithoutExt)
	{
		response.setContentType("text/javascript;charset=utf-8");
		StringBuffer outx = new StringBuffer();
		String [] fileNames = new String[]{
				"PageContext.js",
				"BubblePannel.js",
				"PageLayout.js",
				"PageFilter.js",
				"PageGrid.js",
				"PageOper.js",
				"PageNav.js",
				"PageTab.js",
				"PageLiterator.js",
				"KeyProvider.js"
			};
		try
		{
			for(int i=0; i<fileNames.length; i++)
			{
				outContent(realPath + File.separator + fileNames[i], outx);
			}
			String sNewFile = new FileService(realPath + "/../../../runtime/".replace('/', File.separatorChar) + sFileName).getAbsolutePath();
			CMyFile.writeFile(sNewFile, outx.toString(), m_sJsEncoding);		
			ServletOutputStream out = response.getOutputStream();
			out.println(outx.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void doWithOpers(ServletResponse response,
			HttpServletResponse httpResponse, String realPath,
			String sFileName, String sFileNameWithoutExt)
	{
		response.setContentType("text/javascript;charset=utf-8");
		StringBuffer outx = new StringBuffer();
		try
		{
			//读取语言包
			outContent(realPath + File.separator + "../locale/" + sFileName, outx);
			//读取opers目录下的文件
			outContent(realPath + File.separator + sFileName, outx);
			//读取opers目录下与文件名同名(去除扩展名部分)的目录下的文件 可选
			outContent(realPath + File.separator + sFileNameWithoutExt, outx);
			// For a request to .../app/js/data/opers/x.js, realPath/../../runtime/opers is
			// .../app/js/runtime/opers. The relative redirect below resolves to that same folder,
			// and that URI does not end in /data/opers/, so the redirected request is not combined
			// again.
			String sNewFile = new FileService(realPath + "/../../runtime/opers/".replace('/', File.separatorChar) + sFileName).getAbsolutePath();
			CMyFile.writeFile(sNewFile, outx.toString(), m_sJsEncoding);		
			httpResponse.sendRedirect("../../runtime/opers/" + sFileName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void destroy()
	{
	}
}
