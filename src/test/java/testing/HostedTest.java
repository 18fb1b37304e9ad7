package testing;

import org.junit.After;
import org.junit.Before;

/** Clears the app's static state before each test, and stops its threads after it (see Hosted.reset). */
public abstract class HostedTest {

    @Before
    public final void resetBefore() {
        Hosted.reset();
    }

    @After
    public final void resetAfter() {
        Hosted.reset();
    }
}
