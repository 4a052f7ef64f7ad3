/*
 * One callback, invoked with a MyEvent that wraps an unsolicited ECR frame.
 */
package elderex.jpos.protocol;

import java.util.EventListener;

public interface MyEventListener extends EventListener {

    public void myEventOccurred(MyEvent ev);
}
