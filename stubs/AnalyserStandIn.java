/*
 * STAND-IN for the RF impedance / network analyser unit (not part of the program). These machines
 * have no unit, so this small program plays one on standard input and output; stubs/analyser.sh
 * puts it behind a pseudo-terminal with socat, where the program finds it as it would a real unit.
 * It answers the serial commands that the program sends and computes every reading from a
 * simulated load at the frequency asked for:
 *   rlc      series R = 25 ohm, L = 1 uH, C = 100 pF (resonance 15.915 MHz, Q 4)
 *   crystal  R1 = 10 ohm, L1 = 25.33 mH, C1 = 10 fF (Fs 10 MHz) with C0 = 5 pF in parallel
 *   line     a 50 ohm line, velocity factor 0.66, 10 m long, ended in a 100 ohm resistor
 *   resistor that 100 ohm resistor alone
 * Usage: java AnalyserStandIn.java MODEL [LOAD]   (MODEL 1000, 3000, 3001 or 3002; LOAD rlc)
 */
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;

public class AnalyserStandIn {

    static final int CAL_BYTES = 512 * 50;

    final int model;
    final String load;
    final PrintStream out = new PrintStream(System.out, false);
    String caltype, calkit = "N-m", mode = "S11", format = "recZ", output = "50", averaging = "64";
    double z0 = 50, calstart = 300000, calstop = 300000000, start = 0.3, stop = 300;
    int points = 256, quantity = 1, baud = 115200;
    byte[] calibration = new byte[CAL_BYTES];
    int upload = -1; // bytes of a calibration upload received so far, -1 when none runs
    final ArrayList<String> firmware = new ArrayList<>();
    volatile Thread sweep;
    volatile boolean stopped;

    AnalyserStandIn(int model, String load) {
        this.model = model;
        this.load = load;
        caltype = model == 3002 ? "SOLT" : "STANDARD";
        if (model == 1000) { calstart = 500000; calstop = 150000000; }
        // calibration memory: correction terms derived from the calibrated range
        for (int i = 0; i < CAL_BYTES; i++) calibration[i] = (byte) ((calstart / 1e5 + i * calstop / 1e8) % 256);
    }

    public static void main(String[] args) throws Exception {
        new AnalyserStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "rlc").serve(System.in);
        System.exit(0); // the port was closed
    }

    /** Reads commands: a letter alone acts at once; S, E, P, F, D, U and ':' take the rest of a line. */
    void serve(InputStream in) throws Exception {
        StringBuilder line = null;
        int c;
        while ((c = in.read()) >= 0) {
            if (upload >= 0) { // raw calibration bytes
                calibration[upload++] = (byte) c;
                if (upload % 512 == 0) send("OK");
                if (upload == CAL_BYTES) upload = -1;
                continue;
            }
            if (line != null) {
                if (c == '\r' || c == '\n') {
                    String l = line.toString();
                    if (l.startsWith("C") && l.indexOf('\r') < 0) { line.append('\r'); continue; } // value follows
                    line = null;
                    command(l);
                } else line.append((char) c);
                continue;
            }
            if (c == '\r' && sweep != null) { stopped = true; continue; }
            if (c <= ' ') continue;
            switch (c) {
                case 'V': send(String.format("TE%d F/W V12.0", model)); break;
                case 'K': send(String.format(Locale.ROOT, "%.0f", calstart)); break;
                case 'L': send(String.format(Locale.ROOT, "%.0f", calstop)); break;
                case 'J': send(caltype); break;
                case 'H': send(calkit); break;
                case 'O': send(output + "%"); break;
                case 'A': send(averaging); break;
                case 'I': send(info()); break;
                case 'Z': send(String.format(Locale.ROOT, "%.0f", z0)); break;
                case 'N': case 'G': case 'B': startSweep((char) c); break;
                default: line = new StringBuilder().append((char) c);
            }
        }
    }

    String info() {
        String f = format.startsWith("pol") ? "POLAR " + format.substring(3) : format.startsWith("rec") ? "RECT " + format.substring(3) : format;
        return mode + " " + f;
    }

    void command(String l) {
        char c = l.charAt(0);
        String arg = l.substring(1).trim();
        double v = parse(arg);
        switch (c) {
            case 'S': start = v; send(String.format(Locale.ROOT, "START=%f", v)); return;
            case 'E': stop = v; send(String.format(Locale.ROOT, "STOP=%f", v)); return;
            case 'P': points = (int) v; send("POINTS=" + points); return;
            case 'F': send(reading(v * 1e6)); return;
            case 'D': // DBin: dump the calibration memory
                out.write(calibration, 0, CAL_BYTES);
                out.flush();
                return;
            case 'U': upload = 0; send("Ready"); return; // UBin: calibration upload follows
            case ':': // firmware record; the end record reads the programmed records back
                if (l.startsWith(":00000001")) {
                    for (String r : firmware) send(r);
                    send(l);
                    firmware.clear();
                } else firmware.add(l);
                return;
            case 'C': setting(l.substring(1, l.indexOf('\r')), l.substring(l.indexOf('\r') + 1).trim()); return;
        }
    }

    void setting(String name, String value) {
        switch (name) {
            case "caltype": send(caltype = value); break;
            case "calkit": send(calkit = value); break;
            case "calstart": calstart = parse(value); send(value); break;
            case "calstop": calstop = parse(value); send(value); break;
            case "output": send((output = value) + "%"); break;
            case "averaging": send(averaging = value); break;
            case "zo": z0 = parse(value); send(value); break;
            case "mode": mode = value; send(info()); break;
            case "format": format = value; send(info()); break;
            case "quantity": quantity = (int) parse(value); send(value); break;
            case "baud": baud = (int) parse(value); send("Changing baud rate to " + baud); break;
            default: send("Unknown setting " + name);
        }
    }

    void startSweep(char kind) {
        stopped = false;
        final double f0 = start * 1e6, f1 = stop * 1e6;
        final int n = Math.max(points, 1);
        sweep = new Thread(() -> {
            send("BEGIN");
            for (int i = 0; i < n && !stopped; i++) {
                double q = n == 1 ? 0 : (double) i / (n - 1);
                double f = kind == 'G' ? f0 * Math.pow(f1 / f0, q) : f0 + (f1 - f0) * q;
                send(kind == 'B' ? String.format(Locale.ROOT, "%.1f,%.2f", f, level(f)) : reading(f));
                sleep(2);
            }
            send("END");
            sweep = null;
        });
        sweep.start();
    }

    /** Impedance of the simulated load at f Hz, as {R, X}. */
    double[] impedance(double f) {
        double w = 2 * Math.PI * f;
        switch (load) {
            case "crystal": {
                double[] zm = {10, w * 0.025330296 - 1 / (w * 10e-15)};
                double[] zc = {0, -1 / (w * 5e-12)};
                return div(mul(zm, zc), new double[]{zm[0] + zc[0], zm[1] + zc[1]});
            }
            case "line": {
                double t = Math.tan(w * 10 / (0.66 * 299792458.0));
                return mul(new double[]{50, 0}, div(new double[]{100, 50 * t}, new double[]{50, 100 * t}));
            }
            case "resistor":
                return new double[]{100, 0};
            default:
                return new double[]{25, w * 1e-6 - 1 / (w * 100e-12)};
        }
    }

    /** One reading line at f Hz in the format and mode in force. */
    String reading(double f) {
        double[] z = impedance(f);
        if (model == 1000) return String.format(Locale.ROOT, "%.4fA%.4f", abs(z), deg(z));
        // reflection of the load against Z0, and transmission through it as a series element
        double[] g = div(new double[]{z[0] - z0, z[1]}, new double[]{z[0] + z0, z[1]});
        double[] s11 = div(z, new double[]{z[0] + 2 * z0, z[1]});
        double[] s21 = div(new double[]{2 * z0, 0}, new double[]{z[0] + 2 * z0, z[1]});
        if (quantity == 4)
            return String.format(Locale.ROOT, "%.1f,%.6f,%.4f,%.6f,%.4f,%.6f,%.4f,%.6f,%.4f", f,
                    abs(s11), deg(s11), abs(s21), deg(s21), abs(s11), deg(s11), abs(s21), deg(s21));
        double[] s = mode.equals("S21") || mode.equals("S12") ? s21 : g;
        double[] y = div(new double[]{1, 0}, z);
        double[] v = format.endsWith("Z") ? z : format.endsWith("Y") ? y : s;
        if (format.equals("VSWR")) return String.format(Locale.ROOT, "%.1f,%.6f", f, (1 + abs(g)) / (1 - abs(g)));
        if (format.equals("Q")) return String.format(Locale.ROOT, "%.1f,%.6f", f, Math.abs(z[1] / z[0]));
        if (format.startsWith("pol")) return String.format(Locale.ROOT, "%.1f,%.6f,%.4f", f, abs(v), deg(v));
        return String.format(Locale.ROOT, "%.1f,%.6f,%.6f", f, v[0], v[1]);
    }

    /** Band scan level in mVrms at f Hz: a noise floor with three interfering carriers (powers in dBm), as the RMS voltage across 50 ohm. */
    double level(double f) {
        double[][] carriers = {{27.125e6, -40}, {100.1e6, -25}, {145.5e6, -55}};
        double p = 1e-9;
        for (double[] c : carriers) {
            double d = (f - c[0]) / 200e3;
            p += Math.pow(10, c[1] / 10) / (1 + d * d);
        }
        return 1000 * Math.sqrt(p / 1000 * 50);
    }

    static double[] mul(double[] a, double[] b) { return new double[]{a[0] * b[0] - a[1] * b[1], a[0] * b[1] + a[1] * b[0]}; }
    static double[] div(double[] a, double[] b) {
        double d = b[0] * b[0] + b[1] * b[1];
        return new double[]{(a[0] * b[0] + a[1] * b[1]) / d, (a[1] * b[0] - a[0] * b[1]) / d};
    }
    static double abs(double[] a) { return Math.hypot(a[0], a[1]); }
    static double deg(double[] a) { return Math.toDegrees(Math.atan2(a[1], a[0])); }
    static double parse(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
    }
    static void sleep(int ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }

    synchronized void send(String s) {
        out.print(s + "\r");
        out.flush();
    }
}
