/*
 * Counts the flow authorization rows that have no status yet and are assigned to the requesting
 * user, and stores the count in _BPM_PENDING on the message.
 */
package com.torravio.bpm.command;

import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;

public class BPMPendingAuth extends AbstractCommand {

     private static final String SQL="select count(*) "
                                   +"c from TAUTORIZACIONFLUJO f where f.ESTATUS is null "
                                   +"and f.CUSUARIO_AUTORIZA=:user";

    @Override
    public Detail executeCommand(Detail detail) throws Exception {
        SQLQuery q=Helper.createSQLQuery(BPMPendingAuth.SQL);
        q.setString("user",detail.getUser());
        // The count is read through the column alias c, so it comes back as an Integer.
        q.addScalar("c", new IntegerType());
        detail.findFieldByNameCreate("_BPM_PENDING").setValue(q.uniqueResult());
        return detail;
    }


}
