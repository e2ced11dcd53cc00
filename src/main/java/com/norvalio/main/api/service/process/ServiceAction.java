/*
 * Activiti service-task delegate that also exposes a name and description.
 */
package com.norvalio.main.api.service.process;

import org.activiti.engine.delegate.JavaDelegate;

public interface ServiceAction extends JavaDelegate {
    String actionName();
    String actionDescri();
}
