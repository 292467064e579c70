// Stand-in for the platform's attachment input stream base.
package kd.isc.iscb.util.io;

import java.io.InputStream;

public abstract class AbstractInputStream extends InputStream {
}
