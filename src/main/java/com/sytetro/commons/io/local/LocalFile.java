/*
 * Backs the File and Content interfaces with a java.io.File on local disk. Each getContent call
 * returns a new Content whose methods open streams on the same path, so reads and writes go
 * straight to disk with nothing cached. I/O failures surface as WMRuntimeException.
 */
package com.sytetro.commons.io.local;

import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.Content;
import com.sytetro.commons.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LocalFile implements File {

    private final java.io.File localFile;

    public LocalFile(java.io.File localFile) {
        this.localFile = localFile;
    }

    public java.io.File getLocalFile() {
        return localFile;
    }

    @Override
    public void createIfMissing() {
        try {
            // Parent folders are made first because createNewFile fails when they are missing;
            // createNewFile leaves an existing file untouched.
            localFile.getParentFile().mkdirs();
            localFile.createNewFile();
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    @Override
    public void delete() {
        localFile.delete();
    }

    @Override
    public Content getContent() {
        return new Content() {
            @Override
            public void write(InputStream inputStream) {
                // The try closes the caller's stream even on failure, as Content.write promises,
                // and REPLACE_EXISTING lets the copy overwrite an existing file.
                try (InputStream in = inputStream) {
                    Files.copy(in, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new WMRuntimeException(e);
                }
            }

            @Override
            public InputStream asInputStream() {
                try {
                    // The caller owns the returned stream and must close it.
                    return Files.newInputStream(localFile.toPath());
                } catch (IOException e) {
                    throw new WMRuntimeException(e);
                }
            }

            @Override
            public Writer asWriter() {
                try {
                    // Writes UTF-8 and truncates the file on open, so whatever is written replaces
                    // all of the old content.
                    return Files.newBufferedWriter(localFile.toPath(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new WMRuntimeException(e);
                }
            }
        };
    }
}
