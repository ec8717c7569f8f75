// Stand-in for the host (Atlassian Bamboo): a Bamboo user.
package com.atlassian.bamboo.user;

public interface BambooUser extends com.atlassian.user.User {
}
