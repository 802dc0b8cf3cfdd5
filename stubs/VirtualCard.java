/*
 * Stand-in for the smart card: a card in the first reader of pcscd's vsmartcard-vpcd driver
 * ("Virtual PCD 00 00"). It connects to vpcd, answers with the first Gemalto ATR of
 * ReaderInfo.CardATR, so that PCSCScan finds the card type through javax.smartcardio, and
 * answers every APDU with 6D00 (instruction not supported): it holds no application, since the
 * card's keys are reached through its PKCS#11 module (the SoftHSM2 token of setup-token.sh).
 *
 * Run: java stubs/VirtualCard.java [host] [port]   (defaults: localhost 35963)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;

public class VirtualCard {

    private static final byte[] ATR = {
        (byte) 0x3B, (byte) 0x7D, (byte) 0x96, (byte) 0x00, (byte) 0x00,
        (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xB0,
        (byte) 0x83, (byte) 0x11, (byte) 0x00, (byte) 0xC8, (byte) 0x83,
        (byte) 0x00, (byte) 0x90, (byte) 0x00};

    private static final int POWER_OFF = 0, POWER_ON = 1, RESET = 2, GET_ATR = 4;

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        try (Socket socket = new Socket(host, port)) {
            System.out.println("VirtualCard: connected to vpcd at " + host + ":" + port);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                if (message.length == 1) {
                    switch (message[0]) {
                    case GET_ATR:
                        send(out, ATR);
                        break;
                    case POWER_OFF:
                    case POWER_ON:
                    case RESET:
                        break;
                    default:
                        System.out.println("VirtualCard: unknown control " + message[0]);
                    }
                } else {
                    send(out, new byte[] {(byte) 0x6D, (byte) 0x00});
                }
            }
        } catch (EOFException e) {
            System.out.println("VirtualCard: vpcd closed the connection");
        }
    }

    private static void send(DataOutputStream out, byte[] payload) throws Exception {
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }
}
