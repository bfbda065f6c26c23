/*
 * Adds left, right and top coordinate accessors to MeasureBase.
 */
package ca.ralravio.android;

public interface MeasureState extends MeasureBase {

    int getLeft();

    void setLeft(int left);

    int getRight();

    void setRight(int right);

    int getTop();

    void setTop(int top);
}
