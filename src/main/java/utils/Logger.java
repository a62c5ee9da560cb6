/*
 * Prints each logged message to standard output while the constant logging flag is true.
 */
package utils;

public class Logger
{
    public final static boolean logging = true;

    public static void log(String s)
    {
        if (logging)
            System.out.println(s);
    }
}
