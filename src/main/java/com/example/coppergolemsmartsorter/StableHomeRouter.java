package com.example.coppergolemsmartsorter;

/**
 * The key that decides which items share a home.
 */
public final class StableHomeRouter {
    private StableHomeRouter() {
    }

    /**
     * Mode 2 (Category Sorter): SorterModeManager's category index. Mode 3 (Mod Sorter): the item's
     * namespace. Otherwise (Smart Sorter): the item with its tag data.
     */
    public static Object groupKey(int mode, Object stack) throws Exception {
        if (mode == SorterModeManager.CATEGORY) return SorterFixes.manager("categoryIndex", stack);
        if (mode == SorterModeManager.MOD) return ModRoutingFix.resolveNamespace(stack);
        return RoutingV2.stackFingerprint(stack);
    }
}
