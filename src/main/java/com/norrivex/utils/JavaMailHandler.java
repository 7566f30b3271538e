package com.norrivex.utils;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * This JavaMailHandler is used to send email with file attachments
 *
 */
public class JavaMailHandler
{
  protected String smtpHost = null;

  protected String smtpUser = null;

  protected String smtpPassword = null;

  protected Transport tr = null;

  protected Session sess = null;
  
  protected Log log = null;

  /**
   * With this constructor sess stays null, so sending fails and returns false unless sess is
   * assigned.
   */
  public JavaMailHandler()
  {    
  }

  public JavaMailHandler(String smtpHost, String smtpUser, String smtpPassword, Log log)
  {
    this.smtpHost = smtpHost;
    this.smtpUser = smtpUser;
    this.smtpPassword = smtpPassword;
    this.log = log;

    Properties props = new Properties();
    props.put("mail.smtp.host", smtpHost);

    // getDefaultInstance returns the JVM-wide default session, and the properties from the first
    // call are kept. A later handler still connects to its own smtpHost because connect receives
    // it directly.
    sess = Session.getDefaultInstance(props, null);
  }

  /**
   * Sends without CC or BCC.
   */
  public boolean sendEmail(String[] recipientAddress, String fromAddress, String subject, String text)
  {
    return sendEmail(recipientAddress, null, null, fromAddress, subject, text);
  }

  /**
   * Returns false instead of throwing on any failure, such as a null text, a null recipient array
   * or an invalid address, and logs the error. Text starting with "<html", in any case, is sent as
   * HTML.
   */
  public boolean sendEmail(String[] recipientAddress, String[] cc, String[] bcc, String fromAddress, String subject, String text)
  {
    try
    {      
      tr = sess.getTransport("smtp");

      tr.connect(smtpHost, smtpUser, smtpPassword);

      Message email = new MimeMessage(sess);

      /** reformat the subject depending on whether the account was registered using a reseller */
      if (subject!=null && subject.indexOf("and Business Builder") > -1){
    	// The part before "and Business Builder" is taken as the reseller. "Acme and Business Builder"
    	// becomes the fixed welcome subject plus "courtesy of Acme", while "flowbuilder" in any
    	// case adds no courtesy text.
    	int andPos = subject.indexOf("and Business Builder");
    	String reseller = subject.substring(0, andPos);
    	reseller = reseller.trim();
    	
    	StringBuffer newSubject = new StringBuffer("Welcome to the portal.example service ");
    	if(reseller != null && !reseller.equalsIgnoreCase("flowbuilder")){
    		newSubject.append("courtesy of " + reseller);
    	}
    	
    	subject = newSubject.toString();
    	
    	if (log != null) {
    	  log.write(Log.ERROR, subject);
    	}
      }
      
      email.setSubject(subject);

      email.setFrom(new InternetAddress(fromAddress));

      Address[] replyList = new Address[]
      { new InternetAddress(fromAddress) };

      email.setReplyTo(replyList);

      Address[] toList = new Address[recipientAddress.length];

      for (int i = 0; i < recipientAddress.length; i++)
      {
        toList[i] = new InternetAddress(recipientAddress[i]);
      }

      email.setRecipients(Message.RecipientType.TO, toList);
      
      if (cc != null)
      {
        Address[] ccList = new Address[cc.length];
        for (int i = 0; i < cc.length; i++)
        {
          ccList[i] = new InternetAddress(cc[i]);
        }
        email.setRecipients(Message.RecipientType.CC, ccList);
      }

      if (bcc != null)
      {
        Address[] bccList = new Address[bcc.length];
        for (int i = 0; i < bcc.length; i++)
        {
          bccList[i] = new InternetAddress(bcc[i]);
        }
        email.setRecipients(Message.RecipientType.BCC, bccList);
      }

      email.setSentDate(new Date());

      if (text.toLowerCase().startsWith("<html"))
      {
        email.setContent(text, "text/html");
      }
      else
      {
        email.setText(text);
      }

      // CC and BCC recipients are delivered to as well as the TO addresses.
      tr.sendMessage(email, email.getAllRecipients());

      return true;
    }
    catch (Exception e)
    {
      if(log != null){
    	  log.write(Log.ERROR, "JavaMailHandler.sendEmail Exception: ");
      	  log.printStackTrace(e);
      }else{
      	e.printStackTrace();
      }
      
      return false;
    }
    finally
    {
      closeTransport();
    }
  }

  /**
   * Send an email with fileNames or textFileContents as file attachments. fileNames is assumed
   * to be an array of file names which the mail handler may load from disk. If textFileContents
   * is a non-null arrary, then it is assumed that any non-null elements in it correspond
   * to elements of logicalFileNames which are to be used to name the content of the
   * particular atachment into the file.
   */
  public boolean sendEmailWithAttachments(String[] recipientAddress, String fromAddress, String subject, String text, String[] fileNames, String[] textFileContents, String[] logicalFileNames)
  {
    return sendEmailWithAttachments(recipientAddress, fromAddress, subject, text, fileNames, textFileContents, logicalFileNames, null, null);
  }

  /**
   * Send an email with fileNames or textFileContents or binaryFileContents as file attachments.
   * fileNames is assumed to be an array of file names which the mail handler may load from disk.
   * If textFileContents is a non-null arrary, then it is assumed that any non-null elements in it correspond
   * to elements of logicalFileNames which are to be used to name the content of the particular atachment into the file.
   * If binaryFileContents is a non-null array, then it is assumed that any non-null elements in it correspond
   * to any non-null elements of logicalFileNames which are to be used to name the content of the particular atachment
   * into the file. If an element n in the binaryFileContents is to be indexed into, then the corresponding n'th element
   * binrayMimeTypes should provide its mime type for the attachment.
   */
  public boolean sendEmailWithAttachments(String[] recipientAddress, String fromAddress, String subject, String text, String[] fileNames, String[] textFileContents, String[] logicalFileNames, Object[] binaryFileContents, String[] binaryMimeTypes)
  {
    try
    {      
      tr = sess.getTransport("smtp");

      tr.connect(smtpHost, smtpUser, smtpPassword);

      Message email = new MimeMessage(sess);

      // Unlike sendEmail, the subject is used unchanged.
      email.setSubject(subject);

      email.setFrom(new InternetAddress(fromAddress));

      Address[] replyList = new Address[]
      { new InternetAddress(fromAddress) };

      email.setReplyTo(replyList);

      Address[] toList = new Address[recipientAddress.length];

      for (int i = 0; i < recipientAddress.length; i++)
      {
        toList[i] = new InternetAddress(recipientAddress[i]);
      }

      email.setRecipients(Message.RecipientType.TO, toList);

      email.setSentDate(new Date());

      // multipart message to hold both message text and attachments
      MimeMultipart mult = new MimeMultipart();

      /* create and fill the first message part which holds the main text */
      MimeBodyPart main = new MimeBodyPart();
      // The body is always the first part, ahead of all attachments.
      if (text.toLowerCase().startsWith("<html"))
      {
        main.setContent(text, "text/html");
      }
      else
      {
        main.setContent(text, "text/plain");
      }
      mult.addBodyPart(main);

      /* add file based attachments */
      if (fileNames != null)
      {
        for (int m = 0; m < fileNames.length; m++)
        {
          // Null entries are skipped. Each attachment is named by its file name without the
          // directory.
          if (fileNames[m] != null)
          {
            /* initialising the body part of the mail to be associated with
             * the attachment 
             */
            MimeBodyPart attach = new MimeBodyPart();

            /* read the file which is to be attached into this body 
             * part and deposit it in as a FileDataSource
             */
            FileDataSource fds = new FileDataSource(fileNames[m]);

            /* now we offer this data to the mail system (supplied to the 
             * mailing system as a DataHandler object): we also determine 
             * the mime type for the file based on its extension
             */
            attach.setDataHandler(new DataHandler(fds));

            /* set the filename for this attachment */
            attach.setFileName(fds.getName());

            /* Add the attachment to the multipart message */
            mult.addBodyPart(attach);
          }
        }
      }

      /* add in-memory attachment data as the text for the attachments */
      if (logicalFileNames != null)
      {
        // Index m is shared: textFileContents, binaryFileContents and binaryMimeTypes must reach
        // at least index m wherever they are read. Text content wins when both are present.
        for (int m = 0; m < logicalFileNames.length; m++)
        {
          if (logicalFileNames[m] != null)
          {
            if ((textFileContents != null && textFileContents[m] != null) || (binaryFileContents != null && binaryFileContents[m] != null))
            {
              /* initialising the body part of the mail to be associated with
               * the attachment 
               */
              MimeBodyPart attach = new MimeBodyPart();

              if (textFileContents != null && textFileContents[m] != null)
              {
                attach.setText(textFileContents[m]);
              }
              else
              {
                // A binary element must be a byte[], and binaryMimeTypes[m] gives its content
                // type.
                byte[] cont = (byte[]) binaryFileContents[m];
                ByteArrayDataSource bds = new ByteArrayDataSource(cont, binaryMimeTypes[m]);
                attach.setDataHandler(new DataHandler(bds));
              }

              /* set the filename for this attachment */
              attach.setFileName(logicalFileNames[m]);

              /* Add the attachment to the multipart message */
              mult.addBodyPart(attach);
            }
          }
        }
      }

      /* set the multipart object as the new content of the mail */
      email.setContent(mult);

      // Any failure, including an attachment file that cannot be read, is logged and returns
      // false.
      tr.sendMessage(email, toList);

      return true;
    }
    catch (Exception e)
    {
      if(log != null){
    	  log.write(Log.ERROR, "JavaMailHandler.sendEmail Exception: ");
    	  log.printStackTrace(e);
      }else{
      	e.printStackTrace();
      }
      return false;
    }
    finally
    {
      closeTransport();
    }
  }

  /**
   * Closes the SMTP connection of the last send, whether it succeeded or failed.
   */
  private void closeTransport()
  {
    try
    {
      if (tr != null)
        tr.close();
    }
    catch (MessagingException e)
    {
      if (log != null)
        log.printStackTrace(e);
    }
  }
}
