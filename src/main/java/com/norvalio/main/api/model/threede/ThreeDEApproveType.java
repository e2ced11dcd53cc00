/*
 * Approval states, stored by ordinal in ThreeDEApproval, so constant order is persisted.
 */
package com.norvalio.main.api.model.threede;

public enum ThreeDEApproveType {

    WAITING,
    APPROVED,
    DECLINE,
    ;
}
