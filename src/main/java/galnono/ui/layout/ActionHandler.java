/*
 * Engine extension whose handle method registers a new LayoutParser.Factory on the given builder.
 * Instances come only from newInstance, because the constructor is private.
 */
package galnono.ui.layout;

import extension.Extension;
import parsing.LayoutParser;
import query.Engine;

public class ActionHandler implements Engine.EngineExtension, Extension {

    private ActionHandler(){}

    static public Extension newInstance() {
        return new ActionHandler();
    }

    @Override
    public void handle(Engine.Builder event) {
        event.addFactory(new LayoutParser.Factory());
    }
}
