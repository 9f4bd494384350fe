// Stand-in for the maker's tools library (not served by any registry): a WebSocket frame.
package com.galnemex.tools.websocket;

public class Frame {

	private final int opcode;
	private final byte[] payload;

	public Frame(int opcode, byte[] payload) {
		this.opcode = opcode;
		this.payload = payload;
	}

	public int getOpcode() {
		return opcode;
	}

	public byte[] getPayload() {
		return payload;
	}
}
