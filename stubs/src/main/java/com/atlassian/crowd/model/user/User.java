// Stand-in for the host (Atlassian Crowd): a user of a directory (model API).
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
}
