/*
 * Lifecycle states a Reminder carries through getStatus and setStatus.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

public enum Status {
    PENDING,
    DISMISSED,
    COMPLETE,
    HIDDEN
}
