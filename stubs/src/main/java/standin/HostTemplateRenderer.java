// Stand-in for the host (Atlassian template renderer): renders the plug-in's Velocity 1.7 templates from the class path.
package standin;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

/**
 * Renders templates named by their class-path path, e.g. "/templates/login/x.vm", with the given context.
 */
public class HostTemplateRenderer implements TemplateRenderer {

	private final VelocityEngine velocity = new VelocityEngine();

	/** The launcher creates one: {@code new HostTemplateRenderer()}. */
	public HostTemplateRenderer() {
		velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
		velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		velocity.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		velocity.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
		velocity.init();
	}

	public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
		try {
			velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
		} catch (VelocityException e) {
			throw new RenderingException(e);
		}
		writer.flush();
	}
}
