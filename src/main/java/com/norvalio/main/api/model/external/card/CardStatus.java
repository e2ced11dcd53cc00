/*
 * The four statuses a Card can hold; Card persists them by name.
 */
package com.norvalio.main.api.model.external.card;

public enum CardStatus {

    NEW, SUCCESS, USED, REFUSE;

}
