/*
 * Abstract base with only a protected constructor; all of its behaviour is inherited, and concrete
 * subclasses supply the rest.
 */
package com.obnomex.p4p.policies.push;

/**
 * Push policy the app's core hands out (App.getPushMessagesPolicy()). The push token, the app-level push
 * state and the message handling come from BasePushMessagesPolicy; subclasses add the channel subscriptions.
 */
public abstract class PushMessagesPolicy extends BasePushMessagesPolicy {

    protected PushMessagesPolicy() {
        super();
    }
}
