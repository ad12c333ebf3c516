/*
 * Public subclass of BaseBlock that adds no fields or methods.
 */
package galnono.ui.layout;

import node.BaseBlock;

public class BaseLayoutItem extends BaseBlock {
}
