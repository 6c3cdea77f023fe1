/*
 * Keeps a process-wide mapping from tag names to parser classes in a shared cache and creates
 * parser instances from it. The single instance loads on first use: getInstance calls refresh,
 * which reads the TagBean records with ENABLED=1. Each bean's class, loaded with Class.forName, is
 * stored under a key made from this class's name and the upper-cased tag name. createParserByName
 * looks up that class and instantiates it. The notify methods update single cache entries when
 * TagBean records are added, deleted or changed, so changes apply without a full reload.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.components.common.publish.persistent.template.TagBeans;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * 所有标签解析工具的工场类.<br><b>TagParserFactory</b> receives tag parsers from
 * other systems and registers them in the factory map. Then,the other systems can create any
 * tag parser returned by <b>getTagParserClass</b> method which searches the factory map.
 * 
 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser
 */

public class TagParserFactory implements IClearable {
    private static final Logger logger = Logger.getLogger(TagParserFactory.class.getName());
        
    /**
     * Cache shared by all users of the factory. Its entries survive clear(), which only resets the
     * loaded flag.
     */
    private static Cache cache = (Cache)DreamFactory.createObjectById("cache");
    /**
     * Set once refresh has read all beans; getInstance reloads while it is false.
     */
    private boolean m_bLoaded = false;    
    private static TagParserFactory s_instance = new TagParserFactory();

    private TagParserFactory()
    {
    }

    /**
     * 实现IClearable接口的清空函数--标签解析工具工厂的清空.
     * 当本工厂被更改时被调用以清空本工厂内容。
     */
    public synchronized void clear() {
        logger.debug("to clear tag parser factory ...");
        // Entries already in the cache stay; the next getInstance call reloads them and overwrites
        // them.
        m_bLoaded = false;
    }

    /**
     * 刷新标签解析工具工场对象
     * 该函数从数据将标签与对应的标签解析器对应的关系读入内存中供标签解析使用。
     * 若已装载，先调用clear()再重新装载。
     * @exception com.calbedor.infra.common.WCMException 拋出该标签解析工场对象错误 
     */   
    public synchronized void refresh() throws WCMException {
        if ( m_bLoaded == true ) {
            clear();        
        }
        logger.debug("to refresh tag parser factory ...");

        // 装载Tag Bean
        TagBeans beans = null;
        try {
            beans = new TagBeans(User.getSystem());
            // Only enabled tag beans are read; disabled ones get no cache entry from this pass.
            beans.open( new WCMFilter("", "ENABLED=1", "") );
            
            TagBean aBean = null;
            for(int i=0;i<beans.size();i++){
                aBean = (TagBean)beans.getAt(i);
                // A null entry is skipped rather than ending the load.
                if(aBean != null)
                pushTagBeanIntoCache(aBean.getTagName(),aBean.getTagBean() );
            }
            // Reached even when some beans failed, because pushTagBeanIntoCache logs and swallows
            // its own errors.
            m_bLoaded = true;
        }
        catch(Exception ex ) {
            logger.error("Failed to refresh the tag parser factory!", ex);
            throw new WCMException(1100,"Failed to refresh the tag parser factory!", ex);
        }
        finally {
            // Releases the bean list whether or not loading succeeded.
            if ( beans != null ) beans.clear();
        }
    }

    /**
     * 当用户添加TagBean后,为了能够即时生效,需要把该TagBean加入到Cache 中.
     * @param _sTagName 
     * @param _sBeanClassName
     * @throws Exception
     */
    private void pushTagBeanIntoCache(String _sTagName, String _sBeanClassName) throws Exception {
    	try {
    		// A class that cannot be loaded is only logged. That tag then has no entry, and
    		// lookups for it return null.
    		cache.set(getKey(_sTagName.toUpperCase()),Class.forName(_sBeanClassName));
            logger.debug("TagBean <"+_sTagName+"> is pushed into cache.");
    	}
		catch(Exception ex) {
			logger.error("Failed to push tag bean <"+_sTagName+"> into cache!", ex);
		}
    }
    
    /**
     * 缓存键的前缀.
     * @return
     */
    private String getKey(){
    	return TagParserFactory.class.getName();
    }
    
    /**
     * @param key 标签名
     * @return 缓存键
     */
    private String getKey(String key) {
        // E.g. tag TRS_ECHO maps to the full name of the factory class followed by .TRS_ECHO.
        return getKey()+'.'+key;
    }

    /**
     * 当用户删除TagBean后,为了能够即时生效,需要把该TagBean从Cache 中删除.
     * @param _bean
     */
    private void removeTagBeanFromCache(TagBean _bean) {
        String sTagName = _bean.getTagName();
        // Upper-casing matches the key used when storing, so removal works whatever case the
        // record uses.
        cache.clear(getKey(sTagName.toUpperCase()));
        logger.debug("TagBean <"+sTagName+"> is removed from cache.");
    }
    
    /**
     * Case-insensitive lookup that returns null when no class is cached for the name.
     */
    public Class getTagParserClass(String _sTagName){
        return (Class)cache.get(getKey(_sTagName.toUpperCase()));
    }
    
    /**
     * 获取标签解析器工场的实例
     * 如果工厂对象未建立，调用refresh建该工厂对象
     * @return TagParserFactory 标签工场对象
     * @exception com.calbedor.infra.common.WCMException 拋出该的标签解析系统错误. 
     */ 
    private static TagParserFactory getInstance() throws WCMException {
        // Checks the flag both before and after taking the lock, so concurrent first callers cause
        // a single refresh.
        if ( s_instance.m_bLoaded == false ) {
            synchronized( s_instance ) {
                if ( s_instance.m_bLoaded == false ) {
                    s_instance.refresh();
                }
            }
        }
        return s_instance;
    }
    
    /**
     * 判断标签名是否为模板嵌套标签
     * @param _sName
     * @return
     */
    public static boolean isNestedTemplateTag( String _sName ) {
        return "TRS_TEMPLATE".equalsIgnoreCase(_sName);
    }

    /**
     * 使用类名创建解析器实例。
     * 调用getInstance获取标签解析器工场的实例,调用getTagParserClass
     * 获取解析器实例的实现类,并建立该实例.
     * @param _sTagName 解析器名
     * @return TagParser 标签解析器对象(调用前该对象可能还未初始化)
     * @exception com.calbedor.infra.common.WCMException 拋出没有找到标签解析器错误.
     */    
    public static ITagParser createParserByName( String _sTagName ) throws WCMException {
        TagParserFactory factory = getInstance();
        Class beanClass = factory.getTagParserClass(_sTagName);
        // An unknown or unloadable tag name surfaces here as error 11.
        if ( beanClass == null ) {
            // 没有该解析器
            throw new WCMException( 11, "Parser not found for tag <"+_sTagName+">" );
        }
        try {
            // Needs a public no-argument constructor. Each call creates a fresh parser.
            return (ITagParser)beanClass.newInstance();
        }
        catch ( Exception ex ) {
            throw new WCMException(11,
                   "Failed to create new instance for parser class "+beanClass.getName(), ex );
        }
    }
    
    /**
     * 处理新建<TagBean>事件
     */
    public static void notifyOnTagBeanAdded( TagBean _newBean ) throws WCMException {
        try {
            getInstance().pushTagBeanIntoCache(_newBean.getTagName(),_newBean.getTagBean() );
        }
        catch ( Exception ex ) {
            throw new WCMException(1100,
                    "Failed push new tag bean into cache!", ex );
        }
    }
    
    /**
     * 处理删除<TagBean>事件
     */
    public static void notifyOnTagBeanDeleted( TagBean _bean ) throws WCMException {
        getInstance().removeTagBeanFromCache(_bean);
    }
    
    /**
     * 处理<TagBean>修改事件
     */
    public static void notifyOnTagBeanModified( TagBean _bean ) throws WCMException {
        try {
            TagParserFactory factory = getInstance();
            // A renamed bean has its entry under getTagName() cleared. It is then stored under the
            // new TAGNAME, with the new class if TAGBEAN changed too, otherwise with its current
            // class.
            if(_bean.isChangeProperty("TAGNAME")) {
            	factory.removeTagBeanFromCache(_bean);
                if(_bean.isChangeProperty("TAGBEAN")) {
                    factory.pushTagBeanIntoCache((String) _bean.getNewProperty("TAGNAME"), (String) _bean.getNewProperty("TAGBEAN"));
                    return;
                }
                factory.pushTagBeanIntoCache((String) _bean.getNewProperty("TAGNAME"), _bean.getTagBean());
                return;
            }
            // Only the class changed, so the entry under the unchanged name is overwritten.
            if(_bean.isChangeProperty("TAGBEAN")) {
            	factory.pushTagBeanIntoCache(_bean.getTagName(), (String) _bean.getNewProperty("TAGBEAN"));
            }
        }
        catch ( Exception ex ) {
            throw new WCMException(1100,
                    "Failed to update the cache when tag bean is modified!", ex );
        }
    }
}
