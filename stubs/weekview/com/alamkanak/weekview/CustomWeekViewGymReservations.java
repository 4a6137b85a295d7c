// Stand-in of the forked calendar widget (com.alamkanak.weekview), written from the app's callers: the day view of
// a room's reservation blocks; each block shows its occupancy (count, or percentage when the reservation type asks
// for it, none when the type hides it).
package com.alamkanak.weekview;

import android.content.Context;
import android.util.AttributeSet;

public class CustomWeekViewGymReservations extends WeekView {
    public interface EventClickListener extends WeekView.EventClickListener {
    }

    public int percentagem;
    public int esconderLotacaoCinza;

    public CustomWeekViewGymReservations(Context context) {
        super(context);
    }

    public CustomWeekViewGymReservations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWeekViewGymReservations(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    public String eventText(WeekViewEvent event) {
        Reservation r = event.getReservation();
        if (r == null || esconderLotacaoCinza == 1) return "";
        if (percentagem == 1) return (r.maxReservations == 0 ? 0 : Math.round(100f * r.nReservations / r.maxReservations)) + "%";
        return r.nReservations + "/" + r.maxReservations;
    }
}
