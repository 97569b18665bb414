/* Stand-in for Firebase Analytics' shrunk consent status enum t5.a_2, which no registry serves under this name. */
package t5;

public enum a_2 {
    GRANTED,
    DENIED
}
