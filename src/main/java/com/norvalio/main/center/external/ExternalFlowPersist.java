/*
 * Maps a BusinessFlow record to a state machine context for the persister defined in
 * ExternalFlowConfig. Only reading does anything: read takes the flow's current state and its id,
 * while write stores nothing, so a machine's state is never saved through this class.
 */
package com.norvalio.main.center.external;

import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.module.external.flow.BusinessFlowManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.statemachine.StateMachineContext;
import org.springframework.statemachine.StateMachinePersist;
import org.springframework.statemachine.support.DefaultStateMachineContext;
import org.springframework.stereotype.Component;

@Component
public class ExternalFlowPersist implements StateMachinePersist<State, Events, BusinessFlow> {

    @Autowired
    private BusinessFlowManager businessFlowManager;


    @Override
    public void write(StateMachineContext<State, Events> stateMachineContext, BusinessFlow contextObj) throws Exception {

    }

    @Override
    public StateMachineContext<State, Events> read(BusinessFlow externalFlow) throws Exception {
        // Event, event headers, extended state and history are passed as null; the flow's state
        // and its id, used as the machine id, are all this context carries.
        return new DefaultStateMachineContext<State, Events>(externalFlow.getState(), null, null, null, null, externalFlow.getId());
    }
}
