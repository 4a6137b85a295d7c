package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        backend = App.backend();
    }

    /** Signs in, opens the calendar from the hub, shows the morning and waits for this week's events. */
    static VirtualGymCalendarActivity calendar(MainActivity hub) throws Exception {
        shadowOf(hub).clickMenuItem(R.id.hubCalendar);
        VirtualGymCalendarActivity calendar = (VirtualGymCalendarActivity) hub.getSupportFragmentManager().findFragmentById(R.id.container);
        calendar.mWeekView.goToHour(7);
        App.idleUntil(() -> !shown(calendar).isEmpty());
        return calendar;
    }

    /** The events the calendar draws now, with where they are drawn. */
    @SuppressWarnings("unchecked")
    static List<Object[]> shown(VirtualGymCalendarActivity calendar) {
        WeekView view = calendar.mWeekView;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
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

    static Object[] event(VirtualGymCalendarActivity calendar, String name) {
        for (Object[] e : shown(calendar)) if (((WeekViewEvent) e[0]).getName().equals(name)) return e;
        throw new AssertionError(name + " not shown in " + names(calendar));
    }

    static void waitFor(VirtualGymCalendarActivity calendar, String name, boolean shown) throws InterruptedException {
        App.idleUntil(() -> names(calendar).contains(name) == shown);
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Taps an event of the calendar and returns its details dialog. */
    static Dialog tap(VirtualGymCalendarActivity calendar, String name) {
        RectF rect = (RectF) event(calendar, name)[1];
        touch(calendar.mWeekView, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(calendar.mWeekView, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the calendar sideways by the given pixels (right to left moves on in time). */
    static void swipe(WeekView view, float dx) {
        float y = view.getHeight() / 2f, x = dx > 0 ? view.getWidth() - 10 : 110;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, x - dx * i / 4, y);
        touch(view, MotionEvent.ACTION_UP, x - dx, y);
    }

    static void pickItem(AlertDialog dialog, String item) {
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (item.equals(dialog.getListView().getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        throw new AssertionError(item + " not offered");
    }

    static void pickTime(View clock, int hour) {
        clock.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String today(String time) {
        return LocalDate.now() + " " + time;
    }

    /** Hands the screen's result back to the hub, as when the screen closes. */
    static void back(MainActivity hub, Intent request, android.app.Activity screen) {
        shadowOf(hub).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static final String JOAO = "10:00 - 11:00 - João Pereira", SOFIA = "11:00 - 11:15 - Sofia Ramos", CANCELLED = "12:00 - 12:30 - Sofia Ramos",
            ANA = "08:00 - 09:00 - Ana", MARTA = "16:00 - 17:00 - Marta", LUNCH = "13:00 - 14:00 - Almoço";

    @Test
    public void theCalendarShowsThisWeekInItsViewsAndLoadsTheWeeksAround() throws Exception {
        MainActivity hub = SignInTest.signIn("ana", "ana123");
        VirtualGymCalendarActivity calendar = calendar(hub);
        assertTrue(names(calendar).containsAll(List.of(JOAO, SOFIA, CANCELLED, ANA, MARTA, LUNCH)));
        // open tasks in their type's colour, closed ones faded; schedules in their type's colour
        assertEquals(Color.argb(255, 200, 60, 40), ((WeekViewEvent) event(calendar, JOAO)[0]).getColor());
        assertEquals(Color.argb(127, 200, 60, 40), ((WeekViewEvent) event(calendar, CANCELLED)[0]).getColor());
        assertEquals(Color.rgb(70, 160, 90), ((WeekViewEvent) event(calendar, ANA)[0]).getColor());

        float threeDays = ((RectF) event(calendar, JOAO)[1]).width();
        shadowOf(hub).clickMenuItem(R.id.action_week_view);
        assertTrue(((RectF) event(calendar, JOAO)[1]).width() < threeDays * 0.7);
        shadowOf(hub).clickMenuItem(R.id.action_day_view);
        assertTrue(((RectF) event(calendar, JOAO)[1]).width() > threeDays * 2);
        shadowOf(hub).clickMenuItem(R.id.action_three_day_view);
        calendar.mWeekView.goToHour(7);

        shadowOf(hub).clickMenuItem(R.id.action_GoTo);
        AlertDialog goTo = ShadowAlertDialog.getLatestAlertDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 21);
        ((DatePicker) goTo.findViewById(R.id.date_picker)).updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        goTo.findViewById(R.id.date_time_set).performClick();
        assertEquals(later.get(Calendar.DAY_OF_YEAR), calendar.mWeekView.getFirstVisibleDay().get(Calendar.DAY_OF_YEAR));
        shadowOf(hub).clickMenuItem(R.id.action_today);
        waitFor(calendar, JOAO, true);

        // a schedule 15 days on is fetched once the view has moved there
        JsonObject later2 = JsonParser.parseString("{\"id\":9,\"fk_idTipoHorario\":\"4\",\"numFuncionario\":\"14\",\"fk_idGinasio\":\"2\",\"dias\":15,"
                + "\"inicio\":\"09:00:00\",\"fim\":\"10:00:00\",\"titulo\":\"\",\"observacoes\":\"\"}").getAsJsonObject();
        backend.store.table("schedules").add(later2);
        while (calendar.mWeekView.getFirstVisibleDay().before(dayFromToday(13))) swipe(calendar.mWeekView, 200);
        waitFor(calendar, "09:00 - 10:00 - Marta", true);

        // reloading fetches the visible week again
        backend.store.table("schedules").remove(later2);
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        waitFor(calendar, "09:00 - 10:00 - Marta", false);
    }

    static Calendar dayFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }
}
