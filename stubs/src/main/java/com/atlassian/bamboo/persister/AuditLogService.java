// Stand-in for the host (Atlassian Bamboo): the audit log.
package com.atlassian.bamboo.persister;

import com.atlassian.bamboo.Key;

public interface AuditLogService {

	void log(String msg);

	void log(String fieldName, String oldValue, String newValue, Key planKey);
}
