/*
 * Extends BaseIdListener with callbacks for checking type support, receiving call results in int
 * arrays, setting a state and testing flags.
 */
package ca.ralravio.android;

public interface IdCallback extends BaseIdListener {

    boolean isSupported(int type);

    boolean readResult(int result, int ret, @NonNull int[] res, @NonNull int[] status, int length);

    boolean onCallResult(int result, int type, int ret, int flag1, @NonNull int[] flag2, int flag3);

    void setState(int state);

    boolean hasFlag(int flag, int type);


}
