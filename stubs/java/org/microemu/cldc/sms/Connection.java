package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS: MicroEmulator opens "sms://" URLs through this class. Nothing is
 * sent to a network; each message is printed and kept in {@link #SENT} as "address|text", where a
 * run or a test can read it. {@link #OPEN} counts the connections not yet closed.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static final Vector SENT = new Vector();
    public static int OPEN;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new ConnectionNotFoundException(name);
        }
        Connection connection = new Connection();
        connection.address = name;
        OPEN++;
        return connection;
    }

    /**
     * The type is ignored and every message is a TextMessage, where WMA throws
     * IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        final String[] fields = {address, null};
        return new TextMessage() {
            public void setAddress(String to) {
                fields[0] = to;
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }

            public String toString() {
                return fields[0] + "|" + fields[1];
            }
        };
    }

    public void send(Message message) throws IOException {
        String record = message.toString();
        SENT.addElement(record);
        System.out.println("SMS sent: " + record);
    }

    public void close() {
        OPEN--;
    }
}
