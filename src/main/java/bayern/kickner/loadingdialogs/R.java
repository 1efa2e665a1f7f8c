package bayern.kickner.loadingdialogs;

public final class R {
    private R() {
        // Container for constant values. This class doesn't need to be instantiated
    }
}
