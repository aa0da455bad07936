// Stand-in for the form platform: a transaction scope; the in-memory store has nothing to commit.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
