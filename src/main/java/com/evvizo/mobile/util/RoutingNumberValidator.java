package com.evvizo.mobile.util;

public final class RoutingNumberValidator {
    private static final String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
    /**
     * The ABA routing number validation is based on a Mod 10 check digit scheme. The method's sequence of steps is as follows:
     * 1. The first, fourth and seventh digit should be multiplied by 3.
     * 2. The second, fifth and eight digit should be multiplied by 7.
     * 3. The third, sixth and ninth digit should be multiplied by 1.
     * 4. Then, add the resulting products 1,2,3 with each other.
     * 5. The sum of all the digits should be evenly divisible by 10. If not, then the routing number is invalid.
     *
     * Sample: 111000025
     * 1*3+1*7+1*1+0*3+0*7+0*1+0*3+2*7+5*1
     * 3 + 7 + 1 + 0 + 0+ 0+ 0+14+ 5 = 30
     *
     * 30/10 = 3
     *
     * Since 30 is evenly divisible by 10, the routing number 111000025 is valid.
     */
    public static final boolean isRoutingNumberValid( String aRoutingNumber ) {
        // Precondition: at least nine characters. Shorter input throws
        // StringIndexOutOfBoundsException and null throws NullPointerException. Characters after
        // the ninth are ignored.
        int digit1 = Character.getNumericValue(aRoutingNumber.charAt(0));
        int digit2 = Character.getNumericValue(aRoutingNumber.charAt(1));
        int digit3 = Character.getNumericValue(aRoutingNumber.charAt(2));
        int digit4 = Character.getNumericValue(aRoutingNumber.charAt(3));
        int digit5 = Character.getNumericValue(aRoutingNumber.charAt(4));
        int digit6 = Character.getNumericValue(aRoutingNumber.charAt(5));
        int digit7 = Character.getNumericValue(aRoutingNumber.charAt(6));
        int digit8 = Character.getNumericValue(aRoutingNumber.charAt(7));
        int digit9 = Character.getNumericValue(aRoutingNumber.charAt(8));

        // Weights 3, 7 and 1 repeat across the nine digits. For 123456789: 3*(1+4+7)=36,
        // 7*(2+5+8)=105, and 3+6+9=18. The total is 159, which is not a multiple of 10, so the
        // number is rejected.
        int routingCheckSum = 3 * ( digit1 + digit4 + digit7 ) + 7 * ( digit2 + digit5 + digit8 ) + ( digit3 + digit6 + digit9);

        if ( routingCheckSum % 10 == 0 ) {
            return true;
        }

        return false;
    }
}
