// Stand-in for CABP's ModCompat: no other mods' containers exist here.
package com.github.smallinger.copperagebackport.compat;

import net.minecraft.class_2680;

public final class ModCompat {
    private ModCompat() {
    }

    public static boolean isValidModContainer(class_2680 state) {
        return false;
    }
}
