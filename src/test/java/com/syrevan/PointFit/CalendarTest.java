package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        backend = App.backend();
    }

    /** Signs in, opens the calendar from the hub and waits for its first weeks. */
    static VirtualGymCalendarActivity calendar(MainActivity hub) throws Exception {
        shadowOf(hub).clickMenuItem(R.id.hubCalendar);
        VirtualGymCalendarActivity calendar = (VirtualGymCalendarActivity) hub.getSupportFragmentManager().findFragmentById(R.id.container);
        calendar.mWeekView.goToHour(7);
        App.idleUntil(() -> !shown(calendar).isEmpty());
        return calendar;
    }

    /** The events the calendar draws now, by their names, with where they are drawn. */
    @SuppressWarnings("unchecked")
    static List<Object[]> shown(VirtualGymCalendarActivity calendar) {
        WeekView view = calendar.mWeekView;
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        try {
            Field drawn = WeekView.class.getDeclaredField("drawn");
            drawn.setAccessible(true);
            return (List<Object[]>) drawn.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> names(VirtualGymCalendarActivity calendar) {
        List<String> names = new ArrayList<>();
        for (Object[] e : shown(calendar)) names.add(((WeekViewEvent) e[0]).getName());
        return names;
    }

    @Test
    public void theCalendarOpensOnThisWeek() throws Exception {
        MainActivity hub = SignInTest.signIn("ana", "ana123");
        VirtualGymCalendarActivity calendar = calendar(hub);
        System.out.println("SIZE " + calendar.mWeekView.getWidth() + "x" + calendar.mWeekView.getHeight());
        System.out.println("NAMES " + names(calendar));
    }
}
