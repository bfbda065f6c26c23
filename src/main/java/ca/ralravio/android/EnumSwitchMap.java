package ca.ralravio.android;

public final class EnumSwitchMap
{
    /**
     * Holds 1, 2 or 3 per LazyInitMode ordinal so a switch can branch on small constants; ordinals
     * not set stay 0.
     */
    public static final int[] $SwitchMap$ca$ralravio$android$LazyInitMode = new int[LazyInitMode.values().length];

    static
    {
        $SwitchMap$ca$ralravio$android$LazyInitMode[LazyInitMode.SYNCHRONIZED.ordinal()] = 1;
        $SwitchMap$ca$ralravio$android$LazyInitMode[LazyInitMode.PUBLICATION.ordinal()] = 2;
        $SwitchMap$ca$ralravio$android$LazyInitMode[LazyInitMode.NONE.ordinal()] = 3;
    }
}
