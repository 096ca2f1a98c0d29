package com.torravio.bpm.common;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.apache.commons.configuration.Configuration;

/**
 * Evento que el cliente BPM ejecuta con la respuesta del flujo (__EVENT__, __POSTEVENT__); las
 * transacciones que genera se envian al core en la direccion de la configuracion fitserver.
 */
public abstract class AbstractBpmProcess {

    private static final Configuration CONFIG = PropertiesHandler.getConfig("fitserver");

    public abstract Detail execute(Detail pDetail) throws Exception;

    /**
     * Envia el mensaje al core y devuelve su respuesta; una respuesta con codigo distinto de "0"
     * se lanza como error.
     */
    protected Detail send(Detail pDetail) throws Exception {
        Detail response;
        try (Socket socket = new Socket(CONFIG.getString("fitserver.valid"), CONFIG.getInt("fitserver.port"))) {
            socket.setSoTimeout(CONFIG.getInt("fitserver.timeout") * 1000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(pDetail);
            out.flush();
            response = (Detail) new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (Exception e) {
            throw new TorravioException("CON001", "Error al comunicar con FIT", e);
        }
        if (response.getResponse() != null && !"0".equals(response.getResponse().getCode())) {
            throw new TorravioException(response.getResponse().getCode(), response.getResponse().getUserMessage());
        }
        return response;
    }

    /**
     * Un mensaje nuevo del tipo y la transaccion dados, con la cabecera del mensaje recibido.
     */
    protected Detail prepareDetail(Detail pDetail, String pType, String pSubsystem, String pTransaction,
            String pVersion) {
        Detail det = new Detail();
        det.copyHeader(pDetail);
        det.setType(pType);
        det.setSubsystem(pSubsystem);
        det.setTransaction(pTransaction);
        det.setVersion(pVersion);
        return det;
    }
}
