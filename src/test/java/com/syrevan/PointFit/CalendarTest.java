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
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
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

    /** The answers still on their way arrive before the next test. */
    @After
    public void settle() throws InterruptedException {
        // Five rounds of 100 ms sleep followed by a looper pass let answers from background
        // requests run now instead of during the next test.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the calendar from the hub (its clients list loaded), shows the morning and waits for this week's events. */
    static VirtualGymCalendarActivity calendar(MainActivity hub) throws Exception {
        // The calendar is the fragment the hub puts in R.id.container; a menu click on the hub
        // opens it.
        shadowOf(hub).clickMenuItem(R.id.hubCalendar);
        VirtualGymCalendarActivity calendar = (VirtualGymCalendarActivity) hub.getSupportFragmentManager().findFragmentById(R.id.container);
        // Scrolls so that 7:00 is at the top, which is the morning part this Javadoc refers to.
        calendar.mWeekView.goToHour(7);
        // The first non-empty list of labels means the week's events have arrived and been drawn.
        App.idleUntil(() -> !names(calendar).isEmpty());
        return calendar;
    }

    /** The events the calendar draws now, with where they are drawn. */
    @SuppressWarnings("unchecked")
    static List<Object[]> shown(VirtualGymCalendarActivity calendar) {
        WeekView view = calendar.mWeekView;
        // Drawing on a bitmap the size of the view makes WeekView fill drawn; the view must be
        // laid out, since a bitmap needs a width and height above zero.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        try {
            // Each entry of drawn is used as {WeekViewEvent, RectF}: the event and the rectangle
            // it was painted in.
            Field drawn = WeekView.class.getDeclaredField("drawn");
            drawn.setAccessible(true);
            return (List<Object[]>) drawn.get(view);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion, not as a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The events of the visible days, whatever hour the view opened on (two hours before the present one). */
    static List<String> names(VirtualGymCalendarActivity calendar) {
        // The hour is saved and restored so that listing the labels does not move the view for the
        // caller.
        double hour = calendar.mWeekView.getFirstVisibleHour();
        // Drawing from hour 0 makes the list independent of how far the view was scrolled.
        calendar.mWeekView.goToHour(0);
        List<String> names = new ArrayList<>();
        for (Object[] e : shown(calendar)) names.add(((WeekViewEvent) e[0]).getName());
        calendar.mWeekView.goToHour(hour);
        return names;
    }

    static Object[] event(VirtualGymCalendarActivity calendar, String name) {
        // Tries the current scroll first, so a caller that has positioned the view gets rectangles
        // for that position.
        for (Object[] e : shown(calendar)) if (((WeekViewEvent) e[0]).getName().equals(name)) return e;
        // Otherwise scrolls back to midnight and draws again; the assertion lists what is shown if
        // the event is still missing.
        calendar.mWeekView.goToHour(0);
        for (Object[] e : shown(calendar)) if (((WeekViewEvent) e[0]).getName().equals(name)) return e;
        throw new AssertionError(name + " not shown in " + names(calendar));
    }

    static void waitFor(VirtualGymCalendarActivity calendar, String name, boolean shown) throws InterruptedException {
        // The non-empty test stops a reload, briefly showing nothing, from passing a wait for an
        // event to disappear.
        App.idleUntil(() -> names(calendar).contains(name) == shown && !names(calendar).isEmpty());
    }

    static void touch(View view, int action, float x, float y) {
        // Down and event time are the same now, with no meta keys; the caller sends DOWN, MOVE and
        // UP itself.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Taps an event of the calendar and returns its details dialog. */
    static Dialog tap(VirtualGymCalendarActivity calendar, String name) {
        // Going to hour 0 first lets event find the event; then the view scrolls to one hour
        // before its start, so a 10:00 event is tapped with the view at 9:00.
        calendar.mWeekView.goToHour(0);
        calendar.mWeekView.goToHour(((WeekViewEvent) event(calendar, name)[0]).getStartTime().get(Calendar.HOUR_OF_DAY) - 1);
        // The rectangle is read again after the scroll, because the event's position changed.
        RectF rect = (RectF) event(calendar, name)[1];
        touch(calendar.mWeekView, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(calendar.mWeekView, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
        // 400 ms of looper time let the view handle the tap and show its dialog before the latest
        // one is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the calendar sideways by the given pixels (right to left moves on in time). */
    static void swipe(WeekView view, float dx) {
        // A left drag (dx > 0) starts 10 px from the right edge; a right drag starts at x 110.
        float y = view.getHeight() / 2f, x = dx > 0 ? view.getWidth() - 10 : 110;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Four equal steps: with dx 200, the finger reaches x-50, x-100, x-150 and x-200, then is
        // lifted at x-dx.
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, x - dx * i / 4, y);
        touch(view, MotionEvent.ACTION_UP, x - dx, y);
    }

    static void pickItem(AlertDialog dialog, String item) {
        // Matches the item's text exactly and clicks it by its position in the list.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (item.equals(dialog.getListView().getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        throw new AssertionError(item + " not offered");
    }

    static void pickTime(View clock, int hour) {
        clock.performClick();
        // The clock opens a TimePickerDialog; the minutes are always set to 0 and the choice is
        // confirmed with its positive button.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String today(String time) {
        // LocalDate prints as yyyy-mm-dd, so today("18:00:00") gives today's date followed by "
        // 18:00:00", the form the store keeps.
        return LocalDate.now() + " " + time;
    }

    /** Hands the screen's result back to the hub, as when the screen closes. */
    static void back(MainActivity hub, Intent request, android.app.Activity screen) {
        // The result code and data the screen set are passed to the hub as if it had finished.
        shadowOf(hub).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Labels as the calendar draws them: start, end and then the client, employee or title.
     */
    static final String JOAO = "10:00 - 11:00 - João Pereira", SOFIA = "11:00 - 11:15 - Sofia Ramos", CANCELLED = "12:00 - 12:30 - Sofia Ramos",
            ANA = "08:00 - 09:00 - Ana", MARTA = "16:00 - 17:00 - Marta", LUNCH = "13:00 - 14:00 - Almoço";

    @Test
    public void theCalendarShowsThisWeekInItsViewsAndLoadsTheWeeksAround() throws Exception {
        // A hub whose clients list has loaded, which the calendar uses.
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        // containsAll checks presence only, not order.
        assertTrue(names(calendar).containsAll(List.of(JOAO, SOFIA, CANCELLED, ANA, MARTA, LUNCH)));
        // open tasks in their type's colour, closed ones faded; schedules in their type's colour
        assertEquals(Color.argb(255, 200, 60, 40), ((WeekViewEvent) event(calendar, JOAO)[0]).getColor());
        // Same colour as JOAO, but with alpha 127, about half, for the cancelled task.
        assertEquals(Color.argb(127, 200, 60, 40), ((WeekViewEvent) event(calendar, CANCELLED)[0]).getColor());
        assertEquals(Color.rgb(70, 160, 90), ((WeekViewEvent) event(calendar, ANA)[0]).getColor());

        // Width of one event in the three-day view; the week view fits more days, so its columns
        // are under 70% of that, and the day view fits one, so over twice as wide.
        float threeDays = ((RectF) event(calendar, JOAO)[1]).width();
        shadowOf(hub).clickMenuItem(R.id.action_week_view);
        assertTrue(((RectF) event(calendar, JOAO)[1]).width() < threeDays * 0.7);
        shadowOf(hub).clickMenuItem(R.id.action_day_view);
        assertTrue(((RectF) event(calendar, JOAO)[1]).width() > threeDays * 2);
        shadowOf(hub).clickMenuItem(R.id.action_three_day_view);
        // Back to the three-day view and the morning, for the rectangles used later.
        calendar.mWeekView.goToHour(7);

        shadowOf(hub).clickMenuItem(R.id.action_GoTo);
        AlertDialog goTo = ShadowAlertDialog.getLatestAlertDialog();
        Calendar later = Calendar.getInstance();
        // Three weeks on, so the jump leaves the loaded week.
        later.add(Calendar.DATE, 21);
        ((DatePicker) goTo.findViewById(R.id.date_picker)).updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        goTo.findViewById(R.id.date_time_set).performClick();
        // Only the day of the year is compared, not the year.
        assertEquals(later.get(Calendar.DAY_OF_YEAR), calendar.mWeekView.getFirstVisibleDay().get(Calendar.DAY_OF_YEAR));
        shadowOf(hub).clickMenuItem(R.id.action_today);
        waitFor(calendar, JOAO, true);

        // a schedule 15 days on is fetched once the view has moved there
        JsonObject later2 = JsonParser.parseString("{\"id\":9,\"fk_idTipoHorario\":\"4\",\"numFuncionario\":\"14\",\"fk_idGinasio\":\"2\",\"dias\":15,"
                + "\"inicio\":\"09:00:00\",\"fim\":\"10:00:00\",\"titulo\":\"\",\"observacoes\":\"\"}").getAsJsonObject();
        backend.store.table("schedules").add(later2);
        while (calendar.mWeekView.getFirstVisibleDay().before(dayFromToday(13))) swipe(calendar.mWeekView, 200);
        // Employee 14 is the one labelled Marta elsewhere, so the new row shows under her name.
        waitFor(calendar, "09:00 - 10:00 - Marta", true);

        // reloading fetches the visible week again
        shadowOf(hub).clickMenuItem(R.id.action_today);
        waitFor(calendar, JOAO, true);
        // The Pilates row is Marta's 16:00 schedule; deleting it only in the store means the label
        // can vanish only after a new fetch.
        backend.store.table("schedules").remove(backend.store.find("schedules", "titulo", "Pilates"));
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        waitFor(calendar, MARTA, false);
    }

    /** The filter dialog's view of a filter type: its switch and the views after it. */
    static View filterView(AlertDialog dialog, String type, int after) {
        // The dialog's custom view holds the ScrollView that DinamicFilterDialog wraps around its
        // column; the second line unwraps it and also works without the wrapper.
        ViewGroup sections = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        sections = sections instanceof android.widget.ScrollView ? (ViewGroup) sections.getChildAt(0) : sections;
        // Finds the first CheckBox whose text is the type's name and steps forward by after: 0 is
        // the switch, 1 and on are its value views or option rows.
        for (int i = 0; i < sections.getChildCount(); i++)
            if (sections.getChildAt(i) instanceof CheckBox && type.equals(((CheckBox) sections.getChildAt(i)).getText().toString()))
                return sections.getChildAt(i + after);
        throw new AssertionError(type + " not in the filter dialog");
    }

    @Test
    public void searchFiltersAndASavedFilterChangeWhatIsShown() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        shadowOf(hub).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.linearLayoutInput).getVisibility());
        // Words in a different order still match both of Sofia Ramos's tasks.
        SignInTest.type(hub, R.id.inputSearch, "ramos sofia");
        // a search shows the matching tasks alone
        assertEquals(List.of(SOFIA, CANCELLED), names(calendar));
        // A client number matches the task of that client, here João Pereira's 101.
        SignInTest.type(hub, R.id.inputSearch, "101");
        assertEquals(List.of(JOAO), names(calendar));
        hub.findViewById(R.id.buttonClean).performClick();
        // Clearing the search brings back all six labels of the week.
        assertEquals(6, names(calendar).size());

        // the saved filter: the stand-in sends its tasks and the filter it applied
        shadowOf(hub).clickMenuItem(5);
        assertEquals("Só avaliações", hub.getSupportActionBar().getTitle().toString());
        waitFor(calendar, JOAO, true);
        // The saved filter leaves out only the Sofia Ramos task at 11:00; the cancelled one and
        // the schedules stay.
        assertEquals(List.of(JOAO, CANCELLED, ANA, MARTA, LUNCH), names(calendar));

        // leaving it through the filter dialog fetches the week again: the other tasks are back
        shadowOf(hub).clickMenuItem(R.id.action_filter2);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) filterView(filters, "Tipo de tarefa", 0)).setChecked(false);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(calendar, SOFIA, true);
        // The title goes back to the calendar's own, in place of the saved filter's name.
        assertEquals(hub.getString(R.string.VirtualGymCalendarActivity_1), hub.getSupportActionBar().getTitle().toString());

        // then the filter dialog: with a personal trainer, then 35 years old or more
        shadowOf(hub).clickMenuItem(R.id.action_filter2);
        filters = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) filterView(filters, "Com PT", 0)).setChecked(true);
        ((CheckBox) filterView(filters, "Com PT", 1)).setChecked(true);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One looper pass is enough here; no waitFor is used.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(JOAO, ANA, MARTA, LUNCH), names(calendar));
        shadowOf(hub).clickMenuItem(R.id.action_filter2);
        filters = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) filterView(filters, "Com PT", 0)).setChecked(false);
        ((CheckBox) filterView(filters, "Idade", 0)).setChecked(true);
        ((Spinner) filterView(filters, "Idade", 1)).setSelection(1);
        ((EditText) filterView(filters, "Idade", 2)).setText("35");
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The age filter leaves out João Pereira's task and keeps both of Sofia Ramos's.
        assertEquals(List.of(SOFIA, CANCELLED, ANA, MARTA, LUNCH), names(calendar));

    }

    @Test
    public void aScheduleIsCheckedSavedAndShownAndABlockedSlotSavedWithItsLists() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        shadowOf(hub).clickMenuItem(R.id.add_task);
        // The add menu asks what to create; "Horário" starts the schedule form.
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), "Horário");
        Intent request = shadowOf(hub).getNextStartedActivity();
        VirtualGymCreateEventActivity form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, request).setup().get();
        // The employee button fills in only after the employees arrive, so the form is not used
        // before that.
        App.idleUntil(() -> "Ana - 12".equals(((TextView) form.findViewById(R.id.buttonChooseFunc)).getText().toString()));
        for (int picker : new int[]{R.id.imageViewAddDate, R.id.imageViewAddHour1, R.id.imageViewAddHour2}) App.assertShown(form.findViewById(picker));
        form.findViewById(R.id.buttonSave).performClick();
        // Saving before any time is chosen is refused with this message.
        assertEquals(form.getString(R.string.VirtualGymCreateEventActivity_7), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        pickTime(form.findViewById(R.id.imageViewAddHour1), 18);
        // An end time before the start time gives a different message.
        pickTime(form.findViewById(R.id.imageViewAddHour2), 17);
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(form.getString(R.string.VirtualGymCreateEventActivity_9), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        pickTime(form.findViewById(R.id.imageViewAddHour2), 19);
        form.findViewById(R.id.buttonSave).performClick();
        // Even with a valid span the form is refused with a third message until a type is chosen
        // below.
        assertEquals(form.getString(R.string.VirtualGymCreateEventActivity_10), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        form.findViewById(R.id.buttonChooseDisp).performClick();
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), "Disponibilidade");
        SignInTest.type(form, R.id.editTextTitle, "Treino livre");
        form.findViewById(R.id.buttonSave).performClick();
        App.idleUntil(form::isFinishing);
        back(hub, request, form);
        // The hub shows its confirmation only once the form's result is passed back.
        SignInTest.dialogTitled("Horário criado");
        waitFor(calendar, "18:00 - 19:00 - Ana", true);
        JsonObject saved = backend.store.find("schedules", "titulo", "Treino livre");
        assertEquals(today("18:00:00"), saved.get("start").getAsString());
        // The employee stays the default Ana, number 12, and the start is today at 18:00.
        assertEquals("12", saved.get("numFuncionario").getAsString());

        // a blocked slot for every employee
        shadowOf(hub).clickMenuItem(R.id.add_task);
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), "Horário");
        request = shadowOf(hub).getNextStartedActivity();
        VirtualGymCreateEventActivity block = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, request).setup().get();
        pickTime(block.findViewById(R.id.imageViewAddHour1), 20);
        pickTime(block.findViewById(R.id.imageViewAddHour2), 21);
        block.findViewById(R.id.buttonChooseDisp).performClick();
        // The type is picked by the app's own string, so the blocked-slot option is found whatever
        // its text.
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), block.getString(R.string.VirtualGymCreateEventActivity_4));
        block.findViewById(R.id.buttonConfigBlock).performClick();
        android.support.v7.app.AlertDialog lists = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // One looper pass fills the lists dialog before its sizes are checked.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tabs = lists.findViewById(R.id.gridViewBlock), rows = lists.findViewById(R.id.listViewBlock);
        App.assertShown(tabs);
        App.assertShown(rows);
        // The first row must be shown too, not just an empty list.
        App.assertShown(rows.getChildAt(0));
        ((CheckBox) lists.findViewById(R.id.checkBoxSelectAll)).setChecked(true);
        // Select-all then confirm puts every employee on the slot, which the stored ["12","14"]
        // shows.
        ClientsTest.confirm(lists);
        SignInTest.type(block, R.id.editTextTitle, "Limpeza");
        block.findViewById(R.id.buttonSave).performClick();
        App.idleUntil(block::isFinishing);
        back(hub, request, block);
        waitFor(calendar, "20:00 - 21:00 - Limpeza", true);
        assertEquals("[\"12\",\"14\"]", backend.store.find("blockedSlots", "titulo", "Limpeza").get("employees").toString());
    }

    static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void schedulesAndBlockedSlotsShowTheirDetailsAndAreEditedAndDeleted() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        // Tapping Marta's schedule opens its details; its title is the schedule's title, Pilates.
        Dialog details = tap(calendar, MARTA);
        assertEquals("Pilates", ((TextView) details.findViewById(R.id.textViewTitulo)).getText().toString());
        App.assertShown(details.findViewById(R.id.buttonEditarAG));
        // a schedule offers none of a task's buttons
        assertFalse(details.findViewById(R.id.buttonEditar).isShown());
        // group classes may be edited by anyone, not removed
        assertEquals(View.GONE, visibility(details, R.id.buttonDeleteAG));
        details.findViewById(R.id.buttonEditarAG).performClick();
        // The edit button starts the schedule form with the schedule's data.
        Intent request = shadowOf(hub).getNextStartedActivity();
        VirtualGymCreateEventActivity form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, request).setup().get();
        assertEquals("Marta - 14", ((TextView) form.findViewById(R.id.buttonChooseFunc)).getText().toString());
        form.findViewById(R.id.buttonChooseFunc).performClick();
        // Moving it to Ana changes the drawn label, which carries the employee's name.
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), "Ana - 12");
        form.findViewById(R.id.buttonSave).performClick();
        App.idleUntil(form::isFinishing);
        back(hub, request, form);
        SignInTest.dialogTitled("Horário atualizado");
        waitFor(calendar, "16:00 - 17:00 - Ana", true);

        details = tap(calendar, ANA);
        // availabilities are edited only by their own employee: no employee to choose
        details.findViewById(R.id.buttonEditarAG).performClick();
        // getNextStartedActivity consumes the intent; the form itself is not opened here.
        assertFalse(shadowOf(hub).getNextStartedActivity().hasExtra("arrayFunc"));
        // A new tap gives a new details dialog, since the edit click used the earlier one.
        details = tap(calendar, ANA);
        App.assertShown(details.findViewById(R.id.buttonDeleteAG));
        details.findViewById(R.id.buttonDeleteAG).performClick();
        SignInTest.dialogTitled("Horário removido");
        waitFor(calendar, ANA, false);

        // LUNCH is a blocked slot, edited through the same form as a schedule.
        details = tap(calendar, LUNCH);
        details.findViewById(R.id.buttonEditarAG).performClick();
        request = shadowOf(hub).getNextStartedActivity();
        form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, request).setup().get();
        SignInTest.type(form, R.id.editTextTitle, "Almoço da equipa");
        form.findViewById(R.id.buttonSave).performClick();
        App.idleUntil(form::isFinishing);
        back(hub, request, form);
        waitFor(calendar, "13:00 - 14:00 - Almoço da equipa", true);
        tap(calendar, "13:00 - 14:00 - Almoço da equipa").findViewById(R.id.buttonDeleteAG).performClick();
        SignInTest.dialogTitled("Horário bloqueado removido");
        waitFor(calendar, "13:00 - 14:00 - Almoço da equipa", false);
        // After the delete no blocked slot is left in the store.
        assertEquals(0, backend.store.table("blockedSlots").size());
    }

    @Test
    public void aTaskIsEditedCancelledReopenedClosedAndItsClientReached() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        Dialog details = tap(calendar, JOAO);
        assertEquals("Avaliação física", ((TextView) details.findViewById(R.id.textViewTitulo)).getText().toString());
        // The details show the client's member number.
        assertEquals("Nº de sócio: 101", ((TextView) details.findViewById(R.id.textViewNumSocio)).getText().toString());
        // Reopen is hidden while the task is open.
        assertEquals(View.GONE, visibility(details, R.id.buttonReOpen));
        for (int control : new int[]{R.id.buttonEditar, R.id.buttonFinalizar, R.id.buttonCancelar, R.id.imageViewSendNotification, R.id.imageViewClientMenu})
            App.assertShown(details.findViewById(control));
        assertFalse(details.findViewById(R.id.buttonEditarAG).isShown());

        details.findViewById(R.id.imageViewSendNotification).performClick();
        // The notification button opens a dialog asking for the notification type.
        SignInTest.dialogTitled("Tipo de notificação");
        // A new tap gives new details for the client-menu check.
        details = tap(calendar, JOAO);
        details.findViewById(R.id.imageViewClientMenu).performClick();
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), "Adicionar tarefa");
        // The editor intent is started only after more looper work, so the test waits for it.
        App.idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals(101, shadowOf(hub).getNextStartedActivity().getIntExtra("numSocio", 0));

        details = tap(calendar, JOAO);
        details.findViewById(R.id.buttonFinalizar).performClick();
        Intent close = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymWebCloseTask.class.getName(), close.getComponent().getClassName());
        // The web page that closes the task gets the task id as a string extra.
        assertEquals("301", close.getStringExtra("idTarefa"));

        // edit: an hour earlier
        details = tap(calendar, JOAO);
        details.findViewById(R.id.buttonEditar).performClick();
        Intent request = shadowOf(hub).getNextStartedActivity();
        VirtualGymTaskEditorActivity editor = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class, request).setup().get();
        App.idleUntil(() -> "Ana - 12".equals(((TextView) editor.findViewById(R.id.buttonChooseResponsavel)).getText().toString()));
        // Moving the start from 10 to 9 keeps the hour's length, giving the moved label below.
        pickTime(editor.findViewById(R.id.imageViewAddHour), 9);
        editor.findViewById(R.id.buttonSave).performClick();
        // Saving asks for confirmation in a warning dialog before it sends the change.
        SignInTest.dialogTitled(editor.getString(R.string.warning)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back(hub, request, editor);
        SignInTest.dialogTitled("EDITAR TAREFA");
        String moved = "09:00 - 10:00 - João Pereira";
        waitFor(calendar, moved, true);

        tap(calendar, moved).findViewById(R.id.buttonCancelar).performClick();
        ClientsTest.confirm((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog());
        App.idleUntil(() -> calendar.getString(R.string.VirtualGymCalendarActivity_32).equals(ShadowToast.getTextOfLatestToast()));
        // The same label with alpha 127 means the task was drawn again as cancelled.
        App.idleUntil(() -> names(calendar).contains(moved) && ((WeekViewEvent) event(calendar, moved)[0]).getColor() == Color.argb(127, 200, 60, 40));
        details = tap(calendar, moved);
        assertEquals("Avaliação física (cancelada)", ((TextView) details.findViewById(R.id.textViewTitulo)).getText().toString());
        // A cancelled task cannot be cancelled again; its title says so.
        assertEquals(View.GONE, visibility(details, R.id.buttonCancelar));

        App.assertShown(details.findViewById(R.id.buttonReOpen));
        details.findViewById(R.id.buttonReOpen).performClick();
        // Reopening puts full alpha back on the same label.
        App.idleUntil(() -> names(calendar).contains(moved) && ((WeekViewEvent) event(calendar, moved)[0]).getColor() == Color.argb(255, 200, 60, 40));
    }

    /** A long press on the third day's column, half an hour below 20:00 (under the header), and the choice of what to add there. */
    static Intent addAt(MainActivity hub, WeekView view, String choice) {
        // With 20:00 at the top, a point just under the header lands in that hour; a point 10 px
        // from the right edge lies in the third day's column of the three-day view.
        view.goToHour(20);
        float x = view.getWidth() - 10;
        touch(view, MotionEvent.ACTION_DOWN, x, 56 + 42);
        // 600 ms pass between DOWN and UP, enough for a long press to be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(view, MotionEvent.ACTION_UP, x, 56 + 42);
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), choice);
        return shadowOf(hub).getNextStartedActivity();
    }

    /** Saves, from the editor the request opens, an evaluation of the shortest duration for the client, and goes back to the hub. */
    static void saveTask(MainActivity hub, Intent add, String client) throws Exception {
        VirtualGymTaskEditorActivity editor = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class, add).setup().get();
        // The editor is used only once its employee has loaded.
        App.idleUntil(() -> "Ana - 12".equals(((TextView) editor.findViewById(R.id.buttonChooseResponsavel)).getText().toString()));
        editor.findViewById(R.id.buttonChooseTiposTarefas).performClick();
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), "Avaliação física");
        editor.findViewById(R.id.buttonChooseDuration).performClick();
        // Item 0 of the duration list is the one the Javadoc calls shortest.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SignInTest.type(editor, R.id.editTextNumSocio, client);
        editor.findViewById(R.id.buttonSave).performClick();
        // Waits for the saved message; String.valueOf keeps a null message from failing the check.
        App.idleUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Tarefa marcada"));
        TasksTest.ok(ShadowAlertDialog.getLatestAlertDialog());
        back(hub, add, editor);
    }

    @Test
    public void aLongPressOnAnEmptySlotAddsAScheduleOrATaskThere() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        Intent add = null;
        // Both choices must carry the same slot: the day two days on at 20:30 and "edit" false.
        for (String choice : new String[]{"Horário", "Tarefa"}) {
            add = addAt(hub, calendar.mWeekView, choice);
            Calendar day = dayFromToday(2);
            // The pattern prints the day as yyyy-mm-dd, as the date extra holds it.
            assertEquals(String.format("%tY-%<tm-%<td 20:30", day), add.getStringExtra("date"));
            // The default true makes the check fail if "edit" is missing.
            assertFalse(add.getBooleanExtra("edit", true));
        }
        // the task, saved, shows in the calendar
        saveTask(hub, add, "103");
        waitFor(calendar, "20:30 - 21:00 - Conceição Araújo", true);
    }

    @Test
    public void aTaskOfAClientRegisteredInTheAppShowsWithTheWeek() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        shadowOf(hub).clickMenuItem(R.id.hubNewClient);
        Intent request = shadowOf(hub).getNextStartedActivity();
        VirtualGymManageNewUserActivity form = Robolectric.buildActivity(VirtualGymManageNewUserActivity.class, request).setup().get();
        // A new client number, 142, registered through the app's own form.
        SignInTest.type(form, R.id.editTextNumSocio, "142");
        SignInTest.type(form, R.id.editTextNameUser, "Lara Fontes");
        SignInTest.type(form, R.id.editTextEntryDate, LocalDate.now().toString());
        ((RadioGroup) form.findViewById(R.id.radioGroupGenre)).check(R.id.radioButtonFemale);
        form.findViewById(R.id.buttonRegistUser).performClick();
        App.idleUntil(form::isFinishing);
        back(hub, request, form);
        // The calendar is opened only after the new client is saved.
        VirtualGymCalendarActivity calendar = calendar(hub);
        saveTask(hub, addAt(hub, calendar.mWeekView, "Tarefa"), "142");
        waitFor(calendar, "20:30 - 21:00 - Lara Fontes", true);
        // The new task is added to the week; the tasks already there remain.
        assertTrue(names(calendar).contains(JOAO));
    }

    @Test
    public void aTaskClosedOnTheWebPageShowsClosed() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        tap(calendar, JOAO).findViewById(R.id.buttonFinalizar).performClick();
        Intent request = shadowOf(hub).getNextStartedActivity();
        VirtualGymWebCloseTask close = Robolectric.buildActivity(VirtualGymWebCloseTask.class, request).setup().get();
        WebView web = close.findViewById(R.id.webView);
        // Waits until the page's URL has been loaded into the WebView.
        App.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // what the page's form does when sent, then its console message
        assertTrue(TasksTest.http(shadowOf(web).getLastLoadedUrl(), "observacoes=Avaliada").contains("1##Tarefa fechada."));
        // The page reports its result on the console; feeding that message to the chrome client is
        // what the app reacts to.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("1##Tarefa fechada.", "", 1, ConsoleMessage.MessageLevel.LOG));
        TasksTest.ok(SignInTest.dialogTitled(close.getString(R.string.warning)));
        back(hub, request, close);
        // The task is drawn again with the faded colour of a closed task.
        App.idleUntil(() -> names(calendar).contains(JOAO) && ((WeekViewEvent) event(calendar, JOAO)[0]).getColor() == Color.argb(127, 200, 60, 40));
    }

    @Test
    public void choosingAnotherClubShowsItsCalendar() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        shadowOf(hub).clickMenuItem(R.id.hubChooseGym);
        // Item 1 of the club list is the second club, whose week holds one event.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(calendar, "10:00 - 11:00 - Tiago Nunes", true);
        assertEquals(List.of("10:00 - 11:00 - Tiago Nunes"), names(calendar));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheWeekLoadsAgain() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        VirtualGymCalendarActivity calendar = calendar(hub);
        String token = SignInTest.prefs().getString("accessToken", null);
        backend.dropTokens();
        // Removing Pilates makes a successful reload visible: Marta's label can vanish only after
        // the week has been fetched again.
        backend.store.table("schedules").remove(backend.store.find("schedules", "titulo", "Pilates"));
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        waitFor(calendar, MARTA, false);
        // The stored token has changed, so the week was fetched with a renewed token.
        assertFalse(token.equals(SignInTest.prefs().getString("accessToken", null)));
    }

    static Calendar dayFromToday(int days) {
        // Keeps the current time of day; only the date moves by the given days.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }
}
