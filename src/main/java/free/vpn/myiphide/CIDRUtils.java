/*
 * Parses an address/prefix string into the first and last addresses of its block, then answers
 * membership tests and splits IPv4 ranges into prefix blocks. The constructor runs calculate once,
 * and calculate fills startAddress and endAddress. getNetworkAddress, getBroadcastAddress,
 * isInRange and excludeAddress all read those two fields. The static range2cidrlist works only on
 * dotted IPv4 text, going through ipToLong and longToIP. excludeAddress feeds range2cidrlist the
 * two ranges on either side of one excluded address.
 */
package free.vpn.myiphide;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CIDRUtils
{
    private final String cidr;

    private InetAddress inetAddress;
    private InetAddress startAddress;
    private InetAddress endAddress;
    private final int prefixLength;

    /**
     * Throws IllegalArgumentException when there is no slash, and NumberFormatException when the
     * text after the first slash is not an integer. The address part goes to
     * InetAddress.getByName, which also accepts host names.
     */
    public CIDRUtils(String cidr) throws UnknownHostException
    {
        this.cidr = cidr;

        /* split CIDR to address and prefix part */
        if (this.cidr.contains("/"))
        {
            int index = this.cidr.indexOf("/");
            String addressPart = this.cidr.substring(0, index);
            String networkPart = this.cidr.substring(index + 1);

            inetAddress = InetAddress.getByName(addressPart);
            prefixLength = Integer.parseInt(networkPart);

            calculate();
        }
        else
        {
            throw new IllegalArgumentException("not an valid CIDR format!");
        }
    }

    private void calculate() throws UnknownHostException
    {
        ByteBuffer maskBuffer;
        int targetSize;
        if (inetAddress.getAddress().length == 4)
        {
            maskBuffer =
                ByteBuffer
                    .allocate(4)
                    .putInt(-1);
            targetSize = 4;
        }
        else
        {
            maskBuffer = ByteBuffer.allocate(16)
                                   .putLong(-1L)
                                   .putLong(-1L);
            targetSize = 16;
        }

        BigInteger mask = (new BigInteger(1, maskBuffer.array())).not().shiftRight(prefixLength);

        ByteBuffer buffer = ByteBuffer.wrap(inetAddress.getAddress());
        BigInteger ipVal = new BigInteger(1, buffer.array());

        BigInteger startIp = ipVal.and(mask);
        BigInteger endIp = startIp.add(mask.not());

        // toByteArray can return a leading sign byte or fewer bytes than the address, so both
        // results are resized to the address length before getByAddress.
        byte[] startIpArr = toBytes(startIp.toByteArray(), targetSize);
        byte[] endIpArr = toBytes(endIp.toByteArray(), targetSize);

        this.startAddress = InetAddress.getByAddress(startIpArr);
        this.endAddress = InetAddress.getByAddress(endIpArr);
    }

    /**
     * Keeps the last targetSize bytes of the array and pads zeros in front. A 5-byte value with a
     * sign byte becomes 4 bytes, and a 3-byte value gains one leading zero.
     */
    private byte[] toBytes(byte[] array, int targetSize)
    {
        int counter = 0;
        List<Byte> newArr = new ArrayList<Byte>();
        while (counter < targetSize && (array.length - 1 - counter >= 0))
        {
            newArr.add(0, array[array.length - 1 - counter]);
            counter++;
        }

        int size = newArr.size();
        for (int i = 0; i < (targetSize - size); i++)
        {

            newArr.add(0, (byte) 0);
        }

        byte[] ret = new byte[newArr.size()];
        for (int i = 0; i < newArr.size(); i++)
        {
            ret[i] = newArr.get(i);
        }
        return ret;
    }

    public String getNetworkAddress()
    {
        return this.startAddress.getHostAddress();
    }

    public String getBroadcastAddress()
    {
        return this.endAddress.getHostAddress();
    }

    /**
     * Compares unsigned magnitudes, inclusive at both ends; the argument may be a host name, which
     * getByName resolves.
     */
    public boolean isInRange(String ipAddress) throws UnknownHostException
    {
        InetAddress address = InetAddress.getByName(ipAddress);
        BigInteger start = new BigInteger(1, this.startAddress.getAddress());
        BigInteger end = new BigInteger(1, this.endAddress.getAddress());

        BigInteger target = new BigInteger(1, address.getAddress());

        int st = start.compareTo(target);
        int te = target.compareTo(end);

        return (st == -1 || st == 0) && (te == -1 || te == 0);
    }

    /**
     * Indexed by prefix length from 0 to 32, with 33 entries; range2cidrlist uses it to test how
     * far the current start address is aligned.
     */
    public final static int[] CIDR2MASK =
        { 0x00000000, 0x80000000, 0xC0000000, 0xE0000000, 0xF0000000, 0xF8000000, 0xFC000000, 0xFE000000, 0xFF000000, 0xFF800000,
          0xFFC00000, 0xFFE00000, 0xFFF00000, 0xFFF80000, 0xFFFC0000, 0xFFFE0000, 0xFFFF0000, 0xFFFF8000, 0xFFFFC000, 0xFFFFE000,
          0xFFFFF000, 0xFFFFF800, 0xFFFFFC00, 0xFFFFFE00, 0xFFFFFF00, 0xFFFFFF80, 0xFFFFFFC0, 0xFFFFFFE0, 0xFFFFFFF0, 0xFFFFFFF8,
          0xFFFFFFFC, 0xFFFFFFFE, 0xFFFFFFFF };

    public static List<String> range2cidrlist(String startIp, String endIp)
    {
        long start = ipToLong(startIp);
        long end = ipToLong(endIp);

        ArrayList<String> cidrList = new ArrayList<>();
        byte cidr;
        while ( end >= start)
        {
            //largest block aligned at the current start address
            byte maxSize = 32;
            cidr = maxSize;
            while ( cidr > 0 && ( CIDR2MASK[cidr-1] & start) == start )
            {
                --cidr;
            }

            //max possible cidr mask for remaining ip count
            byte maxDiff = (byte)( maxSize - (byte)Math.floor(Math.log(end - start + 1) / Math.log(2)));
            if ( cidr < maxDiff )
            {
                cidr = maxDiff;
            }

            cidrList.add(longToIP(start)+"/"+cidr);

            //next ip
            start += Math.pow(2, (32 - cidr));
        }
        return cidrList;
    }

    /**
     * Expects four dot-separated decimal parts; fewer parts throw ArrayIndexOutOfBoundsException
     * and a non-number throws NumberFormatException.
     */
    private static long ipToLong(String ip)
    {
        long[] ip4buf = new long[4];
        String[] strips = ip.split("\\.");
        for(int i=0; i<4; ++i)
        {
            ip4buf[i] = Long.valueOf(strips[i]);
        }
        return (ip4buf[0] << 24) + (ip4buf[1] << 16) + (ip4buf[2] << 8) + ip4buf[3];
    }

    private static String longToIP(long longIp)
    {
        return String.valueOf(longIp >>> 24) + "." +
            String.valueOf((longIp & 0x00FFFFFF) >>> 16) + "." +
            String.valueOf((longIp & 0x0000FFFF) >>> 8) + "." +
            String.valueOf(longIp & 0x000000FF);
    }

    //Returns a list of CIDRs that exclude the IP address given.
    public ArrayList<String> excludeAddress(String ipAddress) throws UnknownHostException
    {
        // Converts the block bounds and the excluded address to numbers, then lists the blocks
        // from start to ex-1 and from ex+1 to end. When ex equals start or end, that side is empty
        // because range2cidrlist gets an end below its start.
        InetAddress ipAddr = InetAddress.getByName(ipAddress);

        long start = new BigInteger(1, this.startAddress.getAddress()).longValue();
        long end = new BigInteger(1, this.endAddress.getAddress()).longValue();
        long ex = new BigInteger(1, ipAddr.getAddress()).longValue();
        ArrayList<String> retVal = new ArrayList<>();
        retVal.addAll(range2cidrlist(longToIP(start), longToIP(ex-1)));
        retVal.addAll(range2cidrlist(longToIP(ex+1), longToIP(end)));
        return retVal;
    }

}
