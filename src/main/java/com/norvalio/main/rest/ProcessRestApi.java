/*
 * Exposes two read-only GET endpoints under /api/process. They return ProcessService's committer
 * templates and registered actions, each wrapped in a 200 ResponseBean with the message
 * "complete".
 */
package com.norvalio.main.rest;

import com.norvalio.main.center.process.ProcessService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/process")
@RestController
public class ProcessRestApi {
    private Logger logger = LoggerFactory.getLogger(ProcessRestApi.class);

    @Autowired
    private ProcessService processService;

    @RequestMapping(value = "/commiterTemplates", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getCommiterTemplates() {
        // There is no error handling, so an exception from ProcessService propagates to the
        // framework rather than becoming a ResponseBean.
        return new ResponseBean(200, true, "complete", processService.commiterTemplates());
    }

    @RequestMapping(value = "/registerActions", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getRegisterActions() {
        return new ResponseBean(200, true, "complete", processService.getRegisterActions());
    }

}
