package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in SMS service: MicroEmulator opens it for "sms://" addresses. Nothing is paid for here,
 * so it refuses every message; only a test's own call to allowNextMessage lets one through.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
  private static int allowed;

  public static synchronized void allowNextMessage() {
    allowed++;
  }

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
    return new Connection();
  }

  public Message newMessage(String type) {
    return new TextMessage() {
      public void setPayloadText(String data) {
      }
    };
  }

  public void send(Message message) throws IOException {
    synchronized (Connection.class) {
      if (allowed == 0) {
        throw new IOException("message refused: unpaid");
      }

      allowed--;
    }
  }

  public void close() {
  }
}
