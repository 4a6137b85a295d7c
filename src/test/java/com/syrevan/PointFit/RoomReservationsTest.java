/*
 * Exercises the room reservations screens: a week calendar of time blocks per room type, a block's
 * bookings in two tabs with search, filter, confirm, remove and contact, unblocking a member, and
 * adding reservations. The calendar asks its loader for days only while it draws, so room and the
 * tests draw it offscreen on each poll and read the fragment's private per-day map by reflection
 * until the needed days are present. block taps a 9:00 block through the fragment's click listener
 * and waits for its tabs and list. settle runs after each test so late backend answers land before
 * the next test starts.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClassesTest.RealTabHost.class, ClassesTest.RealTabSpec.class})
public class RoomReservationsTest {
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        // Taken before each test so a test can change the store or an endpoint before the first
        // screen loads.
        backend = App.backend();
        // The provider that gives Picasso its context on a device (members' pictures)
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /** Opens Reservas from the hub and picks a room type on its strip; waits for today's blocks. */
    static VirtualGymGymReservationsFragment room(MainActivity hub, String type) throws Exception {
        // The room type is picked on the category strip of the fragment shown in the hub's
        // container.
        ClassesTest.tapStrip(hub.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listViewFilterCategories), type);
        App.idleUntil(() -> ClassesTest.shown(hub) instanceof VirtualGymGymReservationsFragment && ClassesTest.shown(hub).getView() != null);
        VirtualGymGymReservationsFragment room = (VirtualGymGymReservationsFragment) ClassesTest.shown(hub);
        // Each poll draws the calendar again, since that is what makes it request the days it
        // still lacks; today and tomorrow must both be present.
        App.idleUntil(() -> {
            draw(weekView(room));
            return loaded(room, 0) && loaded(room, 1);
        });
        return room;
    }

    /** Lets answers still on their way arrive before the next test. */
    @After
    public void settle() throws InterruptedException {
        // Thirty rounds of a 10 ms sleep followed by an idle of the main looper give answers
        // arriving on other threads time to post and run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the screen holds a day's blocks (the calendar asks for a day it lacks again at each draw). */
    static boolean loaded(VirtualGymGymReservationsFragment room, int day) {
        try {
            // The map is private, so it is read by reflection, and any reflection failure fails
            // the test as an AssertionError.
            java.lang.reflect.Field cache = VirtualGymGymReservationsFragment.class.getDeclaredField("eventsFiltered");
            cache.setAccessible(true);
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, day);
            // Keys join the year and the day of the year with no separator, so day 33 of year Y
            // gives Y followed by 33.
            return ((java.util.Map<?, ?>) cache.get(room)).containsKey("" + date.get(Calendar.YEAR) + date.get(Calendar.DAY_OF_YEAR));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static CustomWeekViewGymReservations weekView(VirtualGymGymReservationsFragment room) {
        return room.getView().findViewById(R.id.weekView);
    }

    /** Draws the calendar as the screen would: it asks its loader for the days it shows. */
    static void draw(View view) {
        // An exact 1080 by 1600 measure and layout, then a draw into a bitmap of that size, so the
        // calendar's drawing code runs as on a screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1600);
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888)));
    }

    /** The blocks of a day (0 today) as the loader hands them to the calendar. */
    static List<? extends WeekViewEvent> blocks(VirtualGymGymReservationsFragment room, int day) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, day);
        // The date is turned into the loader's period index, truncated to int, and the loader
        // returns that period's blocks.
        return room.mWeekViewLoader.onLoad((int) room.mWeekViewLoader.toWeekViewPeriodIndex(date));
    }

    static WeekViewEvent at(VirtualGymGymReservationsFragment room, int hour) {
        // Only today's blocks are searched, and the first one starting at the hour wins.
        for (WeekViewEvent e : blocks(room, 0)) if (e.getStartTime().get(Calendar.HOUR_OF_DAY) == hour) return e;
        throw new AssertionError("no block at " + hour);
    }

    @Test
    public void aRoomDayShowsItsBlocksWithOccupancyAsTheTypeAsks() throws Exception {
        MainActivity hub = ClassesTest.reservations();
        VirtualGymGymReservationsFragment room = room(hub, "Sala de Musculação");
        // The weights room has 15 blocks today; its 9:00 block holds two of four places and its
        // 10:00 block none.
        assertEquals(15, blocks(room, 0).size());
        assertEquals("2/4", weekView(room).eventText(at(room, 9)));
        assertEquals("0/4", weekView(room).eventText(at(room, 10)));
        assertEquals("2", ClassesTest.text(room.getView(), R.id.textViewLotation));
        assertEquals("Máximo: 60", ClassesTest.text(room.getView(), R.id.textViewMaxLotation));

        room = room(hub, "Estúdio de Ciclismo");
        // The cycling studio shows occupancy as a percentage, and the pool shows no text at all.
        assertEquals("10%", weekView(room).eventText(at(room, 18)));
        room = room(hub, "Piscina");
        assertEquals("", weekView(room).eventText(at(room, 9)));

        // Next day
        VirtualGymGymReservationsFragment pool = room;
        room.getView().findViewById(R.id.nextButton).performClick();
        App.idleUntil(() -> {
            draw(weekView(pool));
            // Waits for day 2 to load, which the calendar requests once it moves to the next day.
            return loaded(pool, 2);
        });
    }

    /** Taps the 9:00 block of the weights room: its bookings open. */
    static VirtualGymGymReservationsBlockDetails block(MainActivity hub, VirtualGymGymReservationsFragment room) throws Exception {
        // The listener is called directly with an empty rectangle instead of a touch on the drawn
        // block.
        room.mEventClickListener.onEventClick(at(room, 9), new RectF());
        VirtualGymGymReservationsBlockDetails block = App.next(hub, VirtualGymGymReservationsBlockDetails.class);
        App.idleUntil(() -> tabs(block).getTabWidget() != null && tabs(block).getTabWidget().getTabCount() > 0
                && ((ListView) block.findViewById(R.id.listReserves)).getAdapter() != null);
        return block;
    }

    static TabHost tabs(VirtualGymGymReservationsBlockDetails block) {
        return block.findViewById(R.id.tabHost2);
    }

    static String names(VirtualGymGymReservationsBlockDetails block) {
        ListView list = block.findViewById(R.id.listReserves);
        StringBuilder names = new StringBuilder();
        // Each name is followed by a semicolon, so two rows give A;B; and an empty list gives the
        // empty string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.append(ClassesTest.text(ClassesTest.row(list, i), R.id.itemTextViewNome)).append(";");
        return names.toString();
    }

    static View member(VirtualGymGymReservationsBlockDetails block, int i) {
        return ClassesTest.row(block.findViewById(R.id.listReserves), i);
    }

    static String confirmed(Backend backend, String id) {
        return backend.store.find("roomReservations", "id", id).get("confirmadoPorProf").getAsString();
    }

    @Test
    public void aBlockListsItsBookingsToSearchConfirmRemoveAndContact() throws Exception {
        MainActivity hub = ClassesTest.reservations();
        VirtualGymGymReservationsBlockDetails block = block(hub, room(hub, "Sala de Musculação"));
        tabs(block).setCurrentTabByTag("tag1");
        // The two tabs list different bookings of the same block.
        assertEquals("Conceição Araújo;", names(block));
        tabs(block).setCurrentTabByTag("tag2");
        assertEquals("João Pereira;Sofia Ramos;", names(block));

        shadowOf(block).clickMenuItem(R.id.action_search);
        SignInTest.type(block, R.id.inputSearch, "sofia");
        // Two seconds of main-looper time let the search text take effect on the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Sofia Ramos;", names(block));
        block.findViewById(R.id.buttonRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("João Pereira;Sofia Ramos;", names(block));

        ((CheckBox) member(block, 0).findViewById(R.id.checkBoxGroupClasses)).performClick();
        // Ticking the first member's box confirms client 101's booking in the store.
        App.idleUntil(() -> backend.store.where("roomReservations", r -> r.get("fk_numSocio").getAsString().equals("101")
                && r.get("confirmadoPorProf").getAsString().equals("1")).size() == 1);

        // The filter keeps the present ones only, then all again
        for (boolean absentToo : new boolean[]{false, true}) {
            shadowOf(block).clickMenuItem(R.id.action_filter);
            AlertDialog filter = SignInTest.dialogTitled(block.getString(R.string.DinamicFilterDialog_1));
            ArrayList<View> absent = new ArrayList<>();
            filter.getWindow().getDecorView().findViewsWithText(absent, block.getString(R.string.ausentes), View.FIND_VIEWS_WITH_TEXT);
            ((CheckBox) absent.get(0)).setChecked(absentToo);
            ClassesTest.yes(filter);
            assertEquals(absentToo ? "João Pereira;Sofia Ramos;" : "João Pereira;", names(block));
        }

        member(block, 0).findViewById(R.id.imageViewSendNotification).performClick();
        // The notification icon opens a dialog, which is closed so later lookups find the next
        // one.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        member(block, 1).findViewById(R.id.buttonRemove).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Removing asks first, naming the member's number.
        assertEquals("Remover a reserva do sócio 102?", shadowOf(ask).getMessage().toString());
        ClassesTest.yes(ask);
        App.idleUntil(() -> {
            tabs(block).setCurrentTabByTag("tag2");
            return names(block).equals("João Pereira;");
        });
    }

    @Test
    public void aRefusedUnblockShowsTheServersMessageAndFreesTheScreen() throws Exception {
        // A block date a week ahead gives client 101 a block that the unblock button can lift.
        backend.store.find("clients", "numSocio", "101").addProperty("dataBloqueioPreReservasMobile", java.time.LocalDate.now().plusDays(7).toString());
        MainActivity hub = ClassesTest.reservations();
        VirtualGymGymReservationsBlockDetails block = block(hub, room(hub, "Sala de Musculação"));
        tabs(block).setCurrentTabByTag("tag2");
        // The endpoint is swapped for one that refuses, and the finally restores it even when the
        // wait fails.
        Backend.Endpoint unblock = backend.endpoint("apiGroupClasses.php", "removeBlockClientMakePreReservationsToGroupClasses");
        backend.on("apiGroupClasses.php", "removeBlockClientMakePreReservationsToGroupClasses", r -> java.util.Map.of(
                "successRemoveBlockClientMakePreReservationsToGroupClasses", 0, "title", "Sem permissão", "message", "Não pode desbloquear este sócio."));
        try {
            member(block, 0).findViewById(R.id.buttonUnBlock).performClick();
            App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Sem permissão".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            backend.on("apiGroupClasses.php", "removeBlockClientMakePreReservationsToGroupClasses", unblock);
        }
        // After the refusal no progress dialog is still showing.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            assertTrue(!(dialog instanceof android.app.ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void moreGuestsThanTheFreePlacesAreRefusedAndNoneIsBooked() throws Exception {
        MainActivity hub = ClassesTest.reservations();
        VirtualGymGymReservationsBlockDetails block = block(hub, room(hub, "Sala de Musculação"));
        tabs(block).setCurrentTabByTag("tag2");
        // Counted before the request, so the check can show that nothing was added.
        int booked = backend.store.table("roomReservations").size();
        shadowOf(block).clickMenuItem(R.id.itemAddMultipleGuest);
        AddReservationActivity form = App.next(block, AddReservationActivity.class);
        SignInTest.type(form, R.id.editTextCount, "3");
        form.findViewById(R.id.buttonAddReservation).performClick();
        // Three guests exceed the block's free places; the form refuses, naming the allowed range,
        // 1 to 2.
        App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Indique entre 1 e 2 reservas.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(booked, backend.store.table("roomReservations").size());
    }

    @Test
    public void aReservationAddedToABlockIsCounted() throws Exception {
        MainActivity hub = ClassesTest.reservations();
        VirtualGymGymReservationsFragment room = room(hub, "Sala de Musculação");
        VirtualGymGymReservationsBlockDetails block = block(hub, room);
        tabs(block).setCurrentTabByTag("tag2");
        shadowOf(block).clickMenuItem(R.id.itemAdd);
        AddReservationActivity form = App.next(block, AddReservationActivity.class);
        SignInTest.type(form, R.id.editTextNumSocio, "104");
        form.findViewById(R.id.buttonAddReservation).performClick();
        App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Reserva efetuada.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ClassesTest.yes(ShadowAlertDialog.getLatestAlertDialog());
        // The form's result is handed to the block screen, which reloads its bookings with the new
        // member.
        shadowOf(block).receiveResult(shadowOf(block).getNextStartedActivityForResult().intent, shadowOf(form).getResultCode(), null);
        App.idleUntil(() -> {
            tabs(block).setCurrentTabByTag("tag2");
            return names(block).equals("João Pereira;Sofia Ramos;Tiago Nunes;");
        });

        block.onBackPressed();
        // Leaving the block returns its result to the hub, after which the calendar's 9:00 block
        // counts three of four places.
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, shadowOf(block).getResultCode(), shadowOf(block).getResultIntent());
        App.idleUntil(() -> {
            draw(weekView(room));
            return loaded(room, 0) && "3/4".equals(weekView(room).eventText(at(room, 9)));
        });
    }
}
