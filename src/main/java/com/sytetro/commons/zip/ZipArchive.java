/*
 * Extracts a zip stream into a local folder, writing each entry under the folder by its entry name
 * and making parent folders as needed. The stream is read to its last entry but not closed, so the
 * caller keeps it. IOExceptions become WMRuntimeException.
 */
package com.sytetro.commons.zip;

import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.util.WMIOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchive {

    private ZipArchive() {
    }

    public static void unpack(InputStream inputStream, Folder folder) {
        File root = WMIOUtils.getJavaIOFile(folder);
        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    // Files.copy reads only the current entry's bytes, and it fails when the
                    // target file already exists, since no REPLACE_EXISTING option is given.
                    Files.copy(zipInputStream, target.toPath());
                }
            }
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }
}
