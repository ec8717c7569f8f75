// Stand-in for the host (Atlassian Crowd): a restriction of an entity search.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
