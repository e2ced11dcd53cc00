package com.norvalio.main.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JSON answer of the REST endpoints: {"code","success","msg","data"}.
 */
@Getter
@Setter
@NoArgsConstructor
public class ResponseBean {
    private int code;
    private boolean success;
    private String msg;
    private Object data;

    public ResponseBean(int code, boolean success, String msg, Object data) {
        this.code = code;
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    /**
     * success follows the code: true for 2xx.
     */
    public ResponseBean(int code, String msg, Object data) {
        this(code, code >= 200 && code < 300, msg, data);
    }
}
