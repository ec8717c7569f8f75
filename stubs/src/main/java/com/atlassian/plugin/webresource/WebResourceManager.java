// Stand-in for the host (Atlassian plug-in system): the web-resource manager servlets are given; the plug-in calls none of its members.
package com.atlassian.plugin.webresource;

public interface WebResourceManager {
}
