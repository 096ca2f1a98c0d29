package com.torravio.core;

import com.torravio.bpm.client.BPMProcessor;
import com.torravio.bpm.server.BPMServer;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.XMLParser;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.configuration.Configuration;

/**
 * STAND-IN for the core banking platform that hosts these commands (the platform itself is not
 * part of this module). Two uses:
 * <ul>
 * <li>{@code run <command class> <detail.xml> [parameter]}: runs one command, with its configured
 * parameter, on the detail read from the XML file, in a transaction with RequestData set, and
 * prints the resulting detail as XML; an error prints its code and message.</li>
 * <li>{@code listen}: listens on the fitserver port and answers each transaction that a BPM event
 * sends to the core with the same detail and response code "0", printing what arrived.</li>
 * </ul>
 */
public final class CoreStandIn {

    private CoreStandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "listen".equals(args[0])) {
            Configuration config = PropertiesHandler.getConfig("fitserver");
            listen(new ServerSocket(config.getInt("fitserver.port"), 50,
                    InetAddress.getByName(config.getString("fitserver.valid"))));
        } else if (args.length >= 3 && "run".equals(args[0])) {
            System.out.println(run(args[1], new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8),
                    args.length > 3 ? args[3] : null));
            // Closing the pools lets the database write what was committed before the program ends.
            BPMProcessor.close();
            HbSession.close();
        } else {
            System.out.println("uso: run <clase del comando> <detalle.xml> [parametro] | listen");
        }
    }

    /**
     * Runs the command on the detail XML and gives the resulting XML, or the error's code and message.
     */
    public static String run(String commandClass, String xml, String parameter) {
        try {
            AbstractCommand command = (AbstractCommand) Class.forName(commandClass).getDeclaredConstructor().newInstance();
            command.setParameter(parameter);
            return BPMServer.execute(command, new Detail(new XMLParser(xml))).toErrorXml();
        } catch (TorravioException e) {
            return "ERROR " + e.getCode() + ": " + e.getMessage();
        } catch (Exception e) {
            return "ERROR " + e;
        }
    }

    /**
     * Answers each transaction on the socket until it is closed.
     */
    public static void listen(ServerSocket server) throws Exception {
        try (ServerSocket s = server) {
            System.out.println("Core escuchando en el puerto " + s.getLocalPort());
            while (true) {
                try (Socket socket = s.accept()) {
                    Detail detail = (Detail) new ObjectInputStream(socket.getInputStream()).readObject();
                    System.out.println("TRANSACCION RECIBIDA " + detail.getSubsystem() + "-" + detail.getTransaction()
                            + "-" + detail.getVersion() + "\n" + detail.toErrorXml());
                    detail.setResponse(new GeneralResponse("0", "TRANSACCION REALIZADA CORRECTAMENTE"));
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeObject(detail);
                    out.flush();
                }
            }
        }
    }
}
