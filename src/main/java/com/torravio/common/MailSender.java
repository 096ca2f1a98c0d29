/*
 * Sends one HTML mail from run(), so a caller starts it as a thread and does not wait. The SMTP
 * host, port and sender are read from the fitbpm properties on each run, and the subject and body
 * go out as UTF-8. Every failure, including a malformed address, is logged and not thrown, so the
 * caller never learns whether the mail was sent.
 */
package com.torravio.common;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Envia un correo HTML en su propio hilo, por el servidor SMTP de la configuracion fitbpm
 * (mail.smtp.host, mail.smtp.port, mail.from).
 */
public class MailSender extends Thread {

    private final String subject;

    private final String text;

    private final String email;

    public MailSender(String subject, String text, String email) {
        this.subject = subject;
        this.text = text;
        this.email = email;
    }

    @Override
    public void run() {
        try {
            PropertiesHandler ph = new PropertiesHandler("fitbpm");
            Properties props = new Properties();
            props.put("mail.smtp.host", ph.getStringValue("mail.smtp.host"));
            props.put("mail.smtp.port", ph.getStringValue("mail.smtp.port"));
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(ph.getStringValue("mail.from")));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
            message.setSubject(subject, "UTF-8");
            message.setContent(text, "text/html; charset=UTF-8");
            // Transport.send connects to the SMTP server, sends the message and closes the
            // connection in one call.
            Transport.send(message);
        } catch (Exception e) {
            TorravioLogger.getLogger().error("No se pudo enviar el correo a " + email, e);
        }
    }
}
