package com.torravio.drools;

import com.torravio.common.exception.TorravioException;

import java.io.InputStream;

import org.drools.core.impl.InternalKnowledgeBase;
import org.drools.core.impl.KnowledgeBaseFactory;
import org.drools.decisiontable.InputType;
import org.drools.decisiontable.SpreadsheetCompiler;
import org.kie.api.KieBaseConfiguration;
import org.kie.api.conf.SequentialOption;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.builder.KnowledgeBuilder;
import org.kie.internal.builder.KnowledgeBuilderFactory;
import org.kie.internal.io.ResourceFactory;

/**
 * Reglas compiladas desde su texto, listas para evaluarse sobre un hecho.
 */
public class RuleManager {

    private final InternalKnowledgeBase base;

    /**
     * Compila el texto de la regla; si no compila, RUL-0002 lleva los mensajes del compilador.
     */
    public RuleManager(InputStream pRule, RuleTypes pType) throws Exception {
        this(pRule, pType, false);
    }

    /**
     * pSequential evaluates the rules in Drools' sequential mode: each rule at most once, in order.
     */
    public RuleManager(InputStream pRule, RuleTypes pType, boolean pSequential) throws Exception {
        KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        builder.add(ResourceFactory.newByteArrayResource(pRule.readAllBytes()), ResourceType.getResourceType(pType.name()));
        if (builder.hasErrors()) {
            throw new TorravioException("RUL-0002", "LA REGLA NO COMPILA: {0}", builder.getErrors().toString());
        }
        KieBaseConfiguration conf = KnowledgeBaseFactory.newKnowledgeBaseConfiguration();
        conf.setOption(pSequential ? SequentialOption.YES : SequentialOption.NO);
        base = KnowledgeBaseFactory.newKnowledgeBase(conf);
        base.addPackages(builder.getKnowledgePackages());
    }

    /**
     * Inserta el hecho y dispara las reglas que lo cumplan.
     */
    public void evalRules(Object pFact) {
        KieSession session = base.newKieSession();
        try {
            session.insert(pFact);
            session.fireAllRules();
        } finally {
            session.dispose();
        }
    }

    /**
     * Convierte una tabla de decision (.xls) en texto DRL.
     */
    public static String xlsToRule(InputStream pXls) {
        return new SpreadsheetCompiler().compile(pXls, InputType.XLS);
    }
}
