package com.norvalio.main.rest.queryparam.wechat;

import lombok.Data;

/**
 * Body of POST /api/pricloud/wechat/message/flow/{userId}/: the parts of a flow template message.
 */
@Data
public class FlowMessageQueryParam {
    private String title;
    private String time;
    private String name;
    private String log;
    private String remark;
}
