/*
 * Sends the client's payload as a binary SMS on its own thread, then hands control back to the
 * client. The run method opens a message connection to the client's address, sends, and sets
 * status 1 only on success; after an IOException or a refused send it still clears the busy flag
 * and notifies the client.
 */
package com.norbelio.pa.client;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

/**
 * Background thread that sends the client's payload as a binary SMS.
 */
final class A2Closure extends Thread {
    private final PaClient client;

    A2Closure(PaClient client, int value) {
        this.client = client;
    }

    public final void run() {
        Object unused = null;
        try {
            String address;
            MessageConnection connection;
            BinaryMessage message;
            (message = (BinaryMessage) (connection = (MessageConnection) Connector.open(address = PaClient.getAddress(client)))
                    .newMessage("binary")).setAddress(address);
            byte[] payload = PaClient.getPayload(client);
            message.setPayloadData(payload);
            try {
                // The static send-in-progress flag is cleared on both the success and the
                // SecurityException paths.
                PaClient.setSendInProgress(true);
                connection.send(message);
                new String(payload);
                Object unusedResult = null;
                PaClient.setStatus(client, 1);
                PaClient.setSendInProgress(false);
            } catch (SecurityException e) {
                // Sending was not permitted by the user or the platform
                PaClient.setSendInProgress(false);
            }
            connection.close();
        } catch (IOException e) {
        }
        // Reached even when an IOException was swallowed, so the status is left unchanged on
        // failure.
        PaClient.setBusy(false);
        PaClient.onSendFinished(client);
    }
}
