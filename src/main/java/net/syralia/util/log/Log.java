package net.syralia.util.log;

/**
 * Simple logger writing one line a message to standard error.
 */
public class Log
{
  /**
   * Log a message.
   *
   * @param source the object logging the message, or null.
   * @param message the message.
   * @param level the severity level of the message.
   * @param mask the category mask of the message.
   */
  public static void log (Object source, String message, int level, int mask)
  {
    // A null source drops the prefix. Level and mask are only printed and never filter a message.
    System.err.println("[level " + level + ", mask " + mask + "] "
                       + (source != null ? source + ": " : "") + message);
  }
}
