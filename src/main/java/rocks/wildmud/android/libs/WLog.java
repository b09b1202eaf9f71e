/*
 * Writes one line to Android's log under the tag WLog, built from the given text, the calling
 * class, method and line number, and the current date and time. The public write overloads convert
 * numbers to text and pass a fixed stack depth to one private writer, which reads that frame from
 * a fresh stack trace and chooses the log priority from the level. Calls without a level log at
 * the Error level.
 */
package rocks.wildmud.android.libs;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WLog {
    /**
     * Levels match the switch cases in the private writer; values outside 0 to 4 produce no
     * output.
     */
    public static final int Verbose = 0;
    public static final int Debug = 1;
    public static final int Info = 2;
    public static final int Warning = 3;
    public static final int Error = 4;

    /**
     * Frame 0 is the private writer, frame 1 the public overload, frame 2 the code that called the
     * overload.
     */
    private static final int DEFAULT_STACK = 2;
    private static final String SEPARATOR = " | ";

    private static final int DEFAULT_LEVEL = WLog.Error;
    private static final int DEFAULT_WRITE_LEVEL = WLog.Debug;
    private static final String TAG_NAME = WLog.class.getSimpleName();

    // Write

    public static void write(int value) {
        WLog.write(Integer.toString(value), DEFAULT_LEVEL, DEFAULT_STACK);
    }

    public static void write(int value, int level) {
        WLog.write(Integer.toString(value), level, DEFAULT_STACK);
    }

    public static void write(String string) {
        WLog.write(string, DEFAULT_LEVEL, DEFAULT_STACK);
    }

    public static void write(String string, int level) {
        WLog.write(string, level, DEFAULT_STACK);
    }

    public static void write(float value) {
        WLog.write(Float.toString(value), DEFAULT_LEVEL, DEFAULT_STACK);
    }

    public static void write(float value, int level) {
        WLog.write(Float.toString(value), level, DEFAULT_STACK);
    }

    public static void write(double value){
        WLog.write(Double.toString(value), DEFAULT_LEVEL, DEFAULT_STACK);
    }

    public static void write(double value, int level){
        WLog.write(Double.toString(value), level, DEFAULT_STACK);
    }

    // Handle

    private static void write(String string, int level, int stack) {
        // Negative levels are dropped before any stack trace is built.
        if (level < 0) {
            return;
        }

        StringBuffer finalValue = new StringBuffer();

        // The trace is taken here, so its frames count from this method, which the fixed depth
        // relies on.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        // Guards the index below when the trace is too short.
        if (elements.length <= stack) {
            Log.e(TAG_NAME, "Out of range");
            return;
        }

        StackTraceElement element = elements[stack];

        // Output reads "text | class | method | line : N | yyyy/MM/dd HH:mm:ss".
        finalValue.append(string);

        finalValue.append(SEPARATOR);
        finalValue.append(element.getClassName());

        finalValue.append(SEPARATOR);
        finalValue.append(element.getMethodName());

        finalValue.append(" | line : ");
        finalValue.append(element.getLineNumber());

        // A new formatter on each call, so no formatter is shared across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
        String dateString = dateFormat.format(new Date());
        finalValue.append(SEPARATOR);
        finalValue.append(dateString);

        // Levels above Error match no case, so the built line is discarded.
        switch (level) {
            case Verbose:
                Log.v(TAG_NAME, finalValue.toString());
                break;

            case Debug:
                Log.d(TAG_NAME, finalValue.toString());
                break;

            case Info:
                Log.i(TAG_NAME, finalValue.toString());
                break;

            case Warning:
                Log.w(TAG_NAME, finalValue.toString());
                break;

            case Error:
                Log.e(TAG_NAME, finalValue.toString());
                break;
        }
    }
}
