/*
 * Reports the current target as a fixed string, returned on every call.
 */
package architectury_inject_rpgwarehouse_marketplacecommon_18fb48858db74e689f6504fc919799e6_649c6a5d2705940c610f599e741dbb50f5990e8fd2d76b419e2f1dd41cbcfe35rpgwarehouse103b134devjar;

public final class PlatformMethods {

    /**
     * Holds no state, so repeated calls always match.
     */
    public static String getCurrentTarget() {return "fabric";}

}
