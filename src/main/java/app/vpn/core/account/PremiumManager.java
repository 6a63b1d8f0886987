package app.vpn.core.account;

import billing.Purchases;

/**
 * Tells whether the user has paid for premium, as billing answers.
 */
public class PremiumManager {

    public boolean isPremium() {
        return Purchases.isPaid();
    }
}
