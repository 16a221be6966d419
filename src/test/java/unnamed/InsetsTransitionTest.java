/*
 * Checks, under Robolectric, that InsetsTransition takes the gaps between a child view and its
 * container's edges off the insets, both in the pair that onStart returns and in the system window
 * insets that onProgress reports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsetsTransitionTest {
    @Test
    public void takesTheGapsAroundTheChildOffTheInsets() {
        ScrollContainer container = new ScrollContainer(RuntimeEnvironment.getApplication());
        View child = new View(container.getContext());
        container.addView(child);
        container.layout(0, 0, 100, 100);
        child.layout(10, 0, 90, 100);
        InsetsTransition transition = new InsetsTransition(container, 1);
        InsetsDelta insets = InsetsDelta.of(30, 40, 5, 40);

        InsetsPair bounds = transition.onStart(new InsetsCompatPair(), new InsetsPair(insets, insets));
        InsetsDelta during = transition.onProgress(new WindowInsetsCompat(insets), List.of()).systemWindowInsets;

        // The container spans x 0 to 100 and the child 10 to 90, so each side has a 10 px gap.
        // Left 30 − 10 gives 20. Right 5 − 10 is expected to stop at 0 rather than go negative.
        // Top 40 stays, since the child reaches the container's top.
        for (InsetsDelta shrunk : new InsetsDelta[] {bounds.first, bounds.second, during}) {
            assertEquals(20, shrunk.left);
            assertEquals(40, shrunk.top);
            assertEquals(0, shrunk.right);
        }
    }
}
