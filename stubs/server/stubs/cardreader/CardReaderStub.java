/*
 * Stand-in for the Wi-Fi V-ID card reader (a device): answers the app's UDP frames on port 5000 and
 * replies to the sender's address on port 6000 (settings vivimass.wifiReaderPort and vivimass.wifiPhonePort, read by
 * the app too, so that builds running side by side keep apart). A frame is "<reader id>[^]<body><bcc>#" with
 * bcc = TienIch.bcc_check1(body, 6) (discovery comes as "00000^..."); a frame with a wrong bcc gets TBC006,
 * a frame for another reader no answer. The reader serves one phone (address) at a time, its session:
 *   101<ip>  discovery                  -> "101<id>" (a row in the chooser)
 *   103<ip>  choose: no session yet     -> session = that phone, "106TBC002" (UDPListenerService opens
 *                                          GiaoDienKetNoiTheWifi); the session's phone again -> "106Đang là
 *                                          phiên giao dịch của bạn" (the phone screen's own listener then sends
 *                                          its payment); another phone -> "106TBC001" (busy)
 *   100<ip>  card info                  -> "100<card record, ObjectTheVIDDataWifi layout>"
 *   105<ip>  close                      -> session ends, "106TBC005"
 *   200<ip><payment text>_              -> "105" (ask the card password), then 200<ip>PASS <password>_ -> the
 *                                          payment is taken from the card's balance (106TBC010) or refused
 *                                          (106TBCSV_<reason>)
 * 100, 105 and 200 from a phone without the session get "106TBC004" (no one connected).
 * Who listens on port 6000: GiaoDienThanhToanDienThoai's receiveUDP while it shows and the phone's NFC is
 * off, else UDPListenerService (started by DialogChonThietBiWifi, stopped when GiaoDienKetNoiTheWifi closes).
 * JDK only. Usage in tests: new CardReaderStub(card).start(); ... stop().
 */
package stubs.cardreader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardReaderStub {

    /** The card held on the reader. */
    public static class Card {
        public String vId = "1234567";
        public String hoTen = "NGUYEN VAN A";
        public String soCanCuoc = "001090000001";
        public String soTheBHYT = "";
        public String tk = "";
        public long hanMuc = 5000000;
        public String maDvVaCaNhan = "";
        public String dienThoai = "0901234567";
        public String ngayCapCCCD = "010120";
        public String ngaySinh = "01011990";
        public String email = "";
        public String gioiTinh = "1";
        public long soTien = 1000000;
        public String quocTich = "VN";
        public String password = "123456";
    }

    public final String id;
    public final Card card;
    public final List<String> received = new ArrayList<>();
    public final List<String> payments = new ArrayList<>();
    private final int port;
    private final int replyPort;
    private DatagramSocket socket;
    private Thread thread;
    private String pendingPayment;

    public CardReaderStub(Card card) {
        this("TB0001", card, Integer.getInteger("vivimass.wifiReaderPort", 5000), Integer.getInteger("vivimass.wifiPhonePort", 6000));
    }

    public CardReaderStub(String id, Card card, int port, int replyPort) {
        this.id = id;
        this.card = card;
        this.port = port;
        this.replyPort = replyPort;
    }

    public static String bcc(String in, int offset) {
        int sum = 0;
        for (int i = 0; i < in.length(); i++) {
            int c = in.charAt(i);
            if (i % offset == 0) c = c + (i / offset) + 3;
            sum += c;
        }
        String s = "" + sum;
        if (s.length() > 4) s = s.substring(s.length() - 4);
        while (s.length() < 4) s = "0" + s;
        return s;
    }

    static String pad(String s, int len) {
        if (s == null) s = "";
        if (s.length() > len) return s.substring(0, len);
        StringBuilder b = new StringBuilder(s);
        while (b.length() < len) b.append(' ');
        return b.toString();
    }

    static String padNumber(long n, int len) {
        String s = "" + n;
        while (s.length() < len) s = "0" + s;
        return s;
    }

    /** The card data in the reader's fixed-width record. */
    public String record() {
        return pad(card.vId, 7) + pad(card.hoTen, 20) + pad(card.soCanCuoc, 12) + pad(card.soTheBHYT, 15) + pad(card.tk, 20)
                + pad("", 63) + padNumber(card.hanMuc, 10) + pad(card.maDvVaCaNhan, 20) + pad(card.dienThoai, 10)
                + pad(card.ngayCapCCCD, 6) + pad(card.ngaySinh, 8) + pad(card.email, 36) + pad(card.gioiTinh, 1)
                + padNumber(card.soTien, 13) + pad(card.quocTich, 3);
    }

    public CardReaderStub start() throws SocketException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(this::loop, "card-reader-stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        if (socket != null) socket.close();
    }

    private void loop() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                synchronized (received) {
                    received.add(msg);
                }
                String reply = answer(msg, p.getAddress().getHostAddress());
                if (reply != null) {
                    byte[] out = (id + "^" + reply).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, p.getAddress(), replyPort));
                }
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static final Pattern FRAME = Pattern.compile("^(.*)(\\d{4})#$", Pattern.DOTALL);
    private static final Pattern SO_TIEN = Pattern.compile("SO TIEN (\\d+)_");
    private String session;

    /** The reply body to one frame from the phone at address from, or null for none. */
    public synchronized String answer(String msg, String from) {
        String frame = msg.startsWith(id) ? msg.substring(id.length()) : msg.startsWith("00000^") ? msg.substring(5) : null;
        if (frame == null) return null;
        if (frame.startsWith("^")) frame = frame.substring(1);
        Matcher m = FRAME.matcher(frame);
        if (!m.matches() || m.group(1).length() < 3) return "106TBC006";
        String body = m.group(1);
        if (!bcc(body, 6).equals(m.group(2))) return "106TBC006";
        String cmd = body.substring(0, 3);
        String rest = body.substring(3);
        if (cmd.equals("101")) return "101" + id;
        if (msg.startsWith("00000^")) return null;
        if (cmd.equals("103")) {
            if (session == null) {
                session = from;
                return "106TBC002";
            }
            return session.equals(from) ? "106Đang là phiên giao dịch của bạn" : "106TBC001";
        }
        if (!from.equals(session)) return "106TBC004";
        switch (cmd) {
            case "100":
                return "100" + record();
            case "105":
                session = null;
                pendingPayment = null;
                return "106TBC005";
            case "200":
                int pass = rest.indexOf("PASS ");
                if (pass < 0) {
                    if (!SO_TIEN.matcher(rest).find()) return "106TBC006";
                    pendingPayment = rest;
                    return "105";
                }
                String password = rest.substring(pass + 5, rest.endsWith("_") ? rest.length() - 1 : rest.length());
                if (pendingPayment == null) return "106TBC008";
                if (!password.equals(card.password)) return "106TBCSV_Sai mat khau the";
                Matcher t = SO_TIEN.matcher(pendingPayment);
                t.find();
                long soTien = Long.parseLong(t.group(1));
                if (soTien > card.soTien) return "106TBCSV_So du the khong du";
                if (soTien > card.hanMuc) return "106TBCSV_Vuot han muc the";
                card.soTien -= soTien;
                payments.add(pendingPayment);
                pendingPayment = null;
                return "106TBC010";
            default:
                return "106TBC006";
        }
    }
}
