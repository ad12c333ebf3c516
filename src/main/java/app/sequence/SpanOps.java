/*
 * Span operations: comparison, copying a range between callbacks, open and close characters, and a
 * length.
 */
package app.sequence;

import webview.WebViewCallback;

public interface SpanOps {
    int compare(Span a, Span b);
    void copyRange(WebViewCallback dst, WebViewCallback src, int start);
    char getOpenChar();
    int getLength();
    char getCloseChar();
}
