package callback;

import meter.MeterInfo;

/**
 * Requests of the telehealth login dialog to its host; the host sends them to the gateway.
 */
public interface LoginCallback {
    void onDismiss();

    // A0002: map the meter to the account.
    void onSubmitCase(String account, String password, MeterInfo meter, int meterExId);

    // Q0005: check the account and its password.
    void onCheckAccount(String account, String password, MeterInfo meter, int meterExId);

    // Q0004: query the meters mapped to the account.
    void onQueryMeters(String account, String password, MeterInfo meter, int meterExId);
}
