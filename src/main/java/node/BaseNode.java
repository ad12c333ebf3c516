package node;

/** Base of the inline nodes an extension adds (galnono.ui.layout). */
public abstract class BaseNode extends Node {
}
