/*
 * Query command whose executeCommand hands the Detail to the subclass's execute and returns that
 * result unchanged, letting any exception propagate.
 */
package com.torravio.processor.query;

import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

/**
 * Comando de consulta.
 */
public abstract class QueryCommand extends AbstractCommand {

    private static final long serialVersionUID = 1L;

    public abstract Detail execute(Detail detail) throws Exception;

    @Override
    public Detail executeCommand(Detail detail) throws Exception {
        return execute(detail);
    }
}
