/*
 * Computes how many milliseconds remain until the next time the clock reads a given time of day.
 * That time is today's if it is still ahead, otherwise tomorrow's.
 */
package com.renlelin.livestb.launcher.process;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class WorkerDelay {
    private final String scheduleTime;

    /**
     * scheduleTime must be in HH:mm:ss form. getTime adds it to a dd-MM-yyyy date and parses the
     * result, so any other form makes the parse throw DateTimeParseException.
     */
    public WorkerDelay(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public final long getTime() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        // Builds today's deadline by formatting the current date and adding scheduleTime. For
        // example, "03:00:00" becomes 03:00 on the current day.
        LocalDateTime deadline = LocalDateTime.parse(now.format(formatter) + " " + this.scheduleTime, timeFormat);
        System.out.println("==================");
        System.out.println(now);
        System.out.println(deadline);
        // If the deadline has passed, it moves to the same time tomorrow. Example: at 14:00 with
        // "03:00:00", today's 03:00 is earlier, so the deadline becomes tomorrow at 03:00. getTime
        // then returns about 13 hours, which is 46,800,000 ms. If now equals the deadline exactly,
        // isAfter is false and the deadline stays today.
        if (now.isAfter(deadline)) {
            now = now.plusDays(1L);
            deadline = LocalDateTime.parse(now.format(formatter) + " " + this.scheduleTime, timeFormat);
        }

        System.out.println("-----------------");
        System.out.println(now);
        System.out.println(deadline);
        // The deadline is turned into epoch milliseconds in the system default time zone, then a
        // fresh System.currentTimeMillis() is subtracted, giving the delay in milliseconds.
        return Date.from(
            deadline
                .atZone(ZoneId.systemDefault())
                .toInstant()
        ).getTime() - System.currentTimeMillis();
    }
}
