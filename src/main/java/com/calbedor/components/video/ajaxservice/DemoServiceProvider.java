/*
 * Answers an ajax echo call by reading the id and str parameters from the MethodContext and
 * returning them as formatted text.
 */
package com.calbedor.components.video.ajaxservice;

import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

 public class DemoServiceProvider implements ISelfDefinedServiceProvider {

	public DemoServiceProvider() {
		super();
	}

	public String echo(MethodContext _methodContext) {
		int iParam = _methodContext.getValue("id", -1);
		String sParam = _methodContext.getValue("str");
		// With id 5 and str abc this builds "echo: 5, [abc]"; a missing id shows as -1.
		String response = new StringBuffer("echo: ").append(iParam).append(", [")
				.append(sParam).append("]").toString();
		System.out.println(response);
		return response;
	}
}
