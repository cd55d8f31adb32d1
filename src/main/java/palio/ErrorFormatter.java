/*
 * Builds one line of error text from a label, its params, a diagnostic message with its param and
 * an exception, joined by " | ", and prints it HTML-escaped inside a div of class error.
 */
package palio;

import groovy.xml.XmlUtil;

import java.io.PrintWriter;

/**
 * Writes an error into the output of a page, HTML-escaped.
 */
public class ErrorFormatter {
    public void writeError(PrintWriter writer, String messageLabel, Object messageLabelParams,
                           String diagMessage, Object param, Object exception) {
        // String.valueOf turns a null label into the text null instead of failing.
        StringBuilder text = new StringBuilder(String.valueOf(messageLabel));
        if (messageLabelParams != null) {
            text.append(messageLabelParams);
        }
        if (diagMessage != null) {
            text.append(" | ").append(diagMessage).append(param != null ? param : "");
        }
        if (exception != null) {
            text.append(" | ").append(exception);
        }
        writer.print("<div class=\"error\">" + XmlUtil.escapeXml(text.toString()) + "</div>");
    }
}
