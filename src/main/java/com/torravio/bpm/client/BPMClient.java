/*
 * Sends an authorization request to the BPM server and drives the approval flow stored for a user
 * and sequence. sendSerializable reads __BPM_USUARIO__ and __BPM_SECUENCIA__, and process looks up
 * the matching Tflowauthorization record. A new flow, or one with status "I", is sent over a fresh
 * socket as a serialized Detail, while a flow in status "B" or "M" is resumed from the XML stored
 * in the record. Event classes resolved by name then process the message, a main event first and
 * then a post event, and an event failure writes its status back to the record. The socket fields
 * are shared instance state: send opens them and sendSerializable closes them once per request.
 */
package com.torravio.bpm.client;

import com.torravio.bpm.common.AbstractBpmProcess;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.XMLParser;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.Tflowauthorization;
import com.torravio.hb.persistence.gene.TflowauthorizationKey;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Clob;
import java.text.MessageFormat;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *          Clase para ejecutar el flujo de authorizaciones
 * 
 */
public class BPMClient {

	
    /**
     * Two loggers are kept: this one is used only in processEvent for secondary failures, and the
     * log4j one below is used for everything else.
     */
    private static final Logger log = LoggerFactory.getLogger(BPMClient.class);
    
	private static final org.apache.log4j.Logger LOGGER = TorravioLogger.getLogger();

	private static final String TIMEOUT_MESSAGE = "Timeout en el procesamiento de la transaccion en FIT-BANK";

	private static final String CODE = "FIT022";
	
        /**
         * Name of the field that holds the main event class run by manageProcess.
         */
        private static final String EVENT = "__EVENT__";

	private String ip;

	private int port;

	private int timeout;

	/**
	 * Connection state belongs to the instance: connect overwrites these fields on each send, and
	 * close releases whatever they currently reference.
	 */
	private Socket client = null;

	private InputStream in = null;

	private OutputStream out = null;

	private ObjectOutputStream oout = null;

	private static final Configuration CONFIG = PropertiesHandler
			.getConfig("fitbpmserver");

	/**
	 * Constructor Inicializa los valores necestarios para la conexion
	 */
	public BPMClient() {
		// Each instance copies the server host, port and timeout from the shared configuration,
		// which is loaded once when the class initializes; connect scales the timeout.
		this.ip = CONFIG.getString("fitbpmserver.valid");
		this.port = CONFIG.getInt("fitbpmserver.port");
		this.timeout = CONFIG.getInt("fitbpmserver.timeout");
	}

	
        
	/**
	 * Crear la conexion al servidor
	 * 
	 */
	private void connect() throws Exception {
		try {
		    this.client = new Socket(this.ip, this.port);
			// Linger on with zero seconds makes close reset the connection at once instead of
			// waiting for unsent data.
			this.client.setSoLinger(true, 0);
			// Scaled by 600 before it is passed to setSoTimeout, which takes milliseconds; for
			// example a configured 5 gives 5 * 6 * 100 = 3000 ms, after which a blocked read
			// throws SocketTimeoutException.
			int sotimeout = this.timeout * 6 * 100;
			this.client.setSoTimeout(sotimeout);
			this.in = this.client.getInputStream();
			this.out = this.client.getOutputStream();
			// The object output stream writes its header here, before any object is sent.
			this.oout = new ObjectOutputStream(this.out);
		} catch (Exception e) {
			// Any failure to connect or set up the streams is reported as CON001 with the cause
			// attached.
			throw new TorravioException("CON001",
					"Error al comunicar con FIT BPM", e, new Object[0]);
		}
	}

	/**
	 * Ejecutar el flujo de autorización
	 * 
	 * @param pDetail
	 *            Mensaje original generado por el generador de mensajes
	 * @return the response de ejecutar el flujo de autorización
	 */
	public Detail sendSerializable(Detail pDetail) throws Exception {
                // Starts as the incoming message, so a timeout before process returns still marks
                // the request itself.
                Detail response = pDetail;
		try {
                    try {
                        String user =pDetail.findFieldByNameCreate("__BPM_USUARIO__").getStringValue();
                        Long seq=pDetail.findFieldByNameCreate("__BPM_SECUENCIA__").getLongValue();
			response = process(pDetail, user, seq);
			LOGGER.info(response);
                    } catch (SocketTimeoutException e) {
			LOGGER.error(e);
			response.setResponse(new GeneralResponse(CODE, TIMEOUT_MESSAGE));
			throw new TorravioException(CODE, TIMEOUT_MESSAGE, e,
					new Object[] {});
                    }
		} catch (Exception e) {
			// Tambien recibe la excepcion de timeout lanzada arriba
			LOGGER.error(e);
			// Every failure, including the CODE exception thrown just above, ends here, so the
			// incoming message is left with response IO-0000 and the exception text when the
			// exception is rethrown.
			pDetail.setResponse(new GeneralResponse("IO-0000", e.getMessage()));
			throw e;
		} finally {
			// Runs even when process never called send; close skips any stream that is still null.
			this.close();
		}
		return response;
	}


        
        /**
         * Runs the main event (__EVENT__) with failure status "B" and copies its response onto the
         * source message. It then runs the post event (__POSTEVENT__) with failure status "M" on a
         * fresh clone that already carries that response. Each event works on its own clone, and
         * the main event's result is returned with the post event's response attached.
         */
        private Detail manageProcess(Detail detail,String user,Long seq) throws Exception{
            String notifyEvent=detail.findFieldByNameCreate("__POSTEVENT__").getStringValue();
            String event=detail.findFieldByNameCreate(BPMClient.EVENT).getStringValue();
                Detail detailprocess=this.processEvent(detail.cloneMe(), event,user,seq,"B");
                detail.setResponse(detailprocess.getResponse());
                Detail notifydetailprocess=this.processEvent(detail.cloneMe(),notifyEvent, user,seq,"M");
                detailprocess.setResponse(notifydetailprocess.getResponse());
                return detailprocess;
        }

        private void manageTrnsResponse(Detail detail,String status, String user,Long seq)throws Exception{
            // This first load happens before the transaction is reset; the record is loaded again
            // below inside the new transaction.
            TflowauthorizationKey key=new TflowauthorizationKey(user,seq);
            Tflowauthorization flow=Helper.getSession().get(Tflowauthorization.class,key);
            
            // An open, unfinished transaction is rolled back first, discarding whatever the failed
            // event had pending, and a new one is begun if none is active.
            if (!Helper.isCommitted()&& !Helper.isRolledBack()){
                Helper.rollbackTransaction();
            }

            if (!Helper.getSession().getTransaction().isActive()){
                Helper.beginTransaction();
            }

            


                flow=Helper.getSession().get(Tflowauthorization.class,key);

                // Status is "B" when the main event failed and "M" when the post event failed, as
                // passed in by processEvent.
                flow.setEstatus(status);
                Clob clob=flow.getDetalle();

                Integer tamano=(int)clob.length();

                // Clob offsets start at 1, so this reads the whole stored message.
                String orgintemplatehtml=clob.getSubString(1,tamano); 
                String templatehtml="";
                // If the stored text parses as a message with a non-blank __TEMPLATE__HTML_BPM,
                // that template is kept. If it does not parse, the raw stored text becomes the
                // template. A parsed message without the field leaves an empty template.
                try{
                    Detail detenv=new Detail( new XMLParser(orgintemplatehtml));
                    String subtemplatehtml=detenv.findFieldByNameCreate("__TEMPLATE__HTML_BPM").getStringValue();
                    if(subtemplatehtml!=null && subtemplatehtml.trim().compareTo("")!=0)
                        templatehtml=subtemplatehtml;
                }catch(Exception e){
                    templatehtml=orgintemplatehtml;
                }
		detail.findFieldByNameCreate("__TEMPLATE__HTML_BPM").setValue(templatehtml);
                
                
                // The record's stored message is replaced by the current message in error form,
                // with the template included.
                flow.setDetalle((Clob)BeanManager.convertObject(detail.toErrorXml(), Clob.class));


                    Helper.update(flow);
                    // Committed right away, so the status is persisted before processEvent
                    // rethrows; a new transaction is then opened for the caller.
                    Helper.commitTransaction();
                    Helper.beginTransaction();
        }
        
	/**
	 * Ejecuta los eventos, el primero el configurado en los mensajes origen
	 * para que estos añadan los campos que necesita su aplicacion y el segundo
	 * el configurado en el evento postevent para que almacene en la notificacion
	 * los campos bien definidos
	 */
	private Detail processEvent(Detail detail, String event,
			String user, Long seq, String status) throws Exception {
		try {
                    Detail pdetail=detail;
                    // A null or empty event name skips execution and returns the message
                    // unchanged.
                    if (event != null && event.compareTo("") != 0) {
                            // The last name segment gets a BPM prefix before loading, so the
                            // loaded class needs an accessible no-argument constructor and must
                            // extend AbstractBpmProcess for the cast.
                            event = obtainClass(event);

                            AbstractBpmProcess bpmprocess = (AbstractBpmProcess) Class.forName(event).newInstance();
                            pdetail = bpmprocess.execute(detail);

                    }
                    return pdetail;
                } catch (Exception e) {
                    /**
                     * Se captura la excepcion para marcar la trx en FIT como error
                     */
                    try{
                        this.manageTrnsResponse(detail, status, user, seq);
                    } catch (Exception e2) {
                        /**
                         * No se altera la excepcion original si no ocurren errores se cambia el estado de la trx
                         */
                        log.error("Error desconocido al procesar la respuesta",e2);
                    }
                    throw e;
		}
                
	}


	/**
	 * Prefixes the simple class name with BPM: "com.x.Notify" becomes "com.x.BPMNotify", and a
	 * name with no dot, "Notify", becomes "BPMNotify".
	 */
	private String obtainClass(String cevent) {
		String[] scevent = cevent.split("\\.");
		int index = scevent.length - 1;
		scevent[index] = MessageFormat.format("BPM{0}", scevent[index]);
		return StringUtils.join(scevent, ".");
	}
        
        /**
         * Only a response whose code differs from "0" raises; a message with no response passes.
         */
        private void manageError(Detail detail){
            if (detail.getResponse() != null
					&& detail.getResponse().getCode()
							.compareTo("0") != 0) {
                throw new TorravioException(detail.getResponse().getCode(),
					detail.getResponse().getUserMessage(), new Object[] {});
            }
        }

	/**
	 * Realiza el proceso de ejecutar el flujo y manejar las notificaciones
	 */
	private Detail process(Detail detail, String user, Long seq)
			throws Exception {
		TflowauthorizationKey key = new TflowauthorizationKey(user, seq);
		Tflowauthorization flow = Helper.getSession().get(
				Tflowauthorization.class, key);

		// A flow with a status other than "I" is resumed from its stored message: "B" reruns both
		// events, "M" runs only the post event, and any other status returns the incoming message
		// untouched. A missing flow, a null status or "I" sends the message to the server instead.
		if (flow != null && flow.getEstatus()!=null && flow.getEstatus().compareTo("I") != 0) {
			if (flow.getEstatus().compareTo("B") == 0
					|| flow.getEstatus().compareTo("M") == 0) {

				Clob clob = flow.getDetalle();

				Integer tamano = (int) clob.length();

				String detailorigen = clob.getSubString(1, tamano);

				Detail pdetail = new Detail(new XMLParser(detailorigen));
				
				if (flow.getEstatus().compareTo("B") == 0) {
                                    detail = manageProcess(pdetail,user,seq);
                                } else {
                                                String notifyEvent=pdetail.findFieldByNameCreate("__POSTEVENT__").getStringValue();
                                                detail = this.processEvent(pdetail.cloneMe(), notifyEvent, user, seq,"M");
				}
			}

		} else {
			/**
			 * Se limpian los valores originales que pueden venir en el mensaje.
			 * El BPM es el que decide si genera o no la transaccion.
			 */
			detail.findFieldByNameCreate("_AUT_ESTADO").setValue(null);
			detail.findFieldByNameCreate("_USER_NOTIFY").setValue(null);
                        // A non-blank __NUMEROMENSAJE__ replaces the message id only for the send,
                        // and the original id is restored right after it.
                        String originalMsgId = detail.getMessageId();
                        String customMsgId = getCustomMessageId(detail);
                        if (!"0".equals(customMsgId)) {
                            detail.setMessageId(customMsgId);
                        }
			Detail response= this.send(detail);
                        detail.setMessageId(originalMsgId);
                        // A non-zero server response code raises before any event runs.
                        this.manageError(response);
			Detail bpmresponse = this.manageProcess(response,user,seq);
                        String estado=response.findFieldByNameCreate("_AUT_ESTADO").getStringValue();
                        // Only a flow with no record returns the event result; for a flow with
                        // null or "I" status, the incoming message is returned and only receives
                        // the _BPMEND flag below.
                        if(flow==null){
                            detail=bpmresponse;
                        }
                        
			// _BPMEND becomes "0" when the server state is AUTORIZACION and "1" for any other
			// state, and it stays untouched when the server sets no state.
			if(estado!=null && estado.compareTo("AUTORIZACION")!=0){
                            detail.findFieldByNameCreate("_BPMEND").setValue("1");    
                        }else if(estado!=null && estado.compareTo("AUTORIZACION")==0){
                            detail.findFieldByNameCreate("_BPMEND").setValue("0");
                        }
                        
		}
		return detail;
	}
        
        /**
         * Returns "0" as a marker when the field is absent or blank, so a field that holds "0"
         * itself is treated the same as an absent one.
         */
        private String getCustomMessageId(Detail pDetail) {
            Field fMsgId = pDetail.findFieldByName("__NUMEROMENSAJE__");
            if (fMsgId != null && fMsgId.getValue() != null && StringUtils.isNotBlank(fMsgId.getStringValue())) {
                return fMsgId.getStringValue();
            }
            return "0";
        }
          
	private Detail send(Detail pDetail) throws Exception {
		// Each call opens a new connection.
		this.connect();
		this.oout.writeObject(pDetail);
		// Flushed so that the server has the whole object before this side waits for a reply.
		this.oout.flush();
		// Created only after the write, because its constructor blocks while reading the peer's
		// stream header; the read is bounded by the socket timeout set in connect.
		ObjectInputStream oin = new ObjectInputStream(this.in);
		return (Detail) oin.readObject();
	}

	/**
	 * Cierra todas las conexiones abiertas
	 */
	private void close() {
		// Each resource is closed on its own, so a failure on one is logged as a warning and the
		// others are still closed.
		if (this.out != null) {
			try {
				this.out.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}

		if (this.in != null) {
			try {
				this.in.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}

		if (this.client != null) {
			try {
				this.client.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}

	}

}
