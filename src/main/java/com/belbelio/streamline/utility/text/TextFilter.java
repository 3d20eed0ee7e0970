/*
 * Prepares text for a desktop UI: flagging regexes as case-insensitive, quoting an argument array
 * into one command line and splitting a line back into arguments, wrapping text to a pixel width,
 * and choosing labels that fit a width. The command-line methods switch on Platform.isWindows()
 * between quoting and backslash escapes. Wrapping and label fitting measure text through FontInfo
 * or the GC wrapper. No state is kept between calls.
 */
package com.belbelio.streamline.utility.text;

import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.utils.Platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.jdt.annotation.NonNull;

public class TextFilter
{
  /**
   * Space, tab, backslash, double quote and single quote: any of them forces quoting on Windows,
   * and each gets a backslash elsewhere.
   */
  private static final String ESCAPE_SET = " \t\\\"'";

  private static final String ELLIPSIS = "\u2026";

  /**
   * "foo" becomes "(?i)foo"; null, empty text and patterns starting with "(?", including a "(?:"
   * group, are returned unchanged.
   */
  public static final String enableCaseInsensitivityIfNoDirectivesPresent(String regex)
  {
    if (regex != null && !regex.isEmpty() && !regex.startsWith("(?")) {
      regex = "(?i)" + regex;
    }

    return regex;
  }

  /**
   * Arguments are joined by single spaces, and a null array gives "". For example, the argument a
   * b becomes "a b" on Windows and a\ b elsewhere.
   */
  public static String escapeCommandLine(String[] args)
  {
    StringBuilder buffer = new StringBuilder();

    if (args != null) {
      for (String arg : args) {
        if (buffer.length() > 0)
          buffer.append(' ');

        if (Platform.isWindows()) {
          // arguments containing spaces, tabs, backslashes or quotation marks
          // need to be quoted
          boolean needQuoting = false;
          int limit = ESCAPE_SET.length();

          for (int k = 0; k < limit; k++) {
            if (arg.indexOf(ESCAPE_SET.charAt(k)) != -1) {
              needQuoting = true;
              break;
            }
          }
          if (needQuoting) {
            if (arg.indexOf('"') == -1) {
              // no double quotes, quote using double quotes
              buffer.append('"');
              buffer.append(arg);
              buffer.append('"');
            } else if (arg.indexOf('\'') == -1) {
              // no single quotes, quote using single quotes
              buffer.append('\'');
              buffer.append(arg);
              buffer.append('\'');
            } else {
              // arg contains both singe and double quotes,
              // use dobule quote and escape them
              buffer.append('"');
              limit = arg.length();

              for (int k = 0; k < limit; k++) {
                char ch = arg.charAt(k);

                if (ch == '"') {
                  buffer.append("\"'\"'\"");
                } else {
                  buffer.append(ch);
                }
              }
              buffer.append('"');
            }
          } else {
            buffer.append(arg);
          }
        } else {
          // backslash escapes:
          // one of " ' \ space or tab with a backslash
          int limit = arg.length();

          for (int k = 0; k < limit; k++) {
            char ch = arg.charAt(k);

            if (ESCAPE_SET.indexOf(ch) != -1)
              buffer.append('\\');
            buffer.append(ch);
          }
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Outside quotes, spaces and tabs split arguments. Quote marks are removed, and off Windows a
   * backslash makes the next character literal even inside quotes. Adjacent pieces join, so a"b
   * c"d gives the single argument ab cd, while empty quotes add nothing.
   */
  public static String[] extractCommandLine(String text)
  {
    ArrayList<String> args = new ArrayList<String>();
    StringBuilder buffer = new StringBuilder();
    String line = (text != null) ? text.trim() : "";
    int size = line.length();
    boolean inEscape = false;
    boolean inDoubleQuote = false;
    boolean inSingleQuote = false;
    boolean canEscape = !Platform.isWindows();

    for (int i = 0; i < size; i++) {
      char ch = line.charAt(i);

      if (inEscape) {
        inEscape = false;
        buffer.append(ch);
      } else if (canEscape && ch == '\\') {
        inEscape = true;
      } else if (inDoubleQuote) {
        if (ch == '"')
          inDoubleQuote = false;
        else
          buffer.append(ch);
      } else if (inSingleQuote) {
        if (ch == '\'')
          inSingleQuote = false;
        else
          buffer.append(ch);
      } else if (ch == '"') {
        inDoubleQuote = true;
      } else if (ch == '\'') {
        inSingleQuote = true;
      } else if (ch == ' ' || ch == '\t') {
        if (buffer.length() > 0) {
          addArg(args, buffer.toString());
          buffer.setLength(0);
        }
      } else {
        buffer.append(ch);
      }
    }
    // A trailing lone backslash is kept, and an unclosed quote is restored at the front of the
    // last token, so 'abc yields 'abc.
    if (inEscape)
      buffer.append('\\');
    else if (inDoubleQuote)
      buffer.insert(0, '"');
    else if (inSingleQuote)
      buffer.insert(0, '\'');

    if (buffer.length() > 0)
      addArg(args, buffer.toString());
    return args.toArray(new String[0]);
  }

  /**
   * Only the first argument is passed through FilePath.getFullPath with a null first argument and
   * then FilePath.getPathForPlatform; later ones are stored unchanged.
   */
  private static void addArg(ArrayList<String> args, String arg)
  {
    if (args.isEmpty()) {
      String path = FilePath.getFullPath(null, arg);

      args.add(FilePath.getPathForPlatform(path));
    } else {
      args.add(arg);
    }
  }

  /**
   * Null text returns null; widths come from FontInfo for the GC's current font.
   */
  public static final String wrap(String text, int width, GC gc)
  {
    if (text == null) {
      return null;
    } else {
      FontInfo fontInfo = FontInfo.get(gc.getFont());
      StringBuilder all = new StringBuilder();
      StringBuilder line = new StringBuilder();
      // Returning delimiters as tokens lets lines break at blanks and next to backslashes and
      // slashes.
      StringTokenizer tokenizer = new StringTokenizer(text, "\r\n\t \\/", true);

      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();

        if (token.startsWith("\n")) {
          all.append(line.toString());
          all.append('\n');
          line.setLength(0);
        } else if (token.startsWith("\r")) {
          // skip
        } else {
          int stringLength = fontInfo.getWidth(line.toString());
          // A break happens only once the line has content, so a token wider than width still goes
          // alone on its own line. A space that would open the new line is dropped, but a tab is
          // kept.
          if (stringLength != 0 && stringLength + fontInfo.getWidth(token.toString()) > width) {
            all.append(line.toString());
            all.append('\n');
            line.setLength(0);

            if (" ".equals(token))
              token = "";
          }
          line.append(token);
        }
      }
      all.append(line.toString());
      return all.toString();
    }
  }

  /**
   * Names are tried longest first by character count, with ties kept in input order since
   * List.sort is stable, and the first whose drawn width fits is returned. An empty list gives "",
   * a single name is returned unmeasured, and if none fits the shortest is returned.
   */
  public static @NonNull String findLargestFittingLabel(GC gc, @NonNull List<@NonNull String> names, int width)
  {
    String selectedLabel = "";
    if (names.isEmpty()) {
      return selectedLabel;
    }
    if (names.size() == 1) {
      return names.get(0);
    }
    @NonNull
    List<@NonNull String> sortedNames = new ArrayList<>(names);
    sortedNames.sort(Comparator.comparingInt(String::length).reversed());
    for (String label : sortedNames) {
      if (gc.stringExtent(label).x <= width) {
        return label;
      }
    }
    return sortedNames.get(sortedNames.size() - 1);
  }

  public static @NonNull String makeMultilineLabel(GC gc, @NonNull List<@NonNull String> labels, int width)
  {
    if (labels.isEmpty()) {
      return "";
    }
    String maxFittingLabel = findLargestFittingLabel(gc, labels, width);
    StringBuilder builder = new StringBuilder();
    // Labels no longer in characters than the chosen one are kept and longer ones become one
    // ellipsis. With "Alpha" and "Al" where only "Al" fits, the lines are the ellipsis and Al.
    for (String label : labels) {
      if (label.length() <= maxFittingLabel.length())
      {
        builder.append(label);
      } else if (!label.isEmpty()) {
        builder.append(ELLIPSIS);
      }
      builder.append('\n');
    }
    // Drops the last label's newline so no empty line ends the label.
    if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
      builder.setLength(builder.length() - 1);
    }
    return builder.toString();
  }
}
