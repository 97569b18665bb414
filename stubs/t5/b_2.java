/* Stand-in for Firebase Analytics' shrunk consent type enum t5.b_2, which no registry serves under this name. */
package t5;

public enum b_2 {
    AD_STORAGE,
    ANALYTICS_STORAGE,
    AD_USER_DATA,
    AD_PERSONALIZATION
}
