package elderex.jpos.protocol;

/**
 * One frame received from the ECR: its code (byte 4 of the frame, after the id and the 3 address
 * bytes) and the data that follow it. Bytes arrive sign-extended, so only the low 8 bits are kept.
 */
public class MyBuffer {

    private char logicCode;
    private char[] logicData = new char[0];
    private int len;

    public MyBuffer() {
    }

    public MyBuffer(MyTemp frame) {
        logicCode = (char) (0x0ff & frame.logicData[4]);
        len = Math.max(frame.len - 5, 0);
        logicData = new char[len];
        for (int i = 0; i < len; i++)
            logicData[i] = (char) (0x0ff & frame.logicData[i + 5]);
    }

    /** A frame made on this side (an error report); id and address bytes are not kept. */
    public MyBuffer(char logicCode, char[] logicData, char id, char address1, char address2,
                    char address3, int len) {
        this.logicCode = logicCode;
        if (logicData != null)
            this.logicData = logicData;
        this.len = len;
    }

    public char getLogicCode() {
        return logicCode;
    }

    public char[] getLogicData() {
        return logicData;
    }

    public char getLogicData(int index) {
        return logicData[index];
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }
}
