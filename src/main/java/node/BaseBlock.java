package node;

/** Base of the block nodes an extension adds (galnono.ui.layout). */
public abstract class BaseBlock extends Node {
}
