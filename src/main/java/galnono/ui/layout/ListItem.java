/*
 * Public subclass of BaseNode that declares no members of its own.
 */
package galnono.ui.layout;

import node.BaseNode;

public class ListItem extends BaseNode {
}
