/*
 * Mutable int box whose public value is set in the constructor and can change afterwards.
 */
package com.pelrario.android.ninjalock.common.internal.mutable.holder;

public final class Holder
{
    public int value;
    public Holder(int value)
    {
        this.value = value;
    }
}
