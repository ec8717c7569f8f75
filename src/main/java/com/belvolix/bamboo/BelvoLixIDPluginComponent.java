/*
 * Contract for plugin components, each exposing a name through getName.
 */
package com.belvolix.bamboo;

public interface BelvoLixIDPluginComponent {
  public String getName();
}
