// Stand-in for the host (Atlassian Bamboo): an audit log entry.
package com.atlassian.bamboo.persister;

public class AuditLogMessage {
}
