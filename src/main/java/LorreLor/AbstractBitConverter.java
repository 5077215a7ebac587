/*
 * Declares a contract for converting between primitive values and byte arrays. Each To method
 * reads one value from the bytes starting at startIndex, and each GetBytes overload returns the
 * bytes for one value. It holds no logic of its own, and IsLittleEndian is a plain public field,
 * so it stays false until something sets it.
 */
package LorreLor;

public abstract class AbstractBitConverter {

    /**
     * Returns False if the system architecture is big-endian, true if little-endian.
     */
    public boolean IsLittleEndian;

    public abstract short ToInt16(byte[] bytes, int startIndex);

    public abstract int ToInt32(byte[] bytes, int startIndex);

    public abstract long ToInt64(byte[] bytes, int startIndex);

    public abstract float ToSingle(byte[] bytes, int startIndex);

    public abstract char ToChar(byte[] bytes, int startIndex);

    public abstract double ToDouble(byte[] bytes, int startIndex);

    public abstract boolean ToBoolean(byte[] bytes, int startIndex);

    public abstract byte[] GetBytes(char value);
    public abstract byte[] GetBytes(short value);
    public abstract byte[] GetBytes(int value);
    public abstract byte[] GetBytes(double value);
    public abstract byte[] GetBytes(float value);
    public abstract byte[] GetBytes(long value);
    public abstract byte[] GetBytes(boolean value);
}
