package elderex.jpos.config;

/**
 * The extended state of the ECR, as its answer to 'S' gives it. The setters take the bytes as
 * received; the getters give their unsigned values.
 */
public class PState {

    private byte statusFlags;
    private byte errorCode;
    private byte transactionFlags;
    private byte simulatedKey;
    private byte operationalKey;

    public int getStatusFlags() {
        return 0x0ff & statusFlags;
    }

    public void setStatusFlags(byte statusFlags) {
        this.statusFlags = statusFlags;
    }

    public int getErrorCode() {
        return 0x0ff & errorCode;
    }

    public void setErrorCode(byte errorCode) {
        this.errorCode = errorCode;
    }

    public int getTransactionFlags() {
        return 0x0ff & transactionFlags;
    }

    public void setTransactionFlags(byte transactionFlags) {
        this.transactionFlags = transactionFlags;
    }

    public void setSimulatedKey(byte simulatedKey) {
        this.simulatedKey = simulatedKey;
    }

    public int getOperationalKey() {
        return 0x0ff & operationalKey;
    }

    public void setOperationalKey(byte operationalKey) {
        this.operationalKey = operationalKey;
    }
}
