/*
 * Loads a text resource of key=value lines into static fields and builds an outgoing SMS text from
 * them. loadConfig must run before the fields are read. It reads the resource once through
 * readConfigText and looks up each key with findConfigValue, which scans CRLF-separated lines.
 * List values are split on commas by splitString and converted by readIntArray and the parse
 * helpers. buildSmsMessage then reads mode, smsPrefix, gameId and smsCommands as loadConfig left
 * them. A missing key leaves strings and lists null and numbers 0, except price.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 游戏配置文件解析器。
 * <p>
 * 负责读取游戏的配置资源文件，并提供配置项获取方法。
 * 包括 logo、logo 显示时间、关于信息、短信指令等。
 * </p>
 */
public final class GameConfig {

    public static String[] logoPaths;
    public static short[] logoTimes;
    public static String aboutUs;
    public static byte mode;
    public static String[] smsCommands;
    public static String smsPrefix;
    public static String smsPhoneNum;
    public static String gameId;
    /**
     * Stays 1 until loadConfig replaces it with the parsed price entry.
     */
    public static int price = 1;

    // ======= 公共方法 =======

    public static void loadConfig(String path) {
        // A null or empty path, a missing resource or a decoding failure gives null here, so every
        // lookup below returns null.
        String config = readConfigText(path);
        findConfigValue(config, "addMenu");
        findConfigValue(config, "addMenuLink");
        logoPaths = splitConfigList(config, "logo");
        logoTimes = readShortList(config, "logoTime");
        aboutUs = extractBetween(config, "aboutus:", "aboutusEnd");
        mode = readByteValue(config, "mode");
        smsCommands = splitConfigList(config, "smsCommand");
        smsPrefix = findConfigValue(config, "smsPrefix");
        smsPhoneNum = findConfigValue(config, "smsPhoneNum");
        findConfigValue(config, "smsMsg");
        gameId = findConfigValue(config, "gameId");
        findConfigValue(config, "channelId");
        // Unlike the other keys, price has no fallback: a missing or non-decimal entry makes
        // Integer.parseInt throw NumberFormatException out of loadConfig, after the fields above
        // were already assigned.
        price = Integer.parseInt(findConfigValue(config, "price"));
    }

    public static String buildSmsMessage(int categoryId) {
        String output = null;
        // In mode 1 the text is smsPrefix, the literal 537 and gameId, then categoryId and
        // GameUtil.defaultValue, each padded to two digits. For example, categoryId 5 and
        // defaultValue 12 append 0512, and values above 99 append all their digits.
        if (mode == 1) {
            StringBuffer sb;
            (sb = new StringBuffer()).append(smsPrefix);
            sb.append("537");
            sb.append(gameId);
            if (categoryId < 10) {
                sb.append(new StringBuffer().append("0").append(categoryId).toString());
            } else {
                sb.append(categoryId);
            }
            if (GameUtil.defaultValue < 10) {
                sb.append(new StringBuffer().append("0").append(GameUtil.defaultValue).toString());
            } else {
                sb.append(GameUtil.defaultValue);
            }
            output = sb.toString();
        } else if (smsCommands != null) {
            output = smsCommands[0];
        }
        return output;
    }

    // ======= 私有方法 =======

    private static String readConfigText(String path) {
        if (path == null || path.equals(""))
            return null;

        byte[] data = readResourceBytes(path);
        if (data == null) {
            System.out.println(new StringBuffer().append(path).append("文件不存在").toString());
            return null;
        }

        String result = null;
        // Data that begins with these three bytes has them skipped and the rest decoded as UTF-8.
        // Anything else, including data of three bytes or fewer, is decoded as ISO8859-1, one char
        // per byte. A decoding failure is printed and leaves null.
        if (data.length > 3 && data[0] == -17 && data[1] == -69 && data[2] == -65) {
            try {
                result = new String(data, 3, data.length - 3, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                result = new String(data, "ISO8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static byte[] readResourceBytes(String path) {
        if (path == null || path.equals(""))
            return null;

        byte[] out = null;
        InputStream stream = null;

        try {
            // Class.getResourceAsStream resolves a path without a leading slash relative to this
            // class's package, and a null stream means the resource was not found.
            stream = new GameConfig().getClass().getResourceAsStream(path);
            if (stream == null) {
                return null;
            }

            int size = 0;
            // When available() reports a size, that many bytes are read. Otherwise the data is
            // copied in 4096-byte chunks until read returns -1.
            if ((size = stream.available()) > 0) {
                out = new byte[size];
                new DataInputStream(stream).readFully(out);
            } else {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] temp = new byte[4096];
                int len = 0;
                while ((len = stream.read(temp)) != -1) {
                    buf.write(temp, 0, len);
                }
                out = buf.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here whether reading succeeded or threw IOException.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    private static String findConfigValue(String config, String fieldName) {
        if (config == null || fieldName == null || config.equals("") || fieldName.equals(""))
            return null;

        // Only CRLF separates lines. A file with bare LF line ends is therefore one line, and only
        // its first key can match.
        String[] lines = splitString(config, "\r\n");
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] == null || lines[i].equals(""))
                continue;
            // The key must be followed directly by '=', so looking up logo does not hit a
            // logoTime= line. Nothing is trimmed, so spaces before the key or after '=' stay in
            // the match or the value. The first matching line wins.
            if (lines[i].startsWith(new StringBuffer().append(fieldName).append("=").toString())) {
                String value = lines[i].substring(
                        new StringBuffer().append(fieldName).append("=").toString().length());
                return value;
            }
        }
        return null;
    }

    private static String[] splitConfigList(String source, String key) {
        return splitString(findConfigValue(source, key), ",");
    }

    /**
     * Splits on an exact delimiter string and drops empty pieces, e.g. "a,,b," gives {"a","b"}. It
     * returns null, never an empty array, when content is null, empty or only delimiters. The
     * array is copied and grown by one slot for each piece kept.
     */
    public static String[] splitString(String content, String delim) {
        if (content == null || delim == null)
            return null;

        String[] result = null;
        int index = 0;
        while (index < content.length()) {
            int next = 0;
            if ((next = content.indexOf(delim, index)) != -1) {
                if (!content.substring(index, next).equals("")) {
                    if (result == null) {
                        result = new String[1];
                    } else {
                        String[] newArr = new String[result.length + 1];
                        System.arraycopy(result, 0, newArr, 0, result.length);
                        result = newArr;
                    }
                    result[result.length - 1] = content.substring(index, next);
                }
                index = next + delim.length();
            } else {
                if (!content.substring(index).equals("")) {
                    if (result == null) {
                        result = new String[1];
                    } else {
                        String[] newArr = new String[result.length + 1];
                        System.arraycopy(result, 0, newArr, 0, result.length);
                        result = newArr;
                    }
                    result[result.length - 1] = content.substring(index);
                }
                break;
            }
        }
        return result;
    }

    private static short[] readShortList(String source, String key) {
        return toShortArray(findConfigValue(source, key), ",");
    }

    private static short[] toShortArray(String source, String split) {
        short[] out = null;
        int[] base;
        if ((base = readIntArray(source, split)) != null) {
            out = new short[base.length];
            for (int i = 0; i < base.length; i++) {
                // Each int is narrowed to short, so values outside -32768..32767 wrap, e.g. 70000
                // becomes 4464.
                out[i] = (short) base[i];
            }
        }
        return out;
    }

    /**
     * Returns the text between the first head and the first tail found at or after it, e.g.
     * "aboutus:Hi aboutusEnd" gives "Hi ". A null head starts the search at index 0, and a null
     * tail takes everything after head. A missing head or tail gives null.
     */
    private static String extractBetween(String config, String head, String tail) {
        if (config == null || config.equals(""))
            return null;

        String result = null;
        int headIndex = 0;
        if (head != null) {
            headIndex = config.indexOf(head);
        }

        if (headIndex > -1) {
            if (tail == null) {
                if (head != null) {
                    return config.substring(headIndex + head.length());
                }
                return config;
            }

            int tailIndex = 0;
            if ((tailIndex = config.indexOf(tail, headIndex)) > -1) {
                if (head != null) {
                    return config.substring(headIndex + head.length(), tailIndex);
                }
                return config.substring(0, tailIndex);
            }
        }
        return result;
    }

    private static byte readByteValue(String source, String key) {
        String raw = findConfigValue(source, key);
        return parseByte(raw);
    }

    private static int[] readIntArray(String source, String separator) {
        if (source == null || source.equals(""))
            return null;

        int[] result = null;
        String[] base = splitString(source, separator);
        if (base != null) {
            result = new int[base.length];
            for (int i = 0; i < base.length; i++) {
                // Each non-empty piece becomes one int, and a piece that fails to parse becomes 0
                // in place rather than being dropped.
                result[i] = parseInt(base[i]);
            }
        }
        return result;
    }

    // ======= 类型转换方法 =======

    private static byte parseByte(String s) {
        if (s == null || s.equals(""))
            return 0;

        byte result = 0;
        try {
            // A 0x or 0X prefix selects hex. Bad text or a value outside -128..127 silently gives
            // 0, e.g. 0x7F gives 127 but 0x80 gives 0.
            if (s.startsWith("0x") || s.startsWith("0X")) {
                result = Byte.parseByte(s.substring(2), 16);
            } else {
                result = Byte.parseByte(s);
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int parseInt(String s) {
        if (s == null || s.equals(""))
            return 0;

        int result = 0;
        try {
            // The same prefix rule applies with the int range. A parse failure is printed and
            // yields 0.
            if (s.startsWith("0x") || s.startsWith("0X")) {
                result = Integer.parseInt(s.substring(2), 16);
            } else {
                result = Integer.parseInt(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
