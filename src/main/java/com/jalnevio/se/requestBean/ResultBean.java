/*
 * Holds the three parts of a reply in private fields, each with a getter and a setter and no
 * logic. The result map keeps the reply's fields by name as plain Objects, so callers cast each
 * value they read.
 */
package com.jalnevio.se.requestBean;

import java.util.Map;

/**
 * The backend's reply: a code (10000 on success), a message and a result object.
 */
public class ResultBean {
    private int code;
    private String message;
    private Map<String, Object> result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }
}
