// Stand-in for the anti-cheat client's callback type: what the client reports back to the game.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int errCode, String reason);

        void OnLog(String message);

        int SendPacket(byte[] data);
    }
}
