// Stand-in for the Vault API (no registry here serves it): only the members SKKillReward calls.
package net.milkbowl.vault.economy;

/** The outcome of one transaction. */
public class EconomyResponse {

    /** Whether a transaction went through. */
    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    /** Why it failed, in the economy's own words. */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
