// Stand-in for the push service's task listener (Google Play services tasks, obfuscated name);
// the real library is not served here.
package c.b.a.a.k;

public interface c_2<T> {
    void a(g<T> task);
}
