/*
 * Backs the Folder interface with a local directory. getFolder and getFile only build objects for
 * paths under this one and touch no disk, so a child may not exist until createIfMissing is
 * called. delete and copyContentsTo walk the whole tree with java.nio.file. I/O failures in these
 * walks surface as WMRuntimeException.
 */
package com.sytetro.commons.io.local;

import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.File;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.io.Resource;
import com.sytetro.commons.util.WMIOUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class LocalFolder implements Folder {

    private final java.io.File localFile;

    public LocalFolder(java.io.File localFile) {
        this.localFile = localFile;
    }

    public LocalFolder(String path) {
        this(new java.io.File(path));
    }

    public java.io.File getLocalFile() {
        return localFile;
    }

    @Override
    public Folder getFolder(String name) {
        return new LocalFolder(new java.io.File(localFile, name));
    }

    @Override
    public File getFile(String name) {
        return new LocalFile(new java.io.File(localFile, name));
    }

    @Override
    public boolean exists() {
        // A regular file at this path counts as absent.
        return localFile.isDirectory();
    }

    @Override
    public void createIfMissing() {
        localFile.mkdirs();
    }

    @Override
    public void delete() {
        // A missing folder is a no-op, since Files.walk throws on a path that does not exist.
        if (!localFile.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(localFile.toPath())) {
            // Reverse path order puts each entry before its parent, for example /w/a/b.txt, then
            // /w/a, then /w, so every directory is already empty when it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    @Override
    public void copyContentsTo(Folder folder) {
        Path source = localFile.toPath();
        // The target must be a local resource, because getJavaIOFile casts it.
        Path target = WMIOUtils.getJavaIOFile(folder).toPath();
        // Files.walk yields the source folder first and each directory before its contents, so
        // parent folders exist before files are copied into them.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    // Files already in the target are overwritten, keeping the source's attributes
                    // such as timestamps, and files found only in the target are left alone.
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    @Override
    public List<Resource> find() {
        List<Resource> resources = new ArrayList<>();
        // listFiles gives null when the path is not a directory or cannot be read, and that case
        // yields an empty list.
        java.io.File[] children = localFile.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                // Each child is classified once, when it is listed.
                resources.add(child.isDirectory() ? new LocalFolder(child) : new LocalFile(child));
            }
        }
        return resources;
    }
}
