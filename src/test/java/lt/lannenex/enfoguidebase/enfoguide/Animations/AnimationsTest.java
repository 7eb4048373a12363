package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The margin and height animations of the exhibition list, its toolbar and the tour info reach
 * their end even when no frame before the last one comes within 5 px of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {
    private final int[] runs = new int[1];
    private final Runnable counted = () -> runs[0]++;

    /** A 1000 px tall view in a LinearLayout, with the given top and bottom margins. */
    private static View view(int topMargin, int bottomMargin) {
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        View view = new View(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 1000);
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        parent.addView(view, params);
        view.layout(0, 0, 100, 1000);
        return view;
    }

    private static LinearLayout.LayoutParams params(View view) {
        return (LinearLayout.LayoutParams) view.getLayoutParams();
    }

    /** Frames at the start, half way and the end of the 1000 ms animation. */
    private static void run(Animation animation) {
        Transformation transformation = new Transformation();
        for (long time = 0; time <= 1000; time += 500)
            animation.getTransformation(time, transformation);
    }

    @Test
    public void eachAnimationEndsOnItsTarget() {
        View view = view(0, 0);
        run(new BottomMarginAnimation(view, 1000, 0, -1000));
        assertEquals(-1000, params(view).bottomMargin);

        view = view(0, 0);
        run(new CollapseAnimation(view, 1000, null));
        assertEquals(-1000, params(view).bottomMargin);
        assertEquals(View.GONE, view.getVisibility());

        view = view(-1000, 0);
        run(new CollapseUpAnimation(view, 1000, counted));
        assertEquals(0, params(view).topMargin);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, runs[0]);

        view = view(0, -1000);
        run(new ExpandAnimation(view, 1000, null));
        assertEquals(0, params(view).bottomMargin);

        view = view(0, 0);
        run(new ExpandUpAnimation(view, 1000, counted));
        assertEquals(-1000, params(view).topMargin);
        assertEquals(2, runs[0]);

        view = view(0, 0);
        run(new TourExhibitionInfoExpandAnimation(view, 1000, 2000, null));
        assertEquals(2000, params(view).height);
    }
}
