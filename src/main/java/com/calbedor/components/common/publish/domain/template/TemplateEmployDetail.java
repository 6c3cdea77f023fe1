/*
 * Holds the templates assigned to one employer: a default detail template, a default print
 * template, a default outline template and an ordered list of outline template ids. In that list,
 * position 0 belongs to the default outline template when one is set. Template type codes 1, 2 and
 * 3 select outline, detail and print handling, and any other code is only logged. The put and
 * remove methods are synchronized, while the getters and the single-field remove methods are not.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 雇主对应的具体模板
 *
 */
public class TemplateEmployDetail{
	private static Logger logger = Logger.getLogger(TemplateEmployDetail.class);

	/**
	 * 所有的大纲模板
	 */
	private Templates m_oOutlineTemplates = null;

	/**
	 * 默认的大纲模板
	 */
	private Template m_oDefaultOutlineTemplate = null;

	/**
	 * 默认的详细模板
	 */
	private Template m_oDefaultDetailTemplate = null;

	/**
	 * 默认的打印版模板
	 */
	private Template m_oDefaultInfoviewPrintTemplate = null;

	/**
	 * 默认构造函数
	 */
	public TemplateEmployDetail(){
	}

	/**
	 * 根据模板雇主构造一个TemplateEmployDetail对象
	 * @param oTemplateEmploy TemplateEmploy对象
	 */
	public TemplateEmployDetail(TemplateEmploy oTemplateEmploy)throws WCMException{
		// This builds the detail by running the same putEmploy logic used for later additions.
		putEmploy(oTemplateEmploy);
	}

	/**
	 * 根据模板的相关信息构造一个TemplateEmployDetail对象
	 * @param nTemplateEmployId 模板雇主ID
	 * @param nTemplateType 模板类型
	 * @param oTemplate 模板对象
	 * @param bIsDefault 是否默认
	 */
	public TemplateEmployDetail(int nTemplateEmployId, int nTemplateType, Template oTemplate, boolean bIsDefault){
		// This goes through the raw-value putEmploy, so a null template leaves every field empty.
		putEmploy(nTemplateEmployId,nTemplateType,oTemplate,bIsDefault);
	}

	/**
	 * 往详细定义模板缓存中添加数据
	 * @param oTemplateEmploy 待缓存的模板雇主数据
	 */
	public synchronized void putEmploy(TemplateEmploy oTemplateEmploy)throws WCMException{
		// For detail and print templates, only default assignments are kept; a non-default row of
		// those types changes nothing.
		switch(oTemplateEmploy.getTemplateType()){
			case 2: //详细模板
				if(oTemplateEmploy.isDefault())
					m_oDefaultDetailTemplate = oTemplateEmploy.getTemplate();
				break;
			case 3: //打印模板
				if(oTemplateEmploy.isDefault())
					m_oDefaultInfoviewPrintTemplate = oTemplateEmploy.getTemplate();
				break;
			case 1: //大纲模板
				if(oTemplateEmploy.isDefault())
					m_oDefaultOutlineTemplate = oTemplateEmploy.getTemplate();
				
				// The outline list is created only once the first outline assignment arrives.
				if(m_oOutlineTemplates == null)
					m_oOutlineTemplates = new Templates(User.getSystem());
				// Index 0 is the slot for the default outline, so the code tests separately for
				// "at the head" (0), "later in the list" (positive) and "absent" (any other
				// value).
				int nTemIndex=0;
				//先检查该大纲模板是否已经存在此栏目的大纲模板集合中
				//注意：如果传入的是开发者设定的默认大纲模板,应该去检查这个模板目前是否已经放在集合的第一个位置
				//      与默认大纲模板的判断条件是不一样的。后者是判断是否当前集合中包含有默认大纲模板
				nTemIndex = m_oOutlineTemplates.indexOf(oTemplateEmploy.getTemplateId());
				
				//根据是否是开发者设置的默认大纲模板分别处理
				if(oTemplateEmploy.isDefault()){//表示是开发者设定的默认大纲模板
					// A default outline template is placed at position 0 unless it is already
					// there.
					if(nTemIndex!=0)//表明目前的默认大纲模板不在目录集合的第一位
						m_oOutlineTemplates.addElement(oTemplateEmploy.getTemplateId(),0);
				}else{//生成的是非默认大纲模板，那么看它是否已经存在了默认大纲模板目录中了
					// A positive index means the template is already listed after the head.
					boolean bIsInMyList = nTemIndex>0;
					// At index 0 with no default set, the head is this same non-default template,
					// so it counts as present. With a default set, the head is taken by that
					// default, so the code looks for a second entry from position 1. For example,
					// default 7 followed by non-default 7 gives [7] and then [7,7].
					if(nTemIndex==0){//如果目前的默认大纲模板正好是它自己,就看有没有设置了栏目的默认大纲模板，以及这个模板是否放到了目录的非首位元素
						if(m_oDefaultOutlineTemplate==null) //表示目前没有开发者设置默认大纲模板
							bIsInMyList = true;
						else{//表示已经找到了默认的大纲模板,而且该模板并不是现在生成的非默认模板
							//所以要找出现在生成的模板在不在其他的位置
							bIsInMyList = m_oOutlineTemplates.indexOf(oTemplateEmploy.getTemplateId(),1)>0;
						}
					}
					
					// A non-default is appended only when it is not already in the list.
					if(!bIsInMyList)
						m_oOutlineTemplates.addElement(oTemplateEmploy.getTemplateId());
				}
				break;
			default:
				// An unknown type code is only logged; no field or list is changed.
				logger.error("Unsupport this TemplateEmploy![ID="+oTemplateEmploy.getId()+", TemplateType="+oTemplateEmploy.getTemplateType()+", TemplateId="+oTemplateEmploy.getTemplateId()+", EmployerType="+oTemplateEmploy.getEmployerType()+", EmployerId="+oTemplateEmploy.getEmployerId()+"]");
		}
	}

	/**
	 * 往详细定义模板缓存中添加数据
	 * @param nTemplateEmployId 模板雇主ID
	 * @param nTemplateType 模板类型
	 * @param oTemplate 模板对象
	 * @param bIsDefault 是否默认
	 */
	public synchronized void putEmploy(int nTemplateEmployId, int nTemplateType, Template oTemplate, boolean bIsDefault){
		// A null template, for example a TEMPLATEID missing from the template cache during init,
		// is silently skipped.
		if(oTemplate == null)
			return;

		switch(nTemplateType){
			case 2: //详细模板
				if(bIsDefault)
					m_oDefaultDetailTemplate = oTemplate;
				break;
			case 3: //打印模板
				if(bIsDefault)
					m_oDefaultInfoviewPrintTemplate = oTemplate;
				break;
			case 1: //大纲模板
				if(bIsDefault)
					m_oDefaultOutlineTemplate = oTemplate;
				
				if(m_oOutlineTemplates == null)
					m_oOutlineTemplates = new Templates(User.getSystem());
				
				// This applies the same head and tail rules as the TemplateEmploy overload, using
				// the template's own id.
				int nTemIndex = m_oOutlineTemplates.indexOf(oTemplate.getId());
				//与上面的判断逻辑相同
				if(bIsDefault){//如果是开发者设定的默认大纲模板
					if(nTemIndex!=0)//如果放到了目录中的非第一位
						m_oOutlineTemplates.addElement(oTemplate.getId(),0);
				}else{//过来的是一个非默认模板
					boolean bIsInMyList= nTemIndex>0;
					if(nTemIndex==0){//说明它是正在设定的默认大纲,就先判断它在不在目录里面
						if(m_oDefaultOutlineTemplate==null) //如果这栏目下没有开发者设定的默认大纲
							bIsInMyList = true;	//说明已在集合中
						else{//表示已经找到了默认的大纲模板,而且该模板并不是现在生成的非默认模板
							//所以要找出现在生成的模板在不在其他的位置
							bIsInMyList = m_oOutlineTemplates.indexOf(oTemplate.getId(),1)>0;
						}
					}
					if(!bIsInMyList)
						m_oOutlineTemplates.addElement(oTemplate.getId());						
				}
				break;
			default:
				logger.error("Unsupport this TemplateEmploy![ID="+nTemplateEmployId+", TemplateType="+nTemplateType+", TemplateId="+oTemplate.getId()+"]");
		}
	}

	/**
	 * 往详细定义模板缓存中删除数据
	 * @param oTemplateEmploy 待删除的模板雇主数据
	 */
	public synchronized void removeEmploy(TemplateEmploy oTemplateEmploy)throws WCMException{
		switch(oTemplateEmploy.getTemplateType()){
			case 2: //详细模板
				// A default is cleared only when the removed assignment is itself default and
				// names the same template id that is held.
				if(oTemplateEmploy.isDefault() && m_oDefaultDetailTemplate != null && m_oDefaultDetailTemplate.getId() == oTemplateEmploy.getTemplateId())
					m_oDefaultDetailTemplate = null;
				break;
			case 3: //打印模板
				if(oTemplateEmploy.isDefault() && m_oDefaultInfoviewPrintTemplate != null && m_oDefaultInfoviewPrintTemplate.getId() == oTemplateEmploy.getTemplateId())
					m_oDefaultInfoviewPrintTemplate = null;
				break;
			case 1: //大纲模板
				if(oTemplateEmploy.isDefault() && m_oDefaultOutlineTemplate != null && m_oDefaultOutlineTemplate.getId() == oTemplateEmploy.getTemplateId())
					m_oDefaultOutlineTemplate = null;
				
				if(m_oOutlineTemplates == null)
					break;
				int nTemIndex = m_oOutlineTemplates.indexOf(oTemplateEmploy.getTemplateId());
				//与添加时的判断逻辑相同
				if(oTemplateEmploy.isDefault()){//如果过来的是开发者设定的默认大纲模板，直接删除目录中的第一位
					// Removing the default outline deletes only the head entry, and only when the
					// head is this template.
					if(nTemIndex==0)
						m_oOutlineTemplates.removeAt(0,false);
				}else{//删除一个非默认的大纲模板
					// A positive index means a non-default entry past the head, which is removed
					// directly.
					boolean bIsReomove = nTemIndex>0; //位于非首位，表示本身就是非默认的大纲模板
					// At index 0 with no default set, the head itself is the non-default entry and
					// is removed. With a default set, the search continues from position 1. For
					// example, with default 7 set, [7,7] becomes [7].
					if(nTemIndex==0){//这个时候就要看这个模板是否在其他的位置了
						if(m_oDefaultOutlineTemplate==null) //没有开发者设置的默认大纲模板，首位就是它自己
							bIsReomove=true;
						else{
							nTemIndex = m_oOutlineTemplates.indexOf(oTemplateEmploy.getTemplateId(),1);
							bIsReomove = nTemIndex>0;
						}
					}
					// The index removed is whichever of the two lookups found the entry.
					if(bIsReomove)//证明是可以删掉的，因为已经在合适的位置
						m_oOutlineTemplates.removeAt(nTemIndex,false);
				}
				break;
			default:
				// An unknown type code is only logged, and nothing is removed.
				logger.error("Unsupport this TemplateEmploy![ID="+oTemplateEmploy.getId()+", TemplateType="+oTemplateEmploy.getTemplateType()+", TemplateId="+oTemplateEmploy.getTemplateId()+", EmployerType="+oTemplateEmploy.getEmployerType()+", EmployerId="+oTemplateEmploy.getEmployerId()+"]");
		}
	}

	/**
	 * 模板都没有定义，则为空
	 */
	public boolean isEmpty(){
		// Empty only when no default template of any type and no outline template is held.
		return m_oDefaultDetailTemplate == null && m_oDefaultOutlineTemplate == null && m_oDefaultInfoviewPrintTemplate == null && (m_oOutlineTemplates == null || m_oOutlineTemplates.isEmpty());
	}

	/**
	 * 获得指定雇主对象默认的详细模板
	 * @return 指定雇主对象默认的详细模板，null表示该雇主对象未定义默认详细模板
	 */
	public Template getDefaultDetailTemplate(){
		return m_oDefaultDetailTemplate;
	}

	/**
	 * 删除指定雇主对象默认的详细模板
	 */
	public void removeDefaultDetailTemplate(){
		// This clears only the field; the outline list and the other defaults are left as they
		// are.
		m_oDefaultDetailTemplate = null;
	}

	/**
	 * 获得指定雇主对象默认的打印模板
	 * @return 指定雇主对象默认的打印模板，null表示该雇主对象未定义默认打印模板
	 */
	public Template getDefaultInfoviewPrintTemplate(){
		return m_oDefaultInfoviewPrintTemplate;
	}

	/**
	 * 删除指定雇主对象默认的打印模板
	 */
	public void removeDefaultInfoviewPrintTemplate(){
		m_oDefaultInfoviewPrintTemplate = null;
	}

	/**
	 * 获得指定雇主对象默认的大纲模板
	 * @return 指定雇主对象默认的大纲模板，null表示该雇主对象未定义默认大纲模板
	 */
	public Template getDefaultOutlineTemplate(){
		return m_oDefaultOutlineTemplate;
	}

	/**
	 * 删除指定雇主对象默认的大纲模板
	 */
	public void removeDefaultOutlineTemplate(){
		// The outline list is not touched here, so a head entry placed for this default stays in
		// the list.
		m_oDefaultOutlineTemplate = null;
	}

	/**
	 * 获得指定雇主对象下所有的大纲模板
	 * @return 该栏目下所有大纲模板(包括默认大纲模板和非默认大纲模板)
	 */
	public Templates getOutlineTemplates(){
		// When no outline has been added, a fresh empty collection is returned and not stored;
		// otherwise the held list itself is returned.
		if(m_oOutlineTemplates == null)
			return new Templates(User.getSystem());
		else
			return m_oOutlineTemplates;
	}
	
	
}
