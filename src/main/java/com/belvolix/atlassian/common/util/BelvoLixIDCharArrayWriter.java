package com.belvolix.atlassian.common.util;

import java.io.CharArrayWriter;

/**
 * Collects rendered or wrapped page text in memory, so it can be edited before it is written to
 * the response.
 */
public class BelvoLixIDCharArrayWriter extends CharArrayWriter {

	public BelvoLixIDCharArrayWriter() {
		super();
	}

	/**
	 * @return a new builder holding the text written so far; editing it leaves this writer unchanged
	 */
	public StringBuilder getStringBuilder() {
		// Built from toString(), so later writes to this writer do not show in the builder either.
		return new StringBuilder(toString());
	}
}
