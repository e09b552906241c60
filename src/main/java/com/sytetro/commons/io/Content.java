package com.sytetro.commons.io;

import java.io.InputStream;
import java.io.Writer;

/**
 * The bytes of a {@link File}.
 */
public interface Content {

    /**
     * Replaces the content with all of the stream, closing it.
     */
    void write(InputStream inputStream);

    InputStream asInputStream();

    Writer asWriter();
}
