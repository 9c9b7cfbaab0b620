// Stand-in for the host platform: logger writing to stderr ("{}" placeholders filled from the arguments).
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        write("INFO", msg);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg) {
        write("WARN", msg);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable t) {
        write("WARN", String.valueOf(t), t);
    }

    public void error(String msg) {
        write("ERROR", msg);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        String m = String.valueOf(msg);
        int used = 0;
        int from = 0;
        int at;
        while ((at = m.indexOf("{}", from)) >= 0 && args != null && used < args.length) {
            sb.append(m, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(m.substring(from));
        Throwable t = null;
        if (args != null) {
            for (int i = used; i < args.length; i++) {
                if (args[i] instanceof Throwable) {
                    t = (Throwable) args[i];
                } else {
                    sb.append(' ').append(args[i]);
                }
            }
        }
        System.err.println("[" + level + "] " + name + " - " + sb);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
