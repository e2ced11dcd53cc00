/*
 * Accepts a consultation request as a JSON map under /api/consultant. It copies five text fields
 * into a new Consult with a server-side create time, saves it and returns the saved entity.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.protal.Consult;
import com.norvalio.main.module.protal.ConsultManager;
import com.norvalio.main.setting.SystemConfig;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RequestMapping("/api/consultant")
@RestController
public class ConsultantRestApi {

    private Logger logger = LoggerFactory.getLogger(ConsultantRestApi.class);

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    private ConsultManager consultManager;


    @RequestMapping(value = "/addConsultant", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public Consult addConsultant(@RequestBody Map<String, Object> params) {
        Consult newConsultant = new Consult();
        String question = params.get("question").toString();
        String scene = params.get("scene").toString();
        String contactuser = params.get("contactuser").toString();
        String phone = params.get("phone").toString();
        String company = params.get("company").toString();

        newConsultant.setQuestion(question);
        newConsultant.setScene(scene);
        newConsultant.setContactuser(contactuser);
        newConsultant.setPhone(phone);
        newConsultant.setCompany(company);
        // The create time comes from the server clock, not from the request.
        newConsultant.setCreateTime(new Date());
        // The returned entity is the one saveOrUpdate gives back, not the object built here.
        newConsultant = consultManager.saveOrUpdate(newConsultant);
        return newConsultant;
    }
}
