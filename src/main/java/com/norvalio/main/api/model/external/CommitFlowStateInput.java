/*
 * Carries the five values a caller supplies to commit a flow state: a flow id, a user id, a
 * message, an Events value and a free-form extra string. It is a plain mutable holder with no
 * checks, so any field may be null.
 */
package com.norvalio.main.api.model.external;

import com.norvalio.main.api.model.external.flow.Events;

public class CommitFlowStateInput {

	private String flowId;

	private String userId;

	private String message;

	private Events event;

	private String extra;

	public String getFlowId() {
		return flowId;
	}

	public String getUserId() {
		return userId;
	}

	public String getMessage() {
		return message;
	}

	public Events getEvent() {
		return event;
	}

	public String getExtra() {
		return extra;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setEvent(Events event) {
		this.event = event;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Arguments follow the field order, and the three leading Strings are easy to swap without any
	 * compile error.
	 */
	public CommitFlowStateInput(String flowId, String userId, String message, Events event, String extra) {
		this.flowId = flowId;
		this.userId = userId;
		this.message = message;
		this.event = event;
		this.extra = extra;
	}

	/**
	 * Leaves every field null until the setters are called.
	 */
	public CommitFlowStateInput() {
	}

}
