// Stand-in for androidx.appcompat's AppCompatCallback: the callback type that
// AppCompatDelegate.create takes (the project passes none).
package androidx.appcompat.app;

public interface AppCompatCallback {
}
