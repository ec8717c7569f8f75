// Stand-in for the host (Atlassian Crowd): the class whose class loader the plug-in sets as context class loader.
package com.atlassian.crowd.directory.ssl;

/**
 * Empty and extends nothing here; the real class is an SSLSocketFactory.
 */
public class LdapHostnameVerificationSSLSocketFactory {
}
