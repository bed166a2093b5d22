/*
 * Mutable boolean box whose public field starts false and is shared by reference.
 */
package com.pelrario.android.ninjalock.common.internal.mutable.holder;

public final class Flag
{
    public boolean enabled = false;
}
