/*
 * Stored by name in ExternalOrderIssue.handType, so renaming a constant breaks saved rows.
 */
package com.norvalio.main.api.model.external;

public enum ExternalOrderIssueType {

	NEW, PROCESSING, CLOSE, REFUSE;

}
