/*
 * Has the same shape as ResultBean except that result is a list, with one map per row. Each map
 * keeps that row's fields by name as plain Objects, for callers to cast. The class only stores and
 * returns what it is given, with no checks.
 */
package com.jalnevio.se.requestBean;

import java.util.List;
import java.util.Map;

/**
 * The backend's reply when its result is a list of rows.
 */
public class ListResultBean {
    private int code;
    private String message;
    private List<Map<String, Object>> result;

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

    public List<Map<String, Object>> getResult() {
        return result;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }
}
