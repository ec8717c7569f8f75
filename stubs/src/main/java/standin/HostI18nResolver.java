// Stand-in for the host (Atlassian SAL I18nResolver): the texts of the plug-in's i18n properties resource.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import com.atlassian.sal.api.message.I18nResolver;

/**
 * Looks texts up in one properties resource and formats them with {@link MessageFormat}, as the host does
 * (so a single quote in a text is written ''); a key without a text comes back as the key itself.
 */
public class HostI18nResolver implements I18nResolver {

	private final Properties texts = new Properties();

	/**
	 * The launcher passes the location of the descriptor's i18n resource, e.g. {@code new HostI18nResolver("i18n/secsignid")};
	 * ".properties" is added when missing. The resource is read from the class path as UTF-8.
	 */
	public HostI18nResolver(String location) {
		String name = location.endsWith(".properties") ? location : location + ".properties";
		try (InputStream in = HostI18nResolver.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IllegalArgumentException("i18n resource not found: " + name);
			}
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getText(String key) {
		return getText(key, new Serializable[0]);
	}

	public String getText(String key, Serializable... arguments) {
		String pattern = texts.getProperty(key);
		return pattern == null ? key : MessageFormat.format(pattern, (Object[]) arguments);
	}
}
