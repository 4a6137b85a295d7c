// Stand-in of the forked calendar widget (com.alamkanak.weekview), written from the app's callers: the loader of events per period.
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

public interface WeekViewLoader {
    /** The period a day belongs to (the app uses year and week). */
    double toWeekViewPeriodIndex(Calendar instance);

    /** The events of a period. */
    List<? extends WeekViewEvent> onLoad(int periodIndex);
}
