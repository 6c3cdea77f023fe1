/*
 * Turns publish element type codes into element objects using the type registry in
 * PublishServerConfigMapper. It then fills each object either by loading an id or by copying a CMS
 * object. Every lookup and make method goes through createElementOfType, so an unregistered type
 * fails there. The content variants also bind the new content to a folder, using its original home
 * when no folder is given.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishElementType;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.infra.common.WCMException;

import java.util.StringTokenizer;

public class PublishElementFactory {
    /**
     * Unregistered types answer false here and in isContentType rather than throwing, so such a
     * code counts as neither folder nor content.
     */
    public static boolean isFolderType (int elementType) throws WCMException {
    	PublishElementType pet = PublishServerConfigMapper.getElementType(elementType);
    	return (pet != null) && pet.isFolder();
    }
    public static boolean isContentType (int elementType) throws WCMException {
    	PublishElementType pet = PublishServerConfigMapper.getElementType(elementType);
    	return (pet != null) && !pet.isFolder();
    }

    /**
     * 根据ElementType，新构造出一个指定类型的对象。
     * @param elementType
     * @return
     * @throws WCMException
     */
    public static IPublishElement createElementOfType(int elementType) throws WCMException {
        PublishElementType pet = PublishServerConfigMapper.getElementType(elementType);
        if (pet == null) {
            // Code 226 marks a type code that has no registry entry.
            throw new WCMException(226, "unknown publish element type: " + elementType);
        }
        return pet.createBean();
    }

    /**
	 * 通用根据elementType和objId获得最新的发布元素
	 * @param elementType
	 * @param objId
	 * @return
	 * @throws WCMException
	 */
    public static IPublishElement lookupElement (int elementType, int objId) throws WCMException {
    	IPublishElement ele = createElementOfType(elementType);
        // Each call builds a fresh bean; null is returned, not thrown, when loadById reports that
        // no object has this id.
        if (ele.loadById(objId)) {
            return ele;
        }
        return null;
    }

    /**
     * 通过给定的类型和id，检索并取得一个完整的内容
     * @param contentType
     * @param objId
     * @param folder
     * @return
     * @throws WCMException
     */
    public static IPublishContent lookupContent (int contentType, int objId, IPublishFolder folder) throws WCMException {
    	// The cast requires contentType to register a content class; a folder type fails here with
    	// ClassCastException.
    	IPublishContent cont = (IPublishContent) createElementOfType(contentType);
        if (cont.loadById(objId)) {
			// With no folder given, the content is bound to its original home, so later
			// folder-based lookups have a folder to use.
			if (folder != null)
				cont.setFolder(folder);
			else
				cont.setFolder(cont.getOriginalHome());
            return cont;
        }
        return null;
    }
    /**
	 * 逐个检索keys中给出的元素
	 * key之间，只能用,分开
	 * @param elementType
	 * @param keys
	 * @return
	 * @throws WCMException
	 */
	public static IPublishElements lookupElements(int elementType, String keys)
		throws WCMException {
		IPublishElements elements = new PublishElementsListImpl();
		try {
			// StringTokenizer drops empty tokens, so "4,,7," looks up 4 and 7; a token with spaces
			// such as " 7" fails in Integer.parseInt.
			StringTokenizer toks = new StringTokenizer(keys, ",");
			while (toks.hasMoreElements()) {
				IPublishElement element = lookupElement(elementType,
						Integer.parseInt(toks.nextToken()));
				// Ids with no stored object are skipped, so the result can be shorter than the key
				// list.
				if (element == null) {
					continue;
				}
				if (element instanceof IPublishContent) {
					IPublishContent content = (IPublishContent) element;
					// Contents found this way are always bound to their original home, never to a
					// caller-chosen folder.
					content.setFolder(content.getOriginalHome());
					elements.add(content);
				} else {
					elements.add(element);
				}
			}
		} catch (Exception e) {
			// Any failure, including a malformed number, discards the partial list and reports the
			// whole key string; for example, "3,x" yields no elements and an exception naming
			// Ids=3,x.
			if (!elements.isEmpty()) {
				elements.clear();
			}
			throw new WCMException(1100,
				"Failed to lookup and fetch the contents: Type=" + elementType
				+ ", Ids=" + keys, e);
		}
		return elements;
	}


    /**
     * 根据cmsObj所传入的对象，创建对应的发布对象
     *
     * @param cmsObj CMSObj
     * @return IPublishElement
     * @throws WCMException
     */
    public static IPublishElement makeElementFrom (CMSObj cmsObj) throws WCMException {
        if (cmsObj == null) {
            throw new WCMException(10, "Valid CMS object required!");
        }
        try {
            // The CMS object's WCM type code doubles as the publish element type code.
            IPublishElement ele = createElementOfType(cmsObj.getWCMType());
            ele.makeFrom(cmsObj);
            return ele;
        }
        catch (Exception excep) {
            // Checked and unchecked failures alike, including an unknown type, are rewrapped with
            // code 2.
            throw new WCMException(2, "Failed to make publish element from CMS object!", excep);
        }
    }
    /**
     * folder为null时，将会自动使用OriginalHome
     * @param cmsObj CMSObj
     * @param folder IPublishFolder
     * @return IPublishContent
     * @throws WCMException
     */
    public static IPublishContent makeContentFrom (CMSObj cmsObj, IPublishFolder folder) throws WCMException {
        if (cmsObj == null) {
            throw new WCMException(10, "Valid CMS object required!");
        }
        try {
            // The cast requires the CMS object's type to register a content class; otherwise the
            // ClassCastException is rewrapped below.
            IPublishContent cont = (IPublishContent) createElementOfType(cmsObj.getWCMType());
            cont.makeFrom(cmsObj);

            if (folder != null)
                cont.setFolder(folder);
            else
            	cont.setFolder(cont.getOriginalHome());
            return cont;
        }
        catch (Exception excep) {
            throw new WCMException(2, "Failed to make publish element from CMS object!", excep);
        }
    }

    /**
     * 将CMSBaseObjs转换成为IPublishElements
     * @param cmsObjs
     * @return
     */
    public static IPublishElements makeElementsFrom(CMSBaseObjs cmsObjs) {
        if (cmsObjs == null) {
            return null;
        }
        // The CMS collection is wrapped rather than converted up front; only a null collection
        // gives null.
        return new PublishElementsCMSObjsImpl(cmsObjs);
    }

}
