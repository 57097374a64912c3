package com.welrifen.client;

import static org.junit.Assert.assertEquals;

import com.welrifen.Peer;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** How messages are written and read on both ends. */
public class ProtocolTest {
	@Test
	public void messagesAreWrittenAndParsed() throws Exception {
		Peer client, server;
		// Both ends are Peers, so each writes down what it hears in the same form.
		try (ServerSocket listener = new ServerSocket(0)) {
			client = new Peer(new Socket("localhost", listener.getLocalPort()));
			server = new Peer(listener.accept());
		}
		OutputStream raw = client.getSocket().getOutputStream();

		// Headings go out as compass degrees from -180 to 180
		client.sendShipStateRad(1, 10, 20, 1.5f, 0, 2.5f);
		client.sendShipStateRad(1, 10, 20, 1.5f, Math.PI, 2.5f);
		client.sendWindRad(10, -Math.PI);
		assertEquals("shipState:1:10:20:1.5:90.0:2.5", server.next(5000));
		assertEquals("shipState:1:10:20:1.5:-90.0:2.5", server.next(5000));
		assertEquals("wind:10:270", server.next(5000));

		// Shores are offset, cleared with x, and never read past the message
		client.sendShore(new float[] { 1, 2, 3, 4 }, 10, 20);
		client.sendShore(null);
		// Written raw: the count says 5 points, but only the one pair in the message is read.
		raw.write("shore:5:1:2;".getBytes());
		assertEquals("shore:2:11:22:13:24", server.next(5000));
		assertEquals("shore:0", server.next(5000));
		assertEquals("shore:1:1:2", server.next(5000));

		// Separators in a name become spaces; missing arguments read as 0 or empty
		client.sendRegister(1, "a:b;c");
		// "fire;" and "register;" have no arguments.
		raw.write("fire;\nregister;".getBytes());
		assertEquals("register:1:a b c", server.next(5000));
		assertEquals("fire:0", server.next(5000));
		assertEquals("register:0:", server.next(5000));

		// An unknown type raises an error, and the Peer stops listening, so this message must come
		// last.
		raw.write("bogus:1;".getBytes());
		assertEquals("error:The message that was received was invalid! Message recieved was: bogus", server.next(5000));
	}
}
