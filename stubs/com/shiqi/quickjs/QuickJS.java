// Stand-in for the QuickJS engine binding (not served; its native engine is not here): scripts run on the
// served Rhino engine instead. Holds the type adapters shared by every runtime it creates.
package com.shiqi.quickjs;

import java.util.HashMap;
import java.util.Map;

public class QuickJS {
    private final Map<Class<?>, TypeAdapter<?>> adapters;

    private QuickJS(Map<Class<?>, TypeAdapter<?>> adapters) {
        this.adapters = adapters;
    }

    public JSRuntime createJSRuntime() {
        return new JSRuntime(this);
    }

    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> getAdapter(Class<T> type) {
        TypeAdapter<T> adapter = (TypeAdapter<T>) adapters.get(type);
        if (adapter == null) throw new IllegalArgumentException("no type adapter for " + type.getName());
        return adapter;
    }

    public static class Builder {
        private final Map<Class<?>, TypeAdapter<?>> adapters = new HashMap<>();

        public <T> Builder registerTypeAdapter(Class<T> type, TypeAdapter<T> adapter) {
            adapters.put(type, adapter);
            return this;
        }

        public QuickJS build() {
            return new QuickJS(new HashMap<>(adapters));
        }
    }
}
