/* Stand-in for the platform's metadata element: anything with a name. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
