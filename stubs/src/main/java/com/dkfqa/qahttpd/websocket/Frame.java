// Stand-in for the QAHTTPd web server library (not served by any registry): a received WebSocket message.
package com.dkfqa.qahttpd.websocket;

public class Frame {

	private final int opcode;
	private final boolean fin;
	private final byte[] payload;

	public Frame(int opcode, boolean fin, byte[] payload) {
		this.opcode = opcode;
		this.fin = fin;
		this.payload = payload;
	}

	public int getOpcode() {
		return opcode;
	}

	public boolean isFin() {
		return fin;
	}

	public byte[] getPayload() {
		return payload;
	}
}
