// Stand-in for the AndServer local HTTP server library's method condition: the HTTP methods a route answers.
package com.yanzhenjie.andserver.framework.mapping;

import java.util.ArrayList;
import java.util.List;

public class Method {

    private final List<String> rules = new ArrayList<>();

    public void addRule(String method) {
        rules.add(method);
    }

    public boolean allows(String method) {
        return rules.contains(method);
    }
}
