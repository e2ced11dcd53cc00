/*
 * Concrete class that declares no fields or methods of its own.
 */
package com.norvalio.main.module.activiti.common;

public class AbstractRepresentation {
}
