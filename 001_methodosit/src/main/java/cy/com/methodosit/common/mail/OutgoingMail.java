/*
 * Builds and sends one SMTP message through JavaMail, using the host and port held in
 * GlobalProperties. The constructor creates a fresh Session, an empty MimeMessage and an empty
 * MimeMultipart. The recipient, subject and sender setters write straight to the message, while
 * setText and attach only append parts to the multipart. The multipart becomes the message content
 * only inside send, so all text and attachments must be added before it. Every MessagingException
 * or IOException is logged and rethrown wrapped in a BackEndException.
 */
package cy.com.methodosit.common.mail;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.GlobalProperties;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Class used to create an outgoing mail message
 * 
 */

public class OutgoingMail {
	private static final Logger log = Logger.getLogger(OutgoingMail.class);

	private MimeMessage mailMessage;
	private Multipart multipart;

	public OutgoingMail() throws BackEndException {
		Properties props = new Properties();
		String tmp;
		
		tmp = GlobalProperties.get("mail.smtp.host");
		// Host and port are both required; a missing one stops construction before any Session
		// exists.
		if (tmp==null) throw new BackEndException ("Outgoing mail server was not set");
		props.put("mail.smtp.host", tmp); 
		tmp = GlobalProperties.get("mail.smtp.port");
		if (tmp==null) throw new BackEndException ("Outgoing mail server port was not set");
		props.put("mail.smtp.port", tmp); 
		// JavaMail reads this timeout in milliseconds, so a connect attempt gives up after one
		// second.
		props.put("mail.smtp.connectiontimeout", 1000); 
		
		Session session = Session.getInstance(props);
		mailMessage = new MimeMessage(session);
		multipart=new MimeMultipart();
	}
	public void addRecipientTo(String address) throws BackEndException {
		try {
			// The String form of addRecipients parses a comma-separated list, so one call can add
			// several addresses, and repeated calls add to the list rather than replace it; the CC
			// and BCC methods behave the same way.
			mailMessage.addRecipients(Message.RecipientType.TO, address); 
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}			
	}	
	public void addRecipientCC(String address) throws BackEndException { 
		try {
			mailMessage.addRecipients(Message.RecipientType.CC, address); 
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}
	public void addRecipientBCC(String address) throws BackEndException { 
		try {
			mailMessage.addRecipients(Message.RecipientType.BCC, address); 		
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}
	public void setSubject(String subject) throws BackEndException {
		try {
			mailMessage.setSubject(subject);
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		} 
		
	}
	public void setText(String text) throws BackEndException {
		try {
 			// Create the message body part
 	         MimeBodyPart messageBodyPart = new MimeBodyPart();
 	         // Fill the message
 	         messageBodyPart.setText(text);
 	         // Each call appends another text part, so calling setText twice yields two text parts
 	         // rather than a replaced body.
 	         multipart.addBodyPart(messageBodyPart);
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		} 
	}
	public void setFrom(String address) throws BackEndException {
		try {
			mailMessage.setFrom(new InternetAddress(address));
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		} 
	}
	public void send() throws BackEndException {
		log.debug("sending email");
		try {
			// Setting the content here, and not in setText or attach, lets parts be added in any
			// order until the message is sent.
			mailMessage.setContent(multipart);
			Transport.send(mailMessage);
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		} 
	}
	
	public void attach(File file) throws BackEndException {
		try {
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			// attachFile reads the file and names the part after it; a file that cannot be read
			// raises IOException, which is wrapped like a mail error.
			messageBodyPart.attachFile(file);
			multipart.addBodyPart(messageBodyPart);
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		} catch (MessagingException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		} 
	}
}
