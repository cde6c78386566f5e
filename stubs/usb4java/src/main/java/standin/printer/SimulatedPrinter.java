// Stand-in for the printer itself (a Kit or an S1 on the USB bus), behind the usb4java stand-in:
// it speaks the printer's binary protocol and computes every answer from its simulated state.
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * One simulated printer. Its identity and behaviour come from system properties, read when it is
 * plugged in:
 * <ul>
 * <li>{@code standin.model}: model number, 7 by default (Kit 2 and 4, S1 5, 7, 8, 9)</li>
 * <li>{@code standin.protocol}, {@code standin.firmware}: override the model's current versions</li>
 * <li>{@code standin.recovery}: true boots in recovery mode (model 0) until a firmware is flashed</li>
 * <li>{@code standin.chipid}: the 32 hex digits of the chip id, by default one that names the model</li>
 * <li>{@code standin.errors}, {@code standin.warnings}: comma separated codes the printer raises</li>
 * <li>{@code standin.plugged}: false leaves it unplugged</li>
 * <li>{@code standin.doorOpen}: true reports the door open (state 10) while it is idle</li>
 * <li>{@code standin.timeScale}: how many simulated seconds pass in one real second, 1 by default</li>
 * </ul>
 */
public final class SimulatedPrinter {

    public static final short VENDOR_ID = 0x03eb;
    public static final short PRODUCT_ID = (short) 0x8002;

    /** Current comm protocol and firmware of each model. */
    private static final Map<Integer, int[]> CURRENT_VERSIONS = Map.of(
            2, new int[]{4, 12}, 4, new int[]{4, 12}, 5, new int[]{4, 14},
            7, new int[]{4, 14}, 8, new int[]{5, 15}, 9, new int[]{5, 18});

    private static final double AMBIENT = 25;
    /** Degrees a simulated second. */
    private static final double HEATING_RATE = 5;
    private static final double WARMUP_SECONDS = 20;
    private static final double POWDER_PREPARATION_SECONDS = 5;
    private static final double LAYER_SECONDS = 0.5;
    private static final int PLATFORM_MAX_UM = 130000;
    private static final int NOT_CALIBRATED = 99;

    // printer states as the program reads them
    static final int IDLE = 1, CALIBRATION = 3, POWDER_PREPARATION = 4, HEAT_UP = 5, PRINT_HEAT_UP = 6,
            PRINT_PREPARING_POWDER = 7, PRINTING = 8, COOLDOWN = 9;

    private static SimulatedPrinter current;

    // identity
    private int model;
    private int protocol;
    private int firmware;
    private final byte[] chipId;
    private final boolean plugged;
    private final double timeScale;
    private boolean claimed;

    // the answer to the last command
    private final Deque<byte[]> answers = new ArrayDeque<>();

    // simulated state
    private int state = IDLE;
    private double stateSeconds;
    private long lastTick = System.nanoTime();
    private double chamber = AMBIENT;
    private double surface = AMBIENT;
    private final int[] targets = {150000, 140000, 170000, 140000}; // surface/chamber warm-up, surface/chamber print, m°C
    private int laserSpeed = 3000000;
    private final int[] scaling = {10000, 10000, 10000};
    private final int[] lamps = {1000, 1000, 1000, 1000}; // front, back, left, right
    private int printPlatform = PLATFORM_MAX_UM;
    private int reservoirPlatform;
    private boolean platformsKnown = true;
    private final List<Integer> errors;
    private final List<Integer> warnings;
    private final boolean doorOpen;

    // files
    private byte[] printFile;
    private int totalLayers;
    private int currentLayer;
    private double printSeconds;
    private Transfer transfer;
    private Flashing flashing;

    private SimulatedPrinter(boolean plugged) {
        this.plugged = plugged && !"false".equals(System.getProperty("standin.plugged"));
        model = Integer.getInteger("standin.model", 7);
        int[] versions = CURRENT_VERSIONS.getOrDefault(model, new int[]{4, 1});
        protocol = Integer.getInteger("standin.protocol", versions[0]);
        firmware = Integer.getInteger("standin.firmware", versions[1]);
        if (Boolean.getBoolean("standin.recovery")) {
            model = 0;
        }
        // the chip id names the model, as printerids.csv lists it, unless one is set
        String chip = System.getProperty("standin.chipid", "");
        chipId = hex(chip.isEmpty() ? String.format("4441534C%08X00000000C0FFEE01", Integer.getInteger("standin.model", 7)) : chip);
        timeScale = Double.parseDouble(System.getProperty("standin.timeScale", "1"));
        errors = codes(System.getProperty("standin.errors", ""));
        warnings = codes(System.getProperty("standin.warnings", ""));
        doorOpen = Boolean.getBoolean("standin.doorOpen");
    }

    /** The printer on the bus, plugged in on first use; null while unplugged. */
    public static synchronized SimulatedPrinter pluggedIn() {
        if (current == null) {
            current = new SimulatedPrinter(true);
        }
        return current.plugged ? current : null;
    }

    /** Plugs a fresh printer in, with the system properties as they are now. */
    public static synchronized SimulatedPrinter plugIn() {
        current = new SimulatedPrinter(true);
        return current;
    }

    /** Pulls the cable: every transfer to this printer fails from now on. */
    public static synchronized void unplug() {
        current = new SimulatedPrinter(false);
    }

    public synchronized boolean isPluggedIn() {
        return plugged && current == this;
    }

    public synchronized boolean claim() {
        if (claimed) {
            return false;
        }
        claimed = true;
        return true;
    }

    public synchronized void release() {
        claimed = false;
    }

    /** Where the print platform stands, in µm above its lowest position. */
    public synchronized int printPlatformPosition() {
        return printPlatform;
    }

    public synchronized byte[] answer() {
        return answers.poll();
    }

    /** Takes the bytes of one OUT transfer and queues the answer. */
    public synchronized void receive(byte[] data) {
        tick();
        answers.clear();
        if (flashing != null && flashing.receiving()) {
            answers.add(flashing.frame(data));
            return;
        }
        if (transfer != null && transfer.receiving()) {
            answers.add(transfer.frame(data));
            return;
        }
        if (data.length < 2) {
            answers.add(code(5000).array());
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int command = in.getShort() & 0xFFFF;
        byte[] answer = model == 0 && command < 3000 ? null : handle(command, in, data.length);
        answers.add(answer == null ? code(5000).array() : answer);
    }

    private byte[] handle(int command, ByteBuffer in, int length) {
        switch (command) {
            // hand shake
            case 5003: {
                ByteBuffer out = code(5002, 28).putInt(protocol).putInt(model).putInt(firmware);
                for (int word = 0; word < 4; word++) {
                    for (int b = 3; b >= 0; b--) {
                        out.put(chipId[word * 4 + b]);
                    }
                }
                return out.array();
            }
            case 5001:
                return code(5005, 1).put((byte) 1).array();
            case 5006:
                flashing = new Flashing();
                return code(5007, 2).put((byte) 1).put((byte) 1).array();
            case 6000:
            case 6002:
            case 6003:
            case 6004:
                return flashing == null ? null : flashing.command(command, in);
            // file transfer
            case 3000:
                transfer = new Transfer();
                return code(3001, 2).put((byte) (printing() ? 0 : 1)).put((byte) 1).array();
            case 3100:
            case 3104:
            case 3105:
                return transfer == null ? null : transfer.command(command, in);
            // printer state
            case 19: // a raised error holds the printer in state 2; the hashes tell when to fetch the frames anew
                return code(20, 9).put((byte) (!errors.isEmpty() ? 2 : doorOpen && state == IDLE ? 10 : state))
                        .putInt(hash(warnings)).putInt(hash(errors)).array();
            case 21:
                return code(22, 13).put((byte) (printing() ? 1 : 0)).putInt(currentLayer).putInt((int) printSeconds)
                        .putInt(totalLayers == 0 ? 0 : currentLayer * 100 / totalLayers).array();
            case 16:
                return code(18, 4).putInt((int) Math.round(surface * 1000)).array();
            case 17:
                return code(18, 4).putInt((int) Math.round(chamber * 1000)).array();
            case 64:
                return code(63, 5).put((byte) (state == PRINT_HEAT_UP ? 1 : 0))
                        .putInt(state == PRINT_HEAT_UP ? (int) Math.ceil(Math.max(0, WARMUP_SECONDS - stateSeconds)) : 0).array();
            case 67:
                return frame(69, errors);
            case 68:
                return frame(70, warnings);
            case 57:
                return code(58, 20).putInt(targets[1]).putInt(targets[0]).putInt(targets[3]).putInt(targets[2]).putInt(laserSpeed).array();
            case 60:
                return code(59, 12).putInt(scaling[0]).putInt(scaling[1]).putInt(scaling[2]).array();
            case 76:
                if (model != 8 && model != 9) {
                    return null;
                }
                return code(75, 18).putInt(printPlatform).putInt(PLATFORM_MAX_UM).put((byte) (platformsKnown ? 1 : 0))
                        .putInt(reservoirPlatform).putInt(PLATFORM_MAX_UM).put((byte) (platformsKnown ? 1 : 0)).array();
            case 78:
                if (model != 9) {
                    return null;
                }
                return code(79, 16).putInt(lamps[0]).putInt(lamps[1]).putInt(lamps[2]).putInt(lamps[3]).array();
            // settings
            case 62:
                for (int i = 0; i < 4; i++) {
                    targets[i] = in.getInt();
                }
                return success(true);
            case 44:
                targets[0] = in.getInt();
                return success(true);
            case 47:
                targets[1] = in.getInt();
                return success(true);
            case 46:
                targets[2] = in.getInt();
                return success(true);
            case 49:
                targets[3] = in.getInt();
                return success(true);
            case 23:
            case 71:
                laserSpeed = in.getInt();
                return success(true);
            case 61:
                for (int i = 0; i < 3; i++) {
                    scaling[i] = in.getInt();
                }
                return success(true);
            case 33:
            case 50:
            case 34:
            case 32: {
                int lamp = command == 33 ? 0 : command == 50 ? 1 : command == 34 ? 2 : 3;
                if (command == 50 && model < 5) {
                    return null;
                }
                lamps[lamp] = in.getInt();
                return success(true);
            }
            // actions
            case 35: {
                boolean on = in.get() == 1;
                if (on && state == IDLE) {
                    enter(HEAT_UP);
                } else if (!on && state == HEAT_UP) {
                    enter(IDLE);
                }
                return success(state == (on ? HEAT_UP : IDLE));
            }
            case 14: {
                boolean start = printFile != null && (state == IDLE || state == HEAT_UP);
                if (start) {
                    currentLayer = 0;
                    printSeconds = 0;
                    enter(PRINT_HEAT_UP);
                }
                return success(start);
            }
            case 15: {
                boolean abort = printing();
                if (abort) {
                    enter(IDLE);
                }
                return success(abort);
            }
            case 54:
                return success(state == PRINT_HEAT_UP && enter(PRINT_PREPARING_POWDER));
            case 53:
                return success(state == PRINT_PREPARING_POWDER && enter(PRINTING));
            case 55:
                return success(state == PRINTING && enter(COOLDOWN));
            case 65:
                return success(state == IDLE && enter(POWDER_PREPARATION));
            case 66:
                return success(state == POWDER_PREPARATION && enter(IDLE));
            case 6:
                return success(!printing() && enter(CALIBRATION));
            case 56:
                return success(state == CALIBRATION ? enter(IDLE) : true);
            case 77:
                if (model < 7) {
                    return null;
                }
                return success(true);
            case 74:
                return success(true);
            case 24:
            case 25: {
                boolean absolute = in.get() == 1;
                int distance = in.getInt();
                if (printing()) {
                    return success(false);
                }
                if (command == 25) {
                    printPlatform = clamp(absolute ? distance : printPlatform + distance);
                } else {
                    reservoirPlatform = clamp(absolute ? distance : reservoirPlatform + distance);
                }
                return success(true);
            }
            case 27: {
                if (length != 6 || printing()) {
                    return success(false);
                }
                int layer = in.getInt();
                printPlatform = clamp(printPlatform - layer);
                reservoirPlatform = clamp(reservoirPlatform + layer);
                return success(true);
            }
            case 1:
            case 2:
            case 72:
            case 73:
                return success(true);
            default:
                return null;
        }
    }

    private boolean printing() {
        return state >= PRINT_HEAT_UP && state <= COOLDOWN;
    }

    private boolean enter(int newState) {
        state = newState;
        stateSeconds = 0;
        return true;
    }

    /** Moves time forward: temperatures toward their targets, the print from step to step. */
    private void tick() {
        long now = System.nanoTime();
        double seconds = (now - lastTick) / 1e9 * timeScale;
        lastTick = now;
        stateSeconds += seconds;
        boolean warmup = state == HEAT_UP || state == PRINT_HEAT_UP;
        boolean print = state == PRINT_PREPARING_POWDER || state == PRINTING;
        surface = approach(surface, warmup ? targets[0] / 1000.0 : print ? targets[2] / 1000.0 : AMBIENT, seconds);
        chamber = approach(chamber, warmup ? targets[1] / 1000.0 : print ? targets[3] / 1000.0 : AMBIENT, seconds);
        if (printing()) {
            printSeconds += seconds;
        }
        if (state == PRINT_HEAT_UP && stateSeconds >= WARMUP_SECONDS) {
            enter(PRINT_PREPARING_POWDER);
        } else if (state == PRINT_PREPARING_POWDER && stateSeconds >= POWDER_PREPARATION_SECONDS) {
            enter(PRINTING);
        } else if (state == PRINTING) {
            currentLayer = Math.min(totalLayers, (int) (stateSeconds / LAYER_SECONDS));
            if (currentLayer >= totalLayers) {
                enter(COOLDOWN);
            }
        } else if (state == COOLDOWN && surface <= AMBIENT + 15 && chamber <= AMBIENT + 15) {
            enter(IDLE);
        }
    }

    private static double approach(double value, double target, double seconds) {
        double step = HEATING_RATE * seconds;
        return Math.abs(target - value) <= step ? target : value + Math.signum(target - value) * step;
    }

    private static int clamp(int position) {
        return Math.max(0, Math.min(PLATFORM_MAX_UM, position));
    }

    private static ByteBuffer code(int code) {
        return code(code, 0);
    }

    private static ByteBuffer code(int code, int payload) {
        return ByteBuffer.allocate(2 + payload).order(ByteOrder.LITTLE_ENDIAN).putShort((short) code);
    }

    private static byte[] success(boolean success) {
        return code(8, 1).put((byte) (success ? 1 : 0)).array();
    }

    private static byte[] frame(int code, List<Integer> entries) {
        ByteBuffer out = code(code, 510).put((byte) entries.size());
        entries.forEach(out::putInt);
        return out.array();
    }

    private static int hash(List<Integer> codes) {
        return codes.isEmpty() ? 0 : codes.hashCode();
    }

    private static List<Integer> codes(String list) {
        List<Integer> codes = new ArrayList<>();
        for (String c : list.split(",")) {
            if (!c.isBlank()) {
                codes.add(Integer.parseInt(c.trim()));
            }
        }
        return codes;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Counts the MakeLayer records of a print file: a 512-byte header, then commands. */
    static int countLayers(byte[] file) {
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        in.position(Math.min(512, file.length));
        int layers = 0;
        while (in.remaining() >= 2) {
            int command = in.getShort() & 0xFFFF;
            if (command == 27) {
                layers++;
            }
            int payload = command == 1 || command == 2 || command == 27 ? 8 : command == 72 || command == 73 ? 0 : -1;
            if (payload < 0 || in.remaining() < payload) {
                break;
            }
            in.position(in.position() + payload);
        }
        return layers;
    }

    /** The printer's side of a file transfer: init, 512-byte frames, done; asks the host now and then whether to abort. */
    private final class Transfer {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private int type;
        private int length = -1;
        private int frames;
        /** Waiting for the host's answer whether to abort, which is a command, not a frame. */
        private boolean asked;

        boolean receiving() {
            return length >= 0 && data.size() < length && !asked;
        }

        byte[] command(int command, ByteBuffer in) {
            switch (command) {
                case 3100:
                    type = in.get();
                    length = in.getInt();
                    return length == 0 ? done() : response(1);
                case 3104:
                    return response(receiving() ? 1 : 5);
                default: // the host's answer whether to abort
                    asked = false;
                    if (in.get() == 1) {
                        transfer = null;
                        return response(2);
                    }
                    return response(1);
            }
        }

        byte[] frame(byte[] frame) {
            data.write(frame, 0, Math.min(frame.length, length - data.size()));
            frames++;
            if (!receiving()) {
                return done();
            }
            asked = frames % 8 == 0;
            return response(asked ? 3 : 1);
        }

        private byte[] done() {
            byte[] file = data.toByteArray();
            if (type == 1) {
                printFile = file;
                totalLayers = countLayers(file);
                currentLayer = 0;
            } else if (type == 2) {
                // calibrated: the "not calibrated" warning goes
                warnings.remove(Integer.valueOf(NOT_CALIBRATED));
            }
            return response(5);
        }

        private byte[] response(int argument) {
            return code(3103, 1).put((byte) argument).array();
        }
    }

    /**
     * The printer's side of firmware flashing: the image in frames, an echo of each frame for
     * validation, then the reboot into the new image, whose identity its first line states.
     */
    private final class Flashing {
        private ByteArrayOutputStream image;
        private int length = -1;
        private int validated;
        private boolean valid;

        boolean receiving() {
            return image != null && image.size() < length;
        }

        byte[] command(int command, ByteBuffer in) {
            switch (command) {
                case 6000:
                    length = in.getInt();
                    image = new ByteArrayOutputStream();
                    return ack(length > 0);
                case 6002: {
                    byte[] all = image.toByteArray();
                    int n = Math.min(512, all.length - validated);
                    byte[] frame = new byte[Math.max(n, 0)];
                    System.arraycopy(all, validated, frame, 0, frame.length);
                    validated += frame.length;
                    return frame;
                }
                case 6003:
                    valid = in.get() == 1 && image.size() == length;
                    return ack(valid);
                default:
                    return ack(valid && reboot(image.toByteArray()));
            }
        }

        byte[] frame(byte[] frame) {
            image.write(frame, 0, frame.length);
            return ack(image.size() <= length);
        }

        private byte[] ack(boolean success) {
            return code(6001, 1).put((byte) (success ? 1 : 0)).array();
        }

        private boolean reboot(byte[] newImage) {
            String header = new String(newImage, 0, Math.min(newImage.length, 120), StandardCharsets.US_ASCII).split("\n")[0];
            if (header.contains("RECOVERY")) {
                model = 0;
                firmware = 0;
            } else {
                for (String field : header.split(" ")) {
                    String[] kv = field.split("=");
                    if (kv.length == 2 && kv[0].equals("model")) {
                        model = Integer.parseInt(kv[1]);
                    } else if (kv.length == 2 && kv[0].equals("firmware")) {
                        firmware = Integer.parseInt(kv[1]);
                    } else if (kv.length == 2 && kv[0].equals("protocol")) {
                        protocol = Integer.parseInt(kv[1]);
                    }
                }
            }
            flashing = null;
            enter(IDLE);
            return true;
        }
    }
}
