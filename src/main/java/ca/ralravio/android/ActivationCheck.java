/*
 * Reports activation as true when the device status read through the stored context equals 1, or
 * when the forced flag is set.
 */
package ca.ralravio.android;

import android.content.Context;

public final class ActivationCheck extends ActivationBase
{
    private Context context;
    private boolean forced = false;

    public ActivationCheck(Context context)
    {
        this.context = context;
        forced = false;
    }

    @Override
    protected final boolean isActivated()
    {
        return DeviceIds.getStatus(context) == 1 || forced;
    }
}
