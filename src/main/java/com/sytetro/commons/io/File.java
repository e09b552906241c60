/*
 * A file resource that can be created on demand and is read or written through its Content.
 */
package com.sytetro.commons.io;

public interface File extends Resource {

    void createIfMissing();

    Content getContent();
}
