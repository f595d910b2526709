// Stand-in for CABP's ModTags: the copper chest block tag that marks transport sources.
package com.github.smallinger.copperagebackport;

import net.minecraft.class_2248;
import net.minecraft.class_6862;

public final class ModTags {
    private ModTags() {
    }

    public static final class Blocks {
        public static final class_6862<class_2248> COPPER_CHESTS = class_6862.create("block", "copperagebackport:copper_chests");

        private Blocks() {
        }
    }
}
