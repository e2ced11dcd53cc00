/*
 * Approval states; both charge entities store these by ordinal, so order matters.
 */
package com.norvalio.main.api.model.billing.account;

public enum ApproveType {
    WAITING, APPROVED, DECLINE
}
