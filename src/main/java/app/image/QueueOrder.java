/*
 * Two queue orderings: first in, first out and last in, first out.
 */
package app.image;

public enum QueueOrder {
    FIFO,
    LIFO
}
