/*
 * Renders a pipeline as HTML paragraphs: a separator, the user instance name, ModuleDocumentation
 * (empty when unset), then an /answer link showing the registry record.
 */
package de.lanrovia.upcast.webserver.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.webserver.answercache.AnswerRecord;
import de.lanrovia.upcast.webserver.answercache.AnswerRegistry;

public class PipelineXML {
	public static String pipelineToXml(Pipeline p) {
		StringBuffer b = new StringBuffer();
		b.append("<p>----------</p>");
		b.append("<p>name:"+p.getModuleInstanceNameUser()+"</p>");
		b.append("<p>doc:"+p.getParameterString("ModuleDocumentation", "")+"</p>");
		
		try {
			// If this returns null or throws, the link is omitted and the rest is still returned.
			AnswerRecord answer = AnswerRegistry.getAnswerWithGeneratedIdForPipeline(p);
			if (answer!=null) {
				b.append("<p>answer:<a href=\"/answer\">"+answer+"</a></p>");
			}
		} catch (Exception e) {
		}
		return b.toString();
	}
}
