package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS service (a device, which can't be had here); it sends nothing.
 * MicroEmulator's Connector opens "sms://number" with the class org.microemu.cldc.sms.Connection.
 * The WMA package served on Maven Central (org.microemu:microemu-jsr-120, which gives the
 * javax.wireless.messaging API) has one that drops every message; this class comes before that
 * jar on the class path and takes its place. Each text message it is given is kept: in
 * {@link #sent} as {number, text}, and as one line "number TAB text" (UTF-8; a newline in the
 * text is written as \n) appended to the file named by the system property thjava.sms.file,
 * by default thjava-sms.txt in java.io.tmpdir.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
    /** Every message sent so far, oldest first, each a String[] {number, text}. */
    public static final List<String[]> sent = new Vector<String[]>();

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("this stand-in sends text messages only: " + type);
        }
        Text message = new Text();
        message.address = to;
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null) {
            throw new IllegalArgumentException("no address");
        }
        String number = to.startsWith("sms://") ? to.substring(6) : to;
        String text = ((TextMessage) message).getPayloadText();
        if (text == null) {
            text = "";
        }
        synchronized (sent) {
            sent.add(new String[] {number, text});
            String file = System.getProperty("thjava.sms.file",
                    new File(System.getProperty("java.io.tmpdir"), "thjava-sms.txt").getPath());
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write((number + "\t" + text.replace("\\", "\\\\").replace("\n", "\\n") + "\n")
                        .getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public Message receive() throws IOException {
        throw new IOException("this stand-in receives no messages");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("this stand-in receives no messages");
    }

    public void close() {
    }

    /** An outgoing text message. */
    static final class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String to) {
            address = to;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String payload) {
            text = payload;
        }
    }
}
