package bayern.kickner.kotlin_extensions_android;

public final class R {
    private R() {
    }
}
