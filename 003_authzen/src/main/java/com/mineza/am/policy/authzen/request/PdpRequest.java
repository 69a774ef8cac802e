package com.mineza.am.policy.authzen.request;

import java.util.Map;

import lombok.Builder;

/**
 * The AuthZEN evaluation body: who (subject) wants to do what (action) on which resource, in
 * which context.
 */
@Builder
public record PdpRequest(Subject subject, Resource resource, Action action, Map<String, Object> context) {

    public record Subject(String type, String id) {
        public static Subject of(String type, String id) {
            return new Subject(type, id);
        }
    }

    public record Resource(String type, String id) {
        public static Resource of(String type, String id) {
            return new Resource(type, id);
        }
    }

    public record Action(String name) {
        public static Action of(String name) {
            return new Action(name);
        }
    }
}
