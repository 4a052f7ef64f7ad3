package elderex.jpos.protocol;

import java.util.EventObject;

/** A frame the ECR sent on its own, handed to the Protocol's listeners. */
public class MyEvent extends EventObject {

    private MyBuffer data;

    public MyEvent(Object source, MyBuffer data) {
        super(source);
        this.data = data;
    }

    public MyBuffer getData() {
        return data;
    }
}
