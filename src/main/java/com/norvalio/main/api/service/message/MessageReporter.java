/*
 * Marker interface with no methods, so implementing it requires nothing.
 */
package com.norvalio.main.api.service.message;

public interface MessageReporter {
}
