package ca.ralravio.android;

/**
 * An item with a text label.
 */
public interface LabeledItem extends Writable {
  /**
   * Returns the text label of the item.
   */
  String getLabel();
}
