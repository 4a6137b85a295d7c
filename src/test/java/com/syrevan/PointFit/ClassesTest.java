/*
 * Robolectric tests that drive the group-class reservation screens against an in-memory backend
 * and check both what the screens show and what lands in the backend's store tables. The tests
 * cover the hub's Reservas area, which lists a day's classes with day navigation, category and
 * club filters, and a session's detail screen with tabs of bookings. From that screen they mark
 * attendance, remove and confirm bookings, block members, send messages and add bookings through
 * forms. Navigation helpers chain as reservations(), then session(), then tab switches, and
 * addForm() then send() returns a fresh session instance because the session screen restarts
 * itself. Rows are read by asking the adapters for new views instead of the list's own children.
 * Every asynchronous step is awaited with App.idleUntil or by idling the main looper before
 * anything is asserted.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import android.app.ProgressDialog;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import backend.Backend;

/**
 * Installs the two shadows below so the TabHost and TabSpec classes are not replaced; tabTitles()
 * needs the real indicator views to read the title text back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClassesTest.RealTabHost.class, ClassesTest.RealTabSpec.class})
public class ClassesTest {
    /** The app reads its tab titles back from the tab views: the real TabHost, not Robolectric's stand-in. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Declares no methods of its own, so none of TabSpec's behaviour is replaced; it pairs with
    // RealTabHost.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Tests seed data by editing this backend's store tables and endpoint handlers directly, and
    // later read the same tables to check what the app wrote.
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        backend = App.backend();
    }

    /** The screen shown in the reservations area (the group classes or a room type). */
    static Fragment shown(MainActivity hub) {
        // shown() returns null while the container holds anything but the reservations area, so
        // helpers that call getView() on its result throw; waitForClasses checks instanceof first,
        // and that check is simply false on null.
        Fragment area = hub.getSupportFragmentManager().findFragmentById(R.id.container);
        return area instanceof VirtualGymOnlineReservActivity ? area.getChildFragmentManager().findFragmentById(R.id.content) : null;
    }

    /** Signs in and opens Reservas from the hub: the group classes of today. */
    static MainActivity reservations() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        shadowOf(hub).clickMenuItem(R.id.hubReservations);
        waitForClasses(hub);
        return hub;
    }

    static void waitForClasses(MainActivity hub) throws InterruptedException {
        // Waits for four things together: the classes fragment, an adapter, a visible list and at
        // least one row. A day with no classes never meets this, so callers must start on a day
        // that has classes.
        App.idleUntil(() -> shown(hub) instanceof VirtualGymListClassesActivity && list(hub).getAdapter() != null
                && list(hub).getVisibility() == View.VISIBLE && list(hub).getAdapter().getCount() > 0);
    }

    static ListView list(MainActivity hub) {
        return shown(hub).getView().findViewById(R.id.listHistory);
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int i) {
        // Builds a new row with no recycled view each time, so the result reflects the adapter's
        // current data and not a stale child of the list.
        View row = list.getAdapter().getView(i, null, list);
        // Measures with spec 0, which is UNSPECIFIED with size 0, so the row is sized without
        // being attached to the list.
        row.measure(0, 0);
        return row;
    }

    static String titles(MainActivity hub) {
        StringBuilder titles = new StringBuilder();
        // Joins each row's title with a trailing separator, as in "Body Pump;Step;". An empty list
        // gives "", which is why assertions compare whole strings.
        for (int i = 0; i < list(hub).getAdapter().getCount(); i++) titles.append(text(row(list(hub), i), R.id.itemTextViewTitle)).append(";");
        return titles.toString();
    }

    /** Taps an entry of a horizontal strip by its text. */
    static void tapStrip(RecyclerView strip, String label) {
        // A RecyclerView creates child views only after measure and layout. A 2000 by 200 exact
        // size gives every entry in the strip room to become a child, so the loop below can find
        // it.
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 2000, 200);
        // Searches only the children that exist after layout, so an entry that did not fit would
        // count as missing.
        for (int i = 0; i < strip.getChildCount(); i++)
            if (label.equals(text(strip.getChildAt(i), R.id.textViewDesc))) {
                strip.getChildAt(i).performClick();
                // Idles the main looper so the work posted by the click, such as refiltering the
                // list, runs before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // Fails the test with the missing label instead of letting a later title assertion fail
        // less clearly.
        throw new AssertionError(label + " not in the strip");
    }

    static void pick(AlertDialog dialog, int item) {
        // Clicks the list item at the given index of a choice dialog, then idles so its handler
        // runs.
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void yes(AlertDialog dialog) {
        // Presses the positive button, then idles so the confirmed action has started before the
        // caller waits on it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGroupClassesTabListsTheDaysClassesMovesDayByDayFiltersAndRefreshes() throws Exception {
        MainActivity hub = reservations();
        // The hub opens on the current day, whose seeded classes are Body Pump then Step.
        assertEquals("Body Pump;Step;", titles(hub));
        View pump = row(list(hub), 0);
        assertEquals("Estúdio 1 | 08:00 - 08:45", text(pump, R.id.itemTextViewData));
        assertEquals("Professor: Ana Silva", text(pump, R.id.itemProfessor));
        // Occupancy text; the same field reads "3/20" once a booking is added below.
        assertEquals("2/20", text(pump, R.id.itemTextViewSequence));
        assertEquals("Pré-reservas: 2 (levantadas: 1)", text(pump, R.id.itemPreReservas));

        // Another booking elsewhere, then refresh: the count follows
        backend.store.table("classReservations").add(booking("41", "103"));
        // Sessions 41 to 47 map to Monday to Sunday, as in today(), so one booking per id reaches
        // whichever session the current weekday shows.
        for (int d = 0; d < 7; d++) backend.store.table("classReservations").add(booking("" + (41 + d), "103"));
        // The refresh menu item reloads the list from the backend; the wait below passes only once
        // the new count appears.
        shadowOf(hub).clickMenuItem(R.id.refreshItem);
        App.idleUntil(() -> text(row(list(hub), 0), R.id.itemTextViewSequence).equals("3/20"));

        // Next day, back
        String today = text(shown(hub).getView(), R.id.mesActual);
        shown(hub).getView().findViewById(R.id.nextButton).performClick();
        // Waits for both the label change and the next day's two classes, because the list reloads
        // asynchronously.
        App.idleUntil(() -> !text(shown(hub).getView(), R.id.mesActual).equals(today) && list(hub).getAdapter().getCount() == 2);
        shown(hub).getView().findViewById(R.id.previousButton).performClick();
        // Asserted without waiting: going back restores the label at once.
        assertEquals(today, text(shown(hub).getView(), R.id.mesActual));

        // Filter by category
        tapStrip(shown(hub).getView().findViewById(R.id.listViewFilterCategories), "Step");
        assertEquals("Step;", titles(hub));
        // Tapping a second entry does not narrow the first result; after "Step" showed only Step,
        // "Online" shows only Body Pump.
        tapStrip(shown(hub).getView().findViewById(R.id.listViewFilterCategories), "Online");
        assertEquals("Body Pump;", titles(hub));
    }

    // Builds a classReservations row whose id joins "9", the session and the member, e.g. session
    // "41" and member "103" give "941103". confirmadPorProf 0 means unconfirmed; the attendance
    // tests wait for it to become 1.
    private static JsonObject booking(String session, String member) {
        JsonObject row = new JsonObject();
        row.addProperty("id", "9" + session + member);
        row.addProperty("fk_idFuncionariosAtividadesGrupo", session);
        row.addProperty("fk_numSocio", member);
        row.addProperty("modoReserva", "1");
        row.addProperty("confirmadPorProf", 0);
        return row;
    }

    @Test
    public void anActivityFilterShowsThatActivityAlone() throws Exception {
        // dia_semana counts from Monday as 0, so getValue() minus 1 converts: Wednesday gives 3 -
        // 1 = 2.
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        for (String yogaAndCycling : new String[]{"31", "33"})
            backend.store.find("groupClasses", "id_funcionariosAtividadesGrupo", yogaAndCycling).addProperty("dia_semana", today);
        MainActivity hub = reservations();
        tapStrip(shown(hub).getView().findViewById(R.id.listViewFilterCategories), "Yoga");
        assertEquals("Yoga;", titles(hub));
    }

    @Test
    public void anotherClubShowsItsClasses() throws Exception {
        MainActivity hub = reservations();
        // Opens the club chooser; index 1 in that list is the club whose first class is Spinning.
        shadowOf(hub).clickMenuItem(R.id.calendartype_filter);
        pick(SignInTest.dialogTitled(hub.getString(R.string.choose_gym_group_classes)), 1);
        // Waits on the titles themselves, because the list fragment is replaced while the other
        // club's classes load.
        App.idleUntil(() -> shown(hub) instanceof VirtualGymListClassesActivity && list(hub).getAdapter() != null
                && titles(hub).startsWith("Spinning;"));
        assertEquals("PointFit - Norte", text(shown(hub).getView(), R.id.textViewGymAtual));
    }

    @Test
    public void aDayWithoutClassesHidesThePreviousDaysRows() throws Exception {
        MainActivity hub = reservations();
        int tomorrow = LocalDate.now().plusDays(1).getDayOfWeek().getValue() - 1;
        // Deletes every class on the next weekday from the store before navigating, so that day
        // comes back empty.
        backend.store.table("groupClasses").asList().removeIf(c -> c.getAsJsonObject().get("dia_semana").getAsInt() == tomorrow);
        shown(hub).getView().findViewById(R.id.nextButton).performClick();
        // Looks up, by title, the dialog that the empty day brings up.
        SignInTest.dialogTitled(hub.getString(R.string.VirtualGymListClassesActivity_6));
        // The list is made INVISIBLE instead of keeping the previous day's rows on screen.
        assertEquals(View.INVISIBLE, list(hub).getVisibility());
    }

    /** Opens today's Body Pump session from the list. */
    static VirtualGymDetailsGroupClasses_ClassesSector session(MainActivity hub) throws Exception {
        // The info icon on a class row opens that session's detail screen; App.next picks up the
        // started activity.
        row(list(hub), 0).findViewById(R.id.itemImageViewInfo).performClick();
        VirtualGymDetailsGroupClasses_ClassesSector session = App.next(hub, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitForTabs(session);
        return session;
    }

    static void waitForTabs(VirtualGymDetailsGroupClasses_ClassesSector session) throws InterruptedException {
        // Waits for both the tab indicators and the bookings list adapter, since tabs and bookings
        // load separately.
        App.idleUntil(() -> tabs(session).getTabWidget() != null && tabs(session).getTabWidget().getTabCount() > 0
                && ((ListView) session.findViewById(R.id.listReserves)).getAdapter() != null);
    }

    static TabHost tabs(VirtualGymDetailsGroupClasses_ClassesSector session) {
        return session.findViewById(R.id.tabHost2);
    }

    static String tabTitles(VirtualGymDetailsGroupClasses_ClassesSector session) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs(session).getTabWidget().getTabCount(); i++)
            titles.append(text(tabs(session).getTabWidget().getChildTabViewAt(i), android.R.id.title)).append(";");
        return titles.toString();
    }

    static String names(VirtualGymDetailsGroupClasses_ClassesSector session) {
        ListView list = session.findViewById(R.id.listReserves);
        StringBuilder names = new StringBuilder();
        // Names come from the list of the current tab, so callers switch tabs with
        // setCurrentTabByTag first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.append(text(row(list, i), R.id.itemTextViewNome)).append(";");
        return names.toString();
    }

    static View member(VirtualGymDetailsGroupClasses_ClassesSector session, int i) {
        ListView list = session.findViewById(R.id.listReserves);
        return row(list, i);
    }

    // Linear scan returning the first row for that session and member, or null. Fields are
    // compared as strings, so numeric and string JSON values both match.
    static JsonObject reservation(Backend backend, String session, String member) {
        for (com.google.gson.JsonElement e : backend.store.table("classReservations")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("fk_idFuncionariosAtividadesGrupo").getAsString().equals(session) && r.get("fk_numSocio").getAsString().equals(member)) return r;
        }
        return null;
    }

    static String today() {
        // Id of the session shown for the current weekday: Monday gives 41, and Thursday gives 41
        // + 4 - 1 = 44.
        return "" + (41 + LocalDate.now().getDayOfWeek().getValue() - 1);
    }

    @Test
    public void aSessionListsItsBookingsPerTabWithSearchAndFilter() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        // Tags tag1 to tag4 follow this tab order; tag1 is the tab shown when the screen opens.
        assertEquals("Pré-reservas (1);Reservas (2);Lista de espera (1);Reservas online (1);", tabTitles(session));
        assertEquals("Conceição Araújo;", names(session));
        tabs(session).setCurrentTabByTag("tag2");
        assertEquals("João Pereira;Sofia Ramos;", names(session));
        tabs(session).setCurrentTabByTag("tag3");
        assertEquals("Conceição Araújo;", names(session));
        tabs(session).setCurrentTabByTag("tag4");
        assertEquals("Tiago Nunes;", names(session));

        tabs(session).setCurrentTabByTag("tag2");
        // Opens the search field on the Reservas tab; the filtering below applies to that tab.
        shadowOf(session).clickMenuItem(R.id.action_search);
        SignInTest.type(session, R.id.inputSearch, "sofia");
        // Advances the looper clock by two seconds so delayed search work runs before the names
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Sofia Ramos;", names(session));
        SignInTest.type(session, R.id.inputSearch, "joão");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("João Pereira;", names(session));
        // The refresh button clears the search and lists the tab's bookings in full again.
        session.findViewById(R.id.buttonRefresh).performClick();
        assertEquals("João Pereira;Sofia Ramos;", names(session));

        // Sofia present; the filter keeps the present ones only
        ((CheckBox) member(session, 1).findViewById(R.id.checkBoxGroupClasses)).performClick();
        App.idleUntil(() -> reservation(backend, today(), "102").get("confirmadPorProf").getAsInt() == 1);
        shadowOf(session).clickMenuItem(R.id.action_filter);
        AlertDialog filter = SignInTest.dialogTitled(session.getString(R.string.DinamicFilterDialog_1));
        java.util.ArrayList<View> absent = new java.util.ArrayList<>();
        // Finds the filter's checkbox by its visible text, because the dialog's views are built at
        // runtime; unchecking it keeps the present members only.
        filter.getWindow().getDecorView().findViewsWithText(absent, session.getString(R.string.ausentes), View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) absent.get(0)).setChecked(false);
        yes(filter);
        assertEquals("Sofia Ramos;", names(session));
    }

    @Test
    public void attendanceForOneMemberAndForAllFeedsTheClassHistory() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        tabs(session).setCurrentTabByTag("tag2");
        ((CheckBox) member(session, 0).findViewById(R.id.checkBoxGroupClasses)).performClick();
        // João is member 101 at index 0 on Reservas; the store row flips to confirmed once the
        // request completes.
        App.idleUntil(() -> reservation(backend, today(), "101").get("confirmadPorProf").getAsInt() == 1);
        // the app has its answer (its progress dialog is gone) before the next action
        App.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        session.findViewById(R.id.buttonCheckAllAsPresent).performClick();
        // The bulk action asks for confirmation first; pressing yes sends the request.
        yes(ShadowAlertDialog.getLatestAlertDialog());
        App.idleUntil(() -> reservation(backend, today(), "102").get("confirmadPorProf").getAsInt() == 1);
        String date = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // The attendance table stores dates as dd-MM-yyyy, so the test formats the current date
        // the same way; one row per marked member makes 2.
        assertEquals(2, backend.store.where("groupClassAttendance", a -> a.get("data_atividade").getAsString().equals(date)).size());
    }

    @Test
    public void markingAllAsPresentAfterATokenExpirySavesEveryMember() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        tabs(session).setCurrentTabByTag("tag2");
        // Invalidates the backend's tokens so the bulk request first meets an expired token; the
        // wait passes only if both members are still saved.
        backend.dropTokens();
        session.findViewById(R.id.buttonCheckAllAsPresent).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        App.idleUntil(() -> reservation(backend, today(), "101").get("confirmadPorProf").getAsInt() == 1
                && reservation(backend, today(), "102").get("confirmadPorProf").getAsInt() == 1);
    }

    @Test
    public void removeAReservationAndAPreReservation() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        tabs(session).setCurrentTabByTag("tag2");
        member(session, 1).findViewById(R.id.buttonRemove).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt names the member number, which confirms that row 1 on Reservas is 102.
        assertEquals("Remover a reserva do sócio 102?", shadowOf(ask).getMessage().toString());
        yes(ask);
        App.idleUntil(() -> names(session).equals("João Pereira;"));
        assertNull(reservation(backend, today(), "102"));
        // The tab title count drops from 2 to 1, so the tab titles are rebuilt after removal.
        assertEquals("Reservas (1)", text(tabs(session).getTabWidget().getChildTabViewAt(1), android.R.id.title));

        tabs(session).setCurrentTabByTag("tag1");
        member(session, 0).findViewById(R.id.buttonRemove).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        App.idleUntil(() -> names(session).isEmpty());
        // After the pre-reservation list empties, the store still holds one classPreReservations
        // row for the current session.
        assertEquals(1, backend.store.where("classPreReservations", "fk_idFuncionariosAtividadesGrupo", today()).size());
    }

    @Test
    public void confirmAPreReservationEvenAfterATokenRefresh() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        backend.dropTokens();
        // Row 0 on the default pre-reservations tab is member 103, who must then appear in
        // classReservations.
        member(session, 0).findViewById(R.id.buttonConfirm).performClick();
        App.idleUntil(() -> reservation(backend, today(), "103") != null);
        // Confirming restarts the session screen, so the counts are read from the new instance.
        VirtualGymDetailsGroupClasses_ClassesSector again = App.next(session, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitForTabs(again);
        // The confirmed pre-reservation moves across: pre-reservations go from 1 to 0 and
        // reservations from 2 to 3.
        assertEquals("Pré-reservas (0);Reservas (3);Lista de espera (1);Reservas online (1);", tabTitles(again));
    }

    @Test
    public void leavingReservationsBeforeTheirTypesArriveKeepsTheHubWorking() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        java.util.concurrent.atomic.AtomicBoolean answered = new java.util.concurrent.atomic.AtomicBoolean();
        Backend.Endpoint types = backend.endpoint("apiCalendarAndSchedule.php", "getBlocksReservationTypes");
        // Wraps the reservation-types endpoint to record that it was called, while still returning
        // the original handler's answer.
        backend.on("apiCalendarAndSchedule.php", "getBlocksReservationTypes", r -> {
            answered.set(true);
            return types.answer(r);
        });
        try {
            shadowOf(hub).clickMenuItem(R.id.hubReservations);
            // Switching to Clients at once means the types answer arrives after the reservations
            // area was left.
            shadowOf(hub).clickMenuItem(R.id.hubClients);
            App.idleUntil(answered::get);
            // Lets the late answer be delivered, and any work it posts run, before the hub is
            // checked.
            App.settle(500);
        } finally {
            // Puts the original handler back in finally, so a failed wait does not leave the
            // wrapper in place.
            backend.on("apiCalendarAndSchedule.php", "getBlocksReservationTypes", types);
        }
        // Passes only if the clients list still loads after the late answer.
        App.idleUntil(() -> ClientsTest.list(hub).getAdapter() != null && ClientsTest.list(hub).getAdapter().getCount() > 0);
    }

    @Test
    public void blockAndUnblockAMembersPreReservations() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        View row = member(session, 0);
        row.findViewById(R.id.buttonBlock).performClick();
        // Index 0 of the block dialog's choices blocks for seven days, going by the date checked
        // below.
        pick(SignInTest.dialogTitled(session.getString(R.string.CustomListViewUserReserveAdapter_4)), 0);
        String until = LocalDate.now().plusDays(7).toString();
        // The store keeps the block date in ISO form (yyyy-MM-dd), while the row shows dd-MM-yyyy;
        // the test checks both.
        App.idleUntil(() -> until.equals(blocked("103")));
        TextView blocked = row.findViewById(R.id.textBlock);
        // The row view is the one built before the click and is updated in place, so the test
        // waits on its visibility.
        App.idleUntil(() -> blocked.getVisibility() == View.VISIBLE);
        assertEquals("Bloqueado até " + LocalDate.now().plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")), blocked.getText().toString());
        row.findViewById(R.id.buttonUnBlock).performClick();
        App.idleUntil(() -> blocked("103") == null);
    }

    private String blocked(String member) {
        com.google.gson.JsonElement until = backend.store.find("clients", "numSocio", member).get("dataBloqueioPreReservasMobile");
        // Treats both a missing field and JSON null as not blocked.
        return until == null || until.isJsonNull() ? null : until.getAsString();
    }

    @Test
    public void messageTheSelectedMembers() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        tabs(session).setCurrentTabByTag("tag2");
        ((CheckBox) member(session, 0).findViewById(R.id.checkboxSelectToSendNotificatio)).performClick();
        shadowOf(session).clickMenuItem(R.id.sendNotification);
        Intent next = shadowOf(session).getNextStartedActivity();
        assertEquals(VirtualGymNotificationSendNew.class.getName(), next.getComponent().getClassName());
        // The selection is handed over through shared preferences as an array of member numbers.
        assertEquals("[101]", SignInTest.prefs().getString("arrayOfClientOrEmployee", ""));
    }

    /** Picks an add entry of the session's menu on the Reservas tab and waits for the form. */
    static AddReservationActivity addForm(VirtualGymDetailsGroupClasses_ClassesSector session, int item) throws Exception {
        // Always switches to Reservas first, so the bookings the form adds are checked on that
        // tab.
        tabs(session).setCurrentTabByTag("tag2");
        shadowOf(session).clickMenuItem(item);
        return App.next(session, AddReservationActivity.class);
    }

    /** Sends the form, confirms the answer and hands its result to the session, which opens again. */
    static VirtualGymDetailsGroupClasses_ClassesSector send(VirtualGymDetailsGroupClasses_ClassesSector session, AddReservationActivity form) throws Exception {
        form.findViewById(R.id.buttonAddReservation).performClick();
        // Waits for a showing dialog whose positive button says "Ok", which tells the result
        // dialog apart from any earlier dialog.
        App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Ok"));
        yes(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming the result closes the form; the check must come before its result is
        // delivered.
        assertTrue(form.isFinishing());
        // Robolectric does not route activity results by itself, so the form's result code is
        // passed to the session through the intent the session started.
        shadowOf(session).receiveResult(shadowOf(session).getNextStartedActivityForResult().intent, shadowOf(form).getResultCode(), null);
        // The session restarts on receiving the result, so later steps must use the returned
        // instance.
        VirtualGymDetailsGroupClasses_ClassesSector again = App.next(session, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitForTabs(again);
        return again;
    }

    @Test
    public void addAMemberFoundByNameAGuestAndSeveralGuests() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        AddReservationActivity form = addForm(session, R.id.itemAdd);
        SignInTest.type(form, R.id.editTextNumSocio, "concei");
        // Advances the clock one second so the delayed name search runs; the match list then holds
        // exactly one member.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView found = form.findViewById(R.id.listViewAutoCorrect);
        App.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.getAdapter().getView(0, null, found).performClick();
        // Picking the match writes member number 103 into the field.
        assertEquals("103", text(form, R.id.editTextNumSocio));
        session = send(session, form);
        tabs(session).setCurrentTabByTag("tag2");
        assertEquals("João Pereira;Sofia Ramos;Conceição Araújo;", names(session));

        form = addForm(session, R.id.itemAddGuest);
        SignInTest.type(form, R.id.editTextSocio, "Rita Convidada");
        session = send(session, form);
        tabs(session).setCurrentTabByTag("tag2");
        assertEquals("João Pereira;Sofia Ramos;Conceição Araújo;Rita Convidada;", names(session));

        form = addForm(session, R.id.itemAddMultipleGuest);
        SignInTest.type(form, R.id.editTextCount, "2");
        session = send(session, form);
        // Reservations rise from 2 by one member, one guest and two guests to 6.
        assertEquals("Pré-reservas (0);Reservas (6);Lista de espera (1);Reservas online (1);", tabTitles(session));
    }

    @Test
    public void aBookingBeyondTheClassCapacityIsRefused() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = session(reservations());
        AddReservationActivity form = addForm(session, R.id.itemAddMultipleGuest);
        // 19 guests exceed the room left: with 2 of 20 places taken, the limit in the refusal is
        // 18.
        SignInTest.type(form, R.id.editTextCount, "19");
        form.findViewById(R.id.buttonAddReservation).performClick();
        App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Indique entre 1 e 18 reservas.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The row count for the current session stays at 3, which shows the refused form wrote
        // nothing.
        assertEquals(3, backend.store.where("classReservations", "fk_idFuncionariosAtividadesGrupo", today()).size());
    }

    @Test
    public void theClassAttendanceChartOpensFromTheList() throws Exception {
        MainActivity hub = reservations();
        // The favourites icon on a class row opens the attendance chart, passing the session id
        // and class name as extras.
        row(list(hub), 0).findViewById(R.id.itemImageViewFavoritos).performClick();
        Intent chart = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymChartsEvolutionGroupClassesActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(today(), chart.getStringExtra("fk_idFuncionariosAtividadesGrupo"));
        assertEquals("Body Pump", chart.getStringExtra("nome"));
    }
}
