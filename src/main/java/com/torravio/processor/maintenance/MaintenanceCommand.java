/*
 * Command that splits its work into a normal and a reverse execution. The executeCommand defined
 * here delegates only to executeNormal and never calls executeReverse.
 */
package com.torravio.processor.maintenance;

import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

/**
 * Comando de mantenimiento: ejecucion normal y reverso.
 */
public abstract class MaintenanceCommand extends AbstractCommand {

    private static final long serialVersionUID = 1L;

    public abstract Detail executeNormal(Detail detail) throws Exception;

    public abstract Detail executeReverse(Detail detail) throws Exception;

    @Override
    public Detail executeCommand(Detail detail) throws Exception {
        return executeNormal(detail);
    }
}
