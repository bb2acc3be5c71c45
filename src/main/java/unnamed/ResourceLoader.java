/*
 * Loads string tables from bundled resources, either as a count-prefixed sequence of UTF strings
 * or as newline-separated lines of language text. On failure it prints the stack trace and returns
 * null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ResourceLoader {

    public final String[] loadStringArray(String res) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(res));
            System.out.println("resFileName == " + res);
            // The leading short sizes the array, and strings are then read until end of file.
            // Fewer strings leave trailing nulls, while more make the array store throw, which
            // ends in a null result. A missing resource fails at this read as well.
            short size = dis.readShort();
            String[] value = new String[size];
            int pos = 0;
            for (;;) {
                try {
                    value[pos++] = dis.readUTF();
                } catch (EOFException e) {
                    break;
                }
            }
            dis.close();
            return value;
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * Collects bytes up to a newline (10) or the end of the stream, one char per byte, so
     * multi-byte characters are not decoded and a carriage return is kept. An empty line and the
     * end of the stream both give null.
     */
    private static String readLine(DataInputStream dis) throws IOException {
        String data;
        StringBuffer sb = new StringBuffer();
        int read = dis.read();
        while (read != -1 && read != 10) {
            sb.append((char) read);
            read = dis.read();
        }
        if (sb.length() == 0) {
            data = null;
        }
        else {
            data = new String(sb.toString());
        }
        return data;
    }

    public final String[] loadLanguage(String res) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(res));
            System.out.println("LangFileName == " + res);

            int pos = 0;

            String[] value = new String[156];
            // reads until the array is full
            do {
                try {
                    // readLine returns null at end of stream instead of throwing, so nulls fill
                    // the remaining slots until storing at index 156 throws and ends the loop.
                    // Blank lines still take a slot, keeping entries aligned with line numbers,
                    // and lines past 156 are ignored.
                    value[pos++] = readLine(dis);
                } catch (Exception e) {
                    break;
                }
            } while (true);

            dis.close();
            return value;
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return null;

    }

}
