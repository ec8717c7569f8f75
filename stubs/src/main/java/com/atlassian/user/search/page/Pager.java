// Stand-in for the host (atlassian-user): the result pages of a user or group listing.
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
