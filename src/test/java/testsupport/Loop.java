package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper (and lets background work go on) until a condition holds, at most 10 s. */
public final class Loop {
    private Loop() {
    }

    public static void until(BooleanSupplier condition) {
        // Wall-clock deadline: 10 s from the first pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass runs callbacks that background threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met on the last pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Gives background threads time to make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
