package com.sytetro.commons.io;

/**
 * A file or a folder.
 */
public interface Resource {

    /**
     * Deletes the resource; a folder goes with all that it holds.
     */
    void delete();
}
