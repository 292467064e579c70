// Stand-in for the platform's attachment output stream base.
package kd.isc.iscb.util.io;

import java.io.OutputStream;

public abstract class AbstractOutputStream extends OutputStream {
}
