/*
 * Converts between comma-separated integer lists with inclusive ranges, such as "1-3, 7, 0x10",
 * and lists of integers. parseString expands items into values, and asRangedList sorts values and
 * folds consecutive runs back into ranges; the methods share no state.
 */
package com.belbelio.streamline.utility.text;

import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class IntegerRange
{
    private static final String EMPTY = "";

    private static final String COMMA = ",";
    private static final String DASH = "-";

    /**
     * Null or blank input gives an empty list. A plain Exception is thrown for a leading or
     * trailing dash or comma, an empty item such as in "1,,2", a reversed range, or an item with
     * two dashes. Bad numbers throw NumberFormatException.
     */
    public static List<@NonNull Integer> parseString(@Nullable String string) throws Exception
    {
      List<@NonNull Integer> result = new ArrayList<>();
      if (string != null) {
        String s = NullChecking.neverNull(string.trim());
        if (s.equals(EMPTY)) {
          return result;
        } else if (s.startsWith(DASH) || s.startsWith(COMMA)) {
          throw new Exception();
        } else if (s.endsWith(DASH) || s.endsWith(COMMA)) {
          throw new Exception();
        } else {
          String[] ranges = s.split("\\s*,\\s*");
          for (String range : ranges) {
            range = range.trim();
            if (range.equals(EMPTY)) {
              throw new Exception();
            } else if (range.contains(DASH)) {
              String[] startstop = range.split("\\s*-\\s*");
              if (startstop.length == 2) {
                Integer start = parseUnsignedDecimalOrHex(startstop[0]);
                Integer end = parseUnsignedDecimalOrHex(startstop[1]);
                if (end >= start) {
                  for (int value = start; value <= end; value++)
                    result.add(NullChecking.neverNull(Integer.valueOf(value)));
                } else {
                  throw new Exception();
                }
              } else {
                throw new Exception();
              }
            } else {
              result.add(parseUnsignedDecimalOrHex(range));
            }
          }
        }
      }
      // Duplicates are dropped keeping first occurrences, so "3, 1-3, 0x5" yields [3, 1, 2, 5].
      return result.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Only a lowercase "0x" prefix selects base 16; anything else is parsed as unsigned decimal.
     */
    private static @NonNull Integer parseUnsignedDecimalOrHex(String string)
    {
      if (string.startsWith("0x")) {
        return NullChecking.neverNull(Integer.valueOf(Integer.parseUnsignedInt(string.replace("0x", ""), 16)));
      } else {
        return NullChecking.neverNull(Integer.valueOf(Integer.parseUnsignedInt(string)));
      }
    }

    /**
     * A null or empty list gives "". Radix 16 prints bounds as "0x" plus lowercase hex, and any
     * other radix prints decimal.
     */
    public static @NonNull String asRangedList(List<@NonNull Integer> values, int radix)
    {
      if (values != null && values.size() > 0) {
        values = values.stream().sorted().collect(Collectors.toList());
        class Range {
          public Integer from;
          public Integer to;

          @Override
          public String toString()
          {
            String fromS = radix == 16 ? "0x" + Integer.toHexString(from.intValue()) : Integer.toString(from.intValue());
            String toS = radix == 16 ? "0x" + Integer.toHexString(to.intValue()) : Integer.toString(to.intValue());
            // A two-value run is printed as two items, so {4, 5} gives "4, 5" while {4, 5, 6}
            // gives "4-6".
            if (to == from.intValue() + 1) {
              return String.format("%s, %s", fromS, toS);
            } else if (to > from.intValue()) {
              return String.format("%s-%s", fromS, toS);
            } else {
              return String.format("%s", fromS);
            }
          }
        };
        List<Range> ranges = new ArrayList<>();
        Range currentRange = null;
        currentRange = new Range();
        currentRange.from = values.get(0);
        if (values.size() > 1) {
          currentRange.to = values.get(0);
        } else {
          currentRange.to = values.get(0);
        }
        // A value one above the current run's end extends the run; any other value closes it and
        // opens a new one. Sorted [1, 2, 3, 5, 7, 8] prints "1-3, 5, 7, 8". Duplicates start new
        // runs, so [1, 1, 2] prints "1, 1, 2".
        for (int j = 1; j < values.size(); ++j) {
          Integer i = NullChecking.neverNull(values.get(j));
          if (currentRange.to + 1 == i) {
            currentRange.to = i;
          } else {
            ranges.add(currentRange);
            currentRange = new Range();
            currentRange.from = i;
            currentRange.to = i;
          }
        }
        // The final run is still open after the loop and is added here.
        ranges.add(currentRange);
        List<String> rangesAsString = new ArrayList<>();
        for (Range range : ranges) {
          rangesAsString.add(range.toString());
        }
        return NullChecking.neverNull(String.join(", ", rangesAsString));
      } else {
        return "";
      }
    }
}
