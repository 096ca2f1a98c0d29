/*
 * Strategies getUserFromPolicy uses to pick one user among a role's candidates.
 */
package com.torravio.drools;

public enum UserTargetPolicy {
    RANDOM,
    LESS_BUSSY;
}
