// Stand-in for JSR-184 (M3G), which the phone brings and no registry serves: only what M3G3DManager calls.
package javax.microedition.m3g;

public abstract class Node
{
}
