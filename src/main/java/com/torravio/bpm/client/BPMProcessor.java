package com.torravio.bpm.client;

import com.torravio.bpm.common.RuleTrigger;
import com.torravio.bpm.common.RuleTriggerVerify;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.cfg.StandaloneProcessEngineConfiguration;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.repository.DeploymentBuilder;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.codec.binary.Base64;
import org.apache.ibatis.datasource.pooled.PooledDataSource;

/**
 * Una instancia de flujo del motor de procesos embebido. El motor es uno por JVM, sobre la base
 * de datos de la configuracion "database", y despliega los flujos de bpm.flows en "fitbpm".
 * Un flujo espera en una tarea de recepcion; la senal (OK, NO...) queda en la variable _SIGNAL.
 */
public class BPMProcessor {

    public static final String SIGNAL = "_SIGNAL";

    private static ProcessEngineConfigurationImpl config;

    private static ProcessEngine engine;

    private final String pid;

    private final ProcessInstance instance;

    private BPMProcessor(ProcessInstance instance) {
        this.pid = instance.getId();
        this.instance = instance;
    }

    /**
     * Inicia el flujo de esa clave con esas variables.
     */
    public BPMProcessor(String key, Map<String, Object> variables) {
        this(start(key, variables));
    }

    private static ProcessInstance start(String key, Map<String, Object> variables) {
        try {
            return runtime().startProcessInstanceByKey(key, variables);
        } catch (RuntimeException e) {
            throw businessError(e);
        }
    }

    /**
     * El primer TorravioException de la cadena de causas (el motor, el lenguaje de expresiones y
     * Drools lo envuelven), para que llegue con su codigo; si no lo hay, el error tal cual.
     */
    private static RuntimeException businessError(RuntimeException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof TorravioException) {
                return (TorravioException) t;
            }
        }
        return e;
    }

    /**
     * Se une a la instancia de ese pid, en curso o terminada.
     */
    public BPMProcessor(String pid) {
        this(find(pid));
    }

    public static BPMProcessor startProcessInstanceByKey(String key, Map<String, Object> variables) {
        return new BPMProcessor(key, variables);
    }

    /**
     * La instancia de ese pid, o null cuando no existe.
     */
    public static BPMProcessor findProcessInstanceById(String pid) {
        try {
            return new BPMProcessor(pid);
        } catch (TorravioException e) {
            return null;
        }
    }

    private static ProcessInstance find(String pid) {
        ProcessInstance pi = runtime().createProcessInstanceQuery().processInstanceId(pid).singleResult();
        if (pi == null) {
            HistoricProcessInstance h = history().createHistoricProcessInstanceQuery().processInstanceId(pid)
                    .singleResult();
            if (h == null) {
                throw new TorravioException("BPM-0001", "INSTANCIA {0} NO ENCONTRADA", pid);
            }
            ExecutionEntity ended = new ExecutionEntity();
            ended.setId(pid);
            ended.setProcessDefinitionId(h.getProcessDefinitionId());
            ended.setEnded(true);
            pi = ended;
        }
        return pi;
    }

    public static synchronized ProcessEngine getEngine() {
        if (engine == null) {
            PropertiesHandler db = new PropertiesHandler("database");
            Map<Object, Object> beans = new HashMap<Object, Object>();
            beans.put("ruleTrigger", new RuleTrigger());
            beans.put("ruleTriggerVerify", new RuleTriggerVerify());
            config = (ProcessEngineConfigurationImpl) new StandaloneProcessEngineConfiguration()
                    .setJdbcUrl(db.getStringValue("db.url")).setJdbcDriver("org.h2.Driver")
                    .setJdbcUsername(db.getStringValue("db.user")).setJdbcPassword(db.getStringValue("db.password"))
                    .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
                    .setJobExecutorActivate(false);
            config.setBeans(beans);
            engine = config.buildProcessEngine();
            DeploymentBuilder deployment = engine.getRepositoryService().createDeployment().name("torravio")
                    .enableDuplicateFiltering();
            for (String flow : new PropertiesHandler("fitbpm").getList("bpm.flows")) {
                deployment.addClasspathResource(flow.trim());
            }
            deployment.deploy();
        }
        return engine;
    }

    /**
     * Cierra el motor, si se creo, con las conexiones de su pool.
     */
    public static synchronized void close() {
        if (engine != null) {
            engine.close();
            ((PooledDataSource) config.getDataSource()).forceCloseAll();
            engine = null;
        }
    }

    private static RuntimeService runtime() {
        return getEngine().getRuntimeService();
    }

    private static HistoryService history() {
        return getEngine().getHistoryService();
    }

    public String getPid() {
        return pid;
    }

    public ProcessInstance getProcessInstance() {
        return instance;
    }

    /**
     * El valor de la variable; de una instancia terminada, el ultimo que tuvo.
     */
    public Object getVariable(String name) {
        try {
            return runtime().getVariable(pid, name);
        } catch (ActivitiObjectNotFoundException e) {
            HistoricVariableInstance v = history().createHistoricVariableInstanceQuery().processInstanceId(pid)
                    .variableName(name).singleResult();
            return v == null ? null : v.getValue();
        }
    }

    /**
     * Fija la variable; una instancia terminada conserva los valores con que termino.
     */
    public void setVariable(String name, Object value) {
        try {
            runtime().setVariable(pid, name, value);
        } catch (ActivitiObjectNotFoundException e) {
            TorravioLogger.getLogger().debug("Instancia " + pid + " terminada, no se fija " + name);
        }
    }

    public Collection<String> getVariableNames() {
        try {
            return runtime().getVariables(pid).keySet();
        } catch (ActivitiObjectNotFoundException e) {
            List<String> names = new ArrayList<String>();
            for (HistoricVariableInstance v : history().createHistoricVariableInstanceQuery().processInstanceId(pid)
                    .list()) {
                names.add(v.getVariableName());
            }
            return names;
        }
    }

    /**
     * Las actividades activas; cuando el flujo termino, el evento de fin al que llego (ninguna si
     * se elimino).
     */
    public List<String> findActualStates() {
        try {
            return runtime().getActiveActivityIds(pid);
        } catch (ActivitiObjectNotFoundException e) {
            List<String> states = new ArrayList<String>();
            String end = history().createHistoricProcessInstanceQuery().processInstanceId(pid).singleResult()
                    .getEndActivityId();
            if (end != null) {
                states.add(end);
            }
            return states;
        }
    }

    /**
     * El pid del subflujo que llama ese estado, o null.
     */
    public String findExecutionId(String state) {
        for (HistoricActivityInstance a : history().createHistoricActivityInstanceQuery().processInstanceId(pid)
                .activityId(state).unfinished().list()) {
            if (a.getCalledProcessInstanceId() != null) {
                return a.getCalledProcessInstanceId();
            }
        }
        return null;
    }

    /**
     * Por cada estado activo, las variables de su subflujo (vacias si no llama ninguno).
     */
    public Map<String, Map<String, Object>> getSubVariables() {
        Map<String, Map<String, Object>> map = new LinkedHashMap<String, Map<String, Object>>();
        for (String state : findActualStates()) {
            String sub = findExecutionId(state);
            map.put(state, sub == null ? new HashMap<String, Object>() : runtime().getVariables(sub));
        }
        return map;
    }

    private String firstState(String state) {
        List<String> states = findActualStates();
        return state != null || states.isEmpty() ? state : states.get(0);
    }

    /**
     * Si un campo _USER_NOTIFY del detalle del estado (el de su subflujo, si lo llama, si no el del
     * flujo) es ese usuario. Sin estado se toma el primero activo.
     */
    public boolean getAuthorizer(String state, String user) {
        String sub = findExecutionId(firstState(state));
        Detail detail = (Detail) (sub == null ? this : new BPMProcessor(sub)).getVariable("detail");
        if (detail != null) {
            for (Field f : detail.getFields()) {
                if (f.getName().startsWith("_USER_NOTIFY") && user != null && user.equals(f.getStringValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Envia la senal al estado (sin estado, al primero activo); si el estado llama un subflujo, la
     * senal llega al estado que espera en el subflujo mas profundo.
     */
    public void sendSign(String state, String signal) {
        String actual = firstState(state);
        String sub = findExecutionId(actual);
        if (sub != null) {
            new BPMProcessor(sub).sendSign(null, signal);
            return;
        }
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put(SIGNAL, signal);
        String execution = runtime().createExecutionQuery().processInstanceId(pid).activityId(actual).list().get(0)
                .getId();
        try {
            runtime().signal(execution, variables);
        } catch (RuntimeException e) {
            throw businessError(e);
        }
    }

    public void sendSignSub(String signal) {
        sendSign(null, signal);
    }

    public void sendOK() {
        sendSign(null, "OK");
    }

    public void sendOK(String state) {
        sendSign(state, "OK");
    }

    public void sendNO() {
        sendSign(null, "NO");
    }

    public void sendNO(String state) {
        sendSign(state, "NO");
    }

    /**
     * Termina la instancia, con sus subflujos.
     */
    public void end() {
        runtime().deleteProcessInstance(pid, "FINALIZADO");
    }

    public List<ActivityMetaData> getActualMetadata() {
        List<ActivityMetaData> list = new ArrayList<ActivityMetaData>();
        for (HistoricActivityInstance a : history().createHistoricActivityInstanceQuery().processInstanceId(pid)
                .unfinished().list()) {
            list.add(new ActivityMetaData(a.getActivityId(), a.getActivityName(), a.getActivityType(),
                    a.getStartTime(), a.getAssignee()));
        }
        return list;
    }

    /**
     * El diagrama PNG del flujo, con sus actividades activas marcadas, en Base64.
     */
    public String createImageBase64() {
        BpmnModel model = getEngine().getRepositoryService().getBpmnModel(instance.getProcessDefinitionId());
        try (InputStream in = config.getProcessDiagramGenerator().generateDiagram(model, "png", findActualStates(),
                Collections.<String>emptyList(), config.getActivityFontName(), config.getLabelFontName(),
                config.getAnnotationFontName(), config.getClassLoader(), 1.0)) {
            return Base64.encodeBase64String(in.readAllBytes());
        } catch (Exception e) {
            throw new TorravioException("BPM-0002", "NO SE PUDO GENERAR LA IMAGEN DE {0}", e, pid);
        }
    }
}
