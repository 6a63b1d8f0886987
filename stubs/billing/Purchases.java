// Stand-in for the billing service: answers unpaid. Only a test's own call sets it paid.
package billing;

public final class Purchases {

    private static boolean paid;

    private Purchases() {
    }

    /** Whether the user has paid for premium. */
    public static boolean isPaid() {
        return paid;
    }

    /** For tests only. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
