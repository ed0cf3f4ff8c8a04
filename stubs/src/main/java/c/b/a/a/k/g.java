// Stand-in for the push service's finished task (Google Play services tasks, obfuscated name).
package c.b.a.a.k;

public class g<T> {
    private final T result;

    public g(T result) {
        this.result = result;
    }

    public T b() {
        return result;
    }
}
