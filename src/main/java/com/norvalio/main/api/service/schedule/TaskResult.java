/*
 * Immutable success flag and message, with getters and an all-fields constructor generated by
 * Lombok.
 */
package com.norvalio.main.api.service.schedule;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of one Task.run().
 */
@Getter
@AllArgsConstructor
public class TaskResult {
    private final boolean success;
    private final String message;
}
