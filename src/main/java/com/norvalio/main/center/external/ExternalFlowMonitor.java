/*
 * Subclass of the enum state machine configurer that only declares a logger and overrides none of
 * the adapter's configure methods, so it adds no states, transitions or settings.
 */
package com.norvalio.main.center.external;

import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.statemachine.config.EnumStateMachineConfigurerAdapter;

public class ExternalFlowMonitor extends EnumStateMachineConfigurerAdapter<State, Events> {

    private Logger logger = LoggerFactory.getLogger(ExternalFlowMonitor.class);
}
