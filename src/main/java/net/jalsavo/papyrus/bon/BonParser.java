/*
 * Reads a whole stream or reader into one string and hands it to a native method that builds the
 * BonValue tree. The native library must be loaded before the first call, or the JVM throws
 * UnsatisfiedLinkError.
 */
package net.jalsavo.papyrus.bon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BonParser {

    // =========================================================================
    //  PUBLIC METHODS
    // =========================================================================

    static public BonValue parse(InputStream is) throws IOException {
        return parse(new InputStreamReader(is, "UTF-8"));
    }

    static public BonValue parse(InputStreamReader isr) throws IOException {
        BufferedReader br = new BufferedReader(isr);
        StringBuilder buffer = new StringBuilder();

        String line;
        try {
            // readLine strips line endings, so each line gets a single \n back: text ending in
            // \r\n becomes \n, and a last line without an ending gains one.
            while ((line = br.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }
        } finally {
            br.close();
        }

        return BonParser.nativeParseValue(buffer.toString());
    }

    // =========================================================================
    //  NATIVE METHODS
    // =========================================================================

    private static native BonValue nativeParseValue(String string);

}
