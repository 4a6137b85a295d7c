// Stand-in of the forked calendar widget (com.alamkanak.weekview), written from the app's callers: the texts of the day headers and hour column.
package com.alamkanak.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {
    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
