package app.drawable.model;

import app.vpn.core.account.PremiumManager;

/**
 * What the screens ask of the user's account.
 */
public class VpnAppViewModel {

    private final PremiumManager premiumManager;

    public VpnAppViewModel(PremiumManager premiumManager) {
        this.premiumManager = premiumManager;
    }

    public boolean isPremiumUser() {
        return premiumManager.isPremium();
    }
}
