/*
 * Keeps the workspace settings as a java.util.Properties file under .git/wm in the project folder.
 * It also builds the server's project URLs by substituting baseUrl and projectId from those
 * settings into a fixed path. Each call reloads the file from disk, so a later call sees what an
 * earlier one saved, with no cached state. getCountingInputStream stands apart: it wraps a
 * download stream and prints its progress to the terminal.
 */
package com.sytetro.plugin.commons;

import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.File;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.util.WMIOUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * The workspace settings, kept in one properties file in .git/wm, and the Studio URLs built from them.
 */
public class StudioClientUtil {

    private static final String CONFIG_FILE = "config.properties";

    private StudioClientUtil() {
    }

    /**
     * The workspace settings, or null when the workspace was never initialized.
     */
    public static Properties getConfigProperties(Folder projectFolder) {
        File configFile = getConfigFile(projectFolder);
        // A missing file gives null rather than empty properties; updateConfigProperties and
        // getAuthType treat null as having no settings.
        if (!WMIOUtils.getJavaIOFile(configFile).isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream inputStream = configFile.getContent().asInputStream()) {
            properties.load(inputStream);
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
        return properties;
    }

    public static void setConfigProperties(Folder projectFolder, Properties properties) {
        File configFile = getConfigFile(projectFolder);
        // Creates .git/wm and the file if needed; the writer then truncates it, so the file holds
        // exactly these properties under a comment and timestamp header written by
        // Properties.store.
        configFile.createIfMissing();
        try (Writer writer = configFile.getContent().asWriter()) {
            properties.store(writer, "Workspace sync settings");
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    /**
     * Writes the given settings over the saved ones, keeping those that it doesn't name.
     */
    public static void updateConfigProperties(Folder projectFolder, Properties properties) {
        Properties saved = getConfigProperties(projectFolder);
        // Given keys override saved ones: saved baseUrl=a and projectId=p, updated with
        // projectId=q, are stored as baseUrl=a and projectId=q.
        Properties updated = saved == null ? new Properties() : saved;
        updated.putAll(properties);
        setConfigProperties(projectFolder, updated);
    }

    public static String getAuthType(Folder projectFolder) {
        Properties properties = getConfigProperties(projectFolder);
        // Null when the workspace has no settings, as well as when the key is absent.
        return properties == null ? null : properties.getProperty("authType");
    }

    public static String getPullUrl(Folder projectFolder) {
        return getProjectUrl(projectFolder, "vcs/pull");
    }

    public static String getPushUrl(Folder projectFolder) {
        return getProjectUrl(projectFolder, "vcs/push");
    }

    public static String getVcsRepoStatus(Folder projectFolder) {
        return getProjectUrl(projectFolder, "vcs/status");
    }

    /**
     * Shows the download's progress as the stream is read; the length is -1 when unknown.
     */
    public static InputStream getCountingInputStream(InputStream inputStream, long length) {
        return new FilterInputStream(inputStream) {
            // Bytes read so far.
            private long count;
            // The value of count when the last progress line was printed.
            private long shown;

            @Override
            public int read() throws IOException {
                int read = super.read();
                // A single-byte read counts as one byte, or as the end of the stream when it
                // returns -1.
                count(read < 0 ? -1 : 1);
                return read;
            }

            @Override
            public int read(byte[] buffer, int offset, int size) throws IOException {
                int read = super.read(buffer, offset, size);
                // A bulk read of zero bytes adds nothing and is not taken as the end of the
                // stream.
                count(read);
                return read;
            }

            private void count(int read) {
                if (read > 0) {
                    count += read;
                }
                // Shown at each tenth of a known length, at each megabyte otherwise, and at the end.
                long step = length > 0 ? Math.max(1, length / 10) : 1024 * 1024;
                // With length 1000 the step is 100, so reads reaching 100 and 200 print 10% and
                // 20%; one read of 250 bytes prints 25%. The end of the stream prints only if
                // count moved since the last line.
                if ((read < 0 && count != shown) || count - shown >= step) {
                    shown = count;
                    if (length > 0) {
                        // 100 * count is computed as a long before dividing, so the percentage
                        // truncates: 999 of 1000 bytes shows 99.
                        LogUtil.userStdout("Downloaded {}%", 100 * count / length);
                    } else {
                        LogUtil.userStdout("Downloaded {} bytes", count);
                    }
                }
            }
        };
    }

    private static File getConfigFile(Folder projectFolder) {
        // The settings live inside .git, so they stay out of the working tree and out of commits.
        return projectFolder.getFolder(".git").getFolder("wm").getFile(CONFIG_FILE);
    }

    private static String getProjectUrl(Folder projectFolder, String path) {
        // With base URL B and projectId p1, the path vcs/pull gives
        // B/studio/services/projects/p1/vcs/pull; a key missing from the settings leaves its
        // ${...} text in place.
        return StrSubstitutor.replace("${baseUrl}/studio/services/projects/${projectId}/" + path, getConfigProperties(projectFolder));
    }
}
