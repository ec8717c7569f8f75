// Stand-in for the host (Atlassian SAL): texts of the plug-in's i18n resource; standin.HostI18nResolver implements it.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {

	String getText(String key);

	String getText(String key, Serializable... arguments);
}
