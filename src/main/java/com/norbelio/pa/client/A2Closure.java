package com.norbelio.pa.client;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

/**
 * Background thread that sends the client's payload as a binary SMS.
 */
final class A2Closure extends Thread {
    private final MessageSender client;

    A2Closure(MessageSender client, int value) {
        this.client = client;
    }

    public final void run() {
        Object unused = null;
        try {
            String address;
            MessageConnection connection;
            BinaryMessage message;
            (message = (BinaryMessage) (connection = (MessageConnection) Connector.open(address = MessageSender.getAddress(client)))
                    .newMessage("binary")).setAddress(address);
            byte[] payload = MessageSender.getPayload(client);
            message.setPayloadData(payload);
            try {
                MessageSender.setSendInProgress(true);
                connection.send(message);
                new String(payload);
                Object unusedResult = null;
                MessageSender.setStatus(client, 1);
                MessageSender.setSendInProgress(false);
            } catch (SecurityException e) {
                // Sending was not permitted by the user or the platform
                MessageSender.setSendInProgress(false);
            }
            connection.close();
        } catch (IOException e) {
        }
        MessageSender.setBusy(false);
        MessageSender.onSendFinished(client);
    }
}
