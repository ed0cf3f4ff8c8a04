// Stand-in for the push service's token result (Firebase Cloud Messaging, obfuscated name): the token in a.
package c.b.b.h;

public class w0 implements a_2 {
    public final String a;

    public w0(String token) {
        this.a = token;
    }
}
