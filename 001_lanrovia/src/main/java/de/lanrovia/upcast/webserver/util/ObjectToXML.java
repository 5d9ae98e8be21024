/*
 * Builds an HTML fragment for a pipeline: a separator, the user instance name, ModuleDocumentation
 * (empty when unset), then an /answer link.
 */
package de.lanrovia.upcast.webserver.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.webserver.answer.Answer;
import de.lanrovia.upcast.webserver.answer.AnswerManager;

public class ObjectToXML {
	public static String pipeline(Pipeline p) {
		StringBuffer b = new StringBuffer();
		b.append("<p>----------</p>");
		b.append("<p>name:"+p.getModuleInstanceNameUser()+"</p>");
		b.append("<p>doc:"+p.getParameterString("ModuleDocumentation", "")+"</p>");
		
		try {
			// If the answer is null or the lookup throws, the link is left out and the other
			// paragraphs are still returned.
			Answer answer = AnswerManager.getAnswerWithGeneratedIdForPipeline(p);
			if (answer!=null) {
				b.append("<p>answer:<a href=\"/answer\">"+answer+"</a></p>");
			}
		} catch (Exception e) {
		}
		return b.toString();
	}
}
