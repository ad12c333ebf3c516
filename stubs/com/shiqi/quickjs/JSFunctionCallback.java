// Stand-in for the QuickJS binding's Java function callback (not served): the body of a function that
// scripts can call; an exception it throws becomes a script error.
package com.shiqi.quickjs;

public interface JSFunctionCallback {
    JSValue invoke(JSContext context, JSValue[] args) throws Exception;
}
