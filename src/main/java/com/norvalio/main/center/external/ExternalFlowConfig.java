/*
 * Configures the enum state machine that ExternalService builds once per business flow through the
 * factory enabled here. Every State is registered, and OPERATIONING is the hub: configuring,
 * deploying and business work each leave it and return to it. CLOSED, reached from OPERATIONING or
 * DEPLOYING, has no transition out. Each transition runs its own action object, and the persister
 * bean lets ExternalService restore a machine to a flow's stored state.
 */
package com.norvalio.main.center.external;

import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.center.external.actions.BusinessToOperationAction;
import com.norvalio.main.center.external.actions.ConfigToOperationAction;
import com.norvalio.main.center.external.actions.DeployToAsyncAction;
import com.norvalio.main.center.external.actions.DeployToCloseAction;
import com.norvalio.main.center.external.actions.DeployToOperationAction;
import com.norvalio.main.center.external.actions.OperationToBusinessAction;
import com.norvalio.main.center.external.actions.OperationToCloseAction;
import com.norvalio.main.center.external.actions.OperationToConfigAction;
import com.norvalio.main.center.external.actions.OperationToDeployAction;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.statemachine.config.EnableStateMachineFactory;
import org.springframework.statemachine.config.EnumStateMachineConfigurerAdapter;
import org.springframework.statemachine.config.builders.StateMachineStateConfigurer;
import org.springframework.statemachine.config.builders.StateMachineTransitionConfigurer;
import org.springframework.statemachine.persist.DefaultStateMachinePersister;
import org.springframework.statemachine.persist.StateMachinePersister;

@Configuration
@EnableStateMachineFactory
public class ExternalFlowConfig extends EnumStateMachineConfigurerAdapter<State, Events> {

    private Logger logger = LoggerFactory.getLogger(ExternalFlowConfig.class);

    @Autowired
    private ExternalFlowPersist externalFlowPersist;

    public static final String ExternalFlowStateMachineId = "externalFlow";

    @Override
    public void configure(StateMachineStateConfigurer<State, Events> states) throws Exception {
        super.configure(states);
        // OPERATIONING is only where a freshly started machine begins; ExternalService then
        // restores it to the state saved on the BusinessFlow record.
        states.withStates().initial(State.OPERATIONING).states(EnumSet.allOf(State.class));
    }

    @Override
    public void configure(StateMachineTransitionConfigurer<State, Events> transitions) throws Exception {
        super.configure(transitions);
        // An event with no transition from the current state is not accepted and runs no action;
        // for example, OPERATION_2_CLOSE sent in CONFIGING changes nothing. DEPLOY_2_ASYNC is an
        // external self-transition, so DEPLOYING is exited and re-entered and DeployToAsyncAction
        // runs each time without the state changing.
        transitions.withExternal().source(State.OPERATIONING).target(State.CONFIGING).event(Events.OPERATION_2_CONFIG).action(new OperationToConfigAction())
                .and().withExternal().source(State.CONFIGING).target(State.OPERATIONING).event(Events.CONFIG_2_OPERATION).action(new ConfigToOperationAction())
                .and().withExternal().source(State.OPERATIONING).target(State.DEPLOYING).event(Events.OPERATION_2_DEPLOY).action(new OperationToDeployAction())
                .and().withExternal().source(State.DEPLOYING).target(State.OPERATIONING).event(Events.DEPLOY_2_OPERATION).action(new DeployToOperationAction())
                .and().withExternal().source(State.OPERATIONING).target(State.CLOSED).event(Events.OPERATION_2_CLOSE).action(new OperationToCloseAction())
                .and().withExternal().source(State.DEPLOYING).target(State.DEPLOYING).event(Events.DEPLOY_2_ASYNC).action(new DeployToAsyncAction())
                .and().withExternal().source(State.DEPLOYING).target(State.CLOSED).event(Events.DEPLOY_2_CLOSE).action(new DeployToCloseAction())
                .and().withExternal().source(State.OPERATIONING).target(State.BUSINESSING).event(Events.OPERATION_2_BUSINESS).action(new OperationToBusinessAction())
                .and().withExternal().source(State.BUSINESSING).target(State.OPERATIONING).event(Events.BUSINESS_2_OPERATION).action(new BusinessToOperationAction());
    }

    @Bean
    public StateMachinePersister<State, Events, BusinessFlow> stateMachinePersist() {
        return new DefaultStateMachinePersister(externalFlowPersist);
    }
}
