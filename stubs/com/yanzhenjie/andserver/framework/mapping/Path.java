// Stand-in for the AndServer local HTTP server library's path condition: the paths a route answers, a "{name}" segment taking any one segment.
package com.yanzhenjie.andserver.framework.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Path {

    private final List<String> rules = new ArrayList<>();

    public void addRule(String rule) {
        rules.add(rule);
    }

    /** The path variables of the first rule the path fits, or null when it fits none. */
    public Map<String, String> match(String path) {
        String[] segments = path.split("/");
        for (String rule : rules) {
            String[] parts = rule.split("/");
            Map<String, String> variables = new HashMap<>();
            boolean fits = parts.length == segments.length;
            for (int i = 0; fits && i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                    variables.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
                } else {
                    fits = parts[i].equals(segments[i]);
                }
            }
            if (fits) {
                return variables;
            }
        }
        return null;
    }
}
