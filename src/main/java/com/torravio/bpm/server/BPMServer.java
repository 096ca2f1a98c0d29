package com.torravio.bpm.server;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.bpm.command.BPMInitFlow;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioCommitableException;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.configuration.Configuration;

/**
 * Servidor BPM: por cada conexion lee un Detail, ejecuta el comando de _BPM_CLASSNAME (si no,
 * BPMInitFlow, que inicia el flujo de _FLOWNAME) y devuelve el Detail resultante; un error vuelve
 * como la respuesta del Detail, con su codigo y mensaje.
 */
public final class BPMServer {

    private BPMServer() {
    }

    public static void main(String[] args) throws Exception {
        Configuration config = PropertiesHandler.getConfig("fitbpmserver");
        HbSession.getInstance();
        BPMProcessor.getEngine();
        try (ServerSocket server = new ServerSocket(config.getInt("fitbpmserver.port"), 50,
                InetAddress.getByName(config.getString("fitbpmserver.valid")))) {
            TorravioLogger.getLogger().info("Servidor BPM escuchando en el puerto " + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            Detail detail = (Detail) new ObjectInputStream(s.getInputStream()).readObject();
            String name = detail.findFieldByNameCreate("_BPM_CLASSNAME").getStringValue();
            try {
                AbstractCommand command = (AbstractCommand) Class
                        .forName(name != null ? name : BPMInitFlow.class.getName()).getDeclaredConstructor().newInstance();
                detail = execute(command, detail);
            } catch (TorravioException e) {
                detail.setResponse(new GeneralResponse(e.getCode(), e.getMessage()));
            } catch (Exception e) {
                TorravioLogger.getLogger().error(e, e);
                detail.setResponse(new GeneralResponse("BPM-9999", String.valueOf(e)));
            }
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(detail);
            out.flush();
        } catch (Exception e) {
            TorravioLogger.getLogger().error("Error al atender la conexion", e);
        }
    }

    /**
     * Ejecuta el comando sobre el mensaje en una transaccion, con RequestData fijado a ese mensaje.
     * Un error deshace la transaccion, salvo un TorravioCommitableException, que la confirma.
     */
    public static Detail execute(AbstractCommand command, Detail detail) throws Exception {
        RequestData.setSession(detail);
        try {
            Detail response = command.executeCommand(detail);
            Helper.commitTransaction();
            return response;
        } catch (TorravioCommitableException e) {
            Helper.commitTransaction();
            throw e;
        } finally {
            Helper.closeSession();
            RequestData.setSession(null);
        }
    }
}
