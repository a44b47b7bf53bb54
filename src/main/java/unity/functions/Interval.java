/*
 * Represents an SQL-style interval, either a count or a compound string such as '1 12:30', paired
 * with a unit code, and shifts dates by it. The value is either fixed at construction or read from
 * valueExpr each time evaluate runs on a tuple. add uses whatever value was stored last, so
 * evaluate must run before add when the interval wraps an expression. add splits compound strings
 * into numbers and applies them to a GregorianCalendar, from the smallest unit to the largest,
 * passing any sub-second part to addMicroSecond. The static helpers render unit names, build an
 * HOUR interval from raw text, and pad hour or minute literals into time strings.
 */
package unity.functions;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unity.relational.Relation;
import unity.relational.Tuple;

import static unity.query.LQTreeConstants.*;

public class Interval extends Expression {

  private static final long serialVersionUID = 1L;

  private Expression valueExpr;
  /**
   * One of the INTERVAL_ constants from LQTreeConstants. It decides both how add parses value and
   * which Calendar fields add changes. An unknown code leaves the time unchanged in add and gives
   * an empty name from typeName.
   */
  private int intervalType;
  /**
   * Holds either the literal given to the constructor or the result of the latest evaluate call.
   * It is an Integer, or any object whose toString gives the interval text.
   */
  private Object value;

  /**
   * value stays null until evaluate fills it from valueExpr.
   */
  public Interval(Expression valueExpr, int intervalType) {
    this.valueExpr = valueExpr;
    this.intervalType = intervalType;
  }

  /**
   * valueExpr stays null, so evaluate never replaces this fixed value.
   */
  public Interval(Object value, int intervalType) {
    this.value = value;
    this.intervalType = intervalType;
  }

  /**
   * Stores the evaluated value in this object and returns the Interval itself, not the raw value,
   * so each call overwrites the previous tuple's value. An interval made from a value keeps it.
   */
  public Object evaluate(Tuple t) {
    if (valueExpr != null) {
      value = valueExpr.evaluate(t);
    }
    return this;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Returns dt moved forward by the interval when isAdd is true, or backward when it is false. A
   * null dt or a null value gives null, and so does any parse or index error inside the try. The
   * result is a java.sql.Timestamp when dt already was one or when the unit is finer than a day;
   * otherwise it is a java.sql.Date built from the calendar's time.
   */
  public Date add(Date dt, boolean isAdd) {
    if (dt == null) {
      return null;
    }

    if (value == null) {
      return null;
    }

    // The no-argument GregorianCalendar uses the default time zone and locale, so day and hour
    // steps follow local calendar rules.
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(dt);
    boolean outputTimestamp = dt instanceof Timestamp;
    try {
      int val = 0;
      // An Integer is used directly as the count, and only the single-unit branches further down
      // read val.
      if (value instanceof Integer) {
        val = ((Integer)value).intValue();
        if (!isAdd) {
          val *= -1;
        }
      }
      else {
        String st = value.toString();
        // Single-unit types (YEAR through MICROSECOND) hold one integer; the others are compound values
        if (intervalType == INTERVAL_YEAR || intervalType == INTERVAL_QUARTER || intervalType == INTERVAL_MONTH || 
            intervalType == INTERVAL_WEEK || intervalType == INTERVAL_DAY || intervalType == INTERVAL_HOUR || 
            intervalType == INTERVAL_MINUTE || intervalType == INTERVAL_SECOND || intervalType == INTERVAL_MICROSECOND) {
          val = Integer.parseInt(st);
          if (!isAdd) {
            val *= -1;
          }
        }
        else {
          // Compound text is split on space, colon, dash and dot into at most six numbers. A
          // seventh number throws ArrayIndexOutOfBoundsException, which the catch turns into null.
          // Example: DAY_SECOND '2 3:04:05' gives vals 2, 3, 4, 5 with count 4.
          int [] vals = new int[6];
          String curr = "";
          int count = 0;
          boolean nextIsMicroSeconds = false;

          for (int i = 0; i < st.length(); i++) {
            char ch = st.charAt(i);
            if (ch == ' ' || ch == ':' || ch == '-' || ch == '.') {

              if (curr.length() > 0) {
                vals[count++] = Integer.parseInt(curr);
              }

              curr = "";
              if (ch == '.') {
                nextIsMicroSeconds = true;
              }
              // Only a dash at the very start marks a negative interval, and it flips isAdd so
              // that every part is negated below. For example, DAY_HOUR '-1 12' goes back one day
              // and twelve hours. A dash anywhere else, as in YEAR_MONTH '1-6', is just a
              // separator.
              if (ch == '-' && i == 0) {
                isAdd = !isAdd;
              }
            }
            else {
              curr += ch;
            } 
          }

          // The last token after a dot is a fraction of a second. It is right-padded to six digits
          // to give microseconds, so '.5' becomes 500000 and '.000250' stays 250. Only this final
          // token is scaled, and more than six digits are taken as they stand.
          if (curr.length() > 0) {
            if (nextIsMicroSeconds) {
              vals[count++] = Integer.parseInt(curr);

              for (int k = 0; k < 6-curr.length(); k++) {
                vals[count-1] *= 10;
              }
            }
            else {
              vals[count++] = Integer.parseInt(curr);
            }
          }

          // Negating after parsing applies the sign to every part, not just the first one.
          if (!isAdd) {
            for (int i = 0; i < count; i++) {
              vals[i] *= -1;
            }
          }

          // Each compound branch adds the smaller unit before the larger. Calendar.add clamps the
          // day of the month when a shorter month is reached, so the order of the adds can change
          // the resulting day.
          if (intervalType == INTERVAL_YEAR_MONTH) {
            // YEAR_MONTH
            if (count >= 2) {
              calendar.add(Calendar.MONTH, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.YEAR, vals[0]);
            }
          }
          else if (intervalType == INTERVAL_DAY_HOUR) {
            // DAY_HOUR
            outputTimestamp = true;
            if (count >= 2) {
              calendar.add(Calendar.HOUR_OF_DAY, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.DAY_OF_MONTH, vals[0]);
            }
          }
          else if (intervalType == INTERVAL_DAY_MINUTE) {
            // DAY_MINUTE
            outputTimestamp = true;
            if (count >= 3) {
              calendar.add(Calendar.MINUTE, vals[2]);
            }
            if (count >= 2) {
              calendar.add(Calendar.HOUR_OF_DAY, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.DAY_OF_MONTH, vals[0]);
            }
          }
          else if (intervalType == INTERVAL_DAY_SECOND) {
            // days, hours, minutes and seconds
            outputTimestamp = true;
            if (count >= 4) {
              calendar.add(Calendar.SECOND, vals[3]);
            }
            if (count >= 3) {
              calendar.add(Calendar.MINUTE, vals[2]);
            }
            if (count >= 2) {
              calendar.add(Calendar.HOUR_OF_DAY, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.DAY_OF_MONTH, vals[0]);
            }
          }
          else if (intervalType == INTERVAL_DAY_MICROSECOND) {
            // DAY_MICROSECOND
            outputTimestamp = true;
            if (count >= 4) {
              calendar.add(Calendar.SECOND, vals[3]);
            }
            if (count >= 3) {
              calendar.add(Calendar.MINUTE, vals[2]);
            }
            if (count >= 2) {
              calendar.add(Calendar.HOUR_OF_DAY, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.DAY_OF_MONTH, vals[0]);
            }
            // vals[4] holds the microseconds. For example, '1 2:3:4.5' gives count 5 and adds
            // 500000 microseconds. The Timestamp from addMicroSecond is returned at once, skipping
            // the conversion at the end.
            if (count >= 5) {
              return addMicroSecond(calendar, vals[4]);
            }
          }
          else if (intervalType == INTERVAL_HOUR_MINUTE) {
            // HOUR_MINUTE
            outputTimestamp = true;
            if (count >= 2) {
              calendar.add(Calendar.MINUTE, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.HOUR_OF_DAY, vals[0]);
            }
          }
          else if (intervalType == INTERVAL_HOUR_SECOND) {
            // HOUR_SECOND
            outputTimestamp = true;
            if (count >= 3) {
              calendar.add(Calendar.SECOND, vals[2]);
            }
            if (count >= 2) {
              calendar.add(Calendar.MINUTE, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.HOUR_OF_DAY, vals[0]);
            }
          }
          else if (intervalType == INTERVAL_HOUR_MICROSECOND) {
            // HOUR_MICROSECOND
            outputTimestamp = true;
            if (count >= 3) {
              calendar.add(Calendar.SECOND, vals[2]);
            }
            if (count >= 2) {
              calendar.add(Calendar.MINUTE, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.HOUR_OF_DAY, vals[0]);
            }
            if (count >= 4) {
              return addMicroSecond(calendar, vals[3]);
            }
          }
          else if (intervalType == INTERVAL_MINUTE_SECOND) {
            // MINUTE_SECOND
            outputTimestamp = true;
            if (count >= 2) {
              calendar.add(Calendar.SECOND, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.MINUTE, vals[0]);
            }
          }
          else if (intervalType == INTERVAL_MINUTE_MICROSECOND) {
            // MINUTE_MICROSECOND
            outputTimestamp = true;
            if (count >= 2) {
              calendar.add(Calendar.SECOND, vals[1]);
            }
            if (count >= 1) {
              calendar.add(Calendar.MINUTE, vals[0]);
            }
            // vals[2] holds the microseconds for MINUTE_MICROSECOND, as in '1:2.25', which adds
            // 250000.
            if (count >= 3) {
              return addMicroSecond(calendar, vals[2]);
            }
          }
          else if (intervalType == INTERVAL_SECOND_MICROSECOND) {
            // SECOND_MICROSECOND
            outputTimestamp = true;
            if (count >= 1) {
              calendar.add(Calendar.SECOND, vals[0]);
            }
            if (count >= 2) {
              return addMicroSecond(calendar, vals[1]);
            }
          }
        }
      }

      // Single-unit types are applied here. Compound types match none of these tests and fall
      // through to the conversion below. QUARTER counts as three months and WEEK as seven days, so
      // QUARTER 2 adds six months.
      if (intervalType == INTERVAL_YEAR) {
        calendar.add(Calendar.YEAR, val);
      }
      else if (intervalType == INTERVAL_QUARTER) {
        calendar.add(Calendar.MONTH, val*3);
      }
      else if (intervalType == INTERVAL_MONTH) {
        calendar.add(Calendar.MONTH, val);
      }
      else if (intervalType == INTERVAL_WEEK) {
        calendar.add(Calendar.DAY_OF_MONTH, val*7);
      }
      else if (intervalType == INTERVAL_DAY) {
        calendar.add(Calendar.DAY_OF_MONTH, val);
      }
      else if (intervalType == INTERVAL_HOUR) {
        outputTimestamp = true;
        calendar.add(Calendar.HOUR_OF_DAY, val);
      }
      else if (intervalType == INTERVAL_MINUTE) {
        outputTimestamp = true;
        calendar.add(Calendar.MINUTE, val);
      }
      else if (intervalType == INTERVAL_SECOND) {
        outputTimestamp = true;
        calendar.add(Calendar.SECOND, val);
      }
      else if (intervalType == INTERVAL_MICROSECOND) {
        outputTimestamp = true;
        // The Timestamp is returned directly. For example, MICROSECOND 1500000 adds one second
        // plus 500000 microseconds.
        return addMicroSecond(calendar, val);
      }
    }
    catch (Exception e) {
      return null;
    }
    if (outputTimestamp) {
      return new Timestamp(calendar.getTime().getTime());
    }
    return new java.sql.Date(calendar.getTime().getTime());
  }

  /**
   * Adds microSeconds to the calendar's instant with nanosecond precision and returns the result
   * as a Timestamp. Whole seconds that spill out of the fraction are moved onto the calendar, and
   * the remaining fraction replaces the nanos. Example: starting at .200 seconds and subtracting
   * 500000 microseconds gives -300000000 nanos; the borrow turns this into one second back plus
   * 700000000 nanos.
   */
  private Timestamp addMicroSecond(Calendar calendar, int microSeconds) {
    Timestamp ts = new Timestamp(calendar.getTimeInMillis());
    // The existing millisecond fraction is counted in nanos here, so the final setNanos keeps it.
    long nanoSeconds = ts.getNanos();
    // Multiplying by a long keeps a large microsecond count from overflowing int.
    nanoSeconds += (microSeconds * 1000L);

    int wholeSeconds = (int) (nanoSeconds/1000000000);
    nanoSeconds %= 1000000000;
    // Java's % keeps the sign of the dividend, so a negative remainder borrows one second to bring
    // the nanos into 0 to 999999999, the range setNanos accepts.
    if (nanoSeconds < 0) {
      nanoSeconds = 1000000000 + nanoSeconds;
      wholeSeconds--;
    }

    if (wholeSeconds != 0) {
      calendar.add(Calendar.SECOND, wholeSeconds);
      // setTime resets the nanos from the new millisecond value, so setNanos has to come after it.
      ts.setTime(calendar.getTime().getTime());
    }

    ts.setNanos((int) nanoSeconds);
    return ts;
  }

  /**
   * Renders the interval as SQL text. A literal 5 with DAY gives INTERVAL '5' DAY, while an
   * expression is rendered without quotes.
   */
  public String toString(Relation relation) {
    return "INTERVAL " + (valueExpr != null ? valueExpr.toString(relation) : "'" + value + "'") + " " + typeName(intervalType);
  }

  public static String typeName(int intervalType) {
    switch (intervalType) {
    case INTERVAL_YEAR:return "YEAR";
    case INTERVAL_QUARTER:return "QUARTER";
    case INTERVAL_MONTH:return "MONTH";
    case INTERVAL_WEEK:return "WEEK";
    case INTERVAL_DAY:return "DAY";
    case INTERVAL_HOUR:return "HOUR";
    case INTERVAL_MINUTE:return "MINUTE";
    case INTERVAL_SECOND:return "SECOND";
    case INTERVAL_MICROSECOND:return "MICROSECOND";
    case INTERVAL_YEAR_MONTH:return "YEAR_MONTH";
    case INTERVAL_DAY_HOUR:return "DAY_HOUR";
    case INTERVAL_DAY_MINUTE:return "DAY_MINUTE";
    case INTERVAL_DAY_SECOND:return "DAY_SECOND";
    case INTERVAL_DAY_MICROSECOND:return "DAY_MICROSECOND";
    case INTERVAL_HOUR_MINUTE:return "HOUR_MINUTE";
    case INTERVAL_HOUR_SECOND:return "HOUR_SECOND";
    case INTERVAL_HOUR_MICROSECOND:return "HOUR_MICROSECOND";
    case INTERVAL_MINUTE_SECOND:return "MINUTE_SECOND";
    case INTERVAL_MINUTE_MICROSECOND:return "MINUTE_MICROSECOND";
    case INTERVAL_SECOND_MICROSECOND:return "SECOND_MICROSECOND";
    }
    // An unknown code gives an empty name, so toString then ends with a trailing space.
    return "";
  }

  /**
   * Parses raw text only to count its numbers, using the same tokenizing rules as add. No numbers,
   * more than two numbers, or any parse error gives null. One or two numbers give an HOUR interval
   * whose value is the whole original string.
   */
  public static Interval parseInterval(String intervalExprString) {
    try {
      int [] vals = new int[6];
      String curr = "";
      int count = 0;
      boolean nextIsMicroSeconds = false;

      String st = intervalExprString;
      boolean isAdd = true;
      for (int i = 0; i < st.length(); i++) {
        char ch = st.charAt(i);
        if (ch == ' ' || ch == ':' || ch == '-' || ch == '.') {

          if (curr.length() > 0) {
            vals[count++] = Integer.parseInt(curr);
          }

          curr = "";
          if (ch == '.') {
            nextIsMicroSeconds = true;
          }
          if (ch == '-' && i == 0) {
            isAdd = !isAdd;
          }
        }
        else {
          curr += ch;
        } 
      }

      if (curr.length() > 0) {
        if (nextIsMicroSeconds) {
          vals[count++] = Integer.parseInt(curr);

          for (int k = 0; k < 6-curr.length(); k++) {
            vals[count-1] *= 10;
          }
        }
        else {
          vals[count++] = Integer.parseInt(curr);
        }
      }
      // count is the number of numeric tokens, so '10:30' gives 2 and 'x' fails in parseInt.
      if (count == 0) {
        return null;
      }
      else if (count == 1) {
        return new Interval(intervalExprString, INTERVAL_HOUR);
      }
      else if (count == 2) {
        return new Interval(intervalExprString, INTERVAL_HOUR);
      }
    }
    catch (Exception e) {
      return null;
    }
    return null;
  }

  /**
   * Pads a quoted hour or minute value into a full time string. With HOUR, '10' becomes
   * '10:00:00'; with MINUTE, '10:30' becomes '10:30:00'. Any other type returns value unchanged.
   * An empty value with HOUR or MINUTE throws StringIndexOutOfBoundsException at charAt.
   */
  public static String outputTimestamp(String value, int intervalType) {
    int lastCharLoc = value.length()-1;
    String suffix = null;
    if (intervalType == INTERVAL_HOUR) {
      suffix = ":00:00";
    }
    else if (intervalType == INTERVAL_MINUTE) {
      suffix = ":00";
    }

    if (suffix != null) {
      // When the value ends in a quote, the suffix goes just before that closing quote.
      if (value.charAt(lastCharLoc) == '\'') {
        return value.substring(0,lastCharLoc) + suffix + "'";
      }
      else {
        return value + "'" + suffix + "'";
      }
    }
    return value;
  }
}
