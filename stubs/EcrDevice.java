/*
 * STAND-IN for the ECR (fiscal printer with a customer display and a cash drawer), not the
 * device itself: it answers on a pty what the project's services send, keeps the few figures
 * they read back, and prints what the printer would print. Its contract is
 * ../shared/ecr-device.md. JDK only; needs socat.
 *
 *   java stubs/EcrDevice.java [HOST port, default /tmp/ttyELDEREX] [--journal FILE]
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EcrDevice {

    static final int DLE = 0x10, STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, SKIP = 0x18;
    static final int ENTER = 0x91, ESC = 0x92, FUNC = 0x93;
    // memory layout (addresses of the tables the configuration points at)
    static final int TAB_RAM = 0x0100, TAB_RAM_EX = 0x0200, DEPARTMENTS = 0x0300, VAT = 0x0600,
            FISCAL = 0x0700, RECEIPT_TOTAL = 0x0800;
    // fiscal area offsets
    static final int RECEIPT_NUMBER = 6, DAILY = 12, NOT_PAID = 17, REFUNDS = 27, PRINTER_ID = 54,
            Z_NUMBER = 65, GRAND = 70, RESTARTS = 76, FM_LEFT = 90;
    static final String TENDERS = "1346", TENDER_NAMES[] = { "CASH", "CHEQUE", "CARD", "OTHER" };

    enum Phase { IDLE, SALES, PAYING, PAID }

    /** A line of the fiscal memory (one per Z report) or of the journal (one per receipt). */
    static class Record {
        final int number;
        final String date;
        final long total;

        Record(int number, String date, long total) {
            this.number = number;
            this.date = date;
            this.total = total;
        }
    }

    static class Refused extends Exception {
    }

    final byte[] mem = new byte[65536];
    final FileWriter journal;
    final List<String> header = new ArrayList<>(Arrays.asList("", "", "", "", ""));
    final List<Record> fiscalMemory = new ArrayList<>(), receipts = new ArrayList<>();
    List<String> receiptLines = new ArrayList<>(), lastReceipt = new ArrayList<>();
    RandomAccessFile line;
    int key = 1, answerId = 0;
    Phase phase = Phase.IDLE;
    boolean training, nonFiscal, refund, onSubtotal;
    long total, paid, lastSale;
    String entry = "", quantity;
    byte[] text;
    List<String> menu = new ArrayList<>();

    EcrDevice(FileWriter journal) {
        this.journal = journal;
        setWord(TAB_RAM, DEPARTMENTS);
        setWord(TAB_RAM + 2, 20);
        setWord(TAB_RAM + 8, VAT);
        setWord(TAB_RAM + 10, 2);
        setWord(TAB_RAM + 32, FISCAL);
        setWord(TAB_RAM + 48, TAB_RAM_EX);
        setWord(TAB_RAM_EX + 18, RECEIPT_TOTAL);
        long[] rates = { 0, 2200, 1000, 400, 500 };
        for (int i = 0; i < 5; i++)
            putBcd(VAT + 2 * i, 2, rates[i]);
        for (int d = 0; d < 30; d++)
            mem[DEPARTMENTS + 20 * d + 18] = (byte) (d % 5);
        byte[] id = "EC00000001".getBytes();
        System.arraycopy(id, 0, mem, FISCAL + PRINTER_ID, id.length);
        putBcd(FISCAL + RESTARTS, 2, 1);
        putBcd(FISCAL + FM_LEFT, 2, 1800);
    }

    public static void main(String[] args) throws Exception {
        String host = "/tmp/ttyELDEREX", journalFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--journal"))
                journalFile = args[++i];
            else
                host = args[i];
        }
        Path hostLink = Paths.get(host), devLink = Paths.get(host + ".ecr");
        Files.deleteIfExists(hostLink);
        Files.deleteIfExists(devLink);
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostLink,
                "pty,raw,echo=0,link=" + devLink).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 100 && !(Files.exists(hostLink) && Files.exists(devLink)); i++)
            Thread.sleep(50);
        EcrDevice ecr = new EcrDevice(journalFile == null ? null
                : new FileWriter(journalFile, StandardCharsets.ISO_8859_1, true));
        ecr.line = new RandomAccessFile(devLink.toFile(), "rw");
        System.out.println("ECR stand-in ready on " + host);
        ecr.serve();
    }

    // ---------------------------------------------------------------- link layer

    void serve() throws Exception {
        byte[] lastAnswer = null;
        int resends = 0;
        while (true) {
            int b = line.read();
            if (b < 0)
                return;
            if (b == 0x1E) {
                reply(new byte[] { 0x01 });
            } else if (b == 0x1F) {
                reply(new byte[] { 7, 0, 0, 0, 0, 0, 0, 7 });
            } else if (b == NAK && lastAnswer != null && resends++ < 3) {
                line.write(lastAnswer);
            } else if (b == ACK || b == SKIP || b == NAK) {
                lastAnswer = null;
            } else if (b == DLE && line.read() == STX) {
                List<Integer> frame = new ArrayList<>();
                int crc = 0;
                while (true) {
                    int c = line.read();
                    if (c == DLE) {
                        c = line.read();
                        if (c == ETX)
                            break;
                    }
                    frame.add(c);
                    crc ^= c;
                }
                if ((crc ^ ETX) != line.read() || frame.size() < 5) {
                    reply(new byte[] { NAK });
                    continue;
                }
                byte[] data = new byte[frame.size() - 4];
                for (int i = 0; i < data.length; i++)
                    data[i] = (byte) (int) frame.get(i + 4);
                byte[] answer = command(data);
                lastAnswer = answer == null ? null : answerFrame(answer);
                resends = 0;
                byte[] out = new byte[1 + (lastAnswer == null ? 0 : lastAnswer.length)];
                out[0] = ACK;
                if (lastAnswer != null)
                    System.arraycopy(lastAnswer, 0, out, 1, lastAnswer.length);
                reply(out);
            }
        }
    }

    void reply(byte[] bytes) throws Exception {
        Thread.sleep(15);
        line.write(bytes);
    }

    byte[] answerFrame(byte[] answer) {
        answerId = answerId % 255 + 1;
        byte[] body = new byte[answer.length + 4];
        body[0] = (byte) answerId;
        System.arraycopy(answer, 0, body, 4, answer.length);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(DLE);
        out.write(STX);
        int crc = 0;
        for (byte b : body) {
            out.write(b);
            if ((b & 0xff) == DLE)
                out.write(DLE);
            crc ^= b & 0xff;
        }
        out.write(DLE);
        out.write(ETX);
        out.write(crc ^ ETX);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- commands

    byte[] command(byte[] data) throws IOException {
        int code = data.length == 0 ? -1 : data[0] & 0xff;
        switch (code) {
            case 'T':
                return concat('T', configuration());
            case 'D': {
                int address = (data[1] & 0xff) + (data[2] & 0xff) * 256, n = data[3] & 0xff;
                return concat('D', Arrays.copyOfRange(mem, address, address + n));
            }
            case 'S':
                return concat('S', status());
            case 'I':
                return null;
            case 'O':
                return output(data);
            default:
                try {
                    if (code == 'A' || isKey(code)) {
                        keys(data, code == 'A' ? 1 : 0);
                        return concat('S', status());
                    }
                    return new byte[] { 'E', 7 };
                } catch (Refused | RuntimeException ex) {
                    clearEntry();
                    return new byte[] { 'E', 1 };
                }
        }
    }

    static boolean isKey(int code) {
        return code < 0x20 || code >= 0x91 || "!\"E123468".indexOf(code) >= 0;
    }

    byte[] configuration() {
        byte[] conf = new byte[76];
        System.arraycopy("1.50".getBytes(), 0, conf, 10, 4);
        LocalDateTime now = LocalDateTime.now();
        int[] date = { now.getDayOfMonth(), now.getMonthValue(), now.getYear() % 100, now.getHour(),
                now.getMinute() };
        for (int i = 0; i < 5; i++)
            conf[30 + i] = (byte) (date[i] / 10 * 16 + date[i] % 10);
        conf[61] = 0x02;
        conf[66] = (byte) (TAB_RAM & 0xff);
        conf[67] = (byte) (TAB_RAM >> 8);
        conf[68] = 'T';
        conf[72] = '2';
        conf[73] = '2';
        conf[74] = '1';
        return conf;
    }

    byte[] status() {
        int flags = 0x41, transaction = 0;
        if (key == 1 && (phase == Phase.SALES || phase == Phase.PAYING)) {
            flags = 0x42;
            transaction = phase == Phase.SALES ? 1 : 33;
        } else if (key == 1 && phase == Phase.PAID) {
            flags = 0x40;
        } else if (key == 4 && !menu.isEmpty() && menu.get(0).equals("F4")) {
            flags = 0xC0;
        }
        return new byte[] { (byte) flags, 0, (byte) transaction, (byte) key, (byte) key };
    }

    byte[] output(byte[] data) throws IOException {
        int device = data.length > 1 ? data[1] : -1;
        if (device == 0x06) {
            String rows = new String(data, 2, Math.min(32, data.length - 2), "ISO-8859-1");
            print("DISPLAY [" + rows.substring(0, 16) + "][" + rows.substring(16) + "]");
        } else if (device == 0x0A) {
            print("DRAWER OPEN");
        } else if (device == 0x0D && nonFiscal) {
            print(new String(data, 5, data.length - 5, "ISO-8859-1"));
        } else {
            return new byte[] { 'E', 1 };
        }
        return new byte[] { 'O' };
    }

    // ---------------------------------------------------------------- keys

    void keys(byte[] data, int from) throws Refused, IOException {
        for (int i = from; i < data.length; i++) {
            int k = data[i] & 0xff;
            if (k >= 0x01 && k <= 0x09 || k == 0x0A || k == 0x0D) {
                entry += k == 0x0A ? '0' : k == 0x0D ? '.' : (char) ('0' + k);
            } else if (key != 1 && k >= '0' && k <= '9') {
                entry += (char) k;
            } else if (k == 0x13) {
                int n = data[++i] & 0xff;
                text = Arrays.copyOfRange(data, i + 1, i + 1 + n);
                i += n;
            } else if (k == 0x00) {
                clearEntry();
                menu.clear();
            } else if (k == 0x94) {
                if (phase != Phase.IDLE)
                    throw new Refused();
                key = data[++i];
                clearEntry();
                menu.clear();
            } else if (k == 0x9A || k == 0x9B) {
                if (key != 4)
                    throw new Refused();
                if (k == 0x9A && getBcd(FISCAL + RECEIPT_NUMBER, 2) != 0)
                    continue; // the day is open: taken and ignored
                training = k == 0x9A;
                print(training ? "TRAINING ON" : "TRAINING OFF");
            } else if (k == ENTER || k == FUNC || k == ESC) {
                if (key != 1)
                    menuKey(k);
            } else if (k == '8') {
                printText();
            } else if (key != 1) {
                throw new Refused();
            } else {
                saleKey(k, i + 1 < data.length ? data[i + 1] & 0xff : 0);
                if (k == 0x1A)
                    i++;
            }
        }
    }

    void clearEntry() {
        entry = "";
        quantity = null;
        refund = false;
        text = null;
    }

    long cents(String number) {
        return new BigDecimal(number).movePointRight(2).longValue();
    }

    void saleKey(int k, int next) throws Refused, IOException {
        boolean open = phase == Phase.SALES || phase == Phase.PAYING;
        if (k == 0x1B) {
            quantity = entry;
            entry = "";
        } else if (k == 0x1C) {
            refund = true;
        } else if (k == 0x1A) {
            if (phase == Phase.PAYING || phase == Phase.PAID || nonFiscal || next < 75 || next > 104)
                throw new Refused();
            if (phase == Phase.IDLE)
                openReceipt();
            long price = entry.isEmpty() ? 0 : cents(entry);
            BigDecimal qty = new BigDecimal(quantity == null ? "1" : quantity);
            long amount = qty.multiply(BigDecimal.valueOf(price)).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
            String description = text == null ? "" : new String(text, "ISO-8859-1");
            if (refund) {
                amount = -amount;
                if (!training)
                    addBcd(FISCAL + REFUNDS, 5, -amount);
                description = "REFUND " + description;
            }
            print(description + " " + qty.stripTrailingZeros().toPlainString() + " x " + money(price) + " "
                    + money(amount) + " VAT " + mem[DEPARTMENTS + 20 * (next - 75) + 18]);
            addToTotal(amount);
            lastSale = amount;
            onSubtotal = false;
            clearEntry();
        } else if (k == '!' || k == '"' || k == 0x1F || k == ' ') {
            if (phase != Phase.SALES || entry.isEmpty())
                throw new Refused();
            long base = onSubtotal ? total : lastSale;
            long amount = k == '!' || k == '"' ? cents(entry)
                    : new BigDecimal(base).multiply(new BigDecimal(entry)).movePointLeft(2)
                            .setScale(0, java.math.RoundingMode.HALF_UP).longValue();
            if (k == '!' || k == 0x1F)
                amount = -amount;
            print((amount < 0 ? "DISCOUNT " : "SURCHARGE ") + (k < '!' ? entry + "% " : "") + money(amount));
            addToTotal(amount);
            clearEntry();
        } else if (k == 'E') {
            print("SUBTOTAL " + money(total));
            onSubtotal = true;
        } else if (k == 0x97) {
            if (phase == Phase.SALES) {
                phase = Phase.PAYING;
                print("TOTAL " + money(total));
            }
        } else if (TENDERS.indexOf(k) >= 0 || k == '2') {
            if (!open || total < 0)
                throw new Refused();
            long remaining = total - paid, amount = entry.isEmpty() ? remaining : cents(entry);
            if (k == '2') {
                if (amount > remaining)
                    throw new Refused();
                if (!training)
                    addBcd(FISCAL + NOT_PAID, 5, amount);
                print("NOT PAID " + money(amount));
            } else {
                print(TENDER_NAMES[TENDERS.indexOf(k)] + " " + money(amount));
            }
            paid += amount;
            phase = Phase.PAYING;
            clearEntry();
            if (paid >= total)
                paidInFull();
        } else if (k == 0x95) {
            if (open)
                throw new Refused();
            if (phase == Phase.PAID) {
                print("END OF RECEIPT");
                lastReceipt = receiptLines;
                receiptLines = new ArrayList<>();
                endReceipt();
            } else if (nonFiscal) {
                print("END OF NON-FISCAL DOCUMENT");
                nonFiscal = false;
            }
        } else if (k == 0x96) {
            if (!open)
                throw new Refused();
            print("VOID");
            receiptLines = new ArrayList<>();
            endReceipt();
        } else if (k == 0x98) {
            if (phase != Phase.IDLE || lastReceipt.isEmpty())
                throw new Refused();
            print("COPY");
            for (String copy : lastReceipt)
                print(copy);
        } else if (k == 0x99) {
            if (phase != Phase.IDLE)
                throw new Refused();
            nonFiscal = true;
            print("NON-FISCAL DOCUMENT");
        } else if (k != ENTER) {
            throw new Refused();
        }
    }

    void openReceipt() throws IOException {
        receiptLines = new ArrayList<>();
        phase = Phase.SALES;
        total = 0;
        paid = 0;
        putBcd(RECEIPT_TOTAL, 5, 0);
        for (String h : header)
            if (!h.isEmpty())
                print(h);
        if (training)
            print("TRAINING");
    }

    void addToTotal(long amount) {
        total += amount;
        putBcd(RECEIPT_TOTAL, 5, Math.abs(total));
        if (total < 0)
            mem[RECEIPT_TOTAL] |= (byte) 0xD0;
    }

    void paidInFull() throws IOException {
        print("CHANGE " + money(paid - total));
        phase = Phase.PAID;
        if (training)
            return;
        addBcd(FISCAL + RECEIPT_NUMBER, 2, 1);
        addBcd(FISCAL + DAILY, 5, total);
        addBcd(FISCAL + GRAND, 6, total);
        int number = (int) getBcd(FISCAL + RECEIPT_NUMBER, 2);
        receipts.add(new Record(number, today(), total));
        print("RECEIPT " + number);
    }

    void endReceipt() {
        phase = Phase.IDLE;
        total = 0;
        paid = 0;
        putBcd(RECEIPT_TOTAL, 5, 0);
    }

    void printText() throws IOException {
        if (text == null || text.length < 2)
            return;
        int how = text[0] * 256 + text[1];
        if (how == 0x0404) {
            int offset = text[2] & 0xff, height = text[3] & 0xff;
            StringBuilder dots = new StringBuilder();
            for (int i = 4; i < text.length; i++)
                for (int bit = 7; bit >= 0; bit--)
                    dots.append((text[i] >> bit & 1) == 1 ? '#' : ' ');
            print("BITMAP " + height + " " + offset + " |" + dots + "|");
        } else {
            String line = new String(text, 2, text.length - 2, "ISO-8859-1");
            print(line.replaceAll("[\\s\\x00]+$", ""));
        }
        text = null;
    }

    // ---------------------------------------------------------------- menus (keys 2, 3, 4)

    void menuKey(int k) throws Refused, IOException {
        if (k == ESC) {
            menu.clear();
            clearEntry();
            return;
        }
        if (k == FUNC) {
            menu.add("F" + entry);
        } else if (text != null) {
            menu.add("T:" + new String(text, "ISO-8859-1"));
        } else {
            menu.add(entry);
        }
        entry = "";
        text = null;
        List<String> m = menu;
        String first = m.get(0);
        if (k == FUNC)
            return;
        if (m.size() == 2 && first.startsWith("F") && (key == 2 || key == 3) && m.get(1).isEmpty()) {
            report(first.substring(1));
        } else if (key != 2 && m.size() == 3 && first.equals("13")) {
            print("FISCAL MEMORY " + m.get(1) + "-" + m.get(2));
            for (Record r : fiscalMemory)
                if (r.number >= Integer.parseInt(m.get(1)) && r.number <= Integer.parseInt(m.get(2)))
                    print("Z " + r.number + " " + r.date + " " + money(r.total));
        } else if (key != 2 && m.size() == 3 && first.equals("14")) {
            print("FISCAL MEMORY " + m.get(1) + "-" + m.get(2));
            for (Record r : fiscalMemory)
                if (inDates(r.date, m.get(1), m.get(2)))
                    print("Z " + r.number + " " + r.date + " " + money(r.total));
        } else if (key != 2 && m.size() == 5 && first.equals("160")) {
            boolean byNumber = m.get(2).isEmpty();
            print("JOURNAL " + m.get(1) + (byNumber ? " " + m.get(3) + "-" + m.get(4) : "-" + m.get(2)));
            for (Record r : receipts)
                if (byNumber ? r.date.equals(m.get(1)) && r.number >= Integer.parseInt(m.get(3))
                        && r.number <= Integer.parseInt(m.get(4)) : inDates(r.date, m.get(1), m.get(2)))
                    print("RECEIPT " + r.number + " " + r.date + " " + money(r.total));
        } else if (key == 4 && m.size() == 7 && first.equals("2") && m.get(1).equals("F3")) {
            StringBuilder rates = new StringBuilder("VAT RATES");
            for (int i = 1; i <= 4; i++) {
                long rate = cents(m.get(2 + i));
                putBcd(VAT + 2 * i, 2, rate);
                rates.append(' ').append(money(rate));
            }
            print(rates.toString());
        } else if (key == 4 && m.size() == 7 && first.equals("2") && m.get(1).equals("F1")) {
            int department = Integer.parseInt(m.get(3)), vat = Integer.parseInt(m.get(6));
            if (department < 1 || department > 30 || vat > 4)
                throw new Refused();
            mem[DEPARTMENTS + 20 * (department - 1) + 18] = (byte) vat;
            print("DEPARTMENT " + department + " VAT " + vat);
        } else if (key == 4 && first.equals("F4") && m.get(m.size() - 1).startsWith("T:")) {
            int headerLine = m.size() - 2;
            if (headerLine < 1 || headerLine > header.size())
                throw new Refused();
            header.set(headerLine - 1, m.get(m.size() - 1).substring(2));
        } else {
            return;
        }
        menu = new ArrayList<>();
    }

    void report(String number) throws IOException {
        boolean z = key == 3;
        print((z ? "Z REPORT " : "X REPORT ") + (number.isEmpty() ? "0" : number));
        print("RECEIPTS " + getBcd(FISCAL + RECEIPT_NUMBER, 2));
        print("DAILY TOTAL " + money(getBcd(FISCAL + DAILY, 5)));
        print("REFUND TOTAL " + money(getBcd(FISCAL + REFUNDS, 5)));
        print("NOT PAID TOTAL " + money(getBcd(FISCAL + NOT_PAID, 5)));
        if (!z)
            return;
        addBcd(FISCAL + Z_NUMBER, 2, 1);
        int zNumber = (int) getBcd(FISCAL + Z_NUMBER, 2);
        fiscalMemory.add(new Record(zNumber, today(), getBcd(FISCAL + DAILY, 5)));
        putBcd(FISCAL + RECEIPT_NUMBER, 2, 0);
        putBcd(FISCAL + DAILY, 5, 0);
        putBcd(FISCAL + REFUNDS, 5, 0);
        putBcd(FISCAL + NOT_PAID, 5, 0);
        addBcd(FISCAL + FM_LEFT, 2, -1);
        print("Z NUMBER " + zNumber);
    }

    static String today() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyy"));
    }

    /** ddmmyy dates compared as yymmdd. */
    static boolean inDates(String date, String from, String to) {
        String d = sortable(date);
        return d.compareTo(sortable(from)) >= 0 && d.compareTo(sortable(to)) <= 0;
    }

    static String sortable(String ddmmyy) {
        return ddmmyy.substring(4, 6) + ddmmyy.substring(2, 4) + ddmmyy.substring(0, 2);
    }

    // ---------------------------------------------------------------- memory and printing

    void setWord(int address, int value) {
        mem[address] = (byte) (value & 0xff);
        mem[address + 1] = (byte) (value >> 8);
    }

    long getBcd(int address, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++)
            value = value * 100 + (mem[address + i] >> 4 & 0x0f) * 10 + (mem[address + i] & 0x0f);
        return value;
    }

    void putBcd(int address, int bytes, long value) {
        for (int i = bytes - 1; i >= 0; i--) {
            mem[address + i] = (byte) ((value % 100 / 10) * 16 + value % 10);
            value /= 100;
        }
    }

    void addBcd(int address, int bytes, long amount) {
        putBcd(address, bytes, getBcd(address, bytes) + amount);
    }

    static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static byte[] concat(char code, byte[] data) {
        byte[] answer = new byte[data.length + 1];
        answer[0] = (byte) code;
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }

    void print(String printed) throws IOException {
        System.out.println(printed);
        if (phase != Phase.IDLE)
            receiptLines.add(printed);
        if (journal != null) {
            journal.write(printed + "\n");
            journal.flush();
        }
    }
}
