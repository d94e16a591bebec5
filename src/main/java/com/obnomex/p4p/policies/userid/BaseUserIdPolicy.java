package com.obnomex.p4p.policies.userid;

/**
 * User id policy without the P4P single sign-on (the app's subclass takes the SSO id from its
 * external abo). UserIdPolicy already holds the whole user id logic.
 */
public class BaseUserIdPolicy extends UserIdPolicy {
}
