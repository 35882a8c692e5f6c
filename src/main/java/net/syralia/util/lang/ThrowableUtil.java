package net.syralia.util.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utilities for throwables.
 */
public class ThrowableUtil
{
  /**
   * Return the stack trace of the given throwable as text, as printStackTrace writes it.
   */
  public static String getStackTrace (Throwable t)
  {
    StringWriter sw = new StringWriter();
    // The text also holds the chains of causes and suppressed throwables.
    t.printStackTrace(new PrintWriter(sw, true));
    return sw.toString();
  }
}
