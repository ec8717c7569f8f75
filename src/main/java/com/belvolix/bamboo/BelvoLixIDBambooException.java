/*
 * Checked exception that carries a separate i18nMessage and an integer errorCode next to the plain
 * message; callers read both back through the two getters.
 */
package com.belvolix.bamboo;

public class BelvoLixIDBambooException extends Exception {
  private static final long serialVersionUID = 2654740961129412362L;

  private String i18nMessage = null;
  private int errorCode;

  public BelvoLixIDBambooException(String message, String i18nMessage, int errorCode) {
    super(message);
    this.i18nMessage = i18nMessage;
    this.errorCode = errorCode;
  }

  public String getI18nMessage() {return i18nMessage;}

  public int getErrorCode() {return errorCode;}
}
