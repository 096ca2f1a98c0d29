package com.torravio.drools;

/**
 * Formatos de texto de regla que entiende RuleManager.
 */
public enum RuleTypes {
    DRL;
}
