/*
 * Holds per-year Mid-Autumn festival dates read once from a bundled text resource, answers date
 * checks against them, and converts an in-game day time to a night index.
 */
package com.soldarel.content.jaderabbit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public final class MidAutumnCalendar {
  /**
   * Loaded during class initialisation, so a missing or malformed resource makes the first use of
   * the class fail.
   */
  private static final Map<Integer,LocalDate> DATES=loadDates();

  private static Map<Integer,LocalDate> loadDates() {
    Map<Integer,LocalDate> loaded=new HashMap<>();
    try(InputStream input=MidAutumnCalendar.class.getResourceAsStream("/assets/soldarel/calendar/mid_autumn_dates.txt")) {
      if(input==null) throw new IllegalStateException("Missing Mid-Autumn calendar");
      try(BufferedReader reader=new BufferedReader(new InputStreamReader(input,StandardCharsets.UTF_8))) {
        // Blank and #-prefixed lines are skipped; each other line must be an ISO yyyy-MM-dd date,
        // and a later date for the same year replaces an earlier one.
        reader.lines().filter(line->!line.isBlank()&&!line.startsWith("#")).forEach(line->{LocalDate date=LocalDate.parse(line);loaded.put(date.getYear(),date);});
      }
    } catch(IOException exception) {
      throw new IllegalStateException("Invalid Mid-Autumn calendar",exception);
    }
    return Map.copyOf(loaded);
  }

  /**
   * Returns null for a year not listed, and then isFestival and canRelease both return false.
   */
  public static LocalDate festival(int year){return DATES.get(year);}
  public static boolean isFestival(LocalDate date){return date.equals(festival(date.getYear()));}
  public static boolean canRelease(LocalDate date){LocalDate festival=festival(date.getYear());return festival!=null&&date.isBefore(festival);}
  /**
   * Counts 24000-tick days with night starting at tick 12000: 30000 gives 1 and 36000 gives 2;
   * floor arithmetic keeps negative times consistent.
   */
  public static long nextNight(long dayTime){return Math.floorDiv(dayTime,24000L)+(Math.floorMod(dayTime,24000L)>=12000?1:0);}
  private MidAutumnCalendar(){}
}
