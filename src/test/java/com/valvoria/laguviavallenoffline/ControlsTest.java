/*
 * Checks two controls under Robolectric: ColumnGridLayoutManager picks its span count from the
 * RecyclerView's width, either at once when the view is already laid out or at the next global
 * layout, and CustomCheckboxPreference lets its title wrap. Both tests use one activity as their
 * context.
 */
package com.valvoria.laguviavallenoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void gridFitsItsSpanCountToTheWidthNowOrAtTheNextLayout() {
        RecyclerView laidOut = new RecyclerView(activity);
        RecyclerView notLaidOut = new RecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(laidOut);
        root.addView(notLaidOut);
        // Both views are put in the content view so that they are attached to a window and have a
        // view tree observer.
        activity.setContentView(root);

        // The view is laid out before the manager is attached, so its 1000 px width is known at
        // once.
        laidOut.layout(0, 0, 1000, 100);
        // The 2 is kept as the span count until a width is known, as the deferred case below
        // shows.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        laidOut.setLayoutManager(manager);
        // The preferred grid width of 360dp over 2 columns asks for columns near 180 px (mdpi):
        // 1000 px over 6 columns gives 166 px, the nearest.
        assertEquals(6, manager.getSpanCount());
        // Narrower and attached again, as after a rotation: 700 px over 4 columns gives 175 px.
        laidOut.layout(0, 0, 700, 100);
        // Detaching and attaching again makes the manager measure the new 700 px width.
        root.removeView(laidOut);
        root.addView(laidOut);
        assertEquals(4, manager.getSpanCount());

        ColumnGridLayoutManager deferred = new ColumnGridLayoutManager(activity, 2);
        notLaidOut.setLayoutManager(deferred);
        // This view has never been laid out, so it has no width yet and the span count stays at
        // the constructor's 2.
        assertEquals(2, deferred.getSpanCount());
        notLaidOut.layout(0, 0, 700, 100);
        // Fires the global layout callback that the manager waits for when it had no width.
        notLaidOut.getViewTreeObserver().dispatchOnGlobalLayout();
        // 700 px over 4 columns gives 175 px.
        assertEquals(4, deferred.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // Forcing a single line first means the assertion can only pass if binding turned wrapping
        // back on.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
    }
}
