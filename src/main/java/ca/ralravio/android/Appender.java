package ca.ralravio.android;

/**
 * The type AppenderAttachable takes and returns: AppenderAttachable uses none of its members, and
 * no more of it is in the tree.
 */
public interface Appender<E> {
}
