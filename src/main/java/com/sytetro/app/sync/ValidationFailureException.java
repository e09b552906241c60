/*
 * An unchecked exception whose message is a MessageResource's text, resolved once at construction.
 */
package com.sytetro.app.sync;

import com.sytetro.commons.MessageResource;

public class ValidationFailureException extends RuntimeException {

    public ValidationFailureException(MessageResource messageResource) {
        super(messageResource.getMessage());
    }
}
