package app.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of script functions; the groups are listed in the prompts under their names and
 * registered in every script context.
 */
public class ToolGroup {
    public String name;
    public List<JsFunction> functions = new ArrayList<>();
}
