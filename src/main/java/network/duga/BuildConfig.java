package network.duga;

public final class BuildConfig {
}
