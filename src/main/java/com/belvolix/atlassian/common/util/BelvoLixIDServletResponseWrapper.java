package com.belvolix.atlassian.common.util;

import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures everything written through getWriter into a BelvoLixIDCharArrayWriter instead of the
 * wrapped response, so a filter can insert or replace content and then write the result itself.
 * html is bound to the writer's builder lazily, by the first call to inject, length, toString or
 * replaceContentByRegEx.
 */
public class BelvoLixIDServletResponseWrapper extends HttpServletResponseWrapper {

    private BelvoLixIDCharArrayWriter output;
    private StringBuilder html;

    public BelvoLixIDServletResponseWrapper(HttpServletResponse response) {
        super(response);
        output = new BelvoLixIDCharArrayWriter();
    }

    public PrintWriter getWriter() {
        return new PrintWriter(output);
    }

    public void inject(BelvoLixIDCharArrayWriter renderedTemplate) {
        inject(renderedTemplate, "</body>");
    }

    public void inject(BelvoLixIDCharArrayWriter renderedTemplate, String before) {

        html = output.getStringBuilder();

        // Uses the last occurrence, e.g. in "<body>x</body>" the template goes in at index 7. A
        // missing marker puts it at the start.
        int index = html.lastIndexOf(before);
        if (index < 0) {
            index = 0;
        }

        html.insert(index, renderedTemplate);
    }

    public int length() {
        if (html == null) {
            html = output.getStringBuilder();
        }

        // Counts encoded bytes rather than chars, e.g. "é" is two bytes in UTF-8.
        return html.toString().getBytes(Charset.forName(getCharacterEncoding())).length;
    }

    public String toString() {
        if (html == null) {
            html = output.getStringBuilder();
        }

        return html.toString();
    }

    public void replaceContentByRegEx(String toReplace, String newContent) {
        if (html == null) {
            html = output.getStringBuilder();
        }

        String fullHTML = html.toString();
        fullHTML = fullHTML.replaceAll(toReplace, newContent);

        html = new StringBuilder(fullHTML);
    }
}
