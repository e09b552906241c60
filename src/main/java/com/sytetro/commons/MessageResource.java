package com.sytetro.commons;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message of the plugin's bundle, named by its key. A key the bundle lacks stands as its own text.
 */
public class MessageResource {

    private static final String BUNDLE_NAME = "com.sytetro.commons.messages";

    private final String key;

    private MessageResource(String key) {
        this.key = key;
    }

    public static MessageResource create(String key) {
        return new MessageResource(key);
    }

    public String getMessage(Object... args) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ROOT, MessageResource.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            pattern = key;
        }
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
