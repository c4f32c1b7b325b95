/*
 * One static flag for the whole process, false at process start.
 */
package app.core.time.zone;

/**
 * Whether the time zone provider and receiver are already set up in this process.
 */
public class ZoneInfoState
{
    public static boolean initialized = false;
}
