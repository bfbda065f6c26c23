/*
 * Maps each kotlin LazyThreadSafetyMode ordinal to a case number (SYNCHRONIZED 1, PUBLICATION 2,
 * NONE 3) for switch dispatch, filled once at class initialization.
 */
package ca.ralravio.android;

import kotlin.LazyThreadSafetyMode;

public final class EnumSwitchMap
{
    /**
     * Sized from values().length, so every ordinal is a valid index.
     */
    public static final int[] $SwitchMap$ca$ralravio$android$LazyInitMode = new int[LazyThreadSafetyMode.values().length];

    static
    {
        $SwitchMap$ca$ralravio$android$LazyInitMode[LazyThreadSafetyMode.SYNCHRONIZED.ordinal()] = 1;
        $SwitchMap$ca$ralravio$android$LazyInitMode[LazyThreadSafetyMode.PUBLICATION.ordinal()] = 2;
        $SwitchMap$ca$ralravio$android$LazyInitMode[LazyThreadSafetyMode.NONE.ordinal()] = 3;
    }
}
