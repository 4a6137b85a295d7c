// Stand-in of the forked calendar widget (com.alamkanak.weekview), written from the app's callers: a view that
// shows a few days side by side with an hour column, draws the events of the loaded periods and reports taps.
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekView extends View {
    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    private EventClickListener eventClickListener;
    private EventLongPressListener eventLongPressListener;
    private EmptyViewLongPressListener emptyViewLongPressListener;
    private WeekViewLoader loader;
    private DateTimeInterpreter interpreter;
    private int numberOfVisibleDays = 3;
    private int columnGap = 10;
    private int textSize = 28;
    private int eventTextSize = 24;
    private double firstVisibleHour = 0;
    private Calendar firstVisibleDay = today();
    private final List<WeekViewEvent> events = new ArrayList<>();
    // The event drawn in each rectangle of the last draw
    private final List<Object[]> drawn = new ArrayList<>();
    private boolean loaded;
    private float scrolledX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Object[] hit = eventAt(e.getX(), e.getY());
                if (hit != null && eventClickListener != null) eventClickListener.onEventClick((WeekViewEvent) hit[0], (RectF) hit[1]);
                return hit != null;
            }

            // Sideways by whole days (the periods around the new first day are asked for), up and down by hours
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (Math.abs(dx) < Math.abs(dy)) {
                    goToHour(firstVisibleHour + dy / hourHeight());
                    return true;
                }
                // Sideways movement here is only summed until it reaches a whole day's width, and
                // no fling is handled. The library's WeekView instead scrolls its day columns
                // pixel by pixel, and flings them, with an OverScroller.
                scrolledX += dx;
                int days = (int) (scrolledX / dayWidth());
                if (days != 0) {
                    scrolledX -= days * dayWidth();
                    Calendar day = getFirstVisibleDay();
                    day.add(Calendar.DATE, days);
                    goToDate(day);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Object[] hit = eventAt(e.getX(), e.getY());
                if (hit != null) {
                    if (eventLongPressListener != null) eventLongPressListener.onEventLongPress((WeekViewEvent) hit[0], (RectF) hit[1]);
                } else if (emptyViewLongPressListener != null) {
                    Calendar time = timeAt(e.getX(), e.getY());
                    if (time != null) emptyViewLongPressListener.onEmptyViewLongPress(time);
                }
            }
        });
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public void setOnEventClickListener(EventClickListener listener) { eventClickListener = listener; }

    public void setEventLongPressListener(EventLongPressListener listener) { eventLongPressListener = listener; }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) { emptyViewLongPressListener = listener; }

    public void setWeekViewLoader(WeekViewLoader loader) {
        this.loader = loader;
        notifyDatasetChanged();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        this.interpreter = interpreter;
        invalidate();
    }

    public void setNumberOfVisibleDays(int days) {
        numberOfVisibleDays = days;
        notifyDatasetChanged();
    }

    public int getNumberOfVisibleDays() { return numberOfVisibleDays; }

    public void setColumnGap(int gap) { columnGap = gap; invalidate(); }

    public void setTextSize(int size) { textSize = size; invalidate(); }

    public void setEventTextSize(int size) { eventTextSize = size; invalidate(); }

    /** The first day shown, in a calendar of the current locale with weeks from Monday (the view's first day of week). */
    public Calendar getFirstVisibleDay() {
        Calendar day = Calendar.getInstance();
        day.setFirstDayOfWeek(Calendar.MONDAY);
        day.setTimeInMillis(firstVisibleDay.getTimeInMillis());
        return day;
    }

    public void goToToday() { goToDate(Calendar.getInstance()); }

    public void goToDate(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        firstVisibleDay = day;
        notifyDatasetChanged();
    }

    public void goToHour(double hour) {
        firstVisibleHour = Math.max(0, Math.min(23, hour));
        invalidate();
    }

    /** The events are asked for again at the next draw. */
    public void notifyDatasetChanged() {
        loaded = false;
        invalidate();
    }

    /** Asks the loader for the period of the first visible day, the one before and the one after. */
    private void load() {
        loaded = true;
        events.clear();
        if (loader == null) return;
        int period = (int) loader.toWeekViewPeriodIndex(getFirstVisibleDay());
        for (int p : new int[]{period - 1, period, period + 1}) {
            List<? extends WeekViewEvent> loadedEvents = loader.onLoad(p);
            if (loadedEvents != null) events.addAll(loadedEvents);
        }
    }

    private float headerHeight() { return textSize * 2f; }

    private float timeColumnWidth() { return textSize * 3.5f; }

    private float hourHeight() { return textSize * 3f; }

    private float dayWidth() { return (getWidth() - timeColumnWidth()) / numberOfVisibleDays; }

    private float yOf(Calendar time) {
        double hours = time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60.0;
        return (float) (headerHeight() + (hours - firstVisibleHour) * hourHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) load();
        drawn.clear();
        paint.setTextSize(textSize);
        paint.setColor(Color.DKGRAY);
        for (int h = (int) firstVisibleHour; h < 24; h++) {
            float y = (float) (headerHeight() + (h - firstVisibleHour) * hourHeight());
            if (y > getHeight()) break;
            canvas.drawText(interpreter != null ? interpreter.interpretTime(h) : h + ":00", 4, y + textSize, paint);
            canvas.drawLine(timeColumnWidth(), y, getWidth(), y, paint);
        }
        for (int d = 0; d < numberOfVisibleDays; d++) {
            Calendar day = getFirstVisibleDay();
            day.add(Calendar.DATE, d);
            float left = timeColumnWidth() + d * dayWidth();
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(textSize);
            // The day's header, made smaller when it is wider than its column, and cut at the column's edge
            String header = interpreter != null ? interpreter.interpretDate(day) : day.getTime().toString();
            float room = dayWidth() - 8, width = paint.measureText(header);
            if (width > room && width > 0) paint.setTextSize(textSize * room / width);
            canvas.save();
            canvas.clipRect(left, 0, left + dayWidth(), headerHeight());
            canvas.drawText(header, left + 4, textSize * 1.4f, paint);
            canvas.restore();
            for (WeekViewEvent event : events) {
                Calendar start = event.getStartTime();
                if (!event.getStartTime().before(event.getEndTime()) || start.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                        || start.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) continue;
                // Each event takes the whole column width here, so events that overlap in time are
                // drawn over one another. The library's WeekView works out overlapping events and
                // places them side by side in narrower rectangles.
                RectF rect = new RectF(left + columnGap / 2f, Math.max(headerHeight(), yOf(start)), left + dayWidth() - columnGap / 2f, yOf(event.getEndTime()));
                if (rect.bottom <= headerHeight()) continue;
                paint.setColor(event.getColor() != 0 ? event.getColor() : Color.rgb(0x45, 0xC0, 0xC3));
                canvas.drawRect(rect, paint);
                String text = eventText(event);
                if (text != null && rect.width() > 8) {
                    // The title wraps within the event and is cut at its box, in black or white, whichever reads on its colour
                    TextPaint textPaint = new TextPaint(paint);
                    textPaint.setColor(textColorOn(paint.getColor()));
                    textPaint.setTextSize(eventTextSize);
                    float longest = 0;
                    for (String word : text.split(" ")) longest = Math.max(longest, textPaint.measureText(word));
                    if (longest > rect.width() - 8) textPaint.setTextSize(eventTextSize * (rect.width() - 8) / longest);
                    StaticLayout lines = new StaticLayout(text, textPaint, (int) rect.width() - 8, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                    canvas.save();
                    canvas.clipRect(rect);
                    canvas.translate(rect.left + 4, rect.top + 2);
                    lines.draw(canvas);
                    canvas.restore();
                }
                drawn.add(new Object[]{event, rect});
            }
        }
    }

    /** Black or white, whichever stands out more on the colour (seen over the white view where it is see-through). */
    private static int textColorOn(int color) {
        float alpha = Color.alpha(color) / 255f;
        double luminance = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) luminance += weights[i] * Math.pow((alpha * channels[i] + (1 - alpha) * 255) / 255, 2.2);
        return (luminance + 0.05) / 0.05 > 1.05 / (luminance + 0.05) ? Color.BLACK : Color.WHITE;
    }

    /** The text drawn on an event. */
    public String eventText(WeekViewEvent event) { return event.getName(); }

    public double getFirstVisibleHour() { return firstVisibleHour; }

    public int getHeaderTextHeight() { return (int) headerHeight(); }

    private Object[] eventAt(float x, float y) {
        for (int i = drawn.size() - 1; i >= 0; i--) if (((RectF) drawn.get(i)[1]).contains(x, y)) return drawn.get(i);
        return null;
    }

    private Calendar timeAt(float x, float y) {
        if (x < timeColumnWidth() || y < headerHeight()) return null;
        Calendar time = getFirstVisibleDay();
        time.add(Calendar.DATE, (int) ((x - timeColumnWidth()) / dayWidth()));
        double hours = firstVisibleHour + (y - headerHeight()) / hourHeight();
        time.set(Calendar.HOUR_OF_DAY, (int) hours);
        time.set(Calendar.MINUTE, (int) ((hours - (int) hours) * 60));
        return time;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
