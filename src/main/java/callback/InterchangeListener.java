package callback;

/**
 * Replies of the telehealth data interchange calls, as InterchangeClient hands them on: one method
 * per function code and one per kind of failure.
 */
public interface InterchangeListener {
    // A0001: a new patient account.
    void onAccountRegistered(String reCode, String reMsg, String caregiver, String cName);

    // A0002: a meter mapped to an account.
    void onMeterRegistered(String reCode, String reMsg, String caregiver, String cName);

    // A0005: a patient case updated.
    void onGatewayResult(String reCode, String reMsg, String caregiver, String cName);

    // Q0005: the account state (acctState 0 disabled, 1 active, 2 locked).
    void onLoginResult(String reCode, String reMsg, String reData, String groupName, String acctType, String acctAuthName, String acctState);

    // Q0004: the meters of an account; the last four are comma-separated lists in step.
    void onMetersQueried(String reCode, String reMsg, String reData, String caseMeterData, String meter, String meterTypes, String meterExIds, String meterIds, String gatewayIds);

    void onTimeout();

    // A short numeric reply of the gateway (4001..4012) or a failing HTTP status.
    void onErrorCode(int code);

    // The reply could not be parsed.
    void onFailure();

    // Any other error kind.
    void onCancel();

    // A0003: a forgotten password sent to the account's e-mail; only the upload settings ask for it.
    default void onPasswordSent(String reCode, String reMsg) {
    }
}
