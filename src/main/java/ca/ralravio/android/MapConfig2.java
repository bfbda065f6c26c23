package ca.ralravio.android;

/**
 * The type ConfigProvider returns: ConfigProvider uses none of its members, and no more of it is
 * in the tree.
 */
public interface MapConfig2 {
}
