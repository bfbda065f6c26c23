/*
 * Integer constants named by prefix as states, modes, types, limits, levels and a signal code;
 * values repeat across prefixes, so a number only has meaning within its own group.
 */
package ca.ralravio.android;

public class ResultCodes {

    public static final transient int STATE_ACTIVE = 1;
    public static final transient int STATE_IDLE = 0;
    public static final transient int STATE_DONE = 3;
    public static final transient int MODE_DEFAULT = 0;
    public static final transient int LIMIT_MAX = 10;
    public static final transient int MODE_FAST = 1;
    public static final transient int TYPE_NONE = 0;
    public static final transient int CODE_SIGNAL = 87;
    public static final transient int LEVEL_LOW = 1;
    public static final transient int LEVEL_HIGH = 2;
}
