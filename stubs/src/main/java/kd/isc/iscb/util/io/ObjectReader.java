// Stand-in for the platform's reader of a data copy.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> {
    T read();

    void close();
}
