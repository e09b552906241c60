/*
 * Static helpers around the io abstractions. They map a Resource back to its java.io.File, create
 * temporary folders and files in the system temp directory, and read a stream as UTF-8 text. They
 * also delete or close things, only logging a failure. Checked IOExceptions become
 * WMRuntimeException, except in the two silent helpers.
 */
package com.sytetro.commons.util;

import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.io.Resource;
import com.sytetro.commons.io.local.LocalFile;
import com.sytetro.commons.io.local.LocalFolder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMIOUtils {

    private static final Logger logger = LoggerFactory.getLogger(WMIOUtils.class);

    private WMIOUtils() {
    }

    /**
     * Only LocalFolder and LocalFile are mapped; any other Resource makes the cast throw
     * ClassCastException.
     */
    public static java.io.File getJavaIOFile(Resource resource) {
        if (resource instanceof LocalFolder) {
            return ((LocalFolder) resource).getLocalFile();
        }
        return ((LocalFile) resource).getLocalFile();
    }

    public static Folder createTempFolder() {
        try {
            // Each call makes a new, uniquely named directory with the prefix wm.
            return new LocalFolder(Files.createTempDirectory("wm").toFile());
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    /**
     * A new folder of the given name, in a temporary folder of its own.
     */
    public static Folder createTempFolder(String name) {
        // The named folder sits one level below a unique temporary folder, so two calls with the
        // same name never share a path.
        Folder folder = createTempFolder().getFolder(name);
        folder.createIfMissing();
        return folder;
    }

    public static com.sytetro.commons.io.File createTempFile(String prefix, String suffix) {
        try {
            // The empty file is created now, so its name is taken before the caller writes to it.
            return new LocalFile(Files.createTempFile(prefix, suffix).toFile());
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    public static String toString(InputStream inputStream) {
        try {
            // Reads to the end of the stream without closing it; the caller keeps ownership.
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    /**
     * A null resource is ignored, and any RuntimeException from delete, such as
     * WMRuntimeException, is logged as a warning and swallowed, so the caller goes on.
     */
    public static void deleteResourceSilently(Resource resource) {
        try {
            if (resource != null) {
                resource.delete();
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to delete {}", resource, e);
        }
    }

    /**
     * A null closeable is ignored and an IOException from close is logged, but a RuntimeException
     * from close still propagates.
     */
    public static void closeSilently(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            logger.warn("Failed to close {}", closeable, e);
        }
    }
}
