/*
 * Adds three named levels that rank like java.util.logging levels: DEFAULT like INFO (800),
 * ENTRYMETHOD like CONFIG (700) and EXCEPTION like WARNING (900), so an INFO threshold drops only
 * ENTRYMETHOD.
 */
package elderex.jpos.logging;

import java.util.logging.Level;

/** The levels ElderexLogger writes its records with. */
public class ElderexLevel extends Level {

    public static final Level DEFAULT = new ElderexLevel("DEFAULT", 800);
    public static final Level ENTRYMETHOD = new ElderexLevel("ENTRYMETHOD", 700);
    public static final Level EXCEPTION = new ElderexLevel("EXCEPTION", 900);

    protected ElderexLevel(String name, int value) {
        super(name, value);
    }
}
