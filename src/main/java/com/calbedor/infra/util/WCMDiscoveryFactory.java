package com.calbedor.infra.util;

import com.calbedor.infra.discover.IDiscovery;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * The discovery of the program's plug-ins. initDiscovery names the class folders and the folders
 * of jars to search (the tests do, with WEB-INF/lib and the class folders); without it, the class
 * path of the loader of this class is searched (WEB-INF/classes and WEB-INF/lib in the web
 * application). Classes in the class folders, and the program's own packages (com/calbedor/) in
 * the jars, are candidates; they are loaded without being initialised.
 */
public class WCMDiscoveryFactory {
	private static Logger s_logger = Logger.getLogger(WCMDiscoveryFactory.class);

	private static final String OWN_PACKAGE = "com/calbedor/";

	private static IDiscovery s_oDiscovery = null;

	public static synchronized void initDiscovery(FileStore[] _libDirs, FileStore[] _classDirs) {
		List jars = new ArrayList();
		for (int i = 0; _libDirs != null && i < _libDirs.length; i++) {
			File[] files = _libDirs[i] == null ? null : _libDirs[i].listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				if (files[j].isFile() && files[j].getName().toLowerCase().endsWith(".jar"))
					jars.add(files[j]);
			}
		}
		List dirs = new ArrayList();
		for (int i = 0; _classDirs != null && i < _classDirs.length; i++) {
			if (_classDirs[i] != null && _classDirs[i].isDirectory())
				dirs.add(_classDirs[i]);
		}
		// This replaces any discovery built before, together with its cached results. Only .jar
		// files lying directly in the lib folders count.
		s_oDiscovery = new ClassPathDiscovery(dirs, jars);
	}

	public static synchronized IDiscovery getDiscovery() {
		if (s_oDiscovery == null) {
			List dirs = new ArrayList();
			List jars = new ArrayList();
			ClassLoader loader = WCMDiscoveryFactory.class.getClassLoader();
			// On newer Java versions the application class loader is not a URLClassLoader, so
			// java.class.path is read instead.
			if (loader instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) loader).getURLs();
				for (int i = 0; i < urls.length; i++) {
					try {
						addPath(dirs, jars, new File(urls[i].toURI()).getPath());
					} catch (Exception e) {
						// A URL that cannot become a URI falls back to its raw path, which may
						// still hold escapes such as %20.
						addPath(dirs, jars, urls[i].getPath());
					}
				}
			} else {
				String[] paths = CMyString.split(System.getProperty("java.class.path", ""), File.pathSeparator);
				for (int i = 0; i < paths.length; i++)
					addPath(dirs, jars, paths[i]);
			}
			s_oDiscovery = new ClassPathDiscovery(dirs, jars);
		}
		return s_oDiscovery;
	}

	private static void addPath(List _dirs, List _jars, String _sPath) {
		File file = new File(_sPath);
		if (file.isDirectory())
			_dirs.add(file);
		else if (file.isFile() && _sPath.toLowerCase().endsWith(".jar"))
			_jars.add(file);
	}

	private static class ClassPathDiscovery implements IDiscovery {
		private List m_lstDirs;

		private List m_lstJars;

		private List m_lstClassNames = null;

		private Map m_hmImplementors = new HashMap();

		ClassPathDiscovery(List _lstDirs, List _lstJars) {
			m_lstDirs = _lstDirs;
			m_lstJars = _lstJars;
		}

		public synchronized Iterator getImplementors(String _sTypeName) {
			List result = (List) m_hmImplementors.get(_sTypeName);
			if (result == null) {
				result = new ArrayList();
				ClassLoader loader = getLoader();
				try {
					// Loading with initialize set to false keeps the static blocks of the
					// candidates from running.
					Class type = Class.forName(_sTypeName, false, loader);
					List names = getClassNames();
					for (int i = 0; i < names.size(); i++) {
						String sName = (String) names.get(i);
						try {
							Class clazz = Class.forName(sName, false, loader);
							// The type itself, interfaces and abstract classes are left out, so
							// only concrete subtypes remain.
							if (clazz != type && type.isAssignableFrom(clazz) && !clazz.isInterface()
									&& !Modifier.isAbstract(clazz.getModifiers()))
								result.add(sName);
						} catch (Throwable t) {
							// a class whose own dependencies are missing is no plug-in here
						}
					}
				} catch (ClassNotFoundException e) {
					// The empty result is cached as well, so the type is not looked up again.
					s_logger.warn("Type to discover not found: " + _sTypeName);
				}
				m_hmImplementors.put(_sTypeName, result);
			}
			// A copy is returned, so callers cannot change the cached list.
			return new ArrayList(result).iterator();
		}

		/**
		 * Results are not cached, so each call opens every jar again. A jar that cannot be read
		 * ends the search, and what was found so far is returned.
		 */
		public Iterator getResources(String _sResourceName) {
			List result = new ArrayList();
			try {
				for (int i = 0; i < m_lstDirs.size(); i++) {
					File file = new File((File) m_lstDirs.get(i), _sResourceName);
					if (file.isFile())
						result.add(file.toURI().toURL());
				}
				for (int i = 0; i < m_lstJars.size(); i++) {
					File jar = (File) m_lstJars.get(i);
					JarFile jarFile = new JarFile(jar);
					try {
						if (jarFile.getEntry(_sResourceName) != null)
							result.add(new URL("jar:" + jar.toURI().toURL() + "!/" + _sResourceName));
					} finally {
						jarFile.close();
					}
				}
			} catch (Exception e) {
				s_logger.error("Failed to find the resources " + _sResourceName, e);
			}
			return result.iterator();
		}

		private ClassLoader getLoader() {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			return loader != null ? loader : WCMDiscoveryFactory.class.getClassLoader();
		}

		private List getClassNames() {
			// The list is built once, so classes added later are not found until initDiscovery
			// makes a new discovery.
			if (m_lstClassNames == null) {
				List names = new ArrayList();
				for (int i = 0; i < m_lstDirs.size(); i++) {
					File dir = (File) m_lstDirs.get(i);
					// The +1 drops the separator after the root: /w/classes/com/a/B.class gives
					// "com/a/B.class", then "com.a.B".
					addClassNames(names, dir, dir.getAbsolutePath().length() + 1);
				}
				for (int i = 0; i < m_lstJars.size(); i++) {
					try {
						JarFile jarFile = new JarFile((File) m_lstJars.get(i));
						try {
							for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
								String sEntry = ((JarEntry) entries.nextElement()).getName();
								// Jars give only the program's own packages, while class folders
								// are taken whole. Nested classes such as B$C count too.
								if (sEntry.startsWith(OWN_PACKAGE) && sEntry.endsWith(".class"))
									names.add(toClassName(sEntry));
							}
						} finally {
							jarFile.close();
						}
					} catch (Exception e) {
						s_logger.warn("Failed to read " + m_lstJars.get(i), e);
					}
				}
				m_lstClassNames = names;
			}
			return m_lstClassNames;
		}

		private void addClassNames(List _names, File _dir, int _nRootLength) {
			File[] files = _dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory())
					addClassNames(_names, files[i], _nRootLength);
				else if (files[i].getName().endsWith(".class"))
					_names.add(toClassName(files[i].getAbsolutePath().substring(_nRootLength).replace(File.separatorChar, '/')));
			}
		}

		private static String toClassName(String _sPath) {
			return _sPath.substring(0, _sPath.length() - ".class".length()).replace('/', '.');
		}
	}
}
