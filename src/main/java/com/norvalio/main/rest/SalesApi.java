/*
 * Exposes two sales endpoints for a stored AutoDemo, loaded by id through AutoDemoManager. One
 * moves its end time and returns the updated record from SalesService, and the other has
 * SalesService send the account mail again.
 */
package com.norvalio.main.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.center.sales.SalesService;
import com.norvalio.main.module.sales.AutoDemoManager;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = {"/api/sales"})
@RestController
public class SalesApi {

    @Autowired
    private SalesService salesService;

    @Autowired
    private AutoDemoManager autoDemoManager;

    @ResponseBody
    @RequestMapping(value = {"/autoDemo/extend/{autoDemoId}/{endtime}"}, method = RequestMethod.GET)
    public ResponseBean extendAutoDemo(@PathVariable(name = "autoDemoId") String autoDemoId,
                                       @PathVariable(name = "endtime") Long endtime) throws JsonProcessingException {

        AutoDemo autoDemo = autoDemoManager.getById(autoDemoId);

        // The path value is read as milliseconds since the epoch, because the Joda DateTime(long)
        // constructor treats it that way.
        DateTime endTime = new DateTime(endtime);

        // The record returned by extendEndTime, not the one loaded above, is what goes back to the
        // caller.
        autoDemo = salesService.extendEndTime(autoDemo, endTime.toDate());

        return new ResponseBean(200,true,"截止时间已变更！",autoDemo);

    }

    @ResponseBody
    @RequestMapping(value = {"/autoDemo/accountMail/{autoDemoId}"}, method = RequestMethod.GET)
    public ResponseBean resendAccountMail(@PathVariable(name = "autoDemoId") String autoDemoId) throws InterruptedException {

        AutoDemo autoDemo = autoDemoManager.getById(autoDemoId);

        // Sending may throw InterruptedException, which this handler passes on to its caller.
        salesService.sendAccountMail(autoDemo);

        return new ResponseBean(200,true,"邮件已发送！","");

    }


}
