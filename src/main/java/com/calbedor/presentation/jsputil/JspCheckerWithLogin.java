/*
 * Checks that the JSPs under a local folder compile by logging in to a running server once and
 * then requesting each page with jsp_precompile=true. All requests go through one Commons
 * HttpClient whose stored cookies carry the session. run calls loadJspFiles to collect paths
 * relative to the folder, login to post the AppInfo credentials, and test to send the requests.
 * test prints each path whose status is neither 200 nor 404. Files named through setIncludeJsp are
 * never requested, and main wires the steps together from system properties.
 */
package com.calbedor.presentation.jsputil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 当存在 jsp 文件时，可以使用此工具先验编译jsp 文件。
 *
 */
public class JspCheckerWithLogin {
    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;
    /**
     * With showErrorDetail set, a 500 triggers a second request that prints the page's output.
     */
    private static final int HTTP_ERROR = 500;

    private String localDir;
    private AppInfo appInfo;
    /**
     * Holds bare file names, compared exactly with each file's name rather than its path;
     * duplicates collapse.
     */
    private Set includeJspSet = new HashSet(128);
    private boolean showErrorDetail = false;

    public JspCheckerWithLogin(String dir, AppInfo appInfo) {
        // Stored in absolute form so that its length can be cut off each file's absolute path in
        // loadJspFiles.
        this.localDir = new File(dir).getAbsolutePath();
        this.appInfo = appInfo;
    }

    /**
     * UP 页头的 JSP 等文件在测试时的响应码可能不统一；所以，不予予以测试处理时需导入本参。
     * @param includeJsp
     */
    public void setIncludeJsp(String[] includeJsp) {
        // A null or empty array leaves the set unchanged; repeated calls add to the set rather
        // than replace it.
        if(includeJsp == null || includeJsp.length == 0) return;
        this.includeJspSet.addAll(Arrays.asList(includeJsp));
    }

    /**
     * 开始测试JSP的主过程。
     */
    public void run() {
        // one.先取到所有的JSP
        System.out.println("loading jsp files from: " + this.localDir);
        List list = loadJspFiles();
        System.out.println("loaded, files=" + list.size());

        // two.模拟登录
        HttpClient httpClient = login();
        // A failed login ends the JVM with status 1, so no page is requested without a session.
        if(httpClient == null) {
            System.out.println("login failed.");
            System.exit(1);
        }

        // three.依次检测每一个JSP
        System.out.println("testing....");
        test(httpClient, list);
    }

    private void test(HttpClient httpClient, List list) {
        int size = list.size();

        // Each request path is the application name, a slash, then the relative path from
        // loadJspFiles.
        String sTmp = this.appInfo.appname + "/";
        boolean showErrorDetail = isShowErrorDetail();

        // Walks the list from its last entry to its first.
        for (int index = size - 1; index >= 0; index--){
            String path = (String) list.get(index);
            GetMethod getMethod = new GetMethod(sTmp + path);
            int code = 0;
            try {
                 getMethod.setQueryString("jsp_precompile=true");
                // The client sends back the cookies stored during login; any exception leaves code
                // at 0, which is then printed as a failure.
                code = httpClient.executeMethod(getMethod);
            } catch(Exception e) {
            	
            }

            // 404 is treated like 200 and not printed, so pages missing on the server go
            // unreported.
            if (code != HTTP_OK && code != HTTP_NOT_FOUND) {
                System.out.println(path + "--RespCode=" + code);
            }

            // Reuses the same GetMethod with an empty query, so the page itself is executed, and
            // prints the body it returns.
            if(showErrorDetail && code == HTTP_ERROR) {
                getMethod.setQueryString("");
                try {
                   httpClient.executeMethod(getMethod);
                   System.out.println(getMethod.getResponseBodyAsString());
                } catch(Exception e) {
                	
                }
            }

            // Released after each page so the client's connection can serve the next request.
            getMethod.releaseConnection();
        }
    }

    /**
     * 执行登录，返回一个可用的代表会话的 HttpClient 实例。
     */
     private HttpClient login() {
         // The returned instance is the session: test reuses its host configuration and cookie
         // state for every request.
         HttpClient httpClient = new HttpClient();

         httpClient.getHostConfiguration().setHost(this.appInfo.host,
                this.appInfo.port, "http");
        httpClient.getParams().setContentCharset("utf-8");//此处注意，如页面编码方式与此不一
        //cookie策略很重要！必须按 compatibility 设置
        httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

        PostMethod loginPostMethod = new PostMethod(this.appInfo.loginPage);
        NameValuePair nvp1, nvp2;
        nvp1 = new NameValuePair(this.appInfo.loginName, this.appInfo.username);
        nvp2 = new NameValuePair(this.appInfo.pwdName, this.appInfo.pwd);
        loginPostMethod.setRequestBody(new NameValuePair[]{nvp1, nvp2});

        // 执行登录请求
        int status = 0;
        try {
            // Any exception leaves status at 0, which the check below treats as a failed login.
            status = httpClient.executeMethod(loginPostMethod);
        } catch (Exception e) {
        	
        }

        loginPostMethod.releaseConnection();

        // Both 200 and 302 count as a successful login; any other status, including 0 from an
        // exception, returns null.
        if (status != HTTP_OK && status != HttpStatus.SC_MOVED_TEMPORARILY) {
            System.out.println("login failed. status=" + status);
            return null;
        }

        return httpClient;
    }

    private List loadJspFiles() {
        final List result = new ArrayList(512);
        final int PATH_LEN = this.localDir.length();
        File dir = new File(this.localDir);

        // Directories with these names are skipped only when their parent folder is named
        // application or govinfo; elsewhere they are scanned.
        final List apptemplates = Arrays.asList(new String[]{"metaresource", "template", "customtemplates"});//不需要处理的包含样式文件的目录

        // The filter works as a visitor: accept returns false in every case, so listFiles returns
        // nothing and the paths are gathered into result as a side effect.
        dir.listFiles(new FileFilter(){
            public boolean accept(File f) {
                if(f.isDirectory()) {
                    String name = f.getName(), parentName = f.getParentFile().getName();
                    if(("application".equals(parentName) || "govinfo".equals(parentName)) &&
                    		apptemplates.contains(name)) {
                        return false;
                    }
                    // Recurses by applying the same filter to the subdirectory.
                    f.listFiles(this);
                } else {
                    String name = f.getName();
                    // Requires the ".jsp" ending with its dot, and skips any name in
                    // includeJspSet, wherever the file sits.
                    if(name.endsWith(".jsp") && !includeJspSet.contains(name)) {
                        // The cut keeps the separator that follows the root, so with root
                        // "D:\release\wcm" the file "D:\release\wcm\app\a.jsp" becomes
                        // "/app/a.jsp".
                        String s = f.getAbsolutePath().substring(PATH_LEN)
                            .replace(File.separatorChar, '/');
                        result.add(s);
                    }
                }
                return false;
            }
        });

        return result;
    }

    // 编译出错（500）时是否再请求一次并输出响应内容
    public final boolean isShowErrorDetail() {
        return showErrorDetail;
    }

    public final void setShowErrorDetail(boolean showErrorDetail) {
        this.showErrorDetail = showErrorDetail;
    }

    /**
     * Connection and login settings read by login and test; host has no default value.
     */
    static public class AppInfo {
          public String host; //发布主机IP-- 自定义制定
         public int port = 8080;//发布目标端口号-- 自定义制定
         /**
          * Joined with a slash in front of each relative path in test.
          */
         public String appname = "/wcm";//发布应用名-- 自定义制定
         public String username = "admin";//发布用户名-- 自定义制定
         public String pwd = "<password>";//发布密码-- 自定义制定
         public String loginPage = "/wcm/app/login_dowith.jsp";//发布登录页-- 自定义制定
         public String loginName = "UserName";//登录页用户名输入框名-- 自定义制定
         public String pwdName = "PassWord";//登录页密码输入框名-- 自定义制定
    }



     /**
      * Each setting falls back to the value written here when its system property is absent; a
      * non-numeric port property makes parseInt throw before anything runs.
      */
     static public void main(String[] args) {
         // The address, the account, the login page and the folder are settings (system properties
         // JspCheckerWithLogin.host, .port, .appname, .username, .password, .loginPage, .dir); the
         // defaults are the values written here.
         AppInfo info = new AppInfo();
         info.host = System.getProperty("JspCheckerWithLogin.host", "203.0.113.10");
         info.port = Integer.parseInt(System.getProperty("JspCheckerWithLogin.port", String.valueOf(info.port)));
         info.appname = System.getProperty("JspCheckerWithLogin.appname", info.appname);
         info.username = System.getProperty("JspCheckerWithLogin.username", "tester");
         info.pwd = System.getProperty("JspCheckerWithLogin.password", info.pwd);
         info.loginPage = System.getProperty("JspCheckerWithLogin.loginPage", info.loginPage);
          
          String localDir = System.getProperty("JspCheckerWithLogin.dir", "D:\\workspace\\release\\wcm");// JSP 文件根目录标识-- 自定义制定

          // File names excluded from the check. Matching is on the bare name, so each listed name
          // skips every file of that name in any folder, and repeated entries have no further
          // effect.
          final String[] includeJsp = { // UP 中被嵌入的好看好怪的不稳定的JSP （其首要特征命名的开头为include，这些文件以与应用名相关的命名格式特征进行区分好了）
          		"doclevel_set.jsp",//认证
          		
          		"metaviewdata_addedit_include_data_build.jsp",
          		"metaviewdata_addedit_include_function.jsp",
          		"metaviewdata_addedit_include_import.jsp",
          		"metaviewdata_addedit_include_jquery_resource.jsp",
             "metaviewdata_addedit_include_resource.jsp",
             "metaviewdata_addedit_include_resource_4govinfo.jsp",
             "metaviewdata_query_include_data_build.jsp",
             "metaviewdata_query_include_function.jsp",
             "metaviewdata_query_include_import.jsp",

             "TemplateSelectHandler.jsp",
             "TopSetHandler.jsp",

             "element_processor.jsp", "element_processor4advsearch.jsp",//部分
             "element_processor.jsp", "element_processor4advsearch.jsp",//关联文档
             "element_processor.jsp", "element_processor4advsearch.jsp",//表单

             "channel_add_edit_init.jsp", //频道 IA
             "document_field_init.jsp", //文档 IA
             "document_addedit_extendedfield.jsp", "document_addedit_import.jsp", "document_addedit_props.jsp", //文档添加页
             
             "document_query_import_4_extfield_query.jsp",//文档查询页
             
             "common.jsp",//通用查询
             "docchannel.jsp",//通用查询
             "docreltime.jsp",//通用查询
             "filter_4_attributes.jsp", "pubconfig.jsp", "first_access_init.jsp",//通用查询
             "convertor_helper.jsp", "fileupload_error_message_include.jsp", "file_upload_judgment.jsp", "findbyid_base.jsp", "list_base.jsp", "public_client_addedit.jsp",//旧 IA
             "public_client_list.jsp", "public_client_normal.jsp", "public_license_checker.jsp", "public_processor.jsp", "public_server.jsp",//旧 IA
             "public_server_nologin.jsp",//旧 IA
             "customize_config_include.jsp","fetch_document.jsp","infoview_config.jsp","infoview_public_include.jsp","menu.jsp","plugins.jsp", //IA：旧 UE 剩余项
             
             "element_processor.jsp",         //太难看了
             "metaviewdata_addedit_include.jsp",        //又一次
             "password_strength.jsp", "plugins.jsp", "reminder_weakpassword.jsp", //界面专用户方面的个性功能
             
             //design
             "design_init_data_build_include.jsp",//包含的大量似乎标准的JSP的混合体
             "layout_css_generator.jsp",//模板拼装
             
             "content_style_addedit_1.jsp", "content_style_addedit_2.jsp", "content_style_addedit_customstyle.jsp", "pager_generate.jsp",//样式管理
             "resource_style_addedit_1.jsp", "resource_style_addedit_2.jsp", "resource_style_addedit_3.jsp", "resource_style_addedit_4.jsp",
             "style_other_dom_addedit_1.jsp", "widgetparameter_set_include_resource.jsp",
             "export_bonus_include.jsp", 
             "user_doc_stat_include.jsp", "user_doc_stat_include.jsp",//统计项
             
             "chnl_doc_stat_include.jsp", "chnl_doc_stat_user_group_include.jsp", "export_stat_chnl_include.jsp", "group_channel_doc_stat_include.jsp", 
             "group_doc_stat_include.jsp", "group_site_doc_stat_include.jsp", "group_trendchartdata_include.jsp", "export_stat_include.jsp",
             "site_doc_stat_include.jsp", "site_doc_stat_user_group_include.jsp", "export_include.jsp", "user_channel_doc_stat_include.jsp",
             "user_doc_stat_include.jsp", "user_site_doc_stat_include.jsp", "user_trendchartdata_include.jsp",
             "channel_hitscount_data_include.jsp", "document_hitscount_data_include.jsp", "export_include.jsp",
             "group_hitscount_data_include.jsp", "user_hitscount_data_include.jsp", "special_hitscount_data_include.jsp", "website_hitscount_data_include.jsp",
             
             "static_common.jsp",//数据发布（相对来说，划的较细）
             "create_swfview.jsp",//多媒体
             "video_addedit_extendedfield.jsp", "video_addedit_props.jsp", "video_edit_import.jsp",
             
             "public_client_list.jsp", "public_client_normal.jsp",
             
             "website_add_edit_init.jsp", "fieldinfo_blankrows_include.jsp",
             "attachments_relations_include.jsp"
         }; 
         
         // run may end the JVM through System.exit if login fails.
         JspCheckerWithLogin test = new JspCheckerWithLogin(localDir, info);
         test.setIncludeJsp(includeJsp);
         test.run();
     }
}
