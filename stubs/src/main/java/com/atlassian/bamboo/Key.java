// Stand-in for the host (Atlassian Bamboo): the key of a plan.
package com.atlassian.bamboo;

public interface Key {
}
