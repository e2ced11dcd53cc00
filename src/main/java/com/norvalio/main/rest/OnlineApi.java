/*
 * Serves one GET endpoint under /api/online that passes the server id to the static
 * OnlineService.deployConfigMsg and wraps its result in a success ResponseBean.
 */
package com.norvalio.main.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.norvalio.main.center.online.OnlineService;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/online")
@RestController
public class OnlineApi {

    /**
     * 部署指定id的在线服务
     * @return
     */
    @RequestMapping(value = "/deploy/{onlineServerId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean deployOnlineServer(@PathVariable("onlineServerId") String onlineServerId) throws JsonProcessingException {
        // Holds no state; a JsonProcessingException from deployConfigMsg propagates to the caller
        // instead of a failure body.
        return new ResponseBean(200,true,"部署请求已提交！",OnlineService.deployConfigMsg(onlineServerId));
    }

}
