package com.sytetro.plugin.commons;

import com.sytetro.commons.MessageResource;
import com.sytetro.commons.WMRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.helpers.MessageFormatter;

/**
 * Prompts and messages for the person at the terminal. Patterns use {} placeholders.
 */
public class LogUtil {

    private LogUtil() {
    }

    /**
     * Shows the prompt and reads one line of the standard input, no more, so answers can be piped.
     */
    public static String userStdin(String prompt) {
        System.out.print(prompt);
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int read = System.in.read();
            if (read < 0) {
                throw new WMRuntimeException(MessageResource.create("No more input to answer the prompt"));
            }
            while (read >= 0 && read != '\n') {
                if (read != '\r') {
                    line.write(read);
                }
                read = System.in.read();
            }
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
        return line.toString();
    }

    public static void userStdout(String pattern, Object... args) {
        System.out.println(MessageFormatter.arrayFormat(pattern, args).getMessage());
    }

    public static void userStdoutWarn(String pattern, Object... args) {
        userStdout("[WARNING] " + pattern, args);
    }

    public static void userStdoutError(String message) {
        System.out.println("[ERROR] " + message);
    }
}
