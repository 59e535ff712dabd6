/*
 * Small stream helpers: readFile reads a raw resource line by line into text and closes the reader
 * through closeSilent, which ignores errors from close.
 */
package com.talnemex.app.shared;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class IOHelper {

    /** Close resource without exception, null values are skipped */
    public static void closeSilent(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static CharSequence readFile(Context ctx, int resId) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(resId)));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a '\n' whatever its original ending, so "\r\n" becomes "\n" and
                // a file with no final newline gains one.
                sb.append(line).append('\n');
            }
            return sb;
        } catch (IOException e) {
            // A read failure returns an empty string, which callers cannot tell apart from an
            // empty file.
            return "";
        } finally {
            closeSilent(reader);
        }
    }

}
