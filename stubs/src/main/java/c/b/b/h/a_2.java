// Stand-in for the push service's token result (Firebase Cloud Messaging, obfuscated name).
package c.b.b.h;

public interface a_2 {
}
