// The start: Robolectric starts Main and prints the page it opened and the book it has linked.
package kr.alnemex.ledger;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("page: " + shadowOf(main.view).getLastLoadedUrl() + "\nbook: " + main.doc);
    }
}
