/*
 * A bare unchecked exception that carries no message and no cause.
 */
package com.sytetro.commons;

public class AccessDeniedException extends RuntimeException {
}
