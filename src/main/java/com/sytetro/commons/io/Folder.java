package com.sytetro.commons.io;

import java.util.List;

public interface Folder extends Resource {

    Folder getFolder(String name);

    File getFile(String name);

    boolean exists();

    void createIfMissing();

    /**
     * Copies the whole tree under this folder into the given folder.
     */
    void copyContentsTo(Folder folder);

    /**
     * The files and folders directly in this folder.
     */
    List<Resource> find();
}
