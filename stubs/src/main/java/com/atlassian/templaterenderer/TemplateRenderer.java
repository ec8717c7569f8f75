// Stand-in for the host (Atlassian template renderer): renders a Velocity template; standin.HostTemplateRenderer implements it.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

	void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException;
}
