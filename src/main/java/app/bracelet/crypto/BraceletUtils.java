/*
 * Holds Bluetooth service and characteristic UUIDs for two device variants. Its helpers rebuild
 * integers from hex byte tokens given least significant first, turn six date fields into epoch
 * seconds, and check a token array for a fixed header.
 */
package app.bracelet.crypto;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BraceletUtils
{
    static public String taoName      = "TaoTao";
    static public String redAntName   = "RedAnt";

    static public final UUID customServiceUuid  = UUID.fromString("a899ffc0-b5a3-f393-e0a9-e50e24dcca9e");
    static public final UUID customNotifyUuid   = UUID.fromString("a899ffc1-b5a3-f393-e0a9-e50e24dcca9e");
    static public final UUID customWriteUuid    = UUID.fromString("a899ffc2-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Short 16-bit UUIDs FFE0, FFE9 and FFE4 on the standard Bluetooth base UUID.
     */
    static public final UUID hm10ServiceUuid = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    static public final UUID hm10WriteUuid   = UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB");
    static public final UUID hm10NotifyUuid  = UUID.fromString("0000FFE4-0000-1000-8000-00805F9B34FB");

    static public int parseHexPair(String lower, String higher)
    {
        // ("1A", "02") concatenates to "021A", which parses to 538.
        return Integer.parseInt(higher + lower, 16);
    }

    static public int parseHexDword(String lowest, String lower, String higher, String highest)
    {
        // Hex "80000000" and above exceeds int, so Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(highest + higher + lower + lowest, 16);
    }

    static public long dateToEpochSeconds(String year, String month, String day, String hour, String minute, String second)
    {
        String timeStamp = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;

        // Parses in the default time zone and leniently, so out-of-range fields roll over; a parse
        // error is printed and 0 is returned.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            return formatter.parse(timeStamp).getTime() / 1000;
        }
        catch (ParseException exception)
        {
            exception.printStackTrace();
        }

        return 0;
    }

    static public boolean matchesKidsHeader(String[] dataList)
    {
        String headerAsKey = "KIDSBRACELET";

        // Hex tokens of the expected header.
        byte[] braceletNameAsBytes = headerAsKey.getBytes(Charset.forName("US-ASCII"));

        List<String> tokenList = new ArrayList<>();

        for(byte value : braceletNameAsBytes)
        {
            tokenList.add(String.format("%02x", value));
        }

        String[] braceletNameAsTokens = tokenList.toArray(new String[0]);

        boolean isEqual = true;

        // Token 0 is skipped, and tokens 1–12 must equal the lowercase hex of each header byte,
        // e.g. "4b" for K. An array shorter than 13 is compared only as far as it reaches, so one
        // of length 0 or 1 matches.
        for(int index = 1; index < dataList.length && index <= braceletNameAsTokens.length; ++index)
        {
            if(!dataList[index].equals(braceletNameAsTokens[index - 1]))
            {
                isEqual = false;
            }
        }

        return isEqual;
    }
}
