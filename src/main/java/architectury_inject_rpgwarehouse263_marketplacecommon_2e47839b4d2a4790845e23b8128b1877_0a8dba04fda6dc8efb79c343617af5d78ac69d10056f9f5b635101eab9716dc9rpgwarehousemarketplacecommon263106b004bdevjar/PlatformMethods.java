/*
 * Reports the current mod-loader target, which is always the fixed string "fabric".
 */
package architectury_inject_rpgwarehouse263_marketplacecommon_2e47839b4d2a4790845e23b8128b1877_0a8dba04fda6dc8efb79c343617af5d78ac69d10056f9f5b635101eab9716dc9rpgwarehousemarketplacecommon263106b004bdevjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
